/*
 * Stand-in for the phone's SMS service, which MicroEmulator leaves empty (the connection of
 * microemu-jsr-120 opens to null). It comes before microemu-jsr-120 on MicroEmulator's class path.
 *
 * Messages come from a folder (system property sms.dir, default "sms"): each file is one text
 * message, named by its port ("9000", or "9000.anything"); files are taken in name order and
 * deleted when received.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	static final File FOLDER = new File(System.getProperty("sms.dir", "sms"));

	private String port;
	private volatile boolean open = true;

	public javax.microedition.io.Connection open(String name) {
		port = name.substring(name.lastIndexOf(':') + 1);
		return this;
	}

	/** The first message file waiting for the port, or null. */
	public static File waiting(String port) {
		File[] files = FOLDER.listFiles((dir, name) -> name.equals(port) || name.startsWith(port + "."));
		if (files == null || files.length == 0) return null;
		Arrays.sort(files);
		return files[0];
	}

	public Message receive() throws IOException {
		File file;
		while ((file = waiting(port)) == null) {
			if (!open) throw new InterruptedIOException("connection closed");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
		file.delete();
		return new Text(text);
	}

	/** Tells the listener of each message that arrives, until the connection is closed. */
	public void setMessageListener(MessageListener listener) {
		Thread poll = new Thread(() -> {
			while (open) {
				File file = waiting(port);
				if (file != null) listener.notifyIncomingMessage(this);
				/* wait until that message has been received */
				while (open && file != null && file.exists()) sleep();
				sleep();
			}
		});
		poll.setDaemon(true);
		poll.start();
	}

	private static void sleep() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() {
		open = false;
	}

	/**
	 * Always a text message, whatever the type; JSR-120 gives a BinaryMessage for BINARY_MESSAGE.
	 */
	public Message newMessage(String type) {
		return new Text("");
	}

	public Message newMessage(String type, String address) {
		return new Text("");
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException {
		throw new IOException("this stand-in only receives");
	}

	/** A received text message. */
	private class Text implements TextMessage {
		private String text;

		Text(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getAddress() {
			return "sms://:" + port;
		}

		public void setAddress(String address) {
		}

		/**
		 * The time of the call, not the sending time JSR-120 reports.
		 */
		public Date getTimestamp() {
			return new Date();
		}
	}
}
