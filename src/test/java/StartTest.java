/*
 * Drives the start-up screen frame by frame through DCLobe.update with explicit elapsed
 * milliseconds, and reads its private fields by reflection. The first two tests check that the
 * splash lasts through 2000 ms and that the sound prompt's soft keys 2 and 7 set the sound level
 * and save it in byte 1 of the "settings" record. The third counts the 33 intro animation rows and
 * the six loading steps, checking the bar's edge by pixel colour. It then waits for the node to
 * begin on screen 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start: splash, sound prompt, intro animation, staged loading with its bar, then the node. */
public class StartTest {
    @Test
    public void splashForTwoSecondsThenSoundOnRestoresAndSavesTheLevel() throws Exception {
        DCLobe lobe = TestHost.lobe();
        // Byte 1 holds the saved level 2, while the live level is 0, so command 2 must restore 2
        // from the record.
        Device.saveRecord("settings", new byte[]{0, 2, 0, 0}, 1);
        Device.setSoundLevel(0);
        lobe.update(0);
        lobe.update(2000);
        assertTrue("the splash still shows at 2000 ms", Screen.codes.isEmpty());
        // One more millisecond passes the 2000 ms splash, and the next update brings up the
        // prompt.
        lobe.update(1);
        lobe.update(16);
        assertEquals("soft keys 2 and 7", "[2, 7]", Screen.codes.toString());
        TestHost.command(2);
        assertEquals(2, Device.getSoundLevel());
        assertEquals(2, Device.loadRecord("settings")[1]);
    }

    @Test
    public void softKey7StartsWithSoundOff() throws Exception {
        DCLobe lobe = TestHost.lobe();
        Device.setSoundLevel(3);
        while (Screen.codes.isEmpty()) {
            lobe.update(700);
        }
        TestHost.command(7);
        assertEquals(0, Device.getSoundLevel());
        assertEquals(0, Device.loadRecord("settings")[1]);
    }

    @Test
    public void introPlays33RowsThenSixLoadingStepsFillTheBarAndTheNodeStarts() throws Exception {
        DCLobe lobe = TestHost.lobe();
        Image screen = Image.createImage(Screen.width(), Screen.height());
        Graphics g = screen.getGraphics();
        while (Screen.codes.isEmpty()) {
            lobe.update(700);
        }
        TestHost.key(53, 0);
        lobe.update(16);
        int rows = 0;
        // Each paint and update pair while animating counts as one row.
        while (((Boolean) TestHost.get(lobe, "animating")).booleanValue()) {
            lobe.paint(g);
            lobe.update(16);
            rows++;
        }
        assertEquals(33, rows);
        // The bar is half the screen wide and centred, and the +2 steps inside its border.
        int barX = (Screen.width() - Screen.width() / 2) / 2 + 2;
        int barY = (Screen.height() - Math.max(5, Screen.height() * 8 / 208)) / 2 + 2;
        for (int step = 0; step <= 6; step++) {
            lobe.update(16);
            assertEquals(step, ((Integer) TestHost.get(lobe, "stepIndex")).intValue());
            lobe.paint(g);
            // The fill is the inner width times step*98/6 percent; for example, at width 240 and
            // step 3 it is 116*49/100 = 56 pixels.
            int fill = (Screen.width() / 2 - 4) * (step * 98 / 6) / 100;
            if (fill > 0) {
                assertEquals(0xCC6600, TestHost.pixel(screen, barX + fill - 1, barY));
            }
            assertEquals(0xFFFFFF, TestHost.pixel(screen, barX + fill + 1, barY));
        }
        // One update after step 6 still has no node; the next one creates it.
        lobe.update(16);
        assertNull(TestHost.get(lobe, "currentNode"));
        lobe.update(16);
        Node node = (Node) TestHost.get(lobe, "currentNode");
        assertEquals("the node starts on its first screen", 0, node.targetScreen);
        assertTrue("its first screen loads", node.loading);
    }
}
