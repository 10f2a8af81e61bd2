import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 
 * Blowfish in ECB mode over 8-byte blocks, used for the type-9 packets of encryption mode 1.
 *
 */
public final class BlowfishCipher {
	
	/**
	 * One static key serves the whole client. setKey must run before encrypt or decrypt, which
	 * otherwise hit null engines.
	 */
	private static BlowfishEngine encryptor;
	private static BlowfishEngine decryptor;
	
	/**
	 * Sets the key used in both directions.
	 * @param key
	 * @param offset
	 * @param length
	 */
	public static final void setKey(byte[] key, int offset, int length) 
 {
		// Two engines are needed because a BlowfishEngine is initialised for one direction only.
		// Both share this key.
		KeyParameter param = new KeyParameter(key, offset, length);
		encryptor = new BlowfishEngine();
		encryptor.init(true, param);
		decryptor = new BlowfishEngine();
		decryptor.init(false, param);
	}
	
	/**
	 * Encrypts length bytes, a multiple of 8.
	 */
	public static final void encrypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) 
 {
		// Nothing pads here. If length is not a multiple of 8, the last step still processes a
		// full 8 bytes, past length.
		for (int i = 0; i < length; i += 8) encryptor.processBlock(in, inOffset + i, out, outOffset + i);
	}
	
	/**
	 * Decrypts length bytes, a multiple of 8.
	 */
	public static final void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) 
 {
		for (int i = 0; i < length; i += 8) decryptor.processBlock(in, inOffset + i, out, outOffset + i);
	}
}
