/*
 * Loads the stored communications preference, decodes its nested TLV settings and switches the app
 * between an SMS channel and an HTTP transport. Each transport is paired with its own sync
 * controller. applyCommsPreference drives the chain: loadCommsPreference, then
 * decodeCommsSettings, then selectTransport and, for SMS only, setSmsAddresses, which fills the
 * SMS address fields inherited from AppConfig.
 */
package unnamed;

public final class CommsConfig extends AppConfig {

    public static String changePinScreen = "change pin screen";
    public static String unlockScreen = "unlock screen";
    public static String loginScreen = "login screen";
    public static String pcwScreen = "pcw";
    public static boolean commsPreferenceEnabled = true;
    public static String progressScreenName = "progressbar screen";

    public static void setSmsAddresses(String destination, String port, String srcPort) {
        if (isNullOrEmpty(port)) {
            smsServerAddress = "sms://" + destination;
        } else {
            smsServerAddress = "sms://" + destination + ":" + port;
        }

        smsListenAddress = "sms://:" + srcPort;
    }

    public static void applyCommsPreference() {

        DataList data = loadCommsPreference();
        DataList settings = decodeCommsSettings(data);
        DataList transportLayerSettings = settings.getList(0).getList(2);
        // The transport code sits at settings[0][2][1]. Only 1 selects SMS; any other value, 0
        // included, falls to GPRS.
        int transport = transportLayerSettings.getList(1).getShort(1);
        if (transport == 1) //sms
        {
            selectTransport("SMS");

            // Lists 1 to 3 each hold their string at index 1: remote address, remote port and
            // local listen port, in the order decodeCommsSettings built them.
            String remote = settings.getList(1).getString(1);
            String port = settings.getList(2).getString(1);
            String listenPort = settings.getList(3).getString(1);
            setSmsAddresses(remote, port, listenPort);

        } else {
            selectTransport("GPRS");
        }
    }

    public static DataList loadCommsPreference() {
        // The persisted record is used first; bundled content under the same group and name is
        // read only when the record store returns null.
        DataList data = RecordStoreManager.loadRecord("comms", AppConfig.hashKey("preference"));

        if (data == null) {
            data = AppConfig.loadContent("comms", "preference");
        }
        return data;
    }

    public static DataList decodeCommsSettings(DataList data) {
        DataList configList = new DataList();
        // Element 3 of the preference holds one TLV blob. Its first list carries four more blobs,
        // each decoded in order so that positions 0 to 3 match what applyCommsPreference reads.
        DataList item = TlvCodec.decode(data.getList(3).getBytes(0));

        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(0)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(1)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(2)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(3)));

        return configList;
    }

    public static void selectTransport(String transport) {

        // Matching is exact and case-sensitive: any string other than "SMS" picks HTTP, and a null
        // argument throws NullPointerException.
        if (transport.equals("SMS")) {
            Transport.setCurrent(SmsChannel.getInstance());
            SyncController.setInstance(new ErrorAwareScreen());
        } else {
            Transport.setCurrent(new HttpTransport());
            SyncController.setInstance(new SyncController());
        }

    }
}
