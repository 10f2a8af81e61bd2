import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of the client as users run it: the Swimmer MIDlet in MicroEmulator (headless, with the
 * SMS and push stand-ins) against the stand-in server, which plays the given scripts.
 */
class Session implements AutoCloseable {
	static final String LIB = "target/lib/";
	final File home;
	final int port;
	/**
	 * These lists are synchronized because reader threads add lines while tests search them.
	 */
	final List<String> server = Collections.synchronizedList(new ArrayList<String>());
	final List<String> client = Collections.synchronizedList(new ArrayList<String>());
	private Process standIn;
	private Process phone;
	private Writer input;

	/** A session in a new home folder, the server on a free port. */
	Session() throws IOException {
		// A new temporary folder per session keeps RMS and SMS files apart.
		this(Files.createTempDirectory("swimmer").toFile(), freePort());
	}

	Session(File home, int port) {
		this.home = home;
		this.port = port;
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			// The socket closes on return, so the port is free for the server process.
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in server with these scripts, one a connection. */
	Session serve(String... scripts) throws IOException {
		// The server gets the stubs and the Bouncy Castle jar, then the port, then one script file
		// per connection in order.
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", "target/stubs" + File.pathSeparator + LIB + "bcprov-jdk18on.jar", "StandInServer", "" + port));
		for (int i = 0; i < scripts.length; i++) {
			// The port in the file name keeps the scripts of two sessions sharing one home apart.
			File f = new File(home, "script" + port + "-" + i);
			Files.write(f.toPath(), scripts[i].getBytes(StandardCharsets.UTF_8));
			command.add(f.getPath());
		}
		// Its errors are merged into the same lines as its output.
		standIn = read(new ProcessBuilder(command).redirectErrorStream(true).start(), server);
		return this;
	}

	/** Collects what a process prints. */
	private static Process read(Process process, List<String> lines) {
		// One thread per process drains its output, so the process does not stall on a full pipe.
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) lines.add(line);
			} catch (IOException e) {
				lines.add("output closed: " + e);
			}
		}).start();
		return process;
	}

	/** Starts the client with the shipped JAD, its server port set to this session's, and these lines added. */
	Session start(String... jadLines) throws IOException {
		// The jar name becomes an absolute URI. Only the exact "ServerPort: 8889" line is
		// rewritten.
		String jad = new String(Files.readAllBytes(new File("target/Swimmer.jad").toPath()), StandardCharsets.UTF_8)
				.replace("Swimmer.jar", new File("target/Swimmer.jar").getAbsoluteFile().toURI().toString())
				.replace("ServerPort: 8889", "ServerPort: " + port);
		/* "Name:" alone takes the property out */
		for (String line : jadLines) jad = jad.replaceAll("(?m)^" + line.split(":")[0] + ":.*\n", "") + (line.endsWith(":") ? "" : line + "\n");
		File jadFile = new File(home, "Swimmer.jad");
		Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
		new File(home, "sms").mkdirs();
		String cp = String.join(File.pathSeparator, "target/test-classes", "target/stubs", LIB + "microemulator.jar", LIB + "microemu-jsr-120.jar");
		// user.home points RMS at this home, so a later Session on the same home sees saved
		// records.
		phone = read(new ProcessBuilder("java", "-Duser.home=" + home, "-Dsms.dir=" + new File(home, "sms"), "-cp", cp, "Phone",
				"--device", "Phone", "--rms", "file", "--impl", "SmsPushRegistry", "--appclasspath", LIB + "bcprov-jdk18on.jar",
				jadFile.getPath()).redirectErrorStream(true).start(), client);
		input = new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8);
		return this;
	}

	/** A session whose server plays this script after hello; returns once the client has said hello. */
	static Session run(String script) throws Exception {
		// "expect 4" makes the server wait for the hello before playing the script.
		Session s = new Session().serve("expect 4\n" + script);
		s.start();
		await(s.server, "hello .*");
		return s;
	}

	/** Works the phone, and waits until it has done so. */
	void phone(String command) throws Exception {
		input.write(command + "\n");
		input.flush();
		// Pattern.quote is used because commands may contain regex characters.
		await(client, "phone: done " + Pattern.quote(command));
	}

	/** The RGB of a screen pixel. */
	int pixel(int x, int y) throws Exception {
		phone("pixel " + x + " " + y);
		// The colour comes back as hex text.
		return Integer.parseInt(await(client, "phone: pixel " + x + " " + y + " (\\w+)").group(1), 16);
	}

	/** Sends an SMS to the running client. */
	void sms(String name, String text) throws IOException {
		new File(home, "sms").mkdirs();
		Files.write(new File(home, "sms/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits for the first line that matches. */
	static Matcher await(List<String> lines, String regex) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		// 400 tries of 50 ms give about 20 seconds before failing.
		for (int t = 0; t < 400; t++) {
			synchronized (lines) {
				for (String line : lines) {
					Matcher m = p.matcher(line);
					// The whole line must match. The first match wins, even a line from earlier in
					// the run.
					if (m.matches()) return m;
				}
			}
			Thread.sleep(50);
		}
		fail("no line matches " + regex + " in:\n" + String.join("\n", lines));
		// This is never reached, because fail throws.
		return null;
	}

	static long count(List<String> lines, String regex) {
		synchronized (lines) {
			return lines.stream().filter(l -> l.matches(regex)).count();
		}
	}

	/** Waits until the MIDlet has asked to be destroyed. */
	void destroyed() throws InterruptedException {
		await(client, "notifyDestroyed");
	}

	/** Waits until the current screen, as "Class [title] text", matches. */
	void screen(String regex) throws Exception {
		// The screen is asked for up to 40 times, 250 ms apart, until a line matches.
		for (int t = 0; t < 40 && count(client, "phone: screen " + regex) == 0; t++) {
			phone("screen");
			Thread.sleep(250);
		}
		await(client, "phone: screen " + regex);
	}

	/** One instruction word: opcode and three register fields. */
	static String op(int opcode, int r1, int r2, int r3) {
		// Each field takes 8 bits, and wider values spill into the field to the left. For example,
		// op(13, 14, 0, 0x39) is 0x0d0e0039.
		return String.format("0x%08x", opcode << 24 | r1 << 16 | r2 << 8 | r3);
	}

	@Override
	public void close() throws IOException {
		// destroyForcibly does not wait for the processes to exit.
		if (phone != null) phone.destroyForcibly();
		if (standIn != null) standIn.destroyForcibly();
	}
}
