/*
 * Checks that SMS files dropped in the home sms folder reach the client: as handler 9 events while
 * it runs, and as a message screen at start whose OK connects and whose Cancel quits.
 */
import org.junit.Test;

/** SMS, while running and waiting at start. */
public class SmsTest {
	@Test
	public void messageWhileRunningReachesHandler9() throws Exception {
		try (Session s = Session.run("")) {
			// Writing the file into the sms folder is how Session delivers a message.
			s.sms("9000", "message for player one");
			/* "r player one", four characters a word */
			Session.await(s.server, "event 0 9 " + 0x7220706c + " " + 0x61796572 + " " + 0x206f6e65);
		}
	}

	@Test
	public void messageWaitingAtStartIsShownThenOkConnects() throws Exception {
		try (Session s = new Session().serve("")) {
			s.sms("9000.1", "welcome back");
			s.start();
			s.screen("Form \\[Arcadia message\\] welcome back");
			s.phone("command OK");
			Session.await(s.server, "hello .*");
		}
	}

	@Test
	public void cancelOnTheMessageQuits() throws Exception {
		// No serve call: this test ends at the message screen and needs no server.
		try (Session s = new Session()) {
			s.sms("9000", "bye");
			s.start();
			s.screen("Form \\[Arcadia message\\] bye");
			s.phone("command Cancel");
			s.destroyed();
		}
	}
}
