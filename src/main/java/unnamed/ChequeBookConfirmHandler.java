package unnamed;

import java.util.Hashtable;

public final class ChequeBookConfirmHandler implements AttributesListener {
    private static ServiceSession session;

    public final void onAttributes(Hashtable attrs, Hashtable base) {
        session = ServiceSession.begin(attrs, base);
        session.sessionData = SessionData.getInstance();
        DataList cmd = new DataList();
        DataList binderCmd = new DataList();
        DataList row = new DataList();
        DataList bindItem = new DataList();
        DataList menu = new DataList();
        String instID = (String) base.get("instrumentID");
        DataList instrument = InstrumentStore.loadInstrument(instID);
        String instName = instrument.getString(3);

        menu.addElement(instName);
        menu.addElement(null);
        bindItem.addElement(menu);
        row.addElement(bindItem);
        row.addElement(null);
        binderCmd.addElement(row);

        cmd.addElement(null);
        cmd.addElement(null);
        cmd.addInt(2);
        cmd.addElement(binderCmd);

        ScreenManager.instance.openScreen("cheque book confirm action", cmd);
    }
}
