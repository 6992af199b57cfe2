/*
 * Tests mode 66, where items are shown for interval milliseconds and then hidden, and the player
 * picks on the board the kind of the selected item. answer plays one turn: fire skips the showing,
 * right presses move until the choice matches or misses targetValue as requested, fire confirms,
 * and 700 ms later the next turn starts. The second test follows how hits raise capacity and
 * level, enlarge the board and shorten interval.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 66, the dispenser, played from the menu. */
public class DispenserTest {
    /** Skips the showing time, picks the hidden item's kind (or another) and waits for the next turn. */
    static void answer(Dispenser d, boolean hit) throws Exception {
        TestHost.press(TestHost.FIRE);
        assertEquals(2, d.phase);
        // Right moves to the next slot and wraps, as checked in the first test. With two or more
        // slots, both the slot equal to targetValue and one that differs are therefore reached.
        while ((d.board.selected == d.targetValue) != hit) {
            TestHost.press(TestHost.RIGHT);
        }
        TestHost.press(TestHost.FIRE);
        assertEquals(3, d.phase);
        assertFalse((hit ? d.hitTimer : d.missTimer).isDone());
        TestHost.run(700);
        assertEquals("the sprite is done: the next turn", 1, d.phase);
    }

    @Test
    public void introShowChooseHitMissAndStarEndTheRound() throws Exception {
        GameCanvas canvas = TestHost.play(66);
        Dispenser d = (Dispenser) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, d.phase);
        assertEquals("capacity items of level kinds", 3, d.count);
        assertEquals(2, d.board.slots.length);
        assertEquals(d.frames[d.selected], d.targetValue);
        // 4800 ms is still inside the 5000 ms interval, so the items remain on show. Another 300
        // ms passes it and opens the board.
        TestHost.run(4800);
        assertEquals("the items show for interval", 1, d.phase);
        TestHost.run(300);
        assertEquals(2, d.phase);
        int s = d.board.selected;
        TestHost.press(TestHost.RIGHT);
        assertEquals("right moves on the board", (s + 1) % 2, d.board.selected);
        TestHost.press(TestHost.LEFT);
        assertEquals(s, d.board.selected);
        TestHost.press(TestHost.FIRE);
        TestHost.run(700);
        // Command 1 is sent through onKey here, and it ends the showing time early.
        canvas.onKey(1, 3);
        TestHost.run(20);
        assertEquals("command 1 skips the showing time", 2, d.phase);
        TestHost.press(TestHost.FIRE);
        TestHost.run(700);
        int score = d.score;
        answer(d, true);
        assertEquals(score + 5, d.score);
        answer(d, false);
        assertEquals(score + 5, d.score);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals(4, d.phase);
        assertEquals(200, d.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void hitsRaiseCapacityLevelAndShortenTheIntervalMissesCostTime() throws Exception {
        GameCanvas canvas = TestHost.play(66);
        Dispenser d = (Dispenser) TestHost.target(canvas);
        TestHost.startRound(canvas);
        int energy = TestHost.getInt(canvas, "energy");
        answer(d, false);
        assertTrue("a miss costs 5000 ms", TestHost.getInt(canvas, "energy") < energy - 5000);
        assertEquals(0, d.hitCount);
        // Over hits 1 to 5, capacity goes from 3 to 4 on the third hit and level from 2 to 3 on
        // the fifth. interval falls by 200 per hit, reaching 5000 - 200 * 5 = 4000. hitCount then
        // reads 2 (five counted in threes) and tier reads 0 (five counted in fives).
        for (int i = 1; i <= 5; i++) {
            answer(d, true);
            assertEquals("every third hit adds an item", i < 3 ? 3 : 4, d.capacity);
            assertEquals(i < 3 ? 3 : 4, d.count);
            assertEquals("every fifth a kind", i < 5 ? 2 : 3, d.level);
            assertEquals(5000 - 200 * i, d.interval);
        }
        assertEquals("the board gets the new kind", 3, d.board.slots.length);
        assertEquals(2, d.hitCount);
        assertEquals(0, d.tier);
        // Both counters are one hit away from their thresholds, with the values at their caps. The
        // next hit would otherwise give 17 items, 6 kinds and 2900 ms; instead they stay at 16, 5
        // and 3000, and both counters reset to 0.
        d.capacity = 16;
        d.level = 5;
        d.hitCount = 2;
        d.tier = 4;
        d.interval = 3100;
        answer(d, true);
        assertEquals("capped at 16 items", 16, d.capacity);
        assertEquals(16, d.count);
        assertEquals("capped at 5 kinds", 5, d.level);
        assertEquals(5, d.board.slots.length);
        assertEquals("not below 3000 ms", 3000, d.interval);
        assertEquals(0, d.hitCount);
        assertEquals(0, d.tier);
        TestHost.energyOut(canvas);
        assertEquals("energy out ends the round", 4, d.phase);
        assertEquals(0, TestHost.closeResult());
    }
}
