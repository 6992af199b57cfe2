/**
 * The maze sizes of the mode-59 minigame (ResultState), one row per level: {columns, rows}. The
 * maze keeps a border of wall cells (code 0) all round, so that a cell next to its path can always
 * be looked at in all four directions; paths run on the odd columns and rows, which is why the
 * sizes are odd. The view follows the player, so a maze may be larger than the screen.
 */
public final class Levels {
    public static int[][] sizes = {
            {7, 7},
            {9, 9},
            {11, 11},
            {13, 13},
            {15, 15}};

    private Levels() {
    }
}
