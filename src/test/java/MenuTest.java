/*
 * Walks the node's menu screens through TestHost, letting each transition settle after a key or
 * command. From menu screen 0, entry 0 leads to screen 1 and entry 1 to screen 2. Commands 1, 2
 * and 5 return to the menu, and command 0 selects. The second test runs the lobe until soft key 7
 * appears, then sends command 7 and watches the first node load its three widgets, with progress
 * reported in percent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The node's menu screens, through DCLobe and the MIDlet's key routing. */
public class MenuTest {
    @Test
    public void entriesAndEventLinksLeadToScreensAndSoftKeysGoBackOrToTheMenu() throws Exception {
        Node node = TestHost.toMenu();
        assertEquals(0, node.currentScreen);
        assertNotNull(node.sprite);
        assertTrue("Select is shown", Screen.codes.contains(new Integer(0)));
        TestHost.press(TestHost.DOWN);
        TestHost.press(TestHost.FIRE);
        TestHost.settle(node);
        assertEquals("Help", 2, node.currentScreen);
        TestHost.command(1);
        TestHost.settle(node);
        assertEquals("back", 0, node.currentScreen);
        assertEquals(0, node.historyPos);
        // Coming back keeps the menu's selection at entry 1.
        assertEquals("the menu keeps its selection", 1, node.sprite.state);
        TestHost.press(TestHost.UP);
        TestHost.press(TestHost.FIRE);
        TestHost.settle(node);
        assertEquals("Options", 1, node.currentScreen);
        TestHost.command(5);
        TestHost.settle(node);
        assertEquals("the menu", 0, node.currentScreen);
        TestHost.command(0);
        TestHost.settle(node);
        assertEquals("Select chooses too", 1, node.currentScreen);
        TestHost.command(2);
        TestHost.settle(node);
        assertEquals("code 2 goes back", 0, node.currentScreen);
        TestHost.press(TestHost.DOWN);
        TestHost.press(TestHost.FIRE);
        TestHost.settle(node);
        // This FIRE acts on the opened screen's own entry, whose event link returns to screen 0.
        TestHost.press(TestHost.FIRE);
        TestHost.settle(node);
        assertEquals("the name entry's event link leads to the menu", 0, node.currentScreen);
    }

    @Test
    public void theFirstScreenLoadsWithItsProgress() throws Exception {
        DCLobe lobe = TestHost.lobe();
        while (!Screen.codes.contains(new Integer(7))) {
            lobe.update(500);
        }
        TestHost.command(7);
        Node node;
        while ((node = (Node) TestHost.get(lobe, "currentNode")) == null) {
            lobe.update(40);
        }
        assertTrue(node.loading);
        assertEquals(0, node.getProgress());
        assertEquals("three widgets to build", 3, node.loadTotal);
        StringBuffer seen = new StringBuffer();
        while (node.loading) {
            seen.append(node.getProgress()).append(' ');
            lobe.update(40);
        }
        // Progress is the percent of widgets built, 0/3, 1/3, 2/3 and 3/3, giving 0, 33, 66 and
        // 100.
        assertTrue(seen.toString(), seen.toString().startsWith("0 33 66 100 "));
        assertEquals(-1, node.getProgress());
        // Once loading ends, both the progress and the transition time read -1.
        assertEquals(-1, ((Integer) TestHost.get(lobe, "transitionTime")).intValue());
    }
}
