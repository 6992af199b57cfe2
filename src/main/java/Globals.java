/**
 * The state the game keeps across its screens; current is the one in use. The minigame canvas
 * calls reset() when its screen starts over. No screen keeps anything here yet, so reset has
 * nothing to put back.
 */
public final class Globals {
    /**
     * One shared instance.
     */
    public static Globals current = new Globals();

    /**
     * Empty: any field added here needs its start value set in this method.
     */
    public void reset() {
    }
}
