/*
 * Runs one of six service actions, picked by the code given at construction: 41 and 42 fetch and
 * show content, 43 installs, 44 upgrades and 45 removes services, and 46 requests a service
 * description. onAttributes prepares the request and either finishes the action itself or hands it
 * to the BackgroundTask superclass. execute sends the request through fetchContent and writes the
 * decoded reply into the device record stores, and showResult displays the outcome. Store writes
 * that fail are undone in reverse before a ServiceException with code 181 is thrown. showResult
 * overwrites element 0 of the messages list that onAttributes fills, so both use the same
 * instance's list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceActionHandler extends BackgroundTask
{
	/**
	 * Parsed with Integer.parseInt when the existing-services list is built for actions 41 and 42,
	 * so it must hold decimal digits by then; null or other text throws NumberFormatException.
	 */
	public static String serviceVersion;

	/**
	 * Selects the branch in onAttributes, execute and showResult; a code outside 41 to 46 falls
	 * through every switch and does nothing beyond the superclass call.
	 */
	private int actionCode;

	/**
	 * Holds element 0 of the reply after fetchContent; for install, upgrade and remove its element
	 * 0 carries the TLV-encoded service details at position 3, and its element 1 is the record
	 * stored once the action succeeds.
	 */
	public DataList response;
	public DataList primaryServices;
	public DataList secondaryServices;
	/**
	 * Hashed keys of the screen records written by the latest addScreenServices, or appended by
	 * removeServices; rollbackScreen deletes exactly these keys.
	 */
	public DataList screenServices = new DataList();
	public DataList currentServiceList;

	/**
	 * Element 0 is the text template for the current action and later elements are keyword maps
	 * from addServiceName; the whole list is passed to AppConfig.expandKeywords.
	 */
	private DataList messages = new DataList();

	public static String retryActionKey = "retryAction";
	private static String existingServicesTypeKey = "dsdExistingServicesType";
	private static String existingServicesIdKey = "dsdExistingServicesId";

	/**
	 * Static, so shared by every handler: sent as the existing-services type and id for action 43
	 * and used to look up the stored content section for actions 41 and 42.
	 */
	public static String existingServiceType;
	public static String existingServiceId;
	private String incompatibleServiceKey = "incompatibleService";

	public ServiceActionHandler(int actionCode)
	{
		this.actionCode = actionCode;
	}

	public final void onAttributes(Hashtable attrs, Hashtable attrValues)
	{
		// The retry key is removed as it is found, so a retried request skips all preparation once
		// and goes straight to the superclass.
		if (!consumeRetryAction(attrs))
		{
			// Both paths join the application id and version with backslashes; with item key K and
			// app version V the content path ends in "\K\V" and the download path in "\K".
			String contentAccessPath = AppConfig.applicationId + '\\' + AppConfig.midletVersion;
			contentAccessPath += "\\" + attrValues.get("detachedItemPk") + "\\" + attrValues.get("dsdAppVersion");
			attrValues.put("contentAccessPath", contentAccessPath);
			attrValues.put("dsdAppDownloadPath", AppConfig.applicationId + '\\' + AppConfig.midletVersion + '\\' +
					attrValues.get("detachedItemPk"));

			String serviceName = (String)attrValues.get("serviceName");
			// A map is appended on every call, empty when the name is null, so the list is never
			// empty when templates are inserted or overwritten at position 0.
			addServiceName(serviceName);

			switch (actionCode)
			{
				// Content the device can already resolve is opened at once and the method returns
				// without starting the background task; a null lookup, a missing content type or
				// any exception falls back to the network request.
				case 41:
				{
					try
					{
						final DataList content;
						if ((content = AppConfig.resolveContent(attrs)) == null || attrs.get("Content Type") == null)
							break;

						String screenId = (String)attrs.get("Screen Id");
						ScreenManager.instance.openScreen(screenId, content);
					}
					catch (Exception ex)
					{
						break;
					}
					return;
				}
				case 42:
				{
					// Copies the current screen's name, title and subtitle into the screen and
					// content keys, so the request reloads what is on screen.
					final Screen currentScreen = ScreenManager.currentScreen();
					attrs.put("Screen Id", currentScreen.name);
					attrs.put("Content Type", currentScreen.title);
					attrs.put("Content Id", currentScreen.subtitle);
					break;
				}
				case 43:
				{
					// The template goes in ahead of the keyword maps, and its expanded text
					// becomes the request Label.
					messages.insertElementAt("Adding #SERVICENAME ", 0);
					attrs.put("Label", AppConfig.expandKeywords(messages));
					// Returning here skips the superclass call, so a rejected install shows only
					// its dialog.
					if (!validateService(attrs, attrValues))
						return;
					break;
				}
				case 44:
				{
					messages.insertElementAt("Upgrading #SERVICENAME ", 0);
					if (!checkServiceFound(attrs, attrValues, AppConfig.expandKeywords(messages)))
						return;
					break;
				}
				case 45:
				{
					messages.insertElementAt("Removing #SERVICENAME ", 0);
					if (!checkServiceFound(attrs, attrValues, AppConfig.expandKeywords(messages)))
						return;
					break;
				}
				case 46:
					// Action 46 never reaches the superclass; showServiceContent sends its own
					// command.
					showServiceContent(attrs);
					return;
			}
		}

		super.onAttributes(attrs, attrValues);
	}

	private DataList addServiceName(String serviceName)
	{
		Hashtable hashTable = new Hashtable();
		if (serviceName != null)
			hashTable.put("#SERVICENAME", serviceName);
		messages.addElement(hashTable);
		return messages;
	}

	private static boolean consumeRetryAction(Hashtable attrs)
	{
		if (attrs.remove(retryActionKey) != null)
			return true;
		return false;
	}

	/**
	 * The incompatible-service marker is checked first, then a null or empty attrValues; each
	 * rejection replaces the screen with a dialog and returns false.
	 */
	private boolean validateService(Hashtable attrs, Hashtable attrValues)
	{
		if (attrs.containsKey(incompatibleServiceKey))
		{
			Dialog mesgScr = new Dialog("Response", 1,
				"Requested Service cannot be access from your current application." +
					"Please Upgrade your application.", 1);
			ScreenManager.instance.setScreen(mesgScr);
			return false;
		}
		if ((attrValues == null || attrValues.size() == 0))
		{
			Dialog mesgScr = new Dialog("Response", 1,
				"You have not added any services, please select 'more services' from menu to add services.", 1);
			ScreenManager.instance.setScreen(mesgScr);
			return false;
		}
		return true;
	}


	/**
	 * Each branch fills its request keys before fetchContent sends them and parses the reply only
	 * afterwards; action 46 and unknown codes do nothing here.
	 */
	public final void execute(Hashtable requestParams, Hashtable attrValues) throws Exception
	{
		switch (actionCode)
		{
			case 41:
			case 42:
			{
				fillExistingServices(requestParams);
				fetchContent(requestParams, attrValues);
				applyResponse();
				break;
			}
			case 43:
			{
				putExistingServices(requestParams);
				fetchContent(requestParams, attrValues);
				installServices();
				break;
			}
			case 44:
			{
				fetchContent(requestParams, attrValues);
				upgradeServices();
				break;
			}
			case 45:
			{
				fetchContent(requestParams, attrValues);
				removeServices(requestParams);
				break;
			}
		}
	}

	private static void putExistingServices(Hashtable requestParams)
	{
		requestParams.put(existingServicesTypeKey, existingServiceType);
		requestParams.put(existingServicesIdKey, existingServiceId);
	}

	/**
	 * Details decode into up to seven lists: 0 the current service entries, 1 and 2 screen and
	 * store records to write, 3 ids of screen records to delete, 4 store entries to delete, 5 and
	 * 6 further screen and store records to write; lists 1 to 6 default to empty when absent.
	 */
	private void upgradeServices()
	{
		DataList serviceResponse = response.getList(0).getList(3);
		DataList serviceDetails = TlvCodec.decode(serviceResponse.getBytes(0));

		currentServiceList = serviceDetails.getList(0);

		int screenRecId = -1;
		try
		{
			// parseServiceIndex returns -1 here instead of throwing when the update fails, because
			// rollback is off.
			screenRecId = parseServiceIndex(currentServiceList, 0, false);
		}
		catch (Exception ex)
		{
			reportError(ex);
		}

		primaryServices = serviceDetails.getList(1) != null ? serviceDetails.getList(1) : new DataList();
		secondaryServices = serviceDetails.getList(2) != null ? serviceDetails.getList(2) : new DataList();
		addScreenServices(primaryServices);
		addServices(secondaryServices);

		DataList pendingSSIds = serviceDetails.getList(3) != null ? serviceDetails.getList(3) : new DataList();
		DataList pendingScreenIds = serviceDetails.getList(4) != null ? serviceDetails.getList(4) : new DataList();

		DataList pendingSSKeys = new DataList();
		Enumeration elements = pendingSSIds.elements();
		while (elements.hasMoreElements())
		{
			String pendingSSId = (String)elements.nextElement();
			// Screen records are keyed by AppConfig.hashKey of their id, so each pending id is
			// hashed before the bulk delete, whose failure is ignored.
			pendingSSKeys.addLong(AppConfig.hashKey(pendingSSId));
		}
		try
		{
			RecordStoreManager.deleteRecords("screen", pendingSSKeys);
		}
		catch (Exception ex)
		{
			//ignore
		}
		// Passing size() - 1 deletes every listed entry from last to first; for an empty list the
		// index is -1 and nothing runs.
		rollbackServices(pendingScreenIds, pendingScreenIds.size() - 1);

		DataList newUrlScreenIds = serviceDetails.getList(5) != null ? serviceDetails.getList(5) : new DataList();
		DataList newUrlSections = serviceDetails.getList(6) != null ? serviceDetails.getList(6) : new DataList();
		// Captured before addScreenServices replaces screenServices with a new list, so the first
		// batch of screens can still be deleted if the second batch fails.
		DataList oldScreenIds = screenServices;
		try
		{
			addScreenServices(newUrlScreenIds);
			addServices(newUrlSections);
		}
		catch (Exception ex)
		{
			deleteScreens(oldScreenIds);
			rollbackServices(secondaryServices, secondaryServices.size() - 1);
			reportError(ex);
		}

		try
		{
			DataList currentService = currentServiceList.getList(0);
			// Element 5 is a short flag; only the value 1 is reset to 0, and the screen record id
			// from above is appended before the entry is saved again.
			short flag = currentService.getShort(5);
			if (flag == 1)
			{
				currentService.setElementAt(new Short((short)0), 5);
				currentService.addElement(new Integer(screenRecId));
				AppConfig.updateScreenItem(currentService);
			}
		}
		catch (Exception ex)
		{
			// Undoes all four write batches before throwing a ServiceException that carries the
			// upgrade message.
			deleteScreens(oldScreenIds);
			rollbackServices(secondaryServices, secondaryServices.size() - 1);
			rollbackScreen();
			rollbackServices(newUrlSections, newUrlSections.size() - 1);
			throwError(ex, "Some problem has occured while upgrading the requested service." +
				"Please Refresh your Service List and Download it.");
		}
		// Reached only when no step above threw, since every error path here ends in throwError.
		AppConfig.storeRecord(response.getList(1));
	}

	private static void showServiceContent(Hashtable requestParams)
	{
		// Without screen properties only a dialog is shown; otherwise the lowercased
		// detachedItemPk becomes the Content Id sent with command 3.
		Screen currentScreen = ScreenManager.currentScreen();
		Hashtable screenAttrs = currentScreen.properties;
		if (screenAttrs == null || screenAttrs.size() == 0)
		{
			Dialog messageScr = new Dialog("Response", 1, "No Service Found for Description.", 1);
			ScreenManager.instance.setScreen(messageScr);
		}
		else
		{
			String selectedContentId = screenAttrs.get("detachedItemPk").toString();
			selectedContentId = selectedContentId.toLowerCase();
			requestParams.put("Content Id", selectedContentId);
			RequestSender.sendCommand(3, requestParams);
		}
	}


	private void removeServices(Hashtable requestParams)
	{
		ScreenManager.instance.collectState();

		// Removal details are ordered 0 screen entries to delete, 1 store entries to delete, 2 the
		// current service entries.
		DataList serviceResponse = response.getList(0).getList(3);
		DataList serviceDetails = TlvCodec.decode(serviceResponse.getBytes(0));

		primaryServices = serviceDetails.getList(0);
		secondaryServices = serviceDetails.getList(1) != null ? serviceDetails.getList(1) : new DataList();
		currentServiceList = serviceDetails.getList(2);

		// Both entries are updated with rollback on, so a failure on entry 1 flips entry 0's flag
		// back before the error is thrown.
		parseServiceIndex(currentServiceList, 0, true);
		parseServiceIndex(currentServiceList, 1, true);

		Enumeration elements = primaryServices.elements();
		while (elements.hasMoreElements())
		{
			DataList item = (DataList)elements.nextElement();
			String screenId = item.getString(0);
			// Keys are appended to screenServices rather than replacing it, and rollbackScreen
			// then deletes every collected key.
			screenServices.addLong(AppConfig.hashKey(screenId));
		}
		rollbackScreen();
		rollbackServices(secondaryServices, secondaryServices.size() - 1);
	}

	/**
	 * Upgrade and remove need the item key in attrValues; without it a dialog is shown and false
	 * stops onAttributes, otherwise the expanded label is stored in the request.
	 */
	private static boolean checkServiceFound(Hashtable requestParams, Hashtable attrValues,
			String label)
	{
		if (attrValues == null || (String)attrValues.get("detachedItemPk") == null)
		{
			Dialog messageScr = new Dialog("Response", 1, "No Service Found", 1);
			ScreenManager.instance.setScreen(messageScr);
			return false;
		}

		requestParams.put("Label", label);
		return true;
	}

	/**
	 * Joins the detachedItemPk of every stored section, each followed by a comma, so ids a and b
	 * give "a,b," and no sections give the empty string.
	 */
	private static void fillExistingServices(Hashtable requestParams)
	{
		DataList existingServices = AppConfig.getContentSection(existingServiceType, existingServiceId,
			Integer.parseInt(serviceVersion));

		String existingServicesStr = "";
		if (existingServices != null)
			for (int i = 0; i < existingServices.size(); i++)
			{
				DataList temp = existingServices.getList(i);
				Hashtable properties = temp.getTable(3);
				String urlId = (String)properties.get("detachedItemPk");
				existingServicesStr += urlId + ',';
			}

		requestParams.put("dsdExistingServices", existingServicesStr);
	}


	/**
	 * Defaults the server action to GetContentAction.1 when none is set, then sends content type,
	 * content id, application id, version, request table and attribute table in that order and
	 * blocks until the reply arrives.
	 */
	private void fetchContent(Hashtable requestParams, Hashtable attrValues)
			throws Exception
	{
		DataList actions = new DataList();

		if (requestParams.containsKey("Server Action Name"))
		{
			requestParams.put("Server Action Name", requestParams.get("Server Action Name"));
		}
		else
		{
			requestParams.put("Server Action Name", "GetContentAction.1");
		}
		String contentAccessPath = AppConfig.applicationId + '\\' + AppConfig.midletVersion;
		requestParams.put("contentAccessPath", contentAccessPath);
		actions.addElement(requestParams.get("Content Type"));
		actions.addElement(requestParams.get("Content Id"));
		actions.addElement(AppConfig.applicationId);
		actions.addElement(AppConfig.midletVersion);
		actions.addElement(requestParams);
		actions.addElement(attrValues);

		response = TaskRunner.runAndWait(requestParams, actions);

		TaskRunner.markFailed();

		// A request already holding a Result key receives the whole reply before response is
		// narrowed to its element 0.
		if (requestParams.containsKey("Result"))
			requestParams.put("Result", response);
		response = response.getList(0);

	}

	public final boolean isErrorHandled(ServiceException ex)
	{
		// severity 2: flag the request so the next run skips the preparation step
		if (ex.severity == 2)
			requestParams.put(retryActionKey, "");

		// Code 90001 is shown as an info dialog and counts as handled; every other code returns
		// false.
		if (ex.code == 90001)
		{
			Dialog messageScr = new Dialog("Info", 1, ex.getMessage(), 1);
			messageScr.show();
			return true;
		}

		return false;
	}

	private void applyResponse()
	{
		// Actions 41 and 42 store the narrowed reply as is, without TLV decoding.
		AppConfig.storeAll(response);
	}


	/**
	 * Install details are 0 screen records, 1 store records and 2 the current service entries;
	 * records are written before the index entries so a failed index update can still delete them.
	 */
	private void installServices()
	{
		DataList serviceResponse = response.getList(0).getList(3);
		DataList serviceDetails = TlvCodec.decode(serviceResponse.getBytes(0));

		primaryServices = serviceDetails.getList(0);
		secondaryServices = serviceDetails.getList(1) != null ? serviceDetails.getList(1) : new DataList();
		currentServiceList = serviceDetails.getList(2);

		addScreenServices(primaryServices);
		addServices(secondaryServices);

		// Entry 0 is updated with rollback and entry 1 without, so a failure on entry 1 leaves the
		// written records in place and returns -1.
		parseServiceIndex(currentServiceList, 0, true);
		parseServiceIndex(currentServiceList, 1, false);

		AppConfig.storeRecord(response.getList(1));

	}

	/**
	 * Saves the entry at startIndex through AppConfig.updateScreenItem and returns the id it
	 * gives; on failure with rollback on it deletes screens and store records, flips the flag of
	 * each earlier entry while ignoring errors, and throws; with rollback off it returns -1.
	 */
	private int parseServiceIndex(DataList serviceList, int startIndex, boolean rollback)
	{
		int i1;
		try
		{
			int screenItemId = AppConfig.updateScreenItem(serviceList.getList(startIndex));
			return screenItemId;
		}
		catch (Exception ex)
		{
			if (rollback)
			{
				rollbackScreen();
				rollbackServices(secondaryServices, secondaryServices.size() - 1);

				// undo the entries stored before the failing one
				for (i1 = startIndex - 1; i1 >= 0; i1--)
				{
					try
					{
						toggleServiceState(serviceList, i1);
					}
					catch (Exception e)
					{
						//ignore
					}
				}
				reportError(ex);
			}
		}
		return -1;
	}

	/**
	 * Never returns normally, because throwError always throws.
	 */
	private void reportError(Exception ex)
	{
		throwError(ex, "Some problem has occured while processing the requested service. " +
			"Please try again later.");
	}

	/**
	 * ServiceException is thrown without a throws clause, so it is unchecked; the cause survives
	 * only as ServiceException.describe text after the message.
	 */
	private static void throwError(Exception ex, String message)
	{
		ServiceException serviceEx = new ServiceException(181, message + " " + ServiceException.describe(ex));
		throw serviceEx;
	}


	/**
	 * Reads the flag at element 5 of the entry nested at positions 3 then 0, turns 0 into 1 or 1
	 * into 0 and saves it; any other value is left as it is.
	 */
	private static void toggleServiceState(DataList serviceList, int serviceIndex)
	{
		DataList currentService = serviceList.getList(serviceIndex).getList(3).getList(0);
		short flag = currentService.getShort(5);
		if (flag == 0)
		{
			currentService.setElementAt(new Short((short)1), 5);
			AppConfig.updateScreenItem(currentService);
		}
		else if (flag == 1)
		{
			currentService.setElementAt(new Short((short)0), 5);
			AppConfig.updateScreenItem(currentService);
		}
	}

	/**
	 * Starts a new key list, decodes each item's element 1 and saves all records in the screen
	 * store in one call. Code 180 gets the memory message and is rethrown as is, any other failure
	 * becomes a code 181 error, and both first delete every collected key.
	 */
	private void addScreenServices(DataList primaryServices)
	{
		screenServices = new DataList();
		DataList records = new DataList();
		Enumeration elements = primaryServices.elements();
		while (elements.hasMoreElements())
		{
			DataList item = (DataList)elements.nextElement();
			records.addElement(TlvCodec.decode(item.getBytes(1)));
			String screenId = item.getString(0);
			screenServices.addLong(AppConfig.hashKey(screenId));
		}
		try
		{
			RecordStoreManager.saveRecords("screen", screenServices, records);
		}
		catch (ServiceException ex)
		{
			if (ex.code == 180)
			{
				ex.addMessage("Requested Service could not be added due to Insufficent Memory on device.");
				rollbackScreen();
				throw ex;
			}
			rollbackScreen();
			reportError(ex);
		}
		catch (Exception ex1)
		{
			rollbackScreen();
			reportError(ex1);
		}
	}

	/**
	 * Each record is store name, key text and TLV bytes, written one at a time. A failure at index
	 * i deletes entries i down to 0, the failing one included, plus all screens; with i = 2
	 * entries 2, 1 and 0 are removed.
	 */
	private void addServices(DataList secondaryServices)
	{
		DataList services = secondaryServices;
		for (int i = 0; i < services.size(); i++)
		{
			DataList serviceRec = services.getList(i);
			DataList service = TlvCodec.decode(serviceRec.getBytes(2));
			String storeName = serviceRec.getString(0);
			long key = AppConfig.hashKey(serviceRec.getString(1));
			try
			{
				RecordStoreManager.replaceRecords(storeName, key, service);
			}
			catch (ServiceException ex)
			{
				if (ex.code == 180)
				{
					ex.addMessage("Requested Service could not be added due to Insufficent Memory on device.");
					rollbackScreen();
					rollbackServices(services, i);
					throw ex;
				}
				rollbackScreen();
				rollbackServices(services, i);
				reportError(ex);
			}
			catch (Exception ex1)
			{
				rollbackScreen();
				rollbackServices(services, i);
				reportError(ex1);
			}
		}
	}

	/**
	 * Walks from index down to 0 and ignores each failed delete, so one missing record does not
	 * stop the rest.
	 */
	private static void rollbackServices(DataList secondaryServices, int index)
	{
		for (int i1 = index; i1 >= 0; i1--)
		{
			String storeName = secondaryServices.getList(i1).getString(0);
			String key = secondaryServices.getList(i1).getString(1);
			try
			{
				RecordStoreManager.deleteRecord(storeName, AppConfig.hashKey(key));
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
	}

	private void rollbackScreen()
	{
		deleteScreens(screenServices);
	}

	private static void deleteScreens(DataList screenServices)
	{
		try
		{
			RecordStoreManager.deleteRecords("screen", screenServices);
		}
		catch (Exception ex)
		{
			//ignore
		}
	}

	public final void showResult(Hashtable attrs, Hashtable attrValues)
	{
		Hashtable currentAttrs = null;
		// Reads the attribute table at element 4 then 3 of the first current service entry, which
		// only install, upgrade or remove set; actions 43 to 45 pass it on to showResultMessage.
		if (currentServiceList != null)
		{
			DataList item = currentServiceList.getList(0);
			DataList subContentTypes = item.getList(4);
			currentAttrs = subContentTypes.getTable(3);
		}
		switch (actionCode)
		{
			case 41:
			case 42:
			{
				String screenId = (String)attrs.get("Screen Id");
				ScreenManager.instance.openScreen(screenId, response.getList(0));
				break;
			}
			case 43:
				// Overwrites the progress template at position 0 with the success text, keeping
				// the keyword maps for expansion.
				messages.setElementAt("Selected Service(s) is successfully added in your service list of mShop.", 0);
				showResultMessage(AppConfig.expandKeywords(messages), currentAttrs);
				break;
			case 44:
				messages.setElementAt("Selected #SERVICENAME service(s) is updated with latest version.", 0);
				showResultMessage(AppConfig.expandKeywords(messages), currentAttrs);
				break;
			case 45:
				messages.setElementAt("#SERVICENAME has been removed successfully.", 0);
				showResultMessage(AppConfig.expandKeywords(messages), currentAttrs);
				break;
		}
	}

	/**
	 * Rewrites currentAttrs in place so its home screen and existing type and id become the screen
	 * and content keys of a command 3 attached to the dialog.
	 */
	private static void showResultMessage(String message, Hashtable currentAttrs)
	{
		currentAttrs.put("Screen Id", currentAttrs.get("serviceHomeScreenId"));
		currentAttrs.put("Content Type", currentAttrs.get(existingServicesTypeKey));
		currentAttrs.put("Content Id", currentAttrs.get(existingServicesIdKey));
		DataList command = RequestSender.buildCommand(3, currentAttrs);
		Dialog screen = new Dialog("Response", 1, message, command, null, 1);
		screen.show();
	}

	public final int getAction()
	{
		return actionCode;
	}
}
