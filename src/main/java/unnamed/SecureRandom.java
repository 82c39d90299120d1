package unnamed;

import java.util.Random;

/**
 * A secure random byte generator. The output is produced by hashing
 * consecutive counter values together with the previous output block.
 *
 */
public final class SecureRandom extends Random {
    static {
        new SecureRandom();
    }

	private long counter = 1; // Consecutive counter
	private Sha1Digest digest = new Sha1Digest(); // SHA-1 digest function

	// Buffers
	private byte[] keystream = new byte[Sha1Digest.getDigestLength()];
	private byte[] intBuffer = new byte[4];
	private byte[] longBuffer = new byte[8];

	/**
	 * Creates secure random byte generator object seeded from the system's entropy source.
	 */
	public SecureRandom() {
		// Seed 0 makes the setSeed call from the Random constructor a no-op. This matters because
		// digest is not yet assigned while the superclass constructor runs.
		super(0L);
		// The 20 seed bytes from the platform generator become the initial hash state.
		absorb(new java.security.SecureRandom().generateSeed(20));
	}

	/**
	 * Mixes specified data with current state.
	 *
	 * @param data the input data.
	 */
	private void absorb(byte[] data) {
		digest.update(data, 0, data.length);
	}

	/**
	 * Generates filling of provided buffer with random data.
	 *
	 * @param b the buffer to be filled with random data.
	 */
	public final void fillBytes(byte[] b) {
		int k = 0;
		// The first block hashes everything absorbed so far. Each further block hashes the counter
		// and then the previous block.
		digest.digest(keystream, 0);

		for (int i = 0; i != b.length; i++) {
			if (k == keystream.length) {
				byte[] cntr = longToBytes(counter++);
				digest.update(cntr, 0, cntr.length);
				digest.update(keystream, 0, keystream.length);
				digest.digest(keystream, 0);
				k = 0;
			}
			b[i] = keystream[k++];
		}
		// Feeding the counter and last block back makes the next call's first block depend on this
		// output.
		byte[] cntr = longToBytes(counter++);
		digest.update(cntr, 0, cntr.length);
		digest.update(keystream, 0, keystream.length);
	}

	/**
	 * Mixes the specified 64-bit value into the current state. If the value
	 * is 0, the state is left unchanged.
	 *
	 * @param seedValue the seed value.
	 */
	public final void setSeed(long seedValue) {
		// Zero is ignored, which keeps super(0L) harmless.
		if (seedValue != 0) {
			absorb(longToBytes(seedValue));
		}
	}

	/**
	 * Generates next 32-bit random integer in the range of
	 * <code>-2147483648</code> to <code>2147483647</code> inclusive.
	 *
	 * @return the next 32-bit random integer in range [-2147483648,
	 * 2147483647].
	 */
	public final int nextInt() {
		fillBytes(intBuffer);
		int res = 0;

		for (int i = 0; i < 4; i++) {
			// Big-endian assembly of the four bytes.
			res = (res << 8) + (intBuffer[i] & 0xff);
		}

		return res;
	}

	/**
	 * Generates next k-bit random block in the range of
	 * <code>0</code> to <code>(2^k)-1</code> inclusive.
	 *
	 * @param k the number of bits in the random block.
	 *
	 * @return the next k-bit random block in range [0, 2^k).
	 */
	public final int next(int k) {

		// Example: k = 12 reads 2 bytes and masks with 0xFFF. For k >= 32 the shifts keep only the
		// last 4 bytes.
		int nbytes = (k + 7) / 8;
		byte[] buf = new byte[nbytes];
		fillBytes(buf);
		int res = 0;

		for (int i = 0; i < nbytes; i++) {
			res = (res << 8) + (buf[i] & 0xff);
		}

		return k >= 32 ? res : res & ((1 << k) - 1);
	}

	/**
	 * Converts a 64-bit number to a little-endian order byte array.
	 *
	 * @param value the 64-bit number to be converted.
	 *
	 * @return the little-endian order byte array.
	 */
	private byte[] longToBytes(long value) {
		// Returns the shared buffer, so each call overwrites the previous result.
		for (int i = 0; i != 8; i++) {
			longBuffer[i] = (byte) value;
			value >>>= 8;
		}

		return longBuffer;
	}
}
