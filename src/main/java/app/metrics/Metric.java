package app.metrics;

/** A named histogram of the samples 0 to max; a sample outside that range is refused. */
public final class Metric {
  public final int max;
  public final String name;
  private final int[] counts;

  public Metric(final int max, final String name) {
    this.max = max;
    this.name = name;
    this.counts = new int[max + 1];
  }

  /** Counts the sample; false when it is outside 0 to max. */
  public final synchronized boolean record(final int sample) {
    if (sample < 0 || sample > max) return false;
    counts[sample]++;
    return true;
  }

  public final synchronized int count(final int sample) {
    return sample < 0 || sample > max ? 0 : counts[sample];
  }
}
