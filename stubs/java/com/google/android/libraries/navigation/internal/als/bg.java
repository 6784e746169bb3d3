// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

public abstract class bg { protected static void O(Class c, bg m) {} protected abstract Object cF(int i, Object o); }
