/*
 * Keeps alerts in device record stores, one store per alert type named "alert_" plus the
 * lower-cased type, and builds new alert entries from a template. A stored entry is a DataList
 * whose element 1 is a numeric time, used both as the sort key and, hashed, as its record key. Its
 * element 3 holds a TLV-encoded table of alert details. Saving first clears the type's store
 * unless multiple alerts are allowed, then loads every alert (which deletes expired ones) and
 * evicts the oldest when the cap is reached.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class AlertManager {
    /**
     * Keys that buildAlert copies from the screen data into an alert's details table.
     */
    public static final Object ALERT_TITLE_KEY = "Alert Screen Title";
    public static final Object SCREEN_ID_KEY = "Screen Id";
    public static final Object NO_ALERT_MESSAGE_KEY = "No Alert Message";

    public static void saveAlert(DataList alertLog) {

        // Element 3 of the log holds the encoded details; ALERT_TYPE picks the store, and
        // ALLOW_MULTIPLE_ALERTS, compared lower-cased with "true", decides whether earlier alerts
        // of this type are kept.
        DataList record = alertLog.getList(3);
        Hashtable entry = getAlertData(record);
        String type = (String) entry.get("ALERT_TYPE");
        String recordStoreName = "alert_" + type.toLowerCase();
        boolean multi = ((String) entry.get("ALLOW_MULTIPLE_ALERTS")).toLowerCase()
                                                                    .equals("true");

        if (!multi) {
            RecordStoreManager.clearRecords(recordStoreName, 0L);
        }

        DataList alerts = loadAlerts();
        DataList ordered;

        // The cap counts unexpired alerts of all types; when it is reached, the entry with the
        // smallest time is deleted from its own store before the new one is written.
        if (alerts.size() >= AppConfig.maxAlerts) {
            ordered = sortByTime(alerts);
            removeAlert(ordered.getList(0));
        }

        try {
            RecordStoreManager.saveRecord(recordStoreName,
                AppConfig.hashKey(alertLog.getString(1)), 0L, alertLog);
        } catch (ServiceException e) {
            throw e;
        }
    }

    /**
     * Gathers every record of every store whose name contains "alert_" anywhere into one flat
     * list, then drops and deletes expired ones, so callers see only live alerts.
     */
    public static DataList loadAlerts() {
        String[] storeNames = RecordStore.listRecordStores();
        DataList result = new DataList();

        for (int i = 0; i < storeNames.length; i++) {

            if (storeNames[i].indexOf("alert_") != -1) {
                DataList records = RecordStoreManager.listRecordValues(storeNames[i], 0L);

                for (int j = 0; j < records.size(); j++) {
                    result.addElement(records.getList(j));
                }
            }
        }

        return removeExpired(result);
    }

    private static DataList removeExpired(DataList list) {
        DataList result = new DataList();

        for (int i = 0; i < list.size(); i++) {
            DataList candidate = list.getList(i);
            Hashtable details = getAlertData(candidate.getList(3));
            long expiryTime = Long.parseLong((String) details.get("ALERT_EXPIRY_DATE"));
            long now = System.currentTimeMillis();

            // ALERT_EXPIRY_DATE is read as milliseconds; an entry that expires at exactly the
            // current millisecond is kept.
            if (expiryTime < now) {
                removeAlert(candidate);
            } else {
                result.addElement(candidate);
            }
        }

        return result;
    }

    /**
     * Deletes one entry from the store of its own type, keyed by the hash of its element 1, the
     * same key saveAlert writes with.
     */
    private static void removeAlert(DataList alertLog) {
        DataList extra = alertLog.getList(3);
        Hashtable info = getAlertData(extra);
        String type = (String) info.get("ALERT_TYPE");
        String storeName = "alert_" + type.toLowerCase();
        RecordStoreManager.deleteRecord(storeName,
            AppConfig.hashKey(alertLog.getString(1)));
    }

    /**
     * Bubble sort, ascending by the numeric element 1, done in place on the given list, with an
     * early exit after a pass without swaps. For times 30, 10, 20 the first pass gives 10, 20, 30;
     * the second pass swaps nothing and stops.
     */
    private static DataList sortByTime(DataList entries) {
        int n = entries.size();

        for (int i = 0; i < n - 1; i++) {
            boolean sorted = true;

            for (int j = 0; j < (n - i) - 1; j++) {
                DataList first = entries.getList(j);
                DataList second = entries.getList(j + 1);
                long t1 = Long.parseLong(first.getString(1));
                long t2 = Long.parseLong(second.getString(1));

                if (t1 > t2) {
                    sorted = false;
                    entries.setElementAt(second, j);
                    entries.setElementAt(first, j + 1);
                }
            }

            if (sorted) {
                break;
            }
        }

        return entries;
    }

    /**
     * Decodes the TLV bytes at element 1 of the given list and returns the table at element 1 of
     * the decoded result.
     */
    private static Hashtable getAlertData(DataList source) {
        DataList parsed = TlvCodec.decode(source.getBytes(1));

        return parsed.getTable(1);
    }

    /**
     * The template's element 3 holds two encoded blocks: the first gives the timestamp at its
     * element 0, the second the details table, which gains the index and the three screen-data
     * keys. The result has the timestamp at element 0, nulls at 1 and 2, and the details table
     * itself, not encoded, at 3.
     */
    public static DataList buildAlert(Hashtable screenData, DataList template,
        int index) {
        DataList meta = TlvCodec.decode(template.getList(3).getBytes(0));
        DataList alertData = TlvCodec.decode(template.getList(3).getBytes(1));
        Hashtable details = alertData.getTable(1);
        details.put("ALERT_INDEX", new Integer(index));
        details.put(ALERT_TITLE_KEY, screenData.get(ALERT_TITLE_KEY));
        details.put(SCREEN_ID_KEY, screenData.get(SCREEN_ID_KEY));
        details.put(NO_ALERT_MESSAGE_KEY,
            screenData.get(NO_ALERT_MESSAGE_KEY));

        String timestamp = meta.getString(0);
        DataList alert = new DataList();
        alert.addElement(timestamp);
        alert.addElement(null);
        alert.addElement(null);
        alert.addElement(details);

        return alert;
    }
}
