/*
 * Plays mode 70 (Gauge) from the menu. After the intro, a picture shows alone in phase 1 for about
 * 2 s, then a board of eight entries opens in phase 2. Picking the entry equal to value scores 5
 * and adds energy, a wrong pick costs about 5000, and either way a new picture is drawn. Running
 * out of energy moves to phase 4 with the result box. The second test drives the check directly
 * through setState(3) and the debug keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 70: a picture shows, then the player picks it on the board. */
public class GaugeTest {
    @Test
    public void aRoundFromTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(70);
        Gauge game = (Gauge) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals("the picture shows alone", 1, game.phase);
        TestHost.run(2000);
        assertEquals("then the board opens", 2, game.phase);
        // The board shows soft keys 0 and 9.
        assertTrue(Screen.codes.contains(new Integer(0)) && Screen.codes.contains(new Integer(9)));
        TestHost.press(TestHost.RIGHT);
        assertEquals("right moves the choice", 1, game.layout.selected);
        TestHost.press(TestHost.LEFT);
        TestHost.press(TestHost.LEFT);
        // The entries run 0 to 7: from 1, two lefts reach 0 and then wrap to 7.
        assertEquals("left wraps round", 7, game.layout.selected);

        // A known energy of 30000 makes the gain (above 34000) and the loss (over 4900)
        // measurable.
        TestHost.set(canvas, "energy", new Integer(30000));
        int shown = game.value;
        TestHost.pick(game.layout, shown);
        assertEquals("a right pick scores", 5, game.score);
        assertTrue("and gives time", TestHost.getInt(canvas, "energy") > 34000);
        assertTrue("a new picture", game.value != shown);
        TestHost.run(40);
        assertEquals("the board stays open", 2, game.phase);

        shown = game.value;
        int energy = TestHost.getInt(canvas, "energy");
        // (shown + 1) % 8 is always another entry; for example, 7 gives 0.
        TestHost.pick(game.layout, (shown + 1) % 8);
        assertEquals("a wrong pick does not score", 5, game.score);
        assertTrue("it costs time", TestHost.getInt(canvas, "energy") < energy - 4900);
        assertTrue("a new picture", game.value != shown);

        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 4, game.phase);
        assertTrue("the result box", canvas.isActive());
        assertEquals("with the score", 5, TestHost.getInt(canvas, "score"));
        TestHost.run(500);
        TestHost.command(1);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void theCheckOfAChoice() throws Exception {
        GameCanvas canvas = TestHost.play(70);
        Gauge game = (Gauge) TestHost.target(canvas);
        TestHost.startRound(canvas);
        TestHost.run(2040);
        // Forty checks cycle the selection through 0 to 7 five times. setState(3) runs the check
        // at once, and each check must leave a new value in 0 to 7.
        for (int i = 0; i < 40; i++) {
            int shown = game.value, score = game.score;
            game.layout.select(i % 8);
            game.setState(3);
            assertEquals(score + (i % 8 == shown ? 5 : 0), game.score);
            assertTrue("always another picture of the eight", game.value != shown && game.value >= 0 && game.value < 8);
        }
        TestHost.run(40);
        canvas.enableDebugKeys();
        int score = game.score;
        // Debug key 35 ('#') counts the current choice as right; key 42 ('*') ends the round with
        // 200.
        TestHost.press(35);
        assertEquals("'#' counts the current choice as right", score + 5, game.score);
        TestHost.press(42);
        assertEquals("'*' ends with the full score", 200, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }
}
