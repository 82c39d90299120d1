/*
 * Holds its own copy of a byte array as cipher parameters; the public constructor copies the whole
 * input.
 */
package unnamed;

public final class ByteData implements CipherParameters {
	public byte[] data;

	public ByteData(final byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	private ByteData(final byte[] bytes, final int offset, final int length) {
		this.data = new byte[length];
		System.arraycopy(bytes, offset, this.data, 0, length);
	}
}
