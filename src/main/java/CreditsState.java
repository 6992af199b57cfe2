/**
 * Mode 69, the key sequence: the 3x3 pad lights up a sequence of keys one by one, then the player
 * moves the cursor over the pad and presses the same keys in the same order. A whole right
 * sequence scores, and the next one is a key longer; a wrong key costs time and the next sequence
 * starts short again.
 */
public final class CreditsState
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each right sequence, 15 more for one of need keys or more; 200 fills the
	 * result meter.
	 */
	int score;

	// sequence
	/**
	 * The keys of the sequence, 1..9 row by row on the pad (row (k - 1) / 3, column (k - 1) % 3).
	 */
	int[] order;
	int lineCount;
	int lineIndex;
	int lineTime;
	int wait;
	int need;
	boolean flag;

	// pad
	int row;
	int col;
	int scroll;

	// sprites
	StateCache[] roles;
	StateCache title;
	StateCache wrongTimer;
	StateCache okTimer;
	StateCache digits;
	int x;
	int y;
	int w;

	CreditsState( GameCanvas canvas )
	{
		this.canvas = canvas;
		// A sequence holds at most nine keys.
		order = new int[9];
		need = 5;
	}

	/**
	 * State 0 is intro, 1 the pad lit then dark before a new sequence, 2 the sequence shown one key
	 * every 500 ms, 3 the player repeats it, 4 right or wrong shown, 5 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 17, Texts.get( 0x10220 ), Texts.get( 0x10221 ) );
				canvas.initEnergy( 60000 );
				score = 0;
				flag = false;
				lineCount = 3;
				break;
			}
			case 1:
			{
				// After a right sequence the next is a key longer; after a wrong one (lineCount
				// was set to 100) it starts again at 3 keys.
				if (!flag)
				{
					lineCount = 3;
				}
				else if (lineCount < order.length)
				{
					// The length stops at the nine keys that order holds.
					lineCount++;
				}
				for (int i = 0; i < lineCount; i++)
				{
					// Keys are drawn independently, so a sequence can repeat a key.
					order[i] = GameCanvas.randomInt( 9 ) + 1;
				}
				wait = 1000;
				break;
			}
			case 2:
			{
				lineIndex = 0;
				lineTime = 0;
				break;
			}
			case 3:
			{
				lineIndex = 0;
				// Stays set until a wrong key clears it; state 4 reads it.
				flag = true;
				// The cursor starts on the middle key, 5.
				row = 1;
				col = 1;
				break;
			}
			case 4:
			{
				if (flag)
				{
					score += 5;
					// The timer plays its feedback from the start.
					okTimer.setFrame( 0 );
				}
				else
				{
					wrongTimer.setFrame( 0 );
				}
				break;
			}
			case 5:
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
	 * The soft keys of the state: 0 presses the key under the cursor and 9 leaves while the player
	 * repeats the sequence, 9 alone while the pad shows.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 3:
			{
				// Falls through so the input state also gets 9.
				Screen.addCommand( 0, 0 );
			}
			case 1:
			case 2:
			case 4:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
