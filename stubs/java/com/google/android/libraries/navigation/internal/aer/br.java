// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.aer;

import com.google.android.libraries.navigation.internal.als.bf;

public class br { public static bf i; }
