// Stand-in for a text SMS of the phone's messaging API (javax.wireless.messaging.TextMessage), as carried by SmsNetwork.
package stubs.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public final class TextSms implements TextMessage {
    private String address;
    private String text;
    private final Date timestamp = new Date();

    public TextSms(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
