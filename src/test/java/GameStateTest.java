/*
 * Plays three modes of GameState from the menu through TestHost and checks the rules they rest on.
 * Each test starts a round, then advances simulated time in 20 ms slices until the state's phase
 * number reaches the one it waits for. The helpers share this pattern: start reaches the phase,
 * until waits, energy reads the canvas, and endsOnEnergyOut drains it. entry reads the route list
 * to find the moves that line the item up with the player. The last two tests write fields
 * directly to probe travel timing, blocking, and the level and time-limit steps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Modes 53, 57 and 60 (GameState) played from the menu, and the rules they rest on. */
public class GameStateTest {
    /**
     * Indexed by direction number 0 to 3 (up, right, down, left), so KEYS[g.iconOrder[i]] turns an
     * icon's direction into its key press.
     */
    static final int[] KEYS = {TestHost.UP, TestHost.RIGHT, TestHost.DOWN, TestHost.LEFT};

    /**
     * The intro message must be showing before startRound dismisses it; the wait for the phase
     * fails after 10 s of simulated time.
     */
    static GameState start(int mode, int phase) throws Exception {
        GameCanvas canvas = TestHost.play(mode);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        GameState g = (GameState) TestHost.target(canvas);
        until(g, phase);
        return g;
    }

    static void until(GameState g, int phase) throws Exception {
        // t counts simulated milliseconds, so a phase that is never reached fails the assert at
        // 10000 ms instead of looping forever.
        for (int t = 0; g.phase != phase; t += 20) {
            assertTrue("phase " + phase + ", at " + g.phase, t < 10000);
            TestHost.run(20);
        }
    }

    static int energy(GameState g) throws Exception {
        // The energy field is read by its name through TestHost, so renaming the field on the
        // canvas breaks this helper.
        return TestHost.getInt(g.canvas, "energy");
    }

    static void endsOnEnergyOut(GameState g, int end) throws Exception {
        // An energy of 30 runs out within moments, so the round soon reaches the given end phase,
        // where the result box must be active and closing it must report 0.
        TestHost.set(g.canvas, "energy", new Integer(30));
        until(g, end);
        assertTrue("the result box", g.canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    /** The board entry of the move that brings the item to the player's column (x) or row. */
    static int entry(GameState g, boolean x) {
        // The loop has no bound: it returns at the first matching route, and the array access
        // throws once i passes the end of routes.
        for (int i = 0; ; i++) {
            // id % 4 picks the DX/DY direction and id / 4 + 1 the distance in cells; for example,
            // id 9 is direction 1 over 9 / 4 + 1 = 3 cells.
            int id = g.routes[i], n = id / 4 + 1;
            // Odd ids move along x and must bring targetPos[1] onto fromPos[1]; even ids move
            // along y and must bring targetPos[2] onto fromPos[2]. Entry 0 is the pick that runs
            // the queue, so route i sits at entry i + 1.
            if (x ? id % 2 == 1 && g.targetPos[1] + GameState.DX[id % 4] * n == g.fromPos[1]
                    : id % 2 == 0 && g.targetPos[2] + GameState.DY[id % 4] * n == g.fromPos[2]) return i + 1;
        }
    }

    @Test
    public void mode53RouteHomeScoresHoleCostsStarEnds() throws Exception {
        // Phase 2 takes board picks; each pick queues one move, and the x move is queued before
        // the y move.
        GameState g = start(53, 2);
        TestHost.pick(g.board, entry(g, true));
        TestHost.pick(g.board, entry(g, false));
        assertEquals(2, g.queue.size());
        int e = energy(g);
        // Picking entry 0 runs the queued moves; phase 4 follows once they have played.
        TestHost.pick(g.board, 0);
        until(g, 4);
        assertArrayEquals(new int[]{g.fromPos[1], g.fromPos[2]}, new int[]{g.targetPos[1], g.targetPos[2]});
        assertEquals(5, g.score);
        assertTrue("rewarded", energy(g) > e);
        until(g, 2);
        // With the order reversed, the vertical move first stops the item in the hole at
        // (trail[0], trail[1]). The score stays at 5, and energy falls by more than 4000.
        TestHost.pick(g.board, entry(g, false));
        TestHost.pick(g.board, entry(g, true));
        e = energy(g);
        TestHost.pick(g.board, 0);
        until(g, 4);
        assertTrue("the vertical move first ends in the hole", g.hasTarget);
        assertArrayEquals(new int[]{g.trail[0], g.trail[1]}, new int[]{g.targetPos[1], g.targetPos[2]});
        assertEquals(5, g.score);
        assertTrue("penalised", energy(g) < e - 4000);
        // Debug key 42 ('*') sets the score to 200; after 500 ms the result box shows, and FIRE
        // closes it to menu screen 0.
        g.canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(200, g.score);
        TestHost.run(500);
        assertTrue("the result box", g.canvas.isActive());
        TestHost.press(TestHost.FIRE);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void mode57PathWalkedScoresWrongStepFailsEnergyEnds() throws Exception {
        // The path starts with 3 steps (level + 3 at level 0). FIRE during the showing phase 8
        // skips straight to input phase 9.
        GameState g = start(57, 8);
        assertEquals(3, g.count);
        TestHost.press(TestHost.FIRE);
        assertEquals("fire skips the path", 9, g.phase);
        for (int i = 0; i < g.count; i++) {
            TestHost.press(KEYS[g.iconOrder[i]]);
        }
        until(g, 10);
        assertEquals(5, g.score);
        // Each success lowers the time limit by 200, here from 3000 to 2800.
        assertEquals(2800, g.timeLimit);
        until(g, 8);
        TestHost.press(TestHost.FIRE);
        int e = energy(g);
        // (d + 2) % 4 is the opposite direction, for example 0 (up) to 2 (down), so this key is
        // never the right first step.
        int wrong = (g.iconOrder[0] + 2) % 4;
        TestHost.press(KEYS[wrong]);
        until(g, 10);
        assertTrue(g.failed);
        assertEquals(5, g.score);
        assertTrue("penalised", energy(g) < e - 4000);
        endsOnEnergyOut(g, 11);
    }

    @Test
    public void mode60CrossingScoresHazardCostsEnergyEnds() throws Exception {
        // Phase 13 waits; FIRE starts play in phase 14.
        GameState g = start(60, 13);
        TestHost.press(TestHost.FIRE);
        assertEquals(14, g.phase);
        int safe = 0;
        // Keeps the last column whose inner rows 1 to rows - 2 all hold values below itemCount.
        // Values at or above itemCount act as hazards, as the later write of 11 shows.
        for (int c = 0; c < g.cols; c++) {
            boolean ok = true;
            for (int r = 1; r < g.rows - 1; r++) ok &= g.cellIndex[r * g.cols + c] < g.itemCount;
            if (ok) safe = c;
        }
        while (g.pos[1] != safe) TestHost.press(safe < g.pos[1] ? TestHost.LEFT : TestHost.RIGHT);
        while (g.pos[2] < g.rows - 1) TestHost.press(TestHost.DOWN);
        // Reaching the bottom row ends the crossing in phase 15, with 5 points.
        until(g, 15);
        assertEquals(5, g.score);
        until(g, 13);
        TestHost.press(TestHost.FIRE);
        // Puts value 11 in row 1 of the player's column, so the next DOWN step lands on a hazard.
        g.cellIndex[g.cols + g.pos[1]] = 11;
        int e = energy(g);
        TestHost.press(TestHost.DOWN);
        until(g, 15);
        assertEquals(5, g.score);
        assertTrue("penalised", energy(g) < e - 4000);
        endsOnEnergyOut(g, 16);
    }

    @Test
    public void travelLegTimeInterpolationAndCanMove() throws Exception {
        // Sets up a known route: the item at (1, 1), the hole at (3, 1), and one queued move of 3
        // cells in direction 1. State 3 then plays it.
        GameState g = start(53, 2);
        g.targetPos[1] = 1;
        g.targetPos[2] = 1;
        g.trail[0] = 3;
        g.trail[1] = 1;
        g.routes[0] = GameState.moveId(1, 3);
        g.queue.addElement(new Integer(0));
        g.setState(3);
        TestHost.run(40);
        // Each cell takes 300 ms, so 3 cells take 900 ms. targetPos already holds the end cell 1 +
        // 3 = 4 while elapsed drives the motion.
        assertEquals("3 cells take 900 ms", 900, g.travel);
        assertEquals(4, g.targetPos[1]);
        while (g.elapsed < 580) TestHost.run(20);
        assertEquals(3, g.phase);
        TestHost.run(40);
        // The hole is 2 of the 3 cells away, so it is reached at 2/3 of 900 = 600 ms. The phase is
        // still 3 near 580 ms and 4 by 620 ms, with the item left at x = 3.
        assertEquals("the hole at 600 ms of 900", 4, g.phase);
        assertTrue(g.hasTarget);
        assertEquals(3, g.targetPos[1]);
        // isBlocked is true just outside 0..cols - 1 and 0..rows - 1, and false at both corners
        // inside.
        assertTrue("canMove: off the grid", g.isBlocked(-1, 0) && g.isBlocked(0, -1) && g.isBlocked(g.cols, 0) && g.isBlocked(0, g.rows));
        assertFalse("on it", g.isBlocked(0, 0) || g.isBlocked(g.cols - 1, g.rows - 1));
        // Command 9 leaves the mode for menu screen 0.
        TestHost.command(9);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void levelEveryThirdSuccessUpTo6AndTimeLimitDownTo1000() throws Exception {
        GameState g = start(57, 8);
        // Rows are {level, strikes, timeLimit}. A third strike raises the level from 5 to 6 and
        // resets strikes; at level 6, strikes go on to 3 with no further rise. The limit falls 200
        // per success, but 1100 goes to 900 and 900 stays at 900.
        int[][] before = {{5, 2, 1100}, {6, 2, 900}, {1, 0, 3000}};
        int[][] after = {{6, 0, 900}, {6, 3, 900}, {1, 1, 2800}};
        for (int i = 0; i < before.length; i++) {
            until(g, 9);
            g.level = before[i][0];
            g.strikes = before[i][1];
            g.timeLimit = before[i][2];
            // Setting exitRequested during input ends it as a success, as the after rows show.
            g.canvas.exitRequested = true;
            until(g, 10);
            assertArrayEquals(after[i], new int[]{g.level, g.strikes, g.timeLimit});
            until(g, 8);
            // The next path has level + 3 steps; FIRE skips its showing so the next loop's wait
            // for phase 9 returns.
            assertEquals("the path has level + 3 steps", g.level + 3, g.count);
            TestHost.press(TestHost.FIRE);
        }
        TestHost.command(9);
        assertEquals(0, TestHost.menuScreen());
    }
}
