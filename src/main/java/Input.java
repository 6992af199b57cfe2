/**
 * The player's key as the minigame canvas's owner sees it, and the result of the last round. The
 * owner sets held while a key is down and tapped when a key goes down; the canvas hands over the
 * mode and the value of each round that ends (setMode), shows the result box's prompt once no key
 * is held (isReady), and, when the box is closed by a key still held, takes that key's tap away so
 * that it does nothing more after the box (clearTap).
 */
public final class Input {
    /** A key is down. */
    public boolean held;
    /** A key went down and nothing has taken it yet. */
    boolean tapped;
    /** The mode of the last round that ended, and its value (the score the result box shows). */
    public int mode;
    public int value;

    /**
     * Both fields are overwritten, so only the last round's result is kept.
     */
    public void setMode(int mode, int value) {
        this.mode = mode;
        this.value = value;
    }

    /** A key held when the result box opens keeps its prompt hidden until it is let go. */
    public boolean isReady() {
        // held is cleared only by a key release, so the prompt waits for that release.
        return !held;
    }

    public boolean wasTapped() {
        return tapped;
    }

    public void clearTap() {
        // Only the tap goes. held stays, so isReady still waits for the key to be let go.
        tapped = false;
    }
}
