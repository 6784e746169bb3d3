// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.my;

import android.content.Context;

public class h { public static int b; public int f(Context c, int i) { return 0; } }
