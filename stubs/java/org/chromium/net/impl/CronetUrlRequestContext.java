// Stand-in for Cronet's CronetUrlRequestContext: its init lock and native handle.
package org.chromium.net.impl;

public class CronetUrlRequestContext {
  public final Object a_3 = new Object();
  public final long e;

  public CronetUrlRequestContext(long handle) {
    this.e = handle;
  }
}
