// Inferred, no caller shows more than FallbackActionFactory (523): "intimation" is Indian-English banking for a notice to the
// customer, and its neighbours 522/525 build what the user sees and continue with an action id; so it shows the notice in
// "Message" (title "Title", default "Info") in a Dialog whose Ok runs "NextActionId" (default 12, back to the screen).
package unnamed;

import java.util.Hashtable;

public final class PostIntimationHandler implements AttributesListener {

    public final void onAttributes(Hashtable attrs, Hashtable inputs) {
        String nextAction = (String) attrs.get("NextActionId");
        // The Ok command carries these attributes. Without "NextActionId", action 12 follows.
        DataList okCommand = RequestSender.buildCommand(nextAction != null ? Integer.parseInt(nextAction) : 12, attrs);
        // Hashtable holds no nulls, so a present "Title" is always a non-null string.
        String title = attrs.containsKey("Title") ? (String) attrs.get("Title") : "Info";
        new Dialog(title, 1, (String) attrs.get("Message"), okCommand, null, 0).show();
    }
}
