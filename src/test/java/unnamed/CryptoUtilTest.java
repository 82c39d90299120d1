package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Checks CryptoUtil against the JDK's AES, RSA and its own HMAC check, and checks its SecureRandom
 * seeding.
 */
public class CryptoUtilTest {

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (seed + i * 7);
        return b;
    }

    @Test
    public void aesIsCbcWithKeyAsIvAndPkcs7Padding() throws Exception {
        byte[] key = bytes(16, 3);
        // 37 bytes is not a multiple of 16, so padding makes the result 48 bytes.
        byte[] message = bytes(37, 11);

        byte[] encrypted = CryptoUtil.aesEncrypt(message, key);

        // The JDK's PKCS5Padding on AES pads to 16-byte blocks, which is PKCS#7.
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertArrayEquals(jdk.doFinal(message), encrypted);
        assertArrayEquals(message, CryptoUtil.aesDecrypt(encrypted, key));
    }

    @Test
    public void registrationPayloadDecryptsWithBankPrivateKey() throws Exception {
        AppConfig.publicKey = new WscPublicKey(resource("/rsapublickey.mod"), resource("/rsapublickey.exp"));
        byte[] payload = bytes(60, 5);

        byte[] wrapped = CryptoUtil.rsaEncrypt(payload);

        Map<String, String> bank = new HashMap<String, String>();
        // Reads key=value lines. Lines starting with # and lines with no key before '=' are
        // skipped.
        for (String line : Files.readAllLines(Paths.get("stubs/bank/bank_rsa_private.txt"))) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0)
                bank.put(line.substring(0, eq), line.substring(eq + 1).trim());
        }
        PrivateKey priv = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(bank.get("modulus"), 16), new BigInteger(bank.get("privateExponent"), 16)));
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, priv);
        assertArrayEquals(payload, jdk.doFinal(wrapped));
    }

    @Test
    public void verifyHmacRefusesChangedBuffer() {
        byte[] key = bytes(20, 1);
        byte[] buf = bytes(50, 9);
        byte[] mac = CryptoUtil.computeHmac(key, buf);

        assertTrue(CryptoUtil.verifyHmac(buf, mac, key));
        // Flipping one bit must make verification fail.
        buf[17] ^= 1;
        assertFalse(CryptoUtil.verifyHmac(buf, mac, key));
    }

    @Test
    public void generatorsMadeInTheSameMillisecondDiffer() {
        SecureRandom a, b;
        long t;
        do {
            t = System.currentTimeMillis();
            a = new SecureRandom();
            b = new SecureRandom();
        } while (t != System.currentTimeMillis());
        byte[] x = new byte[16], y = new byte[16];
        a.fillBytes(x);
        b.fillBytes(y);
        assertFalse(Arrays.equals(x, y));
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = CryptoUtilTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[256];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        return out.toByteArray();
    }
}
