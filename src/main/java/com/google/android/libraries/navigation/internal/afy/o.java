/*
 * Holds one shared o with three int fields, registers it with bg at load, and answers cF by
 * integer code with the byte 1, a df, a fresh o, an n, the shared instance, or a db built once and
 * reused.
 */
package com.google.android.libraries.navigation.internal.afy;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class o extends bg implements cu {
    public static final o c = new o();
    private static volatile db e;
    private int d;
    public int a_2;
    public int b;

    static {
        bg.O(o.class, c);
    }

    private o() {
    }

    // Dispatches the generated message operations; the parser is created lazily.
    @Override
    public final Object cF(int i, Object obj) {
        // For example cF(1, x) returns the byte 1, while cF(2, x) has no case and throws.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // The df receives the shared instance c, an empty string and a four-element array
                // of three empty strings followed by afv.a.a.
                return new df(c, "", new Object[]{"", "", "", com.google.android.libraries.navigation.internal.afv.a.a});
            case 3:
                return new o();
            case 4:
                return new n();
            case 5:
                return c;
            case 6:
                break;
            default:
                throw null;
        }
        db dbVar = e;
        if (dbVar == null) {
            synchronized (o.class) {
                dbVar = e;
                if (dbVar == null) {
                    dbVar = new ba(c);
                    e = dbVar;
                }
            }
        }
        return dbVar;
    }
}
