package jdev;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator without a window, with the record store in memory, and drives
 * its GameCanvas by key codes as the phone delivers them.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int SPLASH = 0, TITLE = 1, INTRO = 2, HELP = 3, MAIN_MENU = 100, GAME = 101, MESSAGE = 102,
			CHOOSE_SIDE = 103, LOSE = 104, QUIT = 105;

	final CatMID midlet;
	final GameCanvas canvas;
	final Thread loop;

	Phone() {
		Headless.main(new String[] { "--quiet", "--appclassloader", "system", "jdev.CatMID" });
		midlet = (CatMID) MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		loop = get(canvas, "loopThread");
	}

	/** Starts the phone and skips the splash to the main menu. */
	static Phone atMainMenu() {
		Phone phone = new Phone();
		phone.waitFor("the main menu", () -> {
			phone.skip(SPLASH);
			return phone.screen() == MAIN_MENU;
		});
		phone.waitForMenu();
		return phone;
	}

	/** Starts a new game from the main menu; the key picks the side. */
	static Phone newGame(int sideKey) {
		Phone phone = atMainMenu();
		phone.chooseSide(sideKey);
		return phone;
	}

	/** From the main menu, the new game's screens and the side choice. */
	void chooseSide(int sideKey) {
		keys(DOWN, SELECT);
		waitFor("the side choice", () -> {
			skip(MESSAGE);
			return screen() == CHOOSE_SIDE && (boolean) get(canvas, "introShown") && panel() == null;
		});
		key(sideKey);
		waitFor("the game", () -> screen() == GAME);
	}

	/** On a timed screen, a key press only moves its countdown on. */
	void skip(int timedScreen) {
		if (screen() == timedScreen) {
			canvas.keyPressed(SELECT);
			canvas.keyReleased(SELECT);
		}
	}

	/** Presses and releases a key, and waits until the game has taken it. */
	void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		waitFor("key " + code + " taken", () -> (int) get(canvas, "heldKey") == 0);
	}

	void keys(int... codes) {
		for (int code : codes)
			key(code);
	}

	int screen() {
		return (byte) get(canvas, "screenState");
	}

	String[] menu() {
		return get(canvas, "menuItems");
	}

	/** The text panel now open, or null. */
	String panel() {
		String[] lines = canvas.dialogLines;
		return lines == null ? null : String.join("", lines);
	}

	/** Waits for a text panel; it takes keys once it has slid in. */
	void waitForPanel(String text) {
		waitFor("the panel " + text, () -> text.equals(panel()));
		settle();
	}

	/** Waits for a menu; it takes keys once it has started. */
	void waitForMenu() {
		waitFor("a menu", () -> menu() != null);
		settle();
	}

	void settle() {
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	HuarongGame game() {
		return get(canvas, "gameState");
	}

	byte[] board() {
		return get(game(), "board");
	}

	int mode() {
		return (byte) get(game(), "mode");
	}

	/** Waits until it is the human's turn on the board: no panel, no animation, no message. */
	void waitForTurn(int mode) {
		waitFor("turn " + mode, () -> screen() == GAME && mode() == mode && panel() == null
				&& !game().animating && (boolean) get(game(), "hintShown"));
	}

	/** Moves the cursor to a cell with the arrow keys. */
	void cursorTo(int cell) {
		while ((byte) get(game(), "selectedCell") != cell) {
			int at = (byte) get(game(), "selectedCell");
			key(at % 9 < cell % 9 ? RIGHT : at % 9 > cell % 9 ? LEFT : at / 9 < cell / 9 ? DOWN : UP);
		}
	}

	/** The saved game record, or null. */
	static byte[] savedRecord() {
		try {
			RecordStore rs = RecordStore.openRecordStore("game", true);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(rs.getNextRecordID() - 1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a save record: sound, 曹兵 side, mode, level, then the 81 board cells. */
	static void save(boolean sound, boolean cao, int mode, int level, byte[] board) throws Exception {
		byte[] record = new byte[85];
		record[0] = (byte) (sound ? 1 : 0);
		record[1] = (byte) (cao ? 1 : 0);
		record[2] = (byte) mode;
		record[3] = (byte) level;
		System.arraycopy(board, 0, record, 4, 81);
		RecordStore rs = RecordStore.openRecordStore("game", true);
		rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();
	}

	/**
	 * A board from rows 1..7 (Z 赵云, S soldier, . empty); the rest is outside.
	 */
	static byte[] board(String... rows) {
		byte[] board = new byte[81];
		for (int i = 0; i < 81; i++) {
			int x = i % 9, y = i / 9;
			board[i] = (byte) (x < 1 || x > 7 || y < 1 || y > 7 ? -1 : ".ZS".indexOf(rows[y - 1].charAt(x - 1)));
		}
		return board;
	}

	/** The cells in which two boards differ. */
	static List<Integer> differences(byte[] a, byte[] b) {
		List<Integer> cells = new ArrayList<>();
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				cells.add(i);
		return cells;
	}

	static int count(byte[] board, int value) {
		int n = 0;
		for (byte b : board)
			n += b == value ? 1 : 0;
		return n;
	}

	static int cell(int x, int y) {
		return y * 9 + x;
	}

	/**
	 * Ends the game thread: the loop stops at its next pass, and cancel keys close whatever panel,
	 * menu or screen holds it until then.
	 */
	void close() {
		set(canvas, "exiting", true);
		waitFor("the game thread to end", () -> {
			canvas.keyPressed(screen() == MAIN_MENU ? SELECT : RIGHT_SOFT);
			canvas.keyReleased(0);
			return !loop.isAlive();
		});
	}

	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) {
		try {
			return (T) field(target, name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T call(Object target, String name, Object... args) {
		for (Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return (T) m.invoke(target, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
