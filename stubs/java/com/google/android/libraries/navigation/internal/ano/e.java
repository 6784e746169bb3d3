// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.ano;

import com.google.android.libraries.navigation.internal.als.bf;

public class e { public static bf f; }
