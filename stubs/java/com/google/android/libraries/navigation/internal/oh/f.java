// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.oh;

import android.content.ContentResolver;

public class f { public static h a; public static int a(ContentResolver r) { return 0; } }
