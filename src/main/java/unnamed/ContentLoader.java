/*
 * Refreshes a content record in the record store and reads a device identifier from system
 * properties. loadContent waits for the content store and deletes any cached record for the type
 * and hashed id. It then loads the content again and stores it, so the caller gets a freshly
 * loaded copy. getImei tries a generic property first and falls back to vendor-specific ones.
 */
package unnamed;

import java.util.Hashtable;

public final class ContentLoader {
    public static DataList loadContent(Hashtable execContext)
        throws ServiceException, Exception {
        String type = (String) execContext.get("Content Type");
        String id = (String) execContext.get("Content Id");
        AppConfig.awaitContentStore(type, id);
        DataList existing = RecordStoreManager.loadRecord(type,
                AppConfig.hashKey(id));

        if (existing != null) {
            RecordStoreManager.deleteRecord(type, AppConfig.hashKey(id));
        }

        DataList loaded = AppConfig.loadContent(type, id);
        AppConfig.storeRecord(loaded);

        return loaded;
    }

    public static String getImei() {
        String imei = null;

        // A null or empty generic property, or a RuntimeException while reading it, falls through
        // to detectImei.
        try
        {
            if ((imei = System.getProperty("phone.imei")) == null)
            {
                imei = detectImei();
            } else if (imei.equals(""))
            {
                imei = detectImei();
            }
        } catch (RuntimeException re)
        {
            imei = detectImei();
        }
        return imei;
    }

    private static String detectImei() {
        String imei = "";

        try {
            String platform;

            if ((platform = System.getProperty("microedition.platform")).equals(
                        "")) {
                return "";
            }

            // The first three characters of the platform name choose the vendor property, and an
            // unknown prefix returns an empty string. A null platform, or one shorter than three
            // characters, throws a RuntimeException that also yields an empty string.
            String platformId = platform.substring(0, 3);

            if (platformId.equals("Nok")) {
                imei = System.getProperty("com.nokia.IMEI");
            } else if (platformId.equals("Sie")) {
                imei = System.getProperty("com.siemens.imei");
            } else if (platformId.equals("Mot")) {
                imei = System.getProperty("com.motorola.IMEI");
            } else if (platformId.equals("Sam")) {
                imei = System.getProperty("com.samsung.imei");
            } else if (platformId.equals("Son")) {
                imei = System.getProperty("com.sonyericsson.imei");
            }
        } catch (RuntimeException re) {
            return "";
        }

        return imei;
    }
}
