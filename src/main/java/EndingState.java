/**
 * Mode 68, the ending: an isometric grid of cells that are 0 or 1. Fire flips the cell at the focus
 * and its four neighbours (a plus shape); a grid of only 0 cells is solved, which scores and gives
 * time, and command 0 gives the grid up as it stands, which costs time. Each grid is a blank one
 * flipped at three random cells.
 */
public final class EndingState
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each solved grid, 200 fills the result meter.
	 */
	int score;

	// grid
	/**
	 * Cells per line (the inner index) and the number of lines (the outer one).
	 */
	int lineLength;
	int lineCount;
	/**
	 * 0 or 1 per cell, index line * lineLength + cell.
	 */
	int[] cells;
	/**
	 * The focus: cell dx of line dy.
	 */
	int dx;
	int dy;
	/**
	 * The centre of the last flipped plus shape.
	 */
	int cx;
	int cy;

	// sprites
	/**
	 * [0] and [1] the looks of a 0 and a 1 cell; [2] and [3] own copies of them, played as flips.
	 */
	StateCache[] tiles;
	/**
	 * Played once at the focus after a move, then selSprite marks it.
	 */
	StateCache marker;
	StateCache selSprite;

	EndingState( GameCanvas canvas )
	{
		this.canvas = canvas;
		lineLength = 5;
		lineCount = 5;
		// 5 by 5 gives 25 cells.
		cells = new int[lineLength * lineCount];
	}

	/**
	 * State 0 is intro, 1 the new grid's 1 cells flip in, 2 play, 3 the grid is judged and its 1
	 * cells flip out (update goes to 1 once they are done), 4 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 16, Texts.get( 0x10210 ), Texts.get( 0x10211 ) );
				canvas.initEnergy( 60000 );
				score = 0;
				break;
			}
			case 1:
			{
				// Three flips of a blank 5x5 grid never give it back blank, so play has a grid to
				// solve.
				for (int i = 0; i < cells.length; i++)
				{
					cells[i] = 0;
				}
				for (int i = 0; i < 3; i++)
				{
					// The column is drawn over lineLength and the line over lineCount, in the
					// order flip takes them.
					flip( GameCanvas.randomInt( lineLength ), GameCanvas.randomInt( lineCount ) );
				}
				tiles[2].setFrame( 0 );
				break;
			}
			case 2:
			{
				marker.setFrame( 0 );
				break;
			}
			case 3:
			{
				if (solved())
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				tiles[3].setFrame( 0 );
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
	 * Flips cell x of line y and those of its four neighbours that lie in the grid.
	 */
	private void flip( int x, int y )
	{
		for (int row = y - 1; row <= y + 1; row++)
		{
			for (int col = x - 1; col <= x + 1; col++)
			{
				// Only cells that share the centre's row or column form the plus; parts that fall
				// off the grid are skipped, so an edge cell flips 4 cells and a corner 3.
				if ((row == y || col == x) && row >= 0 && row < lineCount && col >= 0 && col < lineLength)
				{
					// 1 - v turns 0 into 1 and 1 into 0.
					cells[row * lineLength + col] = 1 - cells[row * lineLength + col];
				}
			}
		}
	}

	private boolean solved()
	{
		for (int i = 0; i < cells.length; i++)
		{
			if (cells[i] != 0)
			{
				return false;
			}
		}
		return true;
	}

	int update( int ms )
	{
		// handle the closed message or score box
		if (dismissed)
		{
			// Each dismissal is handled once.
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
		tiles[2].tick( ms );
		tiles[3].tick( ms );
		marker.tick( ms );
		selSprite.tick( ms );
		if (phase == 1)
		{
			// Play starts only after the flip-in has finished.
			if (tiles[2].isDone())
			{
				setState( 2 );
			}
		}
		else if (phase == 2)
		{
			int action = canvas.consumeEnergy( ms );
			if (action == 3)
			{
				// Action 3 ends the game; only actions 0 and 1 take input.
				setState( 4 );
			}
			else if (action == 0 || action == 1)
			{
				if (canvas.lastKey == 0)
				{
					// give the grid up
					setState( 3 );
				}
				else if ((canvas.inputFlags & 16) != 0)
				{
					// flip the plus shape around the focus; the flip plays on its cells
					cx = dx;
					cy = dy;
					flip( cx, cy );
					tiles[2].setFrame( 0 );
					tiles[3].setFrame( 0 );
					// A flip that solves the grid is judged at once, with no need for command 0.
					if (solved())
					{
						setState( 3 );
					}
				}
				else if ((canvas.inputFlags & 15) != 0)
				{
					// Right and left move along a line (down-right and up-left on the screen), down
					// and up from line to line (down-left and up-right); the focus stops at the edges.
					if ((canvas.inputFlags & 2) != 0 && dx < lineLength - 1)
					{
						dx++;
					}
					else if ((canvas.inputFlags & 1) != 0 && dx > 0)
					{
						dx--;
					}
					else if ((canvas.inputFlags & 8) != 0 && dy < lineCount - 1)
					{
						dy++;
					}
					else if ((canvas.inputFlags & 4) != 0 && dy > 0)
					{
						dy--;
					}
					marker.setFrame( 0 );
				}
				// Keys are cleared after each handled tick, so one press acts only once.
				canvas.clearKeys();
			}
		}
		else if (phase == 3)
		{
			if (tiles[3].isDone())
			{
				setState( 1 );
			}
		}
		return 0;
	}

	/**
	 * The soft keys of the state: 0 (give up) and 9 in play, 9 while a grid flips in or out.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 2:
			{
				// Falls through so play also gets 9.
				Screen.addCommand( 0, 0 );
			}
			case 1:
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
