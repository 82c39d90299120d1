/*
 * Keeps a one-int registration flag in the record store under the key "5FADone" and reads the
 * channel application property.
 */
package unnamed;

public final class UpgradeFlag
{
	// stored flag: 8 initially, 0 once SFA is registered
	private static int readSfaFlag()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = RecordStoreManager.loadRecord(regKey, hashCode);

		if (flagRecord != null && flagRecord.size() >= 1)
			return flagRecord.getInt(0);
		// A missing or empty record is recreated with value 8, so later reads find it.
		resetSfaFlag();

		return 8;
	}

	private static void resetSfaFlag()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = new DataList();
		flagRecord.addInt(8);
		RecordStoreManager.replaceRecords(regKey, hashCode, flagRecord);
	}

	public static boolean isSfaRegistered()
	{
		// True only when the stored value is 0; any other value, 8 included, means not registered.
		int flag = readSfaFlag();
		if (flag == 0)
			return true;
		return false;
	}

	public static void setSfaRegistered()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = new DataList();
		flagRecord.addInt(0);
		RecordStoreManager.replaceRecords(regKey, hashCode, flagRecord);
	}

	public static Object getChannel()
	{
		// Gives null when the application defines no channel property.
		String channelId = AppMidlet.instance.getAppProperty("channel");
		return channelId;
	}
}
