import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A screen driven by the host: update, paint and keys come from its loop. The statics give every
 * class the display size, the key mapping and the soft-key commands of the host canvas.
 */
public abstract class Screen {
    /** Set while a node resolves a pending screen change; the host clears it after a repaint. */
    public static boolean transitioning;
    /** A repaint is wanted; the host clears it after a repaint. */
    public static boolean needsRedraw;
    /** The host canvas the screens draw on and whose soft keys they set. */
    static Canvas display;
    /** The commands now shown, and the command code of each. */
    static Vector commands = new Vector();
    /**
     * Runs parallel to commands: the code of commands[i] is codes[i].
     */
    static Vector codes = new Vector();

    public abstract void update(int deltaTime);

    public abstract void paint(javax.microedition.lcdui.Graphics g);

    public abstract void handleKey(int key, int type);

    public abstract void handleSoftKey(int code);

    public abstract void paintCurrent(javax.microedition.lcdui.Graphics g);

    /** Called once when the staged loading ends: the start menu's soft keys go. */
    public void onReady() {
        clearCommands();
    }

    public static int width() {
        return display.getWidth();
    }

    public static int height() {
        return display.getHeight();
    }

    /** The space kept free at the top and bottom of the display. */
    public static int margin() {
        // A 320-pixel-high display keeps 10 pixels.
        return height() / 32;
    }

    /** Maps a raw key to its keypad code: 50 up, 52 left, 53 fire, 54 right, 56 down; other keys stay. */
    public static int mapKey(int key) {
        int action;
        try {
            // getGameAction rejects an invalid key code, and such a key comes back unchanged.
            action = display.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return key;
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
        }
        return key;
    }

    /** Clears every soft-key command. */
    public static void clearCommands() {
        for (int i = 0; i < commands.size(); i++) {
            // Each command is taken off the canvas before the lists are emptied, or it would stay
            // shown with no code.
            display.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        codes.removeAllElements();
    }

    /**
     * Shows the soft-key command of the given code, as the command table registered it, with the
     * given priority. A chosen command comes back to the screen as that code.
     */
    public static void addCommand(int code, int priority) {
        // A code already shown is not added a second time, whatever the priority.
        if (codes.contains(new Integer(code))) {
            return;
        }
        Command command = Device.createCommand(code, priority);
        commands.addElement(command);
        codes.addElement(new Integer(code));
        display.addCommand(command);
    }

    /** The code of a shown command, or -1. */
    static int codeOf(Command command) {
        int i = commands.indexOf(command);
        // A command that is no longer shown, such as one cleared with an earlier screen, gives -1.
        return i < 0 ? -1 : ((Integer) codes.elementAt(i)).intValue();
    }
}
