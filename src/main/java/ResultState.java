import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class ResultState {
    GameCanvas canvas;
    int phase, timer, level, col, row, goalX, goalY, moveTime, direction, queueHead, queueTail;
    boolean entering, animating, showingTitle, flipped, timed, pendingTime, flipping, showMaze;
    StateCache[] sprites;
    int[][] cells;
    int[] moves;

    ResultState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    boolean scoreBonus() {
        return false;
    }

    int probe(int a, int b, int c) {
        return 0;
    }

    void finish() {
    }

}
