/**
 * Modes 54 and 56 (the flag is set for 56). Its rules are not known: only the canvas's calls on it
 * are, so its round is BareRound's, ended in state 5.
 */
public final class OverlayState extends BareRound
{
	OverlayState( GameCanvas canvas, boolean flag )
	{
		// Mode 56 passes 4 and 0x10150, mode 54 passes 2 and 0x10130.
		super( canvas, 5, flag ? 4 : 2, flag ? 0x10150 : 0x10130 );
	}

	/**
	 * No state opens an answer board, so no state gives a bonus.
	 */
	int getBonus()
	{
		return 0;
	}
}
