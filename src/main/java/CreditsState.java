import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class CreditsState {
    GameCanvas canvas;
    int mode, bonusPoints, x, y, w, scroll, wait, lineTime, lineIndex, lineCount, row, col, need;
    boolean entering, flag;
    int[] order;
    StateCache[] roles;
    StateCache title, wrongTimer, okTimer, digits;

    CreditsState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

}
