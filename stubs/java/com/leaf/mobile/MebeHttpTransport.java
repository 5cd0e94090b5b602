// Stand-in for the runtime's MEBE HTTP transport binding: keeps the network its requests leave on.
package com.leaf.mobile;

import android.content.Context;
import android.net.Network;

public final class MebeHttpTransport {
  public final Context context;
  public volatile Network network;
  private boolean closed;

  public MebeHttpTransport(Context context, Network network, Object config, int kind, Object listener) {
    this.context = context;
    this.network = network;
  }

  public final synchronized void bindToNetwork(Network network) {
    if (closed) throw new IllegalStateException("transport is closed");
    this.network = network;
  }

  public final synchronized void close() {
    closed = true;
  }
}
