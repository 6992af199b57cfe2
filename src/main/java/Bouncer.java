/**
 * Mode 71, the bouncer: three items show over a board of ten entries, the three kinds (titles),
 * the three looks (subtitles) and the four labels (footers) an item can have. The three items share
 * exactly one of these, and the player picks it: a right pick scores and gives time, a wrong one
 * costs time, and either way three new items show.
 */
public final class Bouncer
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each right pick, 200 fills the result meter.
	 */
	int score;

	// round
	/**
	 * Per item: sprite index (its kind), frame (its look), label frame, x and y in thousandths of
	 * the size of sprites[0].
	 */
	int[][] data;
	int count;
	/**
	 * The board entry every item shares: 0..2 a kind, 3..5 a look, 6..9 a label.
	 */
	int answer;

	// sprites
	StateCache[] sprites;
	StateCache label;
	StateCache cap;
	Board layout;

	// texts
	String[] titles;
	String[] subtitles;
	String[] footers;

	Bouncer( GameCanvas canvas )
	{
		this.canvas = canvas;
		// Three items, with five values each.
		data = new int[3][5];
	}

	/**
	 * State 0 is intro, 1 three new items (update goes on to 2 at once), 2 choose on the board, 3
	 * the choice checked (the next update goes to 1), 4 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 19, Texts.get( 0x10240 ), Texts.get( 0x10241 ) );
				canvas.initEnergy( 60000 );
				score = 0;

				// The entries: kinds 0..2, looks 0..2, labels 0..3, each by its name.
				for (int i = 0; i < 10; i++)
				{
					// The entries follow the order the answer counts them in: 0..2 titles, 3..5
					// subtitles, 6..9 footers.
					layout.addEntry( 0, 1, i < 3 ? titles[i] : i < 6 ? subtitles[i - 3] : footers[i - 6], null, -1 );
				}
				break;
			}
			case 1:
			{
				// The three items have three different kinds, looks and labels, except for the
				// one the answer names, which they all have.
				answer = GameCanvas.randomInt( 10 );
				int kind = GameCanvas.randomInt( 3 );
				int look = GameCanvas.randomInt( 3 );
				int tag = GameCanvas.randomInt( 4 );
				count = 3;
				for (int i = 0; i < count; i++)
				{
					// For i 0..2, (kind + i) % 3 gives three different kinds; with kind 2 they are
					// 2, 0 and 1. Looks work the same way, and the labels give three of the four.
					data[i][0] = answer < 3 ? answer : (kind + i) % 3;
					data[i][1] = answer >= 3 && answer < 6 ? answer - 3 : (look + i) % 3;
					data[i][2] = answer >= 6 ? answer - 6 : (tag + i) % 4;
					// side by side across the middle of the screen
					data[i][3] = (i + 1) * Screen.width() * 250 / sprites[0].getWidth();
					// y is half the screen height.
					data[i][4] = Screen.height() * 500 / sprites[0].getHeight();
				}
				break;
			}
			case 3:
			{
				if (layout.selected == answer)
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
		// The board's event is not read here; only the selection is.
		layout.step( ms );
		// A checked choice brings three new items, and the board opens on them at once.
		if (phase == 3)
		{
			// State 3 lasts only one update.
			setState( 1 );
		}
		if (phase == 1)
		{
			setState( 2 );
		}
		else if (phase == 2)
		{
			// Exit makes the current choice the answer, so phase 3 counts it as right.
			if (canvas.exitRequested)
			{
				canvas.exitRequested = false;
				answer = layout.selected;
				setState( 3 );
			}
			int action = canvas.consumeEnergy( ms );
			if (action == 3)
			{
				setState( 4 );
			}
			else if (action == 0 || action == 1)
			{
				// A key with bit 16 clear moves the selection; no key, or bit 16 set, checks the
				// choice.
				if (canvas.lastKey != 0 && (canvas.inputFlags & 16) == 0)
				{
					if ((canvas.inputFlags & 1) != 0)
					{
						layout.handleKey( 0x34, 0 );
					}
					else if ((canvas.inputFlags & 2) != 0)
					{
						layout.handleKey( 0x36, 0 );
					}
				}
				else
				{
					setState( 3 );
				}
				canvas.clearKeys();
			}
		}
		return 0;
	}

	/**
	 * The soft keys of the state: the board's commands (0 answers, 9 leaves) while it is open.
	 */
	void finish()
	{
		Screen.clearCommands();
		// The commands stay up through the one update that checks the choice.
		if (phase == 2 || phase == 3)
		{
			layout.showCommands( false );
		}
	}
}
