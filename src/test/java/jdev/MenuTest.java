/*
 * Tests that drive a fresh headless phone through the splash, the title, the main menu and the
 * screens the menu opens. Each test keys the game's canvas the way the phone would, then polls the
 * canvas fields through reflection until the expected screen, panel or menu appears. Every test
 * keeps its phone in one field so that the @After method can end its game thread.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the splash, the main menu and the screens it opens. */
public class MenuTest {

	Phone phone;

	@After
	public void close() {
		// The check is skipped when no phone was started, or when the game thread has already
		// ended, as it does in the exit test.
		if (phone != null && phone.loop.isAlive())
			phone.close();
	}

	@Test
	public void startCountsDownToTitleAndMenuAndReadsSoundSetting() throws Exception {
		phone = new Phone();
		// The record has its sound byte set to 0 and is written while the splash still shows, so
		// the main menu later expects soundEnabled to be false.
		save(false, false, 0, 0, board("Z......", "SSSSSSS", ".......", ".......", ".......", ".......", "......."));
		List<Integer> countdown = new ArrayList<>();
		phone.waitFor("the title", () -> {
			int count = get(phone.canvas, "frameCounter");
			// Only a change of frameCounter on the splash is noted, so a value seen on several 20
			// ms polls is kept once. For example, polls reading 3, 3, 2, 1 give [3, 2, 1].
			if (phone.screen() == SPLASH && (countdown.isEmpty() || countdown.get(countdown.size() - 1) != count))
				countdown.add(count);
			return phone.screen() == TITLE;
		});
		// The countdown needs at least three distinct values, and each value must be below the one
		// before it.
		assertTrue("counts down: " + countdown, countdown.size() >= 3);
		for (int i = 1; i < countdown.size(); i++)
			assertTrue("counts down: " + countdown, countdown.get(i) < countdown.get(i - 1));
		phone.waitForMenu();
		assertEquals(MAIN_MENU, phone.screen());
		assertArrayEquals(new String[] { "继续游戏", "新游戏", "游戏介绍", "游戏帮助", "退出游戏" }, phone.menu());
		assertFalse(phone.game().soundEnabled);
	}

	@Test
	public void newGameLeadsToSideChoice() {
		phone = atMainMenu();
		// DOWN from the first item and then SELECT picks 新游戏, the second item.
		phone.keys(DOWN, SELECT);
		phone.waitFor("the new-game screen", () -> phone.screen() == MESSAGE);
		phone.waitFor("the side prompt", () -> {
			// skip presses SELECT only while a MESSAGE screen shows, which moves its countdown on.
			// The loop ends once the side prompt has put its text in the panel.
			phone.skip(MESSAGE);
			return phone.screen() == CHOOSE_SIDE && phone.panel() != null;
		});
		assertEquals("您将在两方阵营中选择哪一方开始游戏？赵云[左软键]曹兵[右软键]。", phone.panel());
	}

	@Test
	public void continueBringsBackSavedGameOrSaysThereIsNone() throws Exception {
		phone = atMainMenu();
		// SELECT on the first item, 继续游戏, with no record saved brings the panel that says so. The
		// new-game screen follows it.
		phone.key(SELECT);
		phone.waitForPanel("没有保存的游戏！");
		phone.waitFor("the new-game screen", () -> phone.screen() == MESSAGE);
		// This phone is closed and a second one is started, so the saved-game half of the test
		// begins from a new main menu.
		phone.close();

		phone = atMainMenu();
		byte[] saved = board("S.....S", ".S.S...", "..Z....", "S......", "...S.S.", ".......", "SS...SS");
		// The record holds sound on, the 曹兵 side, mode 1 and level 3. It is written once the menu
		// is up and before SELECT reads it.
		save(true, true, 1, 3, saved);
		phone.key(SELECT);
		phone.waitFor("the saved game", () -> phone.screen() == GAME);
		assertTrue(phone.game().playingAsCao);
		assertEquals(3, phone.game().levelIndex);
		assertArrayEquals(saved, phone.board());
		// The saved board holds 11 soldier cells (value 2), so 11 soldier pieces must be rebuilt
		// from it.
		assertEquals(count(saved, 2), phone.game().caoPieces.size());
	}

	@Test
	public void introAndHelpOpenScrollAndCloseFromBothMenus() {
		phone = atMainMenu();
		// Items 2 and 3 open 游戏介绍 and 游戏帮助 in both menus. Only the screen that closing returns to
		// differs.
		readAndClose(2, INTRO, MAIN_MENU);
		readAndClose(3, HELP, MAIN_MENU);

		// Playing as 赵云, LEFT_SOFT on his turn opens the game menu, so closing intro or help leads
		// back to GAME. The test then waits for the turn again before opening the menu a second
		// time.
		phone.chooseSide(LEFT_SOFT);
		phone.waitForTurn(0);
		phone.key(LEFT_SOFT);
		phone.waitForMenu();
		readAndClose(2, INTRO, GAME);
		phone.waitForTurn(0);
		phone.key(LEFT_SOFT);
		phone.waitForMenu();
		readAndClose(3, HELP, GAME);
	}

	/** Picks a menu item, scrolls the screen it opens one row and closes it. */
	void readAndClose(int item, int screen, int back) {
		// The cursor is assumed to start on item 0, so item DOWN presses reach the wanted row.
		for (int i = 0; i < item; i++)
			phone.key(DOWN);
		phone.key(SELECT);
		phone.waitFor("screen " + screen, () -> phone.screen() == screen);
		// More than one page means a DOWN press has somewhere to scroll, so the check on cursor 1
		// below can succeed.
		assertTrue((int) get(phone.canvas, "pageCount") > 1);
		phone.key(DOWN);
		phone.waitFor("a scroll", () -> (int) get(phone.canvas, "cursor") == 1);
		phone.key(SELECT);
		phone.waitFor("screen " + back, () -> phone.screen() == back);
		// The pause lets the screen returned to start before the next key arrives.
		phone.settle();
	}

	@Test
	public void exitAsksShowsQuitScreenAndEndsMidlet() {
		phone = atMainMenu();
		// UP from the first item lands on 退出游戏, the last item, and SELECT asks whether to quit.
		phone.keys(UP, SELECT);
		phone.waitForPanel("是否要退出游戏?");
		// LEFT_SOFT answers 是 to the quit question.
		phone.key(LEFT_SOFT);
		phone.waitFor("the quit screen", () -> phone.screen() == QUIT);
		phone.waitFor("the end", () -> !phone.loop.isAlive());
		// Once the game thread has ended, MIDletBridge must no longer report this MIDlet as the
		// current one.
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
