/*
 * Checks the rules under the menus. Node splits screen numbers at panelBase (equal to spriteCount,
 * 3): only screens below it are loadable. goTo and goBack move along a bounded history that cuts
 * out loops. The Sprite widget holds four entry kinds; it takes keys only while active and hands
 * each event out once through update.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the menus rest on: Node's screen ranges and history, and the widget's events. */
public class NodeTest {
    @Test
    public void screensFallIntoRangesAndTheHistoryGoesBackAlongThePath() throws Exception {
        Node node = TestHost.toMenu();
        assertEquals(3, node.spriteCount);
        assertEquals(node.spriteCount, node.panelBase);
        assertTrue(node.isLoadable(2));
        assertFalse(node.isLoadable(node.spriteCount));
        // goTo(-1) sets the target to -1, and goBack with nothing before the first screen leaves
        // it there.
        node.goTo(-1);
        assertEquals(-1, node.targetScreen);
        node.goBack();
        assertEquals("nothing before the first screen", -1, node.targetScreen);
        node.goTo(1);
        TestHost.settle(node);
        node.goTo(2);
        TestHost.settle(node);
        assertEquals(2, node.historyPos);
        // From the history 0, 1, 2, goTo(-3) lands on screen 1, one step back, at position 1.
        node.goTo(-3);
        TestHost.settle(node);
        assertEquals(1, node.currentScreen);
        assertEquals(1, node.historyPos);
        node.goTo(2);
        TestHost.settle(node);
        // Going to screen 0, already in the history, drops the entries after it.
        node.goTo(0);
        TestHost.settle(node);
        assertEquals("a screen seen before cuts the loop out of the history", 0, node.historyPos);
        // Twenty goTo calls without settling fill the history. The position stays at the last
        // slot, and the last two entries hold 1 (i = 18) and 2 (i = 19).
        for (int i = 0; i < 20; i++) {
            node.goTo(i % 2 + 1);
        }
        assertEquals(node.history.length - 1, node.historyPos);
        assertEquals(2, node.history[node.historyPos]);
        assertEquals(1, node.history[node.historyPos - 1]);
    }

    @Test
    public void theWidgetMovesChangesAndSendsItsEvents() throws Exception {
        TestHost.start();
        // Links 0 and 1 become the soft-key codes. The entries are an ITEM leading to screen 4, a
        // CHOICE of three values, a RANGE of 1 to 3, and a NAME entry.
        Sprite sprite = new Sprite();
        sprite.links[0] = 0;
        sprite.links[1] = 1;
        sprite.add(Sprite.ITEM, "a", null, null, null, 0, 0, 4);
        sprite.add(Sprite.CHOICE, "b", null, null, new String[]{"x", "y", "z"}, 0, 0, -1);
        sprite.add(Sprite.RANGE, "c", null, null, null, 1, 3, -1);
        sprite.add(Sprite.NAME, "d", null, null, null, 0, 0, -1);
        sprite.handleKey(TestHost.FIRE, 0);
        assertNull("an inactive widget takes no keys", sprite.update(16));
        sprite.setActive(true);
        assertEquals("its links are its soft keys", "[0, 1]", Screen.codes.toString());
        sprite.handleKey(TestHost.UP, 0);
        // From entry 0, up wraps to entry 3, the NAME entry.
        assertEquals("up wraps to the last entry", 3, sprite.state);
        sprite.handleKey(TestHost.FIRE, 0);
        // FIRE on the NAME entry gives {0, 0}, and the next update returns null.
        assertArrayEquals(new int[]{0, 0}, sprite.update(16));
        assertNull("an event is handed on once", sprite.update(16));
        sprite.handleKey(TestHost.DOWN, 0);
        sprite.handleKey(TestHost.FIRE, 0);
        // FIRE on the ITEM gives {1, 4}, 4 being its screen.
        assertArrayEquals("an item goes to its screen", new int[]{1, 4}, sprite.update(16));
        sprite.handleKey(TestHost.DOWN, 0);
        sprite.handleKey(TestHost.LEFT, 0);
        // The choice starts at 0, and left wraps it to 2, the last of its three values.
        assertEquals("a choice steps round", 2, sprite.values(1)[0]);
        sprite.handleKey(TestHost.DOWN, 0);
        sprite.handleKey(TestHost.LEFT, 0);
        assertEquals("a range stops at its start", 1, sprite.values(2)[0]);
        for (int i = 0; i < 4; i++) {
            sprite.handleKey(TestHost.RIGHT, 0);
        }
        assertEquals("and at its end", 3, sprite.values(2)[0]);
        sprite.handleKey(1, 3);
        assertArrayEquals("the second link's command", new int[]{0, 1}, sprite.update(16));
        // FIRE queues an event, but activating the widget again drops it before update can hand it
        // out.
        sprite.handleKey(TestHost.FIRE, 0);
        sprite.setActive(true);
        assertNull("entering again drops a waiting event", sprite.update(16));
    }
}
