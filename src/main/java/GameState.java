import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class GameState {
    GameCanvas canvas;
    int mode, timer, rows, cols, elapsed, travel, targetX, targetY, itemCount, timeLeft, timeLimit, level, strikes, trailLength, count;
    boolean dismissed, hasTarget, settling, failed;
    int[] pos, targetPos, prevCursor, fromPos, cellValues, cellIndex, routes, trail, iconOrder;
    Vector queue;
    Board board;
    StateCache[] items, labelSprites, buttonSprites;
    int[][] buttonOffsets;
    StateCache holdTimer, dropTimer, moveTimer, rightSprite, pathTimer, leftSprite, upSprite, playerSprite, layerTiles, topSprite, bottomSprite, filledSprite;

    GameState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

    void moveTo(int a, int[] b, boolean c) {
    }

    boolean canMove(int a, int b) {
        return false;
    }

}
