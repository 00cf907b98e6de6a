/*
 * A grid-based sprite. It keeps a pixel position in pos and a small byte array, state, holding the
 * current cell, the target cell, a timer, the frame index, the frame set, the direction and a stop
 * marker. start places the sprite on a cell and takes its frames and packed flags. Each tick,
 * advance with a negative mode cycles the animation and moves pos toward the target cell, snapping
 * to it on arrival. paint and paintOverlay draw the current frame shifted by the game's
 * screenState offsets. save and load write and read pos and state in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class CatSprite
{
	// --------------------------------------------------------------------------

	static final byte STATE_STOPPED = 5;

	protected int[][] frames;

	protected int[] overlayFrame;
	protected boolean inBounds;
	protected HuarongGame game;
	protected short[] pos;

	// --------------------------------------------------------------------------

	protected int flags;

	/**
	 * Slots used here: 0,1 current cell; 2,3 target cell; 5 timer; 6 frame index; 7 frame set
	 * (negative means none); 9 direction; 10 stop marker; 11 set to 2 by start.
	 */
	protected byte[] state;

	// --------------------------------------------------------------------------

	public CatSprite (HuarongGame game, int posCount, int stateCount)
	{
		this.game = game;

		// Non-positive counts fall back to 3 and 12, which are the sizes needed because start
		// writes pos[2] and state[11].
		if (posCount <= 0)
			posCount = 3;
		if (stateCount <= 0)
			stateCount = 12;

		pos = new short[posCount];
		state = new byte[stateCount];

		// A frame set of -1 makes paint draw nothing and makes isStopped report true.
		state[7] = -1;
	}

	static int[] checksums = { 273678753, 689963808, -1991245422 };

	// --------------------------------------------------------------------------

	private void checkFrames (int count)
	{
		if (frames == null)
			return;
	}

	void reset ()
	{
		state[7] = -1;
	}

	void onEvent (int index, boolean on)
	{
	}

	void paint (Graphics g, short[] clip)
	{
		if (state[7] < 0)
			return;

		var x = pos[0] + game.screenState[6];
		var y = pos[1] + game.screenState[7];
		var f = frames[state[7]];

		// The frame index is clamped because advance may step it past this set's length when a
		// longer overlay is active.
		var frame = Math.min(state[6], f.length-1);
		game.canvas.drawSpriteFrame(g, f, x, y, frame, -1, clip);
	}

	void paintOverlay (Graphics g, short[] clip)
	{
		if (overlayFrame != null)
		{
			var frame =
				Math.min(state[6], overlayFrame.length - 1);

			game.canvas.drawSpriteFrame(
				g,
				overlayFrame,
				pos[0] + game.screenState[6],
				pos[1] + game.screenState[7],
				frame,
				-1,  // every part
				clip);
		}
	}

	/**
	 * Fills dir_lookup with four direction codes (0 for +y, 1 for +x, 2 for -y, 3 for -x). The
	 * dominant axis toward the target comes first, then the other axis toward it, then that axis
	 * away, then the dominant axis away. The target is first pushed ten times farther from pos
	 * before it is converted to a cell. Example: dx=3, dy=-1 gives 1,2,0,3. Ties go to the
	 * horizontal branch.
	 */
	void pickDirections(byte[] dir_lookup, int tx, int ty)
	{
		var cx = pos[0] + (tx - pos[0]) * 10;
		var cy = pos[1] + (ty - pos[1]) * 10;
		var cell = game.screenToCell(cx, cy, null, true);
		var dx = cell[0] - state[0];
		var dy = cell[1] - state[1];

		if (Math.abs(dy) > Math.abs(dx))
		{
			if (dy > 0)
			{
				dir_lookup[0] = 0;
				dir_lookup[3] = 2;
			}

			else
			{
				dir_lookup[0] = 2;
				dir_lookup[3] = 0;
			}

			if (dx > 0)
			{
				dir_lookup[1] = 1;
				dir_lookup[2] = 3;
				return;
			}

			dir_lookup[1] = 3;
			dir_lookup[2] = 1;
			return;
		}

		if (dx > 0)
		{
			dir_lookup[0] = 1;
			dir_lookup[3] = 3;
		}

		else
		{
			dir_lookup[0] = 3;
			dir_lookup[3] = 1;
		}

		if (dy > 0)
		{
			dir_lookup[1] = 0;
			dir_lookup[2] = 2;
		}

		else
		{
			dir_lookup[1] = 2;
			dir_lookup[2] = 0;
		}
	}

	int[] lastFrame ()
	{
		if (frames == null)
			return null;

		return frames[frames.length - 1];
	}

	int getLimit (int dim)
	{
		if (dim < 2)
			return pos[1];

		// Example: row 3, column 5 gives 100*3+100-5 = 395.
		return 100 * state[1] + 100 - state[0];
	}

	int isMoving ()
	{
		// Bits 4 to 9 of flags hold a status; only values 1 to 5 count as moving.
		var f = flags >> 4 & 63;

		if (f > 0 && f < 6)
			return 1;

		return 0;
	}

	boolean collides (short[] area, int cellWidth, int cellHeight)
	{
		// The half extents come from bits 16 to 23 and 24 to 31 of flags.
		var halfWidth = (flags >> 16) & 255;
		var halfHeight = (flags >> 24) & 255;

		if (frames == null)
		{
			// Sprites without frames use half of layout[10] and layout[11], plus 2.
			halfWidth = (game.layout[10] >> 1) + 2;
			halfHeight = (game.layout[11] >> 1) + 2;
		}

		else if (isStopped(false))
			return false;

		var cp = game.screenToCell(pos[0], pos[1], null, false);
		var box = new short[]{
			( short )(cp[0] - halfWidth),
			( short )(cp[1] - halfHeight),
			( short )(cp[0] + halfWidth),
			( short )(cp[1] + halfHeight) };
		return GameCanvas.intersects(area, box);
	}

	void onStep (int dx)
	{
	}

	boolean isStopped (boolean fast)
	{
		if (state[7] < 0)
			return true;

		if (state[10] == STATE_STOPPED)
			return true;

		if (fast && (flags >> 4 & 63) >= 6)
			return true;

		return false;
	}

	/**
	 * reach is 24 pixels per unit of distance, with a 12-pixel sideways tolerance. Action 1 tests
	 * a strip ahead in the facing direction, action 2 a strip both ways along the facing axis,
	 * action 4 a Manhattan radius of 24, and action 5 a Manhattan radius of reach+12. Example:
	 * action 1, direction 0, distance 2, dx=5, dy=50 gives true, since 50 ≤ 60.
	 */
	boolean canReach (CatSprite other, int action, int distance)
	{
		var dx = other.pos[0] - this.pos[0];
		var dy = other.pos[1] - this.pos[1];
		var direction = state[9];
		var halfCell = 12;
		var reach = distance * 24;

		switch (action)
		{
			case 1:
				switch (direction)
				{
					case 0:
						if (dx < -halfCell || dx > halfCell)
							return false;
						if (dy < 0 || dy > reach + halfCell)
							return false;
						break;

					case 1:
						if (dy < -halfCell || dy > halfCell)
							return false;
						if (dx < 0 || dx > reach + halfCell)
							return false;
						break;

					case 2:
						if (dx < -halfCell || dx > halfCell)
							return false;
						if (dy > 0 || dy < -reach - halfCell)
							return false;
						break;

					case 3:
						if (dy < -halfCell || dy > halfCell)
							return false;
						if (dx > 0 || dx < -reach - halfCell)
							return false;
						break;
				}
				break;

			case 2:
				switch (direction)
				{
					case 0:
					case 2:
						if (dx < -halfCell || dx > halfCell)
							return false;
						if (dy < -reach - halfCell || dy > reach + halfCell)
							return false;
						break;

					case 1:
					case 3:
						if (dy < -halfCell || dy > halfCell)
							return false;
						if (dx < -reach - halfCell || dx > reach + halfCell)
							return false;
						break;
				}
				break;

			case 4:
				if (Math.abs(dx) + Math.abs(dy) > halfCell + halfCell)
					return false;
				if (Math.abs(dx) > reach + halfCell || Math.abs(dy) > halfCell + halfCell)
					return false;
				break;

			case 5:
				if (Math.abs(dx) + Math.abs(dy) > reach + halfCell)
					return false;
				break;

			default:
				return false;
		}

		return true;
	}

	boolean checkCollision (short[] cellBounds)
	{
		// A sprite without frames is judged by its cell against the screenState[2..5] range
		// widened by one cell; a sprite with frames is judged by its drawn frame bounds against
		// cellBounds.
		var onScreen = (state[7] >= 0 || this.frames == null);

		if (onScreen)
		{
			if (this.frames == null)
			{
				var margin = 1;
				var screenState = game.screenState;

				onScreen =
					this.state[0] >= screenState[2] - margin

					&& this.state[0] < screenState[4] + margin

					&& this.state[1] >= screenState[3] - margin

					&& this.state[1] < screenState[5] + margin;
			}

			else
			{
				var spriteBounds = new short[]{ 0, 0, 0, 0 };

				var x = pos[0] + game.screenState[6];
				var y = pos[1] + game.screenState[7];
				var frameList = this.frames[state[7]];
				var frame = Math.min(state[6], frameList.length - 1);

				game.canvas.unionBounds(
					x,
					y,
					frameList[frame],
					spriteBounds,
					-1);
				onScreen = GameCanvas.intersects(cellBounds, spriteBounds);
			}
		}

		// Acts only when visibility changes. It sets redraw bit 4, and when the frame set is above
		// 0 it passes mode 5 or 12 to advance.
		if (inBounds != onScreen)
		{
			if (state[7] > 0)
			{
				if (onScreen)
					advance(5, 0);
				else
					advance(12, 0);
			}

			game.redrawFlags |= 4;
			inBounds = onScreen;
		}

		return onScreen;
	}

	void load (DataInputStream in) throws Exception
	{
		// Must read in the same order that save writes.
		this.pos = (short[])game.canvas.readArray(in, 0, 2);
		in.read(state);
	}

	boolean advance (int mode, int key)
	{
		var status = ( this.flags >> 4 ) & 63;

		if (mode >= 0)
		{
			if (status <= 0 && frames != null)
				return false;
		}

		else
		{
			if (state[7] >= 0 && this.frames != null)
			{
				// frame delay in ticks
				var frameDelay = this.flags & 15;

				if (frameDelay < 2 || game.counters[0] % frameDelay == 0)
				{
					var length = this.frames[state[7]].length;

					// A longer overlay lengthens the cycle so that all its frames play; the frame
					// index wraps to 0 at the end.
					if (
						this.overlayFrame != null

						&& length < this.overlayFrame.length)
						length = this.overlayFrame.length;

					if (state[6] + 1 < length)
						state[6]++;

					else
						state[6] = 0;

					game.redrawFlags |= 1;
				}
			}

			// Movement runs only while the target cell differs from the current cell.
			if (state[2] != state[0] || state[3] != state[1])
			{
				var dx = state[2] - state[0];
				var dy = state[3] - state[1];

				// Left movement selects frame set 2, right selects 3, and straight up or down
				// selects 1 or 0. The direction codes are 0 to 3 for straight moves and 4 to 7 for
				// diagonals.
				if (dx < 0)
				{
					state[7] = 2;

					if (dy < 0)
						state[9] = 5;

					else if (dy == 0)
						state[9] = 2;

					else if (dy > 0)
						state[9] = 4;
				}

				else if (dx == 0)
				{
					if (dy < 0)
					{
						state[9] = 1;
						state[7] = 1;
					}

					else if (dy > 0)
					{
						state[9] = 0;
						state[7] = 0;
					}
				}

				else if (dx > 0)
				{
					state[7] = 3;

					if (dy < 0)
						state[9] = 7;

					else if (dy == 0)
						state[9] = 3;

					else if (dy > 0)
						state[9] = 6;
				}

				// Bits 10 to 15 of flags hold the step size that computeOffset applies along
				// direction state[9].
				var step = this.flags >> 10 & 63;
				var newPos = game.computeOffset(
					pos[0],
					pos[1],
					step,
					state[9]);
				var advanceX = newPos[0];
				var advanceY = newPos[1];

				var target = game.cellToScreen(state[2], state[3], null);
				var posX = target[0];
				var posY = target[1];

				// Arrival means the next position reaches or passes the target on the axis being
				// moved; a diagonal counts as arrived when either axis does.
				switch (state[9])
				{
					case 0:
						if (advanceY >= posY)
							game.animating = false;
						break;

					case 1:
						if (advanceY <= posY)
							game.animating = false;
						break;

					case 2:
						if (advanceX <= posX)
							game.animating = false;
						break;

					case 3:
						if (advanceX >= posX)
							game.animating = false;
						break;

					case 4:
						if (advanceX <= posX || advanceY >= posY)
							game.animating = false;
						break;

					case 5:
						if (advanceX <= posX || advanceY <= posY)
							game.animating = false;
						break;

					case 6:
						if (advanceX >= posX || advanceY >= posY)
							game.animating = false;
						break;

					case 7:
						if (advanceX >= posX || advanceY <= posY)
							game.animating = false;
						break;
				}

				// game.animating is shared with the game, so the sprite also snaps if that flag
				// was already false. On arrival it snaps to the target's screen position, the
				// target becomes the current cell, and the frame set resets to 0.
				if (!game.animating)
				{
					state[7] = 0;
					this.pos[0] = posX;
					this.pos[1] = posY;
					state[0] = state[2];
					state[1] = state[3];
				}

				else
				{
					this.pos[0] = advanceX;
					this.pos[1] = advanceY;
				}

				game.redrawFlags |= 3;
			}
		}

		return false;
	}

	void save (DataOutputStream out) throws Exception
	{
		game.canvas.writeArray(out, pos, 2);
		out.write(state);
	}

	void setMode (int dir, int inFront)
	{
		// Any direction above 3 is replaced by game.randomInt(4).
		if (dir > 3)
			dir = game.randomInt(4);

		state[9] = ( byte )dir;
		state[10] = ( byte )inFront;
		overlayFrame = null;

		if (frames == null)
			state[7] = -1;

		else
		{
			state[6] = 0;
			state[7] = ( byte )dir;
		}
	}

	// --------------------------------------------------------------------------

	void start (int x, int y, int[][] frames, int flags, int frameSet, byte[] global)
	{
		// Current and target cells start equal, so advance does not move the sprite until the
		// target changes.
		state[0] = state[2] = ( byte )x;
		state[1] = state[3] = ( byte )y;
		inBounds = false;
		overlayFrame = null;

		game.cellToScreen(state[2], state[3], pos);

		state[7] = ( byte )frameSet;
		// Flags and frames are replaced only when frames is non-null; the frame set is stored
		// either way.
		if (frames != null)
		{
			this.flags = flags;
			this.frames = frames;

			state[11] = 2;
		}

		pos[2] = 0;
	}

	void onHit (int hit)
	{
	}

	void setTimer(int new_value, int random_flag, int min_timer)
	{
		this.state[5] = ( byte )new_value;

		// A non-positive value becomes min_timer, plus randomInt(5)-1 when random_flag is nonzero,
		// plus random_flag when it is positive. Example: min_timer 10 and random_flag 2 give
		// 10+(r-1)+2. The byte casts wrap any value above 127.
		if (this.state[5] <= 0)
		{
			this.state[5] = ( byte )min_timer;

			if (random_flag != 0)
				this.state[5] += game.randomInt(5) - 1;

			if (random_flag >= 1)
				this.state[5] += random_flag;
		}
	}
}
