package unnamed;

/**
 * Unchecked, so callers need not declare it and any layer may throw it.
 */
public class ActionException extends RuntimeException {
    
    /**
     * Creates new <code>ActionException</code> object.
     */
    public ActionException() {
    }

    /**
     * Creates new <code>ActionException</code> object with specified
     * detailed message.
     *
     * @param message the detailed message.
     */
    public ActionException(String message) {
        super(message);
    }
}
