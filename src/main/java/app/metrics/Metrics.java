package app.metrics;

import app.core.SharedState;

/** The process-wide registry of metrics by name. */
public final class Metrics {
  public static final SharedState registry = new SharedState();

  private Metrics() {}
}
