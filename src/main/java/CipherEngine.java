import org.bouncycastle.crypto.AsymmetricBlockCipher;

/**
 * 
 * A block cipher that encrypts what the client sends in encryption mode 2.
 *
 */
public interface CipherEngine extends AsymmetricBlockCipher {
}
