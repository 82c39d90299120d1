package unnamed;

/**
 * Cipher object created by CryptoUtil; nothing else uses it.
 */
public final class CipherEngine
{
}
