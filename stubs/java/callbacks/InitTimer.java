// Stand-in for Cronet's init timing: start time, the durations it measured, and where they go.
package callbacks;

public class InitTimer {
  /** Durations in milliseconds; -1 until measured. */
  public static final class Record {
    public int initDurationMs = -1;
    public int otherDurationMs = -1;
  }

  /** Receives a finished record. */
  public interface Reporter {
    void report(Record record);
  }

  public final long startTime;
  public final Record record = new Record();
  public final Reporter reporter;

  public InitTimer(long startTime, Reporter reporter) {
    this.startTime = startTime;
    this.reporter = reporter;
  }
}
