import javax.microedition.lcdui.Graphics;

/**
 * Mode 75, the swing-and-fall guess: the bottom picture of a stack swings, the player guesses left
 * or right, then it falls to the guessed side and shows the hidden answer; a right guess scores a
 * point, and the rank (frames[3]) follows the score. The update and the drawing stand inline in
 * GameCanvas.advance and GameCanvas.paint.
 */
public final class IntroState
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	public int score;

	// swing
	/** The hidden answer: true is left. */
	boolean flipped;
	/** The guess was right. */
	boolean turned;
	boolean choosing;
	int chooseTime;
	boolean revealing;
	int revealTime;
	/** The swing and fall move the picture by speed * 5 pixels. */
	int speed;

	// sprites: 0..2 the stack from the bottom up, 3 the rank
	StateCache[] frames;


	public IntroState( GameCanvas canvas )
	{
		this.canvas = canvas;
		// Swing and fall move the picture by 8 * 5 = 40 pixels.
		speed = 8;
	}

	/**
	 * State 0 is intro, 1 a new swing, 3 the guess counted (back to 1 on the next update), 4 game
	 * over.
	 */
	public final void setState( int newState )
	{
		phase = newState;

		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 23, Texts.get( 0x10280 ), Texts.get( 0x10281 ) );
				canvas.initEnergy( 60000 );

				// reset score and rank
				score = 0;
				// frames must be loaded before state 0, since this sets the frame of frames[3].
				showRank( 0 );
				break;
			}
			case 1:
			{
				// hide a new answer
				flipped = GameCanvas.randomInt( 2 ) == 0;
				turned = false;
				choosing = false;
				chooseTime = 0;
				revealing = false;
				revealTime = 0;
				break;
			}
			case 3:
			{
				// count the guess; command 0 without a guess counts as a wrong one
				if (turned)
				{
					score++;
					// The same 5000 that a wrong guess takes away below.
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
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

	public final void finish()
	{
		// clear layers
		Screen.clearCommands();

		switch (phase)
		{
			case 1:
			{
				// Falls through so play also gets the leave command 9.
				Screen.addCommand( 0, 0 );
			}
			case 3:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}

	/** Rank 0 (score under 10), 1 (10 to 19) or 2 (20 and up) is the sequence of frames[3]. */
	public final void showRank( int rank )
	{
		// The caller picks the rank from the score. This only shows it.
		frames[3].setFrame( rank );
	}

	/**
	 * Draws frames[index] with its anchor at (x + shift, y). The second hex digit of transform picks
	 * the sequence (0 still, 1 at rest, 2 answer left, 3 answer right; the other digits repeat the
	 * side that shift already gives), tilt its frame (100 ms each). The bottom picture also draws
	 * the rank at its unshifted anchor.
	 */
	final void drawFrame( Graphics g, int index, int x, int y, int shift, int transform, int tilt )
	{
		// Worked example: transform 0x21 gives sequence 2 (answer left), and tilt 3 starts it 300
		// ms in.
		frames[index].setFrame( (transform >> 4) & 15, tilt * 100, true );
		frames[index].draw( g, x + shift, y );
		if (index == 0)
		{
			// The rank uses the unshifted x, so it stays put while the picture swings.
			frames[3].draw( g, x, y );
		}
	}
}
