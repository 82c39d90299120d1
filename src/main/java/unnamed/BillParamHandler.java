/*
 * Turns a stored bill instrument into the data for the bill parameter screen. onAttributes starts
 * a session, loads the instrument named by the config's instrumentID, copies five of its fields
 * into text/null pairs and opens "bill param screen" with them.
 */
package unnamed;

import java.util.Hashtable;

public final class BillParamHandler implements AttributesListener {

    /**
     * Session of the latest onAttributes call; it is static, so it is shared by all instances and
     * replaced on each call.
     */
    private static ServiceSession billSession;

    public BillParamHandler() {
    }

    public final void onAttributes(Hashtable screenConfig, Hashtable formData) {

        // begin a new session
        billSession = ServiceSession.begin(screenConfig, formData);
        billSession.sessionData = SessionData.getInstance();
        DataList groups = new DataList();
        DataList group = new DataList();
        DataList item = new DataList();
        DataList item_line = new DataList();
        DataList item_bp = new DataList();
        DataList item_amt = new DataList();
        DataList item_crn = new DataList();
        DataList item_due = new DataList();

        String instrumentID = null;
        Hashtable instrumentData = null;

        instrumentID = (String) screenConfig.get("instrumentID");

        DataList instrumentDataList = InstrumentStore.loadInstrument(instrumentID);
        try {
            // The field table is read from index 13; if that read throws, for example because the
            // list is shorter or holds another type there, index 16 is used instead.
            instrumentData = instrumentDataList.getTable(13);
        } catch (Exception ex) {
            // fall back to the table at index 16
            instrumentData = instrumentDataList.getTable(16);

        }
        item_line.addElement(instrumentData.get("Biller_Nick_Name").toString());
        item_line.addElement(null);
        // holder name
        item_bp.addElement(instrumentData.get("Holder_Name").toString());
        item_bp.addElement(null);
        // payment amount
        String paymentAmount = instrumentData.get("Bill_Amount").toString();
        // The amount is shown prefixed by its currency and a dot, so currency "ABC" and amount
        // "100" give "ABC.100".
        item_amt.addElement(instrumentData.get("Currency").toString() + "." + paymentAmount);
        item_amt.addElement(null);
        // payment currency
        item_crn.addElement(instrumentData.get("Currency").toString());
        item_crn.addElement(null);
        // bill due date
        item_due.addElement(instrumentData.get("BILL_DUEDATE").toString());
        item_due.addElement(null);

        // populate the data list
        item.addElement(item_line);
        item.addElement(item_bp);
        item.addElement(item_amt);
        item.addElement(item_crn);
        item.addElement(item_due);

        group.addElement(item);
        group.addElement(null);
        groups.addElement(group);

        DataList billParamData = new DataList();

        // Screen data layout: two empty slots, the Integer 2, then the list of groups; the single
        // group holds the five-pair item and an empty second slot.
        billParamData.addElement(null);
        billParamData.addElement(null);
        billParamData.addInt(2);
        billParamData.addElement(groups);

        ScreenManager.instance.openScreen("bill param screen", billParamData);
    }
}
