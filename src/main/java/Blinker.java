/**
 * Mode 72. Its rules are not known: only the canvas's calls on it are, so its round is BareRound's,
 * ended in state 3.
 */
public final class Blinker extends BareRound
{
	Blinker( GameCanvas canvas )
	{
		// Ends in state 3, with intro message 21 and texts 0x10250 and 0x10251.
		super( canvas, 3, 21, 0x10250 );
	}

	/**
	 * No state opens an answer board, so no state gives a bonus.
	 */
	int getBonus()
	{
		return 0;
	}
}
