import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class EndingState {
    GameCanvas canvas;
    int mode, timer, rows, cols, dx, dy, cx, cy;
    boolean dismissed;
    StateCache[] tiles;
    StateCache marker, selSprite;
    int[] cells;

    EndingState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    int update(int ms) {
        return 0;
    }

    void finish() {
    }

}
