/*
 * A SyncController that never reports itself busy. When an exception carries code 11041 or 11071,
 * it discards the transport's server key before normal handling runs.
 */
package unnamed;

public final class ErrorAwareScreen extends SyncController {
    public final boolean handleCode111(final int n, final DataList list) {
        return super.handleCode111(n, list);
    }

    public final boolean isBusy() {
        return false;
    }

    public final boolean handleException(final ServiceSession serviceSession, final ServiceException ex) {
        if (ex.code == 11041L || ex.code == 11071L) {
            Transport.getInstance().dropServerKey();
        }
        return super.handleException(serviceSession, ex);
    }
}
