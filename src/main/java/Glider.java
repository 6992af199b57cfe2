import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Glider {
    GameCanvas canvas;
    int mode, timer, ticks, size, pos;
    boolean dismissed, flag;
    StateCache[] wings;
    StateCache frames, digits, cursor, track;
    Board layout;
    byte[] cells, cellsAlt;

    Glider(GameCanvas canvas) {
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
