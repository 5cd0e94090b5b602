package maps;

public final class Maps {
  private Maps() {}

  /** The initial capacity that holds expectedSize entries without a resize. */
  public static int capacityFor(int expectedSize) {
    return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
  }
}
