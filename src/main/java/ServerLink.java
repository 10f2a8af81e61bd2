import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 
 * Network link to the server.
 * 
 * Sends the client's packets and queues the server's packets for ClientCanvas.
 * Both ways a packet is: byte type, byte param, short length (header included), payload.
 *
 */
public final class ServerLink implements Runnable {
	
	/* counts the keepalive packets */
	public static int packetCounter;
	
	/* failed connection attempts in a row */
	public static int connectAttempts;
	
	/* current connection */
	private static StreamConnection connection;
	/**
	 * This is null while disconnected. sendPacket then drops packets, so sends before a connect or
	 * after a failure are lost.
	 */
	private static DataOutputStream out;
	
	/* stream read by this reader thread */
	private final DataInputStream in;
	
	/**
	 * There is one instance per connection, running as its reader thread over that connection's
	 * input stream.
	 */
	private ServerLink(DataInputStream in) 
 {
		this.in = in;
	}
	
	/**
	 * Connects to the server, sends hello and starts receiving packets.
	 * @param url
	 */
	public static final void connect(String url) 
 {
		// Any previous connection is dropped first, so a redirect replaces the old link rather
		// than adding a second one.
		close();
		try {
			connection = (StreamConnection)Connector.open(url);
			out = connection.openDataOutputStream();
			DataInputStream in = connection.openDataInputStream();
			
			/* tell the server about the screen */
			sendWords(4, 0, new int[] {ClientCanvas.screenWidth, ClientCanvas.screenHeight, ClientCanvas.pointerEvents ? 1 : 0, ClientCanvas.alphaLevels});
			
			// The hello is written before the reader starts, so it is the first packet the server
			// gets.
			new Thread(new ServerLink(in)).start();
			// Register 17 = 2 is what the server reads back as connected.
			ClientCanvas.registers[17] = 2;
			connectAttempts = 0;
		} catch (IOException e) 
 {
			System.out.println("connect failed: " + e.toString());
			close();
			// This counts consecutive failures. Only a successful connect resets it to zero.
			connectAttempts++;
		}
	}
	
	private static final void close() 
 {
		try {
			if (connection != null) connection.close();
		} catch (IOException e) { }
		connection = null;
		out = null;
	}
	
	/**
	 * Receives packets until the connection is closed.
	 */
	public final void run() 
 {
		try {
			for (;;) 
 {
				int type = in.readUnsignedByte();
				int param = in.readUnsignedByte();
				int len = in.readUnsignedShort();
				// A length under 4 still gets a 4-byte array so the header fits. For example, len
				// 2 gives 4 bytes and reads no payload.
				byte[] packet = new byte[len < 4 ? 4 : len];
				packet[0] = (byte)type;
				packet[1] = (byte)param;
				// The header is rebuilt as it came off the wire. The length bytes are the wire
				// value, not packet.length.
				packet[2] = (byte)(len >> 8);
				packet[3] = (byte)len;
				// This blocks until the whole payload arrives. End of stream mid-packet throws and
				// ends this thread.
				in.readFully(packet, 4, packet.length - 4);
				ClientCanvas.packetQueue.addElement(packet);
			}
		} catch (IOException e) 
 {
			// The reader ends here. Nothing on this thread reconnects.
			System.out.println("connection closed: " + e.toString());
		}
	}
	
	/**
	 * Tells the server that the client has been reset.
	 */
	public static final void sendReset() 
 {
		// Type 5 with an empty payload goes out as a bare 4-byte header.
		sendPacket(5, 0, new byte[0]);
		ClientCanvas.registers[17] = 2;
	}
	
	/**
	 * Default handler: sends the event in argument registers 0..3.
	 */
	public static final void forwardEvent() 
 {
		int[] args = ClientCanvas.argumentRegs;
		sendWords(2, 0, new int[] {args[0], args[1], args[2], args[3]});
	}
	
	/**
	 * Sends a block of memory.
	 * @param address
	 * @param length
	 */
	public static final void send(int address, int length) 
 {
		int[] words = new int[length + 1];
		words[0] = address;
		for (int i = 0; i < length; i++) words[i + 1] = ClientCanvas.readMemory(address + i);
		sendWords(0, 0, words);
	}
	
	/**
	 * Sends a ping, the server echoes it back.
	 */
	public static final void sendKeepAlive() 
 {
		// The param wraps at 256, so sentTimes slots 0..255 are reused every 256 pings.
		int param = packetCounter & 0xff;
		ClientCanvas.sentTimes[param] = System.currentTimeMillis();
		packetCounter++;
		sendPacket(10, param, new byte[0]);
	}
	
	/**
	 * Sends the sendback areas that have changed.
	 */
	public static final void flush() 
 {
		for (int slot = 0; slot < ClientCanvas.sendbackAddrs.length; slot++) 
 {
			int addr = ClientCanvas.sendbackAddrs[slot];
			// A negative address marks an unused slot.
			if (addr < 0) continue;
			int[] snapshot = ClientCanvas.sendbackData[slot];
			for (int i = 0; i < ClientCanvas.sendbackLengths[slot]; i++) 
 {
				if (ClientCanvas.readMemory(addr + i) != snapshot[i]) 
 {
					/* send the whole area, the server has it from now on */
					send(addr, ClientCanvas.sendbackLengths[slot]);
					// The snapshot is refreshed only after sending, so the next flush compares
					// against what the server now holds.
					for (int j = 0; j < snapshot.length; j++) snapshot[j] = ClientCanvas.readMemory(addr + j);
					break;
				}
			}
		}
	}
	
	private static final void sendWords(int type, int param, int[] words) 
 {
		// Each word becomes 4 big-endian bytes, so 0x01020304 becomes 01 02 03 04.
		byte[] payload = new byte[words.length << 2];
		for (int i = 0; i < words.length; i++) 
 {
			payload[i << 2] = (byte)(words[i] >> 24);
			payload[(i << 2) + 1] = (byte)(words[i] >> 16);
			payload[(i << 2) + 2] = (byte)(words[i] >> 8);
			payload[(i << 2) + 3] = (byte)words[i];
		}
		sendPacket(type, param, payload);
	}
	
	/**
	 * Writes one packet, wrapped in an encrypted type-9 packet when encryption is on.
	 */
	private static final void sendPacket(int type, int param, byte[] payload) 
 {
		// With no connection, the packet is dropped without an error.
		if (out == null) return;
		byte[] packet = new byte[payload.length + 4];
		packet[0] = (byte)type;
		packet[1] = (byte)param;
		// The length counts the 4 header bytes, so an empty payload gives 4.
		packet[2] = (byte)(packet.length >> 8);
		packet[3] = (byte)packet.length;
		System.arraycopy(payload, 0, packet, 4, payload.length);
		try {
			if (ClientCanvas.encryptionEnabled && ClientCanvas.encryptionMode == 1) 
 {
				// This rounds up to a multiple of 8, zero-padded: 4 bytes become 8, and 13 become
				// 16.
				byte[] data = new byte[(packet.length + 7) & ~7];
				System.arraycopy(packet, 0, data, 0, packet.length);
				BlowfishCipher.encrypt(data, 0, data, 0, data.length);
				packet = data;
				type = 9;
			} else if (ClientCanvas.encryptionEnabled && ClientCanvas.encryptionMode == 2) 
 {
				ByteArrayOutputStream blocks = new ByteArrayOutputStream();
				// The cipher takes one block at a time. The last chunk may be shorter than size.
				int size = ClientCanvas.cipher.getInputBlockSize();
				for (int i = 0; i < packet.length; i += size) 
 {
					blocks.write(ClientCanvas.cipher.processBlock(packet, i, Math.min(size, packet.length - i)));
				}
				packet = blocks.toByteArray();
				type = 9;
			}
			
			// Only encrypted data gets this outer header. Its length includes the padding plus
			// these 4 bytes.
			if (type == 9) 
 {
				out.write(9);
				out.write(0);
				out.writeShort(packet.length + 4);
			}
			// In plain mode, packet already carries its own header.
			out.write(packet);
			out.flush();
		} catch (Exception e) 
 {
			// Failures are only logged. out stays set, so later sends try the same stream again.
			System.out.println("send failed: " + e.toString());
		}
	}
}
