package runtime;

import java.util.Objects;

/** Null-safe equality and the error for a value read before it was set. */
public final class Checks {
  private Checks() {}

  public static boolean areEqual(Object first, Object second) {
    return Objects.equals(first, second);
  }

  public static void throwUninitialized(String name) {
    throw new IllegalStateException("lateinit property " + name + " has not been initialized");
  }
}
