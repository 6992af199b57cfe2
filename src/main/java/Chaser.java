import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class Chaser {
    GameCanvas canvas;
    int phase, score, charge, target, releaseTime, multiplier, gain, bonusTime, flashTime, facing;
    boolean entering, released, autoRelease, fadeFlag;
    int[] pair;
    StateCache[] bands, glyphs, timers, feet, ports;
    StateCache walker, digit;

    Chaser(GameCanvas canvas) {
        this.canvas = canvas;
    }

    void setState(int n) {
    }

    void resetRound() {
    }

    void answer(int a) {
    }

    void draw(Graphics g) {
    }

    void drawCounter(Graphics g) {
    }

    void finish() {
    }

}
