/*
 * Stand-in for the phone's media player. MicroEmulator's own Manager plays through the host's
 * sound device, which these machines lack, and its WAV player has no VolumeControl; this class
 * takes its place (it comes before microemulator.jar on MicroEmulator's class path).
 *
 * A player reads its whole stream, moves through the MIDP player states and keeps its volume
 * control's level and mute. It makes no sound: start() prints what would be played, as
 * "media: play TYPE, N bytes, volume LEVEL".
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) data.write(buffer, 0, n);
		return new StandInPlayer(type, data.size());
	}

	/** A player that is its own volume control. */
	private static class StandInPlayer implements Player, VolumeControl {
		private final String type;
		private final int length;
		private int state = UNREALIZED;
		private int level = 100;
		private boolean muted;

		StandInPlayer(String type, int length) {
			this.type = type;
			this.length = length;
		}

		public void realize() {
			if (state == UNREALIZED) state = REALIZED;
		}

		public void prefetch() {
			realize();
			if (state == REALIZED) state = PREFETCHED;
		}

		public void start() {
			prefetch();
			if (state != PREFETCHED) return;
			state = STARTED;
			System.out.println("media: play " + type + ", " + length + " bytes, volume " + level);
		}

		public void stop() {
			if (state == STARTED) state = PREFETCHED;
		}

		public void deallocate() {
			stop();
			if (state == PREFETCHED) state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public int getState() {
			return state;
		}

		public Control getControl(String name) {
			return "VolumeControl".equals(name) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] {this};
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean muted) {
			this.muted = muted;
		}

		public boolean isMuted() {
			return muted;
		}

		public String getContentType() {
			return type;
		}

		/**
		 * The time is ignored; MIDP seeks and returns the media time actually set.
		 */
		public long setMediaTime(long time) {
			return 0;
		}

		public long getMediaTime() {
			return 0;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public void setLoopCount(int count) {
		}

		/**
		 * Listeners are ignored; MIDP players send them events such as STARTED and END_OF_MEDIA.
		 */
		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
