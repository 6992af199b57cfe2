import java.util.Vector;

/**
 * Three grid minigames on one state object; GameCanvas.advance and paint hold their update and
 * drawing inline. Mode 53 (phases 0-5): pick moves from the board to bring the item home to the
 * player without crossing a hole. Mode 57 (phases 7-11): remember a path shown as arrows, then
 * walk it. Mode 60 (phases 12-16): remember the safe signs, then cross the grid from row 0 to the
 * last row without stepping on another sign.
 */
public final class GameState
{
	/** Column and row step of each facing: 0 up, 1 right, 2 down, 3 left. */
	static final int[] DX = { 0, 1, 0, -1 };
	static final int[] DY = { -1, 0, 1, 0 };

	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/** The score. */
	int score;

	// grid
	int rows;
	int cols;
	/** Walker in 57/60: [0] facing, [1] column, [2] row. */
	int[] pos;
	int targetX;
	int targetY;
	/** 57: visited cells. */
	int[] cellValues;
	/** 60: label of each cell, -1 for none; a label at or above itemCount is a hazard. */
	int[] cellIndex;
	int itemCount;
	/** 53: the holes, (column, row) pairs; the last one is the newest. */
	int[] trail;
	int trailLength;

	// travel (53)
	/** The item: [0] facing, [1] column, [2] row. */
	int[] targetPos;
	/** 53: start of the current leg. 57: the cell the walker must step on next. */
	int[] prevCursor;
	/** 53: the player's cell, where the item must end. */
	int[] fromPos;
	int elapsed;
	int travel;
	boolean hasTarget;
	/** 53: the chosen moves in route order. 57: the moves of the path still to walk. */
	Vector queue;
	/** 53: the move id of each board target. */
	int[] routes;

	// path (57)
	boolean settling;
	boolean failed;
	int timeLeft;
	int timeLimit;
	int level;
	int strikes;
	int count;
	int[] iconOrder;

	// sprites
	Board board;
	StateCache[] items;
	StateCache[] labelSprites;
	StateCache[] buttonSprites;
	int[][] buttonOffsets;
	StateCache holdTimer;
	StateCache dropTimer;
	StateCache moveTimer;
	StateCache rightSprite;
	StateCache pathTimer;
	StateCache leftSprite;
	StateCache upSprite;
	StateCache playerSprite;
	StateCache layerTiles;
	StateCache topSprite;
	StateCache bottomSprite;
	StateCache filledSprite;

	GameState( GameCanvas canvas )
	{
		// set members
		this.canvas = canvas;
		pos = new int[3];
		targetPos = new int[3];
		prevCursor = new int[3];
		fromPos = new int[3];
		queue = new Vector();
	}

	/**
	 * 0/7/12 intro, 5/11/16 game over; 53: 1 round start, 2 route choice, 3 travel, 4 outcome;
	 * 57: 8 path shown, 9 walk, 10 outcome; 60: 13 list shown, 14 walk, 15 outcome.
	 */
	void setState( int newState )
	{
		// cache state
		phase = newState;

		switch (phase)
		{
			case 0:
			{
				// empty grid, home in the middle
				grid( 5, 7 );
				// grid(5, 7) gives 5 rows and 7 columns, so home is column 3, row 2.
				fromPos[1] = cols >> 1;
				fromPos[2] = rows >> 1;
				intro( 1, 0x10120 );
				break;
			}
			case 1:
			{
				// intro animations; the newest hole flashes
				leftSprite.setFrame( 0 );
				upSprite.setFrame( 0 );
				pathTimer.setFrame( 0 );
				hasTarget = false;
				newRoute();
				break;
			}
			case 2:
			{
				// empty route, selection on go
				queue.removeAllElements();
				board.reset();
				board.select( 0 );
				break;
			}
			case 3:
			{
				// the first leg starts on the next tick
				for (int i = 0; i < prevCursor.length; i++)
				{
					// Travel starts from the item's current cell.
					prevCursor[i] = targetPos[i];
				}
				elapsed = 0;
				travel = 1;
				hasTarget = false;
				break;
			}
			case 4:
			{
				rightSprite.setFrame( 0 );
				holdTimer.setFrame( 0 );
				moveTimer.setFrame( 0 );
				dropTimer.setFrame( 0 );

				// the item home scores, anything else costs energy
				if (targetPos[1] == fromPos[1] && targetPos[2] == fromPos[2])
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				break;
			}
			case 7:
			{
				grid( 5, 5 );
				timeLimit = 3000;
				level = 0;
				strikes = 0;
				intro( 5, 0x10160 );
				break;
			}
			case 8:
			{
				newPath();
				break;
			}
			case 10:
			{
				holdTimer.setFrame( 0 );
				dropTimer.setFrame( 0 );
				break;
			}
			case 12:
			{
				grid( 6, 5 );
				intro( 8, 0x10190 );
				break;
			}
			case 13:
			{
				newCrossing();
				break;
			}
			case 15:
			{
				pathTimer.setFrame( 0 );
				holdTimer.setFrame( 0 );
				moveTimer.setFrame( 0 );
				break;
			}
			// state : game over
			case 5:
			case 11:
			case 16:
			{
				// show score
				canvas.showScore( score );
				break;
			}
		}

		// clear key presses
		canvas.clearKeys();

		// update
		finish();
	}

	private void grid( int rows, int cols )
	{
		this.rows = rows;
		this.cols = cols;
		cellValues = new int[rows * cols];
		cellIndex = new int[rows * cols];
		// Room for a single hole; isBlocked reads pair i at trail[2i], so trailLength must stay at
		// 0 or 1.
		trail = new int[2];
		trailLength = 0;
		// The walker faces 2 (down) from the middle of row 0.
		pos[0] = 2;
		pos[1] = cols >> 1;
		pos[2] = 0;
	}

	private void intro( int message, int text )
	{
		// show start message
		canvas.showMessage( message, Texts.get( text ), Texts.get( text + 1 ) );
		canvas.initEnergy( 60000 );
		score = 0;
	}

	/**
	 * 53: the item starts off the player's row and column; the board offers the horizontal and the
	 * vertical move that bring it home, and two random moves, in random order. A hole lies where
	 * the vertical move would end if taken first.
	 */
	private void newRoute()
	{
		int col;
		int row;
		do
		{
			col = GameCanvas.randomInt( cols );
			row = GameCanvas.randomInt( rows );
		}
		while (col == fromPos[1] || row == fromPos[2]);
		targetPos[0] = 2;
		targetPos[1] = col;
		targetPos[2] = row;
		// The hole lies at the item's column on home's row, so taking the vertical move first
		// lands on it and only horizontal-then-vertical succeeds.
		trail[0] = col;
		trail[1] = fromPos[2];
		trailLength = 1;

		int dx = fromPos[1] - col;
		int dy = fromPos[2] - row;
		routes = new int[4];
		// For home (3, 2) and item (1, 4): dx = 2 gives moveId(1, 2) = 5, and dy = -2 gives
		// moveId(0, 2) = 4.
		routes[0] = moveId( dx > 0 ? 1 : 3, Math.abs( dx ) );
		routes[1] = moveId( dy > 0 ? 2 : 0, Math.abs( dy ) );
		// Random moves go 1 or 2 cells and may match a homeward move.
		routes[2] = moveId( GameCanvas.randomInt( 4 ), 1 + GameCanvas.randomInt( 2 ) );
		routes[3] = moveId( GameCanvas.randomInt( 4 ), 1 + GameCanvas.randomInt( 2 ) );
		// A Fisher-Yates shuffle, so the right moves can appear at any place on the board.
		for (int i = routes.length - 1; i > 0; i--)
		{
			int j = GameCanvas.randomInt( i + 1 );
			int id = routes[i];
			routes[i] = routes[j];
			routes[j] = id;
		}

		// board entries 1..4, each marked with its place in the route
		for (int i = 0; i < routes.length; i++)
		{
			board.addEntry( 0, 1, Texts.get( 0x10122 + routes[i] % 4 ) + (routes[i] / 4 + 1),
					board.slots[0].copy(), i + 1 );
		}
	}

	/** A move id: (cells - 1) * 4 + facing. */
	static int moveId( int facing, int cells )
	{
		// Ids 0..3 are one cell and 4..7 two cells; a one-cell move's id equals its facing.
		return (cells - 1) * 4 + facing;
	}

	/**
	 * 57: level + 3 single steps from the middle, each staying on the grid; the walker must first
	 * step on prevCursor, the rest wait in queue.
	 */
	private void newPath()
	{
		for (int i = 0; i < cellValues.length; i++)
		{
			cellValues[i] = 0;
		}
		// grid(5, 5) puts the start at (2, 2).
		pos[0] = 2;
		pos[1] = cols >> 1;
		pos[2] = rows >> 1;
		targetX = pos[1];
		targetY = pos[2];
		elapsed = 0;
		settling = false;
		failed = false;
		timeLeft = timeLimit;

		count = level + 3;
		iconOrder = new int[count];
		queue.removeAllElements();
		int col = pos[1];
		int row = pos[2];
		for (int i = 0; i < count; i++)
		{
			int facing;
			do
			{
				facing = GameCanvas.randomInt( 4 );
			}
			while (isBlocked( col + DX[facing], row + DY[facing] ));
			col += DX[facing];
			row += DY[facing];
			iconOrder[i] = facing;
			queue.addElement( new Integer( facing ) );
		}
		for (int i = 0; i < prevCursor.length; i++)
		{
			prevCursor[i] = pos[i];
		}
		// A facing doubles as a one-cell move id, so the queued facings can be passed to moveTo as
		// they are.
		moveTo( ((Integer) queue.elementAt( 0 )).intValue(), prevCursor, true );
		queue.removeElementAt( 0 );
	}

	/**
	 * 60: signs 0..3 are safe, 4..11 hazards. Every cell between the first and the last row gets a
	 * sign, those of one random column safe ones; the walker starts on row 0.
	 */
	private void newCrossing()
	{
		itemCount = 4;
		int safeCol = GameCanvas.randomInt( cols );
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				int sign = -1;
				// Row 0 and the last row carry no sign: they are the start and the goal.
				if (row != 0 && row != rows - 1)
				{
					// The safe column draws only signs 0..3, while other columns draw from every
					// label and can also come out safe; so at least one column is always
					// crossable.
					sign = GameCanvas.randomInt( col == safeCol ? itemCount : labelSprites.length );
				}
				cellIndex[row * cols + col] = sign;
			}
		}
		pos[0] = 2;
		pos[1] = cols >> 1;
		pos[2] = 0;
		targetX = pos[1];
		targetY = pos[2];
		elapsed = 0;
		timeLeft = 3000;
	}

	/** Soft keys of the current state: choose and exit while the board is open, exit in play. */
	void finish()
	{
		// clear layers
		Screen.clearCommands();

		switch (phase)
		{
			// Falls through, so the route choice also gets key 9.
			case 2:
			{
				Screen.addCommand( 0, 0 );
			}
			case 1:
			case 3:
			case 4:
			case 8:
			case 9:
			case 10:
			case 13:
			case 14:
			case 15:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}

	/**
	 * Moves dest by the move id: (id / 4 + 1) cells toward facing id % 4, which face also turns
	 * dest[0] to.
	 */
	void moveTo( int id, int[] dest, boolean face )
	{
		// For example, id 6 is facing 2 (down), 2 cells, so row + 2; the position is not kept on
		// the grid here.
		int facing = id % 4;
		int cells = id / 4 + 1;
		dest[1] += DX[facing] * cells;
		dest[2] += DY[facing] * cells;
		if (face)
		{
			dest[0] = facing;
		}
	}

	/** True for a cell off the grid or on a hole. */
	boolean isBlocked( int col, int row )
	{
		if (col < 0 || row < 0 || col >= cols || row >= rows)
		{
			return true;
		}
		for (int i = 0; i < trailLength; i++)
		{
			if (trail[i << 1] == col && trail[(i << 1) + 1] == row)
			{
				return true;
			}
		}
		return false;
	}
}
