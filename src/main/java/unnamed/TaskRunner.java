package unnamed;

import java.util.Hashtable;

/**
 * Tracks the running background task, its result and its cancellation.
 */
public final class TaskRunner implements AttributesListener {

    /**
     * Set when a cancel action occurs.
     */
    public static boolean cancelled;

    /**
     * Task currently running.
     */
    private static BackgroundTask task;

    /**
     * Result state: -1 pending, 1 success, 0 failure.
     */
    private static volatile int state = -1;

    /**
     * Acts only when a task is registered and not already cancelled. The caller blocks, polling
     * every 100 ms, until markSuccess or markFailed is called, and the cancel screen appears only
     * on success.
     */
    public final void onAttributes(Hashtable command, Hashtable form) {

        // if task is executing
        if (task != null) {
            // if task not already aborted
            if (!isCancelled()) {
                // flag this event has been seen
                cancelled = true;
                // wait until the task reports its result
                boolean completed = awaitResult();
                if (completed) {
                    task.showCancelScreen(command, form);
                }
            }
        }
    }

    /**
     * Registers the given task as the running one and resets its state.
     *
     * @param exec the task
     */
    public static void start(BackgroundTask exec) {
        // initialize the execution mutex
        TaskRunner.cancelled = false;
        // discard previous result
        TaskRunner.state = -1;
        // remember the running task
        task = exec;
        ScreenManager.instance.resumeProgress();
    }

    /**
     * Await result of execution. Blocks the calling thread until the 
     * task reports success or failure and returns true on success.
     */
    private static boolean awaitResult() {
        // Block thread until the task execution status gone defined.
        for (; state == -1;) {
            AppConfig.sleep(100L); //Loop every 100 ms in case the state
            //is changed by other threads.
        }

        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unblock the parent thread. This method is invoked by the executor
     * whenever it quits with success status.
     */
    public static void markSuccess() {
        // Soft keys are disabled before the state is published, so the waiting thread resumes with
        // them already off.
        ScreenManager.instance.pauseProgress();
        // flag task execution status to defined successful state
        TaskRunner.state = 1;
    }

    /**
     * Unblock the parent thread. This method is invoked by the executor
     * whenever it quits with error status.
     */
    public static void markFailed() {
        ScreenManager.instance.pauseProgress();
        // flag task execution status to defined faulted state
        TaskRunner.state = 0;
    }

    /**
     * Returns true if user input has cancelled task.
     *
     * @return boolean true if user has cancelled task.
     */
    public static boolean isCancelled() {
        return cancelled;
    }

    /**
     * Creates a task for the command and polls it until a result 
     * arrives or the task is cancelled.
     */
    public static DataList runAndWait(Hashtable command, DataList form) throws Exception {

        DataList result = null;
        // allocate new task including a concrete executor and parameters
        final AsyncResult request = Transport.getInstance().createTask(command, form);

        // Polls in 100 ms steps. Errors are reported and polling goes on until a result arrives or
        // the task is cancelled, and a null result then goes to checkAbort.
        do {
            // if task execution is completed or interrupted
            if (result != null || isCancelled()) {
                break;
            }

            try {

                result = (DataList) request.getWithTimeout(100L);

            } // report the error and keep polling
            catch (Exception ex) {
                AppConfig.handleError(ex, true);
            }

        } while (!isCancelled());
        // cancelled or terminated for some reason
        if (result == null) {
            AppConfig.checkAbort();
        }
        return result;
    }
}
