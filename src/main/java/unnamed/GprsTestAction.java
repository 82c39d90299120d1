/*
 * Checks GPRS by posting the request's data over a socket to "/GprsTest" on the host built from
 * the params, then waiting on the asynchronous result. process then either shows a "GPRS is not
 * working." dialog or saves the GPRS record and resumes.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Action that tests GPRS connectivity.
 */
public final class GprsTestAction extends TimedAction {
    public final boolean runTest(final Hashtable params) {
        AsyncResult asyncResult = new AsyncResult();

        // Set before the request starts, so AppConfig already holds the socket URL when the worker
        // runs, whatever the outcome.
        AppConfig.gprsRecord = (String) params.get("socketurl");
        asyncResult.start(new ResultProducer() {

            public final Object produce() throws Exception {
                return transport.postOverSocket(getHost(params), "/GprsTest", allocateData(params));
            }
        });

        return waitForResponse(asyncResult);
    }

    public final void process(Hashtable params) throws Exception {
        // gprsWorking is inherited from TimedAction; when it is false the dialog carries a command
        // 3 built from the same params.
        if (!gprsWorking) {
            ServiceException exception = new ServiceException(256L, "GPRS is not working.", "Response", 1);
            Dialog screen = new Dialog(exception, RequestSender.buildCommand(3, params), null, 1);
            screen.show();
            return;
        }

        saveGprsRecord();
        resumeAfterGprs();
    }

    public final int getAction() {
        return 27;
    }

}
