package unnamed;

import java.util.Hashtable;

/**
 * <pre>
 * Creates a new session for payment operations and populates application layer with required
 * data.
 * </pre>
 */
public final class CardScreenAction implements AttributesListener 
{
	/**
	 * Static, so each call replaces the session held from the previous call.
	 */
	private static ServiceSession session;	
	
	public final void onAttributes(Hashtable from, Hashtable to) 
	{	
		session = ServiceSession.begin(from, to);
		
		session.sessionData = SessionData.getInstance();
		
		DataList dl = new DataList();
		DataList items = new DataList();
		DataList item =  new DataList();
		
		//item part of a list
		DataList cols = new DataList();
		
		DataList col1 = new DataList();
		col1.addElement(null);
		
		DataList col2 = new DataList();
		col2.addElement(null);
		
		DataList col3 = new DataList();
		col3.addElement(null);
		
		cols.addElement(col1);
		cols.addElement(col2);
		cols.addElement(col3);
		
		item.addElement(cols);
		item.addElement(null);
		
		items.addElement(item);
		
		// The screen data is [null, null, 2, items]. It has one item whose three columns each hold
		// a single null and whose second element is null.
		dl.addElement(null);
		dl.addElement(null);
		dl.addInt(2);
		dl.addElement(items);
		
		// Any card type other than "debit" opens the top-up confirmation screen. A missing Card
		// Type throws here.
		if(from.get("Card Type").toString().equals("debit"))
		{
			//Display initial screen
			ScreenManager.instance.openScreen("iserv-sfa screen",dl);
		}
		else
		{
			ScreenManager.instance.openScreen("iserv-topup confirmation scren",dl);
		}	
	}
}
