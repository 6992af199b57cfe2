/*
 * Tests mode 68, a 5x5 grid of 0/1 cells where fire flips the focused cell and its four
 * neighbours, and a grid of all zeros counts as solved. begin starts a round, checks the new grid
 * is not blank, and waits 500 ms for the flip-in phase 1 to give way to play phase 2. The tests
 * then move the focus, flip cells, solve a grid, give up with command 0, and end the round with
 * '*' or by running out of energy.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 68, the ending: the plus-flip grid, played from the menu. */
public class EndingStateTest {
    /**
     * Cells hold only 0 or 1, so the sum is the number of lit cells.
     */
    static int ones(EndingState e) {
        int n = 0;
        for (int i = 0; i < e.cells.length; i++) {
            n += e.cells[i];
        }
        return n;
    }

    /** Starts a round and waits for the new grid to flip in. */
    static EndingState begin(GameCanvas canvas) throws Exception {
        EndingState e = (EndingState) TestHost.target(canvas);
        TestHost.startRound(canvas);
        assertEquals("the grid flips in", 1, e.phase);
        assertTrue("three flips never leave it blank", ones(e) > 0);
        TestHost.run(500);
        assertEquals(2, e.phase);
        return e;
    }

    @Test
    public void introMoveFlipSolveGiveUpAndStarEndTheRound() throws Exception {
        GameCanvas canvas = TestHost.play(68);
        assertTrue("the intro message", canvas.isActive());
        EndingState e = begin(canvas);
        assertTrue(Screen.codes.contains(new Integer(0)));
        TestHost.press(TestHost.RIGHT);
        TestHost.press(TestHost.DOWN);
        assertEquals(1, e.dx);
        assertEquals(1, e.dy);
        assertFalse("a move plays the marker", e.marker.isDone());
        TestHost.run(400);
        assertTrue("then selSprite marks the focus", e.marker.isDone());
        int[] before = e.cells.clone();
        TestHost.press(TestHost.FIRE);
        assertEquals(1, e.cx);
        assertEquals(1, e.cy);
        // Cell i is at row i / 5, column i % 5. The cells within Manhattan distance 1 of (1, 1),
        // namely 1, 5, 6, 7 and 11, flip; every other cell keeps its value.
        for (int i = 0; i < 25; i++) {
            int row = i / 5, col = i % 5;
            boolean plus = Math.abs(row - 1) + Math.abs(col - 1) <= 1;
            assertEquals("only the plus shape flips", plus ? 1 - before[i] : before[i], e.cells[i]);
        }
        assertFalse("its flip plays", e.tiles[2].isDone());
        // solved: the last flip clears the grid
        java.util.Arrays.fill(e.cells, 0);
        // Exactly the plus shape around (1, 1), where the focus still is, is lit, so the next flip
        // clears the grid.
        e.cells[1] = e.cells[5] = e.cells[6] = e.cells[7] = e.cells[11] = 1;
        // Energy is set to 30000 so that the reward shows as a total above 34000.
        TestHost.set(canvas, "energy", new Integer(30000));
        TestHost.press(TestHost.FIRE);
        assertEquals(3, e.phase);
        assertEquals(5, e.score);
        assertTrue("a solved grid gives time", TestHost.getInt(canvas, "energy") > 34000);
        TestHost.run(500);
        assertEquals("the next grid", 1, e.phase);
        TestHost.run(500);
        // unsolved: command 0 gives it up
        int energy = TestHost.getInt(canvas, "energy");
        TestHost.command(0);
        TestHost.run(20);
        assertEquals(3, e.phase);
        assertEquals(5, e.score);
        assertTrue("giving up costs time", TestHost.getInt(canvas, "energy") < energy - 5000);
        // After 1000 ms the give-up pause and the new grid's flip-in are both over, and play is
        // back in phase 2.
        TestHost.run(1000);
        assertEquals(2, e.phase);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(4, e.phase);
        assertEquals(200, e.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void focusStopsAtTheEdgesACornerFlipsThreeCellsEnergyOutEnds() throws Exception {
        GameCanvas canvas = TestHost.play(68);
        EndingState e = begin(canvas);
        // Six presses in each direction go past the edge. The focus holds at 0 and at 4 instead of
        // wrapping.
        for (int i = 0; i < 6; i++) {
            TestHost.press(TestHost.LEFT);
            TestHost.press(TestHost.UP);
        }
        assertEquals(0, e.dx);
        assertEquals(0, e.dy);
        java.util.Arrays.fill(e.cells, 0);
        // Cell 24 is lit only so it is counted: the corner flip at cell 0 lights 0, 1 and 5, which
        // makes 4 lit cells with it.
        e.cells[24] = 1;
        TestHost.press(TestHost.FIRE);
        assertEquals("the corner and its two neighbours", 4, ones(e));
        assertEquals(1, e.cells[0] & e.cells[1] & e.cells[5]);
        for (int i = 0; i < 6; i++) {
            TestHost.press(TestHost.RIGHT);
            TestHost.press(TestHost.DOWN);
        }
        assertEquals(4, e.dx);
        assertEquals(4, e.dy);
        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 4, e.phase);
        assertEquals(0, TestHost.closeResult());
    }
}
