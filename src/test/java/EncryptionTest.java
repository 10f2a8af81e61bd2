/*
 * Switches the client's encryption with call 0x8000001B and checks that the scripted server can
 * still read one event and one memory read-back from it, each logged with the cipher the server
 * used.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Test;

/** Encryption, one packet each way. */
public class EncryptionTest {
	/**
	 * Asks for one word from 0x60000011, logged by the server as memory 0 1610612753, the same
	 * address in decimal; StartTest shows 2 there once connected.
	 */
	static final String STATUS = "send 1 0 0x80000013 0x60000011 1";

	@Test
	public void noneAndAMissingKeyStayPlain() throws Exception {
		try (Session s = Session.run("send 1 0 0x8000001B 0 0 0\nsend 1 0 0x8000001B 2 0 1\n" + STATUS)) {
			// -2147483621 is 0x8000001B as a signed int; the first request is answered with 1, the
			// second, naming no key, with 0.
			Session.await(s.server, "event 0 4 -2147483621 1 0");
			Session.await(s.server, "event 0 4 -2147483621 0 0");
			Session.await(s.server, "memory 0 1610612753 2");
		}
	}

	@Test
	public void blowfishWithTheJadKey() throws Exception {
		// The blowfish line gives the server the key and id to expect, the same key the client
		// gets from the res-key1 JAD property.
		try (Session s = new Session().serve("expect 4\nsend 1 0 0x8000001B 1 0x01020304 1\n"
				+ "blowfish 00112233445566778899aabbccddeeff 0x01020304\n" + STATUS)) {
			s.start("res-key1: 00112233445566778899aabbccddeeff", "res-keyid1: 7");
			Session.await(s.server, "blowfish event 0 4 -2147483621 1 0");
			Session.await(s.server, "blowfish memory 0 1610612753 2");
		}
	}

	@Test
	public void blowfishWithAKeyFromMemory() throws Exception {
		// The 16-byte key is written to 0x01000000 first, and the call's first argument points at
		// it instead of at a JAD key.
		try (Session s = Session.run("send 1 0 0x80000002 1 16 1\nsend 0 0 0x01000000 hex:000102030405060708090a0b0c0d0e0f\n"
				+ "send 1 0 0x8000001B 0x01000000 0x11111111 9\nblowfish 000102030405060708090a0b0c0d0e0f 0x11111111\n" + STATUS)) {
			Session.await(s.server, "blowfish event 0 4 -2147483621 1 0");
			Session.await(s.server, "blowfish memory 0 1610612753 2");
		}
	}

	@Test
	public void rsaWithAKeyPairFromAResource() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		RSAPrivateKey key = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// The resource holds the modulus, then the private exponent, each as a two-byte length
		// followed by its big-endian bytes.
		for (BigInteger part : new BigInteger[] {key.getModulus(), key.getPrivateExponent()}) {
			data.writeShort(part.toByteArray().length);
			data.write(part.toByteArray());
		}
		// Zero-padding to two hex digits a byte keeps leading zero bytes that BigInteger drops; a
		// 65-byte modulus starts with the length 0041, whose 00 would otherwise be lost.
		String hex = String.format("%0" + bytes.size() * 2 + "x", new BigInteger(1, bytes.toByteArray()));
		// The server is given the public half of the pair: the modulus in hex and the exponent
		// 0x10001.
		try (Session s = Session.run("rsa " + key.getModulus().toString(16) + " 10001\nsend 1 0 0x80000002 1 256 1\n"
				+ "send 0 0 0x01000000 hex:52525252525252525252525252525252 hex:72736100\n"
				+ "send 1 0 0x80000011 0x01000000 0x01000010 0 " + bytes.size() + "\nsend 0 4 0 hex:" + hex
				+ "\nsend 1 0 0x8000001B 0x01000010 0 2\n" + STATUS)) {
			Session.await(s.server, "rsa event 0 4 -2147483621 1 0");
			Session.await(s.server, "rsa memory 0 1610612753 2");
		}
	}
}
