import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Gauge {
    GameCanvas canvas;
    int phase, timer, value, elapsed;
    boolean entering;
    Board layout;
    StateCache label;

    Gauge(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

}
