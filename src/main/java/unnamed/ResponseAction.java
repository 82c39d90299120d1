/*
 * Completes a pending service. showPendingScreen begins a ServiceSession, keeps it in a static
 * field and opens a "pending screen" with the service name and date; a later ResponseAction reads
 * that same session. Built with action ID 102, it restores the logged state and replays the
 * service parameters through a ScreenHandler. Any other ID stores the log entry's metadata and
 * receipt, clears the log and returns home. showPendingScreen must run first, because sessionState
 * is set nowhere else.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Handles the response of a pending service: on submit restores the
 * logged screen, otherwise stores the result and continues home.
 */
public final class ResponseAction implements AttributesListener {

    public ResponseAction(int actionId) {
        // Only 102 marks a submit; every other ID takes the store-and-go-home path.
        submitPending = 102 == actionId;
    }

    public final void onAttributes(Hashtable attrs, Hashtable converters) {
        if (submitPending) {
            sessionState.restoreLog();
            ScreenHandler handler = new ScreenHandler();
            handler.onAttributes(sessionState.serviceParams, converters);
        } else {
            DataList logEntry;
            DataList metadata;

            // Element 2 of the log is the entry; its element 7 holds the metadata and element 8
            // the receipt data, and both are saved only when the metadata is present.
            metadata = (logEntry = sessionState.getLog().getList(2)).getList(7);
            if (metadata != null) {
                AppConfig.storeRecord(metadata);
                InstrumentStore.saveReceipt(metadata, logEntry.getList(8));
            }
            // The log is cleared whether or not metadata was stored.
            sessionState.clearLog();
            new HomeScreenHandler().onAttributes(attrs, converters);
        }
    }

    public static void showPendingScreen(Hashtable attrs, Hashtable converters) {
        sessionState = ServiceSession.begin(attrs, converters);
        sessionState.sessionData = SessionData.getInstance();
        DataList session = sessionState.getLog();

        DataList screenData = new DataList();
        DataList contentList = new DataList();
        DataList sectionList = new DataList();
        DataList rowData = new DataList();
        DataList nameRow = new DataList();

        // Log element 4 supplies the service name, and element 1 is the date string passed through
        // formatDateString.
        nameRow.addElement("Service Name : " + session.getString(4));
        nameRow.addElement(null);

        DataList dateRow = new DataList();
        dateRow.addElement("Date : " + AppConfig.formatDateString(session.getString(1), 6, true));
        dateRow.addElement(null);

        rowData.addElement(nameRow);
        rowData.addElement(dateRow);
        sectionList.addElement(rowData);
        // Each level pairs its content list with a null slot.
        sectionList.addElement(null);

        contentList.addElement(sectionList);
        screenData.addElement(null);
        screenData.addElement(null);
        // screenData is two nulls, the int 2 and the content list, in the order openScreen
        // receives them.
        screenData.addInt(2);
        screenData.addElement(contentList);

        ScreenManager.instance.openScreen("pending screen", screenData);
    }

    private static ServiceSession sessionState;
    private boolean submitPending;
}
