/*
 * Background task that sends a text SMS to the number and text given in the command, then shows a
 * confirmation dialog and records an ad click when the params carry AD_ID.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends BackgroundTask {

    public final void showResult(Hashtable params, Hashtable record) throws Exception {

        String message = "SMS has been successfully sent.";
        Dialog msgScr = new Dialog("Confirmation", 1, message, 1);
        msgScr.show();

        // record ad click if we have ad's
        Object adId = params.get("AD_ID");
        if (null != adId) {
            AppConfig.recordAd(params, 10);
        }
    }

    public final void execute(Hashtable command, Hashtable form) throws Exception {

        // Registers no task object, but resets TaskRunner's cancel flag and result state and
        // re-enables the progress screen's soft keys.
        TaskRunner.start(null);

        String phoneNumber = (String) command.get("SMS_NUMBER");
        String textMessage = (String) command.get("SMS_TEXT");

        deliverSms(phoneNumber, textMessage);
    }

    public final int getAction() {
        return 0;
    }

    private static void deliverSms(String phoneNumber, String textMessage) {

        MessageConnection conn = null;

        // sms address must contain address identifier prefix
        String targetAddress = "sms://" + phoneNumber;

        try {
            // create the message connection and text message
            conn = (MessageConnection) Connector.open(targetAddress);
            TextMessage msg = (TextMessage) conn.newMessage("text");

            // set the target address and write message
            msg.setAddress(targetAddress);
            msg.setPayloadText(textMessage);

            // send the message
            conn.send(msg);

        } catch (IOException ioe) {
            // Failures map to codes: 152 for I/O errors, 153 for a SecurityException such as a
            // denied permission, 151 for anything else; all carry the same text.
            throw new ServiceException(152L, "Unable to send SMS. ");
        } catch (SecurityException se) {
            throw new ServiceException(153L, "Unable to send SMS. ");
        } // catch any other exception
        catch (Exception ex) {
            throw new ServiceException(151L, "Unable to send SMS. ");
        } finally {
            if (conn != null) {
                //close the connection
                try {
                    // The connection is closed on every path, and a failure to close is ignored so
                    // it cannot replace the send result.
                    conn.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
