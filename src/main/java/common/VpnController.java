package common;

import functions.Supplier2;

/** Computes its value once, on first use, and returns that same value afterwards. */
public final class VpnController {
  private Supplier2 initializer;
  private Object value;

  public VpnController(Supplier2 initializer) {
    this.initializer = initializer;
  }

  public final synchronized Object getValue() {
    if (initializer != null) {
      value = initializer.invoke();
      initializer = null;
    }
    return value;
  }
}
