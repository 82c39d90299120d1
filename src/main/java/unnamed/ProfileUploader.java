/*
 * Builds the background upload batch and handles the server's reply. sendProfile measures
 * per-character font widths for the language ranges in the "LanguageSupported" property on an
 * AsyncResult. collectPending takes that result, adds any queued ad statistics, wraps them with
 * the stored acknowledgement and appends the stored piggyback entries. handleResponse records that
 * the profile was delivered by creating the "display_profile" record store when the status is 0,
 * and otherwise calls sendProfile again. It also persists acknowledgements for reply codes 500 and
 * 600. Subclasses registered through setInstance can override the onBeforeSend and onAfterSend
 * hooks.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class ProfileUploader {
    private static final Object ACK_KEY = "piggyback_items_ack";

    public static ProfileUploader instance = new ProfileUploader();
    /**
     * Set by sendProfile and consumed once by collectPending.
     */
    private static AsyncResult pendingTask;
    /**
     * Maps a language name to an int pair {from, to} of character codes.
     */
    private static Hashtable languages = new Hashtable();
    /**
     * Once true, sendProfile returns immediately. It becomes true when the "display_profile" store
     * already exists or when the server replies with status 0.
     */
    private static boolean profileDisabled = false;

    public static void sendProfile() {
        if (profileDisabled) return;
        if (RecordStoreManager.storeExists("display_profile")) {
            profileDisabled = true;
            return;
        }
        loadLanguages();
        // With no configured languages, no task is started and collectPending sends no profile.
        if (languages.size() == 0) return;
        pendingTask = new AsyncResult();
        pendingTask.start(new ResultProducer() {
            public final Object produce() throws Exception {
                // Root layout: the list of width rows, the usable text width (display width minus
                // 6), AppConfig.spareCounter and the platform name. The root is TLV-encoded and
                // wrapped in a request with code 1100, laid out like the code-501 request in
                // buildAdStatsRequest.
                DataList root = new DataList(256);
                DataList widths = new DataList(20);
                widths.addElement(new Boolean(true));
                Hashtable charCache = new Hashtable(512);

                Enumeration keys = ProfileUploader.getLanguages().keys();
                if (!keys.hasMoreElements()) return null;
                while (keys.hasMoreElements()) {
                    String lang = (String) keys.nextElement();
                    int[] range = (int[]) ProfileUploader.getLanguages().get(lang);
                    ProfileUploader.measureFonts(lang, range[0], range[1], widths, charCache);
                }
                root.addElement(widths);
                root.addInt(GameDisplay.getInstance().getWidth() - 6);
                root.addInt(AppConfig.spareCounter);
                root.addElement(AppConfig.platformName);
                byte[] payload = TlvCodec.encode(root);
                DataList wrapper = new DataList();
                wrapper.addLong(0L);
                wrapper.addLong(AppConfig.userId);
                wrapper.addInt(1100);
                wrapper.addElement("");
                wrapper.addElement(payload);
                wrapper.addInt(1);
                return wrapper;
            }
        });
    }

    private static DataList buildFontWidths(String lang, int from, int to, DataList output, Hashtable charCache) {
        // Adds one row [font id, language, widths] for each font id 0 to 5. The widths list starts
        // with Boolean true and has one entry per character code from "from" up to, but excluding,
        // "to"; for example, range {32, 127} gives 95 entries per font.
        for (short fontType = 0; fontType < 6; fontType = (short) (fontType + 1)) {
            Font font = AppConfig.getFont(fontType);
            DataList entry = new DataList();
            entry.addElement(new Boolean(true));
            for (int c = from; c < to; c++) {
                Integer width = new Integer(font.charWidth((char) c));
                // Interns equal widths so that every row shares one Integer object per distinct
                // value.
                Integer existing = (Integer) charCache.get(width);
                if (existing == null) {
                    charCache.put(width, width);
                } else {
                    width = existing;
                }
                entry.addElement(width);
            }
            DataList fontRow = new DataList();
            fontRow.addInt(fontType);
            fontRow.addElement(lang);
            fontRow.addElement(entry);
            output.addElement(fontRow);
        }
        return output;
    }

    private static DataList buildAdStatsRequest() {
        byte[] data = AdCache.flushStats();
        // Returns null when there are no statistics to send.
        if (data == null) return null;

        DataList request = new DataList();
        request.addLong(0L);
        request.addLong(AppConfig.userId);
        request.addInt(501);
        request.addElement("");
        request.addElement(data);
        request.addInt(1);
        return request;
    }

    public final DataList collectPending() {
        try {
            DataList fontData = null;
            if (pendingTask != null) {
                // The task is cleared once its result is taken, so the profile goes into a single
                // batch.
                fontData = (DataList) pendingTask.get();
                pendingTask = null;
            }

            DataList adStats = buildAdStatsRequest();
            DataList combined = new DataList();
            if (fontData != null) {
                combined.addElement(fontData);
            }
            if (adStats != null) {
                combined.addElement(adStats);
            }

            onBeforeSend(combined);

            DataList wrapped = wrapResponse(combined);
            // Result layout: [wrapped batch, null, piggyback group or null]. Any exception
            // discards the whole batch and returns null.
            DataList result = new DataList();
            result.addElement(wrapped);
            result.addElement(null);

            DataList piggyback = loadPiggyback();
            if (piggyback != null) {
                DataList piggybackGroup = new DataList();
                piggybackGroup.addElement(new Boolean(true));
                DataList stored = piggyback.getList(0);
                for (int i = 0; i < stored.size(); i++) {
                    piggybackGroup.addElement(stored.elementAt(i));
                }
                result.addElement(piggybackGroup);
            } else {
                result.addElement(null);
            }
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static DataList wrapResponse(DataList arg) {
        DataList wrapper = new DataList();
        // Wrapper layout: [stored ack (0 if none), 0, Boolean true followed by each request, or
        // null when there are none].
        wrapper.addLong(loadAck());
        wrapper.addLong(0L);
        if (arg.size() > 0) {
            DataList inner = new DataList();
            inner.addElement(new Boolean(true));
            for (int i = 0; i < arg.size(); i++) {
                inner.addElement(arg.elementAt(i));
            }
            wrapper.addElement(inner);
        } else {
            wrapper.addElement(null);
        }
        return wrapper;
    }

    public final void handleResponse(DataList responseData) {
        if (responseData != null) {
            DataList payload = responseData.getList(1);
            if (payload != null) {
                try {
                    // Payload layout: 0 status, 1 ack, 2 and 3 codes, 5 optional TLV-encoded
                    // bytes.
                    int status = payload.getInt(0);
                    long ack = payload.getLong(1);
                    int code1 = payload.getInt(2);
                    int code2 = payload.getInt(3);

                    if (status == 0) {
                        AdCache.dropQueuedStats();
                        if (!profileDisabled) {
                            RecordStoreManager.createStore("display_profile");
                            profileDisabled = true;
                        }
                    } else {
                        // Non-zero status re-runs sendProfile, which returns at once if the
                        // profile is already recorded as delivered.
                        sendProfile();
                    }

                    DataList data = null;
                    if (payload.getBytes(5) != null) {
                        byte[] bytes = payload.getBytes(5);
                        data = TlvCodec.decode(bytes);
                    }

                    if (code2 == 500) {
                        AdCache.instance.handleEvent(data, code1);
                        saveAck(ack);
                    }

                    // Only code 600 leaves decoded actions pending for BackgroundTask; every other
                    // code clears them.
                    if (code2 == 600) {
                        BackgroundTask.pendingActions = data;
                        savePiggyback(code2, ack);
                    } else {
                        BackgroundTask.pendingActions = null;
                    }
                    onAfterSend(payload);
                    return;
                } catch (Exception ignored) {
                    // A malformed payload clears the pending actions and skips onAfterSend.
                    BackgroundTask.pendingActions = null;
                    return;
                }
            }
            // A reply without a payload re-runs sendProfile and does not call onAfterSend.
            sendProfile();
        } else {
            BackgroundTask.pendingActions = null;
            onAfterSend(null);
        }
    }

    private static void saveAck(long ack) {
        DataList record = new DataList();
        record.addLong(ack);
        RecordStoreManager.replaceRecords("piggyback_ack", 28004L, record);
    }

    private static long loadAck() {
        // Reads only the first stored record; 0 is returned when nothing is stored.
        DataList stored = RecordStoreManager.listRecordValues("piggyback_ack", 0L);
        if (stored != null && stored.size() > 0) {
            DataList record = stored.getList(0);
            return record.getLong(0);
        }
        return 0L;
    }

    // Replaces any stored entry with the same code, then saves the list
    private static void savePiggyback(int code, long ack) {
        DataList entry = new DataList();
        entry.addInt(code);
        entry.addLong(ack);
        DataList existing = RecordStoreManager.listRecordValues(ACK_KEY, 0L);
        DataList list = null;
        if (existing != null && existing.size() > 0) {
            list = existing.getList(0);
            // Only the first entry with a matching code is removed. Entries are read from the
            // first stored record.
            for (int i = 0; i < list.size(); i++) {
                DataList item = list.getList(i);
                if (item.getInt(0) == code) {
                    list.removeElement(item);
                    break;
                }
            }
            list.addElement(entry);
        } else {
            list = new DataList();
            list.addElement(entry);
        }
        RecordStoreManager.replaceRecords(ACK_KEY, 2008L, list);
    }

    private static DataList loadPiggyback() {
        DataList stored = RecordStoreManager.listRecordValues(ACK_KEY, 0L);
        if (stored != null && stored.size() > 0) {
            // Returns the whole stored list; collectPending reads its first element as the
            // entries.
            return stored;
        }
        return null;
    }

    // Parses entries of the form "name-from-to", separated by commas
    public static void loadLanguages() {
        String langString = AppConfig.getProperty("LanguageSupported");
        if (langString != null) {
            String[] entries = AppConfig.split(langString, ",");
            for (int i = 0; i < entries.length; i++) {
                // "name-32-127" maps "name" to {32, 127}. An entry with fewer than three parts or
                // a non-numeric bound throws. Repeated calls overwrite existing names in the same
                // table.
                String[] parts = AppConfig.split(entries[i], "-");
                int[] range = new int[2];
                range[0] = Integer.parseInt(parts[1]);
                range[1] = Integer.parseInt(parts[2]);
                languages.put(parts[0], range);
            }
        }
    }

    public void onBeforeSend(DataList arg) {
    }

    public void onAfterSend(DataList arg) {
    }

    public static void setInstance(ProfileUploader arg) {
        instance = arg;
    }

    public static Hashtable getLanguages() {
        return languages;
    }

    public static DataList measureFonts(String lang, int from, int to, DataList output, Hashtable charCache) {
        return buildFontWidths(lang, from, to, output, charCache);
    }
}
