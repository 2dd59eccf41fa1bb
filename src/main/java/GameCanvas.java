/*
 * Runs a full-screen phone game: a loader, menus, a tile-based side-scrolling platform game, a
 * help scroller, high score entry and MIDI sound, all held in static state. The constructor starts
 * two threads. One calls repaint() without pause, so each paint() call is one frame: it runs a
 * pending job, applies a requested screen change, steps the loader, or renders the current screen,
 * and for screen 112 it also advances the game by one tick. Screen changes are requested by
 * writing nextScreen, and values of 1000 or more become pendingJob, so a wait screen is painted
 * first and the slow work runs on the next paint. Key events set bits in keyState and call
 * handleKey, and the game tick reads keyState; queueSound writes pendingSound, and the second
 * thread plays it. Options, high scores and saved games go to the record stores ss_opt, ss_hof and
 * ss_save.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field and helper is static; the one instance exists so the platform has a Canvas to show
 * and the two worker threads have a Runnable to run.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public GameCanvas() {
		// instance must be set before runTask, because each new Thread is built from it.
		instance = this;
		// The logo is loaded before the repaint loop starts, so the first paint of screen 103
		// already has an image to draw.
		logoImage = loadImage("/logo.png");
		// -1 starts the repaint loop, -2 the sound loop
		runTask(-1);
		runTask(-2);
	}

	public final void showNotify() {
		// Only screens past the loader (above 109) pause. The pause is cleared only by the left
		// soft key in keyPressed.
		if (screenState > 109)
			paused = true;
	}

	public final void hideNotify() {
		// Both hiding and showing the canvas pause the game, so a call or other interruption
		// always returns to the pause overlay.
		showNotify();
	}

	/**
	 * Turns a raw key code into the bit number used in keyState. The left soft key becomes 22,
	 * digits and star/pound go through keyCodes, and other keys use the MIDP game action. Example:
	 * KEY_NUM2 gives keyCodes[2] = 16, so it sets bit 16 (0x10000). With the standard Canvas
	 * constants UP=1, LEFT=2, RIGHT=5, DOWN=6 and FIRE=8, the masks elsewhere read as 0x100 for
	 * FIRE, 0x40 for DOWN and 0x24 for LEFT or RIGHT.
	 */
	private final int mapKey(int which) {
		if (which == -6) // left soft key
			return 22;
		if (which == KEY_STAR)
			return keyCodes[10];
		if (which == KEY_POUND)
			return keyCodes[11];
		if (which >= KEY_NUM0 && which <= KEY_NUM9)
			return keyCodes[which - KEY_NUM0];
		try {
			// getGameAction may throw for codes the device does not map; those keys then set bit
			// 0.
			return getGameAction(which);
		} catch (Exception ex) {
		}
		return 0;
	}

	public final void keyPressed(int which) {
		// While paused, every key also clears keyState, so no movement stays held when play
		// resumes.
		if (paused) {
			keyState = 0;
			if (which == -6) // left soft key
				paused = false;
		} else if (pendingJob == 0) {
			int mapped = mapKey(which);
			// The bit stays set until keyReleased clears it; the game tick polls these held bits,
			// while handleKey reacts to the press itself.
			keyState |= (1 << mapped);
			handleKey(which, mapped);
		}
	}

	public final void keyReleased(int which) {
		// A release reported as 6 clears the same bit as the left soft key.
		if (which == 6)
			which = -6;
		int mapped = mapKey(which);
		// Releases are handled even while paused or during a job, so a bit set before a pause is
		// still cleared.
		keyState &= ~(1 << mapped);
	}

	public final void paint(final Graphics g) {
		// A job runs on the paint after the one that drew its wait screen, so that screen stays
		// visible for the whole job.
		if (pendingJob != 0) {
			runJob();
			pendingJob = 0;
			return;
		}
		if (nextScreen != 0) {
			if (nextScreen >= 1000) {
				// show a wait screen, the actual work runs on the next paint
				pendingJob = nextScreen;
				nextScreen = 0;
				g.setColor(0);
				g.fillRect(0, 0, 208, 208);
				// Job 1003 (loading a level) shows that level's title and patches the last byte of
				// text entry 54 with its number within the episode. Example: level 7 shows text 48
				// + 7/5 = 49 and writes 1 + 7%5 = 3; digit values double as glyph indices, as in
				// drawNumber.
				if (pendingJob == 1003) {
					drawTextIndex(g, 0, 48 + level / 5, 104, 104, 9);
					tableData[tableIndex[55] - 1] = (byte) (1 + level % 5);
					drawTextIndex(g, 0, 54, 104, 104, 1);
				} else {
					// Other jobs show text 0 centred both ways; align 5 is 1 (horizontal centre)
					// plus 1<<2 (vertical centre).
					drawTextIndex(g, 0, 0, 104, 104, 5);
				}
				return;
			}
			updateState();
		}
		// Screens 101 to 109 are the loader: 101 moves to 103 at once, 103 draws the current logo
		// and moves to 104, and 104 runs one loadStep per frame and moves to 105 after step 12.
		if (screenState <= 109) {
			switch (screenState) {
				case 101:
					nextScreen = 103;
					return;
				case 103:
					g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					nextScreen = 104;
					// The first pass shows the splash for at least 2.5 seconds. On the second
					// pass, logoImage is menu.png, and the strip under it is cleared for the
					// progress bar.
					if (!menuReady) {
						nextTimeout = System.currentTimeMillis() + 2500L;
						return;
					}
					g.setColor(0);
					g.fillRect(0, 186, 208, 22);
					return;
				case 104:
					// Loading continues on every frame, whether or not the splash has timed out.
					if (++loadProgress > 12) {
						nextScreen = 105;
					} else {
						loadStep(loadProgress);
						// The bar is drawn only on the second pass, and only for the steps left
						// when the splash ended. Example: with loadedAtStart 5, step 8 fills 208 *
						// (8 - 5) / 7 = 89 px.
						if (menuReady && loadedAtStart < 12) {
							g.setColor(0xdd0000);
							g.fillRect(0, 186, 208 * (loadProgress - loadedAtStart) / (12 - loadedAtStart), 22);
						}
					}
					break;
			}
			// nextTimeout is never reset, so once it has passed, each frame at screen 105 goes
			// straight on to the menu.
			if (nextTimeout != 0L && System.currentTimeMillis() > nextTimeout) {
				if (menuReady) {
					if (screenState == 105)
						nextScreen = 113;
				} else {
					// When the splash first times out, the logo becomes menu.png. The code goes to
					// the menu (113) if all twelve steps are done, or else back to 103 to show the
					// remaining steps with a bar.
					menuReady = true;
					logoImage = loadImage("/menu.png");
					nextScreen = loadProgress >= 12 ? 113 : 103;
					loadedAtStart = loadProgress;
				}
			}
		} else {
			try {
				// Exceptions thrown while rendering are swallowed, so a failed frame is skipped
				// and the repaint loop keeps running.
				renderScreen(g);
				if (paused) {
					// The pause overlay is drawn over the frozen frame; updateGame returns early
					// while paused, so renderScreen only redraws the same state.
					g.setClip(0, 0, 208, 208);
					g.setColor(0);
					g.fillRect(0, 156, 208, 208);
					drawTextIndex(g, 0, 27, 104, 158, 1);
					drawTextIndex(g, 0, 45, 8, 205, 8);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The task code is passed through the static pendingTask, and the caller spins until the new
	 * thread has read and cleared it. Without that wait, the two calls in the constructor could
	 * overwrite each other's code before either thread read it.
	 */
	private static void runTask(int which) {
		pendingTask = which;
		Thread thread = new Thread(instance);
		thread.start();
		while (pendingTask != 0)
			Thread.yield();
	}

	/**
	 * Task -1 repaints until stopped is set and then destroys the app; task -2 runs the sound
	 * polling loop.
	 */
	public final void run() {
		int task = pendingTask;
		pendingTask = 0;
		switch (task) {
			case -1:
				while (!stopped) {
					synchronized (this) {
						repaint();
					}
				}
				App.instance.destroyApp(true);
				break;
			case -2:
				musicLoop();
				break;
		}
	}

	private static DataInputStream openResource(String name) {
		// A collection runs before each resource is opened, to give the small heap as much room as
		// possible for the data that follows.
		System.gc();
		return new DataInputStream(App.instance.getClass().getResourceAsStream(name));
	}

	// alignment offset: mode 1 centres, mode 2 aligns to the right or bottom
	private static int alignOffset(int which, int length) {
		// The length is shifted right by alignShifts[which]: 31 gives 0 for left or top, 1 gives
		// half for centre, 0 gives all for right or bottom. Example: text 40 px wide centred at x
		// 104 starts at 84.
		return -(length >>> alignShifts[which]);
	}

	/**
	 * Loads a font once and caches it. /f<n>.def holds a glyph count byte, then that many x
	 * offsets, y offsets and widths, then the height, base width and trim bytes. The font arrays
	 * have one slot, so only font 0 can be loaded.
	 */
	private static void loadFont(int which) throws Exception {
		if (fontImages[which] != null)
			return;
		DataInputStream stream;
		int count = (stream = openResource(new StringBuffer().append("/f").append(which).append(".def").toString())).readUnsignedByte();
		fontOffX[which] = readBytes(stream, count);
		fontOffY[which] = readBytes(stream, count);
		fontWidth[which] = readBytes(stream, count);
		fontHeight[which] = stream.readByte();
		fontBaseW[which] = stream.readByte();
		fontTrim[which] = stream.readByte();
		fontImages[which] = loadImage(new StringBuffer().append("/f").append(which).append(".png").toString());
	}

	private static int glyphWidth(int which, int ch) {
		// Negative codes (spaces and line breaks in the text data) advance by the base width.
		// Every glyph gets one pixel of spacing minus the trim. Example: width 5 and trim 2 give
		// an advance of 4.
		return (ch < 0 ? fontBaseW[which] : fontWidth[which][ch]) + 1 - fontTrim[which];
	}

	private static final int drawGlyph(Graphics g, int which, int ch, int x, int y) {
		if (ch >= 0) {
			// The clip is cut to the glyph cell, and the whole font image is drawn shifted so only
			// this glyph shows through. The clip is left changed for the caller.
			g.setClip(x, y, fontWidth[which][ch], fontHeight(which));
			g.drawImage(fontImages[which], x - fontOffX[which][ch], y - fontOffY[which][ch], Graphics.TOP | Graphics.LEFT);
		}
		return glyphWidth(which, ch);
	}

	/**
	 * /t0 holds a short count and that many shorts of offsets, then a short count and the text
	 * bytes. Entry i spans tableIndex[i] up to tableIndex[i+1], so there is one fewer entry than
	 * offsets.
	 */
	private static void loadTextTable() throws Exception {
		DataInputStream stream;
		tableIndex = readShorts(stream = openResource("/t0"), stream.readUnsignedShort());
		tableData = readBytes(stream, stream.readUnsignedShort());
	}

	private static int tableLength(int which) {
		return tableIndex[which + 1] - tableIndex[which];
	}

	private static int measureText(int which, int index) {
		return measureBytes(which, tableData, tableIndex[index], tableIndex[index + 1]);
	}

	private static int measureBytes(int which, byte[] bytes, int from, int to) {
		// Sums glyph advances over the half-open range from..to, so an empty range measures 0.
		int total = 0;
		for (int i = from; i < to; i++)
			total += glyphWidth(which, bytes[i]);
		return total;
	}

	private static int fontHeight(int which) {
		return fontHeight[which];
	}

	private static void drawTextIndex(Graphics g, int which, int index, int x, int y, int align) {
		drawTextBytes(g, which, tableData, tableIndex[index], tableIndex[index + 1], x, y, align);
	}

	private static void drawTextBytes(Graphics g, int which, byte[] bytes, int from, int to, int x, int y, int align) {
		// The low two bits of align pick the horizontal mode and the bits above pick the vertical
		// mode. Example: 10 is 2 | 2<<2, which aligns right and bottom; 8 aligns left and bottom.
		if ((align & 3) != 0)
			x += alignOffset(align & 3, measureBytes(which, bytes, from, to));
		if (align > 3)
			y += alignOffset(align >>> 2, fontHeight(which));
		for (int i = from; i < to; i++)
			x += drawGlyph(g, which, bytes[i], x, y);
	}

	/**
	 * Draws a non-negative number by turning it into digit values, which double as glyph indices
	 * in the font. A first pass counts the digits, and a second fills them from the right.
	 * Example: 407 gives len 3 and digits {4, 0, 7}; 0 still gives one digit.
	 */
	private static void drawNumber(Graphics g, int which, int num, int x, int y, int align) {
		byte[] digits = new byte[10];
		int len = 0;
		int n = num;
		do
			len++;
		while ((n /= 10) != 0);
		int i = len;
		n = num;
		do {
			i--;
			digits[i] = (byte) (n % 10);
			n /= 10;
		} while (i > 0);
		drawTextBytes(g, which, digits, 0, len, x, y, align);
	}

	/**
	 * Copies text entry which into dest and returns its length. loadHighScores uses it to fill
	 * each default score name.
	 */
	private static byte copyTableEntry(int which, byte[] dest) {
		int len = tableLength(which);
		System.arraycopy(tableData, tableIndex[which], dest, 0, len);
		return (byte) len;
	}

	private static Image loadImage(String path) {
		System.gc();
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Images made from a PNG cannot be drawn on, so the image is copied into a mutable one of the
	 * same size. The source stays in tempImage for the caller.
	 */
	private static Image loadCopiedImage(String path) {
		tempImage = loadImage(path);
		Image image = Image.createImage(tempImage.getWidth(), tempImage.getHeight());
		Graphics g = image.getGraphics();
		g.drawImage(tempImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	/**
	 * /ch holds a frame count and, per sprite frame, its sheet index, offsets into the sheet, size
	 * and DirectGraphics transform. Then come the sequence starts and, for every sequence part,
	 * the frame and its dx and dy. Each sequence runs until a negative frame entry.
	 */
	private static void loadCharacters() {
		try {
			DataInputStream stream;
			short count = (stream = openResource("/ch")).readShort();
			spriteSheet = readBytes(stream, count);
			spriteOffX = readShiftedBytes(stream, count, 0);
			spriteOffY = readShiftedBytes(stream, count, 0);
			spriteWidth = readBytes(stream, count);
			spriteHeight = readBytes(stream, count);
			spriteManipulation = readShorts(stream, count);
			seqStart = readShorts(stream, stream.readShort());
			short total = stream.readShort();
			seqFrames = readShorts(stream, total);
			seqDx = readBytes(stream, total);
			seqDy = readBytes(stream, total);
		} catch (Exception ex) {
		}
	}

	private static void drawSprite(Graphics g, int which, int x, int y) {
		// The clip is cut to the frame rectangle and the whole sheet is drawn shifted by the
		// frame's offsets, with the stored transform applied.
		g.setClip(x, y, spriteWidth[which], spriteHeight[which]);
		DirectUtils.getDirectGraphics(g).drawImage(spriteSheets[spriteSheet[which]], x - spriteOffX[which], y - spriteOffY[which], Graphics.TOP | Graphics.LEFT, spriteManipulation[which]);
	}

	private static void drawSequence(Graphics g, DirectGraphics dg, int seq, int x, int y) {
		short frame;
		// Draws every part of a sequence at its own offset from (x, y), and skips parts that lie
		// wholly off the 208 px screen. Each part's clip is set by clipVisible.
		for (int i = seqStart[seq]; (frame = seqFrames[i]) >= 0; i++) {
			int dx = x + seqDx[i];
			int dy = y + seqDy[i];
			if (!clipVisible(g, dx, dy, spriteWidth[frame], spriteHeight[frame]))
				continue;
			dg.drawImage(spriteSheets[spriteSheet[frame]], dx - spriteOffX[frame], dy - spriteOffY[frame], Graphics.TOP | Graphics.LEFT, spriteManipulation[frame]);
		}
	}

	/**
	 * Mirrors a sequence around x: part offsets are negated, and because the whole sheet is
	 * flipped, the source offset is counted from the sheet's right edge. Example: sheet width 100,
	 * part at offX 30 with width 10: it is drawn from dx - 70, and the flipped part then sits at
	 * sheet columns 60 to 70, which is exactly the clip dx - 10 to dx.
	 */
	private static void drawSequenceMirror(Graphics g, DirectGraphics dg, int seq, int x, int y, boolean flip) {
		if (!flip) {
			drawSequence(g, dg, seq, x, y);
			return;
		}
		short frame;
		for (int i = seqStart[seq]; (frame = seqFrames[i]) >= 0; i++) {
			byte width = spriteWidth[frame];
			int dy = y + seqDy[i];
			int dx = x - seqDx[i];
			Image sheet = spriteSheets[spriteSheet[frame]];
			if (!clipVisible(g, dx - width, dy, width, spriteHeight[frame]))
				continue;
			dg.drawImage(sheet, dx - sheet.getWidth() + spriteOffX[frame], dy - spriteOffY[frame], Graphics.TOP | Graphics.LEFT, spriteManipulation[frame] ^ DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	private static final boolean clipVisible(Graphics g, int x, int y, int w, int h) {
		// Returns false only when the rectangle lies entirely left of, above, or past the 208 px
		// edge; otherwise it also sets the clip to that rectangle for the draw that follows.
		if (w + x < 0)
			return false;
		if (h + y < 0)
			return false;
		if (x > 208)
			return false;
		if (y > 208)
			return false;
		g.setClip(x, y, w, h);
		return true;
	}

	private static DataInputStream openRecord(String name) throws Exception {
		// Every store used here keeps its data in record 1. This throws when the store does not
		// exist, and callers catch that to fall back to defaults.
		recordStore = RecordStore.openRecordStore(name, false);
		byte[] data = recordStore.getRecord(1);
		recordStore.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void saveRecord(String name, ByteArrayOutputStream buffer) {
		try {
			// The store is deleted and made again, so the data always lands in record 1 and no
			// stale record is left behind.
			deleteRecord(name);
			recordStore = RecordStore.openRecordStore(name, true);
			recordStore.addRecord(buffer.toByteArray(), 0, buffer.size());
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reports only whether the store exists; its contents are not checked.
	 */
	private static boolean hasRecord(String name) {
		try {
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static void waitFrame(int delayMs) {
		long t;
		// Yields until delayMs have passed since the end of the previous wait. Setting
		// lastFrameTime to 0, as updateState does, makes the next wait return at once;
		// waitFrame(0) only stamps the time.
		while ((t = System.currentTimeMillis()) - lastFrameTime < delayMs)
			Thread.yield();
		lastFrameTime = t;
	}

	private static int randomBits(int mask) {
		return random.nextInt() & mask;
	}

	/**
	 * The result lies in min..max inclusive. Example: randomRange(0, 4) takes the absolute random
	 * value modulo 5.
	 */
	private static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	private static byte[] readBytes(DataInputStream stream, int len) throws Exception {
		byte[] data = new byte[len];
		// Fills the array with a single read() call.
		stream.read(data);
		return data;
	}

	private static short[] readShorts(DataInputStream stream, int len) throws Exception {
		short[] data = new short[len];
		for (int i = 0; i < len; i++)
			data[i] = stream.readShort();
		return data;
	}

	private static boolean[] readBools(DataInputStream stream, int len) throws Exception {
		boolean[] data = new boolean[len];
		for (int i = 0; i < len; i++)
			data[i] = stream.readBoolean();
		return data;
	}

	/**
	 * Reads unsigned bytes scaled by 2^shift into shorts; shift 3 turns 8 px map units into
	 * pixels, so 25 becomes 200.
	 */
	private static short[] readShiftedBytes(DataInputStream stream, int len, int shift) throws Exception {
		short[] data = new short[len];
		for (int i = 0; i < len; i++)
			data[i] = (short) (stream.readUnsignedByte() << shift);
		return data;
	}

	private static void writeShorts(DataOutputStream stream, short[] data) throws Exception {
		for (int i = 0; i < data.length; i++)
			stream.writeShort(data[i]);
	}

	private static void writeBools(DataOutputStream stream, boolean[] data) throws Exception {
		for (int i = 0; i < data.length; i++)
			stream.writeBoolean(data[i]);
	}

	private static int animFrame(int anim, int frame) {
		// Many animations also serve as data tables, read with this accessor: 81 to 101 hold
		// per-type values such as damage, speed and hit points, indexed by projectile type or by
		// object type minus 50.
		return animFrames[animBase[anim] + frame];
	}

	/**
	 * The steps must run in this order: the status bar needs the sprites, text and font from steps
	 * 1, 2 and 5; the help layout needs the animations, sprites and font; the music aliases need
	 * the players made in step 11. Each step's exception is swallowed, so loading always reaches
	 * step 12.
	 */
	private static void loadStep(int step) {
		try {
			switch (step) {
				case 1: loadCharacters(); break;
				case 2: loadTextTable(); break;
				case 3: loadGameImages(); break;
				case 4: loadAnimTables(); break;
				case 5: loadFont(0); break;
				case 6: buildStatusBar(); break;
				case 7: buildTextLayout(); break;
				case 8: loadHighScores(); break;
				case 9: hasSave = hasRecord("ss_save"); break;
				case 10:
					try {
						DataInputStream stream;
						// The options record holds the sound flag, the second option flag, the
						// difficulty byte and one unlock byte per difficulty; if it is missing,
						// the defaults in the fields stay.
						soundOn = (stream = openRecord("ss_opt")).readBoolean();
						secondaryOption = stream.readBoolean();
						difficultySetting = stream.readByte();
						stream.read(options);
					} catch (Exception ex) {
					}
					break;
				case 11: loadMusic(); break;
				case 12: aliasMusic(); break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs the leave and enter work for a screen change, then commits nextScreen. Asking for the
	 * current screen again only clears nextScreen.
	 */
	private static void updateState() {
		if (nextScreen != screenState) {
			switch (screenState) {
				case 113:
					// Leaving the menu keeps the cursor position for when the menu is next shown
					// and drops the large menu image to free memory.
					savedSelection = selection;
					clearMenuImage();
					break;
			}
			switch (nextScreen) {
				case 112:
					// Entering play stops the music, forces a full redraw of the tile cache, and
					// treats the old save as used. idleTicks 999 keeps the first UP jump from
					// taking a running start.
					stopMusic();
					hasSave = false;
					cacheDirty = true;
					gameInProgress = true;
					crouchToggle = false;
					pendingMove = 0;
					cheatInput = -1;
					viewOffsetY = 129;
					lookDown = false;
					idleTicks = 999;
					menuTunePending = true;
					break;
				case 113: {
					// Menu item 0 resumes or loads a game, so it is skipped when there is neither
					// a game in progress nor a save. skippedItem -1 skips nothing.
					int back = !gameInProgress && !hasSave ? 0 : 1;
					loadMenuTheme();
					skippedItem = back != 0 ? -1 : 0;
					selection = savedSelection;
					// Returning from play always puts the cursor on item 0, so the same key
					// resumes the game.
					if (screenState == 112)
						selection = 0;
					if (back == 0 && selection == 0)
						selection = 1;
					// menuTunePending is set again on each entry to play, so the menu tune plays
					// once per visit to the menu after a game, not on every return from a
					// sub-screen.
					if (menuTunePending && soundOn) {
						menuTunePending = false;
						queueSound(0);
					}
					break;
				}
				case 114: showList(infoList); break;
				case 115:
					showList(optionsList);
					listChanged = false;
					break;
				case 116: drawHighScoreTable(); break;
				case 117: loadNameEntry(); break;
				case 118:
					drawPanel(5, 8, 17, 20, 197);
					// The help screen draws its first 12 lines into the buffer; listCount becomes
					// the number of one-line scroll steps past that first page.
					for (int i = 0; i < 12; i++)
						drawHelpRow(i);
					selection = 0;
					listCount = Math.max(0, lineCount - 12);
					listChanged = false;
					break;
				case 119: showList(twoLevelList); break;
				case 120: showList(threeLevelList); break;
				case 121:
					gameInProgress = false;
					showList(completeList);
					break;
				case 122: showList(continueList); break;
			}
			// Held keys are dropped so they do not act on the new screen, and lastFrameTime 0
			// makes the first timed wait there return at once.
			keyState = 0;
			screenState = nextScreen;
			lastFrameTime = 0L;
		}
		nextScreen = 0;
	}

	private static void runJob() {
		switch (pendingJob) {
			case 1001:
				// Quitting from a running game first writes the full mid-level save, so it can be
				// loaded from menu item 0 later.
				if (gameInProgress)
					saveGame(false);
				App.quit();
				break;
			case 1003: loadLevel(); nextScreen = 112; break;
			case 1004: {
				// The new entry overwrites the lowest row and is then swapped upward while it
				// beats the row above; ties stay below older scores. Example: with 50 and 30 at
				// the top and 40 entered, it stops at row 1. highlightRow ends on that row for
				// drawHighScoreTable.
				scoreNameLengths[lastScore] = nameLength;
				System.arraycopy(nameBuffer, 0, scoreNames[lastScore], 0, nameLength);
				scores[lastScore] = score;
				highlightRow = lastScore;
				// bubble the new entry up to its place
				while (highlightRow > 0 && scores[highlightRow] > scores[highlightRow - 1]) {
					byte[] name = scoreNames[highlightRow];
					int value = scores[highlightRow];
					byte nameLen = scoreNameLengths[highlightRow];
					scoreNames[highlightRow] = scoreNames[highlightRow - 1];
					scores[highlightRow] = scores[highlightRow - 1];
					scoreNameLengths[highlightRow] = scoreNameLengths[highlightRow - 1];
					highlightRow--;
					scoreNames[highlightRow] = name;
					scores[highlightRow] = value;
					scoreNameLengths[highlightRow] = nameLen;
				}
				// The record holds the ten length bytes, then each row's 30 name bytes and its int
				// score, the layout loadHighScores reads back.
				ByteArrayOutputStream archive = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(archive);
				try {
					stream.write(scoreNameLengths);
					for (int k = 0; k < scoreCount; k++) {
						stream.write(scoreNames[k]);
						stream.writeInt(scores[k]);
					}
					saveRecord("ss_hof", archive);
				} catch (Exception ex) {}
				nextScreen = 116;
				break;
			}
			case 1005: saveOptions(); nextScreen = 113; break;
			case 1006:
				deleteRecord("ss_save");
				gameInProgress = false;
				// The name entry screen opens only when the score beats the lowest table entry and
				// no code was used; otherwise the table is shown.
				nextScreen = !cheated && score > scores[lastScore] ? 117 : 116;
				break;
			case 1007: loadGameSave(); nextScreen = 112; break;
		}
	}

	private static void saveOptions() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			// The fields are written in the same order loadStep case 10 reads them back.
			stream.writeBoolean(soundOn);
			stream.writeBoolean(secondaryOption);
			stream.write(difficultySetting);
			stream.write(options);
			saveRecord("ss_opt", buffer);
		} catch (Exception ex) {
		}
	}

	private static void handleKey(int raw, int key) {
		if (screenState == 112) {
			handleGameKey(raw, key);
			return;
		}
		// Outside play, the left soft key selects, the right soft key becomes code 22 (back), and
		// digit 2, whose bit number is 16, moves up.
		if (raw == -6)
			key = FIRE;
		if (raw == -7)
			key = 22;
		if (key == 16)
			key = UP;
		switch (screenState) {
			case 113:
				if (handleMenuKey(key)) {
					if (selection == 1) {
						byte which;
						// options[difficultySetting] holds the highest episode unlocked at this
						// difficulty: with 0, the first episode starts at once; with 1 or 2, a
						// list of two or three episodes is shown.
						if ((which = options[difficultySetting]) == 0) {
							startLevel(0);
							return;
						}
						nextScreen = which == 1 ? 119 : 120;
					} else {
						// For item 0, with no game running, the save is loaded (job 1007);
						// otherwise it resumes play (112). Other items go to their menuTargets
						// screen.
						nextScreen = selection == 0 && !gameInProgress ? 1007 : menuTargets[selection];
					}
				}
				break;
			case 114:
			case 116:
			case 118:
				if (key == 22)
					nextScreen = 113;
				break;
			case 115:
				// Back saves the options only if one changed; an unchanged back reaches
				// navigateList, which returns to the menu.
				if (key == 22 && listChanged) {
					nextScreen = 1005;
				} else if (navigateList(key)) {
					listChanged = true;
					// The list has optionsList.length - 5 = 2 rows: row 0 cycles the difficulty 0,
					// 1, 2 and row 1 toggles sound.
					switch (selection) {
						case -1: secondaryOption = !secondaryOption; break;
						case 0: if (++difficultySetting >= 3) difficultySetting = 0; break;
						case 1: toggleMusicOption(); break;
					}
				}
				break;
			case 117: handleTextEntry(raw, key); break;
			case 119:
			case 120:
				if (navigateList(key))
					startLevel(selection);
				break;
			case 121:
				if (key == 22)
					nextScreen = 1006;
				break;
			case 122:
				if (key == 22)
					nextScreen = 1006;
				if (key == FIRE) {
					// Continuing restarts the final level (14) with the starting loadout; the
					// continue was already counted when this screen was chosen.
					level = 14;
					nextScreen = 1003;
					ammo[0] = 1; ammo[1] = 0; ammo[2] = 0; ammo[3] = 0; ammo[4] = 0;
					weaponOwned[0] = true; weaponOwned[1] = false; weaponOwned[2] = false; weaponOwned[3] = false; weaponOwned[4] = false;
					currentWeapon = 0; health = 100;
				}
				break;
		}
	}

	private static void renderScreen(Graphics g) {
		// The current Graphics and its DirectGraphics are stored in fields for the drawing helpers
		// to use.
		curGraphics = g;
		curDirectGraphics = DirectUtils.getDirectGraphics(curGraphics);
		switch (screenState) {
			// Only the play screen changes state while rendering, and the other screens mostly
			// copy the panel that updateState prepared in bufferImage.
			case 112: updateGame(); renderGame(); break;
			case 113: drawMenuBackdrop(); break;
			case 114:
			case 116:
			case 121:
			case 122: drawBackground(); break;
			case 115:
				drawBackground();
				drawSelection();
				drawToggleRow(1, soundOn);
				drawToggleRow(-1, secondaryOption);
				drawOptionRow(0, difficultySetting, 20);
				break;
			case 117: drawTextEntry(); break;
			case 118: drawScrollList(); break;
			case 119:
			case 120:
				drawBackground();
				drawSelection();
				break;
		}
	}

	/**
	 * For slope kinds 1 to 8, builds the surface height of each of the 16 pixel columns by
	 * interpolating from tileStepLo to tileStepHi, reversing the columns when the slope falls.
	 * Example: kind 5 (16 to 0) gives tileShape[5][x] = 15 - x, and kind 6 gives x; kind 2 is flat
	 * at 4.
	 */
	private static void loadAnimTables() {
		// surface height per column for each sloped tile kind
		for (int row = 1; row < 9; row++) {
			byte lo = tileStepLo[row];
			byte hi = tileStepHi[row];
			boolean reverse = false;
			byte base = lo;
			int span = Math.abs(hi - lo);
			if (lo > hi) {
				reverse = true;
				base = hi;
			}
			for (int i = 0; i < 16; i++)
				tileShape[row][!reverse ? i : i ^ 0xf] = (byte) (base + (span * i >> 4));
		}
		// /ani holds the animation and frame counts, a first-frame index and a length per
		// animation, then the flat frame table. animDelay is used everywhere as an animation's
		// frame count.
		DataInputStream stream = openResource("/ani");
		try {
			spriteCount = stream.readShort();
			animCount = stream.readShort();
			animBase = readShorts(stream, spriteCount);
			animDelay = readShorts(stream, spriteCount);
			animFrames = readShorts(stream, animCount);
			// Entries of animation 82 from projAnimBase on are rewritten during play.
			projAnimBase = animBase[82];
		} catch (Exception ex) {
		}
	}

	private static void startLevel(int which) {
		// Each episode holds five levels, so episode 0, 1 or 2 starts at level 0, 5 or 10.
		level = which * 5;
		score = 0;
		continues = 3;
		godMode = false;
		cheated = false;
		difficulty = difficultySetting;
		nextScreen = 1003;
	}

	private static void loadLevel() {
		// Stamps the time so the waitFrame(1500) at the end counts the load time as part of the
		// pause.
		waitFrame(0);
		bobOffset = 0;
		bobRising = true;
		boolean flag = false;
		byte required = (byte) (level / 5);
		// Reaching an episode unlocks it at this difficulty and every easier one. Example: level
		// 10 at difficulty 1 raises options[0] and options[1] to at least 2, and the options are
		// saved.
		for (int d = 0; d <= difficulty; d++) {
			if (options[d] < required) {
				options[d] = required;
				flag = true;
			}
		}
		if (flag)
			saveOptions();
		// Each episode start, and level 14 (which the continue screen also restarts), reset
		// weapons and health.
		if (level % 5 == 0 || level == 14) {
			ammo[0] = 1; ammo[1] = 0; ammo[2] = 0; ammo[3] = 0; ammo[4] = 0;
			weaponOwned[0] = true; weaponOwned[1] = false; weaponOwned[2] = false; weaponOwned[3] = false; weaponOwned[4] = false;
			currentWeapon = 0; health = 100;
		}
		mapTiles = null;
		tileCollision = null;
		System.gc();
		int tileSet = 0;
		// Only the tile set byte is read here, so the tile images can be loaded before the large
		// map array is allocated; the file is opened again below and that byte skipped.
		DataInputStream stream = openResource(new StringBuffer().append("/").append(level).toString());
		try {
			tileSet = stream.read();
			stream.close();
		} catch (Exception ex) {
		}
		System.gc();
		loadTileSet(tileSet);
		try {
			DataInputStream mapStream;
			(mapStream = openResource(new StringBuffer().append("/").append(level).toString())).read();
			System.gc();
			mapCols = mapStream.readShort();
			mapRowStride = mapCols << 1;
			mapRows = mapStream.readShort();
			int cells;
			// One row and one byte of padding past the map keep reads of the cell below the last
			// row inside the array.
			mapTiles = new byte[(cells = mapCols * mapRows) + mapCols + 1];
			for (int i = 0; i < cells; i++)
				mapTiles[i] = mapStream.readByte();
			// Tiles are 16 px. The camera view is 208 by 170 px, the screen less a 22 px top bar
			// and a 16 px bottom bar. Example: 100 columns give mapPxW 1600 and maxCameraX 1391.
			mapPxW = mapCols << 4;
			maxPlayerX = mapPxW - 16 - 1;
			mapPxH = mapRows << 4;
			maxCameraX = mapPxW - 208 - 1;
			maxCameraY = mapPxH - 170 - 1;
			setPlayerX(lastPlayerX = mapStream.readShort());
			setPlayerY(mapStream.readShort());
			fallThreshold = playerY + 24;
			velX = 0;
			velY = 0;
			facingLeft = playerX << 1 > mapPxW;
			// A player placed in an empty tile starts in the long fall state 4; otherwise
			// standing.
			playerState = tileKind[mapTiles[tileIndex]] == 0 ? 4 : 0;
			jumpTimer = 0;
			cameraX = playerX - 104;
			actionFrame = -1;
			fireCooldown = 0;
			flameStage = 0;
			targetObj = -1;
			objectCount = mapStream.readUnsignedByte();
			objType = readBytes(mapStream, objectCount);
			objX = readShiftedBytes(mapStream, objectCount, 3);
			objY = readShorts(mapStream, objectCount);
			// Each object carries one presence bit per difficulty; objects absent at this
			// difficulty get type 0 and are neither updated nor drawn. Example: at difficulty 2
			// the mask is 4.
			int bit = 1 << difficulty;
			coinsLeft = 0;
			for (int i = 0; i < objectCount; i++) {
				if ((mapStream.readUnsignedByte() & bit) == 0) {
					objType[i] = 0;
				} else {
					switch (objType[i]) {
						case 11: bossX = objX[i]; break;
						case 19: coinsLeft++; break;
					}
				}
			}
			// Only the first spriteSlotCount objects get bounds, targets and the per-slot state
			// arrays, so every moving object has to be among those first entries.
			spriteSlotCount = mapStream.readUnsignedByte();
			objMinX = readShiftedBytes(mapStream, spriteSlotCount, 3);
			objMaxX = readShiftedBytes(mapStream, spriteSlotCount, 3);
			patrolMin = readShiftedBytes(mapStream, spriteSlotCount, 3);
			patrolMax = readShiftedBytes(mapStream, spriteSlotCount, 3);
			objTarget = readShorts(mapStream, spriteSlotCount);
			objFacing = new boolean[spriteSlotCount];
			objState = new byte[spriteSlotCount];
			objTimer = new byte[spriteSlotCount];
			objHp = new short[spriteSlotCount];
			objCooldown = new byte[spriteSlotCount];
			objAux = new short[spriteSlotCount];
			introActive = false;
			for (int i = 0; i < spriteSlotCount; i++) {
				int type;
				// Types of 50 and up are enemies: their hit points come from table 90 and their
				// facing is random.
				if ((type = objType[i] - 50) >= 0) {
					objHp[i] = (short) animFrame(90, type);
					objFacing[i] = randomBits(1) == 0;
				}
				switch (objType[i]) {
					case 8:
					case 9: objTimer[i] = 2; break;
					case 54:
					case 62:
					case 66: objFacing[i] = false; break;
					case 58: objTarget[i] = objY[i]; break;
					case 59: objTarget[i] = objY[i]; objY[i] = 0; break;
					case 61: objHp[i] *= difficulty + 1; break;
					case 64: resetPatrol(i); break;
					case 67: introActive = true; objX[i] = -20; objFacing[i] = false; break;
				}
			}
			// The map is split into 128 px cells. gridIndex[c] to gridIndex[c+1] is cell c's range
			// in gridObjIds, and the extra entry makes c+1 valid for the last cell.
			gridW = mapStream.readShort(); gridColMax = gridW - 1;
			gridH = mapStream.readShort(); gridRowMax = gridH - 1;
			gridIndex = readShorts(mapStream, gridW * gridH + 1);
			gridObjIds = readShiftedBytes(mapStream, mapStream.readShort(), 0);
			bossPathCount = mapStream.read();
			bossLeft = readShorts(mapStream, bossPathCount);
			bossRight = readShorts(mapStream, bossPathCount);
			bossLevelY = readShorts(mapStream, bossPathCount);
			// The boss starts on its last, highest level; updateBoss moves between entries by
			// index.
			bossLevel = bossPathCount - 1;
			bossShotTimer = 0;
			bossShots = 0;
			bossGoingUp = false;
			System.gc();
			// low 5 bits: free run length to the left; high bits: wall flags
			tileCollision = new byte[cells];
			int idx = 0;
			for (int r = 0; r < mapRows; r++) {
				int run = 0;
				idx++;
				for (int c = 1; c < mapCols; c++) {
					if (tileKind[mapTiles[idx]] != 4)
						tileCollision[idx] = (byte) (run = Math.min(run + 1, 31));
					else
						run = -1;
					idx++;
				}
			}
			// In the second pass, kind 4 cells and the map edges get bits 5, 6 and 7 (-32). Other
			// solid kinds get bit 5. Open cells beside a kind 4 cell, in any row but the first,
			// get bit 6. Bit 7 stops walking, bit 5 stops headroom and bit 6 stops crawling.
			int idx2 = 0;
			for (int r = 0; r < mapRows; r++) {
				tileCollision[idx2] |= ((tileKind[mapTiles[idx2]] >= 4) ? -32 : 64);
				idx2++;
				for (int c = 1; c < mapCols - 1; c++) {
					int flags = 0;
					byte type;
					if ((type = tileKind[mapTiles[idx2]]) >= 4)
						flags = type == 4 ? -32 : 32;
					else if (r > 0 && type < 5 && (tileKind[mapTiles[idx2 - 1]] == 4 || tileKind[mapTiles[idx2 + 1]] == 4))
						flags = 64;
					tileCollision[idx2++] |= (byte) flags;
				}
				tileCollision[idx2] |= ((tileKind[mapTiles[idx2]] >= 4) ? -32 : 64);
				idx2++;
			}
			projCount = 0;
			hudDirty = true;
			cacheDirty = true;
			mapStream.close();
		} catch (Exception ex) {
		}
		// A new level writes a header-only save as a checkpoint and holds its loading screen for
		// 1.5 seconds in total; loading a save (job 1007) skips both.
		if (pendingJob != 1007) {
			saveGame(true);
			waitFrame(1500);
		}
	}

	/**
	 * /w stores one tile table per tile set in order, so the sets are read up to the wanted one
	 * and the last read wins. The tile sheet is freed before the new one loads, to keep peak
	 * memory down.
	 */
	private static final void loadTileSet(int set) {
		if (currentTileSet == set)
			return;
		currentTileSet = set;
		tileSheet = null;
		System.gc();
		tileSheet = loadImage(new StringBuffer().append("/t").append(set).append(".png").toString());
		DataInputStream stream = openResource("/w");
		for (int i = 0; i <= currentTileSet; i++) {
			try {
				tileCount = stream.readByte();
				tileOffX = readShiftedBytes(stream, tileCount, 0);
				tileOffY = readShiftedBytes(stream, tileCount, 0);
				tileKind = readBytes(stream, tileCount);
			} catch (Exception ex) {
			}
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
		// Entries 8 and 9 of the flat frame table, which are not animations 8 and 9, get a frame
		// that depends on the tile set.
		animFrames[8] = animFrames[9] = (short) (currentTileSet != 2 ? 174 : 175);
	}

	/**
	 * Positive types are shots: they start aux px ahead of x in the facing direction (forward
	 * means leftward), and projLife holds an x limit 110 px away. Negative types are effects whose
	 * projLife counts down frames: -3 lasts 15 ticks, and others last the length of animation 77 -
	 * type.
	 */
	private static final void spawnProj(int type, int x, int y, int aux, boolean forward) {
		projY[projCount] = projStartY[projCount] = (short) y;
		if (type > 0) {
			projX[projCount] = projStartX[projCount] = (short) (forward ? x - aux : x + aux);
			projLife[projCount] = (short) (forward ? x - 110 : x + 110);
			// For types marked in table 85, a leftward spawn uses the next type instead, with the
			// flag cleared.
			if (animFrame(85, type) != 0 && forward) {
				type++;
				forward = false;
			}
			projFlag[projCount] = forward;
		} else {
			projX[projCount] = (short) x;
			projFlag[projCount] = false;
			projLife[projCount] = type == -3 ? (short) 15 : (short) (animDelay[77 - type] - 1);
		}
		projType[projCount++] = (byte) type;
	}

	private static final void spawnEffect(int x, int y, int damage) {
		// Shows effect -1 and damages everything within 22 px on either side at height y, the
		// player included. Example: x 100 hits 78 to 122.
		spawnProj(-1, x, y, 0, false);
		hitObjectsIn(x - 22, x + 22, y, Math.abs(damage), false);
		queueSound(5);
	}

	/**
	 * Tests one pixel against the tile under it. Kinds below 4 block only when solid is set: kind
	 * 3 in its top half, kind 2 from 4 px down. Kinds 4 and up block on and below their surface
	 * height. An index outside the map is caught and counts as open.
	 */
	private static final boolean tileBlocked(int x, int y, boolean solid) {
		try {
			byte kind = tileKind[mapTiles[(y >> 4) * mapCols + (x >> 4)]];
			if (solid) {
				int local = y & 0xf;
				if (kind == 3 && local < 8)
					return true;
				if (kind == 2 && local >= 4)
					return true;
			}
			if (kind < 4)
				return false;
			if (tileShape[kind][x & 0xf] <= (y & 0xf))
				return true;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Scans the player's tile column from the row of y0 to the row of y1 for the first tile of
	 * kind minKind or more whose surface at the player's pixel column lies within y0..y1. It
	 * returns that surface y, or -1. Example: kind 5 in row 10 at local x 3 gives 160 + 12 = 172.
	 */
	private static final int findTileY(int minKind, int y0, int y1) {
		int localX = playerX & 0xf;
		int row = y0 >> 4;
		int idx = row * mapCols + tileCol;
		int end = y1 >> 4;
		for (; row <= end; row++) {
			byte kind;
			int py;
			if ((kind = tileKind[mapTiles[idx]]) >= minKind && (py = (row << 4) + tileShape[kind][localX]) >= y0 && py <= y1)
				return py;
			idx += mapCols;
		}
		return -1;
	}

	/**
	 * Position must change only through setPlayerX and setPlayerY, which keep tileCol, tileRow and
	 * tileIndex in step with it; the collision code reads those cached values.
	 */
	private static final void setPlayerX(int newX) {
		int idx = tileRow * mapCols;
		playerX = newX;
		tileIndex = idx + (tileCol = playerX >> 4);
	}

	private static final void setPlayerY(int newY) {
		playerY = newY;
		tileIndex = (tileRow = playerY >> 4) * mapCols + tileCol;
	}

	/**
	 * Reports whether column x holds a wall (bit 7) in the player's foot row or the row above;
	 * when standing, both rows checked are one higher.
	 */
	private static final boolean floorBlocked(int x) {
		int idx = tileRow * mapCols + (x >> 4);
		if (playerState == 0)
			idx -= mapCols;
		if ((tileCollision[idx] & ~0x7f) == 0 && (tileCollision[idx - mapCols] & ~0x7f) == 0)
			return false;
		return true;
	}

	/**
	 * Moves the player by dx and returns 1 when the player lost footing, 0 otherwise. It first
	 * stops at live enemies within 30 px vertically: an enemy not yet touched but reached by this
	 * move halts the player 8 + table 93 px from it and becomes alert.
	 */
	private static final int movePlayerX(int dx) {
		int targetX = playerX + dx;
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			int type;
			int span;
			if ((type = objType[slot] - 50) >= 0 && objHp[slot] > 0 && Math.abs(playerY - objY[slot]) < 30) {
				if (Math.abs(playerX - objX[slot]) >= (span = 8 + animFrame(93, type)) && Math.abs(objX[slot] - targetX) < span) {
					objAux[slot] = 40;
					targetX = objX[slot] + (dx < 0 ? span : -span);
				}
			}
		}
		setPlayerX(targetX);
		if (playerState != 1) {
			// Walking probes 8 px ahead and, on a wall, snaps flush against it. Example: moving
			// left to 100 probes 92 (column 5), giving (108 & ~15) + 8 = 104. Moving right to 100
			// probes 108 (column 6), giving (92 | 15) - 8 = 87.
			if (dx < 0) {
				targetX -= 8;
				if (floorBlocked(targetX))
					setPlayerX((targetX + 16 & ~0xf) + 8);
				else if (playerX < 16)
					setPlayerX(16);
			} else {
				targetX += 8;
				if (floorBlocked(targetX))
					setPlayerX((targetX - 16 | 0xf) - 8);
				if (playerX > maxPlayerX)
					setPlayerX(maxPlayerX);
			}
		} else if ((tileCollision[tileIndex - mapCols] & 0x40) != 0) {
			if (dx < 0)
				setPlayerX(playerX + 16 & ~0xf);
			else
				setPlayerX(playerX - 16 | 0xf);
		}
		// On a platform, footing lasts until the player is more than 13 px from its centre;
		// elsewhere, a surface must be found from 4 px above the feet to |dx| below, so walking
		// down slopes keeps contact.
		if (targetObj >= 0) {
			if (Math.abs(playerX - objX[targetObj]) > 13) {
				flameStage = 0;
				return 1;
			}
		} else {
			int py;
			if ((py = findTileY(playerState <= 1 ? 2 : 4, playerY - 4, playerY + Math.abs(dx))) < 0) {
				flameStage = 0;
				return 1;
			}
			setPlayerY(py);
		}
		return 0;
	}

	/**
	 * Moves the player vertically and resolves ceilings, the start of a long fall, platform
	 * landings and floor landings.
	 */
	private static final void movePlayerY(int dy) {
		int bottom = 16;
		int oldY;
		setPlayerY((oldY = playerY) + dy);
		if (dy <= 0) {
			byte kind;
			// Rising checks the tile two rows up, the head row: below y 32, or inside a ceiling
			// tile's lower step (tileWallStep), the player is set just under that step and upward
			// speed is dropped.
			if (playerY < 32 || (kind = tileKind[mapTiles[tileIndex - mapRowStride]]) >= 4 && (playerY & 0xf) < (bottom = tileWallStep[kind])) {
				setPlayerY((playerY + 16 & ~0xf) - 16 + bottom);
				velY = 0;
			}
			return;
		}
		if (tileKind[mapTiles[tileIndex]] == 1) {
			playerState = 3;
		} else if (playerY >= fallThreshold) {
			fallThreshold = mapPxH;
			int idx = tileIndex;
			int n = 0;
			boolean open = true;
			// only four empty tiles below switch to the long fall
			do {
				if (tileKind[mapTiles[idx]] != 0) {
					open = false;
					break;
				}
				n++;
				idx += mapCols;
			} while (n != 4);
			if (open)
				playerState = 4;
		}
		// Only platforms whose top lies between the old and new foot height can catch the player,
		// so a fast fall cannot pass through one.
		int top = oldY;
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			byte type = objType[slot];
			if (Math.abs(playerX - objX[slot]) <= 13 && (type == 8 || type == 9) && objY[slot] >= top && objY[slot] <= playerY) {
				targetObj = slot;
				setPlayerY(objY[targetObj]);
				playerState = 0;
				return;
			}
		}
		int py;
		if ((py = findTileY(2, top, playerY)) >= 0) {
			setPlayerY(py);
			playerState = 0;
		}
	}

	private static final void setAction(int which) {
		actionAnim = which;
		// actionFrame counts down from the last frame to 0, and -1 means no action; actionWeapon
		// -1 marks an action that fires nothing.
		actionFrame = animDelay[which] - 1;
		actionWeapon = -1;
	}

	private static final boolean nearPlayer(int slot) {
		int dy;
		// The object counts as touched when within 12 px horizontally and its y lies from 16 px
		// above the player's feet to 8 px below.
		if (Math.abs(playerX - objX[slot]) < 12 && (dy = playerY - objY[slot]) >= -8 && dy <= 16)
			return true;
		return false;
	}

	/**
	 * When the timer drops below zero, the object re-enters a state, which reloads the timer to
	 * that state's animation length minus one; next < 0 repeats the current state, so its
	 * animation loops. The animation for type t in state s is animBaseByType[t] + s.
	 */
	private static final void tickTimer(int type, int slot, int next) {
		if (--objTimer[slot] < 0)
			setObjState(type, slot, next < 0 ? objState[slot] : next);
	}

	private static final void setObjState(int type, int slot, int state) {
		objState[slot] = (byte) state;
		objTimer[slot] = (byte) (animDelay[animBaseByType[type] + state] - 1);
	}

	/**
	 * Any hit alerts the enemy for 40 ticks. On death it explodes if table 96 marks its type,
	 * enters the dying state 3, scores table 97's value, and waits 40 ticks after the dying
	 * animation before updateEnemy removes it.
	 */
	private static final void damageObj(int slot, int amount) {
		objAux[slot] = 40;
		if ((objHp[slot] -= amount) <= 0) {
			int type = objType[slot] - 50;
			if (animFrame(96, type) == 1)
				spawnEffect(objX[slot], objY[slot], 0);
			setObjState(type, slot, 3);
			addScore(animFrame(97, type));
			objCooldown[slot] = 40;
		} else if (objType[slot] != 54) {
			objFacing[slot] = playerX < objX[slot];
		}
	}

	private static final void drainEnergy(int amount) {
		if (godMode)
			return;
		if (health <= 0)
			return;
		// On the easiest difficulty, hits of 15 or more are cut to two thirds: 30 becomes 20.
		if (difficulty == 0 && amount >= 15)
			amount = (amount << 1) / 3;
		if ((health -= amount) <= 0) {
			health = 0;
			// Reaching zero starts animation 12, and updateGame ends the life once that animation
			// finishes.
			setAction(12);
		}
		hudDirty = true;
	}

	private static final void addScore(int pts) {
		// Points double per difficulty step: 10 points at difficulty 2 give 40.
		score += pts << difficulty;
		hudDirty = true;
	}

	/**
	 * Decides whether the enemy in slot notices the player. With checkFacing, the player must be
	 * on the side it faces. The player's feet plus 16 must be 0 to 35 px below the enemy's feet.
	 * Range and map walls are then tested.
	 */
	private static final boolean canSeePlayer(int slot, boolean checkFacing) {
		if (checkFacing && playerX < objX[slot] ^ objFacing[slot])
			return false;
		int py;
		if ((py = playerY + 16 - objY[slot]) < 0 || py > 35)
			return false;
		short ox = objX[slot];
		// Type 54 sees the player anywhere inside its patrol range, whatever walls lie between.
		if (objType[slot] == 54 && playerX >= patrolMin[slot] && playerX <= patrolMax[slot])
			return true;
		if (animFrame(96, objType[slot] - 50) == 1) {
			if (playerX >= objMinX[slot] && playerX <= objMaxX[slot])
				return true;
		} else if (Math.abs(ox - playerX) > 156 && (ox < cameraX || ox > cameraX + 208)) {
			return false;
		}
		// Line of sight uses the row above the enemy's feet: the free run stored at the right-hand
		// column must cover the gap. Example: enemy in column 10, player in 14, and a run of 4 or
		// more at column 14 means columns 10 to 13 hold no wall.
		int tx = ox >> 4;
		int row = (objY[slot] >> 4) - 1;
		if (tx < tileCol) {
			if ((tileCollision[row * mapCols + tileCol] & 0x1f) >= tileCol - tx)
				return true;
		} else if ((tileCollision[row * mapCols + tx] & 0x1f) >= tx - tileCol) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the state machine shared by generic enemies: 0 walks, 1 fires, 2 strikes, 3 dies, and
	 * the others are stagger or idle poses. objAux is an alert countdown of up to 40 ticks, and
	 * objCooldown spaces attacks and, after death, times removal.
	 */
	private static final void updateEnemy(int slot) {
		byte st;
		if ((st = objState[slot]) == 3 && objTimer[slot] == 0) {
			if (--objCooldown[slot] == 0)
				objType[slot] = 0;
			return;
		}
		int type = objType[slot] - 50;
		boolean active = false;
		int ox = objX[slot];
		int dx = Math.abs(ox - playerX);
		// Carriers always face the player and stay alert.
		if (animFrame(96, type) == 1) {
			objAux[slot] = 10;
			objFacing[slot] = playerX < ox;
		}
		// Inside its zone, an enemy must see the player in front of it to become alert; once alert
		// it keeps seeing the player behind it only while outside the zone.
		boolean inPatrol = ox > objMinX[slot] && ox < objMaxX[slot];
		if (objAux[slot] == 0 || objHp[slot] <= 0) {
			if (inPatrol && canSeePlayer(slot, true))
				objAux[slot] = 40;
		} else {
			objAux[slot]--;
			if (canSeePlayer(slot, !inPatrol)) {
				if (inPatrol) {
					objAux[slot] = 40;
					if (dx > 12)
						objFacing[slot] = playerX < ox;
				}
				active = true;
			}
		}
		boolean dir = objFacing[slot];
		short lim = active ? objMinX[slot] : patrolMin[slot];
		short lim2 = active ? objMaxX[slot] : patrolMax[slot];
		int attack = 0;
		// Table 91 gives the attack kind; kind 3 strikes (2) at a crawling player inside its
		// extended bounds when ready, and otherwise fires (1).
		if (active && (attack = animFrame(91, type)) == 3)
			attack = playerState == 1 && playerX > lim - 16 && playerX < lim2 + 16 && objCooldown[slot] == 0 ? 2 : 1;
		if (objCooldown[slot] > 0) {
			objCooldown[slot]--;
		} else if (active && (attack == 1 || Math.abs(ox - playerX) <= 22)) {
			setObjState(type, slot, attack);
			if (attack == 1)
				queueSound(animFrame(101, type));
			objCooldown[slot] = (byte) animFrame(87, type);
			return;
		}
		if (st != 0) {
			// A shot leaves on the frame from table 86. For type 5, its range becomes the distance
			// to the player, but at least 48 px.
			if (st == 1 && objTimer[slot] == (byte) animFrame(86, type)) {
				spawnProj(animFrame(99, type), ox, objY[slot] - animFrame(89, type), animFrame(88, type), dir);
				if (type == 5)
					projLife[projCount - 1] = (short) Math.max(dx, 48);
			} else if (st == 2 && objTimer[slot] == 1) {
				// The strike lands on frame 1 only if the player is in front within 22 px: facing
				// left needs the player on the left.
				if (dir ^ playerX > ox && dx <= 22) {
					drainEnergy(animFrame(92, type));
					queueSound(9);
				}
			} else if (st == 3 && animFrame(96, type) == 1 && objTimer[slot] == 1) {
				// a dying carrier releases its passenger
				short off = objTarget[slot];
				objType[off] = 53;
				objHp[off] = (short) animFrame(90, 3);
				objFacing[off] = dir;
				objX[off] = (short) (objX[off] + (dir ? 18 : -18));
				objAux[off] = 40;
				objCooldown[off] = 9;
			}
			tickTimer(type, slot, 0);
			return;
		}
		// Carriers never walk.
		if (animFrame(96, type) == 1)
			return;
		// An active enemy that fires stops walking within 48 px of the player, and one that
		// strikes within 19 px, but never closer than 12 px.
		int range = attackRanges[attack];
		if (active && dx <= range && dx > 12) {
			objTimer[slot] = 0;
			return;
		}
		// The goal is the player when alert and more than 12 px off, otherwise the far end of the
		// patrol range from where it stands. Facing the wrong way costs one tick to turn.
		int goal = active && dx > 12 ? playerX : ox <= lim ? lim2 : ox >= lim2 ? lim : dir ? lim : lim2;
		if (dir ^ ox > goal) {
			objFacing[slot] = !dir;
			return;
		}
		if (dir) {
			// Moves 2 px per tick and stops at the outer bounds, resetting the timer there.
			ox -= 2;
			if (ox <= objMinX[slot]) {
				ox = objMinX[slot];
				objTimer[slot] = 0;
			}
		} else {
			ox += 2;
			if (ox >= objMaxX[slot]) {
				ox = objMaxX[slot];
				objTimer[slot] = 0;
			}
		}
		objX[slot] = (short) ox;
		tickTimer(type, slot, 0);
	}

	/**
	 * Type 15 only loops its animation in place.
	 */
	private static final void animateLoop(int slot) {
		tickTimer(15, slot, -1);
	}

	private static final void resetPatrol(int slot) {
		// Picks the next turnaround point within the first third of the patrol span from the end
		// it is heading to. Example: range 100 to 400 facing left picks 100 to 200.
		int rand = randomRange(0, (patrolMax[slot] - patrolMin[slot]) / 3);
		if (objFacing[slot])
			objAux[slot] = (short) (patrolMin[slot] + rand);
		else
			objAux[slot] = (short) (patrolMax[slot] - rand);
	}

	/**
	 * Type 14 drifts 1 px per tick toward objAux and picks a new random turn point each time it
	 * arrives.
	 */
	private static final void updateBobbing(int slot) {
		if (objFacing[slot]) {
			if (objX[slot] <= objAux[slot]) {
				objFacing[slot] = false;
				resetPatrol(slot);
			} else {
				objX[slot]--;
			}
		} else if (objX[slot] >= objAux[slot]) {
			objFacing[slot] = true;
			resetPatrol(slot);
		} else {
			objX[slot]++;
		}
		tickTimer(14, slot, -1);
	}

	private static final void updateChaser(int slot) {
		// Above the player while the player stands inside its patrol range, type 13 tracks the
		// player's x at 1 px per tick: at equal x the step right and the step left cancel out.
		// Otherwise it patrols.
		if (objY[slot] < playerY && playerX > patrolMin[slot] && playerX < patrolMax[slot]) {
			if (objX[slot] <= playerX)
				objX[slot]++;
			if (objX[slot] >= playerX)
				objX[slot]--;
		} else {
			if (objX[slot] <= patrolMin[slot])
				objFacing[slot] = false;
			if (objX[slot] >= patrolMax[slot])
				objFacing[slot] = true;
			if (objFacing[slot])
				objX[slot]--;
			else
				objX[slot]++;
		}
		tickTimer(13, slot, -1);
	}

	/**
	 * Runs the boss (type 61, table index 11): 0 walks its current level, 1 climbs or drops to
	 * another level, 2 fires a burst, 3 dies, 4 strikes.
	 */
	private static final void updateBoss(int slot) {
		if (objHp[slot] <= 0 && objState[slot] == 0) {
			setObjState(11, slot, 3);
		}
		boolean ok = canSeePlayer(slot, false);
		int distance = Math.abs(objX[slot] - playerX);
		switch (objState[slot]) {
			case 0:
				// Without sight, or within 12 px of the player, it patrols between the current
				// level's bounds at 3 px per tick; otherwise it chases the player and strikes
				// within 22 px.
				if (!ok || distance < 12) {
					if (objX[slot] <= bossLeft[bossLevel])
						objFacing[slot] = false;
					if (objX[slot] >= bossRight[bossLevel])
						objFacing[slot] = true;
					if (objFacing[slot])
						objX[slot] -= 3;
					else
						objX[slot] += 3;
				} else {
					if (objFacing[slot] = objX[slot] > playerX)
						objX[slot] -= 3;
					else
						objX[slot] += 3;
					if (distance <= 22)
						setObjState(11, slot, 4);
				}
				// When the cooldown runs out, the boss switches to its burst state.
				if (--objCooldown[slot] <= 0)
					setObjState(11, slot, 2);
				// At the left end it may drop one level (toward index 0); at the right end it may
				// climb one, up to index 2, each with an even chance.
				if (objX[slot] <= bossLeft[bossLevel]) {
					bossGoingUp = false;
					if (randomBits(1) == 0 && bossLevel > 0) {
						bossLevel--;
						setObjState(11, slot, 1);
					}
				}
				if (objX[slot] >= bossRight[bossLevel]) {
					bossGoingUp = true;
					if (randomBits(1) == 0 && bossLevel < 2) {
						bossLevel++;
						setObjState(11, slot, 1);
					}
				}
				tickTimer(11, slot, -1);
				break;
			case 1:
				// Climbing moves 4 px per tick until it passes the new level's height, then
				// walking resumes.
				if (bossGoingUp)
					objY[slot] -= 4;
				else
					objY[slot] += 4;
				if ((bossGoingUp && objY[slot] <= bossLevelY[bossLevel]) || (!bossGoingUp && objY[slot] >= bossLevelY[bossLevel]))
					setObjState(11, slot, 0);
				break;
			case 2:
				// The burst is dropped whenever the boss sees the player. Otherwise, once the
				// state animation ends, it fires every 10 ticks until 3 shots are out.
				if (ok) {
					bossShots = 0;
					bossShotTimer = 0;
					objCooldown[slot] = (byte) animFrame(87, 11);
					setObjState(11, slot, 0);
				}
				if (objTimer[slot] != 0) {
					tickTimer(11, slot, -1);
					break;
				}
				if (--bossShotTimer <= 0) {
					bossShotTimer = 10;
					spawnProj(animFrame(99, 11), objX[slot], objY[slot] - animFrame(89, 11), animFrame(88, 11), objFacing[slot]);
					bossShots++;
					setObjState(11, slot, 2);
				}
				if (bossShots == 3) {
					bossShots = 0;
					objCooldown[slot] = (byte) animFrame(87, 11);
					setObjState(11, slot, 0);
				}
				break;
			case 3:
				// bossShots is reused as a countdown: it is held at 50 until the dying animation
				// ends, then counts down, and the complete screen (121) follows about 50 ticks
				// later.
				if (objTimer[slot] != 0) {
					tickTimer(11, slot, -1);
					bossShots = 50;
				} else {
					if (bossShots <= 0)
						nextScreen = 121;
					bossShots--;
				}
				break;
			case 4: {
				boolean dir = objFacing[slot];
				short ox = objX[slot];
				// A strike in reach pushes the player 16 px away, does table 92 damage and knocks
				// the player into the airborne state 3.
				if ((dir ^ playerX > ox) && distance <= 22 && health > 0) {
					tickTimer(11, slot, 4);
					movePlayerX(objFacing[slot] ? -16 : 16);
					drainEnergy(animFrame(92, 11));
					queueSound(9);
					playerState = 3;
				}
				setObjState(11, slot, 0);
				} break;
		}
	}

	/**
	 * Runs type 54: it waits for sight, advances left 3 px per tick until within 48 px of the
	 * player or at patrolMin, releases the enemy in slot objTarget as a fresh type 53, then fires
	 * leftward whenever its cooldown allows.
	 */
	private static final void updateShooter(int slot) {
		if (objHp[slot] <= 0)
			setObjState(4, slot, 3);
		boolean ok = canSeePlayer(slot, false);
		if (objCooldown[slot] > 0)
			objCooldown[slot]--;
		switch (objState[slot]) {
			case 0:
				if (ok)
					setObjState(4, slot, 1);
				break;
			case 1:
				if (objX[slot] > patrolMin[slot] && Math.abs(playerX - objX[slot]) > 48)
					objX[slot] -= 3;
				else
					setObjState(4, slot, 2);
				tickTimer(4, slot, -1);
				break;
			case 2: {
				short off = objTarget[slot];
				objType[off] = 53;
				objHp[off] = (short) animFrame(90, 3);
				objX[off] = objX[slot];
				objAux[off] = 40;
				objCooldown[off] = 9;
				setObjState(4, slot, 4);
				} break;
			case 3:
				tickTimer(4, slot, -1);
				// On death it becomes object type 10 at once, drawn through the flat frame table
				// like the other non-enemy objects.
				objType[slot] = 10;
				break;
			case 4:
				if (objCooldown[slot] == 0) {
					spawnProj(animFrame(99, 4), objX[slot], objY[slot] - animFrame(89, 4), animFrame(88, 4), true);
					setObjState(4, slot, 4);
					objCooldown[slot] = (byte) animFrame(87, 4);
				}
				if (objTimer[slot] != 0)
					tickTimer(4, slot, 4);
				break;
		}
	}

	/**
	 * Runs types 58 and 59: objTarget holds the resting height. On sight, it rises to 32 px above
	 * that height and then hovers, either patrolling and ramming or holding 32 px from the player
	 * and firing.
	 */
	private static final void updateBlocker(int slot) {
		// Killed while above its resting height, it falls (state 5) before the dying state.
		if (objHp[slot] <= 0 && objY[slot] < objTarget[slot])
			objState[slot] = 5;
		short savedY = objY[slot];
		// line of sight is checked from the resting height
		objY[slot] = objTarget[slot];
		boolean ok = canSeePlayer(slot, false);
		objY[slot] = savedY;
		if (objCooldown[slot] > 0)
			objCooldown[slot]--;
		switch (objState[slot]) {
			case 0:
				if (ok) {
					queueSound(4);
					objFacing[slot] = playerX < objX[slot];
					setObjState(8, slot, objType[slot] == 58 ? 2 : 4);
				}
				break;
			case 1:
				if (objTimer[slot] == 0) {
					// A shot's range is a quarter of the horizontal gap to the player.
					spawnProj(animFrame(99, 8), objX[slot], objY[slot] - animFrame(89, 8), animFrame(88, 8), objFacing[slot]);
					projLife[projCount - 1] = (short) (objX[slot] - playerX >> 2);
					objCooldown[slot] = (byte) animFrame(87, 8);
				}
				tickTimer(8, slot, 4);
				break;
			case 2:
				tickTimer(8, slot, 4);
				break;
			case 3:
				if (objCooldown[slot] == 0)
					objType[slot] = 0;
				tickTimer(8, slot, -1);
				break;
			case 4: {
				// The hover height is reached at 2 px per tick in either direction, clamped so it
				// never overshoots.
				int targetY = objTarget[slot] - 32;
				if (objY[slot] > targetY)
					objY[slot] = (short) Math.max(objY[slot] - 2, targetY);
				else if (objY[slot] < targetY)
					objY[slot] = (short) Math.min(objY[slot] + 2, targetY);
				else if (!ok) {
					if (objX[slot] <= patrolMin[slot])
						objFacing[slot] = false;
					if (objX[slot] >= patrolMax[slot])
						objFacing[slot] = true;
					if (objFacing[slot])
						objX[slot] -= 2;
					else
						objX[slot] += 2;
					// Without sight, it rams (state 6) when it passes within 22 px of the player
					// and 8 px vertically.
					if (Math.abs(playerX - objX[slot]) < 22 && Math.abs(playerY - objY[slot]) < 8)
						setObjState(8, slot, 6);
				} else {
					int trackX;
					// With sight, it holds 32 px to the player's near side, or to the far side
					// when the near side is out of range, clamped to the patrol range. Example:
					// player at 300, enemy at 400, patrolMax 500 gives 332.
					if (playerX < objX[slot]) {
						if (playerX + 32 < patrolMax[slot])
							trackX = playerX + 32;
						else
							trackX = playerX - 32;
						if (trackX < patrolMin[slot])
							trackX = patrolMin[slot];
						objFacing[slot] = true;
					} else {
						if (playerX - 32 > patrolMin[slot])
							trackX = playerX - 32;
						else
							trackX = playerX + 32;
						if (trackX > patrolMax[slot])
							trackX = patrolMax[slot];
						objFacing[slot] = false;
					}
					if (objX[slot] < trackX) {
						if (objX[slot] + 2 > trackX)
							objX[slot] = (short) trackX;
						else
							objX[slot] += 2;
					}
					if (objX[slot] > trackX) {
						if (objX[slot] - 2 < trackX)
							objX[slot] = (short) trackX;
						else
							objX[slot] -= 2;
					}
					// It fires only once level with its tracking point and ready.
					if (objX[slot] == trackX && objCooldown[slot] == 0 && ok)
						setObjState(8, slot, 1);
				}
				tickTimer(8, slot, -1);
				} break;
			case 5:
				// Falling is 3 px per tick until the resting height, then the dying state.
				if ((objY[slot] += 3) >= objTarget[slot]) {
					objY[slot] = objTarget[slot];
					setObjState(8, slot, 3);
				} else
					tickTimer(8, slot, -1);
				break;
			case 6:
				// The ram lands on frame 1: 16 px knockback and table 92 damage.
				if (objTimer[slot] == 1) {
					movePlayerX(objFacing[slot] ? -16 : 16);
					drainEnergy(animFrame(92, 8));
					queueSound(9);
				}
				tickTimer(8, slot, 4);
				break;
		}
	}

	/**
	 * Damages every live enemy in the current grid cell whose x lies in minX..maxX and whose 33 px
	 * body spans the height bottom. With ignoreIframe, types with table 98 at zero also get at
	 * least 8 cooldown ticks, which delays their attacks.
	 */
	private static final void hitObjectsIn(int minX, int maxX, int bottom, int damage, boolean ignoreIframe) {
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			try {
				byte type;
				if ((type = objType[slot]) != 0 && objX[slot] >= minX && objX[slot] <= maxX && (bottom <= objY[slot]) && bottom >= objY[slot] - 33 && type >= 50 && objHp[slot] > 0) {
					if (ignoreIframe && animFrame(98, objType[slot] - 50) == 0)
						objCooldown[slot] = (byte) Math.max(8, objCooldown[slot]);
					damageObj(slot, damage);
				}
			} catch (Exception ex) {
			}
		}
		// The player takes the same damage when bottom lies within 38 px above to 8 px below the
		// feet; zero damage never hurts the player.
		if (playerX >= minX && playerX <= maxX && bottom <= playerY + 8 && bottom >= playerY - 30 - 8 && damage != 0) {
			drainEnergy(damage);
			queueSound(10);
		}
	}

	/**
	 * A full item stays on the map unless restore is set and the weapon is not owned yet. Example:
	 * 25 of 30 plus 5 gives 30.
	 */
	private static final void pickupItem(int slot, int widx, int amount, boolean restore) {
		if (!nearPlayer(slot))
			return;
		short cur;
		short limit;
		if ((cur = ammo[widx]) >= (limit = weaponLimits[widx]) && (weaponOwned[widx] || !restore))
			return;
		ammo[widx] = (short) Math.min(limit, cur + amount);
		// A restore item also grants the weapon and switches to it unless an action is playing.
		if (restore && !weaponOwned[widx]) {
			if (actionFrame < 0)
				currentWeapon = widx;
			weaponOwned[widx] = true;
		}
		objType[slot] = 0;
		hudDirty = true;
		queueSound(6);
	}

	private static final void healPlayer(int slot, int amount) {
		// Health items stay on the map while health is full.
		if (health < 100 && nearPlayer(slot)) {
			health = Math.min(health + amount, 100);
			objType[slot] = 0;
			hudDirty = true;
			queueSound(6);
		}
	}

	private static final int hitHeight() {
		if (playerState != 1)
			return 30;
		// A crawling player has half the height to be hit: 15 px against 30.
		return 15;
	}

	/**
	 * Reacts to the held fire key. It returns true when the press was used and movement should
	 * stop this tick, and false when nothing fired or a melee hit was made.
	 */
	private static final boolean tryFire() {
		if ((keyState & 0x100) != 0 && ammo[currentWeapon] != 0 && fireCooldown <= 0 && health > 0) {
			// In state 1 fire only sets crouchToggleHeld.
			if (playerState == 1) {
				crouchToggleHeld = true;
				return true;
			}
			queueSound(animFrame(100, currentWeapon));
			jumpTimer = 0;
			hudDirty = true;
			// Weapon 4 (the flame) starts stage 1 and spends one unit; its damage is dealt in
			// updateGame's flame branch.
			if (currentWeapon == 4) {
				flameStage = 1;
				ammo[currentWeapon]--;
			} else {
				// close enough for a melee hit
				for (int i = cellStart; i < cellEnd; i++) {
					int slot = gridObjIds[i];
					int type = objType[slot] - 50;
					int ofs = playerX - objX[slot];
					// A standing player facing a meleeable enemy within 18 px and 8 px vertically
					// strikes for 5 instead of firing, spends no ammo, and staggers the enemy into
					// state 5.
					if (type >= 0 && (facingLeft ^ ofs < 0) && objHp[slot] > 0 && playerState == 0 && Math.abs(ofs) < 18 && Math.abs(playerY - objY[slot]) < 8 && animFrame(94, type) != 0) {
						damageObj(slot, 5);
						objFacing[slot] = !facingLeft;
						if (objHp[slot] > 0)
							setObjState(type, slot, 5);
						setAction(17 + currentWeapon);
						fireCooldown = 7;
						return false;
					}
				}
				// Weapon 0 has no ammo cost. The shot itself leaves later, at the weapon's
				// shotFrame, in updateGame.
				if (currentWeapon != 0)
					ammo[currentWeapon]--;
				setAction(13 + currentWeapon);
				actionWeapon = currentWeapon;
				fireCooldown = weaponCooldown[currentWeapon];
			}
			return true;
		}
		return false;
	}

	/**
	 * Level 14 is the last: going past it shows the complete screen (121). Otherwise the next
	 * level is loaded, with a sound and a 0.7 second pause unless noDelay is set.
	 */
	private static void advanceLevel(boolean noDelay) {
		level++;
		if (level > 14) {
			nextScreen = 121;
		} else {
			nextScreen = 1003;
			if (!noDelay) {
				queueSound(7);
				try {
					Thread.sleep(700L);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Advances play by one tick, spaced at least 60 ms apart: animation patches, camera look-down,
	 * the active grid cell, objects, projectiles, and last the player.
	 */
	private static void updateGame() {
		if (paused)
			return;
		waitFrame(60);
		tick++;
		// These frame table entries hold shared flicker frames: tick & 2 alternates every two
		// ticks, and tick & 7 runs one set up from 73 and another down from 80 over eight ticks.
		animFrames[projAnimBase + 13] = (short) ((tick & 2) == 0 ? 186 : 187);
		animFrames[projAnimBase + 14] = (short) ((tick & 2) == 0 ? 188 : 189);
		animFrames[projAnimBase + 10] = animFrames[projAnimBase + 2] = (short) ((tick & 2) == 0 ? 157 : 158);
		int f = tick & 7;
		animFrames[projAnimBase + 3] = animFrames[projAnimBase + 8] = animFrames[projAnimBase + 6] = (short) (73 + f);
		animFrames[projAnimBase + 4] = animFrames[projAnimBase + 9] = animFrames[projAnimBase + 7] = (short) (80 - f);
		// Holding DOWN while crawling lowers the view 4 px per tick until the player sits 64 px
		// from the view's top; otherwise the view returns to 129.
		viewOffsetY = lookDown && (keyState & 0x40) != 0 ? Math.max(viewOffsetY - 4, 64) : Math.min(viewOffsetY + 4, 129);
		// Only objects listed for the 128 px grid cell under the camera's top-left corner are
		// updated, hit or drawn. Example: camera at (300, 200) uses cell gridW * 1 + 2.
		int cellX = Math.max(0, Math.min(cameraX >> 7, gridColMax));
		int cellY = Math.max(0, Math.min(cameraY >> 7, gridRowMax));
		gridCell = cellY * gridW + cellX;
		cellStart = gridIndex[gridCell];
		cellEnd = gridIndex[gridCell + 1];
		if (bobRising)
			bobOffset++;
		else
			bobOffset--;
		// bobOffset runs 0 to 10 and back, for type 15's vertical bob.
		if (bobOffset == 0 || bobOffset == 10)
			bobRising = !bobRising;
		exitLocked = false;
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			byte type;
			switch (type = objType[slot]) {
				case 1: pickupItem(slot, 1, 30, true); break;
				case 2: pickupItem(slot, 2, 5, false); break;
				case 3: pickupItem(slot, 3, 5, true); break;
				case 4: pickupItem(slot, 4, 100, true); break;
				case 5: healPlayer(slot, 25); break;
				case 6: healPlayer(slot, 100); break;
				case 7: pickupItem(slot, 2, 5, true); break;
				case 8:
					// horizontal platform
					if (objX[slot] <= objMinX[slot] || objX[slot] >= objMaxX[slot])
						objTimer[slot] = (byte) -objTimer[slot];
					objX[slot] += objTimer[slot];
					// A rider is carried along; if the move leaves the player with no footing, the
					// player drops off into the airborne state.
					if (targetObj == slot && movePlayerX(objTimer[slot]) != 0) {
						playerState = 3;
						targetObj = -1;
					}
					break;
				case 9:
					// vertical platform
					if (objY[slot] <= objMinX[slot] || objY[slot] >= objMaxX[slot])
						objTimer[slot] = (byte) -objTimer[slot];
					objY[slot] += objTimer[slot];
					if (targetObj == slot)
						setPlayerY(playerY + objTimer[slot]);
					break;
				case 12:
					if (nearPlayer(slot) && nextScreen == 0) {
						// The exit opens only when every coin is taken; otherwise it shows the
						// locked message this frame.
						if (coinsLeft == 0) {
							advanceLevel(false);
							return;
						}
						exitLocked = true;
					}
					break;
				case 19:
					if (nearPlayer(slot)) {
						addScore(1);
						objType[slot] = 0;
						coinsLeft--;
						queueSound(6);
						// The collected coin leaves effect -3, drawn with secretImage and rising 1
						// px per tick for 15 ticks.
						spawnProj(-3, objX[slot], objY[slot] - 4, 0, false);
					}
					break;
				case 22:
				case 23:
					// A mine goes off when the player stands within 5 px at its exact height, or
					// an enemy does, with a 30 damage blast.
					if (Math.abs(playerX - objX[slot]) < 5 && playerY == objY[slot]) {
						objType[slot] = 0;
						spawnEffect(objX[slot], objY[slot], 30);
					} else {
						int j = cellStart;
						while (j < cellEnd) {
							int other = gridObjIds[j];
							if (objType[other] >= 50 && objY[other] == objY[slot] && Math.abs(objX[other] - objX[slot]) < 5) {
								objType[slot] = 0;
								spawnEffect(objX[slot], objY[slot], 30);
								break;
							}
							j++;
						}
					}
					break;
				case 54: updateShooter(slot); break;
				case 58: case 59: updateBlocker(slot); break;
				case 61:
					if (playerX >= bossX)
						updateBoss(slot);
					break;
				case 62: case 66:
					// Types 62 and 66 scroll left by moveSpeed and wrap to the map's right edge
					// once past 0.
					if (objX[slot] < 0)
						objX[slot] = (short) mapPxW;
					objX[slot] -= moveSpeed;
					tickTimer(type - 50, slot, -1);
					break;
				case 63: updateChaser(slot); break;
				case 64: updateBobbing(slot); break;
				case 65: animateLoop(slot); break;
				case 67:
					// The intro object walks right 2 px per tick until past the player, then rises
					// until above the map and is removed. The player is neither updated nor drawn
					// while introActive.
					if (introActive) {
						objX[slot] += 2;
						if (objX[slot] > playerX) {
							introActive = false;
							setObjState(17, slot, 1);
						}
					} else {
						objY[slot] -= 2;
						if (objY[slot] < 0)
							objType[slot] = 0;
					}
					tickTimer(17, slot, -1);
					break;
				default: if (type > 50) updateEnemy(slot); break;
			}
		}
		int freeSlot = -1;
		int projTop = -1;
		int oldCount = projCount;
		// Each live entry moves down into a gap directly before it, so gaps close over several
		// ticks. Example: [A, 0, B, C] becomes [A, B, 0, C] this pass.
		projectiles: for (int p = 0; p < oldCount; p++) {
			byte pt;
			if ((pt = projType[p]) == 0) {
				if (freeSlot < 0)
					freeSlot = p;
				continue;
			}
			if (pt > 0) {
				if (animFrame(85, pt) != 0) {
					// thrown along a parabola
					int dx = Math.abs(projStartX[p] - projX[p]);
					short life = projLife[p];
					projY[p] = (short) (projStartY[p] + dx * dx * 30 / (life * life));
					if (pt <= 4)
						projY[p] -= dx;
				}
				int dmg = animFrame(81, pt);
				// Type 2 shots detonate against types 10 and 12 within 8 px; both blow up with
				// their own damage.
				if (pt == 2) {
					for (int j = 0; j < projCount; j++) {
						byte o;
						if ((o = projType[j]) == 10 || o == 12) {
							if (Math.abs(projX[p] - projX[j]) < 8 && Math.abs(projY[p] - projY[j]) < 8) {
								projType[p] = 0;
								projType[j] = 0;
								spawnEffect(projX[p], projY[p], dmg);
								spawnEffect(projX[j], projY[j], animFrame(81, o));
								continue projectiles;
							}
						}
					}
				}
				if (projX[p] <= 0 || projX[p] >= mapPxW) {
					projType[p] = 0;
				} else {
					// Range-limited shots (table 84) end once they pass the x in projLife in their
					// flight direction. Shots with damage of 0 or less explode wherever they end.
					if (animFrame(84, pt) != 0 && projX[p] > projLife[p] ^ projFlag[p]) {
						if (dmg <= 0)
							spawnEffect(projX[p], projY[p], dmg);
						projType[p] = 0;
					} else if (tileBlocked(projX[p], projY[p], pt == 6 || pt == 7)) {
						if (dmg <= 0)
							spawnEffect(projX[p], projY[p], dmg);
						projType[p] = 0;
					} else {
						int px = projX[p];
						int py = projY[p];
						// Types above 4 are enemy shots and test only the player; the others test
						// every live enemy in the cell.
						if (pt > 4) {
							int dy;
							if (Math.abs(playerX - px) < 8 && (dy = playerY - py) > 0 && dy < hitHeight()) {
								if (dmg <= 0)
									spawnEffect(px, py, dmg);
								else {
									drainEnergy(dmg);
									spawnProj(-2, playerX, py, 0, false);
									queueSound(9);
								}
								projType[p] = 0;
							}
						} else {
							for (int j = cellStart; j < cellEnd; j++) {
								int slot = gridObjIds[j];
								int dy;
								if (objType[slot] >= 50 && objHp[slot] > 0 && Math.abs(objX[slot] - px) < 8 && (dy = objY[slot] - py) > 0 && dy < 30) {
									projType[p] = 0;
									if (dmg > 0) {
										damageObj(slot, dmg);
										spawnProj(-2, objX[slot], py, 0, false);
										break;
									}
									spawnEffect(px, py, dmg);
								}
							}
						}
						switch (pt) {
							// Type 13 climbs 12 px per tick until above the map, then comes back
							// as type 14 at a random x within 88 px of the player, falling 4 px
							// per tick.
							case 13:
								if (projY[p] < 0) {
									projX[p] = (short) randomRange(playerX - 88, playerX + 88);
									projType[p] = 14;
								} else
									projY[p] -= 12;
								break;
							case 14:
								projY[p] += 4;
								break;
							default:
								if (projFlag[p])
									projX[p] -= animFrame(83, pt);
								else
									projX[p] += animFrame(83, pt);
								break;
						}
					}
				}
			} else {
				projLife[p]--;
				if (projLife[p] < 0)
					projType[p] = 0;
				if (pt == -3)
					projY[p]--;
			}
			// move the entry down into the first free slot
			if (freeSlot >= 0) {
				projType[freeSlot] = projType[p];
				projType[p] = 0;
				projX[freeSlot] = projX[p];
				projStartX[freeSlot] = projStartX[p];
				projStartY[freeSlot] = projStartY[p];
				projY[freeSlot] = projY[p];
				projLife[freeSlot] = projLife[p];
				projFlag[freeSlot] = projFlag[p];
			}
			projTop = p;
			freeSlot = -1;
		}
		// projCount shrinks only when nothing spawned during the pass, so entries added past
		// oldCount are kept.
		if (projCount == oldCount)
			projCount = projTop + 1;
		if (introActive)
			return;
		crouchToggleHeld = false;
		// Every eighth tick, standing in a kind 1 tile costs one health point.
		if ((tick & 7) == 0 && tileKind[mapTiles[tileIndex - mapCols]] == 1)
			drainEnergy(1);
		if (fireCooldown > 0)
			fireCooldown--;
		lastPlayerX = playerX;
		boolean moveFreely = true;
		boolean resumedNewAnim = false;
		// Actions run while standing or crawling; animations 13 and 16 also run in the air.
		if (actionFrame >= 0 && (playerState <= 1 || actionAnim == 13 || actionAnim == 16)) {
			resumedNewAnim = true;
			actionFrame--;
			idleTicks = 999;
			// When the death animation ends: on the final level with continues left, the continue
			// screen (122); otherwise the game ends through job 1006.
			if (actionAnim == 12) {
				if (actionFrame <= 0) {
					if (nextScreen != 0)
						return;
					queueSound(8);
					try {
						Thread.sleep(500L);
					} catch (Exception ex) {
					}
					if (continues > 0 && level == 14) {
						nextScreen = 122;
						continues--;
						return;
					}
					nextScreen = 1006;
					return;
				}
			} else if (actionWeapon >= 0 && actionWeapon != 4) {
				// The shot leaves at frame shotFrame[w], shotHeight[w] px above the feet, starting
				// shotOffset[w] px ahead.
				if (actionFrame == shotFrame[actionWeapon]) {
					spawnProj(shotType[actionWeapon], playerX, playerY - shotHeight[actionWeapon], shotOffset[actionWeapon], facingLeft);
					if (actionWeapon == 3)
						projLife[projCount - 1] = 48;
				}
				// When the action ends with the weapon out of ammo, weapon 0 is selected again.
				if (actionFrame < 0 && ammo[actionWeapon] == 0)
					currentWeapon = 0;
			}
			// An action started while standing or crawling holds the player in place until it
			// ends.
			moveFreely = playerState > 1;
		}
		if (moveFreely) {
			// Flame reach per stage: 37, 45, 63, 71 px. Each tick costs one unit, so
			// 400 units last 400 ticks.
			if (flameStage > 0) {
				int attackY1 = playerY - 16;
				int inc = -1;
				int edge1;
				int nx1, nx2;
				int near;
				if (facingLeft) {
					nx1 = edge1 = playerX - flameReach[flameStage];
					// The flame covers 12 px in front of the player out to its reach at this
					// stage, at body height 16 px above the feet.
					near = nx2 = playerX - 12;
				} else {
					nx2 = edge1 = playerX + flameReach[flameStage];
					near = nx1 = playerX + 12;
				}
				hitObjectsIn(nx1, nx2, attackY1, 3, true);
				// The flame grows while fire is held, ammo remains, it is below stage 4 and both
				// ends are clear of walls (or the tip is off the map); otherwise it shrinks by one
				// stage per tick. When it ends with no ammo, weapon 0 is selected.
				if ((keyState & 0x100) != 0 && flameStage < 4 && ammo[4] > 0 && (edge1 <= 0 || edge1 >= mapPxW || !tileBlocked(edge1, attackY1, false) && !tileBlocked(near, attackY1, false)))
					inc = 1;
				if (ammo[4] > 0) {
					ammo[4]--;
					hudDirty = true;
				}
				flameStage += inc;
				if (ammo[4] == 0 && flameStage == 0) {
					currentWeapon = 0;
					hudDirty = true;
				}
				idleTicks = 999;
			} else if (playerState != 1 && (playerState != 0 || pendingMove != 0)) {
				if (playerState <= 1) {
					velY = 0;
					// A jump needs one of UP or keys 15, 16, 17 held (mask 0x38002), a y past 32,
					// and headroom: mid-tile, or no bit 5 three rows up.
					if ((keyState & 0x38002) != 0 && playerY > 32 && ((playerY & 4) != 0 || (tileCollision[tileIndex - mapCols * 3] & 0x20) == 0)) {
						switch (pendingMove) {
							// UP keeps the running direction only if the player walked within the
							// last 5 ticks; keys 15 and 17 jump left or right at 3 px per tick,
							// and key 16 jumps straight up.
							case 1: velX = idleTicks <= 5 ? (facingLeft ? -3 : 3) : 0; break;
							case 15: velX = -3; facingLeft = true; break;
							case 16: velX = 0; break;
							case 17: velX = 3; facingLeft = false; break;
						}
						velY = -2816;
						playerState = 2;
						targetObj = -1;
						fallThreshold = playerY + 8;
					}
				}
				// Releasing every jump key while rising switches to state 3, whose heavier gravity
				// cuts the jump short.
				if ((keyState & 0x38002) == 0 && playerState == 2)
					playerState = 3;
				if ((keyState & 4) != 0)
					facingLeft = true;
				if ((keyState & 0x20) != 0)
					facingLeft = false;
				if (playerState == 4) {
					// The long fall drops velY to at least 1024 each tick before gravity adds 256,
					// which settles at 1280, a steady 5 px per tick, with no drift.
					velY = Math.max(velY - 512, 1024);
					velX = 0;
				}
				// velY holds vertical speed in 1/256 px and velX horizontal px per tick. Gravity
				// adds 256 per tick, or 1024 while still rising in state 3. That cuts a released
				// jump short. A jump starts at -2816, -11 px per tick, clamped to -10 below.
				velY += playerState == 3 && velY < 0 ? 1024 : 256;
				int tdy = velY >> 8;
				int tdx = velX;
				if (tdy < -10)
					tdy = -10;
				// Falling speed caps at 10 px per tick. Past maxFallSpeed, drift shrinks in
				// proportion: velX 3 at velY 3840 moves 3*2560/3840 = 2 px.
				if (tdy > 10) {
					tdy = 10;
					if (velY > maxFallSpeed)
						tdx = velX * maxFallSpeed / velY;
				}
				// Weapons 0 and 3 can be fired while airborne.
				if (currentWeapon == 0 || currentWeapon == 3)
					tryFire();
				movePlayerY(tdy);
				movePlayerX(tdx);
			} else {
				// A crouch request while standing starts a crawl if the cell above the feet allows
				// it, or at a tile top shifts the player into a neighbouring cell that allows it.
				// While crawling, it stands back up when two rows up have no bit 5.
				if (crouchToggle || pendingMove != 0) {
					if (playerState == 0) {
						int d = tileIndex - mapCols;
						if ((tileCollision[d] & 0x40) == 0)
							playerState = 1;
						else if (playerY % 16 == 0) {
							if ((tileCollision[d - 1] & 0x40) == 0 && tileKind[mapTiles[tileIndex - 1]] >= 3) {
								setPlayerX(playerX - playerX % 16 - 1);
								playerState = 1;
							} else if ((tileCollision[d + 1] & 0x40) == 0 && tileKind[mapTiles[tileIndex + 1]] >= 3) {
								setPlayerX((playerX - playerX % 16) + 16);
								playerState = 1;
							}
						}
					} else if ((tileCollision[tileIndex - mapRowStride] & 0x20) == 0)
						playerState = 0;
				}
				if (!tryFire()) {
					if ((keyState & 0x24) != 0) {
						boolean dir = false;
						// Walking moves 3 px per tick, crawling 2; walking off an edge turns into
						// a fall with 1 px drift.
						velX = playerState == 1 ? 2 : 3;
						if ((keyState & 4) != 0) {
							dir = true;
							velX = playerState == 1 ? -2 : -3;
						}
						jumpTimer++;
						facingLeft = dir;
						if (movePlayerX(velX) > 0) {
							velX = facingLeft ? -1 : 1;
							playerState = 3;
							targetObj = -1;
							fallThreshold = playerY + 24;
						}
						idleTicks = 0;
					} else {
						jumpTimer = 0;
						velX = 0;
						idleTicks++;
					}
				}
				velY = 0;
			}
		}
		// An action in progress keeps the request; otherwise it follows this tick's
		// crouchToggleHeld.
		if (!resumedNewAnim)
			crouchToggle = crouchToggleHeld;
		pendingMove = 0;
	}

	/**
	 * With changed set, only the level-start header is written (level, difficulty, flags, health,
	 * weapons, score, coins, continues), so loading restarts the level. Otherwise the full player
	 * and object state follows, in the order loadGameSave reads it.
	 */
	private static void saveGame(boolean changed) {
		try {
			ByteArrayOutputStream save = new ByteArrayOutputStream();
			DataOutputStream stream;
			(stream = new DataOutputStream(save)).write(level);
			stream.write(difficulty);
			stream.writeBoolean(godMode);
			stream.writeBoolean(cheated);
			stream.writeBoolean(introActive);
			// write() keeps the low byte only, so these values must stay within 0..255.
			stream.write(health);
			writeShorts(stream, ammo);
			writeBools(stream, weaponOwned);
			stream.writeInt(score);
			stream.write(coinsLeft);
			stream.write(continues);
			if (!changed) {
				stream.writeBoolean(facingLeft);
				stream.writeShort(playerX);
				stream.writeShort(playerY);
				stream.writeShort(targetObj);
				stream.write(playerState);
				stream.writeShort(velX);
				stream.writeShort(velY);
				stream.write(actionAnim);
				stream.writeByte(actionFrame);
				stream.write(fireCooldown);
				stream.write(flameStage);
				stream.write(actionWeapon);
				stream.write(objType);
				writeShorts(stream, objX);
				writeShorts(stream, objY);
				stream.write(objState);
				stream.write(objTimer);
				writeShorts(stream, objAux);
				stream.write(objCooldown);
				writeBools(stream, objFacing);
				writeShorts(stream, objHp);
				stream.write(bossLevel);
			}
			saveRecord("ss_save", save);
		} catch (Exception ex) {
		}
	}

	private static void loadGameSave() {
		try {
			DataInputStream stream;
			level = (stream = openRecord("ss_save")).read();
			difficulty = stream.read();
			// loadLevel runs first. It sets objectCount and spriteSlotCount, which size the arrays
			// read below, and skips its own save because pendingJob is 1007. A header-only
			// record throws at the next read, leaving the freshly loaded level state.
			loadLevel();
			godMode = stream.readBoolean();
			cheated = stream.readBoolean();
			introActive = stream.readBoolean();
			health = stream.read();
			// Weapon arrays are replaced by new ones read from the save.
			ammo = readShorts(stream, 5);
			weaponOwned = readBools(stream, 5);
			score = stream.readInt();
			coinsLeft = stream.read();
			continues = stream.read();
			facingLeft = stream.readBoolean();
			setPlayerX(stream.readShort());
			setPlayerY(stream.readShort());
			targetObj = stream.readShort();
			cameraX = playerX - 104;
			cameraY = playerY - 129;
			playerState = stream.read();
			velX = stream.readShort();
			velY = stream.readShort();
			actionAnim = stream.read();
			actionFrame = stream.readByte();
			fireCooldown = stream.readByte();
			flameStage = stream.read();
			actionWeapon = stream.readByte();
			objType = readBytes(stream, objectCount);
			objX = readShorts(stream, objectCount);
			objY = readShorts(stream, objectCount);
			objState = readBytes(stream, spriteSlotCount);
			objTimer = readBytes(stream, spriteSlotCount);
			objAux = readShorts(stream, spriteSlotCount);
			objCooldown = readBytes(stream, spriteSlotCount);
			objFacing = readBools(stream, spriteSlotCount);
			objHp = readShorts(stream, spriteSlotCount);
			bossLevel = stream.read();
		} catch (Exception ex) {
		}
	}

	/**
	 * bufferImage (224 by 208 px) is both the 14 by 12 tile ring cache during play and the
	 * full-screen panel buffer for menu screens, so each use redraws it.
	 */
	private static void loadGameImages() {
		bufferImage = Image.createImage(224, 208);
		bufferGraphics = bufferImage.getGraphics();
		spriteSheets = new Image[7];
		for (int i = 0; i < 7; i++)
			spriteSheets[i] = loadImage(new StringBuffer().append("/m").append(i).append(".png").toString());
		secretImage = loadImage("/secret.png");
	}

	/**
	 * Redraws all 14 by 12 cached tiles from the camera's tile, with ring slot 0 holding the
	 * top-left tile.
	 */
	private static final void refillMapCache() {
		System.gc();
		cacheTileX = cameraX >> 4;
		cacheTileY = cameraY >> 4;
		cacheOffsetY = 0;
		cacheOffsetX = 0;
		cacheRowSlot = 0;
		cacheColSlot = 0;
		for (int i = 0; i < 14; i++)
			cacheCols[i] = cacheTileX + i;
		for (int i = 0; i < 12; i++)
			cacheRows[i] = cacheTileY + i;
		for (int col = 0; col < 14; col++) {
			int px = col << 4;
			int py = 0;
			for (int row = 0; row < 12; row++) {
				bufferGraphics.setClip(px, py, 16, 16);
				byte tile = mapTiles[cacheRows[row] * mapCols + cacheCols[col]];
				bufferGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
				py += 16;
			}
		}
		cacheDirty = false;
	}

	/**
	 * Moves the camera and draws one game frame: tiles from the ring cache, objects, the player,
	 * enemies, projectiles, then the status bars.
	 */
	private static void renderGame() {
		int xOld = cameraX + (playerX - lastPlayerX);
		// The camera follows the player's own movement and closes at most 4 more px per tick on a
		// lead point: the player sits 52 px from the left when facing right, 156 px when facing
		// left.
		cameraX = Math.min(Math.max(playerX - (facingLeft ? 156 : 52), xOld - 4), xOld + 4);
		cameraY = playerY - viewOffsetY;
		cameraX = Math.max(Math.min(cameraX, maxCameraX), 0);
		cameraY = Math.max(Math.min(cameraY, maxCameraY), 0);
		// Clamping can stop the camera, so viewOffsetY is updated to the player's real height in
		// the view.
		viewOffsetY = playerY - cameraY;
		// Sprites map from world y to screen with a 25 px offset: 22 for the top bar plus 3.
		int y = cameraY - 22 - 3;
		int oldAx = cacheTileX;
		int oldAy = cacheTileY;
		cacheTileX = cameraX >> 4;
		cacheTileY = cameraY >> 4;
		int dx = cacheTileX - oldAx;
		int dy = cacheTileY - oldAy;
		// the tile cache wraps around; only the newly exposed column or row is redrawn
		if (Math.abs(dx) < 2 && Math.abs(dy) < 2 && !cacheDirty) {
			if (dx != 0) {
				int col;
				int slot;
				if (dx < 0) {
					cacheColSlot--;
					if (cacheColSlot < 0)
						cacheColSlot = 13;
					col = cacheTileX;
					slot = cacheColSlot;
				} else {
					slot = cacheColSlot;
					cacheColSlot++;
					if (cacheColSlot == 14)
						cacheColSlot = 0;
					col = cacheTileX + 14 - 1;
				}
				cacheCols[slot] = col;
				cacheOffsetX = cacheColSlot << 4;
				int px = slot << 4;
				for (int row = 0; row < 12; row++) {
					int py = row << 4;
					byte tile = mapTiles[cacheRows[row] * mapCols + col];
					bufferGraphics.setClip(px, py, 16, 16);
					bufferGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
				}
			}
			if (dy != 0) {
				int row;
				int slot;
				if (dy < 0) {
					cacheRowSlot--;
					if (cacheRowSlot < 0)
						cacheRowSlot = 11;
					row = cacheTileY;
					slot = cacheRowSlot;
				} else {
					slot = cacheRowSlot;
					cacheRowSlot++;
					if (cacheRowSlot == 12)
						cacheRowSlot = 0;
					row = cacheTileY + 12 - 1;
				}
				cacheRows[slot] = row;
				cacheOffsetY = cacheRowSlot << 4;
				int py = slot << 4;
				for (int col = 0; col < 14; col++) {
					int px = col << 4;
					byte tile = mapTiles[row * mapCols + cacheCols[col]];
					bufferGraphics.setClip(px, py, 16, 16);
					bufferGraphics.drawImage(tileSheet, px - tileOffX[tile], py - tileOffY[tile], 0);
				}
			}
		} else
			refillMapCache();
		// The ring is drawn four times, 224 and 192 px apart, so its seam falls in place. Example:
		// cacheColSlot 3 gives cacheOffsetX 48, and the copy at 224 + bgX brings slots 0 to 2 in
		// on the right.
		int bgX = -(cameraX & 0xf) - cacheOffsetX;
		int bgY = -(cameraY & 0xf) - cacheOffsetY + 22;
		curGraphics.setClip(0, 0, 208, 208);
		curGraphics.drawImage(bufferImage, bgX, bgY, 0);
		curGraphics.drawImage(bufferImage, 224 + bgX, bgY, 0);
		curGraphics.drawImage(bufferImage, bgX, 192 + bgY, 0);
		curGraphics.drawImage(bufferImage, 224 + bgX, 192 + bgY, 0);
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			byte type;
			if ((type = objType[slot]) < 50) {
				int oy = objY[slot] - y;
				// Coins bob by bobTable, each offset by its slot so they do not move in step.
				if (type == 19)
					oy -= bobTable[((tick >> 1) + slot) % 4];
				drawSequence(curGraphics, curDirectGraphics, animFrames[type], objX[slot] - cameraX, oy);
			}
		}
		if (!introActive) {
			int anim;
			// Player frame: an action (the long fall uses animation 22 instead), then the flame,
			// airborne poses per weapon, or the walk or crawl cycle stepped by jumpTimer.
			if (actionFrame >= 0 && (playerState != 4 || actionWeapon >= 0))
				anim = animFrame(playerState == 4 ? 22 : actionAnim, actionFrame);
			else if (flameStage > 0)
				anim = 56 + flameStage;
			else if (playerState > 1)
				anim = playerState == 4 ? 41 + currentWeapon : 35 + currentWeapon;
			else {
				int idx = (playerState == 1 ? 7 : 2) + currentWeapon;
				anim = animFrame(idx, jumpTimer % animDelay[idx]);
			}
			// With the flame weapon idle, the next sequence is shown every other two ticks, giving
			// a flicker.
			if (currentWeapon == 4 && flameStage == 0 && health != 0 && (tick & 2) != 0)
				anim++;
			drawSequenceMirror(curGraphics, curDirectGraphics, anim, playerX - cameraX, playerY - y, facingLeft);
		}
		for (int i = cellStart; i < cellEnd; i++) {
			int slot = gridObjIds[i];
			int type;
			if ((type = objType[slot] - 50) < 0)
				continue;
			byte st;
			// Idle enemies that are not alert show pose 6 if table 95 marks them; types 2, 3 and 5
			// within 20 px of a nonzero objTarget show pose 4.
			if ((st = objState[slot]) == 0 && objAux[slot] == 0) {
				if (animFrame(95, type) != 0)
					st = 6;
				if ((type == 2 || type == 3 || type == 5) && objTarget[slot] != 0 && Math.abs(objX[slot] - objTarget[slot]) <= 20)
					st = 4;
			}
			boolean flip = objFacing[slot];
			if (type == 13 || type == 15)
				flip = false;
			if (type == 15) {
				drawSequenceMirror(curGraphics, curDirectGraphics, animFrame(animBaseByType[type] + st, objTimer[slot]), objX[slot] - cameraX, (objY[slot] + bobOffset) - y, flip);
			} else {
				drawSequenceMirror(curGraphics, curDirectGraphics, animFrame(animBaseByType[type] + st, objTimer[slot]), objX[slot] - cameraX, objY[slot] - y, flip);
			}
		}
		for (int p = 0; p < projCount; p++) {
			byte pt;
			if ((pt = projType[p]) != 0) {
				if (pt > 0)
					drawSequenceMirror(curGraphics, curDirectGraphics, animFrame(82, pt), projX[p] - cameraX, projY[p] - y, projFlag[p]);
				else if (pt == -3) {
					curGraphics.setClip(0, 0, 208, 208);
					curGraphics.drawImage(secretImage, projX[p] - cameraX, (projY[p] - cameraY) + 22, Graphics.HCENTER | Graphics.BOTTOM);
				} else
					drawSequence(curGraphics, curDirectGraphics, animFrame(77 - pt, projLife[p]), projX[p] - cameraX, projY[p] - y);
			}
		}
		// The meters are redrawn onto the status bar image only when something changed. Their
		// boxes are the rectangles of sprite frames 0, 2, 3 and 4, and frame 1 holds the weapon
		// icon. The ammo box is left blank for weapon 0.
		if (hudDirty) {
			drawMeter(health, 0, 0x635d5a);
			drawMeter(currentWeapon == 0 ? -1 : ammo[currentWeapon], 2, 0x635d5a);
			drawMeter(score, 3, 0x737173);
			drawMeter(coinsLeft, 4, 0x737173);
			short mx = spriteOffX[1];
			short my = spriteOffY[1];
			byte w = spriteWidth[1];
			byte h = spriteHeight[1];
			statusGraphics.setClip(0, 0, 208, 208);
			statusGraphics.fillRect(mx, my, w, h);
			int icon = 5 + currentWeapon;
			int ix = mx + (w - spriteWidth[icon] >> 1);
			int iy = my + (h - spriteHeight[icon] >> 1);
			drawSprite(statusGraphics, icon, ix, iy);
			hudDirty = false;
		}
		// The status bar image holds both bars: its top 22 rows go at the top of the screen and
		// its bottom 16 rows at the bottom.
		curGraphics.setClip(0, 0, 208, 22);
		curGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(0, 192, 208, 16);
		curGraphics.drawImage(statusBar, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
		if (exitLocked) {
			// The locked exit message sits on a box 10 px wider than the text, centred below the
			// top bar.
			int w = measureText(0, 53) + 10;
			int x = 208 - w >> 1;
			curGraphics.setClip(0, 0, 208, 208);
			curGraphics.setColor(0x635d5a);
			curGraphics.fillRect(x, 24, w, 13);
			drawTextIndex(curGraphics, 0, 53, 104, 24, 1);
		}
	}

	private static void buildStatusBar() {
		// Builds the status bar once at load: the copy is made drawable, and the fixed labels are
		// drawn along its last row.
		statusBar = loadCopiedImage("/stbar.png");
		statusGraphics = statusBar.getGraphics();
		statusGraphics.drawImage(tempImage, 0, 0, 0);
		int baseY = statusBar.getHeight() - 1;
		drawTextIndex(statusGraphics, 0, 44, 350, baseY, 8);
		drawTextIndex(statusGraphics, 0, 44, 3, baseY, 8);
		drawTextIndex(statusGraphics, 0, 17, 205, baseY, 10);
	}

	/**
	 * Fills the box with color and centres value in it; a negative value leaves the box blank.
	 */
	private static final void drawMeter(int value, int box, int color) {
		short mx = spriteOffX[box];
		short my = spriteOffY[box];
		byte w = spriteWidth[box];
		byte h = spriteHeight[box];
		statusGraphics.setColor(color);
		statusGraphics.setClip(0, 0, 208, 208);
		statusGraphics.fillRect(mx, my, w, h);
		if (value < 0)
			return;
		drawNumber(statusGraphics, 0, value, mx + (w >> 1), my + (h >> 1), 1 | 4);
	}

	private static void handleGameKey(int which, int key) {
		lookDown = false;
		// digit keys feed the cheat code matcher
		if ((which >> 4) == 3) {
			cheatInput = (cheatInput << 4) + (which & 0xf);
			for (int i = 0; i < 4; i++) {
				if ((cheatInput & cheatMasks[i]) == cheatCodes[i]) {
					switch (i) {
						case 0: godMode = !godMode; break;
						case 1: for (int j = 0; j < 5; j++) { weaponOwned[j] = true; ammo[j] = weaponLimits[j]; } break;
						case 2: health = 100; break;
						// Each match toggles invincibility, fills every weapon, restores health or
						// skips a level, and marks the game as cheated, which keeps it off the
						// high score table.
						case 3: if (level < 14) advanceLevel(true); break;
					}
					cheated = true;
					hudDirty = true;
				}
			}
		} else
			cheatInput = -1;
		switch (key) {
			// Jump-style keys are stored in pendingMove, which the next tick uses and then clears.
			case UP: case 15: case 16: case 17:
				pendingMove = key;
				break;
			case DOWN:
				// DOWN asks to crawl when standing and looks down when crawling.
				switch (playerState) {
					case 0: crouchToggle = true; break;
					case 1: lookDown = true; break;
				}
				break;
			case 22:
				// Code 22 (the left soft key) cycles to the next owned weapon with ammo; if none
				// has any, the cycle returns to the current weapon.
				if (actionFrame < 0) {
					int start = currentWeapon;
					do
						currentWeapon = (currentWeapon + 1) % 5;
					while (currentWeapon != start && (!weaponOwned[currentWeapon] || ammo[currentWeapon] == 0));
					hudDirty = true;
				}
				break;
			default:
				if (which == -7)
					nextScreen = 113;
				break;
		}
	}

	/**
	 * The panel always ends at y 188.
	 */
	private static void drawPanel(int title, int leftLabel, int rightLabel, int y, int width) {
		// Repaints the whole panel buffer: a near-black fill, a rounded box from y down to 188, a
		// centred title and soft key labels in the bottom corners. drawBackground later copies it
		// to the screen.
		bufferGraphics.setColor(0x0f0f0f);
		bufferGraphics.setClip(0, 0, 208, 208);
		bufferGraphics.fillRect(0, 0, 208, 208);
		bufferGraphics.setColor(0x444444);
		bufferGraphics.fillRoundRect(3, y, width, 188 - y, 6, 6);
		bufferGraphics.setColor(0xaaaaaa);
		bufferGraphics.drawRoundRect(3, y, width, 188 - y, 6, 6);
		drawTextIndex(bufferGraphics, 0, title, 104, 3, 1);
		drawTextIndex(bufferGraphics, 0, leftLabel, 8, 205, 8);
		drawTextIndex(bufferGraphics, 0, rightLabel, 200, 205, 10);
	}

	// the last five entries hold title, soft key labels, alignment and panel top
	private static void showList(int[] arr) {
		int n = arr.length;
		listCount = n - 5;
		listAlign = arr[n - 2];
		listX = listAlign == 1 ? 104 : 12;
		listItems = arr;
		int h = panelTops[arr[n - 1]];
		// Rows are 15 px apart, centred between the panel top and 188. Example: infoList has 7
		// rows on panel top 20, so the first row is at (20 + 188 - 105) / 2 = 51.
		listTop = h + 188 - 15 * listCount >> 1;
		drawPanel(arr[n - 5], arr[n - 4], arr[n - 3], h, 202);
		if (listItems != null) {
			selection = 0;
			int row = listTop + 1;
			for (int i = 0; i < listCount; i++) {
				drawTextIndex(bufferGraphics, 0, listItems[i], listX, row, listAlign);
				row += 15;
			}
		}
	}

	private static void drawBackground() {
		curGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the cursor with wraparound and returns true only on FIRE; code 22 returns to the menu.
	 */
	private static boolean navigateList(int key) {
		switch (key) {
			case UP:
				if (--selection < 0)
					selection = listCount - 1;
				break;
			case DOWN:
				if (++selection >= listCount)
					selection = 0;
				break;
			case FIRE:
				return true;
			case 22:
				nextScreen = 113;
				break;
		}
		return false;
	}

	private static void drawSelection() {
		curGraphics.setColor(0xdd0000);
		// The cursor bar and its text are drawn each frame over the static panel copied from the
		// buffer.
		int base = listTop + 15 * selection;
		curGraphics.fillRect(8, base, 192, 15);
		drawTextIndex(curGraphics, 0, listItems[selection], listX, base + 1, listAlign);
	}

	private static void drawOptionRow(int row, int value, int base) {
		if (row < 0)
			return;
		// Values are drawn right-aligned at x 196 as text entry base + value: difficulty uses 20
		// to 22, toggles 24 and 25.
		drawTextIndex(curGraphics, 0, value + base, 196, listTop + 15 * row + 1, 2);
	}

	private static void drawToggleRow(int row, boolean on) {
		drawOptionRow(row, on ? 1 : 0, 24);
	}

	private static void buildTextLayout() {
		// Each help picture's leftmost part offset is stored so the picture can be drawn starting
		// at x 8.
		for (int i = 0; i < animDelay[80]; i++) {
			int minX = 0;
			for (int p = seqStart[animFrame(80, i)]; seqFrames[p] >= 0; p++)
				minX = Math.min(minX, seqDx[p]);
			markerIndents[i] = -minX;
		}
		// wrap the help text into lines of at most 187 pixels
		int[] starts = new int[100];
		int width = 0;
		int lastSpace = 0;
		int wordStart = -1;
		short end = tableIndex[29];
		// Text entry 28 is split into lines: -2 ends a line, -5 ends one and places a picture, -1
		// is a space. When a word crosses 187 px, the line breaks after the last space and the
		// width keeps only that word's part.
		for (int i = starts[0] = tableIndex[28]; i < end; i++) {
			byte ch;
			switch (ch = tableData[i]) {
				case -5:
					// line break that also carries a picture
					markerLines[markerCount++] = lineCount + 1;
				case -2:
					// A -5 falls through to here, so a picture line also ends the current line.
					starts[++lineCount] = i + 1;
					wordStart = -1;
					width = 0;
					lastSpace = 0;
					break;
				case -1:
					wordStart = i;
					lastSpace = width += glyphWidth(0, ch);
					break;
				default:
					if ((width += glyphWidth(0, ch)) > 187 && wordStart >= 0) {
						starts[++lineCount] = wordStart + 1;
						wordStart = -1;
						width -= lastSpace;
					}
					break;
			}
		}
		lineStarts = new short[lineCount + 1];
		for (int i = 0; i <= lineCount; i++)
			lineStarts[i] = (short) starts[i];
	}

	/**
	 * Line i is drawn into ring row i % 12 of the buffer, 13 px high from y 26. The last byte of
	 * each line, its break code, is left out.
	 */
	private static void drawHelpRow(int i) {
		int py = 26 + i % 12 * 13;
		bufferGraphics.setColor(0x444444);
		bufferGraphics.setClip(0, 0, 208, 208);
		bufferGraphics.fillRect(6, py, 191, 13);
		if (i < lineCount) {
			drawTextBytes(bufferGraphics, 0, tableData, lineStarts[i], lineStarts[i + 1] - 1, 8, py, 0);
		}
	}

	private static void drawScrollList() {
		// Holding a key scrolls one line per 200 ms.
		waitFrame(listChanged ? 200 : 0);
		listChanged = false;
		// UP or key 16 scrolls up and DOWN scrolls down; scrolling down draws the line entering at
		// the bottom (selection + 12) into the ring row of the line leaving the top.
		if ((keyState & 0x10002) != 0 && selection > 0) {
			selection--;
			drawHelpRow(selection);
			listChanged = true;
		} else if ((keyState & 0x40) != 0 && selection < listCount) {
			drawHelpRow(selection + 12);
			selection++;
			listChanged = true;
		}
		// The 12 ring rows are drawn in two parts split at the seam. Example: selection 3 gives a
		// = 117: rows 3 onward are moved up 39 px and rows 0 to 2 go below them.
		int a = 156 - selection % 12 * 13;
		int b = 26 + a;
		curGraphics.setClip(0, 0, 208, b);
		curGraphics.drawImage(bufferImage, 0, a - 156, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(0, b, 208, 208);
		curGraphics.drawImage(bufferImage, 0, a, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < markerCount; i++)
			drawSequence(curGraphics, curDirectGraphics, animFrame(80, i), 8 + markerIndents[i], 26 + (markerLines[i] - selection) * 13);
		// The panel edges are copied from the buffer again to cover text scrolled over them.
		curGraphics.setClip(0, 0, 208, 26);
		curGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(0, 182, 208, 208);
		curGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(0, 0, 6, 208);
		curGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(199, 0, 208, 208);
		curGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		curGraphics.setClip(0, 0, 208, 208);
		curGraphics.setColor(0x777777);
		curGraphics.fillRect(203, 26, 5, 156);
		curGraphics.setColor(0xffffff);
		// The 26 px thumb moves over a 130 px range, so it reaches the track's bottom (26 + 156)
		// when selection equals listCount.
		curGraphics.fillRect(203, 26 + selection * 130 / listCount, 5, 26);
		if (selection != 0)
			drawSequence(curGraphics, curDirectGraphics, 190, 208, 26);
		if (selection < listCount)
			drawSequence(curGraphics, curDirectGraphics, 191, 208, 182);
	}

	/**
	 * Lays out the character grid from text entry 30 (columns, rows) and entry 31 (the
	 * characters). Example: 8 columns give charStepX 24 and charLeft (208 - 168) / 2 = 20.
	 */
	private static void loadNameEntry() {
		short off;
		charCols = tableData[off = tableIndex[30]];
		charRows = tableData[off + 1];
		charCount = tableLength(31);
		charStepX = 192 / charCols;
		charStepY = 145 / (charRows + 1);
		charLeft = 208 - (charCols - 1) * charStepX >> 1;
		charTop = 216 - (charRows - 1) * charStepY >> 1;
		drawPanel(29, 46, 42, 43, 202);
		bufferGraphics.setClip(0, 0, 208, 208);
		bufferGraphics.setColor(0x444444);
		bufferGraphics.fillRoundRect(3, 20, 203, 20, 6, 6);
		bufferGraphics.setColor(0xaaaaaa);
		bufferGraphics.drawRoundRect(3, 20, 202, 19, 6, 6);
		short base = tableIndex[31];
		for (int i = 0; i < charCount; i++) {
			int row = i / charCols;
			int col = i % charCols;
			int x = charLeft + col * charStepX;
			int y = charTop + row * charStepY + 1;
			drawTextBytes(bufferGraphics, 0, tableData, base + i, base + i + 1, x, y, 1);
		}
		charCursor = 0;
		lastDigit = -1;
	}

	private static void loadHighScores() {
		try {
			DataInputStream stream;
			(stream = openRecord("ss_hof")).read(scoreNameLengths);
			for (int i = 0; i < scoreCount; i++) {
				stream.read(scoreNames[i]);
				scores[i] = stream.readInt();
			}
		} catch (Exception ex) {
			// Without a record, every row gets the default name from text entry 43 and a score of
			// 0.
			for (int i = 0; i < scoreCount; i++) {
				scoreNameLengths[i] = copyTableEntry(43, scoreNames[i]);
				scores[i] = 0;
			}
		}
	}

	private static void drawHighScoreTable() {
		drawPanel(3, 8, 17, 20, 202);
		if (highlightRow >= 0) {
			bufferGraphics.setColor(0xdd0000);
			bufferGraphics.setClip(0, 0, 208, 208);
			bufferGraphics.fillRect(8, scoreTop + highlightRow * 15, 192, 15);
		}
		int row = scoreTop + 1;
		for (int i = 0; i < scoreCount; i++) {
			drawTextBytes(bufferGraphics, 0, scoreNames[i], 0, scoreNameLengths[i], 12, row, 0);
			drawNumber(bufferGraphics, 0, scores[i], 196, row, 2);
			row += 15;
		}
		// The highlight is shown only on the first draw after a new entry.
		highlightRow = -1;
	}

	private static boolean nameTooLong() {
		// Names fit both the 30-byte score arrays and 104 px of width.
		return nameLength > 30 || measureBytes(0, nameBuffer, 0, nameLength) > 104;
	}

	private static void handleTextEntry(int which, int key) {
		if (which >= KEY_NUM0 && which <= KEY_NUM9) {
			// phone style entry: pressing the same digit again cycles its letters
			int d = which - KEY_NUM0;
			int len = tableLength(32 + d);
			long now = System.currentTimeMillis();
			if (d == lastDigit && nameLength > 0 && now < digitDeadline && len > 1) {
				digitCycle = (digitCycle + 1) % len;
				nameBuffer[nameLength - 1] = tableData[tableIndex[32 + d] + digitCycle];
			} else {
				lastDigit = d;
				digitCycle = 0;
				nameBuffer[nameLength++] = tableData[tableIndex[32 + d] + digitCycle];
				if (nameTooLong()) {
					nameLength--;
					lastDigit = -1;
				}
			}
			digitDeadline = now + 1000L;
			return;
		}
		lastDigit = -1;
		// The left soft key deletes the last character.
		if (which == -6) {
			if (nameLength > 0) {
				nameLength--;
			}
			return;
		}
		switch (key) {
			case UP: charCursor = Math.max(charCursor - charCols, 0); break;
			case LEFT: charCursor = Math.max(charCursor - 1, 0); break;
			case RIGHT: charCursor = Math.min(charCursor + 1, charCount - 1); break;
			case DOWN: charCursor = Math.min(charCursor + charCols, charCount - 1); break;
			case FIRE:
				// the last cell of the grid deletes
				if (charCursor == charCount - 1) {
					if (nameLength > 0) {
						nameLength--;
					}
				} else {
					nameBuffer[nameLength++] = tableData[tableIndex[31] + charCursor];
					if (nameTooLong()) {
						nameLength--;
					}
				}
				break;
			case 22:
				// Code 22 (the right soft key) stores the name through job 1004.
				nextScreen = 1004;
				break;
		}
	}

	private static void drawTextEntry() {
		drawBackground();
		int col = charCursor % charCols;
		int row = charCursor / charCols;
		int x = charLeft + col * charStepX;
		int y = charTop + row * charStepY;
		curGraphics.setColor(0xdd0000);
		// The cursor cell is drawn live over the prepared grid, with the name centred above it.
		curGraphics.fillRect(x - (charStepX >> 1), y, charStepX, 15);
		int p = tableIndex[31] + charCursor;
		drawTextBytes(curGraphics, 0, tableData, p, p + 1, x, y + 1, 1);
		drawTextBytes(curGraphics, 0, nameBuffer, 0, nameLength, 104, 23, 1);
	}

	private static final void showFlash(int which) {
		flashArrow = which;
		// The pressed arrow stays highlighted for 300 ms.
		flashUntil = System.currentTimeMillis() + 300L;
	}

	private static void drawMenuBackdrop() {
		if (null == menuImage)
			return;
		curGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Only the selected item's row of the menu strip shows, centred on y 197. Example: row
		// height 20 and selection 2 draw the strip from 187 - 40.
		curGraphics.setClip(20, 197 - menuItemHeight / 2, 376, menuItemHeight);
		curGraphics.drawImage(menuImage, menuImageX, 197 - menuItemHeight / 2 - selection * menuItemHeight, 0);
		long t = System.currentTimeMillis();
		drawSequence(curGraphics, curDirectGraphics, t < flashUntil && flashArrow == LEFT ? 192 : 193, 20, 197);
		drawSequence(curGraphics, curDirectGraphics, t < flashUntil && flashArrow == RIGHT ? 194 : 195, 188, 197);
	}

	/**
	 * Cycles through mainMenu.length - 5 = 7 items and skips skippedItem in either direction.
	 */
	private static boolean handleMenuKey(int key) {
		switch (key) {
			case LEFT:
				showFlash(LEFT);
				do
					if (--selection < 0)
						selection = mainMenu.length - 5 - 1;
				while (selection == skippedItem);
				break;
			case RIGHT:
				showFlash(RIGHT);
				do
					if (++selection >= mainMenu.length - 5)
						selection = 0;
				while (selection == skippedItem);
				break;
			case FIRE:
				return true;
		}
		return false;
	}

	private static void loadMenuTheme() {
		menuImage = loadImage("/t_menu.png");
		// The strip holds seven items of equal height.
		menuItemHeight = menuImage.getHeight() / 7;
		menuImageX = (208 - menuImage.getWidth()) / 2;
	}

	private static void clearMenuImage() {
		menuImage = null;
	}

	/**
	 * Makes and realizes the twelve MIDI players; a slot whose resource fails stays null.
	 */
	private static void loadMusic() {
		for (int i = 0; i < 12; i++) {
			try {
				DataInputStream data = openResource(new StringBuffer().append("/").append(i).append(".mid").toString());
				players[i] = Manager.createPlayer(data, "audio/midi");
				players[i].realize();
			} catch (Exception ex) {
			}
		}
	}

	private static void aliasMusic() {
		// Slots 11 and 10 are made to share the players of 2 and 9.
		players[11] = players[2];
		players[10] = players[9];
	}

	private static void toggleMusicOption() {
		soundOn = !soundOn;
		stopMusic();
	}

	/**
	 * Deallocates every player other than the one to start, so only one sound plays at a time. A
	 * null player throws, and that is caught and skipped.
	 */
	private static final void playMusic(int which) {
		Player player;
		if ((player = players[which]) == null)
			return;
		// a running tune is restarted too
		int keep = player.getState() != Player.STARTED ? which : -1;
		for (int i = 0; i < 12; i++) {
			if (i == keep)
				continue;
			try {
				players[i].deallocate();
			} catch (Exception ex) {
			}
		}
		Thread.yield();
		try {
			player.start();
		} catch (Exception ex) {
		}
	}

	private static void queueSound(int which) {
		long now = System.currentTimeMillis();
		// Sounds marked in soundPriority always take over. Others are dropped within 250 ms of the
		// previous request, and every request, even a dropped one, restarts that window. Only the
		// latest pending sound is played.
		if (which >= 0 && soundOn && (now > soundBlockUntil || soundPriority[which]))
			pendingSound = which;
		soundBlockUntil = now + 250L;
	}

	private static void stopMusic() {
		// Clearing pendingSound first keeps musicLoop from restarting a queued sound after
		// everything is stopped.
		pendingSound = -1;
		for (int i = 0; i < 12; i++) {
			try {
				players[i].deallocate();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Runs on its own thread so starting a player never stalls a frame; it takes each request once
	 * and clears it.
	 */
	private static void musicLoop() {
		while (!stopped) {
			int which = pendingSound;
			if (which >= 0) {
				pendingSound = -1;
				playMusic(which);
			}
			Thread.yield();
		}
	}

	public static GameCanvas instance;
	/**
	 * Set when the canvas is shown or hidden past the loader; paint draws the overlay and
	 * updateGame stops.
	 */
	public static boolean paused;
	/**
	 * Bit numbers for keys 0 to 9, then star and pound, in the same bit space as the MIDP game
	 * actions.
	 */
	private static final byte[] keyCodes = {FIRE, 15, 16, 17, LEFT, FIRE, RIGHT, 22, DOWN, 0, 0, 0};
	public static int loadProgress = 0;
	private static long nextTimeout;
	private static boolean menuReady = false;
	public static Image logoImage;
	public static int loadedAtStart;
	/**
	 * Hands the task code from runTask to the thread that run() starts.
	 */
	private static int pendingTask = 0;
	/**
	 * Ends both worker loops; the repaint loop then destroys the app.
	 */
	public static boolean stopped = false;
	private static final int[] alignShifts = { 31, 1, 0 };
	private static final byte[][] fontOffX = new byte[1][];
	private static final byte[][] fontOffY = new byte[1][];
	private static final byte[][] fontWidth = new byte[1][];
	private static final byte[] fontHeight = new byte[1];
	private static final byte[] fontBaseW = new byte[1];
	private static final byte[] fontTrim = new byte[1];
	public static final Image[] fontImages = new Image[1];
	public static short[] tableIndex;
	public static byte[] tableData;
	public static Image tempImage;
	public static byte[] spriteSheet;
	public static short[] spriteOffX;
	public static short[] spriteOffY;
	public static byte[] spriteWidth;
	public static byte[] spriteHeight;
	private static short[] spriteManipulation;
	public static short[] seqStart;
	public static byte[] seqDx;
	public static byte[] seqDy;
	public static short[] seqFrames;
	public static Image[] spriteSheets;
	private static RecordStore recordStore;
	public static long lastFrameTime;
	public static final Random random = new Random();
	public static int animCount;
	public static int spriteCount;
	public static short[] animFrames;
	public static short[] animBase;
	public static short[] animDelay;
	/**
	 * Current screen: 101 to 109 are the loader, 112 play, 113 the main menu, 114 to 122 other
	 * panels.
	 */
	public static int screenState = 101;
	/**
	 * Requested screen, applied on the next paint; 1000 and above request a job.
	 */
	public static int nextScreen;
	public static int keyState;
	public static boolean menuTunePending = true;
	private static boolean hasSave;
	/**
	 * Job from a nextScreen of 1000 or more: 1001 quit, 1003 load level, 1004 store score, 1005
	 * save options, 1006 end game, 1007 load save.
	 */
	public static int pendingJob;
	/**
	 * Highest unlocked episode per difficulty, raised by loadLevel and saved with the options.
	 */
	public static final byte[] options = new byte[3];
	public static Graphics curGraphics;
	public static DirectGraphics curDirectGraphics;
	/**
	 * Ammo limits per weapon 0 to 4; weapon 0 never uses its one unit.
	 */
	public static final short[] weaponLimits = { 1, 30, 30, 15, 400 };
	/**
	 * Falling velocity in 1/256 px past which updateGame scales horizontal drift down.
	 */
	public static final int maxFallSpeed = 2560;
	/**
	 * Tables per firing weapon 0 to 3: the action frame a shot leaves on (-1 is the tick the
	 * action ends), its offset ahead, its height above the feet, its projectile type, and its
	 * cooldown in ticks.
	 */
	public static final byte[] shotFrame = {1, -1, 0, 0};
	public static final byte[] shotOffset = {21, 15, 16, 17};
	public static final byte[] shotHeight = {23, 18, 22, 32};
	public static final byte[] flameReach = {0, 37, 45, 63, 71};
	public static final byte[] shotType = {1, 1, 2, 3};
	public static final byte[] weaponCooldown = {7, 3, 15, 15};
	/**
	 * First animation for each enemy type (objType - 50); the animations for its states follow in
	 * order.
	 */
	public static final short[] animBaseByType = {1, 23, 23, 30, 37, 42, 48, 73, 54, 54, 73, 61, 66, 67, 68, 69, 70, 71};
	public static int moveSpeed = 5;
	private static int tileCount;
	private static byte[] mapTiles;
	private static int mapCols;
	private static int mapRowStride;
	private static int mapRows;
	private static int mapPxW;
	private static int mapPxH;
	private static int maxPlayerX;
	/**
	 * Per cell: low 5 bits are the free run to the left; bit 5 blocks headroom, bit 6 crawling,
	 * bit 7 walking.
	 */
	private static byte[] tileCollision;
	private static byte[] tileKind;
	private static final byte[] tileStepLo = {0, 0, 4, 0, 0, 16, 0, 4, 4};
	private static final byte[] tileStepHi = {0, 0, 4, 0, 0, 0, 16, 4, 4};
	/**
	 * Height of each tile kind's underside, used when the player's head meets it from below.
	 */
	private static byte[] tileWallStep = {0, 0, 0, 0, 16, 16, 16, 16, 12};
	/**
	 * Surface height per pixel column for each tile kind, built in loadAnimTables.
	 */
	private static final byte[][] tileShape = new byte[9][16];
	private static int objectCount;
	private static byte[] objType;
	private static short[] objX;
	private static short[] objY;
	private static int spriteSlotCount;
	private static short[] objMinX;
	private static short[] objMaxX;
	private static short[] patrolMin;
	private static short[] patrolMax;
	private static short[] objTarget;
	private static boolean[] objFacing;
	private static short[] objHp;
	private static byte[] objState;
	private static byte[] objTimer;
	private static byte[] objCooldown;
	/**
	 * Per enemy an alert countdown; type 14 uses it as its turn point.
	 */
	private static short[] objAux;
	private static int bobOffset;
	private static boolean bobRising;
	/**
	 * Projectile and effect pool with 70 entries; type 0 marks a free entry.
	 */
	private static final byte[] projType = new byte[70];
	private static final short[] projX = new short[70];
	private static final short[] projY = new short[70];
	private static final boolean[] projFlag = new boolean[70];
	private static final short[] projLife = new short[70];
	private static final short[] projStartX = new short[70];
	private static final short[] projStartY = new short[70];
	private static int projCount;
	private static int gridW;
	private static int gridColMax;
	private static int gridH;
	private static int gridRowMax;
	private static short[] gridIndex;
	private static short[] gridObjIds;
	private static int gridCell;
	/**
	 * Range in gridObjIds of the objects in the camera's grid cell, set each tick.
	 */
	private static int cellStart;
	private static int cellEnd;
	private static int playerX;
	private static int playerY;
	/**
	 * Foot height that, once passed, triggers the one-time long fall check.
	 */
	private static int fallThreshold;
	private static int tileCol;
	private static int tileRow;
	private static int tileIndex;
	private static boolean facingLeft;
	/**
	 * 0 standing, 1 crawling, 2 jumping, 3 airborne and falling, 4 long fall.
	 */
	public static int playerState;
	/**
	 * Slot of the platform being ridden, or -1.
	 */
	public static int targetObj = -1;
	private static int jumpTimer;
	private static int velX;
	private static int velY;
	public static boolean crouchToggle;
	public static boolean crouchToggleHeld;
	/**
	 * Ticks since the player last walked; 999 blocks running jumps.
	 */
	public static int idleTicks;
	public static int pendingMove;
	public static int score;
	public static int health;
	private static int actionAnim;
	public static int actionFrame;
	public static short[] ammo = new short[5];
	public static boolean[] weaponOwned = new boolean[5];
	public static int currentWeapon;
	private static int actionWeapon;
	private static int fireCooldown;
	private static int flameStage;
	public static boolean godMode;
	public static boolean cheated;
	public static boolean lookDown;
	public static int coinsLeft;
	public static int continues;
	public static boolean introActive;
	public static int level;
	public static int currentTileSet = -1;
	public static boolean gameInProgress;
	public static int difficulty;
	public static int bossPathCount;
	public static short[] bossLeft;
	public static short[] bossRight;
	public static short[] bossLevelY;
	private static int bossX;
	public static int bossLevel;
	private static final int[] attackRanges = {0, 48, 19};
	private static int bossShotTimer;
	private static int bossShots;
	private static boolean bossGoingUp;
	private static int tick;
	/**
	 * Flat frame table index of animation 82, whose later entries updateGame rewrites each tick.
	 */
	private static int projAnimBase;
	private static int cameraX;
	private static int cameraY;
	private static int cacheTileX;
	private static int cacheTileY;
	private static int maxCameraX;
	private static int maxCameraY;
	/**
	 * Forces refillMapCache on the next frame.
	 */
	public static boolean cacheDirty;
	private static final int[] cacheCols = new int[14];
	private static final int[] cacheRows = new int[12];
	private static int cacheOffsetX;
	private static int cacheOffsetY;
	private static int cacheColSlot;
	private static int cacheRowSlot;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static int viewOffsetY;
	private static short[] tileOffX;
	private static short[] tileOffY;
	private static Image tileSheet;
	private static Image secretImage;
	private static int lastPlayerX;
	private static final byte[] bobTable = {0, 1, 2, 1};
	private static boolean exitLocked;
	private static Image statusBar;
	private static Graphics statusGraphics;
	public static boolean hudDirty;
	private static final int[] cheatCodes = {17968, 161392, 275024, 5473104};
	private static final int[] cheatMasks = {1048575, 16777215, 16777215, 268435455};
	/**
	 * Recent digit keys in 4-bit groups; -1 means no digits since another key.
	 */
	public static int cheatInput = -1;
	private static int listX;
	private static int listAlign;
	public static int[] listItems;
	/**
	 * Menu item hidden from cycling, or -1.
	 */
	public static int skippedItem;
	private static int listTop;
	public static int listCount;
	public static int selection = 0;
	public static boolean listChanged;
	private static Image menuImage;
	private static int menuItemHeight;
	public static int savedSelection;
	public static int difficultySetting = 1;
	private static final int[] panelTops = {5, 20, 30};
	/**
	 * Seven menu item texts, then the title, soft key labels, alignment and panel top index used
	 * by list screens.
	 */
	public static final int[] mainMenu = {1, 2, 3, 4, 5, 6, 7, 8, 16, 8, 1, 2};
	/**
	 * Target screen per menu item; item 1 and item 0 with no game running are handled in
	 * handleKey.
	 */
	public static final int[] menuTargets = {112, 0, 116, 115, 118, 114, 1001};
	public static final int[] infoList = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
	public static final int[] twoLevelList = {48, 49, 47, 16, 17, 1, 1};
	public static final int[] threeLevelList = {48, 49, 50, 47, 16, 17, 1, 1};
	public static final int[] continueList = {55, 56, 57, 58, 1, 1};
	public static final int[] completeList = {52, 8, 8, 51, 1, 1};
	private static short[] lineStarts;
	public static int lineCount;
	private static int markerCount;
	private static final int[] markerLines = new int[10];
	private static final int[] markerIndents = new int[10];
	private static int charCols;
	private static int charRows;
	private static int charCount;
	private static int charStepX;
	private static int charStepY;
	private static int charLeft;
	private static int charTop;
	public static final byte[] nameBuffer = new byte[104];
	public static byte nameLength;
	private static int charCursor;
	private static int lastDigit;
	private static int digitCycle;
	private static long digitDeadline;
	public static final int scoreCount = 10;
	public static final int lastScore = scoreCount - 1;
	/**
	 * Top of the score rows: (208 - 150) / 2 = 29.
	 */
	private static final int scoreTop = 208 - scoreCount * 15 >> 1;
	public static int highlightRow = -1;
	public static final byte[][] scoreNames = new byte[scoreCount][30];
	public static final byte[] scoreNameLengths = new byte[scoreCount];
	public static final int[] scores = new int[scoreCount];
	private static int menuImageX;
	private static int flashArrow;
	private static long flashUntil;
	public static final int[] optionsList = {19, 23, 4, 16, 17, 0, 1};
	public static boolean soundOn = true;
	public static boolean secondaryOption = true;
	/**
	 * Sounds that play even inside queueSound's 250 ms block.
	 */
	private static final boolean[] soundPriority = {true, false, false, false, false, true, false, true, true, false, false, false};
	private static final Player[] players = new Player[12];
	private static int pendingSound = -1;
	private static long soundBlockUntil;
}
