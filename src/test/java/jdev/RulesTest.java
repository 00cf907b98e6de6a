/*
 * Tests that call the game's rule methods directly by reflection, on one phone started in
 * @BeforeClass and left waiting in its main menu until @AfterClass closes it. Each test builds its
 * positions with position(), which writes rows into the game's live board array and rebuilds
 * pieces and history. It then checks move targets, capture chains, repeat counting, win results,
 * the computer's move choice and the save record layout.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the game of a started phone that waits in its main menu.
 */
public class RulesTest {

	/**
	 * The three fields are shared by all tests, so each test must set up its own position before
	 * it checks anything.
	 */
	static Phone phone;
	static HuarongGame game;
	static byte[] board;

	@BeforeClass
	public static void start() {
		phone = atMainMenu();
		game = phone.game();
		// board is the game's own array, not a copy, so writes here and moves made by the game are
		// seen on both sides.
		board = get(game, "board");
	}

	@AfterClass
	public static void stop() {
		phone.close();
	}

	/** Sets up a position with its pieces, as a level start does. */
	static void position(boolean cao, String... rows) {
		game.playingAsCao = cao;
		game.animating = false;
		// Loading level 0 comes first, because it sets up the board. The rows are then copied into
		// the same array so that the board field still refers to the live one.
		phone.canvas.loadLevel(0, game, true);
		System.arraycopy(board(rows), 0, board, 0, 81);
		// Pieces are rebuilt from the copied board, and the move history is cleared so that repeat
		// counts from earlier tests do not carry over.
		call(game, "buildPieces", 1);
		call(game, "clearMoveHistory", -1);
		set(game, "forcedMove", false);
	}

	static int target(int from, int to) {
		// As the tests read it, the result is the jumped cell for a jump, -1 for a move not
		// allowed, -2 for the piece's own cell and -3 for a plain step.
		return (byte) call(game, "findMoveTarget", from, to, get(game, "neighborState"));
	}

	static int result() {
		// 1 means 赵云 wins, -1 means he loses and 0 means play goes on.
		return (byte) call(game, "checkGameResult");
	}

	@Test
	public void moveTargetsAndJumpLandings() {
		// 赵云 on (4,4) has soldiers on (4,2), (4,3), (5,4) and (3,5). Jumping north fails because
		// (4,2) is taken, and (6,6) has no soldier on (5,5) to jump.
		position(false, ".......", "...S...", "...S...", "...ZS..", "..S....", ".......", ".......");
		int zhao = cell(4, 4);
		// The piece is selected before its targets are asked for, and target passes the game's
		// neighborState along with the two cells.
		call(game, "selectCell", zhao, true);
		assertEquals("jump east", cell(5, 4), target(zhao, cell(6, 4)));
		assertEquals("jump south-west", cell(3, 5), target(zhao, cell(2, 6)));
		assertEquals("landing taken", -1, target(zhao, cell(4, 2)));
		assertEquals("nothing to jump", -1, target(zhao, cell(6, 6)));
		assertEquals("onto a soldier", -1, target(zhao, cell(5, 4)));
		assertEquals("diagonal step", -3, target(zhao, cell(3, 3)));
		assertEquals("itself", -2, target(zhao, zhao));

		int soldier = cell(5, 4);
		call(game, "selectCell", soldier, false);
		// The soldier on (5,4) may step north, but it may not move diagonally or jump over 赵云 to
		// (3,4).
		assertEquals("soldier step", -3, target(soldier, cell(5, 3)));
		assertEquals("soldiers do not step diagonally", -1, target(soldier, cell(6, 5)));
		assertEquals("soldiers do not jump", -1, target(soldier, cell(3, 4)));
	}

	@Test
	public void captureChains() {
		position(false, ".......", ".......", "...SS..", "...ZS..", ".......", ".......", "S.....S");
		byte[] before = board.clone();
		// The board must be unchanged after the search, so searchDepth works on copies.
		assertEquals(3, (byte) call(game, "searchDepth", board, cell(4, 4)));
		assertArrayEquals("searched on copies", before, board);

		position(false, ".......", ".....S.", ".......", "....S..", "...Z...", ".......", "S.....S");
		// The jump (4,5)→(6,3) over (5,4) leaves (6,2) as a soldier with (6,1) empty behind it, so
		// forcedMove is set.
		assertTrue("a jump", (boolean) call(game, "applyMove", cell(4, 5), cell(6, 3), cell(5, 4)));
		assertTrue("a further jump is open", (boolean) get(game, "forcedMove"));
		call(game, "removePiece", cell(5, 4), -1);
		assertEquals(0, board[cell(5, 4)]);
		assertTrue((boolean) get(game, "forcedMove"));
		call(game, "selectCell", cell(6, 3), true);
		// During the chain a plain step from (6,3) is refused, and only the jump to (6,1) over
		// (6,2) is allowed.
		assertEquals("only jumps in a chain", -1, target(cell(6, 3), cell(7, 3)));
		assertEquals(cell(6, 2), target(cell(6, 3), cell(6, 1)));
	}

	@Test
	public void repeatCounter() {
		position(false, "Z......", ".......", ".......", ".......", ".......", "SSSS...", "SSSS...");
		byte[][] history = get(game, "moveHistory");
		int a = cell(2, 6), b = cell(2, 5);
		for (int i = 0; i < 3; i++) {
			// The last two arguments stay 1 and 3 for all six calls, and three round trips of a→b
			// and b→a make the counter 3.
			call(game, "recordMove", a, b, 1, 3);
			call(game, "recordMove", b, a, 1, 3);
		}
		assertEquals("a soldier's shuttle counts", 3, history[1][2]);
		call(game, "recordMove", a, cell(3, 5), 1, 3);
		assertEquals("another move starts again", 0, history[1][2]);
		call(game, "recordMove", cell(3, 5), a, 1, 3);
		// A different last argument, 4, also resets the counter, as its message says.
		call(game, "recordMove", a, cell(3, 5), 1, 4);
		assertEquals("another soldier starts again", 0, history[1][2]);
	}

	@Test
	public void winChecks() {
		position(false, "ZSS....", "SS.....", "S.S....", ".......", ".......", ".......", "......S");
		// Every neighbour and every landing is taken, so 赵云 is boxed in. Emptying (3,3) opens the
		// jump over (2,2).
		assertEquals("boxed in", -1, result());
		board[cell(3, 3)] = 0;
		assertEquals("a jump out", 0, result());
		position(false, "ZSS....", "SS.....", "S.S....", ".......", ".......", ".......", ".......");
		// Without the soldier on (7,7) only six remain, and the win counts even though 赵云 is boxed
		// in.
		assertEquals("six soldiers left wins even boxed in", 1, result());

		position(false, "Z......", ".......", ".......", ".......", ".......", "SSSS...", "SSSS...");
		assertEquals(0, result());
		byte[][] history = get(game, "moveHistory");
		history[1][2] = 3;
		assertEquals("the soldiers' shuttle", 1, result());
		// With both counters at 3 the result is -1, so 赵云's own shuttle decides before the
		// soldiers' one.
		history[0][2] = 3;
		assertEquals("赵云's shuttle", -1, result());
	}

	@Test
	public void computerSoldiersMoveThreatenedSoldierFirst() {
		// The soldier on (4,3) can be jumped, because (4,2) behind it is empty. The computer moves
		// it away and keeps all 7 soldiers.
		position(false, ".......", ".......", "...S...", "...Z...", ".......", "S.....S", "SS...SS");
		call(game, "refreshAiTables");
		call(game, "chooseAiMove");
		assertEquals(0, board[cell(4, 3)]);
		assertEquals(7, count(board, 2));
	}

	@Test
	public void computerSoldiersMoveWhenThreatenedSoldierCannotMove() {
		// Only the soldier on (3,3) can be jumped, landing on (2,2), but all four of its
		// neighbours are soldiers. Another soldier must move instead: two cells change and (3,3)
		// stays.
		position(false, ".......", "..SS...", ".SSS...", ".SSZ...", ".......", ".......", "......S");
		byte[] before = board.clone();
		call(game, "refreshAiTables");
		call(game, "chooseAiMove");
		assertEquals(2, differences(before, board).size());
		assertEquals(2, board[cell(3, 3)]);
	}

	@Test
	public void computerZhaoYunJumpsWhenItCanElseStepsTowardTheSoldiers() {
		// With the player on the 曹兵 side, the computer plays 赵云. The soldier on (5,4) with (6,4)
		// empty gives him a jump.
		position(true, "S......", "S......", "S......", "...ZS..", "S......", "S......", "SS.....");
		call(game, "selectCell", cell(4, 4), true);
		call(game, "refreshAiTables");
		call(game, "chooseAiMove");
		assertEquals("jumped", 1, board[cell(6, 4)]);

		// With no soldier next to 赵云, he steps west toward the soldiers on column 1.
		position(true, "S......", "S......", "S......", "...Z...", "S......", "S......", "SS.....");
		call(game, "selectCell", cell(4, 4), true);
		call(game, "refreshAiTables");
		call(game, "chooseAiMove");
		assertEquals("stepped west", 1, board[cell(3, 4)]);
	}

	@Test
	public void saveRecordFieldOrder() throws Exception {
		position(true, "S.....S", ".S.S...", "..Z....", "S......", "...S.S.", ".......", "SS...SS");
		game.soundEnabled = false;
		set(game, "mode", (byte) 1);
		game.levelIndex = 5;
		byte[] saved = board.clone();
		// The four header bytes are written in the order sound, 曹兵 side, mode, level, then the 81
		// board cells.
		assertTrue((boolean) call(game, "saveGame", 0));
		byte[] record = savedRecord();
		assertArrayEquals(new byte[] { 0, 1, 1, 5 }, Arrays.copyOf(record, 4));
		assertArrayEquals(saved, Arrays.copyOfRange(record, 4, 85));

		game.soundEnabled = true;
		game.playingAsCao = false;
		set(game, "mode", (byte) 0);
		game.levelIndex = 0;
		// Every field and the board are changed before loading, so each value checked below can
		// only have come from the record.
		Arrays.fill(board, (byte) 0);
		assertTrue(game.loadGame());
		assertFalse(game.soundEnabled);
		assertTrue(game.playingAsCao);
		assertEquals(1, phone.mode());
		assertEquals(5, game.levelIndex);
		assertArrayEquals(saved, board);
	}
}
