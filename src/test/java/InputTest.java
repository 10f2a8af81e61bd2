/*
 * Checks the client's input paths end to end: the server URL prompt and its keeping in the home
 * folder, key, pointer and timer events forwarded to the server, and a text box that writes into
 * client memory.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Server URL entry; keys, pointer and timer; text input. */
public class InputTest {
	@Test
	public void serverUrlIsAskedForSavedAndOfferedNextTime() throws Exception {
		// Port 8889 is the JAD's default, so Session.start leaves ServerPort unchanged and an
		// address typed without a port still reaches this server.
		try (Session s = new Session(java.nio.file.Files.createTempDirectory("swimmer").toFile(), 8889).serve("expect 4")) {
			// A line of just a name and colon removes that JAD property, after which the test
			// expects the URL prompt.
			s.start("ServerAddress:");
			s.screen("TextBox \\[Enter server URL\\] ");
			s.phone("text 127.0.0.1");
			s.phone("command Connect");
			/* no port given: 8889 */
			Session.await(s.server, "hello .*");
			s.close();
			// The same home folder, so the second run reopens the file-backed record store of the
			// first.
			try (Session again = new Session(s.home, 8889)) {
				again.start("ServerAddress:");
				again.screen("TextBox \\[Enter server URL\\] 127.0.0.1");
				again.phone("command Quit");
				again.destroyed();
			}
		}
	}

	@Test
	public void keysPointerAndTimerRaiseTheirHandlers() throws Exception {
		// The four expect lines take the events raised by the key, pointer and timer; 0x60000015
		// is logged as 1610612757, so the read-back lists four registers from 21 up.
		try (Session s = Session.run("send 0 3 4 0\nsend 0 3 5 6000\nexpect 2\nexpect 2\nexpect 2\nexpect 2\nsend 1 0 0x80000013 0x60000015 4")) {
			s.phone("keyPressed 53");
			s.phone("keyReleased 53");
			Session.await(s.server, "event 0 1 53 1 .*");
			Session.await(s.server, "event 0 1 53 0 .*");
			s.phone("pointerPressed 10 20");
			Session.await(s.server, "event 0 2 10 20 1");
			/* fire held down: its key state, then the pointer registers */
			s.phone("keyPressed -5");
			// Key code -5 reaches the server as 5.
			Session.await(s.server, "event 0 1 5 1 .*");
			Session.await(s.server, "memory 0 1610612757 16 10 20 1");
			Session.await(s.server, "event 0 5 .*");
		}
	}

	@Test
	public void textInputWritesTheTextOnOkAndNothingOnCancel() throws Exception {
		// The words 78 97 109 101 0 at 0x01000020 hold the title, one character a word, matching
		// the box titled Name below.
		try (Session s = Session.run("send 1 0 0x80000002 1 256 4\nsend 0 0 0x01000020 78 97 109 101 0\n"
				+ "send 1 0 0x8000000D 0x01000000 0x01000020 2\nexpect 2\nsend 1 0 0x80000013 0x01000000 4\n"
				+ "send 1 0 0x8000000D 0x01000000 0x01000020 4")) {
			s.screen("TextBox \\[Name\\] ");
			s.phone("text abc");
			s.phone("command OK");
			Session.await(s.server, "event 0 3 16777216 .*");
			// 16777216 is 0x01000000; the typed text arrives one character a word, ending with 0.
			Session.await(s.server, "memory 0 16777216 97 98 99 0");
			/* the second box starts from the text at the address */
			s.screen("TextBox \\[Name\\] abc");
			s.phone("command Cancel");
			s.screen("ClientCanvas .*");
			Thread.sleep(500);
			// Only the OK press raised event 3, so Cancel sent nothing back.
			assertEquals(1, Session.count(s.server, "event 0 3 .*"));
		}
	}
}
