/**
 * Mode 65: a five-column board of rows, each with one or two links. While the time runs the player
 * reorders the rows; when it is up a run starts at the top column and follows the links row by
 * row. A connected path scores and brings a new puzzle with the time refilled; a broken one ends
 * the round.
 */
public final class DialogState
{
	/**
	 * Time to arrange one puzzle, in ms.
	 */
	static final int ENERGY = 20000;
	/**
	 * Column offset of each link kind; kinds 2 and 4 go left.
	 */
	static final int[] SPANS = { 0, 1, -1, 2, -2 };

	// main
	GameCanvas canvas;
	int phase;
	int score;
	boolean dismissed;

	// board
	/**
	 * [row][piece][0] = kind, [1] = start column; a second piece of kind -1 is absent.
	 */
	int[][][] rowData;
	int count;
	int cursor;
	boolean swapMode;
	int playTime;
	int sel;
	int pos;

	// run
	int step;
	int position;
	int branch;
	boolean showCursor;

	// sprites
	StateCache[][] choices;
	StateCache bar;
	StateCache hud;
	StateCache failTimer;
	StateCache footer;
	/**
	 * [row][piece][look]: copies of choices[kind + 1][look], so each piece has its own time.
	 */
	StateCache[][][] cellSprites;


	DialogState( GameCanvas canvas )
	{
		// set members
		this.canvas = canvas;
	}

	/**
	 * State 0 is intro, 1 a new puzzle, 2 the run, 3 the outcome (a connected run scores), 4 game
	 * over.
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
				// show start message
				canvas.showMessage( 13, Texts.get( 0x101E0 ), Texts.get( 0x101E1 ) );
				// Each puzzle gets ENERGY ms to arrange; a connected run refills it in state 3.
				canvas.initEnergy( ENERGY );

				// reset score
				score = 0;
				break;
			}
			case 1:
			{
				// new puzzle, cursor on the first row
				buildPuzzle();
				cursor = 0;
				swapMode = false;
				// Cleared for each puzzle, so state 3 scores unless the run has been marked failed
				// since.
				showCursor = false;

				// markers back at their start
				bar.setFrame( 0 );
				hud.setFrame( 0 );
				failTimer.setFrame( 0 );
				footer.setFrame( 0 );
				break;
			}
			case 2:
			{
				// run from the start column
				step = 0;
				cursor = 0;
				// The run begins at sel, the column where buildPuzzle started the path.
				position = sel;
				break;
			}
			case 3:
			{
				// A run that was not marked failed (or the exit cheat) scores and refills the time,
				// so the next update goes on to a new puzzle rather than to game over.
				if (!showCursor)
				{
					score += 5;
					canvas.restoreEnergy( ENERGY );
				}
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
	 * Lays a path from a random top column down the rows, each row's first piece starting where
	 * the path stands, adds a straight second piece where a random column lies outside the first
	 * one's span, then shuffles the rows. pos ends as the path's last column, where the footer
	 * is drawn.
	 */
	private void buildPuzzle()
	{
		// Five rows, one for each step of the path.
		count = 5;
		rowData = new int[count][2][2];
		cellSprites = new StateCache[count][2][];
		sel = GameCanvas.randomInt( 5 );
		pos = sel;
		for (int row = 0; row < count; row++)
		{
			// a kind that keeps the path on the board
			int kind;
			int to;
			// A kind is drawn again until the path stays within columns 0..4; kind 0 never moves,
			// so a fitting kind always exists.
			do
			{
				kind = GameCanvas.randomInt( SPANS.length );
				to = pos + spanOf( kind );
			}
			while (to < 0 || to > 4);
			rowData[row][0][0] = kind;
			rowData[row][0][1] = pos;
			cellSprites[row][0] = copies( kind );
			int col = GameCanvas.randomInt( 5 );
			// The straight piece goes only outside the first piece's span, so the two never
			// overlap; with pos 1 and to 3, only column 0 or 4 gets one.
			if (col < Math.min( pos, to ) || col > Math.max( pos, to ))
			{
				rowData[row][1][0] = 0;
				rowData[row][1][1] = col;
				cellSprites[row][1] = copies( 0 );
			}
			else
			{
				// -1 in both fields marks the absent second piece that the rest of the code checks
				// for.
				rowData[row][1][0] = -1;
				rowData[row][1][1] = -1;
			}
			pos = to;
		}

		// shuffle rows
		for (int row = count - 1; row > 0; row--)
		{
			// Each row swaps with a random row at or above it, so every order of the rows can come
			// up.
			swapRows( row, GameCanvas.randomInt( row + 1 ), true );
		}
	}

	private StateCache[] copies( int kind )
	{
		StateCache[] looks = new StateCache[3];
		for (int look = 0; look < 3; look++)
		{
			// Row kind + 1 of choices holds the looks of kind kind, so kind -1 would use row 0.
			looks[look] = choices[kind + 1][look].copy();
		}
		return looks;
	}

	/**
	 * Swaps rows a and b with their sprites. The flag (always true from the canvas) has no use that
	 * the code grounds.
	 */
	void swapRows( int a, int b, boolean flag )
	{
		// Rows and their sprites swap together, so cellSprites[r] always shows rowData[r].
		int[][] data = rowData[a];
		rowData[a] = rowData[b];
		rowData[b] = data;
		StateCache[][] sprites = cellSprites[a];
		cellSprites[a] = cellSprites[b];
		cellSprites[b] = sprites;
	}

	/**
	 * Signed column offset of a link of this kind: the run's position moves by it.
	 */
	static int spanOf( int kind )
	{
		// kind must be 0..4.
		return SPANS[kind];
	}

	/**
	 * Sets the soft keys of the current state, as GameBoard.refresh does.
	 */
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
