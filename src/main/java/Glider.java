/**
 * Mode 74, the glider: a structure of pieces stands over a plan grid of four by four cells, and
 * the player puts each piece in its cell of the plan: the arrows move the cursor, fire opens the
 * board of pieces and places the one chosen, and the board's OK entry checks the plan against the
 * structure. A right plan scores and gives time, a wrong one costs time; either way the
 * differences blink for a while and a new structure comes.
 */
public final class Glider
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each right plan, 200 fills the result meter.
	 */
	int score;

	// round
	/**
	 * The structure and the player's plan, row by row, four cells to a row: 0 empty, 1, 2 or 3 a
	 * piece. The structure is drawn from cells, the plan's symbols from plan.
	 */
	byte[] cells;
	byte[] plan;
	/**
	 * The cursor's row and column on the plan.
	 */
	int cursorRow;
	int cursorCol;
	/**
	 * Time in the check, whose drawing swaps the two every 250 ms.
	 */
	int checkTime;
	/**
	 * The check's result: true when the plan matches the structure.
	 */
	boolean matched;

	// sprites
	StateCache[] wings;
	StateCache frames;
	StateCache digits;
	StateCache cursor;
	StateCache track;
	Board layout;

	Glider( GameCanvas canvas )
	{
		this.canvas = canvas;
		// Sixteen cells are four rows of four. update takes the row count as length >> 2 and the
		// index as (row << 2) + col.
		cells = new byte[16];
		plan = new byte[16];
	}

	/**
	 * State 0 is intro, 1 move the cursor on the plan, 2 choose a piece on the board, 3 the plan
	 * checked (update goes on to a new structure after 1000 ms), 4 game over.
	 */
	void setState( int newState )
	{
		// The state before this call, so that state 1 can tell a return from the board (2) from a
		// new round.
		int last = phase;
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 22, Texts.get( 0x10270 ), Texts.get( 0x10271 ) );
				canvas.initEnergy( 60000 );
				score = 0;
				break;
			}
			case 1:
			{
				// Back from the board the structure stays; after the intro or a check a new one
				// comes, with an empty plan and the cursor on the first cell.
				if (last != 2)
				{
					for (int i = 0; i < cells.length; i++)
					{
						// Cell values must stay within what the board's entries 0..3 can put, or
						// no plan could match.
						cells[i] = (byte) GameCanvas.randomInt( 4 );
						plan[i] = 0;
					}
					cursorRow = 0;
					cursorCol = 0;
				}
				break;
			}
			case 3:
			{
				matched = true;
				for (int i = 0; i < cells.length; i++)
				{
					if (cells[i] != plan[i])
					{
						matched = false;
					}
				}
				if (matched)
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				// Starts the blink time. update moves on once it passes 1000 ms.
				checkTime = 0;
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

	int update( int ms )
	{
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
		// The board steps in every state, including while it is closed.
		layout.step( ms );
		if (phase == 1 || phase == 2)
		{
			int action;
			if (canvas.exitRequested)
			{
				// '#' copies the structure into the plan, so the check counts it right.
				canvas.exitRequested = false;
				System.arraycopy( cells, 0, plan, 0, cells.length );
				setState( 3 );
			}
			else if ((action = canvas.consumeEnergy( ms )) == 3)
			{
				setState( 4 );
			}
			else if (action == 0 || action == 1)
			{
				// A key with flag 16 clear moves. Flag 16, or no key, acts as fire: it opens the
				// board or takes its choice.
				if (canvas.lastKey != 0 && (canvas.inputFlags & 16) == 0)
				{
					if (phase == 1)
					{
						// The cursor wraps across the edges in both axes.
						int rows = cells.length >> 2;
						if ((canvas.inputFlags & 4) != 0)
						{
							if (--cursorRow < 0) cursorRow = rows - 1;
						}
						else if ((canvas.inputFlags & 8) != 0)
						{
							if (++cursorRow >= rows) cursorRow = 0;
						}
						else if ((canvas.inputFlags & 1) != 0)
						{
							if (--cursorCol < 0) cursorCol = 3;
						}
						else if ((canvas.inputFlags & 2) != 0)
						{
							if (++cursorCol > 3) cursorCol = 0;
						}
					}
					else if ((canvas.inputFlags & 1) != 0) layout.handleKey( 0x34, 0 );
					else if ((canvas.inputFlags & 2) != 0) layout.handleKey( 0x36, 0 );
				}
				else if (phase == 1)
				{
					setState( 2 );
				}
				else if (layout.selected == 5)
				{
					// the OK entry checks the plan
					setState( 3 );
				}
				else
				{
					// Icon entries 0..3 put that piece (0 clears the cell); the fifth icon puts
					// nothing. Either way the board closes.
					if (layout.selected < 4)
					{
						// Worked example: row 2, column 1 is index (2 << 2) + 1 = 9.
						plan[(cursorRow << 2) + cursorCol] = (byte) layout.selected;
					}
					setState( 1 );
				}
				canvas.clearKeys();
			}
		}
		else if (phase == 3)
		{
			checkTime += ms;
			// Strictly over 1000 ms, so a frame landing at exactly 1000 waits one more update.
			if (checkTime > 1000)
			{
				setState( 1 );
			}
		}
		return 0;
	}

	/**
	 * The soft keys of the state: 0 (opens the board) and 9 on the plan, the board's commands (0
	 * chooses, 9 leaves) while it is open, 9 during the check.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 1:
			{
				Screen.addCommand( 0, 0 );
				Screen.addCommand( 9, 0 );
				break;
			}
			case 2:
			{
				layout.showCommands( false );
				break;
			}
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
