// Stand-in for a dispatcher-backed task queue.
package concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

public class TaskQueue {
  /** Runs work on a looper's thread; a dispatch is needed when called from another thread. */
  public static class Dispatcher {
    public final Handler handler;

    public Dispatcher(Looper looper) {
      this.handler = new Handler(looper);
    }

    public boolean isDispatchNeeded() {
      return Looper.myLooper() != handler.getLooper();
    }

    public void dispatch(TaskQueue queue, Runnable block) {
      handler.post(block);
    }
  }

  public final Dispatcher dispatcher;
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

  public TaskQueue(Dispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  public synchronized void add(Runnable task) {
    tasks.add(task);
  }

  /** The next task, or null when the queue is empty. */
  public synchronized Runnable poll() {
    return tasks.poll();
  }
}
