// Stand-in for a job's outcome: what prepares it, its slot and its key.
package jobs;

import tasks.Slot;

public final class TaskResult {
  public final Runnable prepare;
  public final Slot slot;
  private final Object key;

  public TaskResult(Runnable prepare, Slot slot, Object key) {
    this.prepare = prepare;
    this.slot = slot;
    this.key = key;
  }

  public Object key() {
    return key;
  }
}
