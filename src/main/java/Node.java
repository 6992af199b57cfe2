import javax.microedition.lcdui.Image;

/**
 * The screen graph, read from one resource. Screens are numbered: sprite (menu) screens first,
 * then panel screens, then branch screens. Data, big-endian:
 * u8 spriteCount, u8 panelCount, u8 branchCount, u8 start screen, u8 resetStates;
 * s8 group per screen (-1 none); s32 record offset per screen; then the records.
 * A sprite record is read by DCLobe; a panel record is a u8 count and that many s16 values; a
 * branch record is two s16 screens, the first taken when the Renderer's condition holds.
 */
public final class Node {
    public int targetScreen = -1;
    public int currentScreen = -1;
    public byte[] groups;
    public Renderer handler;
    public boolean loading;
    public Sprite sprite;
    public short[] panel;
    public short[] branches;
    public int groupLoadCount;
    public int screenLoadCount;
    public int loadTotal;
    public int loadProgress;
    public short[] pendingSprites;
    public Sprite[] sprites;
    public int layout;
    public boolean flushing;
    public boolean justEntered;
    public int holdTime;
    public byte[] data;
    public int[] offsets;
    public short[][] eventLinks;
    public int historyPos = -1;
    public int[] history = new int[16];
    public int spriteCount;
    public int panelCount;
    public int panelBase;
    public int branchBase;
    public short[][] panels;
    public short[][] branchTable;
    public boolean interactive;
    public boolean resetStates;
    public byte[] savedStates;

    public Node(int resId, Renderer handler) {
        this.handler = handler;
        handler.node = this;
        data = Device.loadData(resId);
        // Header counts are unsigned bytes, 0..255 each.
        spriteCount = data[0] & 255;
        panelCount = data[1] & 255;
        int branchCount = data[2] & 255;
        int start = data[3] & 255;
        // Any non-zero byte sets it.
        resetStates = data[4] != 0;
        int screens = spriteCount + panelCount + branchCount;
        panelBase = spriteCount;
        branchBase = spriteCount + panelCount;
        groups = new byte[screens];
        // The group bytes follow the 5-byte header directly.
        System.arraycopy(data, 5, groups, 0, screens);
        offsets = new int[screens];
        for (int i = 0; i < screens; i++) {
            // Worked example: with 10 screens, offset i sits at 15 + 4i and the records start at 5
            // + 10 + 40 = 55.
            offsets[i] = readInt(data, 5 + screens + 4 * i);
        }
        sprites = new Sprite[spriteCount];
        eventLinks = new short[spriteCount][];
        panels = new short[panelCount][];
        branchTable = new short[branchCount][];
        savedStates = new byte[screens];
        // The start screen goes in first, as history[0].
        goTo(start);
    }

    public boolean isLoadable(int screen) {
        return screen < spriteCount && Renderer.hasSprite(screen);
    }

    public void unloadSprite(int screen) {
        sprites[screen] = null;
    }

    public void loadPanel(int screen) {
        int position = offsets[screen];
        // A u8 count, then big-endian signed values. Worked example: bytes 0xFF, 0x38 give -200.
        short[] values = new short[data[position++] & 255];
        for (int i = 0; i < values.length; i++, position += 2) {
            values[i] = (short) ((data[position] << 8) | (data[position + 1] & 255));
        }
        // Panel screens are stored from 0, counted from panelBase.
        panels[screen - panelBase] = values;
    }

    public void loadBranches(int screen) {
        int position = offsets[screen];
        branchTable[screen - branchBase] = new short[]{
                (short) ((data[position] << 8) | (data[position + 1] & 255)),
                (short) ((data[position + 2] << 8) | (data[position + 3] & 255))};
    }

    /** Makes screen the target and records it in the history; -1 does nothing, -3 goes back. */
    public void goTo(int screen) {
        if (screen == -3) {
            goBack();
        } else if (screen != -1) {
            // When the history is full at 16, the oldest entry is dropped. Worked example: the
            // copy moves 15 entries down, historyPos becomes 14, and the new screen lands at 15.
            if (historyPos == history.length - 1) {
                System.arraycopy(history, 1, history, 0, historyPos--);
            }
            history[++historyPos] = screen;
            targetScreen = screen;
        }
    }

    /** Targets the screen before the current one; arriving there moves historyPos back to it. */
    public void goBack() {
        if (historyPos > 0) {
            // Only the target changes here. At position 0 there is nothing to go back to.
            targetScreen = history[historyPos - 1];
        }
    }

    /** 0..100 while loading, -1 otherwise. */
    public int getProgress() {
        if (!loading) {
            return -1;
        }
        // No items counts as done, which keeps the division off zero. Worked example: 2 of 3 gives
        // 66.
        return loadTotal == 0 ? 100 : loadProgress * 100 / loadTotal;
    }

    public static int readInt(byte[] buf, int pos) {
        // The top byte is left unmasked so that it carries the sign.
        return (buf[pos] << 24) | ((buf[pos + 1] & 255) << 16) | ((buf[pos + 2] & 255) << 8) | (buf[pos + 3] & 255);
    }

    /**
     * Reads a graphics block for count slots: u8 kind, 0 none; 1 count s32 image ids (-1 none);
     * 2 an s32 sprite-set id, played as a looping animation. Both outputs are written on every call.
     */
    public static int readGraphics(byte[] buf, int pos, int count, Image[][] imgOut, StateCache[] animOut) {
        // Read signed: a kind above 127 matches neither branch and leaves both outputs null.
        int kind = buf[pos++];
        imgOut[0] = null;
        animOut[0] = null;
        if (kind == 1) {
            imgOut[0] = new Image[count];
            for (int i = 0; i < count; i++, pos += 4) {
                int id = readInt(buf, pos);
                // A cache miss loads and caches the image. Id -1 leaves its slot null.
                if (id != -1 && (imgOut[0][i] = Resources.getCachedImage(id)) == null) {
                    Resources.cache(id, imgOut[0][i] = Device.loadImage(id));
                }
            }
        } else if (kind == 2) {
            animOut[0] = new StateCache(Sprites.load(readInt(buf, pos), false), true);
            // Skips the id so that the returned position points past the block.
            pos += 4;
        }
        return pos;
    }

    /** A group byte: 255 is none (-1). */
    public static short toIndex(byte group) {
        // Worked example: 255 gives -1, and 7 gives 7.
        return (short) ((group & 255) == 255 ? -1 : group & 255);
    }
}
