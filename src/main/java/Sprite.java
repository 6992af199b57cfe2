import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen's widget, built by the Renderer from a sprite record: a caption, then a list of
 * entries (items, choices, ranges and names), of which state is the selected one. Up and down
 * select, left and right change a choice or a range, fire chooses. Its two links are soft-key
 * commands; update hands on one event: {1, screen} to go to a screen, {0, event} for the links.
 */
public final class Sprite {
    public static Style errorStyle;
    public static Style smallStyle;
    public static Style plainStyle;
    public static Style boldStyle;
    /** Arrows around a choice's value: frame 0 left, 1 right. */
    public static StateCache choiceArrows;
    /** Arrows around a range's value: frame 0 left, 1 right. */
    public static StateCache rangeArrows;
    /** Marks the selected entry. */
    public static StateCache selectionMark;
    public static int choiceArrowWidth;
    public static int rangeArrowWidth;

    /** The selected entry. */
    public int state;
    String caption;
    Image captionImage;
    StateCache captionAnimation;
    int align;
    /** 0 lists the entries on the left, 1 centres them. */
    int layoutMode;
    /** Entries shown at once, 0 for as many as fit. */
    int rows;
    /**
     * Soft-key codes of the two links, -1 for none. Slot 0 is shown with priority 1 and slot 1
     * with priority 2.
     */
    final int[] links = {-1, -1};
    /** Per entry: {type, label, animation, images, knots, value, start, end, target}. */
    final Vector entries = new Vector();
    private boolean active;
    private int[] event;

    static final int ITEM = 0, NAME = 1, CHOICE = 2, RANGE = 3;

    void add(int type, String label, StateCache animation, Image[] images, String[] knots, int start, int end, int target) {
        // The value starts at start. Stored as {value, start, end, target}.
        entries.addElement(new Object[]{new Integer(type), label, animation, images, knots,
                new int[]{start, start, end, target}});
    }

    /** {value, start, end, target} of an entry. */
    int[] values(int index) {
        return (int[]) ((Object[]) entries.elementAt(index))[5];
    }

    int type(int index) {
        return ((Integer) ((Object[]) entries.elementAt(index))[0]).intValue();
    }

    public void setState(int state) {
        // An index past the last entry falls back to the first.
        this.state = state < entries.size() ? state : 0;
    }

    /** An active widget shows its link commands and starts with no event waiting. */
    public void setActive(boolean active) {
        this.active = active;
        event = null;
        if (active) {
            // Takes down the soft keys of whatever was active before.
            Screen.clearCommands();
            for (int slot = 0; slot < 2; slot++) {
                if (links[slot] != -1) {
                    Screen.addCommand(links[slot], slot + 1);
                }
            }
        }
    }

    public int[] update(int dt) {
        if (selectionMark != null) {
            selectionMark.tick(dt);
        }
        if (choiceArrows != null) {
            choiceArrows.tick(dt);
            rangeArrows.tick(dt);
        }
        // Each event is handed out once. The next update returns null unless a key set a new one.
        int[] result = event;
        event = null;
        return result;
    }

    public void handleKey(int key, int type) {
        if (!active || entries.size() == 0) {
            return;
        }
        // Type 3 carries a soft-key code. The first link chooses the selected entry, and the
        // second sends {0, code}.
        if (type == 3) {
            if (key == links[0]) {
                choose();
            } else if (key == links[1]) {
                event = new int[]{0, key};
            }
            return;
        }
        if (type != 0) {
            return;
        }
        int count = entries.size();
        int selected = state;
        switch (Screen.mapKey(key)) {
            case 50:
                // Adding count keeps the index non-negative: from 0 with 5 entries, up gives 4.
                state = (state + count - 1) % count;
                break;
            case 56:
                state = (state + 1) % count;
                break;
            case 52:
                change(-1);
                break;
            case 54:
                change(1);
                break;
            case 53:
                choose();
                break;
        }
        // The mark replays only when the selection moved, not for a change or a choose.
        if (state != selected && selectionMark != null) {
            selectionMark.setTime(0);
        }
    }

    /** A choice steps round its knots, a range moves between its ends. */
    private void change(int step) {
        int[] v = values(state);
        if (type(state) == CHOICE) {
            int knots = ((String[]) ((Object[]) entries.elementAt(state))[4]).length;
            // Wraps both ways: with 3 knots, left from 0 gives 2.
            v[0] = (v[0] + step + knots) % knots;
        } else if (type(state) == RANGE) {
            // Clamped to start..end: with 0..10, right at 10 stays 10.
            v[0] = Math.max(v[1], Math.min(v[2], v[0] + step));
        }
    }

    /** An item with a target screen goes there; anything else sends the first link's event. */
    private void choose() {
        int target = values(state)[3];
        // An item with target -1, and any choice, range or name, sends the first link's code.
        event = type(state) == ITEM && target != -1 ? new int[]{1, target} : new int[]{0, links[0]};
    }

    public void paint(Graphics g) {
        int width = Screen.width();
        int y = 4;
        if (captionImage != null) {
            g.drawImage(captionImage, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += captionImage.getHeight();
        }
        if (captionAnimation != null) {
            captionAnimation.draw(g, width >> 1, y);
            y += captionAnimation.getHeight();
        }
        if (caption != null) {
            boldStyle.drawText(g, caption, align == 1 ? width >> 1 : 4, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
            y += boldStyle.getHeight() + 4;
        }
        int line = plainStyle.getHeight() + 2;
        // A fixed row count, or as many lines as fit below the caption, but at least one.
        int shown = rows > 0 ? rows : Math.max(1, (Screen.height() - y) / line);
        // Centres the selection and clamps the window. With 10 entries, 4 shown and state 9, the
        // first shown is 6. Fewer entries than rows start at 0.
        int first = Math.max(0, Math.min(state - shown / 2, entries.size() - shown));
        for (int i = first; i < entries.size() && i < first + shown; i++, y += line) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String text = (String) entry[1];
            int[] v = values(i);
            if (type(i) == CHOICE) {
                text += ": " + ((String[]) entry[4])[v[0]];
            } else if (type(i) == RANGE) {
                text += ": " + v[0];
            }
            int x = layoutMode == 1 ? width >> 1 : choiceArrowWidth + 4;
            if (i == state) {
                g.setColor(0xCC6600);
                g.fillRect(0, y - 1, width, line);
                if (selectionMark != null) {
                    selectionMark.draw(g, 2, y);
                }
                StateCache arrows = type(i) == CHOICE ? choiceArrows : type(i) == RANGE ? rangeArrows : null;
                if (arrows != null) {
                    // The right arrow first: the time wraps on the sequence left picked, the left one's.
                    arrows.setFrame(1, -1, false);
                    arrows.draw(g, width - 2, y);
                    arrows.setFrame(0, -1, false);
                    arrows.draw(g, 2, y);
                }
            }
            Image[] images = (Image[]) entry[3];
            // A second image, when present, is the selected entry's.
            if (images != null && images[i == state && images.length > 1 ? 1 : 0] != null) {
                g.drawImage(images[i == state && images.length > 1 ? 1 : 0], x - 2, y, Graphics.TOP | Graphics.RIGHT);
            }
            if (entry[2] != null) {
                ((StateCache) entry[2]).draw(g, x - 2, y);
            }
            (i == state ? boldStyle : plainStyle).drawText(g, text, x, y, Graphics.TOP | (layoutMode == 1 ? Graphics.HCENTER : Graphics.LEFT));
        }
    }
}
