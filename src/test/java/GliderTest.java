/*
 * Plays mode 74 (Glider). The player fills a 4 by 4 plan of 16 cells, indexed as (cursorRow << 2)
 * + cursorCol, to match the hidden structure in cells. FIRE in phase 1 opens a board of entries 0
 * to 5 (phase 2): entries 0 to 4 put a value on the cursor's cell, with entry 4 putting nothing,
 * and entry 5 (OK) checks the plan. A check sets matched, and a right plan scores 5 and adds
 * energy. About a second later a new structure comes with an empty plan.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 74: the player puts the structure's pieces on the plan, then checks it. */
public class GliderTest {
    /** Opens the board on the cursor's cell and fires on the entry. */
    private static void choose(Glider game, int entry) throws Exception {
        TestHost.press(TestHost.FIRE);
        TestHost.pick(game.layout, entry);
    }

    @Test
    public void aRoundFromTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(74);
        Glider game = (Glider) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals("the plan and its cursor", 1, game.phase);
        assertTrue(Screen.codes.contains(new Integer(0)) && Screen.codes.contains(new Integer(9)));
        TestHost.press(TestHost.RIGHT);
        TestHost.press(TestHost.UP);
        // From (0, 0), right moves to column 1 and up wraps to row 3, giving cell 3 * 4 + 1 = 13.
        assertEquals("the cursor moves and wraps", 13, (game.cursorRow << 2) + game.cursorCol);
        TestHost.press(TestHost.FIRE);
        assertEquals("fire opens the board", 2, game.phase);
        TestHost.press(TestHost.LEFT);
        // From entry 0, left wraps to 5, the OK entry.
        assertEquals("left wraps to the OK entry", 5, game.layout.selected);
        TestHost.press(TestHost.LEFT);
        TestHost.press(TestHost.FIRE);
        // A second left reaches entry 4, which leaves plan[13] at 0 and returns to phase 1.
        assertEquals("the fifth icon puts nothing", 1, game.phase);
        assertEquals(0, game.plan[13]);

        // Makes a structure the test knows: all zeros except cell 13, so a plan holding 2 at cell
        // 13 matches.
        java.util.Arrays.fill(game.cells, (byte) 0);
        game.cells[13] = 2;
        TestHost.set(canvas, "energy", new Integer(30000));
        choose(game, 2);
        assertEquals("the piece is on the plan", 2, game.plan[13]);
        choose(game, 5);
        assertEquals("OK checks the plan", 3, game.phase);
        assertTrue("a right plan", game.matched);
        assertEquals("scores", 5, game.score);
        assertTrue("and gives time", TestHost.getInt(canvas, "energy") > 34000);
        TestHost.run(1100);
        assertEquals("then a new structure", 1, game.phase);
        assertEquals("with an empty plan", 0, game.plan[13]);

        // The plan is empty after the new structure, so setting cells[0] to 1 makes the next check
        // fail.
        game.cells[0] = 1;
        int energy = TestHost.getInt(canvas, "energy");
        choose(game, 5);
        assertFalse("a wrong plan", game.matched);
        assertEquals("does not score", 5, game.score);
        assertTrue("it costs time", TestHost.getInt(canvas, "energy") < energy - 4900);

        TestHost.run(1100);
        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 4, game.phase);
        assertTrue("the result box", canvas.isActive());
        assertEquals("with the score", 5, TestHost.getInt(canvas, "score"));
        TestHost.run(500);
        TestHost.command(1);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void theCheckAndTheDebugKeys() throws Exception {
        GameCanvas canvas = TestHost.play(74);
        Glider game = (Glider) TestHost.target(canvas);
        TestHost.startRound(canvas);
        // For cells 0 to 15, one plan cell gets (v + 1) % 4, always a different value in 0 to 3.
        // Only pass 16 keeps the copy whole and must match.
        for (int cell = 0; cell <= 16; cell++) {
            game.setState(1);
            System.arraycopy(game.cells, 0, game.plan, 0, 16);
            if (cell < 16) {
                game.plan[cell] = (byte) ((game.cells[cell] + 1) % 4);
            }
            game.setState(3);
            assertEquals("right only when every cell matches", cell == 16, game.matched);
        }
        TestHost.set(canvas, "energy", new Integer(30000));
        game.setState(1);
        // Command 0 in phase 1 opens the board, the same as FIRE.
        TestHost.command(0);
        TestHost.run(40);
        assertEquals("command 0 opens the board", 2, game.phase);
        canvas.enableDebugKeys();
        int score = game.score;
        // Debug key 35 ('#') copies the structure into the plan and checks it, scoring 5.
        TestHost.press(35);
        assertEquals("'#' copies the structure into the plan", score + 5, game.score);
        TestHost.press(42);
        assertEquals("'*' ends with the full score", 200, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }
}
