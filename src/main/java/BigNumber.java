import java.math.BigInteger;

/**
 * 
 * A big integer read from big-endian bytes.
 *
 */
public final class BigNumber extends BigInteger {
	
	/**
	 * @param value big-endian two's complement bytes
	 * @param flags unused, 0
	 */
	public BigNumber(byte[] value, byte flags) 
 {
		super(value);
	}
}
