/*
 * Runs one request's attributes through a fixed chain of flag checks on a private copy, then
 * dispatches the command named by NextActionId with that copy. A request marked CheckForLogin
 * while the transport does not use a server key is parked in pendingParams, and the login screen
 * is opened instead; a later DoLogin request merges it back. Other flags build list or card
 * records, fill SessionData, and save or restore a transaction screen kept in static fields
 * between calls. ServiceRequest clears pendingParams after the login round trip.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <pre>
 * Handles home screen, login and transaction parameter actions.
 * </pre>
 */

public final class HomeScreenHandler implements AttributesListener 
{	
	/**
	 * Screen saved by SetTxHomeScreen and restored, then cleared, by UseTxHomeScreen; null means
	 * nothing is saved.
	 */
	private static String txScreenId;  
	private static String txContentId; 
	private static String txContentType;
	
	public static String homeScreenIdKey 				= "HomeScreen Id";
	public static String homeScreenContentTypeKey  		= "HomeScreen Content Type";
	public static String homeScreenContentIdKey  		= "HomeScreen Content Id";

	/**
	 * Request parked until login; set here and cleared by ServiceRequest.onAfterSend.
	 */
	public static Hashtable pendingParams = null;
	
	public final void onAttributes(Hashtable params, Hashtable attachments) 
	{
		Hashtable next 		= new Hashtable();
		// Later steps add and remove keys, so they work on a copy and leave the caller's table
		// unchanged.
		AppConfig.copyMap(params,next);

		if(next.containsKey("SetTxHomeScreen"))   
		{
			txScreenId 	  = ScreenManager.currentScreen().name;
			txContentId 	= ScreenManager.currentScreen().subtitle;
			txContentType = ScreenManager.currentScreen().title;
		}
	
		if(next.containsKey("CheckForPending"))
		{
			if(SessionData.getInstance().hasServiceLog())
			{
				ResponseAction.showPendingScreen(next, attachments);
				// A pending service log shows its screen and ends the call without dispatching.
				return;
			}
		}
		
		if(next.containsKey("CheckForLogin")){
			if(!(Transport.getInstance()).usesServerKey()) //not logged
			{
				// next still holds CheckForLogin, which the DoLogin branch reads back.
				pendingParams = next;
				
				// Show the login screen
				Hashtable attribs = new Hashtable();
				attribs.put("Screen Id",CommsConfig.loginScreen);
				RequestSender.sendCommand(3, attribs);
				return;
			}
		}
		else if(pendingParams != null) // Check for pending command
		{
			if (next.containsKey("DoLogin"))
			{
				String tempstring=(String)pendingParams.get("CheckForLogin");
				// Existing device session data forces the NotClubbed path.
				if(DeviceInfoStore.getSessionData()!=null)
				 tempstring="NotClubbed";
				if(tempstring.equals("Clubbed"))
				{
					if ((Transport.getInstance() instanceof SmsChannel))//if sms
					{
						// Over SMS the parked request is rewritten as a NotClubbed main-screen
						// request. tempstring stays Clubbed, so no merge happens on this call.
						pendingParams.put("CheckForLogin","NotClubbed");
						pendingParams.put("NextActionId","3");
						pendingParams.put("Screen Id","main screen");
						pendingParams.put("Content Id","main");
						pendingParams.put("Content Type","main");
					}else
					{
						// Otherwise the parked request replaces this one, and the login is queued
						// with the entered PIN.
						next=pendingParams;
					    ServiceRequest.queueLogin((String)attachments.get("LOGINPIN"));
					}
				}
				if(tempstring .equals("NotClubbed" ))
				{
					Hashtable temp=new Hashtable();
					AppConfig.copyMap(pendingParams,temp);
					// The parked request's NextActionId becomes AfterServiceActionId, and the
					// screen keys are removed so the parked ones survive. The current keys then
					// overwrite the copy: for example, a parked NextActionId of 12 with a current
					// NextActionId of 5 dispatches 5 with AfterServiceActionId 12.
					next.put("AfterServiceActionId", temp.get("NextActionId"));
					next.remove("Screen Id");
					next.remove("Content Id");
					next.remove("Content Type");
					AppConfig.copyMap(next,temp);
					next=temp;
				}
			}
		}
	
		if (next.containsKey("CreateList"))
			createList(next);
		
		if (next.containsKey("CreateCard"))
			createCard(next);
		
		if(next.containsKey("UseForTx")) 
			applyTxParams(next,attachments);
		
		if(next.containsKey("Cancel")) 
			ServiceSession.end(false);
		
		if(next.containsKey("DoNotCancel"))
		{
			// Copies the running session's request parameters into this request.
			AppConfig.copyMap(ServiceSession.getInstance().requestParams,next);
		}
		
		if(next.containsKey("UseTxHomeScreen")) 
		{
			// With no saved screen, the HomeScreen keys are used when present and action 3 is
			// dispatched. Otherwise the saved screen goes out with action 107 and is then cleared,
			// so it is used once.
			if (txScreenId == null)
			{
				if((next.get(homeScreenIdKey))!= null)
				{
					next.put("Screen Id", next.get(homeScreenIdKey));
					next.put("Content Type", next.get(homeScreenContentTypeKey));
					next.put("Content Id", next.get(homeScreenContentIdKey));
				}
				next.put("NextActionId", String.valueOf(3));
				
			}
			else 
			{
				next.put("Screen Id", txScreenId);
				next.put("Content Id", txContentId);
				next.put("Content Type", txContentType);	
				next.put("NextActionId", String.valueOf(87 + 20));	
				
				txContentId   = null;
				txContentType = null;
				txScreenId    = null;
			}
		}
		
		// Retrieve the next action id
		String nextId = (String)next.get("NextActionId");
		
		// Proceed with the action id
		RequestSender.sendCommand(Integer.parseInt(nextId), next);
	}
	
	private void createList(Hashtable params) 
	{
		String contentId = (String)params.get("Content Id");
		// Content Id is a comma-separated list of account IDs. Each ID is looked up in the store
		// named by Content Type, keyed by the absolute hash code of the ID.
		String[] acIds   = AppConfig.split(contentId,",");
		
		DataList items = new DataList();
		
		Hashtable paramxs = copyItemParams(params);
		
		String store = (String)params.get("Content Type");

		for(int j=0;j<acIds.length;j++)
		{		
			DataList dl = RecordStoreManager.listRecordValues(store,Math.abs(acIds[j].hashCode()));
			
			Hashtable details = new Hashtable();
			
			for (int i = 0; i < dl.size(); i++)
			{
				DataList al = (DataList)dl.getList(i);
				// Element 3 of each record is its attribute table; with ActiveOnly set, only
				// status 0 is kept.
				details = al.getTable(3);
						
				if(params.containsKey("ActiveOnly"))
				{
					int status = Integer.parseInt((String)(details.get("Status")));
					if (status != 0)
						continue;
				}
				
				// The ItemParam_ values are merged into the table before the skip test below.
				AppConfig.copyMap(paramxs,details);				
				al.setElementAt(details,3);
        
				if(params.containsKey("skipFromInstrumentFromToList"))
				{
                    DataList profile=SessionData.getInstance().fromInstrument();
                    
					Hashtable tab=al.getTable(3);
					long instrumentId=Long.parseLong((String) tab.get("instrumentID"));
						
					// Drops the record whose instrumentID equals the session's current
					// from-instrument.
					if(profile.getLong(0) == instrumentId)	
					continue;
                    
				}
				items.addElement(al);
			}
		}
		DataList item = new DataList();
			
		item.addElement(store);
		item.addElement(contentId);
		item.addElement(new Integer(0));
		
		String noAcMessage = "No account(s) available. To update, please select Refresh from Home -> Options/Menu";
		
		if(params.containsKey("errorMessage"))
		    noAcMessage = (String)params.get("errorMessage");
		
		String label = store;
		 
		if(params.containsKey("Screen Title")) 
			label = (String)params.get("Screen Title");
		
        item.addElement(buildListScreen(items,label,noAcMessage,params)); 
		
		// The stored item is the store name, the content ID, 0, and the built screen.
		AppConfig.storeRecord(item);	
	}
	
    private static DataList buildListScreen(DataList items, String label, String message,Hashtable params)
	{							
		DataList dl  = new DataList();
		
		// A non-empty result gives a header plus a list of null, the optional title, the items and
		// null, sorted by OrderBy; an empty result puts the message in the list's first slot
		// instead.
		if (items.size() != 0) 
		{
			DataList hd = new DataList();		
			hd.addElement(label);		
			dl.addElement(hd);
			
			DataList list = new DataList();
			list.addElement(null);
			
			String listTitle = null;
			
			if(params.containsKey("List Title"))
				listTitle = (String)params.get("List Title");
			
			list.addElement(listTitle);		

			list.addElement(items);
			list.addElement(null);
			
			if(params.containsKey("OrderBy"))
			{
			 String orderIndexes= 	(String)params.get("OrderBy");
			 AppConfig.sortItems(list,orderIndexes);
			}
		
			dl.addElement(list);
		}
		else 
		{
			DataList hd = new DataList();
			DataList list = new DataList();
			
			hd.addElement(label);
			list.addElement(message);
			
			list.addElement(null);
			list.addElement(null);
			list.addElement(null);		
			
			dl.addElement(hd);
			dl.addElement(list);
		}
		
		return dl;
	}
	
	private static void createCard(Hashtable params) 
	{		
		DataList rs = RecordStoreManager.listRecordValues(params.get("Content Type"),-1);		
		
		if (rs.size() > 0)
		{
			// Only the first record of the store is used; its element 1 is the instrument ID
			// loaded into the session.
			DataList al = ((DataList)RecordStoreManager.listRecordValues(params.get("Content Type"),-1).elementAt(0));

			String instrumentId = al.elementAt(1).toString();
            
			SessionData.getInstance().fromInstrument =  InstrumentStore.loadInstrument(instrumentId);
			params.put("From Instrument",al);
		}
		else
			params.put("Error Message","No account(s) available. To update, please select Refresh from Home -> Options/Menu");
	}

	private static Hashtable copyItemParams(Hashtable from)
	{
		Hashtable to = new Hashtable();
		
		Enumeration e = from.keys();
		
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			
			if (!key.startsWith("ItemParam_"))
				continue;

			// Cuts at the first underscore, so ItemParam_Status becomes Status and ItemParam_a_b
			// becomes a_b.
			to.put(key.substring(key.indexOf('_') + 1,key.length()),from.get(key));
		}
		
		return to;
	}
	
	private static void applyTxParams(Hashtable params,Hashtable attachments)
	{
		SessionData sessionData = SessionData.getInstance();
		
		if(params.containsKey("SetTxFromInstrument"))
		{
			sessionData.fromInstrumentId=(String)params.get("instrumentID");
				
		}

		if(params.containsKey("SetTxToInstrument"))
		{
			sessionData.toInstrumentId=(String)params.get("instrumentID");

		}

		if(params.containsKey("IncludeInputs"))
		{
			String [] inputFields  = AppConfig.split((String)params.get("IncludeInputs"), ",");
			
			Hashtable includedInputs = new Hashtable();
			
			for(int i = 0; i < inputFields.length; i++)
			{
				String key = inputFields[i];
				// Every listed key must be present in attachments, since a Hashtable rejects null
				// values.
				includedInputs.put(key, attachments.get(key));
			}
			
			sessionData.attributes = includedInputs;
		}
		
		if(attachments.containsKey("amount"))
			sessionData.amount=Long.parseLong(((String)attachments.get("amount")))*AppConfig.amountScale;
			
        if(params.containsKey("SetTxServiceName"))
			sessionData.serviceName = (String)params.get("SetTxServiceName");
        
        if(params.containsKey("SetTxUserConfirmation"))
		    sessionData.setStatus(Integer.parseInt((String)params.get("SetTxUserConfirmation")));		    		    
	}
}
