// Stand-in for the billing library's small shared helpers.
package com.google.android.gms.internal.play_billing;

public final class s1_2 {
  private s1_2() {}

  /** Closes the resource after a failure; a close failure is added to it as suppressed. */
  public static void k(AutoCloseable resource, Throwable failure) {
    if (resource == null) return;
    try {
      resource.close();
    } catch (Throwable closeFailure) {
      failure.addSuppressed(closeFailure);
    }
  }

  /** The log tag for a class name, cut to the 23 characters a tag may have. */
  public static String L(String name) {
    return name.length() <= 23 ? name : name.substring(0, 23);
  }

  public static void i(Object value, String message) {
    if (value == null) throw new NullPointerException(message);
  }

  /** The result as the one-element list a completer is given. */
  public static z_2 w(Object result) {
    return new z_2(result);
  }
}
