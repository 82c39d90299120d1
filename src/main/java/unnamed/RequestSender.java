/*
 * Builds command lists of four slots and dispatches them. dispatchRequest takes the handler id
 * from slot 1 and hands the ActionFactory handler the attribute table in slot 2, plus the state
 * collected from the current screen. Any failure becomes a dialog. A slot-3 short of 1 makes the
 * request depend on every widget of the current screen being ready.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Builds and dispatches action requests, handling screen transitions.
 */
public final class RequestSender {

    public static void dispatchRequest(DataList request) {
        if (request == null) {
            return;
        }

        Dialog dialog;

        try {
            Screen current = ScreenManager.currentScreen();
            Hashtable state = null;

            if (current != null) {
                // A request flagged 1 in slot 3 is dropped, not queued, while the current screen
                // still has widgets that are not ready.
                if (request.getObject(3) != null && request.getShort(3) == 1 && !current.allWidgetsReady()) {
                    return;
                }
                state = ScreenManager.instance.collectState();
            }

            AttributesListener handler = ActionFactory.create(request.getInt(1));
            handler.onAttributes(request.getTable(2), state);

        } catch (ServiceException ex) {
            dialog = new Dialog(ex, 1);
            dialog.show();

        } catch (Exception ex) {
            dialog = new Dialog(new ServiceException(ex.getMessage()), 1);
            dialog.show();

        } catch (OutOfMemoryError ex) {
            // If even the memory dialog cannot be built or shown, the original OutOfMemoryError is
            // rethrown rather than the secondary error.
            try {
                dialog = new Dialog("Info", 1,
                        "Insufficient Memory. Please close some applications and try again.",
                        buildCommand(7, null),
                        null, 1);
                dialog.show();
            } catch (Error err) {
                throw ex;
            }
        }
    }

    public static void sendCommand(int actionId, Hashtable attrs) {
        dispatchRequest(buildCommand(actionId, attrs));
    }

    public static DataList buildCommand(int actionId, Hashtable attrs) {
        DataList cmd = new DataList();
        cmd.addElement(new Integer(0));
        cmd.addElement(new Integer(actionId));
        cmd.addElement(attrs);
        // Slot 3 is 0, so dispatchRequest never holds these commands back for unready widgets.
        cmd.addShort((short) 0);
        return cmd;
    }

    /**
     * dispatchRequest reads only slot 1, so action2 picks the handler and action1 only fills slot
     * 0.
     */
    public static DataList buildPairCommand(int action1, int action2, Hashtable attrs) {
        DataList cmd = new DataList();
        cmd.addElement(new Integer(action1));
        cmd.addElement(new Integer(action2));
        cmd.addElement(attrs);
        cmd.addShort((short) 0);
        return cmd;
    }
}
