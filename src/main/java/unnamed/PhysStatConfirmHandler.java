/*
 * Rewrites the stored "phystatconfirm" leaf record so its confirmation message names the account
 * from the session's source instrument, then sends command 3 with txData. The record's slot 3
 * holds TLV bytes. These are decoded, element 2 of the first screen's first list is replaced by
 * the message, and the result is re-encoded. The record is then deleted and written back under the
 * same hashed key.
 */
package unnamed;

import java.util.Hashtable;

public final class PhysStatConfirmHandler implements AttributesListener
{

	public PhysStatConfirmHandler ( int mode )
	{
	}

	public final void onAttributes ( Hashtable txData , Hashtable extraData )
	{
		DataList data = RecordStoreManager.loadRecord ( "leaf" , AppConfig
						.hashKey ( "phystatconfirm" ) );

		byte[] bytes = (byte[]) data.getList ( 3 ).elementAt ( 0 );

		DataList screendata = TlvCodec.decodeDataList ( bytes );

		DataList screen = screendata.getList ( 0 );

		SessionData sessionData = SessionData.getInstance ();
		DataList profile = sessionData.fromInstrument ();

		//add account info to message
		DataList values = screen.getList ( 0 );

		String message = "Please confirm request for Physical Statement for account number ";
		message = message + profile.elementAt ( 3 ) + ".";

		values.setElementAt ( message , 2 );

		screendata.setElementAt ( screen , 0 );

		bytes = TlvCodec.encode ( screendata );

		data.getList ( 3 ).setElementAt ( bytes , 0 );

		RecordStoreManager.deleteRecord ( "leaf" , AppConfig.hashKey ( "phystatconfirm" ) );
		RecordStoreManager.replaceRecords ( "leaf" , AppConfig.hashKey ( "phystatconfirm" ) , data );

		RequestSender.sendCommand ( 3 , txData );
	}
}
