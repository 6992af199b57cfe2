import java.util.Vector;

import javax.microedition.lcdui.Graphics;


/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class MapState {
    GameCanvas canvas;
    int state, timer, cols, rows, width, height;
    boolean dismissed;
    StateCache[] tiles, markers, marks;
    StateCache cursor, legend, hud;
    int[] cellTypes;
    int[][] cellSprites;
    int[][][] overlays;
    Vector labels, overlayLabels, paths;

    MapState(GameCanvas canvas) {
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
