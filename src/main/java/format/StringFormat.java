package format;

public final class StringFormat {
  private StringFormat() {}

  /** Puts the number between prefix and suffix: concat(3, "(code ", ")") is "(code 3)". */
  public static String concat(int value, String prefix, String suffix) {
    return prefix + value + suffix;
  }
}
