/*
 * Startup task that picks the first screen from the stored device status: status 0 sets the
 * startup screen flag, and any other status stores a startup config. removeListedFiles deletes
 * every record store when no upgrade file list is stored at key 0.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Startup task that decides which screen is shown first.
 */
public final class StartupScreen extends UpgradeManager {

    public StartupScreen() {
        // load stored device data
        DeviceInfoStore.load();
    }

    public final void onUpgradeComplete() {

        if (DeviceInfoStore.getStatus() == 0) {

            AppMidlet.useStartupScreen = true;
        } else {

            openHome();
        }
    }

    public final void removeListedFiles() {

        DataList fileList = RecordStoreManager.loadRecord("app_upgrade_record_store", 0L);

        if (fileList == null) {
            String[] recStoreList = RecordStore.listRecordStores();
            for (int count = 0; count < recStoreList.length; count++) {
                try {
                    RecordStore.deleteRecordStore(recStoreList[count]);
                } catch (Exception e) {
                }
            }
        }
    }

    private static void openHome() {
        if (DeviceInfoStore.isLoggedIn()) {
            // loginScreen here is the value left by OWMIDlet.onStartUp, which uses the temporary
            // login screen unless the device status is 2.
            AppConfig.storeStartupConfig(CommsConfig.loginScreen, null, null);
        } else {
            AppConfig.storeStartupConfig(AppConfig.getProperty("homeScreen"), "main", "main");
        }
    }
}
