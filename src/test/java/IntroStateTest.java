/*
 * Plays mode 75 (IntroState). A key press starts the swing (choosing), after 300 ms the fall
 * begins (revealing), and about 500 ms later a new swing starts in phase 1. The helper fixes the
 * answer through flipped, paints the canvas into an image, and tells the fall's side by a grey
 * 0xA0A0A0 pixel either side of the centre. The tests check the score, the energy gain and loss,
 * the rank picture's width by score, and that leaving the mode releases its pictures.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Mode 75, the swing-and-fall guess, played from the menu. */
public class IntroStateTest {
    /** Guesses with key while the answer is left or not; runs into the fall and gives the column the bottom picture's edge stands in. */
    private static int guess(GameCanvas canvas, IntroState s, int key, boolean left) throws Exception {
        s.flipped = left;
        TestHost.press(key);
        assertTrue("it swings", s.choosing);
        TestHost.run(300);
        assertTrue("then falls", s.revealing);
        Image image = Image.createImage(Screen.width(), Screen.height());
        canvas.paint(image.getGraphics());
        int h = Screen.height(), cx = Screen.width() >> 1;
        // The bottom picture starts at h/2 + h/8 and drops h/2 over 500 ms of revealTime; for
        // example, h 320 at 250 ms gives 160 + 40 + 80 = 280.
        int y = (h >> 1) + (h >> 3) + (h >> 1) * s.revealTime / 500;
        // Probes 56 px left and 55 px right of the centre; exactly one side may be grey.
        boolean toLeft = TestHost.pixel(image, cx - 56, y) == 0xA0A0A0;
        boolean toRight = TestHost.pixel(image, cx + 55, y) == 0xA0A0A0;
        assertTrue("it falls to one side", toLeft != toRight);
        TestHost.run(500);
        assertEquals("a new swing", 1, s.phase);
        return toLeft ? -1 : 1;
    }

    @Test
    public void guessesRightAndWrongThenEnergyOutEndsWithTheScore() throws Exception {
        GameCanvas canvas = TestHost.play(75);
        IntroState s = (IntroState) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, s.phase);
        TestHost.set(canvas, "energy", new Integer(30000));
        // With flipped true, LEFT is the right guess and scores 1, while RIGHT falls right and
        // scores nothing.
        assertEquals("left falls left", -1, guess(canvas, s, TestHost.LEFT, true));
        assertEquals("a right guess scores", 1, s.score);
        assertTrue("and gives time", TestHost.getInt(canvas, "energy") > 30000);
        TestHost.set(canvas, "energy", new Integer(30000));
        assertEquals("right falls right", 1, guess(canvas, s, TestHost.RIGHT, true));
        assertEquals("a wrong guess does not", 1, s.score);
        assertTrue("and costs time", TestHost.getInt(canvas, "energy") < 25000);
        TestHost.energyOut(canvas);
        assertEquals(4, s.phase);
        assertTrue("the result box", canvas.isActive());
        assertEquals("with the score", 1, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void rankFollowsTheScoreAndStarEndsWithTheFullScore() throws Exception {
        GameCanvas canvas = TestHost.play(75);
        IntroState s = (IntroState) TestHost.target(canvas);
        TestHost.startRound(canvas);
        StateCache rank = s.frames[3];
        // Rows are {score before, right guess, rank width}. A right guess from 9 reaches 10 (width
        // 32), a wrong one stays at 9 (24), and from 19 the results are 20 (40) and 19 (32).
        int[][] cases = {{9, 1, 32}, {9, 0, 24}, {19, 1, 40}, {19, 0, 32}};
        for (int i = 0; i < cases.length; i++) {
            s.score = cases[i][0];
            guess(canvas, s, TestHost.LEFT, cases[i][1] == 1);
            assertEquals("rank picture at score " + s.score, cases[i][2], rank.getWidth());
        }
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(200, s.score);
        assertEquals(4, s.phase);
        assertEquals(0, TestHost.closeResult());
        // Switching to mode 52 leaves this mode, after which its first frame holds no image.
        TestHost.play(52);
        assertNull("leaving the mode releases its pictures", s.frames[0].get(0).image);
    }
}
