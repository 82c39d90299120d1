/*
 * Sends the command whose id arrives as a decimal string under "nextServiceActionId", or command 3
 * when that key is absent, and forwards the response attributes.
 */
package unnamed;

import java.util.Hashtable;

public final class NextActionHandler implements AttributesListener {
    public final void onAttributes(Hashtable responseAttrs, Hashtable stateAttrs) {
        String nextActionId = (String) responseAttrs.get("nextServiceActionId");

        if (nextActionId != null) {
            int actionId = Integer.parseInt(nextActionId);
            RequestSender.sendCommand(actionId, responseAttrs);
        } else {
            RequestSender.sendCommand(3, responseAttrs);
        }
    }
}
