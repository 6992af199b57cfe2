import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's handler of the screen graph: it builds the menu widgets from their records, and runs
 * the panel screens, each a minigame of the one GameCanvas: its panel record holds the mode.
 */
public final class Renderer {
    /** Set by the Node that this renderer handles. */
    Node node;
    final GameCanvas canvas;
    /** The player's key as the canvas reads it, set from the key events handed here. */
    private final Input input = new Input();
    /** Milliseconds of minigame time since the last restart. */
    private int counter;

    public Renderer(DCLobe lobe, Style small, Style plain, Style bold) {
        // The canvas shares input, so the key state set in handleScreenKey is what it reads.
        canvas = new GameCanvas(this, input, small, plain, bold);
        if (GameMIDlet.debugKeys) {
            canvas.enableDebugKeys();
        }
    }

    private boolean isPanel(int screen) {
        return screen >= node.panelBase && screen < node.branchBase;
    }

    /** The minigame mode of a panel screen. */
    private int modeOf(int screen) {
        // The panel record is read on first use and kept afterwards.
        if (node.panels[screen - node.panelBase] == null) {
            node.loadPanel(screen);
        }
        // The mode is the record's first value, so a panel record needs at least one.
        return node.panels[screen - node.panelBase][0];
    }

    /** Each group tag is a group of its own. */
    public static boolean sharesGroup(byte a, byte b) {
        return false;
    }

    public static int getLayout(int screen) {
        return 0;
    }

    /** Every sprite screen has a widget record. */
    public static boolean hasSprite(int screen) {
        return true;
    }

    public static void setLayoutMode(Sprite sprite, byte mode) {
        sprite.layoutMode = mode;
    }

    public static void setCaption(Sprite sprite, String text, Image image, byte align) {
        sprite.caption = text;
        sprite.captionImage = image;
        sprite.align = align;
    }

    /** Screens with a widget or a panel take keys. */
    public static boolean isInteractive(int screen) {
        return true;
    }

    public static void drawLoading(Graphics g, int progress) {
        DCLobe.drawProgressBar(g, progress);
    }

    /** Groups load nothing beyond their widgets, which the Node builds. */
    public void releaseGroup(byte tag) {
    }

    public int getGroupLoadCount(byte tag) {
        return 0;
    }

    public void loadGroupItem(byte tag, int i) {
    }

    /** A minigame loads in three steps: its mode, its sprites, then a new round. */
    public int getScreenLoadCount(int screen) {
        // These three steps must match the 0, 1 and other branches of loadScreenItem.
        return isPanel(screen) ? 3 : 0;
    }

    public void loadScreenItem(int screen, int step) {
        // Order matters: the mode is set before setup builds its sprites, and reset comes before
        // restart.
        if (step == 0) {
            canvas.setMode(modeOf(screen));
        } else if (step == 1) {
            canvas.setup(modeOf(screen));
        } else {
            canvas.reset();
            canvas.restart();
        }
    }

    /** DCLobe itself draws the loading bar while the node loads. */
    public void setLoading(boolean loading) {
    }

    public void onSpriteEvent(int screen, Sprite sprite, int phase) {
    }

    /** The record's third byte is the number of entries shown at once. */
    public void configureSprite(int screen, Sprite sprite, int startIdx, int itemCount, int rows) {
        sprite.rows = rows;
    }

    /** Text id -1 is no text. */
    public String getText(int screen, int textId, int entry) {
        return textId == -1 ? null : Texts.get(textId);
    }

    public void setAnimatedCaption(Sprite sprite, String text, StateCache animation, byte align) {
        sprite.caption = text;
        sprite.captionAnimation = animation;
        sprite.align = align;
    }

    public void setLink(Sprite sprite, byte eventId, int slot) {
        sprite.links[slot] = eventId;
    }

    /** Type 0 is an item, whose group is the screen it leads to; type 1 a name. */
    public void addItem(int screen, Sprite sprite, int idx, int type, String label, StateCache animation, Image[] images, int group) {
        // Any type other than 0 is taken as a name.
        sprite.add(type == 0 ? Sprite.ITEM : Sprite.NAME, label, animation, images, null, 0, 0, group);
    }

    public void addChoice(int screen, Sprite sprite, int idx, String label, StateCache animation, Image[] images,
                          String[] knots, StateCache knotAnimation, Image[] knotImages, int group) {
        sprite.add(Sprite.CHOICE, label, animation, images, knots, 0, 0, group);
    }

    public void addRange(int screen, Sprite sprite, int idx, String label, StateCache animation, Image[] images,
                         int start, int end, int group) {
        sprite.add(Sprite.RANGE, label, animation, images, null, start, end, group);
    }

    public void finishSprite(Sprite sprite) {
    }

    public void enterScreen(int screen, Sprite sprite) {
    }

    /** Branch screens test whether sound is on. */
    public boolean checkCondition(int screen) {
        // Any sound level other than 0 counts as on.
        return Device.getSoundLevel() != 0;
    }

    /** The screen to go to next, or -1 to stay; a minigame that ends or is left goes back. */
    public int updateScreen(int screen, int dt) {
        if (isPanel(screen)) {
            // The counter only grows on panel screens.
            counter += dt;
            // Any non-zero result from advance ends the minigame. -3 makes Node.goTo go back.
            return canvas.advance(dt) != 0 ? -3 : -1;
        }
        return -1;
    }

    public void paintScreen(int screen, Graphics g) {
        if (isPanel(screen)) {
            canvas.paint(g);
            return;
        }
        g.setColor(0xFFFFFF);
        // Other screens get a white background. Their widgets are drawn by paintSprite.
        g.fillRect(0, 0, Screen.width(), Screen.height());
    }

    public void paintSprite(int screen, Graphics g, Sprite sprite) {
        sprite.paint(g);
    }

    public void paintOverlay(int screen, Graphics g) {
    }

    public void handleScreenKey(int screen, int key, int type) {
        if (type == 0) {
            // A press sets both flags. A release clears only held, so the tap waits until
            // something takes it.
            input.held = input.tapped = true;
        } else if (type == 1) {
            input.held = false;
        }
        if (isPanel(screen)) {
            // input is updated for every screen first. Only panel screens pass the key on to the
            // canvas.
            canvas.onKey(key, type);
        }
    }

    /** The bottom of the minigames' play area. */
    public int getBottom() {
        return Screen.height();
    }

    /** A message box starts growing: the minigame time counts from 0 again. */
    public void restart() {
        // getCounter counts from this zero.
        counter = 0;
    }

    public int getCounter() {
        return counter;
    }

    /** The menu is the node's first screen. */
    public void openMenu() {
        // This pushes the screen again through goTo rather than going back through the history.
        node.goTo(node.history[0]);
    }
}
