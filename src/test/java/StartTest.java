import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start and connect. */
public class StartTest {
	@Test
	public void splashThenHelloAndConnected() throws Exception {
		// The wait comes before the register read, so the splash is still showing when the server
		// asks.
		try (Session s = new Session().serve("expect 4\nwait 300\nsend 1 0 0x80000013 0x60000011 1")) {
			s.start();
			// \d accepts either pointer flag.
			Session.await(s.server, "hello 0 176 220 \\d 3");
			/* registers[17] at the server: connected */
			Session.await(s.server, "memory 0 1610612753 2");
			/* the splash: the logo's colour above the centre, on black */
			assertEquals(0x3060c0, s.pixel(88, 80));
			/* a frame of the connect animation below it */
			assertEquals(0x808080, s.pixel(88, 100));
			// The corner shows the black background.
			assertEquals(0, s.pixel(5, 5));
		}
	}
}
