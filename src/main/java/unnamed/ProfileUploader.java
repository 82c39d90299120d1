package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class ProfileUploader {
    private static final Object ACK_KEY = "piggyback_items_ack";

    public static ProfileUploader instance = new ProfileUploader();
    private static AsyncResult pendingTask;
    private static Hashtable languages = new Hashtable();
    private static boolean profileDisabled = false;

    public static void sendProfile() {
        if (profileDisabled) return;
        if (RecordStoreUtil.openStore("display_profile")) {
            profileDisabled = true;
            return;
        }
        loadLanguages();
        if (languages.size() == 0) return;
        pendingTask = new AsyncResult();
        pendingTask.start2(new ResultProducer() {
            public final Object produce() throws Exception {
                DataVector root = new DataVector(256);
                DataVector widths = new DataVector(20);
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
                byte[] payload = Codec.encode(root);
                DataVector wrapper = new DataVector();
                wrapper.addLong(0L);
                wrapper.addShort(AppConfig.userId);
                wrapper.addInt(1100);
                wrapper.addElement("");
                wrapper.addElement(payload);
                wrapper.addInt(1);
                return wrapper;
            }
        });
    }

    private static DataVector buildFontWidths(String lang, int from, int to, DataVector output, Hashtable charCache) {
        for (short fontType = 0; fontType < 6; fontType = (short) (fontType + 1)) {
            Font font = AppConfig.getFont(fontType);
            DataVector entry = new DataVector();
            entry.addElement(new Boolean(true));
            for (int c = from; c < to; c++) {
                Integer width = new Integer(font.charWidth((char) c));
                Integer existing = (Integer) charCache.get(width);
                if (existing == null) {
                    charCache.put(width, width);
                } else {
                    width = existing;
                }
                entry.addElement(width);
            }
            DataVector fontRow = new DataVector();
            fontRow.addInt(fontType);
            fontRow.addElement(lang);
            fontRow.addElement(entry);
            output.addElement(fontRow);
        }
        return output;
    }

    private static DataVector buildProfileRequest() {
        byte[] data = AdCache.flushStats();
        if (data == null) return null;

        DataVector request = new DataVector();
        request.addLong(0L);
        request.addShort(AppConfig.userId);
        request.addInt(501);
        request.addElement("");
        request.addElement(data);
        request.addInt(1);
        return request;
    }

    public final DataVector collectPending() {
        try {
            DataVector fontData = null;
            if (pendingTask != null) {
                fontData = (DataVector) pendingTask.get();
                pendingTask = null;
            }

            DataVector profileData = buildProfileRequest();
            DataVector combined = new DataVector();
            if (fontData != null) {
                combined.addElement(fontData);
            }
            if (profileData != null) {
                combined.addElement(profileData);
            }

            onBeforeSend(combined);

            DataVector wrapped = wrapResponse(combined);
            DataVector result = new DataVector();
            result.addElement(wrapped);
            result.addElement(null);

            DataVector piggyback = loadPiggyback();
            if (piggyback != null) {
                DataVector piggybackGroup = new DataVector();
                piggybackGroup.addElement(new Boolean(true));
                DataVector stored = piggyback.getList(0);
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

    private static DataVector wrapResponse(DataVector arg) {
        DataVector wrapper = new DataVector();
        wrapper.addLong(loadAck());
        wrapper.addLong(0L);
        if (arg.size() > 0) {
            DataVector inner = new DataVector();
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

    public final void handleResponse(DataVector responseData) {
        if (responseData != null) {
            DataVector payload = responseData.getList(1);
            if (payload != null) {
                try {
                    int status = payload.getInt(0);
                    long ack = payload.getLong(1);
                    int code1 = payload.getInt(2);
                    int code2 = payload.getInt(3);

                    if (status == 0) {
                        AdCache.moveQueuedToPending();
                        if (!profileDisabled) {
                            RecordStoreUtil.createStore("display_profile");
                            profileDisabled = true;
                        }
                    } else {
                        sendProfile();
                    }

                    DataVector data = null;
                    if (payload.getBytes(5) != null) {
                        byte[] bytes = payload.getBytes(5);
                        data = Codec.decode(bytes);
                    }

                    if (code2 == 500) {
                        AdCache.instance.handleEvent(data, code1);
                        saveAck(ack);
                    }

                    if (code2 == 600) {
                        RequestHandler.pendingActions = data;
                        savePiggyback(code2, ack);
                    } else {
                        RequestHandler.pendingActions = null;
                    }
                    onAfterSend(payload);
                    return;
                } catch (Exception ignored) {
                    RequestHandler.pendingActions = null;
                    return;
                }
            }
            sendProfile();
        } else {
            RequestHandler.pendingActions = null;
            onAfterSend(null);
        }
    }

    private static void saveAck(long ack) {
        DataVector record = new DataVector();
        record.addLong(ack);
        RecordStoreUtil.replaceRecords("piggyback_ack", 28004L, record);
    }

    private static long loadAck() {
        DataVector stored = RecordStoreUtil.listRecordValues("piggyback_ack", 0L);
        if (stored != null && stored.size() > 0) {
            DataVector record = stored.getList(0);
            return record.getLong(0);
        }
        return 0L;
    }

    // Replaces any stored entry with the same code, then saves the list
    private static void savePiggyback(int code, long ack) {
        DataVector entry = new DataVector();
        entry.addInt(code);
        entry.addLong(ack);
        DataVector existing = RecordStoreUtil.listRecordValues(ACK_KEY, 0L);
        DataVector list = null;
        if (existing != null && existing.size() > 0) {
            list = existing.getList(0);
            for (int i = 0; i < list.size(); i++) {
                DataVector item = list.getList(i);
                if (item.getInt(0) == code) {
                    list.removeElement(item);
                    break;
                }
            }
            list.addElement(entry);
        } else {
            list = new DataVector();
            list.addElement(entry);
        }
        RecordStoreUtil.replaceRecords(ACK_KEY, 2008L, list);
    }

    private static DataVector loadPiggyback() {
        DataVector stored = RecordStoreUtil.listRecordValues(ACK_KEY, 0L);
        if (stored != null && stored.size() > 0) {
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
                String[] parts = AppConfig.split(entries[i], "-");
                int[] range = new int[2];
                range[0] = Integer.parseInt(parts[1]);
                range[1] = Integer.parseInt(parts[2]);
                languages.put(parts[0], range);
            }
        }
    }

    public void onBeforeSend(DataVector arg) {
    }

    public void onAfterSend(DataVector arg) {
    }

    public static void setInstance(ProfileUploader arg) {
        instance = arg;
    }

    public static Hashtable getLanguages() {
        return languages;
    }

    public static DataVector measureFonts(String lang, int from, int to, DataVector output, Hashtable charCache) {
        return buildFontWidths(lang, from, to, output, charCache);
    }
}
