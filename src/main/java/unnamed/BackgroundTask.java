/*
 * Runs a request off the UI thread. onAttributes captures the request and response tables, caches
 * the action id, shows the progress bar and starts a thread on run(). run sets the progress target
 * and calls the subclass's execute, then either drains the shared pendingActions list or calls
 * showResult. It turns failures into dialogs. The timer stopped in onAttributes is restarted in
 * run's finally block on every path.
 */
package unnamed;

import java.util.Hashtable;

public abstract class BackgroundTask implements AttributesListener, Runnable {
    public Hashtable requestParams;
    public Hashtable responseParams;
    private int actionId;
    /**
     * Shared by all tasks. When it is non-null after execute, executePending runs its actions
     * instead of showResult and then clears it.
     */
    public static DataList pendingActions;
    private int progressTarget = 100;

    public void onAttributes(Hashtable requestParams, Hashtable responseParams) {
        AppConfig.stopTimer();
        this.requestParams = requestParams;
        this.responseParams = responseParams;
        this.actionId = this.getAction();
        AppConfig.showProgressBar(requestParams);
        (new Thread(this)).start();
    }

    public abstract int getAction();

    public abstract void showResult(Hashtable attributes, Hashtable contentExts) throws Exception;

    public abstract void execute(Hashtable attributes, Hashtable contentExts) throws Exception;

    public final void setProgress(int percent) {
        this.progressTarget = percent;
        AppConfig.setWidthPercent(percent);
    }

    public void run() {
        try {
            // The request may override the default target of 100 with a decimal string, so "60"
            // gives 60. A non-numeric value throws NumberFormatException, which the generic
            // Exception branch below reports.
            if (this.requestParams.containsKey("Progressbar Target")) {
                this.progressTarget = Integer.parseInt((String) this.requestParams.get("Progressbar Target"));
            }

            this.setProgress(this.progressTarget);
            TaskRunner.start(this);
            this.execute(this.requestParams, this.responseParams);
            markFinished();
            this.executePending();
        } catch (ServiceException pe) {
            // Code 1000 returns with no dialog and no markFinished call. The finally block still
            // restarts the timer.
            if (pe.code == 1000L) {
                return;
            }

            AppConfig.handleError(pe, false);
            AppConfig.setTimerEnabled(true);
            // Subclasses override isErrorHandled to suppress the dialog. Navigation is re-enabled
            // before that decision either way.
            boolean result = this.isErrorHandled(pe);

            markFinished();
            if (result) {
                return;
            }

            Dialog ms;
            // Severity 2 gets a dialog carrying a command rebuilt from the cached action id and
            // the original request table.
            if (pe.severity == 2) {
                DataList commandData = RequestSender.buildCommand(this.actionId, this.requestParams);
                ms = new Dialog(pe, null, commandData, 1);
            } else {
                ms = new Dialog(pe, 1);
            }
            ms.show();
        } catch (Exception ex) {
            AppConfig.handleError(ex, false);
            ex.printStackTrace();
            markFinished();
            // Falls back to the class name so the dialog never shows an empty message.
            String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
            Dialog ms;
            ms = new Dialog("Info", 1, message, 1);
            ms.show();
        } catch (OutOfMemoryError err) {
            AppConfig.handleError(err, false);
        } finally {
            AppConfig.startTimer();
        }

    }

    public static void markFinished() {
        AppConfig.navigationEnabled = true;
        AppConfig.waitUntilReady();
    }

    public boolean isErrorHandled(ServiceException pe) {
        return false;
    }

    public void showCancelScreen(Hashtable requestParams, Hashtable responseParams) {
        AppConfig.progressActive = true;
        RequestSender.sendCommand(2, requestParams);
    }

    /**
     * Takes the action list nested at pendingActions[0][0] and passes this task to AlertHandler.
     * It then clears the static field so the actions run once.
     */
    private void executePending() throws Exception {
        if (pendingActions != null) {
            DataList list = pendingActions.getList(0);
            DataList actions = list.getList(0);
            AlertHandler.runActions(actions, this);
            pendingActions = null;
        } else {
            this.showResult(this.requestParams, this.responseParams);
        }

    }
}
