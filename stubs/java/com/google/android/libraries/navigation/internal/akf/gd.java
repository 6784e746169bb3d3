// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.akf;

import com.google.android.libraries.navigation.internal.als.bf;

public class gd { public static bf a, b, c, d, e, f, g, h, i, j, k, l, m, n; }
