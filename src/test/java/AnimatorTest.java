/*
 * Drives mode 58 from the menu through TestHost, then checks the Animator's public fields after
 * simulated time, presses and commands. Each test starts a round with startRound and calls toBoard
 * to get from the moving items in phase 1 to the answer board in phase 2 before choosing. A right
 * entry scores 5, adds energy and brings in new items. A wrong entry scores nothing and costs more
 * than 4000 energy. Rounds end when energy runs out or on the '*' debug key, and closing the
 * result box is expected to return menu screen 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Mode 58, the animator, played from the menu. */
public class AnimatorTest {
    /** Runs until the ringed item is out and the board opens; the ring was on it on the way out. */
    static void toBoard(Animator game) throws Exception {
        // This flag is collected across the whole loop, so a single frame where the picked item is
        // selected and its third value is 2 is enough to pass. The check does not need that to
        // still hold when the loop ends.
        boolean ringed = false;
        // The bound of 100 steps caps the wait at 10 seconds of play. A phase that never changes
        // then fails the assertions below instead of hanging the test.
        for (int i = 0; i < 100 && game.phase == 1; i++) {
            ringed |= game.selected == game.pick && game.items[game.pick][2] == 2;
            TestHost.run(100);
        }
        assertTrue("the ring went on at the meeting point", ringed);
        assertEquals("the board opens", 2, game.phase);
    }

    @Test
    public void introWatchRightAndWrongPicksAndEnergyOut() throws Exception {
        GameCanvas canvas = TestHost.play(58);
        Animator game = (Animator) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, game.phase);
        int angle = game.angle;
        TestHost.run(1000);
        assertTrue("the first item travels", game.items[0][3] > 0);
        assertTrue("the needle swings", game.angle != angle);
        toBoard(game);
        int[] item = game.items[game.pick];
        // The item's first value is split: its low bit picks the outer label table and its upper
        // bits, shifted right once, pick the last index. For example, item[0] = 5 and item[1] = 2
        // read labels[1][2][2].
        assertSame("the entry of the ringed item", game.labels[item[0] & 1][item[1]][item[0] >> 1],
                game.layout.slots[game.answer]);
        TestHost.select(game.layout, game.answer);
        int energy = TestHost.getInt(canvas, "energy");
        TestHost.press(TestHost.FIRE);
        assertEquals("right: it scores", 5, game.score);
        assertTrue("and gives time", TestHost.getInt(canvas, "energy") > energy);
        assertEquals("new items come in", 1, game.phase);
        toBoard(game);
        // Adding one modulo 6 always lands on a slot other than the answer, so this pick is wrong.
        // For example, answer 5 wraps to slot 0.
        TestHost.select(game.layout, (game.answer + 1) % 6);
        energy = TestHost.getInt(canvas, "energy");
        TestHost.press(TestHost.FIRE);
        assertEquals("wrong: no score", 5, game.score);
        // Energy must fall more than 4000 below the value read just before the press.
        assertTrue("and it costs time", TestHost.getInt(canvas, "energy") < energy - 4000);
        TestHost.energyOut(canvas);
        assertEquals(3, game.phase);
        assertEquals("the score in the result box", 5, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void theNeedleComesToTheCentreFromTheTopAndFromTheBottom() throws Exception {
        GameCanvas canvas = TestHost.play(58);
        Animator game = (Animator) TestHost.target(canvas);
        TestHost.startRound(canvas);
        int w = Screen.width(), h = Screen.height();
        // The loop runs exactly twice, at -2000 and at 2000. Both needle positions must leave the
        // same grey pixel at the right edge, at mid height.
        for (int angle = -2000; angle <= 2000; angle += 4000) {
            game.angle = angle;
            Image image = Image.createImage(w, h);
            canvas.paint(image.getGraphics());
            assertEquals("angle " + angle, 0xA0A0A0, TestHost.pixel(image, w - 1, h / 2));
        }
        TestHost.command(9);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void exitTakesTheRightEntryAndStarEndsWithTheFullScore() throws Exception {
        GameCanvas canvas = TestHost.play(58);
        Animator game = (Animator) TestHost.target(canvas);
        TestHost.startRound(canvas);
        canvas.enableDebugKeys();
        toBoard(game);
        // Key code 35 ('#') and, further down, 42 ('*') are sent after debug keys are enabled. '#'
        // scores the entry as right, giving 5, and '*' puts 200 in the result box.
        TestHost.press(35);
        assertEquals(5, game.score);
        TestHost.press(42);
        assertEquals(200, TestHost.getInt(canvas, "score"));
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }
}
