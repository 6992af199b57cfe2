/*
 * Plays mode 59 (ResultState), the maze. Each move takes 300 ms, and keys pressed during a move
 * wait in a ring of six slots between queueHead and queueTail. probe reports a cell's kind: 0 a
 * wall, 1 a path, 2 the bonus cell, 3 the start, and 4 a walked cell. Reaching a dead end scores
 * one point per cell walked, the bonus cell adds 5, and the next maze raises level. The last test
 * paints a frame to find how far the view has slid.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The maze (mode 59, ResultState), played from the menu. */
public class ResultStateTest {
    static final int U = TestHost.UP, D = TestHost.DOWN, L = TestHost.LEFT, R = TestHost.RIGHT;

    /** Presses each key and lets its move (300 ms) play out. */
    static void walk(int... keys) throws Exception {
        for (int key : keys) {
            TestHost.press(key);
            TestHost.run(300);
        }
    }

    /**
     * Set by start for the last test's paint; the first test keeps its own local canvas.
     */
    static GameCanvas canvas;

    static ResultState start() throws Exception {
        canvas = TestHost.play(59);
        TestHost.startRound(canvas);
        return (ResultState) TestHost.target(canvas);
    }

    @Test
    public void mazesFromTheIntroToTheScoreAndBackToTheMenu() throws Exception {
        GameCanvas canvas = TestHost.play(59);
        ResultState maze = (ResultState) TestHost.target(canvas);
        assertTrue("the intro message", canvas.isActive());
        TestHost.startRound(canvas);
        assertEquals(1, maze.phase);
        walk(L);
        // The walk starts at column 1, row 1, and the wall to the left keeps the cursor there.
        assertEquals("a move into a wall is dropped", 1, maze.col);
        walk(R, R, R, R, D, D, L);
        assertEquals("7 cells walked", 4, maze.col);
        walk(L);
        // Seven cells walked plus the bonus 5 gives 12.
        assertEquals("the bonus cell (also a dead end) scores once: 7 cells and 5", 12, maze.score);
        // Both flags must be true: the next maze waits for the bonus sprite, and 400 ms later
        // level 1 starts back at (1, 1).
        assertTrue("its sprite plays out first", maze.animating && maze.pendingTime);
        TestHost.run(400);
        assertEquals("then the next maze", 1, maze.level);
        assertTrue(maze.phase == 1 && maze.col == 1 && maze.row == 1 && !maze.showingTitle);
        walk(R, R, R, R, D, D, R, R, U, U);
        // 12 + 10 = 22.
        assertEquals("a dead end scores the 10 cells walked", 22, maze.score);
        TestHost.run(40);
        assertEquals("and starts the next maze", 2, maze.level);
        TestHost.energyOut(canvas);
        assertEquals("energy out: the result box with the score", 4, maze.phase);
        assertEquals(22, TestHost.getInt(canvas, "score"));
        TestHost.run(500);
        TestHost.command(1);
        assertEquals(0, TestHost.menuScreen());
    }

    @Test
    public void selectDuringTheLastMoveEndsTheMazeOnce() throws Exception {
        ResultState maze = start();
        walk(D, D, D, D, R, R, R);
        TestHost.press(R);
        // Waits until 40 ms before the move's sprite ends, so command 0 (Select) arrives during
        // the last move; the 8 cells must still be scored once.
        while (maze.moveTime < maze.sprites[2].getDuration() - 40) {
            TestHost.run(20);
        }
        TestHost.command(0);
        TestHost.run(60);
        assertEquals("the dead end's 8 cells, scored once", 8, maze.score);
        assertEquals("the next maze is the next level", 1, maze.level);
    }

    @Test
    public void probeAndTheSixSlotMoveRing() throws Exception {
        ResultState maze = start();
        assertEquals("a path", 1, maze.probe(1, 1, 1));
        assertEquals("a wall", 0, maze.probe(3, 1, 1));
        assertEquals("the bonus cell", 2, maze.probe(3, 4, 3));
        walk(R);
        assertEquals("the start", 3, maze.probe(3, 2, 1));
        walk(R);
        assertEquals("a walked cell", 4, maze.probe(3, 3, 1));
        maze.setState(1);
        for (int i = 0; i < 6; i++) {
            TestHost.press(R);
        }
        // (tail - head + 6) % 6 counts the queued moves in the six-slot ring, here 5.
        assertEquals("one move under way, five queued", 5, (maze.queueTail - maze.queueHead + 6) % 6);
        TestHost.run(1800);
        assertEquals("three of them play, the blocked ones are dropped", 5, maze.col);
        maze.setState(1);
        for (int i = 0; i < 7; i++) {
            TestHost.press(R);
        }
        // After seven presses, one move is under way and six writes bring tail back to head. The
        // ring then reads empty, so only the move under way plays, from column 1 to 2.
        assertEquals("a sixth queued move leaves the ring reading empty", maze.queueHead, maze.queueTail);
        TestHost.run(600);
        assertEquals(2, maze.col);
    }

    @Test
    public void theViewSlidesByTheMoveTime() throws Exception {
        ResultState maze = start();
        TestHost.press(R);
        TestHost.run(120);
        Image image = Image.createImage(Screen.width(), Screen.height());
        canvas.paint(image.getGraphics());
        // The view slides 16 px per 300 ms move; for example, 120 ms gives a shift of 6. x starts
        // 40 px left of the centre and scans right to the first grey pixel.
        int w = Screen.width() / 2, shift = maze.moveTime * 16 / 300, x = w - 40;
        assertTrue(maze.animating && shift > 0 && shift < 16);
        while (TestHost.pixel(image, x, Screen.height() / 2 + 32) != 0xA0A0A0) {
            x++;
        }
        // The grey edge must sit 8 px left of the centre, less the shift.
        assertEquals("cell (1, 3): one column left of the view, less the shift", w - 8 - shift, x);
    }
}
