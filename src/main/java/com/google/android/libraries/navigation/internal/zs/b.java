/*
 * Supplies a directory File on request, resolved by d.c from a context, an external-storage flag
 * and a subdirectory name, and tries to create that directory if it does not yet exist.
 */
package com.google.android.libraries.navigation.internal.zs;

import android.content.Context;

import com.google.android.libraries.navigation.internal.adx.bx;
import com.google.android.libraries.navigation.internal.aec.h;
import com.google.android.libraries.navigation.internal.aec.j;

import java.io.File;

final class b implements bx {
    private final Context a;
    private final boolean b;
    private final String c;

    public b(Context context, boolean external, String subdir) {
        this.a = context;
        this.b = external;
        this.c = subdir;
    }

    @Override
    public final Object bW() {
        File file = d.c(this.a, this.b, this.c);
        try {
            if (!file.exists() && !file.mkdirs()) {
                file.getPath();
            }
        } catch (SecurityException unused) {
            ((h) j.b_2.I(2277)).v("Unable to create directory: %s", file.getPath());
        }
        return file;
    }
}
