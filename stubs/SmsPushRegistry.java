/*
 * Stand-in for the phone's push registry, which in MicroEmulator lists no connection at all.
 * Registered with MicroEmulator's option --impl SmsPushRegistry: it lists "sms://:9000" while a
 * text message waits for port 9000 in the SMS stand-in's folder (see org.microemu.cldc.sms.Connection).
 */
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

public class SmsPushRegistry implements PushRegistryDelegate, Implementation {
	private static final String PORT = "9000";

	public SmsPushRegistry() {
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public String[] listConnections(boolean available) {
		return Connection.waiting(PORT) == null ? new String[0] : new String[] {"sms://:" + PORT};
	}

	/**
	 * Registration is ignored here; MIDP's PushRegistry would record it.
	 */
	public void registerConnection(String connection, String midlet, String filter) {
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	public long registerAlarm(String midlet, long time) {
		return 0;
	}
}
