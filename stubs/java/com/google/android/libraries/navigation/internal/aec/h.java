// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.aec;

public class h { public h I(int i) { return null; } public void v(String s, Object o) {} }
