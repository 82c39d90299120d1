/*
 * Holds wrapped cipher parameters with a private copy of the IV, so later changes to the caller's
 * array do not reach it.
 */
package unnamed;

public final class KeyedParameters implements CipherParameters 
{
	public byte[] iv;

	public CipherParameters inner;

	public KeyedParameters(CipherParameters inner, byte[] iv)
	{
		this(inner, iv, 0, iv.length);
	}

	private KeyedParameters(CipherParameters inner, byte[] iv,
			int ivOff, int ivLen)
	{
		this.iv = new byte[ivLen];

		this.inner = inner;

		System.arraycopy(iv, ivOff, this.iv, 0, ivLen);
	}
}
