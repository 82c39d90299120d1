/*
 * Unchecked exception carrying a numeric code, a severity, an optional context and a growing list
 * of messages; getMessage reports the most recent message. Constructors without a code use 255,
 * and the default severity is 1.
 */
package unnamed;

public final class ServiceException extends RuntimeException {
    public long code;
    public int severity;
    public String context;
    public DataList messages;

    public ServiceException() {
        this(255L, "System is unable to process your request. Please try again later.", 1);
    }

    public ServiceException(final String message) {
        this(255L, message, 1);
    }

    public ServiceException(final long code, final String message) {
        this(code, message, 1);
    }

    public ServiceException(final long code, final String message, final int severity) {
        // The list must exist before addMessage is called two lines below.
        this.messages = new DataList();
        this.code = code;
        this.addMessage(message);
        this.severity = severity;
    }

    public ServiceException(final long code, final String message, final String context, final int severity) {
        this(code, message, severity);
        this.context = context;
    }

    /**
     * Returns this so calls can be chained. Each added message becomes the new getMessage result.
     */
    public final ServiceException addMessage(final String s) {
        this.messages.addElement(s);
        return this;
    }

    private String lastMessage() {
        return (String) this.messages.lastElement();
    }

    public final String getMessage() {
        return this.lastMessage();
    }

    public static String describe(final Throwable t) {
        // Example: message "x" gives "[Root Cause:x, " followed by the class name and "]". An
        // empty or null message leaves just the class name inside the brackets.
        final String message = t.getMessage();
        return "[Root Cause:" + (AppConfig.isNullOrEmpty(message) ? "" : (message + ", ")) + t.getClass().getName() + "]";
    }
}
