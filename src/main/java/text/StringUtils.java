package text;

public final class StringUtils {
  private StringUtils() {}

  /** True when the text is empty or holds only white space. */
  public static boolean isBlank(CharSequence text) {
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i))) return false;
    }
    return true;
  }
}
