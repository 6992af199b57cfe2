import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator's default device in the test JVM, as Headless does, with the game's canvas. */
final class TestHost {
    static GameMIDlet midlet;
    /** Raw keys of the default device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static synchronized void start() throws Exception {
        // The emulator's device, bridge and record store are global, so they are set up only once
        // per JVM.
        if (midlet != null) {
            return;
        }
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // The context and the display refer to each other; the one-element array lets the context
        // return the display once it exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return new NoUiDisplayComponent();
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return TestHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        // The bridge and record store manager must be in place before the device is created.
        MIDletBridge.setMicroEmulator(common);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceFactory.setDevice(DeviceImpl.create(context, TestHost.class.getClassLoader(),
                "org/microemu/device/default/device.xml", J2SEDevice.class));
        midlet = new GameMIDlet();
        // An empty canvas is the display target, so painting happens only through the explicit
        // paint calls in run.
        midlet.canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        Screen.display = midlet.canvas;
    }

    /** A new start-up screen as the MIDlet makes it (its intro row index is static, so it starts again at 0). */
    static DCLobe lobe() throws Exception {
        start();
        set(DCLobe.class, null, "frameIndex", new Integer(0));
        Screen.clearCommands();
        midlet.events.removeAllElements();
        // A cached node belongs to the old start-up screen, so play must go through start-up
        // again.
        menu = null;
        return midlet.lobe = new DCLobe();
    }

    /** Runs a start-up screen with sound off until its node shows the first screen. */
    static Node toMenu() throws Exception {
        DCLobe lobe = lobe();
        Graphics g = graphics();
        while (!Screen.codes.contains(new Integer(7))) {
            lobe.update(500);
        }
        command(7);
        Node node;
        // A missing node or a currentScreen of -1 means no screen is shown yet.
        while ((node = (Node) get(lobe, "currentNode")) == null || node.currentScreen == -1) {
            lobe.update(40);
            lobe.paint(g);
        }
        return node;
    }

    private static Node menu;

    /**
     * Chooses a minigame from the main menu, as a player does, and loads it; the start-up runs once
     * per test JVM. Returns the canvas, with the round's intro message up (or, when this mode was
     * played before, already in play).
     */
    static GameCanvas play(int mode) throws Exception {
        return play(mode, true);
    }

    /** As play; a fresh game shows its intro message even when this mode was played before, and has no debug keys or exit request. */
    static GameCanvas play(int mode, boolean fresh) throws Exception {
        if (menu == null) {
            menu = toMenu();
        }
        while (menu.currentScreen != 0) {
            // Soft key 9 closes an open panel; otherwise soft key 1 goes back a screen.
            command(menu.panel != null ? 9 : 1);
            settle(menu);
        }
        int entry = 2;
        // Each mode from 51 up is one menu entry after entry 2, except 73, which has none. Mode 52
        // gives 3, and mode 75 gives 2 + 24 - 1 = 25.
        for (int m = 51; m < mode; m++) {
            entry += m == 73 ? 0 : 1;
        }
        // Sets the selection directly rather than scrolling to it.
        menu.sprite.state = entry;
        if (fresh) {
            java.util.Arrays.fill(menu.handler.canvas.messageShown, false);
            set(menu.handler.canvas, "debugKeys", Boolean.FALSE);
            menu.handler.canvas.exitRequested = false;
        }
        press(FIRE);
        settle(menu);
        return menu.handler.canvas;
    }

    /** Runs 100 ms, then until the node has settled, and gives the screen it shows. */
    static int menuScreen() throws Exception {
        run(100);
        settle(menu);
        return menu.currentScreen;
    }

    /** The state object of the canvas's mode. */
    static Object target(GameCanvas canvas) throws Exception {
        return get(canvas, "target");
    }

    /** Runs the program for ms of game time in 20 ms frames, painting each frame. */
    static void run(int ms) throws Exception {
        Graphics g = graphics();
        // The time is rounded up to whole frames: run(30) plays 40 ms and run(0) plays nothing.
        for (int t = 0; t < ms; t += 20) {
            // Queued keys are handed on before the frame updates, so they take effect in that
            // frame.
            midlet.dispatch();
            midlet.lobe.update(20);
            midlet.lobe.paint(g);
            midlet.lobe.paintCurrent(g);
        }
    }

    /** Lets the intro message grow, closes it with fire and starts play. */
    static void startRound(GameCanvas canvas) throws Exception {
        run(500);
        if (canvas.isActive()) {
            press(FIRE);
            run(100);
        }
    }

    /** Runs the energy out: the label slides in, the countdown ends, the round ends. */
    static void energyOut(GameCanvas canvas) throws Exception {
        set(canvas, "energy", new Integer(30));
        // 2600 ms covers the label, the countdown and the end of the round.
        run(2600);
    }

    /** Lets the result box grow, closes it with fire and gives the screen the node comes back to. */
    static int closeResult() throws Exception {
        run(500);
        press(FIRE);
        return menuScreen();
    }

    /** Moves a board's selection right until it is on entry. */
    static void select(Board board, int entry) throws Exception {
        // The entry must be reachable by moving right, or this never returns.
        while (board.selected != entry) {
            press(RIGHT);
        }
    }

    /** Selects a board's entry and fires on it. */
    static void pick(Board board, int entry) throws Exception {
        select(board, entry);
        press(FIRE);
    }

    /** Queues a key (type 0 press, 1 release) or a command (type 3) and lets the MIDlet hand it on. */
    static void key(int key, int type) {
        midlet.events.addElement(new int[]{key, type});
        midlet.dispatch();
    }

    /** Presses a key and holds it for one frame. */
    static void press(int key) throws Exception {
        key(key, 0);
        // The key is held for exactly one 20 ms frame before its release.
        run(20);
        key(key, 1);
    }

    static void command(int code) {
        key(code, 3);
    }

    /** Updates the start-up screen once, then until its node has no target left. */
    static void settle(Node node) {
        // Updates at least once, so a command just issued is taken even when the node looked
        // settled.
        do {
            midlet.lobe.update(40);
        } while (node.targetScreen != -1 || node.loading);
    }

    static Object get(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found; use the Class overload for a
        // superclass or static field.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static void set(Class type, Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The colour of one pixel of an image, without alpha. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops alpha so results compare with plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    static Graphics graphics() {
        return Image.createImage(Screen.width(), Screen.height()).getGraphics();
    }
}
