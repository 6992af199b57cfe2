import javax.microedition.lcdui.Graphics;

/**
 * 6x6 tile board: moving a tile to a reachable empty cell clears connected groups of three or more
 * of the same type, and new tiles spawn after each move that clears nothing.
 */
public final class GameBoard
{
	// main
	private GameCanvas canvas;
	private int state;
	public int moves;

	// board
	boolean dismissed;
	/**
	 * Row-major, index = col + row * 6; -1 marks an empty cell and 0..5 a tile type.
	 */
	int[] tileIds;
	boolean[] revealed;
	boolean[] tileFlipped;
	int cursorCol;
	int cursorRow;
	int selectedIndex;
	boolean hasSelection;
	
	// match
	private int matchCount;
	boolean[] visited;
	boolean resolving;
	private int timer;
	/**
	 * Snapshot of the last group of three or more, removed once the time bar runs out.
	 */
	boolean[] markedTiles;

	// sprites
	StateCache frameSprite;
	StateCache[] tileSprites;
	StateCache[] cardSprites;
	StateCache timeBar;
	StateCache[] tileIcons;

	
	public GameBoard( GameCanvas gameCanvas )
	{
		// set members
		tileIds = new int[36];
		revealed = new boolean[36];
		tileFlipped = new boolean[36];
		visited = new boolean[36];
		markedTiles = new boolean[36];
		canvas = gameCanvas;
	}
	
	/**
	 * State 0 is intro, 1 play, 3 restart into play, 4 game over.
	 */
	public final void setState( int newState )
	{
		// cache state
		state = newState;
		
		// check state
		switch (state)
		{
			case 0:
			{
				// clear tiles
				clearTiles();
				
				// show start message
				canvas.showMessage( 20, Texts.get( 0x10001 ),
						Texts.get( 0x10007 ));
	
				// Called before moves is reset to 0.
				canvas.initEnergy( 60000 );
				
				// reset moves
				moves = 0;
				break;
			}
			case 1:
			{
				// reset match count and cursor
				matchCount = 0;
				cursorRow = 0;
				cursorCol = 0;
				resolving = false;
				timer = 0;
				hasSelection = false;
				selectedIndex = 0;
				
				// clear tiles
				clearTiles();
				
				// assign tiles
				assignTiles();
				break;
			}
			// state : game over
			case 4:
			{
				// show score
			    canvas.showScore( moves );
			}
		}
		
		// clear key presses
		canvas.clearKeys();
		
		// update
		refresh();
	}

	private void clearTiles()
	{
		// clear tiles
		for (int i = 0; i < tileIds.length; i++)
		{
			tileIds[i] = -1;
		}
	}
	
	/**
	 * Spawns new tiles, with the spawn count taken from the last spawnTable row whose threshold
	 * matchCount meets. Returns true once this batch fills every remaining empty cell, which ends
	 * the game.
	 */
	private boolean assignTiles()
	{
		// count tiles
		int numTiles = 0;
		int i;
		for (i = 0; i < GameData.spawnTable.length; i++)
		{
			if (matchCount >= GameData.spawnTable[i][1])
			{
				numTiles = GameData.spawnTable[i][0];
			}
		}
		
		// count empty tiles
		int emptyTiles = 0;
		for (i = 0; i < tileIds.length; i++)
		{
			if (tileIds[i] == -1)
			{
				emptyTiles++;
			}
		}

		// determine max number tiles
		int maxTiles;
		boolean isFilled = false;
		// For example, 4 empty cells with 5 to spawn places only 4 and reports the board full.
		if (emptyTiles <= numTiles)
		{
			isFilled = true;
			maxTiles = emptyTiles;
		}
		else
		{
			maxTiles = numTiles;
		}

		// generate random tiles
		int[] randomTiles = new int[maxTiles];
		for (i = 0; i < maxTiles; i++)
		{
			randomTiles[i] = -1;
		}
		
		// iterate over array to generate random tiles
		int type = 0;
		for (i = 0; i < randomTiles.length; i++)
		{
			// generate predefined random number
			boolean accepted = false;
			// Draws distinct types while the batch holds at most 6; above 6 the break lets repeats
			// through.
			while (!accepted)
			{
				// set success
				accepted = true;

				// generate random tile
				type = GameCanvas.randomInt( 6 );

				// check if already exists in array
				for (int j = 0; j < randomTiles.length; j++)
				{
					// check if match
					if (randomTiles[j] == type)
					{
						// check if must repeat
						if (numTiles > 6)
						{
							break;
						}
						accepted = false;
		            }
		        }
		    }
			
			// find random vacant location
			int location = GameCanvas.randomInt( tileIds.length );
			// Linear probe from the random start with wraparound; emptyTiles is at least maxTiles,
			// so a free cell always exists.
			while (tileIds[location] != -1)
			{
				location++;
				if (location >= tileIds.length)
				{
					location = 0;
				}
			}

			// add tile
			tileIds[location] = type;
			// A spawn that would complete a group of three is removed, so a slot stays empty and
			// that cell is not refilled.
			if (countMatches( location, false ) < 3)
			{
				for (int j = 0; j < randomTiles.length; j++)
				{
					if (randomTiles[j] == -1)
					{
						randomTiles[j] = type;
						break;
					}
				}
			}
			else
			{
				tileIds[location] = -1;
				isFilled = false;
			}
		}
		return isFilled;
	}

	/**
	 * Flood-fills empty cells reachable from index, marking the cells a selected tile may move to.
	 */
	private void revealRegion( int index )
	{
		// offsets to the four neighbours
		int[] offsets = { 0, -1, 1, 0, 0, 1, -1, 0 };
		
		// reveal tile if empty
		if (index >= 0 && index < tileIds.length)
		{
			if (tileIds[index] == -1 && !revealed[index])
			{
				revealed[index] = true;
			}
		}

		int i, neighbour, row, col;
	    for (i = 0; i < offsets.length; i += 2)
	    {
	        // Offsets are (dx, dy) pairs: up, right, down, left.
	        neighbour = index + offsets[i] + offsets[i + 1] * 6;
	        if (neighbour >= 0 && neighbour < tileIds.length)
	        {
	            // check for empty neighbour
	            if (tileIds[neighbour] == -1 && !revealed[neighbour])
	            {
	                // only follow neighbours sharing a row or column
	                row = index / 6;
	                col = index - row * 6;
	                int neighbourRow = neighbour / 6;
	                // Rejects moves that wrap across the row edge, e.g. index 5 plus 1 gives 6,
	                // which is on the next row.
	                if (col == neighbour - neighbourRow * 6 || row == neighbourRow)
	                {
	                	revealRegion( neighbour );
	                }
	            }
	        }
	    }
	}

	/**
	 * Counts the 4-connected group of index's type, which includes index itself; with mark set, a
	 * group larger than 2 is also copied into markedTiles.
	 */
	final int countMatches( int index, boolean mark )
	{
		// clear region flags
		int i;
		for (i = 0; i < visited.length; i++)
		{
			visited[i] = false;
		}
		
		// match neighbours
		markConnected( index, tileIds[index] );
		
		// iterate over matched tiles
		int matchedTiles = 0;
	    for (i = 0; i < visited.length; i++)
	    {
	    	if (visited[i])
	    	{
	    		matchedTiles++;
	    	}
	    }

	    // remember the matched region
	    if (mark && matchedTiles > 2)
	    {
	    	// copy region
		    for (i = 0; i < visited.length; i++)
		    {
		    	markedTiles[i] = visited[i];
		    }
	    }

		// return matched tiles
		return matchedTiles;
	}
	
	/**
	 * Same traversal as revealRegion, matching the given type instead of emptiness.
	 */
	private void markConnected( int index, int type )
	{
		// offsets to the four neighbours
		int[] offsets = { 0, -1, 1, 0, 0, 1, -1, 0 };
		
		// count tile if same
		int i, neighbour, row, col;
		if (index >= 0 && index < tileIds.length)
		{
			if (tileIds[index] == type && !visited[index])
			{
				visited[index] = true;
			}
		}
		
	    for (i = 0; i < offsets.length; i += 2)
	    {
	        neighbour = index + offsets[i] + offsets[i + 1] * 6;
	        if (neighbour >= 0 && neighbour < tileIds.length)
	        {
	            // check for matching neighbour
	            if (tileIds[neighbour] == type && !visited[neighbour])
	            {
	                // only follow neighbours sharing a row or column
	                row = index / 6;
	                col = index - row * 6;
	                int neighbourRow = neighbour / 6;
	                if (col == neighbour - neighbourRow * 6 || row == neighbourRow)
	                {
	                    // match neighbour
	                	markConnected( neighbour, type );
	                }
	            }
	        }
	    }
	}
	
	public final int update( int elapsed )
	{
		// handle the closed message or score box
		if (dismissed)
		{
			// reset
			dismissed = false;
			
			// check current state
			if (state == 0)
			{
				// reset board
				setState(1);
			}
			else if (state == 4)
			{
				// game over, show score screen
				return 2;
			}
		}
		
		// check current state
		if (state == 1)
		{
			// animate tile under cursor or selected tile
			if (tileIds[cursorCol + (cursorRow * 6)] != -1 && !hasSelection)
			{
				if (tileFlipped[cursorCol + (cursorRow * 6)])
				{
					tileSprites[tileIds[cursorCol + (cursorRow * 6)]].tick( elapsed );
				}
				else
				{
					cardSprites[tileIds[cursorCol + (cursorRow * 6)]].tick( elapsed );
				}
			}
			else if (hasSelection)
			{
				// check if tile is flipped
				if (tileFlipped[selectedIndex])
				{
					tileSprites[tileIds[selectedIndex]].tick( elapsed );
				}
				else
				{
					cardSprites[tileIds[selectedIndex]].tick( elapsed );
				}
			}
			
			// check if resolving
			if (resolving)
			{
				// advance time bar
				timeBar.tick( elapsed );

				// advance time
				timer += elapsed;
				// Tiles are removed only after the bar has played its full duration, and cursor
				// moves stay allowed while that runs.
				if (timer > timeBar.getDuration())
				{
					// remove matched tiles
					for (int i = 0; i < tileIds.length; i++)
					{
						if (markedTiles[i])
						{
							tileIds[i] = -1;
						}
					}
					
					// resume play
					resolving = false;
					timer = 0;
					
					// reset time bar
					timeBar.setFrame( 0 );

					// update game state
					moves++;
					
					canvas.restoreEnergy( 5000 );
				}
			}

			// poll input
			int action = canvas.consumeEnergy( elapsed );
			if (action == 3)
			{
				setState(4);
			}
			// check if key press
			else if (action == 0 || action == 1)
			{
				// move cursor unless a tile is chosen
				if (((canvas.inputFlags & 0x10) == 0 && canvas.lastKey != 0) || resolving)
				{
					// up
					if ((canvas.inputFlags & 4) != 0)
					{
						// decrement row
						cursorRow--;
						if (cursorRow < 0)
						{
							// Cursor wraps across the edges in both axes.
							cursorRow = 5;
						}

						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
					// down
					else if ((canvas.inputFlags & 8) != 0)
					{
						// increment row
						cursorRow++;
						if (cursorRow >= 6)
						{
							cursorRow = 0;
						}
						
						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
					// left
					else if ((canvas.inputFlags & 1) != 0)
					{
						// decrement column
						cursorCol--;
						if (cursorCol < 0)
						{
							cursorCol = 5;
						}

						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
					// right
					else if ((canvas.inputFlags & 2) != 0)
					{
						// increment column
						cursorCol++;
						if (cursorCol >= 6)
						{
							cursorCol = 0;
						}
						
						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
				}
				else
				{
					// select tile under cursor
					if (tileIds[cursorCol + (cursorRow * 6)] != -1 && !hasSelection)
					{
						// setup region matching
						selectedIndex = cursorCol + (cursorRow * 6);
						hasSelection = true;
						
						int i;
						for (i = 0; i < tileIds.length; i++)
						{
							revealed[i] = false;
						}
						
						// reveal reachable empty tiles
						revealRegion( selectedIndex );
					}
					else if (revealed[cursorCol + (cursorRow * 6)] && hasSelection)
					{
						// move tile
						tileIds[cursorCol + (cursorRow * 6)] = tileIds[selectedIndex];
						tileIds[selectedIndex] = -1;
						
						// remove last selection
						hasSelection = false;

						// count tiles
						int tiles = countMatches( cursorCol + (cursorRow * 6), true );
						if (tiles > 2)
						{
							// start clearing matched tiles
							resolving = true;
							matchCount++;
						}
						else if (assignTiles())
						{
							canvas.reduceEnergy( 60000 );
							
							// game over
							setState(4);
						}
						
						
						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
					else if (cursorCol + (cursorRow * 6) == selectedIndex)
					{
						// remove last selection
						hasSelection = false;
						
						// highlight tile if not empty
						if (tileIds[cursorCol + (cursorRow * 6)] != -1)
						{
							if (tileFlipped[cursorCol + (cursorRow * 6)])
							{
								tileSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
							else
							{
								cardSprites[tileIds[cursorCol + (cursorRow * 6)]].setFrame(0);
							}
						}
					}
				}
					
				// clear key presses
				canvas.clearKeys();
			}
		}
		else if (state == 3)
		{
			setState(1);
		}
		return 0;
	}

	
	final int getIconSize( int axis )
	{
		// reset hud sprite
		frameSprite.setFrame( 0 );
		// Axis 0 asks for the width; any other value asks for the height.
		if (axis == 0)
		{
			// return icon width
			return frameSprite.get( 0 ).width;
		}
		else
		{
			// return icon height
			return frameSprite.get( 0 ).height;
		}
	}

	final void drawOutline( Graphics g, int index, int type, int pose )
	{
		// tile position in grid
		int x = index % 6;
		int y = index / 6;
    		
		// map to center of board
		int screenWidth = Screen.width();
		int screenHeight = Screen.height();
		int iconWidth = getIconSize(0);
		int iconHeight = getIconSize(1);
		
		// draw tile icon
		tileIcons[type].setFrame(pose);
		// Left edge sits at half the screen minus 3 icons, which centres the 6 columns; the top is
		// 4 icons above centre.
		tileIcons[type].draw( g, (screenWidth >> 1) - (iconWidth * 3) + 
    			(x * iconWidth), (screenHeight >> 1) - 
    			(iconHeight << 2) + (y * iconHeight) );
	}
	

	public final void refresh()
	{
		// clear layers
		Screen.clearCommands();

		// check state
		switch (state)
		{
			// state : gameplay
			case 1:
			{
				// Falls through so play also gets the background layer 9.
				Screen.addCommand( 0, 0 );
			}
			case 3:
			{
				// add background layer
				Screen.addCommand( 9, 0 );
				break;
			}
		}
	}
}
