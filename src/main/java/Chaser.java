import javax.microedition.lcdui.Graphics;

/**
 * Mode 64: the chaser runs while its charge grows; fire releases the charge, and the closer it is
 * to the target the more it scores, times the multiplier built by telling whether the two symbols
 * shown are the same (right) or different (left).
 */
public final class Chaser
{
	// main
	GameCanvas canvas;
	int phase;
	int score;
	boolean dismissed;

	// charge
	int charge;
	int target;
	boolean released;
	boolean autoRelease;
	int releaseTime;
	int multiplier;
	int gain;
	int bonusTime;

	// symbols
	int[] pair;
	int flashTime;
	int facing;
	boolean fadeFlag;

	// sprites
	StateCache[] bands;
	StateCache walker;
	StateCache[] glyphs;
	StateCache[] timers;
	StateCache[] feet;
	StateCache[] ports;
	StateCache digit;


	Chaser( GameCanvas canvas )
	{
		// set members
		pair = new int[2];
		this.canvas = canvas;
	}

	/**
	 * State 0 is intro, 1 play (a new pair and target), 3 restart into play, 4 game over.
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
				canvas.showMessage( 12, Texts.get( 0x101D0 ), Texts.get( 0x101D1 ) );
				canvas.initEnergy( 60000 );

				// reset score
				score = 0;
			}
			// Falls through: the intro is drawn over the first pair and target.
			case 1:
			{
				// clear feedback and gain pop-up
				flashTime = 0;
				bonusTime = 0;
				fadeFlag = false;

				// new pair and target
				nextPair();
				// A new charge and target, with the multiplier back at 1.
				resetRound();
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
	 * Starts a new charge towards a new target between 1000 and 1999 ms, with the multiplier
	 * back at 1.
	 */
	void resetRound()
	{
		charge = 0;
		released = false;
		releaseTime = 0;
		multiplier = 1;
		// The target is random, from 1000 to 1999.
		target = 1000 + GameCanvas.randomInt( 1000 );
	}

	/**
	 * 0 is a right answer, which raises the multiplier by one and brings the chaser over the near
	 * layer; 1 is a wrong one, which costs 5000 ms of energy and sends it under. Either way the
	 * feedback plays and a new pair is shown.
	 */
	void answer( int result )
	{
		facing = result;
		// The feedback for this result plays from its start and is drawn for exactly its duration.
		feet[result].setFrame( 0 );
		flashTime = feet[result].getDuration();
		// Only a right answer sets the flag.
		fadeFlag = result == 0;
		if (result == 0)
		{
			multiplier++;
		}
		else
		{
			canvas.reduceEnergy( 5000 );
		}
		nextPair();
	}

	private void nextPair()
	{
		// The two symbols are drawn independently, so they are the same with a chance of one in
		// the frame count.
		pair[0] = GameCanvas.randomInt( glyphs[0].getFrameCount() );
		pair[1] = GameCanvas.randomInt( glyphs[0].getFrameCount() );
	}

	/**
	 * The chaser stands on the ground line at three quarters of the width, where the near layer's
	 * second piece arrives when the charge meets the target; a playing feedback is drawn over it.
	 */
	void draw( Graphics g )
	{
		// Three quarters across: a width of 240 gives 120 + 60 = 180.
		int x = (Screen.width() >> 1) + (Screen.width() >> 2);
		// Three quarters down.
		int y = Screen.height() - (Screen.height() >> 2);
		for (int i = 0; i < timers.length; i++)
		{
			timers[i].draw( g, x, y );
		}
		if (flashTime > 0)
		{
			feet[facing].draw( g, x, y );
		}
	}

	/**
	 * The score, in digits just above the chaser.
	 */
	void drawCounter( Graphics g )
	{
		int x = (Screen.width() >> 1) + (Screen.width() >> 2);
		// The chaser's vertical offset and the digit height lift the number so it sits just above
		// the chaser.
		int y = Screen.height() - (Screen.height() >> 2) - timers[0].getOffsetY() - digit.getHeight();
		canvas.drawNumber( g, digit, score, x, y, 0 );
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
				// Falls through so play also gets the background layer 9.
				Screen.addCommand( 0, 0 );
			}
			case 3:
			{
				// add background layer
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
