// Stand-in for a binary SMS of the phone's messaging API (javax.wireless.messaging.BinaryMessage), as carried by SmsNetwork.
package stubs.sms;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

public final class BinarySms implements BinaryMessage {
    private String address;
    private byte[] data;
    private final Date timestamp = new Date();

    public BinarySms(String address) {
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

    public byte[] getPayloadData() {
        return data;
    }

    public void setPayloadData(byte[] data) {
        this.data = data;
    }
}
