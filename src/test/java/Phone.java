/*
 * Lets a test process work the emulator through pipes: every stdin line is acted on against the
 * display current at that moment, and each ends with a "phone: done" echo that Session.phone waits
 * for. Any exception is printed as "phone: failed" and the loop reads on, so one bad command does
 * not end the run.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs MicroEmulator's Headless in this JVM (also as its device, to see vibrate) and works the
 * phone for the tests: one command a line on standard input, answers behind "phone:".
 * pixel X Y | screen | text STRING | command LABEL | any DisplayAccess method with int arguments.
 */
public class Phone extends J2SEDevice {
	@Override
	public boolean vibrate(int duration) {
		System.out.println("phone: vibrate " + duration);
		return true;
	}

	public static void main(String[] args) throws Exception {
		// Starts the emulator with the arguments Session passes: this class as device, file RMS,
		// the push implementation and the JAD.
		Headless.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.split(" ");
			// Everything after the first word, so a text command can carry spaces; the other
			// commands use the split words instead.
			String arg = line.substring(w[0].length()).trim();
			try {
				// Looked up for each command, since the current screen changes between commands.
				DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
				Displayable current = display.getCurrent();
				if (w[0].equals("pixel")) {
					BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
					// Drops the alpha byte and prints six hex digits, which Session.pixel parses
					// in base 16.
					System.out.println(String.format("phone: pixel %s %s %06x", w[1], w[2], screen.getRGB(Integer.parseInt(w[1]), Integer.parseInt(w[2])) & 0xffffff));
				} else if (w[0].equals("screen")) {
					String text = current instanceof TextBox ? ((TextBox) current).getString()
							: current instanceof Form ? ((StringItem) ((Form) current).get(0)).getText() : "";
					System.out.println("phone: screen " + current.getClass().getSimpleName() + " [" + current.getTitle() + "] " + text);
				} else if (w[0].equals("text")) {
					((TextBox) current).setString(arg);
				} else if (w[0].equals("command")) {
					// getCommands is reached through reflection with access forced on; every
					// command whose label equals the argument is fired.
					Method commands = Displayable.class.getDeclaredMethod("getCommands");
					commands.setAccessible(true);
					for (Object c : (Vector<?>) commands.invoke(current)) {
						if (((Command) c).getLabel().equals(arg)) display.commandAction((Command) c, current);
					}
				} else {
					// Any other first word names a DisplayAccess method taking one int per
					// remaining word, so "keyPressed 53" calls keyPressed(53).
					Class<?>[] types = new Class<?>[w.length - 1];
					Object[] values = new Object[w.length - 1];
					for (int i = 1; i < w.length; i++) {
						types[i - 1] = int.class;
						values[i - 1] = Integer.parseInt(w[i]);
					}
					DisplayAccess.class.getMethod(w[0], types).invoke(display, values);
				}
			} catch (Exception e) {
				System.out.println("phone: failed " + e);
			}
			// Printed after failures too, so a command that throws still returns control to
			// Session.phone.
			System.out.println("phone: done " + line);
		}
	}
}
