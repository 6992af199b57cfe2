import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The image cache and the queue of deferred work: frames whose images load later, one per
 * processPending call, so the loading screens can show progress between them.
 */
public final class Resources {
    private static final Hashtable images = new Hashtable();
    private static final Vector pending = new Vector();
    /** Set when a sequence released its frames: the next reclaim empties the cache. */
    private static boolean released;

    private Resources() {
    }

    public static FrameSequence[] loadSequences(int[] ids) {
        return loadSequences(ids, false);
    }

    static FrameSequence[] loadSequences(int[] ids, boolean preload) {
        FrameSequence[] sequences = new FrameSequence[ids.length];
        try {
            for (int i = 0; i < ids.length; i++) {
                sequences[i] = new FrameSequence(ids[i], preload);
            }
        } catch (IOException e) {
            throw new RuntimeException("sequence: " + e);
        }
        return sequences;
    }

    public static Image getCachedImage(int id) {
        return (Image) images.get(new Integer(id));
    }

    static void cache(int id, Image image) {
        images.put(new Integer(id), image);
    }

    static void queue(Frame frame) {
        pending.addElement(frame);
    }

    public static int getPendingCount() {
        return pending.size();
    }

    /** Loads the image of the oldest waiting frame. */
    public static void processPending() {
        if (pending.size() > 0) {
            // Oldest first. The frame leaves the queue before its image loads, so a load that
            // throws does not stay at the head.
            Frame frame = (Frame) pending.elementAt(0);
            pending.removeElementAt(0);
            frame.loadImage();
        }
    }

    /** Does all waiting work at once. */
    public static void finishLoading() {
        // Loops on the count rather than a snapshot, so work queued while loading is done too.
        while (pending.size() > 0) {
            processPending();
        }
    }

    /** Before a load: after a release the cache is emptied, so images no frame holds can go. */
    public static void reclaim() {
        if (released) {
            // Clears every image, including ones held by sequences still in use. Lookups for those
            // ids then miss until they are cached again.
            images.clear();
            released = false;
        }
    }

    /** A sequence changed: -1 means it released its frames, which also leave the queue. */
    public static void mark(FrameSequence sequence, int state) {
        if (state == -1) {
            released = true;
            // Walks backwards so a removal does not shift an unchecked frame into the slot just
            // passed.
            for (int i = pending.size(); --i >= 0; ) {
                if (((Frame) pending.elementAt(i)).owner == sequence) {
                    pending.removeElementAt(i);
                }
            }
        }
    }
}
