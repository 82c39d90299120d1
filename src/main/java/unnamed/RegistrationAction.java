/*
 * Registers the user over HTTP with useRSA set to "true". When a mobile number is supplied it is
 * sent along with the identification code; otherwise the code is sent with an empty string. The
 * returned alias is stored in the attributes. showResult then forwards a copy of the attributes to
 * the next action named by the PostRegParams entries.
 */
package unnamed;

import java.util.Hashtable;

public final class RegistrationAction extends BackgroundTask {

    public final void showResult(final Hashtable attributes, Hashtable state) throws Exception {
        final Hashtable postRegAttrs = new Hashtable();
        AppConfig.copyMap(attributes, postRegAttrs);
        // The post-registration server action and service ID replace the generic keys in the copy,
        // and the original attributes stay untouched.
        postRegAttrs.put("Server Action Name", attributes.get("PostRegParamsServerActionName"));
        postRegAttrs.put("Service Id", attributes.get("PostRegParamsServiceID"));
        // PostRegParamsNextActionID must hold a decimal integer; a missing or non-numeric value
        // makes parseInt throw, and the exception propagates from showResult.
        final int nextAction = Integer.parseInt((String) postRegAttrs.get("PostRegParamsNextActionID"));
        RequestSender.sendCommand(nextAction, postRegAttrs);
    }

    public final void execute(final Hashtable attributes, Hashtable state) throws Exception {
        final Hashtable registrationAttrs = new Hashtable();
        AppConfig.copyMap(attributes, registrationAttrs);
        String identificationCode = (String) attributes.get("IdentificationCode");
        registrationAttrs.put("Comms Scheme", "HTTP");
        registrationAttrs.put("useRSA", "true");

        final DataList params = new DataList();
        // tataMobileNo is checked before relianceMobileNo, so if both are present only the first
        // is sent.
        if (attributes.containsKey("tataMobileNo")) {
            params.addElement(attributes.get("tataMobileNo"));
            params.addElement(identificationCode);
        } else if (attributes.containsKey("relianceMobileNo")) {
            params.addElement(attributes.get("relianceMobileNo"));
            params.addElement(identificationCode);
        } else {
            params.addElement(identificationCode);
            params.addElement("");
        }

        // Blocks until the registration task returns, then takes item 0 of its result as the user
        // alias.
        DataList result = TaskRunner.runAndWait(registrationAttrs, params);

        // Written into the caller's map, not the copy, so later steps that share that map can see
        // them.
        attributes.put("OTAC", identificationCode);
        attributes.put("USER_ALIAS", result.getString(0));
    }

    public final int getAction() {
        return 524;
    }
}
