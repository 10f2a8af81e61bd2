import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Server data, bytecode, VM exceptions, sending, memory calls. */
public class VmTest {
	@Test
	public void serverDataFillsBanksCodeHandlersAndRegisters() throws Exception {
		try (Session s = Session.run("send 1 0 0x80000002 1 8 4\nsend 1 0 0x80000002 2 8 1\nsend 1 0 0x80000002 3 8 2\n"
				+ "send 0 0 0x01000000 5 -6 7\nsend 0 0 0x02000000 hex:0102ff\nsend 0 0 0x03000000 hex:0005fffe\n"
				+ "send 1 0 0x80000013 0x02000000 3\nsend 1 0 0x80000013 0x03000000 2\n"
				+ "send 0 3 4 100000\nsend 1 0 0x80000013 0x60000004 1\n"
				/* argument registers for the code that handler 0 now runs every frame: send two cells */
				+ "send 0 1 0 " + Session.op(13, 14, 0, 0x30) + " " + Session.op(13, 8, 2, 0) + "\nsend 0 2 0x30 0x80000013\n"
				+ "send 0 5 0 0x01000001 2\nsend 0 2 0 0\nwait 300\nsend 0 2 0 0x80000000")) {
			// Bank 0x02000000 (33554432) holds the bytes 01 02 ff, which come back as the signed
			// words 1 2 -1.
			Session.await(s.server, "memory 0 33554432 1 2 -1");
			// Bank 0x03000000 (50331648) holds hex:0005fffe, which comes back as two signed 16-bit
			// values, 5 and -2.
			Session.await(s.server, "memory 0 50331648 5 -2");
			// Parses the word reported for 0x60000004, which is 1610612740 in decimal, after the
			// script sent 100000 with "send 0 3 4 100000".
			int clock = Integer.parseInt(Session.await(s.server, "memory 0 1610612740 (\\d+)").group(1));
			assertEquals(true, clock >= 100000 && clock < 110000);
			// Reading from 0x01000001 (16777217) skips the first of the words 5 -6 7 written at
			// 0x01000000.
			Session.await(s.server, "memory 0 16777217 -6 7");
		}
	}

	@Test
	public void bytecodeComputesAsWritten() throws Exception {
		/* constants from cell 32 on; an immediate's offset counts from the next instruction */
		int[] k = {6, 7, 3, 100, 5, 0, 1, 42, 0x40, 3};
		String[] code = {
			Session.op(81, 1, 1, 31), Session.op(16, 2, 1, 31), Session.op(20, 3, 2, 31), Session.op(22, 4, 3, 31),
			Session.op(30, 5, 4, 1), Session.op(32, 6, 5, 2), Session.op(14, 15, 0, 6), Session.op(5, 6, 0, 0x40),
			Session.op(81, 7, 7, 27), Session.op(81, 8, 8, 27), Session.op(24, 8, 8, 7), Session.op(77, 7, 26, 2),
			Session.op(5, 8, 0, 0x41), Session.op(13, 11, 0, 2), Session.op(5, 9, 0, 0x42), Session.op(13, 9, 0, 3),
			Session.op(81, 9, 9, 22), Session.op(13, 8, 2, 0), "0", Session.op(81, 0, 0, 20), Session.op(81, 1, 1, 20),
			Session.op(13, 14, 0, 0x30), Session.op(13, 8, 2, 0)};
		StringBuilder constants = new StringBuilder();
		for (int c : k) constants.append(' ').append(c);
		// Code goes into cells 0 onward and the constants into cells 32 onward, which the
		// immediate offsets count towards.
		try (Session s = Session.run("send 0 1 0 " + String.join(" ", code) + "\nsend 0 1 32" + constants
				+ "\nsend 0 2 0x30 0x80000013\nsend 1 0 0")) {
			/* -(((6 + 7) * 3 - 100 ... ) << 2), the sum 5 + 4 + 3 + 2 + 1, and 42 from a subroutine */
			Session.await(s.server, "memory 0 64 -220 15 42");
		}
	}

	@Test
	public void exceptionsReachHandler8UntilTheServerClearsThem() throws Exception {
		// After each "send 1 0 ..." comes a wait and, twice, "send 0 3 14 0", which this test
		// treats as the server clearing the pending exception.
		try (Session s = Session.run("send 0 1 0 0xff000000 " + Session.op(21, 1, 1, 0) + " 0 " + Session.op(13, 10, 0, 1)
				+ "\nsend 1 0 0\nwait 200\nsend 1 0 1\nwait 200\nsend 0 3 14 0\nsend 1 0 1\nwait 200\nsend 0 3 14 0\nsend 1 0 3")) {
			/* bad opcode at 0; division by zero at 1, not run while the first is pending; cycle limit */
			Session.await(s.server, "event 0 8 2 0 0");
			Session.await(s.server, "event 0 8 8 1 1");
			// The cycle-limit event's two numbers vary from run to run, so only digits are
			// matched.
			Session.await(s.server, "event 0 8 5 \\d+ \\d+");
			// Exactly one division-by-zero event proves the first "send 1 0 1", which came while
			// the bad-opcode exception was pending, raised nothing.
			assertEquals(1, Session.count(s.server, "event 0 8 8 .*"));
		}
	}

	@Test
	public void sendbackAreasGoToTheServerWhenTheClientChangesThem() throws Exception {
		/* handler 0, run every frame, fills memory with the arguments the server sets */
		try (Session s = Session.run("send 1 0 0x80000002 1 4 4\nsend 3 0 0x01000000 4 0\nsend 0 0 0x01000000 9\nwait 300\n"
				+ "send 0 5 0 0x01000001 5 2\nsend 0 2 0 0x80000010\nwait 300\nsend 0 2 0 0x80000000\nsend 3 1 0x01000000 4 0\n"
				+ "send 0 5 0 0x01000000 7 1\nsend 0 2 0 0x80000010\nwait 300\nsend 0 2 0 0x80000000\nsend 1 0 0x80000013 0x01000000 4")) {
			// The server's own 9 is reported only together with the 5 5 that the handler wrote
			// from offset one.
			Session.await(s.server, "memory 0 16777216 9 5 5 0");
			Session.await(s.server, "memory 0 16777216 7 5 5 0");
			/* neither the server's own write nor a change after the area's removal came back */
			assertEquals(2, Session.count(s.server, "memory 0 16777216 .*"));
		}
	}

	@Test
	public void memoryCallsFillSortCopyAndRandomise() throws Exception {
		try (Session s = Session.run("send 1 0 0x80000002 1 12 4\nsend 1 0 0x80000010 0x01000000 7 4\nsend 1 0 0x80000013 0x01000000 6\n"
				+ "send 0 0 0x01000000 3 30 1 10 2 20\nsend 1 0 0x8000000F 0x01000000 3 2 0\n"
				+ "send 1 0 0x8000000E 0x01000006 0x01000000 6\nsend 1 0 0x80000013 0x01000006 6\n"
				+ "send 1 0 0x8000001C 0x01000000 4\nsend 1 0 0x80000013 0x01000000 4\nsend 1 0 0x80000007 0x1234")) {
			Session.await(s.server, "memory 0 16777216 7 7 7 7 0 0");
			// Sorting three two-cell records by their first cell turns 3 30 1 10 2 20 into 1 10 2
			// 20 3 30, read here from the copy at 0x01000006 (16777222).
			Session.await(s.server, "memory 0 16777222 1 10 2 20 3 30");
			// -2147483620 is the call 0x8000001C as a signed word, and 16777216 is the area
			// 0x01000000.
			Session.await(s.server, "event 0 4 -2147483620 1 16777216");
			String random = Session.await(s.server, "memory 0 16777216 (-?\\d+ ){3}-?\\d+").group();
			// Randomising must leave the first four cells differing from the sorted 1 10 2 20.
			assertNotEquals("memory 0 16777216 1 10 2 20", random);
			Session.await(s.client, "R0: 00001234.*");
		}
	}
}
