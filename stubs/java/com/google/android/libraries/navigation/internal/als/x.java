// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

abstract class x { static x c_2; static int G(int a, int b, int c) { return 0; } static boolean H(byte[] a, int b, byte[] c, int d, int e) { return false; } byte[] C() { return null; } int c() { return 0; } byte b(int i) { return 0; } x e(int a, int b) { return null; } boolean k(x o) { return false; } }
