/**
 * Mode 61. Its rules are not known: only the canvas's calls on it are, so its round is BareRound's,
 * ended in state 4.
 */
public final class ConfigState extends BareRound
{
	ConfigState( GameCanvas canvas )
	{
		// Ends in state 4, with intro message 9 and texts 0x101A0 and 0x101A1.
		super( canvas, 4, 9, 0x101A0 );
	}
}
