// Compile-only stand-in for a Navigation SDK internal that the bundled files use (see README).
package com.google.android.libraries.navigation.internal.als;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

abstract class t extends x { abstract byte a(int i); abstract x d(int a, int b); abstract void f(byte[] a, int b, int c, int d); abstract ByteBuffer g(); abstract void h(OutputStream o) throws IOException; abstract void i(m o) throws IOException; abstract boolean l(x o, int a, int b); abstract int m(int a, int b, int c); abstract InputStream n(); abstract ab o(); abstract String j(Charset c); }
