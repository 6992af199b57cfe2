import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Dispenser {
    GameCanvas canvas;
    int phase, timer, maxCount, targetValue, remaining, hitCount, capacity, tier, level, interval, count, selected;
    boolean entering;
    Board board;
    StateCache slot, activeSprite, hitTimer, missTimer;
    int[][] pos;
    int[] frames;

    Dispenser(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

}
