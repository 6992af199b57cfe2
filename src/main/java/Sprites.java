import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite sets: a set record is a u8 count and that many s32 sequence ids. Set -1 is the single
 * shared empty frame.
 */
public final class Sprites {
    private Sprites() {
    }

    public static FrameSequence[] load(int id, boolean preload) {
        try {
            if (id == -1) {
                // Set -1 reads no stream.
                return new FrameSequence[]{new FrameSequence(-1, preload)};
            }
            DataInputStream in = Device.openStream(id);
            // One unsigned byte, so a set holds 0 to 255 ids.
            int[] ids = new int[in.read()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readInt();
            }
            return Resources.loadSequences(ids, preload);
        } catch (IOException e) {
            // Rethrown unchecked with the set id.
            throw new RuntimeException("sprite set " + id + ": " + e);
        }
    }
}
