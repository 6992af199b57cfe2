import java.util.Vector;

/**
 * Mode 63: a map of tiles larger than the screen, which scrolls with the cursor. One cell shows the
 * goal; each step of the cursor leaves a mark on the trail. Confirming on the goal scores and puts
 * the goal elsewhere; confirming on any other cell costs energy.
 */
public final class MapState
{
	// main
	GameCanvas canvas;
	int phase;
	int score;
	boolean dismissed;

	// map
	/**
	 * Cursor column and row; the paint scrolls the map to keep this cell in view.
	 */
	int cursorCol;
	int cursorRow;
	int width;
	int height;
	/**
	 * Row-major tile type per cell.
	 */
	int[] cellTypes;
	/**
	 * Index into labels drawn in place of the tile, -1 for the tile: 0 is the goal.
	 */
	int[][] cellSprites;
	/**
	 * Indices into overlayLabels drawn over the cell, -1 for none: 0 is the outcome of a choice.
	 */
	int[][][] overlays;
	Vector labels;
	Vector overlayLabels;
	/**
	 * The trail since the last goal: {direction, x, y} with direction 0 row-1, 1 col+1, 2 row+1,
	 * 3 col-1, at the middle of the step, x in 1000ths of a tile width and y in 765ths of a tile
	 * height from the centre of cell (0, 0).
	 */
	Vector paths;
	/**
	 * Cell index of the goal, row * width + col.
	 */
	int goal;

	// sprites
	StateCache[] tiles;
	StateCache cursor;
	StateCache[] markers;
	StateCache[] marks;
	StateCache legend;
	StateCache hud;


	MapState( GameCanvas canvas )
	{
		// set members
		width = 12;
		height = 12;
		// cellTypes is flat (row * width + col), while cellSprites and overlays are indexed
		// [row][col].
		cellTypes = new int[width * height];
		cellSprites = new int[height][width];
		// One overlay slot per cell.
		overlays = new int[height][width][1];
		labels = new Vector();
		overlayLabels = new Vector();
		paths = new Vector();
		this.canvas = canvas;
	}

	/**
	 * State 0 is intro, 1 play, 2 right choice, 3 wrong choice (both back to 1 once hud has
	 * played), 4 game over.
	 */
	void setState( int newState )
	{
		// cache state
		phase = newState;

		// check state
		switch (phase)
		{
			case 0:
			{
				// build the map: the goal is legend, the outcome hud
				labels.removeAllElements();
				labels.addElement( legend );
				overlayLabels.removeAllElements();
				overlayLabels.addElement( hud );
				paths.removeAllElements();
				for (int i = 0; i < height; i++)
				{
					for (int j = 0; j < width; j++)
					{
						// Tiles run in diagonals. Worked example: with 3 tiles, cell row 1, column
						// 4 gets (1 + 4) % 3 = 2. tiles must be set before state 0.
						cellTypes[i * width + j] = (i + j) % tiles.length;
						cellSprites[i][j] = -1;
						overlays[i][j][0] = -1;
					}
				}
				// The cursor must be reset before placeGoal, which keeps the goal off the cursor's
				// cell.
				cursorCol = 0;
				cursorRow = 0;
				placeGoal();

				// show start message
				canvas.showMessage( 11, Texts.get( 0x101C0 ), Texts.get( 0x101C1 ) );
				canvas.initEnergy( 60000 );

				// reset score
				score = 0;
				break;
			}
			// state : outcome of a choice, hud sequence 0 right, 1 wrong
			case 2:
			case 3:
			{
				overlays[cursorRow][cursorCol][0] = 0;
				hud.setFrame( phase - 2 );
				break;
			}
			// state : game over
			case 4:
			{
				// show score
				canvas.showScore( score );
			}
		}

		// clear key presses
		canvas.clearKeys();

		// update
		finish();
	}

	/**
	 * Puts the goal on a random cell other than the cursor's.
	 */
	private void placeGoal()
	{
		// Draws again until it is off the cursor. This ends because the map has 144 cells.
		do
		{
			goal = GameCanvas.randomInt( width * height );
		}
		while (goal == cursorRow * width + cursorCol);
		// Worked example: goal 29 with width 12 is row 2, column 5.
		cellSprites[goal / width][goal % width] = 0;
	}

	int update( int ms )
	{
		// handle the closed message or score box
		if (dismissed)
		{
			dismissed = false;
			if (phase == 0)
			{
				setState( 1 );
			}
			else if (phase == 4)
			{
				return 2;
			}
		}

		if (phase == 1)
		{
			// poll input
			int action = canvas.consumeEnergy( ms );
			if (action == 3)
			{
				setState( 4 );
			}
			else if (action == 0 || action == 1)
			{
				if (canvas.lastKey != 0 && (canvas.inputFlags & 16) == 0)
				{
					// step the cursor inside the map, leaving a trail mark
					int fromCol = cursorCol;
					int fromRow = cursorRow;
					int direction = -1;
					// A move against the edge changes nothing. direction stays -1, so no mark is
					// left.
					if ((canvas.inputFlags & 4) != 0 && cursorRow > 0)
					{
						cursorRow--;
						direction = 0;
					}
					else if ((canvas.inputFlags & 8) != 0 && cursorRow < height - 1)
					{
						cursorRow++;
						direction = 2;
					}
					else if ((canvas.inputFlags & 1) != 0 && cursorCol > 0)
					{
						cursorCol--;
						direction = 3;
					}
					else if ((canvas.inputFlags & 2) != 0 && cursorCol < width - 1)
					{
						cursorCol++;
						direction = 1;
					}
					if (direction >= 0)
					{
						// Worked example: from column 2 to column 3 on row 3, x = 5 * 500 = 2500
						// (2.5 tiles) and y = 6 * 765 / 2 = 2295 (3 tile heights).
						paths.addElement( new int[] { direction, (fromCol + cursorCol) * 500, (fromRow + cursorRow) * 765 / 2 } );
					}
				}
				else if (cursorRow * width + cursorCol == goal)
				{
					// right: reward
					score += 5;
					canvas.restoreEnergy( 5000 );
					setState( 2 );
				}
				else
				{
					// wrong: penalty
					canvas.reduceEnergy( 5000 );
					setState( 3 );
				}

				// clear key presses
				canvas.clearKeys();
			}
		}
		else if (phase == 2 || phase == 3)
		{
			hud.tick( ms );
			// The outcome stays shown until hud's sequence has played through.
			if (hud.isDone())
			{
				// The outcome mark must go before state 1, or it would stay on the cell.
				overlays[cursorRow][cursorCol][0] = -1;
				if (phase == 2)
				{
					// a new goal and a new trail
					cellSprites[cursorRow][cursorCol] = -1;
					paths.removeAllElements();
					placeGoal();
				}
				setState( 1 );
			}
		}
		return 0;
	}

	void finish()
	{
		// clear layers
		Screen.clearCommands();

		// check state
		switch (phase)
		{
			// state : gameplay
			case 1:
			{
				// Falls through so play also gets the exit key 9.
				Screen.addCommand( 0, 0 );
			}
			case 2:
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
