import org.bouncycastle.crypto.engines.RSAEngine;

/**
 * 
 * The raw RSA engine that RsaCipher runs its blocks through.
 *
 */
public final class RsaKeyFactory extends RSAEngine {
}
