import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 
 * An RSA private key: modulus and private exponent.
 *
 */
public final class RsaKeyPair extends RSAKeyParameters {
	
	public RsaKeyPair(BigNumber modulus, BigNumber exponent) 
 {
		super(true, modulus, exponent);
	}
}
