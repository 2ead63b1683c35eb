package unnamed;
import java.util.Vector;

import javax.microedition.media.PlayerListener;

/**
 * Draws every screen state on a fixed 176 by 208 canvas. The state from peekState chooses what is
 * painted, and many states end in the shared paintScreen call.
 */
public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {
    /**
     * The four unit steps are (1,0), (0,1), (-1,0) and (0,-1). Each next index is a quarter turn
     * from the last, so index arithmetic on these tables must wrap modulo 4.
     */
    public static int[] dirX = {1, 0, -1, 0};
    public static int[] dirY = {0, 1, 0, -1};
    public static int frameCounter;
    private int contentTop;
    private char[][] labels;
    private int[][] cellPositions;
    private char[][][] lineGroups;
    private int[] lineTimers;
    private int[] columnWidths;
    private boolean timeWarning;
    private boolean[][] revealedCells;
    private boolean[] isRevealed;
    private boolean showScoreBox;
    private int[] counters;
    private int[] pressTimers;
    private int[][] slotPositions;
    private short[] shortBuffer;
    private Sprite backgroundLayer;
    private int[] cooldowns;
    private boolean isMuted;
    private int actionMode;
    private GraphicsWrapper titleFont;
    private int stageIndex;
    private Sprite dialogBox;
    private boolean capsLock;
    private long elapsedMs;
    private int cursor;
    private boolean catalogEnabled;
    private Sprite popupSprite;
    private long lastTick;
    private char[][] timerLines;
    private int queueSize;
    private Vector commands;
    private boolean demoMode;
    private boolean active;
    private int restY;
    private int frameIndex;
    private int animFrame;
    private int animTimer;
    private int selection;
    private int dayRowY;
    private int arrowX;
    private int arrowY;
    private int dayColumnX;
    private int dayColumnInset;
    private int dayColumnWidth;
    private int dayColumnGap;
    private int subtitleY;
    private int rowHeight;
    private int scrollStep;
    private int scoreBoxY;
    private int pendingCount;
    private int timerX;
    private int slotMask;
    private int touchX;
    private int touchY;
    private int dragDistance;
    private boolean autoRepeat;
    private int adCount;
    private int[][] buttonPositions;
    private int bonusImageY;
    private int[] eventQueue;
    private Sprite backgroundSprite;
    private Sprite barSprite;
    private int lockMask;
    private Sprite dangerSprite;
    private int bannerOffset;
    private Sprite helpPanel;
    private int shakeTimer;
    private Sprite[] activeSprites;
    private int activeCount;
    private int levelIndex;
    private int bonusTimer;
    private int bonusCount;
    private int comboCount;
    private int lives;
    private int moves;
    private int hintCount;
    private int retryCount;
    private int headerY;
    private int barX;
    private int barY;
    private int bannerHeight;
    private int bannerWidth;
    private boolean loadFailed;
    private int titleY;
    private int[] history;
    private int currentIndex;
    private int focusedItem;
    private int charIndex;
    private int keyIndex;
    private boolean keyHeld;
    private boolean closing;
    private int pendingState;
    private int[] keyCodes;
    private GameScreen parentScreen;
    private int selectedOption;
    private String[] cheatCodes;
    private String[] cheatCodesExtra;
    private int menuIndex;
    private int menuTop;
    private int menuCount;
    private int scrollY;
    private int scrollMax;
    private int tickCount;
    private int waitTicks;
    private int blinkTimer;
    private int fadeStep;
    private int soundId;
    private int volume;
    private int levelCount;
    /**
     * In mode 2, bits 0 to 7 choose which flag icons drawScreen shows.
     */
    private int flagMask;
    private int hudLeft;
    private int hudRight;
    private GraphicsWrapper hudFont;
    private int hudWidth;
    private GraphicsWrapper warningFont;
    private GraphicsWrapper flashImage;
    private int flashTimer;
    private GraphicsWrapper highlightBuffer;
    private int labelsY;
    private GraphicsWrapper splashImage;
    private GraphicsWrapper iconImage;
    private int cacheCount;
    public Sprite helpSprite;
    public int headerHeight;
    public int panelX;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int contentY;
    public int contentHeight;
    public int columnCount;
    public int panelY;
    public int rowCount;
    public int cellWidth;
    public int cellHeight;
    public int gridX;
    public int gridY;
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public int tileSize;
    public int tileGap;
    public int contentGap;
    public int footerY;
    public int footerHeight;
    public int statusY;
    public GraphicsWrapper font;
    public char[] titleText;
    public char[] promptText;
    public char[] statusText;
    public char[] messageText;
    public char[] hintText;
    public char[] footerText;
    public char[] headerText;
    public char[] scoreText;
    public char[] levelText;
    public char[] timeText;
    public char[] bonusText;
    public char[] rankText;
    public char[] nameText;
    public char[] infoText;
    public char[][] menuLines;
    public char[] errorText;
    public char[][] helpLines;
    public char[][] subtitleLines;
    public Sprite scorePanel;
    public Sprite controlPanel;
    public Sprite barPanel;
    public Sprite bgLayer;
    public EffectLayer overlay;
    public RingView[] animations;
    public Cursor focusedCursor;
    public Sprite[] piecePanels;
    public char[][] labelLines;
    public int selectedLevel;
    public int unlockedDay;
    public boolean hasAwards;
    public int starCount;
    public int goldCount;
    public int levelScore;
    public int bestScore;
    public int totalScore;
    public int deadlineMs;
    public int roundScore;
    public boolean paused;
    public boolean gameOver;
    public Sprite iconSprite;
    public int[] rowValues;
    public int[] columnValues;
    public ScaledImage hudImage;
    public ScaledImage bonusImage;
    public boolean soundEnabled;
    public char[] nameBuffer;
    public int nameLength;
    public int nameCursor;
    public int[] scoreTable;
    public char[][] scoreNames;
    public int scoreCount;
    public int scoreIndex;
    public boolean scoreSubmitted;
    public GraphicsWrapper scoreFont;
    public boolean vibrationEnabled;
    public char[][] creditLines;
    public int mode;
    public GameData gameData;
    public InputOverlay inputOverlay;
    public GraphicsWrapper backBuffer;
    public int tick;
    public Sprite layerSprite;
    public Sprite bottomBar;
    public BoardRenderer gameBoard;
    public TextLayout backgroundEffect;
    public Sprite dataSource;
    public TextRenderer hudRenderer;
    public Sprite arenaSprite;
    public char[] inputBuffer;
    public char[] previousInput;
    public boolean inputActive;
    public boolean upgradeShown;
    public Session session;
    public int sessionCount;
    public ResponseListener listener;
    public char[] statusMessage;
    public int menuSelection;
    public Sprite tutorialSprite;
    public String[] options;
    public int listOffset;
    public int listSize;
    public int bonusValue;
    public int textOffset;
    public int pageIndex;
    public int pageCount;
    public int rankIndex;
    public GraphicsWrapper titleImage;
    public int inputWidth;
    public int gridHeight;
    public char[][] keyLabels;
    public char[] alphaChars;
    public int cursorBlink;
    public int scoreLimit;

    /**
     * Tests bit i of flagMask. Java uses only the low five bits of a shift count, so i must stay
     * in 0 to 31, and 32 would test bit 0 again.
     */
    public final boolean isFlagSet(int i) {
        if ((flagMask & 1 << i) == 0) {
            return false;
        }
        return true;
    }

    private boolean isLocked(int i) {
        if ((lockMask & 1 << i) == 0) {
            return false;
        }
        return true;
    }

    /**
     * This is the same bit test on slotMask. drawScreen only asks for bits 0 to 3.
     */
    private boolean isSlotSet(int i) {
        if ((slotMask & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Any nonzero bit makes this true, including bits above 3 that never get an icon.
     */
    private boolean hasSlots() {
        if (slotMask != 0) {
            return true;
        }
        return false;
    }

    private boolean hasFlags() {
        if (flagMask != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in demo mode while the stored flag is unset. isUpgradeDue depends on this.
     */
    public final boolean needsUpgrade() {
        if (demoMode && !TextLayout.getFlag("bce_isUpgraded")) {
            return true;
        }
        return false;
    }

    /**
     * Needs a positive bonusValue, so zero or a negative value never counts as due.
     */
    public final boolean isUpgradeDue() {
        if (bonusValue > 0 && !needsUpgrade()) {
            return true;
        }
        return false;
    }

    /**
     * Slot icons are drawn only while this holds: no awards and a zero frame width on dataSource.
     */
    private boolean isIdle() {
        if (!hasAwards && dataSource.frameWidth == 0) {
            return true;
        }
        return false;
    }

    /**
     * Both the current goal and id 0 must still be unfinished. With no goal the result is always
     * false.
     */
    public final boolean canAct() {
        if (dataSource.rules.hasGoal()) {
            int goalId = dataSource.rules.goalId;
            if (!hudRenderer.isDone(goalId) && !hudRenderer.isDone(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the buffer's length, not a count of filled characters, against gridHeight.
     */
    public final boolean needsMoreText() {
        if (!active && inputBuffer.length < gridHeight) {
            return true;
        }
        return false;
    }

    /**
     * Each state either returns after its own painting or breaks to the paintScreen call at the
     * end. States 6, 8, 9, 11, 12 and 16 use only that call.
     */
    public final void drawScreen(GraphicsWrapper g) {
        int state = peekState();
        switch (state) {
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                if (splashImage != null) {
                    splashImage.drawAt(g, 88, 104, 3);
                }
                // -65536 is the result for which no progress bar is drawn. Both branches return,
                // so the splash state never reaches paintScreen.
                if (computeFade() != -65536) {
                    drawProgressBar(g, 176, 2080);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 14:
            case 15:
            case 18:
                {
                    paintScreen(g);
                    int errorScreen;
                    // State 18 is the error variant of these loading screens.
                    if (state != 18) {
                        errorScreen = 0;
                    } else {
                        errorScreen = 1;
                    }
                    if (computeFade() != -65536 || errorScreen != 0 || loadFailed) {
                        // Multiplying by 1000 and dividing by 100 makes barHeight ten times
                        // headerHeight. textY then takes 85 thousandths of that, so headerHeight
                        // 20 gives barHeight 200 and textY 17.
                        int barHeight = headerHeight * 1000 / 100;
                        int textY = barHeight * 85 / 1000;
                        if (state == 18 || state == 13) {
                            textY += textOffset;
                        }
                        int messageId;
                        // Message 1 replaces message 0 for the error state or a failed load, and
                        // in that case no progress bar is drawn.
                        if (errorScreen == 0 && !loadFailed) {
                            messageId = 0;
                        } else {
                            messageId = 1;
                        }
                        int line = 0;
                        char[][] lines = renderMessage(GraphicsWrapper.getText(messageId), (char[][]) null);
                        g.setColor(0);
                        // Text starts toPixel of the line count above textY, so a longer message
                        // begins higher.
                        int lineY = textY - toPixel(lines.length);
                        while (line < lines.length) {
                            font.drawChars(g, lines[line], 0, lines[line].length, 88, lineY, 17);
                            line++;
                            lineY += font.getHeight();
                        }
                        if (errorScreen == 0 && !loadFailed) {
                            drawProgressBar(g, textY, barHeight);
                        }
                        g.setColor(0);
                    }
                    // Only state 13 and the error state go on to draw labelLines. The other
                    // loading states stop after the message.
                    if (state != 13 && errorScreen == 0) {
                        return;
                    }
                    int lineStep = font.getHeight() + 3;
                    // Lines start 10 pixels below contentY plus contentGap and step by the font
                    // height plus 3.
                    int lineY = contentY + contentGap + 7 + 3;
                    for (int i = 0; i < labelLines.length; i++) {
                        font.drawChars(g, labelLines[i], 0, labelLines[i].length, 88, lineY, 17);
                        lineY += lineStep;
                    }
                    return;
                }
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                break;
            case 7:
                paintBoard(g);
                scorePanel.drawFrame(g, 3, panelX, panelY - scorePanel.frameOffsetY[3], false);
                // The title and the day picker appear only once the content has settled at restY
                // and the screen is not closing.
                if (contentY == restY && !closing) {
                    char[] title = GraphicsWrapper.getText(65701);
                    int titleY = this.titleY;
                    font.drawChars(g, title, 0, title.length, 88, titleY, 17);
                    font.drawChars(g, subtitleLines[0], 0, subtitleLines[0].length, 88, subtitleY, 17);
                    if (actionMode == 0) {
                        // five day numbers, starting two before the current one
                        int i = 0;
                        int unlockedDay = parentScreen.unlockedDay;
                        int x = dayColumnX + dayColumnInset;
                        // Adding 30 before the remainder keeps the start day non-negative, because
                        // Java's % keeps the sign of a negative left side. With currentIndex 0 the
                        // start is day 28, and the row reads 29 30 1 2 3.
                        int day = (currentIndex - 2 + 30) % 30;
                        while (i < 5) {
                            GraphicsWrapper dayFont;
                            // Days are compared zero-based. Those past the parent's unlockedDay
                            // use highlightBuffer instead of the normal font.
                            if (day > unlockedDay) {
                                dayFont = this.highlightBuffer;
                            } else {
                                dayFont = font;
                            }
                            i++;
                            char[] dayText = new StringBuffer().append("").append(day + 1).toString().toCharArray();
                            dayFont.drawChars(g, dayText, 0, dayText.length, x, dayRowY, 17);
                            // Adding 31 modulo 30 steps forward one day and wraps 29 back to 0.
                            day = (day + 31) % 30;
                            x += dayColumnWidth + dayColumnGap;
                        }
                        scorePanel.drawFrame(g, 5, arrowX - scorePanel.frameOffsetX[5], this.arrowY - scorePanel.frameOffsetY[5], false);
                    } else {
                        char[] waitText = GraphicsWrapper.getText(65703);
                        font.drawChars(g, waitText, 0, waitText.length, 88, dayRowY, 17);
                    }
                }
                drawSoftKeys(g, super.leftSoftKey, super.rightSoftKey);
                return;
            case 10:
                // Only modes 1 to 8 draw the play field. Any other mode returns without drawing.
                switch (this.mode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        {
                            int offsetX = getScrollRange();
                            int offsetY = getViewRange();
                            int currentMode = this.mode;
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 208);
                            int baseFrame = backgroundSprite.baseFrame;
                            // Drawing is clipped to a column starting at the arena's x. The clip
                            // goes back to the full screen at the end of the try block.
                            g.setClip(arenaSprite.x, 0, arenaSprite.frameHeight, 208);
                            // The background is drawn as three frames, baseFrame to baseFrame+2.
                            // Layer 1 objects go between the first two and layer 2 objects between
                            // the second and third, so the frame drawn next covers parts of each
                            // layer.
                            backgroundSprite.drawFrame(g, baseFrame, offsetX, offsetY, false);
                            try {
                                for (int i = 0; i < animations.length; i++) {
                                    animations[i].draw(g);
                                }
                                if (dataSource.rules.hasBottomBar()) {
                                    bottomBar.drawOverlay(g);
                                }
                                if (currentMode != 1) {
                                    backgroundEffect.drawLayer(g, 1);
                                }
                                focusedCursor.drawLayer(g, 1);
                                if (currentMode == 3) {
                                    piecePanels[0].drawLayer(g, 1, false);
                                }
                                backgroundSprite.drawFrame(g, baseFrame + 1, offsetX, offsetY, false);
                                if (currentMode != 1) {
                                    backgroundEffect.drawLayer(g, 2);
                                }
                                focusedCursor.drawLayer(g, 2);
                                if (currentMode == 3) {
                                    piecePanels[0].drawLayer(g, 2, false);
                                }
                                if (currentMode == 1) {
                                    for (int i = 0; i < piecePanels.length; i++) {
                                        piecePanels[i].drawLayer(g, 1, true);
                                    }
                                }
                                backgroundSprite.drawFrame(g, baseFrame + 2, offsetX, offsetY, false);
                                if (currentMode == 2 || currentMode == 7) {
                                    if (backgroundEffect.isInDanger(1)) {
                                        // The danger marker is centred on its point by subtracting
                                        // half of barSprite's width and height.
                                        dangerSprite.drawAt(g, backgroundSprite.screenX(offsetX, backgroundSprite.baseFrame - backgroundEffect.layerDepth(), false) - (barSprite.frameWidth >> 1),
                                                backgroundSprite.screenY(offsetY, backgroundSprite.baseFrame - backgroundEffect.layerDepth()) - (barSprite.frameHeight >> 1));
                                    }
                                    if (backgroundEffect.isInDanger(2)) {
                                        dangerSprite.drawAt(g, backgroundSprite.screenX(offsetX, backgroundSprite.baseFrame - 1, false) - (barSprite.frameWidth >> 1),
                                                backgroundSprite.screenY(offsetY, backgroundSprite.baseFrame - 1) - (barSprite.frameHeight >> 1));
                                    }
                                }
                                layerSprite.draw(g);
                                backBuffer.drawTo(g);
                                hudRenderer.draw(g);
                                overlay.draw(g);
                                gameBoard.draw(g);
                                if (isInputState()) {
                                    inputOverlay.draw(g);
                                }
                                hudRenderer.drawTop(g);
                                // Slot bits 0 to 3 use icon frames 16 to 19.
                                if (isIdle() && hasSlots()) {
                                    for (int i = 0; i < 4; i++) {
                                        if (isSlotSet(i)) {
                                            this.iconSprite.drawFrame(g, 16 + i, buttonPositions[i][0], buttonPositions[i][1], false);
                                        }
                                    }
                                }
                                if (this.mode == 2 && hasFlags() && !autoRepeat) {
                                    if (isFlagSet(0)) {
                                        this.iconSprite.drawFrame(g, 11, slotPositions[0][0], slotPositions[0][1], false);
                                    }
                                    int scrollX = getScrollRange();
                                    // Flags 1 to 7 use frames 20 to 26. Flags 6 and 7 move with
                                    // the scroll offset, while the others stay fixed on screen.
                                    for (int i = 1; i < 8; i++) {
                                        if (isFlagSet(i)) {
                                            Sprite iconSprite = this.iconSprite;
                                            int frame = 19 + i;
                                            int x = slotPositions[i][0];
                                            int shift;
                                            if (6 <= i) {
                                                shift = scrollX;
                                            } else {
                                                shift = 0;
                                            }
                                            iconSprite.drawFrame(g, frame, x + shift, slotPositions[i][1], false);
                                        }
                                    }
                                }
                                int lineOffsetX = getScrollRange();
                                GraphicsWrapper flashImage = this.flashImage;
                                int lineStep = flashImage.getHeight() + 2;
                                // All 40 groups are checked every frame, and a negative timer
                                // hides a group. lineTimers, cellPositions and lineGroups
                                // therefore need at least 40 entries.
                                for (int group = 0; group < 40; group++) {
                                    if (lineTimers[group] >= 0) {
                                        int y = cellPositions[group][1];
                                        int line = 0;
                                        while (line < lineGroups[group].length) {
                                            flashImage.drawChars(g, lineGroups[group][line], 0, lineGroups[group][line].length, cellPositions[group][0] + lineOffsetX, y, 3);
                                            line++;
                                            y += lineStep;
                                        }
                                    }
                                }
                                if (this.mode == 2 && labels != null) {
                                    int labelOffsetX = getScrollRange();
                                    GraphicsWrapper labelFont = this.flashImage;
                                    int labelStep = labelFont.getHeight() + 2;
                                    int labelsY = this.labelsY;
                                    int line = 0;
                                    while (line < labels.length) {
                                        labelFont.drawChars(g, labels[line], 0, labels[line].length, arenaSprite.centerX() + labelOffsetX, labelsY, 3);
                                        line++;
                                        labelsY += labelStep;
                                    }
                                }
                                int hudX = arenaSprite.x;
                                g.drawImage(hudImage, hudX, 0, 0);
                                String available = formatNumber(getAvailable(false), GraphicsWrapper.getText(123), "", GraphicsWrapper.digitChars, GraphicsWrapper.signChars, ',', '.');
                                this.hudFont.drawChars(g, available.toCharArray(), 0, available.length(), hudLeft, headerY, 17);
                                if (dataSource.rules.isTimed()) {
                                    long now;
                                    if (this.mode == 1) {
                                        // In mode 1 the clock reads as 0, so the whole deadline is
                                        // shown and does not count down.
                                        now = 0L;
                                    } else {
                                        now = Sprite.getClock(3);
                                    }
                                    GraphicsWrapper timerFont;
                                    if (timeWarning) {
                                        timerFont = warningFont;
                                    } else {
                                        timerFont = this.hudFont;
                                    }
                                    // remaining time, split into minutes and seconds
                                    long remaining;
                                    if (now <= deadlineMs) {
                                        // One second is added so the display rounds up. For
                                        // example, deadlineMs 90000 and now 30250 leave 60750,
                                        // shown as 1 minute 0 seconds. At exactly the deadline 1
                                        // second still shows, and after it 0 shows.
                                        remaining = deadlineMs - now + 1000;
                                    } else {
                                        remaining = 0L;
                                    }
                                    int minutes = (int) (remaining / 60000L);
                                    int seconds = (int) (remaining % 60000L / 1000);
                                    char[][] parts = new char[2][];
                                    int minuteDigits;
                                    // Under a minute the minutes are plain digits and two
                                    // characters are measured. Otherwise the two-digit form is
                                    // used and three are measured.
                                    if (minutes <= 0) {
                                        minuteDigits = 2;
                                        parts[0] = new StringBuffer().append("").append(minutes).toString().toCharArray();
                                    } else {
                                        parts[0] = formatTwoDigits(minutes);
                                        minuteDigits = 3;
                                    }
                                    parts[1] = formatTwoDigits(seconds);
                                    timerLines = null;
                                    timerLines = formatMessage(timerFont, GraphicsWrapper.getText(131242), messageWidth(), parts);
                                    // The first minuteDigits characters of the formatted line end
                                    // at timerX, so that point stays fixed as the line's width
                                    // changes.
                                    int x = timerX - timerFont.charsWidth(timerLines[0], 0, minuteDigits);
                                    timerFont.drawChars(g, timerLines[0], 0, timerLines[0].length, x, headerY, 20);
                                    if (timeWarning) {
                                        this.iconSprite.drawFrame(g, 20, slotPositions[1][0], slotPositions[1][1], false);
                                    }
                                } else {
                                    String score = formatNumber(totalScore, GraphicsWrapper.getText(123), "", GraphicsWrapper.digitChars, GraphicsWrapper.signChars, ',', '.');
                                    this.hudFont.drawChars(g, score.toCharArray(), 0, score.length(), barX, headerY, 17);
                                }
                                if (bonusTimer > 0) {
                                    int bonusX = arenaSprite.x;
                                    g.drawImage(bonusImage, bonusX, bonusImageY, 0);
                                }
                                if (showScoreBox) {
                                    GraphicsWrapper boxFont = this.hudFont;
                                    // The box shows roundScore plus timer 0. It has 4 pixels of
                                    // padding on each side: width plus 8, height plus 8, and text
                                    // at x 8 and boxY plus 4 inside a box at x 4.
                                    char[] scoreChars = new StringBuffer().append("").append(roundScore + getTimer(0)).toString().toCharArray();
                                    int boxWidth = boxFont.charsWidth(scoreChars, 0, scoreChars.length) + 8;
                                    g.setColor(8388736);
                                    int boxY = scoreBoxY + 4;
                                    g.fillRect(4, boxY, boxWidth, boxFont.getHeight() + 8);
                                    boxFont.drawChars(g, scoreChars, 0, scoreChars.length, 8, boxY + 4, 20);
                                }
                                g.setClip(0, 0, 176, 208);
                            } catch (Exception ignored) {}
                            // Soft keys are drawn even when drawing the field throws, because the
                            // catch drops the exception.
                            drawSoftKeys(g, super.leftSoftKey, super.rightSoftKey);
                            return;
                        }
                    default:
                        return;
                }
            case 17:
                // State 17 reaches paintScreen only while an upgrade is due and not yet shown.
                // Otherwise nothing is drawn.
                if (isUpgradeDue() && !upgradeShown) {
                    break;
                }
                return;
            default:
                return;
        }
        paintScreen(g);
    }
}
