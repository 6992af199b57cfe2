/*
 * Runs one timed mini-game screen at a time, selected by a mode code. setMode swaps the screen
 * object held in target, setup loads its sprites, restart puts it in its first phase, advance
 * steps it by clock time and paint draws it. onKey turns key events into bit flags and stores
 * snapshots of them in a short queue, and advance replays that queue against the screen with one
 * snapshot per update. A shared energy pool is drawn as a sliding bar at the top of every screen.
 * consumeEnergy drains it, reduceEnergy and restoreEnergy move it, and running it empty ends a
 * screen. Two boxes grow from the centre over 400 ms of progress: the message box from showMessage
 * and the score box from showScore. While either is up, advance serves only that box and the
 * screen stands still, and every per-mode switch must cast target to the class setMode created for
 * the same code.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the input and layer references shared by all modes and owns the single state object of the
 * current mode, which setMode replaces.
 *
 * Holds the sprites and texts shared by every screen, and fills the per-screen object held in
 * target according to currentMode.
 *
 * Clock-driven architecture: state update methods called from advance(ms).
 *
 * Draws the screen for currentMode, then the shared top bar, then either the zooming board or the
 * result box on top. Each mode expects target to hold its own state object.
 */
public final class GameCanvas {

    // --- Key tracking ---
    /** Key queue: advance hands the entries to the current state one by one. */
    private int[] inputQueue = new int[20];
    /**
     * Count of valid snapshots in inputQueue. onKey appends only while no box is up and stops at
     * the array length of 20. advance replays entries 0 to inputCount - 1 and then sets the count
     * back to 0, as restart and reset also do.
     */
    private int inputCount;

    /**
     * Bit set of held keys built by onKey from Screen.mapKey. The screens read bit 1 as column
     * minus one, 2 as column plus one, 4 as row minus one, 8 as row plus one, and 16 as a confirm
     * that several screens treat like lastKey 0. advance overwrites it with each queued snapshot
     * before running the screen.
     */
    public int inputFlags;

    /**
     * Key code from the last type 3 event in onKey, or -1 after clearKeys. advance returns 1 at
     * once when it is 9. Screens treat 0 as a confirm, and 1 ends several timed waits and the
     * score box early.
     */
    public int lastKey;

    /** Number of the current mode, which decides the actual class of target. */
    private int currentMode;

    /**
     * Milliseconds that advance has collected since its last real step. A step runs only once this
     * reaches 16, takes the whole amount capped at 333, and then sets the field back to 0.
     */
    private int accumulator;
    /**
     * One generator shared by every randomInt call, created when the class loads.
     */
    private static final Random random = new Random();
    /**
     * Message box board, built once by setup and refilled by each showMessage. advance steps it,
     * and reads its command result, only while active is set and the box is fully grown.
     */
    private Board board;

    /**
     * Grow timer for both boxes, from 0 to 400 ms. showMessage and showScore set it to 0, and
     * advance adds step time and clamps it at 400. paint scales the box by progress / 400 and
     * fills in its content only at exactly 400.
     */
    private int progress;
    /**
     * When true, paint draws the screen and top bar even while a box is up. restart, reset and
     * setSoftKeys set it.
     */
    private boolean needsRedraw;
    /**
     * Turns on the '#' and '*' shortcuts in onKey. Only enableDebugKeys sets it.
     */
    private boolean debugKeys;
    /**
     * Asks the next advance to call setSoftKeys once. restart, reset, showScore and showMessage
     * set it, and advance clears it right after the call.
     */
    private boolean dirty;

    /**
     * Gives the bottom edge of the play area through getBottom and the value behind getCounter.
     * Its restart method is called by showMessage.
     */
    Renderer renderer;
    /**
     * Touch and readiness source. advance clears a held tap when the score box closes, paint
     * blinks the prompt only once isReady is true, and showScore passes it the mode and score.
     */
    private Input input;
    /**
     * smallFont draws the score box subtitle and the empty-energy label. plainFont is used only to
     * size the score box, and boldFont draws the blinking prompt.
     */
    private Style plainFont;
    private Style boldFont;
    private Style smallFont;

    /**
     * Score shown in the score box, which also picks the meter frame. Only showScore sets it.
     */
    private int score;
    /**
     * Set by showScore while the score box is up. advance clears it when the player closes the box
     * with lastKey 1 or the confirm bit.
     */
    private boolean finished;
    /**
     * Set by showMessage while the message box is up. advance clears it when the box's board
     * returns the command pair 0, 1. When both boxes are set, this one wins in advance and in
     * paint.
     */
    private boolean active;

    // --- Current state object (only one is active at a time) ---
    // State object of the current mode
    private Object target;

    /**
     * Digit sprite for the score box. While it is null, setup has not yet built the shared sprites
     * and the message board, so it also guards that one-time load.
     */
    private StateCache scoreDigits;
    /**
     * Milliseconds added while the score box is at full size. paint shows the prompt while its
     * remainder modulo 1200 is below 600, so the prompt is on for 600 ms and off for 600 ms.
     */
    private int resultTime;
    /**
     * Texts read once by setup while subtitle is null. subtitle heads the score box, messageText
     * is its blinking prompt, and labelText is the label drawn while energy is empty.
     */
    private String subtitle;
    private String messageText;
    private String labelText;

    /**
     * Set by reset and cleared by the next setSoftKeys call. In the message box branch it decides
     * the flag passed to board.showCommands.
     */
    private boolean loaded;

    /**
     * Raised by the debug '#' key. Each screen that reads it lowers it first and then jumps to a
     * finishing step of its own.
     */
    public boolean exitRequested;
    /**
     * One flag per message index, read and set by showMessage.
     */
    public boolean[] messageShown;
    /**
     * Set when a box closes through the score box path, so that paint skips its next call.
     */
    private boolean skipPaint;
    /**
     * Energy state kept by consumeEnergy. 0 means above a quarter of maxEnergy, 1 below a quarter,
     * 2 empty with the countdown running, and 3 once the countdown has passed. paint picks the bar
     * image and front layer from it, and setSoftKeys offers only command 9 while it is 2.
     */
    private int state;
    /**
     * Current energy. reduceEnergy and restoreEnergy keep it within 0 and maxEnergy, while
     * consumeEnergy may take it below 0.
     */
    private int energy;
    /**
     * Full energy set by initEnergy. paint divides by it to place the bar, so initEnergy must run
     * before the first paint.
     */
    private int maxEnergy;
    /**
     * Shared top-bar sprites loaded once in setup. backdrop sits behind the bar, barFront covers
     * it normally, and emptyFront covers it while state is 2.
     */
    private StateCache backdrop;
    private StateCache barFront;
    private StateCache emptyFront;
    /**
     * Milliseconds left after energy reaches zero, starting at 2200. consumeEnergy moves to state
     * 3 once it falls below 0. paint slides labelText in from the left while it is still above
     * 2000, so the label settles in the first 200 ms: at 2100 the offset is half and at 2000 it is
     * 0.
     */
    private int countdown;
    /**
     * Bar images, one drawn per paint. energyBar is the normal bar and lowBar is used in state 1.
     * gainBar shows after restoreEnergy and lossBar after reduceEnergy, until their animations are
     * done.
     */
    private StateCache energyBar;
    private StateCache gainBar;
    private StateCache lossBar;
    private StateCache lowBar;
    /**
     * Score box meter. Its frame is picked from score on every full-size paint.
     */
    private StateCache meter;
    /**
     * Edge pieces that drawBorder lays around the whole screen while lossBar or gainBar is
     * showing. There is one set for losses and one for gains.
     */
    private StateCache lossBorder;
    private StateCache gainBorder;

    /**
     * Stores the renderer, input and fonts. All sprites, texts and the message board stay null
     * until setup runs, and maxEnergy stays 0 until initEnergy runs, so both must come before
     * paint.
     */
    public GameCanvas(Renderer renderer, Input input, Style smallFont, Style plainFont, Style boldFont) {
        // Starts at -1, which lies outside the 0..23 index range of messageShown.
        this.lastKey = -1;

        // Sized 24, which limits the message indices that showMessage may mark.
        this.messageShown = new boolean[24];

        this.renderer = renderer;
        this.input = input;
        this.plainFont = plainFont;
        this.boldFont = boldFont;
        this.smallFont = smallFont;
    }

    // Tears down the current mode's state and creates the state of the given mode.
    // Returns 0 if the mode is already active or unknown, 1 otherwise.
    public final int setMode(int mode) {
        // Stop current mode
        if (this.target != null) {
            // When a screen is already live, asking for its own code again changes nothing and
            // returns 0, so that screen keeps its state. When target is null this check is
            // skipped, and the same code is built again from scratch.
            if (mode == this.currentMode) {
                return 0;
            }

            // Teardown releases every sprite that setup loaded for the outgoing screen and flushes
            // its boards. Codes that share a class share a branch, and classes that manage their
            // own resources are told to clear. The branch is picked by currentMode, so target must
            // still be the object built for it.
            switch (this.currentMode) {
                case 51:
                case 67:
                    ((PanelMotion) this.target).clear();
                    break;
                case 52: {
                    GameBoard gameBoard = (GameBoard) this.target;
                    // GameBoard's tile, card and icon arrays each get six entries from setup,
                    // which matches the fixed bound here.
                    gameBoard.frameSprite.release();
                    for (int i = 0; i < 6; i++) {
                        gameBoard.tileSprites[i].release();
                        gameBoard.cardSprites[i].release();
                        gameBoard.tileIcons[i].release();
                    }
                    gameBoard.timeBar.release();
                    break;
                }
                case 53:
                case 57:
                case 60: {
                    // Modes 53, 57 and 60 share one GameState layout. setup fixes the arrays
                    // walked here at 4 items, 12 labels and 5 buttons, and the layout board is
                    // flushed with the sprites.
                    GameState gameState = (GameState) this.target;
                    gameState.playerSprite.release();
                    gameState.leftSprite.release();
                    gameState.rightSprite.release();
                    for (int i = 0; i < gameState.items.length; i++) {
                        gameState.items[i].release();
                    }
                    gameState.upSprite.release();
                    gameState.pathTimer.release();
                    gameState.moveTimer.release();
                    gameState.holdTimer.release();
                    gameState.layerTiles.release();
                    gameState.dropTimer.release();
                    gameState.filledSprite.release();
                    for (int i = 0; i < gameState.labelSprites.length; i++) {
                        gameState.labelSprites[i].release();
                    }
                    gameState.board.flush();
                    gameState.topSprite.release();
                    gameState.bottomSprite.release();
                    for (int i = 0; i < gameState.buttonSprites.length; i++) {
                        gameState.buttonSprites[i].release();
                    }
                    break;
                }
                case 54:
                case 56:
                    ((OverlayState) this.target).clear();
                    break;
                case 55:
                    ((Fader) this.target).clear();
                    break;
                case 58: {
                    // Animator owns three single sprites, the two sprite grids, the ring and two
                    // boards. The grids are walked at every depth and both boards are flushed.
                    Animator animator = (Animator) this.target;
                    animator.dial.release();
                    animator.hintSprite.release();
                    animator.labelSprite.release();
                    // frames and labels are released at all three depths. Every element must
                    // be non-null; empty inner arrays are simply skipped.
                    for (int i = 0; i < animator.frames.length; i++) {
                        for (int j = 0; j < animator.frames[i].length; j++) {
                            for (int k = 0; k < animator.frames[i][j].length; k++) {
                                animator.frames[i][j][k].release();
                            }
                        }
                    }
                    for (int i = 0; i < animator.labels.length; i++) {
                        for (int j = 0; j < animator.labels[i].length; j++) {
                            for (int k = 0; k < animator.labels[i][j].length; k++) {
                                animator.labels[i][j][k].release();
                            }
                        }
                    }
                    animator.ring.release();
                    animator.layout.flush();
                    animator.guide.flush();
                    break;
                }
                case 59: {
                    ResultState resultState = (ResultState) this.target;
                    // Assumes sprites holds at least 9 non-null entries.
                    for (int i = 0; i < 9; i++) {
                        resultState.sprites[i].release();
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
                    // Every tile, marker and mark sprite in these arrays was created by setup, so
                    // each array is walked to its full length.
                    MapState mapState = (MapState) this.target;
                    for (int i = 0; i < mapState.tiles.length; i++) {
                        mapState.tiles[i].release();
                    }
                    mapState.cursor.release();
                    for (int i = 0; i < mapState.markers.length; i++) {
                        mapState.markers[i].release();
                    }
                    for (int i = 0; i < mapState.marks.length; i++) {
                        mapState.marks[i].release();
                    }
                    mapState.legend.release();
                    mapState.hud.release();
                    break;
                }
                case 64: {
                    Chaser chaser = (Chaser) this.target;
                    // The counts 2, 3, 3, 2 and 2 are fixed, so bands, glyphs, timers, feet and
                    // ports must be at least that long.
                    for (int i = 0; i < 2; i++) {
                        chaser.bands[i].release();
                    }
                    chaser.walker.release();
                    for (int i = 0; i < 3; i++) {
                        chaser.glyphs[i].release();
                    }
                    for (int i = 0; i < 3; i++) {
                        chaser.timers[i].release();
                    }
                    for (int i = 0; i < 2; i++) {
                        chaser.feet[i].release();
                    }
                    for (int i = 0; i < 2; i++) {
                        chaser.ports[i].release();
                    }
                    chaser.digit.release();
                    break;
                }
                case 65: {
                    // choices is the 6 by 3 grid that setup fills completely, so every cell can be
                    // released.
                    DialogState dialogState = (DialogState) this.target;
                    for (int i = 0; i < dialogState.choices.length; i++) {
                        for (int j = 0; j < dialogState.choices[i].length; j++) {
                            dialogState.choices[i][j].release();
                        }
                    }
                    dialogState.bar.release();
                    dialogState.hud.release();
                    dialogState.failTimer.release();
                    dialogState.footer.release();
                    break;
                }
                case 66: {
                    // board here is the layout board that setup configures for this screen.
                    Dispenser dispenser = (Dispenser) this.target;
                    dispenser.slot.release();
                    dispenser.activeSprite.release();
                    dispenser.hitTimer.release();
                    dispenser.missTimer.release();
                    dispenser.board.flush();
                    break;
                }
                case 68: {
                    // tiles holds four separate sprite objects even though two sprite ids repeat,
                    // so each one is released on its own.
                    EndingState endingState = (EndingState) this.target;
                    for (int i = 0; i < endingState.tiles.length; i++) {
                        endingState.tiles[i].release();
                    }
                    endingState.marker.release();
                    endingState.selSprite.release();
                    break;
                }
                case 69: {
                    // roles holds the five looks that paint chooses between for the nine pad
                    // cells.
                    CreditsState creditsState = (CreditsState) this.target;
                    for (int i = 0; i < creditsState.roles.length; i++) {
                        creditsState.roles[i].release();
                    }
                    creditsState.wrongTimer.release();
                    creditsState.okTimer.release();
                    creditsState.title.release();
                    creditsState.digits.release();
                    break;
                }
                case 70: {
                    // Gauge has one sprite and one layout board.
                    Gauge gauge = (Gauge) this.target;
                    gauge.label.release();
                    gauge.layout.flush();
                    break;
                }
                case 71: {
                    // bouncer.cap loads the same sprite id as the Animator ring, but it is a
                    // separate object and is released here.
                    Bouncer bouncer = (Bouncer) this.target;
                    for (int i = 0; i < bouncer.sprites.length; i++) {
                        bouncer.sprites[i].release();
                    }
                    bouncer.label.release();
                    bouncer.cap.release();
                    bouncer.layout.flush();
                    break;
                }
                case 72:
                    ((Blinker) this.target).clear();
                    break;
                case 74: {
                    // wings holds exactly two entries, matching the fixed bound. layout holds the
                    // five copies of track that setup added to it.
                    Glider glider = (Glider) this.target;
                    for (int i = 0; i < 2; i++) {
                        glider.wings[i].release();
                    }
                    glider.frames.release();
                    glider.digits.release();
                    glider.cursor.release();
                    glider.track.release();
                    glider.layout.flush();
                    break;
                }
                case 75: {
                    // IntroState holds four layer frames, all filled by setup.
                    IntroState introState = (IntroState) this.target;
                    for (int i = 0; i < introState.frames.length; i++) {
                        introState.frames[i].release();
                    }
                    break;
                }
            }
        }

        // Start next mode
        this.currentMode = mode;

        // currentMode is set before the new object is built, so even an unknown code becomes
        // current. Each constructor receives this canvas. Codes that share a class differ only by
        // the flag passed here or, for GameState, by the phase that restart picks.
        switch (mode) {
            case 51:
                // 51 and 67 both build PanelMotion, with false for 51 and true for 67.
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
                // 54 and 56 both build OverlayState, with false for 54 and true for 56.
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
            // A code without a case leaves target null. The next setMode then skips teardown, and
            // the other per-mode switches find no case and do nothing.
            default:
                this.target = null;
                return 0;
        }

        // 1 means a new screen object exists, but setup must still be called to load its sprites.
        return 1;
    }

	// Loads the shared texts and sprites once, then the resources of the screen for the current mode.
	final public void setup(int mode){
		// Texts are fetched only while subtitle is null, so they are read once, on the first setup
		// call.
		if (subtitle==null){
			 subtitle=Texts.get(65550);
			 messageText=Texts.get(65551);
			 labelText=Texts.get(65554);
		}
		// scoreDigits guards the whole block, so the shared sprites and the board are built on the
		// first call only. A shared field added later must be assigned inside this block, or it
		// stays null after that first call.
		if (scoreDigits==null){
			 scoreDigits=new StateCache(Sprites.load(1114135,false),false);
			 backdrop=new StateCache(Sprites.load(1245198,false),false);
			 barFront=new StateCache(Sprites.load(1114123,false),false);
			 emptyFront=new StateCache(Sprites.load(917538,false),true);
			 energyBar=new StateCache(Sprites.load(1769507,false),false);
			 gainBar=new StateCache(Sprites.load(983045,false),false);
			 lossBar=new StateCache(Sprites.load(1835008,false),false);
			 lowBar=new StateCache(Sprites.load(1114138,false),true);
			 lossBorder=new StateCache(Sprites.load(1900556,false),false);
			gainBorder=new StateCache(Sprites.load(1900557,false),false);
			meter=new StateCache(Sprites.load(1900545,false),false);
			
			 // The message box board uses the text layout with padding 9. Its two commands, 1 and
			 // 9, are the same codes that setSoftKeys offers for the score box.
			 board=new Board();
			 board.configure(Board.TEXT,1,3);
			 board.setPadding(9);
			 board.commands[0]=1;
			 board.commands[1]=9;
		}
		// The switch reads currentMode, so setup must come after setMode and loads for the screen
		// setMode just built. Screens with their own loader are sent run. For the others, their
		// sprite fields are filled here, and each assignment must be matched by a release in
		// setMode.
		switch(currentMode){
		case 51:
		case 67:
			((PanelMotion)target).run();
			break;
		case 52:
		{
			GameBoard gameBoard=(GameBoard) target;
			// GameBoard holds three parallel sets of six sprites, indexed by tile id 0 to 5.
			// tileSprites and cardSprites are used for the cell under the cursor or the one being
			// moved, and tileIcons for resting tiles. frameSprite draws the grid frame and timeBar
			// the marks.
			gameBoard.frameSprite=new StateCache(Sprites.load(1114112,false),false);
			gameBoard.tileSprites=new StateCache[6];
			gameBoard.tileSprites[0]=new StateCache(Sprites.load(1441825,true),true);
			gameBoard.tileSprites[1]=new StateCache(Sprites.load(1769482,true),true);
			gameBoard.tileSprites[2]=new StateCache(Sprites.load(1441815,true),true);
			gameBoard.tileSprites[3]=new StateCache(Sprites.load(1769489,true),true);
			gameBoard.tileSprites[4]=new StateCache(Sprites.load(1769481,true),true);
			gameBoard.tileSprites[5]=new StateCache(Sprites.load(983040,true),true);
			gameBoard.cardSprites=new StateCache[6];
			gameBoard.cardSprites[0]=new StateCache(Sprites.load(1703956,true),true);
			gameBoard.cardSprites[1]=new StateCache(Sprites.load(1441824,true),true);
			gameBoard.cardSprites[2]=new StateCache(Sprites.load(1114129,true),true);
			gameBoard.cardSprites[3]=new StateCache(Sprites.load(1245195,true),true);
			gameBoard.cardSprites[4]=new StateCache(Sprites.load(1245191,true),true);
			gameBoard.cardSprites[5]=new StateCache(Sprites.load(1769479,true),true);
			gameBoard.tileIcons=new StateCache[6];
			gameBoard.tileIcons[0]=new StateCache(Sprites.load(1769497,false),false);
			gameBoard.tileIcons[1]=new StateCache(Sprites.load(1245216,false),false);
			gameBoard.tileIcons[2]=new StateCache(Sprites.load(1769475,false),false);
			gameBoard.tileIcons[3]=new StateCache(Sprites.load(1179659,false),false);
			gameBoard.tileIcons[4]=new StateCache(Sprites.load(1441808,false),false);
			gameBoard.tileIcons[5]=new StateCache(Sprites.load(1769505,false),false);
			gameBoard.timeBar=new StateCache(Sprites.load(1769487,true),true);
		}
		break;
		case 55:
			((Fader)target).run();
			break;
		case 53:
		case 57:
		case 60:
		{
			GameState gameState=(GameState) target;
			gameState.playerSprite=new StateCache(Sprites.load(2097157,false),true);
			
			gameState.leftSprite=new StateCache(Sprites.load(2031622,false),false);
			gameState.rightSprite=new StateCache(Sprites.load(1966085,false),false);
			// items has one sprite per facing, 0 to 3, indexed by pos[0] and targetPos[0]. The
			// slots are filled out of order, but all four end up set.
			gameState.items=new StateCache[4];
			gameState.items[0]=new StateCache(Sprites.load(2097153,false),true);
			gameState.items[2]=new StateCache(Sprites.load(2031630,false),true);
			gameState.items[3]=new StateCache(Sprites.load(1966083,false),true);
			gameState.items[1]=new StateCache(Sprites.load(2031629,false),true);
			gameState.upSprite=new StateCache(Sprites.load(1966088,false),false);
			gameState.pathTimer=new StateCache(Sprites.load(2031618,false),false);
			gameState.moveTimer=new StateCache(Sprites.load(1966097,false),false);
			gameState.holdTimer=new StateCache(Sprites.load(2031625,false),false);
			gameState.layerTiles=new StateCache(Sprites.load(2031632,false),true);
			gameState.dropTimer=new StateCache(Sprites.load(2031624,false),false);
			gameState.filledSprite=new StateCache(Sprites.load(1966090,false),false);
			// labelSprites is indexed by cellIndex values and by 0 to itemCount - 1 in phase 13,
			// so those values must stay below 12.
			gameState.labelSprites=new StateCache[12];
			gameState.labelSprites[0]=new StateCache(Sprites.load(1114122,false),false);
			gameState.labelSprites[1]=new StateCache(Sprites.load(1638404,false),false);
			gameState.labelSprites[2]=new StateCache(Sprites.load(1507335,false),false);
			gameState.labelSprites[3]=new StateCache(Sprites.load(1048583,false),false);
			gameState.labelSprites[4]=new StateCache(Sprites.load(1769473,false),false);
			gameState.labelSprites[5]=new StateCache(Sprites.load(1441806,false),false);
			gameState.labelSprites[6]=new StateCache(Sprites.load(1441797,false),false);
			gameState.labelSprites[7]=new StateCache(Sprites.load(1441809,false),false);
			gameState.labelSprites[8]=new StateCache(Sprites.load(1245189,false),false);
			gameState.labelSprites[9]=new StateCache(Sprites.load(1769477,false),false);
			gameState.labelSprites[10]=new StateCache(Sprites.load(1703953,false),false);
			gameState.labelSprites[11]=new StateCache(Sprites.load(1441805,false),false);
			// Every layout board in this method uses the same configure(Board.CELLS, n, 3),
			// setPadding(2), commands {0, 9} and wrap pattern. Only the second configure argument
			// differs from screen to screen.
			gameState.board=new Board();
			gameState.board.configure(Board.CELLS,7,3);
			gameState.board.setPadding(2);
			gameState.board.commands[0]=0;
			gameState.board.commands[1]=9;
			gameState.board.wrap=true;
			gameState.board.addEntry(0,0,null,new StateCache(Sprites.load(917528,false),false),-1);
			gameState.topSprite=new StateCache(Sprites.load(2097152,false),true);
			gameState.bottomSprite=new StateCache(Sprites.load(1966096,false),true);
			// buttonSprites is indexed through iconOrder in phase 8, so every iconOrder value must
			// lie from 0 to 4.
			gameState.buttonSprites=new StateCache[5];
			gameState.buttonSprites[0]=new StateCache(Sprites.load(1966103,false),false);
			gameState.buttonSprites[1]=new StateCache(Sprites.load(2031627,false),false);
			gameState.buttonSprites[2]=new StateCache(Sprites.load(2097156,false),false);
			gameState.buttonSprites[3]=new StateCache(Sprites.load(1966101,false),false);
			gameState.buttonSprites[4]=new StateCache(Sprites.load(1966100,false),false);
			// buttonOffsets has one row per button and one column per frame of buttonSprites[0],
			// so that sprite must already be loaded at this point.
			gameState.buttonOffsets=new int[5][gameState.buttonSprites[0].getFrameCount()];
		}
		break;
		case 54:
		case 56:
			((OverlayState)target).run();
			break;
		case 58:
		{
			Animator animator=(Animator)target;
			animator.dial=new StateCache(Sprites.load(1048586,false),false);
			animator.hintSprite=new StateCache(Sprites.load(1769498,false),false);
			animator.labelSprite=new StateCache(Sprites.load(1441820,false),false);
			// frames is indexed in paint by item[0], item[1] and item[2], as 2 by 5 by 3. Every
			// slot is filled, which the three-level release in setMode needs.
			animator.frames=new StateCache[2][5][3];
			animator.frames[0][0][2]=new StateCache(Sprites.load(1048597,false),true);
			animator.frames[0][0][0]=new StateCache(Sprites.load(1703942,false),true);
			animator.frames[0][0][1]=new StateCache(Sprites.load(1048591,false),true);
			animator.frames[0][1][2]=new StateCache(Sprites.load(1769499,false),true);
			animator.frames[0][1][0]=new StateCache(Sprites.load(1114114,false),true);
			animator.frames[0][1][1]=new StateCache(Sprites.load(1769506,false),true);
			animator.frames[0][2][2]=new StateCache(Sprites.load(1245199,false),true);
			animator.frames[0][2][0]=new StateCache(Sprites.load(1769478,false),true);
			animator.frames[0][2][1]=new StateCache(Sprites.load(1048585,false),true);
			animator.frames[0][3][2]=new StateCache(Sprites.load(1048598,false),true);
			animator.frames[0][3][0]=new StateCache(Sprites.load(1703944,false),true);
			animator.frames[0][3][1]=new StateCache(Sprites.load(1769486,false),true);
			animator.frames[0][4][2]=new StateCache(Sprites.load(1638406,false),true);
			animator.frames[0][4][0]=new StateCache(Sprites.load(1179653,false),true);
			animator.frames[0][4][1]=new StateCache(Sprites.load(1245190,false),true);
			animator.frames[1][0][2]=new StateCache(Sprites.load(1114113,false),true);
			animator.frames[1][0][0]=new StateCache(Sprites.load(1703939,false),true);
			animator.frames[1][0][1]=new StateCache(Sprites.load(1769492,false),true);
			animator.frames[1][1][2]=new StateCache(Sprites.load(1769495,false),true);
			animator.frames[1][1][0]=new StateCache(Sprites.load(1245211,false),true);
			animator.frames[1][1][1]=new StateCache(Sprites.load(1310721,false),true);
			animator.frames[1][2][2]=new StateCache(Sprites.load(917535,false),true);
			animator.frames[1][2][0]=new StateCache(Sprites.load(1245200,false),true);
			animator.frames[1][2][1]=new StateCache(Sprites.load(1507331,false),true);
			animator.frames[1][3][2]=new StateCache(Sprites.load(1048596,false),true);
			animator.frames[1][3][0]=new StateCache(Sprites.load(1245194,false),true);
			animator.frames[1][3][1]=new StateCache(Sprites.load(917533,false),true);
			animator.frames[1][4][2]=new StateCache(Sprites.load(1703959,false),true);
			animator.frames[1][4][0]=new StateCache(Sprites.load(983043,false),true);
			animator.frames[1][4][1]=new StateCache(Sprites.load(1114139,false),true);
			// labels is 2 by 5 by 2 with every slot filled, again as the release loop in setMode
			// requires.
			animator.labels=new StateCache[2][5][2];
			animator.labels[0][0][0]=new StateCache(Sprites.load(1245202,false),false);
			animator.labels[0][0][1]=new StateCache(Sprites.load(1048579,false),false);
			animator.labels[0][1][0]=new StateCache(Sprites.load(1114126,false),false);
			animator.labels[0][1][1]=new StateCache(Sprites.load(1441798,false),false);
			animator.labels[0][2][0]=new StateCache(Sprites.load(1245193,false),false);
			animator.labels[0][2][1]=new StateCache(Sprites.load(1507328,false),false);
			animator.labels[0][3][0]=new StateCache(Sprites.load(1245210,false),false);
			animator.labels[0][3][1]=new StateCache(Sprites.load(983047,false),false);
			animator.labels[0][4][0]=new StateCache(Sprites.load(1179649,false),false);
			animator.labels[0][4][1]=new StateCache(Sprites.load(1703960,false),false);
			animator.labels[1][0][0]=new StateCache(Sprites.load(1179656,false),false);
			animator.labels[1][0][1]=new StateCache(Sprites.load(1441814,false),false);
			animator.labels[1][1][0]=new StateCache(Sprites.load(1769490,false),false);
			animator.labels[1][1][1]=new StateCache(Sprites.load(1703948,false),false);
			animator.labels[1][2][0]=new StateCache(Sprites.load(1441826,false),false);
			animator.labels[1][2][1]=new StateCache(Sprites.load(1638405,false),false);
			animator.labels[1][3][0]=new StateCache(Sprites.load(1441804,false),false);
			animator.labels[1][3][1]=new StateCache(Sprites.load(1769503,false),false);
			animator.labels[1][4][0]=new StateCache(Sprites.load(1638402,false),false);
			animator.labels[1][4][1]=new StateCache(Sprites.load(1703949,false),false);
			animator.ring=new StateCache(Sprites.load(1638400,false),false);
			// points copies the offset of each dial region. paint reads regions 0 to 3 as path end
			// points, so the dial sprite must have at least four regions.
			Frame[] regions=animator.dial.regions();
			animator.points=new int[regions.length][2];
			for(int i=0;i<regions.length;i++){
				animator.points[i][0]=regions[i].offsetX;
				animator.points[i][1]=regions[i].offsetY;
			}
			animator.layout=new Board();
			animator.layout.configure(Board.CELLS,6,3);
			animator.layout.setPadding(2);
			animator.layout.commands[0]=0;
			animator.layout.commands[1]=9;
			animator.layout.wrap=true;
			animator.guide=new Board();
			animator.guide.configure(Board.TEXT,1,3);
			animator.guide.setPadding(9);
			animator.labelsText=new String[7];
			animator.labelsText[0]=Texts.get(79);
			animator.labelsText[1]=Texts.get(80);
			animator.labelsText[2]=Texts.get(81);
			animator.labelsText[3]=Texts.get(85);
			animator.labelsText[4]=Texts.get(83);
			animator.labelsText[5]=Texts.get(84);
			animator.labelsText[6]=Texts.get(82);
			animator.hints=new String[5];
			animator.hints[0]=Texts.get(86);
			animator.hints[1]=Texts.get(87);
			animator.hints[2]=Texts.get(88);
			animator.hints[3]=Texts.get(89);
			animator.hints[4]=Texts.get(90);
		}
		break;
		case 59:
		{
			ResultState resultState=(ResultState)target;
			// ResultState's sprites are used only by index. Slots 0 and 1 draw the code 3 cell, 2
			// draws plain and path cells and sets the move timing, and 3 draws code 2 and the
			// goal. Slots 4 and 5 are the facing overlays and 6 to 8 the timed overlays.
			resultState.sprites=new StateCache[9];
			resultState.sprites[1]=new StateCache(Sprites.load(1835018,false),true);
			resultState.sprites[5]=new StateCache(Sprites.load(1835011,false),false);
			resultState.sprites[2]=new StateCache(Sprites.load(1835015,false),false);
			resultState.sprites[3]=new StateCache(Sprites.load(1835019,false),false);
			resultState.sprites[4]=new StateCache(Sprites.load(1835022,false),false);
			resultState.sprites[0]=new StateCache(Sprites.load(1835012,true),true);
			resultState.sprites[6]=new StateCache(Sprites.load(1835013,false),false);
			resultState.sprites[7]=new StateCache(Sprites.load(1835016,false),false);
			resultState.sprites[8]=new StateCache(Sprites.load(1835020,false),false);
		}
		break;
		case 72:
			((Blinker)target).run();
			break;
		case 61:
			((ConfigState)target).run();
			break;
		case 62:
			((HistoryState)target).run();
			break;
		case 63:
		{
			MapState mapState=(MapState)target;
			// MapState's six tiles are picked by cellTypes, which paint clamps to the last one.
			mapState.tiles=new StateCache[6];
			mapState.tiles[0]=new StateCache(Sprites.load(1245205,false),true);
			mapState.tiles[1]=new StateCache(Sprites.load(917537,false),true);
			mapState.tiles[2]=new StateCache(Sprites.load(1703950,false),true);
			mapState.tiles[3]=new StateCache(Sprites.load(1441810,false),true);
			mapState.tiles[4]=new StateCache(Sprites.load(1441822,false),true);
			mapState.tiles[5]=new StateCache(Sprites.load(983041,false),true);
			mapState.cursor=new StateCache(Sprites.load(1245188,false),true);
			mapState.markers=new StateCache[2];
			mapState.markers[0]=new StateCache(Sprites.load(1769501,false),true);
			mapState.markers[1]=new StateCache(Sprites.load(1179660,false),true);
			mapState.marks=new StateCache[2];
			mapState.marks[0]=new StateCache(Sprites.load(1245207,false),true);
			mapState.marks[1]=new StateCache(Sprites.load(1441807,false),true);
			mapState.legend=new StateCache(Sprites.load(1769494,false),false);
			mapState.hud=new StateCache(Sprites.load(1048584,false),false);
		}
		break;
		case 64:
		{
			Chaser chaser=(Chaser) target;
			// In paint, bands are tiled along the edges of the middle strip, walker draws three
			// parallax layers by frame, and glyphs show the pair. feet animate by facing, timers
			// tick during play, and digit draws the gain.
			chaser.bands=new StateCache[2];
			chaser.bands[0]=new StateCache(Sprites.load(1114115,false),false);
			chaser.bands[1]=new StateCache(Sprites.load(1245206,true),true);
			chaser.walker=new StateCache(Sprites.load(1114119,false),false);
			chaser.glyphs=new StateCache[3];
			chaser.glyphs[0]=new StateCache(Sprites.load(1048587,false),false);
			chaser.glyphs[1]=new StateCache(Sprites.load(1835024,false),false);
			chaser.glyphs[2]=new StateCache(Sprites.load(1835025,false),false);
			chaser.timers=new StateCache[3];
			chaser.timers[0]=new StateCache(Sprites.load(1245214,true),true);
			chaser.timers[1]=new StateCache(Sprites.load(1572865,true),true);
			chaser.timers[2]=new StateCache(Sprites.load(1900560,true),true);
			chaser.feet=new StateCache[2];
			chaser.feet[0]=new StateCache(Sprites.load(1048578,false),false);
			chaser.feet[1]=new StateCache(Sprites.load(1900559,false),false);
			chaser.ports=new StateCache[2];
			chaser.ports[0]=new StateCache(Sprites.load(-1,false),false);
			chaser.ports[1]=new StateCache(Sprites.load(-1,false),false);
			chaser.digit=new StateCache(Sprites.load(1966082,false),false);
		}
		break;
		case 65:
		{
			DialogState dialogState=(DialogState)target;
			// choices is indexed [row][look]. paint repeats row 0 as filler across empty columns
			// and reads the cell size from choices[1][0], and look 0 to 2 follows the cursor and
			// swap mode.
			dialogState.choices=new StateCache[6][3];
			dialogState.choices[0][0]=new StateCache(Sprites.load(1703951,false),false);
			dialogState.choices[1][0]=new StateCache(Sprites.load(1114125,false),false);
			dialogState.choices[2][0]=new StateCache(Sprites.load(1507329,false),false);
			dialogState.choices[3][0]=new StateCache(Sprites.load(1507330,false),false);
			dialogState.choices[4][0]=new StateCache(Sprites.load(1441792,false),false);
			dialogState.choices[5][0]=new StateCache(Sprites.load(1114141,false),false);
			dialogState.choices[0][1]=new StateCache(Sprites.load(1245213,false),false);
			dialogState.choices[1][1]=new StateCache(Sprites.load(1245186,false),false);
			dialogState.choices[2][1]=new StateCache(Sprites.load(1179654,false),false);
			dialogState.choices[3][1]=new StateCache(Sprites.load(1703945,false),false);
			dialogState.choices[4][1]=new StateCache(Sprites.load(1441812,false),false);
			dialogState.choices[5][1]=new StateCache(Sprites.load(1245185,false),false);
			dialogState.choices[0][2]=new StateCache(Sprites.load(1245208,false),false);
			dialogState.choices[1][2]=new StateCache(Sprites.load(1769491,false),false);
			dialogState.choices[2][2]=new StateCache(Sprites.load(1441796,false),false);
			dialogState.choices[3][2]=new StateCache(Sprites.load(1703941,false),false);
			dialogState.choices[4][2]=new StateCache(Sprites.load(1048582,false),false);
			dialogState.choices[5][2]=new StateCache(Sprites.load(1703952,false),false);
			dialogState.bar=new StateCache(Sprites.load(1048595,false),false);
			dialogState.hud=new StateCache(Sprites.load(1245201,false),true);
			dialogState.failTimer=new StateCache(Sprites.load(1179661,false),false);
			dialogState.footer=new StateCache(Sprites.load(1179650,false),false);
		}
		break;
		case 66:
		{
			Dispenser dispenser=(Dispenser)target;
			dispenser.slot=new StateCache(Sprites.load(1638403,false),false);
			dispenser.activeSprite=new StateCache(Sprites.load(1900554,false),true);
			dispenser.hitTimer=new StateCache(Sprites.load(1900555,false),false);
			dispenser.missTimer=new StateCache(Sprites.load(1900553,false),false);
			dispenser.board=new Board();
			dispenser.board.configure(Board.CELLS,5,3);
			dispenser.board.setPadding(2);
			dispenser.board.commands[0]=0;
			dispenser.board.commands[1]=9;
			dispenser.board.wrap=true;
			// maxCount starts at 0 and ends as the largest value of height >> 2 of slot's first
			// part over all frames. Example: first parts 40 and 64 high give 10 and 16, so
			// maxCount is 16.
			dispenser.maxCount=0;
			for(int i=0;i<dispenser.slot.getFrameCount();i++){
				// setFrame changes what get(0) reads, so it must come before the get. The last
				// setFrame call made here is for index getFrameCount()-1.
				dispenser.slot.setFrame(i);
				int value=dispenser.slot.get(0).height>>2;
				if (dispenser.maxCount<value){
					dispenser.maxCount=value;
				}
			}
		}
		break;
		case 68:
		{
			EndingState endingState=(EndingState)target;
			// tiles[0] and tiles[2] load the same id, as do tiles[1] and tiles[3], but as separate
			// objects. This lets paint test tiles[2] and tiles[3] for done apart from the plain
			// tiles 0 and 1.
			endingState.tiles=new StateCache[4];
			endingState.tiles[0]=new StateCache(Sprites.load(1048593,false),false);
			endingState.tiles[1]=new StateCache(Sprites.load(1441823,false),false);
			endingState.tiles[2]=new StateCache(Sprites.load(1048593,false),false);
			endingState.tiles[3]=new StateCache(Sprites.load(1441823,false),false);
			endingState.selSprite=new StateCache(Sprites.load(1114133,false),true);
			endingState.marker=new StateCache(Sprites.load(1310720,false),false);
		}
		break;
		case 69:
		{
			CreditsState creditsState=(CreditsState)target;
			creditsState.roles=new StateCache[5];
			creditsState.roles[0]=new StateCache(Sprites.load(1441794,false),false);
			creditsState.roles[1]=new StateCache(Sprites.load(1048589,false),false);
			creditsState.roles[2]=new StateCache(Sprites.load(1703940,false),false);
			creditsState.roles[3]=new StateCache(Sprites.load(1835021,false),false);
			creditsState.roles[4]=new StateCache(Sprites.load(1835014,false),false);
			creditsState.wrongTimer=new StateCache(Sprites.load(1179655,false),false);
			creditsState.okTimer=new StateCache(Sprites.load(1441817,false),false);
			creditsState.title=new StateCache(Sprites.load(1835023,false),false);
			creditsState.digits=new StateCache(Sprites.load(1835017,false),false);
			// title must be loaded before its first part's offsetX, offsetY and width are read.
			creditsState.x=creditsState.title.get(0).offsetX;
			creditsState.y=creditsState.title.get(0).offsetY;
			creditsState.w=creditsState.title.get(0).width;
			
		}
		break;
		case 70:
		{
			Gauge gauge=(Gauge)target;
			gauge.label=new StateCache(Sprites.load(1638403,false),false);
			gauge.layout=new Board();
			gauge.layout.configure(Board.CELLS,8,3);
			gauge.layout.setPadding(2);
			gauge.layout.commands[0]=0;
			gauge.layout.commands[1]=9;
			gauge.layout.wrap=true;
		}
		break;
		case 71:
		{
			Bouncer bouncer=(Bouncer)target;
			bouncer.sprites=new StateCache[3];
			bouncer.sprites[0]=new StateCache(Sprites.load(1179658,false),false);
			bouncer.sprites[1]=new StateCache(Sprites.load(1245187,false),false);
			bouncer.sprites[2]=new StateCache(Sprites.load(1114118,false),false);
			bouncer.label=new StateCache(Sprites.load(1769484,false),false);
			bouncer.cap=new StateCache(Sprites.load(1638400,false),false);
			// titles and subtitles take text ids 65 to 70 in order, while footers takes ids 74
			// down to 71.
			bouncer.titles=new String[3];
			bouncer.titles[0]=Texts.get(65);
			bouncer.titles[1]=Texts.get(66);
			bouncer.titles[2]=Texts.get(67);
			bouncer.subtitles=new String[3];
			bouncer.subtitles[0]=Texts.get(68);
			bouncer.subtitles[1]=Texts.get(69);
			bouncer.subtitles[2]=Texts.get(70);
			bouncer.footers=new String[4];
			bouncer.footers[0]=Texts.get(74);
			bouncer.footers[1]=Texts.get(73);
			bouncer.footers[2]=Texts.get(72);
			bouncer.footers[3]=Texts.get(71);
			bouncer.layout=new Board();
			bouncer.layout.configure(Board.CELLS,10,3);
			bouncer.layout.setPadding(2);
			bouncer.layout.commands[0]=0;
			bouncer.layout.commands[1]=9;
			bouncer.layout.wrap=true;
		}
		break;
		case 74:
		{
			Glider glider=(Glider)target;
			glider.wings=new StateCache[2];
			glider.wings[0]=new StateCache(Sprites.load(-1,false),false);
			glider.wings[1]=new StateCache(Sprites.load(-1,false),false);
			glider.frames=new StateCache(Sprites.load(1114121,false),false);
			glider.digits=new StateCache(Sprites.load(983046,false),false);
			glider.cursor=new StateCache(Sprites.load(1703947,false),false);
			glider.track=new StateCache(Sprites.load(1900544,false),false);
			// Glider's layout board gets the same CELLS setup as the other screens, with 5 as its
			// size argument.
			glider.layout=new Board();
			glider.layout.configure(Board.CELLS,5,3);
			glider.layout.setPadding(2);
			glider.layout.commands[0]=0;
			glider.layout.commands[1]=9;
			glider.layout.wrap=true;
			// Each pass takes a new item from track with copy(), selects frame i on it and adds it
			// as entry i, so the entries run from 0 to 4.
			for (int i=0;i<5;i++){
				StateCache item=glider.track.copy();
				item.setFrame(i);
				glider.layout.addEntry(i,0,null,item,-1);
			}
			// This four-argument addEntry adds a text entry built from the default and empty
			// texts. select(0) then places the selection on entry 0.
			glider.layout.addEntry(0,0,Texts.defaultText(),Texts.emptyText());
			glider.layout.select(0);
		}
		break;
		case 75:
		{
			IntroState introState=(IntroState) target;
			introState.frames=new StateCache[4];
			introState.frames[0]=new StateCache(Sprites.load(1900546,false),false);
			introState.frames[1]=new StateCache(Sprites.load(1900549,false),false);
			introState.frames[2]=new StateCache(Sprites.load(1900547,false),false);
			introState.frames[3]=new StateCache(Sprites.load(1900548,false),false);
		}
		break;
		}
	}

    /** Restarts the current state. */
    public final void restart()
    {
        // Drops held keys and queued snapshots and asks for new soft keys and a full redraw. It
        // then closes both boxes before sending the screen to its first phase.
        clearKeys();
        inputCount = 0;
        dirty = true;
        needsRedraw = true;
        // The gain and loss bars are put on their last index and pushed 10000 ms forward. advance
        // stops ticking them once isDone reports true.
        gainBar.setFrame(gainBar.getFrameCount() - 1);
        gainBar.tick(10000);
        lossBar.setFrame(lossBar.getFrameCount() - 1);
        lossBar.tick(10000);
        // With both boxes closed, the next advance steps the screen at once instead of serving a
        // box.
        active = false;
        finished = false;
        // This case list must match the one in advance, because currentMode fixes the class of target
        // and a mismatch throws ClassCastException. GameState restarts at phase 0, 7 or 12, which
        // advance turns into 1, 8 and 13. Any code not listed leaves target unchanged.
        switch (currentMode)
        {
            case 51:
            case 67: ((PanelMotion) target).setState(0); break;
            case 52: ((GameBoard) target).setState(0); break;
            case 53: ((GameState) target).setState(0); break;
            case 54:
            case 56: ((OverlayState) target).setState(0); break;
            case 55: ((Fader) target).setState(0); break;
            case 57: ((GameState) target).setState(7); break;
            case 58: ((Animator) target).setState(0); break;
            case 59: ((ResultState) target).setState(0); break;
            case 60: ((GameState) target).setState(12); break;
            case 61: ((ConfigState) target).setState(0); break;
            case 62: ((HistoryState) target).setState(0); break;
            case 63: ((MapState) target).setState(0); break;
            case 64: ((Chaser) target).setState(0); break;
            case 65: ((DialogState) target).setState(0); break;
            case 66: ((Dispenser) target).setState(0); break;
            case 68: ((EndingState) target).setState(0); break;
            case 69: ((CreditsState) target).setState(0); break;
            case 70: ((Gauge) target).setState(0); break;
            case 71: ((Bouncer) target).setState(0); break;
            case 72: ((Blinker) target).setState(0); break;
            case 74: ((Glider) target).setState(0); break;
            case 75: ((IntroState) target).setState(0); break;
            default: break;
        }
    }

    /** Advances the game state: system logic, input handling, state update, then the queue. */
    public final int advance(int dt)
    {
        // Returns 0 normally, 1 for key 9 and 2 when the active state reports it has ended. A
        // restart defers setSoftKeys to here, and clearing the flag afterwards makes it fire
        // once.
        if (dirty) {
            setSoftKeys();
            dirty = false;
        }
        // Key 9 is checked before any time is counted. Keys and queue are dropped and 1 is
        // returned, so that call's dt is never added to the accumulator.
        if (lastKey == 9) {
            clearKeys();
            inputCount = 0;
            return 1;
        }

        // ---- Pause control ----
        accumulator += dt;
        if (active || finished)
            Screen.needsRedraw = true;
        // Calls that bring the total under 16 ms return 0 and keep their time. Example: two calls
        // of 10 ms give one step of 20 ms on the second call.
        if (accumulator < 16)
            return 0;
        int ms = accumulator;
        // A long gap is cut to 333 ms and the rest is dropped when the accumulator is zeroed, so a
        // stall cannot jump a screen far ahead. Example: 1000 ms pending gives one step of 333 ms.
        if (ms > 333)
            ms = 333;
        accumulator = 0;

        // ---- Input handling ----
        if (active || finished)
        {
            // prevProgress makes setSoftKeys fire only on the tick where progress first reaches
            // 400, not on every later tick of the wait.
            int prevProgress = progress;
            // progress grows by step time, and the confirm bit skips the rest of the grow
            // animation.
            progress += ms;
            if ((inputFlags & 16) != 0)
                progress = 400;
            if (progress >= 400)
            {
                progress = 400;
                if (prevProgress < 400)
                    setSoftKeys();
                // When both flags are set, active is served first and finished stays set.
                if (active)
                {
                    int[] cmd;
                    // The board is fed time only once the box is full. A result of 0, 1 closes the
                    // message and tells the screen through dismissState. Because active is now
                    // false, the screen is updated later in this same call, with the keys already
                    // cleared.
                    if ((cmd = board.step(ms)) != null)
                        if (cmd[0] == 0 && cmd[1] == 1)
                        {
                            dismissState();
                            active = false;
                        }
                }
                else
                {
                    // resultTime grows only while the score box is at full size, and it drives the
                    // prompt blink.
                    resultTime += ms;
                    // lastKey 1 or the confirm bit closes the score box, and a tap still held is
                    // cleared first so it is not read again. finished turns false here, so the
                    // screen also runs later in this same call.
                    if (lastKey == 1 || (inputFlags & 16) != 0)
                    {
                        if (input.held && input.wasTapped())
                            input.clearTap();
                        dismissState();
                        skipPaint = true;
                        finished = false;
                    }
                }
            }
            // While a box is up, every key is swallowed here on each step and never reaches the
            // screen.
            clearKeys();
        }

        // ---- State update ----
        if (!active && !finished)
        {
            // The gain and loss bars stop ticking once done, while the low bar is ticked on every
            // update.
            if (!gainBar.isDone())
                gainBar.tick(ms);
            if (!lossBar.isDone())
                lossBar.tick(ms);
            lowBar.tick(ms);

            // Queue handling
            if (inputCount == 0)
            {
                // With nothing queued, the keys held now are taken as one snapshot, so the screen
                // still runs once per step.
                inputQueue[inputCount] = inputFlags;
                inputCount++;
            }
            // Each snapshot gets one screen update. The first update uses the real step time and
            // the rest use only 1 ms.
            for (int idx = 0; idx < inputCount; idx++)
            {
                // inputFlags is replaced by the snapshot, so the screen sees the keys as they were
                // when that event arrived.
                inputFlags = inputQueue[idx];
                // result stays 0 for screens handled inline here. Only screens with their own
                // update method can set it.
                int result = 0;
                switch (currentMode)
                {
                    case 51:
                    case 67:
                        result = ((PanelMotion) target).update(ms);
                        break;
                    case 52:
                        result = ((GameBoard) target).update(ms);
                        break;
                    case 53:
                    case 57:
                    case 60:
                    {
                        // Modes 53, 57 and 60 share this logic and differ only by start phase,
                        // which restart sets to 0, 7 or 12. Mode 53 then runs phases 1 to 5, mode
                        // 57 runs 8 to 11, and mode 60 runs 13 to 16.
                        GameState s = (GameState) target;
                        // A dismissal moves a start phase on to its first live phase. From an end
                        // phase it returns 2 straight out of advance and skips any later
                        // snapshots.
                        if (s.dismissed)
                        {
                            s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 7) s.setState(8);
                            else if (s.phase == 12) s.setState(13);
                            else if (s.phase == 5 || s.phase == 11 || s.phase == 16) return 2;
                        }
                        // pathTimer runs only until it is done, while the top, bottom and four
                        // item sprites animate in every phase.
                        if (!s.pathTimer.isDone()) s.pathTimer.tick(ms);
                        s.topSprite.tick(ms);
                        s.bottomSprite.tick(ms);
                        for (int ki = 0; ki < s.items.length; ki++) s.items[ki].tick(ms);
                        // Phase 1 plays leftSprite, then playerSprite once leftSprite is done. It
                        // moves to phase 2 when upSprite ends.
                        if (s.phase == 1)
                        {
                            s.leftSprite.tick(ms);
                            s.upSprite.tick(ms);
                            if (s.leftSprite.isDone()) s.playerSprite.tick(ms);
                            if (s.upSprite.isDone()) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            // Phase 2 builds the route. Energy state 3 ends the screen in phase 5,
                            // and states 0 and 1 allow input. In state 2, input is skipped while
                            // the countdown runs.
                            int energyState = s.canvas.consumeEnergy(ms);
                            s.elapsed += ms;
                            if (energyState == 3)
                                s.setState(5);
                            else if (energyState == 0 || energyState == 1)
                            {
                                // Exit puts the target back on fromPos and jumps to phase 4, whose
                                // wait then uses holdTimer.
                                if (s.canvas.exitRequested) {
                                    s.canvas.exitRequested = false;
                                    s.targetPos[1] = s.fromPos[1]; s.targetPos[2] = s.fromPos[2];
                                    s.setState(4);
                                }
                            if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                            {
                                // Bit 1 passes 0x34 and bit 2 passes 0x36 to the board. Rows
                                // cannot be changed in this phase.
                                if ((s.canvas.inputFlags & 1) != 0) s.board.handleKey(0x34, 0);
                                else if ((s.canvas.inputFlags & 2) != 0) s.board.handleKey(0x36, 0);
                            }
                            else
                            {
                                // Confirm with entry 0 selected starts the move in phase 3. Any
                                // other entry toggles stop selected - 1 in the queue.
                                int choice = s.board.selected;
                                if (choice != 0)
                                {
                                    // A target that is already chosen is taken out when chosen
                                    // again, and otherwise added to the route.
                                    choice--;
                                    boolean dup = false;
                                    for (int di = 0; di < s.queue.size(); di++)
                                        if (choice == ((Integer) s.queue.elementAt(di)).intValue())
                                        {
                                            s.queue.removeElementAt(di); dup = true; break;
                                        }
                                    if (!dup) s.queue.addElement(new Integer(choice));
                                    // After a toggle, the board is reset and the slot of each
                                    // queued stop, at stop + 1, is set to its 1-based place in the
                                    // queue. Example: queue 3, 0 sets slots[4] to frame 1 and
                                    // slots[1] to frame 2.
                                    s.board.reset();
                                    for (int ri = 0; ri < s.queue.size(); ri++)
                                    {
                                        int stop = ((Integer) s.queue.elementAt(ri)).intValue();
                                        if (s.board.slots[stop + 1] != null)
                                            s.board.slots[stop + 1].setFrame(ri + 1);
                                    }
                                }
                                else s.setState(3);
                            }
                            } // end if consumed key
                            // These three lines run whatever consumeEnergy returned. The player
                            // animates, keys are dropped so that one snapshot acts once, and the
                            // board advances.
                            s.playerSprite.tick(ms);
                            s.canvas.clearKeys();
                            s.board.step(ms);
                        }
                        else if (s.phase == 3)
                        {
                            // Phase 3 walks the queued stops in order, one leg at a time. The item
                            // for the current facing animates throughout.
                            s.items[s.targetPos[0]].tick(ms);
                            s.elapsed += ms;
                            if (s.elapsed > s.travel && s.queue.size() > 0)
                            {
                                // A new leg starts once the previous one has run its full time.
                                // The old target becomes prevCursor, moveTo sets the next target
                                // from routes, and the board selects that stop.
                                for (int cpi = 0; cpi < s.prevCursor.length; cpi++)
                                    s.prevCursor[cpi] = s.targetPos[cpi];
                                int stop = ((Integer) s.queue.elementAt(0)).intValue();
                                s.moveTo(s.routes[stop], s.targetPos, true);
                                s.board.select(stop + 1);
                                // A leg takes 300 ms per tile along the longer axis. Example: from
                                // column 2, row 5 to column 4, row 1 gives max(2, 4) * 300 = 1200
                                // ms.
                                s.travel = Math.max(
                                    Math.abs(s.targetPos[1] - s.prevCursor[1]),
                                    Math.abs(s.targetPos[2] - s.prevCursor[2])) * 300;
                                // The stop leaves the queue and the leg clock restarts from 0.
                                s.queue.removeElementAt(0);
                                s.elapsed = 0;
                            }
                            // The current point moves linearly with elapsed / travel and rounds
                            // toward prevCursor, so travel must be nonzero. Example: column 2 to 5
                            // with elapsed 600 and travel 1200 gives 2 + 3 * 600 / 1200 = 3.
                            int cx = s.prevCursor[1] + (s.targetPos[1] - s.prevCursor[1]) * s.elapsed / s.travel;
                            int cy = s.prevCursor[2] + (s.targetPos[2] - s.prevCursor[2]) * s.elapsed / s.travel;
                            boolean reached;
                            // hasTarget is set only when the interpolated point is blocked. Phase 4
                            // uses it to choose between moveTimer and dropTimer.
                            if (reached = s.isBlocked(cx, cy))
                            {
                                s.hasTarget = true;
                                s.targetPos[1] = cx;
                                s.targetPos[2] = cy;
                            }
                            // The move stops at the first blocked point, or once the last leg has
                            // fully run, and phase 4 follows.
                            if (reached || (s.queue.size() == 0 && s.elapsed > s.travel))
                                s.setState(4);
                        }
                        else if (s.phase == 4)
                        {
                            // Phase 4 animates rightSprite and all three timers together,
                            // whichever wait will apply.
                            s.rightSprite.tick(ms);
                            s.holdTimer.tick(ms);
                            s.dropTimer.tick(ms);
                            s.moveTimer.tick(ms);
                            // After rightSprite, the wait depends on where the cursor stopped: on
                            // the anchor it waits for holdTimer, after an accepted move for
                            // moveTimer, and otherwise for dropTimer. Each wait returns to phase
                            // 1.
                            if (s.rightSprite.isDone())
                            {
                                if (s.targetPos[1] == s.fromPos[1] && s.targetPos[2] == s.fromPos[2])
                                {
                                    if (s.holdTimer.isDone()) s.setState(1);
                                }
                                else if (s.hasTarget)
                                {
                                    if (s.moveTimer.isDone()) s.setState(1);
                                }
                                else if (s.dropTimer.isDone()) s.setState(1);
                            }
                        }
                        else if (s.phase != 8 && s.phase != 9)
                        {
                            // Phase 10 waits on holdTimer when pos is back on prevCursor and on
                            // dropTimer otherwise, then returns to phase 8.
                            if (s.phase == 10)
                            {
                                if (s.pos[1] == s.prevCursor[1] && s.pos[2] == s.prevCursor[2])
                                    s.holdTimer.tick(ms);
                                else
                                    s.dropTimer.tick(ms);
                                if (s.holdTimer.isDone() || s.dropTimer.isDone()) s.setState(8);
                            }
                            else if (s.phase != 13 && s.phase != 14)
                            {
                                // Phase 15 waits for pathTimer, and for holdTimer on the last row
                                // or moveTimer elsewhere, then returns to phase 13.
                                if (s.phase == 15)
                                {
                                    s.pathTimer.tick(ms);
                                    if (s.pos[2] == s.rows - 1) s.holdTimer.tick(ms);
                                    else s.moveTimer.tick(ms);
                                    if (s.pathTimer.isDone() && (s.holdTimer.isDone() || s.moveTimer.isDone()))
                                        s.setState(13);
                                }
                            }
                            else
                            {
                                // Phases 13 and 14 land here. Energy state 3 ends the screen in
                                // phase 16.
                                int energyState;
                                if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                                {
                                    s.setState(16);
                                }
                                else if (energyState == 0 || energyState == 1)
                                {
                                    if (s.phase == 13)
                                    {
                                        // Phase 13 lasts until timeLeft drops below zero, or ends
                                        // early on lastKey 1 or the confirm bit. Phase 14 follows.
                                        if ((s.timeLeft -= ms) < 0
                                            || s.canvas.lastKey == 1 || (s.canvas.inputFlags & 16) != 0)
                                            s.setState(14);
                                    }
                                    else if (s.phase == 14)
                            {
                                // Exit jumps to the last row. The checks below then count it as
                                // reaching the bottom, unless that cell's cellIndex value is at or
                                // above itemCount.
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    s.pos[2] = s.rows - 1; }
                                // cellIndex is row-major with index = row × cols + col. An outcome is
                                // applied only once elapsed is below zero, which is 300 ms after
                                // the last step. A cell at or above itemCount costs 5000 energy, and
                                // the last row gives 5 points and 5000 energy.
                                if (s.cellIndex[s.pos[2] * s.cols + s.pos[1]] >= s.itemCount)
                                {
                                    if (s.elapsed < 0)
                                    {
                                        s.canvas.reduceEnergy(5000);
                                        s.setState(15);
                                    }
                                }
                                else if (s.pos[2] == s.rows - 1)
                                {
                                    if (s.elapsed < 0)
                                    {
                                        s.score += 5;
                                        s.canvas.restoreEnergy(5000);
                                        s.setState(15);
                                    }
                                }
                                else
                                {
                                    // One step is taken per snapshot. Directions are checked in
                                    // the order row minus one, row plus one, column minus one,
                                    // column plus one, and only inside the board. pos[0] records
                                    // the facing as 0, 2, 3 or 1 in that same order.
                                    int col = s.pos[1], row = s.pos[2];
                                    if ((s.canvas.inputFlags & 4) != 0 && s.pos[2] > 0) { s.pos[0] = 0; row--; }
                                    else if ((s.canvas.inputFlags & 8) != 0 && s.pos[2] < s.rows - 1) { s.pos[0] = 2; row++; }
                                    else if ((s.canvas.inputFlags & 1) != 0 && s.pos[1] > 0) { s.pos[0] = 3; col--; }
                                    else if ((s.canvas.inputFlags & 2) != 0 && s.pos[1] < s.cols - 1) { s.pos[0] = 1; col++; }
                                    if (s.pos[1] != col || s.pos[2] != row)
                                    {
                                        // targetX and targetY keep the cell just left, and elapsed
                                        // 300 starts the slide that paint draws from there to the
                                        // new cell. Example: moving from column 2 to 3 with
                                        // tileWidth 16 and elapsed 150 puts the item 8 pixels
                                        // short of the new cell.
                                        s.targetX = s.pos[1]; s.targetY = s.pos[2];
                                        s.pos[1] = col; s.pos[2] = row; s.elapsed = 300;
                                    }
                                }
                                // elapsed counts down after the checks, so an outcome is seen on
                                // the step after it goes below zero.
                                s.elapsed -= ms;
                                s.canvas.clearKeys();
                            }
                                }
                            }
                        }
                        else
                        {
                            // Phases 8 and 9 land here. Energy state 3 ends the screen in phase
                            // 11.
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(11);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                if (s.phase == 8)
                                {
                                    // Phase 8 lasts until timeLeft drops below zero, or ends early
                                    // on lastKey 1 or the confirm bit. The walk in phase 9 then
                                    // starts.
                                    if ((s.timeLeft -= ms) < 0
                                        || s.canvas.lastKey == 1 || (s.canvas.inputFlags & 16) != 0)
                                        s.setState(9);
                                }
                            else if (s.phase == 9)
                            {
                                // Exit counts as a finished walk: settling with no failure.
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    s.settling = true; s.failed = false; }
                                // Directions are read in the same order as in phase 14 but without
                                // the board-edge checks. isBlocked alone decides whether the new
                                // cell can be entered.
                                int facing = 0, col = s.pos[1], row = s.pos[2];
                                if ((s.canvas.inputFlags & 4) != 0) { facing = 0; row--; }
                                else if ((s.canvas.inputFlags & 8) != 0) { facing = 2; row++; }
                                else if ((s.canvas.inputFlags & 1) != 0) { facing = 3; col--; }
                                else if ((s.canvas.inputFlags & 2) != 0) { facing = 1; col++; }
                                // A step is taken only while not settling, only toward a different
                                // cell, and only when that cell is not blocked.
                                if (!s.settling && (col != s.pos[1] || row != s.pos[2]) && !s.isBlocked(col, row))
                                {
                                    // The cell left behind is marked 1 in cellValues, which paint
                                    // shows with filledSprite in phases 9 and 10.
                                    s.cellValues[s.pos[2] * s.cols + s.pos[1]] = 1;
                                    s.targetX = s.pos[1]; s.targetY = s.pos[2]; s.elapsed = 300;
                                    s.pos[0] = facing; s.pos[1] = col; s.pos[2] = row;
                                    // prevCursor holds the next cell the walk must reach. Landing
                                    // on it pulls the next waypoint from the queue through moveTo,
                                    // or ends the walk as a success when the queue is empty.
                                    // Landing anywhere else ends it as a failure.
                                    if (s.pos[1] == s.prevCursor[1] && s.pos[2] == s.prevCursor[2])
                                    {
                                        if (s.queue.size() > 0)
                                        {
                                            s.moveTo(((Integer) s.queue.elementAt(0)).intValue(), s.prevCursor, true);
                                            s.queue.removeElementAt(0);
                                        }
                                        else
                                        {
                                            s.settling = true; s.failed = false;
                                        }
                                    }
                                    else
                                    {
                                        s.settling = true; s.failed = true;
                                    }
                                }
                                // The result is applied only once the 300 ms slide has run out and
                                // the walk is settling.
                                if ((s.elapsed -= ms) < 0 && s.settling)
                                {
                                    if (!s.failed)
                                    {
                                        // strikes counts successes. The third success raises level
                                        // and zeroes the count, but only while level is below 6.
                                        if (++s.strikes >= 3 && s.level < 6) { s.strikes = 0; s.level++; }
                                        // timeLimit drops by 200 only while it is above 1000.
                                        // Example: 1100 becomes 900 and then stays there.
                                        if (s.timeLimit > 1000) s.timeLimit -= 200;
                                        s.score += 5;
                                        s.canvas.restoreEnergy(5000);
                                        s.setState(10);
                                    }
                                    else
                                    {
                                        s.canvas.reduceEnergy(5000);
                                        s.setState(10);
                                    }
                                }
                                s.canvas.clearKeys();
                            }
                            }
                        }
                        break;
                    }
                    case 54:
                    case 56:
                        result = ((OverlayState) target).update(ms);
                        break;
                    case 55:
                        result = ((Fader) target).update(ms);
                        break;
                    case 58:
                        result = ((Animator) target).update(ms);
                        break;
                    case 59:
                    {
                        // Mode 59 is a grid walk with its own phases. Phase 0 waits for dismissal,
                        // 1 takes input, 3 returns to 1 on the next step, and 4 ends the screen.
                        ResultState s = (ResultState) target;
                        if (!s.showingTitle) s.sprites[0].tick(ms);
                        // While a move animates, the timed overlays run only for moves that set
                        // timed, and the facing overlays only while flipping is set.
                        if (s.animating)
                        {
                            if (s.timed)
                            {
                                s.sprites[6].tick(ms);
                                s.sprites[7].tick(ms);
                                if (s.pendingTime) s.sprites[3].tick(ms);
                            }
                            if (s.flipping)
                            {
                                s.sprites[4].tick(ms);
                                s.sprites[5].tick(ms);
                            }
                            s.moveTime += ms;
                            // The move animation lasts sprites[2].getDuration() ms. Timed moves then go
                            // to phase 3, first waiting for sprites[3] when a bonus is pending.
                            if (s.moveTime >= s.sprites[2].getDuration())
                            {
                                s.flipping = false;
                                if (!s.timed) { s.moveTime = 0; s.animating = false; }
                                else if (s.pendingTime)
                                {
                                    s.sprites[3].tick(ms);
                                    if (s.sprites[3].isDone())
                                    { s.moveTime = 0; s.animating = false; s.setState(3); }
                                }
                                else
                                { s.moveTime = 0; s.animating = false; s.setState(3); }
                            }
                        }
                        // A dismissal starts phase 1 from phase 0, or returns 2 from phase 4.
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                // lastKey 0 calls scoreBonus at once and passes through phase 3,
                                // which drops back to phase 1 on the next step.
                                if (s.canvas.lastKey == 0)
                                { s.pendingTime = s.scoreBonus(); s.setState(3); }
                                else if ((s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 4) != 0
                                        || (s.canvas.inputFlags & 8) != 0
                                        || (s.canvas.inputFlags & 1) != 0
                                        || (s.canvas.inputFlags & 2) != 0)
                                    {
                                        // Direction keys go into the six-slot ring queue
                                        s.moves[s.queueTail] = s.canvas.inputFlags;
                                        s.queueTail = s.queueTail < 5 ? s.queueTail + 1 : 0;
                                    }
                                }
                                // Only one queued move is taken per step, and only while no move
                                // animates, so presses made during a move wait their turn.
                                if (s.queueHead != s.queueTail && !s.animating)
                                {
                                    // probe direction codes match direction: 0 is row−1, 1 is col+1,
                                    // 2 is row+1 and 3 is col−1. Results 1 and 2 are passable, and
                                    // 2 also triggers scoreBonus.
                                    if ((s.moves[s.queueHead] & 4) != 0)
                                    {
                                        if (s.probe(0, s.col, s.row) == 1
                                            || s.probe(0, s.col, s.row) == 2)
                                        {
                                            // Row moves clear flipped and column moves set it.
                                            // Each change restarts the matching facing overlay
                                            // from frame 0.
                                            if (s.flipped)
                                            { s.flipping = true; s.flipped = false; s.sprites[4].setFrame(0); }
                                            s.showingTitle = true; s.animating = true; s.direction = 0;
                                            if (s.probe(0, s.col, s.row) == 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                            // The move happens first and the mark second, so code
                                            // 4 lands on the cell just entered. paint draws that
                                            // code as a path cell, or as sprites[3] on the goal.
                                            s.row--; s.cells[s.col][s.row] = 4;
                                            // When none of the four probes from the new cell gives
                                            // 1 or 2, scoreBonus runs and the move becomes timed.
                                            if (s.probe(0, s.col, s.row) != 1
                                                    && s.probe(0, s.col, s.row) != 2
                                                    && s.probe(1, s.col, s.row) != 1
                                                    && s.probe(1, s.col, s.row) != 2
                                                    && s.probe(2, s.col, s.row) != 1
                                                    && s.probe(2, s.col, s.row) != 2
                                                    && s.probe(3, s.col, s.row) != 1
                                                    && s.probe(3, s.col, s.row) != 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                        }
                                    }
                                    else if ((s.moves[s.queueHead] & 8) != 0)
                                    {
                                        if (s.probe(2, s.col, s.row) == 1
                                            || s.probe(2, s.col, s.row) == 2)
                                        {
                                            if (s.flipped)
                                            { s.flipping = true; s.flipped = false; s.sprites[4].setFrame(0); }
                                            s.showingTitle = true; s.animating = true; s.direction = 2;
                                            if (s.probe(2, s.col, s.row) == 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                            s.row++; s.cells[s.col][s.row] = 4;
                                            if (s.probe(0, s.col, s.row) != 1
                                                    && s.probe(0, s.col, s.row) != 2
                                                    && s.probe(1, s.col, s.row) != 1
                                                    && s.probe(1, s.col, s.row) != 2
                                                    && s.probe(2, s.col, s.row) != 1
                                                    && s.probe(2, s.col, s.row) != 2
                                                    && s.probe(3, s.col, s.row) != 1
                                                    && s.probe(3, s.col, s.row) != 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                        }
                                    }
                                    else if ((s.moves[s.queueHead] & 1) != 0)
                                    {
                                        if (s.probe(3, s.col, s.row) == 1
                                            || s.probe(3, s.col, s.row) == 2)
                                        {
                                            if (!s.flipped)
                                            { s.flipping = true; s.flipped = true; s.sprites[5].setFrame(0); }
                                            s.showingTitle = true; s.animating = true; s.direction = 3;
                                            if (s.probe(3, s.col, s.row) == 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                            s.col--; s.cells[s.col][s.row] = 4;
                                            if (s.probe(0, s.col, s.row) != 1
                                                    && s.probe(0, s.col, s.row) != 2
                                                    && s.probe(1, s.col, s.row) != 1
                                                    && s.probe(1, s.col, s.row) != 2
                                                    && s.probe(2, s.col, s.row) != 1
                                                    && s.probe(2, s.col, s.row) != 2
                                                    && s.probe(3, s.col, s.row) != 1
                                                    && s.probe(3, s.col, s.row) != 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                        }
                                    }
                                    else if ((s.moves[s.queueHead] & 2) != 0)
                                    {
                                        if (s.probe(1, s.col, s.row) == 1
                                            || s.probe(1, s.col, s.row) == 2)
                                        {
                                            if (!s.flipped)
                                            { s.flipping = true; s.flipped = true; s.sprites[5].setFrame(0); }
                                            s.showingTitle = true; s.animating = true; s.direction = 1;
                                            if (s.probe(1, s.col, s.row) == 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                            s.col++; s.cells[s.col][s.row] = 4;
                                            if (s.probe(0, s.col, s.row) != 1
                                                    && s.probe(0, s.col, s.row) != 2
                                                    && s.probe(1, s.col, s.row) != 1
                                                    && s.probe(1, s.col, s.row) != 2
                                                    && s.probe(2, s.col, s.row) != 1
                                                    && s.probe(2, s.col, s.row) != 2
                                                    && s.probe(3, s.col, s.row) != 1
                                                    && s.probe(3, s.col, s.row) != 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                        }
                                    }
                                    // The head moves past the move just handled and wraps after
                                    // slot 5.
                                    if (s.queueHead != s.queueTail)
                                        s.queueHead = s.queueHead < 5 ? s.queueHead + 1 : 0;
                                }
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 3)
                            s.setState(1);
                        break;
                    }
                    case 61:
                        result = ((ConfigState) target).update(ms);
                        break;
                    case 62:
                        result = ((HistoryState) target).update(ms);
                        break;
                    case 63:
                        result = ((MapState) target).update(ms);
                        break;
                    case 64:
                    {
                        // Mode 64: phase 1 is play, phase 3 returns to it on the next step, and
                        // phase 4 ends the screen.
                        Chaser s = (Chaser) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            // The top band and the three timers animate every play step.
                            s.bands[1].tick(ms);
                            s.timers[0].tick(ms);
                            s.timers[1].tick(ms);
                            s.timers[2].tick(ms);
                            s.timers[1].tick(ms);
                            // charge rises by step time until it reaches 1.5 times target, and
                            // stops rising once released. Example: target 2000 caps charge at
                            // 3000.
                            if (s.charge < s.target * 3 >> 1 && !s.released)
                                s.charge += ms;
                            if (s.flashTime > 0)
                            {
                                s.flashTime -= ms;
                                s.feet[s.facing].tick(ms);
                            }
                            if (s.released)
                            {
                                s.releaseTime += ms;
                                // Half a second after release, the round is scored. Example:
                                // target 2000, charge 1800 and multiplier 2 give 800 * 2 * 15 /
                                // 1000 / 10 = 2.
                                if (s.releaseTime > 500)
                                {
                                    // The closer to the target, the higher the score
                                    s.gain = Math.max(0, 1000 - Math.abs(s.target - s.charge)) * s.multiplier * 15 / 1000
                                            / 10;
                                    // bonusTime starts at 1000, so paint floats the gain digits up
                                    // from the bottom edge over one second.
                                    s.bonusTime = 1000;
                                    s.score += s.gain;
                                    s.resetRound();
                                }
                            }
                            if (s.bonusTime > 0) s.bonusTime -= ms;
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                // autoRelease releases on every step where energy allows input,
                                // whatever keys are held.
                                if (s.autoRelease) s.released = true;
                                if (s.canvas.lastKey == 0) s.setState(3);
                                else if ((s.canvas.inputFlags & 16) != 0) s.released = true;
                                else if ((s.canvas.inputFlags & 4) == 0 && (s.canvas.inputFlags & 8) == 0)
                                {
                                    // Column minus one answers 0 on an unequal pair, and column
                                    // plus one answers 0 on an equal pair. The other combination
                                    // answers 1, and a held row bit blocks both.
                                    if ((s.canvas.inputFlags & 1) != 0)
                                    {
                                        if (s.pair[0] != s.pair[1]) s.answer(0);
                                        else s.answer(1);
                                    }
                                    else if ((s.canvas.inputFlags & 2) != 0)
                                    {
                                        if (s.pair[0] == s.pair[1]) s.answer(0);
                                        else s.answer(1);
                                    }
                                }
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 3)
                            s.setState(1);
                        break;
                    }
                    case 65:
                    {
                        // Mode 65: phase 1 moves rows, phase 2 plays the rows back, phase 3 picks
                        // the next phase from energy, and phase 4 ends the screen.
                        DialogState s = (DialogState) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            // Exit finishes at once and sets phase 3, but energy is still read and
                            // keys are still handled in this same step.
                            if (s.canvas.exitRequested)
                            {
                                s.canvas.exitRequested = false;
                                s.finish();
                                s.setState(3);
                            }
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(2);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                // Up and down keep cursor within 0 to count − 1, and in
                                // swapMode the row moves with the cursor. lastKey 0 or bit 16
                                // toggles swapMode.
                                if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 4) != 0 && s.cursor > 0)
                                    {
                                        s.cursor--;
                                        if (s.swapMode) s.swapRows(s.cursor, s.cursor + 1, true);
                                    }
                                    else if ((s.canvas.inputFlags & 8) != 0 && s.cursor < s.count - 1)
                                    {
                                        s.cursor++;
                                        if (s.swapMode) s.swapRows(s.cursor, s.cursor - 1, true);
                                    }
                                }
                                else
                                    s.swapMode = !s.swapMode;
                                s.canvas.clearKeys();
                                // playTime grows only on steps where energy allows input.
                                s.playTime += ms;
                            }
                        }
                        else if (s.phase == 2)
                        {
                            // Phase 2 waits for bar to finish, then runs hud and the playback one
                            // step at a time.
                            s.bar.tick(ms);
                            if (s.bar.isDone())
                            {
                                s.hud.tick(ms);
                                if (s.step < s.count)
                                {
                                    // Each step offers rowData[step][0] and, unless
                                    // rowData[step][1][0] is −1, rowData[step][1]. Element 1 of a link
                                    // is the position it must start from, and element 0 feeds
                                    // spanOf.
                                    int first = s.rowData[s.step][0][1];
                                    int second = -1;
                                    if (s.rowData[s.step][1][0] != -1)
                                        second = s.rowData[s.step][1][1];
                                    if (s.position != first && s.position != second)
                                    {
                                        s.failTimer.tick(ms);
                                        s.showCursor = true;
                                        if (s.failTimer.isDone()) s.setState(3);
                                    }
                                    else
                                    {
                                        if (s.position == first) s.branch = 0;
                                        else s.branch = 1;
                                        // cellSprites[step][branch][0] is the moving piece. When
                                        // its animation ends, position moves by that piece's span
                                        // and the next step begins with the cursor on it.
                                        s.cellSprites[s.step][s.branch][0].tick(ms);
                                        if (s.cellSprites[s.step][s.branch][0].isDone())
                                        {
                                            s.position += DialogState.spanOf(s.rowData[s.step][s.branch][0]);
                                            s.step++;
                                            s.cursor = s.step;
                                        }
                                    }
                                }
                                else
                                {
                                    // After the last step, footer plays out and then the screen
                                    // finishes.
                                    s.footer.tick(ms);
                                    if (s.footer.isDone())
                                    {
                                        s.finish();
                                        s.setState(3);
                                    }
                                }
                            }
                        }
                        else if (s.phase == 3)
                        {
                            // consumeEnergy(1) reads the energy state at the cost of one unit.
                            // State 3 ends the screen, and anything else returns to phase 1.
                            if (s.canvas.consumeEnergy(1) == 3) s.setState(4);
                            else s.setState(1);
                        }
                        break;
                    }
                    case 66:
                    {
                        // Mode 66: phase 1 waits, phase 2 picks, phase 3 shows the result, and
                        // phase 4 ends the screen.
                        Dispenser s = (Dispenser) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        // The board animates on every step, whatever the phase.
                        s.board.step(ms);
                        if (s.phase == 1 || s.phase == 2)
                        {
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                if (s.phase == 1)
                                {
                                    // The wait ends when remaining drops below zero, or early on
                                    // lastKey 1 or the confirm bit.
                                    if ((s.remaining -= ms) < 0 || s.canvas.lastKey == 1
                                        || (s.canvas.inputFlags & 16) != 0)
                                        s.setState(2);
                                }
                                else if (s.phase == 2)
                                {
                                    // Exit takes the board's current selection as targetValue, so
                                    // phase 3 then counts it as a hit.
                                    if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                        s.targetValue = s.board.selected; s.setState(3); }
                                    if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                    {
                                        if ((s.canvas.inputFlags & 1) != 0) s.board.handleKey(0x34, 0);
                                        else if ((s.canvas.inputFlags & 2) != 0)
                                            s.board.handleKey(0x36, 0);
                                    }
                                    else s.setState(3);
                                }
                                s.canvas.clearKeys();
                            }
                            // activeSprite ticks in phases 1 and 2 whatever consumeEnergy returned.
                            s.activeSprite.tick(ms);
                        }
                        else if (s.phase == 3)
                        {
                            // A hit waits for hitTimer and then updates the counters. A miss waits
                            // for missTimer only. Both return to phase 1.
                            if (s.board.selected == s.targetValue)
                            {
                                s.hitTimer.tick(ms);
                                if (s.hitTimer.isDone())
                                {
                                    // Every third hit raises capacity, up to 16, and every fifth
                                    // raises level, up to 5. Each hit also lowers interval by 200,
                                    // but not below 3000. Example: interval 3100 becomes 2900 and
                                    // is raised back to 3000.
                                    if (++s.hitCount >= 3)
                                    {
                                        s.hitCount = 0;
                                        if (s.capacity < 16) s.capacity++;
                                    }
                                    if (++s.tier >= 5)
                                    {
                                        s.tier = 0;
                                        if (s.level < 5) s.level++;
                                    }
                                    s.interval -= 200;
                                    if (s.interval < 3000) s.interval = 3000;
                                    s.setState(1);
                                }
                            }
                            else
                            {
                                s.missTimer.tick(ms);
                                if (s.missTimer.isDone()) s.setState(1);
                            }
                        }
                        break;
                    }
                    case 68:
                        result = ((EndingState) target).update(ms);
                        break;
                    case 69:
                    {
                        // Mode 69: phase 1 waits, phase 2 shows the sequence one key per 500 ms,
                        // phase 3 takes the player's keys, phase 4 shows the verdict, and phase 5
                        // ends the screen.
                        CreditsState s = (CreditsState) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 5) return 2; }
                        // scroll counts down on every step, and paint shows the press look while
                        // it is above 0. A confirm therefore keeps that look for 200 ms, and a
                        // move cancels it.
                        s.scroll -= ms;
                        if (s.phase == 1)
                        {
                            s.wait -= ms;
                            if (s.wait < 0) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            s.lineTime += ms;
                            // Every 500 ms the shown key moves on. After the last one, the
                            // player's turn starts in phase 3.
                            if (s.lineTime > 500)
                            {
                                s.lineTime = 0; s.lineIndex++;
                                if (s.lineIndex >= s.lineCount) s.setState(3);
                            }
                        }
                        else if (s.phase == 3)
                        {
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(5);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    // order holds 1 to 9 on a 3×3 pad, so key 6 maps to row 1,
                                    // col 2. Exit puts the cursor on the expected key and zeroes
                                    // lastKey, so the confirm branch below accepts it on this
                                    // tick.
                                    s.row = (s.order[s.lineIndex] - 1) / 3;
                                    s.col = (s.order[s.lineIndex] - 1) % 3;
                                    s.canvas.lastKey = 0; }
                                if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 4) != 0 && s.row > 0)
                                    { s.row--; s.scroll = 0; }
                                    else if ((s.canvas.inputFlags & 8) != 0 && s.row < 2)
                                    { s.row++; s.scroll = 0; }
                                    else if ((s.canvas.inputFlags & 1) != 0 && s.col > 0)
                                    { s.col--; s.scroll = 0; }
                                    else if ((s.canvas.inputFlags & 2) != 0 && s.col < 2)
                                    { s.col++; s.scroll = 0; }
                                }
                                else
                                {
                                    s.scroll = 200;
                                    // The 3x3 key number 1..9 is compared with the sequence
                                    if (s.row * 3 + s.col + 1 == s.order[s.lineIndex])
                                    {
                                        // A matching key moves on. After the last key, a sequence
                                        // of at least need keys earns 15 points and 15000 energy.
                                        s.lineIndex++;
                                        if (s.lineIndex >= s.lineCount)
                                        {
                                            if (s.lineCount >= s.need)
                                            {
                                                s.score += 15;
                                                s.canvas.restoreEnergy(15000);
                                            }
                                            s.flag = true; s.setState(4);
                                        }
                                    }
                                    else
                                    {
                                        // A wrong key still advances lineIndex, so paint can show
                                        // the expected key as order[lineIndex - 1]. Energy drops
                                        // by 5000 and flag is cleared for the verdict.
                                        s.lineIndex++;
                                        s.canvas.reduceEnergy(5000); s.lineCount = 100;
                                        s.flag = false; s.setState(4);
                                    }
                                }
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 4)
                        {
                            if (s.flag)
                            {
                                s.okTimer.tick(ms);
                                if (s.okTimer.isDone()) s.setState(1);
                            }
                            else
                            {
                                s.wrongTimer.tick(ms);
                                if (s.wrongTimer.isDone()) s.setState(1);
                            }
                        }
                        break;
                    }
                    case 70:
                    {
                        // Mode 70: phase 1 shows the value for 2000 ms, phase 2 picks on the
                        // layout, phase 3 returns to phase 2 on the next step, and phase 4 ends
                        // the screen.
                        Gauge s = (Gauge) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        s.layout.step(ms);
                        if (s.phase == 1)
                        {
                            s.elapsed += ms;
                            if (s.elapsed > 2000) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            // Exit takes the layout's current selection as value.
                            if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                s.value = s.layout.selected; s.setState(3); }
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 1) != 0) s.layout.handleKey(0x34, 0);
                                    else if ((s.canvas.inputFlags & 2) != 0)
                                        s.layout.handleKey(0x36, 0);
                                }
                                else s.setState(3);
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 3) s.setState(2);
                        break;
                    }
                    case 71:
                        result = ((Bouncer) target).update(ms);
                        break;
                    case 72:
                        result = ((Blinker) target).update(ms);
                        break;
                    case 74:
                        result = ((Glider) target).update(ms);
                        break;
                    case 75:
                    {
                        // Mode 75: phase 1 takes a guess, phase 3 returns to phase 1 on the next
                        // step, and phase 4 ends the screen.
                        IntroState s = (IntroState) target;
                        if (s.dismissed) { s.dismissed = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            // A guess runs in two stages: choosing for 200 ms, then revealing for
                            // 500 ms. The reveal check comes first in the code, so each stage ends
                            // on a separate step.
                            if (s.revealing)
                            {
                                s.revealTime += ms;
                                if (s.revealTime > 500)
                                {
                                    s.revealTime = 0;
                                    s.revealing = false;
                                    s.setState(3);
                                    // showRank gets 0 below 10 points, 1 from 10 to 19, and 2 from
                                    // 20 up. Example: score 15 gives 1.
                                    s.showRank(s.score >= 10 ? s.score >= 20 ? 2 : 1 : 0);
                                }
                            }
                            if (s.choosing)
                            {
                                s.chooseTime += ms;
                                if (s.chooseTime > 200)
                                {
                                    s.revealing = true;
                                    s.choosing = false;
                                    s.chooseTime = 0;
                                }
                            }
                            int energyState;
                            if ((energyState = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (energyState == 0 || energyState == 1)
                            {
                                if (s.canvas.lastKey == 0) s.setState(3);
                                else if ((s.canvas.inputFlags & 16) == 0 && (s.canvas.inputFlags & 4) == 0
                                        && (s.canvas.inputFlags & 8) == 0)
                                {
                                    // Left guesses that flipped is true and right that it is false.
                                    // Up, down and bit 16 do nothing here.
                                    if ((s.canvas.inputFlags & 1) != 0)
                                    {
                                        if (!s.choosing && !s.revealing)
                                        {
                                            if (s.flipped) s.turned = true;
                                            else s.turned = false;
                                            s.choosing = true;
                                        }
                                    }
                                    else if ((s.canvas.inputFlags & 2) != 0 && !s.choosing && !s.revealing)
                                    {
                                        if (!s.flipped) s.turned = true;
                                        else s.turned = false;
                                        s.choosing = true;
                                    }
                                }
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 3)
                            s.setState(1);
                        break;
                    }
                    default:
                        break;
                }
                // A screen with its own update ends the whole call with 2 as soon as it reports
                // it, leaving later snapshots unread.
                if (result == 2) return 2;
                // The other inputs in the queue advance only 1 ms
                ms = 1;
            }
            // The queue is emptied only after a full replay.
            inputCount = 0;
        }

        return 0;
    }

    /**
     * The skipPaint flag skips exactly one paint. It is cleared so the next paint draws.
     */
    public final void paint( final Graphics graphics )
    {
        if ( skipPaint )
        {
            skipPaint = false;
            return;
        }
        // The screen and top bar are drawn when no box is up, or when needsRedraw asks for them
        // underneath one.
        if ( needsRedraw || !active && !finished )
        {
            switch ( currentMode )
            {
                case 51:
                case 67:
                    ( (PanelMotion)target ).paint( graphics );
                    break;
                case 52:
                {
                    final GameBoard tileBoard = (GameBoard)target;
                    // Every screen drawn here first fills the whole screen with the same
                    // two-colour panel.
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    final int width = Screen.width();
                    final int height = Screen.height();
                    // Cell size comes from GameBoard, and the 6 by 6 grid is centred with its left
                    // edge at half the width minus three cells. Example: width 240 and cell 30 put
                    // the left edge at 30.
                    final int cellWidth = tileBoard.getIconSize( 0 );
                    final int cellHeight = tileBoard.getIconSize( 1 );
                    // frame around the 6x6 grid
                    for ( int row = -1; row < 7; row++ )
                    {
                        // Row -1 is the frame strip above the grid, using frame 2, and row 6 the
                        // strip below, using frame 1. Rows 0 to 5 start with a left piece, frame
                        // 4, one cell left of column 0.
                        if ( row < 0 )
                        {
                            for ( int col = 0; col < 6; col++ )
                            {
                                tileBoard.frameSprite.setFrame( 2 );
                                tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - ( cellHeight << 2 ) );
                            }
                        }
                        else if ( row == 6 )
                        {
                            for ( int col = 0; col < 6; col++ )
                            {
                                tileBoard.frameSprite.setFrame( 1 );
                                tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) + cellHeight * 3 );
                            }
                        }
                        else
                        {
                            for ( int col = -1; col < 6; col++ )
                            {
                                if ( col < 0 )
                                {
                                    tileBoard.frameSprite.setFrame( 4 );
                                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - ( cellWidth << 2 ), ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                }
                                else
                                {
                                    // While a tile is held, revealed cells get frame 8 under the
                                    // normal cell piece. Column 5 uses frame 3 in place of 0.
                                    if ( tileBoard.hasSelection && tileBoard.revealed[col + row * 6] )
                                    {
                                        tileBoard.frameSprite.setFrame( 8 );
                                        tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                    }
                                    tileBoard.frameSprite.setFrame( col < 5 ? 0 : 3 );
                                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + col * cellWidth, ( height >> 1 ) - cellHeight * 3 + row * cellHeight );
                                }
                            }
                        }
                    }
                    // The cursor frame 7 is drawn over the grid frame and under the tiles.
                    tileBoard.frameSprite.setFrame( 7 );
                    tileBoard.frameSprite.draw( graphics, ( width >> 1 ) - cellWidth * 3 + tileBoard.cursorCol * cellWidth, ( height >> 1 ) - cellHeight * 3 + tileBoard.cursorRow * cellHeight );
                    for ( int row = 0; row < 6; row++ )
                    {
                        for ( int col = 0; col < 6; col++ )
                        {
                            final int x = ( width >> 1 ) - cellWidth * 3 + col * cellWidth;
                            final int y = ( height >> 1 ) - cellHeight * 3 + row * cellHeight;
                            if ( tileBoard.tileIds[col + row * 6] != -1 )
                            {
                                // The cell under the cursor when not dragging, and the dragged
                                // cell, use the loose or group sprite. Other tiles use tileIcons
                                // frame 0, and -1 marks an empty cell.
                                if ( tileBoard.cursorCol == col && tileBoard.cursorRow == row && !tileBoard.hasSelection )
                                {
                                    // tileFlipped[] is read here but rebuilt further down in this same
                                    // paint. The choice between tileSprites and cardSprites
                                    // therefore follows the grouping found by the previous paint.
                                    if ( tileBoard.tileFlipped[col + row * 6] )
                                    {
                                        tileBoard.tileSprites[tileBoard.tileIds[col + row * 6]].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        tileBoard.cardSprites[tileBoard.tileIds[col + row * 6]].draw( graphics, x, y );
                                    }
                                }
                                else if ( col + row * 6 == tileBoard.selectedIndex && tileBoard.hasSelection )
                                {
                                    if ( tileBoard.tileFlipped[col + row * 6] )
                                    {
                                        tileBoard.tileSprites[tileBoard.tileIds[col + row * 6]].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        tileBoard.cardSprites[tileBoard.tileIds[col + row * 6]].draw( graphics, x, y );
                                    }
                                }
                                else
                                {
                                    tileBoard.tileIcons[tileBoard.tileIds[col + row * 6]].setFrame( 0 );
                                    tileBoard.tileIcons[tileBoard.tileIds[col + row * 6]].draw( graphics, x, y );
                                }
                            }
                            // Marks are drawn over the tile, and only while resolving is set.
                            if ( tileBoard.markedTiles[col + row * 6] && tileBoard.resolving )
                            {
                                tileBoard.timeBar.draw( graphics, x, y );
                            }
                        }
                    }
                    // outline every group of more than one linked tile
                    final boolean[] visited = new boolean[tileBoard.tileIds.length];
                    // tileFlipped is set true for every cell here and then false for members of
                    // groups of two or more. The tile drawing above reads the result on the next
                    // paint.
                    for ( int i = 0; i < tileBoard.tileIds.length; i++ )
                    {
                        visited[i] = false;
                        tileBoard.tileFlipped[i] = true;
                    }
                    for ( int i = 0; i < tileBoard.tileIds.length; i++ )
                    {
                        if ( !visited[i] )
                        {
                            visited[i] = true;
                            // Once countMatches has run for cell i, the loop below treats visited
                            // as that group's cells. Only groups of two or more get an outline,
                            // and empty cells (-1) never start one.
                            if ( tileBoard.tileIds[i] != -1 && tileBoard.countMatches( i, false ) > 1 )
                            {
                                final int tile = tileBoard.tileIds[i];
                                // The group's bounding box starts inverted, at 6 and -1, so the
                                // first member sets it.
                                int minCol = 6;
                                int maxCol = -1;
                                int minRow = 6;
                                int maxRow = -1;
                                int memberCount = 0;
                                // Sized to visited.length, so a group that covers every cell
                                // still fits.
                                final int[] memberCols = new int[tileBoard.visited.length];
                                final int[] memberRows = new int[tileBoard.visited.length];
                                for ( int cell = 0; cell < tileBoard.visited.length; cell++ )
                                {
                                    if ( tileBoard.visited[cell] )
                                    {
                                        if ( minCol > cell % 6 )
                                        {
                                            minCol = cell % 6;
                                        }
                                        if ( maxCol < cell % 6 )
                                        {
                                            maxCol = cell % 6;
                                        }
                                        if ( minRow > cell / 6 )
                                        {
                                            minRow = cell / 6;
                                        }
                                        if ( maxRow < cell / 6 )
                                        {
                                            maxRow = cell / 6;
                                        }
                                        memberCols[memberCount] = cell % 6;
                                        memberRows[memberCount] = cell / 6;
                                        memberCount++;
                                    }
                                }
                                // Starting one row above the group gives the loop a row for the
                                // top edge pieces: 7 for a one-column group, else 4, 5 and 6 from
                                // left to right.
                                minRow--;
                                // drawOutline receives row * 6 + col + 6, which is the cell one
                                // row below the loop row. For the top edge row, that is the
                                // group's top cells.
                                for ( int row = minRow; row <= maxRow; row++ )
                                {
                                    for ( int col = minCol; col <= maxCol; col++ )
                                    {
                                        if ( row == minRow )
                                        {
                                            if ( col == minCol )
                                            {
                                                if ( minCol == maxCol )
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 7 );
                                                }
                                                else
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 4 );
                                                }
                                            }
                                            else if ( col == maxCol )
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 6 );
                                            }
                                            else
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 5 );
                                            }
                                        }
                                        else
                                        {
                                            // Below the top row, a member cell with no member
                                            // under it in the same column gets piece 1, and a
                                            // member with members under it gets 3. A gap cell with
                                            // members under it gets 2, and any other cell gets
                                            // nothing.
                                            boolean occupied = false;
                                            for ( int k = 0; k < memberCount; k++ )
                                            {
                                                if ( memberCols[k] == col && memberRows[k] == row )
                                                {
                                                    occupied = true;
                                                }
                                            }
                                            boolean below = false;
                                            for ( int k = 0; k < memberCount; k++ )
                                            {
                                                if ( memberCols[k] == col && memberRows[k] > row )
                                                {
                                                    below = true;
                                                }
                                            }
                                            if ( occupied )
                                            {
                                                if ( !below )
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 1 );
                                                }
                                                else
                                                {
                                                    tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 3 );
                                                }
                                            }
                                            else if ( below )
                                            {
                                                tileBoard.drawOutline( graphics, row * 6 + col + 6, tile, 2 );
                                            }
                                        }
                                    }
                                }
                                // Marking every member visited stops the group being outlined
                                // again from another of its cells. The loop runs to tileIds.length,
                                // so visited must be at least that long.
                                for ( int cell = 0; cell < tileBoard.tileIds.length; cell++ )
                                {
                                    if ( tileBoard.visited[cell] )
                                    {
                                        visited[cell] = true;
                                        tileBoard.tileFlipped[cell] = false;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 53:
                case 57:
                case 60:
                {
                    final GameState game = (GameState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // Tile size comes from the first part of the floor sprite, and all board
                    // positions below are in these units.
                    final int tileWidth = game.layerTiles.get( 0 ).width;
                    final int tileHeight = game.layerTiles.get( 0 ).height;
                    int focusX = game.pos[1] * tileWidth;
                    int focusY = game.pos[2] * tileHeight;
                    // The view follows targetPos in phases 1, 2 and 4, the moving point in phase
                    // 3, and pos in every other phase.
                    if ( game.phase != 2 && game.phase != 1 && game.phase != 4 )
                    {
                        if ( game.phase == 3 )
                        {
                            // Phase 3 moves between prevCursor and targetPos in elapsed / travel
                            // parts, and travel must be nonzero. Multiplying before dividing
                            // keeps precision finer than a tile. Example: column 2 to 5, tileWidth
                            // 16, elapsed 1, travel 3 gives 32 + 3 * 16 * 1 / 3 = 48. Index 1
                            // of these arrays is the column and index 2 the row.
                            focusX = tileWidth * game.prevCursor[1] + ( game.targetPos[1] - game.prevCursor[1] ) * tileWidth * game.elapsed / game.travel;
                            focusY = tileHeight * game.prevCursor[2] + ( game.targetPos[2] - game.prevCursor[2] ) * tileHeight * game.elapsed / game.travel;
                        }
                    }
                    else
                    {
                        focusX = game.targetPos[1] * tileWidth;
                        focusY = game.targetPos[2] * tileHeight;
                    }
                    // An even column count is cut by one so that the focus column can sit in the
                    // middle. Example: width 128 and tileWidth 16 give 8, cut to 7.
                    int visibleCols = width / tileWidth;
                    if ( visibleCols % 2 == 0 )
                    {
                        visibleCols--;
                    }
                    // The number of rows that fit between the top bar and the renderer's bottom
                    // edge. Unlike columns, it is not forced odd.
                    final int visibleRows = ( game.canvas.renderer.getBottom() - game.canvas.getBarOffset() ) / tileHeight;
                    // A board that fits is centred, then moved by half a tile.
                    int originX = ( width - game.cols * tileWidth >> 1 ) + ( game.layerTiles.getWidth() >> 1 );
                    if ( game.cols > visibleCols )
                    {
                        // A wider board scrolls to keep the focus centred, clamped so that no
                        // space past either board edge shows. Example: 7 visible columns,
                        // tileWidth 16, 12 columns and focus column 10 give scroll 160 - 48 = 112,
                        // capped at (12 - 7) * 16 = 80.
                        final int scroll = Math.max( 0, focusX - ( visibleCols >> 1 ) * tileWidth );
                        originX = ( width - visibleCols * tileWidth >> 1 ) - Math.min( scroll, ( game.cols - visibleCols ) * tileWidth ) + ( game.layerTiles.getWidth() >> 1 );
                    }
                    int originY = ( height - game.rows * tileHeight >> 1 ) + ( game.layerTiles.getHeight() >> 1 );
                    if ( game.rows > visibleRows )
                    {
                        final int scroll = Math.max( 0, focusY - ( visibleRows >> 1 ) * tileHeight );
                        originY = ( height - visibleRows * tileHeight >> 1 ) - Math.min( scroll, ( game.rows - visibleRows ) * tileHeight ) + ( game.layerTiles.getHeight() >> 1 );
                    }
                    // Phases 7, 8, 12 and 13 draw no grid.
                    if ( game.phase != 7 && game.phase != 8 && game.phase != 12 && game.phase != 13 )
                    {
                        // The loop runs one pass past the last row, so the marker can be drawn
                        // below the board.
                        for ( int row = 0; row < game.rows + 1; row++ )
                        {
                            // In phase 4 with a target, the marker goes in the target's row when
                            // the target column is on the board. It goes in the row 0 pass when
                            // the target lies above or beside the board, and in the extra pass
                            // when it lies below. It is drawn before that row's tiles.
                            if ( game.phase == 4 && game.hasTarget && ( row == game.targetPos[2] && game.targetPos[1] >= 0 && game.targetPos[1] < game.cols
                                    || row == 0 && ( game.targetPos[2] < 0 || game.targetPos[1] < 0 || game.targetPos[1] >= game.cols )
                                    || row == game.rows && game.targetPos[2] >= game.rows ) )
                            {
                                game.moveTimer.draw( graphics, originX + tileWidth * game.targetPos[1], originY + tileHeight * game.targetPos[2] );
                            }
                            if ( row != game.rows )
                            {
                                // Columns are drawn from right to left.
                                for ( int col = game.cols - 1; col >= 0; col-- )
                                {
                                    boolean onTrail = false;
                                    // trail holds column and row pairs at 2 * step and 2 * step +
                                    // 1 for trailLength steps. Trail cells get no floor tile.
                                    for ( int step = 0; step < game.trailLength; step++ )
                                    {
                                        if ( col == game.trail[step << 1] && row == game.trail[( step << 1 ) + 1] )
                                        {
                                            onTrail = true;
                                            break;
                                        }
                                    }
                                    final int x = originX + col * tileWidth;
                                    final int y = originY + row * tileHeight;
                                    if ( !onTrail )
                                    {
                                        // Phases 9 and 10 draw filledSprite on cells whose value is
                                        // positive.
                                        if ( game.phase != 9 && game.phase != 10 || game.cellValues[row * game.cols + col] <= 0 )
                                        {
                                            // Phases 14 to 16 use topSprite for row 0 and
                                            // bottomSprite for the last row. A one-row board shows
                                            // topSprite.
                                            if ( game.phase != 14 && game.phase != 15 && game.phase != 16 || row != 0 )
                                            {
                                                if ( game.phase != 14 && game.phase != 15 && game.phase != 16 || row != game.rows - 1 )
                                                {
                                                    // In phase 15, a cell whose index is at or past
                                                    // itemCount shows pathTimer instead of the
                                                    // floor.
                                                    if ( game.phase == 15 && game.cellIndex[row * game.cols + col] >= game.itemCount )
                                                    {
                                                        game.pathTimer.draw( graphics, x, y );
                                                    }
                                                    else
                                                    {
                                                        game.layerTiles.draw( graphics, x, y );
                                                    }
                                                }
                                                else
                                                {
                                                    game.bottomSprite.draw( graphics, x, y );
                                                }
                                            }
                                            else
                                            {
                                                game.topSprite.draw( graphics, x, y );
                                            }
                                        }
                                        else
                                        {
                                            game.filledSprite.draw( graphics, x, y );
                                        }
                                    }
                                    else if ( ( game.phase == 4 || game.phase == 1 || game.phase == 2 ) && !game.pathTimer.isDone()
                                            && col == game.trail[game.trailLength - 1 << 1] && row == game.trail[( game.trailLength - 1 << 1 ) + 1] )
                                    {
                                        // Only the trail's last pair gets pathTimer, and only
                                        // in phases 1, 2 and 4; other trail cells draw no floor.
                                        // Being on the trail implies trailLength is at least 1, so
                                        // the last-pair index is in range.
                                        game.pathTimer.draw( graphics, x, y );
                                    }
                                    // This reads as (phase 14, or phase 15 with an index below
                                    // itemCount) and an index of 0 or more. A negative index never
                                    // draws a line.
                                    if ( ( game.phase == 14 || game.phase == 15 && game.cellIndex[row * game.cols + col] < game.itemCount )
                                            && game.cellIndex[row * game.cols + col] >= 0 )
                                    {
                                        game.labelSprites[game.cellIndex[row * game.cols + col]].draw( graphics, x, y );
                                    }
                                    // Phase 15 marks pos with holdTimer on the last row and with
                                    // moveTimer elsewhere, matching the timers that advance waits
                                    // on.
                                    if ( game.phase == 15 && col == game.pos[1] && row == game.pos[2] )
                                    {
                                        if ( game.pos[2] == game.rows - 1 )
                                        {
                                            game.holdTimer.draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            game.moveTimer.draw( graphics, x, y );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only phases 1 to 4 go on to the two-sprite drawing below. Every other phase
                    // ends with its own break and gets no overlay.
                    if ( game.phase != 2 && game.phase != 3 && game.phase != 1 && game.phase != 4 )
                    {
                        if ( game.phase == 8 )
                        {
                            // Phase 8 lays out count buttons in rows of as many as fit across the
                            // screen. Example: count 5 with 4 per row gives 2 rows.
                            final int iconWidth = game.buttonSprites[0].getWidth();
                            final int iconHeight = game.buttonSprites[0].getHeight();
                            final int perRow = width / iconWidth;
                            int rowCount = game.count / perRow;
                            if ( game.count % perRow != 0 )
                            {
                                rowCount++;
                            }
                            int icon = 0;
                            // iconY starts so that the rows are centred vertically. Each row is
                            // centred on perRow icons, or on count when there are fewer.
                            int iconY = height - ( rowCount - 1 ) * iconHeight >> 1;
                            for ( int row = 0; row < rowCount; row++ )
                            {
                                int left = width - perRow * iconWidth >> 1;
                                if ( game.count < perRow )
                                {
                                    left = width - game.count * iconWidth >> 1;
                                }
                                int iconX = left + ( iconWidth >> 1 );
                                for ( int col = 0; col < perRow; col++ )
                                {
                                    if ( icon < game.count )
                                    {
                                        game.buttonSprites[game.iconOrder[icon]].draw( graphics, iconX, iconY );
                                    }
                                    icon++;
                                    iconX += iconWidth;
                                }
                                iconY += iconHeight;
                            }
                            break;
                        }
                        if ( game.phase == 9 )
                        {
                            int itemX = originX + tileWidth * game.pos[1];
                            int itemY = originY + tileHeight * game.pos[2];
                            if ( game.elapsed > 0 )
                            {
                                // Phases 9 and 14 slide over a fixed 300 steps. An elapsed of 150
                                // puts the item halfway to targetX, targetY.
                                itemX = originX + tileWidth * game.pos[1] + ( game.targetX - game.pos[1] ) * tileWidth * game.elapsed / 300;
                                itemY = originY + tileHeight * game.pos[2] + ( game.targetY - game.pos[2] ) * tileHeight * game.elapsed / 300;
                            }
                            game.items[game.pos[0]].draw( graphics, itemX, itemY );
                            break;
                        }
                        if ( game.phase == 10 )
                        {
                            final int cursorX = originX + tileWidth * game.pos[1];
                            final int cursorY = originY + tileHeight * game.pos[2];
                            // Phase 10 shows holdTimer once the cursor is back on prevCursor.
                            if ( game.pos[1] == game.prevCursor[1] && game.pos[2] == game.prevCursor[2] )
                            {
                                game.holdTimer.draw( graphics, cursorX, cursorY );
                                break;
                            }
                            game.dropTimer.draw( graphics, cursorX, cursorY );
                            break;
                        }
                        if ( game.phase == 13 )
                        {
                            final int lineHeight = game.labelSprites[0].getHeight() + 2;
                            int lineY = Math.max( height - game.itemCount * lineHeight >> 1, game.canvas.getBarOffset() + ( lineHeight >> 1 ) );
                            // Phase 13 lists itemCount labels down the middle, centred vertically
                            // but never above the top bar.
                            for ( int i = 0; i < game.itemCount; i++ )
                            {
                                game.labelSprites[i].draw( graphics, width >> 1, lineY );
                                lineY += lineHeight;
                            }
                            break;
                        }
                        if ( game.phase == 14 )
                        {
                            int itemX = originX + tileWidth * game.pos[1];
                            int itemY = originY + tileHeight * game.pos[2];
                            if ( game.elapsed > 0 )
                            {
                                itemX = originX + tileWidth * game.pos[1] + ( game.targetX - game.pos[1] ) * tileWidth * game.elapsed / 300;
                                itemY = originY + tileHeight * game.pos[2] + ( game.targetY - game.pos[2] ) * tileHeight * game.elapsed / 300;
                            }
                            game.items[game.pos[0]].draw( graphics, itemX, itemY );
                        }
                        break;
                    }
                    // The item sits at targetPos. In phase 3 it moves along the same interpolation
                    // as the focus.
                    int itemX = originX + tileWidth * game.targetPos[1];
                    int itemY = originY + tileHeight * game.targetPos[2];
                    if ( game.phase == 3 )
                    {
                        itemX = originX + tileWidth * game.prevCursor[1] + ( game.targetPos[1] - game.prevCursor[1] ) * tileWidth * game.elapsed / game.travel;
                        itemY = originY + tileHeight * game.prevCursor[2] + ( game.targetPos[2] - game.prevCursor[2] ) * tileHeight * game.elapsed / game.travel;
                    }
                    final int fromX = originX + tileWidth * game.fromPos[1];
                    final int fromY = originY + tileHeight * game.fromPos[2];
                    // draw the lower of the two sprites last
                    for ( int pass = 0; pass < 2; pass++ )
                    {
                        // When both sprites share the same y, both are drawn in pass 0, the player
                        // first.
                        if ( pass == 0 && fromY <= itemY || pass == 1 && fromY > itemY )
                        {
                            if ( game.phase == 1 )
                            {
                                if ( !game.leftSprite.isDone() )
                                {
                                    game.leftSprite.draw( graphics, fromX, fromY );
                                }
                                else
                                {
                                    game.playerSprite.draw( graphics, fromX, fromY );
                                }
                            }
                            else if ( game.phase == 4 )
                            {
                                if ( !game.rightSprite.isDone() )
                                {
                                    game.rightSprite.draw( graphics, fromX, fromY );
                                }
                            }
                            else
                            {
                                game.playerSprite.draw( graphics, fromX, fromY );
                            }
                        }
                        if ( pass == 0 && itemY <= fromY || pass == 1 && itemY > fromY )
                        {
                            if ( game.phase == 1 )
                            {
                                if ( !game.upSprite.isDone() )
                                {
                                    game.upSprite.draw( graphics, itemX, itemY );
                                }
                                else
                                {
                                    game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                                }
                            }
                            else if ( game.phase == 2 )
                            {
                                game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                            }
                            else if ( game.phase == 3 )
                            {
                                game.items[game.targetPos[0]].draw( graphics, itemX, itemY );
                            }
                            // In phase 4 without a target, the item slot shows holdTimer when the
                            // target coincides with fromPos, and dropTimer otherwise.
                            if ( game.phase == 4 && !game.hasTarget )
                            {
                                if ( game.targetPos[1] == game.fromPos[1] && game.targetPos[2] == game.fromPos[2] )
                                {
                                    game.holdTimer.draw( graphics, itemX, itemY );
                                }
                                else
                                {
                                    game.dropTimer.draw( graphics, itemX, itemY );
                                }
                            }
                        }
                    }
                    // The overlay is drawn for phases 2 to 4 but not phase 1.
                    if ( game.phase != 1 )
                    {
                        game.board.draw( graphics );
                    }
                    break;
                }
                case 54:
                case 56:
                    ( (OverlayState)target ).paint( graphics );
                    break;
                case 55:
                    ( (Fader)target ).paint( graphics );
                    break;
                case 58:
                {
                    final Animator animator = (Animator)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // The dial is drawn at the left edge, centred vertically.
                    final int centerY = height >> 1;
                    animator.dial.draw( graphics, 0, centerY );
                    // The needle swings by radius * Trig.sin(90 * angle / 2000) >> 12. Example:
                    // angle 1000 passes 45, and angle 2000 passes 90.
                    final int radius = ( height >> 1 ) + animator.hintSprite.getHeight();
                    final int swing = radius * Trig.sin( 90 * animator.angle / 2000 ) >> 12;
                    StateCache needle = animator.hintSprite;
                    // Within 200 of zero the needle uses labelSprite. The sign of angle picks a
                    // start above or below the centre by radius.
                    if ( Math.abs( animator.angle ) < 200 )
                    {
                        needle = animator.labelSprite;
                    }
                    if ( animator.angle >= 0 )
                    {
                        needle.draw( graphics, width, ( height >> 1 ) - radius + swing );
                    }
                    else
                    {
                        needle.draw( graphics, width, ( height >> 1 ) + radius + swing );
                    }
                    if ( animator.phase == 1 )
                    {
                        // Each item moves along one segment between dial points by item[3] out of
                        // 2000, and items at 0 are not drawn. Example: item[3] of 1000 puts the
                        // item halfway.
                        for ( int i = 0; i < animator.count; i++ )
                        {
                            final int[] item = animator.items[i];
                            final int travel = item[3];
                            if ( travel > 0 )
                            {
                                int itemX;
                                int itemY;
                                // item[2] 1 runs from point 2 to point 0, item[2] 0 runs from
                                // point 3 to point 0, and any other value runs from point 0 to
                                // point 1.
                                if ( item[2] == 1 )
                                {
                                    itemX = animator.points[2][0] + ( animator.points[0][0] - animator.points[2][0] ) * travel / 2000;
                                    itemY = animator.points[2][1] + ( animator.points[0][1] - animator.points[2][1] ) * travel / 2000;
                                }
                                else if ( item[2] == 0 )
                                {
                                    itemX = animator.points[3][0] + ( animator.points[0][0] - animator.points[3][0] ) * travel / 2000;
                                    itemY = animator.points[3][1] + ( animator.points[0][1] - animator.points[3][1] ) * travel / 2000;
                                }
                                else
                                {
                                    itemX = animator.points[0][0] + ( animator.points[1][0] - animator.points[0][0] ) * item[3] / 2000;
                                    itemY = animator.points[0][1] + ( animator.points[1][1] - animator.points[0][1] ) * item[3] / 2000;
                                }
                                if ( item[0] != 2 )
                                {
                                    if ( i == animator.selected )
                                    {
                                        animator.ring.draw( graphics, itemX, centerY + itemY );
                                    }
                                    else
                                    {
                                        animator.frames[item[0]][item[1]][item[2]].draw( graphics, itemX, centerY + itemY );
                                    }
                                }
                                else
                                {
                                    // item[0] 2 draws two pieces half an item height above and
                                    // below the point, frames[1] on top and frames[0] below. The
                                    // selected item swaps these for ring and ringAlt.
                                    final int itemHeight = animator.frames[0][item[1]][2].getHeight();
                                    if ( i == animator.selected )
                                    {
                                        animator.ring.draw( graphics, itemX, centerY + itemY - itemHeight / 2 );
                                        animator.ringAlt.draw( graphics, itemX, centerY + itemY + itemHeight / 2 );
                                    }
                                    else
                                    {
                                        animator.frames[1][item[1]][item[2]].draw( graphics, itemX, centerY + itemY - itemHeight / 2 );
                                        animator.frames[0][item[1]][item[2]].draw( graphics, itemX, centerY + itemY + itemHeight / 2 );
                                    }
                                }
                            }
                        }
                        break;
                    }
                    if ( animator.phase == 2 )
                    {
                        animator.guide.draw( graphics, animator.fadeAmount, 400 );
                        animator.layout.draw( graphics );
                    }
                    break;
                }
                case 59:
                {
                    final ResultState maze = (ResultState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( maze.showMaze )
                    {
                        // Cells are as wide as sprites[2] and twice its y offset high.
                        final int cellWidth = maze.sprites[2].getWidth();
                        final int cellHeight = maze.sprites[2].getOffsetY() << 1;
                        int shiftX = 0;
                        int shiftY = 0;
                        int viewX = maze.col;
                        int viewY = maze.row;
                        // col and row already hold the destination. During a move the view
                        // starts one cell back, against the direction of travel, and slides by
                        // moveTime over the sprite's duration. Example: direction 0, cellHeight
                        // 20, moveTime at half the duration: viewY is playerY + 1 and shiftY is
                        // -10, so the player's cell sits 10 pixels above centre. It reaches centre
                        // when moveTime equals the duration, and past that no shift is applied.
                        if ( maze.animating && maze.moveTime <= maze.sprites[2].getDuration() )
                        {
                            if ( maze.direction == 0 )
                            {
                                shiftY = -( maze.moveTime * cellHeight / maze.sprites[2].getDuration() );
                                viewY++;
                            }
                            if ( maze.direction == 1 )
                            {
                                shiftX = maze.moveTime * cellWidth / maze.sprites[2].getDuration();
                                viewX--;
                            }
                            if ( maze.direction == 2 )
                            {
                                shiftY = maze.moveTime * cellHeight / maze.sprites[2].getDuration();
                                viewY--;
                            }
                            if ( maze.direction == 3 )
                            {
                                shiftX = -( maze.moveTime * cellWidth / maze.sprites[2].getDuration() );
                                viewX++;
                            }
                        }
                        // Levels.sizes[level] gives the column and row counts, and cell code 0
                        // draws nothing.
                        for ( int col = 0; col < Levels.sizes[maze.level][0]; col++ )
                        {
                            for ( int row = 0; row < Levels.sizes[maze.level][1]; row++ )
                            {
                                if ( maze.cells[col][row] != 0 )
                                {
                                    final int x = ( col - viewX ) * cellWidth + ( width >> 1 ) - shiftX;
                                    final int y = ( row - viewY ) * cellHeight + ( height >> 1 ) - shiftY;
                                    // Code 1 draws sprites[2] frame 0, and code 2 draws
                                    // sprites[3]. Code 3 draws sprites[0], or sprites[1] with
                                    // sprites[5] at the centre while showingTitle. Code 4 is a
                                    // path cell.
                                    if ( maze.cells[col][row] == 1 )
                                    {
                                        maze.sprites[2].setFrame( 0 );
                                        maze.sprites[2].draw( graphics, x, y );
                                    }
                                    else if ( maze.cells[col][row] == 2 )
                                    {
                                        maze.sprites[3].draw( graphics, x, y );
                                    }
                                    else if ( maze.cells[col][row] == 3 )
                                    {
                                        if ( !maze.showingTitle )
                                        {
                                            maze.sprites[0].draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            maze.sprites[1].draw( graphics, x, y );
                                            maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                                        }
                                    }
                                    else if ( maze.cells[col][row] == 4 )
                                    {
                                        // On code 4, the goal shows sprites[3], the cell being
                                        // entered plays sprites[2] at moveTime, and any other path
                                        // cell shows frame 5.
                                        if ( maze.goalX == col && maze.goalY == row )
                                        {
                                            maze.sprites[3].draw( graphics, x, y );
                                        }
                                        else if ( maze.animating && col == maze.col && row == maze.row )
                                        {
                                            maze.sprites[2].setTime( maze.moveTime );
                                            maze.sprites[2].draw( graphics, x, y );
                                        }
                                        else
                                        {
                                            maze.sprites[2].setFrame( 5 );
                                            maze.sprites[2].draw( graphics, x, y );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // One overlay is chosen after the grid. At rest it is the facing overlay, and
                    // only while showingTitle. While animating, untimed moves get the facing
                    // overlay, a pending bonus gets sprites[6], and otherwise flipped picks
                    // sprites[7] or sprites[8].
                    if ( !maze.animating )
                    {
                        if ( maze.showingTitle )
                        {
                            if ( maze.flipped )
                            {
                                maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                                break;
                            }
                            maze.sprites[4].draw( graphics, width >> 1, height >> 1 );
                        }
                        break;
                    }
                    if ( !maze.timed )
                    {
                        if ( maze.flipped )
                        {
                            maze.sprites[5].draw( graphics, width >> 1, height >> 1 );
                            break;
                        }
                        maze.sprites[4].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    if ( maze.pendingTime )
                    {
                        maze.sprites[6].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    if ( maze.flipped )
                    {
                        maze.sprites[7].draw( graphics, width >> 1, height >> 1 );
                        break;
                    }
                    maze.sprites[8].draw( graphics, width >> 1, height >> 1 );
                    break;
                }
                case 61:
                    ( (ConfigState)target ).paint( graphics );
                    break;
                case 62:
                    ( (HistoryState)target ).paint( graphics );
                    break;
                case 63:
                {
                    final MapState map = (MapState)target;
                    //  paint map data
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // Phase 0 draws only the background.
                    if ( map.phase != 0 )
                    {
                        // Tile size comes from tiles[0], and the focus is the cursor cell.
                        final int tileWidth = map.tiles[0].getWidth();
                        final int tileHeight = map.tiles[0].getHeight();
                        final int focusX = map.cursorCol * tileWidth;
                        final int focusY = map.cursorRow * tileHeight;
                        int originX = ( width - map.width * tileWidth >> 1 ) + ( tileWidth >> 1 );
                        int originY = ( height - map.height * tileHeight >> 1 ) + ( tileHeight >> 1 );
                        // Ten pixels of width are held back. The counts are forced odd only when
                        // the map scrolls on that axis.
                        int visibleCols = ( width - 10 ) / tileWidth;
                        int visibleRows = ( map.canvas.renderer.getBottom() - map.canvas.getBarOffset() ) / tileHeight;
                        if ( map.width > visibleCols )
                        {
                            if ( visibleCols % 2 == 0 )
                            {
                                --visibleCols;
                            }
                            final int scroll = Math.max( 0, focusX - ( visibleCols >> 1 ) * tileWidth );
                            originX = ( width - visibleCols * tileWidth >> 1 ) - Math.min( scroll, ( map.width - visibleCols ) * tileWidth ) + ( tileWidth >> 1 );
                        }
                        if ( map.height > visibleRows )
                        {
                            if ( visibleRows % 2 == 0 )
                            {
                                --visibleRows;
                            }
                            final int scroll = Math.max( 0, focusY - ( visibleRows >> 1 ) * tileHeight );
                            final int shift = Math.min( scroll, ( map.height - visibleRows ) * tileHeight );
                            // A scrolled map is placed below the top bar and shifted by the tile's
                            // y offset and the marker height.
                            originY = map.canvas.getBarOffset() + ( map.canvas.renderer.getBottom() - map.canvas.getBarOffset() - visibleRows * tileHeight >> 1 ) - shift + map.tiles[0].getOffsetY() + map.markers[0].getHeight();
                        }
                        for ( int i = 0; i < map.height; ++i )
                        {
                            for ( int j = 0; j < map.width; ++j )
                            {
                                // markers[0] runs along row 0 and markers[1] along the last row,
                                // both drawn per column.
                                if ( i == 0 )
                                {
                                    map.markers[0].draw( graphics, originX + j * tileWidth, originY );
                                }
                                // A cell with a sprite index draws that entry of labels. Otherwise
                                // its type picks a tile, clamped to the last one. Example: type 9
                                // with six tiles uses tiles[5].
                                if ( map.cellSprites[i][j] >= 0 )
                                {
                                    final StateCache label = (StateCache)map.labels.elementAt( map.cellSprites[i][j] );
                                    label.draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                else
                                {
                                    final int tile = Math.min( map.tiles.length - 1, map.cellTypes[i * map.width + j] );
                                    map.tiles[tile].draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                if ( i == map.height - 1 )
                                {
                                    map.markers[1].draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                }
                                // A cell may carry several overlays, and negative entries are
                                // skipped.
                                for ( int k = 0; k < map.overlays[i][j].length; ++k )
                                {
                                    if ( map.overlays[i][j][k] >= 0 )
                                    {
                                        final StateCache overlayLabel = (StateCache)map.overlayLabels.elementAt( map.overlays[i][j][k] );
                                        overlayLabel.draw( graphics, originX + j * tileWidth, originY + i * tileHeight );
                                    }
                                }
                            }
                        }
                        for ( int i = 0; i < map.paths.size(); ++i )
                        {
                            final int[] path = (int[])map.paths.elementAt( i );
                            // Path x is in thousandths of a tile width and y in 765ths of a tile
                            // height. Example: 500 is half a tile across, and 765 is one full tile
                            // down. Types 1 and 3 use marks[0].
                            final int pathX = path[1] * tileWidth / 1000;
                            final int pathY = path[2] * tileHeight / 765;
                            if ( path[0] != 3 && path[0] != 1 )
                            {
                                map.marks[1].draw( graphics, originX + pathX, originY + pathY );
                            }
                            else
                            {
                                map.marks[0].draw( graphics, originX + pathX, originY + pathY );
                            }
                        }
                        if ( map.phase == 1 )
                        {
                            // The cursor is only shown in phase 1, at the same cell that sets the
                            // focus.
                            map.cursor.draw( graphics, originX + map.cursorCol * tileWidth, originY + map.cursorRow * tileHeight );
                        }
                    }
                    break;
                }
                case 64:
                {
                    final Chaser chaser = (Chaser)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // A strip of fixed colour fills the middle half of the screen, with bands[1]
                    // tiled along its top and bands[0] along its bottom.
                    graphics.setColor( 6142642 );
                    graphics.fillRect( 0, height >> 2, width, height >> 1 );
                    for ( int x = 0; x <= width; x += chaser.bands[1].getWidth() )
                    {
                        chaser.bands[1].draw( graphics, x, height >> 2 );
                    }
                    for ( int x = 0; x <= width; x += chaser.bands[0].getWidth() )
                    {
                        chaser.bands[0].draw( graphics, x, ( height >> 2 ) + ( height >> 1 ) );
                    }
                    chaser.walker.setFrame( 2 );
                    // The three layers shift by charge / 12000, charge / 8000 and charge / (target /
                    // 2) of half the screen. target must be at least 2, or the last division is by
                    // zero.
                    final int farShift = ( width >> 1 ) * chaser.charge / 12000;
                    // Example: width 240 and charge 6000 give a far shift of 60, so the two far
                    // copies, one screen width apart, sit at -60 and 180.
                    chaser.walker.draw( graphics, -farShift, height - ( height >> 2 ) );
                    chaser.walker.draw( graphics, width - farShift, height - ( height >> 2 ) );
                    final int midShift = ( width >> 1 ) * chaser.charge / 8000;
                    chaser.walker.setFrame( 1 );
                    chaser.walker.draw( graphics, ( width >> 1 ) + ( width >> 3 ) - midShift, height - ( height >> 2 ) );
                    // fadeFlag decides whether the chaser and its counter are drawn behind or in
                    // front of the near layer.
                    if ( !chaser.fadeFlag )
                    {
                        chaser.draw( graphics );
                        chaser.drawCounter( graphics );
                    }
                    chaser.walker.setFrame( 0 );
                    final int nearShift = ( width >> 1 ) * chaser.charge / ( chaser.target / 2 );
                    chaser.walker.draw( graphics, ( width >> 1 ) - nearShift, height - ( height >> 2 ) );
                    chaser.walker.draw( graphics, ( width >> 2 ) + ( width >> 1 ) + width - nearShift, height - ( height >> 2 ) );
                    if ( chaser.fadeFlag )
                    {
                        chaser.draw( graphics );
                        chaser.drawCounter( graphics );
                    }
                    int glyph = 0;
                    // Glyph 0 is used while flashTime is 0, otherwise 1 for facing 0 and 2 for
                    // any other facing. The second frame is placed one glyphs[0] width to the
                    // right.
                    if ( chaser.flashTime > 0 )
                    {
                        if ( chaser.facing == 0 )
                        {
                            glyph = 1;
                        }
                        else
                        {
                            glyph = 2;
                        }
                    }
                    chaser.glyphs[glyph].setFrame( chaser.pair[0] );
                    chaser.glyphs[glyph].draw( graphics, width >> 2, ( height >> 2 ) + ( height >> 4 ) );
                    chaser.glyphs[glyph].setFrame( chaser.pair[1] );
                    chaser.glyphs[glyph].draw( graphics, ( width >> 2 ) + chaser.glyphs[0].getWidth(), ( height >> 2 ) + ( height >> 4 ) );
                    if ( chaser.bonusTime > 0 )
                    {
                        int value = chaser.gain;
                        // A bonusTime of 1000 puts the digits at the screen height, and 500 at the
                        // middle.
                        final int digitY = height * chaser.bonusTime / 1000;
                        final int digitWidth = chaser.digit.getWidth();
                        final int left = ( width >> 1 ) - ( digitWidth >> 1 );
                        int digitCount = 0;
                        int rest = value;
                        // A value of 0 still counts as one digit. Example: gain 407 counts 3
                        // digits, starts one and a half digit widths right of left, and draws 7,
                        // 0, 4 moving left.
                        if ( value == 0 )
                        {
                            digitCount = 1;
                        }
                        while ( rest > 0 )
                        {
                            rest /= 10;
                            digitCount++;
                        }
                        // digits are drawn right to left
                        int digitX = left + ( digitCount * digitWidth >> 1 );
                        do
                        {
                            chaser.digit.setFrame( value % 10 );
                            chaser.digit.draw( graphics, digitX, digitY );
                            digitX -= digitWidth;
                        }
                        while ( ( value /= 10 ) != 0 );
                    }
                    break;
                }
                case 65:
                {
                    final DialogState dialog = (DialogState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( dialog.phase != 0 )
                    {
                        dialog.choices[1][0].setFrame( 0 );
                        // Cell size comes from the first part of choices[1][0] at frame 0.
                        final int cellWidth = dialog.choices[1][0].get( 0 ).width;
                        final int cellHeight = dialog.choices[1][0].get( 0 ).height;
                        // left is the centre of column 0 in a centred row of five columns.
                        // Example: width 240 and cell 40 give 20 + 20 = 40.
                        final int left = ( width - cellWidth * 5 >> 1 ) + ( cellWidth >> 1 );
                        // The rows that fit between the bar and the footer, plus one, forced odd
                        // so that the cursor row can be centred.
                        int visibleRows = ( height - dialog.canvas.getBarOffset() - dialog.bar.getOffsetY() - ( -dialog.footer.getOffsetY() + dialog.footer.getHeight() ) ) / cellHeight + 1;
                        if ( visibleRows % 2 == 0 )
                        {
                            visibleRows--;
                        }
                        int top = dialog.canvas.getBarOffset() + dialog.bar.getOffsetY() + ( height - dialog.canvas.getBarOffset() - dialog.bar.getOffsetY()
                                - ( -dialog.footer.getOffsetY() + dialog.footer.getHeight() ) - ( dialog.count - 1 ) * cellHeight >> 1 );
                        // A longer list follows the cursor but stops at both ends, so the first
                        // and last rows never pull away from the edges of the view.
                        if ( dialog.count > visibleRows )
                        {
                            final int center = dialog.canvas.getBarOffset() + ( height - dialog.canvas.getBarOffset() >> 1 );
                            top = center - dialog.cursor * cellHeight;
                            if ( dialog.cursor <= visibleRows >> 1 )
                            {
                                top = center - ( visibleRows >> 1 ) * cellHeight;
                            }
                            else if ( dialog.cursor >= dialog.count - ( visibleRows >> 1 ) )
                            {
                                top = center - ( dialog.count - ( visibleRows >> 1 ) - 1 ) * cellHeight;
                            }
                        }
                        int rowY = top;
                        for ( int row = 0; row < dialog.count; ++row )
                        {
                            final int kind = dialog.rowData[row][0][0];
                            final int start = dialog.rowData[row][0][1];
                            int spanFrom;
                            int spanTo;
                            // Kinds 2 and 4 measure their span the other way, so from and to swap
                            // places. A row without a second piece keeps -1 bounds, which exclude
                            // nothing.
                            if ( kind != 2 && kind != 4 )
                            {
                                spanFrom = start;
                                spanTo = start + DialogState.spanOf( kind );
                            }
                            else
                            {
                                spanFrom = start + DialogState.spanOf( kind );
                                spanTo = start;
                            }
                            final int secondKind = dialog.rowData[row][1][0];
                            int secondFrom = -1;
                            int secondTo = -1;
                            if ( secondKind != -1 )
                            {
                                final int secondStart = dialog.rowData[row][1][1];
                                if ( secondKind != 2 && secondKind != 4 )
                                {
                                    secondFrom = secondStart;
                                    secondTo = secondStart + DialogState.spanOf( secondKind );
                                }
                                else
                                {
                                    secondFrom = secondStart + DialogState.spanOf( secondKind );
                                    secondTo = secondStart;
                                }
                            }
                            int look = 0;
                            // Only in state 1 does the selected row change look: 2 with swapMode, 1
                            // without.
                            if ( dialog.phase == 1 && row == dialog.cursor )
                            {
                                if ( dialog.swapMode )
                                {
                                    look = 2;
                                }
                                else
                                {
                                    look = 1;
                                }
                            }
                            // Filler runs from column -1 leftward past the screen edge, mirrored
                            // on the right by width - x.
                            for ( int x = left - cellWidth; x > -( cellWidth >> 1 ); x -= cellWidth )
                            {
                                dialog.choices[0][look].draw( graphics, x, rowY );
                                dialog.choices[0][look].draw( graphics, width - x, rowY );
                            }
                            for ( int col = 0; col < 5; ++col )
                            {
                                // Columns outside both spans get the filler piece, and the pieces
                                // themselves are drawn after at their start columns.
                                if ( ( col < spanFrom || col > spanTo ) && ( col < secondFrom || col > secondTo ) )
                                {
                                    dialog.choices[0][look].draw( graphics, left + col * cellWidth, rowY );
                                }
                            }
                            dialog.cellSprites[row][0][look].draw( graphics, left + start * cellWidth, rowY );
                            if ( dialog.rowData[row][1][0] != -1 )
                            {
                                dialog.cellSprites[row][1][look].draw( graphics, left + dialog.rowData[row][1][1] * cellWidth, rowY );
                            }
                            rowY += cellHeight;
                        }
                        // hud replaces bar at column sel in the top row once bar has finished.
                        if ( dialog.bar.isDone() )
                        {
                            dialog.hud.draw( graphics, left + dialog.sel * cellWidth, top );
                        }
                        else
                        {
                            dialog.bar.draw( graphics, left + dialog.sel * cellWidth, top );
                        }
                        dialog.footer.draw( graphics, left + dialog.pos * cellWidth, top + ( dialog.count - 1 ) * cellHeight );
                        if ( dialog.showCursor )
                        {
                            dialog.failTimer.draw( graphics, left + dialog.position * cellWidth, top + dialog.step * cellHeight );
                        }
                    }
                    break;
                }
                case 66:
                {
                    final Dispenser dispenser = (Dispenser)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    // Only phases 1 to 3 draw anything past the background.
                    if ( dispenser.phase != 1 && dispenser.phase != 2 && dispenser.phase != 3 )
                    {
                        break;
                    }
                    // The phase 3 result is drawn before the items, which cover it. It is the
                    // correct sprite when board.selected equals targetValue.
                    if ( dispenser.phase == 3 )
                    {
                        if ( dispenser.board.selected == dispenser.targetValue )
                        {
                            dispenser.hitTimer.draw( graphics, dispenser.pos[dispenser.selected][0], dispenser.pos[dispenser.selected][1] );
                        }
                        else
                        {
                            dispenser.missTimer.draw( graphics, dispenser.pos[dispenser.selected][0], dispenser.pos[dispenser.selected][1] );
                        }
                    }
                    // frames[i] picks the frame of slot for item i. In phase 2, the selected item
                    // shows activeSprite instead.
                    for ( int i = 0; i < dispenser.count; ++i )
                    {
                        if ( dispenser.phase == 2 && i == dispenser.selected )
                        {
                            dispenser.activeSprite.draw( graphics, dispenser.pos[i][0], dispenser.pos[i][1] );
                        }
                        else
                        {
                            dispenser.slot.setFrame( dispenser.frames[i] );
                            dispenser.slot.draw( graphics, dispenser.pos[i][0], dispenser.pos[i][1] );
                        }
                    }
                    // The board is drawn last in phase 2, over the items.
                    if ( dispenser.phase == 2 )
                    {
                        dispenser.board.draw( graphics );
                    }
                    break;
                }
                case 68:
                {
                    final EndingState ending = (EndingState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    if ( ending.phase != 0 )
                    {
                        ending.tiles[0].setFrame( 0 );
                        final int tileWidth = ending.tiles[0].get( 0 ).width;
                        final int tileHeight = ending.tiles[0].get( 0 ).height;
                        // The span covers both axes as lineLength + lineCount tiles.
                        final int spanWidth = ( ending.lineLength + ending.lineCount ) * tileWidth;
                        final int spanHeight = ( ending.lineLength + ending.lineCount ) * tileHeight;
                        // Cell col, row is drawn (col - row) * tileWidth across and (col + row) *
                        // tileHeight down from the origin. The focus uses dx as the column and dy
                        // as the row. Example: dx 2, dy 1 and tiles 32 by 16 give 32 across and 48
                        // down.
                        final int focusX = -ending.dy * tileWidth + ending.dx * tileWidth;
                        final int focusY = ending.dy * tileHeight + ending.dx * tileHeight;
                        int originX = ( width >> 1 ) - focusX;
                        int originY = ( height >> 1 ) - focusY;
                        // A span narrower than the screen is centred. Otherwise the focus is
                        // centred but clamped to the span's edges, and the same holds vertically
                        // between the bar and the renderer's bottom.
                        if ( spanWidth < width )
                        {
                            originX = ( width - spanWidth >> 1 ) + ending.lineCount * tileWidth;
                        }
                        else if ( originX > ( ending.lineCount + 1 ) * tileWidth )
                        {
                            originX = ( ending.lineCount + 1 ) * tileWidth;
                        }
                        else if ( originX < width - ( ending.lineLength + 1 ) * tileWidth )
                        {
                            originX = width - ( ending.lineLength + 1 ) * tileWidth;
                        }
                        final int fullHeight = ending.tiles[0].getHeight();
                        if ( spanHeight < ending.canvas.renderer.getBottom() - ending.canvas.getBarOffset() - fullHeight )
                        {
                            originY = ending.canvas.getBarOffset() + ( ending.canvas.renderer.getBottom() - ending.canvas.getBarOffset() - spanHeight >> 1 );
                        }
                        else if ( originY > ending.canvas.getBarOffset() + fullHeight )
                        {
                            originY = ending.canvas.getBarOffset() + fullHeight;
                        }
                        else if ( originY < ending.canvas.renderer.getBottom() - spanHeight )
                        {
                            originY = ending.canvas.renderer.getBottom() - spanHeight;
                        }
                        // baseY moves the grid down by half a tile height.
                        final int baseY = originY + ( fullHeight >> 1 );
                        int rowX = originX;
                        int rowY = baseY;
                        // isometric layout: each row steps left, each column steps right
                        for ( int row = 0; row < ending.lineCount; ++row )
                        {
                            int x = rowX;
                            int y = rowY;
                            for ( int col = 0; col < ending.lineLength; ++col )
                            {
                                // Phases 1 and 3 highlight cells equal to 1. Other phases
                                // highlight the plus shape around cx, cy, but only while tiles[2]
                                // or tiles[3] is not empty.
                                if ( ending.phase == 1 && ending.cells[row * ending.lineLength + col] == 1
                                        || ending.phase == 3 && ending.cells[row * ending.lineLength + col] == 1
                                        || ending.phase != 1 && ending.phase != 3 && ( !ending.tiles[2].isDone() || !ending.tiles[3].isDone() )
                                        && ( row == ending.cy - 1 && col == ending.cx || row == ending.cy && col == ending.cx - 1
                                        || row == ending.cy && col == ending.cx || row == ending.cy && col == ending.cx + 1
                                        || row == ending.cy + 1 && col == ending.cx ) )
                                {
                                    if ( ending.phase == 3 )
                                    {
                                        ending.tiles[3].draw( graphics, x, y );
                                    }
                                    else
                                    {
                                        // Outside phase 3 a highlight swaps the tile: cell 1 uses
                                        // tiles[2] and cell 0 uses tiles[3].
                                        ending.tiles[3 - ending.cells[row * ending.lineLength + col]].draw( graphics, x, y );
                                    }
                                }
                                else
                                {
                                    ending.tiles[ending.cells[row * ending.lineLength + col]].draw( graphics, x, y );
                                }
                                x += tileWidth;
                                y += tileHeight;
                            }
                            rowX -= tileWidth;
                            rowY += tileHeight;
                        }
                        // Phase 2 marks the focus with marker, or with selSprite while marker is
                        // empty.
                        if ( ending.phase == 2 )
                        {
                            if ( !ending.marker.isDone() )
                            {
                                ending.marker.draw( graphics, originX + focusX, baseY + focusY );
                                break;
                            }
                            ending.selSprite.draw( graphics, originX + focusX, baseY + focusY );
                        }
                    }
                    break;
                }
                case 69:
                {
                    final CreditsState credits = (CreditsState)target;
                    final int width = Screen.width();
                    Board.fillPanel( graphics, 0, 0, width, Screen.height(), 12314591, 15989992, 3 );
                    final int centerX = width >> 1;
                    // The title sits 4 pixels under the bar. Its parts 1 to 9 give the 3 by 3 pad
                    // positions relative to it.
                    final int top = credits.canvas.getBarOffset() + 4;
                    credits.title.draw( graphics, centerX, top );
                    int pressedCell = -1;
                    for ( int cell = 0; cell < 9; ++cell )
                    {
                        final int offsetX = credits.title.get( cell + 1 ).offsetX;
                        final int offsetY = credits.title.get( cell + 1 ).offsetY;
                        int look;
                        // Look 3 applies in phases 3 and 4 with flag set and scroll above 0 on the
                        // chosen cell. Look 4 applies to that cell in phase 4 without flag.
                        if ( credits.phase != 3 && credits.phase != 4 || !credits.flag || credits.scroll <= 0 || cell / 3 != credits.row || cell % 3 != credits.col )
                        {
                            if ( credits.phase == 4 && !credits.flag && cell / 3 == credits.row && cell % 3 == credits.col )
                            {
                                look = 4;
                            }
                            else
                            {
                                if ( credits.phase == 3 && cell / 3 == credits.row && cell % 3 == credits.col )
                                {
                                    // drawn last, on top of the others
                                    pressedCell = cell;
                                    continue;
                                }
                                // Look 1 is a hint: in phase 2 for the next cell in order during
                                // the first 300 of lineTime, in phase 4 without flag for the
                                // previous one, and in phase 1 once wait passes 500. Phase 4
                                // without flag reads order[lineIndex - 1], so lineIndex must be at
                                // least 1 there.
                                if ( credits.phase == 2 && credits.order[credits.lineIndex] == cell + 1 && credits.lineTime < 300
                                        || credits.phase == 4 && !credits.flag && cell + 1 == credits.order[credits.lineIndex - 1]
                                        || credits.phase == 1 && credits.wait > 500 )
                                {
                                    look = 1;
                                }
                                else
                                {
                                    look = 0;
                                }
                            }
                        }
                        else
                        {
                            look = 3;
                        }
                        // roles is indexed by look: 0 plain, 1 hint, 2 pressed, 3 pressed in phase
                        // 3 or 4 with flag set, and 4 the chosen cell in phase 4 without flag.
                        credits.roles[look].setFrame( cell );
                        credits.roles[look].draw( graphics, centerX + offsetX, top + offsetY );
                    }
                    if ( pressedCell >= 0 )
                    {
                        credits.roles[2].setFrame( pressedCell );
                        credits.roles[2].draw( graphics, centerX + credits.title.get( pressedCell + 1 ).offsetX, top + credits.title.get( pressedCell + 1 ).offsetY );
                    }
                    // Phase 4 without flag draws wrongTimer and skips okTimer and the digits.
                    if ( credits.phase == 4 && !credits.flag )
                    {
                        credits.wrongTimer.draw( graphics, centerX, top );
                        break;
                    }
                    credits.okTimer.draw( graphics, centerX, top );
                    final int digitWidth = credits.digits.getWidth();
                    credits.digits.setFrame( 0 );
                    // gap is how much the first part's width exceeds the sprite width.
                    final int gap = credits.digits.get( 0 ).width - digitWidth;
                    // The digit row is centred within w, starting from x, with all positions
                    // relative to centerX. Example: w 100 and 4 digits of width 10 with gap 2 give
                    // 4 * 12 - 2 = 46, so the row starts 27 past x.
                    int digitX = credits.x + ( credits.w - ( credits.lineCount * ( digitWidth + gap ) - gap ) >> 1 );
                    final int digitY = credits.y;
                    for ( int i = 0; i < credits.lineCount; ++i )
                    {
                        // In phases 3 and 4 the digits already entered (i < lineIndex) show
                        // order[i]; all others show frame 0.
                        if ( credits.phase != 3 && credits.phase != 4 || i >= credits.lineIndex )
                        {
                            credits.digits.setFrame( 0 );
                        }
                        else
                        {
                            credits.digits.setFrame( credits.order[i] );
                        }
                        credits.digits.draw( graphics, centerX + digitX, top + digitY );
                        digitX += digitWidth + gap;
                    }
                    break;
                }
                case 70:
                {
                    final Gauge gauge = (Gauge)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    // label shows frame value at the centre in every phase.
                    gauge.label.setFrame( gauge.value );
                    gauge.label.draw( graphics, width >> 1, height >> 1 );
                    // The bar is drawn only in phases 2 and 3.
                    if ( gauge.phase != 2 && gauge.phase != 3 )
                    {
                        break;
                    }
                    gauge.layout.draw( graphics );
                    break;
                }
                case 71:
                {
                    final Bouncer bouncer = (Bouncer)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    if ( bouncer.phase != 2 && bouncer.phase != 3 )
                    {
                        break;
                    }
                    for ( int i = 0; i < bouncer.count; ++i )
                    {
                        // data[i][3] and [4] are positions in thousandths of sprites[0]'s width
                        // and height. [0] picks the sprite, [1] its frame and [2] the label frame.
                        // Example: 1500 with width 20 gives x 30.
                        final int x = bouncer.data[i][3] * bouncer.sprites[0].getWidth() / 1000;
                        final int y = bouncer.data[i][4] * bouncer.sprites[0].getHeight() / 1000;
                        // The label offset is read from frame 0's first part before the sprite is
                        // switched to the item's frame.
                        bouncer.sprites[bouncer.data[i][0]].setFrame( 0 );
                        final int labelOffset = bouncer.sprites[bouncer.data[i][0]].get( 0 ).offsetY;
                        bouncer.sprites[bouncer.data[i][0]].setFrame( bouncer.data[i][1] );
                        bouncer.sprites[bouncer.data[i][0]].draw( graphics, x, y );
                        bouncer.label.setFrame( bouncer.data[i][2] );
                        bouncer.label.draw( graphics, x, y + labelOffset );
                    }
                    bouncer.layout.draw( graphics );
                    break;
                }
                case 72:
                    ( (Blinker)target ).paint( graphics );
                    break;
                case 74:
                {
                    final Glider glider = (Glider)target;
                    Board.fillPanel( graphics, 0, 0, Screen.width(), Screen.height(), 12314591, 15989992, 3 );
                    final int width = Screen.width();
                    final int height = Screen.height();
                    glider.frames.setFrame( 0 );
                    // stepX is the first part's offset plus its width. Each row is shifted right
                    // by (rowCount - row) * skew, so upper rows sit further right.
                    final int stepX = glider.frames.get( 0 ).offsetX + glider.frames.get( 0 ).width;
                    final int skew = glider.frames.get( 0 ).offsetX;
                    final int stepY = glider.frames.get( 0 ).height;
                    final int frameWidth = glider.frames.get( 0 ).width;
                    if ( glider.phase != 0 )
                    {
                        // The origin is four steps left of centre, and four rows up from a point a
                        // sixteenth of the height below centre.
                        final int originX = ( width >> 1 ) - ( stepX << 2 );
                        final int originY = ( height >> 1 ) + ( height >> 4 ) - ( stepY << 2 );
                        graphics.setColor( 0 );
                        byte[] layout = glider.cells;
                        // In phase 3 the layout alternates. Check times with a remainder of 251
                        // to 499 out of each 500 show the plan.
                        if ( glider.checkTime % 500 > 250 && glider.phase == 3 )
                        {
                            layout = glider.plan;
                        }
                        // pick the border piece from the empty neighbours of each empty cell
                        for ( byte index = 0; index < layout.length; index++ )
                        {
                            // Cells on the grid edge treat the outside as filled. Example: an
                            // inner cell with only right and down empty gets frame 5, the same as
                            // a top-left corner with right and down empty.
                            if ( layout[index] == 0 )
                            {
                                final int col = index % 4;
                                final int row = index / 4;
                                final int rowCount = layout.length / 4;
                                if ( col == 0 )
                                {
                                    if ( row == 0 )
                                    {
                                        final boolean right = layout[index + 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( right ? down ? 5 : 9 : down ? 10 : 15 );
                                    }
                                    else if ( row == layout.length / 4 - 1 )
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean right = layout[index + 1] == 0;
                                        glider.frames.setFrame( right ? up ? 8 : 9 : up ? 12 : 15 );
                                    }
                                    else
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean right = layout[index + 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( up ? right ? down ? 1 : 8 : down ? 14 : 12
                                                : right ? down ? 5 : 9 : down ? 10 : 15 );
                                    }
                                }
                                else if ( col == 3 )
                                {
                                    if ( row == 0 )
                                    {
                                        final boolean left = layout[index - 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( left ? down ? 6 : 11 : down ? 10 : 15 );
                                    }
                                    else if ( row == layout.length / 4 - 1 )
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean left = layout[index - 1] == 0;
                                        glider.frames.setFrame( left ? up ? 7 : 11 : up ? 12 : 15 );
                                    }
                                    else
                                    {
                                        final boolean up = layout[index - 4] == 0;
                                        final boolean left = layout[index - 1] == 0;
                                        final boolean down = layout[index + 4] == 0;
                                        glider.frames.setFrame( up ? left ? down ? 3 : 7 : down ? 14 : 12
                                                : left ? down ? 6 : 11 : down ? 10 : 15 );
                                    }
                                }
                                else if ( row == 0 )
                                {
                                    final boolean left = layout[index - 1] == 0;
                                    final boolean down = layout[index + 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    glider.frames.setFrame( left ? down ? right ? 2 : 6 : right ? 13 : 11
                                            : down ? right ? 5 : 10 : right ? 9 : 15 );
                                }
                                else if ( row == layout.length / 4 - 1 )
                                {
                                    final boolean left = layout[index - 1] == 0;
                                    final boolean up = layout[index - 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    glider.frames.setFrame( left ? up ? right ? 4 : 7 : right ? 13 : 11
                                            : up ? right ? 8 : 12 : right ? 9 : 15 );
                                }
                                else
                                {
                                    final boolean up = layout[index - 4] == 0;
                                    final boolean right = layout[index + 1] == 0;
                                    final boolean down = layout[index + 4] == 0;
                                    final boolean left = layout[index - 1] == 0;
                                    glider.frames.setFrame( up
                                            ? right ? down ? left ? 0 : 1 : left ? 4 : 8
                                            : down ? left ? 3 : 14 : left ? 7 : 12
                                            : left ? down ? right ? 2 : 6 : right ? 13 : 11
                                            : down ? right ? 5 : 10 : right ? 9 : 15 );
                                }
                                glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew, originY + row * stepY );
                            }
                        }
                        for ( byte index = 0; index < layout.length; index++ )
                        {
                            if ( layout[index] == 2 )
                            {
                                final int col = index % 4;
                                final int row = index / 4;
                                final int rowCount = layout.length / 4;
                                // The col - 1 check keeps a cell in column 0 from reading the
                                // previous row's last cell.
                                if ( col - 1 >= 0 && layout[index - 1] == 2 )
                                {
                                    glider.frames.setFrame( 9 );
                                    glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew - ( stepX << 1 ),
                                            originY + row * stepY - stepY - frameWidth - 1 );
                                }
                                else
                                {
                                    glider.frames.setFrame( 17 );
                                    glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew, originY + row * stepY );
                                }
                            }
                        }
                        for ( int row = 0; row < layout.length / 4; row++ )
                        {
                            for ( int col = 3; col >= 0; col-- )
                            {
                                final int index = ( row << 2 ) + col;
                                if ( layout[index] == 1 )
                                {
                                    final int rowCount = layout.length / 4;
                                    // Cells of value 1 are scanned right to left in each row. The
                                    // col + 1 check keeps column 3 from reading the next row's
                                    // first cell.
                                    if ( col + 1 < 4 && layout[index + 1] == 1 )
                                    {
                                        glider.frames.setFrame( 11 );
                                        glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew + ( stepX << 1 ),
                                                originY + row * stepY - stepY - frameWidth - 1 );
                                    }
                                    else
                                    {
                                        glider.frames.setFrame( 16 );
                                        glider.frames.draw( graphics, originX + col * stepX + ( rowCount - row ) * skew + stepX, originY + row * stepY );
                                    }
                                }
                            }
                        }
                        final int cellWidth = glider.digits.getWidth();
                        final int cellHeight = glider.digits.getHeight();
                        // The grid is four cells wide, centred across, and starts a sixteenth of
                        // the height below centre.
                        final int gridX = ( width >> 1 ) - ( cellWidth << 2 >> 1 );
                        final int gridY = ( height >> 1 ) + ( height >> 4 );
                        // The cursor sits in row cursorRow, column cursorCol, of the 4-column grid.
                        // Example: row 2 and column 1 give index 9.
                        final int cursorIndex = ( glider.cursorRow << 2 ) + glider.cursorCol;
                        for ( byte index = 0; index < glider.cells.length; index++ )
                        {
                            final int col = index % 4;
                            final int row = index / 4;
                            // Frames by position: corners 0, 1, 2 and 3 run top-left, top-right,
                            // bottom-right, bottom-left. Edges are 4 top, 5 left, 6 bottom and 7
                            // right, and inner cells use 8.
                            if ( col == 0 )
                            {
                                if ( row == 0 )
                                {
                                    glider.digits.setFrame( 0 );
                                }
                                else if ( row == glider.cells.length / 4 - 1 )
                                {
                                    glider.digits.setFrame( 3 );
                                }
                                else
                                {
                                    glider.digits.setFrame( 5 );
                                }
                            }
                            else if ( col == 3 )
                            {
                                if ( row == 0 )
                                {
                                    glider.digits.setFrame( 1 );
                                }
                                else if ( row == glider.cells.length / 4 - 1 )
                                {
                                    glider.digits.setFrame( 2 );
                                }
                                else
                                {
                                    glider.digits.setFrame( 7 );
                                }
                            }
                            else if ( row == 0 )
                            {
                                glider.digits.setFrame( 4 );
                            }
                            else if ( row == glider.cells.length / 4 - 1 )
                            {
                                glider.digits.setFrame( 6 );
                            }
                            else
                            {
                                glider.digits.setFrame( 8 );
                            }
                            graphics.setColor( 16777215 );
                            graphics.fillRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                            glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            graphics.setColor( 8947848 );
                            graphics.drawRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                            // In phase 3, a cell whose value differs between cells and plan is
                            // filled a second time in another colour.
                            if ( glider.phase == 3 && glider.cells[index] != glider.plan[index] )
                            {
                                graphics.setColor( 16711680 );
                                graphics.fillRect( gridX + col * cellWidth, gridY + row * cellHeight, cellWidth, cellHeight );
                                graphics.setColor( 0 );
                            }
                            // The symbol in each cell comes from plan, not cells: 3 uses frame
                            // 9, 1 uses 11, 2 uses 10, and any other value draws none.
                            if ( glider.plan[index] == 3 )
                            {
                                glider.digits.setFrame( 9 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                            else if ( glider.plan[index] == 1 )
                            {
                                glider.digits.setFrame( 11 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                            else if ( glider.plan[index] == 2 )
                            {
                                glider.digits.setFrame( 10 );
                                glider.digits.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                            }
                        }
                        // The cursor is hidden in phase 3, which shows wings[0] when matched and
                        // wings[1] otherwise.
                        if ( glider.phase != 3 )
                        {
                            final int col = cursorIndex % 4;
                            final int row = cursorIndex / 4;
                            glider.cursor.draw( graphics, gridX + col * cellWidth, gridY + row * cellHeight );
                        }
                        if ( glider.phase == 3 )
                        {
                            if ( glider.matched )
                            {
                                glider.wings[0].draw( graphics, width >> 1, height >> 1 );
                            }
                            else
                            {
                                glider.wings[1].draw( graphics, width >> 1, height >> 1 );
                            }
                        }
                    }
                    // The layout board is drawn in phase 2 only.
                    if ( glider.phase == 2 )
                    {
                        glider.layout.draw( graphics );
                    }
                    break;
                }
                case 75:
                {
                    final IntroState intro = (IntroState)target;
                    final int width = Screen.width();
                    final int height = Screen.height();
                    Board.fillPanel( graphics, 0, 0, width, height, 12314591, 15989992, 3 );
                    int drop = 0;
                    int tilt = 0;
                    int shift = 0;
                    // Outside the reveal, the bottom layer keeps transform 16, no shift, no tilt
                    // and no drop.
                    int transform = 16;
                    if ( intro.choosing )
                    {
                        // While swinging, the shift is speed * 5 scaled by chooseTime / 200. It is
                        // negative unless exactly one of flipped and turned is set.
                        shift = intro.speed * 5 * intro.chooseTime / 200;
                        if ( !( intro.flipped ^ intro.turned ) )
                        {
                            shift = -shift;
                        }
                    }
                    if ( intro.revealing )
                    {
                        shift = intro.speed * 5;
                        if ( !( intro.flipped ^ intro.turned ) )
                        {
                            shift = -shift;
                        }
                        if ( intro.flipped )
                        {
                            transform = intro.turned ? 544 : 34;
                        }
                        else
                        {
                            transform = intro.turned ? 51 : 816;
                        }
                        // Tilt is capped at 4: revealTime 300 gives 3.
                        final int fallStep = intro.revealTime * 5 / 500;
                        tilt = fallStep > 4 ? 4 : fallStep;
                        // Example: a revealTime of 500 drops the stack by half the screen height.
                        drop = ( height >> 1 ) * intro.revealTime / 500;
                    }
                    final int centerX = width >> 1;
                    // The three layers fall together by drop. Only the bottom one takes shift,
                    // transform and tilt, and the middle one takes transform 16 while revealing.
                    intro.drawFrame( graphics, 2, centerX, -( height >> 1 ) + ( height >> 3 ) + drop, 0, 0, 0 );
                    intro.drawFrame( graphics, 1, centerX, ( height >> 3 ) + drop, 0, intro.revealing ? 16 : 0, 0 );
                    intro.drawFrame( graphics, 0, centerX, ( height >> 1 ) + ( height >> 3 ) + drop, shift, transform, tilt );
                    break;
                }
                default:
                    break;
            }
            final int width = Screen.width();
            final int height = Screen.height();
            // The bar slides in by energy / maxEnergy of energyBar's width, so maxEnergy must be
            // nonzero. Example: width 240, energyBar width 100, energy 30, maxEnergy 60: barX = 120
            // - 100 + 50 = 70.
            final int barX = ( width >> 1 ) - energyBar.getWidth() + energyBar.getWidth() * energy / maxEnergy;
            // backdrop is drawn centred on the top edge, before the bar.
            backdrop.draw( graphics, width >> 1, 0 );
            // The clip hides any part of the bar left of centre minus energyBar's x offset. It is
            // reset to the full screen right after.
            graphics.setClip( ( width >> 1 ) - energyBar.getOffsetX(), 0, width, height );
            // Only one bar image is drawn: lossBar if not empty, else gainBar, else lowBar in
            // state 1, else energyBar. drawBorder receives false with lossBar and true with gainBar.
            if ( !lossBar.isDone() )
            {
                lossBar.draw( graphics, barX, 0 );
                drawBorder( graphics, false );
            }
            else if ( !gainBar.isDone() )
            {
                gainBar.draw( graphics, barX, 0 );
                drawBorder( graphics, true );
            }
            else if ( state == 1 )
            {
                lowBar.draw( graphics, barX, 0 );
            }
            else
            {
                energyBar.draw( graphics, barX, 0 );
            }
            graphics.setClip( 0, 0, width, height );
            if ( state == 2 )
            {
                // emptyFront replaces barFront while energy is empty, and labelText is drawn at
                // mid-height.
                emptyFront.draw( graphics, width >> 1, 0 );
                int offset = 0;
                // Once countdown passes 2000 the label slides left, and the offset keeps growing
                // past 2200. Example: width 240, text width 60, countdown 2100: offset = -150 * 100
                // / 200 = -75; at 2200 it is -150.
                if ( countdown > 2000 )
                {
                    offset = -( width + smallFont.textWidth( labelText ) >> 1 ) * ( countdown - 2000 ) / 200;
                }
                smallFont.drawText( graphics, labelText, ( width >> 1 ) + offset, height >> 1, 65 );
            }
            else
            {
                barFront.draw( graphics, width >> 1, 0 );
            }
        }
        if ( active )
        {
            // The message box wins over the score box and ends the paint.
            drawScaledBoard( graphics, board, progress );
            return;
        }
        if ( finished )
        {
            final int width = Screen.width();
            final int height = Screen.height();
            // The box height holds the subtitle, the digits, one and a half meters, the prompt and
            // 16 pixels of spacing.
            final int contentHeight = smallFont.getHeight() + meter.getHeight() * 3 / 2 + plainFont.getHeight() + 16;
            final int fullHeight = contentHeight + scoreDigits.getHeight();
            // Both box sides grow with progress. Example: width 240 and progress 200 give 216 *
            // 200 / 400 = 108.
            final int boxWidth = width * 9 / 10 * progress / 400;
            final int boxHeight = fullHeight * progress / 400;
            final int boxX = width - boxWidth >> 1;
            int boxY = height - boxHeight >> 1;
            drawFrame( graphics, boxX, boxY, boxWidth, boxHeight );
            if ( progress == 400 )
            {
                // Content starts 2 pixels in. The digits sit half a digit height plus 6 pixels
                // below the subtitle line.
                boxY += 2;
                smallFont.drawText( graphics, subtitle, boxX + ( boxWidth >> 1 ), boxY, 17 );
                final int numberY = boxY + ( smallFont.getHeight() + ( scoreDigits.getHeight() >> 1 ) + 6 );
                drawNumber( graphics, scoreDigits, score, boxX + ( boxWidth >> 1 ), numberY, 1 );
                final int meterY = numberY + ( ( scoreDigits.getHeight() >> 1 ) + meter.getHeight() );
                // The frame is (frames - 1) * score / 200, capped at the last frame. Example: 11
                // frames and score 100 give 5; a score of 200 or more gives 10.
                final int meterFrame = Math.min( meter.getFrameCount() - 1, ( meter.getFrameCount() - 1 ) * score * 1000 / 200000 );
                meter.setFrame( meterFrame );
                meter.draw( graphics, boxX + ( boxWidth >> 1 ), meterY );
                // Once input is ready the prompt blinks: it is shown while resultTime % 1200 is
                // below 600.
                if ( input.isReady() && resultTime % 1200 < 600 )
                {
                    final int promptY = meterY + ( ( meter.getHeight() >> 1 ) + 4 );
                    boldFont.drawText( graphics, messageText, boxX + ( boxWidth >> 1 ), promptY, 17 );
                }
            }
        }
    }

    /**
     * Marks the canvas finished, so isActive returns true. It also restarts the box progress at 0
     * and passes the mode and score to input.
     */
    public final void showScore(final int score) {
        this.score = score;
        this.finished = true;
        this.progress = 0;
        // dirty makes the next advance rebuild the soft keys, which at this point offer only
        // command 9 until the box is fully grown.
        this.dirty = true;
        // input.setMode receives the current mode and this score.
        this.input.setMode(this.currentMode, this.score);
    }

    public final void showMessage(final int index, final String text, final String title) {
        // Each index from 0 to 23 shows its message only once. A repeat call applies the current
        // mode's item at once and skips the box. A negative index always shows the message and
        // marks nothing.
        if(index >= 0 && messageShown[index]) {
            this.dismissState();
            this.skipPaint = true;
            return;
        }
        if(index >= 0) {
            messageShown[index] = true;
        }
        // The shared board is refilled with the title and one text entry.
        this.board.setHeader(title, null, 1);
        this.board.addEntry(0, 1, text, null, 0);
        final int width = Screen.width();
        final int boxWidth = width * 9 / 10;
        // The box may use 80 percent of the height between the margins. Example: height 320 and
        // margin 10 give (300 << 3) / 10 = 240.
        final int maxHeight = (Screen.height() - (Screen.margin() << 1) << 3) / 10;
        // measure takes the box width and this height limit, and its result sets the box height.
        final int boxHeight = this.board.measure(boxWidth, maxHeight);
        this.board.resize(boxWidth, boxHeight, false);
        this.progress = 0;
        this.active = true;
        this.dirty = true;
        this.renderer.restart();
    }

    public final void drawScaledBoard(final Graphics graphics, final Board board, final int progress) {
        final int screenWidth = Screen.width();
        final int screenHeight = Screen.height();
        // the box grows with progress and reaches full size at 400
        final int width = board.boxWidth * progress / 400;
        // Example: a 200 by 100 box at progress 100 is drawn 50 by 25 and centred.
        final int height = board.boxHeight * progress / 400;
        final int x = screenWidth - width >> 1;
        final int y = screenHeight - height >> 1;
        // The frame is drawn 2 pixels above the spot where the board content is painted.
        drawFrame(graphics, x, y - 2, width, height);
        if(progress == 400) {
            board.paint(graphics, x, y);
        }
    }

    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // A box 1 pixel or less in either size draws nothing, so progress 0 shows no frame.
        if(width <= 1 || height <= 1) {
            return;
        }
        // The panel reaches one pixel above and one below the given height.
        final int top = y - 1;
        final int fullHeight = height + 2;
        Board.fillPanel(graphics, x, top, width, fullHeight, 12582504, 8967835, 3);
        // Three outlines in one colour are drawn at 3, 2 and 0 pixels out, and one in the panel
        // colour at 1 pixel.
        graphics.setColor(4882242);
        graphics.drawRect(x - 3, top - 3, width + 6, fullHeight + 6);
        graphics.drawRect(x - 2, top - 2, width + 4, fullHeight + 4);
        graphics.drawRect(x, top, width, fullHeight);
        graphics.setColor(12582504);
        graphics.drawRect(x - 1, top - 1, width + 2, fullHeight + 2);
    }

    public final void onKey(final int key, final int type) {
        // The box board receives every event type, but only once the box has fully grown.
        if(this.active && this.progress == 400) {
            this.board.handleKey(key, type);
        }
        // Type 3 sets lastKey, and types 0 and 1 set or clear a bit. Any other type changes
        // nothing here.
        if(type != 0 && type != 1) {
            if(type == 3) {
                this.lastKey = key;
            }
        }
        else {
            // Screen.mapKey turns the key into an action code, and five action codes map to the
            // bits 1, 2, 8, 4 and 16.
            final int action = Screen.mapKey(key);
            int bit = 0;
            // An unmapped action gives 0, which leaves inputFlags unchanged, but the flags are
            // still appended to inputQueue.
            switch(action) {
                case 52: {
                    bit = 1;
                    break;
                }
                case 54: {
                    bit = 2;
                    break;
                }
                case 56: {
                    bit = 8;
                    break;
                }
                case 50: {
                    bit = 4;
                    break;
                }
                case 53: {
                    bit = 16;
                    break;
                }
            }
            if(type == 0) {
                this.inputFlags |= bit;
            }
            else {
                this.inputFlags &= ~bit;
            }
            // Flags are recorded only while no message is shown and showScore has not run. At most
            // 20 entries are kept, and later ones are dropped until reset clears inputCount.
            if(!this.active && !this.finished && this.inputCount < this.inputQueue.length) {
                this.inputQueue[this.inputCount] = this.inputFlags;
                ++this.inputCount;
            }
        }
        // debugKeys is set by enableDebugKeys and never cleared in this class. A press of key 35 ('#')
        // requests exit and skips the '*' handling.
        if(this.debugKeys) {
            if(type == 0 && key == 35) {
                this.exitRequested = true;
                return;
            }
            if(type == 0) {
                if(key == 42) {
                    // '*' moves the current scene on to its next state
                    switch(this.currentMode) {
                        // Every case puts the score (moves for GameBoard) at 200 before changing
                        // state. The state is 3 for PanelMotion, Animator and Blinker; 5 for
                        // CreditsState and OverlayState; 11, 16 or 5 for GameState in modes 57, 60
                        // and 53; and 4 for the rest.
                        case 62: {
                            ((HistoryState)this.target).score = 200;
                            ((HistoryState)this.target).setState(4);
                            return;
                        }
                        case 69: {
                            ((CreditsState)this.target).score = 200;
                            ((CreditsState)this.target).setState(5);
                            return;
                        }
                        case 66: {
                            ((Dispenser)this.target).score = 200;
                            ((Dispenser)this.target).setState(4);
                            return;
                        }
                        case 68: {
                            ((EndingState)this.target).score = 200;
                            ((EndingState)this.target).setState(4);
                            return;
                        }
                        case 70: {
                            ((Gauge)this.target).score = 200;
                            ((Gauge)this.target).setState(4);
                            return;
                        }
                        case 65: {
                            ((DialogState)this.target).score = 200;
                            ((DialogState)this.target).setState(4);
                            return;
                        }
                        case 55: {
                            ((Fader)this.target).score = 200;
                            ((Fader)this.target).setState(4);
                            return;
                        }
                        case 63: {
                            ((MapState)this.target).score = 200;
                            ((MapState)this.target).setState(4);
                            return;
                        }
                        case 57: {
                            ((GameState)this.target).score = 200;
                            ((GameState)this.target).setState(11);
                            return;
                        }
                        case 60: {
                            ((GameState)this.target).score = 200;
                            ((GameState)this.target).setState(16);
                            return;
                        }
                        case 53: {
                            ((GameState)this.target).score = 200;
                            ((GameState)this.target).setState(5);
                            return;
                        }
                        case 56: {
                            ((OverlayState)this.target).score = 200;
                            ((OverlayState)this.target).setState(5);
                            return;
                        }
                        case 54: {
                            ((OverlayState)this.target).score = 200;
                            ((OverlayState)this.target).setState(5);
                            return;
                        }
                        case 52: {
                            ((GameBoard)this.target).moves = 200;
                            ((GameBoard)this.target).setState(4);
                            return;
                        }
                        case 51: {
                            ((PanelMotion)this.target).score = 200;
                            ((PanelMotion)this.target).setState(3);
                            return;
                        }
                        case 67: {
                            ((PanelMotion)this.target).score = 200;
                            ((PanelMotion)this.target).setState(3);
                            return;
                        }
                        case 58: {
                            ((Animator)this.target).score = 200;
                            ((Animator)this.target).setState(3);
                            return;
                        }
                        case 59: {
                            ((ResultState)this.target).score = 200;
                            ((ResultState)this.target).setState(4);
                            return;
                        }
                        case 61: {
                            ((ConfigState)this.target).score = 200;
                            ((ConfigState)this.target).setState(4);
                            return;
                        }
                        case 64: {
                            ((Chaser)this.target).score = 200;
                            ((Chaser)this.target).setState(4);
                            return;
                        }
                        case 72: {
                            ((Blinker)this.target).score = 200;
                            ((Blinker)this.target).setState(3);
                            return;
                        }
                        case 71: {
                            ((Bouncer)this.target).score = 200;
                            ((Bouncer)this.target).setState(4);
                            return;
                        }
                        case 74: {
                            ((Glider)this.target).score = 200;
                            ((Glider)this.target).setState(4);
                            break;
                        }
                        case 75: {
                            ((IntroState)this.target).score = 200;
                            ((IntroState)this.target).setState(4);
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void enableDebugKeys() {
        this.debugKeys = true;
    }

    /**
     * Empties the input history and the held keys. loaded stays true until setSoftKeys clears
     * it.
     */
    public final void reset() {
        // Drops keys and queue and asks for new soft keys and a redraw, like restart. Unlike
        // restart, it sets loaded and resets Globals.current, and it leaves both boxes and the
        // screen's phase as they are.
        this.clearKeys();
        this.loaded = true;
        this.inputCount = 0;
        this.dirty = true;
        this.needsRedraw = true;
        Globals.current.reset();
    }

    public final void clearKeys() {
        // -1 is the value meaning no key. Screens give 0, 1 and 9 their own meanings.
        this.lastKey = -1;
        this.inputFlags = 0;
    }

    private void setSoftKeys() {
        // Empty energy takes priority here: only command 9 is offered, whether or not a box is up.
        if(this.state == 2) {
            Screen.clearCommands();
            Screen.addCommand(9, 0);
        }
        else if(!this.active && !this.finished) {
            // With no box up, the screen is told through finish, or through refresh for GameBoard.
            switch(this.currentMode) {
                case 51: {
                    ((PanelMotion)this.target).finish();
                    break;
                }
                case 52: {
                    ((GameBoard)this.target).refresh();
                    break;
                }
                case 53: {
                    ((GameState)this.target).finish();
                    break;
                }
                case 57: {
                    ((GameState)this.target).finish();
                    break;
                }
                case 60: {
                    ((GameState)this.target).finish();
                    break;
                }
                case 54: {
                    ((OverlayState)this.target).finish();
                    break;
                }
                case 56: {
                    ((OverlayState)this.target).finish();
                    break;
                }
                case 63: {
                    ((MapState)this.target).finish();
                    break;
                }
                case 55: {
                    ((Fader)this.target).finish();
                    break;
                }
                case 67: {
                    ((PanelMotion)this.target).finish();
                    break;
                }
                case 58: {
                    ((Animator)this.target).finish();
                    break;
                }
                case 59: {
                    ((ResultState)this.target).finish();
                    break;
                }
                case 61: {
                    ((ConfigState)this.target).finish();
                    break;
                }
                case 64: {
                    ((Chaser)this.target).finish();
                    break;
                }
                case 71: {
                    ((Bouncer)this.target).finish();
                    break;
                }
                case 70: {
                    ((Gauge)this.target).finish();
                    break;
                }
                case 72: {
                    ((Blinker)this.target).finish();
                    break;
                }
                case 69: {
                    ((CreditsState)this.target).finish();
                    break;
                }
                case 68: {
                    ((EndingState)this.target).finish();
                    break;
                }
                case 66: {
                    ((Dispenser)this.target).finish();
                    break;
                }
                case 65: {
                    ((DialogState)this.target).finish();
                    break;
                }
                case 75: {
                    ((IntroState)this.target).finish();
                    break;
                }
                case 74: {
                    ((Glider)this.target).finish();
                    break;
                }
                case 62: {
                    ((HistoryState)this.target).finish();
                    break;
                }
            }
        }
        else {
            Screen.clearCommands();
            // While a box grows, only command 9 is offered. At full size the message box board
            // shows its own commands, and the score box gets commands 1 and 9.
            if(this.progress == 400) {
                if(this.active) {
                    this.board.showCommands(!this.loaded);
                }
                else {
                    Screen.addCommand(1, 0);
                    Screen.addCommand(9, 0);
                }
            }
            else {
                Screen.addCommand(9, 0);
            }
        }
        // loaded lasts for a single call, so only the first setSoftKeys after reset sees it.
        this.loaded = false;
        this.needsRedraw = true;
    }

    /**
     * Takes the absolute value of the next random int modulo bound. Example: bound 6 and a draw of
     * -17 give 17 % 6 = 5.
     */
    public static final int randomInt(final int bound) {
        // bound must be positive, since 0 throws ArithmeticException.
        return Math.abs(GameCanvas.random.nextInt()) % bound;
    }

    // Draws the digits from right to left, centred on centerX
    public final void drawNumber(final Graphics graphics, final StateCache stateCache, int value, final int centerX, final int y, final int unused) {
        // Digits are spaced by the sprite width, and the frame index is the digit value.
        final int digitWidth = stateCache.getWidth();
        final int baseX = centerX - (digitWidth >> 1);
        int rest = value;
        int digits;
        // The counting loop finds no digits in 0, but one '0' must still be drawn. A negative
        // value is not handled: it counts 0 digits and passes negative frames.
        if(value == 0) {
            digits = 1;
        }
        else {
            int count = 0;
            while(rest > 0) {
                rest /= 10;
                count++;
            }
            digits = count;
        }
        // Paint positions are symmetric about centerX. For 305 with 8-pixel digits and
        // centerX = 100, frames 5, 0 and 3 go to 108, 100 and 92.
        int x = baseX + (digits * digitWidth >> 1);
        do {
            stateCache.setFrame(value % 10);
            stateCache.draw(graphics, x, y);
            x -= digitWidth;
        } while((value /= 10) != 0);
    }

    /**
     * Fills the pool and returns to state 0. maxEnergy must be nonzero before paint divides by it.
     */
    public final void initEnergy(final int maxEnergy) {
        this.maxEnergy = maxEnergy;
        this.energy = maxEnergy;
        this.state = 0;
    }

    /**
     * Screens pass their step time in milliseconds, so energy drains one unit per millisecond.
     */
    public final int consumeEnergy(final int amount) {
        if(this.state == 0 || this.state == 1) {
            this.energy -= amount;
            // Energy is not clamped here and may go below zero. Reaching zero starts the countdown
            // and calls setSoftKeys, which then takes its state == 2 branch.
            if(this.energy <= 0) {
                this.state = 2;
                this.countdown = 2200;
                this.setSoftKeys();
            }
            else if(this.energy < this.maxEnergy / 4) {
                // Example: maxEnergy 60000 gives state 1 below 15000.
                this.state = 1;
            }
            else {
                this.state = 0;
            }
        }
        else if(this.state == 2) {
            // In state 2, the amount counts down the 2200 ms and animates emptyFront. State 3 is
            // left unchanged here and returned on every later call.
            this.countdown -= amount;
            this.emptyFront.tick(amount);
            if(this.countdown < 0) {
                this.state = 3;
            }
        }
        return this.state;
    }

    public final int getState() {
        return this.state;
    }

    public final void reduceEnergy(final int amount) {
        // Clamps at 0 without changing state. In state 0 or 1, the next consumeEnergy call then
        // finds energy at or below zero and starts the countdown. Frame 0 restarts lossBar, which
        // paint shows with the loss border until it is done.
        this.energy -= amount;
        this.energy = Math.max(this.energy, 0);
        this.lossBar.setFrame(0);
    }

    public final void restoreEnergy(final int amount) {
        // Caps at maxEnergy and forces state 0, even from states 2 and 3, which abandons the
        // countdown. Frame 0 restarts gainBar.
        this.energy += amount;
        this.energy = Math.min(this.energy, this.maxEnergy);
        this.state = 0;
        this.gainBar.setFrame(0);
    }

    private void drawBorder(final Graphics graphics, final boolean gain) {
        // The current clip is saved here and put back at the end, because paint narrows it for the
        // bar.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int width = Screen.width();
        final int height = Screen.height();
        graphics.setClip(0, 0, width, height);
        // Frames run clockwise from the top-left: 0, 2, 4 and 6 are the corners, 1 the top, 3 the
        // right, 5 the bottom and 7 the left. Bottom and left tiles are laid from the far end, at
        // width - i and height - j.
        int halfWidth;
        if(gain) {
            halfWidth = this.gainBorder.getWidth() >> 1;
        }
        else {
            halfWidth = this.lossBorder.getWidth() >> 1;
        }
        int halfHeight;
        if(gain) {
            halfHeight = this.gainBorder.getHeight() >> 1;
        }
        else {
            halfHeight = this.lossBorder.getHeight() >> 1;
        }
        // corners
        if(gain) {
            this.gainBorder.setFrame(0);
            this.gainBorder.draw(graphics, 0, 0);
            this.gainBorder.setFrame(2);
            this.gainBorder.draw(graphics, width, 0);
            this.gainBorder.setFrame(4);
            this.gainBorder.draw(graphics, width, height);
            this.gainBorder.setFrame(6);
            this.gainBorder.draw(graphics, 0, height);
        }
        else {
            this.lossBorder.setFrame(0);
            this.lossBorder.draw(graphics, 0, 0);
            this.lossBorder.setFrame(2);
            this.lossBorder.draw(graphics, width, 0);
            this.lossBorder.setFrame(4);
            this.lossBorder.draw(graphics, width, height);
            this.lossBorder.setFrame(6);
            this.lossBorder.draw(graphics, 0, height);
        }
        // top and bottom edges
        graphics.setClip(halfWidth, 0, width - (halfWidth << 1), height);
        // Edge pieces are laid every half piece, under a clip that leaves the corners alone.
        // Example: width 240 and halfWidth 16 place pieces at 16, 32 and on up to 208.
        for(int i = halfWidth; i < width - halfWidth; i += halfWidth) {
            if(gain) {
                this.gainBorder.setFrame(1);
                this.gainBorder.draw(graphics, i, 0);
                this.gainBorder.setFrame(5);
                this.gainBorder.draw(graphics, width - i, height);
            }
            else {
                this.lossBorder.setFrame(1);
                this.lossBorder.draw(graphics, i, 0);
                this.lossBorder.setFrame(5);
                this.lossBorder.draw(graphics, width - i, height);
            }
        }
        // left and right edges
        graphics.setClip(0, halfHeight, width, height - (halfHeight << 1));
        // The same steps apply down the sides, with the left edge laid from the bottom up.
        for(int j = halfHeight; j < height - halfHeight; j += halfHeight) {
            if(gain) {
                this.gainBorder.setFrame(3);
                this.gainBorder.draw(graphics, width, j);
                this.gainBorder.setFrame(7);
                this.gainBorder.draw(graphics, 0, height - j);
            }
            else {
                this.lossBorder.setFrame(3);
                this.lossBorder.draw(graphics, width, j);
                this.lossBorder.setFrame(7);
                this.lossBorder.draw(graphics, 0, height - j);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int getItemBonus() {
        // The result is 5 in GameState phase 2, Dispenser, Animator and Glider phase 2, and
        // Bouncer and Gauge phases 2 and 3. It is 2 in IntroState phase 1, and comes from the
        // screen itself for OverlayState and Blinker. It is 0 in every other case.
        int bonus = 0;
        switch(this.currentMode) {
            default: {
                bonus = 0;
                break;
            }
            case 66: {
                bonus = (((Dispenser)this.target).phase == 2) ? 5 : 0;
                break;
            }
            case 52: {
                bonus = 0;
                break;
            }
            case 63: {
                bonus = 0;
                break;
            }
            case 61: {
                bonus = 0;
                break;
            }
            case 71: {
                final Bouncer bouncer = (Bouncer)this.target;
                bonus = (bouncer.phase == 2 || bouncer.phase == 3) ? 5 : 0;
                break;
            }
            case 58: {
                bonus = (((Animator)this.target).phase == 2) ? 5 : 0;
                break;
            }
            case 59: {
                bonus = 0;
                break;
            }
            case 54:
            case 56: {
                bonus = ((OverlayState)this.target).getBonus();
                break;
            }
            case 67:
            case 51: {
                bonus = 0;
                break;
            }
            case 53:
            case 57:
            case 60: {
                bonus = 0;
                switch(((GameState)this.target).phase) {
                    case 9: {
                        bonus = 0;
                        break;
                    }
                    default: {
                        bonus = 0;
                        break;
                    }
                    case 2: {
                        bonus = 5;
                        break;
                    }
                    case 14: {
                        break;
                    }
                }
                break;
            }
            case 55: {
                bonus = 0;
                break;
            }
            case 65: {
                bonus = 0;
                break;
            }
            case 69: {
                bonus = 0;
                break;
            }
            case 68: {
                bonus = 0;
                break;
            }
            case 72: {
                bonus = ((Blinker)this.target).getBonus();
                break;
            }
            case 64: {
                bonus = 0;
                break;
            }
            case 70: {
                final Gauge gauge = (Gauge)this.target;
                bonus = (gauge.phase == 2 || gauge.phase == 3) ? 5 : 0;
                break;
            }
            case 74: {
                bonus = (((Glider)this.target).phase == 2) ? 5 : 0;
                break;
            }
            case 75: {
                bonus = ((IntroState)this.target).phase == 1 ? 2 : 0;
                break;
            }
        }
        return bonus;
    }

    public final int getBarOffset() {
        // Computed as -offsetY + height of barFront. Screens use it as the top of their play area.
        // Example: offsetY -4 and height 20 give 24.
        return -this.barFront.getOffsetY() + this.barFront.getHeight();
    }

    public final int getCounter() {
        // Passes the renderer's counter through unchanged.
        return this.renderer.getCounter();
    }

    /**
     * Depending on the mode, the current object either gets dismiss() or only has its dismissed
     * flag set. Unlisted modes are left untouched.
     */
    private void dismissState() {
        // Called when the message box closes, when the score box closes, and for a repeated
        // message. Classes with a dismiss method get the call, and the rest get only the dismissed
        // flag, which advance reads for the screens it updates inline.
        switch(this.currentMode) {
            case 51: {
                ((PanelMotion)this.target).dismiss();
                break;
            }
            case 67: {
                ((PanelMotion)this.target).dismiss();
                break;
            }
            case 52: {
                ((GameBoard)this.target).dismissed = true;
                break;
            }
            case 53: {
                ((GameState)this.target).dismissed = true;
                break;
            }
            case 57: {
                ((GameState)this.target).dismissed = true;
                break;
            }
            case 60: {
                ((GameState)this.target).dismissed = true;
                break;
            }
            case 54: {
                ((OverlayState)this.target).dismiss();
                break;
            }
            case 56: {
                ((OverlayState)this.target).dismiss();
                break;
            }
            case 55: {
                ((Fader)this.target).dismiss();
                break;
            }
            case 58: {
                ((Animator)this.target).dismissed = true;
                break;
            }
            case 59: {
                ((ResultState)this.target).dismissed = true;
                break;
            }
            case 61: {
                ((ConfigState)this.target).dismiss();
                break;
            }
            case 64: {
                ((Chaser)this.target).dismissed = true;
                break;
            }
            case 71: {
                ((Bouncer)this.target).dismissed = true;
                break;
            }
            case 70: {
                ((Gauge)this.target).dismissed = true;
                break;
            }
            case 72: {
                ((Blinker)this.target).dismiss();
                break;
            }
            case 69: {
                ((CreditsState)this.target).dismissed = true;
                break;
            }
            case 68: {
                ((EndingState)this.target).dismissed = true;
                break;
            }
            case 66: {
                ((Dispenser)this.target).dismissed = true;
                break;
            }
            case 65: {
                ((DialogState)this.target).dismissed = true;
                break;
            }
            case 63: {
                ((MapState)this.target).dismissed = true;
                break;
            }
            case 75: {
                ((IntroState)this.target).dismissed = true;
                break;
            }
            case 74: {
                ((Glider)this.target).dismissed = true;
                break;
            }
            case 62: {
                ((HistoryState)this.target).dismiss();
                break;
            }
        }
    }

    /**
     * True after showScore has run or while a message is shown.
     */
    public final boolean isActive() {
        return this.finished || this.active;
    }
}
