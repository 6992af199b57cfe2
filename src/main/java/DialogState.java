import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class DialogState {
    GameCanvas canvas;
    int phase, timer, count, cursor, step, position, branch, playTime, sel, pos;
    boolean entering, swapMode, showCursor;
    StateCache[][] choices;
    StateCache bar, hud, failTimer, footer;
    StateCache[][][] cellSprites;
    int[][][] rowData;

    DialogState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

    void swapRows(int a, int b, boolean c) {
    }

    static int spanOf(int kind) {
        return 0;
    }

}
