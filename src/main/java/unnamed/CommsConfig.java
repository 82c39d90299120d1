package unnamed;

public final class CommsConfig extends AppConfig {

    public static String changePinScreen = "change pin screen";
    public static String unlockScreen = "unlock screen";
    public static String loginScreen = "login screen";
    public static String pcwScreen = "pcw";
    public static boolean enabledFlag = true;
    public static String commsScreenName = "progressbar screen";

    public static void setSmsAddresses(String destination, String port, String srcPort) {
        if (isNullOrEmpty(port)) {
            smsServerAddress = "sms://" + destination;
        } else {
            smsServerAddress = "sms://" + destination + ":" + port;
        }

        smsListenAddress = "sms://:" + srcPort;
    }

    public static void getPlatform() {

        DataList data = loadPublicKey();
        DataList configResponse = loadContentIndex(data);
        DataList transportLayerSettings = configResponse.getList(0).getList(2);
        int transport = transportLayerSettings.getList(1).getShort(1);
        if (transport == 1) //sms
        {
            addPendingKey("SMS");

            String remote = configResponse.getList(1).getString(1);
            String port = configResponse.getList(2).getString(1);
            String listenPort = configResponse.getList(3).getString(1);
            setSmsAddresses(remote, port, listenPort);

        } else {
            addPendingKey("GPRS");
        }
    }

    public static DataList loadPublicKey() {
        DataList data;
        data = RecordStoreManager.loadRecord("comms", AppConfig.hashKey("preference"));

        if (data == null) {
            data = AppConfig.loadContent("comms", "preference");
        }
        return data;
    }

    public static DataList loadContentIndex(DataList data) {
        DataList configList = new DataList();
        DataList item = TlvCodec.decode(data.getList(3).getBytes(0));

        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(0)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(1)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(2)));
        configList.addElement(TlvCodec.decode(item.getList(0).getBytes(3)));

        return configList;
    }

    public static void addPendingKey(String transport) {

        if (transport.equals("SMS")) {
            Transport.setCurrent(SmsChannel.getInstance2());
            SyncController.setInstance(new ErrorAwareScreen());
        } else {
            Transport.setCurrent(new HttpTransport());
            SyncController.setInstance(new SyncController());
        }

    }
}
