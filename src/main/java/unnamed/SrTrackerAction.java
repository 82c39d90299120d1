/*
 * Handles one service-request tracker step and always ends by sending command 101 with the
 * execution context. With a non-empty request number it sets up a server fetch of the tracker list
 * under service id 137, with the request number and account type as inputs and action 200 next.
 * Without one it maps the account type to a screen title and content id for the matching account
 * list.
 */
package unnamed;

import java.util.Hashtable;

public final class SrTrackerAction implements AttributesListener {

    public final void onAttributes(Hashtable executionContext,
        Hashtable actionAttributes) {
        if (actionAttributes.containsKey("request no") &&
            actionAttributes.get("request no").toString().length() > 0) {
            executionContext.put("CheckForPending", "");
            executionContext.put("Screen Id", "Service Request Tracker list");
            executionContext.put("SetTxServiceName", "Service Request Tracker");
            executionContext.put("Content Type", "srtrackerlist");
            executionContext.put("Content Id", "srtrackerlist");
            executionContext.put("Service Id", "137");
            executionContext.put("IncludeInputs", "request no, account type");
            executionContext.put("Label", "Fetching Information...");
            executionContext.put("Server Action Name",
                "mobilebanking.device.srtracker");
            executionContext.put("NextActionId", "200");
            executionContext.put("CheckForLogin", "Clubbed");
            RequestSender.sendCommand(101, executionContext);
        } else {
            // The four known account types map to bank, credit, demat and loan content; any other
            // value leaves the context unchanged, yet the command is still sent.
            if (actionAttributes.get("account type").equals("Bank Account")) {
                executionContext.put("Screen Title", "Bank Accounts");
                executionContext.put("Content Id", "bank");
            } else if (actionAttributes.get("account type").equals(
                    "Credit Card")) {
                executionContext.put("Screen Title", "Credit Cards");
                executionContext.put("Content Id", "credit");
            } else if (actionAttributes.get("account type").equals(
                    "Demat Account")) {
                executionContext.put("Screen Title", "Demat Accounts");
                executionContext.put("Content Id", "demat");
            } else if (actionAttributes.get("account type").equals(
                    "Loan Account")) {
                executionContext.put("Screen Title", "Loan Accounts");
                executionContext.put("Content Id", "loan");
            }
            RequestSender.sendCommand(101, executionContext);
        }
    }
}
