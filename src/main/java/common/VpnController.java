package common;

import app.async.LazyState;

import functions.Supplier2;

/** Computes its value once, on first use, and returns that same value afterwards. */
public final class VpnController {
  private final LazyState lazy;

  public VpnController(Supplier2 initializer) {
    this.lazy = new LazyState(new Object(), initializer);
  }

  public final Object getValue() {
    return lazy.getValue();
  }
}
