/*
 * Plays mode 63 (MapState). The cursor starts at (0, 0) on a map larger than the view, so the view
 * scrolls, and each step adds a trail mark to paths. FIRE on the goal cell enters phase 2 and
 * scores 5; FIRE elsewhere enters phase 3 and costs at least 5000 energy. About 500 ms later play
 * returns to phase 1, with the marks cleared and, after a hit, a new goal.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 63, the map: walk the cursor over a scrolling map and confirm on the goal. */
public class MapStateTest {
    private static MapState start() throws Exception {
        GameCanvas canvas = TestHost.play(63);
        assertTrue("the intro message", canvas.isActive());
        MapState map = (MapState) TestHost.target(canvas);
        assertEquals("the intro shows no map yet", 0, map.phase);
        TestHost.startRound(canvas);
        assertEquals("play", 1, map.phase);
        return map;
    }

    private static void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            TestHost.press(key);
        }
    }

    @Test
    public void findTheGoalMissAndEndWithStar() throws Exception {
        MapState map = start();
        GameCanvas canvas = map.canvas;
        int tile = map.tiles[0].getWidth();
        // The view holds (width - 10) / tile columns, and the span from the bar offset to the
        // renderer's bottom in rows.
        assertTrue("wider than the view: it scrolls", map.width > (Screen.width() - 10) / tile);
        assertTrue("taller too", map.height > (canvas.renderer.getBottom() - canvas.getBarOffset()) / tile);
        // goal is a cell index, row * width + col.
        int goal = map.goal;
        assertEquals("the goal is drawn on its cell", 0, map.cellSprites[goal / map.width][goal % map.width]);
        // The step counts rely on the cursor starting at column 0, row 0.
        walk(TestHost.RIGHT, goal % map.width);
        walk(TestHost.DOWN, goal / map.width);
        assertEquals(goal, map.cursorRow * map.width + map.cursorCol);
        // Each step adds one mark, so there are col + row marks.
        assertEquals("one trail mark a step", goal % map.width + goal / map.width, map.paths.size());
        TestHost.press(TestHost.FIRE);
        assertEquals("right", 2, map.phase);
        assertEquals(5, map.score);
        // The outcome sprite sits at overlays[r][c][0] during phase 2 and is -1 once cleared. The
        // goal's cellSprites entry is 0, and -1 after the goal moves.
        assertEquals("its outcome over the cell", 0, map.overlays[map.cursorRow][map.cursorCol][0]);
        TestHost.run(520);
        assertEquals(1, map.phase);
        assertEquals(-1, map.overlays[map.cursorRow][map.cursorCol][0]);
        assertEquals("the goal moves on", -1, map.cellSprites[map.cursorRow][map.cursorCol]);
        assertTrue(map.goal != goal);
        assertEquals("a new trail", 0, map.paths.size());
        int energy = TestHost.getInt(canvas, "energy");
        TestHost.press(TestHost.FIRE);
        assertEquals("wrong", 3, map.phase);
        assertTrue("it costs energy", TestHost.getInt(canvas, "energy") <= energy - 5000);
        TestHost.run(520);
        assertEquals(1, map.phase);
        assertEquals(5, map.score);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals("'*' ends with the full score", 200, map.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void energyOutEndsTheRound() throws Exception {
        MapState map = start();
        TestHost.energyOut(map.canvas);
        assertEquals(4, map.phase);
        assertTrue("the result box", map.canvas.isActive());
    }

    /** A step marks the middle of its way, {direction, x in 1000ths, y in 765ths of a tile}; the edges stop the cursor. */
    @Test
    public void stepsLeaveMarksAndStayInsideTheMap() throws Exception {
        MapState map = start();
        // At (0, 0), up and left are both blocked, so neither adds a mark.
        walk(TestHost.UP, 1);
        walk(TestHost.LEFT, 1);
        assertEquals("blocked at the edges: no mark", 0, map.paths.size());
        // Rows are {key, direction, x, y}. The mark is the midpoint of the step: right from (0, 0)
        // gives (500, 0), down from (1, 0) gives (1000, 765 / 2 = 382), left from (1, 1) gives
        // (500, 765), and up from (0, 1) gives (0, 382).
        int[][] steps = {{TestHost.RIGHT, 1, 500, 0}, {TestHost.DOWN, 2, 1000, 382},
                {TestHost.LEFT, 3, 500, 765}, {TestHost.UP, 0, 0, 382}};
        for (int i = 0; i < steps.length; i++) {
            TestHost.press(steps[i][0]);
            int[] mark = (int[]) map.paths.elementAt(i);
            assertArrayEquals(new int[]{steps[i][1], steps[i][2], steps[i][3]}, mark);
        }
        // Walking past the edges leaves the cursor on the last column and row.
        walk(TestHost.RIGHT, map.width + 1);
        walk(TestHost.DOWN, map.height + 1);
        assertEquals(map.width - 1, map.cursorCol);
        assertEquals(map.height - 1, map.cursorRow);
    }
}
