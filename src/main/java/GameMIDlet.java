import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows DCLobe on a canvas and runs one loop thread that updates and repaints it. Keys
 * and soft-key commands are queued and handed to DCLobe on that thread, before its update.
 */
public class GameMIDlet extends MIDlet implements Runnable, CommandListener {
    /** The minigames' debug keys ('#' and '*'), on with the system property debug.keys=true. */
    static boolean debugKeys;
    /**
     * The UI thread adds to this queue and the loop thread takes from it; Vector's methods are
     * synchronized.
     */
    final Vector events = new Vector();
    DCLobe lobe;
    Canvas canvas;
    volatile boolean running;

    protected void startApp() {
        // Only the first start builds the canvas and lobe; a resume after pauseApp reuses them.
        if (lobe == null) {
            debugKeys = "true".equals(System.getProperty("debug.keys"));
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    lobe.paint(g);
                    lobe.paintCurrent(g);
                }

                protected void keyPressed(int key) {
                    events.addElement(new int[]{key, 0});
                }

                protected void keyReleased(int key) {
                    events.addElement(new int[]{key, 1});
                }
            };
            Screen.display = canvas;
            canvas.setCommandListener(this);
            lobe = new DCLobe();
        }
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void commandAction(Command command, Displayable displayable) {
        int code = Screen.codeOf(command);
        // Commands that Screen does not know are dropped.
        if (code != -1) {
            // Type 0 is a press, 1 a release and 3 a command.
            events.addElement(new int[]{code, 3});
        }
    }

    /** Hands the queued keys to the screen; a command goes to handleKey as type 3, then to handleSoftKey. */
    void dispatch() {
        while (events.size() > 0) {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            lobe.handleKey(event[0], event[1]);
            if (event[1] == 3) {
                lobe.handleSoftKey(event[0]);
            }
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Keys are handed over before update, so this frame already sees them.
            dispatch();
            // The time since the previous frame; the first frame gets about 0.
            lobe.update((int) (now - last));
            last = now;
            canvas.repaint();
            canvas.serviceRepaints();
            // These flags are cleared only after serviceRepaints, so the paint that just ran still
            // saw them.
            Screen.transitioning = false;
            Screen.needsRedraw = false;
            try {
                // Aims at 40 ms a frame with a 5 ms minimum sleep; for example, 12 ms of work
                // sleeps 28 ms.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
