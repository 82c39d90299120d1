/*
 * Wraps the platform's AES cipher (ECB, no padding) as a block cipher that handles one 16-byte
 * block per call; init must run before processBlock.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES block cipher (one 16-byte block at a time), keyed by ByteData.
 */
public final class CryptoProvider implements BlockCipher
{
    private Cipher cipher;

    public void init(boolean forEncryption, CipherParameters params)
    throws IllegalArgumentException
    {
        try
        {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // The key length must suit AES, or init fails with IllegalArgumentException;
            // parameters that are not ByteData throw ClassCastException.
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((ByteData) params).data, "AES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public int getBlockSize()
    {
        return 16;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    throws AppException, IllegalStateException
    {
        try
        {
            // Exactly one block is read from in at inOff each call.
            return cipher.update(in, inOff, 16, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new AppException(e.getMessage());
        }
    }

    /**
     * Nothing to clear: ECB carries no state between blocks.
     */
    public void reset()
    {
    }
}
