/*
 * Starts the MIDlet in two phases. The constructor shows the root display, loads properties, runs
 * the upgrade task, starts a background splash load and installs the theme. startApp then loads
 * settings, builds the startup screen and saves its ids. The static useStartupScreen flag decides
 * whether startup data comes from properties or from stored records, and splash images from
 * resources or the ad cache. Failures in either phase become a Dialog carrying a support message.
 * exitApp shows an exit image on a second thread before destroying the app.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// MIDlet entry point. Loads the configuration and theme, shows the startup
// screen (built from properties or from the "startupscreen" record store)
// and handles the shutdown sequence.
public class AppMidlet extends MIDlet implements Runnable {

	public Display display;

	/**
	 * Set once startApp finishes the loading steps, and cleared by destroyApp so that a later
	 * startApp runs them again.
	 */
	public boolean started;

	private ScreenManager navigator = ScreenManager.instance;

	/**
	 * True means the startup ids come from properties. checkStartupScreen clears it when a
	 * "startupscreen" record store exists, and the splash task reads it.
	 */
	public static boolean useStartupScreen = true;

	/**
	 * Background splash load started in the constructor; showStartupScreen blocks on it before
	 * switching screens.
	 */
	private AsyncResult splashLoader;

	private static GameDisplay rootScreen = GameDisplay.getInstance();

	public static AppMidlet instance;

	public AppMidlet() {
		try {
			display = Display.getDisplay(this);
			instance = this;
			// Shown before any loading, so a display is current while the remaining steps run.
			display.setCurrent(rootScreen);
			AppConfig.loadAppProperties();
			// Must run before initSplashTask, whose task reads useStartupScreen to pick the splash
			// source.
			checkStartupScreen();
			createStartupTask().runUpgrade();
			initSplashTask();
			loadTheme();
			AppConfig.loadFontTypes();
		} catch (ServiceException sre) {
			sre.addMessage("Application could not be started. Please contact customer support.");
			Dialog dlg = new Dialog(sre, 1);
			navigator.setScreen(dlg);
		} catch (Exception exc) {
			// Any other exception gets the generic code 255 so it can go through the same Dialog
			// path.
			ServiceException sre = new ServiceException(255, exc.getMessage());
			sre.addMessage("Application could not be started. Please contact customer support.");
			Dialog dlg = new Dialog(sre, 1);
			navigator.setScreen(dlg);
		} catch (OutOfMemoryError oom) {
			// If even the memory dialog cannot be built, the original OutOfMemoryError is
			// rethrown.
			try {
				Dialog dlg = new Dialog(
						"Info",
						1,
						"Insufficient Memory. Please close some applications and try again.",
						RequestSender.buildCommand(7, null),
						null, 1);
				dlg.show();
			} catch (Exception e) {
				throw oom;
			}
		}
	}

	/**
	 * Factory for the upgrade step run by the constructor; a subclass can override it to supply
	 * another UpgradeManager.
	 */
	public UpgradeManager createStartupTask() {
		return new UpgradeManager();
	}

	public final void startApp() throws MIDletStateChangeException {
		// The started flag skips the startup sequence once it has completed.
		try {
			if (!started) {
				// A Dialog here is the constructor's error dialog. The loading steps are skipped
				// so it stays visible, and started stays false.
				if (!(ScreenManager.currentScreen() instanceof Dialog)) {
					AppConfig.loadSettings();
					showStartupScreen();
					AppConfig.initialize();
					ProfileUploader.sendProfile();
					if (useStartupScreen) {
						AppConfig.storeStartupConfig(
								AppConfig.getProperty("StartUpScreenId"),
								AppConfig.startupName,
								AppConfig.getProperty("StartUpContentId"));
					}
					navigator.homeScreenName = AppConfig.getProperty("homeScreen");
					started = true;
				}
				// Runs on each startApp call that begins with started false, even when the loading
				// steps were skipped.
				onStartUp();
				// A transport that is already installed is kept; HttpTransport is only the
				// default.
				if (Transport.getInstance() == null) {
					Transport.setCurrent(new HttpTransport());
				}
			}
		} catch (ServiceException sre) {
			sre.addMessage("Application could not be started. Please contact customer support.");
			Dialog dlg = new Dialog(sre, 1);
			navigator.setScreen(dlg);
		} catch (Exception exc) {
			ServiceException sre = new ServiceException(255, exc.getMessage());
			sre.addMessage("Application could not be started. Please contact customer support.");
			Dialog dlg = new Dialog(sre, 1);
			navigator.setScreen(dlg);
		} catch (OutOfMemoryError oom) {
			try {
				Dialog dlg = new Dialog(
						"Info",
						1,
						"Insufficient Memory. Please close some applications and try again.",
						RequestSender.buildCommand(7, null),
						null, 1);
				dlg.show();
			} catch (Exception e) {
				throw oom;
			}
		}
	}

	/**
	 * Empty hook called from startApp; subclasses can override it.
	 */
	public void onStartUp() {
	}

	/**
	 * A stored theme (record 1 of the "theme" store) takes precedence over the bundled .thm
	 * resource named by the "theme" property.
	 */
	private static void loadTheme() {
		if (!RecordStoreManager.storeExists("theme")) {
			DataList data = AppConfig.loadResourceList(AppConfig.getProperty("theme"), ".thm");
			UiAssets.init(data);
		} else {
			DataList data = RecordStoreManager.loadRecord("theme", 1L);
			UiAssets.init(data);
		}
	}

	private static void showSplashImage(Image img) {
		SplashScreen splash = new SplashScreen(img);
		ScreenManager.instance.setScreen(splash);
	}

	private void initSplashTask() {
		// Loads the splash image on a background task; showStartupScreen()
		// waits for it before switching to the startup screen.
		splashLoader = new AsyncResult();
		splashLoader.start(new ResultProducer() {

			// Set in the instance initializer below, since an anonymous class has no constructor.
			private final AppMidlet app;

			public final Object produce() throws Exception {
				try {
					if (useStartupScreen) {
						String splash = AppConfig.getProperty("splashAtStartUp");
						if (splash != null) {
							byte[] itemList = AppConfig.readResource("/" + splash);
							Image img = Image.createImage(itemList, 0, itemList.length);
							AppMidlet.setSplashImage(app, img);
						}
					} else {
						Image img = AdCache.instance.getAdImage(3, 1);
						AppMidlet.setSplashImage(app, img);
					}
				} catch (Exception exx) {
				}
				// Errors are swallowed above so a missing splash never blocks startup. The result
				// is always null, because showStartupScreen only waits for completion.
				return null;
			}

			{
				app = AppMidlet.this;
			}
		});
	}

	/**
	 * Thread body started by exitApp. It shows an exit ad image if the cache has one, then saves
	 * the ad cache, ignoring errors during shutdown.
	 */
	public final void run() {
		try {
			Image img;
			if ((img = AdCache.instance.getAdImage(3, 8)) != null) {
				showSplashImage(img);
			}
			AdCache.instance.save();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

	// Shows the exit image for the configured time, then shuts the application down.
	public final void exitApp() {
		try {
			// Guards against repeated exits; the flag also stops showStartupScreen from replacing
			// the exit screen.
			if (AppConfig.exiting) {
				return;
			}
			AppConfig.exiting = true;
			long start = System.currentTimeMillis();
			(new Thread(this)).start();
			// Waits only for the rest of the interstitial time. With 3 seconds configured and 200
			// ms spent starting the thread, it sleeps 2800 ms; a negative remainder skips the
			// sleep.
			long sleepFor = AdCache.interstitialSeconds * 1000
					- (System.currentTimeMillis() - start);
			if (sleepFor > 0L) {
				Thread.sleep(sleepFor);
			}
			destroyApp(false);
		} catch (Exception e) {
			// Any failure, including one from destroyApp, surfaces as a ServiceException, and
			// notifyDestroyed is then not reached.
			throw new ServiceException(e.getMessage());
		}
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		AppConfig.deleteTransientRecords();
		AdCache.persistStats();
		RecordStoreManager.countRecords(ScreenManager.instance.screenStore);
		started = false;
	}

	public static void showSplashImageTimed() throws InterruptedException {
		// Shows the ad image, if there is one, and blocks the caller for the
		// configured display time.
		Image img;
		if ((img = AdCache.instance.getAdImage(3, 2)) != null) {
			showSplashImage(img);
			Thread.sleep(AdCache.interstitialSeconds * 1000);
		}
	}

	/**
	 * The startup list holds [screen id, content store name, content id]. Each part is read from a
	 * record store first, with a bundled resource as the fallback.
	 */
	public final void showStartupScreen() {
		DataList startup = null;
		DataList itemsList = null;
		try {
			if (useStartupScreen) {
				startup = buildStartupScreenArgs();
			} else {
				startup = RecordStoreManager.loadRecord("startupscreen", AppConfig.hashKey("startupscreen"));
			}
			// Content is loaded only when a content id exists; otherwise itemsList stays null. For
			// example, store "news" with id "7" tries record hashKey("7") in "news", then the
			// resource news_7.cnt.
			if (startup.getString(2) != null && (itemsList = RecordStoreManager.loadRecord(
					startup.getString(1),
					AppConfig.hashKey(startup.getString(2)))) == null) {
				itemsList = AppConfig.loadResourceList(startup.getString(1) + "_" + startup.getString(2), ".cnt");
			}
			DataList screenInfo = null;
			// The screen layout comes from the navigator's screen store, keyed by the hashed
			// screen id, or else from "<id>.scr".
			if ((screenInfo = RecordStoreManager.loadRecord(
					navigator.screenStore,
					AppConfig.hashKey(startup.getString(0)))) == null) {
				screenInfo = AppConfig.loadResourceList(startup.getString(0), ".scr");
			}
			Screen startupScreen = new Screen(screenInfo, itemsList);
			// Blocks until the splash task ends, so its image cannot replace the startup screen
			// afterwards.
			if (splashLoader != null) {
				splashLoader.get();
				splashLoader.reset();
			}
			if (ScreenManager.currentScreen() != null) {
				ScreenManager.currentScreen().onClose();
			}
			// During exit, the startup screen is built but not shown.
			if (!AppConfig.exiting) {
				navigator.setScreen(startupScreen);
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			// ServiceExceptions pass through unchanged; anything else becomes code 102 naming the
			// screen id.
			throw new ServiceException(
					102,
					"Error while showing Screen :" + (startup == null ? null : startup.getString(0)),
					1);
		}
	}

	/**
	 * Always returns three elements. The nulls keep the content slots at indexes 1 and 2 when
	 * StartUpContentId is unset.
	 */
	private static DataList buildStartupScreenArgs() {
		DataList lst = new DataList();
		String k = AppConfig.getProperty("StartUpScreenId");
		lst.addElement(k);
		if (AppConfig.getProperty("StartUpContentId") != null) {
			lst.addElement(AppConfig.startupName);
			lst.addElement(AppConfig.getProperty("StartUpContentId"));
		} else {
			lst.addElement(null);
			lst.addElement(null);
		}
		return lst;
	}

	private static void checkStartupScreen() {
		if (RecordStoreManager.storeExists("startupscreen")) {
			useStartupScreen = false;
		}
	}

	/**
	 * Lets the splash task's anonymous class reach the private showSplashImage.
	 */
	public static void setSplashImage(AppMidlet midlet, Image img) {
		showSplashImage(img);
	}
}
