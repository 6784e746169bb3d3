// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.akj;

import com.google.android.libraries.navigation.internal.als.bf;

public class az { public static bf b_2; }
