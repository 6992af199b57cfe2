/**
 * Data tables of the minigames.
 */
final class GameData
{
	/**
	 * Tile spawning of the mode-52 board: rows of {spawnCount, matchThreshold}, ascending by
	 * threshold. GameBoard.assignTiles spawns the count of the last row whose threshold the
	 * number of cleared groups has reached; the first row has threshold 0, so a count is always found.
	 */
	static final int[][] spawnTable =
	{
		{ 3, 0 },
		{ 4, 10 },
		{ 5, 20 },
	};
}
