// Stand-in for the billing library's purchase-update broadcast manager: the listener it tells.
package services;

import adapters.Slot;

public class BroadcastManager {
  public Slot listener;

  public BroadcastManager(Slot listener) {
    this.listener = listener;
  }
}
