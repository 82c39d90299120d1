package unnamed;

import java.math.BigInteger;

/**
 * Non-negative big integer read from the unsigned big-endian bytes of a key part.
 */
public final class KeyComponent extends BigInteger
{
    public KeyComponent(byte[] magnitude)
    {
        super(1, magnitude);
    }
}
