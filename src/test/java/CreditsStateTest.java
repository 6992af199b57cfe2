/*
 * Tests mode 69, where a sequence of keys on a 3x3 pad is shown one by one and then entered by
 * moving a cursor and pressing fire. until waits in 20 ms steps for a given phase, with a 5000 ms
 * cap. enter walks the cursor to a key numbered 1 to 9 and presses it. The tests use both helpers
 * to reach the input phase, enter sequences from order, and check score, sequence length and
 * energy after right and wrong entries.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 69, the key sequence on the 3x3 pad, played from the menu. */
public class CreditsStateTest {
    static void until(CreditsState s, int phase) throws Exception {
        // This allows at most 250 steps of 20 ms; if the phase is never reached, the assertion
        // below fails instead of looping forever.
        for (int t = 0; s.phase != phase && t < 5000; t += 20) {
            TestHost.run(20);
        }
        assertEquals(phase, s.phase);
    }

    /** Moves the cursor to key k (row (k - 1) / 3, column (k - 1) % 3) and presses it. */
    static void enter(CreditsState s, int k) throws Exception {
        // Key k sits at row (k - 1) / 3 and column (k - 1) % 3, so key 6 is at row 1, column 2.
        // The row is set first, then the column.
        while (s.row != (k - 1) / 3) {
            TestHost.press(s.row < (k - 1) / 3 ? TestHost.DOWN : TestHost.UP);
        }
        while (s.col != (k - 1) % 3) {
            TestHost.press(s.col < (k - 1) % 3 ? TestHost.RIGHT : TestHost.LEFT);
        }
        TestHost.press(TestHost.FIRE);
    }

    @Test
    public void showRepeatRightWrongAndStarToTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(69);
        CreditsState s = (CreditsState) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, s.phase);
        assertEquals(3, s.lineCount);
        until(s, 2);
        TestHost.run(500);
        // After 500 ms the first key is still shown. Another 20 ms passes the 500 ms mark and
        // moves the index to 1.
        assertEquals("one key every 500 ms", 0, s.lineIndex);
        TestHost.run(20);
        assertEquals(1, s.lineIndex);
        until(s, 3);
        for (int i = 0; i < 3; i++) {
            enter(s, s.order[i]);
        }
        assertTrue("right", s.phase == 4 && s.flag && !s.okTimer.isDone());
        assertEquals(5, s.score);
        until(s, 3);
        assertEquals("one key longer", 4, s.lineCount);
        int energy = TestHost.getInt(canvas, "energy");
        // order[0] % 9 + 1 is the next key, with 9 wrapping to 1, so it never matches the first
        // key and the entry is wrong.
        enter(s, s.order[0] % 9 + 1);
        assertTrue("wrong", s.phase == 4 && !s.flag && !s.wrongTimer.isDone());
        assertTrue("costs energy", TestHost.getInt(canvas, "energy") < energy - 5000);
        until(s, 1);
        assertEquals("short again", 3, s.lineCount);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(200, s.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void keysRunOneToNineRowByRowAndTheBonusStartsAtNeedKeys() throws Exception {
        GameCanvas canvas = TestHost.play(69);
        CreditsState s = (CreditsState) TestHost.target(canvas);
        TestHost.startRound(canvas);
        until(s, 3);
        // With one key fewer than need, a right entry gives only 5. With exactly need keys, the
        // bonus of 15 is added as well, so the total becomes 5 + 5 + 15 = 25.
        s.lineCount = s.need - 1;
        for (int i = 0; i < s.lineCount; i++) {
            s.order[i] = i + 1;
            enter(s, i + 1);
        }
        assertTrue(s.flag);
        assertEquals("below need: no bonus", 5, s.score);
        until(s, 3);
        s.lineCount = s.need;
        // Energy is set to 20000 so that the 15000 reward shows as a total above 34000.
        TestHost.set(canvas, "energy", new Integer(20000));
        for (int i = 0; i < s.lineCount; i++) {
            s.order[i] = 9 - i;
            enter(s, 9 - i);
        }
        assertTrue(s.flag);
        assertEquals("need keys: 5 and the bonus 15", 25, s.score);
        assertTrue("and 15000 energy", TestHost.getInt(canvas, "energy") > 34000);
        until(s, 3);
        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 5, s.phase);
        assertEquals(25, TestHost.getInt(canvas, "score"));
        TestHost.run(500);
        TestHost.command(1);
        assertEquals(0, TestHost.menuScreen());
    }
}
