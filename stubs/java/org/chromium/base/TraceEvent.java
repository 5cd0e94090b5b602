// Stand-in for Chromium's TraceEvent: a trace section that is open until closed.
package org.chromium.base;

import android.os.Trace;

public final class TraceEvent implements AutoCloseable {
  private TraceEvent(String name) {
    Trace.beginSection(name);
  }

  public static TraceEvent scoped(String name) {
    return new TraceEvent(name);
  }

  @Override
  public void close() {
    Trace.endSection();
  }
}
