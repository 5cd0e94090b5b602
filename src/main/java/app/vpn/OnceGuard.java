package app.vpn;

/// Cancels the secondary step once, if it is still pending.
public final class OnceGuard {
  public final VpnBindingStep primary;
  public final VpnBindingStep secondary;
  public boolean pending;

  public OnceGuard(VpnBindingStep primary, VpnBindingStep secondary) {
    this.primary = primary;
    this.secondary = secondary;
  }

  /**
   * pending is cleared before cancel, so repeated calls cancel at most once.
   */
  public final void release() {
    if (!pending) return;
    pending = false;
    secondary.invoke();
  }
}
