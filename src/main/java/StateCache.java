import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite over several FrameSequences: setFrame picks the sequence and restarts its
 * time, tick moves the time on, draw shows the frame of that time. A looping sprite wraps its
 * time; a one-shot one is done once the time passes the sequence's duration.
 */
public final class StateCache {
    private final FrameSequence[] sequences;
    private final boolean loop;
    private FrameSequence current;
    private int time;

    public StateCache(FrameSequence[] sequences, boolean loop) {
        this.sequences = sequences;
        this.loop = loop;
        // Starts on sequence 0, so the array needs at least one sequence.
        current = sequences[0];
    }

    public void setFrame(int index) {
        setFrame(index, -1, true);
    }

    /** Picks sequence index; with restart the time goes to 0, then a time of 0 or more is set. */
    public void setFrame(int index, int time, boolean restart) {
        current = sequences[index];
        if (restart) {
            // Restart runs first, so an explicit time wins. A time of -1 without restart keeps the
            // running time, as the menu arrows use.
            this.time = 0;
        }
        if (time >= 0) {
            this.time = time;
        }
    }

    /** The number of sequences. */
    public int getFrameCount() {
        return sequences.length;
    }

    public void tick(int ms) {
        time += ms;
        int duration = current.getTotalDuration();
        // MAX_VALUE marks a frame held forever and never wraps. A zero duration is skipped to
        // avoid a modulo by zero.
        if (loop && duration != Integer.MAX_VALUE && duration > 0) {
            time %= duration;
        }
    }

    public boolean isDone() {
        return !loop && time >= current.getTotalDuration();
    }

    public void draw(Graphics g, int x, int y) {
        // The frame draws through this shared Graphics, so it is set before every render.
        Frame.graphics = g;
        current.renderFrame(x, y, time);
    }

    /** Frame k of the current sequence. */
    public Frame get(int k) {
        return current.getFrame(k);
    }

    /** All frames of the current sequence, one region each. */
    public Frame[] regions() {
        Frame[] frames = new Frame[current.getFrameCount()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = current.getFrame(i);
        }
        return frames;
    }

    /** Distance from the region's left edge to the anchor. */
    public int getOffsetX() {
        return -current.getOriginX();
    }

    /** Distance from the region's top edge to the anchor. */
    public int getOffsetY() {
        return -current.getOriginY();
    }

    public int getWidth() {
        return current.getRegionWidth();
    }

    public int getHeight() {
        return current.getRegionHeight();
    }

    public int getDuration() {
        return current.getTotalDuration();
    }

    public void setTime(int time) {
        this.time = time;
    }

    /** A new sprite over the same sequences, with its own sequence and time. */
    public StateCache copy() {
        // The copy starts on sequence 0 at time 0, not on this sprite's sequence and time.
        return new StateCache(sequences, loop);
    }

    public void release() {
        for (int i = 0; i < sequences.length; i++) {
            sequences[i].releaseFrames();
        }
    }
}
