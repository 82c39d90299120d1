package unnamed;

/**
 * Holds one result or one error from a producer run on its own thread. Readers block in get until
 * setResult or setError sets done and wakes them.
 */
public final class AsyncResult {
	public Object result = null;
	public boolean done = false;
	public Exception error = null;
	public boolean running = false;

	private Runnable createTask(final ResultProducer producer) {
		// Use a Runnable for performing the actual task
		Runnable runnable = new Runnable() {
			public final void run() {
				try {
					setResult(producer.produce());

				} catch (Exception e) {
					setError(e);

				}
			}

		};
		// Marked running when the task is built, before the thread starts. setResult or setError
		// clears it.
		AsyncResult.this.running = true;
		return runnable;
	}

	public final void start(final ResultProducer producer) {
		runInThread(createTask(producer));
	}

	private static void runInThread(Runnable runnable) {
		// run the task in a new thread
		Thread thread = new Thread(runnable);
		thread.start();

	}

	private Object getResultOrThrow() throws Exception {
		if (error != null) {
			// A stored error takes precedence over any result.
			throw error;
		} else {
			return result;
		}
	}

	/***
	 * Get result from AsyncResult, when result will arrive
	 * 
	 * @return result
	 * @throws Exception
	 */
	public synchronized final Object get() throws ServiceException,Exception {
		// Simple wait-loop
		while (!done) {
			// wait can return without done being set, so the condition is checked again.
			wait();
		}
		return getResultOrThrow();
	}

	
	/**
	 * Will wait for number of specified ms to get result, if it's not arrived
	 * return null. Once done return the error or result.
	 * 
	 * @param timeout
	 * @return result
	 * @throws Exception
	 */
	public synchronized final Object getWithTimeout(final long timeout) throws Exception {
		if (done) { 
			return getResultOrThrow();

		} else if(timeout<=0) {
			return null;
		}
		// Waits once, for at most timeout ms. If nothing arrived, null is returned, the same as a
		// producer that returned null.
		wait(timeout);
		return getResultOrThrow();

	}

	/**
	 * Once ready signal and inform any thread which is waiting on it
	 * 
	 * @param result_
	 */
	public synchronized final void setResult(final Object result_) {
		// Store the result, and notify listeners
		result = result_;
		done = true;
		running = false;
		notifyAll();
	}

	public synchronized final void setError(final Exception error_) {
		// Store the error, and notify listeners
		error = error_;
		done = true;
		running = false;
		notifyAll();
	}

	public synchronized final void reset() {
		// Reset all the data.
		result = null;
		error = null;
		done = false;
		running = false;
	}
}
