// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

class ab { static ab P(byte[] a, int b, int c, boolean d) { return null; } }
