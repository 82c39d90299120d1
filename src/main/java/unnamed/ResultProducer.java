package unnamed;

/**
 * Callback for work that returns a value and may throw any exception.
 */
public interface ResultProducer {

    /**
     * Produces the result of the operation.
     *
     * @return the result.
     *
     * @throws Exception if the operation fails.
     */
    Object produce() throws Exception;
}
