/**
 * Mode 62. Its rules are not known: only the canvas's calls on it are, so its round is BareRound's,
 * ended in state 4.
 */
public final class HistoryState extends BareRound
{
	HistoryState( GameCanvas canvas )
	{
		// 4 is the end state the class comment gives. The other two values go to BareRound as they
		// stand.
		super( canvas, 4, 10, 0x101B0 );
	}
}
