import java.util.Random;

/**
 * Holds the input and layer references shared by all modes and owns the single state object of the
 * current mode, which setMode replaces.
 */
public final class GameCanvas {

    private int[] counters = new int[20];
    private int flags;

    public int inputFlags;

    public int lastKey;

    private int currentMode;

    private int step;
    /**
     * Static, so every canvas instance draws from the same generator.
     */
    private static final Random random = new Random();
    private Skybox skybox;

    private int progress;
    private boolean needsRedraw;
    private boolean paused;
    private boolean dirty;

    private Renderer renderer;
    private Input input;
    private Layer holder;
    private Layer hintSprite;
    private Layer layerBottom;

    private int delay;
    private boolean finished;
    private boolean active;

    // State object of the current mode
    private Object target;

    private StateCache descriptors;
    private int index;
    private String name;
    private String title;
    private String message;

    private boolean loaded;

    public boolean exitRequested;
    public boolean[] keyPressed;
    private boolean completed;
    private int state;
    private int cursor;
    private int count;
    private StateCache backdrop;
    private StateCache accessDescriptor;
    private StateCache overlay;
    private int selected;
    private StateCache buttonA;
    private StateCache buttonB;
    private StateCache buttonC;
    private StateCache buttonD;
    private StateCache buttonE;
    private StateCache borderTiles;
    private StateCache annotationDescriptor;

    public GameCanvas(Renderer renderer, Input input, Layer layerBottom, Layer holder, Layer hintSprite) {
        // Starts at -1, which lies outside the 0..23 index range of keyPressed.
        this.lastKey = -1;

        // One slot per key index 0..23; an index of 24 or more throws
        // ArrayIndexOutOfBoundsException.
        this.keyPressed = new boolean[24];

        this.renderer = renderer;
        this.input = input;
        this.holder = holder;
        this.hintSprite = hintSprite;
        this.layerBottom = layerBottom;
    }

    // Tears down the current mode's state and creates the state of the given mode.
    // Returns 0 if the mode is already active or unknown, 1 otherwise.
    public final int setMode(int mode) {
        // Stop current mode
        if (this.target != null) {
            // Selecting the active mode again keeps its state untouched. On the very first call
            // target is null, so this check is skipped and a state is always built.
            if (mode == this.currentMode) {
                return 0;
            }

            // Teardown dispatches on the old mode, so it has to run before currentMode is
            // overwritten below. Each case casts target to the class the creation switch builds
            // for the same mode. A new mode needs entries in both switches with matching types, or
            // the cast throws ClassCastException.
            switch (this.currentMode) {
                // Both modes build a PanelMotion and differ only by the constructor flag, so one
                // teardown serves both.
                case 51:
                case 67:
                    ((PanelMotion) this.target).clear();
                    break;
                case 52: {
                    GameBoard practiceMode = (GameBoard) this.target;
                    {
                        final GameBoard snakeGame = practiceMode;
                        snakeGame.input.release();
                        // The count is fixed at 6, so tileSprites, cardSprites and tileIcons must
                        // each hold at least 6 non-null entries or this throws.
                        for (int i = 0; i < 6; i++) {
                            snakeGame.tileSprites[i].release();
                            snakeGame.cardSprites[i].release();
                            snakeGame.tileIcons[i].release();
                        }
                        snakeGame.timeBar.release();
                    }
                    break;
                }
                // All three modes build a GameState from the same constructor call, so they share
                // this teardown.
                case 53:
                case 57:
                case 60: {
                    GameState league = (GameState) this.target;
                    {
                        final GameState tetraGame = league;
                        tetraGame.input.release();
                        tetraGame.scoreBar.release();
                        tetraGame.timerBar.release();
                        // These loops follow each array's length, so any size works, but every
                        // element must be non-null.
                        for (int i = 0; i < tetraGame.tiles.length; i++) {
                            tetraGame.tiles[i].release();
                        }
                        tetraGame.cursor.release();
                        tetraGame.banner.release();
                        tetraGame.panel.release();
                        tetraGame.label.release();
                        tetraGame.counter.release();
                        tetraGame.prompt.release();
                        tetraGame.overlay.release();
                        for (int i = 0; i < tetraGame.sprites.length; i++) {
                            tetraGame.sprites[i].release();
                        }
                        tetraGame.renderCache.flush();
                        tetraGame.fader.release();
                        tetraGame.gauge.release();
                        for (int i = 0; i < tetraGame.extras.length; i++) {
                            tetraGame.extras[i].release();
                        }
                    }
                    break;
                }
                // Like 51 and 67, these two share one class and differ only by the constructor
                // flag.
                case 54:
                case 56:
                    ((OverlayState) this.target).clear();
                    break;
                case 55:
                    ((Fader) this.target).clear();
                    break;
                case 58: {
                    Animator menu = (Animator) this.target;
                    {
                        final Animator mainMenu = menu;
                        mainMenu.header.release();
                        mainMenu.footer.release();
                        mainMenu.caption.release();
                        // frames and layers are released at all three depths. Every element must
                        // be non-null; empty inner arrays are simply skipped.
                        for (int i = 0; i < mainMenu.frames.length; i++) {
                            for (int j = 0; j < mainMenu.frames[i].length; j++) {
                                for (int k = 0; k < mainMenu.frames[i][j].length; k++) {
                                    mainMenu.frames[i][j][k].release();
                                }
                            }
                        }
                        for (int i = 0; i < mainMenu.layers.length; i++) {
                            for (int j = 0; j < mainMenu.layers[i].length; j++) {
                                for (int k = 0; k < mainMenu.layers[i][j].length; k++) {
                                    mainMenu.layers[i][j][k].release();
                                }
                            }
                        }
                        mainMenu.arrow.release();
                        mainMenu.cache.flush();
                        mainMenu.stats.flush();
                    }
                    break;
                }
                case 59: {
                    ResultState leagueIntro = (ResultState) this.target;
                    {
                        final ResultState leagueIntroState = leagueIntro;
                        // Assumes items holds at least 9 non-null entries.
                        for (int i = 0; i < 9; i++) {
                            leagueIntroState.items[i].release();
                        }
                    }
                    break;
                }
                case 61:
                    ((ConfigState) this.target).clear();
                    break;
                case 62:
                    ((HistoryState) this.target).clear();
                    break;
                case 63: {
                    MapState options = (MapState) this.target;
                    {
                        final MapState optionsMenu = options;
                        for (int i = 0; i < optionsMenu.tiles.length; i++) {
                            optionsMenu.tiles[i].release();
                        }
                        optionsMenu.title.release();
                        for (int i = 0; i < optionsMenu.markers.length; i++) {
                            optionsMenu.markers[i].release();
                        }
                        for (int i = 0; i < optionsMenu.routes.length; i++) {
                            optionsMenu.routes[i].release();
                        }
                        optionsMenu.legend.release();
                        optionsMenu.hud.release();
                    }
                    break;
                }
                case 64: {
                    Chaser gameOver = (Chaser) this.target;
                    {
                        final Chaser gameOverScreen = gameOver;
                        // The counts 2, 3, 3, 2 and 2 are fixed, so legs, eyes, ears, arms and
                        // hands must be at least that long.
                        for (int i = 0; i < 2; i++) {
                            gameOverScreen.legs[i].release();
                        }
                        gameOverScreen.head.release();
                        for (int i = 0; i < 3; i++) {
                            gameOverScreen.eyes[i].release();
                        }
                        for (int i = 0; i < 3; i++) {
                            gameOverScreen.ears[i].release();
                        }
                        for (int i = 0; i < 2; i++) {
                            gameOverScreen.arms[i].release();
                        }
                        for (int i = 0; i < 2; i++) {
                            gameOverScreen.hands[i].release();
                        }
                        gameOverScreen.tail.release();
                    }
                    break;
                }
                case 65: {
                    DialogState retryQuit = (DialogState) this.target;
                    {
                        final DialogState retryQuitScreen = retryQuit;
                        // Rows may differ in length, since each row's own length bounds the inner
                        // loop.
                        for (int i = 0; i < retryQuitScreen.cells.length; i++) {
                            for (int j = 0; j < retryQuitScreen.cells[i].length; j++) {
                                retryQuitScreen.cells[i][j].release();
                            }
                        }
                        retryQuitScreen.title.release();
                        retryQuitScreen.body.release();
                        retryQuitScreen.ok.release();
                        retryQuitScreen.cancel.release();
                    }
                    break;
                }
                case 66: {
                    Dispenser loading = (Dispenser) this.target;
                    {
                        final Dispenser loadingScreen = loading;
                        loadingScreen.slot.release();
                        loadingScreen.lever.release();
                        loadingScreen.tray.release();
                        loadingScreen.bin.release();
                        loadingScreen.title.flush();
                    }
                    break;
                }
                case 68: {
                    EndingState gameComplete = (EndingState) this.target;
                    {
                        final EndingState gameCompleteScreen = gameComplete;
                        for (int i = 0; i < gameCompleteScreen.lines.length; i++) {
                            gameCompleteScreen.lines[i].release();
                        }
                        gameCompleteScreen.credit.release();
                        gameCompleteScreen.footer.release();
                    }
                    break;
                }
                case 69: {
                    CreditsState pause = (CreditsState) this.target;
                    {
                        final CreditsState pauseMenu = pause;
                        for (int i = 0; i < pauseMenu.names.length; i++) {
                            pauseMenu.names[i].release();
                        }
                        pauseMenu.logo.release();
                        pauseMenu.roll.release();
                        pauseMenu.scroll.release();
                        pauseMenu.back.release();
                    }
                    break;
                }
                case 70: {
                    Gauge gameMenu = (Gauge) this.target;
                    {
                        final Gauge gameOption = gameMenu;
                        gameOption.needle.release();
                        gameOption.face.flush();
                    }
                    break;
                }
                case 71: {
                    Bouncer inputMenu = (Bouncer) this.target;
                    {
                        final Bouncer soundMenu = inputMenu;
                        for (int i = 0; i < soundMenu.balls.length; i++) {
                            soundMenu.balls[i].release();
                        }
                        soundMenu.paddle.release();
                        soundMenu.wall.release();
                        soundMenu.title.flush();
                    }
                    break;
                }
                case 72:
                    ((Blinker) this.target).clear();
                    break;
                case 74: {
                    Glider profile = (Glider) this.target;
                    {
                        final Glider profileList = profile;
                        // Assumes wings holds at least 2 entries.
                        for (int i = 0; i < 2; i++) {
                            profileList.wings[i].release();
                        }
                        profileList.nose.release();
                        profileList.belly.release();
                        profileList.tail.release();
                        profileList.wheel.release();
                        profileList.title.flush();
                    }
                    break;
                }
            }
        }

        // Start next mode
        this.currentMode = mode;

        // Every state is constructed with this canvas. The paired modes 51/67 and 54/56 use the
        // same class and pass false for the first of each pair and true for the second.
        switch (mode) {
            case 51:
                this.target = new PanelMotion(this, false);
                break;
            case 67:
                this.target = new PanelMotion(this, true);
                break;
            case 52:
                this.target = new GameBoard(this);
                break;
            case 53:
            case 57:
            case 60:
                this.target = new GameState(this);
                break;
            case 54:
                this.target = new OverlayState(this, false);
                break;
            case 56:
                this.target = new OverlayState(this, true);
                break;
            case 55:
                this.target = new Fader(this);
                break;
            case 58:
                this.target = new Animator(this);
                break;
            case 59:
                this.target = new ResultState(this);
                break;
            case 63:
                this.target = new MapState(this);
                break;
            case 61:
                this.target = new ConfigState(this);
                break;
            case 62:
                this.target = new HistoryState(this);
                break;
            case 70:
                this.target = new Gauge(this);
                break;
            case 66:
                this.target = new Dispenser(this);
                break;
            case 71:
                this.target = new Bouncer(this);
                break;
            case 65:
                this.target = new DialogState(this);
                break;
            case 64:
                this.target = new Chaser(this);
                break;
            case 74:
                this.target = new Glider(this);
                break;
            case 72:
                this.target = new Blinker(this);
                break;
            case 68:
                this.target = new EndingState(this);
                break;
            case 69:
                this.target = new CreditsState(this);
                break;
            case 75:
                this.target = new IntroState(this);
                break;
            // Any value without a case lands here, 73 among them.
            default:
                return 0;
        }

        return 1;
    }

}
