/*
 * Tests that play level 0 from a new game through the phone's keys, as 赵云 and as the soldiers.
 * They cover captures and capture chains, the overview, the in-game menu's save, restart and
 * return, and the stage texts with their portraits. The computer's moves run on the game thread,
 * so each step waits for the human's turn, a board change or a mode value before it checks
 * anything.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The jobs of a game in play: both sides, the overview, the in-game menu and the stage texts. */
public class PlayTest {

	/**
	 * This is level 0's starting board. It has 10 soldiers, and 赵云 stands on (4,5).
	 */
	static final byte[] LEVEL_0 = board("...S...", ".S.S.S.", ".......", "..S.S..", "S..Z..S", ".......", "..S.S..");
	/** 赵云's two capture chains on level 0: jumped soldier, landing, jumped soldier, landing. */
	static final int[][] CHAINS = { { cell(5, 4), cell(6, 3), cell(6, 2), cell(6, 1) },
			{ cell(3, 4), cell(2, 3), cell(2, 2), cell(2, 1) } };

	Phone phone;

	@After
	public void close() {
		// close runs unconditionally here, because no test in this class ends the game thread on
		// its own.
		if (phone != null)
			phone.close();
	}

	@Test
	public void playingZhaoYun() {
		phone = newGame(LEFT_SOFT);
		assertArrayEquals(LEVEL_0, phone.board());
		assertFalse(phone.game().playingAsCao);

		phone.waitForTurn(0);
		byte[] board = phone.board();
		// The computer's opening move changes exactly two cells, the one left and the one entered,
		// and no soldier is lost.
		assertEquals("the computer's soldier moved", 2, differences(LEVEL_0, board).size());
		assertEquals(10, count(board, 2));

		int zhao = cell(4, 5);
		phone.cursorTo(zhao);
		phone.key(SELECT);
		phone.waitFor("赵云 lifted", () -> get(phone.game(), "pieceLifted"));

		// The computer's move may have shifted the first soldier of one chain. The chain whose
		// first soldier is still on the board is used, and the two chains mirror each other around
		// column 4.
		int[] chain = board[CHAINS[0][0]] == 2 ? CHAINS[0] : CHAINS[1];
		phone.cursorTo(chain[1]);
		phone.key(SELECT);
		// Mode 3 is the capture animation. The jumped cell keeps its soldier (2) until that
		// animation ends.
		phone.waitFor("the capture animation", () -> phone.mode() == 3);
		assertEquals("the soldier stays until the animation ends", 2, phone.board()[chain[0]]);
		phone.waitForTurn(0);
		assertEquals(0, phone.board()[chain[0]]);
		assertEquals(1, phone.board()[chain[1]]);
		// A soldier on (6,2) or (2,2) with an empty cell behind it leaves a second jump open, so
		// the turn stays with 赵云.
		assertTrue("a further jump keeps the turn", (boolean) get(phone.game(), "forcedMove"));

		phone.cursorTo(chain[3]);
		phone.key(SELECT);
		phone.waitFor("the soldiers' turn", () -> phone.mode() == 1);
		assertEquals(0, phone.board()[chain[2]]);
		// Two captures take the soldiers from 10 to 8.
		assertEquals(8, count(phone.board(), 2));

		phone.waitForTurn(0);
		phone.cursorTo(chain[3]);
		phone.key(SELECT);
		// After the chain 赵云 stands on (6,1) or (2,1). He steps one cell east if that cell is
		// empty, otherwise one cell west.
		int step = phone.board()[chain[3] + 1] == 0 ? chain[3] + 1 : chain[3] - 1;
		phone.cursorTo(step);
		phone.key(SELECT);
		phone.waitFor("the step", () -> phone.board()[step] == 1 && phone.board()[chain[3]] == 0);
		phone.waitFor("the soldiers' turn", () -> phone.mode() == 1);
	}

	@Test
	public void playingSoldiers() {
		phone = newGame(RIGHT_SOFT);
		assertTrue(phone.game().playingAsCao);
		phone.waitForTurn(1);
		// The cursor starts on (4,1), the first soldier in row order on level 0.
		assertEquals("the cursor starts on the first soldier", cell(4, 1), (byte) get(phone.game(), "selectedCell"));
		// A sideways step of the first soldier opens a chain of four behind one of 赵云's two equal jumps.
		phone.cursorTo(cell(1, 5));
		phone.key(SELECT);
		phone.cursorTo(cell(1, 6));
		phone.key(SELECT);
		phone.waitFor("the soldier's step", () -> phone.board()[cell(1, 6)] == 2 && phone.board()[cell(1, 5)] == 0);

		// The computer's 赵云 has jumped once the soldier count drops below 10.
		phone.waitFor("赵云's jump", () -> count(phone.board(), 2) < 10);
		phone.waitForTurn(1);
		// 赵云 has left (4,5), and one of the two chain-opening soldiers is gone.
		assertNotEquals(1, phone.board()[cell(4, 5)]);
		assertTrue("a jumped soldier", phone.board()[CHAINS[0][0]] == 0 || phone.board()[CHAINS[1][0]] == 0);
	}

	@Test
	public void overviewOpensWithRightKeyAndSelectGoesBack() {
		phone = newGame(LEFT_SOFT);
		phone.waitForTurn(0);
		// RIGHT_SOFT on the human's turn opens the whole-board overview, which is mode 2.
		phone.key(RIGHT_SOFT);
		phone.waitFor("the overview", () -> phone.mode() == 2);
		assertTrue(phone.game().canContinue());
		phone.key(SELECT);
		phone.waitFor("the board", () -> phone.mode() == 0);
	}

	@Test
	public void gameMenuSavesRestartsAndGoesBackToMainMenu() throws Exception {
		phone = newGame(LEFT_SOFT);
		phone.waitForTurn(0);
		phone.key(LEFT_SOFT);
		phone.waitForMenu();
		assertArrayEquals(new String[] { "保存游戏", "重新开始", "游戏介绍", "游戏帮助", "返回主菜单" }, phone.menu());
		// SELECT on the first item, 保存游戏, writes the record that savedRecord reads back.
		phone.key(SELECT);
		phone.waitFor("the save", () -> savedRecord() != null);
		byte[] record = savedRecord();
		assertEquals(85, record.length);
		// The header bytes are sound on, the 赵云 side, mode 0 and level 0.
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, Arrays.copyOf(record, 4));
		assertArrayEquals(phone.board(), Arrays.copyOfRange(record, 4, 85));

		phone.waitForTurn(0);
		phone.cursorTo(cell(4, 5));
		// 赵云 steps from (4,5) to (4,6), so the board differs from LEVEL_0 and the restart below
		// has something to undo.
		phone.keys(SELECT, DOWN, SELECT);
		phone.waitForTurn(0);
		phone.key(LEFT_SOFT);
		phone.waitForMenu();
		// DOWN and SELECT pick 重新开始, which brings back level 0's start.
		phone.keys(DOWN, SELECT);
		phone.waitFor("the level again", () -> Arrays.equals(LEVEL_0, phone.board()));

		phone.waitForTurn(0);
		phone.key(LEFT_SOFT);
		phone.waitForMenu();
		// UP from the first item reaches 返回主菜单, and SELECT asks whether to save.
		phone.keys(UP, SELECT);
		phone.waitForPanel("是否保存当前游戏？");
		// A copy is taken because board() returns the game's own array.
		byte[] board = phone.board().clone();
		// LEFT_SOFT answers 是, so the record written before the main menu must match the board at
		// the time of the question.
		phone.key(LEFT_SOFT);
		phone.waitFor("the main menu", () -> phone.screen() == MAIN_MENU);
		assertArrayEquals(board, Arrays.copyOfRange(savedRecord(), 4, 85));
	}

	@Test
	public void stageTextsShowWithPortraitsAtStartAndAfterFirstCapture() {
		phone = newGame(LEFT_SOFT);
		HuarongGame game = phone.game();
		List<String> texts = new ArrayList<>();
		List<int[]> portraits = new ArrayList<>();
		// Distinct panels are collected until six have shown: the five opening stage texts, then
		// the 赵云 hint.
		phone.waitFor("the opening texts", () -> {
			record(texts, portraits);
			return texts.size() == 6;
		});
		String[] names = get(game, "stageTexts");
		byte[][] defs = get(game, "stageDefs");
		// The portrait set is the sprite table entry named by imageIds[1][2]. Stage k's portrait
		// must be the very entry that defs[k][1] picks from that set; assertSame compares the
		// arrays by identity.
		int[][] portraitSet = phone.canvas.spriteTable[game.imageIds[1][2]];
		for (int stage = 0; stage < 5; stage++) {
			assertEquals(names[stage], texts.get(stage));
			assertSame(portraitSet[defs[stage][1]], portraits.get(stage));
		}
		assertTrue("then the 赵云 hint", texts.get(5).startsWith("赵云可八方移动"));

		phone.waitForTurn(0);
		int[] chain = phone.board()[CHAINS[0][0]] == 2 ? CHAINS[0] : CHAINS[1];
		phone.cursorTo(cell(4, 5));
		phone.key(SELECT);
		phone.cursorTo(chain[1]);
		phone.key(SELECT);
		// The first capture brings a seventh text, stage 5, with its own portrait.
		phone.waitFor("the capture text", () -> {
			record(texts, portraits);
			return texts.size() == 7;
		});
		assertEquals(names[5], texts.get(6));
		assertSame(portraitSet[defs[5][1]], portraits.get(6));
	}

	/** Notes a text panel the first time it shows. */
	void record(List<String> texts, List<int[]> portraits) {
		String text = phone.panel();
		int[] portrait = get(phone.canvas, "panelPortrait");
		// A text is compared only with the last one noted, so polls of the same panel add it once,
		// while a text returning after another one would be added again.
		if (text != null && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text))) {
			texts.add(text);
			portraits.add(portrait);
		}
	}
}
