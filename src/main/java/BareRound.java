import javax.microedition.lcdui.Graphics;

/**
 * The round of the six minigame classes whose rules are not known (PanelMotion, OverlayState,
 * Fader, ConfigState, HistoryState, Blinker): the intro message, play over the background until the
 * energy runs out, and the result box. They differ only in their end state, their message index and
 * their texts.
 */
abstract class BareRound
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: no rule adds to it, and '*' puts it at 200, which fills the result meter.
	 */
	int score;

	/**
	 * The end state ('*' sets it), the index of the intro message, and the id of its text (the
	 * title is the next id).
	 */
	private final int end, message, text;

	/**
	 * end is the game-over state; message and text feed the intro box.
	 */
	BareRound( GameCanvas canvas, int end, int message, int text )
	{
		this.canvas = canvas;
		this.end = end;
		this.message = message;
		this.text = text;
	}

	/**
	 * Setup: the mode draws only the background, so it has nothing to load.
	 */
	void run()
	{
	}

	/**
	 * Teardown: nothing was loaded, so nothing is released.
	 */
	void clear()
	{
	}

	/**
	 * State 0 is intro, 1 play, the end state game over; the states between are not used.
	 */
	void setState( int newState )
	{
		phase = newState;
		if (phase == 0)
		{
			// show start message
			canvas.showMessage( message, Texts.get( text ), Texts.get( text + 1 ) );
			// Every round starts with 60000 ms of energy.
			canvas.initEnergy( 60000 );
			score = 0;
		}
		else if (phase == end)
		{
			// show score
			canvas.showScore( score );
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
			// Closing the intro starts play; closing the score box returns 2 to the canvas.
			if (phase == 0) setState( 1 );
			else if (phase == end) return 2;
		}
		if (phase == 1)
		{
			// Play only spends the energy; the keys it would read have no known rule.
			int action;
			// Action 3 means the energy is spent.
			if ((action = canvas.consumeEnergy( ms )) == 3) setState( end );
			else if (action == 0 || action == 1) canvas.clearKeys();
		}
		return 0;
	}

	void paint( Graphics g )
	{
		// The whole screen is filled from the top colour to the bottom colour in 3-pixel bands.
		Board.fillPanel( g, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
	}

	/**
	 * The soft keys of the state: 9 (leave) in play.
	 */
	void finish()
	{
		Screen.clearCommands();
		if (phase == 1)
		{
			Screen.addCommand( 9, 0 );
		}
	}

	/**
	 * Closing a box: the next update starts play or ends the round.
	 */
	void dismiss()
	{
		dismissed = true;
	}
}
