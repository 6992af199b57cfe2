import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a FrameSequence: an image placed at (offsetX, offsetY) from the anchor, of the given
 * size. Its data is the offset and size (bytes or shorts, as the sequence says) and an s32 image id
 * (-1 for none). A frame that is not preloaded waits in the Resources queue for its image.
 */
public final class Frame {
    /** The Graphics the frames draw on, set by StateCache.draw before a sequence renders. */
    static Graphics graphics;

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    int imageId = -1;
    Image image;
    final boolean shared;
    final FrameSequence owner;

    public Frame(boolean shared, FrameSequence owner) {
        this.shared = shared;
        this.owner = owner;
    }

    public void load(DataInputStream in, boolean isByte, boolean preload) throws IOException {
        if (isByte) {
            // The byte form reads signed offsets (-128..127) and unsigned sizes (0..255); the
            // short form reads all four as signed 16-bit values.
            offsetX = in.readByte();
            offsetY = in.readByte();
            width = in.read();
            height = in.read();
        } else {
            offsetX = in.readShort();
            offsetY = in.readShort();
            width = in.readShort();
            height = in.readShort();
        }
        imageId = in.readInt();
        // With -1 there is no image, and draw does nothing.
        if (imageId != -1) {
            if (preload) {
                loadImage();
            } else {
                // Until the queue loads it, image stays null and the frame draws nothing.
                Resources.queue(this);
            }
        }
    }

    void loadImage() {
        // An image is loaded from its pack once per id, and frames with the same id share the
        // cached copy.
        if ((image = Resources.getCachedImage(imageId)) == null) {
            Resources.cache(imageId, image = Device.loadImage(imageId));
        }
    }

    /** Draws the frame with its anchor at (x, y); the time within the frame changes nothing here. */
    public void draw(int x, int y, int time) {
        if (image != null) {
            graphics.drawImage(image, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void release() {
        // Afterwards the frame draws nothing until loadImage runs again.
        image = null;
    }
}
