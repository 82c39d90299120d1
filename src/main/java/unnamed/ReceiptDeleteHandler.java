/*
 * Handles receipt deletion in one of three modes, chosen by marker keys in the attributes: confirm
 * asks the user first, checkforreceiptlimit compares the stored receipt count with a limit, and
 * otherwise the named record stores are cleared. When no dialog is shown, it continues with the
 * command whose id is in AfterRemoveActionId.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ReceiptDeleteHandler implements AttributesListener
{
	/**
	 * A count of 11 or more stored receipts brings up the limit dialog.
	 */
	private final int maxReceipts = Integer.parseInt("10");
	private String firstReceiptId, lastReceiptId;

	public final void onAttributes(Hashtable attributes, Hashtable inputs)
	{
			if (attributes.containsKey("confirm"))
			{
				// Marker keys are removed first, so the attributes handed on no longer carry them.
				attributes.remove("confirm");
				showDeleteReceiptDialog(attributes);
			}

			else if(attributes.containsKey("checkforreceiptlimit"))
			{

				attributes.remove("checkforreceiptlimit");
				int receiptCount = loadReceiptBounds();

				if(receiptCount > maxReceipts)
				{
					attributes.put("Content Type", "receipts");
					showReceiptLimitDialog(attributes);
				}
				else
				{
					RequestSender.sendCommand(Integer.parseInt((String)attributes.get("AfterRemoveActionId")), attributes);
				}
			}
			else
			{
				// Each key that names an existing record store is a deletion: an empty value drops
				// the whole store, otherwise the value is a comma list of record keys, such as
				// 3,7, each deleted from that store. Keys naming no store are skipped.
				Enumeration tableKeys = attributes.keys();

				while(tableKeys.hasMoreElements())
				{
					String key = (String) tableKeys.nextElement();
					if(RecordStoreManager.storeExists(key)){

						String value = (String) attributes.get(key);

						if(AppConfig.isNullOrEmpty(value)){
							RecordStoreManager.deleteStore(key);
						}else {
							String[] entryNumbers = AppConfig.split(value, ",");
							for (int i = 0; i < entryNumbers.length; i++) {
								RecordStoreManager.deleteRecord(key, Long.parseLong(entryNumbers[i]));
							}
						}

					}
				}
				RequestSender.sendCommand(Integer.parseInt((String)attributes.get("AfterRemoveActionId")), attributes);
			}
	}

	/**
	 * Both commands use id 23; the yes command is built with the first receipt id under receipts
	 * and receipt list, and the no command after those keys are set to the last id.
	 */
	private void showReceiptLimitDialog(Hashtable attributes) {

		attributes.put("receipts", firstReceiptId);
		attributes.put("receipt list", firstReceiptId);
		DataList yesCommand = RequestSender.buildCommand(23, attributes);
		attributes.put("receipts", lastReceiptId);
		attributes.put("receipt list", lastReceiptId);
		DataList noCommand = RequestSender.buildCommand(23, attributes);
		Dialog messageScreen = new Dialog("Confirm Delete", 3, "Maximum receipt limit to save is exceed, do you want to remove existing receipt?", yesCommand, noCommand, 1);
		messageScreen.show();
	}

	/**
	 * Reads the receipt list payloads whose tag holds every bit of the mask derived from the
	 * receipts name, keeps the Content Id from the table at index 3 of the first and last, and
	 * returns the count; an empty store gives 0 and leaves both ids unchanged.
	 */
	private int loadReceiptBounds()
	{
		DataList receiptList = RecordStoreManager.listRecordValues("receipt list", Math.abs("receipts".hashCode()));
		if (receiptList.size() == 0)
		{
			return 0;
		}
		firstReceiptId = (String)receiptList.getList(0).getTable(3).get("Content Id");
		lastReceiptId = (String)receiptList.getList(receiptList.size() - 1).getTable(3).get("Content Id");
		return receiptList.size();
	}

	private static void showDeleteReceiptDialog(Hashtable attributes) {
		DataList yesCommand = RequestSender.buildCommand(2, attributes);
		DataList noCommand = RequestSender.buildCommand(23, attributes);
		Dialog messageScreen = new Dialog("Confirm Delete", 3, "Do you really want to delete the receipt?", yesCommand, noCommand, 1);
		messageScreen.show();
	}
}
