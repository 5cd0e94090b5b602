package util;

import java.util.Arrays;
import java.util.List;

public final class AppHolder {
  private AppHolder() {}

  public static List asList(String[] values) {
    return Arrays.asList(values);
  }
}
