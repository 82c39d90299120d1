/*
 * Handles three receipt requests, chosen by which attributes are present. "confirm" without
 * "remove" shows a delete dialog whose command 550 carries an added "remove" key.
 * "checkforreceiptlimit" counts the saved receipts and either asks about removal or sends the
 * follow-up command. Any other request treats each key naming an existing record store as a list
 * of record ids to delete, or deletes the whole store when the value is empty. It then sends the
 * command numbered by "AfterRemoveActionId".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ReceiptActionHandler implements AttributesListener {
    /**
     * Only a count above 10, i.e. 11 or more receipts, brings up the limit dialog.
     */
    private final int maxReceipts = Integer.parseInt("10");
    private String firstReceiptId;
    private String lastReceiptId;

    public final void onAttributes(Hashtable attrs, Hashtable base) {
        if (attrs.containsKey("confirm") && !attrs.containsKey("remove")) {
            showDeleteConfirm(attrs);
        } else if (attrs.containsKey("checkforreceiptlimit")) {
            // The flag is removed so the follow-up command does not carry it.
            attrs.remove("checkforreceiptlimit");
            // countReceipts also records the first and last receipt ids, which showLimitDialog
            // then uses.
            if (this.countReceipts() > this.maxReceipts) {
                attrs.put("Content Type", "receipts");
                this.showLimitDialog(attrs);
            } else {
                RequestSender.sendCommand(Integer.parseInt((String)attrs.get("AfterRemoveActionId")), attrs);
            }
        } else {
            Enumeration keys = attrs.keys();
            while (keys.hasMoreElements()) {
                String storeName;
                if (RecordStoreManager.storeExists(storeName = (String)keys.nextElement())) {
                    String value;
                    if (AppConfig.isNullOrEmpty(value = (String)attrs.get(storeName))) {
                        RecordStoreManager.deleteStore(storeName);
                        continue;
                    }
                    // E.g. the value "3,7" deletes records 3 and 7 of that store.
                    String[] ids = AppConfig.split(value, ",");

                    for(int i = 0; i < ids.length; ++i) {
                        RecordStoreManager.deleteRecord(storeName, Long.parseLong(ids[i]));
                    }
                }
            }

            RequestSender.sendCommand(Integer.parseInt((String)attrs.get("AfterRemoveActionId")), attrs);
        }
    }

    private void showLimitDialog(Hashtable attrs) {
        // Both commands are built from the same attrs table, with the two receipt keys set to the
        // first id and then overwritten with the last id.
        attrs.put("receipts", this.firstReceiptId);
        attrs.put("receipt list", this.firstReceiptId);
        DataList view = RequestSender.buildCommand(550, attrs);
        attrs.put("receipts", this.lastReceiptId);
        attrs.put("receipt list", this.lastReceiptId);
        DataList delete = RequestSender.buildCommand(550, attrs);

        new Dialog("Confirm Delete", 3, "Maximum receipt limit to save is exceed, do you want to remove existing receipt?", view, delete, 1).show();
    }

    private int countReceipts() {
        // Reads the "receipt list" values filed under the absolute hash of "receipts"; slot 3 of
        // each entry holds its "Content Id".
        DataList receiptList = RecordStoreManager.listRecordValues("receipt list", Math.abs("receipts".hashCode()));
        if (receiptList.size() == 0) {
            return 0;
        }
        this.firstReceiptId = (String)receiptList.getList(0).getTable(3).get("Content Id");
        this.lastReceiptId = (String)receiptList.getList(receiptList.size() - 1).getTable(3).get("Content Id");
        return receiptList.size();
    }

    private static void showDeleteConfirm(Hashtable attrs) {
        DataList cancelAction = RequestSender.buildCommand(12, attrs);
        Hashtable hashtableRemoveClone = new Hashtable();

        AppConfig.copyMap(attrs, hashtableRemoveClone);
        hashtableRemoveClone.put("remove", "");
        DataList commandRemove = RequestSender.buildCommand(550, hashtableRemoveClone);

        new Dialog("Confirm Delete", 3, "Do you really want to delete the receipt?", cancelAction, commandRemove, 1).show();
    }
}
