/**
 * The mazes of the mode-59 minigame (ResultState), one per level, played in turn. sizes holds
 * {columns, rows} of each; cells holds its rows: '#' a wall (code 0, not drawn), '.' a path (1),
 * '*' the bonus cell (2), 'S' the start (3). The maze keeps a border of wall cells all round, so
 * that a cell next to its path can always be looked at in all four directions. The view follows
 * the player, so a maze may be larger than the screen.
 */
public final class Levels {
    /**
     * Each entry must agree with cells: columns is the length of every string, rows is the number
     * of strings.
     */
    public static int[][] sizes = {
            {7, 7},
            {9, 9},
            {11, 11}};

    /**
     * Each maze's first and last rows, and each row's first and last characters, must be '#' to
     * keep the border all round.
     */
    public static String[][] cells = {
            {
                    "#######",
                    "#S....#",
                    "#.###.#",
                    "#.#*..#",
                    "#.#####",
                    "#.....#",
                    "#######"},
            {
                    "#########",
                    "#S....#.#",
                    "#####.#.#",
                    "#...#...#",
                    "#.#.###.#",
                    "#.#.....#",
                    "#.#####.#",
                    "#...*...#",
                    "#########"},
            {
                    "###########",
                    "#S........#",
                    "#.###.#.#.#",
                    "#.#...#.#.#",
                    "#.#.###.#.#",
                    "#.#.#...#.#",
                    "#.#.#.#####",
                    "#...#.....#",
                    "###.#####.#",
                    "#*..#.....#",
                    "###########"}};

    /**
     * Holds data only and is never instantiated.
     */
    private Levels() {
    }
}
