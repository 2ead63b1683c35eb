package unnamed;

import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {
    public static int globalState;
    private char[][] popupLines;
    private int[][] popupPositions;
    private int[] popupAges;
    private boolean timerBlink;
    private boolean debugView;
    private int[] markerRows;
    private int[] indicatorTimers;
    private short[] shortBuffer;
    private Sprite auxSprite;
    private int[] bonusTimers;
    private boolean finishing;
    private GraphicsWrapper secondaryGraphics;
    private int stateValue;
    private Sprite currentLevel;
    private int frameDelay;
    private int scrollOffset;
    private int selection;
    private int cursorIndex;
    private int offsetY;
    private int startX;
    private int startY;
    private int activeBonusMask;
    private boolean blinkOn;
    private int drawOffset;
    private int[] layoutValues;
    private Sprite playfield;
    private Sprite overlay;
    private Sprite[] pendingEvents;
    private int pendingCount;
    private int animFrame;
    private int animTimer;
    private int savedLevel;
    private boolean resumeFlag;
    private GameScreen parentScreen;
    private String[] cheatCodes;
    private String[] cheatCodesExtra;
    private int bonus;
    private int spawnCount;
    private GraphicsWrapper overlayImage;
    private int returnScreen;
    public int layoutX;
    public int layoutY;
    public int layoutW;
    public int savedMenuTop;
    public int layoutH;
    public int menuTop;
    public int menuBottom;
    public int savedMenuBottom;
    public int layoutMargin;
    public GraphicsWrapper font;
    public char[] backLabel;
    public char[] selectLabel;
    public char[] pauseLabel;
    public char[] messageText;
    public EffectLayer effectLayer;
    public RingView[] rings;
    public Cursor cursor;
    public Sprite[] actors;
    public char[][] labelLines;
    public int levelIndex;
    public int maxLevel;
    public int spawnDirection;
    public int spawnPosition;
    public int spawnOffset;
    public int idleTime;
    public int timeLimit;
    public int totalScore;
    public boolean gameEnded;
    public boolean allUnlocked;
    public Sprite markerSprite;
    public boolean isBackgroundDrawn;
    public char[] pendingMessage;
    public boolean isHighlight;
    public int mode;
    public GameTimer gameTimer;
    public GraphicsWrapper backBuffer;
    public Sprite hintSprite;
    public BoardRenderer boardRenderer;
    public BackgroundEffect backgroundEffect;
    public Sprite stage;
    public Animator hudRenderer;
    public Sprite arenaSprite;
    public boolean isPromptShown;
    public int colorOffset;

    /**
     * Chooses what follows an action taken while screen previous was showing.
     */
    private void handleTransition(int previous, int action) {
        int next;
        // Cases that break out of the switch share the tail below, which clears the labels,
        // unloads resources 6 and 17 and goes to screen 34; "break transition" skips that tail and
        // goes straight to setScreen; a return leaves the screen unchanged.
        transition: {
            switch (action) {
                case 1:
                    unloadResource(14);
                    unloadResource(10);
                    unloadResource(5);
                    unloadResource(3);
                    unloadResource(1);
                    unloadResource(12);
                    unloadResource(11);
                    unloadResource(0);
                    unloadResource(13);
                    unloadResource(7);
                    unloadResource(2);
                    unloadResource(4);
                    unloadResource(6);
                    unloadResource(15);
                    unloadResource(17);
                    return;
                case 2:
                case 3:
                case 4:
                    break;
                case 5:
                    ((BaseCanvas) this).setDisplayMode(0);
                    break;
                case 6:
                    // Leaving screen 7 consumes isHighlight: screen 25 once, after which the flag
                    // is cleared and screen 6 is used.
                    if (previous == 7) {
                        int screen;
                        if (!isHighlight) {
                            screen = 6;
                        } else {
                            screen = 25;
                            isHighlight = false;
                        }
                        setScreen(screen);
                        refreshScreen();
                        return;
                    }
                    if (previous == 3) {
                        ((BaseCanvas) this).setKeyState(0, 0);
                        next = 29;
                    } else if (previous == 4) {
                        ((BaseCanvas) this).setKeyState(0, 0);
                        next = 30;
                    } else if (previous == 8) {
                        next = 6;
                    } else if (previous == 2) {
                        next = 6;
                        ((BaseCanvas) this).setKeyState(0, 0);
                    } else if (previous == 1) {
                        if (isAudioEnabled() && GraphicsWrapper.currentGroup() == -1 && !isAudioEnabled() || !isAudioEnabled()) {
                            setAudioState(0);
                        }
                        // Screen 0 only when audio is enabled and no group is loaded; otherwise
                        // screen 1.
                        if (isAudioEnabled() && GraphicsWrapper.currentGroup() == -1) {
                            next = 0;
                        } else {
                            next = 1;
                        }
                    } else if (previous == 14) {
                        ((BaseCanvas) this).setKeyState(0, 0);
                        next = 7;
                    } else if (previous == 15) {
                        next = 1;
                    } else if (previous == 16) {
                        next = returnScreen;
                    } else {
                        return;
                    }
                    break transition;
                case 7:
                    if (previous == 3 || previous == 4) {
                        ((BaseCanvas) this).setKeyState(0, 0);
                    }
                    super.rightLabel = selectLabel;
                    menuTop = savedMenuTop;
                    menuBottom = savedMenuBottom;
                    resumeFlag = false;
                    // parentScreen must be set before this action, since its levelIndex is copied
                    // here.
                    savedLevel = parentScreen.levelIndex;
                    super.leftLabel = backLabel;
                    rebuildMenu();
                    refreshScreen();
                    return;
                case 8:
                    next = 14;
                    ((BaseCanvas) this).setKeyState(0, 0);
                    break transition;
                case 9:
                    {
                        // Only valid from screens 10 to 13 and 18; other origins ignore the
                        // action.
                        if (previous != 10 && previous != 11 && previous != 12 && previous != 13 && previous != 18) {
                            return;
                        }
                        if (previous != 13 && previous != 18) {
                            ((BaseCanvas) this).releaseResources();
                        }
                        // The background counts as drawn except when coming from 11 or 12.
                        if (previous != 11 && previous != 12) {
                            isBackgroundDrawn = true;
                        } else {
                            isBackgroundDrawn = false;
                        }
                        next = 53;
                        break transition;
                    }
                case 10:
                    // From 18 a new round starts in mode 1; from 9 the paused game resumes; from
                    // anywhere else nothing happens.
                    if (previous != 18) {
                        if (previous == 9) {
                            ((BaseCanvas) this).setDisplayMode(1);
                            ((BaseCanvas) this).setKeyTarget(1, -1);
                            ((BaseCanvas) this).setKeyState(1, 0);
                            for (int timer = 0; timer < 13; timer++) {
                                // the countdown of a timed game stays stopped once the game has ended
                                if (timer != 3 || mode != 7 || !stage.rules.isTimed()) {
                                    Sprite.resumeTimer(timer);
                                }
                            }
                            super.leftLabel = null;
                            super.rightLabel = pauseLabel;
                            super.leftLabel = null;
                            super.rightLabel = pauseLabel;
                            return;
                        }
                        return;
                    }
                    ((BaseCanvas) this).setDisplayMode(1);
                    ((BaseCanvas) this).setKeyTarget(1, -1);
                    ((BaseCanvas) this).setKeyState(1, 0);
                    enterMode(1);
                    ((BaseCanvas) this).startGameLoop();
                    return;
                case 11:
                    ((BaseCanvas) this).setDisplayMode(1);
                    next = 27;
                    break transition;
                case 12:
                    next = 28;
                    break transition;
                case 13:
                    {
                        // bonus keeps the top of the level being left, or -1 when there is no
                        // playfield yet.
                        int previousTop;
                        if (playfield != null) {
                            previousTop = currentLevel.top;
                        } else {
                            previousTop = -1;
                        }
                        bonus = previousTop;
                        currentLevel = stage.getLevel(levelIndex);
                        // The counter is shown one-based in the level text.
                        char[][] args = {new StringBuffer().append("").append(stage.counter + 1).toString().toCharArray()};
                        labelLines = drawRows(font, GraphicsWrapper.getText(135 + currentLevel.textIndex), getPanelWidth(), args);
                        // Coming back from 9 keeps the current bindings and loaded groups.
                        if (previous != 9) {
                            resetMenuBindings();
                            decrementStack();
                            if (previous == 6 || previous == 7) {
                                GraphicsWrapper.loadGroup(1);
                                resetMenuBindings();
                            }
                            unloadResource(8);
                            unloadResource(17);
                        }
                        ((BaseCanvas) this).setDisplayMode(0);
                    }
                    // falls through
                case 18:
                    // Shared by 13 and 18: screen 35 with both labels cleared.
                    next = 35;
                    super.leftLabel = null;
                    super.rightLabel = null;
                    break transition;
                case 14:
                case 15:
                    // Goes to 34 without the shared tail, so the display mode ends at 0 and the
                    // labels are kept.
                    next = 34;
                    unloadResource(0);
                    unloadResource(13);
                    unloadResource(6);
                    unloadResource(17);
                    ((BaseCanvas) this).setDisplayMode(0);
                    break transition;
                case 16:
                    next = 2;
                    break transition;
                case 17:
                    ((BaseCanvas) this).setDisplayMode(1);
                    // Screen 57 is shown only while the prompt has not yet been shown; the message
                    // is rendered either way.
                    if (isUpgradeDue() && !isPromptShown) {
                        renderMessage(messageText, getAvailable(true));
                        setScreen(57);
                        return;
                    }
                    renderMessage(messageText, getAvailable(true));
                    return;
                default:
                    return;
            }
            // Returning from an in-game screen reloads group 2 before the menu.
            if (previous == 9 || previous == 10 || previous == 11 || previous == 12 || previous == 13 || previous == 18) {
                GraphicsWrapper.loadGroup(2);
                resetMenuBindings();
            }
            super.leftLabel = null;
            super.rightLabel = null;
            unloadResource(6);
            unloadResource(17);
            ((BaseCanvas) this).setDisplayMode(1);
            overlayImage = null;
            next = 34;
        }
        setScreen(next);
    }

    /**
     * Switches the game mode and prepares its objects; modes 1 and 7 return early, the rest reach
     * the label reset at the end, and unknown modes only store the value.
     */
    public final void enterMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 1:
                super.leftLabel = null;
                super.rightLabel = pauseLabel;
                // In versus mode actors are not placed here.
                if (!stage.rules.isVersus()) {
                    for (int k = 0; k < actors.length; k++) {
                        actors[k].init(2, backgroundEffect.startColumns[0], 0, 0, 0, 0, 0, BackgroundEffect.defaultStyle, backgroundEffect.startRows[0], k);
                    }
                }
                return;
            case 2:
                break;
            case 3:
                {
                    int position;
                    // This loop has no bound of its own, so an open position must be reachable
                    // from spawnPosition along spawnDirection.
                    for (position = this.spawnPosition; !backgroundEffect.isOpen(position); position = backgroundEffect.next(position, spawnDirection, true, false)) {}
                    cursor.reset();
                    actors[0].init(1, position, spawnOffset, spawnDirection, 0, 0, 0, BackgroundEffect.startStyle, this.spawnPosition, 0);
                }
                // falls through
            case 5:
                // Shared by modes 3 and 5.
                hudRenderer.setActive(false);
                if (stage.rules.isVersus()) {
                    hintSprite.reset();
                }
                for (int k = 0; k < rings.length; k++) {
                    rings[k].reset();
                }
                break;
            case 6:
                backgroundEffect.clear();
                gameTimer.reset();
                hudRenderer.setActive(false);
                effectLayer.reset();
                cursor.reset();
                for (int k = 0; k < rings.length; k++) {
                    rings[k].reset();
                }
                // Only mode 6 resets spawnCount.
                spawnCount = 0;
                break;
            case 7:
                // Timer 3 stays stopped afterwards, because resuming in handleTransition skips it
                // once mode 7 is set in a timed game.
                if (stage.rules.isTimed()) {
                    Sprite.stopTimer(3);
                    timerBlink = false;
                }
                backgroundEffect.finish();
                gameTimer.reset();
                hudRenderer.setActive(false);
                effectLayer.reset();
                cursor.reset();
                // Mode 7 keeps the current labels, since it returns before the reset below.
                gameEnded = true;
                return;
            case 8:
                finishing = true;
                Sprite.resetTimer(10);
                break;
            default:
                return;
        }
        super.leftLabel = null;
        super.rightLabel = pauseLabel;
    }

    /**
     * Advances one frame; delta is added to popup ages and bonus and indicator timers. Any
     * exception ends only this frame's update.
     */
    private void update(int delta) {
        try {
            for (int k = 0; k < 40; k++) {
                // An age of -1 marks a free popup slot; a live popup rises 2 pixels per update and
                // is freed on the first update after its age reaches 800.
                if (popupAges[k] >= 0) {
                    if (popupAges[k] < 800) {
                        popupAges[k] += delta;
                        popupPositions[k][1] = popupPositions[k][1] - 2;
                    } else {
                        popupAges[k] = -1;
                    }
                }
            }
            // The popup text is dropped once timer 7 passes 3500.
            if (popupLines != null && Sprite.elapsed(7) > 3500) {
                popupLines = (char[][]) null;
            }
            if (isBonusModeEnabled() && hasBonuses()) {
                for (int k = 0; k < 4; k++) {
                    if (isBonusActive(k)) {
                        bonusTimers[k] += delta;
                        // A bonus ends after 7000 by clearing its bit in activeBonusMask; its
                        // timer is not reset here.
                        if (bonusTimers[k] >= 7000) {
                            activeBonusMask &= ~(1 << k);
                        }
                    }
                }
                // Bonus 2 unlocks once bonus 0 has accumulated 6000.
                if (!isBonusUnlocked(2) && bonusTimers[0] >= 6000) {
                    unlockBonus(2);
                }
            }
            if (hasIndicators()) {
                long blinkTime = Sprite.elapsed(11);
                // The blink is on for 400 and off for 700.
                if (blinkOn && blinkTime >= 400 || !blinkOn && blinkTime >= 700) {
                    blinkOn = !blinkOn;
                    Sprite.resetTimer(11);
                }
                for (int k = 0; k < 8; k++) {
                    if (isVisited(k)) {
                        indicatorTimers[k] += delta;
                        // Indicators 0 to 7 clear their key bit after 4000.
                        if (indicatorTimers[k] >= 4000) {
                            clearKeyBit(k);
                        }
                    }
                }
            }
            boardRenderer.update();
            hudRenderer.update();
            effectLayer.update();
            overlay.animate(false);
            // Rings pulse every 3000 at intensity 5 or lower, every 6000 up to 10, and not at all
            // above 10.
            if (RingView.intensityIdx <= 5 && Sprite.elapsed(6) > 3000) {
                Sprite.resetTimer(6);
                for (int k = 0; k < rings.length; k++) {
                    rings[k].pulse();
                }
            } else if (RingView.intensityIdx <= 10 && Sprite.elapsed(5) > 6000) {
                Sprite.resetTimer(5);
                for (int k = 0; k < rings.length; k++) {
                    rings[k].pulse();
                }
            }
            for (int k = 0; k < rings.length; k++) {
                rings[k].update();
            }
            cursor.update();
            // 65536 stands for the whole frame; the loop stops once no more than 4095 (about a
            // sixteenth) is left, or when no events are pending.
            int remaining = 65536;
            int nextRemaining = 65536;
            try {
                // advance the frame in fixed-point slices, stopping at the earliest pending event each time
                for (; remaining > 4095; remaining = nextRemaining) {
                    boardRenderer.advance(remaining);
                    gameTimer.advance(remaining);
                    backgroundEffect.advance(remaining);
                    hudRenderer.advance(remaining);
                    for (int k = 0; k < rings.length; k++) {
                        rings[k].advance(remaining);
                    }
                    cursor.advance(remaining);
                    pendingCount = 0;
                    Animation[] animations = backgroundEffect.getAnimations();
                    for (int k = 0; k < rings.length; k++) {
                        rings[k].attach(animations, backgroundEffect.animationCount);
                    }
                    cursor.attach(animations, backgroundEffect.animationCount);
                    // The game timer adds no events in mode 6 or while stopped.
                    if (this.mode != 6 && !gameTimer.stopped) {
                        pendingCount = gameTimer.collectEvents(pendingEvents, pendingCount);
                    }
                    pendingCount = hudRenderer.collectEvents(pendingEvents, pendingCount);
                    int earliest = Integer.MAX_VALUE;
                    for (int k = 0; k < pendingCount; k++) {
                        if (pendingEvents[k].counter < earliest) {
                            earliest = pendingEvents[k].counter;
                        }
                    }
                    if (pendingCount <= 0) {
                        break;
                    }
                    gameTimer.consume(earliest);
                    hudRenderer.consume(earliest);
                    // Only events due at the earliest counter are handled in this pass; the rest
                    // are collected again on the next pass.
                    for (int k = 0; k < pendingCount; k++) {
                        Sprite event = pendingEvents[k];
                        if (event.counter == earliest) {
                            event.owner.onEvent(event);
                            // Events in state 4 or 16 are also delivered to their target, after
                            // the owner.
                            switch (event.state) {
                                case 4:
                                case 16:
                                    event.target.onEvent(event);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // An event due at 0 or below consumes no time, so another pass would repeat
                    // the same slice without progress.
                    if (earliest <= 0) {
                        break;
                    }
                    // The next slice shrinks by the fraction consumed: with 65536 left and
                    // earliest 16384 (a quarter) it becomes 49152; a further earliest of 32768
                    // halves that to 24576.
                    nextRemaining = BackgroundEffect.mulFixed(nextRemaining, 65536 - earliest);
                }
                while (backgroundEffect.step()) {}
                if (stage.rules.isVersus()) {
                    for (int k = 0; k < backgroundEffect.chainCount; k++) {
                        backgroundEffect.release(backgroundEffect.chains[k].position);
                    }
                }
            } catch (Throwable e) {}
            gameTimer.finish();
            backBuffer.flush();
            boardRenderer.finish();
            backgroundEffect.finishFrame();
            hudRenderer.finish();
            effectLayer.finish();
            int mode = this.mode;
            // Mode 6 skips rendering and all timer and marker checks.
            if (mode != 6) {
                if (stage.rules.isVersus()) {
                    hintSprite.update();
                }
                boardRenderer.render();
                if (stage.rules.isTimed() && mode == 2) {
                    long elapsed = Sprite.elapsed(3);
                    // Running out of time ends the round through mode 6 and skips the markers for
                    // this frame.
                    if (elapsed >= timeLimit) {
                        timerBlink = false;
                        clearKeyBit(1);
                        enterMode(6);
                        return;
                    }
                    // blink the clock during the last ten seconds
                    if (timeLimit - elapsed <= 10000) {
                        // With timeLimit 60000, elapsed 51600 leaves 8400; its remainder 600 is
                        // over 500, so the flag is set for the second half of that second.
                        timerBlink = elapsed % 1000 > 500;
                    }
                }
                if (backgroundEffect.busyCount == 0 && hasMultiplePlayers()) {
                    if (backgroundEffect.dirty) {
                        backgroundEffect.flush();
                    }
                    updateScroll(true);
                }
                int rightEdge = arenaSprite.right;
                // markerRows hold row + 1, 0 meaning none; slot 0 with key bit 4 is the left
                // marker, slot 1 with key bit 5 the right one.
                if (isVisited(4) || isVisited(5)) {
                    for (int row = 0; row < backgroundEffect.rowMarkers.length; row++) {
                        int x = playfield.cellX(getCenterX(), playfield.state - backgroundEffect.rowOffset() + row, false);
                        if (markerRows[0] != row + 1) {
                            // A marker is cleared once its row is no longer filled or has come
                            // back into view on its side.
                            if (markerRows[1] != row + 1 || backgroundEffect.isRowFilled(row + 1) && x > rightEdge) {
                                continue;
                            }
                            clearKeyBit(5);
                            markerRows[1] = 0;
                        } else {
                            if (backgroundEffect.isRowFilled(row + 1) && 0 > x) {
                                continue;
                            }
                            clearKeyBit(4);
                            markerRows[0] = 0;
                        }
                    }
                }
                // show an edge marker for marked rows that lie outside the visible area
                for (int row = 0; row < backgroundEffect.rowMarkers.length; row++) {
                    if (backgroundEffect.rowMarkers[row] != -1) {
                        setDirty(1, true);
                        int x = playfield.cellX(getCenterX(), playfield.state - backgroundEffect.rowOffset() + row, false);
                        int y = playfield.cellY(getViewRange(), playfield.state - backgroundEffect.rowOffset() + row);
                        // The marker is centred on the row but never placed above three pixels
                        // below the arena top.
                        int markerY = Math.max(arenaSprite.top + 3, y - (markerSprite.getFrameHeight(23) >> 1) - markerSprite.offsetsY[10]);
                        if (x >= 0) {
                            // Rows with x from 0 to rightEdge are visible and need no marker.
                            if (rightEdge >= x) {
                                continue;
                            }
                            markVisited(5);
                            setCellPosition(5, arenaSprite.right - markerSprite.getFrameWidth(24) - markerSprite.offsetsX[9], markerY);
                            markerRows[1] = row + 1;
                        } else {
                            markVisited(4);
                            setCellPosition(4, arenaSprite.left, markerY);
                            markerRows[0] = row + 1;
                        }
                    }
                }
            }
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Applies a typed code. The first three work anywhere; the rest need state 6 with the screen
     * held in colorOffset, or state 10 for play.
     */
    public final void handleCommand(String s) {
        int state = peekState();
        int screen = this.colorOffset;
        if (s.equals("#3000")) {
            pendingMessage = null;
            ((BaseCanvas) this).notifyFeedback(-1);
            return;
        }
        if (s.equals("#6736")) {
            // Allows 30 levels and selects the last one, index 29.
            maxLevel = 30;
            levelIndex = 29;
            isHighlight = false;
            syncScroll();
            // Level 0 is skipped; every later level gets lock state 2.
            for (int k = 1; k < hudRenderer.levels.length; k++) {
                hudRenderer.setLockState(k, 2);
            }
            allUnlocked = true;
            ((BaseCanvas) this).notifyFeedback(-1);
            // Redraws screen 6 only if it is the one showing.
            if (state == 6 && screen == 6) {
                setScreen(6);
            }
            return;
        }
        if (s.equals("#3939")) {
            for (int k = 0; k < 13; k++) {
                setFlag(k, 1, true);
                setFlag(k, 2, true);
            }
            ((BaseCanvas) this).notifyFeedback(-1);
            if (state == 6 && screen == 8) {
                setScreen(8);
            }
            return;
        }
        if (state == 6) {
            if (screen == 21) {
                for (int k = 0; k < cheatCodes.length; k++) {
                    if (s.equals(cheatCodes[k])) {
                        // The digits after the five-character prefix carry level and state: a
                        // suffix 23 gives level 2 with lock state 2. The suffix must be numeric or
                        // parseInt throws.
                        int code = Integer.parseInt(s.substring("#1177".length()));
                        hudRenderer.setLockState(code / 10, code % 10 - 1);
                        return;
                    }
                }
            } else if (screen == 6) {
                if (s.equals("#749761")) {
                    int next;
                    // Level 1's lock state decides whether the set is still to unlock; 33
                    // confirms, 32 reports nothing to do.
                    if (hudRenderer.getLockState(1) < 3) {
                        hudRenderer.setUnlocked(0, true);
                        for (int k = 0; k < cheatCodesExtra.length; k++) {
                            hudRenderer.setLockState(k + 1, 3);
                            hudRenderer.setUnlocked(k + 1, true);
                        }
                        ((BaseCanvas) this).notifyFeedback(-1);
                        next = 33;
                    } else {
                        next = 32;
                    }
                    setScreen(next);
                    return;
                }
                for (int k = 0; k < cheatCodesExtra.length; k++) {
                    if (!s.equals(cheatCodesExtra[k])) {
                        continue;
                    }
                    // cheatCodesExtra[k] belongs to level k + 1; a level already at state 2 or
                    // higher only shows screen 32.
                    int level = k + 1;
                    int next;
                    if (hudRenderer.getLockState(level) < 2) {
                        hudRenderer.setLockState(level, 2);
                        next = 31;
                        hudRenderer.setUnlocked(level, true);
                        hudRenderer.selected = level;
                        ((BaseCanvas) this).notifyFeedback(-1);
                    } else {
                        next = 32;
                    }
                    setScreen(next);
                    return;
                }
            }
            return;
        }
        if (state != 10) {
            return;
        }
        int mode = this.mode;
        // During play, codes work only with several players or in mode 1.
        if (!hasMultiplePlayers() && mode != 1) {
            return;
        }
        if (s.equals("#3993")) {
            // Without a time limit this clears the board and restarts in mode 5; with one, the
            // remaining time is cut to at most ten seconds.
            if (!stage.rules.isTimed()) {
                idleTime = 0;
                backgroundEffect.clear();
                enterMode(5);
                return;
            }
            if (timeLimit > 10000) {
                timeLimit = 10000;
                Sprite.resetTimer(3);
            }
            if (mode == 1) {
                enterMode(2);
            }
            return;
        }
        // All codes below are ignored in mode 1.
        if (mode == 1) {
            return;
        }
        if (s.equals("#3737")) {
            boardRenderer.toggleGrid();
            return;
        }
        if (s.equals("#1771") && !backgroundEffect.isFrozen()) {
            backgroundEffect.freeze();
            return;
        }
        if (s.equals("#7777")) {
            if (stage.rules.isItemEnabled(4)) {
                int color = gameTimer.pickColor();
                if (color != -1) {
                    backgroundEffect.removeColor(color);
                    buildMenuLayout(7);
                }
            }
        } else if (s.equals("#3333")) {
            if (stage.rules.isItemEnabled(3)) {
                backgroundEffect.clearRows();
                hudRenderer.boost();
                buildMenuLayout(1);
            }
        } else if (s.equals("#2222")) {
            if (stage.rules.isItemEnabled(1) && !stage.rules.isVersus()) {
                backgroundEffect.shuffle();
                buildMenuLayout(4);
            }
        } else if (s.equals("#1111")) {
            if (stage.rules.isItemEnabled(1)) {
                effectLayer.trigger();
                buildMenuLayout(3);
            }
        } else if (s.equals("#1991")) {
            if (stage.rules.isItemEnabled(5)) {
                for (int k = 0; k < rings.length; k++) {
                    rings[k].explode();
                }
                buildMenuLayout(5);
            }
        } else if (s.equals("#2992")) {
            if (stage.rules.isItemEnabled(4) && hudRenderer.canActivate()) {
                cursor.activate();
                buildMenuLayout(6);
            }
        } else if (s.equals("#9133")) {
            debugView = !debugView;
        } else if (s.equals("#7133")) {
            // raise the timer to the next threshold of 99, 999 or 2499
            int total = getTimer(0) + totalScore;
            boolean raised;
            if (total > 99) {
                if (total > 999) {
                    if (total <= 2499) {
                        raiseTimer(0, 2499 - totalScore);
                        raised = true;
                    } else {
                        raised = false;
                    }
                } else {
                    raised = true;
                    raiseTimer(0, 999 - totalScore);
                }
            } else {
                raiseTimer(0, 99 - totalScore);
                raised = true;
            }
            if (raised) {
                return;
            }
        } else if (s.equals("#7172")) {
            if (stage.rules.isTimed()) {
                // Adds 60000 (one minute) to a timed round's limit.
                timeLimit += 60000;
            }
        } else if (s.equals("#9111")) {
            appendLine(1000, 1, 0, 0, 0, 0, false, 9);
        } else if (s.equals("#9119")) {
            updateScroll(false);
        } else if (s.equals("#8978")) {
            hintSprite.trigger();
        }
    }
}
