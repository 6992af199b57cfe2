import javax.microedition.lcdui.Graphics;

/** Skeleton: mode class of the minigame canvas; its rules are written by its own issue. */
public final class PanelMotion {
    GameCanvas canvas;
    int timer;

    PanelMotion(GameCanvas canvas, boolean flag) {
        this.canvas = canvas;
    }

    void run() {
    }

    void clear() {
    }

    int update(int ms) {
        return 0;
    }

    void paint(Graphics g) {
    }

    void setState(int n) {
    }

    void finish() {
    }

    void dismiss() {
    }

}
