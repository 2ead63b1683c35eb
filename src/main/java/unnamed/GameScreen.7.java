package unnamed;
import java.util.Vector;

import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: screen state, menu navigation, multi-tap text entry and
 * a number of small counters and flags kept for the running session.
 */
public final class GameScreen extends BaseCanvas implements PlayerListener, ScreenListener, Runnable {
    private int selectedRow;
    private char[][] splitCache;
    private int[][] cellPositions;
    private char[][][] pageLines;
    private int[] rowOffsets;
    private int[] statValues;
    private boolean[][] flagGrid;
    private boolean[] switches;
    private int[][] targets;
    private short[] shortBuffer;
    private ScaledImage listImage;
    private int[] activeTimers;
    private GraphicsWrapper overlayGraphics;
    private int pendingLevel;
    private ScaledImage dialogBox2;
    private boolean lowerCaseMode;
    private long screenTime;
    private int equipIndex;
    private long intervalTime;
    private char[][] messageLines;
    private Vector commands;
    private boolean composing;
    private int areaLeft;
    private int areaTop;
    private int areaWidth;
    private int areaHeight;
    private int scrollX;
    private int scrollY;
    private int rowCount;
    private int columnCount;
    private int rowHeight;
    private int slotIndex;
    private int columnWidth;
    private int visibleRows;
    private int activeFlags;
    private int cursorBlinkTimer;
    private int[][] origins;
    private int[] repairedSlots;
    private int triggeredFlags;
    private ScaledImage[] imageList;
    private int keyRepeatTimer;
    private int countdown;
    private boolean initialized;
    private boolean commandPending;
    private int pendingCommand;
    private int[] stateStack;
    private int stateDepth;
    private int tapIndex;
    private int bonusCount;
    private int textBaseY;
    private int pendingFlags;
    private GraphicsWrapper textFont;
    private int lastTapKey;
    private int textCenterY;
    public int displayX;
    public int displayY;
    public int itemCount;
    public int keyCode;
    public int quantity;
    public int result;
    public GraphicsWrapper font;
    public char[] titleText;
    public char[] subtitleText;
    public char[] savedLeftLabel;
    public char[] savedRightLabel;
    public ScaledImage titleImage;
    public int upgradeAnimIndex;
    public int powerUpProgress;
    public boolean levelAnimationT;
    public int bonusLevel;
    public int gameScore;
    public boolean gameTime;
    public boolean upgradeNotChecked;
    public ScaledImage backgroundImage;
    public SceneController controller;
    public int levelChecked;
    public boolean blinkState;
    public Hud hud;
    public int cachedLevel;
    public ArenaEffect arenaEffect;
    public HudRenderer hudRenderer;
    public ScaledImage textArea;
    public char[] inputText;
    public char[] numberText;
    public boolean cursorVisible;
    public Notifier notifier;
    public int bonusPoints;
    public ScreenListener listener;
    public int layoutX;
    public int layoutY;
    public int lineSpacing;
    public GraphicsWrapper menuView;
    public int maxNumberLength;
    public int maxTextLength;
    public char[][] keyLetters;
    public char[] keyDigits;
    public int targetScreen;
    public int currentScreen;

    /**
     * Re-enters the current screen through setScreen so text and cursor changes are rebuilt.
     */
    public final void redrawState() {
        setScreen(currentScreen);
    }

    private void buildSplitCache() {
        splitCache = (char[][]) null;
    }

    /**
     * Saves the current labels before blanking them. A second call before restoreSoftLabels
     * overwrites the saved pair with null.
     */
    public final void hideSoftLabels() {
        this.savedLeftLabel = super.leftSoftLabel;
        this.savedRightLabel = super.rightSoftLabel;
        super.rightSoftLabel = null;
        super.leftSoftLabel = null;
    }

    public final void restoreSoftLabels() {
        super.rightSoftLabel = this.savedRightLabel;
        super.leftSoftLabel = this.savedLeftLabel;
    }

    public final void resetState() {
        this.arenaEffect.reset();
        this.hud.reset();
        this.hudRenderer.release();
        buildSplitCache();
        this.activeFlags = 0;
        this.pendingFlags = 0;
    }

    /**
     * Every constructor ignores its arguments and chains down to the four-argument one, which only
     * runs the superclass constructor. Bodies run innermost first: the twelve-argument one creates
     * imageList, the eleven-argument one sets blinkState, then this one sets up the state stack.
     * Only this chain sets all three; the other constructors leave stateStack null.
     */
    public GameScreen() {
        this(false);
        initialized = false;
        stateStack = new int[10];
        stateDepth = 0;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
            boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false);
        this.imageList = new ScaledImage[40];
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false);
    }

    public GameScreen(boolean flag1) {
        this(false, false);
    }

    public final void load(int x, int y, String coords) {
        setLayoutOrigin(-1, -1);
    }

    /**
     * Row x holds the pair (y, z).
     */
    public final void setTargetAt(int x, int y, int z) {
        this.targets[x][0] = y;
        this.targets[x][1] = z;
    }

    public final void setOriginAt(int index, int x, int y) {
        this.origins[index][0] = x;
        this.origins[index][1] = y;
    }

    /**
     * Overwrites the top entry without changing stateDepth, so popping back lands on the same
     * state as before.
     */
    public final void replaceState(int state) {
        int previous = stateStack[stateDepth];
        stateStack[stateDepth] = state;
        updateState(previous, state);
    }

    /**
     * Reads the outgoing state before moving up, so updateState gets (old, new). The stack holds
     * ten entries, so stateDepth must be at most 8 before a push.
     */
    public final void pushState(int state) {
        int previous = stateStack[stateDepth];
        stateDepth++;
        stateStack[stateDepth] = state;
        updateState(previous, state);
    }

    public final void loadSplitText(int index) {
        GraphicsWrapper textFont = this.textFont;
        // Index is capped at 7, so every index above 7 loads text 131. Negative indexes are not
        // capped.
        splitCache = splitTextLines(textFont, GraphicsWrapper.loadText(124 + Math.min(index, 7)), textArea.width, (char[][]) null);
        // Half the height of the wrapped block plus textBaseY. Each line is lineHeight + 2, minus
        // the trailing 2-pixel gap. With line height 10 and 3 lines: (36 - 2) >> 1 = 17 below
        // textBaseY.
        textCenterY = ((textFont.getLineHeight() + 2) * splitCache.length - 2 >> 1) + textBaseY;
        ScaledImage.invalidate(7);
    }

    public final void activate(int index) {
        // One bit per index, so index must be 0..31. resetState clears activeFlags but not
        // triggeredFlags.
        activeFlags |= 1 << index;
        triggeredFlags |= 1 << index;
        activeTimers[index] = 0;
    }

    public final void clearPending(int index) {
        pendingFlags &= ~(1 << index);
    }

    public final void recordHit(int slotIndex) {
        this.repairedSlots[slotIndex]++;
    }

    public final void addStat(int index, int amount) {
        statValues[index] += amount;
    }

    public final void raiseStat(int index, int value) {
        // Keeps the larger of the stored and given values; it never lowers a stat.
        statValues[index] = Math.max(statValues[index], value);
    }

    public final void showResultScreen(int first, int second) {
        setScreen(45);
    }

    public final void showStatsScreen(int value) {
        setScreen(47);
    }

    public final void showInfoScreen(int value) {
        setScreen(58);
    }

    public final void showItemScreen(int value) {
        setScreen(52);
    }

    public final void showLevelScreen(int value) {
        setScreen(46);
    }

    /**
     * The target is stored before switching to screen 36, so it is already set when that screen is
     * shown.
     */
    public final void showInterstitial(int targetScreen) {
        this.targetScreen = targetScreen;
        setScreen(36);
    }

    private void queueCommand(int pendingCommand) {
        commandPending = true;
        this.pendingCommand = pendingCommand;
        super.leftSoftLabel = null;
        super.rightSoftLabel = null;
        hideSoftLabels();
    }

    public final void clearHitCount(int slotIndex) {
        this.repairedSlots[slotIndex] = 0;
    }

    public final void setSwitch(int index, boolean value) {
        switches[index] = value;
    }

    private final void drawPageText(GraphicsWrapper g, GraphicsWrapper page) {
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        // Bottom-aligns the first page so its last line ends at y 208. With lineSpacing 17 and 3
        // lines, drawing starts at y 157.
        int top = 208 - lineSpacing * page.getPages()[0].length;
        int focusX = getFocusX();
        int right = focusX + getFocusHeight();
        drawRows(g, page.getPages()[0], focusX, right, font, 88, top, 3, 17);
    }

    private void startTransition() {
        changeMode(2);
        setRedraw(true);
    }

    public static void loadTexts(int bank) {
        GraphicsWrapper.loadTextBank(bank, "/text_.utf8");
    }

    public final int getStat(int index) {
        return statValues[index];
    }

    public final int getHitCount(int slotIndex) {
        return this.repairedSlots[slotIndex];
    }

    public final boolean getSwitch(int index) {
        return switches[index];
    }

    /**
     * The group is the outer index, although it is the second parameter.
     */
    public final boolean getFlag(int index, int group) {
        return flagGrid[group][index];
    }

    public final void setFlag(int index, int group, boolean value) {
        flagGrid[group][index] = value;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
            boolean flag10) {
        this(false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
            boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false);
        blinkState = true;
    }

    public GameScreen(boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false);
    }

    public final void drawTabFrame(GraphicsWrapper g, GraphicsWrapper buffer, int x, int y, int srcX, int srcY, int width, int height) {
        buffer.drawRegion(g, x, y, srcX, srcY, width, height);
    }

    public final void setTiming(long start, long end) {
        ScaledImage.setTiming(start, end);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {}

    public final void refresh() {
        repaintAll();
    }

    public final GraphicsWrapper getFont() {
        return font;
    }

    public final int getTickInterval() {
        return 120;
    }

    /**
     * -3 matches the "no command" code read in update, and -1 disables the timeout and interval
     * checks there.
     */
    public final void resetMenu() {
        commands = null;
        currentScreen = 0;
        menuView.setSelectedIndex(0);
        menuView.setScrollOffset(0);
        menuView.setItems((char[][]) null);
        menuView.setLines((char[][]) null);
        menuView.setLeftCommand(null, -3);
        menuView.setRightCommand(null, -3);
        menuView.setTimeout(-1);
        menuView.setInterval(-1);
        menuView.resetLayout();
    }

    public final void previousSlot() {
        // Clamps at 0, so from -1 (no slot) this selects slot 0.
        slotIndex = Math.max(slotIndex - 1, 0);
    }

    public static char[][] splitTextLines(GraphicsWrapper font, char[] text, int width, char[][] buffer) {
        return GraphicsWrapper.wrapLines(font, GraphicsWrapper.splitLines(text, buffer), width);
    }

    public final void setLayoutOrigin(int layoutX, int layoutY) {
        this.layoutX = layoutX;
        this.layoutY = layoutY;
    }

    /**
     * Fills step, max and limit of the current slot. Max is the width left after startX. Values
     * are cast to short, so they must fit in 16 bits.
     */
    public final void setSlotRange(int startX, int itemWidth) {
        int i = this.slotIndex * 7;
        this.shortBuffer[i + 1] = (short) startX;
        this.shortBuffer[i + 2] = (short) (itemWidth - startX);
        this.shortBuffer[i + 4] = (short) itemWidth;
    }

    public final void resetSession() {
        this.cachedLevel = -1;
        this.levelChecked = -1;
        this.upgradeAnimIndex = 0;
        this.powerUpProgress = 0;
        setFocus(0, true);
        this.levelAnimationT = false;
        this.pendingLevel = 0;
        if (this.dialogBox2 != null) {
            // pendingLevel was just set to 0, so this is always frameCount - 1. listImage must be
            // set whenever dialogBox2 is.
            this.equipIndex = this.listImage.frameCount - 1 + this.pendingLevel;
            this.dialogBox2.setLabel((String) null);
        }
        this.hudRenderer.reset();
        this.upgradeNotChecked = false;
        // Clears flags 0..12 of group 1 only.
        for (int i = 0; i < 13; i++) {
            setFlag(i, 1, false);
        }
        this.gameTime = false;
        this.gameScore = 0;
    }

    public final void update(int elapsed) {
        screenTime += (long) elapsed;
        intervalTime += (long) elapsed;
        int mode = menuView.getMode();
        if (mode != 1) {
            boolean changed = false;
            if (slotIndex != -1) {
                // Each slot takes seven shorts: value, step, max, -, limit, horizontal, fast step
                int base = slotIndex * 7;
                boolean horizontal = shortBuffer[base + 5] == 1;
                short value = shortBuffer[base + 0];
                int max = shortBuffer[base + 2];
                short limit = shortBuffer[base + 4];
                short step = shortBuffer[base + 1];
                boolean fastStep = shortBuffer[base + 6] == 1;
                int[] increaseKeys;
                if (!horizontal) {
                    increaseKeys = BaseCanvas.KEYS_UP;
                } else {
                    increaseKeys = BaseCanvas.KEYS_RIGHT;
                }
                short newValue;
                // Increase is checked first, so it wins when both directions are held. Up or right
                // adds 1 up to max. Down or left subtracts 1 down to 0. Fire adds step only when
                // the result stays below limit. With step 5 and limit 20, value 12 becomes 17, but
                // value 16 stays put because 16 >= 20 - 5.
                if (!isAnyKeyPressed(increaseKeys)) {
                    int[] decreaseKeys;
                    if (!horizontal) {
                        decreaseKeys = BaseCanvas.KEYS_DOWN;
                    } else {
                        decreaseKeys = BaseCanvas.KEYS_LEFT;
                    }
                    if (isAnyKeyPressed(decreaseKeys)) {
                        newValue = (short) Math.max(value - 1, 0);
                    } else if (!fastStep) {
                        newValue = value;
                    } else if (!isAnyKeyPressed(BaseCanvas.KEYS_FIRE) || value >= limit - step) {
                        newValue = value;
                    } else {
                        newValue = (short) Math.min(value + step, limit - 1);
                    }
                } else if (value >= max) {
                    newValue = value;
                } else {
                    newValue = (short) Math.min(value + 1, max);
                }
                shortBuffer[base + 0] = newValue;
                // Only a real change rebuilds the menu, so held keys at a bound cause no redraw.
                changed = value != newValue;
            }
            if (changed) {
                refreshMenu(menuView, this.currentScreen);
            }
        }
        // While scrollStep reports it is still scrolling, no keys are handled; only the selection
        // is kept in sync.
        if (!scrollStep()) {
            boolean keyMode = mode == 4 || mode == 8;
            if (mode == 4) {
                // Multi-tap letter entry
                if (!composing && (cursorBlinkTimer -= elapsed) < 0) {
                    cursorBlinkTimer = 500;
                    cursorVisible = !cursorVisible;
                    redrawState();
                }
                if (!isKeyPressed(10)) {
                    if (!isKeyPressed(15)) {
                        if (!isKeyPressed(16)) {
                            if (!isKeyPressed(17)) {
                                for (int key = 0; key < keyLetters.length; key++) {
                                    if (isKeyPressed(key)) {
                                        // Pressing the same key again before the repeat timer runs
                                        // out cycles through that key's letters in place. This
                                        // still works when the text is full, because it replaces
                                        // rather than appends.
                                        if (lastTapKey == key && keyLetters[key].length > 1) {
                                            tapIndex = (tapIndex + 1) % keyLetters[key].length;
                                            replaceLastChar(keyLetters[key][tapIndex]);
                                        } else if (this.inputText.length < maxTextLength) {
                                            lastTapKey = key;
                                            tapIndex = 0;
                                            composing = true;
                                            char letter = keyLetters[key][0];
                                            char[] text = new char[this.inputText.length + 1];
                                            System.arraycopy(this.inputText, 0, text, 0, this.inputText.length);
                                            int length = this.inputText.length;
                                            if (!lowerCaseMode) {
                                                letter = Character.toUpperCase(letter);
                                            }
                                            text[length] = letter;
                                            this.inputText = text;
                                            redrawState();
                                        }
                                        // Single-letter keys get a 1 ms timer so the letter is
                                        // committed on the next update. Multi-letter keys leave
                                        // 1000 ms to tap again.
                                        if (keyLetters[key].length <= 1) {
                                            keyRepeatTimer = 1;
                                        } else {
                                            keyRepeatTimer = 1000;
                                        }
                                    }
                                }
                                // When the timer expires the letter is committed. lastTapKey -1
                                // makes the next press of any key start a new letter, and the
                                // cursor is shown straight away.
                                if (keyRepeatTimer > 0) {
                                    keyRepeatTimer -= elapsed;
                                    if (keyRepeatTimer <= 0) {
                                        keyRepeatTimer = 0;
                                        lastTapKey = -1;
                                        cursorBlinkTimer = 500;
                                        cursorVisible = true;
                                        tapIndex = 0;
                                        composing = false;
                                        redrawState();
                                    }
                                }
                            } else {
                                deleteInputChar();
                            }
                        } else {
                            toggleScreen();
                        }
                    } else {
                        toggleScreen();
                    }
                } else {
                    // Switching case while composing rewrites the pending letter, and restarts its
                    // 1000 ms window.
                    lowerCaseMode = !lowerCaseMode;
                    if (composing) {
                        replaceLastChar(keyLetters[lastTapKey][tapIndex]);
                    }
                    keyRepeatTimer = 1000;
                }
            } else if (mode != 8) {
                if (keyMode && isKeyPressed(16) || !keyMode && isAnyKeyPressed(BaseCanvas.KEYS_UP)) {
                    menuView.selectPrevious();
                } else if (keyMode && isKeyPressed(15) || !keyMode && isAnyKeyPressed(BaseCanvas.KEYS_DOWN)) {
                    menuView.selectNext();
                }
            } else {
                // Digit entry
                if (!composing && (cursorBlinkTimer -= elapsed) < 0) {
                    cursorBlinkTimer = 500;
                    cursorVisible = !cursorVisible;
                    redrawState();
                }
                if (!isKeyPressed(15)) {
                    if (!isKeyPressed(16)) {
                        if (!isKeyPressed(17)) {
                            // Length is checked once before the loop, so every digit key held in
                            // the same update is appended.
                            if (numberText.length < maxNumberLength) {
                                for (int key = 0; key < keyDigits.length; key++) {
                                    if (isKeyPressed(key)) {
                                        char digit = keyDigits[key];
                                        char[] text = new char[numberText.length + 1];
                                        System.arraycopy(numberText, 0, text, 0, numberText.length);
                                        text[numberText.length] = digit;
                                        numberText = text;
                                        redrawState();
                                    }
                                }
                            }
                        } else {
                            deleteInfoChar();
                        }
                    } else {
                        toggleScreen();
                    }
                } else {
                    toggleScreen();
                }
            }
            // Fire, then the left soft key, then the right soft key; only one of them acts per
            // update. Mode 4 and mode 8 use key code 14 for fire.
            if (keyMode && isKeyPressed(14) || !keyMode && isAnyKeyPressed(BaseCanvas.KEYS_FIRE)) {
                advanceState();
            } else if (!isKeyPressed(21) && !BaseCanvas.isLeftSoftKeyPressed()) {
                if (isKeyPressed(22) || BaseCanvas.isRightSoftKeyPressed()) {
                    char[] label = super.rightSoftLabel;
                    int command = menuView.getCommandFor(label);
                    // Command codes: -3 means no command, -2 advances the state, -1 is handled by
                    // handleMenuCommand, and anything else is a screen number.
                    if (command != -3) {
                        if (command != -2) {
                            if (command == -1) {
                                handleMenuCommand(menuView, this.currentScreen, label);
                            } else {
                                setScreen(command);
                            }
                        } else {
                            advanceState();
                        }
                    }
                }
            } else {
                char[] label = super.leftSoftLabel;
                int command = menuView.getCommandFor(label);
                if (command != -3) {
                    if (command != -2) {
                        if (command == -1) {
                            handleMenuCommand(menuView, this.currentScreen, label);
                        } else {
                            setScreen(command);
                        }
                    } else {
                        advanceState();
                    }
                }
            }
            int timeout = menuView.getTimeout();
            // The timeout is measured against screenTime, which only grows here. It only fires in
            // states 6, 8 or 17.
            if (timeout != -1 && screenTime > timeout) {
                int screen = this.currentScreen;
                int state = peekState();
                if (state == 6 || state == 8 || state == 17) {
                    onTimeout(screen);
                }
            }
            int interval = menuView.getInterval();
            if (interval != -1 && intervalTime > interval) {
                // Subtracting the interval, rather than zeroing, keeps the remainder so the ticks
                // do not drift. Only one tick is handled per update, however long elapsed was.
                intervalTime -= (long) interval;
                int screen = this.currentScreen;
                int state = peekState();
                if (state == 6 || state == 8 || state == 17) {
                    if (screen == 3 || screen == 5) {
                        blinkState = !blinkState;
                        return;
                    }
                    if (screen == 1) {
                        countdown--;
                        // The countdown ends below zero, not at zero. The next screen depends on
                        // the checks in this order: 26 when no slot is available, 3 when no
                        // upgrade is due, the interstitial to 37 when the label is empty,
                        // otherwise 37.
                        if (countdown < 0) {
                            if (!isSlotAvailable(-1)) {
                                setScreen(26);
                                return;
                            }
                            if (!isUpgradeDue()) {
                                setScreen(3);
                                return;
                            }
                            if (getLabelText(false).length == 0) {
                                showInterstitial(37);
                                notifier.notifyListener(listener);
                                return;
                            }
                            setScreen(37);
                            return;
                        }
                        // While the countdown runs, the message lines are rebuilt every tick so
                        // the shown value follows countdown.
                        menuView.setLines(buildMessage());
                        return;
                    }
                }
            }
        } else {
            int selection = menuView.getSelection();
            setSelection(selection, selection);
        }
    }
}
