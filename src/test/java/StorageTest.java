/*
 * Checks resources and packages kept in the file-backed record store. Each second session reuses
 * the first home folder on a new port, so whatever it still finds was written in the earlier run.
 */
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Resources and packages, in RMS across a restart. */
public class StorageTest {
	/**
	 * Writes the two 16-byte names the calls pass as 0x01000000 and 0x01000020, each followed by a
	 * second string 16 bytes further on.
	 */
	static final String NAMES = "send 1 0 0x80000002 1 256 1\nsend 0 0 0x01000000 hex:41414141414141414141414141414141 hex:61616100\n"
			+ "send 0 0 0x01000020 hex:42424242424242424242424242424242 hex:62626200\n";

	@Test
	public void resourcesAreCreatedUsedDeletedAndKept() throws Exception {
		try (Session s = new Session()) {
			File png = new File(s.home, "tile.png");
			// A 4x4 image whose top-left pixel is 0xff00ff, the colour checked at 20,20 once the
			// client draws it there.
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB) {{ setRGB(0, 0, 0xff00ff); }}, "png", png);
			s.serve("expect 4\n" + NAMES + "send 0 0 0x01000040 hex:63636300\nsend 1 0 0x80000002 2 2 4\nsend 0 0 0x02000000 0x01020304 0x05060708\n"
					/* A from memory, B from resource-data packets */
					+ "send 1 0 0x80000011 0x01000000 0x01000010 0x02000000 2\nsend 1 0 0x80000011 0x01000020 0x01000030 0 " + png.length()
					+ "\nsend 0 4 0 file:tile.png\nsend 1 0 0x8000000C 3 0x01000020 0\nsend 1 0 0x80000009 3 0 20 20\n"
					+ "send 1 0 0x80000002 3 4 4\nsend 1 0 0x80000012 0x01000000 0 0x03000000\nsend 1 0 0x80000013 0x03000000 2\n"
					/* "ccc" is only in the JAD */
					+ "send 1 0 0x80000012 0 0x01000040 0x03000002\nsend 1 0 0x80000013 0x03000002 1\n"
					+ "send 1 0 0x80000021 0 0x01000010\nsend 1 0 0x80000012 0x01000000 0 0x03000000").start("res-ccc: 0A0B0C0D");
			// -2147483636 is 0x8000000C and -2147483630 is 0x80000012 as signed ints; 50331648 is
			// 0x03000000.
			Session.await(s.server, "event 0 4 -2147483636 1 3");
			Session.await(s.server, "event 0 4 -2147483630 1 50331648");
			// The bytes 01 to 08 of A come back as the words 0x01020304 and 0x05060708.
			Session.await(s.server, "memory 0 50331648 16909060 84281096");
			// 168496141 is 0x0A0B0C0D, the res-ccc value from the JAD, loaded into 0x03000002.
			Session.await(s.server, "memory 0 50331650 168496141");
			// After the 0x80000021 call the same load is answered with 2 instead of 1.
			Session.await(s.server, "event 0 4 -2147483630 2 50331648");
			org.junit.Assert.assertEquals(0xff00ff, s.pixel(20, 20));
			s.close();
			// A new port but the same home folder, so the first run's record store is reopened.
			try (Session again = new Session(s.home, Session.freePort())) {
				/* B is still there, then deleted by name; A again, then all deleted */
				again.serve("expect 4\n" + NAMES + "send 1 0 0x8000000C 3 0x01000020 0\nsend 1 0 0x80000021 0x01000020 0\n"
						+ "send 1 0 0x8000000C 4 0x01000020 0\nsend 1 0 0x80000002 2 2 4\nsend 1 0 0x80000011 0x01000000 0x01000010 0x02000000 2\n"
						+ "send 1 0 0x80000012 0x01000000 0 0x02000000\nsend 1 0 0x80000021 0 0\nsend 1 0 0x80000012 0x01000000 0 0x02000001").start();
				Session.await(again.server, "event 0 4 -2147483636 1 3");
				Session.await(again.server, "event 0 4 -2147483636 2 4");
				// 33554432 and 33554433 are 0x02000000 and 0x02000001, the targets of the two
				// loads.
				Session.await(again.server, "event 0 4 -2147483630 1 33554432");
				Session.await(again.server, "event 0 4 -2147483630 2 33554433");
			}
		}
	}

	@Test
	public void packageSavedInOneRunIsLoadedInTheNext() throws Exception {
		String name = "send 1 0 0x80000002 1 256 1\nsend 0 0 0x01000000 hex:50505050505050505050505050505050\n";
		// The 4242 written to address 0x40 between calls 0x8000001D and 0x8000001E goes into the
		// package, and the read-back of 0 shows memory kept its old value.
		try (Session s = Session.run(name + "send 1 0 0x8000001D 0x01000000 0 1\nsend 0 0 0x00000040 4242\nsend 1 0 0x8000001E 0\n"
				+ "send 1 0 0x80000013 0x00000040 1")) {
			/* recorded, not applied */
			Session.await(s.server, "memory 0 64 0");
			s.close();
			try (Session again = new Session(s.home, Session.freePort())) {
				again.serve("expect 4\n" + name + "send 1 0 0x80000006 0x01000000 0\nsend 1 0 0x80000013 0x00000040 1").start();
				// -2147483642 is 0x80000006, the call that loads the package by name in the new
				// run; 4242 at address 64 shows its write carried out.
				Session.await(again.server, "event 0 4 -2147483642 1 0");
				Session.await(again.server, "memory 0 64 4242");
			}
		}
	}
}
