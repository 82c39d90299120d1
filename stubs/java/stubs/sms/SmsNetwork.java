// Stand-in for the phone's SMS network (the operator's message centre), which MicroEmulator does not have:
// it carries the SMS the app sends through sms:// connections (org.microemu.cldc.sms.Connection) to the
// gateway serving the short code they are addressed to (the bank's), keeps SMS to any other number in a
// list, and brings the SMS sent to the phone to the app's listening port, one after another.
package stubs.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsNetwork {

    /** What serves a short code: it gets each SMS sent to it and answers with {@link SmsNetwork#deliver}. */
    public interface Gateway {
        void receive(String from, Sms sms);
    }

    /** One SMS as the network carried it. */
    public static final class Sms {
        public final String from;
        public final String to;
        /** Port it was addressed to, or -1. */
        public final int port;
        /** Text of a text SMS, else null. */
        public final String text;
        /** Payload of a binary SMS, else null. */
        public final byte[] data;

        Sms(String from, String to, int port, String text, byte[] data) {
            this.from = from;
            this.to = to;
            this.port = port;
            this.text = text;
            this.data = data;
        }

        public String toString() {
            return from + " -> " + to + (port < 0 ? "" : ":" + port) + ": "
                    + (text != null ? text : data.length + " bytes");
        }
    }

    /** The phone's own number, the sender of every SMS the app sends. */
    public static String phoneNumber = "+919800000001";

    /** Time the network takes to carry one SMS. */
    public static long latencyMs = 50;

    private static final Map<String, Gateway> gateways = new HashMap<String, Gateway>();
    private static final List<Sms> others = new ArrayList<Sms>();
    private static final Map<Integer, Inbox> inboxes = new HashMap<Integer, Inbox>();
    private static final LinkedList<Runnable> queue = new LinkedList<Runnable>();
    private static Thread centre;

    private SmsNetwork() {
    }

    /** Lets the gateway serve SMS to this short code (null stops it). */
    public static synchronized void setGateway(String shortCode, Gateway gateway) {
        if (gateway == null) {
            gateways.remove(shortCode);
        } else {
            gateways.put(shortCode, gateway);
        }
    }

    /** The SMS sent so far to numbers no gateway serves, oldest first. */
    public static synchronized List<Sms> sent() {
        return new ArrayList<Sms>(others);
    }

    /** Forgets the SMS kept and those waiting at the phone's ports (gateways stay). */
    public static synchronized void clear() {
        others.clear();
        inboxes.clear();
        queue.clear();
    }

    /** A binary SMS from a gateway to a phone's port; it arrives after the ones sent before it. */
    public static void deliver(String from, String to, int port, byte[] data) {
        final Sms sms = new Sms(from, to, port, null, data);
        carry(new Runnable() {
            public void run() {
                inbox(sms.port).arrive(sms);
            }
        });
    }

    /** An SMS the app sends through a client connection. */
    public static void send(Message message) {
        String[] address = parse(message.getAddress());
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
        byte[] data = message instanceof BinaryMessage ? ((BinaryMessage) message).getPayloadData() : null;
        final Sms sms = new Sms(phoneNumber, address[0], address[1] == null ? -1 : Integer.parseInt(address[1]), text, data);
        final Gateway gateway;
        synchronized (SmsNetwork.class) {
            gateway = gateways.get(sms.to);
            if (gateway == null) {
                others.add(sms);
                System.out.println("SMS network: " + sms);
                return;
            }
        }
        carry(new Runnable() {
            public void run() {
                gateway.receive(sms.from, sms);
            }
        });
    }

    /** Splits "sms://number:port" into number ("" for a server connection) and port (or null). */
    public static String[] parse(String url) {
        String rest = url.startsWith("sms://") ? url.substring(6) : url;
        int colon = rest.indexOf(':');
        return colon < 0 ? new String[] {rest, null} : new String[] {rest.substring(0, colon), rest.substring(colon + 1)};
    }

    public static synchronized Inbox inbox(int port) {
        Inbox inbox = inboxes.get(Integer.valueOf(port));
        if (inbox == null) {
            inbox = new Inbox();
            inboxes.put(Integer.valueOf(port), inbox);
        }
        return inbox;
    }

    /** The message centre: one SMS at a time, in order, each after the network's latency. */
    private static synchronized void carry(Runnable hop) {
        queue.addLast(hop);
        SmsNetwork.class.notifyAll();
        if (centre == null) {
            centre = new Thread("SMS network") {
                public void run() {
                    while (true) {
                        Runnable next;
                        synchronized (SmsNetwork.class) {
                            while (queue.isEmpty()) {
                                try {
                                    SmsNetwork.class.wait();
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            next = queue.removeFirst();
                        }
                        try {
                            Thread.sleep(latencyMs);
                            next.run();
                        } catch (InterruptedException e) {
                            return;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            centre.setDaemon(true);
            centre.start();
        }
    }

    /** A port of the phone: SMS wait here until the app receives them; its listener is told of each. */
    public static final class Inbox {
        private final LinkedList<Message> messages = new LinkedList<Message>();
        private MessageListener listener;
        private MessageConnection connection;

        public synchronized void listen(MessageConnection con, MessageListener l) {
            connection = con;
            listener = l;
            if (l != null && !messages.isEmpty()) {
                l.notifyIncomingMessage(con);
            }
        }

        /** Puts the SMS here, tells the listener, and waits (a while) until the app has taken it. */
        void arrive(Sms sms) {
            Message m = sms.text != null ? (Message) new TextSms(sms.from) : new BinarySms(sms.from);
            if (sms.text != null) {
                ((TextSms) m).setPayloadText(sms.text);
            } else {
                ((BinarySms) m).setPayloadData(sms.data);
            }
            synchronized (this) {
                messages.addLast(m);
                notifyAll();
                if (listener != null) {
                    listener.notifyIncomingMessage(connection);
                }
                long end = System.currentTimeMillis() + 5000;
                while (messages.contains(m) && listener != null && System.currentTimeMillis() < end) {
                    try {
                        wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** The oldest SMS here, waiting for one; null once the connection is closed. */
        public synchronized Message take(Endpoint con) throws InterruptedException {
            while (messages.isEmpty() && con.isOpen()) {
                wait(100);
            }
            if (messages.isEmpty()) {
                return null;
            }
            Message m = messages.removeFirst();
            notifyAll();
            return m;
        }

        public synchronized void close(MessageConnection con) {
            if (connection == con) {
                connection = null;
                listener = null;
            }
            notifyAll();
        }
    }

    /** A connection at a port, as its inbox sees it. */
    public interface Endpoint {
        boolean isOpen();
    }
}
