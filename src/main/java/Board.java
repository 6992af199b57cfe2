import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of entries, each a text, a sprite or both, under a header, with two soft-key commands. The
 * minigame canvas shows its messages in one: the canvas draws the frame and grows it, paint draws
 * the header and the wrapped text inside. The minigames let the player pick an entry from a board
 * of cells that draws itself at the bottom of the screen, left and right moving the selection.
 * step hands on one event: {0, command} for fire or for one of the board's commands.
 */
public final class Board {
    /**
     * configure's layouts: TEXT stacks the entries as lines of text wrapped to the box; CELLS puts
     * them in cells, a row of columns cells after another, left to right.
     */
    static final int TEXT = 1;
    static final int CELLS = 101;

    /** The board's two soft-key commands, -1 for none; fire counts as the first. */
    public int[] commands = {-1, -1};
    /** Moving the selection past one end goes on at the other end. */
    public boolean wrap;
    /** The selected entry, counted from 0. */
    public int selected;
    /** Each entry's sprite, null for an entry without one. */
    public StateCache[] slots = new StateCache[0];
    /** The size of the box, as resize set it. */
    public int boxWidth;
    public int boxHeight;

    private int layout;
    private int columns;
    private int gap;
    private int padding;
    private String header;
    private StateCache headerSprite;
    private int headerAlign;
    /** Per entry: its text (null for none), the frame of its sprite, and its alignment (1 centred, 0 left). */
    private String[] texts = new String[0];
    private int[] frames = new int[0];
    private int[] aligns = new int[0];
    /** TEXT layout: the lines, each {entry, start, end} of the entry's text, or {entry, -1, -1} for its sprite. */
    private final Vector lines = new Vector();
    /** TEXT layout: the first line shown; up and down move it while there is more text below. */
    private int top;
    /**
     * The one event waiting for step; a newer event replaces an older one that has not been
     * stepped yet.
     */
    private int[] event;

    /**
     * layout is TEXT (the message box, 1) or CELLS (a choice board, 101); columns is the number of
     * cells to a row (1 for a text box); gap is the space in pixels between lines and between cells.
     */
    public void configure(int layout, int columns, int gap) {
        this.layout = layout;
        this.columns = columns;
        this.gap = gap;
    }

    /** The space in pixels between the box's edge and its text (9), or a cell's edge and its content (2). */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setHeader(String text, StateCache sprite, int align) {
        header = text;
        headerSprite = sprite;
        headerAlign = align;
    }

    /**
     * Puts an entry at index, in place of the one there, or after the last one for -1: the canvas
     * puts each message at 0, the choice boards add theirs one after another. Its sprite is put on
     * frame, and reset() puts it back there.
     */
    public void addEntry(int frame, int align, String text, StateCache sprite, int index) {
        // An index other than -1 or the current count must already exist, or the array writes
        // throw.
        int count = texts.length;
        // Growing copies all four arrays one longer, so they always keep the same length.
        if (index == -1 || index == count) {
            index = count;
            texts = (String[]) copy(texts, new String[count + 1], count);
            frames = (int[]) copy(frames, new int[count + 1], count);
            aligns = (int[]) copy(aligns, new int[count + 1], count);
            slots = (StateCache[]) copy(slots, new StateCache[count + 1], count);
        }
        texts[index] = text;
        frames[index] = frame;
        aligns[index] = align;
        slots[index] = sprite;
        if (sprite != null) {
            sprite.setFrame(frame);
        }
    }

    /** A text entry of a label and its value, shown one after the other, added after the last one. */
    public void addEntry(int frame, int align, String label, String value) {
        addEntry(frame, align, label + value, null, -1);
    }

    private static Object copy(Object from, Object to, int count) {
        System.arraycopy(from, 0, to, 0, count);
        return to;
    }

    public void select(int index) {
        selected = index;
    }

    /** Clears the marks: every entry's sprite goes back to the frame it was added with. */
    public void reset() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].setFrame(frames[i]);
            }
        }
    }

    /** Type 0 is a press, 1 a release, 3 a soft-key command. */
    public void handleKey(int key, int type) {
        if (type == 3) {
            // Soft keys other than the board's two are ignored.
            if (key == commands[0] || key == commands[1]) {
                event = new int[]{0, key};
            }
            return;
        }
        // Releases do nothing.
        if (type != 0) {
            return;
        }
        // Mapped codes other than these are ignored.
        switch (Screen.mapKey(key)) {
            case 53:
                event = new int[]{0, commands[0]};
                break;
            case 52:
                move(-1);
                break;
            case 54:
                move(1);
                break;
            case 50:
                // Up stops at the first line.
                if (top > 0) {
                    top--;
                }
                break;
            case 56:
                // Down moves only while the text from top onwards is higher than the box, that is,
                // while some of it is cut off below.
                if (walk(null, 0, 0, top, Integer.MAX_VALUE) > boxHeight) {
                    top++;
                }
                break;
        }
    }

    private void move(int step) {
        int count = texts.length;
        int next = selected + step;
        // With six entries and entry 5 selected, a step of 1 gives 0 when wrap is on and stays at
        // 5 when it is off.
        if (next < 0) {
            next = wrap ? count - 1 : 0;
        } else if (next >= count) {
            next = wrap ? 0 : count - 1;
        }
        selected = next;
    }

    /** Moves the entries' sprites on and hands on the waiting event, or null. */
    public int[] step(int ms) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].tick(ms);
            }
        }
        int[] result = event;
        // Each event is handed on only once.
        event = null;
        return result;
    }

    /**
     * Shows the board's commands as soft keys (the caller has cleared the others). fresh also drops
     * an event not yet stepped: the box starts anew; false is for a screen coming back to a box
     * that was already up.
     */
    public void showCommands(boolean fresh) {
        for (int i = 0; i < 2; i++) {
            if (commands[i] != -1) {
                Screen.addCommand(commands[i], 0);
            }
        }
        if (fresh) {
            event = null;
        }
    }

    /** The height the board needs at width w, at most h. */
    public int measure(int w, int h) {
        if (layout == CELLS) {
            // Rows round up: 7 entries at 3 to a row take 3 rows. The last row has no gap below
            // it.
            int rows = (texts.length + columns - 1) / columns;
            return Math.min(h, rows * (cellHeight() + gap) - gap);
        }
        // The text is wrapped to the width inside the padding, so measuring also rebuilds the
        // lines.
        wrap(w - (padding << 1));
        return Math.min(h, walk(null, 0, 0, 0, Integer.MAX_VALUE));
    }

    /** keep false shows the text from its first line again. */
    public void resize(int w, int h, boolean keep) {
        boxWidth = w;
        boxHeight = h;
        if (layout == TEXT) {
            wrap(w - (padding << 1));
        }
        if (!keep) {
            top = 0;
        }
    }

    /** A board of cells, drawn across 9/10 of the screen, standing on the bottom margin. */
    public void draw(Graphics g) {
        int width = Screen.width() * 9 / 10;
        // The board is measured and resized on every draw; keep set to true holds the scroll
        // position.
        resize(width, measure(width, Screen.height()), true);
        // The shift binds after the subtraction, so the box is centred across the screen.
        paint(g, Screen.width() - width >> 1, Screen.height() - Screen.margin() - boxHeight);
    }

    /**
     * A box grown to amount of full (the Animator's guide, full 400), centred on the screen in the
     * canvas's frame, as the canvas draws its message box; the contents show at full size only.
     */
    public void draw(Graphics g, int amount, int full) {
        // At amount 200 of 400, the box is half its full size in each direction.
        int width = boxWidth * amount / full;
        int height = boxHeight * amount / full;
        int x = Screen.width() - width >> 1;
        int y = Screen.height() - height >> 1;
        GameCanvas.drawFrame(g, x, y - 2, width, height);
        if (amount == full) {
            paint(g, x, y);
        }
    }

    /** Draws the contents in the box of boxWidth x boxHeight at (x, y). */
    public void paint(Graphics g, int x, int y) {
        if (layout == TEXT) {
            walk(g, x, y, top, boxHeight);
            return;
        }
        // Gaps come only between cells: width 200, gap 4 and 3 columns give cells of (200 - 8) / 3
        // = 64.
        int cellWidth = (boxWidth - gap * (columns - 1)) / columns;
        int cellHeight = cellHeight();
        for (int i = 0; i < texts.length; i++) {
            int cellX = x + i % columns * (cellWidth + gap);
            int cellY = y + i / columns * (cellHeight + gap);
            fillPanel(g, cellX, cellY, cellWidth, cellHeight, 12582504, 8967835, 3);
            g.setColor(4882242);
            g.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);
            if (i == selected) {
                // The selected cell gets a second rectangle one pixel inside the first.
                g.drawRect(cellX + 1, cellY + 1, cellWidth - 3, cellHeight - 3);
            }
            cellY += padding;
            if (slots[i] != null) {
                drawSprite(g, slots[i], cellX, cellWidth, aligns[i], cellY);
                cellY += slots[i].getHeight() + gap;
            }
            if (texts[i] != null) {
                drawText(g, Sprite.smallStyle, texts[i], cellX, cellWidth, aligns[i], cellY);
            }
        }
    }

    /** CELLS layout: every cell is as high as the highest content, a sprite over a text. */
    private int cellHeight() {
        int height = 0;
        for (int i = 0; i < texts.length; i++) {
            int h = 0;
            if (slots[i] != null) {
                h = slots[i].getHeight() + gap;
            }
            if (texts[i] != null) {
                h += Sprite.smallStyle.getHeight() + gap;
            }
            // h - gap drops the gap after the last content; an empty entry yields -gap, which the
            // max with the running height ignores.
            height = Math.max(height, h - gap);
        }
        // Padding goes both above and below the content.
        return height + (padding << 1);
    }

    /** The left edge of something w wide in a space of width at x: centred for align 1, else after the padding. */
    private int place(int x, int width, int align, int w) {
        // The shift binds after the subtraction: the result is x + (width - w) / 2.
        return align == 1 ? x + (width - w >> 1) : x + padding;
    }

    /** Draws the sprite with the top of its region at y, placed as place() says. */
    private void drawSprite(Graphics g, StateCache sprite, int x, int width, int align, int y) {
        sprite.draw(g, place(x, width, align, sprite.getWidth()) + sprite.getOffsetX(), y + sprite.getOffsetY());
    }

    private void drawText(Graphics g, Style style, String text, int x, int width, int align, int y) {
        style.drawText(g, text, place(x, width, align, style.textWidth(text)), y, Graphics.TOP | Graphics.LEFT);
    }

    /** TEXT layout: breaks the entries' texts into lines no wider than width, at spaces where it can. */
    private void wrap(int width) {
        lines.removeAllElements();
        Style style = Sprite.plainStyle;
        for (int i = 0; i < texts.length; i++) {
            if (slots[i] != null) {
                lines.addElement(new int[]{i, -1, -1});
            }
            String text = texts[i];
            if (text == null) {
                continue;
            }
            int length = text.length();
            int start = 0;
            while (start < length) {
                int end = start;
                int space = -1;
                // The line grows one character at a time while it fits, and stops before a
                // newline.
                while (end < length && text.charAt(end) != '\n'
                        && style.textWidth(text.substring(start, end + 1)) <= width) {
                    if (text.charAt(end) == ' ') {
                        space = end;
                    }
                    end++;
                }
                // Only a line cut by width needs a break point; a newline or the end of the text
                // already is one.
                if (end < length && text.charAt(end) != '\n') {
                    // A word runs over the edge: the line ends at the last space, or a word wider
                    // than the whole line is cut.
                    if (space > start) {
                        // A space at start is not used, since it would give an empty line.
                        end = space;
                    } else if (end == start) {
                        // A single character wider than the width goes on a line of its own, so
                        // the loop always moves on.
                        end++;
                    }
                }
                lines.addElement(new int[]{i, start, end});
                start = end;
                // One space or newline after the break is skipped, so the next line does not begin
                // with it.
                if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                    start++;
                }
            }
        }
    }

    /**
     * TEXT layout: the header, then the lines from first on as far as they fit in height, drawn in
     * the box at (x, y) when g is not null. Returns the height they take, with the padding.
     */
    private int walk(Graphics g, int x, int y, int first, int height) {
        int used = padding;
        if (headerSprite != null) {
            if (g != null) {
                drawSprite(g, headerSprite, x, boxWidth, headerAlign, y + used);
            }
            used += headerSprite.getHeight() + gap;
        }
        if (header != null) {
            if (g != null) {
                drawText(g, Sprite.boldStyle, header, x, boxWidth, headerAlign, y + used);
            }
            used += Sprite.boldStyle.getHeight() + gap;
        }
        for (int i = first; i < lines.size(); i++) {
            int[] line = (int[]) lines.elementAt(i);
            int entry = line[0];
            int h = line[1] == -1 ? slots[entry].getHeight() : Sprite.plainStyle.getHeight();
            // The first line that does not fit stops the walk, which keeps the bottom padding
            // free.
            if (used + h > height - padding) {
                break;
            }
            if (g != null) {
                if (line[1] == -1) {
                    drawSprite(g, slots[entry], x, boxWidth, aligns[entry], y + used);
                } else {
                    drawText(g, Sprite.plainStyle, texts[entry].substring(line[1], line[2]), x, boxWidth, aligns[entry], y + used);
                }
            }
            used += h + gap;
        }
        // Drops the gap after the last item and adds the bottom padding.
        return used - gap + padding;
    }

    /** Teardown: lets go of the images of the sprites it holds. */
    public void flush() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                slots[i].release();
            }
        }
        if (headerSprite != null) {
            headerSprite.release();
        }
    }

    /**
     * Fills the rectangle with a gradient from c1 at the top to c2 at the bottom, in bands of band
     * pixels each (every caller gives 3).
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h, int c1, int c2, int band) {
        for (int i = 0; i < h; i += band) {
            // Each channel goes linearly from c1 at i = 0 towards c2 at i = h; halfway down, it is
            // at their mean.
            int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * i / h;
            int gr = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * i / h;
            int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / h;
            g.setColor(r << 16 | gr << 8 | b);
            // The last band is cut to what is left of h; an h of 0 or less draws nothing.
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
    }
}
