/*
 * Runs the client with no server listening, since Session() alone never calls serve.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Connection failure. */
public class ConnectionFailureTest {
	@Test
	public void givesUpAfterTheFourthFailedConnect() throws Exception {
		try (Session s = new Session()) {
			s.start();
			Session.await(s.client, "connect failed.*");
			// The pause gives any further attempts time to print, so a count of exactly four shows
			// the retries stopped.
			Thread.sleep(3000);
			assertEquals(4, Session.count(s.client, "connect failed.*"));
			/* "Unable to connect!" stops the connect animation */
			assertEquals(0, s.pixel(88, 100));
		}
	}
}
