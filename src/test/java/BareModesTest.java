/*
 * Plays eight mode numbers in one loop, each backed by a BareRound target. For each one it checks
 * the intro, that play drains energy, and the background pixel of a painted frame. It then ends
 * the round by energy running out on even indices and by the '*' debug key on odd ones. The ends
 * array holds the phase each mode must stop in and is matched to modes by index, so the two arrays
 * must keep the same length and order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The six classes whose rules are not known (modes 51/67, 54/56, 55, 61, 62, 72), played from the menu. */
public class BareModesTest {
    @Test
    public void introPlayUntilEnergyOutOrStarResultBoxAndBackToTheMenu() throws Exception {
        int[] modes = {51, 67, 54, 56, 55, 61, 62, 72};
        int[] ends = {3, 3, 5, 5, 4, 4, 4, 3};
        for (int i = 0; i < modes.length; i++) {
            String m = "mode " + modes[i];
            GameCanvas canvas = TestHost.play(modes[i]);
            BareRound round = (BareRound) TestHost.target(canvas);
            assertTrue(m + ": the intro message", canvas.isActive());
            TestHost.startRound(canvas);
            assertFalse(m + ": closing it starts play", canvas.isActive());
            assertEquals(m, 1, round.phase);
            assertTrue(m + ": the leave soft key", Screen.codes.contains(new Integer(9)));
            int energy = TestHost.getInt(canvas, "energy");
            TestHost.run(200);
            assertTrue(m + ": play spends the energy", TestHost.getInt(canvas, "energy") < energy);
            Image image = Image.createImage(Screen.width(), Screen.height());
            round.paint(image.getGraphics());
            assertEquals(m + ": the background", 12314591, TestHost.pixel(image, 0, 0));
            // On even i the energy runs out and the score stays 0. On odd i '*' sets it to 200;
            // for example, i = 1 is mode 67, which '*' ends in phase 3.
            if (i % 2 == 0) {
                TestHost.energyOut(canvas);
                assertEquals(m + ": no rule scores", 0, round.score);
            } else {
                canvas.enableDebugKeys();
                TestHost.press(42);
                assertEquals(m, 200, round.score);
            }
            assertEquals(m + ": the end state", ends[i], round.phase);
            assertTrue(m + ": the result box", canvas.isActive());
            // The 500 ms wait comes before the fire press that closes the result box and returns
            // to menu screen 0.
            TestHost.run(500);
            TestHost.press(TestHost.FIRE);
            assertEquals(m + ": back to the menu", 0, TestHost.menuScreen());
        }
    }
}
