/*
 * Drives the client with scripted server packets and checks what it reports through the phone's
 * output: media playback, vibration and a platform URL request.
 */
import org.junit.Test;

/** Sound and notification; open URL. */
public class DeviceTest {
	@Test
	public void soundPlaysAndNotificationVibrates() throws Exception {
		// The resource data sent after the 0x80000011 call, 13, 23 and 12 bytes in its three
		// parts; its 48 bytes match the length that call declares and the size the media line
		// reports.
		String wav = "52494646280000005741564566" + "6d74201000000001000100401f0000401f000001000800" + "646174610400000080808080";
		try (Session s = Session.run("send 1 0 0x80000002 1 256 1\n"
				+ "send 0 0 0x01000000 hex:53535353535353535353535353535353 text:53535353535353535353535353535353 hex:00\n"
				+ "send 1 0 0x80000011 0x01000000 0 0 48\nsend 0 4 0 hex:" + wav + "\nsend 1 0 0x80000016 0 0 0 100 0\n"
				+ "send 1 0 0x80000017 0 0x01000010 0\nsend 1 0 0x80000018 0 0\nsend 1 0 0x80000020 7")) {
			// -2147483625 is 0x80000017 as a signed int, so this waits for the event the client
			// raises for that call.
			Session.await(s.server, "event 0 4 -2147483625 1 0");
			Session.await(s.client, "media: play audio/x-wav, 48 bytes, volume 100");
			Session.await(s.client, "media: play audio/midi, 26 bytes, volume 100");
			Session.await(s.client, "phone: vibrate 700");
		}
	}

	@Test
	public void openUrlGoesToPlatformRequest() throws Exception {
		try (Session s = Session.run("send 1 0 0x80000002 1 256 1\nsend 0 0 0x01000000 text:http://example.com/swimmer hex:00\n"
				+ "send 1 0 0x80010000 0x01000000")) {
			Session.await(s.client, ".*following URL: http://example.com/swimmer");
		}
	}
}
