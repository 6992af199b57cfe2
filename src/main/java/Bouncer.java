import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Bouncer {
    GameCanvas canvas;
    int mode, timer, count;
    boolean dismissed;
    StateCache[] sprites;
    StateCache label, cap;
    Board layout;
    String[] titles, subtitles, footers;
    int[][] data;

    Bouncer(GameCanvas canvas) {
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
