// Stand-in for Cronet's CronetUrlRequest: its lock, read state, user callback and failure.
package org.chromium.net.impl;

import java.nio.ByteBuffer;

public class CronetUrlRequest {
  /** The user's callback for a completed read. */
  public interface Callback {
    void onReadCompleted(CronetUrlRequest request, Object responseInfo, ByteBuffer buffer) throws Exception;
  }

  public final Object lock = new Object();
  public final Callback callback;
  /** The response info handed to the callback. */
  public final Object responseInfo;
  /** Set while the request waits for the user to ask for the next read. */
  public boolean waitingOnRead;
  /** The failure that ended the request, or null. */
  public Exception failure;

  public CronetUrlRequest(Callback callback, Object responseInfo) {
    this.callback = callback;
    this.responseInfo = responseInfo;
  }

  /** Callbacks must not run under the request lock. */
  public void checkCallingThread() {
    if (Thread.holdsLock(lock)) {
      throw new IllegalStateException("Callback run while holding the request lock");
    }
  }

  /** Whether the request has ended. */
  public boolean isDone() {
    synchronized (lock) {
      return failure != null;
    }
  }

  /** Ends the request with a failure thrown by the user's callback; the first failure stays. */
  public static void onCallbackException(CronetUrlRequest request, Exception e) {
    synchronized (request.lock) {
      if (request.failure == null) request.failure = e;
    }
  }
}
