/*
 * Tests mode 52 on a 6x6 board stored row by row in tileIds, where -1 is an empty cell and cell i
 * is column i % 6 of row i / 6. layout fills the board, with null meaning all empty. select puts
 * the cursor on a cell and presses fire; the first call picks a tile and the second picks its
 * destination. The first test plays moves that clear, spawn, reject a spawn and fill the board.
 * The second checks countMatches and which empty cells a selection reveals.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 52, the 6x6 tile board, from the menu; then its reachability and group rules. */
public class GameBoardTest {
    private static void layout(GameBoard game, int[] cells) {
        for (int i = 0; i < 36; i++) {
            game.tileIds[i] = cells == null ? -1 : cells[i];
        }
    }

    private static void select(GameBoard game, int col, int row) throws Exception {
        game.cursorCol = col;
        game.cursorRow = row;
        TestHost.press(TestHost.FIRE);
    }

    @Test
    public void aWholeRound() throws Exception {
        GameCanvas canvas = TestHost.play(52);
        GameBoard game = (GameBoard) TestHost.target(canvas);
        assertTrue("intro message", canvas.isActive());
        TestHost.startRound(canvas);
        game.cursorCol = 0;
        TestHost.press(TestHost.LEFT);
        assertEquals("the cursor wraps", 5, game.cursorCol);

        layout(game, null);
        // Tiles of kind 1 sit at cells 0, 1 and 8. Moving the tile at cell 8 (column 2, row 1) to
        // cell 2 makes three in a row with cells 0 and 1.
        game.tileIds[0] = game.tileIds[1] = game.tileIds[8] = 1;
        select(game, 2, 1);
        assertTrue(game.hasSelection);
        // The empty cells reachable from the selected tile are revealed. Cell 0 holds a tile, so
        // it stays hidden.
        assertTrue("reachable empty cells show", game.revealed[2] && game.revealed[35]);
        assertFalse(game.revealed[0]);
        select(game, 2, 0);
        assertTrue("three in a row clear after the time bar", game.resolving);
        assertEquals(1, game.tileIds[2]);
        TestHost.set(canvas, "energy", new Integer(10000));
        // Waiting 1100 ms lets the time bar finish, so the clear, the move count and the energy
        // reward can all be checked.
        TestHost.run(1100);
        assertEquals(-1, game.tileIds[0]);
        assertEquals(1, game.moves);
        assertTrue("and reward", TestHost.getInt(canvas, "energy") > 13000);

        layout(game, null);
        game.tileIds[20] = 3;
        select(game, 2, 3);
        select(game, 3, 3);
        int tiles = 0;
        for (int i = 0; i < 36; i++) {
            tiles += game.tileIds[i] != -1 ? 1 : 0;
        }
        assertTrue("a move that clears nothing spawns tiles", tiles > 1);

        int[] full = new int[36];
        for (int i = 0; i < 36; i++) {
            // (col + 3 * row) % 6 makes each row the row above shifted by three. Neighbours across
            // differ by 1 and neighbours down by 3, so no two adjacent tiles are equal.
            full[i] = (i % 6 + 3 * (i / 6)) % 6;
        }
        java.util.Random random = (java.util.Random) TestHost.get(canvas, "random");
        // Seeding with 52 twice reads the first spawn kind in advance, then resets the generator
        // so the game draws that same value.
        random.setSeed(52);
        int spawn = GameCanvas.randomInt(6);
        random.setSeed(52);
        int[] nearlyFull = full.clone();
        nearlyFull[34] = -1;
        // Moving the tile at 35 to 34 leaves 35 empty between cells 29 and 34, which both hold the
        // spawn kind, so a spawn at 35 would make three. The kind after it, at 28 and 33, keeps
        // the moved tile from matching.
        nearlyFull[29] = nearlyFull[35] = spawn;
        nearlyFull[28] = nearlyFull[33] = (spawn + 1) % 6;
        layout(game, nearlyFull);
        select(game, 5, 5);
        select(game, 4, 5);
        assertEquals("a spawn that would make three is taken back", -1, game.tileIds[35]);
        assertFalse("so the board is not full", canvas.isActive());

        full[34] = full[35] = -1;
        layout(game, full);
        // Moving cell 33 into the empty cell 34 clears nothing, so the tiles spawned afterwards
        // fill the last empty cells.
        select(game, 3, 5);
        select(game, 4, 5);
        assertTrue("the board is full: the result box", canvas.isActive());
        assertEquals("it shows the moves", 1, TestHost.getInt(canvas, "score"));
        assertEquals(0, TestHost.closeResult());
    }

    @Test
    public void reachabilityStopsAtTilesAndRowEndsAndGroupsCountFourWays() throws Exception {
        GameBoard game = (GameBoard) TestHost.target(TestHost.play(52));
        layout(game, null);
        for (int row = 0; row < 6; row++) {
            game.tileIds[2 + row * 6] = 4;
        }
        game.tileIds[0] = 5;
        game.tileIds[1] = 4;
        game.tileIds[7] = 4;
        // Column 2 holds six tiles of kind 4. Cell 1 joins them by touching cell 2, and cell 7
        // joins by touching cells 1 and 8, which makes 8. Cell 0 holds kind 5.
        assertEquals("a column and its branch", 8, game.countMatches(2, true));
        assertTrue(game.markedTiles[7]);
        assertFalse("diagonals do not join", game.markedTiles[0]);
        game.tileIds[5] = game.tileIds[6] = 0;
        // Cells 5 and 6 both hold 0 and are next to each other in the array. They sit at the end
        // of row 0 and the start of row 1, so the group at cell 5 counts only 1.
        assertEquals("the row's end does not join the next row", 1, game.countMatches(5, true));
        TestHost.startRound(TestHost.play(52, false));
        layout(game, null);
        for (int row = 0; row < 6; row++) {
            game.tileIds[2 + row * 6] = 4;
        }
        game.tileIds[0] = 5;
        select(game, 0, 0);
        // From cell 0, the reachable empty cells lie left of the wall of tiles in column 2, such
        // as 1, 6 and 31. The column blocks cells 3 and 35.
        assertTrue(game.revealed[1] && game.revealed[6] && game.revealed[31]);
        assertFalse("the wall of tiles stops it", game.revealed[3] || game.revealed[35]);
    }
}
