/*
 * Persists instruments in record stores. The full object goes in "inst_obj", a list entry in
 * "instrument list" and receipts in "receipt list"; list and receipt entries are tagged with the
 * absolute hash of the shop id. Instruments arrive as positional DataLists, so most steps move,
 * replace or strip elements by index, rewriting the caller's list in place.
 * saveListEntryAndContent must save the list entry first, because saving the content removes and
 * shifts the elements that the list entry reads.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class InstrumentStore {
	
	
	/**
	 * Uses the prebuilt payload at element 13 when present, TLV-decoding its two byte arrays;
	 * otherwise it builds one from the fields.
	 */
	private static void saveInstrumentContent(DataList data) {
		DataList payload = null;
		if (data.getList(13) == null) {
			payload = buildInstrumentMessage(data);
		} else {
			payload = data.getList(13);
			DataList instrdata = payload.getList(3);
			byte[] source = instrdata.getBytes(0);
			byte[] sign = instrdata.getBytes(1);
			instrdata.setElementAt(TlvCodec.decode(source), 0);
			instrdata.setElementAt(TlvCodec.decode(sign), 1);
			// 14 is removed before 13 so that the first removal does not shift the second index.
			data.removeElementAt(14);
			data.removeElementAt(13);
		}
		AppConfig.storeRecord(payload);
	}

	/**
	 * Element 14, when present, is a prebuilt list payload. The record id is element 0, and the
	 * tag is the absolute hash of the shop id at element 2.
	 */
	private static void saveInstrumentList(DataList data) {
		DataList payload = null;
		if (data.getList(14) == null) {
			payload = buildInstrumentRecord(data);
		} else {
			payload = data.getList(14);
		}
		String shopId = data.getString(2);
		RecordStoreManager.saveRecord("instrument list", data.getLong(0), Math.abs(shopId.hashCode()), payload);
	}

	public static DataList loadInstrument(String instrumentID) {
		DataList data = RecordStoreManager.loadRecord("inst_obj", Long.parseLong(instrumentID));
		return data;
	}

	public static void saveInstrument(DataList data) {
		long instrumentID = ((Long) data.elementAt(0)).longValue();
		long status = ((Integer) data.elementAt(6)).longValue();
		// Shift binds tighter than |, so the status bit lands at position status + 20. For
		// example, status 2 gives 0x10000000 | 0x400000 | 0x80000 = 0x10480000.
		long tag = 0x10000000L | 1 << (int) (status + 20L) | 0x80000L;
		try {
			Object transaction = data.getObject(10);
			Hashtable hashtable = new Hashtable();
			// Element 10 always ends up a Hashtable. It is kept as is, wrapped under
			// ENCRYPTED_TX_ATTRIBUTES when it is a String (the dates at 8 and 9 then become Date
			// objects), or left empty otherwise.
			if ((transaction instanceof Hashtable)) {
				hashtable = (Hashtable) transaction;
			} else if ((transaction instanceof String)) {
				String transactionString = data.getString(10);
				data.setElementAt(parseDate(data.getString(9)), 9);
				data.setElementAt(parseDate(data.getString(8)), 8);
				hashtable.put("ENCRYPTED_TX_ATTRIBUTES", transactionString);
			}
			data.setElementAt(hashtable, 10);
		} catch (Exception ctx) {
			throw new ServiceException(ctx.getMessage());
		}
		// When element 13 is empty, element 16 is moved into it before saving.
		if (data.getObject(13) == null) {
			data.setElementAt(data.getObject(16), 13);
			data.removeElementAt(16);
		}
		RecordStoreManager.saveRecord("inst_obj", instrumentID, tag, data);
	}

	/**
	 * Reads a yyMMdd string as year 2000 + yy, with the month lowered by one for Calendar's
	 * zero-based months. The time of day keeps the current clock's value, and null gives null.
	 */
	private static Date parseDate(String strDate) {
		if (strDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, Integer.parseInt(new StringBuffer().append("20").append(strDate.substring(0, 2)).toString()));
			cal.set(Calendar.MONTH, Integer.parseInt(strDate.substring(2, 4)) - 1);
			cal.set(Calendar.DATE, Integer.parseInt(strDate.substring(4, 6)));
			return cal.getTime();
		}
		return null;
	}

	public static void saveListEntryAndContent(DataList data) {
		saveInstrumentList(data);
		saveInstrumentContent(data);
	}

	/**
	 * A failed lookup leaves shopId null. The list entry and the shop-store entry are deleted only
	 * if the "inst_obj" record was deleted.
	 */
	public static boolean deleteInstrument(long id) {
		String instrumentID = String.valueOf(id);
		String shopId = null;
		try {
			DataList instrument = loadInstrument(instrumentID);
			shopId = instrument.getString(2);
		} catch (ServiceException sre) {
		}
		boolean done = RecordStoreManager.deleteRecord("inst_obj", id);
		if (done) {
			RecordStoreManager.deleteRecord("instrument list", id);
			RecordStoreManager.deleteRecord(shopId, AppConfig.hashKey(instrumentID));
		}
		return done;
	}

	public static void saveReceipt(DataList data, DataList receipt) {
		String shopId = data.getString(0);
		long tag = Math.abs(shopId.hashCode());
		// Element 1 must be a decimal id; Long.parseLong throws otherwise.
		long id = Long.parseLong(data.getString(1));
		RecordStoreManager.saveRecord("receipt list", id, tag, receipt);
	}

	/**
	 * Produces [shop id, id as text, 1, [[element 3], [empty bytes, date entries]]]. Element 9 is
	 * split by "|" and each entry by "," into at least three parts: "1,2,A|3,4,B" yields [1, 2,
	 * "A", -1, -1] and [3, 4, "B", -1, -1].
	 */
	private static DataList buildInstrumentMessage(DataList data) {
		DataList args = new DataList();
		args.addElement(data.getString(2));
		args.addElement(String.valueOf(data.getLong(0)));
		args.addInt(1);
		DataList instrdata = new DataList();
		DataList instrument = new DataList();
		instrument.addElement(data.getString(3));
		instrdata.addElement(instrument);
		String securityoptns = data.getString(10);
		DataList credential = new DataList();
		credential.addElement(new byte[0]);
		String expDate = data.getString(9);
		String[] dateTokens = AppConfig.split(expDate, "|");
		DataList tasks = new DataList();
		for (int i = 0; i < dateTokens.length; i++) {
			String[] mmyyTokens = AppConfig.split(dateTokens[i], ",");
			DataList tdates = new DataList();
			tdates.addInt(Integer.parseInt(mmyyTokens[0]));
			tdates.addInt(Integer.parseInt(mmyyTokens[1]));
			tdates.addElement(mmyyTokens[2]);
			tdates.addShort((short) -1);
			tdates.addShort((short) -1);
			tasks.addElement(tdates);
		}
		credential.addElement(tasks);
		instrdata.addElement(credential);
		args.addElement(instrdata);
		// Runs last because it shifts the indexes read above.
		stripInstrumentFields(data);
		return args;
	}

	/**
	 * Payload is [element 3, element 12, empty bytes, attribute table].
	 */
	private static DataList buildInstrumentRecord(DataList data) {
		DataList payload = new DataList();
		payload.addElement(data.getString(3));
		payload.addElement(data.getString(12));
		String securityOpt = data.getString(10);
		payload.addElement(new byte[0]);
		payload.addElement(buildContentAttributes(data));
		return payload;
	}

	private static Hashtable buildContentAttributes(DataList data) {
		Hashtable hashtable = new Hashtable();
		String instrumentId = String.valueOf(data.getLong(0));
		// The instrument id is stored under both Content Id and instrumentID.
		hashtable.put("Content Id", instrumentId);
		hashtable.put("Content Type", data.getString(2));
		hashtable.put("instrumentID", instrumentId);
		hashtable.put("Status", String.valueOf(data.getInt(4)));
		hashtable.put("Screen Id", data.getString(11));
		return hashtable;
	}

	/**
	 * Removes 11, 10 and 9 from the top down so the indexes stay valid, then inserts four nulls.
	 * Old elements 4-8 end up at 6-10, old 12 at 13, and the list grows by one.
	 */
	private static void stripInstrumentFields(DataList data) {
		data.removeElementAt(11);
		data.removeElementAt(10);
		data.removeElementAt(9);
		data.insertElementAt(null, 4);
		data.insertElementAt(null, 5);
		data.insertElementAt(null, 11);
		data.insertElementAt(null, 12);
	}
}
