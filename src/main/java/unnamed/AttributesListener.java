/*
 * Callback that receives two attribute Hashtables in a single call.
 */
package unnamed;

import java.util.Hashtable;

public abstract interface AttributesListener {
	
	public abstract void onAttributes(Hashtable xmlAttributes, Hashtable appAttributes);
}
