/*
 * Keeps one shared m, registered with bg in the static block, and routes every cF call through a
 * switch on the code minus one; code 7 leaves the switch and returns a db that is created once
 * under the class lock.
 */
package com.google.android.libraries.navigation.internal.afy;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class m extends bg implements cu {
    /**
     * Initialized before the static block, since Java runs static initializers in textual order,
     * so bg.O receives this non-null instance.
     */
    public static final m a = new m();
    private static volatile db b;

    static {
        bg.O(m.class, a);
    }

    private m() {
    }

    // Dispatches the generated message operations; the parser is created lazily.
    @Override
    public final Object cF(int i, Object obj) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new df(a, "", null);
            case 3:
                return new m();
            case 4:
                return new l();
            case 5:
                return a;
            case 6:
                break;
            default:
                throw null;
        }
        db dbVar = b;
        if (dbVar == null) {
            synchronized (m.class) {
                dbVar = b;
                if (dbVar == null) {
                    dbVar = new ba(a);
                    b = dbVar;
                }
            }
        }
        return dbVar;
    }
}
