import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class IntroState {
    GameCanvas canvas;
    int phase, score, chooseTime, revealTime, speed;
    boolean entering, choosing, revealing, flipped, turned;
    StateCache[] frames;

    IntroState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void finish() {
    }

    void showRank(int a) {
    }

    void drawFrame(Graphics g, int index, int x, int y, int shift, int transform, int tilt) {
    }

}
