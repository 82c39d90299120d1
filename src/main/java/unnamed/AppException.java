package unnamed;

/**
 * Application exception.
 */
public final class AppException  extends ActionException {

    /**
     * Carries no message; the other constructor passes one to ActionException.
     */
    public AppException() {
    }

    /**
     * @param message A text message description of exception.
     */
    public AppException(String message) {
        super(message);
    }
}
