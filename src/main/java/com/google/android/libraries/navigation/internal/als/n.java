/*
 * Iterates once over the bytes of an x from index 0 up to the c() length read at construction,
 * returning each through b(i) and throwing NoSuchElementException when none are left.
 */
package com.google.android.libraries.navigation.internal.als;

import java.util.NoSuchElementException;
import java.util.Objects;

final class n extends o {
  final x a;
  private int b = 0;
  private final int c;

  public n(x bytes) {
    Objects.requireNonNull(bytes);
    this.a = bytes;
    c = bytes.c();
  }

  @Override
  public final byte a() {
    int i = b;
    if (i >= c) {
      throw new NoSuchElementException();
    }
    b = i + 1;
    return a.b(i);
  }

  @Override
  public final boolean hasNext() {
    return b < c;
  }
}
