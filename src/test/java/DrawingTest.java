import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Drawing. */
public class DrawingTest {
	@Test
	public void fillImagesFramesAndTargetsReachTheScreen() throws Exception {
		// op packs four 8-bit fields, so op(5, 0, 0, 0x40) is 0x05000040.
		String code = String.join(" ", Session.op(13, 14, 0, 0x39), Session.op(5, 0, 0, 0x40), Session.op(13, 8, 2, 0),
				Session.op(81, 0, 0, 12), Session.op(81, 1, 1, 12), Session.op(67, 0, 0, 1), Session.op(67, 0, 5, 1), Session.op(13, 8, 2, 0));
		// The 0 3 packets set registers from 10. The grey fill is limited to the left 88 columns,
		// which pixels at x 40 and 130 check.
		try (Session s = Session.run("send 0 3 10 0 0 88 220\nsend 1 0 0x8000000A 0 0 176 220 0x808080\nsend 0 3 10 0 0 176 220\n"
				/* image 0: 2x2 ARGB from memory; image 1: 4x4 8-bit tile in a byte bank, pixel 2 green; palette 0 red, 200 green, alpha 255 */
				+ "send 1 0 0x80000002 1 4 4\nsend 0 0 0x01000000 0xff00ff00 0xff00ff00 0xff00ff00 0xff00ff00\n"
				+ "send 1 0 0x8000000B 0 0x01000000 0 2 2 0x20\nsend 1 0 0x80000002 2 16 1\nsend 0 0 0x02000000 hex:0000c800000000000000000000000000\n"
				+ "send 1 0 0x80000002 3 1024 4\nsend 0 0 0x03000000 255 0 0 255\nsend 0 0 0x03000320 0 255 0 255\n"
				+ "send 1 0 0x8000000B 1 0x02000000 0x03000000 4 4 0x208\n"
				/* code 0: draw, keep the returned frame width at 0x40; code 3: set tile pixels 0 and 5 to green */
				+ "send 0 1 0 " + code + "\nsend 0 1 16 0x02000000 200\nsend 0 2 0x39 0x80000009\nsend 1 0 3\n"
				+ "send 1 0 0x80000008 0 1 2 2 0\nsend 0 0 0x00000050 1 3\nsend 1 0 0x80000008 1 0x00000050 4 2 8\n"
				+ "send 1 0 0 0 1 100 100\nsend 1 0 0x80000013 0x00000040 1\nsend 1 0 0 1 0 50 50\n"
				+ "send 1 0 0 1 1 60 60\nsend 1 0 0x80000013 0x00000040 1\n"
				/* image 2: empty, drawn into, then drawn on the screen */
				+ "send 1 0 0x8000000B 2 0 0 8 8 0x400\nsend 1 0 0x8000001F 2\nsend 1 0 0x8000000A 0 0 8 8 0x0000ff\n"
				+ "send 1 0 0x8000001F -1\nsend 1 0 0x80000009 2 0 140 10")) {
			// Code 0 runs twice. The memory at 0x40 is reported once per run, holding 1 and then
			// 3.
			Session.await(s.server, "memory 0 64 1");
			Session.await(s.server, "memory 0 64 3");
			Session.await(s.server, "script done");
			// This gives the last draws time to reach the screen before pixels are read.
			Thread.sleep(300);
			assertEquals(0x808080, s.pixel(40, 150));
			assertEquals(0, s.pixel(130, 150));
			assertEquals(0x00ff00, s.pixel(100, 100));
			assertEquals(0x00ff00, s.pixel(50, 50));
			assertEquals(0xff0000, s.pixel(50, 51));
			assertEquals(0xff0000, s.pixel(60, 60));
			assertEquals(0x00ff00, s.pixel(61, 60));
			assertEquals(0x00ff00, s.pixel(60, 61));
			// Image 2 was filled blue while it was the target, then drawn at 140,10.
			assertEquals(0x0000ff, s.pixel(141, 11));
		}
	}
}
