/*
 * Cleans up stored data when MIDlet-Version is newer than the version saved in
 * app_upgrade_record_store, or when no record exists. runUpgrade does four steps in order. First
 * it deletes screens and record stores under the catalog prefix, sparing keepList names, and
 * rebuilds the home-screen layout without the listed services. Second it deletes the screens and
 * stores named in a resource list. Third it saves the current version and prefix so later starts
 * skip the upgrade. Finally it calls onUpgradeComplete.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public class UpgradeManager
{
	
	/**
	 * Names that prefix deletion must spare; an unreadable resource gives an empty list, so every
	 * prefix match is then deleted.
	 */
	public DataList keepList = null;

	public UpgradeManager ()
	{
		keepList = readListFile ( "/listoffilesnottoberemoved.txt" );
	}

	public final void runUpgrade ()
	{
		// The record is saved after the removals, so removeCatalogItems still reads the previous
		// prefix; if a step throws, no record is written and isUpgradeNeeded stays true.
		if ( isUpgradeNeeded () )
		{
			removeCatalogItems ();
			removeListedFiles ();
			saveUpgradeRecord ();
			onUpgradeComplete ();
		}
	}

	public static boolean isUpgradeNeeded ()
	{
		DataList record = RecordStoreManager.loadRecord ( "app_upgrade_record_store" , 0 );

		if ( record == null )
		{
			// No record is saved so assume install is not completed.
			return true;
		}

		String oldversion = record.getString ( 0 );
		String newversion = AppConfig.getProperty ( "MIDlet-Version" ).trim ();

		// With new 1.10 and old 1.9, compareVersions returns 10 - 9 = 1, so the upgrade runs.
		if ( compareVersions ( newversion , oldversion ) <= 0 )
		{
			// New version is less than or equal to the old.
			return false;
		}

		return true;
	}

	// Compares dotted versions part by part as numbers, so 1.10 comes after 1.9.
	private static int compareVersions ( String newversion , String oldversion )
	{
		String[] newparts = AppConfig.split ( newversion , "." );
		String[] oldparts = AppConfig.split ( oldversion , "." );

		// Missing parts count as 0, so 1.2 equals 1.2.0. Each part must parse as an integer, or
		// Integer.parseInt throws NumberFormatException.
		for ( int c = 0 ; c < newparts.length || c < oldparts.length ; c++ )
		{
			int diff = ( c < newparts.length ? Integer.parseInt ( newparts[c] ) : 0 )
							- ( c < oldparts.length ? Integer.parseInt ( oldparts[c] ) : 0 );
			if ( diff != 0 )
			{
				return diff;
			}
		}

		return 0;
	}
	
	public final void removeCatalogItems ()
	{
		DataList record = RecordStoreManager.loadRecord ( "app_upgrade_record_store" , 0 );

		// The prefix saved by the last upgrade is preferred; an empty one falls back to
		// catalogPrefix, and a null property skips prefix deletion.
		String prefix = "";	
		if ( record != null )
		{
				prefix = record.getString ( 1 );
		}

		if ( prefix.equals ( "" ) )
		{
			prefix = AppConfig.getProperty ( "catalogPrefix" );
		}

		if ( prefix != null )
		{
			removeScreensWithPrefix ( prefix );
			removeRecordStoresWithPrefix ( prefix );
		}

		DataList list = readListFile ( "/listofservicestoberemoved.txt" );
		processServiceList ( list );
	}

	/**
	 * Replaces element 2 of an entry's decoded payload with newChild and stores the entry. The
	 * entry is taken from the record store, or from AppConfig.loadContent if absent; if slot 3
	 * does not decode as TLV bytes, its first element is used as an already decoded list. It does
	 * nothing when neither source has the entry.
	 */
	private static void addToEntry ( String recordStoreName , String key , DataList newChild )
	{
		DataList entry = RecordStoreManager.loadRecord ( recordStoreName , AppConfig.hashKey ( key ) );

		if ( entry == null )
		{
			entry = AppConfig.loadContent ( recordStoreName , key );
		}

		if ( entry != null )
		{
			byte[] data = null;
			DataList payload;

			try
			{
				data = (byte[]) entry.getList ( 3 ).elementAt ( 0 );
				payload = TlvCodec.decodeDataList ( data );
			}
			catch ( Exception e )
			{
				payload = entry.getList ( 3 ).getList ( 0 );
			}

			payload.setElementAt ( newChild , 2 );

			data = TlvCodec.encode ( payload );

			entry.getList ( 3 ).setElementAt ( data , 0 );

			AppConfig.storeRecord ( entry );
		}
	}

	private static DataList loadEntryPayload ( String recordStoreName , String key )
	{
		DataList entry = AppConfig.loadContent ( recordStoreName , key );
		byte[] data = (byte[]) ( (DataList) entry.elementAt ( 3 ) ).elementAt ( 0 );
		DataList dataobj = TlvCodec.decodeDataList ( data );

		return dataobj;
	}

	/**
	 * Unlike loadEntryPayload, this reads only the record store and returns null when no record
	 * exists.
	 */
	private static DataList loadEntryIfPresent ( String recordStoreName , String key )
	{
		DataList entry = RecordStoreManager.loadRecord ( recordStoreName , AppConfig.hashKey ( key ) );

		if ( entry != null )
		{
			byte[] data = (byte[]) entry.getList ( 3 ).elementAt ( 0 );
			DataList dataobj = TlvCodec.decodeDataList ( data );

			return dataobj;
		}

		return null;
	}

	private void removeScreensWithPrefix ( String prefix )
	{
		DataList screenlist = RecordStoreManager.listRecordValues ( "screen" , 0 );

		for ( int c = 0 ; c < screenlist.size () ; c++ )
		{
			DataList screen = (DataList) screenlist.elementAt ( c );
			String screenname = (String) screen.elementAt ( 0 );
			boolean keepIt = this.keepList.contains ( screenname );
			if ( screenname.startsWith ( prefix ) && ( !keepIt ) )
			{
				try
				{
					RecordStoreManager.deleteRecord ( "screen" , AppConfig
									.hashKey ( screenname ) );
				}
				catch ( Exception e )
				{
					// continue deleting even on error
				}
			}
		}
	}

	/**
	 * Splits a comma-separated resource into a list of strings; a ServiceException while reading
	 * gives an empty list.
	 */
	public static DataList readListFile ( String filename )
	{
		byte[] listdata;
		try
		{
			listdata = AppConfig.readResource ( filename );
		}
		catch ( ServiceException e )
		{
			return new DataList ();
		}

		String listofstrings = new String ( listdata );

		String[] listarray = AppConfig.split ( listofstrings , "," );

		DataList fileList = new DataList ();

		for ( int c = 0 ; c < listarray.length ; c++ )
		{
			fileList.addElement ( listarray[c] );
		}

		return fileList;
	}

	private void removeRecordStoresWithPrefix ( String prefix )
	{
		String[] recordstores = RecordStore.listRecordStores ();

		for ( int c = 0 ; c < recordstores.length ; c++ )
		{
			boolean keepIt = this.keepList.contains ( recordstores[c] );
			if ( recordstores[c].startsWith ( prefix ) && ( !keepIt ) )
			{
				RecordStoreManager.deleteStore ( recordstores[c] );
			}
		}
	}

	/**
	 * With no stored home-screen record, the packaged layout is written back unchanged. Otherwise
	 * the stored order is kept for services that are not removed, each replaced by its packaged
	 * item, and leftover stored and then packaged items are appended.
	 */
	private void processServiceList ( DataList removeServiceList )
	{
		String homescreenid = AppConfig.getProperty ( "homescreencontenttype" ).trim ();
		String homescreenidval = AppConfig.getProperty ( "homescreencontentid" ).trim ();

		DataList homescreencontent = loadEntryIfPresent ( homescreenid , homescreenidval );

		if ( homescreencontent == null )
		{
			homescreencontent = loadEntryPayload ( homescreenid , homescreenidval );

			addToEntry ( homescreenid , homescreenidval , homescreencontent
							.getList ( AppConfig.contentSlot ) );

			return;
		}

		DataList homescreencontentlist = homescreencontent.getList ( AppConfig.contentSlot );

		if ( homescreencontentlist != null )
		{
			DataList homecontent = loadEntryPayload ( homescreenid , homescreenidval );

			DataList originalList = homecontent.getList ( 2 );

			DataList newlist = new DataList ();
			DataList newlistnames = new DataList ();

			for ( int c = 0 ; c < homescreencontentlist.size () ; c++ )
			{
				DataList layoutItem = homescreencontentlist.getList ( c );
				String servicename = (String) layoutItem.elementAt ( 0 );
				boolean removeIt = removeServiceList.contains ( servicename );

				if ( !removeIt )
				{
					// we get here when catalog item in home screen is to be left
					moveMatchingItem ( originalList , servicename , newlist , newlistnames );
				}
				else
				{
					removeServiceByPrefix ( layoutItem );
				}
			}

			// Example: stored [A,B], packaged [A,C], removal [B] gives [A from packaged, C]. The
			// stored A, both skipped A copies and B go through removeServiceByPrefix.
			mergeItems ( homescreencontentlist , newlist , newlistnames , removeServiceList );
			mergeItems ( originalList , newlist , newlistnames , removeServiceList );

			addToEntry ( homescreenid , homescreenidval , newlist );
		}
	}

	/**
	 * Items whose name is not yet present and not on the removal list are appended with their
	 * names; every other item goes to removeServiceByPrefix.
	 */
	private void mergeItems ( DataList listA , DataList listB , DataList listBNames ,
					DataList removeServiceList )
	{
		// merge the lists (a into b)

		if ( listA == null )
		{
			return;
		}

		for ( int d = 0 ; d < listA.size () ; d++ )
		{
			DataList nextItem = listA.getList ( d );
			String namemaybe = (String) nextItem.elementAt ( 0 );
			boolean removeIt = removeServiceList.contains ( namemaybe );
			boolean alreadyInList = listBNames.contains ( nextItem.elementAt ( 0 ) );

			if ( !alreadyInList && !removeIt )
			{
				listB.addElement ( nextItem );
				listBNames.addElement ( nextItem.elementAt ( 0 ) );
			}
			else
			{
				removeServiceByPrefix ( nextItem );
			}

		}
	}

	/**
	 * Appends the first item named servicename and its name, then deletes that item's prefixed
	 * data; fromlist is left unchanged.
	 */
	private void moveMatchingItem ( DataList fromlist , String servicename , DataList tolist ,
					DataList tolistnames )
	{
		if ( fromlist == null )
		{
			return;
		}

		for ( int d = 0 ; d < fromlist.size () ; d++ )
		{
			DataList listitem = fromlist.getList ( d );
			String serviceinavdata = (String) listitem.elementAt ( 0 );

			if ( serviceinavdata.equals ( servicename ) )
			{
				tolist.addElement ( listitem );
				tolistnames.addElement ( serviceinavdata );
				removeServiceByPrefix ( listitem );
				return;
			}
		}
	}

	private void removeServiceByPrefix ( DataList listitem )
	{
		// Element 3 of a layout item is a table whose serviceprefix entry, when present, names the
		// screens and stores to delete.
		Hashtable hasht = (Hashtable) listitem.elementAt ( 3 );
		String serviceprefix = (String) hasht.get ( "serviceprefix" );

		if ( serviceprefix != null )
		{
			removeScreensWithPrefix ( serviceprefix );
			removeRecordStoresWithPrefix ( serviceprefix );
		}
	}

	/**
	 * Writes record 0 as [version, trimmed catalogPrefix or ""]; removeCatalogItems treats "" as
	 * no saved prefix.
	 */
	public static void saveUpgradeRecord ()
	{
		DataList tosave = new DataList ();

		String newversion = AppConfig.getProperty ( "MIDlet-Version" ).trim ();
		tosave.addElement ( newversion );

		String prefix = AppConfig.getProperty ( "catalogPrefix" );

		if ( prefix != null )
		{
			prefix = prefix.trim ();
			tosave.addElement ( prefix );
		}
		else
		{
			tosave.addElement ( "" );
		}

		RecordStoreManager.replaceRecords ( "app_upgrade_record_store" , 0 , tosave );
	}

	public void onUpgradeComplete ()
	{
	}

	/**
	 * Deletes exact-name matches from the removal list; keepList is not consulted here.
	 */
	public void removeListedFiles ()
	{
		DataList listfilelist = readListFile ( "/listoffilestoberemoved.txt" );

		DataList screenList = RecordStoreManager.listRecordValues ( "screen" , 0 );

		for ( int d = 0 ; d < screenList.size () ; d++ )
		{
			DataList nextItem = (DataList) screenList.elementAt ( d );
			String itemname = (String) nextItem.elementAt ( 0 );
			boolean operateItem = listfilelist.contains ( itemname );

			if ( operateItem )
			{
				RecordStoreManager.deleteRecord ( "screen" , AppConfig
								.hashKey ( itemname ) );
			}
		}

		String[] recordstores = RecordStore.listRecordStores ();

		for ( int d = 0 ; d < recordstores.length ; d++ )
		{
			String itemname = recordstores[d];
			boolean operateItem = listfilelist.contains ( itemname );

			if ( operateItem )
			{
				RecordStoreManager.deleteStore ( itemname );
			}
		}
	}

}
