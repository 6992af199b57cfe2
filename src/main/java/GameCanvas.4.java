import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the screen for currentMode, then the shared top bar, then either the zooming board or the
 * result box on top. Each mode expects target to hold its own state object.
 */
public final class GameCanvas {
    private int[]          values        = new int[20];
    private int            count;
    public  int            inputFlags;
    private int            currentMode;
    private int            flags;
    private static final Random random   = new Random();
    private Board          board;
    private int            progress;
    private boolean        needsRedraw;
    private boolean        paused;
    private boolean        dirty;
    private Renderer       controller;
    private Input          input;
    private ImageSet       holder;
    private ImageSet       hintSprite;
    private ImageSet       layerBottom;
    private int            delay;
    private boolean        finished;
    private boolean        active;
    private Object         target;
    private StateCache     descriptors;
    private int            accumulated;
    private String         subtitle;
    private String         messageText;
    private String         labelText;
    private boolean        loaded;
    private boolean        completed;
    private int            state;
    private int            counterJ;
    private int            counterK;
    private StateCache     backdrop;
    private StateCache     fadeOut;
    private StateCache     accessDescriptor;
    private int            counterL;
    private StateCache     buttonA;
    private StateCache     buttonB;
    private StateCache     buttonC;
    private StateCache     buttonD;
    private StateCache     buttonE;

    /**
     * The completed flag skips exactly one paint. It is cleared so the next paint draws.
     */
    public final void paint( final Graphics graphics )
    {
        if ( completed )
        {
            completed = false;
            return;
        }
        // This reads as needsRedraw, or neither active nor finished.
        if ( needsRedraw || !active && !finished )
        {
            // target must be of the type each case casts it to, otherwise the cast throws
            // ClassCastException.
            switch ( currentMode )
            {
                case 51:
                case 67:
                    ( (PanelMotion)target ).paint( graphics );
                    break;
                case 52:
                {
                    final TileBoard tileBoard = (TileBoard)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    final int width = Screen.width();
                    final int height = Screen.height();
                    final int cellWidth = tileBoard.cellSize( 0 );
                    final int cellHeight = tileBoard.cellSize( 1 );
                    // frame around the 6x6 grid
                    for ( int row = -1; row < 7; row++ )
                    {
                        // The grid is centred: cells start three cell widths left of centre. The
                        // frame row above sits four cell heights up, the one below three down, and
                        // the left column four widths left. Example: width 240, cellWidth 30:
                        // cells start at x 30 and the left frame is at 0.
                        if ( row < 0 )
                        {
                            for ( int col = 0; col < 6; col++ )
                            {
                                tileBoard.frameSprite.setFrame( 2 );
                                tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - ( cellHeight << 2 ) );
                            }
                        }
                        else if ( row == 6 )
                        {
                            for ( int col = 0; col < 6; col++ )
                            {
                                tileBoard.frameSprite.setFrame( 1 );
                                tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) + cellHeight * 3 );
                            }
                        }
                        else
                        {
                            for ( int col = -1; col < 6; col++ )
                            {
                                if ( col < 0 )
                                {
                                    tileBoard.frameSprite.setFrame( 4 );
                                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - ( cellWidth << 2 ), ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                }
                                else
                                {
                                    // The drag highlight goes under the cell frame. The last
                                    // column uses frame 3.
                                    if ( tileBoard.dragging && tileBoard.highlighted[col + row * 6] )
                                    {
                                        tileBoard.frameSprite.setFrame( 8 );
                                        tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                    }
                                    tileBoard.frameSprite.setFrame( col < 5 ? 0 : 3 );
                                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                }
                            }
                        }
                    }
                    // The cursor frame is drawn before the tiles, so a tile covers it.
                    tileBoard.frameSprite.setFrame( 7 );
                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + tileBoard.cursorX * cellWidth, ( height >> 1 ) - cellHeight * 3 + tileBoard.cursorY * cellHeight );
                    for ( int row = 0; row < 6; row++ )
                    {
                        for ( int col = 0; col < 6; col++ )
                        {
                            final int x = ( width >> 1 ) - cellWidth * 3 + col * cellWidth;
                            final int y = ( height >> 1 ) - cellHeight * 3 + row * cellHeight;
                            if ( tileBoard.tiles[col + row * 6] != -1 )
                            {
                                // The cell under the cursor when not dragging, and the dragged
                                // cell, use the loose or group sprite. Other tiles use tileSprites
                                // frame 0, and -1 marks an empty cell.
                                if ( tileBoard.cursorX == col && tileBoard.cursorY == row && !tileBoard.dragging )
                                {
                                    // single[] is read here but rebuilt further down in this same
                                    // paint. The choice between looseSprites and groupSprites
                                    // therefore follows the grouping found by the previous paint.
                                    if ( tileBoard.single[col + row * 6] )
                                    {
                                        tileBoard.looseSprites[tileBoard.tiles[col + row * 6]].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        tileBoard.groupSprites[tileBoard.tiles[col + row * 6]].draw( graphics, x, y );
                                    }
                                }
                                else if ( col + row * 6 == tileBoard.dragIndex && tileBoard.dragging )
                                {
                                    if ( tileBoard.single[col + row * 6] )
                                    {
                                        tileBoard.looseSprites[tileBoard.tiles[col + row * 6]].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        tileBoard.groupSprites[tileBoard.tiles[col + row * 6]].draw( graphics, x, y );
                                    }
                                }
                                else
                                {
                                    tileBoard.tileSprites[tileBoard.tiles[col + row * 6]].setFrame( 0 );
                                    tileBoard.tileSprites[tileBoard.tiles[col + row * 6]].draw( graphics, x, y );
                                }
                            }
                            // Marks are drawn over the tile, and only while showMarks is set.
                            if ( tileBoard.marked[col + row * 6] && tileBoard.showMarks )
                            {
                                tileBoard.markSprite.draw( graphics, x, y );
                            }
                        }
                    }
                    // outline every group of more than one linked tile
                    final boolean[] visited = new boolean[tileBoard.tiles.length];
                    for ( int i = 0; i < tileBoard.tiles.length; i++ )
                    {
                        visited[i] = false;
                        // Every cell starts as single. Only members of a group of two or more are
                        // cleared below, and the next paint reads the result.
                        tileBoard.single[i] = true;
                    }
                    for ( int i = 0; i < tileBoard.tiles.length; i++ )
                    {
                        if ( !visited[i] )
                        {
                            visited[i] = true;
                            // Once countGroup has run for cell i, the loop below treats groupMask
                            // as that group's cells. Only groups of two or more get an outline,
                            // and empty cells (-1) never start one.
                            if ( tileBoard.tiles[i] != -1 && tileBoard.countGroup( i, false ) > 1 )
                            {
                                final int tile = tileBoard.tiles[i];
                                final int minCol0 = 6;
                                int minCol = minCol0;
                                int maxCol = -1;
                                int minRow = 6;
                                int maxRow = -1;
                                int memberCount = 0;
                                // Sized to groupMask.length, so a group that covers every cell
                                // still fits.
                                final int[] memberCols = new int[tileBoard.groupMask.length];
                                final int[] memberRows = new int[tileBoard.groupMask.length];
                                for ( int cell = 0; cell < tileBoard.groupMask.length; cell++ )
                                {
                                    if ( tileBoard.groupMask[cell] )
                                    {
                                        if ( minCol > cell % 6 )
                                        {
                                            minCol = cell % 6;
                                        }
                                        if ( maxCol < cell % 6 )
                                        {
                                            maxCol = cell % 6;
                                        }
                                        if ( minRow > cell / 6 )
                                        {
                                            minRow = cell / 6;
                                        }
                                        if ( maxRow < cell / 6 )
                                        {
                                            maxRow = cell / 6;
                                        }
                                        memberCols[memberCount] = cell % 6;
                                        memberRows[memberCount] = cell / 6;
                                        memberCount++;
                                    }
                                }
                                // minRow moves up one row so that the first pass draws the top
                                // edge. drawOutline always receives the cell one row below the
                                // loop row (row * 6 + col + 6). Example: a group whose top cell is
                                // row 2, column 1 starts the loop at row 1 and passes 1 * 6 + 1 +
                                // 6 = 13, which is row 2, column 1. A group that starts in row 0
                                // begins at row -1 and still passes a non-negative index.
                                minRow--;
                                for ( int row = minRow; row <= maxRow; row++ )
                                {
                                    for ( int col = minCol; col <= maxCol; col++ )
                                    {
                                        // The extra top row gets edge pieces. A one-column group
                                        // uses 7. Otherwise the left end uses 4, the right end 6
                                        // and the cells between 5.
                                        if ( row == minRow )
                                        {
                                            if ( col == minCol )
                                            {
                                                if ( minCol == maxCol )
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 7 );
                                                }
                                                else
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 4 );
                                                }
                                            }
                                            else if ( col == maxCol )
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 6 );
                                            }
                                            else
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 5 );
                                            }
                                        }
                                        else
                                        {
                                            // occupied means a member sits on this exact cell.
                                            // below means some member sits lower in the same
                                            // column. Piece 1 is a member with nothing beneath it,
                                            // 3 is a member with more below, 2 is an empty cell
                                            // above a member, and a cell with neither draws
                                            // nothing.
                                            boolean occupied = false;
                                            for ( int k = 0; k < memberCount; k++ )
                                            {
                                                if ( memberCols[k] == col && memberRows[k] == row )
                                                {
                                                    occupied = true;
                                                }
                                            }
                                            boolean below = false;
                                            for ( int k = 0; k < memberCount; k++ )
                                            {
                                                if ( memberCols[k] == col && memberRows[k] > row )
                                                {
                                                    below = true;
                                                }
                                            }
                                            if ( occupied )
                                            {
                                                if ( !below )
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 1 );
                                                }
                                                else
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 3 );
                                                }
                                            }
                                            else if ( below )
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 2 );
                                            }
                                        }
                                    }
                                }
                                // Marking every member visited stops the group being outlined
                                // again from another of its cells. The loop runs to tiles.length,
                                // so groupMask must be at least that long.
                                for ( int cell = 0; cell < tileBoard.tiles.length; cell++ )
                                {
                                    if ( tileBoard.groupMask[cell] )
                                    {
                                        visited[cell] = true;
                                        tileBoard.single[cell] = false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 53:
                case 57:
                case 60:
                {
                    final GameState game = (GameState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    final int tileWidth = game.layerTiles.get( 0 ).width;
                    final int tileHeight = game.layerTiles.get( 0 ).height;
                    int focusX = game.cursor[1] * tileWidth;
                    int focusY = game.cursor[2] * tileHeight;
                    if ( game.mode != 2 && game.mode != 1 && game.mode != 4 )
                    {
                        if ( game.mode == 3 )
                        {
                            // Mode 3 moves between startPos and targetPos in moveStep / moveTotal
                            // parts, and moveTotal must be nonzero. Multiplying before dividing
                            // keeps precision finer than a tile. Example: column 2 to 5, tileWidth
                            // 16, moveStep 1, moveTotal 3 gives 32 + 3 * 16 * 1 / 3 = 48. Index 1
                            // of these arrays is the column and index 2 the row.
                            focusX = tileWidth * game.startPos[1] + ( game.targetPos[1] - game.startPos[1] ) * tileWidth * game.moveStep / game.moveTotal;
                            focusY = tileHeight * game.startPos[2] + ( game.targetPos[2] - game.startPos[2] ) * tileHeight * game.moveStep / game.moveTotal;
                        }
                    }
                    else
                    {
                        focusX = game.targetPos[1] * tileWidth;
                        focusY = game.targetPos[2] * tileHeight;
                    }
                    // The column count is made odd so the focus column can sit in the middle. Rows
                    // are not adjusted.
                    int visibleCols = width / tileWidth;
                    if ( visibleCols % 2 == 0 )
                    {
                        visibleCols--;
                    }
                    final int visibleRows = ( game.canvas.controller.getBottom() - game.canvas.getBarOffset() ) / tileHeight;
                    // A shift binds more loosely than a minus, so this is (width - cols *
                    // tileWidth) / 2 plus half of layerTiles' width. This centres a board that
                    // fits.
                    int originX = ( width - game.cols * tileWidth >> 1 ) + ( game.layerTiles.getWidth() >> 1 );
                    if ( game.cols > visibleCols )
                    {
                        // The scroll is held between 0 and the width of board left outside the
                        // view, so the view never runs past either end. Example: 15 columns, 9
                        // visible, tileWidth 16, focusX 160: 160 - 64 = 96, which equals the cap 6
                        // * 16, so the last column meets the right edge.
                        final int scroll = Math.max( 0, focusX - ( visibleCols >> 1 ) * tileWidth );
                        originX = ( width - visibleCols * tileWidth >> 1 ) - Math.min( scroll, ( game.cols - visibleCols ) * tileWidth ) + ( game.layerTiles.getWidth() >> 1 );
                    }
                    int originY = ( height - game.rows * tileHeight >> 1 ) + ( game.layerTiles.getHeight() >> 1 );
                    if ( game.rows > visibleRows )
                    {
                        final int scroll = Math.max( 0, focusY - ( visibleRows >> 1 ) * tileHeight );
                        originY = ( height - visibleRows * tileHeight >> 1 ) - Math.min( scroll, ( game.rows - visibleRows ) * tileHeight ) + ( game.layerTiles.getHeight() >> 1 );
                    }
                    // Modes 7, 8, 12 and 13 draw no grid.
                    if ( game.mode != 7 && game.mode != 8 && game.mode != 12 && game.mode != 13 )
                    {
                        // The pass after the last row only ever draws the marker below the board.
                        for ( int row = 0; row < game.rows + 1; row++ )
                        {
                            // In mode 4 with a target, the marker goes in the target's row when
                            // the target column is on the board. It goes in the row 0 pass when
                            // the target lies above or beside the board, and in the extra pass
                            // when it lies below. It is drawn before that row's tiles.
                            if ( game.mode == 4 && game.hasTarget && ( row == game.targetPos[2] && game.targetPos[1] >= 0 && game.targetPos[1] < game.cols
                                    || row == 0 && ( game.targetPos[2] < 0 || game.targetPos[1] < 0 || game.targetPos[1] >= game.cols )
                                    || row == game.rows && game.targetPos[2] >= game.rows ) )
                            {
                                game.marker.draw( graphics, originX + tileWidth * game.targetPos[1], originY + tileHeight * game.targetPos[2] );
                            }
                            if ( row != game.rows )
                            {
                                // Columns are drawn right to left, so each tile is drawn over its
                                // right neighbour.
                                for ( int col = game.cols - 1; col >= 0; col-- )
                                {
                                    boolean onTrail = false;
                                    // trail holds trailLength (column, row) pairs, with the column
                                    // at the even index.
                                    for ( int step = 0; step < game.trailLength; step++ )
                                    {
                                        if ( col == game.trail[step << 1] && row == game.trail[( step << 1 ) + 1] )
                                        {
                                            onTrail = true;
                                            break;
                                        }
                                    }
                                    final int x = originX + col * tileWidth;
                                    final int y = originY + row * tileHeight;
                                    if ( !onTrail )
                                    {
                                        // Modes 9 and 10 draw filledSprite on cells whose value is
                                        // positive.
                                        if ( game.mode != 9 && game.mode != 10 || game.cellValues[row * game.cols + col] <= 0 )
                                        {
                                            // Modes 14 to 16 use topSprite for row 0 and
                                            // bottomSprite for the last row. A one-row board shows
                                            // topSprite.
                                            if ( game.mode != 14 && game.mode != 15 && game.mode != 16 || row != 0 )
                                            {
                                                if ( game.mode != 14 && game.mode != 15 && game.mode != 16 || row != game.rows - 1 )
                                                {
                                                    // In mode 15, a cell whose index is at or past
                                                    // itemCount shows selectedSprite instead of the
                                                    // floor.
                                                    if ( game.mode == 15 && game.cellIndex[row * game.cols + col] >= game.itemCount )
                                                    {
                                                        game.selectedSprite.draw( graphics, x, y );
                                                    }
                                                    else
                                                    {
                                                        game.layerTiles.draw( graphics, x, y );
                                                    }
                                                }
                                                else
                                                {
                                                    game.bottomSprite.draw( graphics, x, y );
                                                }
                                            }
                                            else
                                            {
                                                game.topSprite.draw( graphics, x, y );
                                            }
                                        }
                                        else
                                        {
                                            game.filledSprite.draw( graphics, x, y );
                                        }
                                    }
                                    else if ( ( game.mode == 4 || game.mode == 1 || game.mode == 2 ) && !game.selectedSprite.isEmpty()
                                            && col == game.trail[game.trailLength - 1 << 1] && row == game.trail[( game.trailLength - 1 << 1 ) + 1] )
                                    {
                                        // Only the trail's last pair gets selectedSprite, and only
                                        // in modes 1, 2 and 4; other trail cells draw no floor.
                                        // Being on the trail implies trailLength is at least 1, so
                                        // the last-pair index is in range.
                                        game.selectedSprite.draw( graphics, x, y );
                                    }
                                    // This reads as (mode 14, or mode 15 with an index below
                                    // itemCount) and an index of 0 or more. A negative index never
                                    // draws a line.
                                    if ( ( game.mode == 14 || game.mode == 15 && game.cellIndex[row * game.cols + col] < game.itemCount )
                                            && game.cellIndex[row * game.cols + col] >= 0 )
                                    {
                                        game.lines[game.cellIndex[row * game.cols + col]].draw( graphics, x, y );
                                    }
                                    if ( game.mode == 15 && col == game.cursor[1] && row == game.cursor[2] )
                                    {
                                        if ( game.cursor[2] == game.rows - 1 )
                                        {
                                            game.goalSprite.draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            game.marker.draw( graphics, x, y );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only modes 1 to 4 go on to the two-sprite drawing below. Every other mode
                    // ends with its own break and gets no overlay.
                    if ( game.mode != 2 && game.mode != 3 && game.mode != 1 && game.mode != 4 )
                    {
                        if ( game.mode == 8 )
                        {
                            final int iconWidth = game.iconSet[0].getWidth();
                            final int iconHeight = game.iconSet[0].getHeight();
                            // perRow is 0 when an icon is wider than the screen, and the division
                            // below then throws. rowCount rounds up: 7 icons at 3 per row give 3
                            // rows.
                            final int perRow = width / iconWidth;
                            int rowCount = game.count / perRow;
                            if ( game.count % perRow != 0 )
                            {
                                rowCount++;
                            }
                            int icon = 0;
                            // The first and last rows sit the same distance above and below the
                            // screen middle.
                            int iconY = height - ( rowCount - 1 ) * iconHeight >> 1;
                            for ( int row = 0; row < rowCount; row++ )
                            {
                                int left = width - perRow * iconWidth >> 1;
                                // A single short row is centred. Otherwise every row starts where
                                // a full row would, so a short last row leaves its empty slots on
                                // the right.
                                if ( game.count < perRow )
                                {
                                    left = width - game.count * iconWidth >> 1;
                                }
                                int iconX = left + ( iconWidth >> 1 );
                                for ( int col = 0; col < perRow; col++ )
                                {
                                    if ( icon < game.count )
                                    {
                                        game.iconSet[game.iconOrder[icon]].draw( graphics, iconX, iconY );
                                    }
                                    icon++;
                                    iconX += iconWidth;
                                }
                                iconY += iconHeight;
                            }
                            break;
                        }
                        if ( game.mode == 9 )
                        {
                            int itemX = originX + tileWidth * game.cursor[1];
                            int itemY = originY + tileHeight * game.cursor[2];
                            if ( game.moveStep > 0 )
                            {
                                // Modes 9 and 14 slide over a fixed 300 steps. A moveStep of 150
                                // puts the item halfway to targetX, targetY.
                                itemX = originX + tileWidth * game.cursor[1] + ( game.targetX - game.cursor[1] ) * tileWidth * game.moveStep / 300;
                                itemY = originY + tileHeight * game.cursor[2] + ( game.targetY - game.cursor[2] ) * tileHeight * game.moveStep / 300;
                            }
                            game.items[game.cursor[0]].draw( graphics, itemX, itemY );
                            break;
                        }
                        if ( game.mode == 10 )
                        {
                            final int cursorX = originX + tileWidth * game.cursor[1];
                            final int cursorY = originY + tileHeight * game.cursor[2];
                            // Mode 10 shows goalSprite once the cursor is back on startPos.
                            if ( game.cursor[1] == game.startPos[1] && game.cursor[2] == game.startPos[2] )
                            {
                                game.goalSprite.draw( graphics, cursorX, cursorY );
                                break;
                            }
                            game.startSprite.draw( graphics, cursorX, cursorY );
                            break;
                        }
                        if ( game.mode == 13 )
                        {
                            final int lineHeight = game.lines[0].getHeight() + 2;
                            // Each line advances by its height plus 2 pixels. The list is centred,
                            // but its first line never sits above the bar offset plus half a line.
                            int lineY = Math.max( height - game.itemCount * lineHeight >> 1, game.canvas.getBarOffset() + ( lineHeight >> 1 ) );
                            for ( int i = 0; i < game.itemCount; i++ )
                            {
                                game.lines[i].draw( graphics, width >> 1, lineY );
                                lineY += lineHeight;
                            }
                            break;
                        }
                        if ( game.mode == 14 )
                        {
                            int itemX = originX + tileWidth * game.cursor[1];
                            int itemY = originY + tileHeight * game.cursor[2];
                            if ( game.moveStep > 0 )
                            {
                                itemX = originX + tileWidth * game.cursor[1] + ( game.targetX - game.cursor[1] ) * tileWidth * game.moveStep / 300;
                                itemY = originY + tileHeight * game.cursor[2] + ( game.targetY - game.cursor[2] ) * tileHeight * game.moveStep / 300;
                            }
                            game.items[game.cursor[0]].draw( graphics, itemX, itemY );
                        }
                        break;
                    }
                    // The item sits at targetPos. In mode 3 it moves along the same interpolation
                    // as the focus.
                    int itemX = originX + tileWidth * game.targetPos[1];
                    int itemY = originY + tileHeight * game.targetPos[2];
                    if ( game.mode == 3 )
                    {
                        itemX = originX + tileWidth * game.startPos[1] + ( game.targetPos[1] - game.startPos[1] ) * tileWidth * game.moveStep / game.moveTotal;
                        itemY = originY + tileHeight * game.startPos[2] + ( game.targetPos[2] - game.startPos[2] ) * tileHeight * game.moveStep / game.moveTotal;
                    }
                    final int fromX = originX + tileWidth * game.fromPos[1];
                    final int fromY = originY + tileHeight * game.fromPos[2];
                    // draw the lower of the two sprites last
                    for ( int pass = 0; pass < 2; pass++ )
                    {
                        // When both y values are equal, both sprites are drawn in pass 0, the from
                        // sprite first and the item over it.
                        if ( pass == 0 && fromY <= itemY || pass == 1 && fromY > itemY )
                        {
                            if ( game.mode == 1 )
                            {
                                if ( !game.leftSprite.isEmpty() )
                                {
                                    game.leftSprite.draw( graphics, fromX, fromY );
                                }
                                else
                                {
                                    game.playerSprite.draw( graphics, fromX, fromY );
                                }
                            }
                            else if ( game.mode == 4 )
                            {
                                if ( !game.rightSprite.isEmpty() )
                                {
                                    game.rightSprite.draw( graphics, fromX, fromY );
                                }
                            }
                            else
                            {
                                game.playerSprite.draw( graphics, fromX, fromY );
                            }
                        }
                        if ( pass == 0 && itemY <= fromY || pass == 1 && itemY > fromY )
                        {
                            if ( game.mode == 1 )
                            {
                                if ( !game.upSprite.isEmpty() )
                                {
                                    game.upSprite.draw( graphics, itemX, itemY );
                                }
                                else
                                {
                                    game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                                }
                            }
                            else if ( game.mode == 2 )
                            {
                                game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                            }
                            else if ( game.mode == 3 )
                            {
                                game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                            }
                            // In mode 4 without a target, the item slot shows goalSprite when the
                            // target coincides with fromPos, and startSprite otherwise.
                            if ( game.mode == 4 && !game.hasTarget )
                            {
                                if ( game.targetPos[1] == game.fromPos[1] && game.targetPos[2] == game.fromPos[2] )
                                {
                                    game.goalSprite.draw( graphics, itemX, itemY );
                                }
                                else
                                {
                                    game.startSprite.draw( graphics, itemX, itemY );
                                }
                            }
                        }
                    }
                    // The overlay is drawn for modes 2 to 4 but not mode 1.
                    if ( game.mode != 1 )
                    {
                        game.overlay.draw( graphics );
                    }
                    break;
                }
                case 54:
                case 56:
                    ( (OverlayState)target ).paint( graphics );
                    break;
                case 55:
                    ( (Fader)target ).paint( graphics );
                    break;
                case 58:
                {
                    final Animator animator = (Animator)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    final int centerY = height >> 1;
                    animator.backdrop.draw( graphics, 0, centerY );
                    final int radius = ( height >> 1 ) + animator.hintSprite.getHeight();
                    // The angle passed to Trig.sin is 90 * angle / 2000, so angle 2000 gives 90
                    // and 1000 gives 45. The product with radius is shifted down 12 bits.
                    final int swing = radius * Trig.sin( 90 * animator.angle / 2000 ) >> 12;
                    StateCache needle = animator.hintSprite;
                    // labelSprite replaces hintSprite while |angle| is below 200.
                    if ( Math.abs( animator.angle ) < 200 )
                    {
                        needle = animator.labelSprite;
                    }
                    // Non-negative angles swing from the top and negative ones from the bottom.
                    if ( animator.angle >= 0 )
                    {
                        needle.draw( graphics, width, ( height >> 1 ) - radius + swing );
                    }
                    else
                    {
                        needle.draw( graphics, width, ( height >> 1 ) + radius - swing );
                    }
                    if ( animator.mode == 1 )
                    {
                        for ( int i = 0; i < animator.count; i++ )
                        {
                            final int[] item = animator.items[i];
                            final int travel = item[3];
                            // Items with travel of 0 or less are skipped. Travel runs over 2000
                            // units, so 1000 is halfway. item[2] 1 runs from points[2] to
                            // points[0], 0 runs from points[3] to points[0], and any other value
                            // runs from points[0] to points[1]. Point y values are relative to
                            // centerY.
                            if ( travel > 0 )
                            {
                                int itemX;
                                int itemY;
                                if ( item[2] == 1 )
                                {
                                    itemX = animator.points[2][0] + ( animator.points[0][0] - animator.points[2][0] ) * travel / 2000;
                                    itemY = animator.points[2][1] + ( animator.points[0][1] - animator.points[2][1] ) * travel / 2000;
                                }
                                else if ( item[2] == 0 )
                                {
                                    itemX = animator.points[3][0] + ( animator.points[0][0] - animator.points[3][0] ) * travel / 2000;
                                    itemY = animator.points[3][1] + ( animator.points[0][1] - animator.points[3][1] ) * travel / 2000;
                                }
                                else
                                {
                                    itemX = animator.points[0][0] + ( animator.points[1][0] - animator.points[0][0] ) * item[3] / 2000;
                                    itemY = animator.points[0][1] + ( animator.points[1][1] - animator.points[0][1] ) * item[3] / 2000;
                                }
                                // item[0] 2 draws a pair: frames[1] half an item height above and
                                // frames[0] half below. The height comes from
                                // frames[0][item[1]][2]. The selected item draws ring and ringAlt
                                // instead.
                                if ( item[0] != 2 )
                                {
                                    if ( i == animator.selected )
                                    {
                                        animator.ring.draw( graphics, itemX, centerY + itemY );
                                    }
                                    else
                                    {
                                        animator.frames[item[0]][item[1]][item[2]].draw( graphics, itemX, centerY + itemY );
                                    }
                                }
                                else
                                {
                                    final int itemHeight = animator.frames[0][item[1]][2].getHeight();
                                    if ( i == animator.selected )
                                    {
                                        animator.ring.draw( graphics, itemX, centerY + itemY - itemHeight / 2 );
                                        animator.ringAlt.draw( graphics, itemX, centerY + itemY + itemHeight / 2 );
                                    }
                                    else
                                    {
                                        animator.frames[1][item[1]][item[2]].draw( graphics, itemX, centerY + itemY - itemHeight / 2 );
                                        animator.frames[0][item[1]][item[2]].draw( graphics, itemX, centerY + itemY + itemHeight / 2 );
                                    }
                                }
                            }
                        }
                        break;
                    }
                    if ( animator.mode == 2 )
                    {
                        animator.fader.draw( graphics, animator.fadeAmount, 400 );
                        animator.overlay.draw( graphics );
                    }
                    break;
                }
                case 59:
                {
                    final MazeState maze = (MazeState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( maze.showMaze )
                    {
                        final int cellWidth = maze.sprites[2].getWidth();
                        // The cell height is twice the offsetY of sprites[2], not the sprite's
                        // height.
                        final int cellHeight = maze.sprites[2].getOffsetY() << 1;
                        int shiftX = 0;
                        int shiftY = 0;
                        int viewX = maze.playerX;
                        int viewY = maze.playerY;
                        // playerX and playerY already hold the destination. During a move the view
                        // starts one cell back, against the direction of travel, and slides by
                        // moveTime over the sprite's duration. Example: direction 0, cellHeight
                        // 20, moveTime at half the duration: viewY is playerY + 1 and shiftY is
                        // -10, so the player's cell sits 10 pixels above centre. It reaches centre
                        // when moveTime equals the duration, and past that no shift is applied.
                        if ( maze.moving && maze.moveTime <= maze.sprites[2].getDuration() )
                        {
                            if ( maze.direction == 0 )
                            {
                                shiftY = -( maze.moveTime * cellHeight / maze.sprites[2].getDuration() );
                                viewY++;
                            }
                            if ( maze.direction == 1 )
                            {
                                shiftX = maze.moveTime * cellWidth / maze.sprites[2].getDuration();
                                viewX--;
                            }
                            if ( maze.direction == 2 )
                            {
                                shiftY = maze.moveTime * cellHeight / maze.sprites[2].getDuration();
                                viewY--;
                            }
                            if ( maze.direction == 3 )
                            {
                                shiftX = -( maze.moveTime * cellWidth / maze.sprites[2].getDuration() );
                                viewX++;
                            }
                        }
                        // cells is indexed [column][row]. Levels.sizes[level] holds the column
                        // count and then the row count.
                        for ( int col = 0; col < Levels.sizes[maze.level][0]; col++ )
                        {
                            for ( int row = 0; row < Levels.sizes[maze.level][1]; row++ )
                            {
                                if ( maze.cells[col][row] != 0 )
                                {
                                    final int x = ( col - viewX ) * cellWidth + ( width >> 1 ) - shiftX;
                                    final int y = ( row - viewY ) * cellHeight + ( height >> 1 ) - shiftY;
                                    if ( maze.cells[col][row] == 1 )
                                    {
                                        maze.sprites[2].setFrame( 0 );
                                        maze.sprites[2].draw( graphics, x, y );
                                    }
                                    else if ( maze.cells[col][row] == 2 )
                                    {
                                        maze.sprites[3].draw( graphics, x, y );
                                    }
                                    else if ( maze.cells[col][row] == 3 )
                                    {
                                        // An ended maze also draws sprites[5] at screen centre,
                                        // once for every type 3 cell.
                                        if ( !maze.ended )
                                        {
                                            maze.sprites[0].draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            maze.sprites[1].draw( graphics, x, y );
                                            maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                                        }
                                    }
                                    else if ( maze.cells[col][row] == 4 )
                                    {
                                        if ( maze.goalX == col && maze.goalY == row )
                                        {
                                            maze.sprites[3].draw( graphics, x, y );
                                        }
                                        else if ( maze.moving && col == maze.playerX && row == maze.playerY )
                                        {
                                            maze.sprites[2].setTime( maze.moveTime );
                                            maze.sprites[2].draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            maze.sprites[2].setFrame( 5 );
                                            maze.sprites[2].draw( graphics, x, y );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // While still, an ended maze shows sprites[5] on success and sprites[4]
                    // otherwise; a running one shows nothing. During a move and before arrival the
                    // same 5 or 4 choice applies. After arrival a blocked move shows 6, otherwise
                    // success shows 7 and failure 8.
                    if ( !maze.moving )
                    {
                        if ( maze.ended )
                        {
                            if ( maze.success )
                            {
                                maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                                break;
                            }
                            maze.sprites[4].draw( graphics, width >> 1, height >> 1 );
                        }
                        break;
                    }
                    if ( !maze.arrived )
                    {
                        if ( maze.success )
                        {
                            maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                            break;
                        }
                        maze.sprites[4].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    if ( maze.blocked )
                    {
                        maze.sprites[6].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    if ( maze.success )
                    {
                        maze.sprites[7].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    maze.sprites[8].draw( graphics, width >> 1, height >> 1 );
                    break;
                }
                case 61:
                    ( (ConfigState)target ).paint( graphics );
                    break;
                case 62:
                    ( (HistoryState)target ).paint( graphics );
                    break;
                case 63:
                {
                    final MapState map = (MapState)target;
                    //  paint map data
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // State 0 draws only the background.
                    if ( map.state != 0 )
                    {
                        final int tileWidth = map.tiles[0].getWidth();
                        final int tileHeight = map.tiles[0].getHeight();
                        final int focusX = map.cols * tileWidth;
                        final int focusY = map.rows * tileHeight;
                        int originX = ( width - map.width * tileWidth >> 1 ) + ( tileWidth >> 1 );
                        int originY = ( height - map.height * tileHeight >> 1 ) + ( tileHeight >> 1 );
                        // Columns keep a 10-pixel margin. Both counts are made odd only when the
                        // map is larger than the view.
                        int visibleCols = ( width - 10 ) / tileWidth;
                        int visibleRows = ( map.canvas.controller.getBottom() - map.canvas.getBarOffset() ) / tileHeight;
                        if ( map.width > visibleCols )
                        {
                            if ( visibleCols % 2 == 0 )
                            {
                                --visibleCols;
                            }
                            final int scroll = Math.max( 0, focusX - ( visibleCols >> 1 ) * tileWidth );
                            originX = ( width - visibleCols * tileWidth >> 1 ) - Math.min( scroll, ( map.width - visibleCols ) * tileWidth ) + ( tileWidth >> 1 );
                        }
                        if ( map.height > visibleRows )
                        {
                            if ( visibleRows % 2 == 0 )
                            {
                                --visibleRows;
                            }
                            final int scroll = Math.max( 0, focusY - ( visibleRows >> 1 ) * tileHeight );
                            final int shift = Math.min( scroll, ( map.height - visibleRows ) * tileHeight );
                            // When rows overflow, the map is centred between the bar offset and
                            // the controller bottom, then shifted by the scroll, tiles[0]'s
                            // offsetY and markers[0]'s height.
                            originY = map.canvas.getBarOffset() + ( map.canvas.controller.getBottom() - map.canvas.getBarOffset() - visibleRows * tileHeight >> 1 ) - shift + map.tiles[0].getOffsetY() + map.markers[0].getHeight();
                        }
                        for ( int i = 0; i < map.height; ++i )
                        {
                            for ( int j = 0; j < map.width; ++j )
                            {
                                if ( i == 0 )
                                {
                                    map.markers[0].draw( graphics, originX + j * tileWidth, originY );
                                }
                                // A non-negative cellSprites entry draws that element of labels in
                                // place of a tile.
                                if ( map.cellSprites[i][j] >= 0 )
                                {
                                    final StateCache label = (StateCache)map.labels.elementAt( map.cellSprites[i][j] );
                                    label.draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                else
                                {
                                    // Cell types past the last tile index are drawn with the last
                                    // tile.
                                    final int min = Math.min( map.tiles.length - 1, map.cellTypes[i * map.width + j] );
                                    map.tiles[min].draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                if ( i == map.height - 1 )
                                {
                                    map.markers[1].draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                for ( int k = 0; k < map.overlays[i][j].length; ++k )
                                {
                                    if ( map.overlays[i][j][k] >= 0 )
                                    {
                                        final StateCache overlayLabel = (StateCache)map.overlayLabels.elementAt( map.overlays[i][j][k] );
                                        overlayLabel.draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                    }
                                }
                            }
                        }
                        for ( int l = 0; l < map.paths.size(); ++l )
                        {
                            final int[] array = (int[])map.paths.elementAt( l );
                            // Path x is in thousandths of a tile width and y in 765ths of a tile
                            // height. Example: 500 is half a tile across, and 765 is one full tile
                            // down. Types 1 and 3 use pathSprites[0].
                            final int pathX = array[1] * tileWidth / 1000;
                            final int pathY = array[2] * tileHeight / 765;
                            if ( array[0] != 3 && array[0] != 1 )
                            {
                                map.pathSprites[1].draw( graphics, originX + pathX, originY + pathY );
                            }
                            else
                            {
                                map.pathSprites[0].draw( graphics, originX + pathX, originY + pathY );
                            }
                        }
                        if ( map.state == 1 )
                        {
                            // The cursor is only shown in state 1, at the same cell that sets the
                            // focus.
                            map.cursor.draw( graphics, originX + map.cols * tileWidth, originY + map.rows * tileHeight );
                        }
                    }
                    break;
                }
                case 64:
                {
                    final Chaser chaser = (Chaser)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    graphics.setColor( 6142642 );
                    graphics.fillRect( 0, height >> 2, width, height >> 1 );
                    for ( int x = 0; x <= width; x += chaser.bands[1].getWidth() )
                    {
                        chaser.bands[1].draw( graphics, x, height >> 2 );
                    }
                    for ( int x = 0; x <= width; x += chaser.bands[0].getWidth() )
                    {
                        chaser.bands[0].draw( graphics, x, ( height >> 2 ) + ( height >> 1 ) );
                    }
                    chaser.walker.setFrame( 2 );
                    // The three layers shift by phase / 12000, phase / 8000 and phase / (period /
                    // 2) of half the screen. period must be at least 2, or the last division is by
                    // zero.
                    final int farShift = ( width >> 1 ) * chaser.phase / 12000;
                    chaser.walker.draw( graphics, -farShift, height - ( height >> 2 ) );
                    chaser.walker.draw( graphics, width - farShift, height - ( height >> 2 ) );
                    final int midShift = ( width >> 1 ) * chaser.phase / 8000;
                    chaser.walker.setFrame( 1 );
                    chaser.walker.draw( graphics, ( width >> 1 ) + ( width >> 3 ) - midShift, height - ( height >> 2 ) );
                    // Without fadeFlag the chaser and its counter are drawn under the near layer;
                    // with it, over.
                    if ( !chaser.fadeFlag )
                    {
                        chaser.draw( graphics );
                        chaser.drawCounter( graphics );
                    }
                    chaser.walker.setFrame( 0 );
                    final int nearShift = ( width >> 1 ) * chaser.phase / ( chaser.period / 2 );
                    chaser.walker.draw( graphics, ( width >> 1 ) - nearShift, height - ( height >> 2 ) );
                    chaser.walker.draw( graphics, ( width >> 2 ) + ( width >> 1 ) + width - nearShift, height - ( height >> 2 ) );
                    if ( chaser.fadeFlag )
                    {
                        chaser.draw( graphics );
                        chaser.drawCounter( graphics );
                    }
                    int glyph = 0;
                    // Glyph 0 is used while spriteCount is 0, otherwise 1 for facing 0 and 2 for
                    // any other facing. The second frame is placed one glyphs[0] width to the
                    // right.
                    if ( chaser.spriteCount > 0 )
                    {
                        if ( chaser.facing == 0 )
                        {
                            glyph = 1;
                        }
                        else
                        {
                            glyph = 2;
                        }
                    }
                    chaser.glyphs[glyph].setFrame( chaser.frames[0] );
                    chaser.glyphs[glyph].draw( graphics, width >> 2, ( height >> 2 ) + ( height >> 4 ) );
                    chaser.glyphs[glyph].setFrame( chaser.frames[1] );
                    chaser.glyphs[glyph].draw( graphics, ( width >> 2 ) + chaser.glyphs[0].getWidth(), ( height >> 2 ) + ( height >> 4 ) );
                    if ( chaser.timer > 0 )
                    {
                        int value = chaser.fraction;
                        // A timer of 1000 puts the digits at the screen height, and 500 at the
                        // middle.
                        final int digitY = height * chaser.timer / 1000;
                        final int digitWidth = chaser.digit.getWidth();
                        final int left = ( width >> 1 ) - ( digitWidth >> 1 );
                        int digitCount = 0;
                        int rest = value;
                        // A value of 0 still counts as one digit. Example: fraction 407 counts 3
                        // digits, starts one and a half digit widths right of left, and draws 7,
                        // 0, 4 moving left.
                        if ( value == 0 )
                        {
                            digitCount = 1;
                        }
                        while ( rest > 0 )
                        {
                            rest /= 10;
                            digitCount++;
                        }
                        // digits are drawn right to left
                        int digitX = left + ( digitCount * digitWidth >> 1 );
                        do
                        {
                            chaser.digit.setFrame( value % 10 );
                            chaser.digit.draw( graphics, digitX, digitY );
                            digitX -= digitWidth;
                        }
                        while ( ( value /= 10 ) != 0 );
                    }
                    break;
                }
                case 65:
                {
                    final DialogState dialog = (DialogState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( dialog.state != 0 )
                    {
                        dialog.rowSprites[1][0].setFrame( 0 );
                        final int cellWidth = dialog.rowSprites[1][0].get( 0 ).width;
                        final int cellHeight = dialog.rowSprites[1][0].get( 0 ).height;
                        // The five-column strip is centred, and left adds half a cell width.
                        final int left = ( width - cellWidth * 5 >> 1 ) + ( cellWidth >> 1 );
                        // The visible row count is made odd so the selected row can sit in the
                        // middle.
                        int visibleRows = ( height - dialog.canvas.getBarOffset() - dialog.bar.getOffsetY() - ( -dialog.footer.getOffsetY() + dialog.footer.getHeight() ) ) / cellHeight + 1;
                        if ( visibleRows % 2 == 0 )
                        {
                            visibleRows--;
                        }
                        int top = dialog.canvas.getBarOffset() + dialog.bar.getOffsetY() + ( height - dialog.canvas.getBarOffset() - dialog.bar.getOffsetY()
                                - ( -dialog.footer.getOffsetY() + dialog.footer.getHeight() ) - ( dialog.count - 1 ) * cellHeight >> 1 );
                        // When rows overflow, the selected index is centred. Near either end the
                        // view is pinned, so no gap shows beyond the first or last row. Example:
                        // with 9 visible rows, index 2 is at most 4, so top = center - 4 rows.
                        if ( dialog.count > visibleRows )
                        {
                            final int center = dialog.canvas.getBarOffset() + ( height - dialog.canvas.getBarOffset() >> 1 );
                            top = center - dialog.index * cellHeight;
                            if ( dialog.index <= visibleRows >> 1 )
                            {
                                top = center - ( visibleRows >> 1 ) * cellHeight;
                            }
                            else if ( dialog.index >= dialog.count - ( visibleRows >> 1 ) )
                            {
                                top = center - ( dialog.count - ( visibleRows >> 1 ) - 1 ) * cellHeight;
                            }
                        }
                        int rowY = top;
                        for ( int row = 0; row < dialog.count; ++row )
                        {
                            final int kind = dialog.rowData[row][0][0];
                            final int start = dialog.rowData[row][0][1];
                            int spanFrom;
                            int spanTo;
                            // Kinds 2 and 4 take the span bounds in the opposite order. Columns
                            // inside either span skip the background piece. When there is no
                            // second piece (-1), its -1 bounds exclude no column.
                            if ( kind != 2 && kind != 4 )
                            {
                                spanFrom = start;
                                spanTo = start + DialogState.spanOf( kind );
                            }
                            else
                            {
                                spanFrom = start + DialogState.spanOf( kind );
                                spanTo = start;
                            }
                            final int secondKind = dialog.rowData[row][1][0];
                            int secondFrom = -1;
                            int secondTo = -1;
                            if ( secondKind != -1 )
                            {
                                final int secondStart = dialog.rowData[row][1][1];
                                if ( secondKind != 2 && secondKind != 4 )
                                {
                                    secondFrom = secondStart;
                                    secondTo = secondStart + DialogState.spanOf( secondKind );
                                }
                                else
                                {
                                    secondFrom = secondStart + DialogState.spanOf( secondKind );
                                    secondTo = secondStart;
                                }
                            }
                            int look = 0;
                            // Only in state 1 does the selected row change look: 2 with flag, 1
                            // without.
                            if ( dialog.state == 1 && row == dialog.index )
                            {
                                if ( dialog.flag )
                                {
                                    look = 2;
                                }
                                else
                                {
                                    look = 1;
                                }
                            }
                            // Background pieces repeat leftwards until x falls to minus half a
                            // cell. Each is mirrored on the right at width - x.
                            for ( int x = left - cellWidth; x > -( cellWidth >> 1 ); x -= cellWidth )
                            {
                                dialog.rowSprites[0][look].draw( graphics, x, rowY );
                                dialog.rowSprites[0][look].draw( graphics, width - x, rowY );
                            }
                            for ( int col = 0; col < 5; ++col )
                            {
                                if ( ( col < spanFrom || col > spanTo ) && ( col < secondFrom || col > secondTo ) )
                                {
                                    dialog.rowSprites[0][look].draw( graphics, left + col * cellWidth, rowY );
                                }
                            }
                            dialog.cellSprites[row][0][look].draw( graphics, left + start * cellWidth, rowY );
                            if ( dialog.rowData[row][1][0] != -1 )
                            {
                                dialog.cellSprites[row][1][look].draw( graphics, left + dialog.rowData[row][1][1] * cellWidth, rowY );
                            }
                            rowY += cellHeight;
                        }
                        // hud stands in for bar while bar is empty.
                        if ( dialog.bar.isEmpty() )
                        {
                            dialog.hud.draw( graphics, left + dialog.sel * cellWidth, top );
                        }
                        else
                        {
                            dialog.bar.draw( graphics, left + dialog.sel * cellWidth, top );
                        }
                        dialog.footer.draw( graphics, left + dialog.pos * cellWidth, top + ( dialog.count - 1 ) * cellHeight );
                        if ( dialog.showCursor )
                        {
                            dialog.cursor.draw( graphics, left + dialog.cursorCol * cellWidth, top + dialog.cursorRow * cellHeight );
                        }
                    }
                    break;
                }
                case 66:
                {
                    final Dispenser dispenser = (Dispenser)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    // Only modes 1 to 3 draw anything past the background.
                    if ( dispenser.mode != 1 && dispenser.mode != 2 && dispenser.mode != 3 )
                    {
                        break;
                    }
                    // The mode 3 result is drawn before the items, which cover it. It is the
                    // correct sprite when board.choice equals answer.
                    if ( dispenser.mode == 3 )
                    {
                        if ( dispenser.board.choice == dispenser.answer )
                        {
                            dispenser.correctSprite.draw( graphics, dispenser.pos[dispenser.selected][0], dispenser.pos[dispenser.selected][1] );
                        }
                        else
                        {
                            dispenser.wrongSprite.draw( graphics, dispenser.pos[dispenser.selected][0], dispenser.pos[dispenser.selected][1] );
                        }
                    }
                    for ( int i = 0; i < dispenser.count; ++i )
                    {
                        if ( dispenser.mode == 2 && i == dispenser.selected )
                        {
                            dispenser.activeSprite.draw( graphics, dispenser.pos[i][0], dispenser.pos[i][1] );
                        }
                        else
                        {
                            dispenser.itemSprite.setFrame( dispenser.frames[i] );
                            dispenser.itemSprite.draw( graphics, dispenser.pos[i][0], dispenser.pos[i][1] );
                        }
                    }
                    // The board is drawn last in mode 2, over the items.
                    if ( dispenser.mode == 2 )
                    {
                        dispenser.board.draw( graphics );
                    }
                    break;
                }
                case 68:
                {
                    final EndingState ending = (EndingState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( ending.mode != 0 )
                    {
                        ending.tiles[0].setFrame( 0 );
                        final int tileWidth = ending.tiles[0].get( 0 ).width;
                        final int tileHeight = ending.tiles[0].get( 0 ).height;
                        final int spanWidth = ( ending.rows + ending.cols ) * tileWidth;
                        final int spanHeight = ( ending.rows + ending.cols ) * tileHeight;
                        // The focus is (dx - dy) tiles across and (dx + dy) tiles down. Example:
                        // dx 2, dy 1 gives 1 tile right and 3 tiles down.
                        final int focusX = -ending.dy * tileWidth + ending.dx * tileWidth;
                        final int focusY = ending.dy * tileHeight + ending.dx * tileHeight;
                        int originX = ( width >> 1 ) - focusX;
                        int originY = ( height >> 1 ) - focusY;
                        // A narrow map is centred. A wider one follows the focus but is clamped at
                        // cols + 1 tiles on the left and rows + 1 tiles on the right.
                        if ( spanWidth < width )
                        {
                            originX = ( width - spanWidth >> 1 ) + ending.cols * tileWidth;
                        }
                        else if ( originX > ( ending.cols + 1 ) * tileWidth )
                        {
                            originX = ( ending.cols + 1 ) * tileWidth;
                        }
                        else if ( originX < width - ( ending.rows + 1 ) * tileWidth )
                        {
                            originX = width - ( ending.rows + 1 ) * tileWidth;
                        }
                        final int fullHeight = ending.tiles[0].getHeight();
                        // Height gets the same treatment within the area between the bar offset
                        // and the controller bottom, with a margin of one full tile height.
                        if ( spanHeight < ending.canvas.controller.getBottom() - ending.canvas.getBarOffset() - fullHeight )
                        {
                            originY = ending.canvas.getBarOffset() + ( ending.canvas.controller.getBottom() - ending.canvas.getBarOffset() - spanHeight >> 1 );
                        }
                        else if ( originY > ending.canvas.getBarOffset() + fullHeight )
                        {
                            originY = ending.canvas.getBarOffset() + fullHeight;
                        }
                        else if ( originY < ending.canvas.controller.getBottom() - spanHeight )
                        {
                            originY = ending.canvas.controller.getBottom() - spanHeight;
                        }
                        final int baseY = originY + ( fullHeight >> 1 );
                        int rowX = originX;
                        int rowY = baseY;
                        // isometric layout: each row steps left, each column steps right
                        for ( int row = 0; row < ending.cols; ++row )
                        {
                            int x = rowX;
                            int y = rowY;
                            // The outer loop counts to cols and the inner to rows, and cells is
                            // indexed outer * rows + inner.
                            for ( int col = 0; col < ending.rows; ++col )
                            {
                                // Modes 1 and 3 highlight cells equal to 1. Other modes highlight
                                // the plus shape around cx, cy, but only while tiles[2] or
                                // tiles[3] is not empty.
                                if ( ending.mode == 1 && ending.cells[row * ending.rows + col] == 1
                                        || ending.mode == 3 && ending.cells[row * ending.rows + col] == 1
                                        || ending.mode != 1 && ending.mode != 3 && ( !ending.tiles[2].isEmpty() || !ending.tiles[3].isEmpty() )
                                        && ( row == ending.cy - 1 && col == ending.cx || row == ending.cy && col == ending.cx - 1
                                        || row == ending.cy && col == ending.cx || row == ending.cy && col == ending.cx + 1
                                        || row == ending.cy + 1 && col == ending.cx ) )
                                {
                                    if ( ending.mode == 3 )
                                    {
                                        ending.tiles[3].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        // Outside mode 3 a highlight swaps the tile: cell 1 uses
                                        // tiles[2] and cell 0 uses tiles[3].
                                        ending.tiles[3 - ending.cells[row * ending.rows + col]].draw( graphics, x, y );
                                    }
                                }
                                else
                                {
                                    ending.tiles[ending.cells[row * ending.rows + col]].draw( graphics, x, y );
                                }
                                x += tileWidth;
                                y += tileHeight;
                            }
                            rowX -= tileWidth;
                            rowY += tileHeight;
                        }
                        // Mode 2 marks the focus with marker, or with selSprite while marker is
                        // empty.
                        if ( ending.mode == 2 )
                        {
                            if ( !ending.marker.isEmpty() )
                            {
                                ending.marker.draw( graphics, originX + focusX, baseY + focusY );
                                break;
                            }
                            ending.selSprite.draw( graphics, originX + focusX, baseY + focusY );
                        }
                    }
                    break;
                }
                case 69:
                {
                    final CreditsState credits = (CreditsState)target;
                    final int width = Screen.width();
                    Board.fillPanel( graphics, 0, 0, width, Screen.height(), 12314591, 15989992, 3 );
                    final int centerX = width >> 1;
                    final int top = credits.canvas.getBarOffset() + 4;
                    credits.title.draw( graphics, centerX, top );
                    int pressedCell = -1;
                    // Nine cells form a 3 by 3 grid, with row cell / 3 and column cell % 3. Their
                    // positions come from title frames 1 to 9.
                    for ( int cell = 0; cell < 9; ++cell )
                    {
                        final int offsetX = credits.title.get( cell + 1 ).offsetX;
                        final int offsetY = credits.title.get( cell + 1 ).offsetY;
                        int look;
                        // Look 3 applies in modes 3 and 4 with flag set and counter above 0 on the
                        // chosen cell. Look 4 applies to that cell in mode 4 without flag.
                        if ( credits.mode != 3 && credits.mode != 4 || !credits.flag || credits.counter <= 0 || cell / 3 != credits.row || cell % 3 != credits.col )
                        {
                            if ( credits.mode == 4 && !credits.flag && cell / 3 == credits.row && cell % 3 == credits.col )
                            {
                                look = 4;
                            }
                            else
                            {
                                if ( credits.mode == 3 && cell / 3 == credits.row && cell % 3 == credits.col )
                                {
                                    // drawn last, on top of the others
                                    pressedCell = cell;
                                    continue;
                                }
                                // Look 1 is a hint: in mode 2 for the next cell in order during
                                // the first 300 of time, in mode 4 without flag for the previous
                                // one, and in mode 1 once score passes 500. Mode 4 without flag
                                // reads order[pos - 1], so pos must be at least 1 there.
                                if ( credits.mode == 2 && credits.order[credits.pos] == cell + 1 && credits.time < 300
                                        || credits.mode == 4 && !credits.flag && cell + 1 == credits.order[credits.pos - 1]
                                        || credits.mode == 1 && credits.score > 500 )
                                {
                                    look = 1;
                                }
                                else
                                {
                                    look = 0;
                                }
                            }
                        }
                        else
                        {
                            look = 3;
                        }
                        credits.cells[look].setFrame( cell );
                        credits.cells[look].draw( graphics, centerX + offsetX, top + offsetY );
                    }
                    if ( pressedCell >= 0 )
                    {
                        credits.cells[2].setFrame( pressedCell );
                        credits.cells[2].draw( graphics, centerX + credits.title.get( pressedCell + 1 ).offsetX, top + credits.title.get( pressedCell + 1 ).offsetY );
                    }
                    // Mode 4 without flag draws back and skips the frame and the digits.
                    if ( credits.mode == 4 && !credits.flag )
                    {
                        credits.back.draw( graphics, centerX, top );
                        break;
                    }
                    credits.frame.draw( graphics, centerX, top );
                    final int digitWidth = credits.digits.getWidth();
                    credits.digits.setFrame( 0 );
                    final int gap = credits.digits.get( 0 ).width - digitWidth;
                    // The digits are centred within w, with a total width of count * (width + gap)
                    // - gap. Example: width 10, gap 2, 4 digits: 46, so within a w of 60 they
                    // start 7 in.
                    int digitX = credits.x + ( credits.w - ( credits.digitCount * ( digitWidth + gap ) - gap ) >> 1 );
                    final int digitY = credits.y;
                    for ( int i = 0; i < credits.digitCount; ++i )
                    {
                        // In modes 3 and 4 the digits already entered (i < pos) show order[i]; all
                        // others show frame 0.
                        if ( credits.mode != 3 && credits.mode != 4 || i >= credits.pos )
                        {
                            credits.digits.setFrame( 0 );
                        }
                        else
                        {
                            credits.digits.setFrame( credits.order[i] );
                        }
                        credits.digits.draw( graphics, centerX + digitX, top + digitY );
                        digitX += digitWidth + gap;
                    }
                    break;
                }
                case 70:
                {
                    final Gauge gauge = (Gauge)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    gauge.label.setFrame( gauge.value );
                    gauge.label.draw( graphics, width >> 1, height >> 1 );
                    // The bar is drawn only in modes 2 and 3.
                    if ( gauge.mode != 2 && gauge.mode != 3 )
                    {
                        break;
                    }
                    gauge.bar.draw( graphics );
                    break;
                }
                case 71:
                {
                    final Bouncer bouncer = (Bouncer)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    if ( bouncer.mode != 2 && bouncer.mode != 3 )
                    {
                        break;
                    }
                    for ( int i = 0; i < bouncer.count; ++i )
                    {
                        // data[i] holds the sprite index, frame, label frame, x and y. Positions
                        // are in thousandths of the size of sprites[0].
                        final int x = bouncer.data[i][3] * bouncer.sprites[0].getWidth() / 1000;
                        final int y = bouncer.data[i][4] * bouncer.sprites[0].getHeight() / 1000;
                        // The label offset is read from frame 0 before the frame is switched.
                        bouncer.sprites[bouncer.data[i][0]].setFrame( 0 );
                        final int labelOffset = bouncer.sprites[bouncer.data[i][0]].get( 0 ).offsetY;
                        bouncer.sprites[bouncer.data[i][0]].setFrame( bouncer.data[i][1] );
                        bouncer.sprites[bouncer.data[i][0]].draw( graphics, x, y );
                        bouncer.label.setFrame( bouncer.data[i][2] );
                        bouncer.label.draw( graphics, x, y + labelOffset );
                    }
                    bouncer.overlay.draw( graphics );
                    break;
                }
                case 72:
                    ( (Blinker)target ).paint( graphics );
                    break;
                case 74:
                {
                    final Glider glider = (Glider)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    final int width = Screen.width();
                    final int height = Screen.height();
                    glider.frames.setFrame( 0 );
                    final int stepX = glider.frames.get( 0 ).offsetX + glider.frames.get( 0 ).width;
                    final int skew = glider.frames.get( 0 ).offsetX;
                    final int stepY = glider.frames.get( 0 ).height;
                    final int frameWidth = glider.frames.get( 0 ).width;
                    if ( glider.mode != 0 )
                    {
                        final int originX = ( width >> 1 ) - ( stepX << 2 );
                        final int originY = ( height >> 1 ) + ( height >> 4 ) - ( stepY << 2 );
                        graphics.setColor( 0 );
                        byte[] layout = glider.cells;
                        // In mode 3 the layout alternates. Ticks with a remainder of 251 to 499
                        // out of each 500 show cellsAlt.
                        if ( glider.ticks % 500 > 250 && glider.mode == 3 )
                        {
                            layout = glider.cellsAlt;
                        }
                        // pick the border piece from the empty neighbours of each empty cell
                        for ( byte index = 0; index < layout.length; index++ )
                        {
                            // The frame is chosen from which neighbours are empty; a neighbour
                            // outside the grid counts as filled. 15 none, 9 right, 10 down, 12 up,
                            // 11 left, 5 right and down, 6 down and left, 8 up and right, 7 up and
                            // left, 13 left and right, 14 up and down, 1 all but left, 2 all but
                            // up, 3 all but right, 4 all but down, 0 all four. Example: an
                            // interior empty cell with only its right and lower neighbours empty
                            // gets 5. The layout needs at least two rows, because row 0 reads the
                            // row below.
                            if ( layout[index] == 0 )
                            {
                                final int col = index % 4;
                                final int row = index / 4;
                                final int rowCount = layout.length / 4;
                                if ( col == 0 )
                                {
                                    if ( row == 0 )
                                    {
                                        final boolean right = layout[index + 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( right ? down ? 5 : 9 : down ? 10 : 15 );
                                    }
                                    else if ( row == layout.length / 4 - 1 )
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean right = layout[index + 1] == 0;
                                        glider.frames.setFrame( right ? up ? 8 : 9 : up ? 12 : 15 );
                                    }
                                    else
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean right = layout[index + 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( up ? right ? down ? 1 : 8 : down ? 14 : 12
                                                : right ? down ? 5 : 9 : down ? 10 : 15 );
                                    }
                                }
                                else if ( col == 3 )
                                {
                                    if ( row == 0 )
                                    {
                                        final boolean left = layout[index - 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( left ? down ? 6 : 11 : down ? 10 : 15 );
                                    }
                                    else if ( row == layout.length / 4 - 1 )
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean left = layout[index - 1] == 0;
                                        glider.frames.setFrame( left ? up ? 7 : 11 : up ? 12 : 15 );
                                    }
                                    else
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean left = layout[index - 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( up ? left ? down ? 3 : 7 : down ? 14 : 12
                                                : left ? down ? 6 : 11 : down ? 10 : 15 );
                                    }
                                }
                                else if ( row == 0 )
                                {
                                    final boolean left = layout[index - 1] == 0;
                                    final boolean down = layout[index + 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    glider.frames.setFrame( left ? down ? right ? 2 : 6 : right ? 13 : 11
                                            : down ? right ? 5 : 10 : right ? 9 : 15 );
                                }
                                else if ( row == layout.length / 4 - 1 )
                                {
                                    final boolean left = layout[index - 1] == 0;
                                    final boolean up = layout[index - 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    glider.frames.setFrame( left ? up ? right ? 4 : 7 : right ? 13 : 11
                                            : up ? right ? 8 : 12 : right ? 9 : 15 );
                                }
                                else
                                {
                                    final boolean up = layout[index - 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    final boolean down = layout[index + 4] == 0;
                                    final boolean left = layout[index - 1] == 0;
                                    glider.frames.setFrame( up
                                            ? right ? down ? left ? 0 : 1 : left ? 4 : 8
                                            : down ? left ? 3 : 14 : left ? 7 : 12
                                            : left ? down ? right ? 2 : 6 : right ? 13 : 11
                                            : down ? right ? 5 : 10 : right ? 9 : 15 );
                                }
                                // Each row is pushed right by (rowCount - row) * skew, so higher
                                // rows sit further right. Example: with four rows and skew 3, row
                                // 0 moves 12 pixels and row 3 moves 3.
                                glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew, originY + row * stepY );
                            }
                        }
                        for ( byte index = 0; index < layout.length; index++ )
                        {
                            if ( layout[index] == 2 )
                            {
                                final int col = index % 4;
                                final int row = index / 4;
                                final int rowCount = layout.length / 4;
                                // A type 2 cell whose left neighbour is also type 2 draws frame 9
                                // two steps left, raised by a step plus a frame width plus one.
                                // Otherwise it draws frame 17 in place. The col - 1 >= 0 test
                                // keeps column 0 from reading the previous row's last cell.
                                if ( col - 1 >= 0 && layout[index - 1] == 2 )
                                {
                                    glider.frames.setFrame( 9 );
                                    glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew - ( stepX << 1 ),
                                            originY + row * stepY - stepY - frameWidth - 1 );
                                }
                                else
                                {
                                    glider.frames.setFrame( 17 );
                                    glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew, originY + row * stepY );
                                }
                            }
                        }
                        for ( int row = 0; row < layout.length / 4; row++ )
                        {
                            // Cells are scanned right to left within each row. A type 1 cell whose
                            // right neighbour is also type 1 draws frame 11 two steps right and
                            // raised; otherwise it draws frame 16 one step right. The col + 1 < 4
                            // test keeps column 3 from reading the next row.
                            for ( int col = 3; col >= 0; col-- )
                            {
                                final int index = ( row << 2 ) + col;
                                if ( layout[index] == 1 )
                                {
                                    final int rowCount = layout.length / 4;
                                    if ( col + 1 < 4 && layout[index + 1] == 1 )
                                    {
                                        glider.frames.setFrame( 11 );
                                        glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew + ( stepX << 1 ),
                                                originY + row * stepY - stepY - frameWidth - 1 );
                                    }
                                    else
                                    {
                                        glider.frames.setFrame( 16 );
                                        glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew + stepX, originY + row * stepY );
                                    }
                                }
                            }
                        }
                        final int cellWidth = glider.digits.getWidth();
                        final int cellHeight = glider.digits.getHeight();
                        final int gridX = ( width >> 1 ) - ( cellWidth << 2 >> 1 );
                        final int gridY = ( height >> 1 ) + ( height >> 4 );
                        // The cursor sits in row size, column pos, of the 4-column grid. Example:
                        // size 2 and pos 1 give index 9.
                        final int cursorIndex = ( glider.size << 2 ) + glider.pos;
                        for ( byte index = 0; index < glider.cells.length; index++ )
                        {
                            final int col = index % 4;
                            final int row = index / 4;
                            // Frame by position: corners 0 (top left), 1 (top right), 2 (bottom
                            // right) and 3 (bottom left). Edges are 4 top, 5 left, 6 bottom and 7
                            // right; the interior is 8.
                            if ( col == 0 )
                            {
                                if ( row == 0 )
                                {
                                    glider.digits.setFrame( 0 );
                                }
                                else if ( row == glider.cells.length / 4 - 1 )
                                {
                                    glider.digits.setFrame( 3 );
                                }
                                else
                                {
                                    glider.digits.setFrame( 5 );
                                }
                            }
                            else if ( col == 3 )
                            {
                                if ( row == 0 )
                                {
                                    glider.digits.setFrame( 1 );
                                }
                                else if ( row == glider.cells.length / 4 - 1 )
                                {
                                    glider.digits.setFrame( 2 );
                                }
                                else
                                {
                                    glider.digits.setFrame( 7 );
                                }
                            }
                            else if ( row == 0 )
                            {
                                glider.digits.setFrame( 4 );
                            }
                            else if ( row == glider.cells.length / 4 - 1 )
                            {
                                glider.digits.setFrame( 6 );
                            }
                            else
                            {
                                glider.digits.setFrame( 8 );
                            }
                            glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            graphics.setColor( 16777215 );
                            graphics.fillRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                            graphics.setColor( 8947848 );
                            graphics.drawRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                            // In mode 3, a cell whose value differs between cells and cellsAlt is
                            // filled a second time in another colour.
                            if ( glider.mode == 3 && glider.cells[index] != glider.cellsAlt[index] )
                            {
                                graphics.setColor( 16711680 );
                                graphics.fillRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                                graphics.setColor( 0 );
                            }
                            // The symbol in each cell comes from cellsAlt, not cells: 3 uses frame
                            // 9, 1 uses 11, 2 uses 10, and any other value draws none.
                            if ( glider.cellsAlt[index] == 3 )
                            {
                                glider.digits.setFrame( 9 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                            else if ( glider.cellsAlt[index] == 1 )
                            {
                                glider.digits.setFrame( 11 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                            else if ( glider.cellsAlt[index] == 2 )
                            {
                                glider.digits.setFrame( 10 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                        }
                        if ( glider.mode != 3 )
                        {
                            final int col = cursorIndex % 4;
                            final int row = cursorIndex / 4;
                            glider.cursor.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                        }
                        if ( glider.mode == 3 )
                        {
                            if ( glider.flag )
                            {
                                glider.buttons[0].draw( graphics, width >> 1, height >> 1 );
                            }
                            else
                            {
                                glider.buttons[1].draw( graphics, width >> 1, height >> 1 );
                            }
                        }
                    }
                    if ( glider.mode == 2 )
                    {
                        glider.overlay.draw( graphics );
                    }
                    break;
                }
                case 75:
                {
                    final IntroState intro = (IntroState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    int drop = 0;
                    int tilt = 0;
                    int shift = 0;
                    int transform = 16;
                    if ( intro.swinging )
                    {
                        // While swinging, the shift is speed * 5 scaled by amplitude / 200. It is
                        // negative unless exactly one of flipped and turned is set.
                        shift = intro.speed * 5 * intro.amplitude / 200;
                        if ( !( intro.flipped ^ intro.turned ) )
                        {
                            shift = -shift;
                        }
                    }
                    // Falling replaces the swing shift with speed * 5, using the same sign rule.
                    if ( intro.falling )
                    {
                        shift = intro.speed * 5;
                        if ( !( intro.flipped ^ intro.turned ) )
                        {
                            shift = -shift;
                        }
                        if ( intro.flipped )
                        {
                            transform = intro.turned ? 544 : 34;
                        }
                        else
                        {
                            transform = intro.turned ? 51 : 816;
                        }
                        // Tilt is capped at 4: counter 300 gives 3.
                        final int fallStep = intro.counter * 5 / 500;
                        tilt = fallStep > 4 ? 4 : fallStep;
                        // Example: a counter of 500 drops the stack by half the screen height.
                        drop = ( height >> 1 ) * intro.counter / 500;
                    }
                    final int centerX = width >> 1;
                    // Three frames are stacked half a screen apart, starting at an eighth of the
                    // height, and all move with drop.
                    intro.drawFrame( graphics, 2, centerX, -( height >> 1 ) + ( height >> 3 ) + drop, 0, 0, 0 );
                    intro.drawFrame( graphics, 1, centerX, ( height >> 3 ) + drop, 0, intro.falling ? 16 : 0, 0 );
                    intro.drawFrame( graphics, 0, centerX, ( height >> 1 ) + ( height >> 3 ) + drop, shift, transform, tilt );
                    break;
                }
                default:
                    break;
            }
            final int width = Screen.width();
            final int height = Screen.height();
            // The bar slides in by counterJ / counterK of buttonA's width, so counterK must be
            // nonzero. Example: width 240, buttonA width 100, counterJ 30, counterK 60: barX = 120
            // - 100 + 50 = 70.
            final int barX = ( width >> 1 ) - buttonA.getWidth() + buttonA.getWidth() * counterJ / counterK;
            backdrop.draw( graphics, width >> 1, 0 );
            // The clip hides any part of the bar left of centre minus buttonA's x offset. It is
            // reset to the full screen right after.
            graphics.setClip( ( width >> 1 ) - buttonA.getOffsetX(), 0, width, height );
            // Only one bar image is drawn: buttonC if not empty, else buttonB, else buttonD in
            // state 1, else buttonA. drawBorder receives false with buttonC and true with buttonB.
            if ( !buttonC.isEmpty() )
            {
                buttonC.draw( graphics, barX, 0 );
                drawBorder( graphics, false );
            }
            else if ( !buttonB.isEmpty() )
            {
                buttonB.draw( graphics, barX, 0 );
                drawBorder( graphics, true );
            }
            else if ( state == 1 )
            {
                buttonD.draw( graphics, barX, 0 );
            }
            else
            {
                buttonA.draw( graphics, barX, 0 );
            }
            graphics.setClip( 0, 0, width, height );
            if ( state == 2 )
            {
                accessDescriptor.draw( graphics, width >> 1, 0 );
                int offset = 0;
                // Once counterL passes 2000 the label slides left, and the offset keeps growing
                // past 2200. Example: width 240, text width 60, counterL 2100: offset = -150 * 100
                // / 200 = -75; at 2200 it is -150.
                if ( counterL > 2000 )
                {
                    offset = -( width + layerBottom.textWidth( labelText ) >> 1 ) * ( counterL - 2000 ) / 200;
                }
                layerBottom.drawText( graphics, labelText, ( width >> 1 ) + offset, height >> 1, 65 );
            }
            else
            {
                fadeOut.draw( graphics, width >> 1, 0 );
            }
        }
        // The scaled board goes over everything and returns, so the result box never appears in
        // the same paint.
        if ( active )
        {
            drawScaledBoard( graphics, board, progress );
            return;
        }
        if ( finished )
        {
            final int width = Screen.width();
            final int height = Screen.height();
            final int contentHeight = layerBottom.getHeight() + buttonE.getHeight() * 3 / 2 + holder.getHeight() + 16;
            final int fullHeight = contentHeight + descriptors.getHeight();
            // The box grows from nothing at progress 0 to 90% of the width and the full height at
            // 400. Example: progress 200 with width 240 gives a width of 108. Contents appear only
            // at exactly 400.
            final int boxWidth = 0 + width * 9 / 10 * progress / 400;
            final int boxHeight = 0 + fullHeight * progress / 400;
            final int boxX = width - boxWidth >> 1;
            int boxY = height - boxHeight >> 1;
            drawFrame( graphics, boxX, boxY, boxWidth, boxHeight );
            if ( progress == 400 )
            {
                boxY += 2;
                layerBottom.drawText( graphics, subtitle, boxX + ( boxWidth >> 1 ), boxY, 17 );
                final int numberY = boxY + ( layerBottom.getHeight() + ( descriptors.getHeight() >> 1 ) + 6 );
                drawNumber( graphics, descriptors, delay, boxX + ( boxWidth >> 1 ), numberY, 1 );
                final int meterY = numberY + ( ( descriptors.getHeight() >> 1 ) + buttonE.getHeight() );
                // The frame is (frames - 1) * delay / 200, capped at the last frame. Example: 11
                // frames and delay 100 give 5; a delay of 200 or more gives 10.
                final int meterFrame = Math.min( buttonE.getFrameCount() - 1, ( buttonE.getFrameCount() - 1 ) * delay * 1000 / 200000 );
                buttonE.setFrame( meterFrame );
                buttonE.draw( graphics, boxX + ( boxWidth >> 1 ), meterY );
                // Once input is ready the prompt blinks: it is shown while accumulated % 1200 is
                // below 600.
                if ( input.isReady() && accumulated % 1200 < 600 )
                {
                    final int promptY = meterY + ( ( buttonE.getHeight() >> 1 ) + 4 );
                    hintSprite.drawText( graphics, messageText, boxX + ( boxWidth >> 1 ), promptY, 17 );
                }
            }
        }
    }
}
