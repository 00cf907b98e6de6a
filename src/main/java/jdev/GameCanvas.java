/*
 * Drives a whole game on one full-screen canvas: the constructor reads a packed resource file into
 * memory and starts a thread whose run() plays the splash sequence and then loops at about 50 ms a
 * frame, switching on screenState. Later loaders (loadFrames, loadLevel, loadDialog, loadRawBytes)
 * each reopen the in-memory bytes and skip to an offset from sectionOffsets. Images are
 * reference-counted and decoded from a second resource stream only when a loader asks for it.
 * keyPressed and keyReleased fill shared key fields that pollKey turns into one code per tick. The
 * modal loops runMenu, runSelection and runTextPanel block the game thread, move the shared cursor
 * and repaint through refresh(), which paint() reads back. gameState is created only at the end of
 * the splash, so code that uses it must not run earlier.
 */
package jdev;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Indices into the frame-set section (sectionOffsets[4]) that loadFrames reads.
	 */
	static final byte FRAMES_HELP = 3;
	static final byte FRAMES_TITLE = 1;
	static final byte FRAMES_UI = 2;
	static final byte FRAMES_SPLASH = 0;
	static final byte FRAMES_LOSE = 5;
	/**
	 * Index into strings of the intro text, which run() wraps into introLines and then clears.
	 */
	static final byte STRING_INTRO = 3;
	static final byte FRAMES_MESSAGE = 4;
	static final byte FRAMES_QUIT = 6;
	static final byte ALIGN_CENTER = 1;
	static final byte ALIGN_START = 0;
	static final byte FRAMES_LOGO = 7;
	static final byte ALIGN_END = 2;
	/**
	 * Key codes compared against pollKey results, next to the raw soft-key codes -5, -6 and -7.
	 */
	static final int KEY_CLEAR = -8;
	static final int KEY_MENU = -9;
	/**
	 * Bit flags with two uses: as advanceCursor options (2 enables keys -1/-2, 1 enables keys
	 * -3/-4, 4 wraps around the ends) and as optionMask button bits in runTextPanel (1 lets -6/-5
	 * return 1, 2 lets -8/-7 return 2, 4 makes either return 4).
	 */
	static final byte DIR_UP = 2;
	static final byte DIR_DOWN = 4;
	static final byte DIR_LEFT = 1;
	static final byte DIR_RIGHT = 8;
	/**
	 * Starts at 128, then is replaced by the resource header value and finally by the real canvas
	 * height.
	 */
	static short screenHeight = 128;
	protected Image images[];
	protected Font font;
	/**
	 * Composite frames: a frame entry with bit 31 set selects a row here, and each int in the row
	 * is one packed part.
	 */
	protected int tileTable[][];
	protected int frameIndex[];
	protected byte lineHeight;
	/**
	 * Each sprite vector holds two elements once loaded: the short[] image ids at 0 and the int[]
	 * frame list at 1.
	 */
	protected Vector uiSprites = new Vector();
	protected Vector textSprites = new Vector();
	protected String strings[];
	protected int spriteFlags[];
	protected int spriteTable[][][];
	/**
	 * Non-null only while a text panel is open; paint draws the panel overlay whenever it is set.
	 */
	protected String dialogLines[];
	boolean introShown;
	/**
	 * Screen states. SCREEN_INIT is the only value below SCREEN_TITLE, so updateImageRefs shows
	 * its progress bar on every state except the splash.
	 */
	private final byte SCREEN_MESSAGE = 102;
	private final byte SCREEN_INIT = 0;
	private final byte SCREEN_TITLE = 1;
	private final byte SCREEN_MAIN_MENU = 100;
	private final byte SCREEN_GAME = 101;
	private final byte SCREEN_CHOOSE_SIDE = 103;
	private final byte SCREEN_LOSE = 104;
	private final byte SCREEN_QUIT = 105;
	private final byte SCREEN_HELP = 3;
	private final byte SCREEN_INTRO = 2;
	/**
	 * Two ints per tile. The first packs the image index (bits 24-31), x offset + 2048 (bits
	 * 12-23) and y offset + 2048 (bits 0-11) inside the atlas image. The second packs the
	 * transform (bits 24-31), width (bits 12-23) and height (bits 0-11).
	 */
	private int frameData[];
	private HuarongGame gameState;
	/**
	 * Shared by the menu, the text panel scroll, and the intro and help scrolls; paint reads it to
	 * choose what to highlight or offset.
	 */
	private int cursor;
	/**
	 * Number of scroll positions; paint draws the up arrow when cursor > 0 and the down arrow when
	 * cursor + 1 < pageCount.
	 */
	private int pageCount;
	/**
	 * Animation tick for paint, and also the countdown for the splash, message, lose and quit
	 * sequences, which keyPressed shortens.
	 */
	private int frameCounter;
	private byte keyCooldown;
	private byte keyRepeat;
	private byte itemCount;
	private String menuItems[];
	private boolean cancellable;
	/**
	 * 0 means no bar; 10 to 100 draws a progress bar with that percentage filled; -1 is set once
	 * loading ends.
	 */
	private byte loadProgress;
	/**
	 * Every count starts at 1, so the first activating load decodes every image; an image is
	 * dropped only after releases bring its count to zero or below.
	 */
	private byte imageRefCount[];
	static short screenWidth = 128;
	private String resourcePath = "/res.png";
	private String imagePath = "/resimg.png";
	private Thread loopThread;
	/**
	 * Low three bits are the DIR_* button flags of the open panel; bit 8 asks runTextPanel to
	 * redraw fully when it closes.
	 */
	private byte optionMask;
	private byte selectedIndex;
	private short panelWidth;
	private short panelHeight;
	private short panelY;
	private int heldKey;
	/**
	 * Set to -1 by keyReleased; pollKey clears all key state on the tick after it sees the latch.
	 */
	private int keyLatch;
	private boolean showProgress;
	private boolean paused;
	private boolean exiting = false;
	/**
	 * Full-screen animation used by the splash, title, message, lose, quit and choose-side
	 * screens.
	 */
	private Vector sprites = new Vector();
	private int panelPortrait[];
	private String extraLines[];
	private String introLines[];
	/**
	 * Pairs of (received code, replacement code), read from the optional header block.
	 */
	private byte keyRemap[];
	/**
	 * One offset table per section. Sections 1, 2, 4 and 5 hold byte offsets into resourceData for
	 * dialogs, raw byte blocks, frame sets and levels. Section 3 holds image start offsets in the
	 * imagePath stream.
	 */
	private int sectionOffsets[][];
	/**
	 * Holds the whole resource file; its first four bytes stay zero because the header int was
	 * read from the stream, but offsets still count them.
	 */
	private byte resourceData[];
	private int menuY;
	private int menuX;
	private byte transitionStep;
	/**
	 * -1 means no transition; 0 to 3 picks the stripe layout drawn at the end of paint.
	 */
	private byte transitionDir;
	private byte screenState;
	static byte soundFlags;

	public GameCanvas() {
		showProgress = true;
		keyRemap = null;
		heldKey = 0;
		keyRepeat = 0;
		keyCooldown = 0;
		keyLatch = 0;
		frameCounter = 10;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		lineHeight = (byte) (font.getHeight() + 2);
		cancellable = true;
		menuItems = null;
		dialogLines = null;
		extraLines = null;
		panelPortrait = null;
		transitionDir = -1;
		introShown = false;
		// Any exception before the thread starts ends construction silently, leaving no loop
		// thread.
		try {
			InputStream resInput = getClass().getResourceAsStream(resourcePath);
			DataInputStream resData = new DataInputStream(resInput);
			// Header int: top 8 bits give the section count, bit 23 flags the extra block, and the
			// low 23 bits give the file length. For example 0x06800400 gives 6 sections, an extra
			// block, and 1024 bytes.
			int tableInfo = resData.readInt();
			boolean hasExtra = ((tableInfo >> 23) & 1) != 0;
			sectionOffsets = new int[tableInfo >> 24][];
			resourceData = new byte[tableInfo & 0x7fffff];
			// Reading into offset 4 keeps array positions equal to file positions, so the skip(4)
			// below lines the new stream up with the stored offsets.
			resData.readFully(resourceData, 4, resourceData.length - 4);
			resData.close();
			resData = new DataInputStream(new ByteArrayInputStream(resourceData));
			resData.skip(4);
			for (int i = 0; i < sectionOffsets.length; i++)
				sectionOffsets[i] = (int[]) readArray(resData, 0, 1);
			// One image slot per entry in the image offset section.
			images = new Image[sectionOffsets[3].length];
			imageRefCount = new byte[images.length];
			for (int i = 0; i < imageRefCount.length; i++)
				imageRefCount[i] = 1;
			resData.readUTF();
			strings = (String[]) readArray(resData, 0, 0);
			frameIndex = (int[]) readArray(resData, 0, 1);
			// The count read here is a tile count; doubling it gives the int count, since each
			// tile takes two ints.
			frameData = new int[resData.readShort() << 1];
			frameData = (int[]) readArray(resData, frameData.length, 1);
			int tiles = resData.readShort();
			tileTable = new int[tiles][];
			for (int j = 0; j < tiles; j++)
				tileTable[j] = (int[]) readArray(resData, 0, 1);
			byte spriteSets = resData.readByte();
			spriteFlags = new int[spriteSets];
			spriteTable = new int[spriteSets][][];
			for (int j = 0; j < spriteSets; j++) {
				spriteFlags[j] = resData.readInt();
				int spriteCount = resData.readByte();
				spriteTable[j] = new int[spriteCount][];
				for (int k = 0; k < spriteCount; k++)
					spriteTable[j][k] = (int[]) readArray(resData, 0, 1);
			}
			// Optional block: sound flags, a design screen size (overwritten just below) and a key
			// remap table of keys pairs.
			if (hasExtra) {
				soundFlags = resData.readByte();
				screenWidth = resData.readShort();
				screenHeight = resData.readShort();
				byte keys = resData.readByte();
				if (keys > 0)
					keyRemap = (byte[]) readArray(resData, keys << 1, 3);
			}
			resData.close();
			screenWidth = (short) getWidth();
			screenHeight = (short) getHeight();
			// Loads and decodes the splash frames before the thread starts, so the first paint has
			// something to show.
			loadFrames(FRAMES_SPLASH, sprites, true);
			loopThread = new Thread(this);
			loopThread.start();
		} catch (Exception ex) {
		}
	}

	private void handleCommand(int cmd) {
		switch (cmd) {
		case -7:
			gameState.playingAsCao = true;
			refresh();
			clearVector(sprites);
			if (gameState.startLevel(0, true)) {
				screenState = SCREEN_GAME;
			} else
				showMessage(getLine(strings[4], 3), null);
			break;
		case -6:
		case -5:
			gameState.playingAsCao = false;
			refresh();
			clearVector(sprites);
			if (gameState.startLevel(0, true)) {
				screenState = SCREEN_GAME;
			} else
				showMessage(getLine(strings[4], 3), null);
			break;
		}
	}

	/**
	 * Opens a panel with no buttons that closes itself after 20 ticks of about 50 ms, or on a soft
	 * key, which returns 4 when no button bits are set.
	 */
	void showMessage(String msg, int imgs[]) {
		runTextPanel(msg, 0, 20, null, imgs);
	}

	/**
	 * enabledBits 11 is 8 | DIR_UP | DIR_LEFT, so -6/-5 returns 1 (true), -8/-7 returns 2 (false),
	 * and the panel triggers a full redraw when it closes.
	 */
	boolean askConfirm(String msg) {
		return runTextPanel(msg, 11, 0, null, null) == 1;
	}

	protected void resetInput() {
		keyLatch = 0;
		heldKey = 0;
		keyRepeat = 0;
		keyCooldown = 0;
	}

	/**
	 * The choice is the index chosen in a menu, so -1 (a cancel) does nothing. Item 0 saves when in
	 * game, and otherwise loads the save and resumes it.
	 */
	private void handleMenuChoice(int choice) {
		switch (choice) {
		case 0:
			// Item 0 saves in game; on the main menu it loads, and if the saved level cannot start
			// it falls back to the title frames.
			if (screenState == SCREEN_GAME) {
				gameState.saveGameQuietly(choice);
			} else {
				refresh();
				clearVector(sprites);
				if (gameState.loadGame()) {
					if (gameState.startLevel(gameState.levelIndex, false)) {
						screenState = SCREEN_GAME;
					} else
						loadFrames(FRAMES_TITLE, sprites, true);
				} else {
					// With no save, the message screen runs next and then leads to the side
					// choice, as for a new game.
					showMessage(getLine(strings[4], 2), null);
					frameCounter = 0;
					screenState = SCREEN_MESSAGE;
					refresh();
				}
			}
			break;
		case 1:
			// Item 1 restarts the current level in game; on the main menu it starts a new game
			// through the message screen.
			if (screenState == SCREEN_GAME)
				gameState.startLevel(gameState.levelIndex, true);
			else {
				frameCounter = 0;
				screenState = SCREEN_MESSAGE;
				refresh();
			}
			break;
		case 2: {
			byte prevScreen = screenState;
			screenState = SCREEN_INTRO;
			// Scroll range is the intro line count plus 5 minus the rows that fit. For example 30
			// lines, height 128 and lineHeight 14 give 30 + 5 - 9 = 26 positions.
			int rows = introLines.length + 5 - screenHeight / lineHeight;
			if (rows < 0)
				rows = 0;
			runSelection(rows, prevScreen);
			break;
		}
		case 3: {
			byte prevScreen = screenState;
			screenState = SCREEN_HELP;
			loadFrames(FRAMES_HELP, textSprites, true);
			short bounds[] = new short[4];
			getVectorBounds(0, 0, textSprites, 0, bounds);
			// Help scroll range counts rows for the header sprite height and the help lines, minus
			// the visible rows less one, plus one extra when it is positive.
			int rows = (4 + bounds[3] - bounds[1]) / lineHeight;
			String helpStr = strings[2];
			rows += splitLines(helpStr).length;
			rows -= screenHeight / lineHeight - 1;
			if (rows < 0)
				rows = 0;
			else
				rows++;
			runSelection(rows, prevScreen);
			clearVector(textSprites);
			break;
		}
		case 4:
			// Item 4 leaves the game for the main menu only when continueGame(true) agrees; from
			// the main menu it asks for confirmation before quitting.
			if (screenState == SCREEN_GAME) {
				if (gameState.continueGame(true)) {
					loadFrames(FRAMES_TITLE, sprites, true);
					screenState = SCREEN_MAIN_MENU;
				}
			} else if (askConfirm("是否要退出游戏?")) {
				screenState = SCREEN_QUIT;
				refresh();
			}
			break;
		}
	}

	/**
	 * The shadow goes down first, one pixel down and right, so the text color ends up on top.
	 */
	static void drawShadowText(String text, int x, int y, Graphics g, int textColor, int shadowColor) {
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Corners are uiSprites animation 0 parts 0 to 3. Edge pieces repeat every 10 px across (part
	 * 4) and every 8 px down (part 5), and the bottom and right edges sit 4 px outside the box.
	 */
	protected void drawFrame(Graphics g, int x, int y, int w, int h, int bgColor) {
		g.setColor(bgColor);
		g.fillRect(x, y, w, h);
		drawVectorSprite(g, uiSprites, x, y, 0, 0);
		drawVectorSprite(g, uiSprites, x + w, y, 0, 1);
		drawVectorSprite(g, uiSprites, x + w, y + h, 0, 2);
		drawVectorSprite(g, uiSprites, x, y + h, 0, 3);
		for (int i = 10; i < w - 10; i += 10) {
			drawVectorSprite(g, uiSprites, i + x, y, 0, 4);
			drawVectorSprite(g, uiSprites, i + x, y + h + 4, 0, 4);
		}
		for (int i = 8; i < h - 8; i += 8) {
			drawVectorSprite(g, uiSprites, x, y + i, 0, 5);
			drawVectorSprite(g, uiSprites, w + x + 4, y + i, 0, 5);
		}
	}

	/**
	 * frameIdx wraps by the frame count. Each part packs a tile index in bits 20-30 and x and y
	 * offsets biased by 512 in bits 10-19 and 0-9. For example (3 << 20) | (522 << 10) | 500 draws
	 * tile 3 at x + 10, y - 12. A partIdx of 0 or more draws that part only.
	 */
	void drawSpriteFrame(Graphics g, int frame[], int x, int y, int frameIdx, int partIdx, short clipBounds[]) {
		frameIdx %= frame.length;
		int parts[] = new int[] { frame[frameIdx] };
		if (((parts[0] >> 31) & 1) != 0)
			parts = tileTable[parts[0] & Integer.MAX_VALUE];
		for (int j = 0; j < parts.length; j++) {
			if (partIdx >= 0 && j != partIdx)
				continue;
			drawTile(g, (parts[j] >> 20) & 2047, x + ((parts[j] >> 10) & 1023) - 512, y + (parts[j] & 1023) - 512,
					clipBounds, 0);
		}
	}

	/**
	 * Draws the atlas sub-rectangle of a tile centered on (x, y). The image is placed so that,
	 * after the DirectGraphics rotation or flip of the whole atlas image, the wanted sub-rectangle
	 * lands at (dx, dy), and the clip cuts away the rest. subFrame shifts the source x offset,
	 * which drawNumber uses to select glyphs.
	 */
	void drawTile(Graphics g, int tileIdx, int x, int y, short clipBounds[], int subFrame) {
		int idx = tileIdx << 1;
		Image tile = images[(frameData[idx] >> 24) & 255];
		int ox = ((frameData[idx] >> 12) & 4095) - 2048 + subFrame;
		int oy = (frameData[idx] & 4095) - 2048;
		int transform = ((frameData[idx + 1] >> 24) & 255);
		int w = ((frameData[idx + 1] >> 12) & 4095);
		int h = (frameData[idx + 1] & 4095);
		if (tile == null)
			return;
		// Transforms 1 and 3 rotate by 90 and 270 degrees, so the drawn width and height swap.
		if (transform == 1 || transform == 3) {
			int t = w;
			w = h;
			h = t;
		}
		// Drawing origin stays unclipped; only the clip rectangle is narrowed
		int dx = x - (w >> 1);
		int dy = y - (h >> 1);
		int lx = dx;
		int ty = dy;
		int rx = w + lx;
		int by = h + ty;
		if (clipBounds != null) {
			if (lx < clipBounds[0])
				lx = clipBounds[0];
			if (ty < clipBounds[1])
				ty = clipBounds[1];
			if (rx > clipBounds[2])
				rx = clipBounds[2];
			if (by > clipBounds[3])
				by = clipBounds[3];
		}
		// Skips drawing when the clipped box is empty or lies fully off screen.
		if (rx <= lx || by <= ty || lx >= screenWidth || ty >= screenHeight || rx <= 0 || by <= 0)
			return;
		g.setClip(lx, ty, rx - lx, by - ty);
		DirectGraphics direct = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
		switch (transform) {
		case 0:
			g.drawImage(tile, dx - ox, dy - oy, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			direct.drawImage(tile, dx - oy, dy - (tile.getWidth() - ox - h), Graphics.TOP | Graphics.LEFT,
					90);
			break;
		case 2:
			direct.drawImage(tile, dx - (tile.getWidth() - ox - w), dy - (tile.getHeight() - oy - h),
					Graphics.TOP | Graphics.LEFT, 180);
			break;
		case 3:
			direct.drawImage(tile, dx - (tile.getHeight() - oy - w), dy - ox, Graphics.TOP | Graphics.LEFT,
					270);
			break;
		case 4:
			direct.drawImage(tile, dx - (tile.getWidth() - ox - w), dy - oy, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 5:
			direct.drawImage(tile, dx - ox, dy - (tile.getHeight() - oy - h),
					Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
		}
		// Restores the full-screen clip that other drawing code expects.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * opts bit 1 draws a raised box (lighter top and left, darker bottom and right) and bit 2 adds
	 * a dark outline. Without bit 1 it draws a sunken box with a fixed dark fill and reversed
	 * shading.
	 */
	void drawBox(int x, int y, int w, int h, Graphics g, int opts, int fillColor) {
		if ((opts & 1) != 0) {
			if ((opts & 2) != 0) {
				setTintedColor(g, fillColor, -120);
				g.drawRect(x - 1, y - 1, w + 1, h + 1);
			}
			g.setColor(fillColor);
			g.fillRect(x, y, w, h);
			setTintedColor(g, fillColor, 40);
			g.fillRect(x, y + 1, 1, h - 2);
			g.fillRect(x + 1, y, w - 2, 1);
			setTintedColor(g, fillColor, -60);
			g.fillRect(x + 1, y + h - 1, w - 2, 1);
			g.fillRect(x + w - 1, y + 1, 1, h - 2);
		} else {
			g.setColor(0x2f2f);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			setTintedColor(g, fillColor, -60);
			g.fillRect(x, y + 1, 1, h - 2);
			g.fillRect(x + 1, y, w - 2, 1);
			setTintedColor(g, fillColor, 40);
			g.fillRect(x + 1, y + h - 1, w - 2, 1);
			g.fillRect(x + w - 1, y + 1, 1, h - 2);
		}
	}

	/**
	 * Draws a raised, outlined button whose bottom edge is at baseline; with rightAlign, x is its
	 * right edge. Width is the text width + 8 and height is lineHeight + 4.
	 */
	void drawLabel(int x, int baseline, Graphics g, String text, boolean rightAlign, int color) {
		int w = font.stringWidth(text) + 8;
		int h = lineHeight + 4;
		if (rightAlign)
			x -= w;
		int y = baseline - h;
		drawBox(x, y, w, h, g, 3, color);
		drawShadowText(text, x + 4, y + 3, g, 0x3F3F3F, 0xFFFFFF);
	}

	/**
	 * A visibleCount of 0 or less shows all items, and a negative x or y centers the menu on that
	 * axis.
	 */
	protected void drawMenu(Graphics g, String items[], int x, int y, int visibleCount, int frame) {
		int[] widths = new int[items.length];
		int maxW = measureLines(items, widths) + 16;
		if (visibleCount <= 0)
			visibleCount = items.length;
		int h = lineHeight * visibleCount;
		if (x < 0)
			x = (screenWidth - maxW) >> 1;
		if (y < 0)
			y = (screenHeight - h) >> 1;
		drawFrame(g, x, y, maxW, h, 0xEBFFB4);
		// The first shown row keeps the cursor on the last visible row. For example cursor 4 with
		// 1 visible row shows only item 4.
		int row = cursor - visibleCount + 1;
		if (row < 0)
			row = 0;
		int rowY = y + 1;
		int centerX = x + (maxW >> 1);
		for (int i = 0; i < visibleCount; i++, row++, rowY += lineHeight) {
			int j = row % items.length;
			drawShadowText(items[j], centerX - (widths[j] >> 1), rowY, g, j == cursor ? 0xC40000 : 0x103F3F,
					0xCFCFCF);
			if (i > 0) {
				g.setColor(0xD1E599);
				g.drawLine(x, rowY - 1, x + maxW - 1, rowY - 1);
			}
			if (j == cursor) {
				// The markers move 1 to 3 pixels every two frames.
				int pulse = frame / 2 % 3 + 1 + (widths[j] >> 1);
				drawVectorSprite(g, uiSprites, centerX - pulse, rowY + (lineHeight >> 1), 2, 0);
				drawVectorSprite(g, uiSprites, centerX + pulse, rowY + (lineHeight >> 1), 2, 1);
			}
		}
	}

	/**
	 * Draws up to the lines that fit, starting at startIdx, to the right of an optional icon. The
	 * icon is offset by its own bounds so its top-left corner sits at (x, y).
	 */
	void drawTextPanel(Graphics g, int x, int y, int w, int h, String lines[], int startIdx,
			int iconFrame[]) {
		drawFrame(g, x, y, w, h, 0xEBFFB4);
		int textOffset = 0;
		if (iconFrame != null) {
			short icoBounds[] = new short[] { 0, 0, 0, 0 };
			unionBounds(0, 0, iconFrame[0], icoBounds, -1);
			drawSpriteFrame(g, iconFrame, x - icoBounds[0], y - icoBounds[1], frameCounter, -1, null);
			textOffset += icoBounds[2] - icoBounds[0];
		}
		g.setClip(x, y, w, h);
		int textY = y + 1;
		int maxLines = h / lineHeight;
		// One text row is given up to the button labels whenever a dialog has button bits set.
		if (dialogLines != null && (optionMask & 7) != 0)
			maxLines--;
		for (int i = 0; i < maxLines; i++, textY += lineHeight) {
			int idx = i + startIdx;
			if (idx >= lines.length)
				break;
			if (i > 0) {
				g.setColor(0xD1E599);
				g.drawLine(x + textOffset, textY - 1, x + w - 1, textY - 1);
			}
			// A line starting with '#' is drawn without the '#' in a heading color, with one extra
			// pixel above and below.
			if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
				textY++;
				drawShadowText(lines[idx].substring(1), x + textOffset + 1, textY, g, 0x007F, 0xCFCFCF);
				textY++;
			} else
				drawShadowText(lines[idx], textOffset + x + 1, textY, g, 0x5F00, 0xCFCFCF);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (cursor > 0)
			drawVectorSprite(g, uiSprites, (screenWidth >> 1) + 1, screenHeight - 1, 1, 0);
		if (cursor + 1 < pageCount)
			drawVectorSprite(g, uiSprites, (screenWidth >> 1) - 1, screenHeight - 1, 1, 3);
	}

	/**
	 * Without a menu it draws the two soft-key icons (parts 0 and 3); with a menu it draws the
	 * accept icon, the cancel icon only when cancellable, and the menu itself.
	 */
	private void drawBottomBar(Graphics g) {
		if (menuItems == null) {
			drawVectorSprite(g, uiSprites, 1, screenHeight - 1, 1, 0);
			drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 3);
		} else {
			drawVectorSprite(g, uiSprites, 1, screenHeight - 1, 1, 1);
			if (cancellable)
				drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
			drawMenu(g, menuItems, menuX, menuY, itemCount, frameCounter);
		}
	}

	/**
	 * Draws digits, '-', '/' and '+' from the fourth part of the uiSprites frame list. Each glyph
	 * is chosen by shifting the source x by 5 px per glyph, and the pen moves 6 px per character.
	 * Other characters draw nothing but still take 6 px. Right alignment moves x left by 6 px per
	 * character.
	 */
	protected void drawNumber(Graphics g, int x, int y, String text, boolean rightAlign, short clip[]) {
		if (rightAlign)
			x -= text.length() * 6;
		int glyphSet[] = (int[]) uiSprites.elementAt(1);
		if (glyphSet.length < 4)
			return;
		int tileIdx = (glyphSet[3] >> 20) & 2047;
		int ox = ((glyphSet[3] >> 10) & 1023) - 512;
		int oy = (glyphSet[3] & 1023) - 512;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			int sprite = ch - '0';
			switch (ch) {
			case '-':
				sprite = 10;
				break;
			case '/':
				sprite = 11;
				break;
			case '+':
				sprite = 12;
				break;
			}
			if (sprite >= 0 && sprite <= 12) {
				int offset = sprite * 5;
				int idx = sprite << 1;
				int saved = frameData[idx];
				drawTile(g, tileIdx, ox + x, oy + y, clip, offset);
				frameData[idx] = saved;
			}
			x += 6;
		}
	}

	/**
	 * Needs both the image ids and the frame list in the vector; animIndex wraps inside
	 * drawSpriteFrame.
	 */
	void drawVectorSprite(Graphics g, Vector vector, int x, int y, int animIndex, int partIndex) {
		if (vector.size() < 2)
			return;
		int frame[] = (int[]) vector.elementAt(1);
		drawSpriteFrame(g, frame, x, y, animIndex, partIndex, null);
	}

	/**
	 * Replaces %N (one digit) with args[N] and drops it when N is out of range or the argument is
	 * null; % followed by any other character yields that character. For example "Wait %0s" with
	 * {"7"} gives "Wait 7s", and "%%" gives "%".
	 */
	String formatString(String src, String args[]) {
		String result = "";
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c != '%') {
				result += c;
				continue;
			}
			c = src.charAt(++i);
			if (c >= '0' && c <= '9') {
				int idx = c - '0';
				if (idx < args.length && args[idx] != null)
					result += args[idx];
			} else
				result += c;
		}
		return result;
	}

	/**
	 * Clears the level data that loadLevel fills and releases the map image counts (op 0
	 * decrements without reloading).
	 */
	void releaseState(HuarongGame g) {
		g.sprites.removeAllElements();
		g.zhaoPieces.removeAllElements();
		g.caoPieces.removeAllElements();
		updateImageRefs(g.mapImages, 0);
		g.mapImages = null;
		g.title = null;
		g.layout = null;
		g.bitMasks = null;
		g.tileIds = null;
		g.stringTable = null;
		g.extraCells = null;
		g.cellBits = null;
	}

	/**
	 * Element 0 of a loaded vector is its image id list, whose counts are released before the
	 * vector is emptied.
	 */
	void clearVector(Vector vector) {
		if (vector.size() > 0)
			updateImageRefs((short[]) vector.elementAt(0), 0);
		vector.removeAllElements();
	}

	/**
	 * Decodes parts as drawSpriteFrame does. The first matching part overwrites bounds and later
	 * ones only widen it, giving [left, top, right, bottom]. bounds is left untouched when nothing
	 * matches or the composite list is empty.
	 */
	void unionBounds(int baseX, int baseY, int partsIdx, short bounds[], int partIndex) {
		short box[] = new short[] { 0, 0, 0, 0 };
		int parts[] = new int[] { partsIdx };
		boolean setBounds = false;
		if (((partsIdx >> 31) & 1) != 0)
			parts = tileTable[partsIdx & Integer.MAX_VALUE];
		if (parts.length <= 0)
			return;
		for (int i = 0; i < parts.length; i++) {
			if (partIndex < 0 || i == partIndex) {
				int sprite = (parts[i] >> 20) & 2047;
				int ox = ((parts[i] >> 10) & 1023) - 512;
				int oy = (parts[i] & 1023) - 512;
				if (!setBounds) {
					computeSpriteBounds(baseX + ox, baseY + oy, sprite, bounds);
					setBounds = true;
					continue;
				}
				computeSpriteBounds(baseX + ox, baseY + oy, sprite, box);
				if (bounds[0] > box[0])
					bounds[0] = box[0];
				if (bounds[1] > box[1])
					bounds[1] = box[1];
				if (bounds[2] < box[2])
					bounds[2] = box[2];
				if (bounds[3] < box[3])
					bounds[3] = box[3];
			}
		}
	}

	/**
	 * Box of width w and height h centered on (x, y), using the size stored in frameData.
	 */
	void computeSpriteBounds(int x, int y, int tileIdx, short out[]) {
		int idx = tileIdx << 1;
		int w = (frameData[idx + 1] >> 12) & 4095;
		int h = (frameData[idx + 1] & 4095);
		out[0] = (short) (x - (w >> 1));
		out[1] = (short) (y - (h >> 1));
		out[2] = (short) (out[0] + w);
		out[3] = (short) (out[1] + h);
	}

	void getVectorBounds(int x, int y, Vector vector, int animIndex, short bounds[]) {
		if (vector.size() < 2)
			return;
		int frame[] = (int[]) vector.elementAt(1);
		unionBounds(x, y, frame[animIndex % frame.length], bounds, -1);
	}

	/**
	 * Called once per tick. A fresh press returns its code once, then -1000 for 4 ticks (a code no
	 * handler matches), then the held key every tick. After a release the tick clears everything
	 * and sets a 16-tick cooldown. The latch is checked after the result is taken, so a press and
	 * release between two polls still delivers the key once.
	 */
	protected int pollKey() {
		int result = 0;
		if (keyCooldown > 0)
			--keyCooldown;
		if (keyRepeat > 0) {
			--keyRepeat;
			result = -1000;
		} else if (heldKey != 0) {
			result = heldKey;
			if (keyRepeat < 0)
				keyRepeat = 4;
		}
		if (keyLatch != 0) {
			keyLatch = 0;
			heldKey = 0;
			keyRepeat = 0;
			keyCooldown = 16;
		}
		return result;
	}

	/**
	 * Returns the widest line in font pixels and fills widthOut per line when it is given; a null
	 * array gives 0.
	 */
	int measureLines(String lines[], int widthOut[]) {
		if (lines == null)
			return 0;
		int maxW = font.stringWidth(lines[0]);
		if (widthOut != null)
			widthOut[0] = maxW;
		for (int i = 1; i < lines.length; i++) {
			int w = font.stringWidth(lines[i]);
			if (widthOut != null)
				widthOut[i] = w;
			if (maxW < w)
				maxW = w;
		}
		return maxW;
	}

	/**
	 * This returns the chosen index, or -1 when cancellable is set and the right or clear key cancels.
	 * Any key event resets input, so each press moves the cursor once.
	 */
	int runMenu(String items[], int visibleCount, int x, int y, boolean cancellable) {
		// Blocks the calling thread, polling every 50 ms and repainting each time.
		boolean running = true;
		if (visibleCount > items.length)
			visibleCount = items.length;
		this.cancellable = cancellable;
		menuItems = items;
		cursor = 0;
		frameCounter = 0;
		itemCount = (byte) visibleCount;
		menuX = x;
		menuY = y;
		gameState.redrawFlags = 127;
		resetInput();
		while (running) {
			frameCounter++;
			int key = pollKey();
			if (key != 0) {
				// Option 7 lets both key pairs move the cursor and wrap at the ends.
				cursor = advanceCursor(cursor, menuItems.length, key, 7);
				switch (key) {
				case KEY_CLEAR:
				case -7:
					if (this.cancellable) {
						cursor = -1;
						running = false;
					}
					break;
				case -6:
				case -5:
					running = false;
					break;
				}
				resetInput();
			}
			if (running) {
				refresh();
				sleepFrames(50);
			}
		}
		resetInput();
		menuItems = null;
		gameState.redrawFlags = 127;
		// The main-menu screen is not repainted here, which leaves the next screen to draw itself.
		if (screenState != SCREEN_MAIN_MENU)
			refresh();
		return cursor;
	}

	/**
	 * A negative line returns the whole string; an out-of-range index returns null.
	 */
	String getString(int index, int line) {
		if (index >= 0 && index < strings.length) {
			if (line < 0)
				return strings[index];
			return getLine(strings[index], line);
		}
		return null;
	}

	/**
	 * Returns the i-th newline-separated line, the first line for a negative i, and "" past the
	 * end. For example getLine("a\nb\nc", 1) gives "b".
	 */
	String getLine(String src, int i) {
		while (src.length() > 0) {
			String content;
			int pos = src.indexOf('\n');
			if (pos < 0) {
				content = src;
				src = "";
			} else {
				content = src.substring(0, pos);
				src = src.substring(pos + 1);
			}
			if (i <= 0)
				return content;
			--i;
		}
		return "";
	}

	/**
	 * The main loop checks paused and only sleeps while it is set.
	 */
	protected void hideNotify() {
		paused = true;
	}

	/**
	 * Boxes are [left, top, right, bottom]. b is overwritten with the overlap, and false is
	 * returned as soon as one axis is empty, in which case the y values may be left unchanged.
	 */
	static boolean intersects(short a[], short b[]) {
		b[0] = (short) Math.max(a[0], b[0]);
		b[2] = (short) Math.min(a[2], b[2]);
		if (b[2] <= b[0])
			return false;
		b[1] = (short) Math.max(a[1], b[1]);
		b[3] = (short) Math.min(a[3], b[3]);
		if (b[3] <= b[1])
			return false;
		return true;
	}

	protected void keyPressed(int key) {
		if (keyRemap != null) {
			for (int i = 0; i < keyRemap.length; i += 2)
				if (key == keyRemap[i]) {
					key = keyRemap[i + 1];
					break;
				}
		}
		// During the splash each press skips to the next stage: run() loads new frames when the
		// counter reaches 7, 3 and 0, and these limits put it just above them.
		if (screenState == SCREEN_INIT && frameCounter > 8)
			frameCounter = 8;
		else if (screenState == SCREEN_INIT && frameCounter > 4)
			frameCounter = 4;
		else if (screenState == SCREEN_INIT && frameCounter > 1)
			frameCounter = 1;
		else if (screenState == SCREEN_MESSAGE && frameCounter < 35)
			frameCounter = 35;
		else if (screenState == SCREEN_LOSE && frameCounter < 35)
			frameCounter = 35;
		else if (heldKey != key) {
			// A press after a release within the cooldown gets no initial repeat delay, so it
			// repeats from the next tick.
			if (heldKey == 0 && keyCooldown <= 0)
				keyRepeat = -1;
			else
				keyRepeat = 0;
			heldKey = key;
			keyLatch = 0;
		}
	}

	/**
	 * Marks the release for pollKey and starts a short cooldown if none is running.
	 */
	protected void keyReleased(int key) {
		if (heldKey != 0) {
			keyLatch = -1;
			if (keyCooldown <= 0)
				keyCooldown = 8;
		}
	}

	/**
	 * Reads an array of type t (0 UTF strings, 1 ints, 2 shorts, 3 bytes). A count c of 0 or less
	 * means a short count prefix is read first, and a count still 0 or less returns null.
	 */
	protected Object readArray(DataInputStream dis, int c, int t) throws Exception {
		if (c <= 0)
			c = dis.readShort();
		if (c <= 0)
			return null;
		switch (t) {
		case 0: {
			String s[] = new String[c];
			for (int i = 0; i < c; ++i)
				s[i] = dis.readUTF();
			return s;
		}
		case 1: {
			int v[] = new int[c];
			for (int i = 0; i < c; ++i)
				v[i] = dis.readInt();
			return v;
		}
		case 2: {
			short s[] = new short[c];
			for (int i = 0; i < c; ++i)
				s[i] = dis.readShort();
			return s;
		}
		case 3: {
			byte b[] = new byte[c];
			dis.read(b);
			return b;
		}
		}
		return null;
	}

	protected void paint(Graphics g) {
		String hint;
		g.setFont(font);
		switch (screenState) {
		case SCREEN_INIT:
		case SCREEN_TITLE:
		case SCREEN_MAIN_MENU:
			if (sprites.size() > 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawVectorSprite(g, sprites, (screenWidth >> 1), (screenHeight >> 1), frameCounter, -1);
			}
			if (screenState == SCREEN_MAIN_MENU) {
				drawBottomBar(g);
			} else {
				if (screenState == SCREEN_INIT || screenState == SCREEN_MESSAGE
						|| screenState == SCREEN_LOSE)
					hint = formatString(getLine(strings[4], 0), new String[] { frameCounter + "" });
				else
					hint = getLine(strings[4], 1);
				drawShadowText(hint, 2, screenHeight - lineHeight, g, 0x305030, 0xE0E0E0);
			}
			break;
		case SCREEN_INTRO:
			drawTextPanel(g, 4, 4, screenWidth - 8, screenHeight - 8, introLines, cursor, null);
			drawVectorSprite(g, uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
			break;
		case SCREEN_MESSAGE:
		case SCREEN_LOSE:
			if (sprites.size() > 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawVectorSprite(g, sprites, screenWidth >> 1, screenHeight >> 1, frameCounter, -1);
			}
			break;
		case SCREEN_HELP:
			String lines[] = splitLines(strings[2]);
			short bounds[] = new short[] { 0, 0, 0, 0 };
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			getVectorBounds(0, 0, textSprites, frameCounter, bounds);
			// Content height is the header sprite height + 4 plus one row per help line; taller
			// content scrolls by cursor rows, shorter content is centered.
			int h = 4 + bounds[3] - bounds[1];
			h += lines.length * lineHeight;
			int y = h > screenHeight ? -cursor * lineHeight + 2
					: (screenHeight - h) / 2;
			drawVectorSprite(g, textSprites, screenWidth >> 1, y, frameCounter, -1);
			y += bounds[3] - bounds[1] + 2;
			g.setColor(0xFFFFE0);
			for (int i = 0; i < lines.length; i++, y += lineHeight)
				g.drawString(lines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
			if (cursor > 0)
				drawVectorSprite(g, uiSprites, (screenWidth >> 1) + 1, screenHeight - 1, 1, 0);
			if (cursor + 1 < pageCount)
				drawVectorSprite(g, uiSprites, (screenWidth >> 1) - 1, screenHeight - 1, 1,
						3);
			break;
		case SCREEN_GAME:
			gameState.render(g);
			// In game the soft-key bar and menu are drawn only while canContinue() is false or a
			// menu is open.
			if (gameState.canContinue() && menuItems == null)
				break;
			drawBottomBar(g);
			break;
		case SCREEN_QUIT:
			drawVectorSprite(g, sprites, screenWidth >> 1, screenHeight >> 1, frameCounter, -1);
			// The thank-you band shows only during the last frames of the quit countdown.
			if (frameCounter < 5) {
				g.setColor(0x0D0D0D);
				g.fillRect(0, (screenHeight >> 1) - 10, screenWidth, (screenHeight >> 1) + 10);
				g.setColor(0xDDDDDD);
				g.drawString("感 谢 您 使 用", screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
				g.drawString("示 例 游 戏 产 品", screenWidth >> 1, (screenHeight >> 1) + 20,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case SCREEN_CHOOSE_SIDE:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawVectorSprite(g, sprites, screenWidth >> 1, screenHeight >> 1, 36, -1);
			drawVectorSprite(g, uiSprites, 1, screenHeight - 1, 6, 0);
			drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 6, 1);
			break;
		}
		// The progress bar takes priority over the dialog overlay.
		if (loadProgress > 0 && showProgress) {
			hint = getLine(strings[4], 1);
			int bw = font.stringWidth(hint) + 4;
			int bh = lineHeight;
			// Subtraction binds before the shift, so this centers the bar. The fill is then scaled
			// by the percentage: a 60 px bar at 55 fills 33 px.
			int bx = screenWidth - bw >> 1;
			int by = screenHeight - bh - 16;
			drawFrame(g, bx, by, bw, bh, 0xEBFFB4);
			bw = bw * loadProgress / 100;
			g.setColor(0xBBCF84);
			g.fillRect(bx, by, bw, bh);
			drawShadowText(hint, bx + 2, by + 1, g, 0x5F00, 0xCFCFCF);
		} else if (dialogLines != null) {
			int px = (screenWidth - panelWidth) / 2;
			int py = panelY;
			int pe = py + panelHeight;
			drawTextPanel(g, px, py, panelWidth, panelHeight, dialogLines, cursor, panelPortrait);
			g.setClip(px, py, panelWidth, panelHeight);
			if (extraLines != null) {
				// Options start under the text lines, centered, and stop at the panel bottom
				// because of the clip.
				int y = py + (2 + dialogLines.length * lineHeight);
				int cx = px + (panelWidth >> 1);
				for (int i = 0; i < extraLines.length && y < pe; i++, y += lineHeight) {
					int half = font.stringWidth(extraLines[i]) / 2;
					drawShadowText(extraLines[i], cx - half, y, g, selectedIndex == i ? 0x9200B1
							: 0x700088, 0xCFCFCF);
					if (selectedIndex == i) {
						drawVectorSprite(g, uiSprites, cx - half - 2, y + (lineHeight >> 1), 2,
								0);
						drawVectorSprite(g, uiSprites, cx + half + 2, y + (lineHeight >> 1), 2,
								1);
					}
				}
			}
			int baseY = pe - 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			String labels[] = splitLines(strings[5]);
			// With no buttons, a blinking arrow shows for two of every three 3-frame periods.
			if ((optionMask & 7) == 0 && (frameCounter / 3) % 3 != 0)
				drawVectorSprite(g, uiSprites, screenWidth - 1, pe + 2, 1, 3);
			if ((optionMask & DIR_DOWN) == DIR_DOWN)
				drawLabel(screenWidth - 8, baseY, g, labels[3], true, 0xDDF59D);
			if ((optionMask & DIR_UP) == DIR_UP)
				drawLabel(screenWidth - 8, baseY, g, labels[1], true, 0xDDF59D);
			if ((optionMask & DIR_LEFT) == DIR_LEFT)
				drawLabel(8, baseY, g, labels[0], false, 0xDDF59D);
		}
		// Draws black stripes transitionStep thick in every 10 px cell. Directions 1 and 3 give
		// horizontal stripes grown from the top or bottom of each cell, and the others give
		// vertical stripes grown from the left or right. As the step goes from 1 to 10 the screen
		// fills.
		if (transitionDir >= 0) {
			int x = 0, y = 0, w = 0, h = 0;
			boolean running = true;
			for (int i = 0; running; i += 10) {
				switch (transitionDir) {
				case 1:
				case 3: {
					if (i + 10 >= screenHeight)
						running = false;
					y = transitionDir == 1 ? i : screenHeight - i - transitionStep;
					x = 0;
					w = screenWidth;
					h = transitionStep;
					break;
				}
				default: {
					if (i + 10 >= screenWidth)
						running = false;
					x = transitionDir == 0 ? i : screenWidth - i - transitionStep;
					y = 0;
					w = transitionStep;
					h = screenHeight;
					break;
				}
				}
				g.setColor(0);
				g.fillRect(x, y, w, h);
			}
		}
	}

	/**
	 * Fills the vector with a header pair (strings and ints, count each) and then, for each of h
	 * records, a string array and an int array. Record r therefore sits at elements 2r + 2 and 2r
	 * + 3, as accessBitField expects. A read failure leaves whatever was added so far.
	 */
	boolean loadDialog(int index, Vector vector) {
		vector.removeAllElements();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		try {
			try {
				dis.skip(sectionOffsets[1][index]);
				int count = dis.readShort();
				int h = dis.readShort();
				String s0[] = (String[]) readArray(dis, count, 0);
				int v1[] = (int[]) readArray(dis, count, 1);
				vector.addElement(s0);
				vector.addElement(v1);
				count = dis.readShort();
				int w = dis.readShort();
				for (int i = 0; i < h; ++i) {
					s0 = new String[count];
					for (int j = 0; j < count; j++)
						s0[j] = dis.readUTF();
					vector.addElement(s0);
					v1 = new int[w];
					for (int j = 0; j < w; ++j)
						v1[j] = dis.readInt();
					vector.addElement(v1);
				}
			} catch (Exception ex) {
			}
			dis.close();
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Releases the previous level first, then returns false only when there is no level section or
	 * the index is out of range.
	 */
	boolean loadLevel(int levelIndex, HuarongGame game, boolean keepAssets) {
		releaseState(game);
		if (sectionOffsets[5] == null
				|| (levelIndex < 0 || levelIndex >= sectionOffsets[5].length))
			return false;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		try {
			try {
				dis.skip(sectionOffsets[5][levelIndex]);
				game.title = dis.readUTF();
				// Reads the level parts in order: title, map image ids, base strings and ints
				// (which become table 0), a 12-byte layout, 5 masks, optional tile id pairs, two
				// image id lists, further table pairs, and a grid of c columns by h rows.
				game.mapImages = (short[]) readArray(dis, 0, 2);
				String s0[] = (String[]) readArray(dis, 0, 0);
				int v1[] = (int[]) readArray(dis, 0, 1);
				game.layout = new byte[12];
				dis.read(game.layout);
				game.bitMasks = (int[]) readArray(dis, 5, 1);
				int tilesCount = dis.readShort();
				if (tilesCount > 0)
					game.tileIds = (short[]) readArray(dis, tilesCount * 2, 2);
				int c = dis.readShort();
				game.imageIds[0] = new byte[c];
				dis.read(game.imageIds[0]);
				c = dis.readShort();
				game.imageIds[1] = new byte[c];
				dis.read(game.imageIds[1]);
				c = dis.readShort();
				game.stringTable = new String[c + 1][];
				game.extraCells = new int[c + 1][];
				game.stringTable[0] = s0;
				game.extraCells[0] = v1;
				for (int i = 0; i < c; ++i) {
					game.stringTable[i + 1] = (String[]) readArray(dis, 0, 0);
					game.extraCells[i + 1] = (int[]) readArray(dis, 0, 1);
				}
				c = dis.readByte();
				int h = dis.readByte();
				game.cellBits = new int[h][];
				for (int i = 0; i < h; i++)
					game.cellBits[i] = (int[]) readArray(dis, c, 1);
				// Derived sizes come from the grid size and layout steps. For example c = 4, h =
				// 5, layout[6] = 20 and layout[9] = 0 give screenState[8] = 80.
				game.screenState[8] = (short) (c * game.layout[6] + h * game.layout[9]);
				game.screenState[9] = (short) (h * game.layout[8] + c * game.layout[7]);
				game.screenState[10] = (short) c;
				game.screenState[11] = (short) h;
			} catch (Exception ex) {
			}
			dis.close();
			// Op 3 counts the map images and decodes any missing ones; op 1 only counts them.
			updateImageRefs(game.mapImages, keepAssets ? 3 : 1);
			return true;
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Returns a length-prefixed byte block from section 2, or null if it cannot be read.
	 */
	byte[] loadRawBytes(int dataIndex) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		byte data[] = null;
		try {
			try {
				dis.skip(sectionOffsets[2][dataIndex]);
				data = new byte[dis.readShort()];
				dis.read(data);
			} catch (Exception ex) {
			}
			dis.close();
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * Replaces the vector contents with the frame set's image ids and frame list; activate decodes
	 * any images that are now needed.
	 */
	boolean loadFrames(int index, Vector vector, boolean activate) {
		clearVector(vector);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceData));
		short imgs[] = null;
		try {
			try {
				dis.skip(sectionOffsets[4][index]);
				imgs = (short[]) readArray(dis, 0, 2);
				int frame[] = (int[]) readArray(dis, 0, 1);
				vector.addElement(imgs);
				vector.addElement(frame);
			} catch (Exception ex) {
			}
			dis.close();
			updateImageRefs(imgs, activate ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Bit 1 of op increments each listed image count, otherwise it decrements; out-of-range ids
	 * are ignored. Bit 2 then drops images whose count is 0 or less and decodes every counted
	 * image that is still null.
	 */
	void updateImageRefs(short imgs[], int op) {
		if (imgs != null) {
			for (int i = 0; i < imgs.length; i++) {
				int imgIdx = imgs[i];
				if (imgIdx < 0 || imgIdx >= images.length)
					continue;
				if ((op & 1) != 0)
					imageRefCount[imgIdx]++;
				else
					imageRefCount[imgIdx]--;
			}
		}
		if ((op & 2) != 0) {
			int missing = 0;
			for (int i = 0; i < imageRefCount.length; i++) {
				if (imageRefCount[i] <= 0)
					images[i] = null;
				else if (images[i] == null)
					missing++;
			}
			if (missing > 0) {
				if (screenState >= SCREEN_TITLE) {
					loadProgress = 10;
					refresh();
				}
				int loaded = 0;
				try {
					InputStream input = getClass().getResourceAsStream(imagePath);
					DataInputStream dataIn = new DataInputStream(input);
					// Image i starts at sectionOffsets[3][i] in the image stream. Each one is a
					// short length followed by encoded image data, and unneeded images are skipped
					// by the gap to the next offset.
					dataIn.skipBytes(sectionOffsets[3][0]);
					for (int i = 0; i < imageRefCount.length; i++) {
						if (imageRefCount[i] > 0 && images[i] == null) {
							int len = dataIn.readShort();
							byte data[] = new byte[len];
							dataIn.readFully(data);
							images[i] = Image.createImage(data, 0, len);
							loaded++;
							if (screenState >= SCREEN_TITLE) {
								// Progress runs from 10 to 100. For example with 3 missing, after
								// 2 it reads 10 + 60 = 70.
								loadProgress = (byte) (10 + 90 * loaded / missing);
								refresh();
							}
						} else if (i + 1 < imageRefCount.length)
							dataIn.skipBytes(sectionOffsets[3][i + 1] - sectionOffsets[3][i]);
					}
					if (loadProgress >= 0) {
						loadProgress = -1;
						refresh();
					}
					dataIn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Plays tone data block 0 once, then runs the splash in ten 500 ms ticks before setting up the
	 * menu and entering the main loop.
	 */
	public void run() {
		byte[] data = loadRawBytes(0);
		if (data != null) {
			Sound music = new Sound(data, Sound.FORMAT_TONE);
			music.setGain(240);
			music.play(1);
		}
		frameCounter = 10;
		while (frameCounter > 0) {
			--frameCounter;
			// Splash stages: logo frames at 7, the quit frames at 3, the title at 0. keyPressed
			// jumps the counter to just above these values.
			if (frameCounter == 7)
				loadFrames(FRAMES_LOGO, sprites, true);
			if (frameCounter == 3)
				loadFrames(FRAMES_QUIT, sprites, true);
			if (frameCounter <= 0) {
				loadFrames(FRAMES_TITLE, sprites, true);
				screenState = SCREEN_TITLE;
			}
			sleepFrames(500);
			refresh();
		}
		loadFrames(FRAMES_UI, uiSprites, true);
		introLines = wrapText(strings[STRING_INTRO], screenWidth - 8);
		strings[STRING_INTRO] = null;
		// The game object is given the number of levels in section 5, or 0 when there is none.
		gameState = new HuarongGame(this, sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);
		gameState.loadSettings();
		screenState = SCREEN_MAIN_MENU;
		refresh();
		// Main loop
		try {
			for (long time1 = System.currentTimeMillis(); !exiting; ++frameCounter) {
				if (!paused) {
					switch (screenState) {
					case SCREEN_MAIN_MENU:
						// The main menu shows one item at a time near the bottom and cannot be
						// cancelled.
						int choice = runMenu(splitLines(strings[0]), 1, -1, screenHeight
								- lineHeight - 10, false);
						handleMenuChoice(choice);
						resetInput();
						break;
					case SCREEN_GAME:
						int key = pollKey();
						// A true result from update switches to the lose screen and its animation.
						if (gameState.update(key)) {
							screenState = SCREEN_LOSE;
							frameCounter = 0;
							loadFrames(FRAMES_LOSE, sprites, true);
						} else if (key != 0 && !gameState.canContinue()) {
							switch (key) {
							case KEY_MENU:
							case -6:
								handleMenuChoice(runMenu(splitLines(strings[1]), 0, -1, -1, true));
								resetInput();
								break;
							}
						}
						break;
					case SCREEN_MESSAGE:
					case SCREEN_LOSE:
						if (screenState == SCREEN_MESSAGE)
							loadFrames(FRAMES_MESSAGE, sprites, true);
						frameCounter = 0;
						// Runs up to 36 ticks of 500 ms; a key press moves the counter to 35 so it
						// ends on the next tick. The message screen leads to the side choice and
						// the lose screen to the main menu.
						while (frameCounter < 36) {
							frameCounter++;
							if (frameCounter >= 36) {
								if (screenState == SCREEN_MESSAGE) {
									screenState = SCREEN_CHOOSE_SIDE;
									introShown = false;
								} else if (screenState == SCREEN_LOSE) {
									screenState = SCREEN_MAIN_MENU;
									loadFrames(FRAMES_TITLE, sprites, true);
								}
							}
							sleepFrames(500);
							refresh();
						}
						break;
					case SCREEN_CHOOSE_SIDE:
						// The side prompt is shown once per visit, and after that the choice is
						// read one key per tick.
						if (!introShown) {
							runTextPanel("您将在两方阵营中选择哪一方开始游戏？赵云[左软键]曹兵[右软键]。", 0, 20, null, null);
							introShown = true;
							refresh();
						}
						handleCommand(pollKey());
						break;
					case SCREEN_QUIT:
						loadFrames(FRAMES_QUIT, sprites, true);
						frameCounter = 8;
						while (frameCounter > 0) {
							// The countdown only advances while the quit frames are loaded.
							if (sprites.size() >= 2)
								--frameCounter;
							sleepFrames(500);
							refresh();
						}
						exiting = true;
						CatMID.exit();
						break;
					}
				} else {
					sleepFrames(50);
				}
				final long time2 = System.currentTimeMillis();
				// Sleeps the rest of the 50 ms frame budget when the frame finished early.
				if (time2 - time1 < 50L)
					Thread.sleep(50L - (time2 - time1));
				time1 = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks a random stripe layout. A positive direction opens the screen, shrinking the stripes
	 * from 9 down and then turning the transition off. A negative direction closes it, growing the
	 * stripes from 1 to 10 and leaving transitionDir set, so the screen stays covered.
	 */
	void runTransition(int direction) {
		transitionDir = (byte) gameState.randomInt(4);
		if (direction > 0) {
			transitionStep = 9;
			while (transitionStep >= 0) {
				gameState.redrawFlags = 127;
				refresh();
				sleepFrames(10);
				transitionStep = (byte) (transitionStep - direction);
			}
			transitionDir = -1;
			gameState.redrawFlags = 127;
		} else {
			for (transitionStep = 1; transitionStep <= 10; transitionStep = (byte) (transitionStep - direction)) {
				refresh();
				sleepFrames(10);
			}
		}
	}

	/**
	 * Keys -2 and -4 move forward and -1 and -3 move back, when their option bit is set; at either
	 * end the cursor wraps only with DIR_DOWN. For example cur 2, max 3, key -2 gives 0 with opts
	 * 7, but stays 2 with opts 2.
	 */
	static int advanceCursor(int cur, int max, int key, int opts) {
		if ((key == -2 && (opts & DIR_UP) != 0) || (key == -4 && (opts & DIR_LEFT) != 0)) {
			if (cur + 1 < max)
				cur++;
			else if ((opts & DIR_DOWN) != 0)
				cur = 0;
		}
		if ((key == -1 && (opts & DIR_UP) != 0)
				|| (key == -3 && (opts & DIR_LEFT) != 0)) {
			if (cur > 0)
				cur--;
			else if ((opts & DIR_DOWN) != 0)
				cur = max - 1;
		}
		return cur;
	}

	/**
	 * Scrolls the intro or help text over maxIdx positions without wrapping. Keys -8, -7 and -5
	 * return to nextScreen.
	 */
	private void runSelection(int maxIdx, byte nextScreen) {
		boolean running = true;
		pageCount = maxIdx;
		cursor = 0;
		frameCounter = 0;
		refresh();
		while (running) {
			int key = pollKey();
			if (key != 0) {
				cursor = advanceCursor(cursor, maxIdx, key, DIR_UP);
				switch (key) {
				case KEY_CLEAR:
				case -7:
				case -5:
					running = false;
					screenState = nextScreen;
					resetInput();
					gameState.redrawFlags = 127;
				}
				refresh();
			}
			frameCounter++;
			sleepFrames(50);
		}
	}

	/**
	 * Returns the chosen option index when the panel closed with result 1, otherwise -1;
	 * runTextPanel packs the index above the low byte.
	 */
	int showPrompt(String text, String items[]) {
		int result = runTextPanel(text, 11, 0, items, null);
		if ((result & 255) != 1)
			return -1;
		return result >> 8;
	}

	/**
	 * Each channel moves by delta and is clamped to 0..255. For example 0xDDF59D with +40 becomes
	 * 0xFFFFC5.
	 */
	void setTintedColor(Graphics g, int color, int delta) {
		int rgb[] = new int[] { 0, 0, 0 };
		for (int i = 0; i < 3; i++) {
			rgb[i] = (color >> (8 * i)) & 255;
			rgb[i] += delta;
			rgb[i] = Math.min(255, Math.max(0, rgb[i]));
		}
		g.setColor(rgb[2], rgb[1], rgb[0]);
	}

	/**
	 * Lays out, slides in and runs a modal panel. The result is 1, 2 or 4 as described for the
	 * DIR_* flags, or 1 on auto-close; the selected option index is added in bits 8 and up when
	 * options are given.
	 */
	int runTextPanel(String text, int enabledBits, int autoCloseTicks, String options[],
			int portrait[]) {
		int result = 0;
		panelWidth = (short) (screenWidth - 8);
		panelPortrait = portrait;
		int textWidth = panelWidth - 8;
		int imgY = lineHeight << 1;
		if (panelPortrait != null) {
			short bounds[] = new short[] { 0, 0, 0, 0 };
			unionBounds(0, 0, panelPortrait[0], bounds, -1);
			textWidth -= bounds[2] - bounds[0];
			imgY = bounds[3] - bounds[1];
		}
		optionMask = (byte) enabledBits;
		dialogLines = wrapText(text, textWidth);
		// The panel is at least two rows tall, or as tall as the portrait; button bits add a row
		// plus 8 px, and each option adds a row.
		panelHeight = (short) Math.max(dialogLines.length * lineHeight, imgY);
		if ((optionMask & 7) != 0)
			panelHeight += lineHeight + 8;
		if (options != null) {
			extraLines = options;
			panelHeight += options.length * lineHeight;
		}
		// Height beyond screenHeight - 24 becomes scroll rows, with two extra rows when buttons
		// take space.
		if (panelHeight > screenHeight - 24) {
			pageCount = (panelHeight - screenHeight + 24) / lineHeight;
			panelHeight = (short) (screenHeight - 24);
			if ((optionMask & 7) != 0)
				pageCount += 2;
		} else
			pageCount = 0;
		cursor = 0;
		selectedIndex = 0;
		int slide = 4;
		panelY = screenHeight;
		int targetY = screenHeight - panelHeight - 4;
		// Slide the panel up from the bottom edge
		while (panelY > targetY) {
			panelY -= slide;
			if (panelY < targetY)
				panelY = (short) targetY;
			slide += 4;
			refresh();
			sleepFrames(10);
		}
		int elapsed = 0;
		resetInput();
		while (result == 0) {
			int key = pollKey();
			if (key != 0) {
				if (options != null) {
					// Option 6 moves the selection with keys -1 and -2 and wraps at the ends. The
					// text also scrolls down once the options left below the selection outnumber
					// the scroll rows left.
					selectedIndex = (byte) advanceCursor(selectedIndex, options.length, key, 6);
					if (pageCount > 0
							&& (options.length - selectedIndex) > (pageCount - cursor))
						cursor++;
				} else if (pageCount > 0)
					cursor = advanceCursor(cursor, pageCount, key, DIR_UP);
				switch (key) {
				case KEY_CLEAR:
				case -7:
					if ((optionMask & 7) == 0)
						result = 4;
					if ((optionMask & DIR_UP) == DIR_UP) {
						result = 2;
						break;
					}
					if ((optionMask & DIR_DOWN) == DIR_DOWN)
						result = 4;
					break;
				case -6:
				case -5:
					if ((optionMask & 7) == 0)
						result = 4;
					if ((optionMask & DIR_LEFT) == DIR_LEFT)
						result = 1;
					if ((optionMask & DIR_DOWN) == DIR_DOWN)
						result = 4;
					break;
				}
			}
			refresh();
			sleepFrames(50);
			++elapsed;
			++frameCounter;
			// Auto-close counts ticks of about 50 ms and applies only with the DIR_DOWN bit or no
			// buttons.
			if (autoCloseTicks > 0)
				if (elapsed > autoCloseTicks && ((optionMask & DIR_DOWN) == DIR_DOWN
						|| optionMask == 0))
					result = 1;
		}
		resetInput();
		panelPortrait = null;
		if (extraLines != null)
			result |= selectedIndex << 8;
		dialogLines = null;
		extraLines = null;
		if ((enabledBits & 8) != 0) {
			gameState.redrawFlags = 127;
			refresh();
		}
		return result;
	}

	protected void showNotify() {
		paused = false;
		if (gameState != null)
			gameState.redrawFlags = 127;
	}

	/**
	 * Sleeps for ms milliseconds, despite the name, and ignores interrupts.
	 */
	void sleepFrames(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	/**
	 * Greedy wrap, one character at a time by font width; '\n' forces a break and keeps empty
	 * lines, and a trailing empty line is dropped.
	 */
	String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		String line = "";
		int total = text.length();
		for (int i = 0; i < total; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line);
				line = "";
				continue;
			}
			String candidate = line + c;
			if (font.stringWidth(candidate) > maxWidth) {
				lines.addElement(line);
				line = "" + c;
			} else
				line = candidate;
		}
		if (line.length() > 0)
			lines.addElement(line);
		String result[] = new String[lines.size()];
		for (int i = 0; i < lines.size(); ++i)
			result[i] = (String) lines.elementAt(i);
		lines.removeAllElements();
		return result;
	}

	/**
	 * Always returns at least one element. For example "a\n" gives {"a", ""}.
	 */
	String[] splitLines(String text) {
		Vector items = new Vector();
		int pos;
		while ((pos = text.indexOf('\n')) >= 0) {
			items.addElement(text.substring(0, pos));
			text = text.substring(pos + 1);
		}
		items.addElement(text);
		String result[] = new String[items.size()];
		for (int i = 0; i < items.size(); ++i)
			result[i] = (String) items.elementAt(i);
		items.removeAllElements();
		return result;
	}

	/**
	 * serviceRepaints makes paint finish before returning, which the blocking loops rely on to
	 * animate while they hold the game thread.
	 */
	void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Reads or writes field fieldIndex of a record in a loadDialog vector. Each descriptor in
	 * element 1 packs a type in the low byte (0 means string), the array index, the bit offset and
	 * the bit size. For example type 1, index 2, offset 3 and size 4 reads (values[2] >> 3) & 15.
	 * Writes and out-of-range lookups return 0.
	 */
	int accessBitField(Vector table, int record, int fieldIndex, int value, String text[], boolean write) {
		int idx = record * 2 + 2;
		if (idx + 1 >= table.size())
			return 0;
		int fields[] = (int[]) table.elementAt(1);
		if (fieldIndex >= fields.length)
			return 0;
		int packed = fields[fieldIndex];
		int element = (packed >> 8) & 255;
		int offset = (packed >> 16) & 255;
		int size = (packed >> 24) & 255;
		if ((packed & 255) == 0) {
			if (text != null) {
				if (write)
					((String[]) table.elementAt(idx))[element] = text[0];
				else
					text[0] = ((String[]) table.elementAt(idx))[element];
			}
		} else {
			int values[] = (int[]) table.elementAt(idx + 1);
			if (!write) {
				int r = values[element] >> offset;
				if (size < 32)
					r &= (1 << size) - 1;
				return r;
			}
			if (size >= 32) {
				values[element] = value;
				return 0;
			}
			int mask = (1 << size) - 1;
			int bits = value & mask;
			// Clears only the field's bits before setting them, so the other fields in the same
			// int keep their values.
			values[element] &= ~(mask << offset);
			values[element] |= bits << offset;
		}
		return 0;
	}

	/**
	 * Writes a short count and then the elements, with type codes matching readArray. A null value
	 * writes count 0, which readArray reads back as null.
	 */
	protected void writeArray(DataOutputStream dos, Object value, int type) throws Exception {
		if (value == null) {
			dos.writeShort(0);
			return;
		}
		switch (type) {
		case 0: {
			String s[] = (String[]) value;
			dos.writeShort(s.length);
			for (int i = 0; i < s.length; ++i)
				dos.writeUTF(s[i]);
			break;
		}
		case 1: {
			int vs[] = (int[]) value;
			dos.writeShort(vs.length);
			for (int i = 0; i < vs.length; ++i)
				dos.writeInt(vs[i]);
			break;
		}
		case 2: {
			short vs[] = (short[]) value;
			dos.writeShort(vs.length);
			for (int i = 0; i < vs.length; ++i)
				dos.writeShort(vs[i]);
			break;
		}
		case 3: {
			byte b[] = (byte[]) value;
			dos.writeShort(b.length);
			dos.write(b);
			break;
		}
		}
	}

}
