package galnofen.android.core.exception;

/**
 * The SDK's checked exception; callers catch it and report it to their listeners.
 */
public class GalnofenException extends Exception {
	private static final long serialVersionUID = 1L;

	public GalnofenException(String message) {
		super(message);
	}

	public GalnofenException(Throwable cause) {
		// The message becomes the cause's toString, class name included.
		super(cause);
	}
}
