/*
 * Draws text in one font and colour, optionally outlined, and measures it with the same font, so
 * callers can lay out lines by getHeight and textWidth.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a font, a text colour and an outline colour (-1 for no outline).
 */
public final class Style {
    private final Font font;
    private final int color;
    private final int outline;

    public Style(Font font, int color, int outline) throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        // The four copies one pixel off in each direction go first, so the main copy drawn last in
        // the text colour covers their middle and only a rim shows.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public int textWidth(String text) {
        return font.stringWidth(text);
    }

    public int getHeight() {
        return font.getHeight();
    }
}
