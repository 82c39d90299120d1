/*
 * Checks form input before a follow-up command is sent: the amount when one is present, otherwise
 * user name, city and age. Invalid input throws ServiceException with a user-facing message. The
 * command named by ActionAfterValidation is therefore sent only when every check passes.
 */
package unnamed;

import java.util.Hashtable;

public final class InputValidationAction implements AttributesListener {
    public final void onAttributes(final Hashtable attributes, final Hashtable tempAttributes) {
        // A label already set in attributes takes priority over the temporary one.
        if (!attributes.containsKey("Label") && tempAttributes.containsKey("Label")) {
            attributes.put("Label", tempAttributes.get("Label"));
        }
        if (tempAttributes.get("amount") != null) {
            validateAmount(attributes, tempAttributes);
        } else {
            validateUserDetails(attributes, tempAttributes);
        }
    }

    private static void validateAmount(final Hashtable params, final Hashtable tempAttributes) {
        final String amount = (String) tempAttributes.get("amount");
        if (!amount.equals("")) {
            // A non-numeric amount makes Integer.valueOf throw NumberFormatException, which is not
            // turned into a ServiceException here.
            if (Integer.valueOf(amount) <= 0) {
                throw new ServiceException("Amount can not be less than INR 1");
            }
        } else if (amount.equals("")) {
            throw new ServiceException("Amount can not be blank");
        }
        if (params.containsKey("ActionAfterValidation")) {
            RequestSender.sendCommand(Integer.parseInt((String) params.get("ActionAfterValidation")), params);
        }
    }

    private static void validateUserDetails(final Hashtable params, final Hashtable tempAttributes) {
        final String userName = (String) tempAttributes.get("User Name");
        final String userCity = (String) tempAttributes.get("User City");
        final String userAge = (String) tempAttributes.get("User Age");
        // Absent fields pass; only fields that are present but empty or whitespace fail.
        if ((userName != null && userName.trim().length() == 0) || (userCity != null && userCity.trim().length() == 0)) {
            throw new ServiceException("Please enter valid input.");
        }
        // Example: age "0" fails with the age message, while "abc" or " 5" throw
        // NumberFormatException and get the generic message. The ServiceException from the inner
        // check is not caught by this handler.
        try {
            if (userAge != null && Integer.valueOf(userAge) <= 0) {
                throw new ServiceException("Age can not be less than 1 year");
            }
        } catch (NumberFormatException e) {
            throw new ServiceException("Please enter valid input.");
        }
        if (params.containsKey("ActionAfterValidation")) {
            RequestSender.sendCommand(Integer.parseInt((String) params.get("ActionAfterValidation")), params);
        }
    }
}
