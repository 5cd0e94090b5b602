// Stand-in for Chromium's JavaHandlerThread: a started handler thread.
package org.chromium.base;

import android.os.HandlerThread;

public class JavaHandlerThread {
  public final HandlerThread thread;

  public JavaHandlerThread(String name) {
    this.thread = new HandlerThread(name);
    this.thread.start();
  }
}
