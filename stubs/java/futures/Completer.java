// Stand-in for a future's completer: takes the first value set.
package futures;

public class Completer {
  private boolean done;
  private Object value;

  public synchronized boolean set(Object value) {
    if (done) return false;
    this.value = value;
    done = true;
    return true;
  }

  public synchronized boolean isDone() {
    return done;
  }

  public synchronized Object get() {
    return value;
  }
}
