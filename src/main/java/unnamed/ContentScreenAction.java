package unnamed;

import java.util.Hashtable;

/**
 * <pre>
 * Invokes screen loader with content information that it requires to begin 
 * loading the screen.
 * </pre>
 */
public final class ContentScreenAction implements AttributesListener 
{
	public final void onAttributes(Hashtable from, Hashtable to) 
	{
		String contentType   = (String)from.get("Content Type");
		String contentId     = (String)from.get("Content Id");
		
		// Nothing happens unless both Content Id and Content Type are non-empty. Screen Id is
		// passed on as given, even when absent.
		if (AppConfig.isNullOrEmpty(contentId) ||
			AppConfig.isNullOrEmpty(contentType))
		{
			return;
		}
		
		String screenId      = (String)from.get("Screen Id");
		
		ScreenManager.instance.popToScreen(screenId,contentType,contentId);
	}
}
