package app.netchange;

/**
 * Subclasses report the error code and retry count of a failed call.
 */
public abstract class ReflectionCallException extends CallException {

	public ReflectionCallException(String str, Throwable th) {
		super(str, th);
	}

	public abstract int getErrorCode();

	public abstract int getRetryCount();
}
