/*
 * Presents a whole byte array as an x: the length is the array length, reads index the array
 * directly, and copying, hashing, streaming, string decoding and output all pass the array rather
 * than single bytes. Substring calls share the array through a p view instead of copying, and
 * equality uses direct array compares for u and p before falling back.
 */
package com.google.android.libraries.navigation.internal.als;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

final class u extends t {
  private static final long serialVersionUID = 1;
  public final byte[] a;

  public u(byte[] bytes) {
    // Throws NullPointerException for a null array at construction rather than on first use; the
    // array is kept, not copied.
    bytes.getClass();
    this.a = bytes;
  }

  @Override
  public final byte a(int index) {
    return a[index];
  }

  @Override
  public final byte b(int index) {
    return a[index];
  }

  @Override public final x d(int from, int to) {
    final int length = G(from, to, c());
    // An empty range returns the shared x.c_2 instead of a zero-length p.
    if (length == 0) {
      return x.c_2;
    }
    return new p(a, from, length);
  }

  @Override public final x e(int from, int to) {
    final int length = G(from, to, c());
    if (length == 0) {
      return x.c_2;
    }
    return new p(a, from, length);
  }

  @Override protected final void f(byte[] target, int sourceOffset, int targetOffset,
      int numberToCopy) {
    System.arraycopy(a, sourceOffset, target, targetOffset, numberToCopy);
  }

  @Override public final ByteBuffer g() {
    final ByteBuffer byteBuffer = ByteBuffer.wrap(a);
    // The buffer is read-only, so callers cannot write into the shared array through it.
    return byteBuffer.asReadOnlyBuffer();
  }

  @Override
  public final void h(OutputStream outputStream) throws IOException {
    outputStream.write(C());
  }

  @Override
  public final void i(m out) throws IOException {
    out.a(a, 0, c());
  }

 @Override protected final boolean k(x other) {
    if (other instanceof u) {
      return Arrays.equals(a, ((u) other).a);
    }
    if (other instanceof p) {
      return l(other, 0, c());
    }
    // For any other kind of x, that type's k decides, with this passed as the argument.
    return other.k(this);
  }

  @Override
  public final boolean l(x other, int offset, int length) {
    if (length > other.c()) {
      int thisLen = c();
      throw new IllegalArgumentException("Length too large: " + length + thisLen);
    }
    if (offset + length > other.c()) {
      throw new IllegalArgumentException(
          "Ran off end of other: " + offset + ", " + length + ", " + other.c());
    }

    if (other instanceof u) {
      u literalOther = (u) other;
      return x.H(a, 0, literalOther.a, offset, length);
    }

    if (other instanceof p) {
      p substringOther = (p) other;
      // Compares against p's backing array shifted by its b field, so no substring is built.
      return x.H(a, 0, substringOther.a, substringOther.b + offset, length);
    }

    return other.e(offset, offset + length)
        .equals(e(0, length));
  }

  @Override protected final int m(int h, int offset, int length) {
    return by.d(h, a, offset, length);
  }

  @Override public final InputStream n() {
    return new ByteArrayInputStream(a, 0, c());
  }

  @Override
  public final ab o() {
    return ab.P(a, 0, c(), true);
  }

  @Override
  public final int c() {
    return a.length;
  }

  @Override protected final String j(Charset charset) {
    return new String(a, charset);
  }
}
