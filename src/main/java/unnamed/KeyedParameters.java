package unnamed;

public final class KeyedParameters implements CipherParameters 
{
	public byte[] key;

	public CipherParameters inner;

	public KeyedParameters(CipherParameters inner, byte[] key)
	{
		this(inner, key, 0, key.length);
	}

	private KeyedParameters(CipherParameters inner, byte[] key,
			int keyOff, int keyLen)
	{
		this.key = new byte[keyLen];

		this.inner = inner;

		System.arraycopy(key, keyOff, this.key, 0, keyLen);
	}
}
