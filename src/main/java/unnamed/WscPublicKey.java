/*
 * Holds a modulus and an exponent as KeyComponents, and throws ServiceException if either byte
 * array is null.
 */
package unnamed;

/**
 * Public key built from two key components.
 */
public final class WscPublicKey
{
	public KeyComponent modulus;
	public KeyComponent exponent;

	public WscPublicKey ( byte[] modulus, byte[] exponent )
	{
		if ( modulus == null || exponent == null )
		{
			throw new ServiceException ( "Cannot Recreate WSC public key due to missing key components." );
		}

		this.modulus = new KeyComponent ( modulus );
		this.exponent = new KeyComponent ( exponent );
	}
}
