/*
 * Looks up values for a set of keys, and reads an int, through the context's ContentResolver, but
 * only while the checker reports success for this context; otherwise both methods return fixed
 * fallbacks.
 */
package com.google.android.libraries.navigation.internal.zw;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.libraries.navigation.internal.aea.lw;
import com.google.android.libraries.navigation.internal.my.h;
import com.google.android.libraries.navigation.internal.oh.f;
import com.google.android.libraries.navigation.internal.oh.k;
import com.google.android.libraries.navigation.internal.oh.m;
import com.google.android.libraries.navigation.internal.oh.o;
import com.google.android.libraries.navigation.internal.oh.p;

import java.util.Map;
import java.util.TreeMap;

public final class a {
    private final Context a;
    private final h c;
    private final ContentResolver b;

    public a(Context context, h checker) {
        this.a = context;
        this.c = checker;
        this.b = context.getContentResolver();
    }

    /**
     * Both public methods depend on this check, and it is queried again on every call, so a change
     * in the checker's result takes effect on the next lookup.
     */
    private final boolean c() {
        return this.c.f(this.a, h.b) == 0;
    }

    /**
     * A thrown o yields a fresh empty TreeMap, while a failed check yields the shared lw.b, so
     * callers always receive a map and never null.
     */
    public final Map a(String... keys) {
        if (c()) {
            ContentResolver contentResolver = this.b;
            com.google.android.libraries.navigation.internal.oh.h config = f.a;
            try {
                k reader = ((p) config).i;
                return k.a(contentResolver, keys, m.a);
            } catch (o failure) {
                return new TreeMap<>();
            }
        }
        return lw.b;
    }

    public final int b() {
        if (c()) {
            return f.a(this.b);
        }
        // -1 marks that the check failed, as distinct from any value read through the resolver.
        return -1;
    }
}
