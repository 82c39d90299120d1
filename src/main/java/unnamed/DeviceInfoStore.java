/*
 * Holds the device's registration record, a DataList stored under key 1 in the "device_info"
 * record store, and keeps global state in step with it. Layout: 0 status, 1 user id, 2 mobile
 * number, 3 IV, 4 version tag, 5 a zero, 6 a copy of the session's service parameters. load or
 * create must run before getIv, getSessionData, setStatus or saveSession, which read the cached
 * list without a null check.
 */
package unnamed;

import java.util.Hashtable;

public final class DeviceInfoStore {
    public static DataList deviceInfo;

    /**
     * Reads from storage only while nothing is cached; when a record exists, its user id and IV
     * are pushed into AppConfig and CryptoUtil.
     */
    public static void load() {
        if (deviceInfo == null) {
            deviceInfo = RecordStoreManager.loadRecord("device_info", 1L);
        }

        if (deviceInfo != null) {
            AppConfig.userId = deviceInfo.getLong(1);
            CryptoUtil.iv = (byte[]) deviceInfo.elementAt(3);
        }
    }

    public static void create(String mobileNumber, DataList serverInfo) {
        deviceInfo = new DataList();
        deviceInfo.addElement(new Integer(3));
        deviceInfo.addElement(serverInfo.elementAt(0));
        deviceInfo.addElement(mobileNumber);
        deviceInfo.addElement(CryptoUtil.iv);
        deviceInfo.addElement(AppConfig.versionTag);
        deviceInfo.addElement(new Integer(0));

        Hashtable sessionData = new Hashtable();
        AppConfig.copyMap(ServiceSession.getInstance().serviceParams, sessionData);
        deviceInfo.addElement(sessionData);
        AppConfig.userId = (Long) serverInfo.elementAt(0);
        // Deleting before inserting replaces any earlier registration under the same key.
        RecordStoreManager.deleteRecord("device_info", 1L);
        RecordStoreManager.insertRecords("device_info", 1L, deviceInfo);
    }

    public static void setStatus(int status) {
        // Status 2 also discards the saved session parameters; every call persists the whole list.
        if (status == 2) {
            deviceInfo.setElementAt(null, 6);
        }
        deviceInfo.setElementAt(new Integer(status), 0);
        RecordStoreManager.replaceRecords("device_info", 1L, deviceInfo);
    }

    public static int getStatus() {
        if (deviceInfo == null) {
            return 0;
        } else {
            return deviceInfo.getInt(0);
        }
    }

    public static byte[] getIv() {
        return (byte[]) deviceInfo.elementAt(3);
    }

    public static boolean isLoggedIn() {
        int status = getStatus();

        // Statuses 3, 4, 6 and 7 count as logged in; a missing record reads as status 0, which
        // does not.
        if ((status == 3) || (status == 4) || (status == 7) ||
                (status == 6)) {
            return true;
        } else {
            return false;
        }
    }

    public static void saveSession(int status) {
        Hashtable sessionData = new Hashtable();
        AppConfig.copyMap(ServiceSession.getInstance().serviceParams, sessionData);
        deviceInfo.setElementAt(sessionData, 6);
        // Status 2 clears the snapshot just written before the list is persisted.
        setStatus(status);
    }

    public static Hashtable getSessionData() {
        return deviceInfo.getTable(6);
    }
}
