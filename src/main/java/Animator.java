/**
 * Mode 58, the animator: items of two kinds and five looks, and stacked pairs of the two, come in
 * along two ways to a meeting point and go out along a third, while the needle swings at the right
 * edge. The picked item takes the ring at the meeting point, which hides it; once it is out, the
 * board asks which one the ring hid: a right pick scores and gives time, a wrong one costs time,
 * and either way new items come in.
 */
public final class Animator
{
	// main
	GameCanvas canvas;
	int phase;
	boolean dismissed;
	/**
	 * The score: 5 for each right pick, 200 fills the result meter.
	 */
	int score;

	// round
	/**
	 * Per item: {kind 0 or 1, or 2 for a stacked pair; look 0..4; way; travel}. Way 1 comes in from
	 * points[2] and way 0 from points[3] to points[0], way 2 goes out from points[0] to points[1].
	 * Travel runs 0..2000 along a way; an item at 0 or less is not shown (yet to come, or gone).
	 */
	int[][] items;
	/**
	 * The number of items in the round; every round uses all five rows of items.
	 */
	int count;
	/**
	 * The item that takes the ring, and the one that has it, -1 until it reaches the meeting point.
	 */
	int pick;
	int selected;
	/**
	 * The needle: at 2000 it stands at the centre of the right edge, towards 0 it goes up to the top
	 * end, and below 0 it comes from the bottom end back to the centre at -2000. It follows elapsed,
	 * the ms since the items set off.
	 */
	int angle;
	int elapsed;
	/**
	 * The right entry of the board, and how far (0..400) the guide box has grown.
	 */
	int answer;
	int fadeAmount;

	// sprites
	StateCache dial, hintSprite, labelSprite, ring, ringAlt;
	/**
	 * frames is indexed [kind 0..1][look 0..4][0..2], and every one of them is ticked while the
	 * items travel. labels is indexed [kind][look][0 for a single, 1 for a pair].
	 */
	StateCache[][][] frames, labels;
	int[][] points;
	Board layout, guide;
	String[] labelsText, hints;

	Animator( GameCanvas canvas )
	{
		this.canvas = canvas;
		// Five items a round, each holding the four values that items describes.
		items = new int[5][4];
	}

	/**
	 * State 0 is intro, 1 the items travel, 2 the board is open, 3 game over.
	 */
	void setState( int newState )
	{
		phase = newState;
		switch (phase)
		{
			case 0:
			{
				// show start message
				canvas.showMessage( 6, Texts.get( 0x10170 ), Texts.get( 0x10171 ) );
				canvas.initEnergy( 60000 );
				score = 0;

				// A ringed pair takes a second ring, over the same set, under the first.
				ringAlt = ring.copy();

				// The guide box asks the question, as wide as the canvas's message box.
				guide.addEntry( 0, 1, labelsText[0], null, 0 );
				int width = Screen.width() * 9 / 10;
				guide.resize( width, guide.measure( width, Screen.height() ), false );
				break;
			}
			case 1:
			{
				// Each item sets off 800 ms after the one before, on a random way in.
				count = items.length;
				for (int i = 0; i < count; i++)
				{
					items[i][0] = GameCanvas.randomInt( 3 );
					items[i][1] = GameCanvas.randomInt( 5 );
					items[i][2] = GameCanvas.randomInt( 2 );
					// Negative travel is a wait: item 4 starts at -3200 and shows once 3200 ms
					// have passed.
					items[i][3] = -800 * i;
				}
				pick = GameCanvas.randomInt( count );
				selected = -1;
				elapsed = 0;
				// This matches the needle formula at elapsed 0: |0 - 2000| * 2 - 2000 = 2000.
				angle = 2000;
				break;
			}
			case 2:
			{
				fadeAmount = 0;

				// Six entries of kind * 5 + look in a row, the ringed item's at a random place: a
				// single item shows labels[kind][look][0], a pair labels[0][look][1].
				int right = items[pick][0] * 5 + items[pick][1];
				answer = GameCanvas.randomInt( 6 );
				for (int i = 0; i < 6; i++)
				{
					// The 15 keeps the sum positive, because right - answer can go down to -5.
					// With right 8 and answer 2, the entries run 6..11 and entry 2 holds the right
					// one, 8.
					int entry = (right + 15 + i - answer) % 15;
					// On the first board, index i equals the entry count, so the entries are
					// appended; later boards replace them in place. Entries 10..14 are pairs, for
					// which (entry / 5) & 1 is 0 and entry / 10 is 1.
					layout.addEntry( 0, 1, null, labels[entry / 5 & 1][entry % 5][entry / 10], i );
				}
				break;
			}
			case 3:
			{
				// show score
				canvas.showScore( score );
				break;
			}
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
			if (phase == 0) setState( 1 );
			else if (phase == 3) return 2;
		}
		if (phase != 1 && phase != 2)
		{
			return 0;
		}
		int action;
		// Action 3 means the energy is spent and ends the round; only actions 0 and 1 let the keys
		// be read.
		if ((action = canvas.consumeEnergy( ms )) == 3)
		{
			setState( 3 );
			return 0;
		}
		if (phase == 1)
		{
			// The needle swings to and fro, from the centre up and round from the bottom back to
			// the centre in 2000 ms.
			elapsed += ms;
			// elapsed 1000 gives 0 (the top end), 2000 gives -2000, 3000 gives 0 again, and 4000
			// gives 2000.
			angle = Math.abs( elapsed % 4000 - 2000 ) * 2 - 2000;
			for (int t = 0; t < 2; t++)
				for (int v = 0; v < 5; v++)
					for (int w = 0; w < 3; w++)
						frames[t][v][w].tick( ms );
			for (int i = 0; i < count; i++)
			{
				int[] item = items[i];
				// An item gone out stays gone.
				if (item[2] == 2 && item[3] <= 0) continue;
				item[3] += ms;
				// Items still waiting, with negative travel, also count up here until they appear.
				if (item[3] < 2000) continue;
				if (item[2] != 2)
				{
					// At the meeting point it turns onto the way out; the picked one takes the ring.
					item[2] = 2;
					// An item at 2150 goes on at 150 along the way out. The floor of 1 keeps an
					// item at exactly 2000 from reading as gone.
					item[3] = Math.max( 1, item[3] - 2000 );
					if (i == pick) selected = i;
				}
				else
				{
					item[3] = 0;
					// Once the ringed item is out, the board opens.
					if (i == pick)
					{
						// Return at once: the board reads items[pick], and the rest of the loop is
						// skipped this tick.
						setState( 2 );
						return 0;
					}
				}
			}
			// Keys pressed while the items travel are dropped.
			if (action == 0 || action == 1) canvas.clearKeys();
			return 0;
		}
		// The guide box grows to full size in 400 ms.
		fadeAmount = Math.min( 400, fadeAmount + ms );
		layout.step( ms );
		if (action == 0 || action == 1)
		{
			if (canvas.exitRequested) { canvas.exitRequested = false;
				// Exit puts the selection on the right entry and zeroes lastKey, so the confirm
				// branch below takes it on this tick.
				layout.select( answer );
				canvas.lastKey = 0; }
			// A key with bit 16 clear moves the selection: flag bit 1 sends 0x34 and bit 2 sends
			// 0x36. No key, or bit 16 set, confirms the choice.
			if (canvas.lastKey != 0 && (canvas.inputFlags & 16) == 0)
			{
				if ((canvas.inputFlags & 1) != 0) layout.handleKey( 0x34, 0 );
				else if ((canvas.inputFlags & 2) != 0) layout.handleKey( 0x36, 0 );
			}
			else
			{
				if (layout.selected == answer)
				{
					score += 5;
					canvas.restoreEnergy( 5000 );
				}
				else
				{
					canvas.reduceEnergy( 5000 );
				}
				// Right or wrong, a new set of items starts.
				setState( 1 );
			}
			canvas.clearKeys();
		}
		return 0;
	}

	/**
	 * The soft keys of the state: 9 while the items travel, the board's commands (0 answers, 9
	 * leaves) while it is open.
	 */
	void finish()
	{
		Screen.clearCommands();
		switch (phase)
		{
			case 1:
			{
				Screen.addCommand( 9, 0 );
				break;
			}
			case 2:
			{
				layout.showCommands( false );
				break;
			}
		}
	}
}
