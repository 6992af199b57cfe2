import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Animator {
    GameCanvas canvas;
    int mode, timer, angle, count, selected, fadeAmount;
    boolean dismissed;
    StateCache dial, hintSprite, labelSprite, ring, ringAlt;
    StateCache[][][] frames, labels;
    int[][] points, items;
    Board layout, guide;
    String[] labelsText, hints;

    Animator(GameCanvas canvas) {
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
