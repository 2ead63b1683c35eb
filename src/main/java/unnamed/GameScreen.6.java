package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {
    // Horizontal step for each of the four directions.
    public static int[] directionX = {1, 0, -1, 0};
    public static int sharedCounter;
    private int activeIndex;
    private char[][] textLines;
    private int[][] layoutGrid;
    private char[][][] pageLines;
    private int[] columnX;
    private int[] columnY;
    private boolean[][] visitedFlags;
    private int[] taskProgress;
    // Seven shorts per stage: [0] progress, [1] step, [4] limit.
    private short[] timerData;
    private Sprite baseSprite;
    private GraphicsWrapper graphics;
    private int stageIndex;
    private Sprite stageSprite;
    private boolean lowerCaseInput;
    private int stageFrame;
    private char[][] menuItems;
    private boolean needsRepaint;
    private int cursorX;
    private int cursorY;
    private int viewWidth;
    private int viewHeight;
    private int selectedItem;
    private int firstVisible;
    private int visibleCount;
    private int itemTotal;
    private int animationTick;
    private int blinkTick;
    private int stage;
    private int delayTicks;
    private boolean effectPending;
    private int scrollLimit;
    private int[][] cellValues;
    private int[] rowValues;
    private Sprite frameSprite;
    private int volume;
    private int bonusMask;
    private int animationFrame;
    private int requiredLevel;
    private int timeUsed;
    private int timeLimit;
    private boolean stageShown;
    private int[] stateStack;
    private GameScreen mainScreen;
    private int stateTop;
    private int standardMask;
    private int completedMask;
    private int lastScore;
    public int columnCount;
    public int horizontalMargin;
    public int endRow;
    public int lineHeight;
    public int lineOffset;
    public int hudLeft;
    public int pageIndex;
    public GraphicsWrapper font;
    public char[] acceptLabel;
    public char[] cancelLabel;
    public char[] confirmLabel;
    public char[] selectLabel;
    public char[] backLabel;
    public char[] resetLabel;
    public char[] clearLabel;
    public char[] hintText;
    public char[] statusText;
    public char[] pendingName;
    public Sprite arrowSprite;
    public Sprite iconSprite;
    public AwardList awardList;
    public int selectedLevel;
    public int count;
    public boolean replaying;
    public int menuIndex;
    public int menuCount;
    public int lastLevel;
    public int historyDepth;
    public int menuOffset;
    public Sprite menuSprite;
    public int[] scoreValues;
    public int[] scoreLevels;
    public Layer foreground;
    public Layer background;
    public char[] nickname;
    public int[] highScores;
    public int highScoreOffset;
    public boolean fromNameEntry;
    public int scrollTimer;
    public BackgroundEffect effect;
    public Sprite levelSprite;
    public Sprite panelSprite;
    public char[] inputBuffer;
    public char[] passwordBuffer;
    public boolean onlineDeclined;
    public RequestQueue indicator;
    public int ratingChoice;
    public ResponseListener responseListener;
    public char[] serverMessage;
    public Sprite awardTable;
    public int pendingScore;
    public int pendingLevel;
    public int inputMode;
    public int rowHeight;
    public int arrowHeight;
    public int submittedScore;
    public int pendingRequest;

    public final void handleKey(GraphicsWrapper graphicsWrapper, int screen, Object object) {
        int state = peekState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state != 11 && state != 12) {
                if (state == 9) {
                    switch (screen) {
                        case 53:
                            resumeGame();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                if (object == acceptLabel) {
                    handleKeyEvent(screen);
                    return;
                }
                if (object == resetLabel) {
                    resetFlags();
                    return;
                }
            }
        } else {
            switch (screen) {
                case 10:
                    setScreen(7);
                    return;
                case 12:
                    if (object == selectLabel) {
                        // Settings and profile are saved before the external URL opens, in case
                        // the application does not come back.
                        persistSettings(-1);
                        persistProfile(-1);
                        BaseCanvas.openUrl(((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                        setScreen(6);
                        return;
                    }
                    return;
                case 21:
                    if (object == selectLabel) {
                        exitGame();
                        return;
                    }
                    return;
                case 24:
                    if (object == selectLabel) {
                        resetSession();
                        persistProfile(-1);
                        if (isUpgradeDue() && !onlineDeclined) {
                            pendingName = getLabelText(false);
                            replaceHistoryTop(7);
                            return;
                        }
                        if (!needsUpgrade()) {
                            setScreen(25);
                            return;
                        }
                        replaceHistoryTop(13);
                        return;
                    }
                    if (object == backLabel) {
                        setScreen(6);
                        return;
                    }
                    return;
                case 25:
                    if (object == confirmLabel) {
                        // An empty name is ignored, and the screen stays as it is.
                        if (this.inputBuffer.length > 0) {
                            pendingName = this.inputBuffer;
                            persistProfile(-1);
                            fromNameEntry = true;
                            replaceHistoryTop(7);
                            return;
                        }
                        return;
                    }
                    if (object == clearLabel) {
                        deleteInputChar();
                        return;
                    }
                    if (object == cancelLabel) {
                        setScreen(6);
                        return;
                    }
                    return;
                case 29:
                    if (object != acceptLabel) {
                        int next;
                        // Returning from the level list goes back to name entry only once, because
                        // the flag is cleared as it is used.
                        if (fromNameEntry) {
                            next = 25;
                            fromNameEntry = false;
                        } else {
                            next = 6;
                        }
                        setScreen(next);
                        break;
                    }
                    handleAction(graphicsWrapper, screen);
                    break;
                default:
                    break;
            }
            // This block also runs after the menu switch above breaks, for example on screen 29.
            if (isUpgradeDue()) {
                switch (screen) {
                    case 36:
                        handleSetup(screen);
                        return;
                    case 37:
                        onlineDeclined = false;
                        setScreen(3);
                        return;
                    case 38:
                        if (object == confirmLabel) {
                            int next;
                            if (graphicsWrapper.getSelection() == 0) {
                                next = 39;
                            } else {
                                next = 3;
                                onlineDeclined = true;
                            }
                            setScreen(next);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        {
                            if (object == acceptLabel) {
                                String password;
                                // A password is sent only in input mode 2; in every other mode the
                                // request carries null.
                                if (inputMode == 2) {
                                    password = new String(passwordBuffer);
                                } else {
                                    password = null;
                                }
                                indicator.enqueueNamed(new String(this.inputBuffer), password, responseListener);
                                showHint(screen);
                                return;
                            }
                            if (object != clearLabel) {
                                if (object == cancelLabel) {
                                    setScreen(38);
                                    return;
                                }
                                break;
                            }
                            // On screen 40 the clear key edits the second field; on screen 39 it
                            // edits the main input.
                            if (screen == 40) {
                                deleteInfoChar();
                                return;
                            }
                            deleteInputChar();
                            return;
                        }
                    case 44:
                        {
                            if (object != confirmLabel) {
                                setScreen(49);
                                return;
                            }
                            // The rating is the reverse of the list position: selection 0 sends
                            // 10, and selection 3 sends 7.
                            int rating = 10 - graphicsWrapper.getSelection();
                            // Any pending score is queued before the rating, so it goes out first.
                            flushLabel();
                            indicator.enqueueStatus(rating, null, responseListener);
                            showHint(44);
                            break;
                        }
                    case 57:
                        {
                            if (object != selectLabel) {
                                replaceHistoryTop(11);
                                return;
                            }
                            showHint(57);
                            int score = this.lastScore;
                            int level = this.lastLevel;
                            // A pendingScore of -1 means no earlier score is waiting, so the last
                            // score is sent directly. Levels up to 19 use the default board, and
                            // higher levels use "ADVANCED".
                            if (pendingScore == -1) {
                                setLayoutOrigin(score, level);
                                if (level <= 19) {
                                    indicator.enqueueRoute(score, "", null, responseListener);
                                    return;
                                }
                                indicator.enqueueRoute(score, "ADVANCED", null, responseListener);
                                return;
                            }
                            // A waiting score is sent first, under its own level. The current last
                            // score is only recorded as submittedScore.
                            submittedScore = score;
                            if (pendingLevel <= 19) {
                                indicator.enqueueRoute(pendingScore, "", null, responseListener);
                                return;
                            }
                            indicator.enqueueRoute(pendingScore, "ADVANCED", null, responseListener);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void handleAction(GraphicsWrapper graphicsWrapper, int screen) {
        int state = peekState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state == 11 || state == 12) {
                handleKeyEvent(screen);
                return;
            }
            if (state == 9) {
                int selection = graphicsWrapper.getSelection();
                switch (screen) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        advanceTimer();
                        break;
                    case 53:
                        // Selection 0 resumes play, and 2 toggles sound. Any other selection does
                        // nothing.
                        if (selection != 0) {
                            if (selection == 2) {
                                setSoundOn(!isSoundOn());
                                persistSettings(-1);
                                // The sound plays only after sound has been switched on, as
                                // confirmation.
                                if (isSoundOn()) {
                                    playSound(2, 0);
                                }
                                break;
                            }
                            return;
                        }
                        resumeGame();
                        return;
                    case 54:
                        {
                            popState(false);
                            resetState();
                            restoreState();
                            replaceHistoryTop(13);
                            return;
                        }
                    case 55:
                        {
                            resetMenuBindings();
                            decrementStack();
                            popState(false);
                            resetState();
                            if (!replaying) {
                                // Stage data is refreshed only for a first play, not for a replay.
                                // The lookup result is reduced by one, so a result of 1 gives
                                // stage 0, which keeps the current animation.
                                stageIndex = mainScreen.levelSprite.lookup(this.count) - 1;
                                stageFrame = baseSprite.frame - 1 + stageIndex;
                                stageShown = false;
                                if (stageIndex > 0) {
                                    stageSprite.setAnimation(new StringBuffer().append("stage").append(stageIndex).toString());
                                    // This jumps to the frame after the stage animation's frames,
                                    // so the stage starts in its end state.
                                    stageSprite.setFrame(stageSprite.startX + stageSprite.getFrameCount());
                                }
                            }
                            replaceHistoryTop(2);
                            return;
                        }
                    default:
                        return;
                }
                setScreen(screen);
                return;
            }
            if (state == 16) {
                popState(true);
            }
        } else {
            int selection = graphicsWrapper.getSelection();
            menu: switch (screen) {
                case 0:
                    if (hasMultiplePlayers()) {
                        showMessage(selection);
                        persistSettings(-1);
                        replaceHistoryTop(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        // Selection 0 turns sound on; any other selection turns it off.
                        setSoundOn(selection == 0);
                        // The && stops early, so settings are not written when saving the profile
                        // fails. Either failure leads to screen 26.
                        if (persistProfile(-1) && persistSettings(-1)) {
                            if (isUpgradeDue()) {
                                if (getLabelText(false) != null && getLabelText(false).length != 0) {
                                    setScreen(37);
                                    return;
                                }
                                showHint(37);
                                this.indicator.enqueueNickname(responseListener);
                                return;
                            }
                            setScreen(3);
                            return;
                        }
                        setScreen(26);
                        return;
                    }
                case 3:
                case 4:
                case 5:
                    openSubmenu(screen);
                    return;
                case 6:
                    if (selection != 0) {
                        if (selection == 1) {
                            if (isUpgradeDue() && !onlineDeclined) {
                                pendingName = getLabelText(false);
                                replaceHistoryTop(7);
                                return;
                            }
                            if (!needsUpgrade()) {
                                setScreen(25);
                                return;
                            }
                            replaceHistoryTop(13);
                            return;
                        }
                        break;
                    }
                    replaceHistoryTop(7);
                    return;
                case 7:
                    if (hasMultiplePlayers() && selection == 0) {
                        setScreen(23);
                        return;
                    }
                    if (selection == 1) {
                        setSoundOn(!isSoundOn());
                        persistSettings(-1);
                        if (isSoundOn()) {
                            playSound(0, 0);
                        }
                        setScreen(7);
                        return;
                    }
                    break;
                case 8:
                    setScreen(9);
                    return;
                case 11:
                    {
                        resetDefaults();
                        persistProfile(-1);
                        setScreen(6);
                        return;
                    }
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    advanceTimer();
                    setScreen(screen);
                    return;
                case 14:
                    if (!isReady()) {
                        advanceTimer();
                        setScreen(screen);
                        return;
                    }
                    // When the timer has finished, lastScore becomes -1, which marks it as unset.
                    lastScore = -1;
                    setScreen(6);
                    return;
                case 23:
                    if (hasMultiplePlayers()) {
                        showMessage(selection);
                        replaceHistoryTop(14);
                        persistSettings(-1);
                        return;
                    }
                    break;
                case 26:
                    if (!isUpgradeDue()) {
                        setScreen(3);
                        return;
                    }
                    if (getLabelText(false).length != 0) {
                        setScreen(37);
                        return;
                    }
                    showHint(37);
                    this.indicator.enqueueNickname(responseListener);
                    return;
                case 29:
                    {
                        // Only levels up to the unlocked count can be chosen. Picking one below
                        // the count starts a replay.
                        int level = graphicsWrapper.getSelectionValue();
                        int unlocked = this.count;
                        if (level <= unlocked) {
                            fromNameEntry = false;
                            replaying = level < unlocked;
                            selectedLevel = level;
                            replaceHistoryTop(13);
                            return;
                        }
                        break;
                    }
                case 30:
                    if (isUpgradeDue()) {
                        setScreen(6);
                        return;
                    }
                    if (!needsUpgrade()) {
                        replaceHistoryTop(5);
                        return;
                    }
                    setScreen(6);
                    return;
                default:
                    if (isUpgradeDue()) {
                        switch (screen) {
                            case 37:
                                // Screen 37 leads on to screen 3 and clears the declined flag.
                                screen = 3;
                                onlineDeclined = false;
                                break;
                            case 38:
                                if (selection != 0) {
                                    setScreen(3);
                                    onlineDeclined = true;
                                    return;
                                }
                                screen = 39;
                                break;
                            case 58:
                            // These screens leave once the timer is done; otherwise they fall
                            // through and advance it like the screens below.
                            case 59:
                                if (isReady()) {
                                    replaceHistoryTop(11);
                                    return;
                                }
                                // falls through
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                advanceTimer();
                                break;
                            case 44:
                                flushLabel();
                                ratingChoice = selection;
                                this.indicator.enqueueStatus(10 - selection, null, responseListener);
                                showHint(44);
                                return;
                            case 49:
                                // Selection 1 opens rating (screen 44), 0 loads a board, 3 sends a
                                // recommendation, and 2 opens the lobby URL built from two
                                // application properties.
                                if (selection != 1) {
                                    if (selection != 0) {
                                        if (selection != 3) {
                                            if (selection == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(((MIDlet) GameMidlet.getInstance()).getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(((MIDlet) GameMidlet.getInstance()).getAppProperty("PCS-Game-Main"));
                                                BaseCanvas.openUrl(buffer.toString());
                                                return;
                                            }
                                            break menu;
                                        }
                                        flushLabel();
                                        this.indicator.enqueueRecommend(responseListener);
                                        showHint(51);
                                        return;
                                    }
                                    flushLabel();
                                    RequestQueue queue;
                                    String levelName;
                                    // Counts above 20 load the "ADVANCED" board, and all others
                                    // load the default board.
                                    if (this.count > 20) {
                                        queue = this.indicator;
                                        levelName = "ADVANCED";
                                    } else {
                                        levelName = "";
                                        queue = this.indicator;
                                    }
                                    queue.enqueueLoad(levelName, 0, responseListener);
                                    showHint(48);
                                    return;
                                }
                                screen = 44;
                                break;
                            default:
                                break menu;
                        }
                        setScreen(screen);
                        return;
                    }
                    break;
            }
        }
    }

    public final void drawRow(GraphicsWrapper graphicsWrapper, Sprite sprite, int leftFrame, int middleFrame, int rightFrame, int x, int y, int width, int anchor) {
        int leftWidth = sprite.getFrameWidth(leftFrame);
        if (leftFrame != -1) {
            // The left cap ends at x and the right cap starts at x + width, so width covers only
            // the middle span.
            drawTiled(graphicsWrapper, sprite, leftFrame, x - leftWidth, y, leftWidth, anchor);
        }
        drawTiled(graphicsWrapper, sprite, middleFrame, x, y, width, anchor);
        if (rightFrame != -1) {
            drawTiled(graphicsWrapper, sprite, rightFrame, x + width, y, sprite.getFrameWidth(rightFrame), anchor);
        }
    }

    public final void drawScrollBars(GraphicsWrapper graphicsWrapper, int x, int y, int height, boolean showUp, boolean showDown) {
        if (showUp) {
            // Each arrow sits 3 pixels outside the area and is placed by its frame pivot. The up
            // arrow is also raised by arrowHeight.
            arrowSprite.drawFrame(graphicsWrapper, 0, x - arrowSprite.pivotX[0], y - 3 - this.arrowHeight - arrowSprite.pivotY[0], false);
        }
        if (showDown) {
            arrowSprite.drawFrame(graphicsWrapper, 1, x - arrowSprite.pivotX[1], y + height + 3 - arrowSprite.pivotY[1], false);
        }
    }

    /**
     * Each call moves progress toward limit - step and never past it. When limit exceeds step, the
     * increment is step - 2, otherwise step. Example: limit 20 and step 5 give an increment of 3,
     * so progress goes 0, 3, 6, 9, 12, 15 and then stays. When limit is not above step, the target
     * is zero or less, so progress no longer moves once it is zero or more.
     */
    public final void advanceTimer() {
        int base = stage * 7;
        short progress = timerData[base + 0];
        short limit = timerData[base + 4];
        short step = timerData[base + 1];
        short increment;
        if (limit > step) {
            increment = (short) (step - 2);
        } else {
            increment = step;
        }
        if (progress < limit - step) {
            short next = (short) Math.min(progress + increment, limit - step);
            timerData[base + 0] = next;
        }
    }

    /**
     * This uses the same limit - step threshold that advanceTimer clamps to, so it turns true
     * exactly when advancing has stopped. With no stage (-1) it is always ready.
     */
    public final boolean isReady() {
        if (stage != -1) {
            int base = stage * 7;
            if (timerData[base + 0] < timerData[base + 4] - timerData[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isTimerEmpty() {
        // This is empty when there is no stage or its progress is still zero.
        if (stage != -1 && timerData[stage * 7 + 0] != 0) {
            return false;
        }
        return true;
    }

    public final int getTimerStep() {
        return timerData[stage * 7 + 1];
    }

    public final int getPanelCenterX() {
        // Half the frame width comes from a shift. For example, x 10 and width 40 give 30.
        return panelSprite.x + (getPanelFrameWidth() >> 1);
    }

    public final int getPanelFrameWidth() {
        return frameSprite.getFrameWidth(frameSprite.frame);
    }

    private int peekState() {
        return stateStack[stateTop];
    }

    private int getTimeBonus() {
        // Each unit of stat 5 is worth 750.
        return getStat(5) * 750;
    }

    private int getLevelBonus() {
        // Each unit of stat 6 is worth 1000.
        return getStat(6) * 1000;
    }

    public final int getPanelWidth() {
        // The margin is removed on both sides. For example, a margin of 8 gives 160.
        return 176 - (horizontalMargin << 1);
    }

    public final int getPanelLeft() {
        return panelSprite.x - panelSprite.startX;
    }

    public final int getTimerProgress() {
        int index = stage * 7 + 0;
        return timerData[index];
    }

    public final int getPanelTop() {
        return panelSprite.y - panelSprite.startY + 0;
    }

    // Remaining share of the time limit in 16.16 fixed point.
    private int getRemainingRatio() {
        if (timeLimit != 0) {
            // A shift binds looser than subtraction, so the numerator is (timeLimit - timeUsed) <<
            // 16. For example, a limit of 60 with 15 used gives 49152, which is 0.75.
            int ratio = BackgroundEffect.div(timeLimit - timeUsed << 16, timeLimit << 16);
            if (0 != 0) {
                if (0 == 0) {
                    return 0 + BackgroundEffect.mul(65536 - 0, ratio);
                }
                return 0;
            }
            return ratio;
        }
        // A zero limit returns -1.0 in fixed point instead of dividing by zero.
        return -65536;
    }

    private int getAccuracyBonus() {
        int total = getStat(2);
        if (total != 0) {
            // The percentage is truncated before it is scaled. For example, a total of 8 with 2
            // counted in stat 3 gives 6 * 100 / 8 = 75, then 75 * 15 = 1125. A zero total returns
            // 0 to avoid dividing by zero.
            return (total - getStat(3)) * 100 / total * 15;
        }
        return 0;
    }

    public final void flushLabel() {
        // -1 marks that no score is waiting; in that case nothing is sent.
        if (pendingScore != -1) {
            indicator.enqueueScore(pendingScore, "", responseListener);
        }
    }

    public final void checkAward() {
        // Award 3 is granted once, and only while playing.
        if (isPlaying() && !hasAward(3)) {
            grantAward(3);
        }
    }

    public final void stepBack(boolean leaveWhenEmpty) {
        if (historyDepth > 0) {
            // Stepping back from depth startX - 1 while playing counts as task 0.
            if (isPlaying() && historyDepth == levelSprite.current.startX - 1) {
                completeTask(0);
            }
            historyDepth = Math.max(historyDepth - 1, 0);
            EffectInstance instance = effect.spawn(levelSprite.current.frame, 0, 1);
            effect.currentFrame = instance.frame;
            instance.activate();
            return;
        }
        if (leaveWhenEmpty) {
            // With no history left, leaving happens only when the caller asks for it.
            enterState(3);
        }
    }

    /**
     * This needs at least two entries on the stack. At stateTop 0 the peek indexes -1 and throws.
     * The listener receives the popped state and then the new top.
     */
    public final int popState(boolean notify) {
        stateTop--;
        if (notify) {
            onStateChanged(stateStack[stateTop + 1], stateStack[stateTop]);
        }
        return stateStack[stateTop];
    }

    public final void completeTask(int task) {
        if (!isQuiet()) {
            effectPending = false;
            Sprite.playEffect(11);
        }
        // Tasks 0 to 31 map to distinct bits. Java masks the shift count, so task 32 would set bit
        // 0 again.
        completedMask |= 1 << task;
        taskProgress[task] = 0;
    }

    public final void handleSetup(int screen) {
        switch (screen) {
            case 36:
                // The cancelled queue is dropped so that later requests start on a fresh instance.
                indicator.cancel();
                indicator = new RequestQueue();
                // Report the interrupted request as failed.
                switch (pendingRequest) {
                    case 37:
                        onNicknameError(-1, -1);
                        return;
                    case 39:
                    case 40:
                        onRegisterError(-1, (String) null, -1);
                        return;
                    case 44:
                        onStatusError(-1);
                        return;
                    case 48:
                        onLoadError(-1);
                        return;
                    case 51:
                        onRecommendError(-1);
                        return;
                    case 57:
                        onRouteError(-1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void onNicknameReceived(String name) {
        // The nickname is stored and saved only when it differs from the one already held.
        if (name != null && !new String(getLabelText(false)).equals(name)) {
            nickname = name.toCharArray();
            persistProfile(-1);
        }
    }

    public final void onNicknameSet(int requestId, String name) {
        nickname = name.toCharArray();
        persistSettings(-1);
        persistProfile(-1);
        setScreen(37);
    }

    public final void onRegistrationDone(int requestId, String name, String message) {
        // The nickname keeps a reference to the input array itself, so both fields share one array
        // until either is reassigned.
        nickname = inputBuffer;
        persistSettings(-1);
        persistProfile(-1);
        serverMessage = message.toCharArray();
        setScreen(43);
        onlineDeclined = false;
    }

    public final void onScoresReceived(int[] highScores) {
        this.highScores = highScores;
        // New scores reset lastScore and the list offset to 0.
        lastScore = 0;
        highScoreOffset = 0;
    }

    /**
     * Fields are read in the same order writeSettings writes them: a boolean for sound, then an
     * int language index. Changing one method without the other breaks stored settings.
     */
    public final void readSettings(DataInputStream stream) {
        try {
            setSoundOn(stream.readBoolean());
            showMessage(stream.readInt());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final boolean writeSettings(DataOutputStream stream) {
        try {
            // The write order must match readSettings.
            stream.writeBoolean(isSoundOn());
            stream.writeInt(GraphicsWrapper.getLanguage());
            return true;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final int getRowOffset(int row) {
        // Row 0 gives -3, and each later row adds rowHeight.
        return row * rowHeight - 3;
    }

    private void updateDisplayText() {
        char[] label;
        // The right soft key stays hidden until count reaches requiredLevel.
        if (count < requiredLevel) {
            label = null;
        } else {
            label = acceptLabel;
        }
        super.rightSoftKey = label;
    }

    public final int getAvailable(boolean achievements) {
        if (!achievements) {
            return standardMask;
        }
        return bonusMask;
    }

    private void appendChar(char c) {
        // The character goes into the last slot only. The buffer must already have room for it,
        // and an empty buffer throws.
        this.inputBuffer[this.inputBuffer.length - 1] = this.lowerCaseInput ? c : Character.toUpperCase(c);
        redrawState();
    }

    private void mergeVisited(int source, int target) {
        for (int column = 0; column < 13; column++) {
            // Only the target row changes; the source row is left as it was. Both rows need at
            // least 13 entries.
            this.visitedFlags[target][column] = this.visitedFlags[target][column] | this.visitedFlags[source][column];
        }
    }

    public final void onNicknameError(int requestId, int errorCode) {
        // Code -40 sends the player back to the choice screen. Any other error moves on and marks
        // online play as declined.
        if (errorCode == -40) {
            setScreen(38);
            return;
        }
        setScreen(42);
        onlineDeclined = true;
    }

    private final char[][] getSoundStatusText() {
        char[][] args = new char[1][];
        args[0] = Integer.toString(volume).toCharArray();
        int textId;
        // The message text depends on whether sound is on, and the volume is passed in as its
        // argument.
        if (!isSoundOn()) {
            textId = 65677;
        } else {
            textId = 65678;
        }
        return renderMessage(GraphicsWrapper.getText(textId), args);
    }

    // Index of the last entry not above the value within [low, high).
    public static int binarySearchFloor(int[] values, int value, int low, int high) {
        while (true) {
            int upper = high;
            // A shift binds looser than addition, so this is the midpoint (low + upper) / 2 of the
            // current span.
            high = low + upper >> 1;
            if (low >= high) {
                // When every examined entry is above the value, the search narrows down to low,
                // and this returns low - 1.
                return high - 1;
            }
            if (values[high - 1] >= value) {
                // An exact match moves low up to the midpoint, so the search keeps going to the
                // right of equal entries.
                if (values[high - 1] <= value) {
                    low = high;
                }
                continue;
            }
            low = high;
            high = upper;
        }
    }

    public final boolean scrollStep() {
        // The scroll moves 16 per call toward endRow, and lineOffset moves with it. Example: 50 to
        // endRow 20 goes 50, 34, then snaps to 20 instead of 18, resets lineOffset to hudLeft and
        // calls finishScroll once. After that it returns false.
        if (lineHeight > endRow) {
            lineHeight -= 16;
            if (lineHeight <= endRow) {
                lineHeight = endRow;
                lineOffset = hudLeft;
                finishScroll();
                return true;
            }
            lineOffset -= 16;
            return true;
        }
        return false;
    }

    public static boolean hasMultiplePlayers() {
        return GraphicsWrapper.getLanguageCount() > 1;
    }

    public static void showMessage(int messageIndex) {
        GraphicsWrapper.setLanguage(messageIndex);
        // Index -1, or a language without a code, falls back to the default locale.
        if (messageIndex != -1) {
            char[] code = GraphicsWrapper.getLanguageCode(messageIndex);
            if (code != null) {
                BackgroundEffect.applyLocale(GameMidlet.getInstance(), new String(code));
                return;
            }
            BackgroundEffect.applyLocale(GameMidlet.getInstance());
            return;
        }
        BackgroundEffect.applyLocale(GameMidlet.getInstance());
    }

    private static char[] formatTwoDigits(int value) {
        // Single digits get a leading zero, so 7 becomes "07". Values from 10 up keep all their
        // digits, so 123 stays "123".
        return value < 10 ? new StringBuffer().append("0").append(value).toString().toCharArray() : new StringBuffer().append("").append(value).toString().toCharArray();
    }

    private char[] appendWithCount(char[] text, int amount) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(text);
        stringBuffer.append(" ");
        stringBuffer.append(formatNumber((long) amount, GraphicsWrapper.getText(123), "", GraphicsWrapper.groupSeparator, GraphicsWrapper.decimalSeparator, ',', '.'));
        return stringBuffer.toString().toCharArray();
    }

    public final char[][] renderMessage(char[] text, char[][] args) {
        return splitTextLines(this.font, text, getPanelWidth(), args);
    }

    public final void onLoadSucceeded(int requestId, Sprite sprite, String name, int status) {
        // After the table arrives, the screen of the request that asked for it is shown.
        this.awardTable = sprite;
        setScreen(pendingRequest);
    }
}
