// Stand-in for the bank's mobile-banking server (mobile.bank.example/tp300/tpdevice/), reached by the app through a JVM HTTP proxy setting.
package stubs.bank;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.DataList;
import unnamed.TlvCodec;

/**
 * Speaks the envelope defined at the top of unnamed.HttpTransport:
 * request [serviceId, seq, userId, keyMode, body, piggyback], reply [status, sessionKey, body, piggyback].
 * Key modes: 0 plain, 1 the user's token key (SHA1(OTAC) / PIN verifier / SHA1(ULC)), 2 session key, 3 RSA.
 * Everything in a reply is AES-CBC under the key the request came with (IV = key).
 * The business rules and state are in {@link Bank}.
 */
public final class BankServer {

    private static HttpServer server;
    private static Bank bank;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Bank server stand-in on 127.0.0.1:" + port);
    }

    /** Starts the stand-in on loopback with fresh state; port 0 takes a free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        bank = new Bank(loadPrivateKey());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BankServer::serve);
        server.start();
        BankSms.attach();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The running stand-in's state. */
    public static Bank bank() {
        return bank;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] reply;
        synchronized (bank) {
            if (bank.dropRequests > 0) {
                bank.dropRequests--;
                exchange.close();
                return;
            }
        }
        try {
            byte[] request = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/GprsTest")) {
                bank.gprsTests++;
                reply = ("OK " + request.length).getBytes(StandardCharsets.UTF_8);
            } else {
                reply = TlvCodec.encode(handle(path.substring(path.lastIndexOf("/tpdevice/") + 10), TlvCodec.decode(request)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = TlvCodec.encode(error(255, "System is unable to process your request. Please try again later."));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static DataList handle(String action, DataList envelope) {
        Bank.Request req = new Bank.Request();
        req.action = action;
        req.serviceId = envelope.getString(0) == null ? 0 : Integer.parseInt(envelope.getString(0));
        req.seq = envelope.getInt(1);
        req.userId = envelope.getLong(2);
        req.keyMode = envelope.getInt(3);
        req.piggyback = envelope.getList(5);
        byte[] body = envelope.getBytes(4);
        try {
            synchronized (bank) {
                DataList result = bank.handle(req, body);
                DataList reply = new DataList();
                reply.addInt(0);
                reply.addElement(req.newSessionKey == null ? null : aes(true, req.newSessionKey, req.key));
                byte[] plain = TlvCodec.encode(result);
                reply.addElement(req.key == null ? plain : aes(true, plain, req.key));
                reply.addElement(req.piggyReply);
                return reply;
            }
        } catch (Bank.BankError e) {
            bank.log.add(req + " -> " + e.code);
            return error(e.code, e.getMessage());
        }
    }

    private static DataList error(long code, String message) {
        DataList reply = new DataList();
        reply.addInt((int) code);
        reply.addElement(null);
        reply.addElement(message.getBytes(StandardCharsets.UTF_8));
        reply.addElement(null);
        return reply;
    }

    /** AES-128-CBC, PKCS#7, IV = key: the app's CryptoUtil.aesEncrypt / aesDecrypt. */
    static byte[] aes(boolean encrypt, byte[] data, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec k = new SecretKeySpec(key, 0, 16, "AES");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, new IvParameterSpec(key, 0, 16));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The bank's RSA private key from stubs/bank/bank_rsa_private.txt (keyId=, modulus=hex, privateExponent=hex). */
    private static PrivateKey loadPrivateKey() throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(new File(System.getProperty("bank.key", "stubs/bank/bank_rsa_private.txt")));
        try {
            p.load(in);
        } finally {
            in.close();
        }
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                    new BigInteger(p.getProperty("modulus").trim(), 16), new BigInteger(p.getProperty("privateExponent").trim(), 16)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
