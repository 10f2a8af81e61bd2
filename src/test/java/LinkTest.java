/*
 * Tests the keepalive round trip and the server's writes to register 17 for reset, redirect and
 * exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keepalive; reset, redirect and exit. */
public class LinkTest {
	@Test
	public void pingEchoSetsTheRoundTrip() throws Exception {
		// expect 10 takes the keepalive packet; after 200 ms the client is asked for register 20,
		// logged as 1610612756, which must be above zero.
		try (Session s = Session.run("expect 10\nwait 200\nsend 1 0 0x80000013 0x60000014 1")) {
			Session.await(s.server, "ping 0");
			assertTrue(Integer.parseInt(Session.await(s.server, "memory 0 1610612756 (\\d+)").group(1)) > 0);
		}
	}

	@Test
	public void resetClearsMemoryAndTellsTheServer() throws Exception {
		// Stores 77 at address 0x10, sets register 17 to 3 and expects a type 5 packet, the reset
		// sendReset writes; the read-back of 0 shows the memory was cleared.
		try (Session s = Session.run("send 0 0 0x00000010 77\nsend 0 3 17 3\nexpect 5\nsend 1 0 0x80000013 0x00000010 1")) {
			Session.await(s.server, "reset 0");
			Session.await(s.server, "memory 0 16 0");
		}
	}

	@Test
	public void redirectConnectsToTheNewServerThenExitEndsTheMidlet() throws Exception {
		try (Session other = new Session().serve("expect 4\nsend 0 3 17 4");
				Session s = Session.run("send 0 3 6 0x7f000001 " + other.port + "\nsend 0 3 17 1")) {
			Session.await(other.server, "hello 0 176 220 \\d 3");
			s.destroyed();
			// The first server saw hello once, so the client never reconnected to it before
			// exiting.
			assertEquals(1, Session.count(s.server, "hello .*"));
		}
	}
}
