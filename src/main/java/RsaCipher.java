import org.bouncycastle.crypto.encodings.PKCS1Encoding;

/**
 * 
 * RSA with PKCS#1 padding, run through the raw engine given to it.
 *
 */
public final class RsaCipher extends PKCS1Encoding implements CipherEngine {
	
	public RsaCipher(RsaKeyFactory engine) 
 {
		super(engine);
	}
}
