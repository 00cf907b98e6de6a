/*
 * Runs a board game on a 9×9 grid in which one piece, 赵云 (board value 1), faces a group of
 * soldiers, 曹兵 (value 2). The human plays one side and the computer plays the other, and the class
 * also drives stage texts, capture animation, drawing and record-store saves. update runs once per
 * frame: it steps the dialog state kept in counters[1], sends the key to the handler for the
 * current mode, plays pending stage texts and rebuilds the sorted sprite list, after which render
 * draws the layers. A move goes through selectCell, which fills neighborState, then
 * findMoveTarget, which classifies the cursor cell against it, then applyMove or removePiece,
 * which change board and moveHistory. checkGameResult turns the board and the repeat counts into a
 * win or loss stage, and startLevel must run first because buildPieces is what clears levelDone.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * 游戏逻辑控制类
 */
public class HuarongGame {
	/**
	 * Colours used by renderGrid for the cell border and cell fill, and for the discs of values 1
	 * and above 1. The two disc colours also tint the thinking label.
	 */
	static final int COLOR_CELL_BORDER = 11301120;
	static final int COLOR_CELL_FILL = 16758272;
	static final int COLOR_PURPLE_CELL = 7209024;
	static final int COLOR_BLUE_CELL = 1324634;
	// 棋盘背景色
	static final int COLOR_BOARD_BG = 4151415;
	// 八个方向的偏移
	static byte[][] DIRECTIONS = new byte[][]{{0, 1}, {0, -1}, {-1, 0}, {1, 0}, {-1, 1}, {-1, -1}, {1, 1}, {1, -1}};
	/**
	 * Number of updates a showMessage banner stays up; onTimeout closes it once counters[0]
	 * exceeds this value.
	 */
	static final byte MESSAGE_FRAMES = 20;
	/**
	 * Left x of the first segment of the thinking bar; each further segment is 24 pixels to the
	 * right.
	 */
	static final short START_X = 28;

	/**
	 * Capture animation state: [0] is the current frame, and [1] is the frame delay taken from the
	 * low four bits of the sprite flags.
	 */
	private byte[] rollState;

	/**
	 * Dispatch mode: 0 is 赵云's turn, 1 the soldiers' turn, 2 the overview menu, 3 the capture
	 * animation, and 4 a timed message. previousMode holds the mode to return to from 2, 3 and 4.
	 */
	private byte mode;
	private boolean pieceLifted;
	private byte spriteIndex;
	private byte previousMode;

	/**
	 * Board index of the soldier jumped by the last capture, which updateRoll removes after the
	 * animation.
	 */
	private byte capturedCell;
	/**
	 * While true, update returns at once. It is set when a level fails to load or the game ends,
	 * and cleared by buildPieces.
	 */
	private boolean levelDone;
	/** 曹兵 */
	protected Vector caoPieces;
	/** 赵云 */
	protected Vector zhaoPieces;
	/**
	 * Used when the computer plays 赵云. [0] is 0 if a jump is available and 1 otherwise, and [1..8]
	 * score the directions up, down, left, right, up-left, up-right, down-left and down-right.
	 */
	private byte[] aiState;
	/**
	 * One row per soldier when the computer plays the soldiers. [0] is -1 for a captured soldier,
	 * 0 if 赵云 can jump it and 1 otherwise, and [1..4] score the steps up, down, left and right.
	 */
	private byte[][] aiTable;
	protected Vector sprites;
	protected short[] mapImages;
	/**
	 * View state shared by the drawing helpers. [0],[1] hold the last converted point, [2..5] the
	 * visible first column, first row, column end and row end, [6],[7] the scroll offset, [8],[9]
	 * the map pixel size, and [10],[11] the map column and row counts.
	 */
	protected short[] screenState;
	protected GameCanvas canvas;
	/** 棋盘 */
	private byte[] board;
	/**
	 * [0] counts frames since the last reset and paces blinking and the AI. [1] packs four 8-bit
	 * flags and [2] two 16-bit flags, both read and written through flagValue.
	 */
	protected int[] counters;
	private int[] moveCounts;
	/**
	 * Repetition tracker per side: row 0 for 赵云 and row 1 for the soldiers. Each row holds the
	 * last from-cell, the last to-cell, the repeat count, a phase of 0, 1 or 2, and the moving
	 * piece's index.
	 */
	private byte[][] moveHistory;
	protected int[] bitMasks;
	private byte centerCell;
	private byte selectedCell;
	/**
	 * Move mask for the selected piece. Slots 0..8 are the 3×3 neighbours with 4 as the centre,
	 * and slots 9..16 are the landing cells two steps out. 0 marks open, -1 closed, -2 off the
	 * array and 1 the centre.
	 */
	private byte[] neighborState;

	protected byte[][] imageIds;
	protected byte[] layout;
	protected short[] tileIds;
	protected int[][] extraCells;
	protected int[][] cellBits;
	/**
	 * Per-level byte arrays read and written by accessCell. startLevel clears every entry.
	 */
	private byte[][] levelCells;
	private short[] viewBounds;
	protected boolean animating;
	private boolean loading;
	private String[] stageTexts;
	private byte[][] stageDefs;

	private String storeName;
	protected boolean soundEnabled;
	private Random random;
	private boolean paused;
	private boolean suspended;

	/**
	 * Progress of the computer's thinking. It rises about every third frame, and its value is how
	 * many segments of the bar are filled.
	 */
	private byte turnCounter;
	/**
	 * Index of the next stage text to show. stageCode says which run of texts is active, and
	 * update plays texts while the code matches the one expected for the stage.
	 */
	private byte stage;
	private byte stageCode;
	protected byte levelIndex;
	/**
	 * Bits 0 and 1 ask render to draw, bit 1 also makes update rebuild the sprite draw list, and
	 * any set bit triggers a canvas refresh.
	 */
	protected byte redrawFlags;
	/**
	 * True when the human plays the soldiers and the computer moves 赵云.
	 */
	protected boolean playingAsCao = false;
	protected byte[] cellSize;
	boolean moved;
	/**
	 * True while 赵云 is in a capture chain. selectCell then opens only jump landings, and
	 * updateRoll keeps the turn with 赵云.
	 */
	private boolean forcedMove;
	private boolean computerTurn;
	private boolean stageChanged;
	private boolean hintShown;
	private boolean startingLevel;
	private boolean messageVisible;
	private String message;
	protected String[][] stringTable;
	protected String title;

	/**
	 * levelDone starts true, so update does nothing until a level is built. redrawFlags starts
	 * with seven bits set so the first frame both draws and rebuilds the sprite list. viewBounds
	 * covers the full screen, and the random generator is seeded from the clock.
	 */
	public HuarongGame(GameCanvas canvas, int levels) {
		this.board = new byte[81];
		this.paused = false;
		this.stageDefs = new byte[14][2];
		this.stageTexts = new String[14];
		this.rollState = new byte[2];
		this.messageVisible = false;
		this.message = "";
		this.neighborState = new byte[17];
		this.moveHistory = new byte[2][5];
		this.moved = false;
		this.stageChanged = false;
		this.hintShown = false;
		this.forcedMove = false;
		this.animating = false;
		this.capturedCell = 0;
		this.startingLevel = false;
		this.soundEnabled = true;
		this.storeName = "game";
		this.cellSize = new byte[]{24, 24};
		this.redrawFlags = 0x7F;
		this.levelDone = true;
		this.suspended = false;
		this.moveCounts = new int[32];
		this.counters = new int[3];
		this.random = new Random();
		this.loading = false;

		this.canvas = canvas;
		this.screenState = new short[12];

		this.imageIds = new byte[2][];

		this.viewBounds = new short[4];
		this.viewBounds[0] = 0;
		this.viewBounds[1] = 0;
		this.viewBounds[2] = GameCanvas.screenWidth;
		this.viewBounds[3] = GameCanvas.screenHeight;

		this.levelCells = new byte[levels][];

		this.caoPieces = new Vector();
		this.zhaoPieces = new Vector();

		this.sprites = new Vector();
		this.random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Returns -1 when the soldiers win, 1 when 赵云 wins and 0 while play goes on. The checks run in
	 * order and a later one overwrites an earlier result, so a repeat by 赵云 decides the game even
	 * if the soldiers are already down to six.
	 */
	private byte checkGameResult() {
		int result = 0;
		int zhaoX = ((CatSprite) this.zhaoPieces.elementAt(0)).state[0];
		int zhaoY = ((CatSprite) this.zhaoPieces.elementAt(0)).state[1];
		boolean boxedIn = true;
		for (int row = 0; row < 3; row++) {
			if (!boxedIn)
				break;
			for (int col = 0; col < 3; col++) {
				if (row * 9 + col == 4) {
					continue;
				}
				// index is a neighbour of 赵云 and next is the landing cell beyond it. An empty
				// neighbour, or a soldier with an empty in-range landing, means 赵云 can still move.
				int index = (zhaoY - 1 + row) * 9 + (zhaoX - 1 + col);
				int next = (zhaoY - 2 + row * 2) * 9 + (zhaoX - 2 + col * 2);

				if (this.board[index] == 0) {
					boxedIn = false;
					break;
				} else if (this.board[index] == 2) {
					if (next < 0 || next >= this.board.length || this.board[next] != 0) {
						continue;
					} else {
						boxedIn = false;
						break;
					}
				}
			}
		}
		if (boxedIn) {
			result = -1;
		}

		// Soldiers whose state[7] is -1 have been captured. With six or fewer left 赵云 wins; for
		// example, 7 live soldiers keep the game going.
		int alive = 0;
		for (int k = 0; k < this.caoPieces.size(); k++) {
			if (((CatSprite) this.caoPieces.elementAt(k))
					.state[7] != -1) {
				alive++;
			}
		}
		if (alive <= 6) {
			result = 1;
		}

		// A side that has gone back and forth three times (count ≥ 3, see recordMove) loses. It
		// also gets a message and a forced redraw.
		if (this.moveHistory[1][2] >= 3) {
			this.stageChanged = true;
			this.redrawFlags |= 3;
			canvas.showMessage("重复走相同步，曹兵失败了！", null);
			result = 1;
		}

		if (this.moveHistory[0][2] >= 3) {
			this.stageChanged = true;
			this.redrawFlags |= 3;
			canvas.showMessage("重复走相同步，赵云失败了！", null);
			result = -1;
		}

		return (byte) result;
	}

	/**
	 * Message mode (4). After the banner has shown for more than MESSAGE_FRAMES updates, the
	 * previous mode resumes. A return to mode 0 re-selects 赵云 through resetToStart, and a return
	 * to mode 1 starts the soldiers' turn.
	 */
	private void onTimeout() {
		if (this.counters[0] > MESSAGE_FRAMES) {
			this.mode = this.previousMode;
			this.messageVisible = false;
			this.message = "";
			if (this.mode == 0) {
				resetToStart(true);
			}
			if (this.mode == 1) {
				selectNextSprite();
			}
			this.redrawFlags |= 3;
		}
	}

	/**
	 * Advances turnCounter and wraps it to 0 once it passes 5. It returns true only on the call
	 * that wraps, for example going from 5 to 6 and back to 0, and false on every other call.
	 */
	private boolean tickTurn() {
		boolean result = this.computerTurn;
		this.turnCounter++;
		if (this.turnCounter > 5) {
			result = false;
			this.turnCounter = 0;
		} else {
			result = true;
		}
		this.redrawFlags |= 3;
		return !result;
	}

	/**
	 * 赵云's turn (mode 0). The game result is checked before any input. -1 sends levels below 8 to
	 * stage 8 with code 3 and later levels to stage 12 with code 5, and 1 sends them to stage 6
	 * with code 2 or stage 10 with code 4. update turns these stages into text panels and level
	 * changes.
	 */
	private void handleMoveState(int key) {
		switch (this.checkGameResult()) {
			case -1 :
				this.computerTurn = false;
				if (this.levelIndex < 8) {
					this.stage = 8;
					this.stageChanged = true;
					this.stageCode = 3;
				} else {
					this.stage = 12;
					this.stageChanged = true;
					this.stageCode = 5;
				}
				break;
			case 0 :
				// The computer plays 赵云 here. enableTurn set turnCounter to 1 and it grows about
				// every third frame, so the tables are built at 2 and the move is made at 6 once
				// the bar has filled.
				if (this.playingAsCao) {
					if (this.counters[0] % 3 == 0) {
						this.turnCounter++;
						this.redrawFlags |= 3;
					}
					switch (this.turnCounter) {
						case 2 :
							refreshAiTables();
							break;
						case 6 :
							chooseAiMove();
							break;
						default :
							break;
					}
				} else {
					// The rules panel appears once, on the first turn after the stage has reached
					// 5. hintShown is reset only when level 0 is reloaded.
					if (!this.hintShown && this.stage >= 5) {
						this.canvas.runTextPanel(
								"赵云可八方移动，跳过单个曹兵吃掉之，可连跳。如曹兵只剩六个就能逃出获得胜利，如果被曹兵围死不能移动则游戏失败。",
								0, 70, null,
								this.canvas.spriteTable[this.imageIds[1][2]][2]);
						this.hintShown = true;
					}
					switch (key) {
						case -7 :
							openMenu();
							break;
						case -5 :
						case 53 :
							// The first confirm lifts 赵云 only if the cursor is on a 1 cell. The
							// next confirm classifies the cursor cell: -1 (not reachable) and -2
							// (same cell) are ignored, so a lifted piece stays lifted. A plain
							// step hands the turn to the soldiers, and a capture starts the
							// animation.
							if (!this.pieceLifted) {
								if (this.board[this.selectedCell] == 1) {
									this.pieceLifted = true;
									selectCell(this.selectedCell, true);
								}
							} else {
								byte res = findMoveTarget(this.centerCell, this.selectedCell,
										this.neighborState);
								if (res == -1 || res == -2) {
									break;
								}
								if (!applyMove(this.centerCell, this.selectedCell, res)) {
									selectNextSprite();
								} else {
									startRoll();
								}
							}
							break;
						// 右
						case -4 :
						case 54 : {
							// The cursor moves one cell, is clamped to columns and rows 1..7, and
							// steps back if it lands on a -1 cell. For example, cell 16 at (7,1)
							// pressed right stays at 16.
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gx++;
							if (gx > 7) {
								gx = 7;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gx--;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 左
						case -3 :
						case 52 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gx--;
							if (gx < 1) {
								gx = 1;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gx++;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 下
						case -2 :
						case 56 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gy++;
							if (gy > 7) {
								gy = 7;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gy--;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 上
						case -1 :
						case 50 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gy--;
							if (gy < 1) {
								gy = 1;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gy++;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						default :
							break;
					}
				}
				break;
			case 1 :
				this.computerTurn = false;
				if (this.levelIndex < 8) {
					this.stage = 6;
					this.stageChanged = true;
					this.stageCode = 2;
				} else {
					this.stage = 10;
					this.stageChanged = true;
					this.stageCode = 4;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Soldiers' turn (mode 1), the mirror of handleMoveState: the same result check, with the
	 * computer and human roles swapped. When the human plays 赵云 the computer picks the soldier
	 * move at turnCounter 6.
	 */
	private void handleSoldierKeys(int key) {
		switch (checkGameResult()) {
			case -1 :
				this.computerTurn = false;
				if (this.levelIndex < 8) {
					this.stage = 8;
					this.stageChanged = true;
					this.stageCode = 3;
				} else {
					this.stage = 12;
					this.stageChanged = true;
					this.stageCode = 5;
				}
				break;
			case 0 :
				if (!this.playingAsCao) {
					if (this.counters[0] % 3 == 0) {
						this.turnCounter++;
						this.redrawFlags |= 3;
					}
					switch (this.turnCounter) {
						case 2 :
							this.refreshAiTables();
							break;
						case 6 :
							chooseAiMove();
							break;
						default :
							break;
					}
				} else {
					if (!this.hintShown && this.stage >= 5) {
						this.canvas.runTextPanel(
								"曹兵能四个方向移动，不能吃赵云，只能凭人多的优势将赵云围死不能移动而获得胜利。被赵云吃剩六个则失败。",
								0, 70, null,
								this.canvas.spriteTable[this.imageIds[1][2]][0]);
						this.hintShown = true;
					}
					switch (key) {
						case -7 :
							openMenu();
							break;
						case -5 :
						case 53 :
							// Only a soldier cell can be lifted. openMoves is false because the
							// soldier branch of selectCell opens the empty orthogonal neighbours
							// regardless.
							if (!this.pieceLifted) {
								if (this.board[this.selectedCell] == 2) {
									this.pieceLifted = true;
									selectCell(this.selectedCell, false);
								}
							} else {
								// -3 is a one-step move into an open orthogonal slot: removePiece
								// moves the soldier and resetToStart passes the turn to 赵云. Any
								// other confirm re-selects; on another soldier it lifts that one,
								// and elsewhere the selection drops to the bare centre.
								byte res = findMoveTarget(this.centerCell, this.selectedCell,
										this.neighborState);
								if (res == -3) {
									removePiece(this.centerCell, this.selectedCell);
									resetToStart(true);
								} else {
									this.pieceLifted = board[this.selectedCell] == 2;
									selectCell(this.selectedCell, false);
									this.redrawFlags |= 3;
								}
							}
							break;
						// 右
						case -4 :
						case 54 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gx++;
							if (gx > 7) {
								gx = 7;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gx--;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 左
						case -3 :
						case 52 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gx--;
							if (gx < 1) {
								gx = 1;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gx++;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 下
						case -2 :
						case 56 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gy++;
							if (gy > 7) {
								gy = 7;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gy--;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						// 上
						case -1 :
						case 50 : {
							int gx = this.selectedCell % 9;
							int gy = this.selectedCell / 9;
							gy--;
							if (gy < 1) {
								gy = 1;
							}
							if (this.board[gy * 9 + gx] == -1) {
								gy++;
							}
							this.selectedCell = (byte) (gy * 9 + gx);
							this.redrawFlags |= 3;
							break;
						}
						default :
							break;
					}
				}
				break;
			case 1 :
				this.computerTurn = false;
				if (this.levelIndex < 8) {
					this.stage = 6;
					this.stageChanged = true;
					this.stageCode = 2;
				} else {
					this.stage = 10;
					this.stageChanged = true;
					this.stageCode = 4;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * In menu mode the same key codes that open the menu or confirm a move return to the mode
	 * saved by openMenu.
	 */
	protected void onBackKey(int key) {
		switch (key) {
			case -7 :
			case -5 :
			case 53 :
				this.mode = this.previousMode;
				this.redrawFlags |= 3;
				break;
			default :
				break;
		}
	}

	void saveGameQuietly(int id) {
		saveGame(0);
	}

	/**
	 * Input is ignored while a piece animates. Otherwise the key goes to the handler for the
	 * current mode, and modes 3 and 4 only step their timers.
	 */
	private boolean dispatchKey(int key) {
		if (this.animating) {
			return false;
		}
		switch (this.mode) {
			case 0 :
				handleMoveState(key);
				break;
			case 1 :
				handleSoldierKeys(key);
				break;
			case 2 :
				onBackKey(key);
				break;
			case 3 :
				updateRoll();
				break;
			case 4 :
				onTimeout();
				break;
			default :
				break;
		}
		return false;
	}

	/**
	 * Nothing is drawn while a saved game is loading. Layers are drawn only when bit 0 or 1 of
	 * redrawFlags is set, and the flags are cleared afterwards in every case, so each visible
	 * change must set them again.
	 */
	void render(Graphics graphics) {
		if (this.loading) {
			return;
		}
		if ((this.redrawFlags & 3) != 0) {
			renderBackground(graphics);
			renderPieceHints(graphics);
			renderBoard(graphics);
			renderGrid(graphics);
			renderThinking(graphics);
			renderRollPanel(graphics);
			renderMessage(graphics);
		}
		this.redrawFlags = 0;
	}

	/**
	 * During the capture animation, draws a black band from 2/7 to 5/7 of the screen height (on a
	 * 210-pixel screen, y 60 with height 90) and the current rollState[0] frame centred on it.
	 */
	private void renderRollPanel(Graphics graphics) {
		if (this.animating) {
			return;
		}
		if (this.mode == 3) {
			graphics.setColor(0);
			graphics.fillRect(0, (GameCanvas.screenHeight / 7) * 2, GameCanvas.screenWidth,
					(GameCanvas.screenHeight / 7) * 3);
			this.canvas.drawSpriteFrame(graphics,
					this.canvas.spriteTable[this.imageIds[1][3]][0], GameCanvas.screenWidth / 2,
					GameCanvas.screenHeight / 2, this.rollState[0], -1, this.viewBounds);
		}
	}

	/**
	 * Runs only once selectCell has marked slot 4. Each open neighbour and each open landing gets
	 * a marker. The cursor then blinks between even and odd frames, and while a piece is lifted it
	 * adds one frame set for a plain step (-3) and another for a jump (result ≥ 0).
	 */
	private void renderPieceHints(Graphics graphics) {
		if (this.neighborState[4] != 1) {
			return;
		}
		int centerY = this.centerCell / 9;
		int centerX = this.centerCell % 9;
		short[] point = new short[2];

		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int idx = row * 3 + col;
				cellToScreen(centerX - 1 + col, centerY - 1 + row, point);
				if (idx != 4) {
					if (this.neighborState[idx] == 0) {
						this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
								point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
								1);
					}
					// Maps neighbour slot idx to its landing slot: 0..3 become 9..12 and 5..8
					// become 13..16. For example, slot 7 below the centre uses slot 15, drawn two
					// rows down.
					if (this.neighborState[idx + 9 - (idx > 4 ? 1 : 0)] == 0) {
						cellToScreen(centerX - 2 + col * 2, centerY - 2 + row * 2, point);
						this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
								point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
								1);
					}
				}
			}
		}
		int selectedY = this.selectedCell / 9;
		cellToScreen(this.selectedCell % 9, selectedY, point);
		if (this.counters[0] % 2 == 0) {
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
					point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
					0);
			if (this.pieceLifted && this.findMoveTarget(this.centerCell, this.selectedCell,
					this.neighborState) == -3) {
				this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
						point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
						2);
			} else if (this.pieceLifted && this.findMoveTarget(this.centerCell, this.selectedCell,
					this.neighborState) >= 0) {
				this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
						point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
						4);
			}
		} else if (this.pieceLifted && this.findMoveTarget(this.centerCell, this.selectedCell,
				this.neighborState) == -3) {
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
					point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
					3);
		} else if (this.pieceLifted && this.findMoveTarget(this.centerCell, this.selectedCell,
				this.neighborState) >= 0) {
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
					point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
					5);
			this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
					point[0] + this.screenState[6], point[1] + this.screenState[7], 5,
					6);
		}
	}

	/**
	 * Draws a box 8 pixels wider and taller than the text, centred on screen, with the text inset
	 * 4 pixels. For example, text 100 wide on a 176-pixel screen gives a box at x 34, 108 wide.
	 */
	private void renderMessage(Graphics graphics) {
		if (!this.messageVisible) {
			return;
		}
		if (this.message == null) {
			return;
		}
		int width = this.canvas.font.stringWidth(this.message) + 8;
		this.canvas.drawFrame(graphics, (GameCanvas.screenWidth - width) / 2,
				(GameCanvas.screenHeight - this.canvas.font.getHeight() - 8) / 2, width,
				this.canvas.font.getHeight() + 8, 15466420);
		graphics.setColor(0);
		graphics.drawString(this.message, (GameCanvas.screenWidth - width) / 2 + 4,
				(GameCanvas.screenHeight - this.canvas.font.getHeight() - 8) / 2 + 4, 0);
	}

	/**
	 * Walks the visible rows, and within each row the columns from right to left, stepping by
	 * layout[6] and layout[7] per column and by layout[9] and layout[8] per row. Each cell draws
	 * its animated map layer, then the sorted sprites that belong to it, and overlays are drawn
	 * last for every sprite.
	 */
	private void renderBoard(Graphics graphics) {
		if (this.cellBits == null) {
			return;
		}
		this.cellToScreen(this.screenState[4] - 1, this.screenState[3], screenState);
		int destX = this.screenState[0] + this.screenState[6];
		int destY = this.screenState[1] + this.screenState[7];
		int drawIndex = 0;
		int spriteOffsetX = this.layout[10] >> 1;
		int spriteOffsetY = this.layout[11] >> 1;
		for (int row = this.screenState[3]; row < this.screenState[5]; row++) {
			int lineX = destX;
			int lineY = destY;
			// With layout type 5, even rows shift right by half a tile width.
			if (this.layout[0] == 5 && row % 2 == 0) {
				lineX += this.layout[10] >> 1;
			}
			for (int col = this.screenState[4] - 1; col >= this.screenState[2]; col--) {
				boolean valid = true;
				// For layout types 2 and up, cells whose half-tile box lies wholly outside
				// viewBounds are skipped. Sprites in those cells still advance drawIndex, so the
				// ordering stays correct.
				if (this.layout[0] >= 2) {
					if (lineX + spriteOffsetX <= this.viewBounds[0] || lineY + spriteOffsetY <= this.viewBounds[1]
							|| lineX - spriteOffsetX >= this.viewBounds[2]
							|| lineY - spriteOffsetY >= this.viewBounds[3]) {
						valid = false;
					}
				}
				if (valid) {
					// 画格位
					int mapId = this.cellBits[row][col] >> this.layout[2] & this.bitMasks[1];
					// The layer value comes from cellBits at the shift in layout[2] and the mask
					// in bitMasks[1]. Value n draws image imageIds[0][n-1], and 0 draws nothing.
					if (mapId > 0) {
						this.canvas.drawSpriteFrame(graphics, this.canvas.spriteTable[this.imageIds[0][mapId - 1]][0],
								lineX, lineY, this.counters[0], -1, this.viewBounds);
					}
				}
				// 图层
				for (; drawIndex < this.sprites.size(); drawIndex++) {
					CatSprite spr = (CatSprite) this.sprites.elementAt(drawIndex);
					// drawIndex is shared by all cells, so each sprite is painted once. The sprite
					// list is sorted, and a sprite is painted at the first cell that is not before
					// its own row and column in the right-to-left walk.
					if (spr.state[1] > row || spr.state[1] == row && spr.state[0] < col) {
						break;
					}
					if (valid) {
						spr.paint(graphics, this.viewBounds);
					}
				}
				lineX -= this.layout[6];
				lineY += this.layout[7];
			}
			destX += this.layout[9];
			destY += this.layout[8];
		}
		for (int i = 0; i < this.sprites.size(); i++) {
			((CatSprite) this.sprites.elementAt(i)).paintOverlay(graphics, this.viewBounds);
		}
	}

	/**
	 * Clears the view rectangle to black, then draws ground tiles using the same walk and culling
	 * as renderBoard. Ground field value v selects tileIds[2v-2], so v = 3 uses tileIds[4]; 0 and
	 * values past the array draw nothing.
	 */
	private void renderBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(this.viewBounds[0], this.viewBounds[1],
				this.viewBounds[2] - this.viewBounds[0], this.viewBounds[3] - this.viewBounds[1]);
		if (this.cellBits == null) {
			return;
		}
		this.cellToScreen(this.screenState[4] - 1, this.screenState[3], screenState);
		int destX = this.screenState[0] + this.screenState[6];
		int destY = this.screenState[1] + this.screenState[7];
		int spriteOffsetX = this.layout[10] >> 1;
		int spriteOffsetY = this.layout[11] >> 1;
		for (int row = this.screenState[3]; row < this.screenState[5]; row++) {
			int lineX = destX;
			int lineY = destY;
			if (this.layout[0] == 5 && row % 2 == 0) {
				lineX += this.layout[10] >> 1;
			}
			for (int col = this.screenState[4] - 1; col >= this.screenState[2]; col--) {
				boolean valid = true;
				if (this.layout[0] >= 2) {
					if (lineX + spriteOffsetX <= this.viewBounds[0] || lineY + spriteOffsetY <= this.viewBounds[1]
							|| lineX - spriteOffsetX >= this.viewBounds[2]
							|| lineY - spriteOffsetY >= this.viewBounds[3]) {
						valid = false;
					}
				}
				if (valid) {
					// 画地块
					int cellId = (this.cellBits[row][col] >> this.layout[1] & this.bitMasks[0]) * 2;
					if (cellId > 0 && cellId <= this.tileIds.length) {
						this.canvas.drawTile(graphics, this.tileIds[cellId - 2], lineX, lineY,
								this.viewBounds, 0);
					}
				}
				lineX -= this.layout[6];
				lineY += this.layout[7];
			}
			destX += this.layout[9];
			destY += this.layout[8];
		}
	}

	/**
	 * Menu overview (mode 2). Each non -1 cell becomes a screen/9 square with a 1-pixel border and
	 * a disc inset by 3 pixels for a piece. On a 180-pixel wide screen, cell 40 sits at x 80, 20
	 * pixels wide.
	 */
	private void renderGrid(Graphics graphics) {
		if (this.mode == 2) {
			int cellWidth = GameCanvas.screenWidth / 9;
			int cellHeight = GameCanvas.screenHeight / 9;
			graphics.setColor(COLOR_BOARD_BG);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			for (int i = 0; i < this.board.length; i++) {
				if (this.board[i] == -1) {
					continue;
				}
				graphics.setColor(COLOR_CELL_BORDER);
				graphics.fillRect(i % 9 * cellWidth, i / 9 * cellHeight, cellWidth, cellHeight);
				graphics.setColor(COLOR_CELL_FILL);
				graphics.fillRect(i % 9 * cellWidth + 1, i / 9 * cellHeight + 1, cellWidth - 2, cellHeight - 2);
				if (this.board[i] > 1) {
					graphics.setColor(COLOR_BLUE_CELL);
					graphics.fillArc(i % 9 * cellWidth + 3, i / 9 * cellHeight + 3, cellWidth - 6, cellHeight - 6,
							0, 360);
				} else if (this.board[i] > 0) {
					graphics.setColor(COLOR_PURPLE_CELL);
					graphics.fillArc(i % 9 * cellWidth + 3, i / 9 * cellHeight + 3, cellWidth - 6, cellHeight - 6,
							0, 360);
				}
			}
		}
	}

	/**
	 * While the computer's turn is running and no stage text is pending, draws a five-segment bar
	 * at mid height with distinct end pieces, fills turnCounter segments, and labels it with the
	 * name of the side the computer plays.
	 */
	private void renderThinking(Graphics graphics) {
		if (this.animating) {
			return;
		}
		if (this.computerTurn && !this.stageChanged) {
			for (int i = 0; i < 5; i++) {
				switch (i) {
					case 0 :
						this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites, START_X,
								GameCanvas.screenHeight / 2, 4, 0);
						break;
					case 4 :
						this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites, START_X + i * 24,
								GameCanvas.screenHeight / 2, 4, 1);
						break;
					default :
						this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites, START_X + i * 24,
								GameCanvas.screenHeight / 2, 4, 2);
						break;
				}
			}
			for (int i = 0; i < this.turnCounter; i++) {
				this.canvas.drawVectorSprite(graphics, this.canvas.uiSprites,
						START_X + i * 24, GameCanvas.screenHeight / 2, 7, -1);
			}
			String[] names = {"赵云", "曹兵"};
			String text = "思考中...";
			int labelColor = 0xFFFFFF;
			String displayText;
			int textColor;
			if (this.playingAsCao) {
				displayText = names[0] + text;
				textColor = COLOR_BLUE_CELL;
			} else {
				displayText = names[1] + text;
				textColor = COLOR_PURPLE_CELL;
			}
			int textX = (GameCanvas.screenWidth - this.canvas.font.stringWidth(displayText)) / 2;
			int textY = GameCanvas.screenHeight / 2 - this.canvas.font.getHeight() / 2 + 2;
			GameCanvas.drawShadowText(displayText, textX, textY, graphics, textColor, labelColor);
		}
	}

	/** 计算从 start 起最多可连跳吃子的次数 */
	private byte searchDepth(byte[] stateGrid, int start) {
		// depths[k] holds the chain length through direction k, using the eight non-centre slots.
		// The result is the longest chain, and 0 when no jump is possible.
		byte[] depths = new byte[8];
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 3; row++) {
				int offset = row * 3 + col;
				if (offset == 4) {
					continue;
				}
				if (offset > 4) {
					offset--;
				}
				// jumped is the neighbour cell and landing is the cell two steps out. Each branch
				// works on its own copy of the grid with the soldier removed and 赵云 moved, so
				// sibling directions don't see each other's captures. From 40, a soldier on 31
				// with 22 empty scores 1 plus the depth from 22.
				int jumped = (start / 9 - 1 + row) * 9 + start % 9 - 1 + col;
				int landing = (start / 9 - 2 + 2 * row) * 9 + start % 9 - 2 + 2 * col;
				if (landing >= 0 && landing < stateGrid.length && stateGrid[jumped] == 2
						&& stateGrid[landing] == 0) {
					byte[] newState = new byte[stateGrid.length];
					for (int idx = 0; idx < stateGrid.length; idx++) {
						newState[idx] = stateGrid[idx];
					}
					newState[jumped] = 0;
					newState[landing] = 1;
					newState[start] = 0;
					depths[offset] = (byte) (searchDepth(newState, landing) + 1);
				}
			}
		}
		byte maxDepth = 0;
		for (int k = 0; k < depths.length; k++) {
			if (depths[k] > maxDepth) {
				maxDepth = depths[k];
			}
		}
		return maxDepth;
	}

	int clamp(int value, int minVal, int maxVal) {
		if (value < minVal) {
			value = minVal;
		}
		if (value > maxVal) {
			value = maxVal;
		}
		return value;
	}

	/**
	 * The menu is not opened while the canvas shows dialog lines. The current mode is kept so
	 * onBackKey can return to it.
	 */
	protected void openMenu() {
		if (this.canvas.dialogLines != null) {
			return;
		}
		this.previousMode = this.mode;
		this.mode = 2;
		this.redrawFlags |= 3;
	}

	/**
	 * Reads field bitIndex (0..4) of a cell: shift layout[bitIndex+1], mask bitMasks[bitIndex].
	 * With shift 4 and mask 15, a cell holding 0x35 gives 3. Out-of-range fields, a zero mask and
	 * coordinates off the map all give 0.
	 */
	int getCellBits(int x, int y, int bitIndex) {
		if (bitIndex < 0 || bitIndex > 4) {
			return 0;
		}
		int mask = this.bitMasks[bitIndex];
		if (mask == 0) {
			return 0;
		}
		int shift = this.layout[bitIndex + 1];
		if (x < 0 || y < 0 || y >= this.cellBits.length || x >= this.cellBits[y].length) {
			return 0;
		}
		return this.cellBits[y][x] >> shift & mask;
	}

	/**
	 * Writes the field that getCellBits reads and returns false on the same bad inputs. The value
	 * is masked first, so with mask 15 a value of 0x1A stores 0xA and neighbouring fields are
	 * untouched.
	 */
	boolean setCellBits(int x, int y, int bitIndex, int newValue) {
		if (bitIndex < 0 || bitIndex > 4) {
			return false;
		}
		int mask = this.bitMasks[bitIndex];
		if (mask == 0) {
			return false;
		}
		int shift = this.layout[bitIndex + 1];
		if (x < 0 || y < 0 || y >= this.cellBits.length || x >= this.cellBits[y].length) {
			return false;
		}

		newValue &= mask;
		this.cellBits[y][x] &= ~(mask << shift);
		this.cellBits[y][x] |= newValue << shift;

		return true;
	}

	/**
	 * False only when the dialog state is 4 (normal play) and the menu is not open.
	 */
	protected boolean canContinue() {
		return this.flagValue(0, 0, false) != 4 || this.mode == 2;
	}

	/**
	 * Writes sound flag, side, mode, level and the 81 board bytes, 85 bytes in all, as the only
	 * record of a freshly created store. Returns true only after that record was added and the
	 * store closed.
	 */
	boolean saveGame(int i) {
		boolean success = false;
		byte[] bytes = null;
		ByteArrayOutputStream baostr = new ByteArrayOutputStream();

		DataOutputStream os1 = new DataOutputStream(baostr);
		try {
			try {
				os1.writeBoolean(this.soundEnabled);
				os1.writeBoolean(this.playingAsCao);
				os1.writeByte(this.mode);
				os1.writeByte(this.levelIndex);
				for (int i1 = 0; i1 < this.board.length; i1++) {
					os1.writeByte(this.board[i1]);
				}
				// The old store is dropped so the new record becomes its first. An exception here,
				// for example when no store exists yet, is swallowed and saving goes on.
				RecordStore.deleteRecordStore(this.storeName);
			} catch (Exception ex) {
			}
			os1.close();
			bytes = baostr.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
			try {
				rs.addRecord(bytes, 0, bytes.length);
			} finally {
				rs.closeRecordStore();
			}
			success = true;
		} catch (Exception ex) {
		}
		return success;
	}

	/**
	 * Enters the capture animation (mode 3) from frame 0 and sets every redraw bit so the panel
	 * appears at once.
	 */
	private void startRoll() {
		this.previousMode = this.mode;
		this.mode = 3;
		this.rollState[1] = (byte) (this.canvas.spriteFlags[this.imageIds[1][3]] & 0x0F);
		this.rollState[0] = 0;
		this.redrawFlags = 0x7F;
	}

	/**
	 * Frame step of the capture animation. rollState[1] is the per-frame delay, and below 2 it
	 * advances every frame. After the last frame the soldier on capturedCell is removed and stage
	 * 5 / code 1 is set so update shows text entry 5. The turn then passes to the soldiers or, in
	 * a capture chain, stays with 赵云.
	 */
	private void updateRoll() {
		// With a delay of 3, the frame advances only on updates where counters[0] is a multiple of
		// 3. Delays 0 and 1 advance on every update.
		if (this.rollState[1] < 2 || this.counters[0] % this.rollState[1] == 0) {
			this.rollState[0]++;
			if (this.rollState[0] >= this.canvas.spriteTable[this.imageIds[1][3]][0].length) {
				removePiece(this.capturedCell, -1);
				this.stage = 5;
				this.stageChanged = true;
				this.stageCode = 1;
				if (!this.forcedMove) {
					selectNextSprite();
				} else {
					resetToStart(false);
				}
			}
		}
	}

	/**
	 * Events go to every soldier and then to 赵云, and delivery stops at the first sprite whose
	 * advance returns true.
	 */
	private void notifySprites(int event, int key) {
		for (int index = 0; index < this.caoPieces.size(); index++) {
			CatSprite sprite = (CatSprite) this.caoPieces.elementAt(index);
			if (sprite.advance(event, key)) {
				return;
			}
		}
		for (int index = 0; index < this.zhaoPieces.size(); index++) {
			CatSprite sprite = (CatSprite) this.zhaoPieces.elementAt(index);
			if (sprite.advance(event, key)) {
				return;
			}
		}
	}

	/**
	 * With force, the player is asked to confirm. Yes sends event 3 to the sprites and saves the
	 * current game; no reloads the stored game and writes it back. A failed save shows a message
	 * and returns false without releasing, and otherwise the canvas releases this game.
	 */
	boolean continueGame(boolean force) {
		if (force) {
			if (this.canvas.askConfirm(this.canvas.getString(7, -1))) {
				notifySprites(3, 0);
				if (!saveGame(0)) {
					this.canvas.showMessage(this.canvas.getString(4, 5), null);
					return false;
				}
			} else {
				// The current sound setting survives reloading the saved game.
				boolean oldSound = this.soundEnabled;
				loadGame();
				this.soundEnabled = oldSound;
				if (!saveGame(0)) {
					this.canvas.showMessage(this.canvas.getString(4, 5), null);
					return false;
				}
			}
		}
		this.canvas.releaseState(this);
		return true;
	}

	/**
	 * Fills all 81 board cells from level data table 1, row index, one field per cell.
	 */
	private void loadLevelCells(int index) {
		Vector data = new Vector();
		this.canvas.loadDialog(1, data);
		for (int i = 0; i < this.board.length; i++) {
			this.board[i] = (byte) this.canvas.accessBitField(data, index, i, 0, null, false);
		}
	}

	/**
	 * Reads 14 stage entries from data table 0: two numbers and a text each. update uses the
	 * second number as the portrait frame shown with that stage's text.
	 */
	private void loadStageTable() {
		Vector data = new Vector();
		this.canvas.loadDialog(0, data);
		for (int i = 0; i < this.stageDefs.length; i++) {
			this.stageDefs[i][0] = (byte) this.canvas.accessBitField(data, i, 0, 0, null,
					false);
			this.stageDefs[i][1] = (byte) this.canvas.accessBitField(data, i, 1, 0, null,
					false);
			String[] text = new String[1];
			this.canvas.accessBitField(data, i, 2, 0, text, false);
			this.stageTexts[i] = text[0];
		}
	}

	/**
	 * Hands the turn to 赵云 (mode 0). clearPiece false keeps forcedMove, so during a capture chain
	 * 赵云 is re-selected with only landings open. When the computer plays 赵云 its thinking starts at
	 * once through enableTurn.
	 */
	private void resetToStart(boolean clearPiece) {
		this.mode = 0;
		this.spriteIndex = 0;
		if (clearPiece) {
			this.pieceLifted = false;
			this.forcedMove = false;
		}

		this.moved = false;
		if (this.playingAsCao) {
			selectCell(((CatSprite) this.zhaoPieces.elementAt(0)).state[1] * 9 + ((CatSprite) this.zhaoPieces
					.elementAt(0)).state[0], true);
			enableTurn();
		} else {
			this.computerTurn = false;
			if (this.forcedMove) {
				selectCell(((CatSprite) this.zhaoPieces.elementAt(0)).state[1] * 9 + ((CatSprite) this.zhaoPieces
						.elementAt(0)).state[0], true);
			}
		}
		this.redrawFlags |= 3;
	}

	/**
	 * Fills centerCell, selectedCell and neighborState for the piece on cellIndex. An index
	 * outside the array or on a -1 cell is logged and leaves everything unchanged. A soldier opens
	 * only its empty orthogonal neighbours and never landings. 赵云 opens its empty neighbours, and
	 * empty landings behind adjacent soldiers, only when openMoves is true; otherwise every
	 * slot but the centre stays closed.
	 */
	private void selectCell(int cellIndex, boolean openMoves) {
		if (cellIndex < 0 || cellIndex > this.board.length - 1) {
			System.out.println("setCenter: id 超出范围[" + cellIndex + "]");
			return;
		}
		if (this.board[cellIndex] == -1) {
			System.out.println("setCenter: id 超出棋盘有效格[" + cellIndex + "]");
			return;
		}
		int centerX = cellIndex % 9;
		int centerY = cellIndex / 9;

		this.centerCell = (byte) cellIndex;
		this.selectedCell = this.centerCell;

		for (int i = 0; i < this.neighborState.length; i++) {
			this.neighborState[i] = -1;
		}
		this.neighborState[4] = 1;

		if (this.board[cellIndex] == 2) {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					int blockIndex = (centerY - 1 + row) * 9 + (centerX - 1 + col);
					int slot = row * 3 + col;

					if (slot == 4) {
						this.neighborState[slot] = 1;
						continue;
					}

					// Only odd slots (1, 3, 5, 7), the orthogonal neighbours, open for a soldier,
					// and only when empty. Every landing slot stays closed.
					if (slot % 2 == 1 && this.board[blockIndex] == 0) {
						this.neighborState[slot] = 0;
						this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = -1;
					} else {
						this.neighborState[slot] = -1;
						this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = -1;
					}
				}
			}
		} else if (this.board[cellIndex] == 1 && openMoves) {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					int blockIndex = (centerY - 1 + row) * 9 + (centerX - 1 + col);
					int slot = row * 3 + col;

					if (slot == 4) {
						this.neighborState[slot] = 1;
					} else if (this.board[blockIndex] == 0) {
						// During a chain (forcedMove) plain steps stay closed, so the only choices
						// are further jumps.
						if (this.forcedMove) {
							this.neighborState[slot] = -1;
						} else {
							this.neighborState[slot] = 0;
						}
						this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = -1;
					} else if (this.board[blockIndex] == 2) {
						this.neighborState[slot] = -1;
						// A landing index outside 0..80 marks the slot -2 and is never open. An
						// in-range landing opens only if empty.
						int land = (centerY - 2 + row * 2) * 9 + (centerX - 2 + col * 2);
						if (land < 0 || land >= this.board.length) {
							this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = -2;
							continue;
						}
						if (this.board[land] == 0) {
							this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = 0;
						} else {
							this.neighborState[slot + 9 - (slot > 4 ? 1 : 0)] = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * With toIndex -1 the live soldier on cellIndex is taken off (state[7] = -1, cell
	 * emptied) and forcedMove is recomputed for 赵云. Otherwise that soldier moves to toIndex,
	 * the move is recorded for the soldier side and the two board cells swap. A cell without a
	 * live soldier changes nothing.
	 */
	private void removePiece(int cellIndex, int toIndex) {
		// Captured soldiers are skipped, so a cell freed by a capture can't match a dead sprite.
		for (int i = 0; i < this.caoPieces.size(); i++) {
			int idx;
			CatSprite piece = (CatSprite) this.caoPieces.elementAt(i);
			if (piece.state[7] == -1) {
				continue;
			}
			idx = piece.state[1] * 9 + piece.state[0];
			if (idx != cellIndex) {
				continue;
			}
			if (toIndex == -1) {
				piece.state[7] = -1;
				this.board[cellIndex] = 0;
				this.forcedMove = false;
				int minX = ((CatSprite) this.zhaoPieces.elementAt(0)).state[2];
				int minY = ((CatSprite) this.zhaoPieces.elementAt(0)).state[3];
				boolean cao = true;
				// After a capture, forcedMove becomes true if any neighbour of 赵云's target cell
				// (state[2], state[3]) is a soldier with an empty landing behind it.
				for (int row = 0; row < 3; row++) {
					if (!cao)
						break;
					for (int col = 0; col < 3; col++) {
						if (row * 3 + col == 4) {
							continue;
						}
						int boardIdx = (minY - 1 + row) * 9 + (minX - 1 + col);
						int next = (minY - 2 + row * 2) * 9 + (minX - 2 + col * 2);

						if (this.board[boardIdx] != 0 && this.board[boardIdx] == 2 && next >= 0
								&& cellIndex < this.board.length && this.board[next] == 0) {
							cao = false;
							break;
						}
					}
				}
				if (!cao) {
					this.forcedMove = true;
				}
				return;
			}
			// The soldier animates toward state[2], state[3]. selecting the still-empty
			// destination leaves only the centre slot set, so no hints stay on screen.
			this.animating = true;
			piece.state[2] = (byte) (toIndex % 9);
			piece.state[3] = (byte) (toIndex / 9);
			selectCell(toIndex, false);

			// Soldier moves are tracked in row 1 with the soldier's index as the move type, so
			// moving a different soldier restarts the repeat count.
			recordMove(cellIndex, toIndex, 1, i);

			byte swap = this.board[cellIndex];
			this.board[cellIndex] = this.board[toIndex];
			this.board[toIndex] = swap;
			return;
		}
	}

	/** 移动赵云，吃子后若还能连跳则返回 true */
	private boolean applyMove(int cellIndex, int toIndex, int target) {
		// Returns true after every capture and false after a plain step. The caller then starts
		// the capture animation or passes the turn. forcedMove records whether a further jump is
		// already open from the landing.
		this.moved = false;
		CatSprite piece = (CatSprite) this.zhaoPieces.elementAt(0);
		if (target == -3 || target >= 0) {
			// When the computer plays 赵云 the sprite is restarted at the target, and otherwise it
			// animates there through state[2], state[3]. Either way the board swap below moves the
			// 1 value.
			if (this.playingAsCao) {
				piece.start(toIndex % 9, toIndex / 9, piece.frames, piece.flags,
						piece.state[7], null);
			} else {
				this.animating = true;
				piece.state[2] = (byte) (toIndex % 9);
				piece.state[3] = (byte) (toIndex / 9);
			}

			recordMove(cellIndex, toIndex, 0, 0);

			byte swap = this.board[cellIndex];
			this.board[cellIndex] = this.board[toIndex];
			this.board[toIndex] = swap;
			if (target != -3) {
				this.moved = true;
				this.forcedMove = false;
				// capturedCell keeps the jumped cell so updateRoll can remove that soldier after
				// the animation.
				this.capturedCell = (byte) target;

				// Looks around the landing (state[2], state[3]) for an adjacent soldier with an
				// empty cell behind it. If one exists, 赵云 is re-selected in chain mode.
				boolean noJump = true;
				for (int row = 0; row < 3 && noJump; row++) {
					for (int col = 0; col < 3; col++) {
						if (row * 3 + col == 4) {
							continue;
						}
						int index = (piece.state[3] - 1 + row) * 9 + (piece.state[2] - 1 + col);
						int next = (piece.state[3] - 2 + row * 2) * 9 + (piece.state[2] - 2 + col * 2);

						if (this.board[index] != 0) {
							if (this.board[index] == 2 && next >= 0 && cellIndex < this.board.length
									&& this.board[next] == 0) {
								noJump = false;
								break;
							}
						}
					}
				}
				if (!noJump) {
					this.moved = true;
					this.forcedMove = true;
					selectCell(piece.state[1] * 9 + piece.state[0], true);
				}
			}
		}
		return this.moved;
	}

	/**
	 * Returns -2 when the target is the centre, -3 for an open neighbour step, the index of the
	 * jumped cell for an open landing, and -1 otherwise. From 40 to 22, landing slot 10 is open
	 * and the result is 31.
	 */
	private byte findMoveTarget(int fromIndex, int toIndex, byte[] stateGrid) {
		if (toIndex == fromIndex) {
			return -2;
		}
		byte result = -1;
		int startX = fromIndex % 9 - 1;
		int startY = fromIndex / 9 - 1;
		for (int i = 0; i < stateGrid.length; i++) {
			if (stateGrid[i] != 0) {
				continue;
			}
			// Slot 4 holds 1 after selectCell and is never matched as a step.
			if (i < 9) {
				if ((startY + i / 3) * 9 + (startX + i % 3) == toIndex) {
					result = -3;
					break;
				}
			} else if (i >= 9) {
				// Turns landing slot i back into its neighbour slot: 9..12 give 0..3, and 13..16
				// give 5..8 through the added i/13, so i = 13 gives 5.
				int shadow = i - 9 + i / 13;
				if ((startY - 1 + shadow / 3 * 2) * 9 + (startX - 1 + shadow % 3 * 2) == toIndex) {
					result = (byte) ((startY + shadow / 3) * 9 + (startX + shadow % 3));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * startingLevel stays true while loading so update shows no stage texts meanwhile. reload resets
	 * the board from level data and hands the first turn to the soldiers' mode.
	 */
	boolean startLevel(int index, boolean reload) {
		// loadLevel must fill layout before centerView uses it, and the board must come from level
		// data before buildPieces turns its 1 and 2 cells into sprites. centerView(4,4) also puts
		// the cursor on cell 40.
		this.startingLevel = true;
		loadStageTable();
		this.levelIndex = (byte) index;
		for (int i = 0; i < this.levelCells.length; i++) {
			this.levelCells[i] = null;
		}
		for (int i = 0; i < this.moveCounts.length; i++) {
			this.moveCounts[i] = 0;
		}
		for (int i = 0; i < this.counters.length; i++) {
			this.counters[i] = 0;
		}
		loadLevel(0, 0, 0, 0);
		centerView(4, 4, true, false);
		if (reload) {
			this.mode = 1;
			loadLevelCells(index);
			this.computerTurn = false;
			if (this.levelIndex == 0) {
				this.hintShown = false;
			}
		}
		buildPieces(this.levelIndex);
		clearMoveHistory(-1);
		this.startingLevel = false;
		this.forcedMove = false;
		this.redrawFlags |= 3;
		return true;
	}

	private void buildPieces(int level) {
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				switch (this.board[row * 9 + col]) {
					case 1 : {
						CatSprite sprite = new CatSprite(this, 0, 0);
						this.zhaoPieces.addElement(sprite);
						byte resourceIndex = this.imageIds[1][0];
						sprite.start(col, row, this.canvas.spriteTable[resourceIndex],
								this.canvas.spriteFlags[resourceIndex], 0, null);
						break;
					}
					case 2 : {
						CatSprite sprite = new CatSprite(this, 0, 0);
						this.caoPieces.addElement(sprite);
						byte resourceIndex = this.imageIds[1][1];
						sprite.start(col, row, this.canvas.spriteTable[resourceIndex],
								this.canvas.spriteFlags[resourceIndex], 0, null);
						break;
					}
					default :
						break;
				}
			}
		}
		// Only the computer side's scoring array is allocated: aiState (mode plus 8 directions)
		// for 赵云, or aiTable (one row of 5 per soldier) for the soldiers.
		this.spriteIndex = 0;
		if (this.playingAsCao) {
			this.aiState = new byte[9];
		} else {
			this.aiTable = new byte[this.caoPieces.size()][5];
		}
		this.levelDone = false;
		this.computerTurn = false;
		this.turnCounter = 0;
		// Level 0 plays the intro from stage 0 with code 0, and later levels play entries 3 and 4
		// under code 6. Dialog state 4 starts normal play, and the level banner opens message mode
		// before the first turn.
		if (level == 0) {
			this.stage = 0;
			this.stageChanged = true;
			this.stageCode = 0;
		} else {
			this.stage = 3;
			this.stageChanged = true;
			this.stageCode = 6;
		}
		flagValue(0, 4, true);

		showMessage("第" + (this.levelIndex + 1) + "关");
	}

	/**
	 * Returns true only when levelDone was already set. All other paths return false, including
	 * the one that starts the next level.
	 */
	boolean update(int event) {
		int endStage = 0;
		if (this.levelDone) {
			return true;
		}
		this.counters[0]++;

		int dialogState = flagValue(0, 0, false);
		if (this.loading) {
			this.canvas.runTransition(-1);
			this.loading = false;
			this.canvas.runTransition(1);
			this.canvas.resetInput();
		}
		// Dialog state 2 falls through 1 and 3: it sends event 0, then event 1 with a redraw, and
		// every one of these states then switches to 4. State 5 stops the whole update.
		switch (dialogState) {
			case 2 :
				notifySprites(0, 0);
			case 1 :
				notifySprites(1, 0);
				this.redrawFlags |= 3;
			case 3 :
				flagValue(0, 4, true);
				break;
			case 4 : {
				// On level 0, reaching stage 3 switches the code to 6, so the intro continues with
				// entries 3 and 4 instead of stopping.
				if (this.levelIndex == 0 && this.stage == 3) {
					this.stageCode = 6;
				}
				// After a win text run ends at stage 8 with code 2, or a loss run ends at stage 10
				// with code 3, the level index rises. Play goes on only while the index is below 9
				// and the player's side won; otherwise the game ends.
				if ((this.stage == 8 && this.stageCode == 2) || (this.stage == 10 && this.stageCode == 3)) {
					this.levelIndex++;
					if (this.levelIndex < 9 && ((this.playingAsCao && this.stageCode == 3)
							|| (!this.playingAsCao && this.stageCode == 2))) {
						startLevel(this.levelIndex, true);
						this.redrawFlags |= 3;
						return false;
					}
					this.levelDone = true;
				}

				this.stageChanged = false;
				// Input is handled only up to stage 6. Once a result has moved the stage further,
				// keys are ignored while the ending texts play.
				if (this.stage <= 6) {
					if (!this.animating) {
						if (dispatchKey(event)) {
							return false;
						}
					}
				}
				this.notifySprites(-1, event);
				// In message mode the stage texts and the end check wait until onTimeout closes
				// the banner.
				if (this.mode == 4) {
					break;
				}
				endStage = 0;
				int codeForStage = -1;
				// Each stage maps to the end of its run of texts and the code that run needs. For
				// example, stage 6 with code 2 shows entries 6 and 7 and stops at 8.
				switch (this.stage) {
					case 0 :
					case 1 :
						endStage = 3;
						codeForStage = 0;
						break;
					case 2 :
						endStage = 3;
						codeForStage = 6;
						break;
					case 3 :
					case 4 :
						endStage = 5;
						codeForStage = 6;
						break;
					case 5 :
						endStage = 6;
						codeForStage = 1;
						break;
					case 6 :
					case 7 :
						endStage = 8;
						codeForStage = 2;
						break;
					case 8 :
					case 9 :
						endStage = 10;
						codeForStage = 3;
						break;
					case 10 :
					case 11 :
						endStage = 12;
						codeForStage = 4;
						break;
					case 12 :
					case 13 :
						endStage = 14;
						codeForStage = 5;
						break;
					default :
						break;
				}

				// Shows the text panels of consecutive stages up to endStage. For example, stage 0
				// with code 0 shows entries 0, 1 and 2 and stops at stage 3. It waits while a
				// piece animates or a level loads.
				while (endStage > this.stage && this.stageCode == codeForStage && !this.animating && !this.startingLevel) {
					this.stageChanged = true;
					this.canvas.runTextPanel(this.stageTexts[this.stage], 0, 20, null,
							this.canvas.spriteTable[this.imageIds[1][2]][this.stageDefs[this.stage][1]]);
					this.stage++;
					this.redrawFlags |= 3;
				}

				// The final runs, ending at stage 12 with code 4 or stage 14 with code 5, end the
				// game.
				if ((this.stage == 12 && this.stageCode == 4) || (this.stage == 14 && this.stageCode == 5)) {
					this.levelDone = true;
				}
				break;
			}
			case 5 :
				return false;
			default :
				break;
		}

		// Flag slots 4 and 5 are countdown timers, each reduced by one per update until it reaches
		// 0.
		for (int slot = 4; slot <= 5; slot++) {
			int timer = this.flagValue(slot, 0, false);
			if (timer > 0) {
				timer--;
				this.flagValue(slot, timer, true);
			}
		}

		if (event != 0) {
			this.canvas.resetInput();
		}
		// Bit 1 rebuilds the draw list from scratch, 赵云 first and then the soldiers, so the list
		// follows positions after each move.
		if (this.redrawFlags != 0) {
			if ((this.redrawFlags & 2) != 0) {
				this.sprites.removeAllElements();
				for (int i = 0; i < this.zhaoPieces.size(); i++) {
					insertSorted((CatSprite) this.zhaoPieces.elementAt(i));
				}
				for (int j = 0; j < this.caoPieces.size(); j++) {
					insertSorted((CatSprite) this.caoPieces.elementAt(j));
				}
			}
			this.canvas.refresh();
		}
		return false;
	}

	/**
	 * Starts the computer's thinking bar at 1 only while the game is undecided.
	 */
	private void enableTurn() {
		if (checkGameResult() != 0) {
			return;
		}
		this.computerTurn = true;
		this.turnCounter = 1;
		this.redrawFlags |= 3;
	}

	/**
	 * Starts the soldiers' turn (mode 1) using the first live soldier. A human player gets it
	 * selected with every move slot closed and moves the cursor from there; a computer player
	 * starts thinking. Both cases clear forcedMove and pieceLifted.
	 */
	private void selectNextSprite() {
		this.mode = 1;
		for (int i = 0; i < this.caoPieces.size(); i++) {
			CatSprite piece = (CatSprite) this.caoPieces.elementAt(i);
			if (piece.state[7] == -1) {
				continue;
			}
			this.spriteIndex = (byte) i;
			if (this.playingAsCao) {
				this.computerTurn = false;
				selectCell(piece.state[1] * 9 + piece.state[0], true);
				for (int j = 0; j < this.neighborState.length; j++) {
					if (j == 4) {
						continue;
					}
					this.neighborState[j] = -1;
				}
				break;
			}
			enableTurn();
			break;
		}
		this.forcedMove = false;
		this.pieceLifted = false;
		this.redrawFlags |= 3;
	}

	/**
	 * Enters message mode and resets counters[0], so onTimeout closes the banner after
	 * MESSAGE_FRAMES updates.
	 */
	private void showMessage(String msg) {
		this.previousMode = this.mode;
		this.mode = 4;
		this.messageVisible = true;
		this.message = msg;
		this.counters[0] = 0;
	}

	/**
	 * Counts back-and-forth moves. A move that reverses the stored one raises the count, one in
	 * the original direction keeps it, and anything else resets it. For example, 10→11, 11→10,
	 * 10→11, 11→10 gives a count of 2, and one more reversal reaches the losing 3.
	 */
	private void recordMove(int fromIndex, int toIndex, int phase, int moveType) {
		if (this.moveHistory[phase][4] != moveType) {
			clearMoveHistory(phase);
		}

		if (this.moveHistory[phase][3] == 0) {
			this.moveHistory[phase][0] = (byte) fromIndex;
			this.moveHistory[phase][1] = (byte) toIndex;
			this.moveHistory[phase][3] = 1;

		} else if (this.moveHistory[phase][3] == 1) {
			if (toIndex == this.moveHistory[phase][0]) {
				this.moveHistory[phase][0] = (byte) fromIndex;
				this.moveHistory[phase][1] = (byte) toIndex;

				this.moveHistory[phase][3] = 2;
				this.moveHistory[phase][2]++;
			} else {

				clearMoveHistory(phase);
				this.moveHistory[phase][0] = (byte) fromIndex;
				this.moveHistory[phase][1] = (byte) toIndex;
				this.moveHistory[phase][3] = 1;
			}
		} else if (this.moveHistory[phase][3] == 2) {

			if (toIndex != this.moveHistory[phase][0]) {
				clearMoveHistory(phase);
			}

			this.moveHistory[phase][0] = (byte) fromIndex;
			this.moveHistory[phase][1] = (byte) toIndex;
			this.moveHistory[phase][3] = 1;
		}
		this.moveHistory[phase][4] = (byte) moveType;
	}

	/**
	 * -1 clears both sides; 0 or 1 clears only that side's row.
	 */
	private void clearMoveHistory(int i) {
		for (int j = 0; j < this.moveHistory[0].length; j++) {
			if (i == -1) {
				this.moveHistory[0][j] = 0;
				this.moveHistory[1][j] = 0;
			} else {
				this.moveHistory[i][j] = 0;
			}
		}
	}

	/**
	 * Converts a cell to the pixel centre of its tile, before scrolling. x is mirrored through
	 * screenState[10] in the y term to match the right-to-left drawing walk. Layout type 5 adds a
	 * further half-tile shift. A null outState writes into screenState.
	 */
	short[] cellToScreen(int x, int y, short[] outState) {
		if (outState == null) {
			outState = screenState;
		}
		outState[0] = (short) (this.layout[6] * x + this.layout[9] * y);
		outState[1] = (short) (this.layout[8] * y
				+ this.layout[7] * (this.screenState[10] - x - 1));
		if (this.layout[0] == 5) {
			outState[0] += this.layout[10] >> 1;
		}
		outState[0] += this.layout[10] >> 1;
		outState[1] += this.layout[11] >> 1;
		return outState;
	}

	CatSprite createSprite(int x, int y, int type, int action, CatSprite source, boolean add) {
		return null;
	}

	/**
	 * Reverses cellToScreen by projecting the pixel onto both axes and dividing by the layout
	 * determinant. With clip, a negative projection returns -1 for that axis; without clip, the
	 * projection is first scaled by cellSize.
	 */
	short[] screenToCell(int sx, int sy, short[] outState, boolean clip) {
		if (outState == null) {
			outState = this.screenState;
		}
		int row = this.layout[7] * sx + this.layout[6] * sy - this.screenState[10] * this.layout[7] * this.layout[6];
		if (!clip) {
			row *= this.cellSize[1];
		}
		if (row < 0 && clip) {
			outState[1] = -1;
		} else {
			outState[1] = (short) (row / (this.layout[7] * this.layout[9] + this.layout[6] * this.layout[8]));
		}
		if (this.layout[0] == 5) {
			sx -= this.layout[10] >> 1;
		}
		int col = this.layout[8] * sx - this.layout[9] * sy + this.layout[9] * this.layout[7] * this.screenState[10];
		if (!clip) {
			col *= this.cellSize[0];
		}
		if (col < 0 && clip) {
			outState[0] = -1;
		} else {
			outState[0] = (short) (col / (this.layout[6] * this.layout[8] + this.layout[9] * this.layout[7]));
		}
		return outState;
	}

	/**
	 * The first branch moves a soldier for the computer, and the second moves 赵云, using the tables
	 * built by refreshAiTables two thinking steps earlier.
	 */
	private void chooseAiMove() {
		if (!this.playingAsCao) {
			if (this.aiTable == null) {
				System.out.println("错误:moveAI");
				return;
			}
			byte[][] bestMove = new byte[this.aiTable.length][2];
			byte bestIndex = -1;
			for (int i = 0; i < this.aiTable.length; i++) {
				if (this.aiTable[i][0] != 0) {
					continue;
				}
				// A threatened soldier with no legal step keeps -1 and is passed over.
				byte score = -1;
				// A soldier's score is its best step value. Blocked steps score -20 and repeating
				// steps -5.
				for (int direction = 1; direction < 5; direction++) {
					if (this.aiTable[i][direction] <= score) {
						continue;
					}
					score = this.aiTable[i][direction];
				}

				// bestMove collects the soldiers tied at the best score, and a higher score
				// restarts the list. For example, scores 3, 5, 5 leave two entries scoring 5.
				if (score == bestMove[0][1]) {
					bestIndex++;
					bestMove[bestIndex][0] = (byte) i;
					bestMove[bestIndex][1] = score;
				}
				if (score > bestMove[0][1]) {
					bestIndex = 0;
					bestMove[0][0] = (byte) i;
					bestMove[0][1] = score;
				}
			}
			// Only if no threatened soldier has a usable step are the unthreatened soldiers
			// scored, with the best starting from 0.
			if (bestIndex < 0) {
				for (int i = 0; i < this.aiTable.length; i++) {
					if (this.aiTable[i][0] <= 0) {
						continue;
					}
					byte score = 0;
					for (int direction = 1; direction < 5; direction++) {
						if (this.aiTable[i][direction] <= score) {
							continue;
						}
						score = this.aiTable[i][direction];
					}

					if (score == bestMove[0][1]) {
						bestIndex++;
						bestMove[bestIndex][0] = (byte) i;
						bestMove[bestIndex][1] = score;
					}
					if (score > bestMove[0][1]) {
						bestIndex = 0;
						bestMove[0][0] = (byte) i;
						bestMove[0][1] = score;
					}
				}
			}
			if (bestIndex == -1) {
				System.out.println("错误:moveAI");
				return;
			}
			// Ties are broken at random; for example, 3 tied soldiers give randomInt(3).
			if (bestIndex > 0) {
				bestIndex = (byte) randomInt(bestIndex + 1);
			}
			// Takes the first direction that reaches the chosen score. The soldier is selected so
			// findMoveTarget can check the step. The turn goes to 赵云 even when the step is not
			// open.
			for (int i = 1; i < this.aiTable[bestMove[bestIndex][0]].length; i++) {
				if (this.aiTable[bestMove[bestIndex][0]][i] != bestMove[bestIndex][1]) {
					continue;
				}
				CatSprite piece = (CatSprite) this.caoPieces.elementAt(bestMove[bestIndex][0]);
				if (piece.state[7] == -1) {
					continue;
				}
				this.selectedCell = (byte) (piece.state[1] * 9 + piece.state[0]);
				selectCell(this.selectedCell, true);
				switch (i) {
					case 1 :
						this.selectedCell = (byte) (this.selectedCell - 9);
						break;
					case 2 :
						this.selectedCell = (byte) (this.selectedCell + 9);
						break;
					case 3 :
						this.selectedCell--;
						break;
					case 4 :
						this.selectedCell++;
						break;
					default :
						break;
				}
				byte res = findMoveTarget(this.centerCell, this.selectedCell,
						this.neighborState);
				if (res == -3) {
					removePiece(this.centerCell, this.selectedCell);
					resetToStart(true);
				} else {
					resetToStart(true);
				}
				return;
			}
			return;
		}
		if (this.aiState != null) {
			int i;
			int direction;
			byte[] bestMove;
			byte bestIndex;
			byte[] move;

			// Jump mode picks the best-scoring direction, starting from up, and collects ties for
			// a random choice. The target is the landing two cells away in that direction.
			switch (this.aiState[0]) {
				case 0 :
					bestMove = new byte[8];
					bestIndex = 0;
					bestMove[0] = 1;
					for (i = 2; i < this.aiState.length; i++) {
						if (this.aiState[i] > this.aiState[bestMove[0]]) {
							bestIndex = 0;
							bestMove[0] = (byte) i;

						} else {
							if (this.aiState[i] == this.aiState[bestMove[0]]) {
								bestIndex++;
								bestMove[bestIndex] = (byte) i;
							}
						}
					}
					if (bestIndex > 0) {
						bestIndex = (byte) randomInt(bestIndex + 1);
					}
					switch (bestMove[bestIndex]) {
						case 1 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 2) * 9 + this.centerCell % 9);
							break;
						case 2 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 2) * 9 + this.centerCell % 9);
							break;
						case 3 :
							this.selectedCell = (byte) (this.centerCell - 2);
							break;
						case 4 :
							this.selectedCell = (byte) (this.centerCell + 2);
							break;
						case 5 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 2) * 9 + this.centerCell % 9 - 2);
							break;
						case 6 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 2) * 9 + this.centerCell % 9 + 2);
							break;
						case 7 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 2) * 9 + this.centerCell % 9 - 2);
							break;
						case 8 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 2) * 9 + this.centerCell % 9 + 2);
							break;
						default :
							break;
					}
					break;
				case 1 :
					// Step mode collects the directions tied for the most soldiers beyond them.
					move = new byte[8];
					bestIndex = 0;
					move[0] = 1;
					for (i = 2; i < this.aiState.length; i++) {
						if (this.aiState[i] > this.aiState[move[0]]) {
							bestIndex = 0;
							move[0] = (byte) i;

						} else if (this.aiState[i] == this.aiState[move[0]]) {
							bestIndex++;
							move[bestIndex] = (byte) i;
						}
					}
					if (bestIndex > 0) {
						byte[] altMove = new byte[bestIndex + 1];
						byte lastAlt = -1;
						for (direction = 0; direction <= bestIndex; direction++) {
							byte cellIndex = this.centerCell;
							switch (move[direction]) {
								case 1 :
									cellIndex = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell
											% 9);
									break;
								case 2 :
									cellIndex = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell
											% 9);
									break;
								case 3 :
									cellIndex = (byte) (this.centerCell - 1);
									break;
								case 4 :
									cellIndex = (byte) (this.centerCell + 1);
									break;
								case 5 :
									cellIndex = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell % 9
											- 1);
									break;
								case 6 :
									cellIndex = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell % 9
											+ 1);
									break;
								case 7 :
									cellIndex = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell % 9
											- 1);
									break;
								case 8 :
									cellIndex = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell % 9
											+ 1);
									break;
								default :
									break;
							}
							// A tied direction is preferred if its target cell has a soldier in
							// its 3×3 block.
							boolean besideSoldier = false;
							for (int row = 0; row < 3; row++) {
								if (besideSoldier) {
									break;
								}
								for (int col = 0; col < 3; col++) {
									int cell = (cellIndex / 9 - 1 + row) * 9 + (cellIndex % 9 - 1 + col);
									if (this.board[cell] != 2) {
										continue;
									} else {
										besideSoldier = true;
										lastAlt++;
										altMove[lastAlt] = move[direction];
										break;
									}
								}
							}
						}
						// With no preferred direction any tie is drawn at random, with several
						// preferred ones a preferred one is drawn, and with exactly one it is
						// taken.
						if (lastAlt == -1) {
							bestIndex = (byte) randomInt(bestIndex + 1);

						} else if (lastAlt > 0) {
							bestIndex = (byte) randomInt(lastAlt + 1);
							move[bestIndex] = altMove[bestIndex];

						} else {
							bestIndex = lastAlt;
							move[bestIndex] = altMove[lastAlt];
						}
					}
					switch (move[bestIndex]) {
						case 1 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell % 9);
							break;
						case 2 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell % 9);
							break;
						case 3 :
							this.selectedCell = (byte) (this.centerCell - 1);
							break;
						case 4 :
							this.selectedCell = (byte) (this.centerCell + 1);
							break;
						case 5 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell % 9 - 1);
							break;
						case 6 :
							this.selectedCell = (byte) ((this.centerCell / 9 - 1) * 9 + this.centerCell % 9 + 1);
							break;
						case 7 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell % 9 - 1);
							break;
						case 8 :
							this.selectedCell = (byte) ((this.centerCell / 9 + 1) * 9 + this.centerCell % 9 + 1);
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}
			// The move is checked against the mask resetToStart built for 赵云. A step passes the
			// turn and a capture starts the animation.
			byte res = findMoveTarget(this.centerCell, this.selectedCell,
					this.neighborState);
			if (res != -1 && res != -2) {
				if (!applyMove(this.centerCell, this.selectedCell, res)) {
					selectNextSprite();
				} else {
					startRoll();
				}
			}
			return;
		}
		System.out.println("错误:moveAI");
	}

	/**
	 * aiBoard uses the same slot layout as neighborState but stores cell indexes. For 赵云 on 40,
	 * slot 0 holds 30 and slot 9 holds 20.
	 */
	private void refreshAiTables() {
		byte[] aiBoard = new byte[17];
		aiBoard[4] = (byte) (((CatSprite) this.zhaoPieces.elementAt(0)).state[1] * 9 + ((CatSprite) this.zhaoPieces
				.elementAt(0)).state[0]);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				if (y * 3 + x == 4) {
					continue;
				}
				aiBoard[y * 3 + x] = (byte) ((aiBoard[4] / 9 - 1 + y) * 9 + aiBoard[4] % 9 - 1 + x);
				aiBoard[y * 3 + x + 9 - (y * 3 + x > 4 ? 1 : 0)] = (byte) ((aiBoard[4] / 9 - 2 + 2 * y) * 9 + aiBoard[4] % 9
						- 2 + x * 2);
			}
		}
		if (this.playingAsCao) {
			if (this.aiState != null) {
				this.aiState[0] = 1;
				for (int i = 0; i < 9; i++) {
					if (i == 4) {
						continue;
					}
					// Jump mode is chosen when any adjacent soldier has an empty landing within
					// the array.
					if (this.board[aiBoard[i]] != 2 || aiBoard[i + 9 - (i > 4 ? 1 : 0)] < 0
							|| aiBoard[i + 9 - (i > 4 ? 1 : 0)] >= this.board.length
							|| this.board[aiBoard[i + 9 - (i > 4 ? 1 : 0)]] != 0) {
						continue;
					} else {
						this.aiState[0] = 0;
						break;
					}
				}
				this.aiState[1] = evaluateDirection(aiBoard[4], aiBoard[1], aiBoard[10], 0, this.board);
				this.aiState[2] = evaluateDirection(aiBoard[4], aiBoard[7], aiBoard[15], 0, this.board);
				this.aiState[3] = evaluateDirection(aiBoard[4], aiBoard[3], aiBoard[12], 0, this.board);
				this.aiState[4] = evaluateDirection(aiBoard[4], aiBoard[5], aiBoard[13], 0, this.board);
				this.aiState[5] = evaluateDirection(aiBoard[4], aiBoard[0], aiBoard[9], 0, this.board);
				this.aiState[6] = evaluateDirection(aiBoard[4], aiBoard[2], aiBoard[11], 0, this.board);
				this.aiState[7] = evaluateDirection(aiBoard[4], aiBoard[6], aiBoard[14], 0, this.board);
				this.aiState[8] = evaluateDirection(aiBoard[4], aiBoard[8], aiBoard[16], 0, this.board);
				return;
			}
			System.out.println("bAIB为空");
			return;
		}
		// 赵云's cell is found by scanning for the first 1 on the board.
		if (this.aiTable != null) {
			byte zhaoPos = 0;
			for (int i = 0; i < this.board.length; i++) {
				if (this.board[i] == 1) {
					zhaoPos = (byte) i;
					break;
				}
			}
			for (int i = 0; i < this.aiTable.length; i++) {
				CatSprite piece = (CatSprite) this.caoPieces.elementAt(i);
				if (piece.state[7] == -1) {
					this.aiTable[i][0] = -1;
					continue;
				}
				this.aiTable[i][0] = 1;
				// A soldier is threatened when an empty cell on one side faces 赵云 on the opposite
				// side, so 赵云 could jump it.
				for (int x = 0; x < 3 && this.aiTable[i][0] != 0; x++) {
					for (int y = 0; y < 3; y++) {
						if (this.board[(piece.state[1] - 1 + y) * 9 + piece.state[0] - 1 + x] != 0
								|| (piece.state[1] - 1 + (2 - y)) * 9 + piece.state[0] - 1
										+ (2 - x) != zhaoPos) {
							continue;
						}
						this.aiTable[i][0] = 0;
						break;
					}
				}
				for (int d = 1; d < 5; d++) {
					this.aiTable[i][d] = evaluateCandidate(zhaoPos, piece.state[1] * 9 + piece.state[0], d,
							this.board);
				}
			}
			return;
		}
		System.out.println("bAIW为空");
	}

	/**
	 * Scores moving the soldier on targetIndex one step in direction blockIndex (1 up, 2 down, 3
	 * left, 4 right).
	 */
	private byte evaluateCandidate(int sourceIndex, int targetIndex, int blockIndex, byte[] state) {
		byte score = 0;
		byte offset = (byte) targetIndex;
		switch (blockIndex) {
			case 1 :
				offset = (byte) (offset - 9);
				break;
			case 2 :
				offset = (byte) (offset + 9);
				break;
			case 3 :
				offset = (byte) (offset - 1);
				break;
			case 4 :
				offset = (byte) (offset + 1);
				break;
			default :
				break;
		}
		// An occupied destination, including -1 cells, scores -20.
		if (state[offset] != 0) {
			return -20;
		}
		// Moving back along the last soldier move, once it has already been reversed twice, scores
		// -5.
		if (this.moveHistory[1][2] >= 2 && this.moveHistory[1][0] == offset
				&& this.moveHistory[1][1] == targetIndex) {
			return -5;
		}

		// The score is the Manhattan distance from 赵云 plus the longest capture chain 赵云 would have
		// afterwards. With 赵云 on 40 and a soldier moving 22→13, the distance is 3.
		score = (byte) (score + Math.abs(sourceIndex / 9 - offset / 9));
		score = (byte) (score + Math.abs(sourceIndex % 9 - offset % 9));
		byte[] boardTwo = new byte[state.length];
		for (int i = 0; i < boardTwo.length; i++) {
			boardTwo[i] = state[i];
		}
		boardTwo[targetIndex] = 0;
		boardTwo[offset] = 2;
		score = (byte) (score + searchDepth(boardTwo, sourceIndex));
		return score;
	}

	/**
	 * Scores one direction for 赵云. In jump mode it gives 1 when the landing is empty and the
	 * neighbour is a soldier, and -1 otherwise.
	 */
	private byte evaluateDirection(int centerIndex, int targetIndex, int futureIndex, int altDirection,
			byte[] boardState) {
		int scan;
		byte count;

		if (this.aiState[0] == 0) {
			if (futureIndex < 0 || futureIndex >= boardState.length) {
				return -1;
			}
			if (boardState[futureIndex] != 0) {
				return -1;
			}
			if (boardState[targetIndex] != 2) {
				return -1;
			}
			return 1;
		} else if (aiState[0] == 1) {

			// In step mode, a move off 赵云's own cell or onto an occupied cell scores -2, and
			// undoing an already-repeated move scores -1.
			if (boardState[centerIndex] != 1) {
				return -2;
			}
			if (boardState[targetIndex] != 0) {
				return -2;
			}
			if (this.moveHistory[0][2] >= 2 && this.moveHistory[0][0] == targetIndex
					&& this.moveHistory[0][1] == centerIndex) {
				return -1;
			}
			scan = 0;
			count = 0;
			// Otherwise the score counts the soldiers in the board region lying in that direction.
			// For example, moving up from 40 to 31 counts soldiers in rows 0..2 across all
			// columns.
			switch (targetIndex / 9 - centerIndex / 9) {
				case -1 :
					switch (targetIndex % 9 - centerIndex % 9) {
						case -1 :
							for (scan = 0; scan <= targetIndex % 9; scan++) {
								for (altDirection = 0; altDirection <= targetIndex / 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						case 0 :
							for (scan = 0; scan < 9; scan++) {
								for (altDirection = 0; altDirection < targetIndex / 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						case 1 :
							for (scan = targetIndex % 9; scan < 9; scan++) {
								for (altDirection = 0; altDirection <= targetIndex / 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						default :
							break;
					}
					break;
				case 0 :
					switch (targetIndex % 9 - centerIndex % 9) {
						case -1 :
							for (scan = 0; scan < targetIndex % 9; scan++) {
								for (altDirection = 0; altDirection < 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						case 0 :
							return 0;
						case 1 :
							for (scan = targetIndex % 9 - 1; scan < 9; scan++) {
								for (altDirection = 0; altDirection < 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						default :
							break;
					}
					break;
				case 1 :
					switch (targetIndex % 9 - centerIndex % 9) {
						case -1 :
							for (scan = 0; scan <= targetIndex % 9; scan++) {
								for (altDirection = targetIndex / 9; altDirection < 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						case 0 :
							for (scan = 0; scan < 9; scan++) {
								for (altDirection = targetIndex / 9 - 1; altDirection < 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						case 1 :
							for (scan = targetIndex % 9; scan < 9; scan++) {
								for (altDirection = targetIndex / 9; altDirection < 9; altDirection++) {
									if (boardState[altDirection * 9 + scan] == 2) {
										count++;
									}
								}
							}
							break;
						default :
							break;
					}
					break;
				default :
					break;
			}
			return count;
		}
		System.out.println("错误：recData");
		return 0;
	}

	/**
	 * Returns a value from 0 to bound-1, so bound 3 gives 0, 1 or 2. With a bound of 0 or less,
	 * the absolute random value is returned unreduced.
	 */
	protected int randomInt(int bound) {
		int idx = Math.abs(this.random.nextInt());
		if (bound > 0) {
			idx %= bound;
		}
		return idx;
	}

	/**
	 * A negative indexId uses the level number stored in flag slot 2. A missing array or an index
	 * out of range reads as 7, and a write returns 0.
	 */
	byte accessCell(int indexId, int cellIndex, int newValue, boolean writeMode) {
		if (indexId < 0) {
			indexId = flagValue(2, 0, false);
		}
		byte[] tileArray = this.levelCells[indexId];
		if (tileArray == null) {
			return 7;
		}
		if (cellIndex < 0 || cellIndex >= tileArray.length) {
			return 7;
		}
		if (tileArray == null) {
			return 0;
		}
		if (writeMode) {
			tileArray[cellIndex] = (byte) newValue;
			return 0;
		}
		return tileArray[cellIndex];
	}

	/**
	 * Slots 0..3 are bytes of counters[1] at bit offset index*8. For example, writing 4 to slot 0
	 * sets the low byte. newValue is ORed in unmasked, so it must fit the field.
	 */
	int flagValue(int index, int newValue, boolean write) {
		int value = 0;
		if (write) {
			if (index < 4) {
				int i1 = index * 8;
				this.counters[1] &= ~(0xFF << i1);
				this.counters[1] |= newValue << i1;
			} else {
				// Java uses only the low five bits of an int shift count, so slot 4 shifts by 64 →
				// 0 and slot 5 by 80 → 16, the low and high halves of counters[2].
				int i1 = index * 16;
				this.counters[2] &= ~(0xFFFF << i1);
				this.counters[2] |= newValue << i1;
			}
		} else {
			if (index < 4) {
				value = this.counters[1] >> index * 8 & 0xFF;
			} else {
				value = this.counters[2] >> index * 16 & 0xFFFF;
			}
		}
		return value;
	}

	/**
	 * When the canvas can't load level data, a message names the index and the game stops through
	 * levelDone. Otherwise the index is kept in flag slot 2 and the timer word is cleared.
	 */
	private boolean loadLevel(int index, int mode, int flags, int pose) {
		if (!this.canvas.loadLevel(index, this, true)) {
			String[] args = new String[]{"" + index};
			this.canvas.showMessage(this.canvas.formatString(this.canvas.strings[9], args), null);
			this.levelDone = true;
			return false;
		}
		// The cell size follows the layout type. For example, type 3 with layout[10] = 42 gives
		// 42·24/42 = 24; types 2, 3 and 4 scale the width, type 5 uses the width, and other types
		// use width and height as they are.
		switch (this.layout[0]) {
			case 2 :
				this.cellSize[0] = this.cellSize[1] = (byte) ((this.layout[10] * 24) / 44);
				break;
			case 3 :
				this.cellSize[0] = this.cellSize[1] = (byte) ((this.layout[10] * 24) / 42);
				break;
			case 4 :
				this.cellSize[0] = this.cellSize[1] = (byte) ((this.layout[10] * 24) / 33);
				break;
			case 5 :
				this.cellSize[0] = this.cellSize[1] = this.layout[10];
				break;
			default :
				this.cellSize[0] = this.layout[10];
				this.cellSize[1] = this.layout[11];
				break;
		}
		this.flagValue(2, index, true);
		this.counters[2] = 0;
		return true;
	}

	/**
	 * Moves a screen point by value steps in DIRECTIONS[direction], projected through the layout
	 * axes and divided by layout[11]. Direction 3 with value 2 adds 2·layout[6]/layout[11] to x.
	 * The result is written into screenState[0] and [1].
	 */
	short[] computeOffset(int sx, int sy, int value, int direction) {
		int dx = DIRECTIONS[direction][0] * value;
		int dy = DIRECTIONS[direction][1] * value;
		sx += dx * this.layout[6] / this.layout[11] + dy * this.layout[9] / this.layout[11];
		sy += dy * this.layout[8] / this.layout[11] + -dx * this.layout[7] / this.layout[11];
		this.screenState[0] = (short) sx;
		this.screenState[1] = (short) sy;
		return this.screenState;
	}

	/**
	 * Reads the first non-empty record, in the order saveGame wrote it, into the sound flag, side,
	 * mode, level and board. loading makes render skip and makes the next update run the canvas
	 * transition. A short or broken record leaves false, with any fields read so far kept.
	 */
	boolean loadGame() {
		this.canvas.releaseState(this);
		boolean result = false;
		byte[] bytes = null;
		try {
			this.loading = true;
			RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
			for (int i = 1; i < rs.getNextRecordID(); i++) {
				if (rs.getRecordSize(i) <= 0) {
					continue;
				}
				bytes = rs.getRecord(i);
				if (bytes == null) {
					continue;
				}
				ByteArrayInputStream baistr = new ByteArrayInputStream(bytes, 0, bytes.length);
				DataInputStream is1 = new DataInputStream(baistr);

				try {
					this.soundEnabled = is1.readBoolean();
					this.playingAsCao = is1.readBoolean();
					this.mode = is1.readByte();
					this.levelIndex = is1.readByte();
					for (int i1 = 0; i1 < this.board.length; i1++) {
						this.board[i1] = is1.readByte();
					}
					result = true;
				} catch (Exception ex) {
				}

				is1.close();
				break;

			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reads only the sound flag, the first boolean of the saved record.
	 */
	boolean loadSettings() {
		this.canvas.releaseState(this);
		boolean result = false;
		byte[] data = null;
		try {
			this.loading = true;
			RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
			for (int i = 1; i < rs.getNextRecordID(); i++) {
				if (rs.getRecordSize(i) <= 0) {
					continue;
				}
				data = rs.getRecord(i);
				if (data == null) {
					continue;
				}
				ByteArrayInputStream baistr = new ByteArrayInputStream(data, 0, data.length);
				DataInputStream is1 = new DataInputStream(baistr);
				try {
					this.soundEnabled = is1.readBoolean();
					result = true;
				} catch (Exception ex) {
				}
				is1.close();
				break;
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * In cell mode the cell is first converted to pixels and also becomes the cursor. Returns
	 * false when the offset didn't change and forceUpdate is false; otherwise it recomputes the
	 * visible range and requests a redraw.
	 */
	boolean centerView(int sx, int sy, boolean cellMode, boolean forceUpdate) {
		if (cellMode) {
			cellToScreen(sx, sy, this.screenState);
			this.selectedCell = (byte) (sy * 9 + sx);
			sx = this.screenState[0];
			sy = this.screenState[1];
		}
		short oldOx = this.screenState[6];
		short oldOy = this.screenState[7];

		// The offset centres the point, then is clamped so no space shows past the left edge, and
		// then so the right edge is covered. On a 176-pixel view, a point at x 40 gives 48, which
		// is clamped to 0. When the map is narrower than the view, the second clamp wins.
		this.screenState[6] = (short) (((this.viewBounds[2] + this.viewBounds[0]) >> 1) - sx);
		if (this.screenState[6] > this.viewBounds[0]) {
			this.screenState[6] = this.viewBounds[0];
		}
		if (this.viewBounds[2] - this.screenState[6] > this.screenState[8]) {
			this.screenState[6] = (short) (this.viewBounds[2] - this.screenState[8]);
		}
		this.screenState[7] = (short) (((this.viewBounds[3] + this.viewBounds[1]) >> 1) - sy);
		if (this.screenState[7] > this.viewBounds[1]) {
			this.screenState[7] = this.viewBounds[1];
		}
		if (this.viewBounds[3] - this.screenState[7] > this.screenState[9]) {
			this.screenState[7] = (short) (this.viewBounds[3] - this.screenState[9]);
		}

		if (!(forceUpdate || oldOx != this.screenState[6] || oldOy != this.screenState[7])) {
			return false;
		}
		// Layout types 0 and 1 compute the visible column and row range from the offset, rounding
		// the end up and clamping to the map size. Other types always walk the whole map.
		if (this.layout[0] < 2) {
			this.screenState[2] = (short) ((this.viewBounds[0] - this.screenState[6])
					/ this.layout[10]);
			this.screenState[4] = (short) ((this.viewBounds[2] - this.screenState[6]
					+ this.layout[10] - 1) / this.layout[10]);
			this.screenState[3] = (short) ((this.viewBounds[1] - this.screenState[7])
					/ this.layout[11]);
			this.screenState[5] = (short) ((this.viewBounds[3] - this.screenState[7]
					+ this.layout[11] - 1) / this.layout[11]);
			if (this.screenState[2] < 0) {
				this.screenState[2] = 0;
			}
			if (this.screenState[3] < 0) {
				this.screenState[3] = 0;
			}
			if (this.screenState[5] > this.screenState[11]) {
				this.screenState[5] = this.screenState[11];
			}
			if (this.screenState[4] > this.screenState[10]) {
				this.screenState[4] = this.screenState[10];
			}
		} else {
			this.screenState[3] = this.screenState[2] = 0;
			this.screenState[4] = this.screenState[10];
			this.screenState[5] = this.screenState[11];
		}
		this.redrawFlags |= 1;
		return true;
	}

	/** 按绘制次序把精灵插入 sprites */
	private boolean insertSorted(CatSprite sprite) {
		if (!sprite.checkCollision(this.viewBounds)) {
			return false;
		}
		if (this.sprites.size() == 0) {
			this.sprites.addElement(sprite);
		} else {
			// Keeps the list ascending by getLimit, with equal keys placed after existing ones.
			// Inserting 5 into keys 2, 5, 9 gives 2, 5, 5, 9; a key not below the last one is
			// appended, and one no greater than the first goes to the front.
			int rect = sprite.getLimit(this.layout[0]);
			int indexOne = 0;
			int indexTwo = this.sprites.size() - 1;
			int indexMiddle = (indexOne + indexTwo) / 2;
			if (rect <= ((CatSprite) this.sprites.elementAt(indexOne)).getLimit(this.layout[0])) {
				this.sprites.insertElementAt(sprite, indexOne);
			} else if (rect < ((CatSprite) this.sprites.elementAt(indexTwo)).getLimit(this.layout[0])) {
				while (indexTwo - indexOne > 1) {
					int pos = ((CatSprite) this.sprites.elementAt(indexMiddle)).getLimit(this.layout[0]);
					if (rect == pos) {
						indexOne = indexMiddle;
						break;
					}
					if (rect > pos) {
						indexOne = indexMiddle;
					} else {
						indexTwo = indexMiddle;
					}
					indexMiddle = (indexOne + indexTwo) / 2;
				}
				this.sprites.insertElementAt(sprite, indexOne + 1);
				return true;
			} else {
				this.sprites.insertElementAt(sprite, indexTwo + 1);
			}
		}
		return true;
	}
}
