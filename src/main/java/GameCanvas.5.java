import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
{
    private int[] history = new int[20];
    private int count;
    public int inputFlags;
    public int lastKey = -1;
    private int currentMode;
    private int flags;
    private static final Random random;
    private Board board;
    private int progress;
    private boolean needsRedraw;
    private boolean paused;
    private boolean dirty;
    private Renderer renderer;
    private Input input;
    private Layer hintSprite;
    private Layer layerBottom;
    private int delay;
    private boolean finished;
    private boolean active;
    private Object target;
    private boolean loaded;
    public boolean exitRequested;
    public boolean[] keyPressed = new boolean[24];
    private boolean completed;
    private int state;
    private int counterJ;
    private int counterK;
    private StateCache fadeOut;
    private StateCache accessDescriptor;
    private int counterL;
    private StateCache buttonB;
    private StateCache buttonC;
    private StateCache borderTiles;
    private StateCache annotationDescriptor;

    static {
        random = new Random();
    }

    /**
     * Marks the canvas finished, so isActive returns true. It also restarts the box progress at 0
     * and passes the mode and delay to input.
     */
    public final void setDelay(final int delay) {
        this.delay = delay;
        this.finished = true;
        this.progress = 0;
        this.dirty = true;
        this.input.setMode(this.currentMode, this.delay);
    }

    public final void showMessage(final int n, final String s, final String s2) {
        // Each index from 0 to 23 shows its message only once. A repeat call applies the current
        // mode's item at once and skips the box. A negative n always shows the message and marks
        // nothing.
        if(n >= 0 && keyPressed[n]) {
            this.applyItem();
            this.completed = true;
            return;
        }
        if(n >= 0) {
            keyPressed[n] = true;
        }
        this.board.setHeader(s2, null, 1);
        this.board.addText(0, 1, s, (StateCache)null, 0);
        final int width = Screen.width();
        final int n5 = width * 9 / 10;
        // Shift binds looser than minus, so this is (height - 2 * margin) * 8 / 10, which is 80%
        // of the space between the margins. With height 320 and margin 10 it gives 240.
        final int n6 = (Screen.height() - (Screen.margin() << 1) << 3) / 10;
        final int n7 = this.board.measure(n5, n6);
        this.board.resize(n5, n7, false);
        // Restart the grow animation. The board takes keys and gets painted only once progress is
        // back at 400.
        this.progress = 0;
        this.active = true;
        this.dirty = true;
        this.renderer.restart();
    }

    public final void drawScaledBoard(final Graphics graphics, final Board board, final int n) {
        final int x = Screen.width();
        final int y = Screen.height();
        // the box grows with n and reaches full size at 400
        final int n7 = board.boxWidth * n / 400;
        final int n8 = board.boxHeight * n / 400;
        // The box is centred: on a 240-pixel screen a 100-pixel box starts at 70.
        final int n9 = x - n7 >> 1;
        final int n10 = y - n8 >> 1;
        // The frame sits two pixels above the centred position, and drawFrame lifts it one more.
        drawFrame(graphics, n9, n10 - 2, n7, n8);
        // Content is painted only at exactly 400. Any other value shows just the frame.
        if(n == 400) {
            board.paint(graphics, n9, n10);
        }
    }

    public static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // A box 1 pixel or less in either direction draws nothing, so the earliest steps of the
        // grow animation are blank.
        if(n3 <= 1 || n4 <= 1) {
            return;
        }
        // The fill and rings extend one pixel above and below the given box. The rings reach 3
        // pixels out on every side.
        final int n8 = n2 - 1;
        final int n9 = n4 + 2;
        Board.fillGradient(graphics, n, n8, n3, n9, 12582504, 8967835, 3);
        graphics.setColor(4882242);
        graphics.drawRect(n - 3, n8 - 3, n3 + 6, n9 + 6);
        graphics.drawRect(n - 2, n8 - 2, n3 + 4, n9 + 4);
        graphics.drawRect(n, n8, n3, n9);
        // The ring 1 pixel out takes the gradient's first colour and sits between the outer rings
        // and the inner one.
        graphics.setColor(12582504);
        graphics.drawRect(n - 1, n8 - 1, n3 + 2, n9 + 2);
    }

    public final void onKey(final int n, final int n2) {
        // Keys go to the board only while a message is shown and fully grown. The flag handling
        // below still runs for the same key.
        if(this.active && this.progress == 400) {
            this.board.handleKey(n, n2);
        }
        // Event type 0 sets the mapped bit and 1 clears it. Type 3 only records the raw key in
        // lastKey, and other types change nothing here.
        if(n2 != 0 && n2 != 1) {
            if(n2 == 3) {
                this.lastKey = n;
            }
        }
        else {
            final int action = Screen.mapKey(n);
            int n3 = 0;
            // An unmapped action gives 0, which leaves inputFlags unchanged, but the flags are
            // still appended to history.
            switch(action) {
                case 52: {
                    n3 = 1;
                    break;
                }
                case 54: {
                    n3 = 2;
                    break;
                }
                case 56: {
                    n3 = 8;
                    break;
                }
                case 50: {
                    n3 = 4;
                    break;
                }
                case 53: {
                    n3 = 16;
                    break;
                }
            }
            if(n2 == 0) {
                this.inputFlags |= n3;
            }
            else {
                this.inputFlags &= ~n3;
            }
            // Flags are recorded only while no message is shown and setDelay has not run. At most
            // 20 entries are kept, and later ones are dropped until reset clears count.
            if(!this.active && !this.finished && this.count < this.history.length) {
                this.history[this.count] = this.inputFlags;
                ++this.count;
            }
        }
        // paused is set by enableInput and never cleared in this class. A press of key 35 ('#')
        // requests exit and skips the '*' handling.
        if(this.paused) {
            if(n2 == 0 && n == 35) {
                this.exitRequested = true;
                return;
            }
            if(n2 == 0) {
                if(n == 42) {
                    // '*' moves the current scene on to its next state
                    switch(this.currentMode) {
                        // Every case puts timer (moves for GameBoard) at 200 before changing
                        // state. The state is 3 for PanelMotion, Animator and Blinker; 5 for
                        // CreditsState and OverlayState; 11, 16 or 5 for GameState in modes 57, 60
                        // and 53; and 4 for the rest.
                        case 62: {
                            ((HistoryState)this.target).timer = 200;
                            ((HistoryState)this.target).setState(4);
                            return;
                        }
                        case 69: {
                            ((CreditsState)this.target).timer = 200;
                            ((CreditsState)this.target).setState(5);
                            return;
                        }
                        case 66: {
                            ((Dispenser)this.target).timer = 200;
                            ((Dispenser)this.target).setState(4);
                            return;
                        }
                        case 68: {
                            ((EndingState)this.target).timer = 200;
                            ((EndingState)this.target).setState(4);
                            return;
                        }
                        case 70: {
                            ((Gauge)this.target).timer = 200;
                            ((Gauge)this.target).setState(4);
                            return;
                        }
                        case 65: {
                            ((DialogState)this.target).timer = 200;
                            ((DialogState)this.target).setState(4);
                            return;
                        }
                        case 55: {
                            ((Fader)this.target).timer = 200;
                            ((Fader)this.target).setState(4);
                            return;
                        }
                        case 63: {
                            ((MapState)this.target).timer = 200;
                            ((MapState)this.target).setState(4);
                            return;
                        }
                        case 57: {
                            ((GameState)this.target).timer = 200;
                            ((GameState)this.target).setState(11);
                            return;
                        }
                        case 60: {
                            ((GameState)this.target).timer = 200;
                            ((GameState)this.target).setState(16);
                            return;
                        }
                        case 53: {
                            ((GameState)this.target).timer = 200;
                            ((GameState)this.target).setState(5);
                            return;
                        }
                        case 56: {
                            ((OverlayState)this.target).timer = 200;
                            ((OverlayState)this.target).setState(5);
                            return;
                        }
                        case 54: {
                            ((OverlayState)this.target).timer = 200;
                            ((OverlayState)this.target).setState(5);
                            return;
                        }
                        case 52: {
                            ((GameBoard)this.target).moves = 200;
                            ((GameBoard)this.target).update(4);
                            return;
                        }
                        case 51: {
                            ((PanelMotion)this.target).timer = 200;
                            ((PanelMotion)this.target).setState(3);
                            return;
                        }
                        case 67: {
                            ((PanelMotion)this.target).timer = 200;
                            ((PanelMotion)this.target).setState(3);
                            return;
                        }
                        case 58: {
                            ((Animator)this.target).timer = 200;
                            ((Animator)this.target).setState(3);
                            return;
                        }
                        case 59: {
                            ((ResultState)this.target).timer = 200;
                            ((ResultState)this.target).setState(4);
                            return;
                        }
                        case 61: {
                            ((ConfigState)this.target).timer = 200;
                            ((ConfigState)this.target).setState(4);
                            return;
                        }
                        case 64: {
                            ((Chaser)this.target).timer = 200;
                            ((Chaser)this.target).setState(4);
                            return;
                        }
                        case 72: {
                            ((Blinker)this.target).timer = 200;
                            ((Blinker)this.target).setState(3);
                            return;
                        }
                        case 71: {
                            ((Bouncer)this.target).timer = 200;
                            ((Bouncer)this.target).setState(4);
                            return;
                        }
                        case 74: {
                            ((Glider)this.target).timer = 200;
                            ((Glider)this.target).setState(4);
                            break;
                        }
                        case 75: {
                            ((IntroState)this.target).timer = 200;
                            ((IntroState)this.target).setState(4);
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void enableInput() {
        this.paused = true;
    }

    /**
     * Empties the input history and the held keys. loaded stays true until triggerAction clears
     * it.
     */
    public final void reset() {
        this.clearKeys();
        this.loaded = true;
        this.count = 0;
        this.dirty = true;
        this.needsRedraw = true;
        Globals.current.reset();
    }

    public final void clearKeys() {
        this.lastKey = -1;
        this.inputFlags = 0;
    }

    private void triggerAction() {
        // consumeEnergy sets state 2 just before calling here, so running out of energy takes
        // precedence over the mode checks below.
        if(this.state == 2) {
            Screen.resetState();
            Screen.changeState(9, 0);
        }
        else if(!this.active && !this.finished) {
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
            Screen.resetState();
            // 400 means the message box has fully grown.
            if(this.progress == 400) {
                if(this.active) {
                    this.board.close(!this.loaded);
                }
                else {
                    Screen.changeState(1, 0);
                    Screen.changeState(9, 0);
                }
            }
            else {
                Screen.changeState(9, 0);
            }
        }
        // This runs on every path, so the next action starts with loaded cleared and a full redraw
        // pending.
        this.loaded = false;
        this.needsRedraw = true;
    }

    public static final int randomInt(final int n) {
        // n must be positive, since 0 throws ArithmeticException.
        return Math.abs(GameCanvas.random.nextInt()) % n;
    }

    // Draws the digits from right to left, centred on x
    public final void drawNumber(final Graphics graphics, final StateCache stateCache, int pos, final int n, final int n2, final int n3) {
        final int digitWidth = stateCache.getWidth();
        final int n4 = n - (digitWidth >> 1);
        int i = pos;
        int digits;
        // The counting loop finds no digits in 0, but one '0' must still be drawn. A negative pos
        // is not handled: it counts 0 digits and passes negative frames.
        if(pos == 0) {
            digits = 1;
        }
        else {
            int n5 = 0;
            while(i > 0) {
                i /= 10;
                n5++;
            }
            digits = n5;
        }
        // Paint positions are symmetric about n. For 305 with 8-pixel digits and n = 100, frames
        // 5, 0 and 3 go to 108, 100 and 92.
        int x = n4 + (digits * digitWidth >> 1);
        do {
            stateCache.setFrame(pos % 10);
            stateCache.paint(graphics, x, n2);
            x -= digitWidth;
        } while((pos /= 10) != 0);
    }

    public final void initEnergy(final int maxEnergy) {
        this.counterK = maxEnergy;
        this.counterJ = maxEnergy;
        this.state = 0;
    }

    /**
     * State 0 is normal and 1 is below a quarter of the maximum. State 2 means energy has run out
     * and the 2200 countdown is running, and 3 means the countdown is over. In 0 and 1 amount
     * comes off energy, in 2 off the countdown, and in 3 nothing changes. Returns the new state.
     */
    public final int consumeEnergy(final int amount) {
        if(this.state == 0 || this.state == 1) {
            this.counterJ -= amount;
            // Energy is not clamped here and may go below zero. Reaching zero starts the countdown
            // and calls triggerAction, which then takes its state == 2 branch.
            if(this.counterJ <= 0) {
                this.state = 2;
                this.counterL = 2200;
                this.triggerAction();
            }
            else if(this.counterJ < this.counterK / 4) {
                this.state = 1;
            }
            else {
                this.state = 0;
            }
        }
        else if(this.state == 2) {
            this.counterL -= amount;
            this.accessDescriptor.advance(amount);
            // The test is strictly below zero, so the countdown ends on the call that takes the
            // total past 2200, not at exactly 2200.
            if(this.counterL < 0) {
                this.state = 3;
            }
        }
        return this.state;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Unlike consumeEnergy, this clamps at 0 and leaves state alone. An empty bar is only acted on
     * at the next consumeEnergy call.
     */
    public final void reduceEnergy(final int n) {
        this.counterJ -= n;
        this.counterJ = Math.max(this.counterJ, 0);
        this.buttonC.setFrame(0);
    }

    /**
     * Clamps at the maximum and always returns to state 0, even from 2 or 3. If energy is still at
     * or below zero, the next consumeEnergy call empties it again and restarts the countdown at
     * 2200.
     */
    public final void restoreEnergy(final int n) {
        this.counterJ += n;
        this.counterJ = Math.min(this.counterJ, this.counterK);
        this.state = 0;
        this.buttonB.setFrame(0);
    }

    private void drawBorder(final Graphics graphics, final boolean b) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int x = Screen.width();
        final int height = Screen.height();
        // The clip is widened to the whole screen so the border draws in full whatever clip the
        // caller set. The caller's clip is put back at the end.
        graphics.setClip(0, 0, x, height);
        // Frames run clockwise from the top-left: 0, 2, 4 and 6 are the corners, 1 the top, 3 the
        // right, 5 the bottom and 7 the left. Bottom and left tiles are laid from the far end, at
        // x - i and height - j.
        int n;
        if(b) {
            n = this.annotationDescriptor.getWidth() >> 1;
        }
        else {
            n = this.borderTiles.getWidth() >> 1;
        }
        int n2;
        if(b) {
            n2 = this.annotationDescriptor.getHeight() >> 1;
        }
        else {
            n2 = this.borderTiles.getHeight() >> 1;
        }
        // corners
        if(b) {
            this.annotationDescriptor.setFrame(0);
            this.annotationDescriptor.paint(graphics, 0, 0);
            this.annotationDescriptor.setFrame(2);
            this.annotationDescriptor.paint(graphics, x, 0);
            this.annotationDescriptor.setFrame(4);
            this.annotationDescriptor.paint(graphics, x, height);
            this.annotationDescriptor.setFrame(6);
            this.annotationDescriptor.paint(graphics, 0, height);
        }
        else {
            this.borderTiles.setFrame(0);
            this.borderTiles.paint(graphics, 0, 0);
            this.borderTiles.setFrame(2);
            this.borderTiles.paint(graphics, x, 0);
            this.borderTiles.setFrame(4);
            this.borderTiles.paint(graphics, x, height);
            this.borderTiles.setFrame(6);
            this.borderTiles.paint(graphics, 0, height);
        }
        // top and bottom edges
        graphics.setClip(n, 0, x - (n << 1), height);
        // The step is half a tile, so the tiles overlap and leave no gaps. The clip set above
        // keeps them off the corner tiles. A tile narrower than 2 pixels gives a step of 0, and
        // this loop never ends.
        for(int i = n; i < x - n; i += n) {
            if(b) {
                this.annotationDescriptor.setFrame(1);
                this.annotationDescriptor.paint(graphics, i, 0);
                this.annotationDescriptor.setFrame(5);
                this.annotationDescriptor.paint(graphics, x - i, height);
            }
            else {
                this.borderTiles.setFrame(1);
                this.borderTiles.paint(graphics, i, 0);
                this.borderTiles.setFrame(5);
                this.borderTiles.paint(graphics, x - i, height);
            }
        }
        // left and right edges
        graphics.setClip(0, n2, x, height - (n2 << 1));
        // Same as the top and bottom edges, stepping by half the tile height. The tile height must
        // be at least 2 or this loop never ends.
        for(int j = n2; j < height - n2; j += n2) {
            if(b) {
                this.annotationDescriptor.setFrame(3);
                this.annotationDescriptor.paint(graphics, x, j);
                this.annotationDescriptor.setFrame(7);
                this.annotationDescriptor.paint(graphics, 0, height - j);
            }
            else {
                this.borderTiles.setFrame(3);
                this.borderTiles.paint(graphics, x, j);
                this.borderTiles.setFrame(7);
                this.borderTiles.paint(graphics, 0, height - j);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns 5 while the mode's object is in one of the states listed below, and 2 for IntroState
     * in state 1. OverlayState and Blinker supply their own value. Any other mode or state gives
     * 0.
     */
    public final int getItemBonus() {
        final int currentMode = this.currentMode;
        int n = 0;
        switch(currentMode) {
            default: {
                n = 0;
                break;
            }
            case 66: {
                n = (((Dispenser)this.target).state == 2) ? 5 : 0;
                break;
            }
            case 52: {
                n = 0;
                break;
            }
            case 63: {
                n = 0;
                break;
            }
            case 61: {
                n = 0;
                break;
            }
            case 71: {
                final Bouncer bouncer = (Bouncer)this.target;
                n = (bouncer.state == 2 || bouncer.state == 3) ? 5 : 0;
                break;
            }
            case 58: {
                n = (((Animator)this.target).state == 2) ? 5 : 0;
                break;
            }
            case 59: {
                n = 0;
                break;
            }
            case 54:
            case 56: {
                n = ((OverlayState)this.target).getBonus();
                break;
            }
            case 67:
            case 51: {
                n = 0;
                break;
            }
            case 53:
            case 57:
            case 60: {
                n = 0;
                switch(((GameState)this.target).state) {
                    case 9: {
                        n = 0;
                        break;
                    }
                    default: {
                        n = 0;
                        break;
                    }
                    case 2: {
                        n = 5;
                        break;
                    }
                    case 14: {
                        break;
                    }
                }
                break;
            }
            case 55: {
                n = 0;
                break;
            }
            case 65: {
                n = 0;
                break;
            }
            case 69: {
                n = 0;
                break;
            }
            case 68: {
                n = 0;
                break;
            }
            case 72: {
                n = ((Blinker)this.target).getBonus();
                break;
            }
            case 64: {
                n = 0;
                break;
            }
            case 70: {
                final Gauge gauge = (Gauge)this.target;
                int i;
                if(gauge.state == 2 || gauge.state == 3) {
                    i = 1;
                }
                else {
                    i = 0;
                }
                n = (i != 0) ? 5 : 0;
                break;
            }
            case 74: {
                n = (((Glider)this.target).state == 2) ? 5 : 0;
                break;
            }
            case 75: {
                n = ((IntroState)this.target).state == 1 ? 2 : 0;
                break;
            }
        }
        return n;
    }

    public final int getBarOffset() {
        return -this.fadeOut.getOffset() + this.fadeOut.getHeight();
    }

    public final int getCounter() {
        return this.renderer.getCounter();
    }

    /**
     * Depending on the mode, the current object either gets dismiss() or only has its dismissed
     * flag set (pendingStart for GameBoard). Unlisted modes are left untouched.
     */
    private void applyItem() {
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
                ((GameBoard)this.target).pendingStart = true;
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
     * True after setDelay has run or while a message is shown.
     */
    public final boolean isActive() {
        return this.finished || this.active;
    }
}
