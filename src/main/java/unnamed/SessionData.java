/*
 * Holds the data of one service session in a lazily created singleton: source and target
 * instruments, amount, end time, status, attributes, result and receipt. Instruments given by id
 * are loaded on first access. reload swaps in a fresh instance that keeps the instruments, service
 * name and status, and toList and restore carry the logged fields through a nine-slot list in a
 * fixed order.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Global state that persists for the duration of a session.
 */
public final class SessionData {

    private static SessionData instance;
    public String serviceName;
    public DataList fromInstrument;
    public DataList toInstrument;
    public long amount;
    public long endTime;
    public Integer statusCode;
    public String toInstrumentId;
    public String fromInstrumentId;
    public Hashtable attributes = new Hashtable();
    public DataList resultContent;
    public DataList receipt;
    public DataList loggedFromInstrument;
    public DataList loggedToInstrument;

    // safe getters

    public final DataList fromInstrument() {

        // lazy loading
        if (fromInstrumentId != null) {
            // A set id means a pending load; clearing it after loading makes later calls return
            // the cached list until a new id is set.
            fromInstrument = InstrumentStore.loadInstrument(fromInstrumentId);
            fromInstrumentId = null;
        }

        return fromInstrument;
    }

    public final DataList toInstrument() {

        // lazy loading
        if (toInstrumentId != null) {
            toInstrument = InstrumentStore.loadInstrument(toInstrumentId);
            toInstrumentId = null;
        }

        return toInstrument;
    }

    public final DataList attributesList() {

        DataList attrList;

        // Attributes are wrapped as the single element of a list, or null when absent or empty;
        // restore unwraps slot 6 the same way.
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
            // True only when the Service Log store exists and holds at least one record; failures
            // while checking become a ServiceException.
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

        // Calling the getters before create resolves any pending instrument ids, so the new
        // instance receives loaded lists; instance must already exist here.
        DataList from = instance.fromInstrument();
        DataList to = instance.toInstrument();
        String service = instance.serviceName;
        Integer status = instance.statusCode;

        // create new session data
        create();

        // restore values
        instance.fromInstrument = from;
        instance.toInstrument = to;

        // A null service name or status is left at the fresh instance's default.
        if (service != null) {
            instance.serviceName = service;
        }

        if (status != null) {
            instance.setStatus(status.intValue());
        }
    }

    public static DataList toList() {
        DataList values = new DataList();
        // Slot order, which restore reads back: 0 service name, 1 and 2 logged instruments, 3
        // amount, 4 end time, 5 status, 6 attributes list, 7 result, 8 receipt.
        values.addElement(instance.serviceName);
        values.addElement(instance.loggedFromInstrument);
        values.addElement(instance.loggedToInstrument);
        values.addLong(instance.amount);
        values.addLong(instance.endTime);
        values.addElement(instance.statusCode);
        values.addElement(instance.attributesList());
        values.addElement(instance.resultContent);
        values.addElement(instance.receipt);
        return values;
    }

    public static void restore(DataList values) {

        instance.serviceName = values.getString(0);
        instance.loggedFromInstrument = values.getList(1);
        instance.loggedToInstrument = values.getList(2);
        instance.amount = values.getLong(3);
        instance.endTime = values.getLong(4);
        instance.setStatus(values.getInt(5));

        if (values.getList(6) != null) {
            instance.attributes = values.getList(6).getTable(0);
        }

        instance.resultContent = values.getList(7);
        instance.receipt = values.getList(8);
    }

    private static SessionData create() {
        instance = new SessionData();
        return instance;
    }
}
