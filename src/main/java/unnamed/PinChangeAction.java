/*
 * Checks, for action id 106, that a new PIN and its confirmation match, and on a match forwards to
 * a follow-up command.
 */
package unnamed;

import java.util.Hashtable;

public final class PinChangeAction implements AttributesListener {

    private int actionId;

    public PinChangeAction(int actionId) {
        this.actionId=actionId;
    }


    /**
     * Only action id 106 does anything; any other id returns without effect.
     */
    public final void onAttributes(Hashtable attributes, Hashtable inputs) {
        switch(actionId)
        {
            case 106 :
                validatePin(attributes, inputs);
                break;
            default:
                break;

        }

    }

    /**
     * The Pin and Confirm Pin attributes name the input fields, and inputs holds their entered
     * values; a missing field throws code 100. Unequal values throw code 0, with the longer
     * message when CustomValidation is present. Equal values send the NextActionId command with
     * the same attributes, when that key exists.
     */
    private static void validatePin(Hashtable attributes, Hashtable inputs)
    {
        String newPinField = (String)attributes.get("Pin");
        String confirmPinField = (String)attributes.get("Confirm Pin");

        if (!inputs.containsKey(newPinField))
        {
            throw new ServiceException(100L, (new StringBuffer()).append("There is no field with name ").append(newPinField).toString());
        }

        if (!inputs.containsKey(confirmPinField))
        {
            throw new ServiceException(100L, (new StringBuffer()).append("There is no field with name ").append(confirmPinField).toString());
        }

        if(!((String)inputs.get(newPinField)).equals(inputs.get(confirmPinField)))
        {
            if (attributes.containsKey("CustomValidation"))
            {
                throw new ServiceException(0L, "Your entered new login PIN and Re-Entry PIN does not match.");
            }
            else
            {
                throw new ServiceException(0L, "PIN Verification Failed");
            }
        }

        else if (attributes.containsKey("NextActionId")) {
            int actionId = Integer.parseInt((String) attributes.get("NextActionId"));
            RequestSender.sendCommand(actionId, attributes);
        }
    }

}
