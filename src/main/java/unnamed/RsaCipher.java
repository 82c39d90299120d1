package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA public-key encryption (PKCS#1 v1.5 padding) with the bank's key.
 */
public final class RsaCipher
{
    public WscPublicKey publicKey;

    public byte[] encrypt(byte[] message)
    {
        try
        {
            // PKCS#1 v1.5 limits the message to the key size minus 11 bytes (117 bytes for a
            // 1024-bit key). A longer message fails in doFinal and surfaces as a ServiceException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(publicKey.modulus, publicKey.exponent)));
            return cipher.doFinal(message);
        }
        catch (GeneralSecurityException e)
        {
            throw new ServiceException(e.getMessage());
        }
    }
}
