/*
 * Stores DataList payloads in MIDP record stores, each record holding a tag, a key and the encoded
 * payload. Every operation shares one static recordStore: a public method opens it through
 * useStore, works on it and releases it through closeStore in a finally block. Lookups use this
 * class as a RecordFilter, with filterKey and filterMask set just before an enumeration and read
 * back by matches for each record. Failures surface as ServiceException, with code 180 when device
 * storage is full and 181 otherwise.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreManager implements RecordFilter
{
	/**
	 * A positive filterKey selects that key alone; otherwise filterMask selects tags holding all
	 * of its bits, and a mask of zero or below selects every record.
	 */
	private static long filterMask;
	private static long filterKey;
	private static RecordStoreManager filter = new RecordStoreManager();
	private static RecordStore recordStore;
	/**
	 * False while the current store was passed in as a RecordStore object, so closeStore leaves it
	 * open; closeStore sets it back to true.
	 */
	private static boolean closeOnRelease = true;

	/**
	 * Returns the payload of the first record with this key, or null when none matches.
	 */
	public static synchronized DataList loadRecord(Object storeRef, long key)
	{
		try
		{
			useStore(storeRef);
			TimedMessage matched = findFirstRecord(key);
			if (matched == null)
			{
				return null;
			}
			return matched.payload;
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * Returns false when no record has the key; any store error becomes code 181, and the store is
	 * released in every case.
	 */
	public static synchronized boolean deleteRecord(Object storeRef, long key)
	{
		try
		{
			useStore(storeRef);
			int recordIndex = findRecordId(key);
			if (recordIndex == -1)
			{
				return false;
			}
			recordStore.deleteRecord(recordIndex);
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not delete data. Please try again later.", 1);
		}
		finally
		{
			closeStore();
		}
		return true;
	}

	/**
	 * keys holds Long values; keys with no record are skipped, so the result is true unless a
	 * failure throws.
	 */
	public static synchronized boolean deleteRecords(Object storeRef, DataList keys)
	{
		try
		{
			useStore(storeRef);
			Enumeration keyIter = keys.elements();
			while(keyIter.hasMoreElements())
			{
				long key = ((Long)keyIter.nextElement()).longValue();
				int recordIndex = findRecordId(key);
				if(recordIndex != -1)
				{
					recordStore.deleteRecord(recordIndex);
				}
			}
			return true;
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not delete data. Please try again later.", 1);
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * Null or empty names are skipped, and a failure on one name is swallowed so the remaining
	 * names are still tried.
	 */
	public static synchronized void deleteStores(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				if(!AppConfig.isNullOrEmpty(names[i]))
				{
					deleteStore(names[i]);
				}

			}
			catch (Exception Ignore)
			{

			}
		}
	}

	public static synchronized void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not delete data. Please try again later.", 1);
		}
	}
	/**
	 * keyList and payloadList are walked in step, so the n-th payload goes under the n-th key; tag
	 * 0 keeps existing records' tags and gives new records tag 0.
	 */
	public static synchronized void saveRecords(Object name, DataList keyList, DataList payloadList)
	{
		updateRecords(name, keyList, 0L, payloadList);
	}

	/**
	 * Updates the first record with this key, or appends a new one when none exists.
	 */
	public static synchronized void saveRecord(Object storeRef, long key, long tag, DataList payload)
	{
		try
		{
			useStore(storeRef);
			TimedMessage matched = findFirstRecord(key);
			if (matched != null)
			{
				updateRecord(tag, payload, matched);
			}
			else
			{
				addRecord(key, tag, payload);
			}
		}
		finally
		{
			closeStore();
		}
	}

	private static synchronized void updateRecords(Object storeRef, DataList keyList, long tag, DataList payloadList)
	{
		try
		{
			useStore(storeRef);
			Enumeration keyIter = keyList.elements();
			Enumeration payloadIter = payloadList.elements();

			while (keyIter.hasMoreElements())
			{
				long key = ((Long)keyIter.nextElement()).longValue();
				DataList payload = (DataList)payloadIter.nextElement();
				TimedMessage matched = findFirstRecord(key);
				if(matched != null)
				{
					updateRecord(tag, payload, matched);
				}
				else
				{
					addRecord(key, tag, payload);
				}
			}
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * Changes matched in place, then finds its record id again by key and overwrites that record
	 * with the re-serialised entry; a tag of 0 keeps the old tag.
	 */
	private static void updateRecord(long tag, DataList payload, TimedMessage matched)
	{
		try
		{
			if (tag != 0L)
			{
				matched.tag = tag;
			}
			matched.payload = payload;
			int recordId = findRecordId(matched.key);
			if(recordId != -1)
			{
				byte[] message = serializeEntry(matched);
				recordStore.setRecord(recordId, message, 0, message.length);
			}
		}
		catch (RecordStoreFullException full)
		{
			throw new ServiceException(180L, "Device storage is full. Please delete some data and try again.", 1);
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not update data. Please try again later.", 1);
		}
	}

	/**
	 * Insert-or-update with tag 0, so an existing record keeps its tag.
	 */
	public static synchronized void replaceRecords(Object storeRef, long key, DataList payload)
	{
		saveRecord(storeRef, key, 0L, payload);
	}

	/**
	 * Appends without looking for the key, so a key already present gets a second record, and
	 * later lookups return whichever record the unordered enumeration yields first.
	 */
	private static synchronized void insertRecord(Object storeRef, long key, long tag, DataList payload)
	{
		try
		{
			useStore(storeRef);
			addRecord(key, tag, payload);
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * An empty payload is not stored, and nothing signals that it was skipped.
	 */
	private static synchronized void addRecord(long key, long tag, DataList payload)
	{
		try
		{
			if(payload.size() != 0)
			{
				TimedMessage record = new TimedMessage(tag, key, payload);
				byte[] message = serializeEntry(record);
				recordStore.addRecord(message, 0, message.length);
			}
		}
		catch (RecordStoreFullException full)
		{
			throw new ServiceException(180L, "Device storage is full. Please delete some data and try again.", 1);
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not update data. Please try again later.", 1);
		}
	}

	public static synchronized void insertRecords(Object storeRef, long key, DataList payload)
	{
		insertRecord(storeRef, key, 0L, payload);
	}

	/**
	 * Key 0 makes matches use the mask test: returns the payloads of records whose tag holds every
	 * bit of mask, or of all records when mask is zero or below.
	 */
	public static synchronized DataList listRecordValues(Object storeRef, long mask)
	{
		try
		{
			DataList payloads = new DataList();
			useStore(storeRef);
			DataList entries = filter.queryRecords(0, mask);
			for (int i = 0; i < entries.size(); i++)
			{
				TimedMessage entry = (TimedMessage)entries.getObject(i);
				payloads.addElement(entry.payload);
			}
			return payloads;
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * filterKey is set to 0 so the mask decides; a mask of 0 deletes every record.
	 */
	public static synchronized void clearRecords(Object storeRef, long mask)
	{
		try
		{
			useStore(storeRef);
			if(recordStore.getNumRecords() != 0)
			{
				filterMask = mask;
				RecordStoreManager.filterKey = 0;
				RecordEnumeration ids = recordStore.enumerateRecords(filter, null, false);
				while (ids.hasNextElement())
				{
					int recordId = ids.nextRecordId();
					recordStore.deleteRecord(recordId);
				}
			}
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not delete data. Please try again later.", 1);
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * Opens without creating, so a missing store or any open failure gives false; an existing
	 * store is closed again.
	 */
	public static synchronized boolean storeExists(String name)
	{
		try
		{

			recordStore = RecordStore.openRecordStore(name, false);
		}
		catch (Exception error)
		{
			return false;
		}
		finally
		{
			closeStore();
		}
		return true;
	}

	/**
	 * Creates the store if missing and closes it at once.
	 */
	public static synchronized void createStore(String name)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(name, true);
		}
		catch(RecordStoreFullException fullException){
			throw new ServiceException(180L, "Device storage is full. Please delete some data and try again.", 1);
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Error in creating Record Store", 1);
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * storeRef must be a store name; a missing store or any failure counts as 0 records.
	 */
	public static synchronized int countRecords(Object storeRef)
	{
		try
		{
			recordStore = RecordStore.openRecordStore((String)storeRef, false);
			return recordStore.getNumRecords();

		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			closeStore();
		}
	}

	/**
	 * Reads the leading tag and key; bytes too short to read never match. Mask example: mask 6
	 * (binary 110) matches tag 14 (1110) but not tag 4 (100).
	 */
	public final synchronized boolean matches(byte[] messageData)
	{
		long storedTag = 0L;
		long storedKey = 0L;
		try
		{
			DataInputStream dataStream = TlvCodec.toDataStream(messageData);
			storedTag = dataStream.readLong();
			storedKey = dataStream.readLong();
		}
		catch (Exception error)
		{
			return false;
		}
		if (filterKey > 0L)
		{
			if (storedKey == filterKey)
			{
				return true;
			}
		}
		else if (filterMask <= 0L || (storedTag & filterMask) == filterMask)
		{
			return true;
		}
		return false;
	}

	/**
	 * Uses a zero mask, so for a positive key only the key test applies.
	 */
	private static synchronized TimedMessage findFirstRecord(long key)
	{
		DataList entries = filter.queryRecords(key, 0L);
		if (entries == null || entries.size() == 0)
		{
			return null;
		}
		return (TimedMessage)entries.getObject(0);
	}

	/**
	 * Sets both filter fields, then decodes each matching record; a failure part way is swallowed
	 * and the entries read so far are returned.
	 */
	private synchronized DataList queryRecords(long key, long mask)
	{
		DataList entries = new DataList();
		try
		{
			filterMask = mask;
			filterKey = key;
			if(recordStore.getNumRecords() != 0){
				RecordEnumeration ids = recordStore.enumerateRecords(filter, null, false);
				while (ids.hasNextElement())
				{
					byte[] recordBytes = ids.nextRecord();
					TimedMessage entry = deserializeEntry(recordBytes);
					entries.addElement(entry);
				}
			}
		}
		catch (Exception ignore)
		{		}
		return entries;
	}

	/**
	 * A String is opened by name and created if missing; any other object is cast to RecordStore
	 * and marked so that closeStore leaves it open.
	 */
	private static void useStore(Object storeRef)
	{
		try
		{
			if (storeRef instanceof String)
			{
				recordStore = RecordStore.openRecordStore((String)storeRef, true);
			}
			else
			{
				recordStore = (RecordStore)storeRef;
				closeOnRelease = false;
			}
		}
		catch (Exception error)
		{
			throw new ServiceException(181L, "Could not open Record Store.", 1);
		}
	}

	/**
	 * Clears the shared field so the next closeStore cannot close the store; the caller owns it
	 * until attachStore hands it back to be closed.
	 */
	public static synchronized RecordStore detachStore(String name)
	{
		useStore(name);
		RecordStore opened = recordStore;
		recordStore = null;
		return opened;
	}

	private static void closeStore()
	{
		if (recordStore != null && closeOnRelease)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception ignore)
			{

			}
		}
		recordStore = null;
		closeOnRelease = true;
	}

	/**
	 * closeStore closes the store here, because closeOnRelease is always true after an earlier
	 * closeStore.
	 */
	public static synchronized void attachStore(RecordStore store)
	{
		recordStore = store;
		closeStore();
	}

	/**
	 * Sets only filterKey, leaving filterMask from the last query; returns the first matching
	 * record id, or -1 when the store is empty or nothing matches. A key of zero or below does not
	 * select by key, so the leftover mask decides.
	 */
	private static synchronized int findRecordId(long key) throws Exception
	{
		filterKey = key;
		int recordId = -1;

		if(recordStore.getNumRecords() != 0){
			RecordEnumeration ids = recordStore.enumerateRecords(filter, null, false);
			if (ids.hasNextElement())
			{
				recordId = ids.nextRecordId();
			}
		}
		return recordId;
	}

	/**
	 * Record layout: an eight-byte tag, an eight-byte key, then the TlvCodec encoding of the
	 * payload.
	 */
	private static synchronized byte[] serializeEntry(TimedMessage entry) throws Exception
	{
		ByteArrayOutputStream sink = new ByteArrayOutputStream();

		try
		{
			DataOutputStream encoded = new DataOutputStream(sink);
			encoded.writeLong(entry.tag);
			encoded.writeLong(entry.key);
			encoded.write(TlvCodec.encode(entry.payload));
			return sink.toByteArray();
		}
		finally
		{
			sink.close();
		}

	}

	/**
	 * Reads the layout written by serializeEntry in the same order; the stream is closed even when
	 * decoding fails.
	 */
	private static synchronized TimedMessage deserializeEntry(byte[] data) throws Exception
	{
		DataInputStream encoded = TlvCodec.toDataStream(data);
		try
		{
			long tag = encoded.readLong();
			long key = encoded.readLong();
			DataList payload = TlvCodec.decodeStream(encoded);
			return new TimedMessage(tag, key, payload);
		}
		finally
		{
			encoded.close();
		}
	}
}
