package unnamed;

import java.util.Hashtable;

/**
 * Alerts pushed by the bank (piggyback 600) and the alerts saved on the device.
 * runActions shows each pushed alert on an AlertScreen over the current screen;
 * 31 discards it, 32 saves it (AlertManager), 33 closes it; after the last one
 * the interrupted task shows its result. 34 lists the saved alerts or shows one.
 *
 * An alert is a record [String store, String time (millis), Integer op,
 * [byte[] TLV text, byte[] TLV data]]: text = [title, null, message, null,
 * lines | null], data = [null, Hashtable details] (ALERT_TYPE, ALLOW_MULTIPLE_ALERTS,
 * ALERT_EXPIRY_DATE, "Alert Screen Type", "Header Alignment").
 */
public final class AlertHandler implements AttributesListener {

    /**
     * The state is static and shared by all handler instances, so only one run of pushed alerts is
     * in progress at a time.
     */
    private static DataList alerts;
    private static int alertIndex;
    private static Screen parentScreen;
    private static BackgroundTask interruptedTask;
    private int actionId;

    public AlertHandler(int actionId) {
        this.actionId = actionId;
    }

    public static void runActions(DataList actions, BackgroundTask task) throws Exception {
        alerts = actions;
        alertIndex = 0;
        // The parent is taken once, so every alert in the run shows over the interrupted screen
        // and not over the alert before it.
        parentScreen = ScreenManager.currentScreen();
        interruptedTask = task;
        showNext();
    }

    public final void onAttributes(Hashtable attrs, Hashtable inputs) {
        try {
            switch (actionId) {
                case 32:
                    // Saves the alert that is on screen, the one at alertIndex.
                    AlertManager.saveAlert(alerts.getList(alertIndex));
                    // fall through: a saved alert is closed like a discarded one
                case 31:
                case 33:
                    // alerts is null when this alert was opened from the saved list, because
                    // showSaved never sets it and showNext clears it at the end. Closing then only
                    // goes back.
                    if (alerts != null) {
                        alertIndex++;
                        showNext();
                    } else {
                        ScreenManager.instance.returnToPrevious();
                    }
                    break;
                case 34:
                    showSaved(attrs);
                    break;
            }
        } catch (Exception e) {
            AppConfig.handleError(e, true);
        }
    }

    private static void showNext() throws Exception {
        if (alertIndex < alerts.size()) {
            show(parentScreen, alerts.getList(alertIndex), null);
            return;
        }
        // Cleared before the result is shown, so a later 31 or 33 returns to the previous screen
        // instead of advancing.
        alerts = null;
        parentScreen = null;
        BackgroundTask task = interruptedTask;
        interruptedTask = null;
        // The interrupted task shows its own result only after the last alert has closed.
        task.showResult(task.requestParams, task.responseParams);
    }

    private static void show(Screen parent, DataList alert, String screenType) {
        DataList grid = alert.getList(3);
        DataList text = TlvCodec.decode(grid.getBytes(0));
        Hashtable details = TlvCodec.decode(grid.getBytes(1)).getTable(1);
        if (screenType != null) {
            // Overrides the type in the alert's own details. This changes only the freshly decoded
            // table, not the saved record.
            details.put("Alert Screen Type", screenType);
        }
        new AlertScreen(parent, text.getString(0), details, text).show();
    }

    private static void showSaved(Hashtable attrs) {
        DataList saved = AlertManager.loadAlerts();

        if (attrs.containsKey("ALERT_INDEX")) {
            // a saved alert is only read: Ok closes it
            show(ScreenManager.currentScreen(), saved.getList(Integer.parseInt(attrs.get("ALERT_INDEX").toString())), "3");
            return;
        }

        DataList header = new DataList();
        header.addElement(attrs.get(AlertManager.ALERT_TITLE_KEY));
        DataList list = new DataList();
        // With no alerts, the list carries only the message in slot 0; otherwise the items go in
        // slot 2.
        if (saved.size() == 0) {
            list.addElement(attrs.get(AlertManager.NO_ALERT_MESSAGE_KEY));
            list.addElement(null);
            list.addElement(null);
        } else {
            DataList items = new DataList();
            for (int i = 0; i < saved.size(); i++) {
                items.addElement(AlertManager.buildAlert(attrs, saved.getList(i), i));
            }
            list.addElement(null);
            list.addElement(null);
            list.addElement(items);
        }
        list.addElement(null);

        DataList grid = new DataList();
        grid.addElement(header);
        grid.addElement(list);
        DataList content = new DataList();
        content.addElement("alert");
        content.addElement("alert");
        content.addInt(2);
        content.addElement(grid);
        ScreenManager.instance.openScreen((String) attrs.get(AlertManager.SCREEN_ID_KEY), content);
    }
}
