package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * GPRS transport: every server request as one HTTP POST to
 * scheme + AppConfig.deviceBaseUrl + "Server Action Name".
 *
 * Envelope (both directions are one TlvCodec document, Content-Type application/octet-stream):
 *
 * request  [0] String  Service Id (null for content fetches)
 *          [1] Integer SequenceNo (1 when absent)
 *          [2] Long    AppConfig.userId (0 before activation)
 *          [3] Integer key mode: 0 plain, 1 CryptoUtil.sessionToken[0..16], 2 session key, 3 RSA
 *          [4] byte[]  TlvCodec(params), encrypted as the key mode says; with RSA the random
 *                      16-byte reply key is appended to params before encoding
 *          [5] DataList ProfileUploader.collectPending() piggyback, or null
 *
 * response [0] Integer status (0 ok; otherwise [2] is the UTF-8 message text)
 *          [1] byte[]  new session key, AES under the request's key, or null
 *          [2] byte[]  TlvCodec(result), AES under the request's key (plain for key mode 0)
 *          [3] DataList piggyback reply for ProfileUploader.handleResponse, or null
 */
public final class HttpTransport extends Transport {

    private Connection connection;
    private InputStream in;
    private OutputStream out;
    private byte[] sessionKey;
    private boolean useRsa, bypassSecurity;

    public final DataList doExecute(Hashtable actionMap, DataList params) {
        try {
            // Only the presence of the key counts; its value is ignored.
            useRsa = actionMap.containsKey("useRSA");
            bypassSecurity = actionMap.containsKey("bypassSecurity");
            // Reset for each request because the transport object is reused; key is later used to
            // decrypt this request's reply.
            sessionKey = null;
            AppConfig.checkAbort();

            String scheme = (String) actionMap.get("Comms Scheme");
            if (scheme == null)
                scheme = AppConfig.macHeaderKey;
            String action = (String) actionMap.get("Server Action Name");
            String sequence = (String) actionMap.get("SequenceNo");

            DataList body = params;
            // With RSA, the 16-byte reply key travels inside the RSA-encrypted params, so only the
            // bank can read the key used for the reply.
            if (useRsa && !bypassSecurity) {
                sessionKey = CryptoUtil.randomBytes(16);
                body = new DataList(params);
                body.addElement(sessionKey);
            }
            byte[] data = TlvCodec.encode(body);
            byte[] key = null;
            int keyMode = 0;
            if (!bypassSecurity) {
                // Key modes in order of priority: RSA (3), then the bank's session key (2), then
                // the first 16 bytes of the session token (1). Otherwise the mode stays plain (0).
                if (useRsa) {
                    data = CryptoUtil.rsaEncrypt(data);
                    key = sessionKey;
                    keyMode = 3;
                } else if (serverKeyInUse) {
                    key = serverKey;
                    keyMode = 2;
                } else if (CryptoUtil.sessionToken != null) {
                    key = defaultKey();
                    keyMode = 1;
                }
                // In mode 0, key stays null, so decodeResponse does not decrypt the reply either.
                if (keyMode == 1 || keyMode == 2)
                    data = CryptoUtil.aesEncrypt(data, key);
            }

            DataList request = new DataList();
            request.addElement(actionMap.get("Service Id"));
            request.addInt(sequence == null ? 1 : Integer.parseInt(sequence));
            request.addLong(AppConfig.userId);
            request.addInt(keyMode);
            request.addElement(data);
            request.addElement(ProfileUploader.instance.collectPending());

            byte[] reply;
            if (AppConfig.gprsRecord != null) {
                // The socket path starts at the first '/' of the base URL: "host:8080/app/" gives
                // "/app/".
                String path = AppConfig.deviceBaseUrl.substring(AppConfig.deviceBaseUrl.indexOf("/"));
                reply = postOverSocket(TimedAction.getHost(actionMap), path + action, TlvCodec.encode(request));
            } else {
                // HTTPS is used only when the scheme names it and AppConfig.plainHttp is off.
                String prefix = scheme.indexOf("HTTPS") != -1 && !AppConfig.plainHttp ? "https://" : "http://";
                reply = post(prefix + AppConfig.deviceBaseUrl + action, TlvCodec.encode(request));
            }
            return decodeResponse(TlvCodec.decode(reply), key);
        } catch (ServiceException e) {
            // Only severity 3 is retried; every other ServiceException reaches the caller
            // unchanged.
            if (e.severity == 3)
                return retry(actionMap, params, e);
            throw e;
        } catch (ConnectionNotFoundException e) {
            // Codes: 256 no connection available, 254 I/O failure, 262 connection permission
            // refused by the user.
            throw new ServiceException(256, "GPRS Communication Error", 2);
        } catch (IOException e) {
            throw new ServiceException(254, "GPRS Communication Error", 2);
        } catch (SecurityException e) {
            throw new ServiceException(262, "Please allow the application to make connection. Note: You will have to restart the application to try again.", 1);
        }
    }

    private DataList decodeResponse(DataList reply, byte[] key) {
        int status = reply.getInt(0);
        if (status != 0)
            throw new ServiceException(status, new String(reply.getBytes(2)), severityOf(status));

        if (reply.getBytes(1) != null) {
            try {
                // The new server key is encrypted with this request's key. A failure to decrypt it
                // is reported as a changed authentication key.
                serverKey = CryptoUtil.aesDecrypt(reply.getBytes(1), key);
            } catch (ServiceException e) {
                throw new ServiceException("Your authentication key has been changed. Please contact customer support for assistance.");
            }
        }
        byte[] result = reply.getBytes(2);
        if (key != null) {
            result = CryptoUtil.aesDecrypt(result, key);
            // Once the bank has issued a key and an encrypted reply decrypts, the session token is
            // dropped, and later requests use mode 2.
            if (serverKey != null) {
                clearSessionToken();
                serverKeyInUse = true;
            }
        }
        ProfileUploader.instance.handleResponse(reply.getList(3));
        DataList decoded = TlvCodec.decode(result);
        // An empty result is returned as an empty list, never null.
        return decoded == null ? new DataList() : decoded;
    }

    /**
     * Copies the first 16 bytes of the token; a token shorter than 16 bytes throws here.
     */
    private static byte[] defaultKey() {
        final byte[] key = new byte[16];
        System.arraycopy(CryptoUtil.sessionToken, 0, key, 0, key.length);
        return key;
    }

    /**
     * POSTs body to url and returns the reply body; any HTTP status but 200 is an error.
     */
    public final byte[] post(String url, byte[] body) throws IOException {
        try {
            HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection = c;
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            out = c.openOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 becomes error 255 before the body is read.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new ServiceException(255, "GPRS Communication Error", 2);
            in = c.openInputStream();
            return readAll(in);
        } finally {
            closeQuietly();
            AppConfig.ready = true;
        }
    }

    /**
     * POSTs body over the raw socket AppConfig.gprsRecord (HTTP/1.0 by hand) and returns the reply body.
     */
    public final byte[] postOverSocket(String host, String path, byte[] body) throws IOException {
        try {
            StreamConnection c = (StreamConnection) Connector.open(AppConfig.gprsRecord, Connector.READ_WRITE, true);
            connection = c;
            out = c.openOutputStream();
            out.write(("POST " + path + " HTTP/1.0\r\nHost: " + host + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + body.length + "\r\n\r\n").getBytes());
            out.write(body);
            out.flush();
            in = c.openInputStream();
            byte[] reply = readAll(in);
            int start = 0;
            // Finds the blank line (CR LF CR LF) that ends the response headers.
            while (start + 3 < reply.length && !(reply[start] == '\r' && reply[start + 1] == '\n' && reply[start + 2] == '\r' && reply[start + 3] == '\n'))
                start++;
            // In a status line such as "HTTP/1.0 200 OK", the text from index 8 is " 200".
            if (!new String(reply, 0, start).startsWith(" 200", 8))
                throw new ServiceException(255, "GPRS Communication Error", 2);
            // The body starts after the 4 bytes of the blank line.
            byte[] result = new byte[reply.length - start - 4];
            System.arraycopy(reply, start + 4, result, 0, result.length);
            return result;
        } finally {
            closeQuietly();
            AppConfig.ready = true;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1)
            buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /**
     * Closes the open connection and its streams, aborting a blocked read.
     */
    public final void closeQuietly() {
        // Each close has its own try, so one failure does not leave the others open. The fields
        // are nulled afterwards, so a second call does nothing.
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            if (out != null)
                out.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Exception e) {
            // ignore
        }
        in = null;
        out = null;
        connection = null;
    }

    public final int getType() {
        return 1;
    }

    public final void dropServerKey() {
        serverKeyInUse = false;
        serverKey = null;
    }

    public final boolean usesServerKey() {
        return serverKeyInUse;
    }

    public final void onStop() {
        closeQuietly();
    }
}
