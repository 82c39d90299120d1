/*
 * Opens the "cheque book confirm action" screen for the instrument whose id is in base under
 * "instrumentID", and keeps the session begun from the attributes in a static field. The screen
 * content nests grid, row, cells and a cell that holds the instrument name followed by null.
 */
package unnamed;

import java.util.Hashtable;

public final class ChequeBookConfirmHandler implements AttributesListener {
    private static ServiceSession session;

    public final void onAttributes(Hashtable attrs, Hashtable base) {
        session = ServiceSession.begin(attrs, base);
        session.sessionData = SessionData.getInstance();
        DataList content = new DataList();
        DataList grid = new DataList();
        DataList row = new DataList();
        DataList cells = new DataList();
        DataList nameCell = new DataList();
        String instID = (String) base.get("instrumentID");
        DataList instrument = InstrumentStore.loadInstrument(instID);
        // Slot 3 of the stored instrument is taken as the name shown in the only cell.
        String instName = instrument.getString(3);

        nameCell.addElement(instName);
        nameCell.addElement(null);
        cells.addElement(nameCell);
        row.addElement(cells);
        row.addElement(null);
        grid.addElement(row);

        content.addElement(null);
        content.addElement(null);
        content.addInt(2);
        content.addElement(grid);

        ScreenManager.instance.openScreen("cheque book confirm action", content);
    }
}
