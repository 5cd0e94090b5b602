/*
 * Compares two objects with equals, treating two nulls as equal and one null as unequal.
 */
package runtime;

import java.util.Objects;

/** Null-safe equality. */
public final class Checks {
  private Checks() {}

  public static boolean areEqual(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
