import java.io.DataInputStream;
import java.io.IOException;

/**
 * One of the six value tracks of a FrameSequence: keys of (time, value), the value holding from its
 * time until the next key. Data: a u8 key count, then per key a u16 time and a value (byte or short,
 * as the sequence says).
 */
public final class Layer {
    private final int totalDuration;
    private int[] times = new int[0];
    private int[] values = new int[0];

    public Layer(int index, int totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void load(DataInputStream in, boolean isByte) throws IOException {
        // A u8 count, so a track has 0..255 keys.
        int count = in.read();
        times = new int[count];
        values = new int[count];
        for (int i = 0; i < count; i++) {
            times[i] = in.readUnsignedShort();
            // Both reads are signed, so values may be negative.
            values[i] = isByte ? in.readByte() : in.readShort();
        }
    }

    /**
     * The track's value at the given time, 0 before the first key. With loop the time wraps over the
     * sequence's total duration, as for a looping sequence.
     */
    public int getValue(int time, boolean loop) {
        // MAX_VALUE marks a sequence with no end; it never wraps. Worked example: a duration of
        // 1000 and a time of 2350 read at 350.
        if (loop && totalDuration != Integer.MAX_VALUE) {
            time %= totalDuration;
        }
        int result = 0;
        // Keys must be in ascending time, since the loop stops at the first later key. With keys
        // at 0 and 500, time 499 gives the first value.
        for (int i = 0; i < times.length && times[i] <= time; i++) {
            result = values[i];
        }
        return result;
    }

    public int getCount() {
        return times.length;
    }
}
