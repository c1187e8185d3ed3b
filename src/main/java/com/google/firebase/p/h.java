/*
 * Wraps a library name and a string into a d_2 built around f_2.class. The string is either given
 * directly or produced later from an Android Context by a caller-supplied a_2.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.q;

public class h {
  /**
   * Maps one value of type T to the string that is paired with the library name.
   */
  public interface a_2<T> {
    String a(T context);
  }

  /**
   * The string is fixed at call time, so no Context is involved.
   */
  public static com.google.firebase.components.d_2<?> a(final String libraryName, final String version) {
    return com.google.firebase.components.d_2.g(f_2.a(libraryName, version), f_2.class);
  }

  /**
   * Nothing is computed here: the builder gets Context.class through q.i and g.b made from the
   * name and extractor, and c() yields the result.
   */
  public static com.google.firebase.components.d_2<?> b(
      final String libraryName, final a_2<Context> extractor) {
    com.google.firebase.components.d_2.b_2 builder =
        com.google.firebase.components.d_2.h(f_2.class);
    builder.b(q.i(Context.class));
    builder.e(
        g.b(libraryName, extractor));
    return builder.c();
  }

  // Builds the version entry from the Context held by the container.
  static f_2 access$000(String libraryName, a_2 extractor, com.google.firebase.components.e_2 container) {
    // The cast holds only if container.a returns the object stored for Context.class; extractor.a
    // turns it into f_2.a's second argument.
    return f_2.a(libraryName, extractor.a((Context) container.a(Context.class)));
  }
}
