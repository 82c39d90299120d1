/*
 * Drives the client side of a numbered set of server services (activation, login, PIN change,
 * unlock, termination, device sync and generic server actions) and the recovery that follows
 * service errors. handle reads the current service id and sequence number from the ServiceSession
 * singleton and dispatches to a handler. Each handler treats a null response as its request phase,
 * where it appends a payload, and a null request as its reply phase, where it applies the server's
 * answer. Handlers move to the next step by writing "Service Id", "SequenceNo" and screen keys
 * into session.serviceParams and by calling ServiceSession.setSequenceNo. Sync replies are counted
 * into the static syncItems label/count list, which buildSyncSummary turns into a two-column table
 * when the server signals the end, while handleException and handleServiceError map error codes to
 * dismiss commands, dialogs or wiping local record stores.
 */
package unnamed;

import com.velviria.ow.ri.ui.OWMIDlet;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public class SyncController {

    /**
     * Sent as the user's locale in the activation request and added as "user_locale" to
     * server-action inputs; it is public and static, so callers can change it before a request is
     * built.
     */
    public static String locale = "en_US";
    /**
     * Label/count pairs for the current sync, static so they outlive any one instance. Index 0/1
     * hold the total seeded by initSyncCounters, and each later even index holds a label with its
     * count as a decimal string at the next index. Cleared when a sync ends or when
     * showLoginIfNeeded runs.
     */
    private static DataList syncItems = new DataList();
    /**
     * A second label/count list that collectItems appends after syncItems and that the summary
     * counts in its row total; it is cleared together with syncItems.
     */
    private static DataList syncItemsExtra = new DataList();
    /**
     * Per-instance flag that makes only the first sync step seed the counters; it is reset at the
     * end of a sync and by showLoginIfNeeded.
     */
    private boolean syncStarted = false;
    private static final Object includeInRequestKey = "includeInRequest";
    /**
     * Created eagerly, so getInstance returns this object until setInstance replaces it.
     */
    private static SyncController instance = new SyncController();
    /**
     * Refreshed from ServiceSession.getInstance on every handle call; the handlers and
     * handleOtherService read this field, so they rely on handle having run first.
     */
    public ServiceSession session;

    /**
     * The sequence number is read once here and passed down so each handler knows which step of
     * its service it is on. Ids 1–6 are the account flows and 10 starts an account refresh. Ids
     * above 1000 that are not listed reach handleServerAction through handleOtherService, while
     * unlisted ids up to 1000 do nothing.
     */
    public final void handle(DataList request, DataList response) throws Exception {
        session = ServiceSession.getInstance();
        int serviceId = session.getServiceId();
        int seqNo = ServiceSession.getSequenceNo();
        switch (serviceId) {
            case 1:
                handleActivation(seqNo, request, response);
                return;
            case 2:
                handleLogin(seqNo, request, response);
                return;
            case 3:
                handleChangePin(seqNo, request, response);
                return;
            case 4:
                handleSyncRequest(seqNo, request, response);
                return;
            case 5:
                handleUnlock(seqNo, request, response);
                return;
            case 6:
                handleTerminate(seqNo, request, response);
                return;
            case 10:
                refreshAccounts();
                return;
            case 1001:
                handleServerAction(request, response);
                return;
            case 1023:
                handleContentRequest(seqNo, request, response);
            default:
                handleOtherService(request, response);
                return;
        }
    }

    /**
     * Content request, first step only. The request phase appends one list holding the content
     * type and id from the request params, the application id, the MIDlet version, a table with
     * the upgrade URL and a one-entry table. The reply phase hands the reply's first list to
     * AppConfig.storeAllInBackground and prints, but does not rethrow, any failure.
     */
    private static void handleContentRequest(int seqNo, DataList request, DataList response) {
        switch (seqNo) {
            case 1:
                if (response == null) {
                    DataList dataList3 = new DataList();
                    Hashtable hashtable = ServiceSession.getInstance().requestParams;
                    dataList3.addElement(hashtable.get("Content Type"));
                    dataList3.addElement(hashtable.get("Content Id"));
                    dataList3.addElement(AppConfig.applicationId);
                    dataList3.addElement(AppConfig.midletVersion);
                    Hashtable hashtable2 = new Hashtable<>();
                    hashtable2.put("upgradeUrl", AppConfig.udlUrl);
                    Hashtable hashtable3 = new Hashtable<>();
                    hashtable3.put("", "");
                    dataList3.addElement(hashtable2);
                    dataList3.addElement(hashtable3);
                    request.addElement(dataList3);
                    return;
                } else if (request == null) {
                    try {
                        AppConfig.storeAllInBackground(response.getList(0));
                        return;
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return;
                    }
                } else {
                    break;
                }
        }
    }

    /**
     * Generic server action. The request phase builds one list holding a single input table. The
     * reply phase picks the result content, persists the payload and sets sequence number 5, the
     * value the other finished flows here also set.
     */
    private void handleServerAction(DataList request, DataList response) {
        if (response == null) {
            Hashtable hashtable = session.requestParams;
            // If the caller did not name the action, the name is copied from the response params
            // and written back through setRequestParams; Hashtable rejects null values, so one of
            // the two maps must carry it.
            if (!hashtable.containsKey("Server Action Name")) {
                hashtable.put("Server Action Name", session.responseParams.get("Server Action Name"));
                session.setRequestParams(hashtable);
            }
            session.serviceParams.put("SequenceNo", String.valueOf(ServiceSession.getSequenceNo()));
            DataList dataList = new DataList();
            // "IncludeInputs" is a comma-separated list of names whose values are copied from
            // responseParams; for example "acct,amt" yields a table with acct, amt and
            // user_locale. Each listed name must have a value there, because Hashtable.put throws
            // on null. Without the key an empty table is sent, so the request always holds exactly
            // one table.
            if (session.requestParams.containsKey("IncludeInputs")) {
                String[] strs2 = AppConfig.split((String) session.requestParams.get("IncludeInputs"), ",");
                Hashtable hashtable2 = new Hashtable<>();
                for (int i = 0; i < strs2.length; i++) {
                    String str = strs2[i];
                    hashtable2.put(str, session.responseParams.get(str));
                }
                hashtable2.put("user_locale", locale);
                dataList.addElement(hashtable2);
            } else {
                dataList.addElement(new Hashtable<>());
            }
            request.addElement(dataList);
            return;
        }
        // A reply of one element, or one whose second element is not a list, carries content only:
        // the first row of its first list whose element 0 is non-null becomes the result, and the
        // whole first list is stored. Otherwise element 0 is the result and element 1 is an
        // instrument, saved both as a list entry and as a full record.
        if (response.size() < 2 || !(response.getObject(1) instanceof DataList)) {
            for (int i2 = 0; i2 < response.getList(0).size(); i2++) {
                DataList dataList3 = response.getList(0).getList(i2);
                if (dataList3.getObject(0) != null) {
                    session.resultContent = dataList3;
                    break;
                }
            }
            AppConfig.storeAll(response.getList(0));
        } else {
            session.resultContent = response.getList(0);
            InstrumentStore.saveListEntryAndContent(response.getList(1));
            InstrumentStore.saveInstrument(response.getList(1));
        }
        // Marks the service step as finished.
        ServiceSession.setSequenceNo(5);
    }

    /**
     * One step of the device sync loop: each request acknowledges the last item applied and each
     * reply carries the next item, until the server sends an ack id of zero or less.
     */
    private void handleSyncRequest(int seqNo, DataList request, DataList response) throws Exception {
        LoadingScreen.frameStep = 20;
        Hashtable serviceParams = session.serviceParams;
        // Only the first step of a sync seeds the total counter; later steps keep adding to the
        // accumulated pairs.
        if (!syncStarted) {
            initSyncCounters();
            syncStarted = true;
        }
        AppConfig.setWidthPercent(90);
        // Request phase: the stored ack id goes out and the current step number is recorded in
        // serviceParams.
        if (response == null) {
            addSyncAck(request);
            serviceParams.put("SequenceNo", String.valueOf(seqNo));
        }
        if (request == null) {
            handleSyncResponse(response);
        }
    }

    /**
     * Reply layout: element 1 is the ack id, 2 the change type (applySyncResult treats 1 as new, 2
     * as update and 3 as remove), 3 the item type, 4 the account type and 5 the TLV-encoded bytes
     * of the item.
     */
    private void handleSyncResponse(DataList dataList) throws Exception {
        if (dataList.getInt(0) != 0) {
            dataList.getInt(0);
        }
        long ackId = dataList.getLong(1);
        // End of sync: the summary becomes the result content, and the flag and both counter lists
        // are reset so the next sync counts from zero. The stored ack id is left as it is, so the
        // next sync's first request sends the last acknowledged id.
        if (ackId <= 0L) {
            ServiceSession.setSequenceNo(5);
            DataList buildSyncSummary = buildSyncSummary();
            session.resultContent = buildSyncSummary;
            syncStarted = false;
            syncItems.removeAllElements();
            syncItemsExtra.removeAllElements();
            return;
        }
        int changeType = dataList.getInt(2);
        int itemType = dataList.getInt(3);
        String accType = dataList.getString(4);
        // The item is applied before its ack id is stored, so an item whose apply throws is never
        // acknowledged and the next request repeats the previous ack.
        applySyncResult(changeType, itemType, accType, TlvCodec.decodeStream(TlvCodec.toDataStream(dataList.getBytes(5))));
        DataList newEmptyList = new DataList();
        newEmptyList.addLong(ackId);
        // Overwrites record 5000 of "sync_ack", the same key that addSyncAck reads with (short)
        // 5000.
        RecordStoreManager.replaceRecords("sync_ack", 5000L, newEmptyList);
    }

    /**
     * Builds the summary content: a two-column table of labels and counts from both counter lists,
     * wrapped as content named "sync summary" with title "Sync Summary". Example: after one new
     * bank account, syncItems is [Total Downloaded Items, 1, Bank Account, 1, Credit Card, 0, …,
     * Bills/Billers, 0], 14 entries, which gives 7 rows.
     */
    private DataList buildSyncSummary() {
        DataList buildImpl = new DataList();
        DataList collectItems = collectItems(0);
        DataList collectItems2 = collectItems(1);
        // Header block: a blank title, the column count 2, then one header cell per column whose
        // text is the longest string in that column.
        buildImpl.addElement(" ");
        buildImpl.addInt(2);
        DataList newEmptyList = new DataList();
        for (int i = 0; i < 2; i++) {
            DataList newEmptyList2 = new DataList();
            newEmptyList2.addShort((short) 0);
            newEmptyList2.addInt(1);
            if (i == 0) {
                newEmptyList2.addElement(AppConfig.longestString(collectItems));
            } else {
                newEmptyList2.addElement(AppConfig.longestString(collectItems2));
            }
            newEmptyList.addElement(newEmptyList2);
        }
        buildImpl.addElement(newEmptyList);
        DataList newEmptyList3 = new DataList();
        // One row per label/count pair, so the combined size is halved (14 entries give 7 rows);
        // row i takes the i-th label and the i-th count.
        for (int i2 = 0; i2 < (syncItems.size() + syncItemsExtra.size()) / 2; i2++) {
            DataList newEmptyList4 = new DataList();
            newEmptyList4.addShort((short) 0);
            newEmptyList4.addInt(1);
            DataList newEmptyList5 = new DataList();
            for (int i3 = 0; i3 < 2; i3++) {
                DataList newEmptyList6 = new DataList();
                if (i3 == 0) {
                    newEmptyList6.addElement(collectItems.getString(i2));
                } else {
                    newEmptyList6.addElement(collectItems2.getString(i2));
                }
                newEmptyList6.addInt(15501070);
                newEmptyList5.addElement(newEmptyList6);
            }
            newEmptyList4.addElement(newEmptyList5);
            newEmptyList3.addElement(newEmptyList4);
        }
        buildImpl.addElement(newEmptyList3);
        buildImpl.addElement(null);
        // Outer content: the name and id "sync summary", type 2, then a body of a title list
        // followed by the table.
        DataList newEmptyList7 = new DataList();
        newEmptyList7.addElement("sync summary");
        newEmptyList7.addElement("sync summary");
        newEmptyList7.addElement(new Integer(2));
        DataList newEmptyList8 = new DataList();
        DataList newEmptyList9 = new DataList();
        newEmptyList9.addElement("Sync Summary");
        newEmptyList8.addElement(newEmptyList9);
        newEmptyList8.addElement(buildImpl);
        newEmptyList7.addElement(newEmptyList8);
        return newEmptyList7;
    }

    // Collects every second entry (labels for index 0, counts for index 1) of both counter lists.
    private static DataList collectItems(int index) {
        DataList newEmptyList = new DataList();
        for (int i = index; i < syncItems.size(); i += 2) {
            newEmptyList.addElement(syncItems.getString(i));
        }
        for (int i2 = index; i2 < syncItemsExtra.size(); i2 += 2) {
            newEmptyList.addElement(syncItemsExtra.getString(i2));
        }
        return newEmptyList;
    }

    /**
     * Request payload of one sync step: the last stored ack id (0 before any has been stored), a
     * zero long and an empty list, appended as a single element.
     */
    public final void addSyncAck(DataList dataList) {
        DataList newEmptyList = new DataList();
        newEmptyList.addLong(loadLongValue("sync_ack", (short) 5000));
        newEmptyList.addLong(0L);
        newEmptyList.addElement(newEmptyList());
        dataList.addElement(newEmptyList);
    }

    public static DataList newEmptyList() {
        return new DataList();
    }

    /**
     * Any id above 1000 is handled as a server action; lower ids do nothing here.
     */
    public final void handleOtherService(DataList request, DataList response) {
        if (session.getServiceId() > 1000) {
            handleServerAction(request, response);
        }
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Activation. Step 1 sends the login id and the hashed PIN under a session token derived from
     * the one-time activation code. Its reply stores device info and turns the session into a
     * login (service 2) that reuses the same PIN. Step 2 processes the login reply and then starts
     * an account refresh.
     */
    private void handleActivation(int seqNo, DataList request, DataList response) throws Exception {
        Hashtable hashTable = session.serviceParams;
        Hashtable responseHashTable = session.responseParams;
        switch (seqNo) {
            case 1: {
                hashTable.put("SequenceNo", String.valueOf(seqNo));
                // Values in serviceParams take precedence over the form values in responseParams,
                // for both the login id and the activation code.
                String loginId = hashTable.containsKey("USER_ALIAS") ? (String) hashTable.get("USER_ALIAS") : (String) responseHashTable.get("LoginID");
                String pin = (String) responseHashTable.get("PIN");
                String otacKey = hashTable.containsKey("OTAC") ? (String) hashTable.get("OTAC") : (String) responseHashTable.get("OTAC");
                if (response == null) {
                    // The server key is dropped, and the session token is set to the SHA-1 of the
                    // activation code in CryptoUtil's static field before the PIN hash is
                    // computed.
                    Transport.getInstance().dropServerKey();
                    CryptoUtil.sessionToken = CryptoUtil.sha1(otacKey.getBytes());
                    byte[] hashValue = CryptoUtil.hashWithIv(pin.getBytes(), true);
                    DataList newEmptyList = new DataList();
                    newEmptyList.addElement(loginId);
                    newEmptyList.addElement(hashValue);
                    newEmptyList.addElement(AppConfig.versionTag);
                    newEmptyList.addElement(locale);
                    newEmptyList.addElement(null);
                    request.addElement(newEmptyList);
                    return;
                } else if (request == null) {
                    // Reply: a progress bar with target 70 is shown after the current screen's
                    // name is cleared, and DeviceInfoStore.create stores device info from the
                    // reply under the login id.
                    AppConfig.progressActive = true;
                    session.requestParams.put("Label", "Activating...");
                    Hashtable hashtable = new Hashtable<>();
                    hashtable.put("Label", "Activating...");
                    hashtable.put("Progressbar Target", "70");
                    ScreenManager.currentScreen().name = "";
                    AppConfig.showProgressBar(hashtable);
                    DeviceInfoStore.create(loginId, response);
                    // Setting "Service Id" to 2 makes the next step a login, and "LOGINPIN"
                    // carries the activation PIN so that handleLogin uses it without asking again.
                    hashTable.put("Service Id", String.valueOf(2));
                    session.dismissCommand = RequestSender.buildCommand(7, null);
                    session.responseParams.put("LOGINPIN", pin);
                    AppConfig.storeStartupConfig(CommsConfig.loginScreen, null, null);
                    return;
                } else {
                    return;
                }
            }
            // Step 2 reply: after the login completes, "login screen" becomes the login screen id
            // and refreshAccounts queues the sync service.
            case 2:
                if (request == null) {
                    handleLoginReply(response);
                    CommsConfig.loginScreen = "login screen";
                    refreshAccounts();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Rebuilds the home screen and queues a device sync. The "main" content is resolved with
     * errors ignored, and the screen stack is reset only when both that content and the home
     * screen layout exist; otherwise the current stack stays.
     */
    public final void refreshAccounts() throws Exception {
        AppConfig.setTimerEnabled(false);
        Hashtable hashtable = new Hashtable<>();
        hashtable.put("Content Type", "main");
        hashtable.put("Content Id", "main");
        DataList content = null;
        try {
            content = AppConfig.resolveContent(hashtable);
        } catch (Exception e) {
        }
        DataList dataList = AppConfig.loadScreen(ScreenManager.instance.homeScreenName);
        if (!(content == null || dataList == null)) {
            Screen screen = new Screen(dataList, content);
            ScreenManager.instance.resetStack(screen);
        }
        Hashtable hashtable2 = session.serviceParams;
        Hashtable hashtable3 = new Hashtable<>();
        AppConfig.progressActive = true;
        hashtable3.put("Label", "Refreshing Account(s)...");
        hashtable3.put("Progressbar Target", "50");
        ScreenManager.currentScreen().name = "";
        AppConfig.showProgressBar(hashtable3);
        // These keys point the next service at id 4, which handle routes to handleSyncRequest,
        // with the server action "sync.device", the screen id "show sync summary" and an
        // after-service action id of 200.
        hashtable2.put("AfterServiceActionId", "200");
        hashtable2.put("Service Id", String.valueOf(4));
        hashtable2.put("Server Action Name", "sync.device");
        hashtable2.put("Screen Id", "show sync summary");
    }

    /**
     * Completes a login: sequence 5 ends the service, device status becomes 2 (the status
     * showChangePinScreen requires), the home screen with the "main" content is stored as the
     * startup configuration, and the timer is enabled.
     */
    private void handleLoginReply(DataList dataList) {
        ServiceSession.setSequenceNo(5);
        DeviceInfoStore.setStatus(2);
        dataList.getBytes(0);
        AppConfig.storeStartupConfig(ScreenManager.instance.homeScreenName, "main", "main");
        AppConfig.setTimerEnabled(true);
    }

    /**
     * Login, where steps 1 and 2 share one body. The PIN comes from "LOGINPIN", which activation,
     * PIN change, unlock and terminate leave behind, and falls back to the "PIN" form value; if
     * neither is set, pin.getBytes throws. The PIN is hashed into the session token, and then the
     * iv is loaded from DeviceInfoStore.
     */
    private void handleLogin(int seqNo, DataList request, DataList response) {
        Hashtable hashtable = session.serviceParams;
        Hashtable hashtable2 = session.responseParams;
        switch (seqNo) {
            case 1:
            case 2:
                String pin = (String) hashtable2.get("LOGINPIN");
                if (pin == null) {
                    pin = (String) hashtable2.get("PIN");
                }
                CryptoUtil.sessionToken = CryptoUtil.hashWithIv(pin.getBytes(), false);
                CryptoUtil.iv = DeviceInfoStore.getIv();
                AppConfig.setWidthPercent(50);
                if (response == null) {
                    // Statuses 3, 4, 6 and 7 resume a saved session: its request params are
                    // restored and the step is forced to 2. The numbers 4, 6 and 7 are also the
                    // ones the unlock, terminate and PIN-change replies pass to saveSession.
                    // Status 3 also sends ContentLoader.getImei, an empty field and the upgrade
                    // channel, and any other status queues a plain login with the PIN.
                    int status = DeviceInfoStore.getStatus();
                    switch (status) {
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                            session.setRequestParams(DeviceInfoStore.getSessionData());
                            session.serviceParams.put("SequenceNo", "2");
                            ServiceSession.setSequenceNo(2);
                            if (status == 3) {
                                DataList newEmptyList = new DataList();
                                newEmptyList.addElement(ContentLoader.getImei());
                                newEmptyList.addElement("");
                                newEmptyList.addElement(UpgradeFlag.getChannel());
                                request.addElement(newEmptyList);
                            }
                            break;
                        default:
                            ServiceRequest.queueLogin(pin);
                            hashtable.put("SequenceNo", String.valueOf(seqNo));
                            break;
                    }
                    // Every login request ends with a list holding one empty byte array, placed
                    // after any status-3 list.
                    DataList newEmptyList2 = new DataList();
                    newEmptyList2.addElement(new byte[0]);
                    request.addElement(newEmptyList2);
                    return;
                } else if (request == null) {
                    ServiceSession.setSequenceNo(5);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Change PIN. Step 1 rejects an unchanged PIN with a ServiceException of code 100, which
     * handleException passes on to the shared error handling. The request sends the new PIN's hash
     * under a token from the old PIN, and the reply persists the iv and hands over to a login with
     * the new PIN.
     */
    private void handleChangePin(int seqNo, DataList request, DataList response) {
        Hashtable hashtable = session.serviceParams;
        Hashtable hashtable2 = session.responseParams;
        switch (seqNo) {
            case 1:
                // Dropping the server key and the same-PIN check run in both phases of step 1; if
                // "NewPIN" is missing, equals throws a NullPointerException.
                Transport.getInstance().dropServerKey();
                String oldpin = (String) hashtable2.get("OldPIN");
                String newpin = (String) hashtable2.get("NewPIN");
                if (newpin.equals(oldpin)) {
                    throw new ServiceException(100L, "Old and new PIN can not be same");
                }
                AppConfig.setWidthPercent(50);
                if (response == null) {
                    // The stored iv is loaded before either hash is computed.
                    CryptoUtil.iv = DeviceInfoStore.getIv();
                    hashtable.put("SequenceNo", String.valueOf(seqNo));
                    CryptoUtil.sessionToken = CryptoUtil.hashWithIv(oldpin.getBytes(), false);
                    byte[] newpinHash = CryptoUtil.hashWithIv(newpin.getBytes(), true);
                    DataList newEmptyList = new DataList();
                    newEmptyList.addElement(newpinHash);
                    request.addElement(newEmptyList);
                    return;
                } else if (request == null) {
                    // The current iv goes into slot 3 of the device info, and record 1 of
                    // "device_info" is rewritten so the change is persisted.
                    DeviceInfoStore.deviceInfo.setElementAt(CryptoUtil.iv, 3);
                    RecordStoreManager.replaceRecords("device_info", 1L, DeviceInfoStore.deviceInfo);
                    DeviceInfoStore.saveSession(7);
                    hashtable.put("Service Id", String.valueOf(2));
                    session.responseParams.put("LOGINPIN", newpin);
                    AppConfig.storeStartupConfig(CommsConfig.loginScreen, null, null);
                    return;
                } else {
                    return;
                }
            // Step 2 completes the login that follows the PIN change.
            case 2:
                if (request == null) {
                    handleLoginReply(response);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Unlock with an unlock code. The token is the SHA-1 of "ULC", and the hash of "ULCPIN" is
     * sent. The reply puts the iv into slot 3, saves session 4, sets dismiss command 7 and
     * switches to a login that uses ULCPIN as the login PIN, and step 2 completes that login.
     */
    private void handleUnlock(int seqNo, DataList request, DataList response) {
        Hashtable hashtable = session.serviceParams;
        Hashtable hashtable2 = session.responseParams;
        switch (seqNo) {
            case 1:
                AppConfig.setWidthPercent(50);
                String ulc = (String) hashtable2.get("ULC");
                String ulcPin = (String) hashtable2.get("ULCPIN");
                if (response == null) {
                    hashtable.put("SequenceNo", String.valueOf(seqNo));
                    CryptoUtil.sessionToken = CryptoUtil.sha1(ulc.getBytes());
                    byte[] hashWithIv = CryptoUtil.hashWithIv(ulcPin.getBytes(), true);
                    DataList newEmptyList = new DataList();
                    newEmptyList.addElement(hashWithIv);
                    request.addElement(newEmptyList);
                    return;
                } else if (request == null) {
                    DeviceInfoStore.deviceInfo.setElementAt(CryptoUtil.iv, 3);
                    DeviceInfoStore.saveSession(4);
                    session.dismissCommand = RequestSender.buildCommand(7, null);
                    hashtable.put("Service Id", String.valueOf(2));
                    session.responseParams.put("LOGINPIN", ulcPin);
                    AppConfig.storeStartupConfig(CommsConfig.loginScreen, null, null);
                    return;
                } else {
                    return;
                }
            case 2:
                if (request == null) {
                    handleLoginReply(response);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Termination, where the server key is dropped on every step. Step 1 sends an empty byte array
     * under a token from "TERMINATEPIN", and its reply deletes the two instrument stores and moves
     * on to a login with that PIN. Step 2's reply resets the status to 0, deletes the record
     * stores and shows the terminated screen.
     */
    private void handleTerminate(int seqNo, DataList request, DataList response) {
        Hashtable hashtable = session.serviceParams;
        Hashtable hashtable2 = session.responseParams;
        Transport.getInstance().dropServerKey();
        switch (seqNo) {
            case 1:
                String pin = (String) hashtable2.get("TERMINATEPIN");
                AppConfig.setWidthPercent(50);
                if (response == null) {
                    hashtable.put("SequenceNo", String.valueOf(seqNo));
                    CryptoUtil.sessionToken = CryptoUtil.hashWithIv(pin.getBytes(), false);
                    DataList newEmptyList = new DataList();
                    newEmptyList.addElement(new byte[0]);
                    request.addElement(newEmptyList);
                    return;
                } else if (request == null) {
                    // Missing stores or failed deletions are ignored, so the flow still moves on
                    // to the login step.
                    try {
                        RecordStoreManager.deleteStore("instrument list");
                        RecordStoreManager.deleteStore("inst_obj");
                    } catch (Exception e) {
                    }
                    DeviceInfoStore.saveSession(6);
                    hashtable.put("Service Id", String.valueOf(2));
                    hashtable2.put("LOGINPIN", (String) hashtable2.get("TERMINATEPIN"));
                    AppConfig.storeStartupConfig(CommsConfig.loginScreen, null, null);
                    return;
                } else {
                    return;
                }
            case 2:
                if (request == null) {
                    DeviceInfoStore.setStatus(0);
                    // Every record store is listed, the list is passed through keepAdStores, and
                    // the listed stores are deleted. Status 0 is the value showTimeoutScreen maps
                    // to the pre-activation screen.
                    String[] listStorenames = RecordStore.listRecordStores();
                    AppConfig.keepAdStores(listStorenames);
                    RecordStoreManager.deleteStores(listStorenames);
                    ServiceSession.setSequenceNo(5);
                    hashtable.put("Screen Id", "terminate successful screen");
                    hashtable.put("Content Type", "terminated");
                    hashtable.put("Content Id", "terminated");
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Replaces the object that getInstance returns from then on.
     */
    public static void setInstance(SyncController controller) {
        instance = controller;
    }

    public static SyncController getInstance() {
        return instance;
    }

    /**
     * For service 111 with element 1 equal to 3, it calls UpgradeFlag.setSfaRegistered, sets the
     * after-service action to -1, unwinds the stack to one screen, opens the success message and
     * returns true. In every other case it unwraps and stores element 3 if present, then returns
     * false.
     */
    public boolean handleCode111(int serviceId, DataList dataList) {
        if (dataList.getInt(1) == 3 && serviceId == 111) {
            UpgradeFlag.setSfaRegistered();
            ServiceSession.getInstance().serviceParams.put("AfterServiceActionId", "-1");
            Screen screen = null;
            // Unwind the screen stack down to its bottom screen.
            while (!ScreenManager.instance.isStackEmpty()) {
                screen = ScreenManager.instance.popScreen();
            }
            // The bottom screen becomes the only one; if the stack was already empty, screen stays
            // null and null is passed to resetStack.
            ScreenManager.instance.resetStack(screen);
            Hashtable hashtable = new Hashtable<>();
            hashtable.put("Screen Id", "Successful Message Screen");
            hashtable.put("Content Type", "sfadone message");
            hashtable.put("Content Id", "sfadone message");
            RequestSender.sendCommand(3, hashtable);
            return true;
        }
        // When element 3 is a list, its first inner list is stored and that list's first entry
        // replaces element 3, which removes one level of nesting. ServiceException and
        // NullPointerException are ignored, so dataList stays as it was if the failure comes
        // before setElementAt.
        if (dataList.getList(3) != null) {
            try {
                DataList list = dataList.getList(3).getList(0);
                dataList.setElementAt(list.getList(0), 3);
                AppConfig.storeAll(list);
            } catch (ServiceException e) {
            } catch (NullPointerException e) {
            }
        }
        return false;
    }

    /**
     * Returns 0 when the record is absent, and addSyncAck sends that 0 as the ack id on a device's
     * first sync.
     */
    public static long loadLongValue(String recordKey, short recordSize) {
        DataList loadRecord = RecordStoreManager.loadRecord(recordKey, recordSize);
        if (loadRecord == null) {
            return 0L;
        }
        return loadRecord.getLong(0);
    }

    /**
     * Applies one sync item. Type 20 is the user profile (first name, last name and login id,
     * stored as record 8000 of "user_profile"), type 70 is one instrument, and any other type goes
     * to applySyncItems. Each counted change bumps the total and a category counter in syncItems.
     */
    public final void applySyncResult(int changeType, int itemType, String accType, DataList dataList) throws Exception {
        String statusMsg = "Synchronizing";
        switch (itemType) {
            case 20:
                DataList dataList2 = new DataList();
                Hashtable hashtable = dataList.getTable(0);
                dataList2.addElement(hashtable.get("Name_First"));
                dataList2.addElement(hashtable.get("Name_Last"));
                dataList2.addElement(hashtable.get("LoginId"));
                // Profile changes: 1 inserts and 2 replaces, while any other change type is
                // dropped without being counted.
                if (changeType == 1) {
                    RecordStoreManager.insertRecords("user_profile", 8000L, dataList2);
                    countItem("Items (NEW)", syncItems);
                    return;
                } else if (changeType == 2) {
                    RecordStoreManager.replaceRecords("user_profile", 8000L, dataList2);
                    countItem("Items (UPDATE)", syncItems);
                    return;
                } else {
                    return;
                }
            case 70:
                // The account type argument is replaced by element 2 of the decoded item.
                long itemUid = dataList.getLong(0);
                accType = dataList.getString(2);
                // A removal is counted only when deleteInstrument reports that it deleted
                // something.
                if (changeType == 3) {
                    if (InstrumentStore.deleteInstrument(itemUid)) {
                        countItem("Items (REMOVE)", syncItems);
                        return;
                    }
                    return;
                } else if ((changeType == 1 || (changeType == 2 && RecordStoreManager.loadRecord("inst_obj", itemUid) != null)) == false) {
                    return;
                } else {
                    InstrumentStore.saveListEntryAndContent(dataList);
                    InstrumentStore.saveInstrument(dataList);
                    if (changeType == 1) {
                        // On the first new instrument of a sync, while syncItems holds only the
                        // total pair, six category pairs are seeded at zero so the summary lists
                        // every category even when it has no items; the size goes from 2 to 14.
                        if (syncItems.size() == 2) {
                            syncItems.addElement("Bank Account");
                            syncItems.addElement("0");
                            syncItems.addElement("Credit Card");
                            syncItems.addElement("0");
                            syncItems.addElement("Demat Account");
                            syncItems.addElement("0");
                            syncItems.addElement("Loan Account");
                            syncItems.addElement("0");
                            syncItems.addElement("Payees");
                            syncItems.addElement("0");
                            syncItems.addElement("Bills/Billers");
                            syncItems.addElement("0");
                        }
                        // The account type picks the counter and the progress text: both payee
                        // kinds count as Payees, and any unrecognized type counts as
                        // Bills/Billers.
                        if (accType.equals("bank")) {
                            statusMsg = "Fetching Bank Account(s)...";
                            countItem("Bank Account", syncItems);
                        } else if (accType.equals("credit")) {
                            statusMsg = "Fetching Credit Card(s)...";
                            countItem("Credit Card", syncItems);
                        } else if (accType.equals("loan")) {
                            statusMsg = "Fetching Loan Account(s)...";
                            countItem("Loan Account", syncItems);
                        } else if (accType.equals("demat")) {
                            statusMsg = "Fetching Demat Account(s)...";
                            countItem("Demat Account", syncItems);
                        } else if (accType.equals("intrapayee")) {
                            statusMsg = "Fetching Payee(s)...";
                            countItem("Payees", syncItems);
                        } else if (accType.equals("interpayee")) {
                            statusMsg = "Fetching Payee(s)...";
                            countItem("Payees", syncItems);
                        } else {
                            statusMsg = "Fetching Bill(s)...";
                            countItem("Bills/Billers", syncItems);
                        }
                    } else if (changeType == 2) {
                        countItem("Items (UPDATE)", syncItems);
                    }
                    // The progress bar is retargeted to 80 with the category text; updates keep
                    // the "Synchronizing" label.
                    AppConfig.progressActive = true;
                    Hashtable hashtable2 = new Hashtable<>();
                    hashtable2.put("Label", statusMsg);
                    hashtable2.put("Progressbar Target", "80");
                    ScreenManager.currentScreen().name = "";
                    AppConfig.showProgressBar(hashtable2);
                    return;
                }
            default:
                applySyncItems(changeType, itemType, dataList);
                return;
        }
    }

    /**
     * For service 119 with status code 9, the session's instrument is deleted, using the logged
     * instrument's id instead when a service log exists. Other ids and codes do nothing.
     */
    public static void handleInstrumentRemoval(ServiceSession session, int serviceId) throws Exception {
        switch (serviceId) {
            case 119:
                if (session.sessionData.statusCode.intValue() == 9) {
                    DataList account = session.sessionData.toInstrument();
                    if (SessionData.hasServiceLog()) {
                        account = session.sessionData.loggedToInstrument;
                    }
                    InstrumentStore.deleteInstrument(account.getLong(0));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles item types without their own case in applySyncResult. Type 80 appends a "Failed
     * Items" pair with the server's text directly, bypassing countItem, so the total does not
     * change. Type 101 is a batch of instrument rows, each handled like a single type-70 item, and
     * other types are ignored.
     */
    public static void applySyncItems(int changeType, int itemType, DataList dataList) {
        switch (itemType) {
            case 80:
                syncItems.addElement("Failed Items");
                syncItems.addElement("" + dataList.getString(0));
                return;
            case 101:
                DataList list = dataList.getList(0);
                String statusMsg = "Synchronizing";
                // Each row holds the uid at 0 and the account type at 2, and follows the same save
                // and count rules as the single-item path.
                for (int i = 0; i < list.size(); i++) {
                    DataList list2 = (DataList) list.elementAt(i);
                    long itemUid = list2.getLong(0);
                    String accType = list2.getString(2);
                    if (changeType == 3) {
                        if (InstrumentStore.deleteInstrument(itemUid)) {
                            countItem("Items (REMOVE)", syncItems);
                        }
                    } else if (!((changeType == 1 || (changeType == 2 && RecordStoreManager.loadRecord("inst_obj", itemUid) != null)) == false)) {
                        InstrumentStore.saveListEntryAndContent(list2);
                        InstrumentStore.saveInstrument(list2);
                        if (changeType == 1) {
                            if (syncItems.size() == 2) {
                                syncItems.addElement("Bank Account");
                                syncItems.addElement("0");
                                syncItems.addElement("Credit Card");
                                syncItems.addElement("0");
                                syncItems.addElement("Demat Account");
                                syncItems.addElement("0");
                                syncItems.addElement("Loan Account");
                                syncItems.addElement("0");
                                syncItems.addElement("Payees");
                                syncItems.addElement("0");
                                syncItems.addElement("Bills/Billers");
                                syncItems.addElement("0");
                            }
                            if (accType.equals("bank")) {
                                statusMsg = "Fetching Bank Account(s)...";
                                countItem("Bank Account", syncItems);
                            } else if (accType.equals("credit")) {
                                statusMsg = "Fetching Credit Card(s)...";
                                countItem("Credit Card", syncItems);
                            } else if (accType.equals("loan")) {
                                statusMsg = "Fetching Loan Account(s)...";
                                countItem("Loan Account", syncItems);
                            } else if (accType.equals("demat")) {
                                statusMsg = "Fetching Demat Account(s)...";
                                countItem("Demat Account", syncItems);
                            } else if (accType.equals("intrapayee")) {
                                statusMsg = "Fetching Payee(s)...";
                                countItem("Payees", syncItems);
                            } else if (accType.equals("interpayee")) {
                                statusMsg = "Fetching Payee(s)...";
                                countItem("Payees", syncItems);
                            } else {
                                statusMsg = "Fetching Bill(s)...";
                                countItem("Bills/Billers", syncItems);
                            }
                        } else if (changeType == 2) {
                            countItem("Items (UPDATE)", syncItems);
                        }
                    }
                }
                // One progress update follows the whole batch, labeled with the category of the
                // last new row, or "Synchronizing" if there was none.
                AppConfig.progressActive = true;
                Hashtable tab = new Hashtable<>();
                tab.put("Label", statusMsg);
                tab.put("Progressbar Target", "80");
                ScreenManager.currentScreen().name = "";
                AppConfig.showProgressBar(tab);
                return;
            default:
                return;
        }
    }

    /**
     * Seeds the index 0/1 pair that countItem bumps on every counted item.
     */
    private static void initSyncCounters() {
        syncItems.addElement("Total Downloaded Items");
        syncItems.addElement("0");
    }

    // Entries are label/count pairs; the count at index 1 is the running total.
    public static void countItem(String key, DataList dataList) {
        // The total is bumped first, on every call. The label lookup compares by reference, and
        // callers pass string literals, which Java interns, so a repeated label matches. Example:
        // [Total, "3", Bank Account, "1"] with "Bank Account" becomes [Total, "4", Bank Account,
        // "2"], while an unseen label is appended with "1". Every caller passes syncItems.
        dataList.setElementAt("" + (Integer.parseInt(dataList.getString(1)) + 1), 1);
        for (int i = 0; i < dataList.size(); i += 2) {
            if (dataList.getString(i) == key) {
                syncItems.setElementAt("" + (Integer.parseInt(dataList.getString(i + 1)) + 1), i + 1);
                return;
            }
        }
        dataList.addElement(key);
        dataList.addElement("1");
    }

    /**
     * Copies the request params named in the comma-separated "includeInRequest" value into the
     * session data through mergeAttributes. Each named param must be present, because Hashtable
     * rejects null values, and nothing happens without the key.
     */
    public static void applyServiceParams() {
        SessionData sessionData = ServiceSession.getInstance().sessionData;
        if (ServiceSession.getInstance().requestParams.containsKey(includeInRequestKey)) {
            String[] split = AppConfig.split((String) ServiceSession.getInstance().requestParams.get(includeInRequestKey), ",");
            Hashtable hashTable = new Hashtable<>();
            for (int i = 0; i < split.length; i++) {
                String str = split[i];
                hashTable.put(str, ServiceSession.getInstance().requestParams.get(str));
            }
            sessionData.mergeAttributes(hashTable);
        }
    }

    /**
     * Maps a service error to follow-up navigation and returns true when it has shown a dialog
     * itself. Codes treated as errors with severity 1 end the session and show an error dialog
     * whose dismiss runs the command chosen here, and everything else goes on to
     * handleServiceError.
     */
    public boolean handleException(ServiceSession serviceSession, ServiceException serviceException) {
        Hashtable commandParams = new Hashtable<>();
        boolean isError = true;
        int errCode = (int) serviceException.code;
        switch (errCode) {
            case 99:
                // A timeout shows its own dialog and skips the shared handling.
                showTimeoutScreen();
                return true;
            case 100:
                // Code 100 (the same-PIN rejection) sets no command and continues to the shared
                // tail.
                break;
            case 11041:
            case 11071: {
                // These codes list every record store, pass the list through keepAdStores and
                // delete the listed stores, then dismiss to the startup screen and content named
                // by the MIDlet's application properties.
                String[] recordStoreNames = RecordStore.listRecordStores();
                AppConfig.keepAdStores(recordStoreNames);
                RecordStoreManager.deleteStores(recordStoreNames);
                commandParams.put("Screen Id", OWMIDlet.instance.getAppProperty("StartUpScreenId"));
                commandParams.put("Content Id", OWMIDlet.instance.getAppProperty("StartUpContentId"));
                commandParams.put("Content Type", AppConfig.startupName);
                serviceSession.dismissCommand = RequestSender.buildCommand(3, commandParams);
                break;
            }
            case 11051:
                serviceSession.dismissCommand = RequestSender.buildCommand(7, null);
                break;
            case 11091:
                showChangePinScreen(serviceSession, commandParams);
                break;
            // The bill instrument is deleted, the log cleared and the message replaced with a
            // fixed notice shown in an info dialog, and dismiss then opens the bill services
            // screen. The severity check below still applies.
            case 51011: {
                SessionData sessionData = serviceSession.sessionData;
                DataList account = sessionData.toInstrument();
                long billServiceId = account.getLong(0);
                InstrumentStore.deleteInstrument(billServiceId);
                serviceSession.clearLog();
                commandParams.put("Screen Id", "bill services screen");
                commandParams.put("Content Type", "bill service");
                commandParams.put("Content Id", "bill list");
                DataList messages = new DataList();
                messages.addElement("Bill has been paid successfully.For details log in to www.northwind.example");
                serviceException.messages = messages;
                serviceSession.dismissCommand = RequestSender.buildCommand(3, commandParams);
                Dialog infoScreen = new Dialog("Info", 1, serviceException.getMessage(), 1);
                infoScreen.show();
                break;
            }
            case 90021: {
                Hashtable hashtable = new Hashtable<>();
                hashtable.put("Screen Id", "main screen");
                serviceSession.dismissCommand = RequestSender.buildCommand(5, hashtable);
                break;
            }
            case 110071:
                showUnlockScreen(serviceSession, commandParams);
                break;
            default:
                // Unlisted codes are routed by device state; when routeByState declines, the error
                // is not treated as one here and goes straight to handleServiceError.
                if (!routeByState(commandParams, serviceSession, errCode)) {
                    isError = false;
                }
                break;
        }
        if (isError && serviceException.severity == 1) {
            ServiceSession.end(false);
            Dialog finalErrorScreen = new Dialog(serviceException, serviceSession.dismissCommand, null, 1);
            finalErrorScreen.show();
            return true;
        }
        return handleServiceError(serviceSession, serviceException);
    }

    /**
     * Only a device in status 2 gets the change-PIN screen as its dismiss target; otherwise
     * dismissCommand is left as it was.
     */
    private static void showChangePinScreen(ServiceSession serviceSession, Hashtable commandParams) {
        if (DeviceInfoStore.getStatus() == 2) {
            commandParams.put("Screen Id", CommsConfig.changePinScreen);
            serviceSession.dismissCommand = RequestSender.buildCommand(3, commandParams);
        }
    }

    /**
     * Sets slot 0 of the device info to 1 and rewrites record 1 of "device_info" before directing
     * dismiss to the unlock screen.
     */
    private static void showUnlockScreen(ServiceSession serviceSession, Hashtable commandParams) {
        DeviceInfoStore.deviceInfo.setElementAt(new Integer(1), 0);
        RecordStoreManager.replaceRecords("device_info", 1L, DeviceInfoStore.deviceInfo);
        commandParams.put("Screen Id", CommsConfig.unlockScreen);
        serviceSession.dismissCommand = RequestSender.buildCommand(3, commandParams);
    }

    /**
     * Second-stage error handling by service and code, which returns true only when it shows a
     * dialog itself. For service 119, code 53021 only deletes the bill instrument and sets a
     * dismiss command, then continues with the code checks below.
     */
    public static boolean handleServiceError(ServiceSession serviceSession, ServiceException serviceException) {
        switch (serviceSession.getServiceId()) {
            case 119: {
                if (serviceException.code == 53021L) {
                    SessionData sessionData = serviceSession.sessionData;
                    DataList account = sessionData.toInstrument();
                    long billServiceId = account.getLong(0);
                    InstrumentStore.deleteInstrument(billServiceId);
                    Hashtable commandParams = new Hashtable<>();
                    commandParams.put("Screen Id", "card list screen");
                    commandParams.put("Content Id", "bill");
                    commandParams.put("Content Type", "instrument list");
                    commandParams.put("Screen Title", "Bills");
                    commandParams.put("UseTxHomeScreen", "");
                    commandParams.put("CreateList", "");
                    commandParams.put("ItemParam_SetTxToInstrument", "");
                    commandParams.put("ItemParam_SetTxHomeScreen", "");
                    commandParams.put(HomeScreenHandler.homeScreenIdKey, ScreenManager.instance.homeScreenName);
                    commandParams.put(HomeScreenHandler.homeScreenContentTypeKey, "main");
                    commandParams.put(HomeScreenHandler.homeScreenContentIdKey, "main");
                    serviceSession.dismissCommand = RequestSender.buildCommand(101, commandParams);
                }
            }
        }
        // Sets status 8 and reports the error as not handled.
        if (serviceException.code == 78891L) {
            DeviceInfoStore.setStatus(8);
            return false;
        }
        // Code 70001 asks again for card digit positions. The message holds three '#'-separated
        // values, so "12#34#56" fills positions 1, 2 and 3 with "12", "34" and "56". Fewer than
        // three parts throw inside the try and are caught, and then the 254 check decides.
        if (serviceException.code == 70001L) {
            String string = serviceException.getMessage();
            String[] strs = AppConfig.split(string, "#");
            System.out.println(string);
            Screen currentScreen = ScreenManager.currentScreen();
            String name = currentScreen.name;
            String title = currentScreen.title;
            String subtitle = currentScreen.subtitle;
            // Over the login or progress-bar screen, the previous screen's name, title and
            // subtitle are used instead.
            if (name.equals(CommsConfig.loginScreen) || name.equals("progressbar screen")) {
                Screen screen = ScreenManager.instance.previousScreen;
                name = screen.name;
                title = screen.title;
                subtitle = screen.subtitle;
            }
            try {
                // The screen's title and subtitle serve as content type and id. Element 3 of the
                // content is the body, and body element 1 holds the field list and, at index 1, a
                // table with the "isnew" flag.
                DataList loadContent = loadContent(title, subtitle);
                DataList body = loadContent.getList(3);
                DataList list = body.getList(1);
                DataList field = list.getList(0);
                String string2 = (String) body.getList(1).getTable(1).get("isnew");
                // Child 0 is re-read unchanged and children 1–3 receive the values; each level is
                // then written back up to the content, which is saved under the same type and
                // hashed id.
                field.setElementAt(WidgetFactory.readChild(0, field), 0);
                // Fill the three input positions with the values sent in the error message.
                for (int i = 1; i < 4; i++) {
                    DataList field2 = WidgetFactory.readChild(i, field);
                    field2.setElementAt(strs[i - 1], 0);
                    field.setElementAt(field2, i);
                }
                list.setElementAt(field, 0);
                body.setElementAt(list, 1);
                loadContent.setElementAt(body, 3);
                RecordStoreManager.replaceRecords(title, AppConfig.hashKey(subtitle), loadContent);
                Hashtable tab = new Hashtable<>();
                tab.put("Screen Id", name);
                tab.put("Content Type", title);
                tab.put("Content Id", subtitle);
                DataList messages = new DataList();
                // An "isnew" of "1" asks for two digits per position and "0" for one digit; any
                // other value leaves the message list empty.
                if (string2.equals("1")) {
                    messages.addElement("You have entered wrong values in the previous attempt. Please enter two digits for each of the specified positions of your debit card to confirm the transaction.");
                } else if (string2.equals("0")) {
                    messages.addElement("You have entered wrong values in the previous attempt. Please enter one digit for each of the specified positions of your debit card to confirm the transaction.");
                }
                serviceException.messages = messages;
                DataList sendCommand = RequestSender.buildCommand(3, tab);
                Dialog dialog = new Dialog(serviceException, sendCommand, null, 1);
                dialog.show();
                serviceSession.clearLog();
                return true;
            } catch (ServiceException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Code 254 is handled here only when the previous screen has no name, and then the error
        // is shown with a return to the main screen; all other codes return false.
        if (serviceException.code != 254L || !AppConfig.isNullOrEmpty(ScreenManager.instance.previousScreen.name)) {
            return false;
        }
        Hashtable hashtable = new Hashtable<>();
        hashtable.put("Screen Id", "main screen");
        hashtable.put("Content Id", "main");
        hashtable.put("Content Type", "main");
        DataList command = RequestSender.buildCommand(3, hashtable);
        Dialog dialog = new Dialog(serviceException, command, null, 1);
        dialog.show();
        return true;
    }

    /**
     * Looks up content with two fallbacks: the record store by type and hashed id, then the jar
     * resource "/<type>_<id>.cnt", decoded and stored, then an empty [type, id, 1, empty list]
     * that is not stored. For example, type "main" with id "main" reads "/main_main.cnt". A
     * missing resource is not an error, while decode errors are rethrown with the type and id
     * added.
     */
    public static DataList loadContent(String type, String id) {
        DataList resolveContentImpl = RecordStoreManager.loadRecord(type, AppConfig.hashKey(id));
        if (resolveContentImpl == null) {
            byte[] bArr = null;
            try {
                bArr = AppConfig.readResource("/" + type + "_" + id + ".cnt");
            } catch (ServiceException e) {
            }
            if (bArr != null) {
                try {
                    resolveContentImpl = TlvCodec.decode(bArr);
                    AppConfig.storeRecord(resolveContentImpl);
                } catch (ServiceException e2) {
                    throw e2.addMessage("Error in getting content of " + type + ":" + id + " from jar");
                }
            } else {
                resolveContentImpl = new DataList();
                resolveContentImpl.addElement(type);
                resolveContentImpl.addElement(id);
                resolveContentImpl.addInt(1);
                resolveContentImpl.addElement(new DataList());
            }
        }
        DataList content = resolveContentImpl.getList(3);
        DataList dataList = new DataList();
        // Decode entries that are still stored as raw bytes.
        for (int i = 0; i < content.size(); i++) {
            if (content.elementAt(i) instanceof byte[]) {
                dataList.addElement(TlvCodec.decode((byte[]) content.elementAt(i)));
            } else {
                dataList.addElement(content.elementAt(i));
            }
        }
        resolveContentImpl.setElementAt(dataList, 3);
        return resolveContentImpl;
    }

    /**
     * Decides whether to send the user to a login-type screen, using the same order of checks as
     * routeByState but sending the command at once. Any running sync is abandoned and its counters
     * cleared, and false means no device info exists or no screen was shown.
     */
    public final boolean showLoginIfNeeded() {
        if (syncStarted) {
            syncStarted = false;
            syncItems.removeAllElements();
            syncItemsExtra.removeAllElements();
        }
        if (DeviceInfoStore.deviceInfo == null) {
            return false;
        }
        // A server key that the transport does not use is dropped.
        if (!Transport.getInstance().usesServerKey()) {
            Transport.getInstance().dropServerKey();
        }
        // Status 7 goes to CommsConfig.pcwScreen. A previous login screen is shown again unless
        // the device is not logged in and the transport uses a server key. Failing both, a
        // logged-in device goes to the login screen.
        if (DeviceInfoStore.getStatus() == 7) {
            showScreen(CommsConfig.pcwScreen, null, null);
            return true;
        } else if (ScreenManager.instance.previousScreen.name.equals(CommsConfig.loginScreen)) {
            if (!DeviceInfoStore.isLoggedIn() && Transport.getInstance().usesServerKey()) {
                return false;
            }
            showScreen(CommsConfig.loginScreen, null, null);
            return true;
        } else if (DeviceInfoStore.isLoggedIn()) {
            showScreen(CommsConfig.loginScreen, null, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Content keys are added only when a content type is given, so a null type sends just the
     * screen id.
     */
    private static void showScreen(String screenId, String contentType, String contentName) {
        Hashtable commandParams = new Hashtable<>();
        commandParams.put("Screen Id", screenId);
        if (contentType != null) {
            commandParams.put("Content Type", contentType);
            commandParams.put("Content Id", contentName);
        }
        RequestSender.sendCommand(3, commandParams);
    }

    /**
     * Returns true when it has chosen a target or when the code is 11061 or 110081, and for those
     * two codes no dismiss command is set here. Status 7 and a logged-in device also get a retry
     * command that runs service 2 (login) when the last error has severity 2.
     */
    private static boolean routeByState(Hashtable ht, ServiceSession ss, int errCode) {
        if (DeviceInfoStore.getStatus() == 7) {
            ht.put("Screen Id", CommsConfig.pcwScreen);
            ss.dismissCommand = RequestSender.buildCommand(3, ht);
            if (ss.lastError.severity == 2) {
                ht.put("Service Id", String.valueOf(2));
                ss.retryCommand = RequestSender.buildCommand(200, ht);
            }
            return true;
        }
        if (ScreenManager.instance.previousScreen.name.equals(CommsConfig.loginScreen) && (DeviceInfoStore.isLoggedIn() || !Transport.getInstance().usesServerKey())) {
            ht.put("Screen Id", CommsConfig.loginScreen);
            ss.dismissCommand = RequestSender.buildCommand(3, ht);
            return true;
        }
        if (DeviceInfoStore.isLoggedIn()) {
            ht.put("Screen Id", CommsConfig.loginScreen);
            ss.dismissCommand = RequestSender.buildCommand(3, ht);
            if (ss.lastError.severity == 2) {
                ht.put("Service Id", String.valueOf(2));
                ss.retryCommand = RequestSender.buildCommand(200, ht);
            }
            return true;
        }
        if (errCode != 11061 && errCode != 110081) {
            return false;
        }
        return true;
    }

    /**
     * Chooses the pre-activation screen for status 0, as set after termination, and the login
     * screen otherwise, then shows it behind a timeout dialog.
     */
    private static void showTimeoutScreen() {
        Hashtable ht = new Hashtable<>();
        if (DeviceInfoStore.getStatus() == 0) {
            ht.put("Screen Id", "pre-activationscreen");
            ht.put("Content Id", "pre-activationscreen");
            ht.put("Content Type", "startup");
        } else {
            ht.put("Screen Id", CommsConfig.loginScreen);
        }
        DataList command = RequestSender.buildCommand(3, ht);
        Dialog dialog = new Dialog("Time out", 1, "Northwind Finance App is timed out. Request you to enter Login PIN.", command, null, 1);
        dialog.show();
    }
}
