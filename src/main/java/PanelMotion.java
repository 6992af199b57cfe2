/**
 * Modes 51 and 67 (the flag is set for 67). Its rules are not known: only the canvas's calls on it
 * are, so its round is BareRound's, ended in state 3.
 */
public final class PanelMotion extends BareRound
{
	PanelMotion( GameCanvas canvas, boolean flag )
	{
		// Mode 67 passes 15 and 0x10200, mode 51 passes 0 and 0x10100.
		super( canvas, 3, flag ? 15 : 0, flag ? 0x10200 : 0x10100 );
	}
}
