// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

class by { static int d(int a, byte[] b, int c, int d) { return 0; } }
