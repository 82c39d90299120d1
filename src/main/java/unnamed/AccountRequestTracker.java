/*
 * Reads parallel comma-separated lists of account IDs and labels from the incoming attributes. For
 * each account that has stored instruments, it records that account's label in the request tracker
 * record. Afterwards, if the attributes name a follow-up action, that action is parsed as an
 * integer and dispatched with the same attributes. hasInstruments decides for each account, and
 * registerAccountLabel rewrites the stored record.
 */
package unnamed;

import java.util.Hashtable;

/**
 * <pre>
 * Adds the labels of the accounts that have instruments to the request tracker record.
 * </pre>
 */
public final class AccountRequestTracker implements AttributesListener 
{	
	public final void onAttributes(Hashtable from, Hashtable to) 
	{
		String accountCountName = "totalaccounts";
		String accountLabels    = "accountlabels";
		String nextActionKey    = "ActionAfterValidation";

		//Account ids and their labels
		String[] accountIds 	= AppConfig.split(from.get(accountCountName).toString(),",");
		String[] labels  	= AppConfig.split(from.get(accountLabels).toString(),",");
		
		// labels is read at the same position as accountIds, so it must have at least as many
		// entries.
		for(int i=0;i<accountIds.length;i++)
		{
		    String acId     = accountIds[i];
		    String acLabel  = labels[i];
		    
			//check if instruments are present for  this account
		    if(hasInstruments(acId))
		        registerAccountLabel(acLabel);
		}
		
		if ((from.containsKey(nextActionKey)))
		{
				int action = Integer.parseInt((String)from.get(nextActionKey));
		
				RequestSender.sendCommand(action, from);
		}
	}

	private static boolean hasInstruments(String acId)
	{
		//Get the instruments of the account
		String recordName 		= "instrument list";
		String instrumentId 	= acId;
		Hashtable params 		= new Hashtable();
		params.put("Content Type",recordName);
		params.put("Content Id",instrumentId);
		
		DataList dl = null;
		try 
		{
			// Instrument records are keyed by the absolute hash code of the account ID. Any
			// failure leaves dl null, which counts as no instruments.
			dl = RecordStoreManager.listRecordValues(recordName, Math.abs(acId.hashCode()));
		} 
		catch (ServiceException e) 
		{
			e.printStackTrace();
		}
		catch (Exception exe){
			exe.printStackTrace();
		}
		
		if(dl == null || dl.size() == 0)
			return false;
		else
			return true;
	}
	
	private static void registerAccountLabel(String label) 
	{		
		DataList targetList = null;
		String recordName 	= "request tracker";
		Hashtable params 	= new Hashtable();
		params.put("Content Type",recordName);
		params.put("Content Id",recordName);
		
		try 
		{
			targetList = AppConfig.resolveContent(params);
		} 
		catch (ServiceException e) 
		{
			e.printStackTrace();
		}
		catch (Exception exe){
			exe.printStackTrace();
		}
		// If the tracker record cannot be resolved, the label is dropped without notice.
		if (targetList == null)
			return;

		// The label list sits two TLV layers deep: element 3 of the record holds bytes, whose
		// decoded element 0 holds bytes again, whose decoded element 2 is the list.
		DataList outer 		= TlvCodec.decode(targetList.getList(3).getBytes(0));
		DataList ml 		= TlvCodec.decode(outer.getList(0).getBytes(0));
		DataList labelList 	= ml.getList(2);
		
		boolean isExist 	= false;
		DataList dl			= new DataList();
		dl.addElement(label);
		dl.addElement(new Short((short)0));
		dl.addElement(null);
		
		for(int i=0;i<labelList.size();i++)
		{
			if (dl.elementAt(0).equals(labelList.getList(i).elementAt(0)))
			{
				isExist = true;
				break;
			}
		}
		
		// Labels are matched on element 0 only, so a label is added just once. The new entry is
		// re-encoded inner layer first, then outer, and the record is deleted and rewritten under
		// the same key.
		if (isExist == false)
		{
			labelList.addElement(dl);
			ml.setElementAt(labelList,2);
			
			byte[] encodedData 		= TlvCodec.encode(ml);
			outer.getList(0).setElementAt(encodedData, 0);
			
			encodedData 			= TlvCodec.encode(outer);
			targetList.getList(3).setElementAt(encodedData,0);
			
			RecordStoreManager.deleteRecord(recordName,AppConfig.hashKey(recordName));
			RecordStoreManager.replaceRecords(recordName,AppConfig.hashKey(recordName),targetList);			
		}							
	}
}
