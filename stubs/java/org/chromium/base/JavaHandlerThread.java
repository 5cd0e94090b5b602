// Stand-in for Chromium's JavaHandlerThread: a started handler thread.
package org.chromium.base;

import android.os.HandlerThread;

public class JavaHandlerThread {
  public final HandlerThread a;

  public JavaHandlerThread(String name) {
    this.a = new HandlerThread(name);
    this.a.start();
  }
}
