package unnamed;

public final class UpgradeFlag
{
	// stored flag: 8 initially, 0 once the upgrade is done
	private static int readUpgradeFlag()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = RecordStoreManager.loadRecord(regKey, hashCode);

		if (flagRecord != null && flagRecord.size() >= 1)
			return flagRecord.getInt(0);
		resetUpgradeFlag();

		return 8;
	}

	private static void resetUpgradeFlag()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = new DataList();
		flagRecord.addInt(8);
		RecordStoreManager.replaceRecords(regKey, hashCode, flagRecord);
	}

	public static boolean isUpgradeDone()
	{
		int flag = readUpgradeFlag();
		if (flag == 0)
			return true;
		return false;
	}

	public static void setUpgradeDone()
	{
		String regKey = "5FADone";
		long hashCode = AppConfig.hashKey(regKey);
		DataList flagRecord = new DataList();
		flagRecord.addInt(0);
		RecordStoreManager.replaceRecords(regKey, hashCode, flagRecord);
	}

	public static Object getChannel()
	{
		String channelId = AppMidlet.instance.getAppProperty("channel");
		return channelId;
	}
}
