/*
 * Computes SHA-1 digests incrementally: update feeds bytes, and digest pads the message, writes
 * the 20-byte hash and resets for reuse. Bytes gather in a 4-byte buffer and become big-endian
 * words; each 16th word triggers processBlock, which expands the block to 80 words and runs 80
 * rounds over the five state words. byteCount tracks the total for the length field written during
 * padding.
 */
package unnamed;

public final class Sha1Digest
{

	private byte[] buffer;
	private int bufferOffset;
	private long byteCount;
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	private int stateE;
	/**
	 * Holds the 16 message words of the current block plus the 64 derived in processBlock;
	 * wordCount counts the filled message words.
	 */
	private int[] words = new int[80];
	private int wordCount;

	public Sha1Digest()
	{
		buffer = new byte[4];
		bufferOffset = 0;
		reset();
	}


	public static int getDigestLength()
	{
		return 20;
	}


	private void processWord(byte[] in, int inOffset)
	{
		words[wordCount++] = (in[inOffset] & 0xff) << 24 | (in[inOffset + 1] & 0xff) << 16 |
			(in[inOffset + 2] & 0xff) << 8 | (in[inOffset + 3] & 0xff);

		if (wordCount == 16)
		{
			processBlock();
		}
	}


	private static void writeInt(int val, byte[] buf, int offset)
	{
		buf[offset] = (byte)(val >>> 24);
		buf[offset + 1] = (byte)(val >>> 16);
		buf[offset + 2] = (byte)(val >>> 8);
		buf[offset + 3] = (byte)(val);
	}


	/**
	 * The length needs words 14 and 15; with 15 words already filled the block is processed first
	 * and the length lands in a fresh zeroed block.
	 */
	private void writeLength(long length)
	{
		if (wordCount > 14)
		{
			processBlock();
		}

		words[14] = (int)(length >>> 32);
		words[15] = (int)(length & 0xffffffff);
	}

	/**
	 * Writes 20 bytes at offset, so the buffer needs room up to offset + 20, then resets so the
	 * instance can hash a new message.
	 */
	public final int digest(byte[] buffer, int offset)
	{
		padAndProcess();
		writeInt(stateA, buffer, offset);
		writeInt(stateB, buffer, offset + 4);
		writeInt(stateC, buffer, offset + 8);
		writeInt(stateD, buffer, offset + 12);
		writeInt(stateE, buffer, offset + 16);

		reset();

		return getDigestLength();
	}

	public final void reset()
	{
		byteCount = 0;
		bufferOffset = 0;
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0;
		}

		stateA = 0x67452301;
		stateB = 0xefcdab89;
		stateC = 0x98badcfe;
		stateD = 0x10325476;
		stateE = 0xc3d2e1f0;

		wordCount = 0;
		for (int i = 0; i < words.length; i++)
		{
			words[i] = 0;
		}
	}

	private static int choose(int x, int y, int z)
	{
		return (x & y) | ((~x) & z);
	}

	private static int parity(int x, int y, int z)
	{
		return (x ^ y ^ z);
	}

	private static int majority(int x, int y, int z)
	{
		return (x & y) | (x & z) | (y & z);
	}

	private static int rotateLeft(int x, int n)
	{
		return (x << n) | (x >>> (32 - n));
	}

	private void processBlock()
	{

		// Derives words 16 to 79, each from four earlier words XORed and rotated left by one.
		for (int i = 16; i <= 79; i++)
		{
			words[i] = rotateLeft(words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16], 1);
		}

		int A = stateA;
		int B = stateB;
		int C = stateC;
		int D = stateD;
		int E = stateE;

		for (int i = 0; i <= 19; i++)
		{
			int newA = rotateLeft(A, 5) + choose(B, C, D) + E + words[i] + 0x5a827999;
			E = D;
			D = C;
			C = rotateLeft(B, 30);
			B = A;
			A = newA;
		}

		for (int i = 20; i <= 39; i++)
		{
			int newA = rotateLeft(A, 5) + parity(B, C, D) + E + words[i] + 0x6ed9eba1;
			E = D;
			D = C;
			C = rotateLeft(B, 30);
			B = A;
			A = newA;
		}

		for (int i = 40; i <= 59; i++)
		{
			int newA = rotateLeft(A, 5) + majority(B, C, D) + E + words[i] + 0x8f1bbcdc;
			E = D;
			D = C;
			C = rotateLeft(B, 30);
			B = A;
			A = newA;
		}

		for (int i = 60; i <= 79; i++)
		{
			int newA = rotateLeft(A, 5) + parity(B, C, D) + E + words[i] + 0xca62c1d6;
			E = D;
			D = C;
			C = rotateLeft(B, 30);
			B = A;
			A = newA;
		}

		stateA += A;
		stateB += B;
		stateC += C;
		stateD += D;
		stateE += E;

		// Clearing the words lets padding rely on zeros in every position it does not fill.
		wordCount = 0;
		for (int i = 0; i < words.length; i++)
		{
			words[i] = 0;
		}
	}

	/**
	 * The bit count is taken before padding adds bytes. For three input bytes it is 24: 0x80
	 * completes one word, words 14 and 15 get 0 and 24, and one block is processed.
	 */
	private void padAndProcess()
	{
		long bitCount = byteCount << 3;

		updateByte((byte)128);

		while (bufferOffset != 0)
		{
			updateByte((byte)0);
		}

		writeLength(bitCount);

		processBlock();
	}

	private void updateByte(byte in)
	{
		buffer[bufferOffset++] = in;

		if (bufferOffset == buffer.length)
		{
			processWord(buffer, 0);
			bufferOffset = 0;
		}

		byteCount++;
	}


	/**
	 * Tops up a partly filled buffer byte by byte, then reads whole words straight from the input
	 * while more than 4 bytes remain, and buffers the rest; a length of 0 does nothing.
	 */
	public final void update(byte[] ebuf, int start, int length)
	{
		while ((bufferOffset != 0) && (length > 0))
		{
			updateByte(ebuf[start]);
			start++;
			length--;
		}

		while (length > buffer.length)
		{
			processWord(ebuf, start);

			start += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}

		while (length > 0)
		{
			updateByte(ebuf[start]);
			start++;
			length--;
		}
	}
}
