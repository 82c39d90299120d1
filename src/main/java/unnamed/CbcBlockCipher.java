/*
 * Wraps another block cipher in cipher block chaining mode. Encryption XORs each plaintext block
 * into a feedback buffer and then encrypts it. That buffer starts as the IV and afterwards holds
 * the previous ciphertext block. Decryption XORs the decrypted block with the same chain value.
 * init sets the direction and IV and must come before processBlock. reset restarts the chain from
 * the IV.
 */
package unnamed;

public final class CbcBlockCipher implements BlockCipher {
    private byte[] iv;

    /**
     * Chain value: the IV after reset, then the last ciphertext block produced or consumed.
     */
    private byte[] feedback;

    /**
     * Spare buffer that is swapped with feedback on each decrypted block.
     */
    private byte[] nextFeedback;

    private int blockSize;

    private BlockCipher cipher = null;

    /**
     * Boolean flag of this object is an encrypting object.
     */
    private boolean encrypting;

    public CbcBlockCipher(BlockCipher cipher) {
        this.cipher = cipher;

        this.blockSize = cipher.getBlockSize();

        this.iv = new byte[blockSize];
        this.feedback = new byte[blockSize];
        this.nextFeedback = new byte[blockSize];
    }

    public final void init(boolean encrypting, CipherParameters params) throws IllegalArgumentException {
        this.encrypting = encrypting;
        if (params instanceof KeyedParameters) {
            KeyedParameters kp = (KeyedParameters) params;
            byte[] iv = kp.iv;

            // The IV must be exactly one block long. For example, an 8-byte IV for a 16-byte block
            // cipher is rejected before the stored IV or the chain changes.
            if (iv.length != blockSize) {
                throw new IllegalArgumentException("initialisation vector must be the same length as block size");
            }

            System.arraycopy(iv, 0, this.iv, 0, iv.length);

            reset();
            cipher.init(encrypting, kp.inner);
        } else {
            // Without KeyedParameters the IV already held is kept, and the chain is reset to it.
            reset();
            cipher.init(encrypting, params);
        }

    }

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws AppException, IllegalStateException {
        if (encrypting) {
            return encryptBlock(in, inOff, out, outOff);
        } else {
            return decryptBlock(in, inOff, out, outOff);
        }
    }

    public final void reset() {
        System.arraycopy(iv, 0, feedback, 0, iv.length);
        cipher.reset();
    }

    private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) throws AppException, IllegalStateException {
        // A whole block of input must exist from inOff. With blockSize 8, inOff 16 and in.length
        // 20 the call fails, since 24 > 20.
        if ((inOff + blockSize) > in.length) {
            throw new AppException("input buffer too short");
        }

        for (int i = 0; i < blockSize; i++) {
            // XOR is done in place on the chain buffer, which then holds the block that is
            // actually encrypted.
            feedback[i] ^= in[inOff + i];
        }

        int length = cipher.processBlock(feedback, 0, out, outOff);

        // The new ciphertext becomes the chain value for the next block.
        System.arraycopy(out, outOff, feedback, 0, feedback.length);

        return length;
    }

    private int decryptBlock(byte[] in, int inOff, byte[] out, int outOff) throws AppException, IllegalStateException {
        if ((inOff + blockSize) > in.length) {
            throw new AppException("input buffer too short");
        }

        // The ciphertext is saved before decrypting, so the chain still gets it when in and out
        // are the same buffer.
        System.arraycopy(in, inOff, nextFeedback, 0, blockSize);

        int length = cipher.processBlock(in, inOff, out, outOff);

        for (int i = 0; i < blockSize; i++) {
            out[outOff + i] ^= feedback[i];
        }

        // Swapping instead of copying makes the saved ciphertext the next chain value without
        // allocating.
        byte[] temp = feedback;
        feedback = nextFeedback;
        nextFeedback = temp;

        return length;
    }
}
