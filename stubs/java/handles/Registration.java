// Stand-in for a registration handle: the lock of its table and its entry (key, (owner, table)).
package handles;

import util.Pair;

public final class Registration {
  public final Object lock;
  public final Pair entry;

  public Registration(Object lock, Pair entry) {
    this.lock = lock;
    this.entry = entry;
  }
}
