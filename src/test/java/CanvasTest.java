/*
 * Checks GameCanvas's energy states, the message box that grows to 400, and the key queue, using
 * mode 52 as the host round. The first test walks an energy budget of 1000 through states 0 to 3.
 * The other two read GameBoard fields to see when fire closes the box and how many queued right
 * presses reach the cursor in one update.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the minigame round rests on: energy states, the box's growth, the input queue. */
public class CanvasTest {
    @Test
    public void energyFallsThroughItsStatesAndTheCountdownEndsBelowZero() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        canvas.initEnergy(1000);
        // After spending 750 of 1000, 250 is left, exactly a quarter, so the state stays 0. One
        // more unit takes it below a quarter and into state 1.
        assertEquals(0, canvas.consumeEnergy(750));
        assertEquals("under a quarter", 1, canvas.consumeEnergy(1));
        canvas.reduceEnergy(5000);
        assertEquals("a penalty clamps at 0 and leaves the state", 1, canvas.getState());
        canvas.restoreEnergy(5000);
        assertEquals("a reward clamps at the maximum", 1000, TestHost.getInt(canvas, "energy"));
        assertEquals(0, canvas.consumeEnergy(700));
        // Spending 700 and then 300 empties the bar and gives state 2. The 2200 spent afterwards
        // keeps state 2 as a countdown, and only one unit past that gives state 3.
        assertEquals("empty", 2, canvas.consumeEnergy(300));
        assertEquals(2, canvas.consumeEnergy(2200));
        assertEquals("the countdown ends only below zero", 3, canvas.consumeEnergy(1));
        assertEquals(3, canvas.consumeEnergy(5000));
        canvas.restoreEnergy(10);
        assertEquals("a reward always returns to state 0", 0, canvas.getState());
    }

    @Test
    public void theBoxGrowsTo400AndTakesKeysOnlyThenOrSkipsOnFire() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        GameBoard game = (GameBoard) TestHost.target(canvas);
        TestHost.run(200);
        int progress = TestHost.getInt(canvas, "progress");
        assertTrue(progress > 100 && progress < 400);
        TestHost.key(TestHost.FIRE, 0);
        TestHost.run(20);
        assertEquals("fire held skips the growth", 400, TestHost.getInt(canvas, "progress"));
        // Holding fire completes the growth to 400 but does not close the box, because that press
        // began before the box was grown. A fresh press after the release does close it.
        assertFalse("the key went down before the box was grown", game.dismissed);
        TestHost.key(TestHost.FIRE, 1);
        TestHost.press(TestHost.FIRE);
        TestHost.run(20);
        assertFalse(canvas.isActive());
    }

    @Test
    public void keysBetweenUpdatesAreQueuedAndEachMoves() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        GameBoard game = (GameBoard) TestHost.target(canvas);
        TestHost.startRound(canvas);
        game.cursorCol = 0;
        for (int i = 0; i < 3; i++) {
            TestHost.key(TestHost.RIGHT, 0);
            TestHost.key(TestHost.RIGHT, 1);
        }
        TestHost.run(20);
        assertEquals("three moves in one update", 3, game.cursorCol);
        // Fifteen more press-and-release pairs put 30 events into a queue that keeps 20, so only
        // 10 presses act. From column 3, ten moves that wrap at six end at (3 + 10) % 6 = 1.
        for (int i = 0; i < 15; i++) {
            TestHost.key(TestHost.RIGHT, 0);
            TestHost.key(TestHost.RIGHT, 1);
        }
        TestHost.run(20);
        assertEquals("the queue keeps 20 entries: 10 presses", 1, game.cursorCol);
    }
}
