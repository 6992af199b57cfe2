/*
 * Drives the mode 52 minigame round through TestHost, which runs the program in 20 ms frames and
 * reads or sets the canvas's private fields by reflection. The first test follows a whole round:
 * the intro message grows, a soft key starts play, energy drains, and the result box leads back to
 * menu screen 0. The second leaves through soft key 9 and replays without a fresh reset. The third
 * checks the '*' and '#' debug keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The minigame round on the canvas, played in mode 52 from the menu. */
public class RoundTest {
    @Test
    public void introBoxEnergyResultBoxAndBackToTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        GameBoard game = (GameBoard) TestHost.target(canvas);
        assertTrue("the intro message is up", canvas.isActive());
        TestHost.run(100);
        // 100 ms is five frames, so the box's progress has not yet reached its full 400.
        assertTrue("it is still growing", TestHost.getInt(canvas, "progress") < 400);
        TestHost.press(TestHost.FIRE);
        assertFalse("keys do not close it before it is grown", game.dismissed);
        TestHost.run(400);
        assertEquals(400, TestHost.getInt(canvas, "progress"));
        // Command 1 is the box's soft key; fire did nothing earlier only because progress was
        // below 400.
        TestHost.command(1);
        TestHost.run(40);
        assertFalse("its soft key closes it and starts play", canvas.isActive());
        assertNotEquals(0, TestHost.menuScreen());
        int energy = TestHost.getInt(canvas, "energy");
        TestHost.run(1000);
        // 1000 ms is 50 frames, and the energy must fall by more than 900 over them.
        assertTrue("the energy drains with play time", TestHost.getInt(canvas, "energy") < energy - 900);
        // Setting the energy to 10000 is expected to give state 1, the low state.
        TestHost.set(canvas, "energy", new Integer(10000));
        TestHost.run(40);
        assertEquals("under a quarter it is low", 1, canvas.getState());
        canvas.reduceEnergy(100);
        assertFalse("a penalty flashes the bar", ((StateCache) TestHost.get(canvas, "lossBar")).isDone());
        canvas.restoreEnergy(100);
        assertFalse("a reward flashes the bar", ((StateCache) TestHost.get(canvas, "gainBar")).isDone());
        // With 30 left, one 40 ms run empties it, giving state 2 and offering soft key 9.
        TestHost.set(canvas, "energy", new Integer(30));
        TestHost.run(40);
        assertEquals("empty: the label slides in", 2, canvas.getState());
        assertTrue("the time-up soft key", Screen.codes.contains(new Integer(9)));
        // The label and countdown run for about 2300 ms before the result box appears, as in
        // energyOut.
        TestHost.run(2300);
        assertTrue("the result box", canvas.isActive());
        // LEFT is pressed (type 0) and stays held while the box grows over 500 ms.
        TestHost.key(TestHost.LEFT, 0);
        TestHost.run(500);
        assertEquals(400, TestHost.getInt(canvas, "progress"));
        Input input = (Input) TestHost.get(canvas, "input");
        assertFalse("a key held as the box grows hides its prompt", input.isReady());
        TestHost.key(TestHost.LEFT, 1);
        assertTrue("until it is let go", input.isReady());
        TestHost.command(1);
        assertEquals("continue goes back to the menu", 0, TestHost.menuScreen());
    }

    @Test
    public void softKey9LeavesAndRetryStartsAgain() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        TestHost.startRound(canvas);
        TestHost.command(9);
        assertEquals(0, TestHost.menuScreen());
        // With fresh false, the messageShown flags are kept, so the intro message is skipped.
        canvas = TestHost.play(52, false);
        assertFalse("the intro message shows once; retry goes straight to play", canvas.isActive());
        TestHost.run(40);
        GameBoard game = (GameBoard) TestHost.target(canvas);
        int tiles = 0;
        // The board has 36 cells, and -1 marks an empty one.
        for (int i = 0; i < 36; i++) {
            tiles += game.tileIds[i] != -1 ? 1 : 0;
        }
        assertTrue("a new board", tiles > 0);
    }

    @Test
    public void debugKeysEndTheRoundWithTheFullScoreOrRequestExit() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        TestHost.startRound(canvas);
        // Key codes 42 and 35 are the MIDP '*' and '#' keys.
        TestHost.press(42);
        assertTrue("without debug keys '*' does nothing", !canvas.isActive());
        canvas.enableDebugKeys();
        TestHost.press(35);
        assertTrue(canvas.exitRequested);
        TestHost.press(42);
        // '*' ends the round with 200 moves and opens the result box.
        assertEquals(200, ((GameBoard) TestHost.target(canvas)).moves);
        assertTrue("the result box", canvas.isActive());
        assertEquals(0, TestHost.closeResult());
    }
}
