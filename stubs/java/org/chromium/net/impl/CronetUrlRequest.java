// Stand-in for Cronet's CronetUrlRequest: its lock, read state, user callback and failure.
package org.chromium.net.impl;

import java.nio.ByteBuffer;

public class CronetUrlRequest {
  /** The user's callback for a completed read. */
  public interface Callback {
    void q(CronetUrlRequest request, Object responseInfo, ByteBuffer buffer) throws Exception;
  }

  public final Object d = new Object();
  public final Callback h;
  /** The response info handed to the callback. */
  public final Object s;
  /** Set while the request waits for the user to ask for the next read. */
  public boolean c;
  /** The failure that ended the request, or null. */
  public Exception failure;

  public CronetUrlRequest(Callback callback, Object responseInfo) {
    this.h = callback;
    this.s = responseInfo;
  }

  /** Callbacks must not run under the request lock. */
  public void h() {
    if (Thread.holdsLock(d)) {
      throw new IllegalStateException("Callback run while holding the request lock");
    }
  }

  /** Whether the request has ended. */
  public boolean k() {
    synchronized (d) {
      return failure != null;
    }
  }

  /** Ends the request with a failure thrown by the user's callback; the first failure stays. */
  public static void f(CronetUrlRequest request, Exception e) {
    synchronized (request.d) {
      if (request.failure == null) request.failure = e;
    }
  }
}
