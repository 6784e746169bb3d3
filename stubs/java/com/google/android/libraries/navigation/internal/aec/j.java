// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.aec;

public class j { public static h b_2; }
