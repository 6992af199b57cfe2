/**
 * Clock-driven architecture: state update methods called from advance(ms).
 */
public final class GameCanvas
{
    // --- Key tracking ---
    /** 按键队列：推进时依次交给当前状态处理。 */
    private int[] inputQueue = new int[20];
    /**
     * This counts the entries of inputQueue in use. advance drains it and sets it to 0, except
     * when a state returns 2.
     */
    private int inputCount;
    /**
     * The bits read by the states are 1 for col−1, 2 for col+1, 4 for row−1 and 8 for row+1. Bit
     * 16 acts as confirm or skip.
     */
    public int inputFlags;
    /**
     * The value is −1 until a key is seen. 9 makes advance return 1, and 0 and 1 act as confirm in
     * the states.
     */
    public int lastKey = -1;

    /** 当前状态编号，决定 active 的实际类型。 */
    private int interval;
    private int accumulator;
    private Board board;
    /**
     * This holds the milliseconds spent in the locked or booting wait, capped at 400.
     */
    private int extraTimer;
    private boolean restarted;
    private boolean actionPending;
    private Renderer stateRef;
    private UI ui;
    private Resources resources;
    private boolean booting;
    private boolean inputLocked;

    // --- Current state object (only one is active at a time) ---
    private Object active;

    private int displayTotal;
    private boolean spent;
    private int keyWaitTime;
    private int keyRepeatDelay;
    private int startDelay;
    private StateCache buttonB;
    private StateCache buttonC;
    private StateCache buttonD;

    /** 重新开始当前状态 */
    public final void restart()
    {
        // restart drops queued keys and clears both lock flags, so the next advance updates the
        // state directly.
        clearKeys();
        inputCount = 0;
        actionPending = true;
        restarted = true;
        // B and C are put on their last index and pushed 10000 ms forward. advance stops ticking
        // them once isDone reports true.
        buttonB.setIndex(buttonB.getLimit() - 1);
        buttonB.tick(10000);
        buttonC.setIndex(buttonC.getLimit() - 1);
        buttonC.tick(10000);
        inputLocked = false;
        booting = false;
        // This case list must match the one in advance, because interval fixes the class of active
        // and a mismatch throws ClassCastException. GameState restarts at phase 0, 7 or 12, which
        // advance turns into 1, 8 and 13. Any code not listed leaves active unchanged.
        switch (interval)
        {
            case 0x33:
            case 0x43: ((IntroState) active).setState(0); break;
            case 0x34: ((HistoryState) active).setState(0); break;
            case 0x35: ((GameState) active).setState(0); break;
            case 0x36:
            case 0x38: ((MapState) active).setState(0); break;
            case 0x37: ((Animator) active).setState(0); break;
            case 0x39: ((GameState) active).setState(7); break;
            case 0x3A: ((Fader) active).setState(0); break;
            case 0x3B: ((ResultState) active).setState(0); break;
            case 0x3C: ((GameState) active).setState(12); break;
            case 0x3D: ((DialogState) active).setState(0); break;
            case 0x3E: ((Glider) active).setState(0); break;
            case 0x3F: ((OverlayState) active).setState(0); break;
            case 0x40: ((Bouncer) active).setState(0); break;
            case 0x41: ((PanelMotion) active).setState(0); break;
            case 0x42: ((Dispenser) active).setState(0); break;
            case 0x44: ((EndingState) active).setState(0); break;
            case 0x45: ((CreditsState) active).setState(0); break;
            case 0x46: ((Gauge) active).setState(0); break;
            case 0x47: ((Matcher) active).setState(0); break;
            case 0x48: ((GameBoard) active).setState(0); break;
            case 0x4A: ((Chaser) active).setState(0); break;
            case 0x4B: ((ConfigState) active).setState(0); break;
            default: break;
        }
    }

    /** 推进游戏状态。系统逻辑 → 输入处理 → 状态更新 → 队列机制 */
    public final int advance(int dt)
    {
        // Returns 0 normally, 1 for key 9 and 2 when the active state reports it has ended. A
        // restart defers triggerAction to here, and clearing the flag afterwards makes it fire
        // once.
        if (actionPending) {
            triggerAction();
            actionPending = false;
        }
        // Key 9 returns before any time is banked and drops all queued input.
        if (lastKey == 9) {
            clearKeys();
            inputCount = 0;
            return 1;
        }

        // ---- 停顿控制 ----
        accumulator += dt;
        // A redraw is requested on every call during the lock or boot wait, even when too little
        // time has passed to update.
        if (inputLocked || booting)
            Screen.needsRedraw = true;
        // Updates run only after at least 16 ms have built up. Shorter calls just bank the time
        // and return 0.
        if (accumulator < 0x10)
            return 0;
        int ms = accumulator;
        // The step is capped at 333 ms, and because accumulator is zeroed the excess is dropped.
        // For example, 500 ms banked advances the states by only 333 ms.
        if (ms > 0x14d)
            ms = 0x14d;
        accumulator = 0;

        // ---- 输入处理 ----
        if (inputLocked || booting)
        {
            // prevElapsed makes triggerAction fire only on the tick where extraTimer first reaches
            // 400, not on every later tick of the wait.
            int prevElapsed = extraTimer;
            extraTimer += ms;
            if ((inputFlags & 16) != 0)
                extraTimer = 400;
            if (extraTimer >= 400)
            {
                extraTimer = 400;
                if (prevElapsed < 400)
                    triggerAction();
                // When both flags are set, inputLocked is served first and booting stays set.
                if (inputLocked)
                {
                    int[] cmd;
                    // Only a step result of {0, 1} ends the lock. Null or any other pair keeps
                    // waiting.
                    if ((cmd = board.step(ms)) != null)
                        if (cmd[0] == 0 && cmd[1] == 1)
                        {
                            applyItem();
                            inputLocked = false;
                        }
                }
                else
                {
                    displayTotal += ms;
                    if (lastKey == 1 || (inputFlags & 16) != 0)
                    {
                        if (ui.held && ui.wasTapped())
                            ui.clearTap();
                        applyItem();
                        spent = true;
                        booting = false;
                    }
                }
            }
            // Keys from the wait are discarded even if the lock ended on this tick. In that case
            // the state update below still runs in the same call.
            clearKeys();
        }

        // ---- 状态更新 ----
        if (!inputLocked && !booting)
        {
            // B and C stop ticking once done, while D is ticked on every update.
            if (!buttonB.isDone())
                buttonB.tick(ms);
            if (!buttonC.isDone())
                buttonC.tick(ms);
            buttonD.tick(ms);

            // 排队处理
            if (inputCount == 0)
            {
                // With nothing queued, the current flags become the only entry, so the active
                // state is still updated once per tick without any key.
                inputQueue[inputCount] = inputFlags;
                inputCount++;
            }
            // Only the first entry gets the real elapsed time and later ones advance 1 ms each.
            // For example, three queued entries after a 40 ms tick run the state with 40, 1 and 1
            // ms.
            for (int idx = 0; idx < inputCount; idx++)
            {
                inputFlags = inputQueue[idx];
                int result = 0;
                switch (interval)
                {
                    case 0x33:
                    case 0x43:
                        result = ((IntroState) active).update(ms);
                        break;
                    case 0x34:
                        result = ((HistoryState) active).update(ms);
                        break;
                    case 0x35:
                    case 0x39:
                    case 0x3C:
                    {
                        GameState s = (GameState) active;
                        // On the first update after entering, phases 0, 7 and 12 step to 1, 8 and
                        // 13. Phases 5, 11 and 16 end the state by returning 2 at once, before
                        // anything is ticked.
                        if (s.entering)
                        {
                            s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 7) s.setState(8);
                            else if (s.phase == 0xC) s.setState(13);
                            else if (s.phase == 5 || s.phase == 0xB || s.phase == 0x10) return 2;
                        }
                        if (!s.pathTimer.isDone()) s.pathTimer.tick(ms);
                        s.stepTimer.tick(ms);
                        s.flashTimer.tick(ms);
                        for (int ki = 0; ki < s.sprites.length; ki++) s.sprites[ki].tick(ms);
                        if (s.phase == 1)
                        {
                            s.hintTimer.tick(ms);
                            s.waitTimer.tick(ms);
                            if (s.hintTimer.isDone()) s.cursorFx.tick(ms);
                            if (s.waitTimer.isDone()) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            // consumeEnergy returning 3 ends the round, and 0 or 1 lets this tick
                            // read input. Any other value skips input, but the three calls after
                            // the block still run.
                            int moveDl = s.canvas.consumeEnergy(ms);
                            s.elapsed += ms;
                            if (moveDl == 3)
                                s.setState(5);
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                // Exit puts the cursor back on the anchor and goes to phase 4, but
                                // input is still read below in the same tick.
                                if (s.canvas.exitRequested) {
                                    s.canvas.exitRequested = false;
                                    s.cursor[1] = s.anchor[1]; s.cursor[2] = s.anchor[2];
                                    s.setState(4);
                                }
                            // Left and right move the board selection. lastKey 0 or bit 16
                            // confirms: a non-zero selection toggles that target in the route, and
                            // zero starts travel in phase 3.
                            if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                            {
                                if ((s.canvas.inputFlags & 1) != 0) s.board.emit(0x34, 0);
                                else if ((s.canvas.inputFlags & 2) != 0) s.board.emit(0x36, 0);
                            }
                            else
                            {
                                // board.selected is 1-based with 0 meaning none, while queue holds
                                // 0-based indices. For example, with queue [2, 5], selecting slot
                                // 3 removes 2 and leaves [5], and slot 6 then shows 1.
                                int tc = s.board.selected;
                                if (tc != 0)
                                {
                                    // 已选中的目标再次选中则取消，否则加入路线
                                    tc--;
                                    boolean dup = false;
                                    for (int di = 0; di < s.queue.size(); di++)
                                        if (tc == ((Integer) s.queue.elementAt(di)).intValue())
                                        {
                                            s.queue.removeElementAt(di); dup = true; break;
                                        }
                                    if (!dup) s.queue.addElement(new Integer(tc));
                                    s.board.reset();
                                    // After every change the slots are renumbered from the queue
                                    // order, with 1 for the first stop. Slots that are null are
                                    // skipped.
                                    for (int ri = 0; ri < s.queue.size(); ri++)
                                    {
                                        int ti = ((Integer) s.queue.elementAt(ri)).intValue();
                                        if (s.board.slots[ti + 1] != null)
                                            s.board.slots[ti + 1].setIndex(ri + 1);
                                    }
                                }
                                else s.setState(3);
                            }
                            } // end if consumed key
                            // These run on every phase-2 tick whatever consumeEnergy returned.
                            s.cursorFx.tick(ms);
                            s.canvas.clearKeys();
                            s.board.step(ms);
                        }
                        else if (s.phase == 3)
                        {
                            s.sprites[s.cursor[0]].tick(ms);
                            s.elapsed += ms;
                            // A new leg starts only after the previous leg's time has passed. Its
                            // duration is 300 ms per cell of the larger axis distance, so a leg
                            // from (1,1) to (4,3) takes max(3, 2) × 300 = 900 ms.
                            if (s.elapsed > s.travel && s.queue.size() > 0)
                            {
                                for (int cpi = 0; cpi < s.prevCursor.length; cpi++)
                                    s.prevCursor[cpi] = s.cursor[cpi];
                                int ti = ((Integer) s.queue.elementAt(0)).intValue();
                                s.moveTo(s.routes[ti], s.cursor, true);
                                s.board.select(ti + 1);
                                s.travel = Math.max(
                                    Math.abs(s.cursor[1] - s.prevCursor[1]),
                                    Math.abs(s.cursor[2] - s.prevCursor[2])) * 300;
                                s.queue.removeElementAt(0);
                                s.elapsed = 0;
                            }
                            // This is linear interpolation with truncating division. For example,
                            // 3 cells over 900 ms at 450 ms elapsed gives prev + 3 × 450 / 900 =
                            // prev + 1.
                            int cx = s.prevCursor[1] + (s.cursor[1] - s.prevCursor[1]) * s.elapsed / s.travel;
                            int cy = s.prevCursor[2] + (s.cursor[2] - s.prevCursor[2]) * s.elapsed / s.travel;
                            boolean reached;
                            // moved is set only when canMove accepts the interpolated point. Phase
                            // 4 uses it to choose between moveTimer and dropTimer.
                            if (reached = s.canMove(cx, cy))
                            {
                                s.moved = true;
                                s.cursor[1] = cx;
                                s.cursor[2] = cy;
                            }
                            // Phase 3 ends at the first accepted point, or once the queue is empty
                            // and the last leg's time is used up.
                            if (reached || (s.queue.size() == 0 && s.elapsed > s.travel))
                                s.setState(4);
                        }
                        else if (s.phase == 4)
                        {
                            s.turnTimer.tick(ms);
                            s.holdTimer.tick(ms);
                            s.dropTimer.tick(ms);
                            s.moveTimer.tick(ms);
                            // After turnTimer, the wait depends on where the cursor stopped: on
                            // the anchor it waits for holdTimer, after an accepted move for
                            // moveTimer, and otherwise for dropTimer. Each wait returns to phase
                            // 1.
                            if (s.turnTimer.isDone())
                            {
                                if (s.cursor[1] == s.anchor[1] && s.cursor[2] == s.anchor[2])
                                {
                                    if (s.holdTimer.isDone()) s.setState(1);
                                }
                                else if (s.moved)
                                {
                                    if (s.moveTimer.isDone()) s.setState(1);
                                }
                                else if (s.dropTimer.isDone()) s.setState(1);
                            }
                        }
                        else if (s.phase != 8 && s.phase != 9)
                        {
                            // Phase 10 and phase 15 are handled here, phases 13 and 14 in the else
                            // below, and phases 8 and 9 in the final else.
                            if (s.phase == 10)
                            {
                                // Phase 10 times with holdTimer when pos ended on prevCursor and
                                // with dropTimer otherwise, then returns to phase 8.
                                if (s.pos[1] == s.prevCursor[1] && s.pos[2] == s.prevCursor[2])
                                    s.holdTimer.tick(ms);
                                else
                                    s.dropTimer.tick(ms);
                                if (s.holdTimer.isDone() || s.dropTimer.isDone()) s.setState(8);
                            }
                            else if (s.phase != 0xD && s.phase != 0xE)
                            {
                                if (s.phase == 0xF)
                                {
                                    s.pathTimer.tick(ms);
                                    // Phase 15 needs pathTimer done, plus holdTimer on the last
                                    // row or moveTimer elsewhere.
                                    if (s.pos[2] == s.rows - 1) s.holdTimer.tick(ms);
                                    else s.moveTimer.tick(ms);
                                    if (s.pathTimer.isDone() && (s.holdTimer.isDone() || s.moveTimer.isDone()))
                                        s.setState(13);
                                }
                            }
                            else
                            {
                                int moveDl;
                                if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                                {
                                    s.setState(16);
                                }
                                else if (moveDl == 0 || moveDl == 1)
                                {
                                    if (s.phase == 0xD)
                                    {
                                        // Phase 13 ends when timeLeft runs out, on key 1 or on bit
                                        // 16.
                                        if ((s.timeLeft -= ms) < 0
                                            || s.canvas.lastKey == 1 || (s.canvas.inputFlags & 16) != 0)
                                            s.setState(14);
                                    }
                                    else if (s.phase == 0xE)
                            {
                                // Exit jumps to the last row. The checks below then count it as
                                // reaching the bottom, unless that cell's grid value is at or
                                // above goal.
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    s.pos[2] = s.rows - 1; }
                                // grid is row-major with index = row × cols + col. An outcome is
                                // applied only once elapsed is below zero, which is 300 ms after
                                // the last step. A cell at or above goal costs 5000 energy, and
                                // the last row gives 5 points and 5000 energy.
                                if (s.grid[s.pos[2] * s.cols + s.pos[1]] >= s.goal)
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
                                    int col = s.pos[1], row = s.pos[2];
                                    // One step is taken per tick, with the first match winning in
                                    // the order row−1, row+1, col−1, col+1. Each step stays inside
                                    // the grid, and pos[0] records the facing as 0 to 3.
                                    if ((s.canvas.inputFlags & 4) != 0 && s.pos[2] > 0) { s.pos[0] = 0; row--; }
                                    else if ((s.canvas.inputFlags & 8) != 0 && s.pos[2] < s.rows - 1) { s.pos[0] = 2; row++; }
                                    else if ((s.canvas.inputFlags & 1) != 0 && s.pos[1] > 0) { s.pos[0] = 3; col--; }
                                    else if ((s.canvas.inputFlags & 2) != 0 && s.pos[1] < s.cols - 1) { s.pos[0] = 1; col++; }
                                    if (s.pos[1] != col || s.pos[2] != row)
                                    {
                                        s.prevCol = s.pos[1]; s.prevRow = s.pos[2];
                                        s.pos[1] = col; s.pos[2] = row; s.elapsed = 300;
                                    }
                                }
                                // elapsed keeps falling while idle, so the outcome fires on the
                                // first tick after the step time.
                                s.elapsed -= ms;
                                s.canvas.clearKeys();
                            }
                                }
                            }
                        }
                        else
                        {
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(11);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                if (s.phase == 8)
                                {
                                    if ((s.timeLeft -= ms) < 0
                                        || s.canvas.lastKey == 1 || (s.canvas.inputFlags & 16) != 0)
                                        s.setState(9);
                                }
                            else if (s.phase == 9)
                            {
                                // Exit settles the round as a success.
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    s.settling = true; s.failed = false; }
                                int facing = 0, col = s.pos[1], row = s.pos[2];
                                if ((s.canvas.inputFlags & 4) != 0) { facing = 0; row--; }
                                else if ((s.canvas.inputFlags & 8) != 0) { facing = 2; row++; }
                                else if ((s.canvas.inputFlags & 1) != 0) { facing = 3; col--; }
                                else if ((s.canvas.inputFlags & 2) != 0) { facing = 1; col++; }
                                // A step is taken only while not settling, only toward a different
                                // cell, and only when canMove reports false for that cell.
                                if (!s.settling && (col != s.pos[1] || row != s.pos[2]) && !s.canMove(col, row))
                                {
                                    s.visitedCells[s.pos[2] * s.cols + s.pos[1]] = 1;
                                    s.prevCol = s.pos[1]; s.prevRow = s.pos[2]; s.elapsed = 300;
                                    s.pos[0] = facing; s.pos[1] = col; s.pos[2] = row;
                                    // Every accepted step must land on prevCursor. The next queued
                                    // route then becomes the target, an empty queue settles as
                                    // success, and landing anywhere else settles as failure.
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
                                // The result waits until elapsed drops below zero, which is 300 ms
                                // after the last step. Both outcomes lead to phase 10.
                                if ((s.elapsed -= ms) < 0 && s.settling)
                                {
                                    if (!s.failed)
                                    {
                                        // Every third success raises level, up to 6. timeLimit
                                        // drops by 200 only while above 1000, so 1100 goes to 900
                                        // and then stays there.
                                        if (++s.strikes >= 3 && s.level < 6) { s.strikes = 0; s.level++; }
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
                    case 0x36:
                    case 0x38:
                        result = ((MapState) active).update(ms);
                        break;
                    case 0x37:
                        result = ((Animator) active).update(ms);
                        break;
                    case 0x3A:
                        result = ((Fader) active).update(ms);
                        break;
                    case 0x3B:
                    {
                        ResultState s = (ResultState) active;
                        if (!s.showingTitle) s.sprites[0].tick(ms);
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
                            s.elapsed += ms;
                            // The move animation lasts sprites[2].limit() ms. Timed moves then go
                            // to phase 3, first waiting for sprites[3] when a bonus is pending.
                            if (s.elapsed >= s.sprites[2].limit())
                            {
                                s.flipping = false;
                                if (!s.timed) { s.elapsed = 0; s.animating = false; }
                                else if (s.pendingTime)
                                {
                                    s.sprites[3].tick(ms);
                                    if (s.sprites[3].isDone())
                                    { s.elapsed = 0; s.animating = false; s.setState(3); }
                                }
                                else
                                { s.elapsed = 0; s.animating = false; s.setState(3); }
                            }
                        }
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                // lastKey 0 scores the bonus and goes to phase 3, which returns to
                                // phase 1 on the next update.
                                if (s.canvas.lastKey == 0)
                                { s.pendingTime = s.scoreBonus(); s.setState(3); }
                                else if ((s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 4) != 0
                                        || (s.canvas.inputFlags & 8) != 0
                                        || (s.canvas.inputFlags & 1) != 0
                                        || (s.canvas.inputFlags & 2) != 0)
                                    {
                                        // 方向键写入 6 格环形队列
                                        s.moves[s.queueTail] = s.canvas.inputFlags;
                                        // This is a six-slot ring in which head == tail means
                                        // empty. Five unread moves fill it, and a sixth makes tail
                                        // reach head so the buffer reads as empty.
                                        s.queueTail = s.queueTail < 5 ? s.queueTail + 1 : 0;
                                    }
                                }
                                // One move is taken per tick, and only while nothing is animating.
                                // head advances even when probe refuses the move, so blocked moves
                                // are dropped.
                                if (s.queueHead != s.queueTail && !s.animating)
                                {
                                    // probe direction codes match lastDir: 0 is row−1, 1 is col+1,
                                    // 2 is row+1 and 3 is col−1. Results 1 and 2 are passable, and
                                    // 2 also triggers scoreBonus.
                                    if ((s.moves[s.queueHead] & 4) != 0)
                                    {
                                        if (s.probe(0, s.col, s.row) == 1
                                            || s.probe(0, s.col, s.row) == 2)
                                        {
                                            if (s.flipped)
                                            { s.flipping = true; s.flipped = false; s.sprites[4].setIndex(0); }
                                            s.showingTitle = true; s.animating = true; s.lastDir = 0;
                                            if (s.probe(0, s.col, s.row) == 2)
                                            { s.pendingTime = s.scoreBonus(); s.timed = true; }
                                            s.row--; s.cells[s.col][s.row] = 4;
                                            // The entered cell is set to 4. If no direction from
                                            // it probes 1 or 2, the cell is treated as a dead end
                                            // and scoreBonus runs.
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
                                            { s.flipping = true; s.flipped = false; s.sprites[4].setIndex(0); }
                                            s.showingTitle = true; s.animating = true; s.lastDir = 2;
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
                                            { s.flipping = true; s.flipped = true; s.sprites[5].setIndex(0); }
                                            s.showingTitle = true; s.animating = true; s.lastDir = 3;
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
                                            { s.flipping = true; s.flipped = true; s.sprites[5].setIndex(0); }
                                            s.showingTitle = true; s.animating = true; s.lastDir = 1;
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
                    case 0x3D:
                        result = ((DialogState) active).update(ms);
                        break;
                    case 0x3E:
                        result = ((Glider) active).update(ms);
                        break;
                    case 0x3F:
                        result = ((OverlayState) active).update(ms);
                        break;
                    case 0x40:
                    {
                        Bouncer s = (Bouncer) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            s.sprites[1].tick(ms);
                            s.timers[0].tick(ms);
                            s.timers[1].tick(ms);
                            s.timers[2].tick(ms);
                            // timers[1] is ticked twice, so it advances 2 × ms per update.
                            s.timers[1].tick(ms);
                            // charge stops growing at 1.5 × target, computed as (target × 3) >> 1.
                            // For example, target 800 caps charge at 1200.
                            if (s.charge < s.target * 3 >> 1 && !s.released)
                                s.charge += ms;
                            if (s.flashTime > 0)
                            {
                                s.flashTime -= ms;
                                s.flashSprites[s.flashIndex].tick(ms);
                            }
                            if (s.released)
                            {
                                s.releaseTime += ms;
                                // After 500 ms released, gain = max(0, 1000 − |target − charge|) ×
                                // multiplier × 15 / 1000 / 10 with truncating division. For
                                // example, target 800, charge 900 and multiplier 2 give 27000,
                                // then 27, then 2.
                                if (s.releaseTime > 500)
                                {
                                    // 越接近目标值得分越高
                                    s.gain = Math.max(0, 1000 - Math.abs(s.target - s.charge)) * s.multiplier * 15 / 1000
                                            / 10;
                                    s.bonusTime = 1000;
                                    s.score += s.gain;
                                    s.resetRound();
                                }
                            }
                            if (s.bonusTime > 0) s.bonusTime -= ms;
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                // With autoRelease, released is set on every tick that reads
                                // input.
                                if (s.autoRelease) s.released = true;
                                if (s.canvas.lastKey == 0) s.setState(3);
                                else if ((s.canvas.inputFlags & 16) != 0) s.released = true;
                                else if ((s.canvas.inputFlags & 4) == 0 && (s.canvas.inputFlags & 8) == 0)
                                {
                                    // Left answers 0 when the pair differs and right answers 0
                                    // when the pair matches, and the other key gives answer(1). Up
                                    // and down are ignored.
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
                    case 0x41:
                    {
                        PanelMotion s = (PanelMotion) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            // Exit finishes and moves to phase 3, but input below is still read on
                            // this tick.
                            if (s.canvas.exitRequested)
                            {
                                s.canvas.exitRequested = false;
                                s.finish();
                                s.setState(3);
                            }
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(2);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                // Up and down keep cursor within 0 to rowCount − 1, and in
                                // swapMode the row moves with the cursor. lastKey 0 or bit 16
                                // toggles swapMode.
                                if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 4) != 0 && s.cursor > 0)
                                    {
                                        s.cursor--;
                                        if (s.swapMode) s.swapRows(s.cursor, s.cursor + 1, true);
                                    }
                                    else if ((s.canvas.inputFlags & 8) != 0 && s.cursor < s.rowCount - 1)
                                    {
                                        s.cursor++;
                                        if (s.swapMode) s.swapRows(s.cursor, s.cursor - 1, true);
                                    }
                                }
                                else
                                    s.swapMode = !s.swapMode;
                                s.canvas.clearKeys();
                                s.playTime += ms;
                            }
                        }
                        else if (s.phase == 2)
                        {
                            s.startTimer.tick(ms);
                            if (s.startTimer.isDone())
                            {
                                s.runTimer.tick(ms);
                                if (s.step < s.rowCount)
                                {
                                    // Each step offers links[step][0] and, unless
                                    // links[step][1][0] is −1, links[step][1]. Element 1 of a link
                                    // is the position it must start from, and element 0 feeds
                                    // linkLength.
                                    int first = s.links[s.step][0][1];
                                    int second = -1;
                                    if (s.links[s.step][1][0] != -1)
                                        second = s.links[s.step][1][1];
                                    // If neither link starts at the current position, the run is
                                    // marked failed and goes to phase 3 once failTimer is done.
                                    if (s.position != first && s.position != second)
                                    {
                                        s.failTimer.tick(ms);
                                        s.failed = true;
                                        if (s.failTimer.isDone()) s.setState(3);
                                    }
                                    else
                                    {
                                        // The first link wins when both start at the same
                                        // position.
                                        if (s.position == first) s.branch = 0;
                                        else s.branch = 1;
                                        s.linkSprites[s.step][s.branch][0].tick(ms);
                                        if (s.linkSprites[s.step][s.branch][0].isDone())
                                        {
                                            s.position += PanelMotion.linkLength(s.links[s.step][s.branch][0]);
                                            s.step++;
                                            s.cursor = s.step;
                                        }
                                    }
                                }
                                else
                                {
                                    s.doneTimer.tick(ms);
                                    if (s.doneTimer.isDone())
                                    {
                                        s.finish();
                                        s.setState(3);
                                    }
                                }
                            }
                        }
                        else if (s.phase == 3)
                        {
                            // Phase 3 checks energy with 1 ms: a result of 3 goes to phase 4, and
                            // anything else returns to phase 1.
                            if (s.canvas.consumeEnergy(1) == 3) s.setState(4);
                            else s.setState(1);
                        }
                        break;
                    }
                    case 0x42:
                    {
                        Dispenser s = (Dispenser) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        s.board.step(ms);
                        if (s.phase == 1 || s.phase == 2)
                        {
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                if (s.phase == 1)
                                {
                                    if ((s.remaining -= ms) < 0 || s.canvas.lastKey == 1
                                        || (s.canvas.inputFlags & 16) != 0)
                                        s.setState(2);
                                }
                                else if (s.phase == 2)
                                {
                                    if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                        // Exit copies the current selection into targetValue, so
                                        // phase 3 counts it as a hit.
                                        s.targetValue = s.board.selected; s.setState(3); }
                                    if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                    {
                                        if ((s.canvas.inputFlags & 1) != 0) s.board.emit(0x34, 0);
                                        else if ((s.canvas.inputFlags & 2) != 0)
                                            s.board.emit(0x36, 0);
                                    }
                                    else s.setState(3);
                                }
                                s.canvas.clearKeys();
                            }
                            // idleTimer ticks in phases 1 and 2 whatever consumeEnergy returned.
                            s.idleTimer.tick(ms);
                        }
                        else if (s.phase == 3)
                        {
                            // On a hit, every third hit raises capacity up to 16, every fifth tier
                            // raises level up to 5, and interval shrinks by 200 down to 3000. This
                            // interval is Dispenser's own field, not the canvas state code.
                            if (s.board.selected == s.targetValue)
                            {
                                s.hitTimer.tick(ms);
                                if (s.hitTimer.isDone())
                                {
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
                    case 0x44:
                        result = ((EndingState) active).update(ms);
                        break;
                    case 0x45:
                    {
                        CreditsState s = (CreditsState) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 5) return 2; }
                        // scroll falls on every tick, and it is set to 0 on a cursor move and to
                        // 200 on confirm.
                        s.scroll -= ms;
                        if (s.phase == 1)
                        {
                            s.wait -= ms;
                            if (s.wait < 0) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            s.lineTime += ms;
                            // Phase 2 shows one more line every 500 ms.
                            if (s.lineTime > 500)
                            {
                                s.lineTime = 0; s.lineIndex++;
                                if (s.lineIndex >= s.lineCount) s.setState(3);
                            }
                        }
                        else if (s.phase == 3)
                        {
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(5);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                    // lineKeys hold 1 to 9 on a 3×3 pad, so key 6 maps to row 1,
                                    // col 2. Exit puts the cursor on the expected key and zeroes
                                    // lastKey, so the confirm branch below accepts it on this
                                    // tick.
                                    s.row = (s.lineKeys[s.lineIndex] - 1) / 3;
                                    s.col = (s.lineKeys[s.lineIndex] - 1) % 3;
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
                                    // 3x3 键位编号 1..9 与序列比对
                                    if (s.row * 3 + s.col + 1 == s.lineKeys[s.lineIndex])
                                    {
                                        s.lineIndex++;
                                        if (s.lineIndex >= s.lineCount)
                                        {
                                            // The bonus and the 15000 energy apply only when
                                            // lineCount is at least need.
                                            if (s.lineCount >= s.need)
                                            {
                                                s.bonusPoints += 15;
                                                s.canvas.restoreEnergy(15000);
                                            }
                                            s.correct = true; s.setState(4);
                                        }
                                    }
                                    else
                                    {
                                        s.lineIndex++;
                                        // A wrong key also advances lineIndex and costs 5000
                                        // energy.
                                        s.canvas.reduceEnergy(5000); s.lineCount = 100;
                                        s.correct = false; s.setState(4);
                                    }
                                }
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 4)
                        {
                            if (s.correct)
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
                    case 0x46:
                    {
                        Gauge s = (Gauge) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        s.board.step(ms);
                        if (s.phase == 1)
                        {
                            s.elapsed += ms;
                            // Phase 1 waits 2000 ms before selection opens.
                            if (s.elapsed > 2000) s.setState(2);
                        }
                        else if (s.phase == 2)
                        {
                            // Exit records the current selection and moves to phase 3, which
                            // returns to phase 2 on the next update.
                            if (s.canvas.exitRequested) { s.canvas.exitRequested = false;
                                s.lastSelected = s.board.selected; s.setState(3); }
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                if (s.canvas.lastKey != 0 && (s.canvas.inputFlags & 16) == 0)
                                {
                                    if ((s.canvas.inputFlags & 1) != 0) s.board.emit(0x34, 0);
                                    else if ((s.canvas.inputFlags & 2) != 0)
                                        s.board.emit(0x36, 0);
                                }
                                else s.setState(3);
                                s.canvas.clearKeys();
                            }
                        }
                        else if (s.phase == 3) s.setState(2);
                        break;
                    }
                    case 0x47:
                        result = ((Matcher) active).update(ms);
                        break;
                    case 0x48:
                        result = ((GameBoard) active).update(ms);
                        break;
                    case 0x4A:
                        result = ((Chaser) active).update(ms);
                        break;
                    case 0x4B:
                    {
                        ConfigState s = (ConfigState) active;
                        if (s.entering) { s.entering = false;
                            if (s.phase == 0) s.setState(1);
                            else if (s.phase == 4) return 2; }
                        if (s.phase == 1)
                        {
                            if (s.revealing)
                            {
                                s.revealTime += ms;
                                if (s.revealTime > 500)
                                {
                                    s.revealTime = 0;
                                    s.revealing = false;
                                    s.setState(3);
                                    // The rank is 0 below 10, 1 from 10 to 19 and 2 from 20
                                    // upward.
                                    s.showRank(s.score >= 10 ? s.score >= 20 ? 2 : 1 : 0);
                                }
                            }
                            if (s.choosing)
                            {
                                // Choosing lasts 200 ms and revealing lasts 500 ms, and input is
                                // ignored during both.
                                s.chooseTime += ms;
                                if (s.chooseTime > 200)
                                {
                                    s.revealing = true;
                                    s.choosing = false;
                                    s.chooseTime = 0;
                                }
                            }
                            int moveDl;
                            if ((moveDl = s.canvas.consumeEnergy(ms)) == 3)
                            {
                                s.setState(4);
                            }
                            else if (moveDl == 0 || moveDl == 1)
                            {
                                // lastKey 0 moves to phase 3, which returns to phase 1 on the next
                                // update.
                                if (s.canvas.lastKey == 0) s.setState(3);
                                else if ((s.canvas.inputFlags & 16) == 0 && (s.canvas.inputFlags & 4) == 0
                                        && (s.canvas.inputFlags & 8) == 0)
                                {
                                    // Left guesses that answer is true and right that it is false.
                                    // Up, down and bit 16 do nothing here.
                                    if ((s.canvas.inputFlags & 1) != 0)
                                    {
                                        if (!s.choosing && !s.revealing)
                                        {
                                            if (s.answer) s.guessedRight = true;
                                            else s.guessedRight = false;
                                            s.choosing = true;
                                        }
                                    }
                                    else if ((s.canvas.inputFlags & 2) != 0 && !s.choosing && !s.revealing)
                                    {
                                        if (!s.answer) s.guessedRight = true;
                                        else s.guessedRight = false;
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
                // Returning here skips the reset at the end of the loop, so inputCount and any
                // unprocessed queue entries are left as they are for the next call.
                if (result == 2) return 2;
                // 队列中其余输入只推进 1 毫秒
                ms = 1;
            }
            inputCount = 0;
        }

        return 0;
    }

}
