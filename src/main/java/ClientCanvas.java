/*
 * Runs a register-based bytecode virtual machine on a full-screen MIDP canvas whose code,
 * handlers, memory and images are supplied by a server. The constructor prepares display and key
 * state and starts a thread in run(), which finds a server address (JAD, saved URL or user entry)
 * and then loops about every 25 ms. Each pass resets memory while status register 17 is 1 or 3,
 * turns touch, alarm, key and SMS events into handler calls, runs handler 0, flushes graphics, and
 * replays packets queued by ServerLink into memory banks, code, handlers and registers, or into
 * runs. runCode interprets 32-bit instructions, and negative addresses go to dispatchCommand
 * system calls for drawing, record-store resources, packages, sound and encryption. All state is
 * static and shared by the loop thread and UI callbacks; text input blocks the loop with
 * wait/notify on the instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 
 * Main virtual machine class.
 * 
 * Executes bytecode received from the server and draws the output of the application.
 *
 */
public final class ClientCanvas extends GameCanvas implements Runnable, CommandListener, MessageListener {
	
	/**
	 * Owning midlet, used for JAD properties, Display lookups, platform requests and the final
	 * notifyDestroyed.
	 */
	private static Swimmer midlet;
	/**
	 * The one canvas, set by the constructor; static code uses it for getGraphics and
	 * flushGraphics, as command listener for every screen, and as the monitor that pauses the loop
	 * during text input.
	 */
	private static ClientCanvas instance;
	/**
	 * Filled by updateScreenSize; they bound the splash drawing and are the default clip and
	 * target size after a reset or when drawing returns to the screen.
	 */
	protected static int screenWidth;
	protected static int screenHeight;
	
	/* current target drawing width and height */
	private static int targetWidth;
	private static int targetHeight;
	
	/* memory banks and their types */
	public static byte[] memoryTypes;
	private static boolean[] memoryInitialized;
	/**
	 * Memory banks indexed by the top byte of a 32-bit virtual address; memoryTypes[bank] (1 byte,
	 * 2 short, 4 int) says which of these three arrays holds that bank, and only that array has an
	 * entry for it.
	 */
	public static byte byteMemory[][];
	public static short shortMemory[][];
	public static int intMemory[][];
	
	/* storage for code and handlers */
	private static int code[];
	/**
	 * 256 handler entries: a value with the top bit set is a system call id for dispatchCommand,
	 * any other value is a code address entered as a subroutine.
	 */
	private static int handlers[];
	/**
	 * Before initMemory runs this is a standalone array; afterwards it is the same array as
	 * intMemory[96], so VM writes to bank 96 go straight into these registers.
	 */
	protected static int registers[]; /* first 256 slots of memory bank #96 */
	/**
	 * Shared by call/return opcodes and register push/pop; callStackPtr is the index of the next
	 * free entry.
	 */
	private static int callStack[];
	private static int callStackPtr;
	
	/**
	 * Sendback table: a slot whose address is -1 is free; for a used slot updateSendbacks copies
	 * the watched memory range into sendbackData every frame.
	 */
	protected static int[] sendbackAddrs;
	protected static int[] sendbackLengths;
	protected static int[][] sendbackData;
	
	/* internal image tables */
	private static int[] imageFlags;
	private static int[] imageWidths;
	private static int[] imageHeights;
	private static int[] imageSrcAddrs;
	private static int[] imagePaletteAddrs;
	/**
	 * Resource slot each image was decoded from, or -1; a resource-backed image can be dropped by
	 * freeImageMemory and decoded again from that slot when drawn.
	 */
	private static int[] imageResources;
	/**
	 * Creation time per image; freeImageMemory drops the lowest values first.
	 */
	private static long[] imageLoadTimes;
	private static Image images[];
	/**
	 * Once true, every writeMemory and fillMemory call scans tileAddrs so memory-backed tiles
	 * notice changes.
	 */
	private static boolean alphaTilesActive;
	/**
	 * Set when memory behind a tile changes; the draw system call rebuilds such an image before
	 * drawing it.
	 */
	private static boolean[] imageDirty;
	
	/* images whose pixels are kept in memory */
	private static int[] tileAddrs;
	private static int[] tileSizes;
	/**
	 * ARGB copies of 8-bit indexed tiles; writes and fills keep them in step with memory by
	 * looking values up in tilePalettes.
	 */
	private static int[][] tilePixels;
	private static int[][] tilePalettes;
	
	/* internal sound tables */
	private static int[] soundAddrs;
	private static int[] soundLengths;
	private static int[] soundFlags;
	private static int[] soundVolumes;
	/**
	 * Resource slot holding each sound's WAV bytes, or -1 when no resource is assigned.
	 */
	private static int[] soundResources;
	
	/* lookup tables for tile drawing */
	private static int[][] tileFrameWidths;
	private static int[][] tileFrameHeights;
	private static int[][] tileXOffsets;
	private static int[][] tileYOffsets;
	/**
	 * Number of frames per image; -1 means the image is drawn whole.
	 */
	private static int[] tileCounts;
	private static int[] tileFlagsList;
	
	/* different variables needed by opcodes */
	protected static int[] argumentRegs;
	/**
	 * Program counter of the running code; raiseException reports pc - 1 as the address of the
	 * instruction that failed.
	 */
	private static int pc;
	
	/* resource loading */
	private static String[] resourceNames;
	/**
	 * Resource tables are parallel arrays indexed by slot; recordIds[slot] of 0 marks a free slot
	 * for findFreeResourceSlot.
	 */
	private static String[] resourceMd5s;
	private static byte[][] resourceData;
	/**
	 * True when the slot's data is in the record store (written or listed in the index); false
	 * when the newest bytes exist only in memory and saveResource must run before they are used.
	 */
	private static boolean[] resourceDirty;
	private static long[] resourceLastUse;
	private static int[] recordIds;
	/**
	 * Slot that resource data packets are copied into; -1 until createResource chooses one.
	 */
	private static int currentResource;
	
	/* counters for timer */
	private static long startTime;
	/**
	 * Clock value at the moment startTime was taken; updateTimer adds elapsed milliseconds to it.
	 */
	private static int timeBase;
	
	/* server address */
	private static String serverAddress;
	private static String serverPort;
	
	/* encryption flags */
	protected static boolean encryptionEnabled;
	
	/* set when the application requests exit */
	private static boolean exitRequested;
	
	/* determines if device supports touch screen */
	protected static boolean pointerEvents;
	
	/* number of alpha layers supported in ARGB images */
	protected static int alphaLevels;
	
	/* boot status text */
	private static String statusText;
	
	/* random source */
	private static Random rng;
	
	/* set on Symbian and Sony Ericsson devices */
	private static boolean nativeInputSupported;
	
	/* objects used to display messages to player */
	private static StringItem messageItem;
	private static Form messageForm;
	/**
	 * Non-null while the server URL prompt is shown; run() polls until commandAction sets it back
	 * to null.
	 */
	private static TextBox serverUrlBox;
	private static Command connectCommand;
	private static Command quitCommand;
	
	/* startup animation */
	private static Image connectAnim;
	private static Image logoImage;
	private static int animFrame;
	/**
	 * True while the splash is up; the first image or rectangle draw hides it, and until then each
	 * frame redraws it.
	 */
	private static boolean showingSplash;
	private static boolean splashAnimating;
	
	/* lowlevel networking */
	protected static Vector packetQueue;
	/**
	 * Reader over the payload of the packet being processed; processPacket creates it and
	 * handlePacketData continues reading from the same position.
	 */
	private static DataInputStream packetIn;
	private static ByteArrayInputStream packetBuffer;
	private static byte[] packetPayload;
	/**
	 * Send time per ping id; a pong's param indexes it to compute the round trip into register 20.
	 */
	protected static long[] sentTimes;
	protected static long lastPacketTime;
	
	/* downloaded packages */
	private static ByteArrayOutputStream pkgBuffer;
	/**
	 * Non-null between the begin-package and end-package system calls; while set, data packets are
	 * recorded rather than applied.
	 */
	private static DataOutputStream pkgOut;
	private static String pkgName;
	private static String pkgDisplayName;
	
	/* keepalive timer */
	private static long nextKeepAlive;
	
	/* encryption */
	public static AsymmetricBlockCipher cipher;
	/**
	 * 0 none, 1 Blowfish, 2 RSA, as chosen by the encryption system call; processQueuedPackets
	 * decrypts incoming packets only in mode 1.
	 */
	public static int encryptionMode;
    
	/* recordstore containing all resources */
	private static RecordStore dataStore;
	/**
	 * Hex name built from registers 0 to 3; the data store uses this name and the index store the
	 * same name plus 'i'.
	 */
	private static String storeName;
	/**
	 * False until loadIndex has read the slot table for the current store; reset whenever the
	 * store name changes.
	 */
	private static boolean indexLoaded;
	/**
	 * Name of the stores currently open, or null; openStores compares it with storeName to decide
	 * whether to reopen.
	 */
	private static String openStoreName;
	/**
	 * Estimate of record store space, refreshed from getSizeAvailable and raised by deleteResource
	 * as records are removed.
	 */
	private static int freeSpace;
	private static RecordStore indexStore;
	
	/* native text input */
	private static TextBox inputBox;
	private static Command okCommand;
	private static Command cancelCommand;
	/**
	 * VM address whose string seeds the text box and later receives the entered characters.
	 */
	private static int inputAddr;
	/**
	 * inputActive is true while the text box is shown; inputDone marks that OK was pressed and the
	 * text still has to be written back.
	 */
	protected static boolean inputActive;
	private static boolean inputDone;

	/* current graphics clip rectangle coordinates */
	private static int clipX1;
	private static int clipY1;
	private static int clipX2;
	private static int clipY2;

	/* exception flag */
	private static boolean exceptionPending;

	/* current graphics target */
	private static Graphics graphics;

	/* Key and touch event handling */
	private static boolean pointerPressedFlag;
	private static boolean pointerReleasedFlag;
	private static boolean pointerDraggedFlag;
	private static int pointerX;
	private static int pointerY;
	private static int[] keyMap;
	/**
	 * Queue of two-byte events (key + 128, then 1 down or 0 up) filled on the UI thread and
	 * drained by processKeyEvents.
	 */
	private static Vector keyEvents;
	
	/**
	 * Encoded text of the last SMS received on the listening port, waiting for
	 * processIncomingPayload on the loop thread.
	 */
	private static byte[] incomingPayload;
	
	/**
	 * The loop thread starts before the splash images load here; run() sleeps 200 ms before
	 * drawing anything.
	 */
	protected ClientCanvas(Swimmer midlet) 
 {
		// false keeps key events flowing to keyPressed and keyReleased, which fill keyEvents.
		super(false);

		packetQueue = new Vector();
		ClientCanvas.midlet = midlet;
		instance = this;
		
		/* enable fullscreen mode */
		super.setFullScreenMode(true);
		// Reported to the VM in no register here; kept for other code reading pointerEvents.
		pointerEvents = super.hasPointerEvents();
		
		alphaLevels = 0;
		int m;
		// Reduces the display's alpha level count to 0, 1 or 3: e.g. 2 levels gives 1, 256 levels
		// gives 3, and a count of 0 leaves 0.
		if ((m = Display.getDisplay(midlet).numAlphaLevels()) > 0 && m <= 2) alphaLevels = 1;
		if (m > 2) alphaLevels = 3;

		/* read server address and port from JAD */
		serverAddress = midlet.getAppProperty("ServerAddress");
		// Either property may be absent; a null address makes run() ask the user for a server URL.
		serverPort = midlet.getAppProperty("ServerPort");
		
		/* the screen size */
		updateScreenSize();
		
		/* create registers and initialize key mappings*/
		registers = new int[256];
		// Must run before the thread starts, since processKeyEvents reads keyEvents and keyMap on
		// every frame.
		initKeyMap();
		
		/* set next keepalive time */
		nextKeepAlive = System.currentTimeMillis() + 1000;

		/* sent times */
		sentTimes = new long[256];
		
		/* set status - RESET */
		registers[17] = 0;
		
		/* start timer */
		startTime = System.currentTimeMillis();
		
		/* create rng */
		rng = new Random();
		
		/* create current graphics */
		graphics = super.getGraphics();
		
		/* check for native input */
		try {
			// A class that loads here enables native input; any failure to load simply leaves the
			// flag false.
			Class.forName("com.symbian.gcf.NativeInputStream");
			nativeInputSupported = true;
		} catch (Exception e) { }

		/* on Sony Ericsson enable the use of native input */
		if (System.getProperty("microedition.platform").toLowerCase().startsWith("sonyericsson")) nativeInputSupported = true;
		
		/* set status text */
		statusText = "Connecting to server..";
		
		/* start the main loop */
		new Thread(this).start();
		
		/* load splash images from resource */
		loadSplashImages();
	}

	/**
	 * Initializes memory regions and resets their attributes.
	 */
	private static final void initMemory() 
 {
		// The registers are saved first because registers is re-pointed into a fresh bank 96
		// below; copying them back keeps status, server and store-name registers across a reset.
		int[] tempRegisters = new int[256];
		System.arraycopy(registers, 0, tempRegisters, 0, 256);
		
		/* set everything null */
		intMemory = null;
		shortMemory = null;
		byteMemory = null;
		code = null;
		handlers = null;
		callStack = null;
		memoryTypes = null;
		argumentRegs = null;
		resourceNames = null;
		resourceMd5s = null;
		recordIds = null;
		resourceLastUse = null;
		resourceDirty = null;
		resourceData = null;
		sendbackAddrs = null;
		sendbackLengths = null;
		sendbackData = null;
		
		/* try to free memory */
		System.gc();

		/* code bank */
		code = new int[10 * 1024];
		int i;
		
		/* handler bank, all handlers start as system calls */
		handlers = new int[256];
		// Every handler starts as system call 0x80000001 (forward to the server); handler 0, run
		// every frame, starts as 0x80000000, which dispatchCommand treats as a no-op until the
		// server installs a handler.
		for (i = 0; i < 256; i++) handlers[i] = 0x80000001;
		handlers[0] = 0x80000000;
		
		
		/* call stack (static size) */
		callStack = new int[1024];
		callStackPtr = 0;
		
		/* system memory banks */
		intMemory = new int[256][];
		shortMemory = new short[256][];
		byteMemory = new byte[256][];
		memoryTypes = new byte[256];
		memoryInitialized = new boolean[256];
		
		/* clear all memory banks */
		for (i = 0; i < 256; i++) {
			// Every bank starts typed as int with no array behind it; only banks created by
			// allocateMemory hold data.
			memoryTypes[i] = 4;
			memoryInitialized[i] = false;
		}
		
		/* allocate system and register RAM banks (256 ints) */
		allocateMemory(0, 256, (byte)4);
		// Bank 0 is the zero page that opcodes 4 to 15 address by a 16-bit index; bank 96 holds
		// the registers.
		allocateMemory(96, 256, (byte)4);
		
		/* set first a few register references */
		registers = intMemory[96];
		// Restores the saved values into the new bank 96 before selected registers are overwritten
		// below.
		System.arraycopy(tempRegisters, 0, registers, 0, 256);
		
		registers[10] = 0; //clipx1
		registers[11] = 0; //clipy1
		registers[12] = screenWidth; //clipx2
		registers[13] = screenHeight; //clipy2
		// Cached copies of the clip registers used by setClipRect; updateRegisterSideEffects keeps
		// them in sync when registers 10 to 13 change.
		clipX1 = registers[10];
		clipY1 = registers[11];
		clipX2 = registers[12];
		clipY2 = registers[13];
		
		registers[9] = 0;
		registers[5] = 0; //timer not set
		registers[8] = 30000; //max cycles per run
		
		// Registers 0 to 3 form the record store name, so they are cleared here and set again by
		// the server through a register packet.
		registers[0] = 0;
		registers[1] = 0;
		registers[2] = 0;
		registers[3] = 0;

		/* create argument registers */
		argumentRegs = new int[256];
		
		resourceNames = new String[10];
		resourceMd5s = new String[10];
		resourceDirty = new boolean[10];
		recordIds = new int[10];
		resourceLastUse = new long[10];
		resourceData = new byte[10][];
		indexLoaded = false;
		// No resource is receiving data until createResource picks a slot.
		currentResource = -1;
		
		sendbackAddrs = new int[10];
		sendbackLengths = new int[10];
		sendbackData = new int[10][];
		for (i = 0; i< sendbackAddrs.length; i++) {
			// -1 marks every sendback slot as free.
			sendbackAddrs[i] = -1;
		}
		
		soundAddrs = new int[10];
		soundLengths = new int[10];
		soundFlags = new int[10];
		soundVolumes = new int[10];
		soundResources = new int[10];
		
		for (i = 0; i < soundAddrs.length; i++) {
			soundAddrs[i] = -1;
			soundResources[i] = -1;
		}
		
		// Drops any half-recorded package so data packets are applied directly again.
		pkgBuffer = null;
		pkgOut = null;
		
		encryptionEnabled = false;
		
		// Releases any playing sound so nothing from the previous session keeps playing.
		stopAudio();
	}
	
	/**
	 * Initialize tables that are used to store image and tile information.
	 */
	private static final void initTables() 
{
		// Tables start at ten entries; ensureImageCapacity and ensureTileCapacity grow them to
		// index + 10 when a larger id is used.
		tileFrameWidths = new int[10][];
		tileFrameHeights = new int[10][];
		tileXOffsets = new int[10][];
		tileYOffsets = new int[10][];
		tileCounts = new int[10];
		tileFlagsList = new int[10];
		for (int i = 0; i < tileCounts.length; i++) {
			// -1 frames marks each image as untiled, so the draw call draws it whole.
			tileCounts[i] = -1;
		}
		
		/* create image tables */
		images = new Image[10];
		imageFlags = new int[10];
		imageWidths = new int[10];
		imageHeights = new int[10];
		imageSrcAddrs = new int[10];
		imagePaletteAddrs = new int[10];
		imageResources = new int[10];
		imageLoadTimes = new long[10];
		for (int i = 0; i < imageResources.length; i++) 
 {
			// -1 means not decoded from a resource, which also keeps freeImageMemory from dropping
			// it.
			imageResources[i] = -1;
		}
		
		tileAddrs = new int[10];
		for (int i = 0; i < tileAddrs.length; i++) tileAddrs[i] = -1;
		tileSizes = new int[10];
		tilePixels = new int[10][];
		tilePalettes = new int[10][];
		imageDirty = new boolean[10];
		alphaTilesActive = false;

	}
	
	/**
	 * Draw the splash screen with an animated logo.
	 *
	 */
	private static final void drawSplash() 
{
		// Centers the logo with its top 50 pixels above the middle and the status text 25 pixels
		// below; e.g. on a 240x320 screen the text top is at y = 185.
		int w = (screenWidth >> 1);
		int h = (screenHeight >> 1);
		int x = w - (logoImage.getWidth() >> 1);
		int y = h - 50;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xffffff);
		x = w - (Font.getDefaultFont().stringWidth(statusText) >> 1);
		graphics.drawString(statusText, x, h + 25, Graphics.LEFT | Graphics.TOP);
		if (splashAnimating) 
 {
			// animFrame grows by 5 per call and the frame index is animFrame / 16 mod 10, so each
			// of the 10 frames stays for about three calls; e.g. animFrame 80 selects frame 5.
			int f = (animFrame += 5) >> 4;
			f %= 10;
			x = w - 18;
			y = h - 15;
			// Clipping to a 36x36 window and shifting the strip left by f * 36 shows only frame f
			// of the strip.
			graphics.setClip(x, y, 36, 36);
			graphics.drawImage(connectAnim, x - f * 36, y, Graphics.LEFT | Graphics.TOP);
		}
		instance.flushGraphics();
	}

	/**
	 * Process a packet whose payload is in packetPayload.
	 * @param type
	 * @param param
	 * @throws IOException
	 */
	private static final void processPacket(int type, int param) throws IOException, RecordStoreException 
{
		// A fresh reader over packetPayload per packet lets each case read its words from the
		// start; loadPackage relies on this when it replays entries.
		packetBuffer = new ByteArrayInputStream(packetPayload);
		packetIn = new DataInputStream(packetBuffer);
		
		switch (type) 
 {
		/* receiving data */
		case 0: 
	{
			handlePacketData(param);
			break;
		}
			
		/* execute code */
		case 1:
	{
			/* count number of words in the packet */
			int count = packetPayload.length >> 2;
			
			/* initialize all registers to zero first */
			int run = packetIn.readInt();
			// Clears argument registers 0 to 15; the first payload word is the run address and
			// each following word fills registers from 0 upward, e.g. a 12-byte payload runs at
			// its first word with two arguments.
			for (int i = 0; i < 16; i++) {
				argumentRegs[i] = 0;
			}

			for (int i = 0; i < count - 1; i++) {
				argumentRegs[i] = packetIn.readInt();
			}

			runAtAddress(run);
			break;
		}
			
		case 3:
	{
			// Payload words are address, length and flags; param selects the sendback action (0
			// add, 1 remove).
			applySendback(param, packetIn.readInt(), packetIn.readInt(), packetIn.readInt());
			break;
		}
		
		case 4:
	{
			/* ignore */				
			break;
		}
			
		case 5:
	{
			/* ignore */
			break;
		}
		
		/* ping & pong */		
		case 10:
	{
			// param is the ping id; e.g. a ping sent at 1000 ms answered at 1150 ms stores 150 in
			// register 20.
			lastPacketTime = System.currentTimeMillis();
			registers[20] = (int)(lastPacketTime - sentTimes[param]);
			break;
		}
			
		default: break;
		}
	}
	
	/**
	 * Handles received data packets.
	 * @param param
	 * @throws IOException
	 */
	private static final void handlePacketData(int param) throws IOException, RecordStoreException 
{
		/* has size or address */
		int addr = packetIn.readInt();
		// The first payload word is a packed address: top byte bank, low 24 bits offset; len
		// counts the payload bytes that follow it.
		int len = packetPayload.length - 4;
		
		/* if creating a package, just store the data */
		if (pkgBuffer != null) 
 {
			// Records the packet as a package entry with type 0, param and a total length of
			// payload + 4, the same header layout processQueuedPackets reads, so loadPackage can
			// replay it unchanged.
			pkgOut.write(0);
			pkgOut.write(param);
			pkgOut.writeShort(packetPayload.length + 4);
			pkgBuffer.write(packetPayload);
			return;
		}
		
		switch (param) 
 {
			/* data packet */
		case 0:
	{
			// Splits the packed address, e.g. 0x05000010 gives bank 5, offset 16.
			int bank = addr >> 24;
			addr &= 0x00ffffff;
			switch (memoryTypes[bank]) {
			/* byte memory */
			case 1:
		{
				// Byte banks receive the raw payload bytes after the address word.
				System.arraycopy(packetPayload, 4, byteMemory[bank], addr, len);
				break;
			}
			/* short memory */
			case 2:
		{
				// Short and int banks read big-endian values from the reader, which has already
				// consumed the address word; e.g. 8 bytes after the address fill 4 shorts or 2
				// ints.
				len = len >> 1;
				for (int i = 0; i < len; i++) shortMemory[bank][addr + i] = packetIn.readShort();
				break;
			}
			/* integer memory (registers & variables) */
			case 4:
		{
				len = len >> 2;
				for (int i = 0; i < len; i++) intMemory[bank][addr + i] = packetIn.readInt();
				break;
			}
			default: break;
			}

			break;
		}
			
		/* code */
		case 1:
	{
			len = len >> 2;
			// Code words go to code[addr] onward; the same pattern fills the handler table below.
			for (int i = 0; i < len; i++) code[addr + i] = packetIn.readInt();
			break;
		}
			
		/* handlers */
		case 2:
	{
			len = len >> 2;
			for (int i = 0; i < len; i++) handlers[addr + i] = packetIn.readInt();
			break;
		}
			
		/* registers */
		case 3:
	{
			len = len >> 2;

			// Concatenating with "" turns a null name into the text "null", so the comparison
			// below works before any store name exists.
			String oldStoreName = "" + storeName;
			for (int i = 0; i < len; i++) {
				registers[addr + i] = packetIn.readInt();
			}

			/* update internal registers */
			updateRegisterSideEffects(addr, len);
			
			/* update store name */
			updateStoreName();
			// A different store name means the cached index belongs to another store, so the
			// tables are discarded and loadIndex rebuilds them on next use.
			if (!oldStoreName.equals(storeName)) 
 {
				resourceNames = new String[10];
				resourceMd5s = new String[10];
				recordIds = new int[10];
				resourceLastUse = new long[10];
				resourceData = new byte[10][];
				resourceDirty = new boolean[10];
				indexLoaded = false;
			}
			break;
		}
			
		/* resource data */
		case 4:
	{
			// Copies payload bytes into the current resource buffer at the offset given by the
			// address word, and marks the slot as holding unsaved data.
			len = packetPayload.length - 4;
			if (currentResource > -1) 
 {
				System.arraycopy(packetPayload, 4, resourceData[currentResource], addr, len);
				resourceDirty[currentResource] = false;
				
				// Saves once a chunk reaches the end of the buffer; e.g. a 1000-byte resource sent
				// as 600 bytes at 0 and 400 bytes at 600 is saved after the second packet.
				if ((addr + len) >= resourceData[currentResource].length) 
 {
					System.out.println("resource saved because it was filled");
					saveResource(currentResource);
				}
			}
			break;
		}
			
		/* argument registers */
		case 5:
	{
			// Only the low 24 bits are used, as the first argument register index to fill.
			int offset = addr & 0x00ffffff;
			int count = len >> 2;
			
			for (int i = 0; i < count; i++) argumentRegs[offset + i] = packetIn.readInt();
			break;
		}
			
		default: break;
		}
	}
	
	
	/**
	 * Runs bytecode from certain address or in case of negative address, system call.
	 * @param run
	 */
	private static final void runAtAddress(int run) 
 {
		// Addresses with the top bit set are system call ids; others are code offsets run by
		// runCode.
		if (run < 0) dispatchCommand(run);
		else runCode(run);		
	}
	
	/**
	 * Executes handler with id passed as argument.
	 * @param h
	 */
	private static final void executeHandler(int h) 
 {
		/* execute message handler */
		try {
			// h is replaced by the table entry; exceptions are printed and swallowed so one
			// failing handler does not end the frame.
			if ((h = handlers[h]) < 0) 
 {
				dispatchCommand(h);
				return;
			}

			runCode(h);
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Builds a 32-character hex name from the low bytes of 16 consecutive memory cells, each
	 * padded to two digits; e.g. cells holding 10 and 255 start the name with "0aff".
	 */
	private static final String readHexName(int addr) 
 {
		String s = "";
		for (int i = 0; i < 16; i++) 
 {
			String hex = Integer.toHexString(readMemory(addr + i) & 0x000000ff);
			if (hex.length() == 1) hex = "0" + hex;
			s += hex;
		}

		return s;
	}
	
	/** 
	 * Dispatches a system call.
	 * @param h
	 */
	private static final void dispatchCommand(int h) 
 {
		// Any exception from a system call is caught below and reported to the VM as exception 9.
		try {
			switch (h) 
 {
			/* default handler, passes the event to the server */
			case 0x80000001:
		{
				ServerLink.forwardEvent();
				break;
			}

			case 0x80000002:
		{
				// Arguments: bank id, size in elements and element type 1, 2 or 4.
				allocateMemory(argumentRegs[0], argumentRegs[1], (byte)argumentRegs[2]);
				break;
			}
				
			case 0x80000003:
		{
				applySendback(argumentRegs[0], argumentRegs[1], argumentRegs[2], argumentRegs[3]);
				break;
			}
				
			/* package loading */
			case 0x80000006: 
		{
				// Looks the package up by hex name and replays it; argument 1, when positive,
				// gives the display name.
				pkgName = readHexName(argumentRegs[0]);
				pkgDisplayName = null;		
				if (argumentRegs[1] > 0) pkgDisplayName = readString(argumentRegs[1]);
				
				boolean loaded = loadPackage(pkgName);
	
				/* execute return handler */
				argumentRegs[0] = 4;
				// Handler 4 receives (4, system call id, result, extra); several system calls
				// reply this way, here with 1 when the package was found and 0 otherwise.
				argumentRegs[1] = 0x80000006;
				argumentRegs[2] = loaded ? 1 : 0;
				argumentRegs[3] = 0;
				executeHandler(4);
				break;
			}
			
			case 0x80000007: 
		{
				dumpRegisters();
				break;
			}

			case 0x80000008:
		{
				defineTileFrames();
				break;
			}
			
			/* draw an image or a frame of a tiled image */
			case 0x80000009: 
		{
				// Arguments: image id, frame, x, y; argument register 0 returns the frame width,
				// or 0 for whole images and failures.
				int tile = argumentRegs[0];
				int frame = argumentRegs[1];
				int x = argumentRegs[2];
				int y = argumentRegs[3];
				
				if (showingSplash) hideSplash();
				
				/* recreate tile from memory */
				if ((imageFlags[tile] >> 8 & 2) != 0 && imageDirty[tile]) 
 {
					// Bit 1 of the format's second byte marks a memory-backed tile, which is
					// rebuilt only after writes made it dirty.
					rebuildImage(tile);
					imageDirty[tile] = false;
				}
				
				/* create image from resource if not yet */
				if (images[tile] == null && imageResources[tile] > -1) 
 {
					// An image dropped by freeImageMemory is decoded again from its resource slot;
					// freeImageMemory first drops older images if the heap looks too small.
					int slot = imageResources[tile];
					loadRecord(slot);
					freeImageMemory(slot, true);
					byte[] data = resourceData[slot];
					System.out.println("recreating image " + tile);
					images[tile] = Image.createImage(data, 0, data.length);
					imageLoadTimes[tile] = System.currentTimeMillis();
				}
				
				/* if image reference is null, return 0 */
				int frameWidth;
				// Drawing fails quietly with width 0 when no image exists and none can be decoded.
				if (images[tile] == null)
 {
					System.out.println("drawtile failed - image is not set");
					frameWidth = 0;
				}
				
				/* tiled image */
				else if (tileCounts[tile] > -1) 
 {
					if (frame >= 0 && frame < tileCounts[tile]) 
 {
						// Clips to the frame rectangle (further limited by the clip registers) and
						// shifts the sheet so the frame's offset lands on x, y; e.g. a frame at
						// offset (64, 32) drawn at (10, 10) places the sheet at (-54, -22).
						setClipRect(x, y, tileFrameWidths[tile][frame], tileFrameHeights[tile][frame]);
						graphics.drawImage(images[tile], x - tileXOffsets[tile][frame], y - tileYOffsets[tile][frame], Graphics.TOP | Graphics.LEFT);

						/* return the frame width */
						frameWidth = tileFrameWidths[tile][frame];
					} else frameWidth = 0;
				} else 
 {
					/* simple image */
					setClipRect(0, 0, targetWidth, targetHeight);					
					// Whole images are clipped to the current target, narrowed by the clip
					// registers.
					graphics.drawImage(images[tile], x, y, Graphics.TOP | Graphics.LEFT);
					frameWidth = 0;
				}
				argumentRegs[0] = frameWidth;
				break;
			}
			
			case 0x8000000A:
		{
				/* if splash still visible, hide it */
				if (showingSplash) hideSplash();

				/* get parameters */
				int left = argumentRegs[0];
				// Arguments: left, top, right, bottom and RGB colour; right and bottom are passed
				// to fillRect as width and height.
				int top = argumentRegs[1];
				int right = argumentRegs[2];
				int bottom = argumentRegs[3];
				int rgb = argumentRegs[4];
				// A negative origin is moved to 0 and the extent reduced by the same amount; e.g.
				// left -5 with right 20 becomes left 0 with right 15.
				if (left < 0) 
 {
					right += left;
					left = 0;
				}
				
				if (top < 0) 
 {
					bottom += top;
					top = 0;
				}
				
				/* clip to the whole target */
				setClipRect(0, 0, targetWidth, targetHeight);
				graphics.setColor(rgb);
				graphics.fillRect(left, top, right, bottom);
		
				break;
			}
			case 0x8000000B:
		{
				createImageFromMemory();
				break;
			}
			case 0x8000000C:
		{
				createImage();
				break;
			}
			case 0x8000000D:
		{
				showTextInput();
				break;
			}
			case 0x8000000E:
		{
				copyMemoryBlock();
				break;
			}
			case 0x8000000F:
		{
                sortRows();
				break;
			}
			case 0x80000010:
		{
				fillMemory();
				break;
			}
			case 0x80000011:
		{
				createResource();
				break;
			}
			case 0x80000012:
		{
				copyResourceToMemory();
				break;
			}
			case 0x80000013:
		{
				// Sending happens only while status register 17 is 2, the state reached after
				// connecting.
				if (registers[17] == 2) 
 {
					ServerLink.send(argumentRegs[0], argumentRegs[1]);
				}
				
				break;
			}
			case 0x80000015:
		{
				// Accepted and ignored.
				return;
			}
			case 0x80000016:
		{
				// Defines a memory-based sound: id, address, length, then two values kept in
				// soundFlags and soundVolumes; the tables grow first when the id is new.
				int sound = argumentRegs[0];
				int sndAddr = argumentRegs[1];
				int sndLength = argumentRegs[2];
				int sndLevel = argumentRegs[3];
				int sndPan = argumentRegs[4];
				ensureSoundCapacity(sound);
				soundAddrs[sound] = sndAddr;
				soundLengths[sound] = sndLength;
				soundFlags[sound] = sndLevel;
				soundVolumes[sound] = sndPan;
				break;
			}
			case 0x80000017:
		{
				assignSound();
				break;
			}
			case 0x80000018:
		{
				// Argument 1 picks the sound; any playing sound is stopped first, and only a sound
				// with an assigned resource plays, as WAV at volume level 100.
				int sound = argumentRegs[1];
				stopAudio();

				/* if sound resource is defined, play it */
				if (soundResources[sound] > -1) 
 {
					audioPlayer = Manager.createPlayer(
						new ByteArrayInputStream(resourceData[soundResources[sound]]), "audio/x-wav");
					audioPlayer.realize();
					VolumeControl volume = (VolumeControl) audioPlayer.getControl("VolumeControl");
					volume.setLevel(100);
					audioPlayer.start();
				}
				
				break;
			}
			case 0x8000001B:
		{
				/* set up encryption */
				System.out.print("Set encryption: ");
				// Argument 2 selects the scheme: 0 none, 1 key from the JAD, 2 RSA key from a
				// stored resource, 9 key from VM memory; any other value leaves the mode at -1.
				int encryption_type = argumentRegs[2];
				encryptionMode = -1;
				switch (encryption_type) 
 {
				case 0:
			{
					encryptionMode = 0;
					System.out.println("NONE");
					break;
				}
				case 1: 
			{	
					startEncryption(argumentRegs[0], argumentRegs[1]);
					System.out.println("BLOWFISH RES");
					break;
				}
				case 2:
			{
					handleRsaRequest();
					break;
				}
				case 9:
			{
					System.out.println("BLOWFISH MEM");
					startBlowfish(argumentRegs[0], argumentRegs[1]);
					break;
				}
				default: break;
				}

				/* enable encrypted communication */
				encryptionEnabled = true;
				
				/* execute return event to notify server of the result */
				argumentRegs[0] = 4;
				// The reply goes through handler 4 with argument 2 as the result.
				argumentRegs[1] = 0x8000001B;

				/* set result */
				if (encryptionMode == -1) 
 {
					// Mode still -1 means no cipher was set up, e.g. a missing JAD key or RSA
					// resource: the result is 0 and the mode returns to 0; otherwise the result is
					// 1.
					encryptionMode = 0;
					argumentRegs[2] = 0;
				} else argumentRegs[2] = 1;
				argumentRegs[3] = 0;
				
				executeHandler(4);
				break;
			}
			case 0x8000001C:
		{
				int destination = argumentRegs[0];
				int amount = argumentRegs[1];
				// Writes random ints to argument 1 cells starting at argument 0, then replies
				// through handler 4; argument register 3 is given the start address before
				// register 0 is overwritten with the reply code.
				for (int i = destination; i < destination + amount; i++) 
 {
					writeMemory(i, rng.nextInt());
				}
				
				/* set return registers */
				argumentRegs[3] = argumentRegs[0];
				argumentRegs[0] = 4;
				argumentRegs[1] = 0x8000001C;
				argumentRegs[2] = 1;
				executeHandler(4);
				break;
			}
			case 0x8000001D:
		{
				/* store all data to this buffer for later use */
				pkgBuffer = new ByteArrayOutputStream();
				// From here on handlePacketData records data packets into pkgBuffer instead of
				// applying them.
				pkgOut = new DataOutputStream(pkgBuffer);
			
				/* read name */
				pkgName = readHexName(argumentRegs[0]);
				pkgDisplayName = null;
				if (argumentRegs[1] > 0) pkgDisplayName = readString(argumentRegs[1]);
				else pkgDisplayName = "noname_package";
				System.out.println("Begin package " + pkgName);
				
				// The package begins with this version int, which loadPackage skips.
				int pkgVersion = argumentRegs[2];

				/* write version number to package */
				pkgOut.writeInt(pkgVersion);
				break;
			}
		
			case 0x8000001E:
		{
				if (pkgBuffer != null) 
 {
					// A positive argument appends an execute entry (type 1, total length 8, one
					// address word) so that replaying the package runs code at that address.
					if (argumentRegs[0] > 0) 
 {
						/* append an execute packet for the given address */
						pkgOut.write(1);
						pkgOut.write(0);
						pkgOut.writeShort(8);
						pkgOut.writeInt(argumentRegs[0]);
					}
					
					/* save data */
					openStores();					
					// The package is stored as a named resource without md5 and the index saved,
					// so loadPackage can find it by name later.
					int slot = findFreeResourceSlot();
					resourceNames[slot] = pkgName;
					resourceDirty[slot] = true;
					// getNextRecordID is read before addRecord so the index holds the id the new
					// record receives.
					recordIds[slot] = dataStore.getNextRecordID();
					byte[] data = pkgBuffer.toByteArray();
					dataStore.addRecord(data, 0, data.length);
					System.out.println("Package " + pkgName + " name " + pkgDisplayName + " saved");
					saveIndex();
					pkgBuffer = null;
					pkgOut = null;
				}

				break;
			}
			
			case 0x8000001F:
		{
				int target = argumentRegs[0];
				// -1 draws to the screen; any other value draws into that image, which must be
				// mutable, e.g. one made with the blank-image flag. Either way the clip registers
				// reset to the full target.
				if (target == -1) 
 {
					graphics = instance.getGraphics();
					registers[10] = 0;
					registers[12] = screenWidth;
					registers[11] = 0;
					registers[13] = screenHeight;
					targetWidth = screenWidth;
					targetHeight = screenHeight;		
				}
				
				else 
	{ 
					graphics = images[target].getGraphics();
					targetWidth = images[target].getWidth();
					targetHeight = images[target].getHeight();
					registers[10] = 0;
					registers[12] = targetWidth;
					registers[11] = 0;
					registers[13] = targetHeight;
				}
				
				clipX1 = registers[10];
				clipY1 = registers[11];
				clipX2 = registers[12];
				clipY2 = registers[13];
				break;
			}	
			
			case 0x80000020:
		{
				// Flag bits: 1 notification sound, 2 vibration, 4 backlight flash for 1000 ms.
				int flags = argumentRegs[0];
				/* notify */
				if ((flags & 2) != 0) vibrate();
				if ((flags & 1) != 0) playNotification();
				if ((flags & 4) != 0) Display.getDisplay(midlet).flashBacklight(1000);
				break;
			}
			
			case 0x80000021:
		{	
				deleteResources();
				break;
			}

			case 0x80010000:
		{
				// Hands the string read from memory to the platform to open.
				String url = readString(argumentRegs[0]);
				midlet.platformRequest(url);
				break;
			}
			default: break;
			}
		} 
catch (Exception e) 
 {
			// Failures become VM exception 9 so the application's exception handler sees them.
			System.out.println("Sending exception:");
			e.printStackTrace();
			raiseException(9);
		}
	}
	
	/**
	 * Finds a key resource by the md5 string at argument 0 and, if found, sets up PKCS#1 RSA with
	 * its stored modulus and exponent as a private key for encryption; when none is found the mode
	 * stays -1.
	 */
	private static final void handleRsaRequest() throws RecordStoreException {
		System.out.println("RSA RES");
		String md5 = readString(argumentRegs[0]);
		int slot = -1;
		
		/* check if desired key pair exists */
		if (md5 != null) 
 {
			for (int i = 0; i < resourceMd5s.length; i++) 
 {
				if (resourceMd5s[i] != null && resourceMd5s[i].equals(md5)) 
 {
					slot = i;
					break;
				}
			}
		}

		/* if found - load it */
		if (slot > -1) 
 {
			loadRecord(slot);
			byte[] data = resourceData[slot];
			
			/* read each key part */
			int ptr = 0;	
			// Resource layout: 2-byte big-endian modulus length, modulus bytes, 2-byte exponent
			// length, exponent bytes.
			int len = ((data[ptr] & 0xff) << 8) | (data[ptr + 1] & 0xff);
			// One extra leading zero byte keeps the BigInteger positive even when the first key
			// byte has its top bit set, e.g. 0xC3.
			byte[] modulus = new byte[len + 1];
			for (int i = 0; i < len; i++) 
 {
				modulus[i + 1] = data[i + 2];
			}
			
			// Skips the length field and modulus to reach the exponent's length field.
			ptr += 2 + len;
			/* exponent */
			len = ((data[ptr++] & 0xff) << 8) | (data[ptr++] & 0xff);
			byte[] privateExponent = new byte[len + 1];
			for (int i = 0; i < len; i++) privateExponent[i + 1] = data[ptr++];
			
			try {
				RSAEngine engine = new RSAEngine();
				BigInteger m = new BigInteger(modulus);
				BigInteger p = new BigInteger(privateExponent);

				cipher = new PKCS1Encoding(engine);
				// The true flag marks these parameters as a private key.
				RSAKeyParameters key = new RSAKeyParameters(true, m, p);
				cipher.init(true, key);
				encryptionMode = 2;
				System.out.println("RSA ENCRYPTION STARTED");
			} catch (Exception e) 
 {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Creates a new bank of memory
	 **/
	private static final void allocateMemory(int id, int size, byte type) 
 {
		// The type is recorded even for unknown values, in which case no array is created and
		// reads fall to the default branches.
		memoryTypes[id] = type;
		switch (type) {
		case 1: byteMemory[id] = new byte[size]; break;
		case 2: shortMemory[id] = new short[size]; break;
		case 4: intMemory[id] = new int[size]; break;
		default: break;
		}

		memoryInitialized[id] = true;
	}
	
	/* Registers a memory area whose contents are copied each frame */
	private static final void applySendback(int type, int address, int length, int flags) 
 {
		// Type 0 registers a range and snapshots it at once; type 1 frees every slot whose address
		// matches.
		switch (type) 
 {
		case 0:
	{ 
			int i;
			int addr = address;
			int len = length;
			int slot = -1;
			for (i = 0; i < sendbackAddrs.length; i++) 
 {
				if (sendbackAddrs[i] == -1) 
 {
					slot = i;
					break;
				}
			}
			
			// Table full: grows it by 10 and marks the new slots free, then uses the first new
			// one.
			if (slot == -1) 
 {
				System.out.println("reallocating memory for sendbacks..");
				slot = sendbackAddrs.length;				
				int[] newSendbackAddrs = new int[sendbackAddrs.length + 10];
				int[] newSendbackLengths = new int[sendbackAddrs.length + 10];
				int[][] newSendbackData = new int[sendbackAddrs.length + 10][];
				System.arraycopy(sendbackAddrs, 0, newSendbackAddrs, 0, sendbackAddrs.length);
				System.arraycopy(sendbackLengths, 0, newSendbackLengths, 0, sendbackLengths.length);
				System.arraycopy(sendbackData, 0, newSendbackData, 0, sendbackData.length);
				for (i = slot; i < newSendbackAddrs.length; i++) newSendbackAddrs[i] = -1;
				sendbackAddrs = newSendbackAddrs;
				sendbackLengths = newSendbackLengths;
				sendbackData = newSendbackData;
			}

			// The snapshot is taken through readMemory, so byte and short values are sign-extended
			// ints.
			sendbackAddrs[slot] = addr;
			sendbackLengths[slot] = len;
			sendbackData[slot] = new int[len];		
			
			for (i = 0; i < len; i++) sendbackData[slot][i] = readMemory(addr + i);
			break;
		}
		
		case 1:
	{
			System.out.println("sendback remove! type: " + type + " address: " + address + " length: " + length + " flags: " + flags);
			for (int i = 0; i < sendbackAddrs.length; i++) 
 {
				if (sendbackAddrs[i] == address) sendbackAddrs[i] = -1;
			}
			break;
		}
		
		default: break;
		}
	}
	
	private static final void dumpRegisters() 
 {
		// Prints argument registers 0 to 15 as 8-digit hex; a value between 1 and 255 also shows
		// the zero-page cell it indexes.
		for (int i = 0; i < 16; i++) 
 {
			int val = argumentRegs[i];
			String hex = Integer.toHexString(val);
			int needed = 8 - hex.length();
			// Left-pads with zeros, e.g. 0x1F prints as 0000001f.
			for (int j = 0; j < needed; j++) hex = "0" + hex;
			System.out.print("R" + i + ": " + hex);
			
			if (val > 0 && val < 256) System.out.print(" ZP: " + intMemory[0][val]);
			System.out.println("");
		}
	}
	
	
	 /**
	  * Initializes Blowfish encryption with a key specified in JAD file.
	  * @param keyId
	  * @param seed
	  * @return key id, or -1 if the key was not found
	  */
	private static final int startEncryption(int keyId, int seed) 
 {
		// -1 selects key 1. The key comes from JAD property "res-key<id>" and its number from
		// "res-keyid<id>"; if either is missing the method returns -1 and leaves the mode
		// unchanged.
		if (keyId == -1) keyId = 1;
		byte[] key = readResourceHex("key" + keyId);
		String keyheader = midlet.getAppProperty("res-keyid" + keyId);	
		if (key == null || keyheader == null) return -1;
		// A header that is not a number throws here, which dispatchCommand reports as exception 9.
		int keyid = Integer.parseInt(keyheader);
		// encrypt the key with the seed
		for (int i = 0; i < key.length / 4; i++) 
 {
			// Each 4-byte group is read little-endian, XORed with the seed and written back in the
			// same order; e.g. bytes 01 02 03 04 with seed 0x000000FF become FE 02 03 04.
			int b0 = key[i << 2] & 0xff;
			int b1 = key[(i << 2) + 1] & 0xff;
			int word = key[(i << 2) + 2] & 0xff;
			word = (word << 16) + (b1 << 8) + b0;
			word = word ^ ((key[(i << 2) + 3] & 0xff) << 24);
			word = word ^ seed;
			key[i << 2] = (byte) word;
			key[(i << 2) + 1] = (byte) (word >> 8);
			key[(i << 2) + 2] = (byte) (word >> 16);
			key[(i << 2) + 3] = (byte) (word >> 24);
		}
		// The mixed key goes to BlowfishCipher, and mode 1 lets processQueuedPackets decrypt type
		// 9 packets.
		BlowfishCipher.setKey(key, 0, key.length);
		encryptionMode = 1;
		System.out.println("Encryption started using key " + keyid);
		return keyid;
	}
	
	/**
	 * Starts Blowfish using a key read from memory.
	 * @param keyAddress
	 * @param seed
	 */
	private static final void startBlowfish(int keyAddress, int seed) 
 {
		// Takes the low byte of 16 memory cells as the key, then mixes in the seed group by group
		// exactly as startEncryption does.
		byte[] key = new byte[16];
		
		/* read the key from memory */
		for (int i = 0; i < 16; i++) 
 {
			key[i] = (byte)readMemory(keyAddress + i);
		}
		
		/* now start encryption */
		for (int i = 0; i < key.length / 4; i++) 
 {
			int b0 = key[i << 2] & 0xff;
			int b1 = key[(i << 2) + 1] & 0xff;
			int val = key[(i << 2) + 2] & 0xff;
			val = (val << 16) + (b1 << 8) + b0;
			val = val ^ ((key[(i << 2) + 3] & 0xff) << 24);
			val = val ^ seed;
			key[i << 2] = (byte) val;
			key[(i << 2) + 1] = (byte) (val >> 8);
			key[(i << 2) + 2] = (byte) (val >> 16);
			key[(i << 2) + 3] = (byte) (val >> 24);
		}
		
		BlowfishCipher.setKey(key, 0, key.length);
		encryptionMode = 1;
		System.out.println("Blowfish started using key offset " + keyAddress);
	}
	
	/**
	 * Used to fetch keys as hex strings from JAD.
	 * @param key
	 * @return byte array containing the key
	 */
	private static final byte[] readResourceHex(String key) 
 {
		// Reads JAD property "res-<key>" as hex digit pairs; returns null when it is absent.
		String s = null;
		if ((s = midlet.getAppProperty("res-" + key)) == null) return null;
		s = s.trim();
		// An odd length gets a trailing '0', so "abc" yields the bytes AB C0.
		if (s.length() % 2 == 1) s += "0";
		int len = s.length() >> 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < len; i++) out.write(Integer.parseInt(s.substring(i << 1, (i << 1) + 2), 16));
		return out.toByteArray();
	}
	
	private static final void createResource() throws IOException, RecordStoreException 
 {
		// Arguments: name address, md5 address, data address and size; the new or reused slot
		// becomes currentResource for later resource data packets.
		int nameAddr = argumentRegs[0];
		int md5Addr = argumentRegs[1];
		int dataAddr = argumentRegs[2];
		int size = argumentRegs[3];
		
		/* make sure rms is loaded */
		if (!indexLoaded) loadIndex();
		
		String md5 = null;
		String name;
		// Without a name address the resource is named "0000".
		if (nameAddr > 0) name = readHexName(nameAddr);
		else name = "0000";
		
		if (md5Addr > 0) md5 = readString(md5Addr);
		System.out.println("creating resource name: " + md5 + " md5 " + name + " at " + dataAddr + " size " + size);		
		
		// Byte banks copy size bytes; short and int banks serialise size elements big-endian, so
		// the data is 2 or 4 times size bytes. Without a data address the buffer stays size zeroed
		// bytes to be filled by resource data packets.
		byte[] data = new byte[size];
		ByteArrayOutputStream rms = new ByteArrayOutputStream();
		DataOutputStream rmsOut = new DataOutputStream(rms);

		/* copy data from memory in case an address is defined */
		if (dataAddr > 0) 
 {
			int bank = dataAddr >> 24;
			int addr = dataAddr & 0x00ffffff;
			
			switch (memoryTypes[bank]) {
			case 1:
		{
				/* byte bank just copy data */
				System.arraycopy(byteMemory[bank], addr, data, 0, size);
				break;
			}
			case 2: 
		{
				for (int i = 0; i < size; i++) rmsOut.writeShort(shortMemory[bank][addr + i]);
				data = rms.toByteArray();
				break;
			}
			case 4:
		{
				for (int i = 0; i < size; i++) rmsOut.writeInt(intMemory[bank][addr + i]);
				data = rms.toByteArray();
				break;
			}
			default: break;
			}
		}

		/* check if resource has already been saved */
		int slot = -1;
		// A stored resource with the same md5 is replaced instead of taking a new slot.
		if (md5 != null) 
 {
			for (int i = 0; i < resourceMd5s.length; i++) 
 {
				if (resourceMd5s[i] != null && md5.equals(resourceMd5s[i])) 
 {
					slot = i;
					break;
				}
			}
		}
		
		// New slots are marked as stored, and the index is saved whether or not a record is
		// written now.
		if (slot == -1) 
 {
			currentResource = findFreeResourceSlot();
			resourceData[currentResource] = data;
			resourceNames[currentResource] = name;
			resourceDirty[currentResource] = true;
			resourceMd5s[currentResource] = md5;
			resourceLastUse[currentResource] = System.currentTimeMillis();
			openStores();
			
			// Only memory-sourced data is written now; data arriving by packets is written by
			// saveResource once the buffer is filled.
			if (dataAddr > 0) 
 {
				/* make room for the resource in the record store */
				freeSpace = dataStore.getSizeAvailable();
				// Keeps 5 KB headroom: e.g. a 20000-byte resource needs 25120 bytes free.
				// deleteResource adds each removed record's size to freeSpace, which lets the loop
				// finish.
				int needed = 5 * 1024 + data.length;
				boolean cleared = false;
				while (needed > freeSpace) 
	{
					evictOldestResource(currentResource);
					System.gc();
					cleared = true;
				}
	
				/* if space was freed, reopen the stores */
				if (cleared) 
 {
					closeStores();
					openStores();
				}
	
				// The record id is taken before addRecord so it matches the record that is added.
				recordIds[currentResource] = dataStore.getNextRecordID();			
				dataStore.addRecord(data, 0, data.length);
			}
			
			saveIndex();	
			System.out.println("resource added to recordstore: " + storeName);
		} else 
 {
			/* resource exists, replace its data */
			currentResource = slot;
			// Replaces an existing slot and rewrites its record; with no data address the slot is
			// then marked as waiting for packet data.
			resourceData[slot] = data;
			saveResource(slot);
			
			if (dataAddr == 0) resourceDirty[slot] = false;
		}
	}
	
	private static final void saveResource(int slot) throws RecordStoreException 
 {
		/* set slot to disallow overwriting */
		resourceDirty[slot] = true;
			
		/* reopen stores */	
		openStores();

		/* check if record already copied to rms */
		int recordId = recordIds[slot];
		// A previous record is deleted first; a failed delete is ignored so a stale id does not
		// stop the save.
		if (recordId > 0) 
 {
			try {
				dataStore.deleteRecord(recordId);
			}
			catch (Exception e) { /* record deleted */ }
		}
	
		/* save data to rms store */
		freeSpace = dataStore.getSizeAvailable();
		// Same 5 KB headroom rule as createResource, evicting least recently used resources other
		// than this slot.
		int needed = 5 * 1024 + resourceData[slot].length;
		boolean cleared = false;
		while (needed > freeSpace) 
 {
			evictOldestResource(slot);
			System.gc();
			cleared = true;
		}
	
		saveIndex();
	
		/* if space was freed, reopen the stores */
		if (cleared) 
 {
			closeStores();
			openStores();
		}
	
		// The index is saved again so it records the new record id.
		recordIds[slot] = dataStore.getNextRecordID();
		dataStore.addRecord(resourceData[slot], 0, resourceData[slot].length);		
		saveIndex();
	}
	
	private static final void saveIndex() throws RecordStoreException 
 {
		/* save data to store */
		openStores();
		byte[] id_bytes = null;
		try {	
			ByteArrayOutputStream id = new ByteArrayOutputStream();
			DataOutputStream ids = new DataOutputStream(id);
			// Index layout in record 1: slot count, then per slot the record id and two
			// length-prefixed strings (name, md5) from encodeString, with length 0 for none.
			ids.writeInt(recordIds.length);
			
			/* insert md5s and self-assigned names to the bytes */
			for (int i = 0; i < recordIds.length; i++) 
 {
				ids.writeInt(recordIds[i]);
				if (resourceNames[i] != null) 
 {
					byte[] name = encodeString(resourceNames[i]);
					ids.writeInt(name.length);
					ids.write(name);
				} else ids.writeInt(0);

				if (resourceMd5s[i] != null) 
 {
					byte[] md5 = encodeString(resourceMd5s[i]);
					ids.writeInt(md5.length);
					ids.write(md5);
				} else ids.writeInt(0);
			}

			/* finally set record */
			id_bytes = id.toByteArray();
			// In a store with no record 1 yet this throws and the catch creates the record.
			indexStore.setRecord(1, id_bytes, 0, id_bytes.length);
			
			/* clear memory */
			id_bytes = null;
			System.gc();
		} catch (Exception e) 
 {
			// id_bytes is still null only when the failure came before the index bytes were built,
			// and then nothing is written.
			if (id_bytes == null) 
 {
				System.err.println("id_bytes is null");
				return;
			}
			
			/* add two dummy records to fill up first ids, set index afterwards */
			indexStore.addRecord(new byte[1], 0, 1);
			indexStore.addRecord(new byte[1], 0, 1);
			indexStore.setRecord(1, id_bytes, 0, id_bytes.length);
			System.out.println("index error: " + e.toString());
		}
		
	}

	private static final void copyResourceToMemory() throws IOException, RecordStoreException 
 {
		// Arguments: name address, md5 address, destination address; replies via handler 4 with 1
		// when copied and 2 when nothing was found.
		int nameAddr = argumentRegs[0];
		int md5Addr = argumentRegs[1];
		int memAddr = argumentRegs[2];
		
		String name = null, md5 = null;
		
		/* read filename and resourcename from memory */
		if (nameAddr > 0) name = readHexName(nameAddr);
		if (md5Addr > 0) md5 = readString(md5Addr);
		
		/* read index if not loaded */
		if (!indexLoaded) loadIndex();
		
		/* return value */
		int ret = 2;
		// When a name is given only the name is searched; the md5 is searched only without a name.
		int slot = -1;
		
		/* if self-assigned name is defined, look it up */
		if (name != null) 
 {
			for (int i = 0; i < resourceNames.length; i++) 
 {
				if (resourceNames[i] != null && resourceNames[i].equals(name)) 
	{
					/* found */
					slot = i;
					break;
				}
			}
		} else if (md5 != null) 
 {
			/* lookup resource using md5 */
			for (int i = 0; i < resourceMd5s.length; i++) 
 {
				if (resourceMd5s[i] != null && resourceMd5s[i].equals(md5)) 
 {
					slot = i;
					break;
				}
			}
		}

		/* check if resource was found */
		if (slot > -1) 
 {
			// Memory-only data is saved first; data already stored is reloaded from the record
			// store.
			if (!resourceDirty[slot]) saveResource(slot);
			else loadRecord(slot);
			
			int bank = memAddr >> 24;
			int addr = memAddr & 0x00ffffff;
			ByteArrayInputStream data = new ByteArrayInputStream(resourceData[slot]);
			DataInputStream datain = new DataInputStream(data);

			switch (memoryTypes[bank]) {
			case 1:
		{
				System.arraycopy(resourceData[slot], 0, byteMemory[bank], addr, resourceData[slot].length);
				break;
			}
			case 2:
		{
				// Element counts come from the byte length: e.g. 10 bytes fill 5 shorts, or 2 ints
				// with the last 2 bytes unused.
				int len = resourceData[slot].length >> 1;
				for (int i = 0; i < len; i++) shortMemory[bank][addr + i] = datain.readShort();
				break;
			}
			case 4: 
		{
				int length = resourceData[slot].length >> 2;
				for (int i = 0; i < length; i++) intMemory[bank][addr + i] = datain.readInt();
				break;
			}
			default: break;
			}

			ret = 1;
		}
		
		/* resource not found, try the JAD */
		else if (md5 != null) 
 {
			/* get hex data */
			byte[] data = null;
			// Fallback to a JAD property "res-<md5>" holding the data as hex, copied with the same
			// rules as a stored resource.
			if ((data = readResourceHex(md5)) != null) 
 {
				int bank = memAddr >> 24;
				int addr = memAddr & 0x00ffffff;
				ByteArrayInputStream indata = new ByteArrayInputStream(data);
				DataInputStream dataIn = new DataInputStream(indata);
				
				/* copy contents to memory */
				switch (memoryTypes[bank]) 
 {
				case 1:
			{
					System.arraycopy(data, 0, byteMemory[bank], addr, data.length);
					break;
				}
				case 2:
			{
					int len = data.length >> 1;
					for (int i = 0; i < len; i++) shortMemory[bank][addr + i] = dataIn.readShort();
					break;
				}
				case 4: 
			{
					int length = data.length >> 2;
					for (int i = 0; i < length; i++) intMemory[bank][addr + i] = dataIn.readInt();
					break;
				}
				default: break;
				}
				
				ret = 1;
			}
		}
		
		/* return value to server */
		argumentRegs[0] = 4;
		// Argument register 3 returns the destination address.
		argumentRegs[1] = 0x80000012;
		argumentRegs[2] = ret;
		argumentRegs[3] = memAddr;
		executeHandler(4);
	}
	
	private static void deleteResources() throws RecordStoreException 
 {
		// Three modes: an md5 deletes every slot with that md5 except ones carrying the given
		// name; only a name deletes the first slot with that name; neither deletes every stored
		// resource and resets the tables to ten empty slots.
		if (!indexLoaded) loadIndex();
		int nameAddr = argumentRegs[0];
		int md5Addr = argumentRegs[1];
		String name = null;
		String md5 = null;
		if (nameAddr > 0) name = readHexName(nameAddr);
		if (md5Addr > 0) md5 = readString(md5Addr);
		
		boolean modified = false;
		
		/* delete all instances of md5, except the one with the given name */
		if (md5 != null) 
 {
			for (int i = 0; i < resourceMd5s.length; i++) 
 {
				// A slot survives only when a name is given and the slot's name equals it.
				if (resourceMd5s[i] != null && resourceMd5s[i].equals(md5) && (name == null || 
					(resourceNames[i] == null || !resourceNames[i].equals(name)))) 
 {

					deleteResource(i);
					modified = true;
				}
			}

			if (modified) saveIndex();
			return;
		} else if (md5 == null && name != null) 
 {
			// Only the first slot with the name is deleted.
			for (int i = 0; i < resourceNames.length; i++) 
 {
				if (resourceNames[i] != null && resourceNames[i].equals(name)) 
 {
					deleteResource(i);
					modified = true;
					break;
				}
			}

			if (modified) saveIndex();
			return;
		}

		if (md5 == null && name == null) 
 {
			/* delete ALL resources */
			for (int i = 0; i < recordIds.length; i++) 
 {
				// Only slots with a record id are deleted; empty slots are simply dropped by the
				// reset.
				if (recordIds[i] > 0) deleteResource(i);
			}
			
			resourceNames = new String[10];
			resourceMd5s = new String[10];
			resourceDirty = new boolean[10];
			recordIds = new int[10];
			resourceData = new byte[10][];
			resourceLastUse = new long[10];
			saveIndex();
		}
	}
	
	/**
	 * Load and execute commands received from package resource.
	 * @param name
	 * @return true, if package was found
	 * @throws IOException
	 */
	private static boolean loadPackage(String name) throws IOException, RecordStoreException 
 {
		boolean found = false;
		System.out.println("Loading package " + name);
		if (!indexLoaded) loadIndex();
		for (int i = 0; i < resourceNames.length; i++) 
 {
			if (resourceNames[i] != null && resourceNames[i].equals(name)) 
 {
				loadRecord(i);
				ByteArrayInputStream pkgIn = new ByteArrayInputStream(resourceData[i]);
				DataInputStream datain = new DataInputStream(pkgIn);
				// Skips the version int written when the package was begun.
				datain.readInt();
				int pkgtype = -1;
				// Replays entries until the data ends; e.g. a header 00 02 00 0C carries 8 payload
				// bytes handled as a handler-table data packet.
				while ((pkgtype = datain.read()) != -1) 
 {
					int param = datain.read();
					int len = datain.readShort();
					// The stored length includes the 4 header bytes, matching the live packet
					// format.
					packetPayload = new byte[len - 4];
					datain.read(packetPayload);
					processPacket(pkgtype, param);
				}

				System.out.println("Package " + name + " loaded successfully");
				found = true;
				break;
			}
		}

		return found;
	}
	
	/**
	 * Encode string to byte array
	 * @param s
	 * @return
	 */
	private static final byte[] encodeString(String s) 
 {
		// One length byte, then the low byte of each character; e.g. "abc" becomes 03 61 62 63.
		// ByteArrayOutputStream.write keeps only the low 8 bits of the length.
		if (s == null) return new byte[0];
		ByteArrayOutputStream stringBytes = new ByteArrayOutputStream();
		int len = s.length();
		stringBytes.write(s.length());
		
		for (int i = 0; i < len; i++) 
 {
			stringBytes.write((byte)s.charAt(i));
		}

		return stringBytes.toByteArray();
	}
	
	/**
	 * Decode string from byte array
	 * @param data
	 * @return
	 */
	private static final String decodeString(byte[] data) 
 {
		// Reverses encodeString; an empty array gives the empty string.
		if (data.length == 0) return "";
		String str = "";
		ByteArrayInputStream strIn = new ByteArrayInputStream(data);
		int len = strIn.read();
		for (int j = 0; j < len; j++) str += (char)strIn.read();
		return str;
	}
	
	/**
	 * Generate a rms store name from the first four registers.
	 */
	private static final void updateStoreName() 
 {
		// Each of the 16 bytes of registers 0 to 3 becomes unpadded hex, so the length varies;
		// e.g. register 0 = 0x0A0B0C0D adds "abcd". Names are cut to 31 characters, within the RMS
		// 32-character name limit.
		storeName = "";
		int buf[] = new int[4];
		for (int reg = 0; reg < 4; reg++) 
 {
			int wrd = registers[reg];
			buf[0] = wrd >>> 24;
			buf[1] = (wrd >> 16) & 0x000000ff;
			buf[2] = (wrd >> 8) & 0x000000ff;
			buf[3] = (wrd) & 0x000000ff;
			for (int b = 0; b < 4; b++) 
 {
				storeName += Integer.toHexString(buf[b]);
			}
		}

		if (storeName.length() > 31) storeName = storeName.substring(0, 31);
	}
	
	private static final void openStores() throws RecordStoreException 
 {
		updateStoreName();
		// Opens both stores, creating them if needed, on first use and whenever the registers now
		// give a different name.
		if (openStoreName == null) 
 {
			dataStore = RecordStore.openRecordStore(storeName, true);
			indexStore = RecordStore.openRecordStore(storeName + "i", true);
			openStoreName = storeName;
			System.out.println("recordstore " + storeName + " openend");
		} else 
 {
			if (!openStoreName.equals(storeName)) 
 {
				closeStores();
				dataStore = RecordStore.openRecordStore(storeName, true);
				indexStore = RecordStore.openRecordStore(storeName + "i", true);
				openStoreName = storeName;
				System.out.println("recordstoree " + storeName + " openend");
			}
		}
	}
	
	private static final void closeStores() throws RecordStoreException 
 {
		// Closes both stores; clearing openStoreName makes the next openStores reopen them.
		if (dataStore != null) 
 {
			dataStore.closeRecordStore();
			indexStore.closeRecordStore();
			dataStore = null;
			openStoreName = null;
			System.gc();
		}
	}
	
	private static final void loadIndex() throws RecordStoreException 
 {
		// Reads the index written by saveIndex. Any failure, such as a new store without record 1,
		// writes a fresh index through saveIndex, and the index still counts as loaded.
		try {
			openStores();
			byte[] id_bytes = indexStore.getRecord(1);
			ByteArrayInputStream id = new ByteArrayInputStream(id_bytes);
			DataInputStream ids = new DataInputStream(id);
			int resources = ids.readInt();
			System.out.println("resources in rms: " + resources);
			// Grows every table to the stored slot count when the index holds more slots than
			// memory.
			if (resourceData.length < resources) 
 {
				byte[][] tmpData = new byte[resources][];
				String[] tmpMd5s = new String[resources];
				String[] tmpNames = new String[resources];
				int[] tmpIds = new int[resources];
				long[] tmpLastUse = new long[resources];
				boolean[] tmpDirty = new boolean[resources];
				System.arraycopy(resourceData, 0, tmpData, 0, resourceData.length);
				System.arraycopy(resourceNames, 0, tmpNames, 0, resourceNames.length);
				System.arraycopy(resourceMd5s, 0, tmpMd5s, 0, resourceMd5s.length);
				System.arraycopy(recordIds, 0, tmpIds, 0, recordIds.length);
				System.arraycopy(resourceDirty, 0, tmpDirty, 0, resourceDirty.length);
				System.arraycopy(resourceLastUse, 0, tmpLastUse, 0, resourceLastUse.length);
				resourceData = tmpData;
				resourceMd5s = tmpMd5s;
				resourceNames = tmpNames;
				recordIds = tmpIds;
				resourceDirty = tmpDirty;
				resourceLastUse = tmpLastUse;
			}

			
			/* read resource data */
			for (int i = 0; i < resources; i++) 
 {
				recordIds[i] = ids.readInt();
				int len = ids.readInt();
				if (len > 0) 
 {
					byte[] stringBytes = new byte[len];
					ids.read(stringBytes);
					resourceNames[i] = decodeString(stringBytes);
				}

				len = ids.readInt();
				if (len > 0) 
 {
					byte[] md5Bytes = new byte[len];
					ids.read(md5Bytes);
					resourceMd5s[i] = decodeString(md5Bytes);
				}
				
				// Listed entries count as stored; their data stays null until loadRecord fetches
				// it.
				resourceDirty[i] = true;
			}
		} catch (Exception e) 
 {
			System.out.println("recordstore error: " + e.toString());
			saveIndex();
		}

		System.out.println("resource names & md5 loaded from RMS");
		indexLoaded = true;
	}
	
	private static final void loadRecord(int slot) throws RecordStoreException 
 {
		openStores();
		// Also refreshes the slot's last-use time used by evictOldestResource.
		resourceData[slot] = dataStore.getRecord(recordIds[slot]);
		resourceLastUse[slot] = System.currentTimeMillis();
	}
	
	private static final void deleteResource(int id) throws RecordStoreException 
 {
		openStores();
		int recordId = recordIds[id];
		resourceData[id] = null;
		resourceMd5s[id] = null;
		resourceNames[id] = null;
		resourceDirty[id] = false;
		resourceLastUse[id] = 0;
		// Adds the record's size to freeSpace so the space loops in createResource and
		// saveResource can end.
		freeSpace += dataStore.getRecordSize(recordId);
		dataStore.deleteRecord(recordId);
		recordIds[id] = 0;
	}
	
	private static final void evictOldestResource(int id) throws RecordStoreException 
 {
		// Picks the used slot, other than id, with the smallest last-use time; ties go to the
		// later slot because of <=. resId starts at 0.
		long cmpTime = System.currentTimeMillis();
		int resId = 0;
		for (int i = 0; i < recordIds.length; i++) 
 {
			if (recordIds[i] > 0 && i != id) 
 {
				if (resourceLastUse[i] <= cmpTime) 
 {
					resId = i;
					cmpTime = resourceLastUse[i];
				}
			}
		}
		
		deleteResource(resId);
	}

	
	private static final int findFreeResourceSlot() 
 {
		// A slot is free when its record id is 0; with none free, all six tables grow by 10 and
		// the first new index is returned, e.g. 10 full slots give slot 10.
		for (int i = 0; i < recordIds.length; i++) 
 {
			if (recordIds[i] == 0) return i;
		}
		
		/* no slots were free, increase the size */
		int slot = resourceData.length;
		// New entries start null, zero or false, so the new slots read as free.
		byte[][] tmpData = new byte[resourceData.length + 10][];
		String[] tmpMd5s = new String[resourceData.length + 10];
		String[] tmpNames = new String[resourceData.length + 10];
		int[] tmpIds = new int[resourceData.length + 10];
		long[] tmpLastUse = new long[resourceData.length + 10];
		boolean[] tmpDirty = new boolean[resourceData.length + 10];
				
		/* move content from old array to this */
		System.arraycopy(resourceData, 0, tmpData, 0, resourceData.length);
		System.arraycopy(resourceNames, 0, tmpNames, 0, resourceNames.length);
		System.arraycopy(resourceMd5s, 0, tmpMd5s, 0, resourceMd5s.length);
		System.arraycopy(recordIds, 0, tmpIds, 0, recordIds.length);
		System.arraycopy(resourceDirty, 0, tmpDirty, 0, resourceDirty.length);			
		System.arraycopy(resourceLastUse, 0, tmpLastUse, 0, resourceLastUse.length);			
		resourceData = tmpData;
		resourceMd5s = tmpMd5s;
		resourceNames = tmpNames;
		recordIds = tmpIds;
		resourceDirty = tmpDirty;
		resourceLastUse = tmpLastUse;
		return slot;
	}
	
	private static final void createImage() throws RecordStoreException 
 {
		/* create image using self-assigned name - if not defined, use md5 */
		int img = argumentRegs[0];
		// Arguments: image id, name address, md5 address; replies via handler 4 with 1 when
		// decoded and 2 when no resource or data was found.
		int nameAddr = argumentRegs[1];
		int md5Addr = argumentRegs[2];

		/* return value */
		int ret = 2;
		
		int slot = -1;

		/* make sure the tables are large enough */
		ensureImageCapacity(img);
		// Both image and tile tables are grown so the id is valid in each.
		ensureTileCapacity(img);
		
		/* read filename & md5 from memory */
		String md5 = null;
		String name = null; 
		if (nameAddr > 0) name = readHexName(nameAddr);
		if (md5Addr > 0) md5 = readString(md5Addr);
		
		/* read index if not loaded */
		if (!indexLoaded) loadIndex();

		/* if self-assigned name is defined, look it up */
		if (name != null) 
 {
			for (int i = 0; i < resourceNames.length; i++) 
 {
				if (resourceNames[i] != null && resourceNames[i].equals(name)) 
 {
					/* found */
					slot = i;
					break;
				}
			}
		} else if (md5 != null) 
 {
			/* lookup resource using md5 */
			for (int i = 0; i < resourceMd5s.length; i++) 
 {
				if (resourceMd5s[i] != null && resourceMd5s[i].equals(md5)) 
 {
					slot = i;
					break;
				}
			}
		}

		/* check if resource was found */
		if (slot > -1) 
 {
			/* check if resource is already saved to rms */
			if (!resourceDirty[slot]) saveResource(slot);
			else if (resourceData[slot] == null) loadRecord(slot);

			/* create image from resource */
			if (resourceData[slot] != null) 
 {
				// Memory-only data is saved first and stored data is loaded when absent. Except
				// when native input was detected, older resource-backed images are dropped first
				// if the estimate exceeds free heap.
				try {
					/* free memory of old images first, except on native input devices */
					if (!nativeInputSupported) freeImageMemory(slot, true);
					images[img] = Image.createImage(resourceData[slot], 0, resourceData[slot].length);
					imageResources[img] = slot;
					imageLoadTimes[img] = System.currentTimeMillis();
				} catch (Exception e) 
 {
					/* if image creation fails, free memory and try again */
					try {
						// The retry drops the oldest images until their estimated size covers the
						// new one, regardless of free heap; a second failure leaves a blank 10x10
						// image.
						freeImageMemory(slot, false);
						images[img] = Image.createImage(resourceData[slot], 0, resourceData[slot].length);
						imageResources[img] = slot;
						imageLoadTimes[img] = System.currentTimeMillis();
					} catch (Exception e2) 
 {
						/* if it fails again, use an empty image */
						images[img] = Image.createImage(10, 10);
					}
				}

				// The raw bytes are dropped after decoding; imageResources keeps the slot so a
				// draw can load and decode them again.
				resourceData[slot] = null;
				ret = 1;
			}
		}
		
		/* return value to Swimmer */
		argumentRegs[0] = 4;
		argumentRegs[1] = 0x8000000C;
		argumentRegs[2] = ret;
		argumentRegs[3] = img;
		executeHandler(4);
	}
	
	private static final void freeImageMemory(int slot, boolean sizeOnly) 
 {
		/* get free mem left on device */
		long freeMem = Runtime.getRuntime().freeMemory();
		// Reads width and height as big-endian ints from bytes 16 to 23, the PNG header fields,
		// and estimates 4 bytes per pixel; e.g. 100x50 needs 20000 bytes.
		int imgWidth = (resourceData[slot][16] & 0xff) << 24 | (resourceData[slot][17] & 0xff) << 16 |
					   (resourceData[slot][18] & 0xff) << 8 | (resourceData[slot][19] & 0xff);
		int imgHeight = (resourceData[slot][20] & 0xff) << 24 | (resourceData[slot][21] & 0xff) << 16 |
						(resourceData[slot][22] & 0xff) << 8 | (resourceData[slot][23] & 0xff);
		int imgNeeds = (imgWidth * imgHeight) * 4;
		// Comparing load times against now + 1 s makes any existing image a candidate for the
		// oldest.
		long tim = System.currentTimeMillis() + 1000;
		// When sizeOnly is false, oldest images are dropped until their estimated sizes cover the
		// need; when true, only if free heap is short, and until it is not. Only resource-backed
		// images are dropped.
		if (!sizeOnly) 
	{
			int imgFreed = 0;
			while (imgNeeds > imgFreed) 
 {
				/* find-oldest proc */
				int imgId = -1;
				long freedTime = tim;
				for (int i = 0; i < images.length; i++) 
 {
					if (images[i] != null && imageResources[i] > -1) 
 {
						if (imageLoadTimes[i] < freedTime) 
 {
							freedTime = imageLoadTimes[i];
							imgId = i;
						}
					}
				}

				// No droppable image remains, so the method stops even if the need is not met.
				if (imgId == -1) return;
				imgFreed += images[imgId].getWidth() * images[imgId].getHeight() * 4;
				images[imgId] = null;
				System.gc();
			}
		} else if (imgNeeds > freeMem) 
 {
			// Runs only while the free heap stays below the estimate, dropping the oldest image
			// each pass.
			while (imgNeeds > Runtime.getRuntime().freeMemory()) 
 {
				/* find-oldest proc */
				int imgId = -1;
				long freedTime = tim;
				for (int i = 0; i < images.length; i++) 
 {
					if (images[i] != null && imageResources[i] > -1) 
 {
						if (imageLoadTimes[i] < freedTime) 
 {
							freedTime = imageLoadTimes[i];
							imgId = i;
						}
					}
				}

				if (imgId == -1) return;
				images[imgId] = null;
				System.gc();
			}
		}
	}
	
	private static final void ensureImageCapacity(int img) 
 {
		// Grows every image and tile-pixel table to img + 10 entries, copying old values; new
		// resource entries are -1.
		if (img >= images.length) 
 {
			/* expand buffers */
			int oldSize = images.length;
			int[] newImageFlags = new int[img + 10];
			int[] newImageWidths = new int[img + 10];
			int[] newImageHeights = new int[img + 10];
			int[] newImageSrcAddrs = new int[img + 10];
			int[] newImagePaletteAddrs = new int[img + 10];
			int[] newImageResources = new int[img + 10];
			long[] newImageLoadTimes = new long[img + 10];
			Image[] newImages = new Image[img + 10];
			for (int i = 0; i < newImages.length; i++) 
 {
				newImageResources[i] = -1;
			}

			boolean[] newImageDirty = new boolean[img + 10];
			int[] newTileAddrs = new int[newImageDirty.length];
			int[] newTileSizes = new int[newImageDirty.length];
			int[][] newTilePixels = new int[newImageDirty.length][];			
			int[][] newTilePalettes = new int[newImageDirty.length][];	
			System.arraycopy(imageFlags, 0, newImageFlags, 0, oldSize);
			System.arraycopy(imageWidths, 0, newImageWidths, 0, oldSize);
			System.arraycopy(imageHeights, 0, newImageHeights, 0, oldSize);
			System.arraycopy(imageSrcAddrs, 0, newImageSrcAddrs, 0, oldSize);
			System.arraycopy(imagePaletteAddrs, 0, newImagePaletteAddrs, 0, oldSize);
			System.arraycopy(imageResources, 0, newImageResources, 0, oldSize);
			System.arraycopy(imageLoadTimes, 0, newImageLoadTimes, 0, oldSize);			
			System.arraycopy(images, 0, newImages, 0, oldSize);
			System.arraycopy(imageDirty, 0, newImageDirty, 0, oldSize);
			System.arraycopy(tileAddrs, 0, newTileAddrs, 0, oldSize);
			System.arraycopy(tileSizes, 0, newTileSizes, 0, oldSize);
			System.arraycopy(tilePixels, 0, newTilePixels, 0, oldSize);
			System.arraycopy(tilePalettes, 0, newTilePalettes, 0, oldSize);
			imageFlags = newImageFlags;
			imageWidths = newImageWidths;
			imageHeights = newImageHeights;
			imageSrcAddrs = newImageSrcAddrs;
			imagePaletteAddrs = newImagePaletteAddrs;
			imageResources = newImageResources;
			imageLoadTimes = newImageLoadTimes;
			images = newImages;
			imageDirty = newImageDirty;
			tileAddrs = newTileAddrs;
			tileSizes = newTileSizes;
			tilePixels = newTilePixels;
			tilePalettes = newTilePalettes;
		}
	}
	
	private static final void ensureTileCapacity(int img) 
 {
		// Grows the frame tables to img + 10 entries; new frame counts are set to -1 before the
		// copy, which then overwrites only the old range.
		if (img >= tileFrameWidths.length) 
 {
			/* expand buffers */
			int oldSize = tileFrameWidths.length;
			int[][] newFrameWidths = new int[img + 10][];
			int[][] newFrameHeights = new int[img + 10][];
			int[][] newXOffsets = new int[img + 10][];
			int[][] newYOffsets = new int[img + 10][];
			int[] newTileCounts = new int[img + 10];
			int[] newTileFlagsList = new int[img + 10];
			System.arraycopy(tileFrameWidths, 0, newFrameWidths, 0, oldSize);
			for (int i = oldSize; i < newTileCounts.length; i++) {
				newTileCounts[i] = -1;
			}
			System.arraycopy(tileFrameHeights, 0, newFrameHeights, 0, oldSize);
			System.arraycopy(tileXOffsets, 0, newXOffsets, 0, oldSize);
			System.arraycopy(tileYOffsets, 0, newYOffsets, 0, oldSize);
			System.arraycopy(tileCounts, 0, newTileCounts, 0, oldSize);
			System.arraycopy(tileFlagsList, 0, newTileFlagsList, 0, oldSize);
			tileFrameWidths = newFrameWidths;
			tileFrameHeights = newFrameHeights;
			tileXOffsets = newXOffsets;
			tileYOffsets = newYOffsets;
			tileCounts = newTileCounts;
			tileFlagsList = newTileFlagsList;
		}
	}
	
	private static final void showTextInput() 
 {
		// Ignored while a text box is already open.
		if (!inputActive) 
 {
			ServerLink.sendKeepAlive();
			inputAddr = argumentRegs[0];
			int prompt = argumentRegs[1];
			int inputType = argumentRegs[2];
			String titleStr = "";
			// The title is read from up to 32 cells at the prompt address, stopping at the first
			// value of 0 or less; an empty title becomes "Enter text".
			for (int i = 0; i < 32; i++) 
 {
				int val = readMemory(prompt + i);
				if (val > 0) titleStr += (char)val;
				else break;
			}
			
			String defValue = readString(inputAddr);
			if (titleStr.length() == 0) titleStr = "Enter text";
			int inputModifiers = 0;
			// Input types: 1 numeric, 2 any text without prediction, 4 password, 5 phone number, 6
			// email; any other value uses TextField.ANY.
			switch (inputType) 
 {
			case 1:
		{
				inputModifiers = TextField.NUMERIC;
				break;
			}
			case 2:
		{
				inputModifiers = TextField.ANY | TextField.NON_PREDICTIVE;
				break;
			}
			case 4:
		{
				inputModifiers = TextField.ANY | TextField.PASSWORD;
				break;
			}
			case 5:
		{
				inputModifiers = TextField.PHONENUMBER;
				break;
			}
			case 6:
		{
				inputModifiers = TextField.EMAILADDR;
				break;
			}
			default: break;
			}

			// Up to 256 characters; setString throws when the default text is too long or breaks
			// the constraints, which dispatchCommand reports as exception 9.
			inputBox = new TextBox(titleStr, "", 256, inputModifiers);
			inputBox.setString(defValue);
			
			/* set commands */
			okCommand = new Command("OK", Command.OK, 1);
			cancelCommand = new Command("Cancel", Command.CANCEL, 2);
			inputBox.addCommand(okCommand);
			inputBox.addCommand(cancelCommand);
			
			/* set inputactive */
			inputActive = true;
			// With inputActive set, the loop waits on the instance after this frame until
			// commandAction notifies it.
			Display.getDisplay(midlet).setCurrent(inputBox);
			inputBox.setCommandListener(instance);
		}
	}
	
	/**
	 * Called on the UI thread for three screens, checked in order: the incoming message form, the
	 * server URL box and the text input box.
	 */
	public final void commandAction(Command c, Displayable d) 
 {
		/* receive message command */
		if (messageItem != null) 
 {
			// OK returns to the canvas and clears the form, releasing run() which polls
			// messageItem; Cancel exits the midlet.
			if (c == okCommand) 
	{
				Display.getDisplay(midlet).setCurrent(instance);
				super.setFullScreenMode(true);
				messageItem = null;
				messageForm = null;
			}

			if (c == cancelCommand) 
 {
				midlet.notifyDestroyed();
			}
			return;
		}

		/* url command */
		if (serverUrlBox != null) 
 {
			if (c == connectCommand) 
 {
				Display.getDisplay(midlet).setCurrent(instance);
				super.setFullScreenMode(true);
				String str = serverUrlBox.getString();
				
				/* check if serverport was defined */
				int colon = -1;
				// Text after the last ':' is the port and the rest the address; e.g. "host:1234"
				// gives "host" and port 1234, and no colon gives port 8889.
				if ((colon = str.lastIndexOf(':')) > -1) 
 {
					serverPort = str.substring(colon + 1);
					serverAddress = str.substring(0, colon);
				} else 
	{ 
					serverAddress = str;
					serverPort = "8889";
				}
				
				/* save value to rms */
				RecordStore serverStore = null;
				byte[] bytes = null;
				// Saves the entered text as record 1 of its own store; setRecord fails on a new
				// store, so the catch adds the record instead.
				try {
					serverStore = RecordStore.openRecordStore("SwimmerServer", true);
					bytes = encodeString(str);
					serverStore.setRecord(1, bytes, 0, bytes.length);
				} catch (Exception e) 
 {
					try {
						serverStore.addRecord(bytes, 0, bytes.length);
					} catch (Exception e2) 
 {
						e2.printStackTrace();
					}
				}
				
				try {
					serverStore.closeRecordStore();
				} catch (Exception e) { /* store not opened */ }
				
				// Clearing this releases run(), which polls for null.
				serverUrlBox = null;
			}
		
			if (c == quitCommand) 
 {
				midlet.notifyDestroyed();
			}
		}
		
		/* normal textbox command */
		if (inputActive) 
 {
			if (c == okCommand) 
 {
				Display.getDisplay(midlet).setCurrent(instance);
				super.setFullScreenMode(true);
				inputActive = false;
				inputDone = true;
			}
			
			// Cancel closes the box without setting inputDone, so nothing is written back.
			if (c == cancelCommand) 
 {
				Display.getDisplay(midlet).setCurrent(instance);
				super.setFullScreenMode(true);
				inputActive = false;
			}
			
			/* notify main thread to continue running */
			synchronized(instance) 
 {
				// Wakes the loop thread waiting on the instance; notify must hold that monitor,
				// hence the synchronized block.
				try {
					instance.notify();
				} catch (Exception e) 
 {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static final void submitTextInput() 
 {
		// After OK, writes each character to consecutive cells from inputAddr plus a 0 terminator,
		// then calls handler 3 with the address; e.g. "hi" fills three cells.
		if (inputDone) 
 {
			char[] value = new char[inputBox.getString().length()];
			inputBox.getChars(value);
			for (int i = 0; i < value.length; i++) 
 {
				writeMemory(inputAddr + i, value[i]);
			}
			
			// The terminator lets readString find the end of the text.
			writeMemory(inputAddr + value.length, 0);
			ServerLink.flush();
			/* set arguments and execute handler to return value to server */
			argumentRegs[0] = 3;
			argumentRegs[1] = inputAddr;
			executeHandler(3);
			inputDone = false;
			inputActive = false;
		}
	}
	
	private static final void copyMemoryBlock() 
 {
		// The direction keeps overlapping ranges intact: forwards when the destination is lower,
		// backwards when higher, nothing when equal. E.g. moving cells 5..9 to 6..10 copies
		// backwards so cell 9 moves before it is overwritten.
		int dest = argumentRegs[0];
		int src = argumentRegs[1];
		int len = argumentRegs[2];
		
		/* copy memory */
		if (dest < src) 
 {
			/* copy memory forwards */
			for (int i = 0; i < len; i++) writeMemory(dest + i, readMemory(src + i));
		} else if (dest > src) 
 {
			/* copy memory backwards */
			for (int i = len - 1; i >= 0; i--) writeMemory(dest + i, readMemory(src + i));
		}
	}

    /**
     * Sorts rows of memory in place, ordered by the value at the given offset within each row.
     * I.e the first four rows may be ordered 2,4,1,3 to get the ordered rows 1,2,3,4
     */
    private static final void sortRows() 
{
        // Arguments: base address, row count, row length in cells, and the offset of the key cell
        // within each row.
        int dest = argumentRegs[0];
        int rows = argumentRegs[1];
        int rowLen = argumentRegs[2];
        int valOffset = argumentRegs[3];
 
        int vals[] = new int[rows];
        // All rows are copied out first so the sorted rows can be written back without overwriting
        // rows not yet read.
        int slotMem[] = new int[rows*rowLen];
        int indexes[] = new int[rows];
 
		for (int i = 0; i < rows; i++) 
 {
            vals[i] = readMemory(dest+i*rowLen+valOffset);
            indexes[i] = i;
            for (int j = 0; j < rowLen; j++) 
  {
                slotMem[i*rowLen+j] = readMemory(dest+i*rowLen+j);
            }
        }

        // Sorts keys ascending and moves the original row indexes with them.
        quickSort(vals, indexes, 0, rows-1);

		for (int i = 0; i < rows; i++) 
{
			for (int j = 0; j < rowLen; j++) 
 {
                // Row i receives original row indexes[i]; e.g. keys 2, 4, 1, 3 give indexes 2, 0,
                // 3, 1.
                writeMemory(dest + i * rowLen + j, slotMem[indexes[i] * rowLen + j]);
            }
        }
 
    }
 
    private static final void quickSort (int vals[], int indexes[], int l, int r) 
{
 
        int i = l, j = r;
        // Partitions around the middle key, swapping key and index together; the sort is not
        // stable, so rows with equal keys may change order.
        int pivot = vals[(l + r) / 2];
 
        do 
 {
            while (vals[i] < pivot)
                i++;
            while (vals[j] > pivot)
                j--;
            if (i <= j) 
  {
                int temp = vals[i];
                vals[i] = vals[j];
                vals[j] = temp;
 
                temp = indexes[i];
                indexes[i] = indexes[j];
                indexes[j] = temp;
 
                i++;
                j--;
            }
        } 
while (i <= j);
 
        // Recurses into each side that still holds more than one element.
        if (l < j) 
 {
            quickSort(vals, indexes, l, j);
        }
        if (i < r) 
 {
            quickSort(vals, indexes, i, r);
        }
    }
    
	/* Sets clip to the given rectangle, limited by the current clip registers */
	private static final void setClipRect(int x, int y, int width, int height) 
 {
		// Intersects the requested rectangle with the clip registers' rectangle; e.g. a request of
		// (5, 5, 20, 20) with clip (0, 0, 10, 10) becomes (5, 5, 5, 5).
		int x1 = x;
		int y1 = y;
		int x2 = x1 + width;
		int y2 = y1 + height;
		if (clipX1 > x1) x1 = clipX1;
		if (clipY1 > y1) y1 = clipY1;
		if (clipX2 < x2) x2 = clipX2;
		if (clipY2 < y2) y2 = clipY2;
		graphics.setClip(x1, y1, x2 - x1, y2 - y1);
	}
	
	private static final void fillMemory() 
 {
		// Arguments: start address, value and count of cells.
		int dest = argumentRegs[0];
		int data = argumentRegs[1];
		int len = argumentRegs[2];
		
		/* check if memory is changed for a tile data */
		if (alphaTilesActive) 
 {
			for (int i = 0; i < tileAddrs.length; i++) 
 {
				int iAddr = 0;
				if ((iAddr = tileAddrs[i]) > -1) 
 {
					int iSize = tileSizes[i];
					// Only the first tile containing the start address is marked; an 8-bit tile's
					// pixel copy gets the palette colour for the value's low byte across the
					// filled span.
					if ((dest >= iAddr) && dest < (iAddr + iSize)) 
 {
						imageDirty[i] = true;
						if ((imageFlags[i] & 0x000000ff) == 8) 
 {
							int color = tilePalettes[i][data & 0x000000ff];
							int ptr = dest - iAddr;
							int c = len;
							while (--c >= 0) tilePixels[i][ptr + c] = color;
						}
						break;
					}
				}
			}
		}

		// The bank is split from the address as in readMemory.
		int bank = dest >> 24;
		int addr = dest & 0x00ffffff;
		switch (memoryTypes[bank]) {
		case 1:
		{
			// Fills from the end toward the start; the value is cut to the bank's element type.
			int c = len;
			while (--c >= 0) byteMemory[bank][addr + c] = (byte)data;
			break;
		}
		case 2:
		{
			int c = len;
			while (--c >= 0) shortMemory[bank][addr + c] = (short)data;
			break;
		}
		case 4: 
		{
			int c = len;
			while (--c >= 0) intMemory[bank][addr + c] = data;
			break;
		}
		default: break;
		}
	}
	
	private static final void createImageFromMemory() 
 {
		// Arguments: image id, pixel address, palette address, width, height and pixel format,
		// whose low byte is the depth and next byte the flags.
		int img = argumentRegs[0];
		int addr = argumentRegs[1];
		int palette = argumentRegs[2];
		int width = argumentRegs[3];
		int height = argumentRegs[4];
		int pixformat = argumentRegs[5];
		int depth = pixformat & 0x000000ff;
		int imgFlags = pixformat >> 8;
		
		ensureImageCapacity(img);
		ensureTileCapacity(img);
		
		// Flag 4 makes a blank mutable image, usable as a draw target, without reading memory.
		if ((imgFlags & 4) != 0) 
 {
			/* create empty image */
			images[img] = Image.createImage(width, height);
			imageSrcAddrs[img] = addr;
			imagePaletteAddrs[img] = palette;
			imageWidths[img] = width;
			imageHeights[img] = height;
			imageFlags[img] = pixformat;
			return;
		}
		
		// Flag 2 with depth 8 builds a 256-entry ARGB palette from four cells per entry in R, G,
		// B, A order, then converts each pixel index through it.
		if ((imgFlags & 2) != 0 && depth == 8) 
 {
			tileAddrs[img] = addr;
			tileSizes[img] = width * height;
			tilePixels[img] = new int[width * height];
			tilePalettes[img] = new int[256];
			int pal = palette;
			for (int p = 0; p < 256; p++) 
 {
				// E.g. cells 255, 0, 0, 128 give the colour 0x80FF0000.
				int r = (readMemory(pal++) & 0xff) << 16;
				int g = (readMemory(pal++) & 0xff) << 8;
				int b = readMemory(pal++) & 0xff;
				int a = (readMemory(pal++) & 0xff) << 24;
				tilePalettes[img][p] = a | r | g | b;
			}
			
			/* convert indexed pixels to ARGB */
			for (int p = 0; p < width * height; p++)
			{
				tilePixels[img][p] = tilePalettes[img][readMemory(addr + p) & 0xff];
			}

			imageDirty[img] = false;
			alphaTilesActive = true;
		}
		
		// Depth-32 tiles keep no pixel copy; the dirty flag makes the draw call rebuild from
		// memory.
		if ((imgFlags & 2) != 0 && depth == 32) 
 {
			/* we need to create an image when any of the pixels in the tile change */
			tileAddrs[img] = addr;
			tileSizes[img] = width * height;
			imageDirty[img] = false;
			alphaTilesActive = true;
		}

		System.out.println("creating image from memory: " + img + " src:" + addr);
		
		/* save data */
		imageSrcAddrs[img] = addr;
		imagePaletteAddrs[img]  = palette;
		imageWidths[img] = width;
		imageHeights[img] = height;
		imageFlags[img] = pixformat;
		// rebuildImage creates the image for the depth stored above.
		rebuildImage(img);
	}
	
	private static final void rebuildImage(int img) 
 {
		// Depth-8 tiles use their converted pixel copy; depth 32 reads ARGB ints from an int bank,
		// and any other bank type leaves the image as it was.
		int depth = imageFlags[img] & 0x000000ff;
		if ((imageFlags[img] >> 8 & 2) != 0 && depth == 8) 
 {
			/* create rgbimage using alpha */
			images[img] = null;
			System.gc();
			images[img] = Image.createRGBImage(tilePixels[img], imageWidths[img], imageHeights[img], true);
		}
		
		if (depth == 32) 
 {
			/* create rgbimage using alpha */
			int addr = imageSrcAddrs[img];
			int bank = addr >> 24;
			
			/* we only recognize raw pixel data stored in memory bank of type INT */
			if (memoryTypes[bank] != 4) return;
			images[img] = null;
			System.gc();
			addr &= 0xffffff;
			int len = imageWidths[img] * imageHeights[img];
			
			// When the image covers the whole bank from offset 0, the bank array is passed
			// directly; otherwise the pixel range is copied out first.
			if (addr == 0 & intMemory[bank].length == len) 
 {
				images[img] = Image.createRGBImage(intMemory[bank], imageWidths[img], imageHeights[img], true);
			} else 
 {
				int[] pix = new int[imageWidths[img] * imageHeights[img]];
				System.arraycopy(intMemory[bank], addr, pix, 0, len);
				images[img] = Image.createRGBImage(pix, imageWidths[img], imageHeights[img], true);
			}
		}
	}
	
	/**
	 * Defines the frames of a tiled image.
	 */
	private static final void defineTileFrames() throws RecordStoreException 
 {
		int id = argumentRegs[0];				// internal image id
		int len = argumentRegs[1];				// frame width, or address of frame widths
		int rowheight = argumentRegs[2];		// frame height
		int frames = argumentRegs[3];			// number of frames
		int flags = argumentRegs[4];
		// Used as the sheet width when no image is available.
		int imageWidth = 5120;
		// An image dropped from memory is decoded again from its resource so its real width can be
		// used.
		if (images[id] == null && imageResources[id] > -1) 
 {
			int slot = imageResources[id];
			loadRecord(slot);
			freeImageMemory(slot, true);
			byte[] data = resourceData[slot]; 
			images[id] = Image.createImage(data, 0, data.length);
			imageLoadTimes[id] = System.currentTimeMillis();
		}
		
		if (images[id] != null) imageWidth = images[id].getWidth();
		
		ensureTileCapacity(id);
		
		tileFrameWidths[id] = new int[frames];
		tileFrameHeights[id] = new int[frames];
		tileXOffsets[id] = new int[frames];
		tileYOffsets[id] = new int[frames];

		// Flag 8 reads each frame's width from memory at the address in argument 1 and lays frames
		// out left to right; otherwise every frame is argument 1 wide.
		if ((flags & 8) != 0) 
 {
			/* use variable-width tiles, len is now address of frame lengths */
			int xCoord = 0;
			int addr = len;
			int frameWidth;
			for (int frame = 0; frame < frames; frame++) 
 {
				frameWidth = readMemory(addr++);
				int xOff = 0, yOff = 0;
				// Positions past the sheet width wrap to following rows; e.g. sheet width 100, row
				// height 16 and position 250 give offset (50, 32).
				if (xCoord > 0) 
 {
					/* wrap to the next row when exceeding the image width */
					yOff = ((xCoord / imageWidth)) * rowheight;
					xOff = xCoord % imageWidth;
				}

				tileFrameWidths[id][frame] = frameWidth;
				tileFrameHeights[id][frame] = rowheight;
				tileXOffsets[id][frame] = xOff;
				tileYOffsets[id][frame] = yOff;
				xCoord += frameWidth;
			}
		} else 
 { 
			/* fixed-size tiles */
			for (int frame = 0; frame < frames; frame++) 
 {
				// Fixed-width frames start at frame * width, e.g. frame 3 of 32-pixel frames
				// starts at 96.
				int xCoord = frame * len;
				int xOff = 0, yOff = 0;
				if (xCoord > 0) 
 {
					/* wrap to the next row when exceeding the image width */
					yOff = ((xCoord / imageWidth)) * rowheight;
					xOff = xCoord % imageWidth;
				}
				
				tileFrameWidths[id][frame] = len;
				tileFrameHeights[id][frame] = rowheight;
				tileXOffsets[id][frame] = xOff;
				tileYOffsets[id][frame] = yOff;
			}
		}

		tileCounts[id] = frames;
		tileFlagsList[id] = flags;
	}
	
	/** 
	 * Reads resource name from memory and sets audio resource for the sound
	 */
	private static final void assignSound() throws RecordStoreException 
 {
		// Binds the resource whose name equals the string at argument 1 to sound id argument 0,
		// keeping argument 2 in soundVolumes; replies via handler 4 with 1 when found, 2
		// otherwise.
		int sound = argumentRegs[0];			// internal sound id
		int file = argumentRegs[1];				// resource name pointer
		int keyReg = argumentRegs[2];
		ensureSoundCapacity(sound);
		
		/* read resource name from memory */
		String rname = readString(file);
		
		/* return value */
		int ret = 2;
		int slot = -1;
		
		/* read index if not loaded */
		if (!indexLoaded) loadIndex();

		/* lookup resource using name */
		for (int i = 0; i < resourceNames.length; i++) 
 {
			// Empty slots are skipped so equals is never called on null.
			if (resourceNames[i] == null) continue;
			if (resourceNames[i].equals(rname)) 
 {
				/* found */
				slot = i;				
				/* check if resource is already saved to rms */
				if (!resourceDirty[slot]) saveResource(slot);
				else loadRecord(slot);
				
				// -1 address marks the sound as resource-backed.
				soundAddrs[sound] = -1;
				soundVolumes[sound] = keyReg;
				soundResources[sound] = slot;
				ret = 1;
				break;
			}
		}
		
		/* return value to Swimmer */
		argumentRegs[0] = 4;
		argumentRegs[1] = 0x80000017;
		argumentRegs[2] = ret;
		argumentRegs[3] = sound;
		executeHandler(4);
	}
	
	/**
	 * Extend sound table dynamically.
	 * @param idx
	 */
	private static final void ensureSoundCapacity(int idx) 
 {
		// Grows the sound tables to idx + 10 and marks new entries as having no address and no
		// resource.
		if (idx >= soundAddrs.length) 
 {
			int oldSize = soundAddrs.length;
			int[] newSoundAddrs = new int[idx + 10];
			int[] newSoundLengths = new int[idx + 10];
			int[] newSoundFlags = new int[idx + 10];
			int[] newSoundVolumes = new int[idx + 10];
			int[] newSoundResources = new int[idx + 10];
			System.arraycopy(soundAddrs, 0, newSoundAddrs, 0, oldSize);
			System.arraycopy(soundLengths, 0, newSoundLengths, 0, oldSize);
			System.arraycopy(soundFlags, 0, newSoundFlags, 0, oldSize);
			System.arraycopy(soundVolumes, 0, newSoundVolumes, 0, oldSize);
			System.arraycopy(soundResources, 0, newSoundResources, 0, oldSize);
			soundAddrs = newSoundAddrs;
			soundLengths = newSoundLengths;
			soundFlags = newSoundFlags;
			soundVolumes = newSoundVolumes;
			soundResources = newSoundResources;
			
			for (int i = oldSize; i < soundAddrs.length; i++) 
 {
				soundAddrs[i] = -1;
				soundResources[i] = -1;
			}
		}
	}
	
	private static Player audioPlayer = null;
	
	private static final void stopAudio() 
 {
		// Each step is tried separately so one failure does not skip the rest; the player is
		// released afterwards in every case.
		if (audioPlayer != null) 
 {
			try {
				audioPlayer.stop();
			} catch (Exception e) 
 {
				e.printStackTrace();
			}
			
			try {
				audioPlayer.deallocate();
			} catch (Exception e) 
 {
				e.printStackTrace();
			}
			
			try {
				audioPlayer.close();
			} catch (Exception e) 
 {
				e.printStackTrace();
			}
		}
		
		audioPlayer = null;
		System.gc();
	}
	
	private static final void vibrate() 
 {
		try {
			Display.getDisplay(midlet).vibrate(700);
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
	}
	
	private static final void playNotification() 
 {
		stopAudio();
		try {
			// Plays /notify.mid from the jar as MIDI; each step is tried on its own, with failures
			// only printed.
			audioPlayer = Manager.createPlayer(instance.getClass().getResourceAsStream("/notify.mid"), "audio/midi");
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
		
		try {
			audioPlayer.realize();
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
		
		try {
			audioPlayer.prefetch();
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
		
		try {
			audioPlayer.start();
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a zero-terminated string from VM memory.
	 * @param address
	 * @return
	 */
	private static final String readString(int address) 
 {
		// Copies up to 128 cells as bytes (the low byte of shorts and ints) and stops at the first
		// 0, so longer strings are cut at 128. The bank needs 128 cells past the address.
		int memoryBank = address >> 24;
		address &= 0x00ffffff;
		int maxLength = 128;
		byte[] str = new byte[maxLength];
		int len = 0;
		
		switch (memoryTypes[memoryBank]) 
 {
		case 1:
			System.arraycopy(byteMemory[memoryBank], address, str, 0, maxLength);
		break;
		case 2:
			for (int i = 0; i < maxLength; i++) 
 {
				str[i] = (byte)shortMemory[memoryBank][address + i];
			}
		break;
		case 4: 
			for (int i = 0; i < maxLength; i++) 
 {
				str[i] = (byte)intMemory[memoryBank][address + i];
			}
		break;
		default: break;
		}
		
		// Counts bytes before the first 0.
		for (int i = 0; i < maxLength; i++) 
 {
			if (str[i] == 0) break;
			len++;
		}
		
		// Decodes with the platform's default encoding.
		return new String(str, 0, len);	
	}
	
	/* Read memory from target virtual address */
	protected static final int readMemory(int address) 
 {
		// Splits the address into bank (top byte) and offset (low 24 bits); e.g. 0x60000004 reads
		// register 4 of bank 96. Values from byte and short banks are sign-extended.
		int memoryBank = address >> 24;
		address &= 0x00ffffff;
		switch (memoryTypes[memoryBank]) 
 {
			case 1: return (byteMemory[memoryBank][address]);
			
			case 2: return (shortMemory[memoryBank][address]);
			
			case 4: return (intMemory[memoryBank][address]);
		}
		
		// Unknown bank types read as -1.
		return -1;
	}
	
	/* Write new contents to specified virtual memory address */
	private static final void writeMemory(int address, int content) 
 {
		// Before writing, an address inside a memory-backed tile marks it dirty and updates an
		// 8-bit tile's ARGB copy through its palette.
		if (alphaTilesActive) 
 {
			/* check if memory is changed for a tile data and invalidate ARGB tile */
			int count = tileAddrs.length;
			for (int i = 0; i < count; i++) 
 {
				int iAddr = 0;
				if ((iAddr = tileAddrs[i]) > -1) 
 {
					int iSize = tileSizes[i];
					if (address >= iAddr && address < iAddr + iSize) 
 {
						imageDirty[i] = true;
						if ((imageFlags[i] & 0x000000ff) == 8) 
 {
							tilePixels[i][address - iAddr] = tilePalettes[i][content & 0x000000ff];
						}
						break;
					}
				}
			}
		}

		int memoryBank = address >> 24;
		address &= 0x00ffffff;
		try {
			switch (memoryTypes[memoryBank]) 
 {
			case 1: 
				byteMemory[memoryBank][address] = (byte) content;
			break;
			
			case 2: 
				shortMemory[memoryBank][address] = (short)content;
			break;
			
			case 4: 
				intMemory[memoryBank][address] = content;
			break;
			}

			/* update register variables */
			if (memoryBank == 96) 
 {
				// Bank 96 is the register file, so clock, clip, server and exit side effects apply
				// at once.
				updateRegisterSideEffects(address, 1);
			}
		} catch (ArrayIndexOutOfBoundsException e) 
 {
			// An offset past the bank's end raises VM exception 4 instead of propagating.
			raiseException(4);
		}
	}
	
	/* Executes code starting from specified address */
	private static final void runCode(int addr) 
		{
		
		// Instruction word: top byte opcode, then R1, R2 and R3 bytes; R4 is the low 16 bits. E.g.
		// 0x18010203 is opcode 24 with R1 = 1, R2 = 2, R3 = 3, giving register 1 = register 2 +
		// register 3.
		int opcode;
		int R1;
		int R2;
		int R3;
		int R4;
		
		// Runs from addr until a return with an empty call stack, an exception or the cycle limit
		// ends it.
		pc = addr;
		
		/* zero page bank, used by the register/memory opcodes */
		int zeroPage[] = intMemory[0];
		
		/* maximum number of cycles for this run */
		int cycles = registers[8];
		
		/* exception has been handled when its code is cleared */
		if (exceptionPending && registers[14] == 0) 
 {
			// A pending exception blocks every run until register 14 is cleared.
			exceptionPending = false;
		}
		
		for (;;) 
 {
			// Each run executes at most registers[8] instructions (30000 after a reset) before
			// raising exception 5.
			if (cycles <= 0) 
 {
				System.out.println("MAX_CYCLES EXCEPTION");
				raiseException(5);
				return;
			}

			// Stops the run when a system call or handler raised an exception during the previous
			// instruction.
			if (exceptionPending) return;
			cycles--;
			
			/* cycle counter */
			registers[16]++;

			/* check program counter */
			if (pc < 0 || pc >= code.length) 
 {
				raiseException(3);
				return;
			}

			/* get actual opcode and decode parameters */
			int vm_cmd = code[pc];
			// The unsigned shift keeps opcodes in 0..255.
			opcode = vm_cmd >>> 24;
			R1 = (vm_cmd >> 16) & 0x000000ff;
			R2 = (vm_cmd >> 8) & 0x000000ff;
			R3 = vm_cmd & 0x000000ff;
			R4 = vm_cmd & 0x0000ffff;
			// pc moves past the instruction before it executes, so relative jumps count from the
			// next word and immediates are read at code[pc + offset] without pc being moved past
			// them.
			pc++; 
			
			switch (opcode) 
 {
				/* load registers R2..R3 from address in R1 */
				case 0:
	{
					// Loads argument registers R2..R3 from consecutive cells at the address in
					// register R1, first refreshing the clock if bank 96 offset 4 is read; e.g. R2
					// = 0, R3 = 3 loads four cells.
					int vm_addr = argumentRegs[R1];
					int bank = vm_addr >> 24;
					vm_addr &= 0x00ffffff;
					
					/* if reading timer, set timer first */
					if (bank == 96) checkTimer(vm_addr);
					
					try {
						switch (memoryTypes[bank]) 
 {
							case 1: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = byteMemory[bank][(i - R2) + vm_addr];
								break;
							case 2: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = shortMemory[bank][(i - R2) + vm_addr];
								break;
							case 4: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = intMemory[bank][(i - R2) + vm_addr];
								break;
							default: break;
						}
					} catch (Exception e) 
 {
						raiseException(3);
						return;
					}
					
					break;
				}
				
				/* store registers R2..R3 to address in R1 */
				case 1:
	{
					int vm_addr = argumentRegs[R1];
					// Stores go through writeMemory so tile and register side effects apply.
					for (int i = R2; i <= R3; i++) writeMemory((i - R2) + vm_addr, argumentRegs[i]);
					break;
				}
				
				/* load registers and increase address */
				case 2:
	{
					int vm_addr = argumentRegs[R1];
					int bank = vm_addr >> 24;
					vm_addr &= 0x00ffffff;
		
					/* if reading timer, set timer first */
					if (bank == 96) checkTimer(vm_addr);
		
					try {
						switch (memoryTypes[bank]) 
 {
							case 1: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = byteMemory[bank][(i - R2) + vm_addr];
								break;
							case 2: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = shortMemory[bank][(i - R2) + vm_addr];
								break;
							case 4: 
								for (int i = R2; i <= R3; i++) argumentRegs[i] = intMemory[bank][(i - R2) + vm_addr];
								break;
							default: break;
						}
					} catch (Exception e) 
 {
						raiseException(3);
						return;
					}

					// Advances the pointer by the number of cells read, e.g. R2 = 2, R3 = 5 adds
					// 4.
					argumentRegs[R1] += ((R3 - R2) + 1);
					break;
				}
				
				/* store registers and increase address */
				case 3:
	{
					int vm_addr = argumentRegs[R1];
					for (int i = R2; i <= R3; i++) writeMemory((i - R2) + vm_addr, argumentRegs[i]);
					argumentRegs[R1] += ((R3 - R2) + 1);					
					break;
				}
				
				/* operations with zero page */
				case 4: argumentRegs[R1] = zeroPage[R4]; break;
				// Opcodes 4 to 12 use zero-page cell R4 directly, so zero-page writes bypass
				// writeMemory side effects.
				case 5: zeroPage[R4] = argumentRegs[R1]; break;
				case 6: argumentRegs[R1] += zeroPage[R4]; break;
				case 7: argumentRegs[R1] &= zeroPage[R4]; break;
				case 8: argumentRegs[R1] |= zeroPage[R4]; break;
				case 9: argumentRegs[R1] ^= zeroPage[R4]; break;
				case 10: argumentRegs[R1] *= zeroPage[R4]; break;
				case 11:
	{
					try {
						// Division by zero raises exception 8 and ends the run.
						argumentRegs[R1] /= zeroPage[R4];
					} catch (Exception e) 
 {
						raiseException(8);
						return;
					}

					break;
				}
				case 12:
	{
					// Skips the next instruction when equal.
					if (argumentRegs[R1] == zeroPage[R4]) pc++;
					break;
				}
				
				/* flow control */
				case 13:
	{
					// R1 picks the form: 0 to 7 test register R2 and jump R3 words, 8 does goto,
					// call or return through register R3, 9 to 12 jump or call by R4 words, 13 and
					// 15 jump or call to a zero-page value, 14 calls a handler.
					switch (R1) 
 {
						case 0: if (argumentRegs[R2] < 0) pc += R3; break;
						case 1: if (argumentRegs[R2] < 0) pc -= R3; break;
						case 2: if (argumentRegs[R2] >= 0) pc += R3; break;
						case 3: if (argumentRegs[R2] > 0) pc -= R3; break;
						case 4: if (argumentRegs[R2] == 0) pc += R3; break;
						case 5: if (argumentRegs[R2] == 0) pc -= R3; break;
						case 6: if (argumentRegs[R2] != 0) pc += R3; break;
						case 7: if (argumentRegs[R2] != 0) pc -= R3; break;
						case 8:
		{
							switch (R2) 
 {
								/* goto address */
								case 0: pc = argumentRegs[R3]; break;
								/* run as subroutine */
								case 1:
									// The return address pushed is the already advanced pc.
									callStack[callStackPtr++] = pc;
									pc = argumentRegs[R3];
									break;
								/* return from subroutine */
								case 2:
									// Returning with an empty call stack ends the run.
									if (callStackPtr == 0) return;
									pc = callStack[callStackPtr - 1];
									callStackPtr--;
									break;
								default: break;
							}
							break;
						}
						case 9: pc += R4; break;
						case 10: pc -= R4; break;
						case 11:
							callStack[callStackPtr++] = pc;
							pc += R4;
							break;
						case 12:
							callStack[callStackPtr++] = pc;
							pc -= R4;
							break;
						case 13: pc = zeroPage[R4]; break;
						/* call handler */
						case 14:
		{
							// A system-call handler runs inline; a code handler is entered as a
							// subroutine, with exception 6 when the call stack is full.
							int h = handlers[R4];
							if ((h & 0x80000000) != 0) 
 {
								runAtAddress(h);
								break;
							}

							if (callStackPtr == callStack.length - 1) 
 {
								raiseException(6);
								return;
							}

							callStack[callStackPtr++] = pc;
							pc = h;
							break;
						}
						case 15:
							callStack[callStackPtr++] = pc;
							pc = zeroPage[R4];
							break;
						default: break;
					}
					
					break;
				}
				
				/* register operations */
				case 14:
	{
					switch (R1) 
 {
						/* push registers R2..R3 */
						case 0:
		{
							// Pushes only when all R3 - R2 + 1 values fit; otherwise nothing is
							// pushed.
							if (callStackPtr < callStack.length - (R3 - R2 + 1)) 
 {
								for (int i = R2; i <= R3; i++) callStack[callStackPtr + i - R2] = argumentRegs[i];
								callStackPtr += R3 - R2 + 1;
							}
							break;
						}
						/* pop registers R2..R3 */
						case 1:
		{
							// Pops the same range back in the same order, so push and pop with one
							// range restore the registers.
							callStackPtr -= R3 - R2 + 1;
							for (int i = R2; i <= R3; i++) argumentRegs[i] = callStack[callStackPtr + i - R2];
							break;
						}
						case 2: argumentRegs[R2] <<= R3; break;
						case 3: argumentRegs[R2] >>= R3; break;
						case 4: argumentRegs[R2] = argumentRegs[R3]; break;
						case 5: argumentRegs[R2] += argumentRegs[R3]; break;
						case 6: argumentRegs[R2] -= argumentRegs[R3]; break;
						case 7: argumentRegs[R2] &= argumentRegs[R3]; break;
						case 8: argumentRegs[R2] |= argumentRegs[R3]; break;
						case 9: argumentRegs[R2] ^= argumentRegs[R3]; break;
						case 10: argumentRegs[R2] <<= argumentRegs[R3]; break;
						case 11: argumentRegs[R2] >>= argumentRegs[R3]; break;
						case 12: argumentRegs[R2] *= argumentRegs[R3]; break;
						case 13: argumentRegs[R2] /= argumentRegs[R3]; break;
						case 14: argumentRegs[R2] %= argumentRegs[R3]; break;
						/* negate or sign */
						case 15:
		{
							// R2 = 0 negates register R3; otherwise the register becomes its sign,
							// -1 or 1, and 0 stays 0.
							if (R2 == 0) argumentRegs[R3] = -argumentRegs[R3];
							else if (argumentRegs[R3] < 0) argumentRegs[R3] = -1;
							else if (argumentRegs[R3] > 0) argumentRegs[R3] = 1;
							break;
						}
						default: break;
					}
					
					break;
				}
	
				/* packed reads and misc register operations */
				case 15:
	{
					switch (R1) 
 {
						case 6:
		{
							// Clamps register R2 to 0..register R3; e.g. 15 with limit 10 becomes
							// 10, and -3 becomes 0.
							if (argumentRegs[R2] > argumentRegs[R3]) argumentRegs[R2] = argumentRegs[R3];
							if (argumentRegs[R2] < 0) argumentRegs[R2] = 0;
							break;
						}
						case 7:
		{
							if (argumentRegs[R2] == argumentRegs[R3]) pc++;
							break;
						}
						default: break;
					}
					
					// R1 values 0 to 5 are packed reads from the address in register R2; 3, 4 and
					// 5 advance that register by 2, 4 and 2 and fall through to 0, 1 and 2.
					// vm_addr was taken before the advance, so the read uses the old address.
					if (R1 <= 5) 
 {
						int vm_addr = argumentRegs[R2];
						int bank = vm_addr >> 24;
						vm_addr &= 0x00ffffff;
						
						/* if reading timer, set timer first */
						if (bank == 96) checkTimer(vm_addr);

						switch (R1) 
 {
							/* read a word, increasing the address by 4 */
							case 4:
								// Falls through to the plain word read.
								argumentRegs[R2] += 4;
							/* read a word */
							case 1:
								switch (memoryTypes[bank]) 
 {
									case 1:
										// Combines the low bytes of four cells, high first; e.g.
										// bytes 12 34 56 78 give 0x12345678.
										argumentRegs[R3] = (byteMemory[bank][vm_addr] << 24) | 
													   ((byteMemory[bank][vm_addr + 1] & 0x000000ff) << 16) |
													   ((byteMemory[bank][vm_addr + 2] & 0x000000ff) << 8) |
													   (byteMemory[bank][vm_addr + 3] & 0x000000ff);
										break;
									case 2:
										argumentRegs[R3] = (shortMemory[bank][vm_addr] << 24) |
													   ((shortMemory[bank][vm_addr + 1] & 0x000000ff) << 16) |
													   ((shortMemory[bank][vm_addr + 2] & 0x000000ff) << 8) |
													   (shortMemory[bank][vm_addr + 3] & 0x000000ff);
										break;
									case 4:
										argumentRegs[R3] = (intMemory[bank][vm_addr] << 24) |
													   ((intMemory[bank][vm_addr + 1] & 0x000000ff) << 16) |
													   ((intMemory[bank][vm_addr + 2] & 0x000000ff) << 8) |
													   (intMemory[bank][vm_addr + 3] & 0x000000ff);
										break;
									default: break;
								}
								break;
							/* read two halves into a word, increasing the address by 2 */
							case 5:
								argumentRegs[R2] += 2;
							/* read two halves into a word */
							case 2:
								switch (memoryTypes[bank]) 
 {
									case 1:
										// Two cells form a word, high half first; e.g. short cells
										// 0x0001 and 0x8000 give 0x00018000.
										argumentRegs[R3] = (byteMemory[bank][vm_addr] << 16) | 
													   (byteMemory[bank][vm_addr + 1] & 0x000000ff);
										break;
									case 2:
										argumentRegs[R3] = (shortMemory[bank][vm_addr] << 16) | 
													   (shortMemory[bank][vm_addr + 1] & 0x0000ffff);
										break;
									case 4:
										argumentRegs[R3] = (intMemory[bank][vm_addr] << 16) | 
													   (intMemory[bank][vm_addr + 1] & 0x0000ffff);
										break;
									default: break;
								}
								break;
							/* read two bytes, increasing the address by 2 */
							case 3:
								argumentRegs[R2] += 2;
							/* read two bytes */
							case 0:
								switch (memoryTypes[bank]) 
 {
									case 1:
										// Two cells form a 16-bit value, high byte first; e.g.
										// bytes 0x01 and 0xFF give 0x01FF, and the first cell
										// keeps its sign.
										argumentRegs[R3] = (byteMemory[bank][vm_addr] << 8) | 
													   (byteMemory[bank][vm_addr + 1] & 0x000000ff);
										break;
									case 2:
										argumentRegs[R3] = (shortMemory[bank][vm_addr] << 8) | 
													   (shortMemory[bank][vm_addr + 1] & 0x000000ff);
										break;
									case 4:
										argumentRegs[R3] = (intMemory[bank][vm_addr] << 8) | 
													   (intMemory[bank][vm_addr + 1] & 0x000000ff);
										break;
									default: break;
								}
								break;
							default: break;
						}
					}
					
					break;
				}
				
				/* register and immediate value following the instruction */
				case 16: argumentRegs[R1] = argumentRegs[R2] + code[pc + R3]; break;
				// Opcodes 16 to 23 combine register R2 with the immediate word R3 places after pc;
				// opcode 22 subtracts the register from the immediate.
				case 17: argumentRegs[R1] = argumentRegs[R2] & code[pc + R3]; break;
				case 18: argumentRegs[R1] = argumentRegs[R2] | code[pc + R3]; break;
				case 19: argumentRegs[R1] = argumentRegs[R2] ^ code[pc + R3]; break;
				case 20: argumentRegs[R1] = argumentRegs[R2] * code[pc + R3]; break;
				case 21:
	{
					try {
						// Division by zero raises exception 8 and ends the run.
						argumentRegs[R1] = argumentRegs[R2] / code[pc + R3];
					} catch (Exception e) 
 {
						raiseException(8);
						System.out.println("exception_break: " + exceptionPending);
						return;
					}

					break;
				}
				// Immediate minus register, e.g. immediate 10 and register 3 give 7.
				case 22: argumentRegs[R1] = code[pc + R3] - argumentRegs[R2]; break;
				case 23: argumentRegs[R1] = argumentRegs[R2] % code[pc + R3]; break;
				
				/* three register operations */
				case 24: argumentRegs[R1] = argumentRegs[R2] + argumentRegs[R3]; break;
				// Opcodes 24 to 33 are three-register forms; 32 and 33 shift by the constant R3.
				case 25: argumentRegs[R1] = argumentRegs[R2] & argumentRegs[R3]; break;
				case 26: argumentRegs[R1] = argumentRegs[R2] | argumentRegs[R3]; break;
				case 27: argumentRegs[R1] = argumentRegs[R2] ^ argumentRegs[R3]; break;
				case 28: argumentRegs[R1] = argumentRegs[R2] * argumentRegs[R3]; break;
				case 29: argumentRegs[R1] = argumentRegs[R2] / argumentRegs[R3]; break;
				case 30: argumentRegs[R1] = argumentRegs[R2] - argumentRegs[R3]; break;
				case 31: argumentRegs[R1] = argumentRegs[R2] % argumentRegs[R3]; break;
				case 32: argumentRegs[R1] = argumentRegs[R2] << R3; break;
				case 33: argumentRegs[R1] = argumentRegs[R2] >> R3; break;
				
				/* conditional jumps comparing to an immediate value */
				case 34: if (argumentRegs[R1] == code[pc + R2]) pc += R3; break;
				// Opcodes 34 to 49 compare register R1 with the immediate at pc + R2 and jump R3
				// words forward (even opcodes) or back (odd opcodes).
				case 35: if (argumentRegs[R1] == code[pc + R2]) pc -= R3; break;
				case 36: if (argumentRegs[R1] != code[pc + R2]) pc += R3; break;
				case 37: if (argumentRegs[R1] != code[pc + R2]) pc -= R3; break;
				case 38: if ((argumentRegs[R1] & code[pc + R2]) != 0) pc += R3; break;
				case 39: if ((argumentRegs[R1] & code[pc + R2]) != 0) pc -= R3; break;
				case 40: if ((argumentRegs[R1] & code[pc + R2]) == 0) pc += R3; break;
				case 41: if ((argumentRegs[R1] & code[pc + R2]) == 0) pc -= R3; break;
				case 42: if (argumentRegs[R1] < code[pc + R2]) pc += R3; break;
				case 43: if (argumentRegs[R1] < code[pc + R2]) pc -= R3; break;
				case 44: if (argumentRegs[R1] >= code[pc + R2]) pc += R3; break;
				case 45: if (argumentRegs[R1] >= code[pc + R2]) pc -= R3; break;
				case 46: if (argumentRegs[R1] <= code[pc + R2]) pc += R3; break;
				case 47: if (argumentRegs[R1] <= code[pc + R2]) pc -= R3; break;
				case 48: if (argumentRegs[R1] > code[pc + R2]) pc += R3; break;
				case 49: if (argumentRegs[R1] > code[pc + R2]) pc -= R3; break;
				
				/* conditional jumps comparing two registers */
				case 50: if (argumentRegs[R1] == argumentRegs[R2]) pc += R3; break;
				// Opcodes 50 to 65 follow the same even/odd jump pattern but compare registers R1
				// and R2.
				case 51: if (argumentRegs[R1] == argumentRegs[R2]) pc -= R3; break;
				case 52: if (argumentRegs[R1] != argumentRegs[R2]) pc += R3; break;
				case 53: if (argumentRegs[R1] != argumentRegs[R2]) pc -= R3; break;
				case 54: if ((argumentRegs[R1] & argumentRegs[R2]) != 0) pc += R3; break;
				case 55: if ((argumentRegs[R1] & argumentRegs[R2]) != 0) pc -= R3; break;
				case 56: if ((argumentRegs[R1] & argumentRegs[R2]) == 0) pc += R3; break;
				case 57: if ((argumentRegs[R1] & argumentRegs[R2]) == 0) pc -= R3; break;
				case 58: if (argumentRegs[R1] < argumentRegs[R2]) pc += R3; break;
				case 59: if (argumentRegs[R1] < argumentRegs[R2]) pc -= R3; break;
				case 60: if (argumentRegs[R1] >= argumentRegs[R2]) pc += R3; break;
				case 61: if (argumentRegs[R1] >= argumentRegs[R2]) pc -= R3; break;
				case 62: if (argumentRegs[R1] <= argumentRegs[R2]) pc += R3; break;
				case 63: if (argumentRegs[R1] <= argumentRegs[R2]) pc -= R3; break;
				case 64: if (argumentRegs[R1] > argumentRegs[R2]) pc += R3; break;
				case 65: if (argumentRegs[R1] > argumentRegs[R2]) pc -= R3; break;
				
				/* memory read with constant offset */
				case 66:
	{
					// The address is register R1 plus the constant R2 (0 to 255); the result goes
					// to register R3.
					int vm_addr = argumentRegs[R1] + R2;
					int bank = vm_addr >> 24;
					vm_addr &= 0x00ffffff;
					
					/* if reading timer, set timer first */
					if (bank == 96) checkTimer(vm_addr);
					try {
						switch (memoryTypes[bank]) 
 {
							case 1: argumentRegs[R3] = byteMemory[bank][vm_addr]; break;
							case 2: argumentRegs[R3] = shortMemory[bank][vm_addr]; break;
							case 4: argumentRegs[R3] = intMemory[bank][vm_addr]; break;
							default: break;
						}
					} catch (ArrayIndexOutOfBoundsException e) 
 {
						raiseException(3);
						return;
					}
					
					break;
				}

				/* memory write with constant offset */
				case 67:
	{
					writeMemory(argumentRegs[R1] + R2, argumentRegs[R3]);
					break;
				}

				/* memory read with register offset */
				case 68: 
	{
					// The address is the sum of registers R1 and R2; the result goes to register
					// R3.
					int vm_addr = argumentRegs[R1] + argumentRegs[R2];
					int bank = vm_addr >> 24;
					vm_addr &= 0x00ffffff;
					
					/* if reading timer, set timer first */
					if (bank == 96) checkTimer(vm_addr);
					try {
						switch (memoryTypes[bank]) 
 {
							case 1: argumentRegs[R3] = byteMemory[bank][vm_addr]; break;
							case 2: argumentRegs[R3] = shortMemory[bank][vm_addr]; break;
							case 4: argumentRegs[R3] = intMemory[bank][vm_addr]; break;
							default: break;
						}
					} catch (ArrayIndexOutOfBoundsException e) 
 {
						raiseException(3);
						return;
					}

					break;
				}
				
				/* memory write with register offset */
				case 69:
	{
					writeMemory(argumentRegs[R1] + argumentRegs[R2], argumentRegs[R3]);
					break;
				}
				
				/* fixed point multiplication */
				case 70: argumentRegs[R1] = argumentRegs[R1] * code[pc + R2] >> R3; break;
				// Fixed-point multiply shifting the product right by R3; e.g. with R3 = 8, 0x180 *
				// 0x200 >> 8 = 0x300, which is 1.5 * 2.0 = 3.0 in 8.8 format.
				case 71: argumentRegs[R1] = argumentRegs[R1] * argumentRegs[R2] >> R3; break;
				// Immediate divided by, or modulo, register R3.
				case 72: argumentRegs[R1] = code[pc + R2] / argumentRegs[R3]; break;
				case 73: argumentRegs[R1] = code[pc + R2] % argumentRegs[R3]; break;
				
				/* loop counters */
				case 74:
	{
					// Opcodes 74 and 75 jump R3 words when register R1 is 0 or less, otherwise
					// subtract the immediate at pc + R2.
					if (argumentRegs[R1] <= 0) pc += R3;
					else argumentRegs[R1] -= code[pc + R2];
					break;
				}
				case 75:
	{
					if (argumentRegs[R1] <= 0) pc -= R3;
					else argumentRegs[R1] -= code[pc + R2];
					break;
				}
				case 76:
	{
					// Opcodes 76 and 77 subtract first and jump while still positive; e.g. step 1
					// from 3 jumps twice, then falls through at 0.
					argumentRegs[R1] -= code[pc + R2];
					if (argumentRegs[R1] > 0) pc += R3;
					break;
				}
				case 77:
	{
					argumentRegs[R1] -= code[pc + R2];
					if (argumentRegs[R1] > 0) pc -= R3;
					break;
				}
				
				case 78:
	{
					// Swaps registers R2 and R3.
					int temp = argumentRegs[R2];
					argumentRegs[R2] = argumentRegs[R3];
					argumentRegs[R3] = temp;
					break;
				}
				
				// Multiply-accumulate into register R1, with a register or an immediate factor.
				case 79: argumentRegs[R1] += argumentRegs[R2] * argumentRegs[R3]; break;
				case 80: argumentRegs[R1] += argumentRegs[R2] * code[pc + R3]; break;
				
				/* set registers R1..R2 to an immediate value */
				case 81:
	{
					// Sets registers R1..R2 to the immediate at pc + R3.
					for (int i = R1; i <= R2; i++) argumentRegs[i] = code[pc + R3];
					break;
				}
				
				default: 
	{
					// Unknown opcodes raise exception 2 and end the run.
					raiseException(2);
					return;
				}
			}
		}
	}
	
	/**
	 * Updates the clock register.
	 */
	private static final void updateTimer() 
	{
		// The clock is base plus elapsed milliseconds cut to int, so it wraps after about 24.8
		// days from the base.
		registers[4] = timeBase + (int)(System.currentTimeMillis() - startTime);
	}
	
	private static final void checkTimer(int addr) 
	{
		// Only offset 4 of bank 96 is a live clock; callers pass the offset within the bank.
		if (addr == 4) updateTimer();
	}
	
	/**
	 * Update registers that have a special internal meaning after they are changed
	 * @param start
	 * @param length
	 */
	private static final void updateRegisterSideEffects(int start, int length) 
	{
		/* update pseudo registers */
		for (int i = start; i < start + length; i++) 
 {
			/* clock */
			if (i == 4) 
 {
				// Writing register 4 sets the clock: the written value becomes the base and
				// elapsed time counts from now.
				timeBase = registers[4];
				startTime = System.currentTimeMillis();
				updateTimer();
			}
			
			/* clip rect */
			if (i >= 10 && i <= 13) 
 {
				clipX1 = registers[10];
				clipY1 = registers[11];
				clipX2 = registers[12];
				clipY2 = registers[13];
			}
			
			/* server ip */
			if (i == 6) 
 {
				int ip = registers[6];
				// Register 6 is an IPv4 address with the first dotted number in the top byte.
				serverAddress = "" + (ip >>> 24) + "." + ((ip >> 16) & 0x000000ff) + "." + ((ip >> 8) & 0x000000ff) + "." + (ip & 0x000000ff);
			}
			
			/* server port */
			if (i == 7) 
 {
				serverPort = String.valueOf(registers[7]);
			}
			
			/* system status: exit request */
			if (i == 17 && registers[17] == 4) 
 {
				// Status 4 ends the main loop, which then destroys the midlet.
				exitRequested = true;
			}
		}
	}
	
	/**
	 * Connection setup runs once inside the first try block; errors there are printed and the
	 * frame loop starts anyway.
	 */
	public final void run() 
 {
		/* try to connect to server */
		try {
			// A short delay before the first screen change; the splash images load on the
			// constructor's thread meanwhile.
			Thread.sleep(200);
			String[] conns = null;
			// When started by a push connection for SMS, CBS or MMS, reads one waiting text
			// message, alerts the user and shows it in a form; only the first such connection is
			// handled.
			if ((conns = PushRegistry.listConnections(true)) != null && conns.length > 0) 
 {
				for (int c = 0; c < conns.length; c++) 
 {
					String con = conns[c];
					if (con.startsWith("sms") || con.startsWith("cbs") || con.startsWith("mms")) 
 {
						try {
							MessageConnection mc = (MessageConnection)Connector.open(con);
							Message msg = null;
							if ((msg = mc.receive()) != null) 
 {
								if (msg instanceof TextMessage) 
 {
									String rcvd = ((TextMessage)msg).getPayloadText();
									vibrate();
									playNotification();
									messageItem = new StringItem("", rcvd);
									
									okCommand = new Command("OK", Command.OK, 1);
									cancelCommand = new Command("Cancel", Command.CANCEL, 2);
									messageForm = new Form("Arcadia message");
									messageForm.append(messageItem);
									messageForm.addCommand(okCommand);
									messageForm.addCommand(cancelCommand);
									Display.getDisplay(midlet).setCurrent(messageForm);
									messageForm.setCommandListener(instance);
								}
							}
							
							/* close connection and stop receiving */
							mc.close();
							break;
						} catch (IOException e) { }
					}
				}
			}
			
			// Listens on SMS port 9000; arriving messages reach notifyIncomingMessage.
			MessageConnection smsConnection = (MessageConnection)Connector.open("sms://:9000");
			smsConnection.setMessageListener(instance);

			/* wait for messageItem to be null */
			if (messageItem != null) 
 {
				// Waits until the user closes the message form in commandAction.
				while (messageItem != null) 
 {
					Thread.sleep(50);
				}
			}
			
			// No address from the JAD: prompts for a URL, prefilled from the saved one, and polls
			// until Connect or Quit is chosen.
			if (serverAddress == null) 
 {
				/* create text input for entering server url */
				serverUrlBox = new TextBox("Enter server URL", "", 40, TextField.NON_PREDICTIVE);
				Display.getDisplay(midlet).setCurrent(serverUrlBox);
				
				String str = null;
				/* check rms */
				try {
					// A missing store or record just leaves the prompt empty.
					RecordStore rms = RecordStore.openRecordStore("SwimmerServer", false);
					byte[] bytes = rms.getRecord(1);
					str = decodeString(bytes);
					rms.closeRecordStore();
				} catch (Exception e) 
 {
					System.out.println("No saved server URL");
				}				
				
				if (str != null) 
 {
					serverUrlBox.setString(str);
				}

				/* add commands */
				connectCommand = new Command("Connect", Command.OK, 1);
				quitCommand = new Command("Quit", Command.CANCEL, 2);
				serverUrlBox.addCommand(connectCommand);
				serverUrlBox.addCommand(quitCommand);
				serverUrlBox.setCommandListener(instance);

				/* wait until the url has been entered */
				while (serverUrlBox != null) 
 {
					Thread.sleep(50);
				}
			}
			
			/* draw black screen to clear old commandbox */
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			/* execute reset */
			drawSplash();
			// Status 1 makes the first loop pass reset memory and connect.
			registers[17] = 1;
			
			checkTimer(0x60000004);
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
		
		// Clock before the loop; the alarm check fires only alarms set at or after this value.
		int timer = registers[4];
		
		/* main loop */
		while (!exitRequested) 
 {
			try {
				// Frame start time; the sleep at the end stretches each frame to at least 25 ms,
				// at most 40 frames per second.
				long timerStart = System.currentTimeMillis();
				
				/* check server link status */
				if (registers[17] == 1 || registers[17] == 3) 
	{
					/* reset virtual-machine memory and timer */
					initMemory();
					// Status 1 or 3 clears VM memory, tables and encryption on each pass until the
					// status changes.
					initTables();
					encryptionMode = 0;
					System.gc();
					// Restarts the link's packet counter with every reset.
					ServerLink.packetCounter = 0;
					
					/* in case of software reset, only send reset message */
					if (registers[17] == 3) 
 {
						System.out.println("System reset");
						ServerLink.sendReset();
					}
					
					/* initiate connection to server */
					else if (registers[17] == 1)
		{ 
						// Status 1 tries to connect on each pass; after more than 3 attempts with
						// no connection, status drops to 0 and the splash shows the failure with
						// the animation stopped.
						if (!showingSplash) 
			 {
							loadSplashImages();
						}
						
						/* set screen size */
						updateScreenSize();
						statusText = "Connecting to server..";
						drawSplash();
						// The URL is built from the current address and port, which register 6 and
						// 7 writes may have changed.
						ServerLink.connect("socket://" + serverAddress + ":" + serverPort);
						
						if (registers[17] == 2) 
			 {
							statusText = "Starting application..";
						}
						
						if (ServerLink.connectAttempts > 3 && registers[17] == 1) 
			 {
							statusText = "Unable to connect!";
							registers[17] = 0;
							splashAnimating = false;
						}
						
						Thread.sleep(200);
					}
				}
				
				/* update clock */
				checkTimer(4);
				
				/* handle pointer/touch */
				if (pointerPressedFlag) 
 {
					// Press and release set touch registers 22 and 23 and state register 24, and
					// call handler 2 with (2, x, y, 1 for pressed or 0 for released).
					registers[22] = pointerX;
					registers[23] = pointerY;
					
					/* execute handler */
					argumentRegs[0] = 2;
					argumentRegs[1] = pointerX;
					argumentRegs[2] = pointerY;
					argumentRegs[3] = 1;
					executeHandler(2);
					pointerPressedFlag = false;
					registers[24] = 1;
				}
				
				if (pointerReleasedFlag) 
				{
					/* update touch registers and execute handler */
					registers[22] = pointerX;
					registers[23] = pointerY;
					
					/* execute handler */
					argumentRegs[0] = 2;
					argumentRegs[1] = pointerX;
					argumentRegs[2] = pointerY;
					argumentRegs[3] = 0;
					executeHandler(2);
					pointerReleasedFlag = false;
					registers[24] = 0;
				}
				
				if (pointerDraggedFlag) 
				{
					/* update touch registers */
					registers[22] = pointerX;
					registers[23] = pointerY;
					// Drags only update the touch coordinates; no handler is called.
					pointerDraggedFlag = false;
				}

				/* handle execution of timer */
				while ((registers[4] >= registers[5] && timer <= registers[5]) && registers[5] > 0) 
				{
					// Handler 5 fires while the clock has reached the positive alarm in register
					// 5; it repeats in one frame only if the handler moved the alarm later and the
					// clock already passed that too.
					int alarm = registers[5];
					argumentRegs[0] = 5;
					executeHandler(5);
					/* stop unless the handler moved the timer forward */
					if (alarm >= registers[5]) break;
				}

				/* process key events */
				processKeyEvents();

				/* poll hw buttons */
				int hwb = getKeyStates(), btn = 0;
				// Held keys as a bitmask in register 21: right 1, left 2, up 4, down 8, fire 0x10.
				if ((hwb & UP_PRESSED) != 0) btn = 4;
				if ((hwb & DOWN_PRESSED) != 0) btn |= 8; 
				if ((hwb & LEFT_PRESSED) != 0) btn |= 2;
				if ((hwb & RIGHT_PRESSED) != 0) btn |= 1;
				if ((hwb & FIRE_PRESSED) != 0) btn |= 0x10;
				registers[21] = btn;
				
				/* check for payload */
				processIncomingPayload();
				
				/* execute message-handler */
				executeHandler(0);
				
				/* if splash screen is still showing, draw it - otherwise flush graphics */
				if (showingSplash) drawSplash();
				else instance.flushGraphics();
				
				/* wait until commandbox is not active */
				synchronized(instance) 
 {
					// Blocks the loop while a text box is open; commandAction notifies on OK or
					// Cancel.
					if (inputActive && !inputDone) 
 {
						instance.wait();
					}
				}
				
				/* pass textinput event to server, if returning */
				submitTextInput();
				
				/* send outgoing data to server */
				ServerLink.flush();
				
				/* process all packets received and queued by ServerLink */
				processQueuedPackets();
				
				/* check if should send a keepalive packet */
				if (System.currentTimeMillis() > nextKeepAlive && registers[17] == 2) 
				{
					ServerLink.sendKeepAlive();
					nextKeepAlive = System.currentTimeMillis() + 1000;
				}
				
				/* update sendback values */
				updateSendbacks();
				
				/* sleep using frame limiting */
				long sleepTime = (timerStart + 25) - System.currentTimeMillis();
				// E.g. a frame that took 10 ms sleeps 15 ms; one that overran sleeps 1 ms.
				Thread.sleep(sleepTime > 0 ? sleepTime : 1);
			} catch (Exception e) 
 {
				// Errors, including those rethrown from packet processing, are printed and the
				// next frame runs.
				e.printStackTrace();
			}
		}
		
		// Reached only after register 17 was set to 4.
		midlet.notifyDestroyed();
	}
	
	protected static final void processQueuedPackets() 
 {
		try {
			while (packetQueue.size() > 0) 
 {
				// Packets are handled in arrival order; each has a type byte, a param byte and a
				// 2-byte total length that includes the 4 header bytes, so length 12 carries 8
				// payload bytes.
				byte[] packetBytes = (byte[]) packetQueue.elementAt(0);
				packetQueue.removeElementAt(0);
				ByteArrayInputStream packet = new ByteArrayInputStream(packetBytes);
				DataInputStream packetStream = new DataInputStream(packet);
				int pkgtype = packetStream.read();
				int param = packetStream.read();
				
				short len;
				// A length of 4 or less means no payload.
				if ((len = packetStream.readShort()) > 4) 
 {
					packetPayload = new byte[len - 4];
					packet.read(packetPayload);
				} else packetPayload = new byte[0];
				
				/* encrypted packet */
				if (pkgtype == 9) 
 {
					System.out.println("got encrypted packet");
					// Type 9 wraps a whole packet; in mode 1 it is decrypted and its inner header
					// replaces type and param. In other modes it stays type 9, which processPacket
					// ignores.
					if (encryptionMode == 1) 
 {
						System.out.println("decrypting blowfish");
						byte[] payload = new byte[packetPayload.length];
						BlowfishCipher.decrypt(packetPayload, 0, payload, 0, packetPayload.length);
						packetBuffer = new ByteArrayInputStream(payload);
						packetIn = new DataInputStream(packetBuffer);
						pkgtype = packetIn.read();
						param = packetIn.read();

						short ln;
						if ((ln = packetIn.readShort()) > 4) 
 {
							packetPayload = new byte[ln - 4];
							packetIn.read(packetPayload);
						} else packetPayload = new byte[0];
					} else 
	{ 
						System.out.println("got unknown encrypted package");
					}

				}
				
				// processPacket reads packetPayload, so it must be set before this call.
				processPacket(pkgtype, param);
			}
		} catch (IOException e) 
 {
			/* pass the failure on to the main loop */
			throw new RuntimeException(e.toString());
		} catch (RecordStoreException e) 
 {
			throw new RuntimeException(e.toString());
		}
	}
	
	protected static final void updateSendbacks() 
 {
		// Refreshes every active sendback snapshot from memory; byte and short values are widened
		// to ints.
		for (int sendback = 0; sendback < sendbackAddrs.length; sendback++) 
 {
			if (sendbackAddrs[sendback] > -1) 
 {
				int addr = sendbackAddrs[sendback];
				int len = sendbackLengths[sendback];
				
				int bank = addr >> 24;
				addr &= 0x00ffffff;
				
				switch (memoryTypes[bank]) 
 {
				case 1: 
			{
						for (int i = 0; i < len; i++) 
	{
							sendbackData[sendback][i] = byteMemory[bank][addr + i];
						}

						break;
					}
					
				case 2: 
			{
						for (int i = 0; i < len; i++) 
	{
							sendbackData[sendback][i] = shortMemory[bank][addr + i];
						}

						break;
					}
					
				case 4: 
			{
						/* copy contents directly - this is an integer bank, same as sendbackdata */
						System.arraycopy(intMemory[bank], addr, sendbackData[sendback], 0, len);
						break;
					}
					
				default: break;
				}
			}
		}
	}
	
	private static final void loadSplashImages() 
 {
		try {
			// Both images load from the jar; a failure leaves the splash flags unchanged.
			connectAnim = Image.createImage("/connectanim.png");
			logoImage = Image.createImage("/logo.png");
			splashAnimating = true;
			showingSplash = true;
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
	}
	
	private static final void hideSplash() 
 {
		/* hide splash */
		showingSplash = false;
		// Drops the splash images and clears the screen once the application first draws.
		connectAnim = null;
		logoImage = null;			
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		instance.flushGraphics();
	}
	
	/**
	 * Processes queued user input from keys.
	 */
	private static final void processKeyEvents() 
	{	
		/* do nothing in case there were no events */
		if (keyEvents.size() == 0) return;
		
		/* handle key pressed events */
		byte[] events = (byte[])keyEvents.elementAt(0);
		// Only one queued event is handled per frame, so a burst of keys is spread over several
		// frames.
		keyEvents.removeElementAt(0);	
		int offs = 0;
		for (int i = 0; i < (events.length >> 1); i++) 
 {
			argumentRegs[0] = 1;
			// Handler 1 receives (1, key code, 1 down or 0 up); unmapped keys are sent as code 7.
			// E.g. KEY_NUM5 is queued as slot 181 and sent as 53.
			int key = events[offs++] & 0x000000ff, down = events[offs++];
			int keycode;
			if ((keycode = keyMap[key]) > -1) argumentRegs[1] = keycode;
			else argumentRegs[1] = 7;
			argumentRegs[2] = down;
			executeHandler(1);
		}
	}
	
	public final void pointerPressed(int x, int y) 
 {
		// Called on the UI thread; the loop consumes the flag once per frame, so several presses
		// in one frame count once.
		pointerX = x;
		pointerY = y;
		pointerPressedFlag = true;
	}
	
	public final void pointerReleased(int x, int y) 
 {
		pointerX = x;
		pointerY = y;
		pointerReleasedFlag = true;
	}
	
	public final void pointerDragged(int x, int y) 
 {
		pointerX = x;
		pointerY = y;
		pointerDraggedFlag = true;
	}
	
	private final void initKeyMap() 
 {
		// Slots are key code + 128, covering codes -128 to 127.
		keyMap = new int[256];
		keyEvents = new Vector();
		/* keys are unmapped by default */
		for (int i = 0; i < 256; i++) 
 {
			keyMap[i] = -1;
		}
		
		/* map game actions, key codes are offset by 128 */
		for (int i = -125; i < 128; i++) 
 {
			// Probes key codes -125 to 127 for game actions; getGameAction throws for invalid
			// codes, and those are skipped.
			try {
				if (getGameAction(i) == Canvas.UP) keyMap[i + 128] = 3;
				if (getGameAction(i) == Canvas.DOWN) keyMap[i + 128] = 4;
				if (getGameAction(i) == Canvas.LEFT) keyMap[i + 128] = 2;
				if (getGameAction(i) == Canvas.RIGHT) keyMap[i + 128] = 1;
				if (getGameAction(i) == Canvas.FIRE) keyMap[i + 128] = 5;
			} catch (Exception e) { }
		}
		
		/* digits, '#' and '*' map to their character codes */
		keyMap[Canvas.KEY_NUM0 + 128] = Canvas.KEY_NUM0;
		// Digit, '#' and '*' keys pass their character codes, e.g. KEY_NUM5 (53) at slot 181.
		keyMap[Canvas.KEY_NUM1 + 128] = Canvas.KEY_NUM1;
		keyMap[Canvas.KEY_NUM2 + 128] = Canvas.KEY_NUM2;
		keyMap[Canvas.KEY_NUM3 + 128] = Canvas.KEY_NUM3;
		keyMap[Canvas.KEY_NUM4 + 128] = Canvas.KEY_NUM4;
		keyMap[Canvas.KEY_NUM5 + 128] = Canvas.KEY_NUM5;
		keyMap[Canvas.KEY_NUM6 + 128] = Canvas.KEY_NUM6;
		keyMap[Canvas.KEY_NUM7 + 128] = Canvas.KEY_NUM7;
		keyMap[Canvas.KEY_NUM8 + 128] = Canvas.KEY_NUM8;
		keyMap[Canvas.KEY_NUM9 + 128] = Canvas.KEY_NUM9;
		keyMap[Canvas.KEY_POUND + 128] = Canvas.KEY_POUND;
		keyMap[Canvas.KEY_STAR + 128] = Canvas.KEY_STAR;
	}
	
	public final void keyPressed(int key) 
 {
		// The byte cast wraps codes outside -128 to 127.
		int k = key + 128;
		keyEvents.addElement(new byte[] {(byte)k, 1});
	}
	
	public final void keyReleased(int key) 
 {
		int k = key + 128;
		keyEvents.addElement(new byte[] {(byte)k, 0});
	}
	
	/**
	 * Executes a call to exception handler 8.
	 * @param code
	 */
	private static final void raiseException(int code) 
 {
		System.out.println("doException called with " + code);
		// Records the code in register 14 and the failing address (pc - 1, the instruction just
		// fetched) in registers 15 and 25, then runs handler 8.
		int addr = pc - 1;
		registers[14] = code;
		registers[25] = addr;
		registers[15] = addr;
		
		/* if exception handler is a system call, pass arguments to it */
		if ((handlers[8] & 0x80000000) != 0) 
 {
			// A system-call handler receives (8, code, address, address) in argument registers.
			argumentRegs[0] = 8;
			argumentRegs[1] = code;
			argumentRegs[2] = registers[15];
			argumentRegs[3] = registers[25];
			runAtAddress(handlers[8]);
		} 
else 
 {
			// For a code handler the call stack, its pointer and pc are saved and restored around
			// the nested run, so the interrupted code's state survives.
			int oldStack[] = new int[callStack.length];
			System.arraycopy(callStack, 0, oldStack, 0, callStack.length);
			int oldStackPtr = callStackPtr;
			int oldPc = pc;
			callStackPtr = 0;
			runAtAddress(handlers[8]);
			callStackPtr = oldStackPtr;
			pc = oldPc;
			System.arraycopy(oldStack, 0, callStack, 0, callStack.length);
		}
		
		// The exception stays pending, halting later runs, unless the handler cleared register 14.
		if (registers[14] != 0) exceptionPending = true;
		else exceptionPending = false;
	}
	
	/* Update current screen size */
	public static void updateScreenSize() 
 {
		// Also resets the drawing target size to the full screen.
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
		targetWidth = screenWidth;
		targetHeight = screenHeight;
	}
	
	/**
	 * Packs a received SMS payload into argument registers and executes handler 9
	 */
	private static final void processIncomingPayload() 
 {
		if (incomingPayload != null) 
 {
			// Skips the length byte and packs the text bytes big-endian, four per argument
			// register from register 1; e.g. "ABCDE" gives register 1 = 0x41424344 and register 2
			// = 0x45000000.
			int currentReg = 1;
			int currentOffset = 32;
			int currentWord = 0;
			for (int i = 1; i < incomingPayload.length; i++) 
 {
				currentOffset -= 8;
				currentWord |= (incomingPayload[i] & 0x000000ff) << currentOffset;
				argumentRegs[currentReg] = currentWord;
				if (currentOffset == 0) 
 {
					currentOffset = 32;
					currentWord = 0;
					currentReg++;
				}
			}
			/* execute handler */
			argumentRegs[0] = 9;
			// Handler 9 is called with argument 0 = 9, then the payload is consumed.
			executeHandler(9);
			incomingPayload = null;
		}
	}
	
	public final void notifyIncomingMessage(final MessageConnection conn) 
 {
		// Called by the platform when a message arrives; the text is handed to the loop thread
		// through incomingPayload.
		try {
			Message msg = null;
			if ((msg = conn.receive()) != null) 
 {
				if (msg instanceof TextMessage) 
 {
					String payload = ((TextMessage)msg).getPayloadText();
					
					/* keep only the last 12 characters */
					if (payload.length() > 12) payload = payload.substring(payload.length() - 12);
					// Keeping only the last 12 characters means at most three argument registers
					// are filled.
					incomingPayload = encodeString(payload);
				}
			}
		} catch (Exception e) 
 {
			e.printStackTrace();
		}
	}
}
