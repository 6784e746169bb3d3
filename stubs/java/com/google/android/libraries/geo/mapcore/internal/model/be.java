// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.geo.mapcore.internal.model;

import com.google.android.libraries.navigation.internal.als.bf;

public class be { public static bf a, b, c, d, e, f, g; }
