// Inferred, no caller shows more than FallbackActionFactory (204): "item list" is the list widget whose selected item's
// attributes reach the inputs (ItemListPanel.getState); like its neighbours 203/206 it then runs "ActionAfterValidation"
// (default 3), so a soft key on a list screen opens or uses the chosen item as selecting it directly would.
package unnamed;

import java.util.Hashtable;

public final class ItemListHandler implements AttributesListener {

    public final void onAttributes(Hashtable attrs, Hashtable inputs) {
        // inputs are copied after attrs, so an input overrides an attribute with the same key.
        Hashtable next = new Hashtable();
        AppConfig.copyMap(attrs, next);
        AppConfig.copyMap(inputs, next);

        String nextAction = (String) attrs.get("ActionAfterValidation");
        // Without "ActionAfterValidation", action 3 follows.
        RequestSender.sendCommand(nextAction != null ? Integer.parseInt(nextAction) : 3, next);
    }
}
