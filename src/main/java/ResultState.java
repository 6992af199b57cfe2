/**
 * Maze (mode 59): the player walks the path cells of the level's maze from the start, one queued
 * direction at a time, and cannot enter a cell twice. A dead end or the bonus cell ends the maze,
 * scores the walk and starts the next one. The update and drawing stand inline in GameCanvas.
 */
public final class ResultState
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score.
	 */
	int score;

	// maze
	/**
	 * [column][row]: 0 wall, 1 path, 2 bonus cell, 3 start, 4 walked.
	 */
	int[][] cells;
	int level;
	int col;
	int row;
	int goalX;
	int goalY;
	boolean showMaze;

	// move
	int moveTime;
	int direction;
	boolean animating;
	boolean showingTitle;
	boolean flipped;
	boolean timed;
	boolean pendingTime;
	boolean flipping;
	/**
	 * Six-slot ring of queued direction flags; queueHead == queueTail means empty.
	 */
	int[] moves;
	int queueHead;
	int queueTail;

	// sprites
	StateCache[] sprites;


	ResultState( GameCanvas canvas )
	{
		// set members
		this.canvas = canvas;
		// A ring that is empty when head equals tail can hold at most five of its six slots.
		moves = new int[6];
	}

	/**
	 * State 0 is intro, 1 a new maze, 3 the maze ended (the next update starts the next one), 4
	 * game over.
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
				// no maze under the start message
				showMaze = false;
				level = 0;

				// show start message
				canvas.showMessage( 7, Texts.get( 0x10180 ), Texts.get( 0x10181 ) );
				canvas.initEnergy( 60000 );

				// reset score
				score = 0;
				break;
			}
			case 1:
			{
				// read the level's maze
				cells = new int[Levels.sizes[level][0]][Levels.sizes[level][1]];
				for (int c = 0; c < cells.length; c++)
				{
					for (int r = 0; r < cells[c].length; r++)
					{
						// '#' gives 0, '.' 1, '*' 2 and 'S' 3. Any other character gives -1. A
						// maze without 'S' keeps the previous start.
						cells[c][r] = "#.*S".indexOf( Levels.cells[level][r].charAt( c ) );
						if (cells[c][r] == 3)
						{
							col = c;
							row = r;
						}
						else if (cells[c][r] == 2)
						{
							goalX = c;
							goalY = r;
						}
					}
				}

				// still at the start, nothing queued
				queueHead = queueTail = 0;
				moveTime = 0;
				animating = false;
				showingTitle = false;
				timed = false;
				pendingTime = false;
				flipping = false;
				// These sprites restart from their first sequence at time 0 for the new maze.
				sprites[3].setFrame( 0 );
				sprites[6].setFrame( 0 );
				sprites[7].setFrame( 0 );
				showMaze = true;
				break;
			}
			case 3:
			{
				// next maze, after the last the first again; none is drawn until it is read. A maze
				// ended by Select during its last move is not ended again as that move finishes.
				if (!showMaze)
				{
					break;
				}
				// Wraps round: with 3 mazes, level 2 is followed by level 0.
				level = (level + 1) % Levels.sizes.length;
				showMaze = false;
				break;
			}
			case 4:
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

	/**
	 * Scores the maze as it ends: a point for every cell walked, and 5 more when the move under way
	 * enters the bonus cell. Returns whether it does, so that the bonus cell's sprite plays out
	 * before the next maze. A bonus cell that is also a dead end calls here a second time in the
	 * same move: that call only repeats the answer.
	 */
	boolean scoreBonus()
	{
		if (timed)
		{
			return pendingTime;
		}
		// Read before the walked cells are counted. Only a move under way into code 2 earns the
		// bonus.
		boolean bonus = animating && probe( direction, col, row ) == 2;
		for (int c = 0; c < cells.length; c++)
		{
			for (int r = 0; r < cells[c].length; r++)
			{
				if (cells[c][r] == 4)
				{
					score++;
				}
			}
		}
		if (bonus)
		{
			score += 5;
		}
		return bonus;
	}

	/**
	 * The code of the cell next to (c, r) in direction dir: 0 up, 1 right, 2 down, 3 left.
	 */
	int probe( int dir, int c, int r )
	{
		switch (dir)
		{
			case 0: r--; break;
			case 1: c++; break;
			case 2: r++; break;
			default: c--; break;
		}
		// The neighbour must lie inside cells, because no bounds check is made here.
		return cells[c][r];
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
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
