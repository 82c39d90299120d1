package unnamed;

/**
 * A cipher that transforms data one block at a time. processBlock reads one block of getBlockSize
 * bytes from in at inOff and writes it to out at outOff.
 */
public interface BlockCipher 
{
	/** Initialize the cipher. 
	 * 
	 * @param forEncryption true to encrypt, false to decrypt.
	 * @param params the key and other data required by the cipher.
	 * @exception IllegalArgumentException if the params argument is inappropriate.
	 */
	void init(boolean forEncryption, CipherParameters params) 
	throws IllegalArgumentException;
	
	/**
	 * Return the block size for this cipher.
	 * 
	 * @return the block size for this cipher in bytes.  
	 */
	int getBlockSize();
	
	/**
	 * Process one block of input into the output buffer.
	 */
	int processBlock(byte[] in, int inOff, byte[] out, int outOff) 
	throws AppException, IllegalStateException;
	
	/**
	 * Reset the cipher.
	 */
	void reset();
}
