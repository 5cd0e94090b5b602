package app.netchange;

/** A failed call, with the error that caused it. */
public class CallException extends Exception {
  private static final long serialVersionUID = 1L;

  public CallException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
