/*
 * Tests of how a level ends. Each one continues a saved game on 赵云's turn with a chosen level and
 * board, plays his moves by keys, and waits for either the next level's board or the game-over
 * screen and the main menu that follows it.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** How a level ends: a win moves on, a loss or the last level ends at the game-over screen. */
public class ResultsTest {

	/** 赵云 on (4,5) can take the soldier on (4,4), leaving six. */
	static final byte[] SEVEN_SOLDIERS = board("S.....S", ".......", ".......", "...S...", "...Z...", ".......",
			"S.S.S.S");

	Phone phone;

	@After
	public void close() {
		if (phone != null && phone.loop.isAlive())
			phone.close();
	}

	/** Continues a saved game of 赵云's turn on the given level. */
	void continueAt(int level, byte[] board) throws Exception {
		phone = atMainMenu();
		// The record is written after the main menu is up, with sound on, the 赵云 side and mode 0,
		// so SELECT on 继续游戏 loads it.
		save(true, false, 0, level, board);
		phone.key(SELECT);
		phone.waitFor("the saved game", () -> phone.screen() == GAME);
	}

	void move(int from, int to) {
		// Each move first waits for 赵云's turn, so moves can be chained while the computer's
		// soldiers reply in between.
		phone.waitForTurn(0);
		phone.cursorTo(from);
		phone.key(SELECT);
		phone.cursorTo(to);
		phone.key(SELECT);
	}

	void gameOverToMainMenu() {
		phone.waitFor("the game-over screen", () -> phone.screen() == LOSE);
		phone.waitFor("the main menu", () -> {
			// skip presses SELECT only while LOSE shows, which moves its countdown on until the
			// main menu appears.
			phone.skip(LOSE);
			return phone.screen() == MAIN_MENU;
		});
	}

	@Test
	public void zhaoYunWinsAtSixSoldiersAndNextLevelStarts() throws Exception {
		continueAt(1, SEVEN_SOLDIERS);
		// Jumping (4,4) lands 赵云 on (4,3) and takes the count from 7 to 6, which wins level 1.
		// Level 2's start board must then be loaded.
		move(cell(4, 5), cell(4, 3));
		byte[] level2 = board("SS...SS", ".S.S.S.", ".......", "...Z...", ".......", "S.S.S.S", ".......");
		phone.waitFor("level 2", () -> phone.game().levelIndex == 2 && Arrays.equals(level2, phone.board()));
		assertEquals(GAME, phone.screen());
	}

	@Test
	public void zhaoYunBoxedInLosesAndGameOverLeadsToMainMenu() throws Exception {
		// 赵云 on (1,1) has soldiers on all three neighbours, and each jump's landing is taken too,
		// so the loss comes without a key press.
		continueAt(1, board("ZSS....", "SS.....", "S.S....", ".......", ".......", ".......", "......S"));
		phone.waitForPanel("赵云被曹兵团团围住，动弹不得。");
		gameOverToMainMenu();
	}

	@Test
	public void sameShuttleThreeTimesLoses() throws Exception {
		continueAt(1, board("Z......", ".......", ".......", ".......", "....S.S", "....SSS", "....S.S"));
		int[] cells = { cell(1, 1), cell(2, 1) };
		for (int move = 0; move < 6; move++) {
			// Moves alternate (1,1)→(2,1) and (2,1)→(1,1). Six moves make three round trips, which
			// ends in the repeat loss.
			int to = cells[(move + 1) % 2];
			move(cells[move % 2], to);
			phone.waitFor("the step", () -> phone.board()[to] == 1);
		}
		phone.waitForPanel("重复走相同步，赵云失败了！");
		gameOverToMainMenu();
	}

	@Test
	public void winningLastLevelEndsAtGameOverThenMainMenu() throws Exception {
		// Level 8 is the last level, so the same winning jump ends at the game-over screen instead
		// of a next level.
		continueAt(8, SEVEN_SOLDIERS);
		move(cell(4, 5), cell(4, 3));
		phone.waitForPanel("赵云：主公，阿斗在此，幸无损伤！");
		gameOverToMainMenu();
	}
}
