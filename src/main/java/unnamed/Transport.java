/*
 * Base class for request transports. Subclasses supply doExecute, which createTask runs
 * asynchronously and retry runs again while attempts remain. attemptCount starts at 1, counts
 * tries, and is advanced by severityOf up to MAX_RETRIES. A single static current transport is
 * shared through setCurrent, while getInstance and getCurrent both return that same field.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Base class for service tasks that run a request with retry counting.
 */
public abstract class Transport {

    /**
     * Returns the last digit of result codes above 9999 (or 273 / 283),
     * answering 3 (retry) until MAX_RETRIES attempts were made; otherwise 1.
     */
    public final int severityOf(final long result) {
        // Codes outside the checked ranges yield severity 1 and leave attemptCount unchanged.
        int i = 1;
        if (result > 9999L || result == 273L || result == 283L) {
            // Example: result 10023 ends in 3, so with attemptCount 1 it returns 3 and the count
            // becomes 2; once the count equals 3 it returns 2 instead and the count resets to 1.
            if ((i = (int) result % 10) == 3) {
                if (attemptCount != MAX_RETRIES) {
                    attemptCount++;
                    return i;
                }
                i = 2;
            }

            // Any non-retry outcome in these ranges resets the count for the next request.
            attemptCount = 1;
        }
        return i;
    }

    public abstract DataList doExecute(Hashtable request, DataList response);

    public boolean usesServerKey() {
        return false;
    }

    public final DataList retry(final Hashtable request, final DataList response, final ServiceException error) {
        // Runs the request again while attemptCount is at most MAX_RETRIES; past that, the error
        // is rethrown with severity 1.
        if (attemptCount <= MAX_RETRIES) {
            return doExecute(request, response);
        }

        attemptCount = 1;
        attemptCount++;
        error.severity = 1;
        throw error;
    }

    public Transport() {
        attemptCount = 1;
    }

    public void dropServerKey() {
    }

    public void onStop() {
    }

    public abstract int getType();

    public static Transport getInstance() {
        return current;
    }

    public static Transport getCurrent() {
        return current;
    }

    public static void setCurrent(Transport currentTask) {
        current = currentTask;
    }

    public final AsyncResult createTask(final Hashtable request, final DataList response) throws Exception {
        final AsyncResult result = new AsyncResult();
        result.start(new ResultProducer() {

            public final Object produce() throws Exception {
                return doExecute(request, response);
            }
        });

        return result;
    }

    public static void clearSessionToken() {
        // Zeroes the token bytes before dropping the reference, so the array no longer holds them.
        if (CryptoUtil.sessionToken != null) {
            for (int i = 0; i < CryptoUtil.sessionToken.length; i++) {
                CryptoUtil.sessionToken[i] = 0;
            }

            CryptoUtil.sessionToken = null;
        }
    }

    /**
     * Public and non-final, so the retry limit can be changed at runtime for every transport.
     */
    public static int MAX_RETRIES = 3;

    public static short retryDelay = 1;

    public static byte[] serverKey;

    public int attemptCount;

    public boolean serverKeyInUse;

    private static Transport current;

}
