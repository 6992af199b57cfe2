/**
 * Mode 66, the dispenser: a row of items shows for a while, then one of them is hidden and the
 * player picks its kind on the board; a hit scores and gives time, a miss costs time. Every third
 * hit adds an item, every fifth a kind, and each hit shortens the showing time down to 3000 ms.
 */
public final class Dispenser
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each hit, 200 fills the result meter.
	 */
	int score;

	// round
	/**
	 * The number of items shown in a turn (3 at the start, at most 16).
	 */
	int capacity;
	/**
	 * The number of kinds in play, each an entry of the board (2 at the start, at most 5).
	 */
	int level;
	/**
	 * The time the items show, in ms (5000 at the start, at least 3000).
	 */
	int interval;
	int hitCount;
	int tier;
	int remaining;
	/**
	 * The kind of the hidden item, which is also the index of its entry on the board.
	 */
	int targetValue;
	/**
	 * The hidden item.
	 */
	int selected;
	int count;
	/**
	 * Item i: its kind, a frame of slot, and its place on the screen.
	 */
	int[] frames;
	int[][] pos;
	/**
	 * Set by the setup and never read.
	 */
	int maxCount;

	// sprites
	StateCache slot;
	StateCache activeSprite;
	StateCache hitTimer;
	StateCache missTimer;
	Board board;

	Dispenser( GameCanvas canvas )
	{
		this.canvas = canvas;
		// 16 places, matching the most items a turn can show.
		frames = new int[16];
		// A grid of four by four places, filled row by row, above the board.
		pos = new int[16][2];
		for (int i = 0; i < 16; i++)
		{
			// The places sit on column centres at 1/8, 3/8, 5/8 and 7/8 of the width and row
			// centres at 1/10 to 7/10 of the height; for example, i = 5 lands at (3/8, 3/10).
			pos[i][0] = Screen.width() * (i % 4 * 2 + 1) / 8;
			pos[i][1] = Screen.height() * (i / 4 * 2 + 1) / 10;
		}
	}

	/**
	 * State 0 is intro, 1 the items shown for remaining, 2 choose on the board, 3 hit or miss
	 * (update goes back to 1 once its sprite is done), 4 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 14, Texts.get( 0x101F0 ), Texts.get( 0x101F1 ) );
				canvas.initEnergy( 60000 );
				score = 0;
				capacity = 3;
				level = 2;
				interval = 5000;
				hitCount = 0;
				tier = 0;
				break;
			}
			case 1:
			{
				// The board has one entry per kind in play, entry k a picture of kind k.
				for (int k = board.slots.length; k < level; k++)
				{
					StateCache item = slot.copy();
					item.setFrame( k );
					board.addEntry( k, 0, null, item, -1 );
				}
				count = capacity;
				for (int i = 0; i < count; i++)
				{
					frames[i] = GameCanvas.randomInt( level );
				}
				// The hidden kind is always one that was shown, so it is below level and has a
				// board entry.
				selected = GameCanvas.randomInt( count );
				targetValue = frames[selected];
				remaining = interval;
				break;
			}
			case 3:
			{
				// This works because entry k pictures kind k, so the chosen index is compared
				// directly with the kind.
				if (board.selected == targetValue)
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				// Both result sprites restart, whichever of the two the outcome shows.
				hitTimer.setFrame( 0 );
				missTimer.setFrame( 0 );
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
	 * The soft keys of the state: the board's commands (0 answers, 9 leaves) while it is open, 9
	 * while the items or the result show.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 1:
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
			case 2:
			{
				board.showCommands( false );
				break;
			}
		}
	}
}
