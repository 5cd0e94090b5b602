package app.netchange;

/** Gives the posted network tasks the watcher whose notifier they report to. */
public final class ContextHolder {
  public final GatedRunnable handler;

  public ContextHolder(final GatedRunnable handler) {
    this.handler = handler;
  }
}
