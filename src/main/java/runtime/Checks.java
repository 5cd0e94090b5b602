package runtime;

/** Null-safe equality and the error for a value read before it was set. */
public final class Checks {
  private Checks() {}

  public static boolean areEqual(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }

  public static void throwUninitialized(String name) {
    throw new IllegalStateException("lateinit property " + name + " has not been initialized");
  }
}
