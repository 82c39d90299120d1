// Stand-in for the phone's sms:// connection (WMA, JSR 120), which MicroEmulator lacks: microemu-jsr-120's class of
// this name opens nothing. MicroEmulator's ConnectorImpl loads org.microemu.cldc.<scheme>.Connection by name, so this
// class, first on the class path, is what Connector.open("sms://...") returns. It carries the app's SMS over the
// in-JVM stubs.sms.SmsNetwork: "sms://number[:port]" sends, "sms://:port" receives at the phone's port.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

import stubs.sms.BinarySms;
import stubs.sms.SmsNetwork;
import stubs.sms.TextSms;

public class Connection implements MessageConnection, ClosedConnection, SmsNetwork.Endpoint {
    private String url;
    /** The phone's port this connection receives at, or null for a sending connection. */
    private SmsNetwork.Inbox inbox;
    private boolean open;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String[] address = SmsNetwork.parse(name);
        url = name;
        if (address[0].length() == 0) {
            inbox = SmsNetwork.inbox(Integer.parseInt(address[1]));
        }
        open = true;
        return this;
    }

    public boolean isOpen() {
        return open;
    }

    public Message newMessage(String type) {
        return newMessage(type, inbox == null ? url : null);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new TextSms(address);
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new BinarySms(address);
        }
        throw new IllegalArgumentException(type);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (inbox == null) {
            throw new IOException("not a receiving connection: " + url);
        }
        try {
            Message m = inbox.take(this);
            if (m == null) {
                throw new InterruptedIOException("connection closed");
            }
            return m;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        if (!open) {
            throw new IOException("connection closed");
        }
        SmsNetwork.send(message);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if (inbox == null) {
            throw new IOException("not a receiving connection: " + url);
        }
        inbox.listen(this, listener);
    }

    public void close() throws IOException {
        open = false;
        if (inbox != null) {
            inbox.close(this);
        }
    }
}
