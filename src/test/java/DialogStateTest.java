/*
 * Tests mode 65. Each row holds up to two links, each a pair of kind and column. The player
 * reorders rows until time runs out, then a run follows the links from the start column sel.
 * straight builds a connected path, timeUp ends the arranging time, and runWhile waits out the run
 * phase. With these the tests check scoring for connected and broken paths, row swapping, the span
 * of each link kind and the position at each step of a run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 65: rows of links reordered by the player, then a run down the links, played from the menu. */
public class DialogStateTest {
    /** Every row's first link goes straight down the start column: a connected path. */
    static void straight(DialogState d) {
        for (int row = 0; row < d.count; row++) {
            // Kind 0 has a span of 0, so each row keeps the run in column sel and the path cannot
            // break.
            d.rowData[row][0] = new int[]{0, d.sel};
        }
    }

    /** Runs out the time and its countdown; the run starts. */
    static void timeUp(GameCanvas canvas, DialogState d) throws Exception {
        TestHost.energyOut(canvas);
        assertEquals("time up: the run", 2, d.phase);
    }

    static void runWhile(DialogState d, int phase) throws Exception {
        // Steps 20 ms at a time while the phase holds, capped at 20000 ms of play.
        for (int t = 0; t < 20000 && d.phase == phase; t += 20) {
            TestHost.run(20);
        }
    }

    @Test
    public void arrangeRunConnectedThenBrokenAndBackToTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(65);
        DialogState d = (DialogState) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, d.phase);
        int[][] row1 = d.rowData[1];
        // Down moves the cursor to row 1 and fire grabs that row. Each further down carries the
        // grabbed row along with the cursor until fire releases it.
        TestHost.press(TestHost.DOWN);
        TestHost.press(TestHost.FIRE);
        assertTrue("fire grabs the row", d.swapMode);
        TestHost.press(TestHost.DOWN);
        assertEquals(2, d.cursor);
        assertSame("the row moves with the cursor", row1, d.rowData[2]);
        TestHost.press(TestHost.FIRE);
        TestHost.press(TestHost.UP);
        assertEquals(1, d.cursor);
        assertSame("released, only the cursor moves", row1, d.rowData[2]);

        straight(d);
        timeUp(canvas, d);
        runWhile(d, 2);
        TestHost.run(40);
        assertEquals("a connected path scores and brings a new puzzle", 5, d.score);
        assertEquals(1, d.phase);
        assertFalse(canvas.isActive());

        straight(d);
        // Row 3's first link is moved off column sel and its second link is emptied with kind -1.
        // The run then finds no link at row 3 and stops at step 3, with the break marked.
        d.rowData[3][0][1] = (d.sel + 1) % 5;
        d.rowData[3][1][0] = -1;
        timeUp(canvas, d);
        runWhile(d, 2);
        TestHost.run(40);
        assertTrue("a broken path ends the round at the break", d.showCursor);
        assertEquals(3, d.step);
        assertEquals(4, d.phase);
        assertEquals(5, d.score);
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void exitCheatScoresAndStarEndsWithTheFullScore() throws Exception {
        GameCanvas canvas = TestHost.play(65);
        DialogState d = (DialogState) TestHost.target(canvas);
        TestHost.startRound(canvas);
        canvas.enableDebugKeys();
        int[][][] old = d.rowData;
        TestHost.press(35);
        TestHost.run(40);
        assertEquals("'#' counts as a connected path", 5, d.score);
        assertNotSame("a new puzzle", old, d.rowData);
        TestHost.press(42);
        assertEquals(200, d.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void spansPuzzleSwapAndTheStepThroughTheLinks() throws Exception {
        // spanOf maps kinds 0 to 4 to column shifts of 0, +1, -1, +2 and -2.
        assertArrayEquals("kinds 2 and 4 go left", new int[]{0, 1, -1, 2, -2}, new int[]{DialogState.spanOf(0),
                DialogState.spanOf(1), DialogState.spanOf(2), DialogState.spanOf(3), DialogState.spanOf(4)});
        GameCanvas canvas = TestHost.play(65);
        DialogState d = (DialogState) TestHost.target(canvas);
        TestHost.startRound(canvas);
        int end = d.sel;
        // Starting from sel, the spans of the rows' first links must add up to pos, and each
        // link's column plus its span must stay within columns 0 to 4.
        for (int row = 0; row < d.count; row++) {
            int span = DialogState.spanOf(d.rowData[row][0][0]);
            end += span;
            assertTrue("links end on the board", d.rowData[row][0][1] + span >= 0 && d.rowData[row][0][1] + span <= 4);
        }
        assertEquals("the first links join the start to the goal", d.pos, end);

        int[][] a = d.rowData[0];
        StateCache[][] s = d.cellSprites[0];
        // swapRows exchanges the link data and the sprites together, so they stay paired after a
        // move.
        d.swapRows(0, 3, true);
        assertSame(a, d.rowData[3]);
        assertSame(s, d.cellSprites[3]);

        d.sel = 1;
        // The board is built by hand, starting at column 1. Row 0 shifts +1 to column 2. Row 1's
        // second link, at 2, shifts -1 to 1. Row 2's first link, at 1, shifts +2 to 3. Row 3, at
        // 3, shifts -2 to 1. Row 4 has no link at column 1, so the run breaks at step 4.
        d.rowData = new int[][][]{{{1, 1}, {-1, -1}}, {{0, 0}, {2, 2}}, {{3, 1}, {0, 1}}, {{4, 3}, {-1, -1}},
                {{0, 4}, {-1, -1}}};
        for (int row = 0; row < d.count; row++) {
            d.cellSprites[row][1] = d.cellSprites[row][0];
        }
        d.setState(2);
        int[] seen = new int[5];
        for (int t = 0; t < 20000 && d.phase == 2; t += 20) {
            TestHost.run(20);
            // Records the position at each step index; later writes for the same step overwrite
            // earlier ones.
            seen[d.step] = d.position;
        }
        assertArrayEquals("+1; the second link (-1); the first of two at 1 (+2); -2; then no link at 1",
                new int[]{1, 2, 1, 3, 1}, seen);
        assertEquals(4, d.step);
        assertTrue("the break is marked", d.showCursor);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(0, TestHost.closeResult());
    }
}
