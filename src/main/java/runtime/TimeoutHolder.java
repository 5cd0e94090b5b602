package runtime;

/** Holds the timeout task, filled after the receiver that cancels it is built. */
public final class TimeoutHolder {
  public Runnable value;
}
