/*
 * Copies the screen id, content type and content id held under HomeScreenHandler's home-screen
 * keys into a fresh table flagged UseTxHomeScreen, and sends that table as command 101.
 */
package unnamed;

import java.util.Hashtable;

public final class HomeScreenTxHandler implements AttributesListener
{

	public final void onAttributes ( Hashtable txData , Hashtable extraData )
	{
		Hashtable data = new Hashtable ();

		data.put ( "UseTxHomeScreen" , "" );

		data.put ( "Screen Id" , txData
						.get ( HomeScreenHandler.homeScreenIdKey ) );
		data.put ( "Content Type" , txData
						.get ( HomeScreenHandler.homeScreenContentTypeKey ) );
		data.put ( "Content Id" , txData
						.get ( HomeScreenHandler.homeScreenContentIdKey ) );

		RequestSender.sendCommand ( 101 , data );
	}
}
