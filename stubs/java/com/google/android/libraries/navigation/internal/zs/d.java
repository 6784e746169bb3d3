// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.zs;

import android.content.Context;
import java.io.File;

class d { static File c(Context a, boolean b, String c) { return null; } }
