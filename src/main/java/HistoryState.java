/**
 * Mode 62. Its rules are not known: the first commit has only the canvas's calls on it, so its
 * round is BareRound's, ended in state 4.
 */
public final class HistoryState extends BareRound
{
	HistoryState( GameCanvas canvas )
	{
		super( canvas, 4, 10, 0x101B0 );
	}
}
