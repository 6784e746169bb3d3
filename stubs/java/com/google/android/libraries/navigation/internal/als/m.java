// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

class m { void a(byte[] a, int b, int c) {} }
