/*
 * Tests mode 71, where each of three items has a kind, a look and a label, and exactly one of ten
 * board entries is common to all of them. The helper shared turns the current items into a bit
 * mask of their common entries. The second test compares that mask with 1 << answer across 60
 * rounds forced through setState. The first test plays a whole round from the menu, with a right
 * pick, a wrong pick by command 0 and an energy-out ending.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 71: three items share one kind, look or label, and the player picks it on the board. */
public class BouncerTest {
    /** The entries (0..2 kinds, 3..5 looks, 6..9 labels) that every item has. */
    private static int shared(Bouncer game) {
        // Bit e is set when every item matches entry e. For example, e = 4 checks data[i][1] == 1,
        // and e = 7 checks data[i][2] == 1.
        int found = 0;
        for (int e = 0; e < 10; e++) {
            boolean all = true;
            for (int i = 0; i < game.count; i++) {
                // e picks both the column (0 for kind, 1 for look, 2 for label) and the value
                // sought, which is e minus the start of its range.
                all &= game.data[i][e < 3 ? 0 : e < 6 ? 1 : 2] == (e < 3 ? e : e < 6 ? e - 3 : e - 6);
            }
            found |= all ? 1 << e : 0;
        }
        return found;
    }

    @Test
    public void aRoundFromTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(71);
        Bouncer game = (Bouncer) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals("the items and the board show", 2, game.phase);
        assertEquals(3, game.count);
        assertTrue(Screen.codes.contains(new Integer(0)) && Screen.codes.contains(new Integer(9)));
        TestHost.press(TestHost.LEFT);
        assertEquals("left wraps round the ten entries", 9, game.layout.selected);
        TestHost.press(TestHost.RIGHT);
        assertEquals(0, game.layout.selected);

        // Energy is set to 30000 so that the reward for a right pick shows as a total above 34000.
        TestHost.set(canvas, "energy", new Integer(30000));
        int answer = game.answer;
        TestHost.pick(game.layout, answer);
        assertEquals("a right pick scores", 5, game.score);
        assertTrue("and gives time", TestHost.getInt(canvas, "energy") > 34000);
        TestHost.run(20);
        assertEquals("three new items, the board open on them", 2, game.phase);

        int energy = TestHost.getInt(canvas, "energy");
        // The next entry modulo 10 is never the answer, so the choice command 0 submits here is
        // wrong.
        game.layout.select((game.answer + 1) % 10);
        TestHost.command(0);
        TestHost.run(20);
        assertEquals("a wrong pick (command 0) does not score", 5, game.score);
        assertTrue("it costs time", TestHost.getInt(canvas, "energy") < energy - 4900);

        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 4, game.phase);
        assertTrue("the result box", canvas.isActive());
        assertEquals("with the score", 5, TestHost.getInt(canvas, "score"));
        TestHost.run(500);
        TestHost.command(1);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void theItemsShareOneEntryAndTheChoiceIsChecked() throws Exception {
        GameCanvas canvas = TestHost.play(71);
        Bouncer game = (Bouncer) TestHost.target(canvas);
        TestHost.startRound(canvas);
        for (int i = 0; i < 60; i++) {
            // Each setState(1) must leave items whose only common entry is the answer. Each
            // setState(3) then judges the selected entry. Over 60 turns every one of the ten
            // entries is chosen six times, so both right and wrong outcomes are checked.
            game.setState(1);
            assertEquals("exactly the answer is shared by all three", 1 << game.answer, shared(game));
            int score = game.score;
            game.layout.select(i % 10);
            game.setState(3);
            assertEquals(score + (i % 10 == game.answer ? 5 : 0), game.score);
        }
        TestHost.run(40);
        canvas.enableDebugKeys();
        int score = game.score;
        TestHost.press(35);
        assertEquals("'#' counts the current choice as right", score + 5, game.score);
        TestHost.press(42);
        assertEquals("'*' ends with the full score", 200, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }
}
