/*
 * Checks the data connection by posting to "/GprsTest" on the configured host, then acts on the
 * result. runTest builds the URL from getScheme and getHost, posts asynchronously through the
 * inherited transport, and reports whether waitForResponse saw a reply. process branches on the
 * inherited gprsWorking flag. A failed HTTPS test is re-sent as command 24 over HTTP, and a failed
 * HTTP test shows an error dialog. A success stores the scheme in AppConfig.plainHttp, then saves
 * and resumes.
 */
package unnamed;

import java.util.Hashtable;

public final class GprsTester extends TimedAction {

	public final boolean runTest(final Hashtable hashtable) {
		final String scheme = getScheme(hashtable);
		final String baseUrl = scheme + getHost(hashtable) + "/GprsTest";
		// With one empty suffix the loop posts once to the base URL; the assignment inside the if
		// stops at the first suffix that gets a response.
		final String[] suffixes = { "" };
		boolean reachable = false;
		for (int i = 0; i < suffixes.length; ++i) {
			final String suffix = suffixes[i];
			final AsyncResult result = new AsyncResult();
			result.start(new ResultProducer() {
				private final String url;
				private final Hashtable params;
				private final GprsTester owner;

				{
					this.owner = GprsTester.this;
					this.url = baseUrl + suffix;
					this.params = hashtable;
				}

				public final Object produce() throws Exception {
					return this.owner.transport.post(this.url, GprsTester.allocateData(this.params));
				}
			});
			if (reachable = this.waitForResponse(result)) {
				break;
			}
		}
		return reachable;
	}

	public final void process(final Hashtable hashtable) throws Exception {
		if (!this.gprsWorking) {
			if (getScheme(hashtable).equals("https://")) {
				// HTTPS failed: retry the test over plain HTTP
				final Hashtable copyParams = copyParams(hashtable);
				copyParams.put("Comms Scheme", "HTTP");
				AppConfig.plainHttp = true;
				final DataList request = RequestSender.buildCommand(24, copyParams);
				RequestSender.dispatchRequest(request);
			} else {
				AppConfig.plainHttp = false;
				final ServiceException ex = new ServiceException(256L, "GPRS is not working.", "Response", 1);
				final Dialog messageScreen = new Dialog(ex, RequestSender.buildCommand(3, hashtable), null, 1);
				messageScreen.show();
			}
		} else {
			AppConfig.gprsRecord = null;
			if (getScheme(hashtable).equals("http://")) {
				AppConfig.plainHttp = true;
			} else {
				AppConfig.plainHttp = false;
			}
			this.saveGprsRecord();
			this.resumeAfterGprs();
		}
	}

	private static Hashtable copyParams(final Hashtable hashtable) {
		final Hashtable<Object, Object> copy = new Hashtable<Object, Object>();
		AppConfig.copyMap(hashtable, copy);
		return copy;
	}

	public final int getAction() {
		return 24;
	}

	private static String getScheme(final Hashtable hashtable) {
		String scheme = (String) hashtable.get("Comms Scheme");
		if (scheme == null) {
			scheme = AppConfig.macHeaderKey;
		}
		if (scheme.indexOf("HTTPS") != -1) {
			return "https://";
		}
		return "http://";
	}
}
