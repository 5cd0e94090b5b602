package app.core;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Entries by name under a read-write lock, with a count of samples that could not be kept. */
public final class SharedState {
  public final AtomicInteger overflowCount = new AtomicInteger();
  public final HashMap<String, Object> entries = new HashMap<>();
  public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
}
