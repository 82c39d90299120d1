package unnamed;

/**
 * Public key built from two key components.
 */
public final class WscPublicKey
{
	public KeyComponent r;
	public KeyComponent u;

	public WscPublicKey ( byte[] y, byte[] Z )
	{
		if ( y == null || Z == null )
		{
			throw new ServiceException ( "Cannot Recreate WSC public key due to missing key components." );
		}

		r = new KeyComponent ( y );
		u = new KeyComponent ( Z );
	}
}
