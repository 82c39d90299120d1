package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The app's ads and their view and click counts. The bank pushes ads (piggyback 500);
 * an ad is [Long adId, Short adType, Integer places (bit mask: 1 start, 2 home, 8 exit,
 * 128 banner rotation, or a banner's own place), byte[] PNG image, DataList click command].
 * Ads and counts live in the record stores "adstore" and "adstats", which a wipe keeps
 * (AppConfig.keepAdStores keeps every store whose name starts with "ad").
 */
public final class AdCache {

    // rows [Long adId, Short adType, Integer place, String event, Integer count] not yet uploaded
    private static DataList counts = new DataList();

    // counts handed to the upload (501) that the bank has not acknowledged yet
    private static byte[] queued;

    // created after the fields above: its constructor loads them
    public static AdCache instance = new AdCache();

    // seconds a banner shows before it rotates
    public static int bannerSeconds;

    // seconds an interstitial (start, home, exit) shows
    public static int interstitialSeconds;

    // the ad whose image getAdImage returned last
    public DataList currentAd;

    /**
     * ads is in load order, with pushed ads appended. nextAd is where the next search starts, and
     * it may equal ads.size().
     */
    private DataList ads;
    private int nextAd;

    private AdCache() {
        ads = RecordStoreManager.listRecordValues("adstore", 0L);
        DataList saved = RecordStoreManager.loadRecord("adstats", 1L);
        if (saved != null) {
            // The saved record has the layout [counts, queued] that persistStats writes.
            counts = saved.getList(0);
            queued = saved.getBytes(1);
        }
    }

    public final synchronized Image getAdImage(int type, int place) {
        currentAd = null;
        for (int i = 0; i < ads.size(); i++) {
            // The search starts just after the last ad shown, so ads of the same type and place
            // take turns. With 3 ads and nextAd 2, it checks 2, 0, then 1.
            int index = (nextAd + i) % ads.size();
            DataList ad = ads.getList(index);
            if (ad.getShort(1) == type && (ad.getInt(2) & place) != 0) {
                nextAd = index + 1;
                currentAd = ad;
                // Every image returned counts as one view for that place.
                recordStat(ad.getLong(0), ad.getShort(1), place, "view");
                byte[] image = ad.getBytes(3);
                return Image.createImage(image, 0, image.length);
            }
        }
        return null;
    }

    // The ad's own click command (the banner adds AD_LOCATION to it once), carrying AD_ID and AD_TYPE so that
    // the click is counted (AppConfig.recordAd).
    public static DataList clickCommand(DataList ad) {
        if (ad == null || ad.getList(4) == null) {
            return null;
        }
        DataList command = ad.getList(4);
        // Slot 2 is the command's parameter table. Because it is created in the stored ad itself,
        // the ids put here stay in it, and later calls only overwrite them.
        if (command.getTable(2) == null) {
            command.setElementAt(new Hashtable(), 2);
        }
        command.getTable(2).put("AD_ID", String.valueOf(ad.getLong(0)));
        command.getTable(2).put("AD_TYPE", String.valueOf(ad.getShort(1)));
        return command;
    }

    public static synchronized void recordStat(long adId, short adType, int place, String event) {
        // A row is keyed by id, type, place and event; a repeat of the same key only raises the
        // count.
        for (int i = 0; i < counts.size(); i++) {
            DataList row = counts.getList(i);
            if (row.getLong(0) == adId && row.getShort(1) == adType && row.getInt(2) == place
                    && row.getString(3).equals(event)) {
                row.setElementAt(new Integer(row.getInt(4) + 1), 4);
                return;
            }
        }
        DataList row = new DataList();
        row.addLong(adId);
        row.addShort(adType);
        row.addInt(place);
        row.addElement(event);
        row.addInt(1);
        counts.addElement(row);
    }

    public static synchronized void persistStats() {
        DataList saved = new DataList();
        saved.addElement(counts);
        saved.addElement(queued);
        RecordStoreManager.replaceRecords("adstats", 1L, saved);
    }

    // The counts to upload, TLV of the rows; the same bytes again until the bank acknowledges them.
    public static synchronized byte[] flushStats() {
        // A new batch is taken only once the last one is acknowledged. Until then, new counts keep
        // adding up in counts for the next batch.
        if (queued == null && counts.size() > 0) {
            queued = TlvCodec.encode(counts);
            counts = new DataList();
        }
        return queued;
    }

    // The bank acknowledged the upload: the uploaded counts are done with.
    public static synchronized void dropQueuedStats() {
        queued = null;
    }

    // Ads pushed by the bank: code 2 removes the listed ads (by id), any other code adds or replaces them.
    public final synchronized void handleEvent(DataList data, int code) {
        for (int i = 0; i < data.size(); i++) {
            DataList pushed = data.getList(i);
            // The loop runs backwards so that a removal does not skip the next ad; every ad with
            // the pushed id is removed.
            for (int j = ads.size() - 1; j >= 0; j--) {
                if (ads.getList(j).getLong(0) == pushed.getLong(0)) {
                    ads.removeElementAt(j);
                }
            }
            // Replacing an ad is remove then append, so a replaced ad moves to the end of the
            // rotation.
            if (code != 2) {
                ads.addElement(pushed);
            }
        }
        save();
    }

    public final synchronized void save() {
        // The whole store is rewritten from ads, one record per ad, keyed by its id.
        RecordStoreManager.clearRecords("adstore", 0L);
        for (int i = 0; i < ads.size(); i++) {
            RecordStoreManager.insertRecords("adstore", ads.getList(i).getLong(0), ads.getList(i));
        }
    }
}
