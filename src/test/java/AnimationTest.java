/*
 * Checks FrameSequence against its assets and StateCache against them: the timings, shared frames
 * and layers of one asset, the shared empty asset, and the menu widget's arrow and mark timing.
 * TestHost starts the host and drives keys and updates.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A FrameSequence read from its asset, and drawn through StateCache. */
public class AnimationTest {
    @Test
    public void anAssetGivesDurationsASharedFrameAndLayersAndDrawsTheFrameOfItsTime() throws Exception {
        TestHost.start();
        // Empties the load queue so the pending count asserted below holds only this sequence's
        // frames.
        Resources.finishLoading();
        FrameSequence sequence = new FrameSequence(917507, false);
        assertEquals(3, sequence.getFrameCount());
        // Frame 0 lasts 100 ms, since frame 2 starts at 300 and frame 1 lasts 200.
        assertEquals(200, sequence.getFrameDuration(1));
        assertEquals(300, sequence.getFrameStart(2));
        assertEquals(400, sequence.getTotalDuration());
        assertTrue(sequence.isFrameShared(1));
        assertSame(sequence.getFrame(0), sequence.getFrame(1));
        assertTrue(sequence.hasLayers());
        assertEquals(0, sequence.getLayerValue(0, 99, false));
        assertEquals(2, sequence.getLayerValue(0, 150, false));
        assertEquals("wrapped over the 400 ms", 0, sequence.getLayerValue(0, 450, true));

        StateCache sprite = new StateCache(new FrameSequence[]{sequence}, false);
        assertEquals("frames wait for their images", 2, Resources.getPendingCount());
        Resources.finishLoading();
        Image screen = Image.createImage(60, 60);
        // At 250 ms the time is still before frame 2's start of 300, so the shared frame is drawn,
        // anchored at (20, 20) and so reaching (14, 16).
        sprite.tick(250);
        sprite.draw(screen.getGraphics(), 20, 20);
        assertEquals("the shared frame at (-6, -4)", 0xA0A0A0, TestHost.pixel(screen, 14, 16));
        assertFalse(sprite.isDone());
        // At 350 ms frame 2 shows; 50 more reach the 400 ms total, and the one-shot sprite is
        // done.
        sprite.tick(100);
        screen = Image.createImage(60, 60);
        sprite.draw(screen.getGraphics(), 20, 20);
        assertEquals(0xA0A0A0, TestHost.pixel(screen, 20, 20));
        assertEquals(0xFFFFFF, TestHost.pixel(screen, 14, 16));
        sprite.tick(50);
        assertTrue(sprite.isDone());
    }

    @Test
    public void theStaticAssetIsOneEmptyFrameSharedByAllAndHeldForever() throws Exception {
        FrameSequence a = new FrameSequence(-1, false);
        FrameSequence b = new FrameSequence(-1, true);
        assertEquals(1, a.getFrameCount());
        assertSame(a.getFrame(0), b.getFrame(0));
        assertEquals(Integer.MAX_VALUE, a.getFrameDuration(0));
        StateCache sprite = new StateCache(Sprites.load(-1, false), false);
        // isDone compares the time against Integer.MAX_VALUE, which no tick here reaches, so the
        // sprite stays undone.
        sprite.tick(100000);
        assertFalse(sprite.isDone());
    }

    @Test
    public void theMenusArrowsLoopWithTheWidgetsTimeAndTheMarkPlaysAgainWhenTheSelectionMoves() throws Exception {
        Node node = TestHost.toMenu();
        TestHost.press(TestHost.FIRE);
        TestHost.settle(node);
        assertEquals("Options, its choice selected", Sprite.CHOICE, node.sprite.type(node.sprite.state));
        TestHost.run(40);
        int time = TestHost.getInt(Sprite.choiceArrows, "time");
        TestHost.run(300);
        assertEquals("drawn at later frames of its 400 ms loop", (time + 300) % 400, TestHost.getInt(Sprite.choiceArrows, "time"));
        assertTrue(Sprite.selectionMark.isDone());
        // Moving the selection sets the mark's time back to 0 in handleKey.
        TestHost.press(TestHost.DOWN);
        assertFalse("the mark plays again", Sprite.selectionMark.isDone());
    }
}
