/*
 * Answers a bill-pay account request by loading the instrument named by instrumentID and reading
 * its permission bit from table 13, or from table 16 if that read throws. It then fills txData
 * with the fields for an account-selection list screen and sends it as command 101. A bit of "100"
 * lists bank accounts and "110" lists bank and credit accounts. Any other value leaves the content
 * id and screen title unset.
 */
package unnamed;

import java.util.Hashtable;

public final class BillPayAccountListHandler implements AttributesListener
{

	public final void onAttributes ( Hashtable txData , Hashtable extraData )
	{
		ServiceSession session = ServiceSession.begin ( txData , extraData );
		session.sessionData = SessionData.getInstance ();

		String instrumentId = (String) txData.get ( "instrumentID" );

		DataList data = InstrumentStore.loadInstrument ( instrumentId );
		Hashtable permission = null;

		try
		{
			permission = data.getTable ( 13 );
		}
		catch ( Exception e )
		{
			permission = data.getTable ( 16 );
		}

		String permissionBit = (String) permission.get ( "Permisson_Bit" );

		txData.put ( "Content Type" , "instrument list" );
		txData.put ( "List Title" , "Select Account" );
		txData.put ( "Screen Id" , "billpay account list screen" );
		txData.put ( "ItemParam_UseForTx" , "" );
		txData.put ( "ItemParam_SetTxFromInstrument" , "" );

		if ( permissionBit.equals ( "100" ) )
		{

			txData.put ( "Content Id" , "bank" );
			txData.put ( "Screen Title" , "Bank Accounts" );
		}
		else if ( permissionBit.equals ( "110" ) )
		{
			txData.put ( "Content Id" , "bank,credit" );
			txData.put ( "Screen Title" , "Bank And Credit Accounts" );
		}

		RequestSender.sendCommand ( 101 , txData );
	}

}
