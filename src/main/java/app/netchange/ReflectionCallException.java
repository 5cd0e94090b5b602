/*
 * Abstract CallException for failed reflective calls, whose subclasses must supply an error code
 * and a retry count.
 */
package app.netchange;

public abstract class ReflectionCallException extends CallException {

	public ReflectionCallException(String message, Throwable cause) {
		super(message, cause);
	}

	public abstract int getErrorCode();

	public abstract int getRetryCount();
}
