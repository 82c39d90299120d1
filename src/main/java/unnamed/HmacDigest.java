/*
 * Computes HMAC-SHA1 with a 64-byte block. setKey derives the inner and outer padded keys and
 * primes the digest with the inner pad, and update streams message bytes into that running inner
 * hash. finish closes the inner hash, hashes the outer pad plus the inner result, and primes the
 * digest again so the same key can sign the next message. setKey must run before update or finish.
 */
package unnamed;

/**
 * Computes keyed-hash message authentication codes
 * using the SHA-1 algorithm.
 */
public final class HmacDigest {

    public HmacDigest() {
        innerPad = new byte[BLOCK_SIZE];
        outerPad = new byte[BLOCK_SIZE];
    }

    public final void setKey(final byte[] key) {
        digest.reset();

        // Keys longer than the 64-byte block are first hashed down to 20 bytes; for example, a
        // 100-byte key becomes its SHA-1 digest followed by 44 zero bytes.
        if (key.length > BLOCK_SIZE) {
            digest.update(key, 0, key.length);
            digest.digest(innerPad, 0);
            for (int i = HASH_SIZE; i < innerPad.length; i++) {
                innerPad[i] = 0;
            }
        } else {
            // Shorter keys are zero-padded to 64 bytes; longer keys take the branch above, so this
            // copy never overruns innerPad.
            System.arraycopy(key, 0, innerPad, 0, key.length);
            for (int i = key.length; i < innerPad.length; i++) {
                innerPad[i] = 0;
            }
        }

        outerPad = new byte[innerPad.length];
        System.arraycopy(innerPad, 0, outerPad, 0, innerPad.length);

        // XOR with 0x36 and with 0x5c turns the same padded key into K xor ipad and K xor opad.
        for (int i = 0; i < innerPad.length; i++) {
            innerPad[i] ^= PAD_IPAD;
        }
        for (int i = 0; i < outerPad.length; i++) {
            outerPad[i] ^= PAD_OPAD;
        }

        // Leaves the digest holding the inner pad, so the first update continues the inner hash.
        digest.update(innerPad, 0, innerPad.length);
    }

    private void restartInnerHash() {
        digest.reset();
        digest.update(innerPad, 0, innerPad.length);
    }

    public final void update(final byte[] data, final int offset, final int length) {
        digest.update(data, offset, length);
    }

    /**
     * Computes the final HMAC result: H(K xor opad, H(K xor ipad, message)).
     */
    public final int finish(final byte[] outputBuffer, final int outputOffset) {
        byte[] innerHash = new byte[HASH_SIZE];
        digest.digest(innerHash, 0);

        digest.update(outerPad, 0, outerPad.length);
        digest.update(innerHash, 0, innerHash.length);

        int result = digest.digest(outputBuffer, outputOffset);

        // Primes the digest with the inner pad again, so the next message starts a fresh inner
        // hash under the same key.
        restartInnerHash();
        return result;
    }

    private static final int PAD_IPAD = 0x36;
    private static final int PAD_OPAD = 0x5c;
    private static final int BLOCK_SIZE = 64;
    private static final int HASH_SIZE = 20;

    private Sha1Digest digest = new Sha1Digest();
    private byte[] innerPad = null;
    private byte[] outerPad = null;
}
