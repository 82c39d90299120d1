// Stand-in for the bank's SMS gateway: the bank's short code on the SMS network stand-in (stubs.sms.SmsNetwork).
// It reads the request frames the app's SmsChannel sends as text SMS, runs them through the same bank
// (BankServer.bank()) as the HTTP requests, and answers with binary SMS to the app's listen port.
package stubs.bank;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import stubs.sms.SmsNetwork;
import unnamed.DataList;
import unnamed.TlvCodec;

/**
 * Request: text SMS "1--x" + base64 part + " " + correlation id + " " + parts + " " + part index (0-based);
 * the parts joined and decoded are a 14-byte header ([5] service code, [6] SequenceNo, [11] correlation id)
 * and the body. The SMS carries no user id and no key mode: the sender's number names the customer, and
 * the body shows its key (the last session key issued to that customer, else the customer's token key;
 * registration 524 is RSA).
 * Reply: binary SMS [parts, part index (1-based), correlation id] + slice of a frame with version
 * (little-endian int at 1) and status (at 7); version 1 puts the new session key, AES under the request's
 * key, at 14..45; the body follows (AES under the request's key, or the error text when status is not 0).
 */
public final class BankSms implements SmsNetwork.Gateway {

    /** The bank's short code (the app's default, CommsPreferenceHandler). */
    public static final String SHORT_CODE = "55500000";
    /** The app's listen port the bank answers to (the app's default). */
    public static int replyPort = 5001;
    private static final int SLICE = 130;
    /** Service ids the app sends; the one-byte service code of the header is ambiguous without them. */
    private static final int[] SERVICES = {1, 2, 3, 4, 5, 6, 10, 111, 119, 137, 524, 1001, 1023};

    private final Map<String, String[]> parts = new HashMap<String, String[]>();
    private final Map<Customer, byte[]> sessionKeys = new HashMap<Customer, byte[]>();

    /** Serves the bank's short code on the SMS network. */
    public static void attach() {
        SmsNetwork.setGateway(SHORT_CODE, new BankSms());
    }

    public void receive(String from, SmsNetwork.Sms sms) {
        if (sms.text == null || !sms.text.startsWith("1--x")) {
            return;
        }
        String[] f = sms.text.substring(4).split(" ");
        int corr = Integer.parseInt(f[1]);
        int count = Integer.parseInt(f[2]);
        String key = from + " " + corr;
        String[] got = parts.get(key);
        if (got == null || got.length != count) {
            got = new String[count];
            parts.put(key, got);
        }
        got[Integer.parseInt(f[3])] = f[0];
        for (String p : got) {
            if (p == null) {
                return;
            }
        }
        parts.remove(key);
        byte[] reply = answer(from, Base64.getDecoder().decode(String.join("", got)));
        int n = (reply.length + SLICE - 1) / SLICE;
        for (int i = 0; i < n; i++) {
            int start = i * SLICE;
            byte[] chunk = new byte[3 + Math.min(SLICE, reply.length - start)];
            chunk[0] = (byte) n;
            chunk[1] = (byte) (i + 1);
            chunk[2] = (byte) corr;
            System.arraycopy(reply, start, chunk, 3, chunk.length - 3);
            SmsNetwork.deliver(SHORT_CODE, from, replyPort, chunk);
        }
    }

    private byte[] answer(String from, byte[] frame) {
        Bank bank = BankServer.bank();
        Bank.Request req = new Bank.Request();
        req.action = "sms";
        req.serviceId = serviceId(frame[5] & 0xff);
        req.seq = frame[6];
        byte[] body = Arrays.copyOfRange(frame, 14, frame.length);
        synchronized (bank) {
            Customer c = null;
            for (Customer each : bank.customers) {
                if (from.endsWith(each.mobile)) {
                    c = each;
                }
            }
            req.userId = c == null ? 0 : c.userId;
            byte[] last = c == null ? null : sessionKeys.get(c);
            req.keyMode = req.serviceId == 524 ? 3 : last != null && opens(body, last) ? 2 : 1;
            try {
                DataList result = bank.handle(req, body);
                if (req.newSessionKey != null) {
                    sessionKeys.put(req.user, req.newSessionKey);
                }
                byte[] plain = TlvCodec.encode(result);
                return frame(0, req.newSessionKey == null ? null : BankServer.aes(true, req.newSessionKey, req.key),
                        BankServer.aes(true, plain, req.key));
            } catch (Bank.BankError e) {
                bank.log.add(req + " -> " + e.code);
                return frame(e.code, null, e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean opens(byte[] body, byte[] key) {
        try {
            TlvCodec.decode(BankServer.aes(false, body, key));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The service id of a header's service code (id-24 for 101..999, id-970 above 1000, else id+69, in a byte). */
    static int serviceId(int code) {
        for (int id : SERVICES) {
            int c = id >= 101 && id < 1000 ? id - 24 : id > 1000 ? id - 970 : id + 69;
            if ((c & 0xff) == code) {
                return id;
            }
        }
        return code < 69 ? code + 970 : code <= 169 ? code - 69 : code + 24;
    }

    private static byte[] frame(long status, byte[] sessionKey, byte[] body) {
        int head = sessionKey == null ? 14 : 46;
        byte[] f = new byte[head + body.length];
        if (sessionKey != null) {
            f[1] = 1;
            System.arraycopy(sessionKey, 0, f, 14, 32);
        }
        for (int i = 0; i < 4; i++) {
            f[7 + i] = (byte) (status >> (8 * i));
        }
        System.arraycopy(body, 0, f, head, body.length);
        return f;
    }
}
