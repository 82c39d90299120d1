/*
 * Provides SHA-1, HMAC, AES-CBC with block padding, RSA with the configured public key, Base64 and
 * random-byte helpers over static engine instances shared by all callers. The static iv is filled
 * by generateIv and read by hashWithIv, and sessionToken holds a value that callers store here.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * <pre>
 * Encryption, hashing and encoding helpers.
 * </pre>
 */

public final class CryptoUtil
{
    /**
     * Set only by generateIv. hashWithIv prepends it, so it must exist before hashWithIv is called
     * with newIv false.
     */
    public static byte[] iv;

    public static byte[] sessionToken;

    private static final RsaCipher rsa = new RsaCipher();

    private static final Sha1Digest sha1 = new Sha1Digest();

    static
    {
        // Built only for the side effects of its constructor; the instance is not kept.
        new CipherEngine();
    }

    private static final CryptoProvider aes = new CryptoProvider();

    private static final SecureRandom random = new SecureRandom();

    private static final HmacDigest hmac = new HmacDigest();

    /**
     * Verify the HMAC of a buffer.
     **/
    public final static boolean verifyHmac(byte[] plain, byte[] digest,
            byte[] key)
    {
        if (digest == null)
            return false;

        // Recomputes the HMAC with the same key and compares it byte by byte; a different length
        // counts as a mismatch.
        byte[] calculated = computeHmac(key, plain);

        return arraysEqual(calculated, digest);
    }

    /**
     * Calculate HMAC over a buffer.
     **/
    public final static byte[] computeHmac(byte[] key, byte[] buf)
    {
        // The tag is as long as a SHA-1 digest. The shared engine is rekeyed on every call, so an
        // earlier key does not carry over.
        byte[] mac = new byte[Sha1Digest.getDigestLength()];

        hmac.setKey(key);

        hmac.update(buf, 0, buf.length);

        hmac.finish(mac, 0);

        return mac;
    }

    /**
     * Generate 128-bit IV.
     **/
    private final static void generateIv()
    {
        iv = new byte[16];

        random.setSeed(System.currentTimeMillis());

        random.fillBytes(iv);
    }

    private static boolean arraysEqual(byte arr1[], byte arr2[])
    {
        if (arr1.length != arr2.length)
            return false;

        int i;

        for (i = 0; i < arr1.length; i++)
            if (arr1[i] != arr2[i])
                break;

        // i reaches the length only when no byte differed.
        return i != arr1.length ? false : true;
    }

    /**
     * Calculate SHA-1 digest over a buffer.
     **/
    public final static byte[] sha1(byte[] message)
    {
        sha1.update(message, 0, message.length);

        byte[] hash = new byte[Sha1Digest.getDigestLength()];

        sha1.digest(hash, 0);
        
        // Resetting leaves the shared engine empty for the next call.
        sha1.reset();

        return hash;
    }

    public static byte[] aesEncrypt(byte[] message, byte[] key)
    {
        byte[] cbcIv = new byte[16];
        
        // The CBC IV is the first 16 bytes of the key, so the key must be at least 16 bytes long.
        System.arraycopy(key,0,cbcIv,0,cbcIv.length);
        
        CbcBlockCipher cbcCipher = new CbcBlockCipher(aes);

        cbcCipher.init(true,new KeyedParameters(new ByteData(key), cbcIv));
        
        // Padding always adds 1 to 16 bytes, each holding the pad count: a 20-byte message becomes
        // 32 bytes padded with 12, and a 32-byte message becomes 48 bytes padded with 16.
        byte[] padded = new byte[message.length + (16 - (message.length % 16))];

        byte[] output = new byte[padded.length];

		 for (int i = 0; i < message.length; i++)
        {
            padded[i] = message[i];
        }
		byte pad =(byte)(padded.length -message.length);
		
        for(int k=message.length;k<padded.length;k++)
        {
        	padded[k] = pad;
        }

        int offset = 0;

        while (true)
        {       
            byte[] plainText = new byte[16];
  
            for (int i = offset; i < (offset + 16); i++)
                plainText[i - offset] = padded[i];
                      
            byte []op = new byte[plainText.length];
                    
            cbcCipher.processBlock(plainText,0,op,0);
                   
            for (int i = offset; i < (offset + 16); i++)
                output[i] = op[i - offset];

            // Stops once another 16-byte block would run past the padded end; the padded length is
            // a multiple of 16, so every block is processed.
            if (((offset += 16) + 16) > padded.length)
                break;
        }
              
        return output;
    }

    public final static byte[] aesDecrypt(byte[] message, byte[] key)
    {
        byte[] cbcIv = new byte[16];
        
        System.arraycopy(key,0,cbcIv,0,cbcIv.length);
        
        CbcBlockCipher cbcCipher = new CbcBlockCipher(aes);

        cbcCipher.init(false,new KeyedParameters(new ByteData(key), cbcIv));

        byte[] output = new byte[message.length];

        // The input length must be a multiple of 16, or the block copy reads past the end of the
        // array.
        for (int offset = 0; offset < message.length; offset += 16)
        {
            byte[] cipherText = new byte[16];
            
            byte []op = new byte[16];
            
            for (int i = offset; i < (offset + 16); i++)
                cipherText[i - offset] = message[i];
          
            cbcCipher.processBlock(cipherText,0,op,0);
            
            for (int i = offset; i < (offset + 16); i++)
                output[i] = op[i - offset];
        }
        
        // The last byte gives the pad length to strip; only a count larger than the whole output
        // is rejected.
        int pad = output[output.length - 1] & 0xff;
		
		if (pad > output.length)
			throw new ServiceException("Pad Block Corrupted");
		
		byte[] result = new byte[output.length - pad];
		
		System.arraycopy(output, 0, result, 0,output.length - pad);
		
        return result;
    }

    /**
     * Utility for encoding byte buffer to base-64.
     **/
    public final static String toBase64(byte[] buf)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Base64Encoder.encode(buf, 0, buf.length, os);

        return new String(os.toByteArray());
    }

    /**
     * Generate specified number of random bytes.
     **/
    public final static byte[] randomBytes(int cnt)
    {
        byte[] b = new byte[cnt];

        // Reseeded from the current time before each fill.
        random.setSeed(System.currentTimeMillis());

        random.fillBytes(b);

        return b;
    }

    /**
     * Encrypt message with the public key.
     **/
    public final static byte[] rsaEncrypt(byte[] message)
    {
    	// The public key is read from configuration on every call.
    	rsa.publicKey = AppConfig.publicKey;

        return rsa.encrypt(message);
    }

    /**
     * Compute SHA-1 over a byte sequence prepended by an initialization vector
     * (IV).
     **/
    public final static byte[] hashWithIv(byte[] message, boolean newIv)
    {
        if (newIv)
            generateIv();

        // SHA-1 is taken over the IV followed by the message.
        byte[] ivAndData = new byte[message.length + iv.length];

        System.arraycopy(iv, 0, ivAndData, 0, iv.length);

        System.arraycopy(message, 0, ivAndData, iv.length, message.length);
      
        return sha1(ivAndData);
    }
}
