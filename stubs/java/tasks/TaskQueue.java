// Stand-in for a bounded task scheduler: waiting and running nodes, and nodes by key.
package tasks;

import java.util.HashMap;
import java.util.HashSet;

import jobs.TaskNode;

public class TaskQueue {
  public final int maxRunning;
  public final HashSet<TaskNode> waiting = new HashSet<>();
  public final HashSet<TaskNode> running = new HashSet<>();
  public final HashMap<Object, TaskNode> byKey = new HashMap<>();

  public TaskQueue(int maxRunning) {
    this.maxRunning = maxRunning;
  }

  /** Starts the node if it waits and there is room; false otherwise. */
  public synchronized boolean schedule(TaskNode node) {
    if (running.size() >= maxRunning || !waiting.remove(node)) return false;
    running.add(node);
    return true;
  }
}
