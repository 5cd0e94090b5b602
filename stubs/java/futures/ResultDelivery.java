// Stand-in for the billing library's delivery of a value to a future's completer.
package futures;

public final class ResultDelivery {
  private ResultDelivery() {}

  public static void deliver(Object value, Completer completer) {
    completer.set(value);
  }
}
