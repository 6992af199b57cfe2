/**
 * Mode 70, the gauge: a picture shows in the centre for 2000 ms, then the board of pictures opens
 * under it and the player picks the one shown; a right pick scores and gives time, a wrong one
 * costs time, and either way a new picture shows.
 */
public final class Gauge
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
	 * The picture shown, a frame of label and the index of its entry on the board.
	 */
	int value;
	int elapsed;

	// sprites
	StateCache label;
	Board layout;

	Gauge( GameCanvas canvas )
	{
		this.canvas = canvas;
	}

	/**
	 * State 0 is intro, 1 the picture alone for 2000 ms, 2 choose on the board, 3 the choice
	 * checked (update sends it back to 2), 4 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 18, Texts.get( 0x10230 ), Texts.get( 0x10231 ) );
				// The round's time. Each answer moves it by 5000 either way.
				canvas.initEnergy( 60000 );
				score = 0;

				// One entry per column of the board, each a picture of the label's set: entry i
				// shows frame i, so the right entry is the one at value.
				for (int i = 0; i < 8; i++)
				{
					StateCache item = label.copy();
					item.setFrame( i );
					layout.addEntry( i, 1, null, item, -1 );
				}
				break;
			}
			case 1:
			{
				elapsed = 0;
				// value must stay below 8, the number of entries that state 0 puts on the board.
				value = GameCanvas.randomInt( 8 );
				break;
			}
			case 3:
			{
				// Entry i was added showing frame i, so an equal index means the picture shown was
				// picked.
				if (layout.selected == value)
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				// The next picture is always another one, so each answer shows a change.
				value = (value + 1 + GameCanvas.randomInt( 7 )) % 8;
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
	 * while the picture shows alone.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 1:
			{
				// Only leave is offered here. The board is not open, so there is nothing to answer
				// yet.
				Screen.addCommand( 9, 0 );
				break;
			}
			case 2:
			case 3:
			{
				layout.showCommands( false );
				break;
			}
		}
	}
}
