// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.oh;

import android.content.ContentResolver;
import java.util.Map;

public class k { public static Map a(ContentResolver r, String[] s, Object o) { return null; } }
