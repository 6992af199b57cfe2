/*
 * Tests mode 64. A left press is judged against the two values in pair: a right answer raises the
 * multiplier and a wrong one costs energy. Fire releases the charge, and 500 ms later a gain based
 * on the distance between charge and target is added to the score. start opens the round from the
 * menu and checks phase 1; the tests then set public fields directly to force each case.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 64, the chaser: answer pairs to raise the multiplier, release the charge at the target. */
public class ChaserTest {
    private static Chaser start() throws Exception {
        GameCanvas canvas = TestHost.play(64);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        Chaser chaser = (Chaser) TestHost.target(canvas);
        assertEquals("play", 1, chaser.phase);
        return chaser;
    }

    @Test
    public void answerReleaseScoreAndEndWithStar() throws Exception {
        Chaser chaser = start();
        GameCanvas canvas = chaser.canvas;
        // When the two pair values differ, left is the right answer and the multiplier goes to 2.
        chaser.pair[0] = 0;
        chaser.pair[1] = 1;
        TestHost.press(TestHost.LEFT);
        assertEquals("left on a different pair is right", 0, chaser.facing);
        assertTrue("its feedback plays", chaser.flashTime > 0);
        assertEquals(2, chaser.multiplier);
        // When the two pair values are equal, left is wrong: facing becomes 1, at least 5000
        // energy is lost and the multiplier stays at 2.
        chaser.pair[1] = chaser.pair[0];
        int energy = TestHost.getInt(canvas, "energy");
        TestHost.press(TestHost.LEFT);
        assertEquals("left on the same pair is wrong", 1, chaser.facing);
        assertTrue("it costs energy", TestHost.getInt(canvas, "energy") <= energy - 5000);
        assertEquals(2, chaser.multiplier);
        chaser.target = 1000;
        chaser.charge = 1000;
        TestHost.press(TestHost.FIRE);
        assertTrue("fire releases", chaser.released);
        // 400 ms after the release nothing is scored yet. The next 200 ms passes the 500 ms point
        // and adds the gain.
        TestHost.run(400);
        assertEquals("no gain before half a second", 0, chaser.score);
        TestHost.run(200);
        assertTrue("then the gain", chaser.gain > 0);
        assertEquals(chaser.gain, chaser.score);
        assertFalse("and a new charge", chaser.released);
        int bonus = chaser.bonusTime;
        TestHost.run(200);
        assertTrue("its digits fall away", chaser.bonusTime < bonus && chaser.bonusTime > 0);
        canvas.enableDebugKeys();
        TestHost.press(42);
        assertEquals("'*' ends with the full score", 200, chaser.score);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void energyOutEndsTheRound() throws Exception {
        Chaser chaser = start();
        TestHost.energyOut(chaser.canvas);
        assertEquals(4, chaser.phase);
        assertTrue("the result box", chaser.canvas.isActive());
    }

    /** gain = max(0, 1000 - |target - charge|) * multiplier * 15 / 1000 / 10, scored 500 ms after release. */
    @Test
    public void closerToTheTargetScoresMore() throws Exception {
        Chaser chaser = start();
        // Each row holds target, charge, multiplier and expected gain. For example, 800 and 900
        // with multiplier 2 give 900 * 2 * 15 / 1000 / 10 = 2 after integer division. 800 and 1900
        // are 1100 apart, so the distance term is clamped to 0.
        int[][] cases = {{800, 900, 2, 2}, {800, 800, 10, 15}, {800, 1100, 10, 10}, {800, 1900, 10, 0}};
        int score = 0;
        for (int i = 0; i < cases.length; i++) {
            chaser.target = cases[i][0];
            chaser.charge = cases[i][1];
            chaser.multiplier = cases[i][2];
            chaser.released = true;
            // Starting releaseTime at 490 leaves a single 20 ms run to pass the 500 ms mark, so
            // each case scores straight away.
            chaser.releaseTime = 490;
            TestHost.run(20);
            assertEquals(cases[i][3], chaser.gain);
            assertEquals(score += cases[i][3], chaser.score);
        }
    }

    @Test
    public void chargeStopsAtOneAndAHalfTimesTheTarget() throws Exception {
        Chaser chaser = start();
        chaser.target = 800;
        chaser.charge = 1000;
        TestHost.run(400);
        // One and a half times the target of 800 is 1200. The charge stops within one step above
        // that, below 1220, and then does not change.
        assertTrue(chaser.charge >= 1200 && chaser.charge < 1220);
        int charge = chaser.charge;
        TestHost.run(200);
        assertEquals(charge, chaser.charge);
    }
}
