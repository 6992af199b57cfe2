/**
 * Texts by id: entry index of text file (id >> 16), stored as UTF-8.
 */
public final class Texts {
    /** The text id of the default entry label. */
    static final int DEFAULT = 0x10000;

    private Texts() {
    }

    public static String get(int id) {
        try {
            // The checked encoding exception becomes unchecked.
            return new String(Device.loadData(id), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static String defaultText() {
        return get(DEFAULT);
    }

    public static String emptyText() {
        return "";
    }
}
