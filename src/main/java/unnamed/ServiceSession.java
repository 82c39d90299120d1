/*
 * Holds one shared session for the current service request and mirrors it into the Service Log
 * record store. begin creates the session or merges new parameters into the existing one,
 * logRequest writes a snapshot as record key 1, and restoreLog rebuilds the session from that
 * record. end may clear the log and always drops the session.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;

public final class ServiceSession
{
	private static ServiceSession instance;
	/**
	 * Starts at 1 for a new session; restoreLog sets it from the log.
	 */
	private int sequenceNo;
	public Hashtable serviceParams;
	public Hashtable requestParams;
	public Hashtable responseParams;
	public ServiceException lastError;
	public DataList retryCommand;
	public DataList dismissCommand;
	public SessionData sessionData;
	public DataList pendingLog;
	public DataList resultContent;
	private DataList cachedLog;

	/**
	 * For an existing session the parameters and response values are merged in and retryCommand is
	 * rebuilt, while dismissCommand and sequenceNo are kept; otherwise a fresh session with
	 * sequence 1 keeps responseParams as passed.
	 */
	public static ServiceSession begin(Hashtable serviceParams, Hashtable responseParams)
	{
		if (instance != null)
		{
			instance.setRequestParams(serviceParams);
			if (instance.responseParams == null)
			{
				instance.responseParams = new Hashtable();
			}
			AppConfig.copyMap(responseParams, instance.responseParams);
			instance.retryCommand = RequestSender.buildCommand(200, serviceParams);
			return instance;
		}
		instance = new ServiceSession();
		instance.sequenceNo = 1;
		instance.setRequestParams(serviceParams);
		instance.responseParams = responseParams;
		instance.retryCommand = RequestSender.buildCommand(200, serviceParams);
		instance.dismissCommand = RequestSender.buildCommand(2, null);
		return instance;
	}

	public static void reset()
	{

		instance = null;
	}

	public final int getServiceId()
	{
		return Integer.parseInt((String)serviceParams.get("Service Id"));
	}

	/**
	 * Writes six elements in the order restoreLog reads them: sequence number, formatted current
	 * time, session data, service parameters, service name and pendingLog. Named sensitive inputs
	 * are removed from the session's input table first.
	 */
	public final void logRequest()
	{
		if(serviceParams.containsKey("SensitiveInputs")){
			removeSensitiveInputs();
		}
		DataList logRecord = new DataList();
		logRecord.addInt(getSequenceNo());
		logRecord.addElement(AppConfig.formatDate(new Date(), 2));
		logRecord.addElement(SessionData.getInstance().toList());
		logRecord.addElement(serviceParams);
		logRecord.addElement(SessionData.getInstance().serviceName);
		logRecord.addElement(pendingLog);
		saveLog(logRecord);
	}

	/**
	 * SensitiveInputs is a comma list of input names, removed from the first table of the
	 * session's attribute list when that list exists.
	 */
	private void removeSensitiveInputs() {
		String[] sensitiveInputs = AppConfig.split((String)serviceParams.get("SensitiveInputs"), ",");
		DataList inputList = getInstance().sessionData.attributesList();

		if (inputList != null) {
			Hashtable inputs = inputList.getTable(0);
			for (int i = 0; i < sensitiveInputs.length; i++) {
				inputs.remove(sensitiveInputs[i]);
			}
		}
	}

	/**
	 * Works on the shared instance, so begin or restoreLog must have run first.
	 */
	public static int getSequenceNo()
	{
		return instance.sequenceNo;
	}

	public static void setSequenceNo(int sequenceNo)
	{
		instance.sequenceNo = sequenceNo;
	}

	public static ServiceSession getInstance()
	{
		return instance;
	}

	/**
	 * serviceParams gathers entries across calls, while requestParams refers to the latest map as
	 * given.
	 */
	public final void setRequestParams(Hashtable serviceParams)
	{
		if (this.serviceParams == null)
		{
			this.serviceParams = new Hashtable();
		}
		AppConfig.copyMap(serviceParams, this.serviceParams);
		requestParams = serviceParams;
	}

	/**
	 * Skips index 1, the logged time, and fills the shared instance, creating it if needed, rather
	 * than this object.
	 */
	public final void restoreLog()
	{
		DataList logRecord = getLog();
		if (logRecord == null)
		{
			return;
		}
		if (instance == null)
		{
			instance = new ServiceSession();
		}
		setSequenceNo(logRecord.getInt(0));
		SessionData.restore((DataList)logRecord.elementAt(2));
		instance.sessionData = SessionData.getInstance();
		instance.serviceParams = logRecord.getTable(3);
		instance.sessionData.serviceName = logRecord.getString(4);
		instance.pendingLog = logRecord.getList(5);
	}

	private static void saveLog(DataList log)
	{
		RecordStoreManager.replaceRecords("Service Log", 1L, log);
	}

	/**
	 * Loads record key 1 once, then serves the cached list until clearLog.
	 */
	public final DataList getLog()
	{
		if (cachedLog == null)
		{
			cachedLog =  RecordStoreManager.loadRecord("Service Log", 1L);
		}
		return cachedLog;
	}

	/**
	 * Ids from 100 to 999 inclusive are valid; the id is parsed from the Service Id string.
	 */
	public final boolean isValidService()
	{
		if(getServiceId() >= 100 && getServiceId() <= 999)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void clearLog()
	{
		cachedLog = null;

		if(RecordStoreManager.countRecords("Service Log") != 0) {
			RecordStoreManager.deleteRecord("Service Log", 1L);
		}
	}

	/**
	 * Only for a valid service is session data reloaded and, when asked, the log cleared; the
	 * shared session is dropped in every case.
	 */
	public static void end(boolean clearEntry)
	{
		if(ServiceSession.getInstance().isValidService()) {
			SessionData.reload();
			if (clearEntry) {
				getInstance().clearLog();
			}
		}

		reset();
	}
}
