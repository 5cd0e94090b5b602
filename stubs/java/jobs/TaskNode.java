// Stand-in for a scheduled job: its published outcome and what runs when it finishes.
package jobs;

public final class TaskNode {
  public volatile TaskResult outcome;
  public final Runnable finish;

  public TaskNode(Runnable finish) {
    this.finish = finish;
  }
}
