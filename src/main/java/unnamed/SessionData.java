package unnamed;

import java.util.Hashtable;

/**
 * Global state that persists for the duration of a session.
 */
public final class SessionData {

    private static SessionData instance;
    public String sessionId;
    public DataList profileData;
    public DataList accountData;
    public long startTime;
    public long endTime;
    public Integer statusCode;
    public String accountKey;
    public String profileKey;
    public Hashtable attributes = new Hashtable();
    public DataList pendingData;
    public DataList cachedData;
    public DataList recentItems;
    public DataList favorites;

    // safe getters

    public final DataList profile() {

        // lazy loading
        if (profileKey != null) {
            profileData = InstrumentStore.loadInstrument(profileKey);
            profileKey = null;
        }

        return profileData;
    }

    public final DataList account() {

        // lazy loading
        if (accountKey != null) {
            accountData = InstrumentStore.loadInstrument(accountKey);
            accountKey = null;
        }

        return accountData;
    }

    public final DataList attributesList() {

        DataList attrList;

        if (attributes != null && !attributes.isEmpty()) {
            attrList = new DataList();
            attrList.addElement(attributes);
        } else {
            attrList = null;
        }

        return attrList;
    }

    // mutators
    public final void mergeAttributes(Hashtable attr) {
        if (attributes == null) {
            attributes = new Hashtable();
        }
        AppConfig.copyMap(attr, attributes);
    }

    public final void setStatus(int statusCode) {
        this.statusCode = new Integer(statusCode);
    }

    public static boolean hasServiceLog() {
        // check if record exist in recordstore
        try {
            if (RecordStoreManager.storeExists("Service Log")
                    && RecordStoreManager.countRecords("Service Log") > 0) {
                return true;
            }
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }

        return false;
    }

    public static SessionData getInstance() {
        if (instance == null) {
            create();
        }
        return instance;
    }

    public static void reload() {

        DataList profContract = instance.profile();
        DataList acctData = instance.account();
        String sessionID = instance.sessionId;
        Integer status = instance.statusCode;

        // create new session data
        create();

        // restore values
        instance.profileData = profContract;
        instance.accountData = acctData;

        if (sessionID != null) {
            instance.sessionId = sessionID;
        }

        if (status != null) {
            instance.setStatus(status.intValue());
        }
    }

    public static DataList toList() {
        DataList values = new DataList();
        values.addElement(instance.sessionId);
        values.addElement(instance.recentItems);
        values.addElement(instance.favorites);
        values.addLong(instance.startTime);
        values.addLong(instance.endTime);
        values.addElement(instance.statusCode);
        values.addElement(instance.attributesList());
        values.addElement(instance.pendingData);
        values.addElement(instance.cachedData);
        return values;
    }

    public static void restore(DataList values) {

        instance.sessionId = values.getString(0);
        instance.recentItems = values.getList(1);
        instance.favorites = values.getList(2);
        instance.startTime = values.getLong(3);
        instance.endTime = values.getLong(4);
        instance.setStatus(values.getInt(5));

        if (values.getList(6) != null) {
            instance.attributes = values.getList(6).getTable(0);
        }

        instance.pendingData = values.getList(7);
        instance.cachedData = values.getList(8);
    }

    private static SessionData create() {
        instance = new SessionData();
        return instance;
    }
}
