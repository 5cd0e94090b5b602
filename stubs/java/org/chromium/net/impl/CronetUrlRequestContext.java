// Stand-in for Cronet's CronetUrlRequestContext: its init lock and native handle.
package org.chromium.net.impl;

public class CronetUrlRequestContext {
  public final Object initLock = new Object();
  public final long nativeHandle;

  public CronetUrlRequestContext(long handle) {
    this.nativeHandle = handle;
  }
}
