import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Platform services: resources by id, records, sound and the command table.
 *
 * A resource id is (file << 16) | index. File f is the pack "/res/f.bin": a u16 entry count, then
 * count + 1 s32 offsets into the pack, entry i being the bytes from offset i up to offset i + 1.
 */
public final class Device {
    private static final Hashtable packs = new Hashtable();
    /** The command table: key -> {label text id, image, kind}. */
    private static final Hashtable table = new Hashtable();
    private static int soundLevel;

    private Device() {
    }

    /**
     * Reads the whole pack on first use and keeps it until freeMemory; a file that cannot be read
     * becomes a RuntimeException, and nothing is cached for it.
     */
    private static byte[] pack(int file) {
        Integer key = new Integer(file);
        byte[] data = (byte[]) packs.get(key);
        if (data == null) {
            try {
                InputStream in = Device.class.getResourceAsStream("/res/" + file + ".bin");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, so the loop stops there; a 0 would
                // also stop it.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                data = out.toByteArray();
            } catch (Exception e) {
                throw new RuntimeException("missing resource file " + file);
            }
            packs.put(key, data);
        }
        return data;
    }

    /**
     * Offset i sits after the u16 count, at byte 2 + 4 * i; for example, index 3 is read from
     * bytes 14 to 17.
     */
    private static int start(byte[] pack, int index) {
        return Node.readInt(pack, 2 + 4 * index);
    }

    public static DataInputStream openStream(int id) {
        // The high half picks the file and the low half the entry: id 0x30005 is entry 5 of
        // "/res/3.bin".
        byte[] pack = pack(id >>> 16);
        int from = start(pack, id & 0xFFFF);
        // The length is the next offset minus this one, so the last entry needs the extra offset
        // the table holds.
        return new DataInputStream(new ByteArrayInputStream(pack, from, start(pack, (id & 0xFFFF) + 1) - from));
    }

    public static byte[] loadData(int id) {
        byte[] pack = pack(id >>> 16);
        int from = start(pack, id & 0xFFFF);
        byte[] data = new byte[start(pack, (id & 0xFFFF) + 1) - from];
        System.arraycopy(pack, from, data, 0, data.length);
        return data;
    }

    public static Image loadImage(int id) {
        byte[] data = loadData(id);
        return Image.createImage(data, 0, data.length);
    }

    /** Drops the packs read so far; they are read again when next used. */
    public static void freeMemory() {
        packs.clear();
        System.gc();
    }

    /** Registers the command of the given key: its label text, image and kind (a Command type). */
    public static void registerCommand(byte key, int textId, Image image, byte kind) {
        table.put(new Integer(key), new Object[]{new Integer(textId), image, new Integer(kind)});
    }

    /** The registered kind of a command or event code, 0 when it is not in the table. */
    public static int getEventKind(int eventCode) {
        Object[] entry = (Object[]) table.get(new Integer(eventCode));
        return entry == null ? 0 : ((Integer) entry[2]).intValue();
    }

    /**
     * The code must have been registered; an unknown code finds no entry and fails on entry[0].
     */
    static Command createCommand(int code, int priority) {
        Object[] entry = (Object[]) table.get(new Integer(code));
        Command command = new Command(Texts.get(((Integer) entry[0]).intValue()), ((Integer) entry[2]).intValue(), priority);
        if (entry[1] != null) {
            command.setImage((Image) entry[1]);
        }
        return command;
    }

    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read; a missing or empty store, or any failure, gives null.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the data as record id of the store, adding the record if the store has none yet. */
    public static void saveRecord(String name, byte[] data, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Every failure here is only printed, so a caller cannot tell whether the data was
            // written.
            if (store.getNumRecords() < id) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    /** Plays the sound resource loopCount times, when sound is on. */
    public static void playSound(int id, int loopCount) {
        // Level 0 is off; any other level plays at the same volume.
        if (soundLevel == 0) {
            return;
        }
        try {
            // Every play copies the resource out of its pack again and plays it as WAV data.
            Player player = Manager.createPlayer(new ByteArrayInputStream(loadData(id)), "audio/x-wav");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            // a machine without sound output keeps playing silently
        }
    }
}
