package unnamed;

import java.util.Hashtable;

/**
 * Continues with the configured action once the SFA check passes,
 * otherwise shows the SFA confirmation screen.
 */
public final class SfaCheckAction implements AttributesListener {
    /**
     * When registered, the same params go to the action named by ActionIDAfterSFACheck. Otherwise
     * command 3 opens the confirmation screen with fresh data, and the params are not passed.
     */
    public final void onAttributes(final Hashtable params, Hashtable callback) {
        if (UpgradeFlag.isSfaRegistered()) {
            final int action = Integer.parseInt((String) params.get("ActionIDAfterSFACheck"));
            RequestSender.sendCommand(action, params);
        } else {
            final Hashtable data = new Hashtable();
            data.put("Screen Id", "sfaconfirmation screen");
            RequestSender.sendCommand(3, data);
        }
    }
}
