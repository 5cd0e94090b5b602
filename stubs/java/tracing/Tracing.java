// Stand-in for the tracing helper: opens a platform trace section.
package tracing;

import android.os.Trace;

public final class Tracing {
  private Tracing() {}

  public static void beginSection(String name) {
    Trace.beginSection(name);
  }
}
