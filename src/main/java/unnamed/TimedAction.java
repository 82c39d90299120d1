/*
 * Base for background tasks that run a connectivity test under a time limit. execute reads the
 * limit from the "Request Timeout" attribute, runs the subclass's runTest and stores its outcome
 * in gprsWorking; showResult then calls process. waitForResponse polls an AsyncResult while a
 * Timer runs, started on entry and cancelled on exit. If the limit passes first, the Timer closes
 * the transport and sets timedOut.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TimedAction extends BackgroundTask {
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Set only by the timer task.
     */
    public boolean timedOut;
    public boolean gprsWorking;
    private int timeoutMs;
    public HttpTransport transport;

    public TimedAction() {
        // Default limit of one minute, replaced in execute by the Request Timeout value.
        this.timeoutMs = 60000;
        this.transport = new HttpTransport();
    }

    public abstract boolean runTest(final Hashtable params);

    public abstract void process(final Hashtable params) throws Exception;

    // Starts the timeout timer; when it fires the transport is closed and the action marked as timed out.
    public final void startTimer() {
        final Timer timer = new Timer();
        this.timer = timer;
        final TimerTask timerTask = new TimerTask() {
            private final TimedAction timedAction;

            {
                this.timedAction = TimedAction.this;
            }

            public final void run() {
                // cancelTimer is synchronized and nulls both fields, so a second call from
                // waitForResponse after the timer has fired does nothing.
                this.timedAction.cancelTimer();
                this.timedAction.transport.closeQuietly();
                this.timedAction.timedOut = true;
            }
        };
        this.timerTask = timerTask;
        timer.schedule(timerTask, this.timeoutMs);
    }

    public final synchronized void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    // Polls until a response arrives, the task is cancelled, the timer fires or an error occurs.
    public final boolean waitForResponse(final AsyncResult asyncResult) {
        this.startTimer();
        ServiceException ex = null;
        Object response = null;
        // Each pass waits up to 100 ms. A response ends the loop at the next condition check, a
        // timeout breaks out right after the poll, and any exception also ends the loop.
        while (response == null && !TaskRunner.isCancelled()) {
            try {
                response = asyncResult.getWithTimeout(100L);
                if (!this.timedOut) {
                    continue;
                }
            } catch (ServiceException e) {
                // Only code 1000 is rethrown, after the timer is stopped. Other failures just end
                // the wait, and the method returns false.
                if (e.code == 1000L) {
                    ex = e;
                }
            } catch (Exception e) {
            }
            break;
        }
        this.cancelTimer();
        if (ex != null) {
            throw ex;
        }
        if (response == null) {
            AppConfig.checkAbort();
        }
        return response != null;
    }

    public static void saveGprsRecord() {
        final DataList list = new DataList();
        list.addElement(AppConfig.gprsRecord);
        list.addShort((short) (AppConfig.plainHttp ? 1 : 0));
        RecordStoreManager.replaceRecords("gprs_rec_store", 1000L, list);
    }

    public static byte[] allocateData(final Hashtable params) {
        final String s;
        int size = 1;
        // Example: a "Data Size" of "512" gives a 512-byte array. Without the key the array has
        // one byte, and a negative value throws NegativeArraySizeException.
        if ((s = (String) params.get("Data Size")) != null) {
            size = Integer.valueOf(s);
        }
        return new byte[size];
    }

    public static String getHost(final Hashtable params) {
        String host;
        if ((host = (String) params.get("Host")) == null) {
            host = AppConfig.deviceBaseUrl;
        }
        // Keeps only the part before the first slash, so "host:8080/app" becomes "host:8080".
        if (host.indexOf("/") != -1) {
            host = host.substring(0, host.indexOf("/"));
        }
        return host;
    }

    public final void resumeAfterGprs() {
        DataList nextCommand = null;
        // Nothing is rewritten unless a success screen id was given. The dialog is still shown,
        // with a null command.
        if (this.requestParams.containsKey("Screen Id After GPRS Success")) {
            this.requestParams.put("Screen Id", this.requestParams.get("Screen Id After GPRS Success"));
            // When the content type key is present, the Content Id After GPRS Success key must be
            // present too, because Hashtable rejects a null value.
            if (this.requestParams.containsKey("Content Type After GPRS Success")) {
                this.requestParams.put("Content Id", this.requestParams.get("Content Id After GPRS Success"));
                this.requestParams.put("Content Type", this.requestParams.get("Content Type After GPRS Success"));
            } else {
                // Removing these keys stops the previous screen's content id and type from
                // reaching the follow-up command.
                this.requestParams.remove("Content Id");
                this.requestParams.remove("Content Type");
            }
            int actionId = 3;
            if (this.requestParams.containsKey("Action After GPRS Success")) {
                actionId = Integer.parseInt((String) this.requestParams.get("Action After GPRS Success"));
            }
            nextCommand = RequestSender.buildCommand(actionId, this.requestParams);
        }
        new Dialog("Response", 1, "GPRS is working.", nextCommand, null, 1).show();
    }

    public final void execute(final Hashtable attributes, final Hashtable tempAttributes) throws Exception {
        this.setProgress(50);
        AppConfig.showProgressBar(attributes);
        // Request Timeout is required: parseInt throws NumberFormatException when it is missing or
        // not numeric.
        this.timeoutMs = Integer.parseInt((String) attributes.get("Request Timeout"));
        this.gprsWorking = this.runTest(attributes);
        TaskRunner.markFailed();
    }

    public final void showResult(final Hashtable attributes, final Hashtable tempAttributes) throws Exception {
        this.process(attributes);
    }
}
