/**
 * Mode 55. Its rules are not known: only the canvas's calls on it are, so its round is BareRound's,
 * ended in state 4.
 */
public final class Fader extends BareRound
{
	Fader( GameCanvas canvas )
	{
		// State 4 ends the round; the other two arguments are passed as they stand.
		super( canvas, 4, 3, 0x10140 );
	}
}
