/*
 * Stand-in for the Swimmer game server, which is not part of this project.
 *
 * Listens on a port (default 8889). To each client it plays a plain-text script, one per
 * connection in the order given (the last one repeats), and it prints every packet the client
 * sends, decoded. It echoes pings. Script lines:
 *
 *   send TYPE PARAM ITEM...   a packet; ITEM is a 32-bit word (decimal or 0x hex), hex:BYTES,
 *                             text:ASCII or file:PATH (bytes of a file beside the script)
 *   wait MS                   a pause
 *   expect TYPE               wait for the client's next packet of that type
 *   blowfish KEYHEX SEED      from here on Blowfish both ways, the key derived as the client does
 *   rsa MODULUSHEX EXPHEX     decrypt the client's type-9 packets with this RSA public key
 *   # ...                     a comment
 *
 * Usage: java StandInServer [PORT] SCRIPT [SCRIPT...]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class StandInServer implements Runnable {
	private static final String[] NAMES = {"memory", "packet1", "event", "packet3", "hello", "reset", "packet6", "packet7", "packet8", "encrypted", "ping"};

	private final ServerSocket socket;
	private final String[] scripts;

	public StandInServer(int port, String... scripts) throws IOException {
		this.socket = new ServerSocket(port);
		this.scripts = scripts;
	}

	public static void main(String[] args) throws IOException {
		int port = 8889;
		if (args.length > 0 && args[0].matches("\\d+")) {
			port = Integer.parseInt(args[0]);
			args = Arrays.copyOfRange(args, 1, args.length);
		}
		new StandInServer(port, args).run();
	}

	/** Accepts clients. */
	public void run() {
		try {
			for (int n = 0;; n++) {
				Client client = new Client(socket.accept(), scripts[Math.min(n, scripts.length - 1)]);
				System.out.println("connected " + n);
				new Thread(client::receive).start();
				new Thread(client::play).start();
			}
		} catch (IOException e) {
			System.out.println("server stopped: " + e);
		}
	}

	private class Client {
		private final Socket socket;
		private final DataOutputStream out;
		private final String script;
		private final int[] received = new int[256];
		private BlowfishEngine encryptor, decryptor;
		private AsymmetricBlockCipher rsa;

		Client(Socket socket, String script) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
			this.script = script;
		}

		/** Prints the client's packets and echoes its pings. */
		void receive() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (;;) {
					int type = in.readUnsignedByte(), param = in.readUnsignedByte();
					byte[] payload = new byte[in.readUnsignedShort() - 4];
					in.readFully(payload);
					String how = "";
					if (type == 9 && (decryptor != null || rsa != null)) {
						byte[] inner = decrypt(payload);
						how = decryptor != null ? "blowfish " : "rsa ";
						type = inner[0] & 0xff;
						param = inner[1] & 0xff;
						payload = Arrays.copyOfRange(inner, 4, ((inner[2] & 0xff) << 8) | (inner[3] & 0xff));
					}
					StringBuilder line = new StringBuilder(how + (type < NAMES.length ? NAMES[type] : "packet" + type) + " " + param);
					for (int i = 0; i + 3 < payload.length; i += 4) {
						line.append(' ').append(((payload[i] & 0xff) << 24) | ((payload[i + 1] & 0xff) << 16) | ((payload[i + 2] & 0xff) << 8) | (payload[i + 3] & 0xff));
					}
					System.out.println(line);
					if (type == 10) send(10, param, new byte[0]);
					synchronized (this) {
						received[type]++;
						notifyAll();
					}
				}
			} catch (Exception e) {
				System.out.println("disconnected: " + e);
			}
		}

		private byte[] decrypt(byte[] payload) throws Exception {
			if (decryptor != null) {
				byte[] plain = new byte[payload.length];
				for (int i = 0; i + 8 <= payload.length; i += 8) decryptor.processBlock(payload, i, plain, i);
				return plain;
			}
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (int i = 0; i < payload.length; i += rsa.getInputBlockSize()) {
				plain.write(rsa.processBlock(payload, i, Math.min(rsa.getInputBlockSize(), payload.length - i)));
			}
			return plain.toByteArray();
		}

		/** Sends one packet, encrypted as type 9 while Blowfish is on. */
		synchronized void send(int type, int param, byte[] payload) throws IOException {
			byte[] packet = frame(type, param, payload);
			if (encryptor != null) {
				byte[] data = Arrays.copyOf(packet, (packet.length + 7) & ~7);
				for (int i = 0; i < data.length; i += 8) encryptor.processBlock(data, i, data, i);
				packet = frame(9, 0, data);
			}
			out.write(packet);
			out.flush();
		}

		/** Header (type, param, length with the header) and payload. */
		private byte[] frame(int type, int param, byte[] payload) {
			byte[] packet = new byte[payload.length + 4];
			packet[0] = (byte) type;
			packet[1] = (byte) param;
			packet[2] = (byte) (packet.length >> 8);
			packet[3] = (byte) packet.length;
			System.arraycopy(payload, 0, packet, 4, payload.length);
			return packet;
		}

		/** Plays the script. */
		void play() {
			try {
				File file = new File(script);
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					String[] w = line.trim().split("\\s+");
					if (w[0].isEmpty() || w[0].startsWith("#")) continue;
					switch (w[0]) {
					case "send":
						send(Integer.decode(w[1]), Integer.decode(w[2]), items(w, file.getParentFile()));
						break;
					case "wait":
						Thread.sleep(Long.parseLong(w[1]));
						break;
					case "expect":
						int type = Integer.decode(w[1]);
						synchronized (this) {
							while (received[type] == 0) wait();
							received[type]--;
						}
						break;
					case "blowfish":
						byte[] key = hex(w[1]);
						int seed = Long.decode(w[2]).intValue();
						for (int i = 0; i + 3 < key.length; i += 4) {
							for (int b = 0; b < 4; b++) key[i + b] ^= seed >> (b * 8);
						}
						BlowfishEngine enc = new BlowfishEngine(), dec = new BlowfishEngine();
						enc.init(true, new KeyParameter(key));
						dec.init(false, new KeyParameter(key));
						synchronized (this) {
							encryptor = enc;
							decryptor = dec;
						}
						break;
					case "rsa":
						rsa = new PKCS1Encoding(new RSAEngine());
						rsa.init(false, new RSAKeyParameters(false, new BigInteger(w[1], 16), new BigInteger(w[2], 16)));
						break;
					default:
						System.out.println("unknown script line: " + line);
					}
				}
				System.out.println("script done");
			} catch (Exception e) {
				System.out.println("script stopped: " + e);
			}
		}

		private byte[] items(String[] w, File dir) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			for (int i = 3; i < w.length; i++) {
				if (w[i].startsWith("hex:")) {
					data.write(hex(w[i].substring(4)));
				} else if (w[i].startsWith("text:")) {
					data.write(w[i].substring(5).getBytes(StandardCharsets.ISO_8859_1));
				} else if (w[i].startsWith("file:")) {
					data.write(Files.readAllBytes(new File(dir, w[i].substring(5)).toPath()));
				} else {
					data.writeInt(Long.decode(w[i]).intValue());
				}
			}
			return bytes.toByteArray();
		}

		/** The bytes of an even-length hex string. */
		private byte[] hex(String digits) {
			byte[] b = new BigInteger("1" + digits, 16).toByteArray();
			return Arrays.copyOfRange(b, 1, b.length);
		}
	}
}
