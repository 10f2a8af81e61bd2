import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 
 * The Swimmer MIDlet.
 * 
 * Creates the virtual machine canvas, which connects to the server on its own thread.
 *
 */
public final class Swimmer extends MIDlet {
	
	/* the one client canvas */
	private ClientCanvas canvas;
	
	protected final void startApp() 
 {
		// startApp runs again after a pause. The null check keeps the single canvas instead of
		// building a second one.
		if (canvas == null) canvas = new ClientCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	protected final void pauseApp() 
 {
	}
	
	protected final void destroyApp(boolean unconditional) 
 {
	}
}
