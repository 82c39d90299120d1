package com.velviria.ow.ri.ui;

import unnamed.AppConfig;
import unnamed.AppMidlet;
import unnamed.ActionFactory;
import unnamed.FallbackActionFactory;
import unnamed.CommsConfig;
import unnamed.DeviceInfoStore;
import unnamed.ServiceRequest;
import unnamed.ProfileUploader;
import unnamed.StartupScreen;
import unnamed.SyncController;
import unnamed.UpgradeManager;

public class OWMIDlet extends AppMidlet {

    public OWMIDlet() {

        // make sure comms manager has configuration
        CommsConfig.initialize();

        // load stored device info state
        DeviceInfoStore.load();

        // read the locale application property, if any
        String osLocale = instance.getAppProperty("locale");

        // Only a non-empty "locale" property replaces the SyncController locale; an absent or
        // empty one leaves it unchanged.
        if (AppConfig.isNullOrEmpty(osLocale) == false) {
            SyncController.locale = osLocale;
        }

        ActionFactory.setFallbackFactory(new FallbackActionFactory());
        ProfileUploader.setInstance(new ServiceRequest());
    }

    public final void onStartUp() {

        // initialize comms settings
        if (CommsConfig.commsPreferenceEnabled) {
            CommsConfig.applyCommsPreference();
        } else {
            CommsConfig.selectTransport("GPRS");
        }

        // prepare screen names for multi-catalog use
        if (AppConfig.catalogPrefix != null) {
            // Each call to onStartUp prepends the prefix again, so these names carry it once only
            // if this runs once.
            CommsConfig.changePinScreen = AppConfig.catalogPrefix + "-" + CommsConfig.changePinScreen;
            CommsConfig.loginScreen = AppConfig.catalogPrefix + "-" + CommsConfig.loginScreen;
            CommsConfig.unlockScreen = AppConfig.catalogPrefix + "-" + CommsConfig.unlockScreen;
            CommsConfig.pcwScreen = AppConfig.catalogPrefix + "-" + CommsConfig.pcwScreen;
        }

        // use the temporary login screen unless the device status is 2
        if (DeviceInfoStore.getStatus() != 2) {
            CommsConfig.loginScreen = "temp login screen";
        }
    }

    public final UpgradeManager createStartupTask() {
        return new StartupScreen();
    }
}
