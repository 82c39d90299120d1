package unnamed;

/**
 * Marker for the keys and parameters a cipher is initialised with.
 */
public interface CipherParameters
{
}
