/*
 * Runs a whole mobile game on one 176×208 canvas as a stack of numbered states in stateStack:
 * update() advances the top state each tick and drawScreen() paints it. replaceState, pushState
 * and popState change the stack and then call handleTransition. That method queues numbered load
 * steps into a ring buffer, which update() works through within a 100 ms budget per call, and
 * picks the menu screen to show through setScreen and buildScreen. Menu screens are assembled with
 * setPrompt, addEntry and finishBuild into the GraphicsWrapper kept in menuView, and each list's
 * scroll record is packed as seven shorts per level in menuStack. During play (state 10) the mode
 * field selects the round phase, and updateGame advances the board, HUD, popups and indicators in
 * fixed-point time slices. Profile data round-trips through saveProfile and loadProfile, which
 * must keep one field order, and the network callbacks send their results to numbered screens.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Also serves as a player listener, a Runnable and a response listener, with the on...Loaded and
 * on...Failed callbacks below. The board, HUD, overlay and effect objects are constructed with
 * this instance, and several of its public fields are plain shared state for them. Nearly every
 * method reads peekState() or mode first, so the same key or callback can mean different things
 * depending on the top state.
 */
public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {
    /**
     * Unit steps indexed by direction: 0 is (+1, 0), 1 is (0, +1), 2 is (-1, 0) and 3 is (0, -1).
     * Their length also sizes boundsX and boundsY in load step 5, so the bounds share this
     * indexing.
     */
    public static int[] dirX = {1, 0, -1, 0};
    public static int[] dirY = {0, 1, 0, -1};
    /**
     * Row count that paintScreen last fitted into the list area. It is static, so every instance
     * shares it, and it is rewritten on each paint of a list screen.
     */
    public static int visibleRows;
    /**
     * Y of the strip under the top bar's content band, where hudBarSprite frame 10 is drawn;
     * textBaseY is measured down from it.
     */
    private int barRowY;
    /**
     * Wrapped lines set by loadSplitText and drawn centred on the arena in mode 2; updateGame
     * drops them once timer 7 passes 3500 ms.
     */
    private char[][] labels;
    /**
     * Per popup slot, an x relative to the panel's left edge and a y on screen. drawScreen adds
     * getPanelLeft() to x, and updateGame lowers y by 2 each tick so the popup rises.
     */
    private int[][] popupPositions;
    /**
     * Wrapped score text per popup slot, filled by addScore and nulled for every slot when a level
     * is set up.
     */
    private char[][][] popupLines;
    /**
     * Per popup slot, milliseconds since it appeared, or -1 when the slot is free. updateGame
     * frees a slot once its age reaches 800, and popupsAndEffectsDone waits for all 40 to be free.
     */
    private int[] popupAges;
    /**
     * Eight round counters cleared at level setup. addScore adds each round score into index 7 and
     * per-id counts into indices below 8; the result screen reads 2 and 3 for accuracy, 5 for the
     * time bonus, 6 for the level bonus, 4 and 7 for its rows, and 0 together with totalPoints.
     */
    private int[] statValues;
    /**
     * True during the second half of each second in the last ten seconds of a timed round. It
     * switches the clock to warningFont and draws the warning icon at indicator position 1.
     */
    private boolean timeWarning;
    /**
     * Three groups of 13 award flags. Group 0 holds awards earned this round and is cleared at
     * level setup; groups 1 and 2 are saved with the profile. The result step merges group 0 into
     * 1 and then 1 into 2, and group 2 decides whether an award's extra text is shown.
     */
    private boolean[][] awardFlags;
    /**
     * Four per-round booleans cleared at level setup. The award checks in mode 5 read indices 0,
     * 1, 2 and 3, and updateGame sets index 1 whenever a row marker is present.
     */
    private boolean[] switches;
    /**
     * Toggled by a typed code; while set, play draws a box with totalPoints plus stat 0 under the
     * top bar.
     */
    private boolean showScoreBox;
    /**
     * 1-based row numbers currently pointed at by the left (index 0) and right (index 1) edge
     * indicators, 0 when that indicator points at no row.
     */
    private int[] markerRows;
    /**
     * Milliseconds each of the eight flagMask indicators has been lit; updateGame hides an
     * indicator when its timer reaches 4000, and completeTask or showIndicator restart it at 0.
     */
    private int[] indicatorTimers;
    /**
     * Eight (x, y) icon positions written by setTargetAt, indexed like the flagMask bits: 0 and 1
     * hold the HUD pointer, 4 and 5 the edge markers.
     */
    private int[][] flagPositions;
    /**
     * Scroll records, five levels of seven shorts: 0 first visible row, 1 rows per page, 2 hidden
     * rows, 3 row height, 4 row count, 5 horizontal flag, 6 fast-step flag. scrollDepth picks the
     * level, so menuStack[scrollDepth * 7 + n] reads field n.
     */
    private short[] menuStack;
    private Sprite pyramidSprite;
    /**
     * Milliseconds each of the four tutorial slots has been shown. A slot clears at 7000, and slot
     * 0 reaching 6000 activates slot 2 once.
     */
    private int[] bonusTimers;
    /**
     * Set when a round ends and held for 1000 ms on timer 10 before modes 5 and 8 move on. While
     * set, isQuiet is true, so completeTask plays no sound.
     */
    private boolean completionPending;
    /**
     * Sub-mode of the level picker (state 7). 0 browses levels with the arrows; 1 shows a confirm
     * message instead and is set by markAdvanced when unlockedDay is 30.
     */
    private int actionMode;
    private GraphicsWrapper graphics;
    /**
     * Stage shown by the pyramid. Its number also names the stage animation, "stage" followed by
     * the digits.
     */
    private int stageIndex;
    private Sprite stageSprite;
    /**
     * When false, multi-tap letters are upper-cased before they go into inputBuffer; key 10 flips
     * it.
     */
    private boolean lowerCaseMode;
    /**
     * Milliseconds since the current screen was set; updateScreen compares it with the view's
     * timeout.
     */
    private long screenTime;
    /**
     * Pyramid frame for the current stage, kept at pyramidSprite.count - 1 + stageIndex and moved
     * on by markAdvanced.
     */
    private int pyramidFrame;
    /**
     * Set in load step 3 when a particular application property is present; the main menu then
     * offers entry 4, which leads to screen 12.
     */
    private boolean extraOptionEnabled;
    /**
     * Level chosen in transition 13 from dataSource.getLevel(levelIndex). Load step 8 reads its y
     * as the background number, its x as the time limit of timed levels and its baseValue as the
     * speed of untimed ones.
     */
    private Sprite currentLevel;
    /**
     * Milliseconds toward the next interval tick of the view. Each tick subtracts the interval
     * instead of zeroing, so the remainder carries over.
     */
    private long intervalTime;
    private char[][] timerLines;
    /**
     * X of the pyramid frames, chosen to centre them on the 176-pixel screen.
     */
    private int pyramidX;
    /**
     * Pending menu items, stored as pairs of elements: the wrapped label lines, then an
     * int[]{position, target}. addEntry appends a pair, and finishBuild drains the vector and sets
     * it back to null.
     */
    private Vector commands;
    /**
     * True when the demo application property is present; with the upgrade flag unset,
     * needsUpgrade then returns true.
     */
    private boolean demoMode;
    /**
     * True while a multi-tap letter can still be cycled by pressing its key again. It stops the
     * cursor from blinking and makes needsMoreText false.
     */
    private boolean composing;
    /**
     * Content y at which the picker's sliding panel comes to rest in state 7; computed in load
     * step 4.
     */
    private int restY;
    /**
     * Top of the picker's day row inside the panel; the arrows, day numbers and selection frame
     * are placed from it.
     */
    private int panelTop;
    private int sideArrowY;
    private int leftArrowX;
    private int rightArrowX;
    private int dayRowY;
    private int selectedDayX;
    private int selectedDayY;
    private int dayColumnX;
    private int dayColumnInset;
    private int dayColumnWidth;
    private int dayColumnGap;
    private int subtitleY;
    private int rightCapX;
    /**
     * Index of the active scroll record in menuStack, -1 before any list screen has been pushed.
     * buildScreen caps it at 4, the last of the five records.
     */
    private int scrollDepth;
    /**
     * Height of the top HUD bar, set in load step 8; the arena and its background start at this y.
     */
    private int topBarHeight;
    private int bottomBarMidY;
    private int timerX;
    /**
     * Bit per tutorial slot 0..3 currently shown. activate sets a bit, and updateGame clears it
     * after 7000 ms.
     */
    private int slotMask;
    private int leftCapX;
    private int bottomRightX;
    /**
     * Counts down from 500 ms between cursor blinks on the text entry screens; it only runs while
     * no letter is being composed.
     */
    private int cursorBlinkTimer;
    /**
     * Blink phase of the task indicators. It flips after 400 ms while true and after 700 ms while
     * false, timed on timer 11, and mode 2 hides the indicator icons while it is true.
     */
    private boolean autoRepeat;
    private int capY;
    /**
     * Four (x, y) tutorial slot icon positions written by layoutPanels through setOriginAt.
     */
    private int[][] buttonPositions;
    private int bottomBarY;
    /**
     * Five counters kept by recordHit and clearHitCount and tested by matchesKey.
     */
    private int[] hitCounts;
    public Sprite backgroundSprite;
    private Sprite dangerZoneSprite;
    /**
     * Bits of tutorial slots activated since the last layoutPanels, which is the only place that
     * clears it. Slots 2 and 3 check it, so each activates at most once per layout.
     */
    private int lockMask;
    private Sprite dangerSprite;
    private int pointerY;
    private Sprite hudBarSprite;
    private int barFrameY;
    /**
     * Forty event holders filled by collectEvents during updateGame's time slices. Load step 8
     * replaces every entry with a fresh Sprite for each level.
     */
    private Sprite[] pendingEvents;
    private int pendingCount;
    /**
     * Milliseconds left before the letter being composed is committed. It is 1 for
     * single-character keys, so the next press starts a new letter on the next tick.
     */
    private int keyRepeatTimer;
    private int bottomBarHeight;
    private int centerRight;
    private int barBottomStart;
    /**
     * Seconds left on the sound-choice screen 1. Load step 3 sets it to 10, and each 1000 ms
     * interval tick lowers it.
     */
    private int countdown;
    private int centerX;
    private int barMiddleStart;
    /**
     * Score carried between levels and saved with the profile; see setScore and getScore(true).
     */
    private int savedScore;
    private int headerY;
    private int digitsCenterX;
    private int barContentBottom;
    private int bottomRowY;
    private int bottomBarFillY;
    /**
     * True while a loading screen is paused by onPause. Load steps stop running, and select in
     * update clears it.
     */
    private boolean loadingPaused;
    private int titleY;
    /**
     * Ring buffer of load step numbers queued by queueLoadStep; update sets it to null once it is
     * drained.
     */
    private int[] eventQueue;
    /**
     * Level cursor in the picker, kept in 0..29 by wrapping in both directions.
     */
    private int currentIndex;
    /**
     * Index in eventQueue of the next load step to run.
     */
    private int queueHead;
    /**
     * Load steps still queued; when it is above 0, eventQueue is non-null.
     */
    private int queuedEventCount;
    /**
     * Load steps queued since the queue was last empty. Together with queuedEventCount it gives
     * getLoadProgress, and update resets it to 0 once nothing is queued.
     */
    private int queuedEventTotal;
    /**
     * Set by markAdvanced. The picker then starts the new stage animation, and until it does,
     * paintBoard draws the previous pyramid frame without the stage animation.
     */
    private boolean stageChanged;
    /**
     * Set by queueCommand. While it is set the picker ignores input and slides its panel out, then
     * replaces the state with pendingCommand.
     */
    private boolean closing;
    /**
     * State entered once a closing picker panel has finished sliding out.
     */
    private int pendingCommand;
    /**
     * Ten-entry state stack; stateDepth indexes the top, so at most ten states can be stacked.
     */
    private int[] stateStack;
    /**
     * Screen whose level data the picker reads; load step 4 sets it to this instance.
     */
    private GameScreen parentScreen;
    private int stateDepth;
    /**
     * Eighteen codes built in load step 1, each ending in a stage digit and a variant digit;
     * onCheatCode parses those two digits back into a stage and a lock state.
     */
    private String[] stageCodes;
    /**
     * Six codes registered in load step 1; onCheatCode unlocks stage k + 1 for the code at index
     * k.
     */
    private String[] extraCodes;
    /**
     * Position within the current key's letter list while a letter is composed by multi-tap.
     */
    private int tapIndex;
    private int currentScore;
    /**
     * Height of hudBarSprite frame 3, the band under each bar's top cap.
     */
    private int barEdgeHeight;
    /**
     * Background number of the level loaded before, or -1. Load step 8 reloads the background only
     * when the new level's number differs.
     */
    private int loadedBackground;
    private int barContentTop;
    private int centerFrameY;
    private int barIconX;
    private int digitsY;
    private int textBaseY;
    private int barMiddleHeight;
    private int digitsX;
    private int bottomBarFillHeight;
    /**
     * Bit per task indicator 0..7 shown on the HUD. completeTask and showIndicator set bits,
     * hideIndicator clears one, and level setup and mode 6 clear them all.
     */
    private int flagMask;
    private int scoreX;
    private int barCapHeight;
    private GraphicsWrapper hudFont;
    /**
     * Last value passed to recordScore; handleAction sets it to -1 when the score table is left.
     */
    private int lastScore;
    private GraphicsWrapper warningFont;
    private GraphicsWrapper scoreFont;
    /**
     * Key whose letters are being cycled, -1 when the next press starts a new letter.
     */
    private int lastTapKey;
    private GraphicsWrapper storyFont;
    private int labelsY;
    private GraphicsWrapper splashImage;
    private GraphicsWrapper backgroundImage;
    /**
     * Screen 1, 3 or 5 that was showing when onPause pushed state 16; transition 6 returns to it.
     */
    private int returnScreen;
    public Sprite menuBackground;
    /**
     * Top of the bottom stone bar; the menu panel and its content are clipped above it.
     */
    public int bottomEdge;
    public int panelX;
    public int contentLeft;
    /**
     * Content y with the stone panel fully lowered; load step 7 keeps it at 0 or more.
     */
    public int endRow;
    public int stoneLeftX;
    public int stoneRightX;
    /**
     * Current top of the sliding menu panel. scrollStep moves it toward endRow, and the picker
     * moves it toward restY.
     */
    public int contentY;
    public int headerInset;
    public int contentHeight;
    public int panelY;
    /**
     * endRow - restY, the distance panelY starts from before the picker panel slides to rest.
     */
    public int slideDistance;
    public int highlightTopHeight;
    public int highlightBottomHeight;
    public int highlightOffset;
    public int highlightGap;
    public int highlightBottomMargin;
    public int highlightHeight;
    public int highlightLeftWidth;
    public int highlightRightWidth;
    public int backgroundSplitY;
    public int fontHeight;
    public int contentGap;
    public int headerRowY;
    /**
     * Top of the list area, recomputed by buildScreen from contentY and the title lines.
     */
    public int listY;
    public int panelHeight;
    public GraphicsWrapper font;
    public char[] titleText;
    public char[] backLabel;
    public char[] helpText;
    public char[] labelYes;
    public char[] labelNo;
    public char[] exitLabel;
    public char[] pauseLabel;
    public char[] deleteLabel;
    public char[] acceptLabel;
    public char[] stopLabel;
    public char[] cancelLabel2;
    public char[] savedLeftLabel;
    public char[] savedRightLabel;
    public char[] playerName;
    /**
     * Message lines of the loading screen, kept while onPause shows the pause text so the second
     * pause call can put them back.
     */
    public char[][] savedMessageLines;
    public char[] loadingHelpText;
    public char[][] statusArgs;
    public char[][] subtitleLines;
    public Sprite stonePanel;
    public Sprite arrowSprite;
    public Sprite buttonSprite;
    public Sprite barPanel;
    public EffectLayer overlay;
    /**
     * Two ring views created in load step 5 and reset for each level with their index.
     */
    public RingView[] animations;
    public Cursor focusedCursor;
    public Sprite[] markers;
    public char[][] labelLines;
    /**
     * Level to start next. loadProfile derives it from unlockedDay capped at 29.
     */
    public int levelIndex;
    /**
     * Number of levels finished in order. Levels with index up to this value can be started, and
     * 30 means all are done.
     */
    public int unlockedDay;
    /**
     * True when the started level lies below unlockedDay. Its score starts at 0 and its result is
     * not saved.
     */
    public boolean isReplay;
    /**
     * Step direction and start position for the chain spawned when mode 3 begins.
     */
    public int spawnDirection;
    public int spawnPosition;
    public int savedScoreLevel;
    public int gameSpeed;
    /**
     * Chains still to release in an untimed level; stepBack lowers it, and the HUD shows it
     * instead of a clock.
     */
    public int chainsLeft;
    /**
     * Round time limit in milliseconds, compared against timer 3 for timed levels.
     */
    public int deadlineMs;
    /**
     * Points carried over rounds. The result step adds stat 0 to it, and the award checks compare
     * it with 100, 1000 and 2500.
     */
    public int totalPoints;
    /**
     * Set when mode 7 is entered; cleared by resetSession.
     */
    public boolean gameTime;
    /**
     * Set when every level is unlocked by a code. recordScore then keeps scores out of the table,
     * and awards 11 and 12 differ on finishing the last level.
     */
    public boolean bonusUnlocked;
    public Sprite iconSprite;
    /**
     * Board edges in 16.16 fixed point, indexed like dirX: 0 left and 2 right in boundsX, 1 top
     * and 3 bottom in boundsY; set in load step 8.
     */
    public int[] boundsX;
    public int[] boundsY;
    public ScaledImage hudImage;
    public ScaledImage bottomBarImage;
    public boolean isBackgroundDrawn;
    public char[] nickname;
    public int listHeight;
    public int scrollArrowSpace;
    /**
     * Table scores in descending order; highScoreNames holds the matching names at the same
     * indices.
     */
    public int[] highScores;
    public char[][] highScoreNames;
    /**
     * 1-based table row of the last recorded score, -1 when it did not fit.
     */
    public int lastEntryPosition;
    /**
     * Player's best value in the table; recordScore only acts on values at least this high.
     */
    public int bestScore;
    /**
     * Set when the picker was reached from name entry; leaving the picker then returns to screen
     * 25 instead of the main menu.
     */
    public boolean fromNameEntry;
    public GraphicsWrapper licensorImage;
    /**
     * Blink phase of the page text on splash screens; flipped every interval tick on screens 3 and
     * 5.
     */
    public boolean blinkState;
    /**
     * Rank lines drawn below the score list when the view has flag 16384; buildScreen reserves
     * their height.
     */
    public char[][] footerLines;
    /**
     * Phase of play state 10, set by enterMode: 1 runs the intro markers or number entry, 2 is
     * normal play, 3 runs one marker to its end, 4 waits for select, 5 scores and saves the round,
     * 6 winds down after time runs out, 7 and 8 end the round through state 11 without saving.
     */
    public int mode;
    public SeededRandom random;
    public InputOverlay inputOverlay;
    public GraphicsWrapper backBuffer;
    /**
     * 1-based table row highlighted on screens of type 128, -1 for none.
     */
    public int highScorePosition;
    public Sprite layerSprite;
    public Sprite numberInput;
    public BoardRenderer gameBoard;
    public BackgroundEffect backgroundEffect;
    public Sprite dataSource;
    public Animator hudRenderer;
    public Sprite arenaSprite;
    /**
     * Typed name. Each letter added allocates an array one longer, so its length equals the
     * character count.
     */
    public char[] inputBuffer;
    /**
     * Digits typed on screen 40, at most passwordMaxLength of them.
     */
    public char[] passwordInput;
    public boolean cursorVisible;
    public boolean upgradeShown;
    public RequestQueue requestQueue;
    /**
     * Position chosen on the rating screen 44, shown again on screen 45.
     */
    public int ratingIndex;
    /**
     * Listener passed with every request. Load step 10 makes it a GraphicsWrapper, which update()
     * asks to process this screen on each tick while online screens are in use.
     */
    public ResponseListener responseListener;
    public char[] serverMessage;
    /**
     * Code from a failed name request; screen 41 picks its text and next screen from it.
     */
    public int resultCode;
    public Sprite scoreTable;
    public String[] nameList;
    /**
     * Score waiting to be submitted, -1 when none; pendingScoreLevel is the level it belongs to.
     */
    public int pendingScore;
    public int pendingScoreLevel;
    /**
     * -1, 1 or 2, read from an application property in load step 10. A value above 0 turns on the
     * online screens, and 2 adds the password field and swaps some texts.
     */
    public int bonusValue;
    public int lineHeight;
    public int arrowWidth;
    public int arrowHeight;
    /**
     * Score held back while another submission is in flight, -1 when none.
     */
    public int queuedScore;
    public GraphicsWrapper menuView;
    public int passwordMaxLength;
    public int nameMaxLength;
    /**
     * Letters per keypad key 0..11. Index 10 is null; key 10 is handled before the letter loop as
     * the case toggle.
     */
    public char[][] keyLetters;
    /**
     * Characters typed by keys 0..9 on the digit entry screen.
     */
    public char[] keyDigits;
    /**
     * Screen that the waiting screen 36 stands in for; cancelRequest and onLoadSucceeded read it.
     */
    public int targetScreen;
    /**
     * Id of the screen held in menuView; setScreen keeps the two in step.
     */
    public int screenId;

    /**
     * Reads bit i of flagMask. The indicators use bits 0..7, the size of indicatorTimers and
     * flagPositions.
     */
    public final boolean isFlagSet(int i) {
        if ((flagMask & 1 << i) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether tutorial slot i has been activated since the last layoutPanels.
     */
    private boolean isLocked(int i) {
        if ((lockMask & 1 << i) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Tells whether tutorial slot i is currently shown.
     */
    private boolean isSlotSet(int i) {
        if ((slotMask & 1 << i) != 0) {
            return true;
        }
        return false;
    }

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
     * True only in demo mode while the upgrade flag is unset. Such sessions start levels straight
     * from the menu without name entry, and the splash timeout goes directly to a level.
     */
    public final boolean needsUpgrade() {
        if (demoMode && !BackgroundEffect.getFlag("bce_isUpgraded")) {
            return true;
        }
        return false;
    }

    /**
     * True when load step 10 found an operator value (bonusValue 1 or 2) and the session is not a
     * locked demo. It gates every online screen and request.
     */
    public final boolean isUpgradeDue() {
        if (bonusValue > 0 && !needsUpgrade()) {
            return true;
        }
        return false;
    }

    /**
     * True on a level that is not a replay while the level data's frameWidth is 0; tutorial slot
     * icons are shown and aged only then.
     */
    private boolean isIdle() {
        if (!isReplay && dataSource.frameWidth == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the current level names a goal and hudRenderer has unlocked neither that goal nor
     * entry 0. The result step then shows the goal, and the awards screen adds a note about it.
     */
    public final boolean canAct() {
        if (dataSource.current.hasGoal()) {
            int goalId = dataSource.current.goalId;
            if (!hudRenderer.isUnlocked(goalId) && !hudRenderer.isUnlocked(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the buffer's length, not a count of filled characters, against nameMaxLength.
     */
    public final boolean needsMoreText() {
        // While this holds, screens 25 and 39 append a cursor character after the name.
        if (!composing && inputBuffer.length < nameMaxLength) {
            return true;
        }
        return false;
    }

    public final void drawScreen(GraphicsWrapper g) {
        // Paints according to the top state. States that break out of the switch fall through to
        // paintScreen at the end; the others return.
        int state = peekState();
        switch (state) {
            case 1:
                // State 1: a white screen with the first splash image centred on (88, 104).
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                if (splashImage != null) {
                    splashImage.drawAt(g, 88, 104, 3);
                }
                // -65536 means no load step is queued. Otherwise the bar sits at y 176, and val
                // 2080 makes it 4 * 2080 / 1000 = 8 pixels high.
                if (getLoadProgress() != -65536) {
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
                    // Loading and ready states draw the menu first and overlay their message and
                    // bar on it.
                    paintScreen(g);
                    int errorScreen;
                    // Only state 18, the ready screen, counts as the error-or-ready case here.
                    if (state != 18) {
                        errorScreen = 0;
                    } else {
                        errorScreen = 1;
                    }
                    // The message block is drawn while steps run, on the ready screen, or while
                    // loading is paused.
                    if (getLoadProgress() != -65536 || errorScreen != 0 || loadingPaused) {
                        // Multiplying by 1000 and dividing by 100 makes barHeight ten times
                        // bottomEdge. textY then takes 85 thousandths of that, so bottomEdge
                        // 20 gives barHeight 200 and textY 17.
                        int barHeight = bottomEdge * 1000 / 100;
                        int textY = barHeight * 85 / 1000;
                        // States 13 and 18 also show the level's label lines, so the message moves
                        // down by one line.
                        if (state == 18 || state == 13) {
                            textY += lineHeight;
                        }
                        int messageId;
                        // Message 0 is the loading text; message 1 serves both the ready screen
                        // and the paused screen.
                        if (errorScreen == 0 && !loadingPaused) {
                            messageId = 0;
                        } else {
                            messageId = 1;
                        }
                        int line = 0;
                        char[][] lines = renderMessage(GraphicsWrapper.getText(messageId), null);
                        g.setColor(0);
                        // The message block ends at textY, so its first line starts getRowsHeight
                        // above it.
                        int lineY = textY - getRowsHeight(lines.length);
                        while (line < lines.length) {
                            font.drawChars(g, lines[line], 0, lines[line].length, 88, lineY, 17);
                            line++;
                            lineY += font.getHeight();
                        }
                        // Only the loading case draws the bar, just below the message.
                        if (errorScreen == 0 && !loadingPaused) {
                            drawProgressBar(g, textY, barHeight);
                        }
                        g.setColor(0);
                    }
                    // The level label lines show only while a level loads (state 13) or on the
                    // ready screen.
                    if (state != 13 && errorScreen == 0) {
                        return;
                    }
                    int lineStep = font.getHeight() + 3;
                    int lineY = contentY + contentGap + 7 + 3;
                    for (int i = 0; i < labelLines.length; i++) {
                        font.drawChars(g, labelLines[i], 0, labelLines[i].length, 88, lineY, 17);
                        lineY += lineStep;
                    }
                    return;
                }
            // These menu states draw nothing here and reach paintScreen after the switch.
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                break;
            case 7:
                // State 7, the level picker: menu backdrop, then the header frame shifted up by
                // panelY while the panel slides.
                paintBoard(g);
                stonePanel.drawFrame(g, 3, panelX, panelY - stonePanel.frameOffsetY[3], false);
                // The title, status line and day row appear only once the panel rests and is not
                // leaving.
                if (contentY == restY && !closing) {
                    char[] title = GraphicsWrapper.getText(65701);
                    font.drawChars(g, title, 0, title.length, 88, titleY, 17);
                    font.drawChars(g, subtitleLines[0], 0, subtitleLines[0].length, 88, subtitleY, 17);
                    if (actionMode == 0) {
                        // five day numbers, starting two before the current one
                        int i = 0;
                        int unlockedDay = parentScreen.unlockedDay;
                        int x = dayColumnX + dayColumnInset;
                        int day = (currentIndex - 2 + 30) % 30;
                        while (i < 5) {
                            GraphicsWrapper dayFont;
                            // Days are compared zero-based. Those past the parent's unlockedDay
                            // use storyFont instead of the normal font.
                            if (day > unlockedDay) {
                                dayFont = this.storyFont;
                            } else {
                                dayFont = font;
                            }
                            i++;
                            // Day numbers are shown 1-based; the wrapped index runs 0..29.
                            char[] dayText = new StringBuffer().append("").append(day + 1).toString().toCharArray();
                            dayFont.drawChars(g, dayText, 0, dayText.length, x, dayRowY, 17);
                            // Steps one day forward, wrapping 29 to 0, so currentIndex 0 shows 29,
                            // 30, 1, 2, 3.
                            day = (day + 31) % 30;
                            x += dayColumnWidth + dayColumnGap;
                        }
                        // Frame 5 marks the middle column, which always holds currentIndex.
                        stonePanel.drawFrame(g, 5, selectedDayX - stonePanel.frameOffsetX[5], this.selectedDayY - stonePanel.frameOffsetY[5], false);
                    } else {
                        // In dialog mode a single line of text replaces the day row.
                        char[] waitText = GraphicsWrapper.getText(65703);
                        font.drawChars(g, waitText, 0, waitText.length, 88, dayRowY, 17);
                    }
                }
                // Soft key labels are drawn on top of everything else.
                drawTitles(g, super.leftSoftKey, super.rightSoftKey);
                return;
            case 10:
                // State 10, play: modes 1..8 draw the field; any other mode draws nothing.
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
                            // Panel origin after scrolling: the arena position minus its
                            // horizontal and vertical scroll offsets.
                            int offsetX = getPanelLeft();
                            int offsetY = getPanelTop();
                            int currentMode = this.mode;
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 208);
                            int baseFrame = backgroundSprite.baseFrame;
                            // The whole field is clipped to the arena's column.
                            g.setClip(arenaSprite.x, 0, arenaSprite.width, 208);
                            // The background has three stacked frames from baseFrame. Layer 1
                            // objects are drawn between the first two and layer 2 objects between
                            // the second and third, so they pass behind parts of the scenery.
                            backgroundSprite.drawFrame(g, baseFrame, offsetX, offsetY, false);
                            try {
                                for (int i = 0; i < animations.length; i++) {
                                    animations[i].draw(g);
                                }
                                if (dataSource.current.isVersus()) {
                                    numberInput.drawOverlay(g);
                                }
                                // Mode 1 runs before the field has items, so the effect layers are
                                // skipped.
                                if (currentMode != 1) {
                                    backgroundEffect.drawLayer(g, 1);
                                }
                                focusedCursor.drawLayer(g, 1);
                                if (currentMode == 3) {
                                    markers[0].drawLayer(g, 1, false);
                                }
                                backgroundSprite.drawFrame(g, baseFrame + 1, offsetX, offsetY, false);
                                if (currentMode != 1) {
                                    backgroundEffect.drawLayer(g, 2);
                                }
                                focusedCursor.drawLayer(g, 2);
                                if (currentMode == 3) {
                                    markers[0].drawLayer(g, 2, false);
                                }
                                // In mode 1 the intro markers are drawn above the background's
                                // middle frame.
                                if (currentMode == 1) {
                                    for (int i = 0; i < markers.length; i++) {
                                        markers[i].drawLayer(g, 1, true);
                                    }
                                }
                                backgroundSprite.drawFrame(g, baseFrame + 2, offsetX, offsetY, false);
                                // Modes 2 and 7 draw a danger marker on the first and second rows
                                // when those rows are filled, at the background's screen position
                                // for that row.
                                if (currentMode == 2 || currentMode == 7) {
                                    if (backgroundEffect.isRowFilled(1)) {
                                        // The danger marker is centred on its point by subtracting
                                        // half of dangerZoneSprite's width and height.
                                        dangerSprite.drawAt(g, backgroundSprite.screenX(offsetX, backgroundSprite.baseFrame - backgroundEffect.rowOffset(), false) - (dangerZoneSprite.frameWidth >> 1),
                                                backgroundSprite.screenY(offsetY, backgroundSprite.baseFrame - backgroundEffect.rowOffset()) - (dangerZoneSprite.frameHeight >> 1));
                                    }
                                    if (backgroundEffect.isRowFilled(2)) {
                                        dangerSprite.drawAt(g, backgroundSprite.screenX(offsetX, backgroundSprite.baseFrame - 1, false) - (dangerZoneSprite.frameWidth >> 1),
                                                backgroundSprite.screenY(offsetY, backgroundSprite.baseFrame - 1) - (dangerZoneSprite.frameHeight >> 1));
                                    }
                                }
                                // Overlays in a fixed order: layer, back buffer, HUD, effects,
                                // board, the input overlay only in input modes, and the HUD's top
                                // part last.
                                layerSprite.draw(g);
                                backBuffer.drawTo(g);
                                hudRenderer.draw(g);
                                overlay.draw(g);
                                gameBoard.draw(g);
                                if (isInputState()) {
                                    inputOverlay.draw(g);
                                }
                                hudRenderer.drawTop(g);
                                // Tutorial icons use frames 16..19 for slots 0..3 at the positions
                                // set by layoutPanels.
                                if (isIdle() && hasSlots()) {
                                    for (int i = 0; i < 4; i++) {
                                        if (isSlotSet(i)) {
                                            this.iconSprite.drawFrame(g, 16 + i, buttonPositions[i][0], buttonPositions[i][1], false);
                                        }
                                    }
                                }
                                // Task indicators blink by being skipped while autoRepeat is true.
                                if (this.mode == 2 && hasFlags() && !autoRepeat) {
                                    if (isFlagSet(0)) {
                                        this.iconSprite.drawFrame(g, 11, flagPositions[0][0], flagPositions[0][1], false);
                                    }
                                    int scrollX = getPanelLeft();
                                    for (int i = 1; i < 8; i++) {
                                        if (isFlagSet(i)) {
                                            int shift;
                                            // Indicators 6 and 7 follow the panel's horizontal
                                            // scroll; the others stay fixed on screen.
                                            if (6 <= i) {
                                                shift = scrollX;
                                            } else {
                                                shift = 0;
                                            }
                                            iconSprite.drawFrame(g, 19 + i, flagPositions[i][0] + shift, flagPositions[i][1], false);
                                        }
                                    }
                                }
                                // Popup x positions are panel-relative, so the scroll offset is
                                // added here; each line is drawn centred on its point, one font
                                // height plus 2 apart.
                                int lineOffsetX = getPanelLeft();
                                GraphicsWrapper popupFont = this.scoreFont;
                                int lineStep = popupFont.getHeight() + 2;
                                // All 40 groups are checked every frame, and a negative timer
                                // hides a group. popupAges, popupPositions and popupLines
                                // therefore need at least 40 entries.
                                for (int group = 0; group < 40; group++) {
                                    if (popupAges[group] >= 0) {
                                        int y = popupPositions[group][1];
                                        int line = 0;
                                        while (line < popupLines[group].length) {
                                            popupFont.drawChars(g, popupLines[group][line], 0, popupLines[group][line].length, popupPositions[group][0] + lineOffsetX, y, 3);
                                            line++;
                                            y += lineStep;
                                        }
                                    }
                                }
                                // Level label lines are centred on the arena, starting at labelsY.
                                if (this.mode == 2 && labels != null) {
                                    int labelOffsetX = getPanelLeft();
                                    GraphicsWrapper labelFont = this.scoreFont;
                                    int labelStep = labelFont.getHeight() + 2;
                                    int labelsY = this.labelsY;
                                    int line = 0;
                                    while (line < labels.length) {
                                        labelFont.drawChars(g, labels[line], 0, labels[line].length, arenaSprite.centerX() + labelOffsetX, labelsY, 3);
                                        line++;
                                        labelsY += labelStep;
                                    }
                                }
                                // The top bar image was built once in load step 8; each frame only
                                // draws the text over it.
                                g.drawImage(hudImage, arenaSprite.x, 0, 0);
                                // Current score, formatted with number template text 123.
                                String available = formatNumber(getScore(false), GraphicsWrapper.getText(123), "", GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.');
                                this.hudFont.drawChars(g, available.toCharArray(), 0, available.length(), scoreX, headerY, 17);
                                if (dataSource.current.isTimed()) {
                                    long now;
                                    // During the intro the clock shows the full limit, as if no
                                    // time had passed.
                                    if (this.mode == 1) {
                                        now = 0L;
                                    } else {
                                        now = Sprite.getElapsed(3);
                                    }
                                    GraphicsWrapper timerFont;
                                    if (timeWarning) {
                                        timerFont = warningFont;
                                    } else {
                                        timerFont = this.hudFont;
                                    }
                                    // remaining time, split into minutes and seconds
                                    long remaining;
                                    // Worked example: deadlineMs 60000 and now 59500 give 1500 ms,
                                    // so 0 minutes 1 second; once past the deadline the clock
                                    // shows zero.
                                    if (now <= deadlineMs) {
                                        remaining = deadlineMs - now + 1000;
                                    } else {
                                        remaining = 0L;
                                    }
                                    int minutes = (int) (remaining / 60000L);
                                    int seconds = (int) (remaining % 60000L / 1000);
                                    char[][] parts = new char[2][];
                                    int minuteDigits;
                                    // Zero minutes are written as one digit; any other value is
                                    // zero-padded to two digits.
                                    if (minutes <= 0) {
                                        minuteDigits = 2;
                                        parts[0] = new StringBuffer().append("").append(minutes).toString().toCharArray();
                                    } else {
                                        parts[0] = formatTwoDigits(minutes);
                                        minuteDigits = 3;
                                    }
                                    parts[1] = formatTwoDigits(seconds);
                                    timerLines = null;
                                    timerLines = splitTextLines(timerFont, GraphicsWrapper.getText(131242), getPanelWidth(), parts);
                                    // The line is shifted left by the width of its first
                                    // minuteDigits characters, one more than the minute digit
                                    // count, so the character after them stays at timerX whether
                                    // the minutes take one or two digits.
                                    int x = timerX - timerFont.charsWidth(timerLines[0], 0, minuteDigits);
                                    timerFont.drawChars(g, timerLines[0], 0, timerLines[0].length, x, headerY, 20);
                                    if (timeWarning) {
                                        // The warning icon uses indicator position 1.
                                        this.iconSprite.drawFrame(g, 20, flagPositions[1][0], flagPositions[1][1], false);
                                    }
                                } else {
                                    // Untimed levels show chainsLeft centred on digitsCenterX
                                    // instead of a clock.
                                    String score = formatNumber(chainsLeft, GraphicsWrapper.getText(123), "", GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.');
                                    this.hudFont.drawChars(g, score.toCharArray(), 0, score.length(), digitsCenterX, headerY, 17);
                                }
                                // A bottom bar exists only when load step 8 found spare height for
                                // it.
                                if (bottomBarHeight > 0) {
                                    g.drawImage(bottomBarImage, arenaSprite.x, bottomBarY, 0);
                                }
                                if (showScoreBox) {
                                    GraphicsWrapper boxFont = this.hudFont;
                                    // The box shows totalPoints plus timer 0. It has 4 pixels of
                                    // padding on each side: width plus 8, height plus 8, and text
                                    // at x 8 and boxY plus 4 inside a box at x 4.
                                    char[] scoreChars = new StringBuffer().append("").append(totalPoints + getStat(0)).toString().toCharArray();
                                    int boxWidth = boxFont.charsWidth(scoreChars, 0, scoreChars.length) + 8;
                                    g.setColor(8388736);
                                    int boxY = topBarHeight + 4;
                                    g.fillRect(4, boxY, boxWidth, boxFont.getHeight() + 8);
                                    boxFont.drawChars(g, scoreChars, 0, scoreChars.length, 8, boxY + 4, 20);
                                }
                                // The clip goes back to the full screen. Any exception in the
                                // field drawing above is caught and dropped, so the soft keys
                                // below still paint.
                                g.setClip(0, 0, 176, 208);
                            } catch (Exception ignored) {}
                            drawTitles(g, super.leftSoftKey, super.rightSoftKey);
                            return;
                        }
                    default:
                        return;
                }
            case 17:
                // State 17 paints the menu only while the online prompt is due and not yet shown;
                // otherwise nothing is painted.
                if (isUpgradeDue() && !upgradeShown) {
                    break;
                }
                return;
            default:
                return;
        }
        // Menu states and the state 17 prompt.
        paintScreen(g);
    }


    /**
     * Advances one tick: runs queued load steps, lets the online listener process, then acts on
     * the top state. Cases that finish their state set next and fall through to replaceState(next)
     * at the end.
     */
    public final void update(int elapsed)
    {
        // Load events run only while loading is not suspended and some remain. Whenever
        // queuedEventCount is above zero, eventQueue must be non-null and queueHead must point
        // inside it.
        if (!loadingPaused && queuedEventCount > 0)
        {
            // Start of this call's 100 ms budget for load steps.
            long currentTimeMillis = System.currentTimeMillis();
            // work through queued load events until the queue is empty or 100 ms have passed
            while (true)
            {
                // Each case is one numbered load step; handleTransition decides which steps run
                // and in what order.
                int event = eventQueue[queueHead];
                switch (event)
                {
                    case 0:
                        // Step 0: text bank 0.
                        loadTexts(0);
                        break;
                    case 1:
                    {
                        new Random();
                        // Step 1 registers every code that onCheatCode recognises and sets up text
                        // entry.
                        setCodeInput(false);
                        registerCode("#3000");
                        registerCode("#6736");
                        registerCode("#3737");
                        registerCode("#1771");
                        registerCode("#3993");
                        registerCode("#3939");
                        registerCode("#7172");
                        registerCode("#9111");
                        registerCode("#9119");
                        registerCode("#7777");
                        registerCode("#3333");
                        registerCode("#2222");
                        registerCode("#8978");
                        registerCode("#1111");
                        registerCode("#1991");
                        registerCode("#2992");
                        registerCode("#9133");
                        registerCode("#7133");
                        stageCodes = new String[18];
                        int codeIndex = 0;
                        // Worked example: stage 3, variant 2 appends the digits 3 and 2.
                        // onCheatCode parses them as 32 and sets stage 3 to lock state 1.
                        for (int stageNumber = 1; stageNumber <= 6; stageNumber++)
                        {
                            int variant = 1;
                            while (variant <= 3)
                            {
                                stageCodes[codeIndex] = "#1177" + stageNumber + variant;
                                variant++;
                                registerCode(stageCodes[codeIndex]);
                                codeIndex++;
                            }
                        }
                        extraCodes = new String[6];
                        extraCodes[0] = "#993479";
                        extraCodes[1] = "#679134";
                        extraCodes[2] = "#497463";
                        extraCodes[3] = "#143167";
                        extraCodes[4] = "#173646";
                        extraCodes[5] = "#797136";
                        for (int k = 0; k < extraCodes.length; k++)
                        {
                            registerCode(extraCodes[k]);
                        }
                        registerCode("#749761");
                        resetCodeEntry(-1);
                        keyDigits = "0123456789".toCharArray();
                        // The index is the keypad digit. Key 11 types only the underscore, key 0
                        // and key 1 their digit.
                        keyLetters = new char[][]{"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
                                "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
                                "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                                "wxyz9".toCharArray(), null, "_".toCharArray()};
                        inputBuffer = new char[0];
                        passwordInput = new char[0];
                        lastTapKey = -1;
                        // Passwords take up to 10 digits; nameMaxLength ends at 8, the value
                        // assigned last.
                        passwordMaxLength = 10;
                        nameMaxLength = 15;
                        nameMaxLength = 8;
                        // Clears the multi-tap state and sets the cursor to blink on the first
                        // entry tick.
                        initTextEntry();
                        break;
                    }
                    case 2:
                    {
                        // Step 2: six sound slots, one per name and content-type pair below.
                        initSounds(6);
                        // pairs of resource name and content type; empty names are not loaded
                        String[] sounds = new String[12];
                        sounds[0] = "/menu.mid";
                        sounds[1] = "audio/midi";
                        sounds[2] = "/game.mid";
                        sounds[3] = "audio/midi";
                        sounds[4] = "/ding.mid";
                        sounds[5] = "audio/midi";
                        sounds[6] = "";
                        sounds[7] = "audio/x-wav";
                        sounds[8] = "";
                        sounds[9] = "audio/x-wav";
                        sounds[10] = "";
                        sounds[11] = "audio/x-wav";
                        for (int k = 0; k < sounds.length; k += 2)
                        {
                            // The slot number is k / 2. Pairs with an empty name and slots already
                            // loaded are skipped.
                            if (sounds[k] != "" && !isSoundLoaded(k >> 1))
                            {
                                loadSound(sounds[k], sounds[k + 1], k >> 1);
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        // Step 3: the extra menu entry appears only when a particular application
                        // property is set, and the sound countdown starts at 10.
                        extraOptionEnabled = GameMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null;
                        countdown = 10;
                        fromNameEntry = false;
                        break;
                    }
                    case 4:
                    {
                        // This event reads stonePanel, arrowSprite, fontHeight, contentLeft,
                        // headerInset and bottomEdge, which event 7 sets, and
                        // levels, which event 5 sets. It must come after both in the queue.
                        parentScreen = this;
                        // Step 4 lays out the level picker from the stone and arrow frames.
                        int unlocked = this.unlockedDay;
                        // The pyramid shows the highest stage reached with unlockedDay levels
                        // finished.
                        stageIndex = parentScreen.dataSource.getStageCount(unlocked) - 1;
                        if (unlocked > 0)
                        {
                            actionMode = 0;
                        }
                        statusArgs = new char[1][];
                        int rowHeight = stonePanel.getFrameHeight(3);
                        int iconRowHeight = stonePanel.getFrameHeight(5);
                        dayColumnWidth = stonePanel.getFrameWidth(5);
                        int arrowFrameWidth = arrowSprite.getFrameWidth(2);
                        int arrowFrameHeight = arrowSprite.getFrameHeight(2);
                        // The pyramid sheet holds the stage frames and animations; stageSprite is
                        // a second sprite over the same data.
                        this.pyramidSprite = new Sprite(parentScreen, false, false);
                        this.pyramidSprite.loadAnimated("/pyramid.png", "/pyramid.dat", "/pyramid.ani");
                        this.stageSprite = new Sprite(this.pyramidSprite);
                        // Jumps to the last frame of the current stage animation, so it shows as
                        // already played.
                        if (stageIndex > 0)
                        {
                            this.stageSprite.setAnimation("stage" + stageIndex);
                            this.stageSprite.setFrame(this.stageSprite.baseValue + this.stageSprite.getAnimationLength());
                        }
                        pyramidFrame = this.pyramidSprite.count - 1 + stageIndex;
                        // Centres the pyramid: (176 - width) / 2, because subtraction binds
                        // tighter than the shift.
                        pyramidX = 176 - this.pyramidSprite.getFrameWidth(this.pyramidSprite.count) >> 1;
                        // The title is centred in the header row; the subtitle sits one font
                        // height above bottomEdge.
                        titleY = rowHeight - fontHeight >> 1;
                        subtitleY = bottomEdge - fontHeight;
                        // The day row sits 7 pixels above the subtitle, and restY is where
                        // contentY must be for the panel to land there.
                        panelTop = subtitleY - 7 - rowHeight;
                        restY = panelTop - headerInset;
                        // panelY starts at the full distance and is brought to 0 in state 7
                        // as the panel slides into place.
                        slideDistance = endRow - restY;
                        panelY = slideDistance;
                        stageChanged = false;
                        // The arrows sit just outside the content width, centred on the day row.
                        sideArrowY = panelTop + (rowHeight - arrowFrameHeight >> 1);
                        leftArrowX = contentLeft - arrowFrameWidth;
                        this.rightArrowX = contentLeft + getPanelWidth();
                        dayRowY = panelTop + (rowHeight - fontHeight >> 1);
                        dayColumnInset = dayColumnWidth >> 1;
                        // The taller selection frame is centred vertically on the day row.
                        selectedDayY = panelTop - (iconRowHeight - rowHeight >> 1);
                        // The content width is split into five equal icon cells. The first icon
                        // sits half a gap in, and the middle icon is in the third cell. Example:
                        // width 150 and icon 20 give a gap of 10, firstIconX = contentLeft + 5
                        // and middleIconX = firstIconX + 60.
                        dayColumnGap = getPanelWidth() / 5 - dayColumnWidth;
                        dayColumnX = contentLeft + (dayColumnGap >> 1);
                        selectedDayX = dayColumnX + (dayColumnWidth + dayColumnGap) * 2;
                        break;
                    }
                    case 5:
                        try
                        {
                            // Step 5 creates the play objects; load step 8 and the play drawing
                            // use all of them.
                            hudBarSprite = new Sprite(this, false, false, false);
                            hudBarSprite.load("/bar.png", "/bar.dat");
                            hitCounts = new int[5];
                            iconSprite = new Sprite(this, false, false, false);
                            iconSprite.load("/tutorial.png", "/tutorial.dat");
                            this.buttonPositions = new int[4][2];
                            bonusTimers = new int[4];
                            flagPositions = new int[8][2];
                            indicatorTimers = new int[8];
                            markerRows = new int[2];
                            this.arenaSprite = new Sprite();
                            random = new SeededRandom(System.currentTimeMillis());
                            dataSource = new Sprite(false);
                            dataSource.loadLevelData();
                            hudRenderer = new Animator(this, 20);
                            hudRenderer.init();
                            // Three award groups of 13 flags each.
                            awardFlags = new boolean[3][];
                            for (int k = 0; k < 3; k++)
                            {
                                awardFlags[k] = new boolean[13];
                            }
                            switches = new boolean[4];
                            // Defaults first, so a first start without a saved profile has them too.
                            resetDefaults();
                            loadProfile();
                            gameBoard = new BoardRenderer(this);
                            gameBoard.init();
                            numberInput = new Sprite(this, false);
                            numberInput.initNumberInput();
                            backBuffer = new GraphicsWrapper(this, 2, false);
                            backBuffer.init();
                            layerSprite = new Sprite(this, false, false, false, false, false);
                            layerSprite.prepare();
                            backgroundEffect = new BackgroundEffect(this, 100);
                            backgroundEffect.init();
                            inputOverlay = new InputOverlay(this, 1);
                            inputOverlay.init();
                            overlay = new EffectLayer(this);
                            overlay.init();
                            animations = new RingView[2];
                            for (int k = 0; k < animations.length; k++)
                            {
                                animations[k] = new RingView(this);
                                animations[k].init();
                            }
                            focusedCursor = new Cursor(this);
                            focusedCursor.init();
                            // Markers are created only the first time and kept if this step runs
                            // again.
                            if (markers == null)
                            {
                                markers = new Sprite[2];
                                for (int k = 0; k < markers.length; k++)
                                {
                                    markers[k] = new Sprite(this, false, false, false, false);
                                    markers[k].initMarker();
                                }
                            }
                            // Forty popup slots; step 8 sets every age to -1 for each level.
                            popupPositions = new int[40][];
                            popupAges = new int[40];
                            popupLines = new char[40][][];
                            for (int k = 0; k < 40; k++)
                            {
                                popupPositions[k] = new int[2];
                            }
                            dangerZoneSprite = new Sprite(this, false, false);
                            dangerZoneSprite.loadAnimated("/dangerzone.png", "/dangerzone.dat", "/dangerzone.ani");
                            // dangerSprite is the animated instance; drawScreen centres it using
                            // dangerZoneSprite's frame size.
                            dangerSprite = new Sprite(dangerZoneSprite);
                            dangerSprite.setAnimation("dangerzone");
                            statValues = new int[8];
                            boundsX = new int[dirX.length];
                            boundsY = new int[dirY.length];
                            break;
                        }
                        catch (Exception e)
                        {
                            // An exception ends this step early; the queue still moves on to the
                            // next step.
                            break;
                        }
                    case 6:
                        // Step 6: text bank 1.
                        loadTexts(1);
                        break;
                    case 7:
                    {
                        // Step 7 measures the menu frames. It reads font, which step 14 creates
                        // earlier in the queue.
                        menuView = new GraphicsWrapper(false);
                        fontHeight = font.getHeight();
                        lineHeight = fontHeight + 3;
                        stonePanel = new Sprite(this, false, false, false);
                        stonePanel.load("/stone.png", "/stone.dat");
                        barPanel = new Sprite(this, false, false, false);
                        barPanel.load("/stonebottom.png", "/stonebottom.dat");
                        menuBackground = new Sprite(this, false, false, false);
                        menuBackground.load("/menubackground.png", "/menubackground.dat");
                        arrowSprite = new Sprite(this, false, false, false);
                        arrowSprite.load("/arrows.png", "/arrows.dat");
                        buttonSprite = new Sprite(this, false, false, false);
                        buttonSprite.load("/menuhighlight.png", "/menuhighlight.dat");
                        panelHeight = stonePanel.getFrameHeight(3);
                        arrowWidth = arrowSprite.getFrameWidth(0);
                        arrowHeight = arrowSprite.getFrameHeight(0);
                        // Room for an arrow plus 3 pixels on each side of the list: (arrowHeight +
                        // 3) * 2, e.g. 16 for 5-pixel arrows.
                        scrollArrowSpace = arrowHeight + 3 << 1;
                        // Menu background frame 1 is the bottom strip; frame 0 is tiled above
                        // backgroundSplitY.
                        backgroundSplitY = 208 - menuBackground.getFrameHeight(1);
                        // bottomEdge is where the bottom stone bar begins.
                        bottomEdge = 208 - barPanel.getFrameHeight(2);
                        int panelWidth = stonePanel.getFrameWidth(3);
                        panelX = 176 - panelWidth >> 1;
                        contentLeft = panelX + stonePanel.getFrameWidth(0);
                        // With the panel lowered, its last frame ends at bottomEdge.
                        endRow = Math.max(bottomEdge - stonePanel.getFrameHeight(stonePanel.count), 0);
                        contentGap = stonePanel.frameOffsetY[2];
                        // Height from the top of the content to bottomEdge with the panel lowered;
                        // buildScreen splits it into title, list and footer.
                        contentHeight = bottomEdge - (endRow + contentGap);
                        contentY = endRow;
                        int sideWidth = barPanel.getFrameWidth(2);
                        // The bottom bar's end frames 0 and 1 are inset by the width of frame 2 on
                        // each side.
                        stoneLeftX = sideWidth + panelX;
                        stoneRightX = panelX + panelWidth - sideWidth - sideWidth;
                        headerRowY = stonePanel.frameOffsetY[3];
                        // Difference between the y offsets of header frames 3 and 4; restY is
                        // measured up from panelTop by this amount.
                        headerInset = headerRowY - stonePanel.frameOffsetY[4];
                        highlightTopHeight = buttonSprite.getFrameHeight(6);
                        highlightBottomHeight = buttonSprite.getFrameHeight(7);
                        // The highlight is a top, middle and bottom slice. Worked example: heights
                        // 4, 8 and 4 give 16; with fontHeight 10 the text sits 3 below the top and
                        // 3 above the bottom, and highlightGap = (4 - 3) + (4 - 3) = 2.
                        highlightHeight = highlightTopHeight + buttonSprite.getFrameHeight(8) + highlightBottomHeight;
                        highlightOffset = highlightHeight - fontHeight >> 1;
                        highlightBottomMargin = highlightHeight - fontHeight - highlightOffset;
                        highlightGap = highlightTopHeight - highlightOffset + (highlightBottomHeight - highlightBottomMargin);
                        highlightLeftWidth = buttonSprite.getFrameWidth(0);
                        highlightRightWidth = buttonSprite.getFrameWidth(3);
                        // No scroll record yet; 35 shorts hold five levels of seven.
                        scrollDepth = -1;
                        menuStack = new short[35];
                        break;
                    }
                    case 8:
                    {
                        // This event uses dangerZoneSprite, markers, the slot
                        // arrays and the other objects from event 5, plus the fonts from event 14.
                        // currentLevel must be set before it runs.
                        loadTexts(2);
                        // Step 8 sets up one level. It starts with the saved score as the running
                        // score.
                        setScore(getScore(true), false);
                        int background = currentLevel.y;
                        // The background is loaded only when missing or different, with a garbage
                        // collection on each side to make room for it.
                        if (backgroundSprite == null || loadedBackground != background)
                        {
                            backgroundSprite = null;
                            System.gc();
                            backgroundSprite = new Sprite(this, false, false, false);
                            backgroundSprite.load("/bg" + background + ".png", "/bg" + background + ".dat");
                            System.gc();
                        }
                        this.arenaSprite.layout(this);
                        // The bounds are cleared, then 0 and 2 get the board's left and right
                        // edges and 1 and 3 the top and bottom.
                        for (int k = 0; k < boundsX.length; k++)
                        {
                            boundsX[k] = 0;
                            boundsY[k] = 0;
                        }
                        int boardWidth = getPanelFrameWidth();
                        int boardLeft;
                        // A board narrower than the screen is centred; a wider one starts at 0.
                        if (176 > boardWidth)
                        {
                            boardLeft = 176 - boardWidth >> 1;
                        }
                        else
                        {
                            boardLeft = 0;
                        }
                        // board bounds in 16.16 fixed point
                        boundsX[0] = boardLeft << 16;
                        boundsX[2] = boardLeft + boardWidth << 16;
                        boundsY[1] = -BackgroundEffect.topMargin;
                        boundsY[3] = 208 << 16;
                        // A replay starts its score from 0 instead.
                        if (isReplay)
                        {
                            setScore(0, false);
                        }
                        int backgroundHeight = backgroundSprite.getFrameHeight(0);
                        int areaX = this.arenaSprite.x;
                        int areaWidth = this.arenaSprite.width;
                        GraphicsWrapper topFont = this.hudFont;
                        int topFontHeight = topFont.getHeight();
                        int iconHeight = hudBarSprite.getFrameHeight(11);
                        // The bar's content row fits both the digits icon and the HUD font.
                        int rowHeight = Math.max(iconHeight, topFontHeight);
                        barCapHeight = hudBarSprite.getFrameHeight(0);
                        int barBottomCap = hudBarSprite.getFrameHeight(4);
                        int areaRight = areaX + areaWidth;
                        int barTotal = barCapHeight + rowHeight + barBottomCap;
                        // Spare height below the background goes to a bottom bar only if it can
                        // hold a cap plus a line of text; otherwise it all goes to the top bar.
                        // Worked example: a 20-pixel bar and a 170-pixel background leave 18; with
                        // cap 4 and font 10 the minimum is 14, and 18 ≤ 20, so the bottom bar is
                        // 18. A spare of 30 would sum to 50 and split 25 and 25.
                        if (barTotal + backgroundHeight < 208)
                        {
                            int spare = 208 - (barTotal + backgroundHeight);
                            if (spare >= barCapHeight + font.getHeight())
                            {
                                if (spare <= barTotal)
                                {
                                    bottomBarHeight = spare;
                                }
                                else
                                {
                                    int sum = spare + barTotal;
                                    bottomBarHeight = sum >> 1;
                                    barTotal = sum - bottomBarHeight;
                                }
                            }
                            else
                            {
                                barTotal += spare;
                                bottomBarHeight = 0;
                            }
                        }
                        else
                        {
                            bottomBarHeight = 0;
                        }
                        topBarHeight = barTotal;
                        int rightCapWidth = hudBarSprite.getFrameWidth(8);
                        // Frame 5 at the left end and frame 8 at the right end are centred
                        // vertically in the bar.
                        barFrameY = topBarHeight - hudBarSprite.getFrameHeight(5) >> 1;
                        rightCapX = areaRight - rightCapWidth;
                        bottomRowY = topBarHeight;
                        bottomRightX = areaRight - hudBarSprite.getFrameWidth(7);
                        int innerHeight = topBarHeight - barCapHeight - barBottomCap;
                        barContentTop = barCapHeight;
                        barContentBottom = barContentTop + innerHeight;
                        // The text and the digits icon are each centred vertically inside the
                        // content band.
                        headerY = barContentTop + (innerHeight - topFontHeight >> 1);
                        digitsY = barContentTop + (innerHeight - iconHeight >> 1);
                        barEdgeHeight = hudBarSprite.getFrameHeight(3);
                        int barEndHeight = hudBarSprite.getFrameHeight(2);
                        // Frames 3 and 2 cap the band's top and bottom, and frame 1 is tiled
                        // between them.
                        barBottomStart = barContentBottom - barEndHeight;
                        barMiddleStart = barContentTop + barEdgeHeight;
                        barMiddleHeight = barBottomStart - barMiddleStart;
                        barIconX = areaX + (areaWidth - hudBarSprite.getFrameWidth(10) >> 1);
                        barRowY = barContentBottom + barBottomCap;
                        textBaseY = barRowY + hudBarSprite.getFrameHeight(10);
                        int centerWidth = hudBarSprite.getFrameWidth(9);
                        // Frame 9 is centred on the arena, with frames 12 and 13 to its left and
                        // right.
                        centerX = (areaWidth - centerWidth >> 1) + areaX;
                        leftCapX = centerX - hudBarSprite.getFrameWidth(12);
                        centerRight = centerX + centerWidth;
                        centerFrameY = barRowY - hudBarSprite.getFrameHeight(9);
                        int leftLimit = areaX + rightCapWidth;
                        capY = barRowY - hudBarSprite.getFrameHeight(12);
                        int centerEnd = centerX + centerWidth;
                        // The score text is centred between the centre piece and the right end
                        // piece.
                        scoreX = centerEnd + (rightCapX - centerEnd >> 1);
                        int digitPairWidth = topFont.charsWidth(new char[]{'9'}, 0, 1) * 2;
                        int timerCharWidth = warningFont.charsWidth(GraphicsWrapper.getText(131242), 2, 1);
                        int leftSpace = centerX - leftLimit;
                        // The timer and the digits group are centred in the space between the left
                        // end piece and the centre piece.
                        this.timerX = (leftSpace + timerCharWidth >> 1) + leftLimit;
                        int digitsWidth = hudBarSprite.getFrameWidth(11) + 1 + digitPairWidth;
                        digitsX = (leftSpace - digitsWidth >> 1) + leftLimit;
                        // Centre of the two digits that follow the icon and a 1-pixel gap.
                        digitsCenterX = digitsWidth + digitsX - (digitPairWidth >> 1);
                        // The bottom layer is built only when there is a bottom bar. With height
                        // 0, bottomBarImage is left as it was.
                        if (bottomBarHeight > 0)
                        {
                            bottomBarY = 208 - bottomBarHeight;
                            bottomBarMidY = bottomBarY + barCapHeight;
                            bottomBarFillY = bottomBarMidY + barEdgeHeight;
                            bottomBarFillHeight = 208 - bottomBarFillY;
                            int bottomWidth = this.arenaSprite.width;
                            bottomBarImage = ScaledImage.createBlank(bottomWidth, barCapHeight + barEdgeHeight + bottomBarFillHeight);
                            GraphicsWrapper bottomImage = bottomBarImage.getGraphics();
                            drawTiled(bottomImage, hudBarSprite, 0, 0, 0, bottomWidth, barCapHeight);
                            drawTiled(bottomImage, hudBarSprite, 3, 0, barCapHeight, bottomWidth, barEdgeHeight);
                            drawTiled(bottomImage, hudBarSprite, 1, 0, barCapHeight + barEdgeHeight, bottomWidth, bottomBarFillHeight);
                        }
                        // The top bar is rendered once into hudImage here; drawScreen only draws
                        // text over it.
                        hudImage = ScaledImage.createBlank(areaWidth, hudBarSprite.getFrameHeight(0) + hudBarSprite.getFrameHeight(3) + barMiddleHeight + hudBarSprite.getFrameHeight(2) + hudBarSprite.getFrameHeight(4));
                        GraphicsWrapper barImage = hudImage.getGraphics();
                        drawTiled(barImage, hudBarSprite, 0, 0, 0, areaWidth, hudBarSprite.getFrameHeight(0));
                        drawTiled(barImage, hudBarSprite, 3, 0, barContentTop, areaWidth, hudBarSprite.getFrameHeight(3));
                        drawTiled(barImage, hudBarSprite, 1, 0, barMiddleStart, areaWidth, barMiddleHeight);
                        drawTiled(barImage, hudBarSprite, 2, 0, barBottomStart, areaWidth, hudBarSprite.getFrameHeight(2));
                        drawTiled(barImage, hudBarSprite, 4, 0, barContentBottom, areaWidth, hudBarSprite.getFrameHeight(4));
                        hudBarSprite.drawFrame(barImage, 5, 0, barFrameY, false);
                        hudBarSprite.drawFrame(barImage, 8, rightCapX - areaX, barFrameY, false);
                        hudBarSprite.drawFrame(barImage, 12, leftCapX - areaX, capY, false);
                        hudBarSprite.drawFrame(barImage, 9, centerX - areaX, centerFrameY, false);
                        hudBarSprite.drawFrame(barImage, 13, centerRight - areaX, capY, false);
                        hudBarSprite.drawFrame(barImage, 10, barIconX - areaX, barRowY, false);
                        // The digits icon belongs to the chain count, so timed levels leave it
                        // out.
                        if (!dataSource.current.isTimed())
                        {
                            hudBarSprite.drawFrame(barImage, 11, digitsX - areaX, digitsY, false);
                        }
                        hudBarSprite.drawFrame(barImage, 6, 0, bottomRowY, false);
                        hudBarSprite.drawFrame(barImage, 7, bottomRightX - areaX, bottomRowY, false);
                        pointerY = topBarHeight - iconSprite.frameOffsetY[11];
                        this.arenaSprite.y = topBarHeight;
                        int areaHeight = 208 - topBarHeight - bottomBarHeight;
                        // Arena height and the part of a taller background scrolled above its top.
                        // getPanelTop subtracts index, so a 180-pixel background in a 150-pixel
                        // area shifts drawing up by 30.
                        this.arenaSprite.count = areaHeight;
                        if (backgroundHeight > areaHeight)
                        {
                            this.arenaSprite.index = backgroundHeight - areaHeight;
                        }
                        else
                        {
                            this.arenaSprite.index = 0;
                        }
                        int pointerOffset = (iconSprite.getFrameWidth(11) >> 1) + iconSprite.frameOffsetX[11];
                        int pointerMode;
                        int pointerX;
                        // Timed levels run at speed 1.0 (65536) with the limit from the level;
                        // untimed ones use the level's speed. The HUD pointer aims at the clock or
                        // at the chain digits.
                        if (currentLevel.isTimed())
                        {
                            gameSpeed = 65536;
                            deadlineMs = currentLevel.x;
                            pointerMode = 1;
                            timeWarning = false;
                            pointerX = this.timerX;
                        }
                        else
                        {
                            pointerMode = 0;
                            gameSpeed = currentLevel.baseValue;
                            pointerX = digitsCenterX;
                        }
                        // The pointer is stored at indicator position 0 or 1, centred horizontally
                        // on its target.
                        setTargetAt(pointerMode, pointerX - pointerOffset, pointerY);
                        for (int k = 0; k < statValues.length; k++)
                        {
                            statValues[k] = 0;
                        }
                        // Round award flags and switches are cleared for the new round.
                        for (int k = 0; k < 13; k++)
                        {
                            setFlag(k, 0, false);
                        }
                        for (int k = 0; k < 4; k++)
                        {
                            setSwitch(k, false);
                        }
                        showScoreBox = false;
                        completionPending = false;
                        gameBoard.reset();
                        gameBoard.clear();
                        backgroundEffect.setBackground(background);
                        backgroundEffect.reset();
                        inputOverlay.reset();
                        hudRenderer.clearActive();
                        overlay.reset();
                        for (int k = 0; k < animations.length; k++)
                        {
                            animations[k].reset(k);
                        }
                        focusedCursor.reset();
                        for (int k = 0; k < markers.length; k++)
                        {
                            markers[k].resetMarker();
                        }
                        flagMask = 0;
                        autoRepeat = false;
                        for (int k = 0; k < markerRows.length; k++)
                        {
                            markerRows[k] = 0;
                        }
                        // Thirteen timers are created and restarted for the round.
                        Sprite.initTimers(13);
                        for (int k = 0; k < 13; k++)
                        {
                            Sprite.resetTimer(k);
                        }
                        setRunning(false);
                        inputOverlay.start();
                        hudRenderer.start();
                        gameBoard.prepare();
                        resetState();
                        // Every popup slot is made free.
                        for (int k = 0; k < 40; k++)
                        {
                            popupAges[k] = -1;
                            popupLines[k] = null;
                        }
                        // Then every slot gets a fresh event holder.
                        createSlots();
                        for (int k = 0; k < 40; k++)
                        {
                            pendingEvents[k] = new Sprite(this);
                        }
                        break;
                    }
                    case 9:
                    {
                        playMusic(-1);
                        break;
                    }
                    case 10:
                    {
                        // Step 10 reads application properties for demo mode and the operator
                        // value; the listener and request queue serve the online screens.
                        demoMode = ((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYDEMOMODE") != null;
                        responseListener = new GraphicsWrapper();
                        int community = -1;
                        String appProperty = GameMidlet.getInstance().getAppProperty("OPERATORCOMMUNITY");
                        // One property value gives 1, another gives 2, and any other value or none
                        // leaves -1.
                        if (appProperty != null)
                        {
                            if (!appProperty.equals("IPC"))
                            {
                                if (appProperty.equals("SPR"))
                                {
                                    community = 2;
                                }
                            }
                            else
                            {
                                community = 1;
                            }
                        }
                        bonusValue = community;
                        // The request queue is created only when online screens are in use.
                        if (isUpgradeDue() && requestQueue == null)
                        {
                            requestQueue = new RequestQueue();
                        }
                        upgradeShown = true;
                        break;
                    }
                    case 11:
                        // Step 11 saves and clears the soft keys, and step 12 puts the saved ones
                        // back. In demo mode step 11 also reloads the profile.
                        hideSoftLabels();
                        if (needsUpgrade())
                        {
                            loadProfile();
                            playMusic(-1);
                        }
                        break;
                    case 12:
                        restoreSoftLabels();
                        break;
                    case 13:
                    {
                        // Step 13 caches soft key label texts by label index.
                        titleText = GraphicsWrapper.getLabel(0);
                        backLabel = GraphicsWrapper.getLabel(3);
                        helpText = GraphicsWrapper.getLabel(0);
                        labelYes = GraphicsWrapper.getLabel(0);
                        labelNo = GraphicsWrapper.getLabel(1);
                        exitLabel = GraphicsWrapper.getLabel(1);
                        pauseLabel = GraphicsWrapper.getLabel(4);
                        deleteLabel = GraphicsWrapper.getLabel(2);
                        acceptLabel = GraphicsWrapper.getLabel(0);
                        stopLabel = GraphicsWrapper.getLabel(1);
                        cancelLabel2 = GraphicsWrapper.getLabel(7);
                        GraphicsWrapper.getLabel(6);
                        GraphicsWrapper.getLabel(7);
                        savedLeftLabel = null;
                        loadingHelpText = null;
                        break;
                    }
                    case 14:
                        // Step 14 registers the font resources and creates the fonts. Step 7 and
                        // later steps need them, so it is queued first.
                        GraphicsWrapper.clearResources();
                        GraphicsWrapper.registerResources(new int[]{72}, "/shared");
                        GraphicsWrapper.registerResources(new int[]{73}, "/story");
                        GraphicsWrapper.registerResources(new int[]{80}, "/topbar");
                        GraphicsWrapper.registerResources(new int[]{65}, "/timer");
                        GraphicsWrapper.registerResources(new int[]{64}, "/score");
                        super.defaultFont = new GraphicsWrapper(72, false);
                        font = new GraphicsWrapper(72, false);
                        this.hudFont = new GraphicsWrapper(80, false);
                        warningFont = new GraphicsWrapper(65, false);
                        scoreFont = new GraphicsWrapper(64, false);
                        storyFont = new GraphicsWrapper(73, false);
                        break;
                    case 15:
                        // Step 15 loads the splash and licensor images; screens 3 and 5 drop them
                        // when they time out.
                        backgroundImage = new GraphicsWrapper("/splash.png");
                        licensorImage = new GraphicsWrapper("/licensor.png");
                        break;
                    case 17:
                        try
                        {
                            // Step 17 blocks this call for one second. It is queued last, so the
                            // loading screen stays up at least that long.
                            Thread.sleep(1000);
                            break;
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    default:
                        break;
                }
                // After each step the head moves on. Steps continue while some remain and the 100
                // ms budget is not used; otherwise the rest wait for the next tick.
                Thread.yield();
                queueHead = (queueHead + 1) % eventQueue.length;
                if (--queuedEventCount > 0)
                {
                    if (System.currentTimeMillis() - currentTimeMillis < 100)
                    {
                        continue;
                    }
                    break;
                }
                // Drained: the next queueLoadStep allocates a fresh buffer.
                queuedEventCount = 0;
                eventQueue = null;
                break;
            }
        }
        else if (!loadingPaused)
        {
            // Nothing queued: a zero total makes getLoadProgress return -65536, which the states
            // below treat as loading done.
            queuedEventTotal = 0;
        }
        // Online responses are processed on this thread once per tick.
        if (isUpgradeDue() && responseListener instanceof GraphicsWrapper)
        {
            ((GraphicsWrapper) responseListener).process(this);
        }
        int next;
        // Per-state handling; cases that set next fall through to replaceState(next) at the end.
        switch (peekState())
        {
            case 0:
                // State 0 loads the first splash image, then moves to state 1 once nothing is
                // queued.
                if (splashImage == null)
                {
                    splashImage = new GraphicsWrapper("/iplay.png");
                }
                if (getLoadProgress() == -65536)
                {
                    next = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                // States 1, 2 and 14 go to the menu state 6 when loading ends. While paused only
                // select is read, and it resumes loading.
                if (!loadingPaused)
                {
                    if (getLoadProgress() == -65536)
                    {
                        next = 6;
                        loadingPaused = false;
                        break;
                    }
                    return;
                }
                if (isAnyKeyPressed(BaseCanvas.ACTION_SELECT))
                {
                    loadingPaused = false;
                }
                return;
            case 3:
            case 4:
                // States 3 and 4 go to the picker, state 7.
                if (!loadingPaused)
                {
                    if (getLoadProgress() == -65536)
                    {
                        loadingPaused = false;
                        next = 7;
                        break;
                    }
                    return;
                }
                if (isAnyKeyPressed(BaseCanvas.ACTION_SELECT))
                {
                    loadingPaused = false;
                }
                return;
            case 5:
                // State 5 goes to state 8, which shows the score table.
                if (getLoadProgress() == -65536)
                {
                    next = 8;
                    break;
                }
                return;
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                // Menu states run the shared menu logic.
                updateScreen(elapsed);
                return;
            case 7:
                // The stage animation advances only when there is more than one stage.
                if (parentScreen.dataSource.getStageCount(this.unlockedDay) > 1)
                {
                    this.stageSprite.animate(false);
                }
                if (!closing)
                {
                    // slide the panel in before accepting input
                    if (contentY < restY)
                    {
                        // Worked example: with restY 60, contentY goes 20, 36, 52, then snaps to
                        // 60; panelY follows in steps of 16 and ends at 0.
                        contentY += 16;
                        if (contentY < restY)
                        {
                            panelY += 16;
                            return;
                        }
                        contentY = restY;
                        panelY = 0;
                        onSlideFinished();
                    }
                    if (stageChanged)
                    {
                        this.stageSprite.setAnimation("stage" + stageIndex);
                        stageChanged = false;
                    }
                    int unlocked = this.unlockedDay;
                    // In actionMode 1, select or key 21 closes the dialog and moves on, while key
                    // 22 or a back request closes it and returns to state 6. Any other mode runs
                    // the level picker.
                    switch (actionMode)
                    {
                        case 1:
                            if (!parentScreen.isAnyKeyPressed(BaseCanvas.ACTION_SELECT) && !parentScreen.isKeyPressed(21))
                            {
                                if (!parentScreen.isKeyPressed(22) && !BaseCanvas.isRightSoftKeyPressed())
                                {
                                    return;
                                }
                                // Cancel leaves the dialog and returns to the menu state.
                                actionMode = 0;
                                closeDialog();
                                replaceState(6);
                                return;
                            }
                            actionMode = 0;
                            closeDialog();
                            // After confirming, an enabled service goes to transition 2. Without
                            // services, the full game goes to transition 5 and the demo goes
                            // straight to state 6.
                            if (!isUpgradeDue())
                            {
                                if (!needsUpgrade())
                                {
                                    queueCommand(5);
                                    return;
                                }
                                replaceState(6);
                                return;
                            }
                            queueCommand(2);
                            return;
                        default:
                            if (!parentScreen.isAnyKeyPressed(BaseCanvas.ACTION_SELECT) && !parentScreen.isKeyPressed(21))
                            {
                                // Previous and next move the cursor through levels 0 to 29.
                                if (!parentScreen.isAnyKeyPressed(BaseCanvas.ACTION_PREVIOUS))
                                {
                                    if (!parentScreen.isAnyKeyPressed(BaseCanvas.ACTION_NEXT))
                                    {
                                        if (!parentScreen.isKeyPressed(22) && !BaseCanvas.isRightSoftKeyPressed())
                                        {
                                            return;
                                        }
                                        replaceState(6);
                                        return;
                                    }
                                    // currentIndex wraps over 30 levels, 0 to 29, in both
                                    // directions.
                                    currentIndex++;
                                    if (currentIndex == 30)
                                    {
                                        currentIndex = 0;
                                    }
                                    updateStatusLine();
                                    updateStartKey();
                                    return;
                                }
                                currentIndex--;
                                if (currentIndex < 0)
                                {
                                    currentIndex = 29;
                                }
                                updateStatusLine();
                                updateStartKey();
                                return;
                            }
                            // Only reached levels can start, and one below unlockedDay is a
                            // replay. The panel slides out before state 13 starts.
                            if (currentIndex <= unlocked)
                            {
                                fromNameEntry = false;
                                isReplay = currentIndex < unlocked;
                                levelIndex = currentIndex;
                                queueCommand(13);
                                return;
                            }
                            return;
                    }
                }
                // While closing, the panel scrolls down; once scrollStep stops, the queued state
                // starts.
                if (!scrollStep())
                {
                    replaceState(pendingCommand);
                    return;
                }
                return;
            case 10:
                // Key 22 pauses in every mode.
                if (isKeyPressed(22))
                {
                    pauseGame();
                }
                switch (mode)
                {
                    case 1:
                    {
                        // Mode 1, the intro: the board and the overlay run at a fixed full step
                        // each tick.
                        gameBoard.update(65536);
                        inputOverlay.update(65536);
                        gameBoard.updateEffects();
                        gameBoard.updateState();
                        boolean finished = false;
                        // Select skips the intro. Otherwise it ends when any marker's count
                        // reaches 0 or, in versus levels, when a number is entered.
                        if (!isAnyKeyPressed(BaseCanvas.ACTION_SELECT))
                        {
                            if (!dataSource.current.isVersus())
                            {
                                for (int k = 0; k < markers.length; k++)
                                {
                                    markers[k].advance(65536);
                                    markers[k].updateMarker();
                                }
                                for (int k = 0; k < markers.length; k++)
                                {
                                    if (markers[k].count == 0)
                                    {
                                        finished = true;
                                    }
                                }
                            }
                            else
                            {
                                numberInput.updateNumberInput();
                                finished = numberInput.isNumberEntered();
                            }
                            if (finished)
                            {
                                layoutPanels();
                                return;
                            }
                            return;
                        }
                        if (dataSource.current.isVersus())
                        {
                            numberInput.cancelNumberInput();
                        }
                        layoutPanels();
                        return;
                    }
                    case 2:
                        break;
                    case 3:
                        // Mode 3: one marker runs while the game goes on; once its count is 0 and
                        // the HUD and popups are idle, the round ends with the 1000 ms hold.
                        markers[0].advance(65536);
                        markers[0].updateMarker();
                        updateGame(elapsed);
                        if (markers[0].count == 0 && hudRenderer.isIdle() && popupsAndEffectsDone())
                        {
                            completionPending = true;
                            Sprite.resetTimer(10);
                            enterMode(5);
                            return;
                        }
                        return;
                    case 4:
                        // Mode 4 waits for select, then scores the round without the hold.
                        if (isAnyKeyPressed(BaseCanvas.ACTION_SELECT))
                        {
                            enterMode(5);
                            return;
                        }
                        return;
                    case 5:
                        // Mode 5: after the hold the round is scored, and a replay only shows the
                        // results.
                        if (completionPending && Sprite.getElapsed(10) <= 1000)
                        {
                            return;
                        }
                        finishRound();
                        if (!isReplay)
                        {
                            if (canAct())
                            {
                                hudRenderer.show(dataSource.current.width);
                            }
                            // unlockedDay becomes the finished level's index + 1, and the saved
                            // score becomes the time, accuracy and level bonuses plus the running
                            // score.
                            this.unlockedDay = dataSource.index + 1;
                            setScore(getTimeBonus() + getAccuracyBonus() + getLevelBonus() + getScore(false), true);
                            int unlocked = this.unlockedDay;
                            // The next level becomes the default when this level was the furthest
                            // one reached.
                            if (dataSource.index >= unlocked - 1 && unlocked < 30)
                            {
                                levelIndex = unlocked;
                            }
                            this.totalPoints = getStat(0) + this.totalPoints;
                            int finishedLevel = dataSource.index;
                            // Each award is earned this round (group 0) when it is not already
                            // saved (group 1) and its test passes. Awards 8 and 11 are set on
                            // finishing levels 14 and 29 whether saved or not, and 12 only without
                            // the unlock code.
                            if (!getFlag(0, 1) && getStat(6) > 1)
                            {
                                setFlag(0, 0, true);
                            }
                            int points = this.totalPoints;
                            if (!getFlag(1, 1) && points >= 100)
                            {
                                setFlag(1, 0, true);
                            }
                            if (!getFlag(2, 1) && points >= 1000)
                            {
                                setFlag(2, 0, true);
                            }
                            if (!getFlag(3, 1) && points >= 2500)
                            {
                                setFlag(3, 0, true);
                            }
                            if (!getFlag(4, 1) && getStat(5) >= 5)
                            {
                                setFlag(4, 0, true);
                            }
                            if (!getFlag(5, 1) && getSwitch(3))
                            {
                                setFlag(5, 0, true);
                            }
                            if (!getFlag(6, 1) && !getSwitch(0))
                            {
                                setFlag(6, 0, true);
                            }
                            if (!getFlag(7, 1) && getSwitch(2))
                            {
                                setFlag(7, 0, true);
                            }
                            if (finishedLevel == 14)
                            {
                                setFlag(8, 0, true);
                            }
                            if (!getFlag(9, 1) && !getSwitch(1))
                            {
                                setFlag(9, 0, true);
                            }
                            if (!getFlag(10, 1) && getStat(6) >= 4)
                            {
                                setFlag(10, 0, true);
                            }
                            if (finishedLevel == 29)
                            {
                                setFlag(11, 0, true);
                                if (!bonusUnlocked)
                                {
                                    setFlag(12, 0, true);
                                }
                            }
                            // Newly earned awards join the saved set, then the saved set joins
                            // group 2, before the profile is written.
                            mergeAwardFlags(0, 1);
                            mergeAwardFlags(1, 2);
                            persistProfile(-1);
                            playMusic(-1);
                            // State 17 records the high score next.
                            replaceState(17);
                            return;
                        }
                        replaceState(11);
                        return;
                    case 6:
                        // Mode 6 waits until popups and effects finish, then scores the round
                        // through mode 5 with the hold.
                        updateGame(elapsed);
                        if (popupsAndEffectsDone())
                        {
                            completionPending = true;
                            Sprite.resetTimer(10);
                            enterMode(5);
                            return;
                        }
                        return;
                    case 7:
                        // Mode 7: select ends the round without saving once more than four items
                        // are on the field; otherwise play goes on below.
                        if (isAnyKeyPressed(BaseCanvas.ACTION_SELECT) && backgroundEffect.itemCount > 4)
                        {
                            finishRound();
                            cleanupRound();
                            replaceState(11);
                            return;
                        }
                        break;
                    case 8:
                        // Mode 8 ends the round without saving after the hold.
                        if (completionPending && Sprite.getElapsed(10) <= 1000)
                        {
                            return;
                        }
                        finishRound();
                        cleanupRound();
                        replaceState(11);
                        return;
                    default:
                        return;
                }
                // Modes 2 and 7 continue here. In versus levels a pressed digit key sets the
                // number, the lowest pressed key winning.
                if (dataSource.current.isVersus() && numberInput.active)
                {
                    for (int key = 0; key <= 9; key++)
                    {
                        if (isKeyPressed(key))
                        {
                            numberInput.width = key;
                            break;
                        }
                    }
                }
                updateGame(elapsed);
                return;
            case 13:
                // Level loaded: the ready screen, state 18.
                if (getLoadProgress() == -65536)
                {
                    next = 18;
                    break;
                }
                return;
            case 15:
                // Language reload done: the menu.
                if (getLoadProgress() == -65536)
                {
                    next = 6;
                    break;
                }
                return;
            case 17:
                // State 17 shows the online prompt when due; otherwise it moves on to the results,
                // state 11.
                if (isUpgradeDue() && !upgradeShown)
                {
                    updateScreen(elapsed);
                    return;
                }
                next = 11;
                break;
            case 18:
                // Ready screen: select or any key starts play.
                if (!isAnyKeyPressed(BaseCanvas.ACTION_SELECT) && !BaseCanvas.isAnyKeyPressed())
                {
                    return;
                }
                next = 10;
                break;
            default:
                return;
        }
        replaceState(next);
    }


    /**
     * Draws rows[from..to), each a font height plus extraSpacing below the last, and returns the
     * block's height. The anchor's vertical bits place the block and its horizontal bits pass
     * through to each line, which is drawn with bit 16 set.
     */
    public static int drawRows(GraphicsWrapper gw, char rows[][], int from, int to, GraphicsWrapper font, int x, int y, int extraSpacing, int anchor) {
        // to is clamped to the array length; from must not exceed it.
        if (to > rows.length)
            to = rows.length;
        // 0x32 keeps bits 32, 16 and 2 for the vertical test; 0xd keeps bits 8, 4 and 1 for the
        // horizontal placement.
        int vertical = anchor & 0x32;
        int step = font.getHeight() + extraSpacing;
        // No spacing follows the last row: 4 rows of font height 10 with spacing 3 give 4 * 13 - 3
        // = 49.
        int totalHeight = (to - from) * step - extraSpacing;
        int horizontal = anchor & 0xd;
        // Vertical bit 32 alone ends the block at y, and bit 2 alone centres it on y; any other
        // combination starts it at y.
        if (vertical == 32) {
            y -= totalHeight;
        } else if (vertical == 2) {
            y -= totalHeight >> 1;
        }
        for (int i = from; i < to;) {
            font.drawChars(gw, rows[i], 0, rows[i].length, x, y, horizontal | 0x10);
            i++;
            y += step;
        }
        return totalHeight;
    }

    /**
     * Centres the source's message lines between top and top+panelHeight, HCENTER|TOP at x 88. It
     * returns the y below the last line, or top unchanged when there are no lines.
     */
    private int drawCenteredRows(GraphicsWrapper gw, GraphicsWrapper source, int top) {
        char lines[][] = source.getMessageLines();
        if (lines != null) {
            // lineHeight is fontHeight + 3, so subtracting 3 drops the gap after the last line.
            int totalHeight = lineHeight * lines.length - 3;
            // Additive binds tighter than shift, so this is top + ((panelHeight - totalHeight) / 2).
            int y = top + (panelHeight - totalHeight >> 1);
            for (int i = 0; i < lines.length; i++) {
                font.drawChars(gw, lines[i], 0, lines[i].length, 88, y, 17);
                y += lineHeight;
            }

            return y;
        } else {
            return top;
        }
    }

    /**
     * Builds a type-128 score list. Entries are numbered from 1 and stop at 10 or at the first
     * null name, and paintScreen highlights row highScorePosition.
     */
    public final GraphicsWrapper buildMenu(int caller, char leftLabel[], int leftCommand, char rightLabel[], int rightCommand) {
        setPrompt(caller, 128, GraphicsWrapper.getText(51), leftLabel, leftCommand, rightLabel, rightCommand);
        int count = 0;
        while (count < 10 && highScoreNames[count] != null)
            count++;

        for (int i = 0; i < count; i++)
            addEntry(caller, i + 1, formatLabel(i + 1, highScoreNames[i], highScores[i]), null, -1);

        return finishBuild();
    }

    /**
     * Hands the view under construction to the caller and clears the builder, so the next
     * setPrompt starts afresh.
     */
    public final GraphicsWrapper finishBuild() {
        GraphicsWrapper gw = graphics;
        graphics = null;
        // With no entries added, the view gets no items.
        if (commands != null) {
            int ind = 0;
            gw.setItemCount(commands.size() / 2);
            int cmd[];
            while (ind < commands.size()) {
                cmd = (int[]) commands.elementAt(ind + 1);
                // The item index is the pair index. The position goes in with the lines, and the
                // target is stored as the item value.
                gw.setItem(ind / 2, (char[][]) commands.elementAt(ind), cmd[0]);
                gw.setItemValue(ind / 2, cmd[1]);
                ind += 2;
            }
            commands = null;
        }
        return gw;
    }

    /**
     * Rewraps the picker's status line: the confirm text in dialog mode, otherwise text 65702
     * filled with the cursor level's label.
     */
    private void updateStatusLine() {
        subtitleLines = null;
        switch (actionMode) {
        case 1:
            subtitleLines = splitTextLines(font, GraphicsWrapper.getText(65704), 176, null);
            break;

        default:
            char msg[] = (new StringBuffer()).append("").append(parentScreen.dataSource.getLabel(currentIndex)).toString().toCharArray();
            statusArgs[0] = msg;
            subtitleLines = splitTextLines(font, GraphicsWrapper.getText(65702), 176, statusArgs);
            break;
        }
    }

    /**
     * Builds a score row as the position, text 65694, the name, text 65693 and the score. Names
     * over six characters keep their first six followed by text 65; e.g. an eight-letter name
     * loses its last two letters.
     */
    public final char[] formatLabel(int position, char name[], int score) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(position);
        buffer.append(GraphicsWrapper.getText(65694));
        buffer.append(" ");
        StringBuffer nameBuf = new StringBuffer();
        if (name.length > 6) {
            nameBuf.append(name, 0, 6);
            nameBuf.append(GraphicsWrapper.getText(65));
        } else if (name.length != 0) {
            nameBuf.append(name, 0, name.length);
        }
        buffer.append(nameBuf.toString().toCharArray());
        buffer.append(" ");
        buffer.append(GraphicsWrapper.getText(65693));
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    /**
     * Formats value with a number template. The run of '0', '#' and separator characters becomes
     * the digits of |value|, filled right to left. Characters around the run pass through when
     * they are spaces or sign characters matching the sign of value, and the currency sign U+00A4
     * is replaced by symbol.
     */
    public static String formatNumber(long value, char[] template, String symbol, char[] positiveChars, char[] negativeChars, char separator, char otherSeparator) {
        // 0: before the digit run, 1: inside it, 2: after it
        int state = 0;
        // Characters that belong to the digit run.
        String validFormats = new String(new char[] { '0', '#', separator, otherSeparator });
        String positiveSet = new String(positiveChars);
        String negativeSet = new String(negativeChars);
        int partBegin = 0;
        StringBuffer result = new StringBuffer(template.length + 1 + 1);
        for (int i = 0; i < template.length; i++) {
            int partEnd = partBegin - 1;
            char c = template[i];
            if (validFormats.indexOf(c) >= 0) {
                if (state == 0) {
                    partBegin = i;
                    state = 1;
                }
                // A run reaching the template's last character is formatted here.
                if (i == template.length - 1)
                    partEnd = i;
            } else if (state == 1) {
                state = 2;
                partEnd = i - 1;
            }
            if (partEnd >= partBegin) {
                long partial = value >= 0L ? value : -value;
                boolean done = false;
                StringBuffer part = new StringBuffer(partEnd - partBegin + 1);
                // Right to left, '0' always writes a digit and '#' writes one only while digits
                // remain, so '#,##0' gives 5 for 5 and 1,234 for 1234.
                for (int j = partEnd; j >= partBegin && !done; j--) {
                    char z = template[j];
                    if (z != separator && z != otherSeparator) {
                        if (z != '0' && partial <= 0L) {
                            done = true;
                        } else {
                            part.insert(0, (char) (48L + partial % 10L));
                            partial /= 10L;
                        }
                    } else if (j > partBegin && (partial > 0L || template[j - 1] == '0')) {
                        part.insert(0, z);
                    }
                }

                result.append(part.toString());
            }
            // Outside the run only spaces, matching sign characters and the currency sign are
            // copied.
            if (state == 0 || state == 2) {
                if (c == ' ' || (value >= 0L && positiveSet.indexOf(c) >= 0) || (value < 0L && negativeSet.indexOf(c) >= 0)) {
                    result.append(c);
                } else if (c == '\u00a4' && !symbol.equals("")) {
                    result.append(symbol);
                }
            }
        }

        // An empty result, or a one-character result while a symbol is set, gets a '0' appended.
        if (result.length() == 0 || result.length() == 1 && !symbol.equals(""))
            result.append('0');
        return result.toString();
    }

    /**
     * Fills the area with copies of one frame, column by column; the last column and row are cut
     * to fit. E.g. a width of 50 with 16-wide tiles draws 4 columns, the last 2 pixels wide. A
     * zero-size frame draws nothing.
     */
    public static void drawTiled(GraphicsWrapper g, Sprite spr, int frame, int areaX, int areaY, int areaWidth, int areaHeight) {
        int tileWidth = spr.getFrameWidth(frame);
        int tileHeight = spr.getFrameHeight(frame);
        if (tileWidth == 0 || tileHeight == 0)
            return;
        boolean fillVertical = false;
        boolean fillHorizontal = false;
        int cols = areaWidth / tileWidth;
        if (areaWidth % tileWidth != 0) {
            fillHorizontal = true;
            cols++;
        }
        int rows = areaHeight / tileHeight;
        if (areaHeight % tileHeight != 0) {
            fillVertical = true;
            rows++;
        }
        int currX = areaX;
        int tw = tileWidth;
        int th = tileHeight;
        for (int col = 0; col < cols; col++) {
            int currY = areaY;
            for (int row = 0; row < rows; row++) {
                if (fillHorizontal)
                    tw = Math.min(tileWidth, (areaX + areaWidth) - currX);
                if (fillVertical)
                    th = Math.min(tileHeight, (areaY + areaHeight) - currY);
                spr.drawFrameRegion(g, frame, currX, currY, tw, th, false);
                currY += tileHeight;
            }

            currX += tileWidth;
        }
    }

    /**
     * Outlined bar with a red fill proportional to getLoadProgress. Worked example: width 176
     * gives 70 * 1760 / 1000 = 123, centred at x 26; val 2080 gives height 8; progress 0.5 fills
     * (123 - 3) / 2 = 60 pixels.
     */
    private final void drawProgressBar(GraphicsWrapper g, int y, int val) {
        int progress = getLoadProgress();
        // Screens other than state 1 size the bar to the panel width.
        int screenWidth = peekState() != 1 ? getPanelWidth() : 176;
        int barWidth = (70 * (screenWidth * 1000 / 100)) / 1000;
        int x = 176 - barWidth >> 1;
        g.setColor(0);
        int top = y + 1;
        int height = (4 * val) / 1000 + 0;
        g.drawRect(x, top, barWidth, height);
        g.setColor(0xab0009);
        g.fillRect(x + 2, top + 2, BackgroundEffect.fixedMul(barWidth - 3 << 16, progress) >> 16, height - 3);
    }

    /**
     * Soft key labels on the bottom line: the left one at x 1, the right one ending 1 pixel from
     * the right edge; null labels are skipped.
     */
    public final void drawTitles(GraphicsWrapper gw, char leftText[], char rightText[]) {
        int y = 208 - font.getHeight();
        gw.setColor(0);
        if (leftText != null)
            font.drawChars(gw, leftText, 0, leftText.length, 1, y, 20);
        if (rightText != null)
            font.drawChars(gw, rightText, 0, rightText.length, 176 - font.charsWidth(rightText, 0, rightText.length) - 1, y, 20);
    }

    /**
     * Returns nickname itself unless it is cut. A cut result is 12 chars: the first 9 followed
     * by "...". A null banner becomes an empty array.
     */
    public final char[] getNickname(boolean truncate) {
        if (nickname == null)
            nickname = new char[0];
        char text[] = nickname;
        if (truncate && text.length > 12) {
            text = new char[12];
            System.arraycopy(nickname, 0, text, 0, 12);
            System.arraycopy("...".toCharArray(), 0, text, text.length - 3, 3);
        }
        return text;
    }

    public final void setScreen(int screen) {
        // The old id is read before screenId is overwritten because buildScreen needs both.
        // refreshScreen runs only on a real change.
        int oldScreen = screenId;
        screenId = screen;
        // The new screen's timeout and interval count from zero.
        screenTime = 0L;
        intervalTime = 0L;
        menuView = buildScreen(screen, oldScreen);
        menuView.setScreenId(screenId);
        // Soft keys follow the new view.
        leftSoftKey = menuView.getLeftCommand();
        rightSoftKey = menuView.getRightCommand();
        if (screen != oldScreen)
            refreshScreen(menuView, screen);
    }

    /**
     * Counts a hit on counter index and returns true on the hit that reaches value, which resets
     * the counter; with value 3 the third call returns true.
     */
    public final boolean matchesKey(int index, int value) {
        recordHit(index);
        if (hitCounts[index] == value) {
            clearHitCount(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the last name character and ends any letter being composed, so the next key starts a
     * new one; returns false on an empty name.
     */
    public final boolean deleteInputChar() {
        if (inputBuffer.length != 0) {
            char newMsg[] = new char[inputBuffer.length - 1];
            System.arraycopy(inputBuffer, 0, newMsg, 0, inputBuffer.length - 1);
            inputBuffer = newMsg;
            redrawState();
            tapIndex = 0;
            lastTapKey = -1;
            composing = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the last digit of the password and rebuilds the screen; returns false when it is
     * empty.
     */
    public final boolean deletePasswordChar() {
        if (passwordInput.length != 0) {
            char newMsg[] = new char[passwordInput.length - 1];
            System.arraycopy(passwordInput, 0, newMsg, 0, passwordInput.length - 1);
            passwordInput = newMsg;
            redrawState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * True in mode 2, and in mode 0 or any mode not listed; these are the modes in which the input
     * overlay is drawn and play codes act.
     */
    public final boolean isInputState() {
        int ns = mode;
        return ns != 5 && ns != 3 && ns != 4 && ns != 6 && ns != 1 && ns != 7 && ns != 8;
    }

    /**
     * Only the first 40 popup ages are checked; a negative age counts as no popup. The result is true
     * only when the HUD is also idle and no effect is running.
     */
    private boolean popupsAndEffectsDone() {
        boolean allEmpty = true;
        for (int i = 0; i < 40; i++)
            if (popupAges[i] >= 0) {
                allEmpty = false;
                break;
            }

        if (allEmpty && hudRenderer.isIdle() && !overlay.isRunning())
            return true;
        else
            return false;
    }

    /**
     * True when any award was earned this round (group 0).
     */
    public final boolean hasAnyFlag() {
        for (int i = 0; i < 13; i++)
            if (awardFlags[0][i])
                return true;

        return false;
    }

    /**
     * Pauses all 13 timers and pushes the pause state 9; resuming into state 10 resumes them.
     */
    public final void resetFlags() {
        for (int i = 0; i < 13; i++)
            Sprite.pauseTimer(i);

        pushState(9);
    }

    /**
     * Resets all five hit counters.
     */
    public final void clearHitCounts() {
        for (int i = 0; i < 5; i++)
            clearHitCount(i);

    }

    /**
     * Acts on the selected item's target: -3 does nothing, -1 hands the screen to handleAction,
     * and any other value is the screen to show.
     */
    private void advanceState() {
        int commandId = menuView.getItemTargets()[menuView.getSelectedIndex()];
        switch (commandId) {
        case -3: 
            break;

        case -1: 
            handleAction(menuView, screenId);
            break;

        default:
            setScreen(commandId);
            break;
        }
    }

    private final void toggleScreen() {
        // Only when bonusValue is 2 does this swap screens 39 and 40. Other screens are left
        // alone.
        if (bonusValue == 2) {
            int newScreen = -1;
            switch (screenId) {
            case 39:
                newScreen = 40;
                break;

            case 40:
                newScreen = 39;
                break;
            }
            if (newScreen != -1)
                setScreen(newScreen);
        }
    }

    /**
     * Leaves the result screens. From screen 27, a finished non-replay round with a goal note or
     * new awards first shows screen 28 through state 12; otherwise it continues as screen 28 does.
     */
    public final void handleKeyEvent(int screen) {
        switch (screen) {
        default:
            break;

        case 27:
            if (!isReplay && mode == 5)
                if (canAct() || hasAnyFlag()) {
                    replaceState(12);
                    break;
                }
        case 28:
            // Replays return to the picker through state 3. A finished round goes to state 3 after
            // a stage's last level, to state 4 when all 30 are done, and otherwise to state 13
            // with levelIndex as the result step left it; a round that ended another way reloads
            // through state 13.
            resetMenu();
            int nextState = 13;
            if (!isReplay)
                if (mode == 5) {
                    if (unlockedDay < 30) {
                        if (dataSource.isLastOfStage(dataSource.selectedIndex)) {
                            markAdvanced();
                            nextState = 3;
                        }
                    } else {
                        markAdvanced();
                        nextState = 4;
                    }
                } else {
                    nextState = 13;
                }
            else
                nextState = 3;
            replaceState(nextState);
            break;
        }
    }

    /**
     * Screen timeouts and skips: screen 3 moves to 5, screen 5 to the main menu (or straight to a
     * level in demo mode), screens 4 and 22 wait, and on any other screen cancelRequest runs when
     * online is due.
     */
    public final void onScreenTimeout(int screen) {
        switch (screen) {
        default:
            if (isUpgradeDue())
                cancelRequest(screen);
            break;

        case 4:
        case 22:
            break;

        case 3:
            licensorImage = null;
            setScreen(5);
            break;

        case 5:
            backgroundImage = null;
            if (needsUpgrade()) {
                replaceState(13);
                break;
            }
            // The menu panel starts low, one font height above bottomEdge, so scrollStep can slide
            // it up to endRow.
            contentY = bottomEdge - fontHeight;
            setSlotRange(0, 0);
            setScreen(6);
            hideSoftLabels();
            break;
        }
    }

    public final void onRouteLoaded(int requestId, int code, String message) {
        // -1 means no score is queued. Otherwise the queued score becomes the pending one and is
        // submitted, to "ADVANCED" past level 19.
        if (queuedScore == -1) {
            setPendingScore(-1, -1);
            char messageChars[];
            if (message != null)
                messageChars = message.toCharArray();
            else
                messageChars = null;
            serverMessage = messageChars;
            // With no further score waiting, the server message shows on screen 59.
            setScreen(59);
        } else {
            setPendingScore(queuedScore, pendingScoreLevel);
            queuedScore = -1;
            if (pendingScoreLevel <= 19)
                requestQueue.enqueueRoute(pendingScore, "", null, responseListener);
            else
                requestQueue.enqueueRoute(pendingScore, "ADVANCED", null, responseListener);
        }
    }

    /**
     * Keeps the failure code, which screen 41 uses to choose between a generic text and the
     * server's message.
     */
    public final void onNamedFailed(int requestId, String message, int code) {
        resultCode = code;
        if (message == null)
            message = "";
        serverMessage = message.toCharArray();
        setScreen(41);
    }

    /**
     * An empty list shows screen 50; otherwise the names are kept for screen 51.
     */
    public final void onRecommendLoaded(int requestId, String gameNames[]) {
        int nextScreen = 51;
        if (gameNames.length == 0)
            nextScreen = 50;
        else
            nameList = gameNames;
        setScreen(nextScreen);
    }

    /**
     * saved picks the carried score, whose level is recorded with it; otherwise the running score
     * is set.
     */
    public final void setScore(int score, boolean saved) {
        if (saved) {
            savedScore = score;
            if (dataSource != null)
                savedScoreLevel = dataSource.selectedIndex;
        } else {
            currentScore = score;
        }
    }

    /**
     * Reloads the profile after an abandoned round while keeping the bonus flag held in memory.
     */
    public final void restoreState() {
        int lastLevel = levelIndex;
        boolean savedBonusUnlocked = bonusUnlocked;
        // reloadSettings may overwrite the bonus flag and level. The bonus flag is always put
        // back, with a refresh if it changed; the level is put back only when isReplay is set.
        loadProfile();
        if (bonusUnlocked != savedBonusUnlocked) {
            bonusUnlocked = savedBonusUnlocked;
            persistProfile(-1);
        }
        if (isReplay)
            levelIndex = lastLevel;
    }

    /**
     * A colour is free when neither the cursor nor any field item has it.
     */
    public final boolean isSlotFree(int color) {
        if (focusedCursor.color != color) {
            for (int i = 0; i < backgroundEffect.itemCount; i++)
                if (backgroundEffect.items[i].color == color)
                    return false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the indices of number-input groups that no locked type-3 item needs and that are not
     * already complete, or null when none remain. tmp marks excluded groups with -1, and tmpLength
     * counts the ones left.
     */
    public final byte[] collectUnusedKeys() {
        byte tmp[] = new byte[numberInput.getGroupCount()];
        int tmpLength = tmp.length;
        for (int i = 0; i < backgroundEffect.itemCount; i++) {
            int color = backgroundEffect.items[i].color;
            if (backgroundEffect.types[color] == 3 && !numberInput.isUnlocked(color)) {
                int index = numberInput.getGroupIndex(color);
                if (tmp[index] == 0) {
                    tmpLength--;
                    tmp[index] = -1;
                }
            }
        }

        for (byte i = 0; i < tmp.length; i++) {
            if (tmp[i] != 0 || !numberInput.groups[i].isComplete())
                continue;
            tmp[i] = -1;
            tmpLength--;
        }

        if (tmpLength > 0) {
            byte result[] = new byte[tmpLength];
            tmpLength = 0;
            for (byte i = 0; i < tmp.length; i++)
                if (tmp[i] == 0)
                    result[tmpLength++] = i;

            return result;
        } else {
            return null;
        }
    }

    public final GraphicsWrapper buildTextPage(int screen, int type, int titleTextId, int bodyTextId, char args[][], int previousScreen) {
        // When the screen is built again, the active renderer is reused and only its left
        // command is updated.
        if (previousScreen != screen) {
            setPrompt(screen, type, GraphicsWrapper.getText(titleTextId), cancelLabel2, -2, backLabel, previousScreen);
            addEntry(screen, 0, GraphicsWrapper.getText(bodyTextId), args, -1);
            return finishBuild();
        }
        GraphicsWrapper gw = menuView;
        // On the last page the left key disappears (-3); before it, it reads cancel.
        if (isLastPage())
            gw.setLeftCommand(null, -3);
        else
            gw.setLeftCommand(cancelLabel2, -2);
        return gw;
    }

    /**
     * Help pages 16, 18 and 19 and the deletion page 17 are text pages; 15 and 56 are the help
     * menu, and only 15, the main menu's, adds the entry to screen 20.
     */
    public final GraphicsWrapper buildHelpScreen(int screen, int previousScreen) {
        int titleTextId;
        int bodyTextId;
        char args[][];
        switch (screen) {
        case 16:
            titleTextId = 61;
            bodyTextId = 64;
            args = null;
            break;

        case 17:
            return buildTextPage(screen, 256, 60, 66, new char[][] { deleteLabel }, previousScreen);

        case 18:
            titleTextId = 62;
            bodyTextId = 67;
            args = null;
            break;

        case 19:
            titleTextId = 63;
            bodyTextId = 68;
            args = null;
            break;

        case 15:
        case 56:
            setPrompt(screen, 1, GraphicsWrapper.getText(14), helpText, -2, backLabel, previousScreen);
            args = null;
            addEntry(screen, 0, GraphicsWrapper.getText(61), args, 16);
            addEntry(screen, 1, GraphicsWrapper.getText(60), args, 17);
            addEntry(screen, 2, GraphicsWrapper.getText(62), args, 18);
            addEntry(screen, 3, GraphicsWrapper.getText(63), args, 19);
            if (screen == 15)
                addEntry(screen, 4, GraphicsWrapper.getText(65687), args, 20);
            return finishBuild();

        // Unknown screens get null.
        default:
            return null;
        }
        return buildTextPage(screen, 256, titleTextId, bodyTextId, args, previousScreen);
    }

    /**
     * Wraps label with its args to the panel width and queues it with position and target; the id
     * argument is not stored.
     */
    public final void addEntry(int id, int position, char label[], char args[][], int target) {
        char formattedLabel[][] = renderMessage(label, args);
        if (commands == null)
            commands = new Vector(2);
        commands.addElement(formattedLabel);
        commands.addElement(new int[] { position, target });
    }

    /**
     * Starts a new view: id and type go into its properties, the title is wrapped to the panel
     * width, and both soft keys are set; entries follow through addEntry and finishBuild.
     */
    public final void setPrompt(int id, int type, char title[], char leftLabel[], int leftTarget, char rightLabel[], int rightTarget) {
        graphics = new GraphicsWrapper(false);
        int props[] = graphics.getProperties();
        props[0] = id;
        props[1] = type;
        props[5] = -1;
        props[6] = -1;
        graphics.initialize();
        char formattedTitle[][] = title != null ? renderMessage(title, null) : null;
        graphics.setMessageLines(formattedTitle);
        graphics.setDetailLines(null);
        graphics.setLeftCommand(leftLabel, leftTarget);
        graphics.setRightCommand(rightLabel, rightTarget);
        graphics.setData(null);
    }

    /**
     * Called when the canvas is interrupted. Loading screens toggle their paused message, menus on
     * screens 1, 3 and 5 push the resume prompt state 16, and the play, result and level-loading
     * states open the pause menu.
     */
    public final void onPause() {
        int state = peekState();
        switch (state) {
        default:
            if ((state == 2 || state == 3 || state == 4) && !loadingPaused) {
                GraphicsWrapper gw = menuView;
                // The loading message is kept so the second call can put it back.
                loadingPaused = true;
                savedMessageLines = gw.getMessageLines();
                loadingHelpText = GraphicsWrapper.getText(4);
                char pauseLines[][];
                if (loadingHelpText == null)
                    pauseLines = null;
                else
                    pauseLines = renderMessage(loadingHelpText, null);
                gw.setMessageLines(pauseLines);
            } else
            if ((state == 2 || state == 3 || state == 4) && loadingPaused) {
                menuView.setMessageLines(savedMessageLines);
                loadingPaused = false;
            } else
            if (state == 6) {
                switch (screenId) {
                default:
                    break;

                case 3:
                case 5:
                case 1:
                    // State 16 later returns to this screen.
                    returnScreen = screenId;
                    pushState(16);
                    break;
                }
            }
            break;

        case 13:
        case 10:
        case 11:
        case 12:
        case 18:
            resetFlags();
            break;
        }
    }

    // Appends to a growable ring buffer of queued load events (update runs them).
    private void queueLoadStep(int step) {
        // queuedEventCount counts queued events. An empty queue is reset to 10 slots with head 0.
        if (queuedEventCount == 0) {
            eventQueue = new int[10];
            queueHead = 0;
            queuedEventTotal = 0;
        }
        int cap = eventQueue.length;
        // A full ring grows by 10 and is unrolled so the head sits at 0. E.g. capacity 10 with
        // head 7 copies entries 7..9 to 0..2 and 0..6 to 3..9.
        if (queuedEventCount == cap) {
            int tail = cap - queueHead;
            int newBuf[] = new int[cap + 10];
            System.arraycopy(eventQueue, queueHead, newBuf, 0, tail);
            System.arraycopy(eventQueue, 0, newBuf, tail, queueHead);
            eventQueue = newBuf;
            cap += 10;
            queueHead = 0;
        }
        // The tail is head plus count, wrapped by the capacity.
        int tail = (queueHead + queuedEventCount) % cap;
        eventQueue[tail] = step;
        queuedEventCount++;
        queuedEventTotal++;
    }

    /**
     * Moves the pyramid one stage on and flags the picker to animate it; with all 30 levels done
     * the picker opens its confirm dialog.
     */
    public final void markAdvanced() {
        stageIndex++;
        pyramidFrame++;
        stageChanged = true;
        if (unlockedDay == 30)
            actionMode = 1;
    }

    /**
     * Takes the stage from the level data and shows its pyramid frame without animating.
     */
    public final void syncStage() {
        stageIndex = parentScreen.dataSource.getStage();
        if (stageSprite != null) {
            pyramidFrame = pyramidSprite.count - 1 + stageIndex;
            stageSprite.setAnimation(null);
        }
    }


    /**
     * Inserts a value into the descending table, shifting lower entries down.
     *
     * @return 1-based position of the new entry, or -1 if it does not fit
     */
    public final int insertHighScore(char[] c, int i) {
        int j = 0;
        while (j < highScores.length) {
            // Equal values stay above the new entry, and the last entry falls off. E.g. inserting
            // 7 into {9, 7, 5} puts it at index 2, gives {9, 7, 7} and returns 3.
            if (i <= highScores[j]) {
                j++;
                continue;
            }
            System.arraycopy(highScoreNames, j, highScoreNames, j + 1,
                    highScoreNames.length - j - 1);
            System.arraycopy(highScores, j, highScores, j + 1,
                    highScores.length - j - 1);
            highScoreNames[j] = c;
            highScores[j] = i;
            return j + 1;
        }
        return -1;
    }

    /**
     * Stores a new value in the table, moving the current entry up when the value grew.
     *
     * @param label name of the entry; "DEFAULT" when empty
     * @param value new value
     */
    public final void recordScore(char[] label, int value) {
        // Locked sessions only note lastScore.
        if (!isLocked()) {
            if (label == null || label.length == 0) {
                label = "DEFAULT".toCharArray();
            }
            int best = bestScore;
            // Only a value at least as high as the best counts; a value equal to the best keeps
            // its row.
            if (best <= value) {
                int position = highScorePosition;
                if (best != value) {
                    // With a known row, the entry moves up to the first row the new value beats.
                    // E.g. rows {9, 7, 5} with own row 3 and value 8 give target 2, and the rows
                    // become {9, 8, 7}.
                    if (position != -1) {
                        int target = -1;
                        for (int i = 0; i < highScores.length; i++) {
                            if (value > highScores[i]) {
                                target = i + 1;
                                break;
                            }
                        }
                        if (position != target) {
                            if (position > target) {
                                int from = position - 1;
                                int to = target - 1;
                                System.arraycopy(highScoreNames, to, highScoreNames, to + 1, from - to);
                                System.arraycopy(highScores, to, highScores, to + 1, from - to);
                                highScoreNames[to] = label;
                                highScores[to] = value;
                                position = target;
                                lastEntryPosition = position;
                            }
                        } else {
                            // Same row: the value is raised in place.
                            lastEntryPosition = position;
                            highScores[position - 1] = value;
                        }
                    } else {
                        // No row yet: a normal insert.
                        position = insertHighScore(label, value);
                        lastEntryPosition = position;
                    }
                } else {
                    lastEntryPosition = position;
                }
                lastScore = value;
                // A value that did not fit leaves lastEntryPosition at -1, and then the best value,
                // position and repaint are all left untouched.
                if (lastEntryPosition != -1) {
                    bestScore = value;
                    highScorePosition = lastEntryPosition;
                    persistProfile(-1);
                }
            }
            return;
        }
        lastScore = value;
    }

    /**
     * Builds the given screen again when the current state allows it.
     *
     * @param g
     * @param screen
     */
    public final void refreshScreen(GraphicsWrapper g, int screen) {
        int state = peekState();

        // States not listed here rebuild no screen. State 9 rebuilds only the first four.
        switch (state) {
            case 1:
            case 15:
            case 14:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 17:
            case 13:
            case 18:
                if (screen == 17
                        || screen == 16
                        || screen == 18
                        || screen == 19
                        || screen == 20
                        || screen == 13
                        || screen == 14) {
                    setScreen(screen);
                    return;
                }
                if (screen == 41
                        || screen == 42
                        || screen == 43
                        || screen == 48
                        || screen == 58
                        || screen == 59) {
                    setScreen(screen);
                }
                break;

            case 9:
                if (screen == 17
                        || screen == 16
                        || screen == 18
                        || screen == 19) {
                    setScreen(screen);
                    return;
                }
                break;
        }
    }

    /**
     * Layout init
     */
    private void layoutPanels() {
        // Ends the intro. Timed levels restart the round clock and light indicator 1; on a first
        // play the four tutorial slots are placed around the arena and slots 0 and 1 shown; then
        // mode 2 begins.
        if (dataSource.current.isTimed()) {
            Sprite.resetTimer(3);
            showIndicator(1);
        }
        if (isIdle()) {
            slotMask = 0;
            lockMask = 0;
            int x1 = arenaSprite.x;
            int x2 = x1 + arenaSprite.width;
            int baseY = inputOverlay.getY() - 5 - iconSprite.getFrameHeight(16);

            // Slots 0 and 1 sit at the bottom left and right; slots 2 and 3 sit halfway up on the
            // right and the left.
            setOriginAt(0, x1,
                    baseY - iconSprite.frameOffsetY[0]);
            setOriginAt(1,
                    x2 - iconSprite.getFrameWidth(17) - iconSprite.frameOffsetX[6],
                    baseY - iconSprite.frameOffsetY[0]);
            // halfway between the bottom row and the arena top
            int midY = baseY - (baseY - arenaSprite.y >> 1);
            setOriginAt(2,
                    x2 - iconSprite.getFrameWidth(18) - iconSprite.frameOffsetX[7],
                    midY - (iconSprite.getFrameHeight(18) >> 1) - iconSprite.frameOffsetY[7]);
            setOriginAt(3,
                    x1 - iconSprite.frameOffsetX[8],
                    midY - (iconSprite.getFrameHeight(19) >> 1) - iconSprite.frameOffsetY[8]);

            activate(0);
            activate(1);
        }
        enterMode(2);
    }

    /**
     * Menu backdrop: tiled background, the pyramid when there is more than one stage, the bottom
     * stone bar, and the stone panel clipped between contentY and bottomEdge so it appears to
     * slide.
     */
    public final void paintBoard(GraphicsWrapper g) {
        drawTiled(g, menuBackground, 1, 0, backgroundSplitY, 176,
                menuBackground.getFrameHeight(1));

        drawTiled(g, menuBackground, 0, 0, 0, 176, backgroundSplitY);
        if (parentScreen.dataSource.getStageCount(unlockedDay) > 1) {
            // Once the stage animation has finished, the current stage frame is drawn; while it
            // plays, the previous frame is drawn beneath it.
            if (!stageChanged && stageSprite.isFinished())
                pyramidSprite
                        .drawFrame(g, pyramidFrame, pyramidX
                                        - pyramidSprite.frameOffsetX[0],
                                backgroundSplitY, false);
            else if (stageIndex > 1)
                pyramidSprite
                        .drawFrame(g, pyramidFrame - 1, pyramidX
                                        - pyramidSprite.frameOffsetX[0],
                                backgroundSplitY, false);
            if (!stageChanged)
                stageSprite.drawAt(g, pyramidX
                        - pyramidSprite.frameOffsetX[0], backgroundSplitY);
        }
        drawTiled(g, barPanel, 2, 0, bottomEdge, 176,
                barPanel.getFrameHeight(2));

        barPanel.drawFrame(g, 0, stoneLeftX,
                bottomEdge, false);
        barPanel.drawFrame(g, 1, stoneRightX,
                bottomEdge, false);
        g.setClip(0, contentY, 176, bottomEdge
                - contentY);
        stonePanel.drawFrame(g, stonePanel.currentFrame, panelX,
                contentY, false);

        // The picker arrows show only in browse mode with the panel at rest.
        if (actionMode == 0) {
            if (contentY == restY) {
                arrowSprite.drawFrame(
                        g,
                        2,
                        (leftArrowX - arrowSprite.frameOffsetX[2]),
                        sideArrowY
                                - arrowSprite.frameOffsetY[2],
                        false
                );
                arrowSprite.drawFrame(
                        g,
                        3,
                        (rightArrowX - arrowSprite.frameOffsetX[3]),
                        sideArrowY
                                - arrowSprite.frameOffsetY[3],
                        false
                );
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Screen
     *
     * @param g
     */
    public final void paintScreen(GraphicsWrapper g) {
        g.setColor(0xF6CB6D);
        g.fillRect(0, 0, 176, 208);

        GraphicsWrapper r = menuView;
        g.setClip(0, 0, 176, 208);
        int type = r.getType();
        int rendererFeatures = r.getFlags();
        // View flag 65536 leaves out the backdrop.
        if (!BackgroundEffect.hasFlag(65536, rendererFeatures)) {
            paintBoard(g);
        }
        int startOffset = contentY + headerRowY;

        switch (type) {
            case 1:
            case 4:
            case 8:
            case 128:
            case 1024: {
                g.setColor(0);
                g.setClip(0, contentY, 176, bottomEdge - contentY);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);

                // View flag 131072 adds description lines under the title; buildScreen reserves
                // their height in listY.
                if (BackgroundEffect.hasFlag(131072, rendererFeatures)) {
                    int y = contentY + contentGap + 7 + 3;
                    char[][] descLines = r.getDescriptionLines();
                    if (descLines != null) {
                        for (int i = 0; i < descLines.length; i++) {
                            font.drawChars(g,
                                    descLines[i], 0, descLines[i].length, 88, y, 17);
                            y += lineHeight;
                        }
                    }
                }

                int top = listY;
                if (r.getPages() != null) {
                    int areaHeight = listHeight;
                    int panelLeft = contentLeft;
                    int panelWidth = getPanelWidth();
                    int rowCount = r.getLineCount();
                    // Worked example: listHeight 117 and lineHeight 12 fit (117 + 3) / 12 = 10
                    // rows, since the last row has no gap.
                    visibleRows = (areaHeight + 3) / lineHeight;

                    int boxHeightPix = highlightOffset + getRowsHeight(visibleRows) + highlightBottomMargin;
                    // A list that fills the box and overflows once the highlight margins are added
                    // loses one row.
                    if (rowCount >= visibleRows && boxHeightPix > areaHeight) {
                        visibleRows--;
                        boxHeightPix -= lineHeight;
                        setSlotRange(visibleRows, rowCount);
                    }
                    int extraRows = 0;
                    r.setVisibleRows(visibleRows);

                    int fullHeightPix = highlightOffset + getRowsHeight(rowCount) + highlightBottomMargin;
                    // All rows fit, so the box shrinks to the content. Otherwise, if less than
                    // scrollArrowSpace is left below the box, one or two rows are reserved.
                    if (rowCount <= visibleRows && (rowCount != visibleRows || fullHeightPix <= areaHeight)) {
                        visibleRows = rowCount;
                        boxHeightPix = fullHeightPix;
                    } else if (areaHeight - boxHeightPix < scrollArrowSpace) {
                        // reserve rows for the banner
                        if (scrollArrowSpace > lineHeight) {
                            if (scrollArrowSpace > lineHeight) {
                                extraRows = 2;
                            }
                        } else {
                            extraRows = 1;
                        }
                        rowCount += extraRows;
                        setSlotRange(visibleRows, rowCount);
                        visibleRows -= extraRows;
                        boxHeightPix -= lineHeight * extraRows;
                    }

                    boolean moreAbove = false;
                    // The box is centred in the list area.
                    int vStart = top + (areaHeight - boxHeightPix >> 1);
                    boolean moreBelow = false;
                    int renderType = r.getType();
                    char[][][] data = r.getPages();
                    int boxMaxHeight = Math.min(boxHeightPix, bottomEdge - vStart);
                    int drawY = vStart + highlightOffset;
                    g.setClip(0, vStart, panelLeft + panelWidth, boxMaxHeight);

                    if (renderType != 128 && renderType != 1024) {
                        if (rowCount > visibleRows) {
                            int selectedLine = r.getSelectedLine();
                            moreAbove = true;
                            moreBelow = true;
                            // scroll so the selected line stays near the middle
                            if (highlightOffset + lineHeight * selectedLine > boxHeightPix >> 1) {
                                int firstRow = selectedLine - (visibleRows >> 1);
                                Math.min(firstRow, rowCount - visibleRows);
                                int wantedScroll = firstRow * lineHeight;
                                int maxScroll = (rowCount - visibleRows - extraRows) * lineHeight;
                                if (wantedScroll < maxScroll) {
                                    maxScroll = wantedScroll;
                                }
                                drawY -= maxScroll;
                            }
                        }
                    } else {
                        getScrollRow();
                        getPageRows();
                        int base = scrollDepth * 7;
                        // Field 3 is the row height, so this scrolls by whole rows.
                        drawY -= menuStack[base + 0] * menuStack[base + 3];
                        if (!isLastPage()) {
                            moreBelow = true;
                        } else {
                            moreBelow = false;
                        }
                        if (isFirstPage()) {
                            moreAbove = false;
                        } else {
                            moreAbove = true;
                        }
                    }

                    int itemIndex = 0;
                    int itemCount = data.length;
                    int midX = panelLeft + (panelWidth >> 1);
                    int maxWidth = 0;
                    // When bottomEdge equals endRow, drawing stops before an item would cross
                    // the box bottom. Otherwise every item is drawn and the clip trims the
                    // overflow.
                    for (; itemIndex < itemCount
                            && (contentY != endRow || drawY + fontHeight <= vStart + boxMaxHeight);
                         drawY += data[itemIndex].length * lineHeight, itemIndex++) {
                        boolean mayHighlight;
                        if (r.getSelectedIndex() == itemIndex
                                && (renderType == 1 || renderType == 4 || renderType == 8)) {
                            mayHighlight = true;
                        } else {
                            mayHighlight = false;
                        }
                        if (renderType == 128) {
                            // highScorePosition is 1-based, so the entry set by recordScore is
                            // highlighted at index highScorePosition - 1.
                            if (itemIndex != highScorePosition - 1) {
                                mayHighlight = false;
                            } else {
                                mayHighlight = true;
                            }
                        }
                        if (renderType != 1024 && mayHighlight) {
                            for (int i = 0; i < data[itemIndex].length; i++) {
                                maxWidth = Math.max(maxWidth, font.charsWidth(data[itemIndex][i], 0,
                                        data[itemIndex][i].length));
                            }
                            int boxWidth;
                            // The highlight narrows when its end pieces would not fit inside the
                            // panel.
                            if (highlightLeftWidth + maxWidth + highlightRightWidth > panelWidth) {
                                boxWidth = panelWidth - highlightLeftWidth - highlightRightWidth;
                            } else {
                                boxWidth = maxWidth;
                            }
                            // Middle slice height: the item's rows minus the parts the top and
                            // bottom slices already cover.
                            int middleHeight = getRowsHeight(data[itemIndex].length) - highlightGap;
                            Sprite panel = buttonSprite;
                            int y1 = drawY - highlightOffset;
                            int topHeight = highlightTopHeight;
                            int bottomHeight = highlightBottomHeight;
                            int x1 = midX - (boxWidth >> 1);
                            if (topHeight > 0) {
                                // Each slice uses left, middle and right frames: top 0, 6, 3;
                                // middle 2, 8, 5; bottom 1, 7, 4.
                                drawRow(g, panel, 0, 6, 3, x1, y1, boxWidth, topHeight);
                                y1 += topHeight;
                            }
                            if (middleHeight > 0) {
                                drawRow(g, panel, 2, 8, 5, x1, y1, boxWidth, middleHeight);
                                y1 += middleHeight;
                            }
                            if (bottomHeight > 0) {
                                drawRow(g, panel, 1, 7, 4, x1, y1, boxWidth, bottomHeight);
                            }
                        }

                        g.setColor(0);

                        // Draw rows
                        int lineY = drawY;
                        for (int i = 0; i < data[itemIndex].length; i++) {
                            font.drawChars(g,
                                    data[itemIndex][i], 0,
                                    data[itemIndex][i].length, midX, lineY, 17);
                            lineY += lineHeight;
                        }
                    }
                    g.setColor(0);
                    g.setClip(0, contentY, 176, bottomEdge
                            - contentY);
                    // The arrows are centred on the list's midline, above and below the box.
                    drawScrollBars(g, midX
                                    - (arrowWidth >> 1),
                            vStart, boxHeightPix, moreBelow,
                            moreAbove);
                    g.setClip(0, 0, 176, 208);
                }

                if (BackgroundEffect.hasFlag(16384, rendererFeatures)) {
                    g.setColor(0);

                    // Footer lines start 3 pixels below the list area.
                    int helpY = top + (listHeight + 3);

                    drawRows(g, footerLines, 0, footerLines.length,
                            font, 88, helpY, 3, 273);
                }
                break;
            }
            case 2:
            case 256: {
                g.setColor(0);
                g.setClip(0, contentY, 176, bottomEdge - contentY);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);

                int top = listY;
                int areaHeight = listHeight;
                boolean moreBelow;
                // Paged text: the arrows follow the scroll record's first and last page.
                if (isLastPage()) {
                    moreBelow = false;
                } else {
                    moreBelow = true;
                }
                boolean moreAbove;
                if (!isFirstPage()) {
                    moreAbove = true;
                } else {
                    moreAbove = false;
                }

                int panelLeft = contentLeft;
                int panelWidth = getPanelWidth();

                int pageRows = getPageRows();
                int dataHeight = r.getPages()[0].length;

                int boxHeightPix = getRowsHeight(pageRows);
                if (dataHeight > pageRows && areaHeight - boxHeightPix < scrollArrowSpace) {
                    // reserve rows for the banner
                    int extraRows = 0;
                    if (scrollArrowSpace > lineHeight) {
                        if (scrollArrowSpace > lineHeight) {
                            extraRows = 2;
                        }
                    } else {
                        extraRows = 1;
                    }
                    dataHeight += extraRows;
                    setSlotRange(pageRows, dataHeight);
                    pageRows -= extraRows;
                }

                // At most pageRows rows are shown, starting at the focus row.
                int foundHeight = Math.min(dataHeight, pageRows);
                int foundHeightPix = getRowsHeight(foundHeight);
                int vStart = top + (areaHeight - foundHeightPix >> 1);
                int startRow = getScrollRow();

                g.setClip(panelLeft, vStart, panelWidth, Math.min(foundHeightPix, bottomEdge - vStart));

                // Text
                int midX = panelLeft + (panelWidth >> 1);
                drawRows(g, r.getPages()[0], startRow,
                        startRow + foundHeight, font,
                        midX, vStart, 3, 17);

                // Arrows
                g.setClip(0, contentY, 176, bottomEdge - contentY);
                drawScrollBars(g, midX
                                - (arrowWidth >> 1), vStart,
                        foundHeightPix, moreBelow, moreAbove);
                g.setClip(0, 0, 176, 208);
                break;
            }
            case 16:
            case 32: {
                GraphicsWrapper image;
                int color;

                // Type 16 is a plain coloured page and type 32 the licensor image on black; their
                // text blinks with blinkState.
                if (type != 32) {
                    image = null;
                    color = 0xF9DB7B;
                } else {
                    color = 0;
                    image = licensorImage;
                }

                g.setColor(color);
                g.fillRect(0, 0, 176, 208);
                if (image != null) {
                    image.drawAt(g, 88, 104, 3);
                }

                if (blinkState) {
                    drawPageText(g, r);
                }
                break;
            }
            case 64:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                backgroundImage.drawAt(g, 88, 104, 3);

                if (blinkState) {
                    drawPageText(g, r);
                }
                break;
            case 512: {
                g.setColor(0);
                g.setClip(0, contentY, 176, bottomEdge - contentY);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);
                break;
            }
            default:
                break;
        }
        // The load bar goes over every menu type.
        drawProgressBar(g, super.progressValue, super.progressMax);
    }

    /**
     * Scores a group as (completed + type) * total, tripled per shift; e.g. completed 3, type 1,
     * total 2 and shift 1 give 8 * 3 = 24. The running score is capped at 9999999, and with useROV
     * a popup shows the points at the fixed-point position (x, y).
     */
    public final void addScore(int completed, int total,
                                 int type, int shift, int x, int y,
                                 boolean useROV, int id) {
        int score = (completed + type) * total;
        if (shift > 0) {
            score *= 3 * shift;
        }

        // Ids below 8 also add completed to their own counter; larger ids skip it.
        if (id < 8) {
            statValues[id] += completed;
        }

        addStat(7, score);
        currentScore = Math.min(currentScore + score, 9999999);

        if (useROV) {
            // coordinates are 16.16 fixed point
            int px = x >> 16;
            int py = y >> 16;

            // first free popup slot
            int slot;
            // Precondition: at least one of the 40 popup slots is free.
            for (slot = 0; popupAges[slot] >= 0; slot++) {
            }

            GraphicsWrapper popupFont = scoreFont;
            char[][] args;
            char[][][] groups;
            char[] text;
            int boardSize;
            // With more than one group the popup uses a template filled with the points and the
            // count; a single group shows only the points.
            if (total > 1) {
                args = new char[2][];
                args[0] = formatNumber(score,
                        GraphicsWrapper.getText(123),
                        "",
                        GraphicsWrapper.positiveSignChars,
                        GraphicsWrapper.negativeSignChars, ',', '.').toCharArray();
                args[1] = new StringBuffer().append("").append(total).toString().toCharArray();
                groups = popupLines;
                text = GraphicsWrapper.getText(131243);
                boardSize = getPanelFrameWidth();
            } else {
                groups = popupLines;
                text = formatNumber(score,
                        GraphicsWrapper.getText(123),
                        "",
                        GraphicsWrapper.positiveSignChars,
                        GraphicsWrapper.negativeSignChars, ',', '.').toCharArray();
                args = null;
                boardSize = getPanelFrameWidth();
            }
            groups[slot] = splitTextLines(popupFont, text, boardSize, args);

            int totalHeight = (popupFont.getHeight() + 2) * popupLines[slot].length - 2;
            int width = 0;
            for (int r = 0; r < popupLines[slot].length; r++) {
                width = Math.max(popupFont.charsWidth(popupLines[slot][r], 0,
                        popupLines[slot][r].length), width);
            }

            // The popup is kept inside the board horizontally and below the arena's top.
            int cellW = width >> 1;
            popupPositions[slot][0] = Math.min(Math.max(px, cellW), getPanelFrameWidth() - cellW);
            popupPositions[slot][1] = Math.max(py, arenaSprite.y + (totalHeight >> 1));
            popupAges[slot] = 0;
        }
    }


    /**
     * Sets up a state after the stack changes, given the state left and the state entered. Most
     * cases pick a screen and jump to setScreen(next); states 2 to 5 first take the shared tail
     * that reloads texts and shows loading screen 34.
     */
    private void handleTransition(int previous, int state) {
        int next;
        transition: {
            switch (state) {
                case 1:
                    // First start queue in dependency order: fonts (14) before the menu layout (7)
                    // and the picker (4), play objects (5) before the picker, and the one-second
                    // hold (17) last.
                    queueLoadStep(14);
                    queueLoadStep(10);
                    queueLoadStep(5);
                    queueLoadStep(3);
                    queueLoadStep(1);
                    queueLoadStep(12);
                    queueLoadStep(11);
                    queueLoadStep(0);
                    queueLoadStep(13);
                    queueLoadStep(7);
                    queueLoadStep(2);
                    queueLoadStep(4);
                    queueLoadStep(6);
                    queueLoadStep(15);
                    queueLoadStep(17);
                    return;
                case 2:
                case 3:
                case 4:
                    break;
                case 5:
                    setDisplayMode(0);
                    break;
                case 6:
                    // Back from the picker: the main menu, or name entry when the picker was
                    // opened from there.
                    if (previous == 7) {
                        int screen;
                        if (!fromNameEntry) {
                            screen = 6;
                        } else {
                            screen = 25;
                            fromNameEntry = false;
                        }
                        setScreen(screen);
                        updateStartKey();
                        return;
                    }
                    // Otherwise the screen depends on the state that finished: 3 opens the level
                    // list 29, 4 the end prompt 30, 2 and 8 the menu, 1 the language or sound
                    // choice, 14 the options, 15 the sound choice, 16 the interrupted screen.
                    if (previous == 3) {
                        startMusic(0, 0);
                        next = 29;
                    } else if (previous == 4) {
                        startMusic(0, 0);
                        next = 30;
                    } else if (previous == 8) {
                        next = 6;
                    } else if (previous == 2) {
                        next = 6;
                        startMusic(0, 0);
                    } else if (previous == 1) {
                        // As written, this applies language 0 whenever there is only one language.
                        if (hasMultipleLanguages() && GraphicsWrapper.getLanguage() == -1 && !hasMultipleLanguages() || !hasMultipleLanguages()) {
                            applyLanguage(0);
                        }
                        if (hasMultipleLanguages() && GraphicsWrapper.getLanguage() == -1) {
                            next = 0;
                        } else {
                            next = 1;
                        }
                    } else if (previous == 14) {
                        startMusic(0, 0);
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
                        startMusic(0, 0);
                    }
                    // The picker starts lowered, with the panel at its full slide distance.
                    super.rightSoftKey = backLabel;
                    contentY = endRow;
                    panelY = slideDistance;
                    closing = false;
                    currentIndex = parentScreen.levelIndex;
                    super.leftSoftKey = titleText;
                    updateStatusLine();
                    updateStartKey();
                    return;
                case 8:
                    next = 14;
                    startMusic(0, 0);
                    break transition;
                case 9:
                    {
                        // The pause menu opens only from play, result or level-loading states.
                        if (previous != 10 && previous != 11 && previous != 12 && previous != 13 && previous != 18) {
                            return;
                        }
                        // Play resources are released unless paused while loading or on the ready
                        // screen.
                        if (previous != 13 && previous != 18) {
                            releaseResources();
                        }
                        // The pause menu offers restart only when paused outside the result
                        // screens.
                        if (previous != 11 && previous != 12) {
                            isBackgroundDrawn = true;
                        } else {
                            isBackgroundDrawn = false;
                        }
                        next = 53;
                        break transition;
                    }
                case 10:
                    if (previous != 18) {
                        // Resume from the pause menu: music and all timers restart, except the
                        // clock of a timed game that has ended.
                        if (previous == 9) {
                            setDisplayMode(1);
                            setMusicLoops(1, -1);
                            startMusic(1, 0);
                            for (int timer = 0; timer < 13; timer++) {
                                // the countdown of a timed game stays stopped once the game has ended
                                if (timer != 3 || mode != 7 || !dataSource.current.isTimed()) {
                                    Sprite.resumeTimer(timer);
                                }
                            }
                            super.leftSoftKey = null;
                            super.rightSoftKey = pauseLabel;
                            super.leftSoftKey = null;
                            super.rightSoftKey = pauseLabel;
                            return;
                        }
                        return;
                    }
                    // From the ready screen: start the round in mode 1 and the game loop.
                    setDisplayMode(1);
                    setMusicLoops(1, -1);
                    startMusic(1, 0);
                    enterMode(1);
                    startGameLoop();
                    return;
                case 11:
                    setDisplayMode(1);
                    next = 27;
                    break transition;
                case 12:
                    next = 28;
                    break transition;
                case 13:
                    {
                        // Remembers the background number of the level loaded so far, so step 8
                        // can skip reloading it.
                        int previousTop;
                        if (backgroundSprite != null) {
                            previousTop = currentLevel.y;
                        } else {
                            previousTop = -1;
                        }
                        loadedBackground = previousTop;
                        currentLevel = dataSource.getLevel(levelIndex);
                        // The level label lines name the level with the data's counter + 1.
                        char[][] args = {new StringBuffer().append("").append(dataSource.counter + 1).toString().toCharArray()};
                        labelLines = splitTextLines(font, GraphicsWrapper.getText(135 + currentLevel.textIndex), getPanelWidth(), args);
                        // A restart from the pause menu reuses the level already loaded; other
                        // entries queue level setup and the one-second hold.
                        if (previous != 9) {
                            resetMenu();
                            popScrollRecord();
                            if (previous == 6 || previous == 7) {
                                GraphicsWrapper.loadGroup(1);
                                resetMenu();
                            }
                            queueLoadStep(8);
                            queueLoadStep(17);
                        }
                        setDisplayMode(0);
                    }
                    // falls through
                case 18:
                    next = 35;
                    super.leftSoftKey = null;
                    super.rightSoftKey = null;
                    break transition;
                case 14:
                // Language reloads queue the texts and show loading screen 34.
                case 15:
                    next = 34;
                    queueLoadStep(0);
                    queueLoadStep(13);
                    queueLoadStep(6);
                    queueLoadStep(17);
                    setDisplayMode(0);
                    break transition;
                case 16:
                    // Resume prompt, screen 2.
                    next = 2;
                    break transition;
                case 17:
                    // State 17 records the high score and offers online submission when due.
                    setDisplayMode(1);
                    if (isUpgradeDue() && !upgradeShown) {
                        recordScore(playerName, getScore(true));
                        setScreen(57);
                        return;
                    }
                    recordScore(playerName, getScore(true));
                    return;
                default:
                    return;
            }
            // Leaving play reloads text group 2 before the loading screen.
            if (previous == 9 || previous == 10 || previous == 11 || previous == 12 || previous == 13 || previous == 18) {
                GraphicsWrapper.loadGroup(2);
                resetMenu();
            }
            super.leftSoftKey = null;
            super.rightSoftKey = null;
            queueLoadStep(6);
            queueLoadStep(17);
            setDisplayMode(1);
            splashImage = null;
            next = 34;
        }
        setScreen(next);
    }

    /**
     * Switches the play phase and prepares it; phases that reach the end leave only the pause
     * label as a soft key.
     */
    public final void enterMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 1:
                super.leftSoftKey = null;
                super.rightSoftKey = pauseLabel;
                // Intro markers start at the board's start position, one per marker, unless the
                // level is versus.
                if (!dataSource.current.isVersus()) {
                    for (int k = 0; k < markers.length; k++) {
                        markers[k].init(2, backgroundEffect.startColumns[0], 0, 0, 0, 0, 0, BackgroundEffect.defaultStyle, backgroundEffect.startRows[0], k);
                    }
                }
                return;
            case 2:
                break;
            case 3:
                {
                    int position;
                    // Steps from the spawn point in spawnDirection until an open position, where
                    // marker 0 starts at gameSpeed.
                    for (position = this.spawnPosition; !backgroundEffect.isOpen(position); position = backgroundEffect.next(position, spawnDirection, true, false)) {}
                    focusedCursor.reset();
                    markers[0].init(1, position, gameSpeed, spawnDirection, 0, 0, 0, BackgroundEffect.startStyle, this.spawnPosition, 0);
                }
                // falls through
            case 5:
                // Mode 3 continues with mode 5's HUD and ring resets.
                hudRenderer.setActive(false);
                if (dataSource.current.isVersus()) {
                    layerSprite.reset();
                }
                for (int k = 0; k < animations.length; k++) {
                    animations[k].reset();
                }
                break;
            case 6:
                // Time up: the field is cleared and all indicators dropped.
                backgroundEffect.clear();
                inputOverlay.reset();
                hudRenderer.setActive(false);
                overlay.reset();
                focusedCursor.reset();
                for (int k = 0; k < animations.length; k++) {
                    animations[k].reset();
                }
                flagMask = 0;
                break;
            case 7:
                // Mode 7 stops the round clock, finishes the field and leaves the soft keys as
                // they were.
                if (dataSource.current.isTimed()) {
                    Sprite.stopTimer(3);
                    timeWarning = false;
                }
                backgroundEffect.finish();
                inputOverlay.reset();
                hudRenderer.setActive(false);
                overlay.reset();
                focusedCursor.reset();
                gameTime = true;
                return;
            case 8:
                // Mode 8 holds for 1000 ms on timer 10.
                completionPending = true;
                Sprite.resetTimer(10);
                break;
            default:
                return;
        }
        super.leftSoftKey = null;
        super.rightSoftKey = pauseLabel;
    }

    /**
     * One play tick: ages popups and timers, updates all field objects, advances them in time
     * slices while dispatching their events, then checks the clock and places the row markers. Any
     * throwable ends the tick quietly.
     */
    private void updateGame(int delta) {
        try {
            for (int k = 0; k < 40; k++) {
                // Popups rise 2 pixels per tick. E.g. with 120 ms ticks a popup reaches age 840
                // after seven ticks and is freed on the eighth.
                if (popupAges[k] >= 0) {
                    if (popupAges[k] < 800) {
                        popupAges[k] += delta;
                        popupPositions[k][1] = popupPositions[k][1] - 2;
                    } else {
                        popupAges[k] = -1;
                    }
                }
            }
            if (labels != null && Sprite.getElapsed(7) > 3500) {
                labels = null;
            }
            // Tutorial slots time out after 7000 ms, and slot 2 appears once slot 0 has shown for
            // 6000 ms, at most once per layout.
            if (isIdle() && hasSlots()) {
                for (int k = 0; k < 4; k++) {
                    if (isSlotSet(k)) {
                        bonusTimers[k] += delta;
                        if (bonusTimers[k] >= 7000) {
                            slotMask &= ~(1 << k);
                        }
                    }
                }
                if (!isLocked(2) && bonusTimers[0] >= 6000) {
                    activate(2);
                }
            }
            // Indicator blink phase and 4000 ms lifetimes.
            if (hasFlags()) {
                long blinkTime = Sprite.getElapsed(11);
                if (autoRepeat && blinkTime >= 400 || !autoRepeat && blinkTime >= 700) {
                    autoRepeat = !autoRepeat;
                    Sprite.resetTimer(11);
                }
                for (int k = 0; k < 8; k++) {
                    if (isFlagSet(k)) {
                        indicatorTimers[k] += delta;
                        if (indicatorTimers[k] >= 4000) {
                            hideIndicator(k);
                        }
                    }
                }
            }
            gameBoard.update();
            hudRenderer.update();
            overlay.update();
            dangerSprite.animate(false);
            // Rings pulse every 3 s once five or fewer items remain, and every 6 s once ten or
            // fewer do.
            if (RingView.itemsToEnd <= 5 && Sprite.getElapsed(6) > 3000) {
                Sprite.resetTimer(6);
                for (int k = 0; k < animations.length; k++) {
                    animations[k].pulse();
                }
            } else if (RingView.itemsToEnd <= 10 && Sprite.getElapsed(5) > 6000) {
                Sprite.resetTimer(5);
                for (int k = 0; k < animations.length; k++) {
                    animations[k].pulse();
                }
            }
            for (int k = 0; k < animations.length; k++) {
                animations[k].update();
            }
            focusedCursor.update();
            // Fixed-point share of the tick still to simulate, starting at 1.0.
            int remaining = 65536;
            int nextRemaining = 65536;
            try {
                // advance the frame in fixed-point slices, stopping at the earliest pending event each time
                for (; remaining > 4095; remaining = nextRemaining) {
                    gameBoard.advance(remaining);
                    inputOverlay.advance(remaining);
                    backgroundEffect.advance(remaining);
                    hudRenderer.advance(remaining);
                    for (int k = 0; k < animations.length; k++) {
                        animations[k].advance(remaining);
                    }
                    focusedCursor.advance(remaining);
                    // After each advance, events from the overlay (except in mode 6 or once it has
                    // stopped) and from the HUD are gathered; those at the earliest counter are
                    // dispatched, and states 4 and 16 are also sent to their target.
                    pendingCount = 0;
                    Animation[] animations = backgroundEffect.getAnimations();
                    for (int k = 0; k < this.animations.length; k++) {
                        this.animations[k].attach(animations, backgroundEffect.itemCount);
                    }
                    focusedCursor.attach(animations, backgroundEffect.itemCount);
                    if (this.mode != 6 && !inputOverlay.stopped) {
                        pendingCount = inputOverlay.collectEvents(pendingEvents, pendingCount);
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
                    inputOverlay.consume(earliest);
                    hudRenderer.consume(earliest);
                    for (int k = 0; k < pendingCount; k++) {
                        Sprite event = pendingEvents[k];
                        if (event.counter == earliest) {
                            event.owner.onEvent(event);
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
                    if (earliest <= 0) {
                        break;
                    }
                    // Worked example: an earliest of 16384 (0.25) leaves 65536 * 0.75 = 49152 for
                    // the next pass. Passes stop below 4096, at an earliest of 0 or below, or when
                    // no events are pending.
                    nextRemaining = BackgroundEffect.fixedMul(nextRemaining, 65536 - earliest);
                }
                // Drains the effect's pending steps; versus levels then release every chain
                // position.
                while (backgroundEffect.step()) {}
                if (dataSource.current.isVersus()) {
                    for (int k = 0; k < backgroundEffect.chainCount; k++) {
                        backgroundEffect.release(backgroundEffect.chains[k].position);
                    }
                }
            } catch (Throwable e) {}
            // These finishing calls run even when the slicing above threw.
            inputOverlay.finish();
            backBuffer.flush();
            gameBoard.finish();
            backgroundEffect.finishFrame();
            hudRenderer.finish();
            overlay.finish();
            int mode = this.mode;
            // The time-up wind-down skips board rendering and these checks.
            if (mode != 6) {
                if (dataSource.current.isVersus()) {
                    layerSprite.update();
                }
                gameBoard.render();
                if (dataSource.current.isTimed() && mode == 2) {
                    long elapsed = Sprite.getElapsed(3);
                    // Time is up during play: on to mode 6.
                    if (elapsed >= deadlineMs) {
                        timeWarning = false;
                        hideIndicator(1);
                        enterMode(6);
                        return;
                    }
                    // blink the clock during the last ten seconds
                    if (deadlineMs - elapsed <= 10000) {
                        // With deadlineMs 60000, elapsed 51600 leaves 8400; its remainder 600 is
                        // over 500, so the flag is set for the second half of that second.
                        timeWarning = elapsed % 1000 > 500;
                    }
                }
                // Once nothing is busy, the next chain is released, or mode 3 starts when none
                // remain.
                if (backgroundEffect.busyCount == 0 && isInputState()) {
                    if (backgroundEffect.dirty) {
                        backgroundEffect.flush();
                    }
                    stepBack(true);
                }
                int rightEdge = arenaSprite.right;
                // Edge indicators whose rows are back in view or no longer filled are hidden.
                if (isFlagSet(4) || isFlagSet(5)) {
                    for (int row = 0; row < backgroundEffect.rowMarkers.length; row++) {
                        int x = backgroundSprite.screenX(getPanelLeft(), backgroundSprite.baseFrame - backgroundEffect.rowOffset() + row, false);
                        if (markerRows[0] != row + 1) {
                            if (markerRows[1] != row + 1 || backgroundEffect.isRowFilled(row + 1) && x > rightEdge) {
                                continue;
                            }
                            hideIndicator(5);
                            markerRows[1] = 0;
                        } else {
                            if (backgroundEffect.isRowFilled(row + 1) && 0 > x) {
                                continue;
                            }
                            hideIndicator(4);
                            markerRows[0] = 0;
                        }
                    }
                }
                // show an edge marker for marked rows that lie outside the visible area
                for (int row = 0; row < backgroundEffect.rowMarkers.length; row++) {
                    if (backgroundEffect.rowMarkers[row] != -1) {
                        setSwitch(1, true);
                        int x = backgroundSprite.screenX(getPanelLeft(), backgroundSprite.baseFrame - backgroundEffect.rowOffset() + row, false);
                        int y = backgroundSprite.screenY(getPanelTop(), backgroundSprite.baseFrame - backgroundEffect.rowOffset() + row);
                        int markerY = Math.max(arenaSprite.y + 3, y - (iconSprite.getFrameHeight(23) >> 1) - iconSprite.frameOffsetY[10]);
                        if (x >= 0) {
                            if (rightEdge >= x) {
                                continue;
                            }
                            showIndicator(5);
                            setTargetAt(5, arenaSprite.right - iconSprite.getFrameWidth(24) - iconSprite.frameOffsetX[9], markerY);
                            markerRows[1] = row + 1;
                        } else {
                            showIndicator(4);
                            setTargetAt(4, arenaSprite.x, markerY);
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
     * held in screenId, or state 10 for play.
     */
    public final void onCheatCode(String s) {
        int state = peekState();
        int screen = this.screenId;
        // Clears the nickname.
        if (s.equals("#3000")) {
            nickname = null;
            notifyFeedback(-1);
            return;
        }
        // Marks every level finished and every stage unlocked, then rebuilds the main menu if it
        // is showing.
        if (s.equals("#6736")) {
            unlockedDay = 30;
            levelIndex = 29;
            fromNameEntry = false;
            syncStage();
            for (int k = 1; k < hudRenderer.lockStates.length; k++) {
                hudRenderer.setLockState(k, 2);
            }
            bonusUnlocked = true;
            notifyFeedback(-1);
            if (state == 6 && screen == 6) {
                setScreen(6);
            }
            return;
        }
        // Sets all 13 awards in both saved groups.
        if (s.equals("#3939")) {
            for (int k = 0; k < 13; k++) {
                setFlag(k, 1, true);
                setFlag(k, 2, true);
            }
            notifyFeedback(-1);
            if (state == 6 && screen == 8) {
                setScreen(8);
            }
            return;
        }
        if (state == 6) {
            // On screen 21 a stage code sets that stage's lock state; e.g. the digits 42 set stage
            // 4 to state 1.
            if (screen == 21) {
                for (int k = 0; k < stageCodes.length; k++) {
                    if (s.equals(stageCodes[k])) {
                        int code = Integer.parseInt(s.substring("#1177".length()));
                        hudRenderer.setLockState(code / 10, code % 10 - 1);
                        return;
                    }
                }
            } else if (screen == 6) {
                // On the main menu this code unlocks entry 0 and all six extra stages (screen 33),
                // or reports them already done (screen 32).
                if (s.equals("#749761")) {
                    int next;
                    if (hudRenderer.getLockState(1) < 3) {
                        hudRenderer.setUnlocked(0, true);
                        for (int k = 0; k < extraCodes.length; k++) {
                            hudRenderer.setLockState(k + 1, 3);
                            hudRenderer.setUnlocked(k + 1, true);
                        }
                        notifyFeedback(-1);
                        next = 33;
                    } else {
                        next = 32;
                    }
                    setScreen(next);
                    return;
                }
                // Each extra code unlocks its stage and shows screen 31, or screen 32 when the
                // stage is already open.
                for (int k = 0; k < extraCodes.length; k++) {
                    if (!s.equals(extraCodes[k])) {
                        continue;
                    }
                    int level = k + 1;
                    int next;
                    if (hudRenderer.getLockState(level) < 2) {
                        hudRenderer.setLockState(level, 2);
                        next = 31;
                        hudRenderer.setUnlocked(level, true);
                        hudRenderer.selectedStage = level;
                        notifyFeedback(-1);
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
        // Play codes work only in input modes, and the first one also during the intro.
        if (!isInputState() && mode != 1) {
            return;
        }
        // Untimed: the round ends with no chains and an empty field. Timed: the limit drops to 10
        // s and the clock restarts.
        if (s.equals("#3993")) {
            if (!dataSource.current.isTimed()) {
                chainsLeft = 0;
                backgroundEffect.clear();
                enterMode(5);
                return;
            }
            if (deadlineMs > 10000) {
                deadlineMs = 10000;
                Sprite.resetTimer(3);
            }
            if (mode == 1) {
                enterMode(2);
            }
            return;
        }
        if (mode == 1) {
            return;
        }
        if (s.equals("#3737")) {
            gameBoard.toggleGrid();
            return;
        }
        if (s.equals("#1771") && !backgroundEffect.isFrozen()) {
            backgroundEffect.freeze();
            return;
        }
        if (s.equals("#7777")) {
            if (dataSource.current.isItemEnabled(4)) {
                int color = inputOverlay.pickColor();
                if (color != -1) {
                    backgroundEffect.removeColor(color);
                    completeTask(7);
                }
            }
        } else if (s.equals("#3333")) {
            if (dataSource.current.isItemEnabled(3)) {
                backgroundEffect.clearRows();
                hudRenderer.boost();
                completeTask(1);
            }
        } else if (s.equals("#2222")) {
            if (dataSource.current.isItemEnabled(1) && !dataSource.current.isVersus()) {
                backgroundEffect.shuffle();
                completeTask(4);
            }
        } else if (s.equals("#1111")) {
            if (dataSource.current.isItemEnabled(1)) {
                overlay.trigger();
                completeTask(3);
            }
        } else if (s.equals("#1991")) {
            if (dataSource.current.isItemEnabled(5)) {
                for (int k = 0; k < animations.length; k++) {
                    animations[k].explode();
                }
                completeTask(5);
            }
        } else if (s.equals("#2992")) {
            if (dataSource.current.isItemEnabled(4) && hudRenderer.canActivate()) {
                focusedCursor.activate();
                completeTask(6);
            }
        } else if (s.equals("#9133")) {
            showScoreBox = !showScoreBox;
        } else if (s.equals("#7133")) {
            // raise the timer to the next threshold of 99, 999 or 2499
            int total = getStat(0) + totalPoints;
            boolean raised;
            if (total > 99) {
                if (total > 999) {
                    if (total <= 2499) {
                        raiseStat(0, 2499 - totalPoints);
                        raised = true;
                    } else {
                        raised = false;
                    }
                } else {
                    raised = true;
                    raiseStat(0, 999 - totalPoints);
                }
            } else {
                raiseStat(0, 99 - totalPoints);
                raised = true;
            }
            if (raised) {
                return;
            }
        } else if (s.equals("#7172")) {
            if (dataSource.current.isTimed()) {
                deadlineMs += 60000;
            }
        } else if (s.equals("#9111")) {
            // Adds 1000 points without a popup; id 9 skips the per-id counters.
            addScore(1000, 1, 0, 0, 0, 0, false, 9);
        } else if (s.equals("#9119")) {
            // Releases the next chain without entering mode 3 when none remain.
            stepBack(false);
        } else if (s.equals("#8978")) {
            layerSprite.trigger();
        }
    }


    public final void handleKey(GraphicsWrapper graphicsWrapper, int screen, Object label) {
        int state = peekState();
        // Handles a soft key whose command is -1, by state, screen and which label array it is;
        // labels are compared by reference.
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state != 11 && state != 12) {
                // Pause menu: the back key on screen 53 resumes.
                if (state == 9) {
                    switch (screen) {
                        case 53:
                            popState(true);
                            return;
                        default:
                            break;
                    }
                }
            } else {
                // Result screens: the title label continues, and the pause label opens the pause
                // menu.
                if (label == titleText) {
                    handleKeyEvent(screen);
                    return;
                }
                if (label == pauseLabel) {
                    resetFlags();
                    return;
                }
            }
        } else {
            switch (screen) {
                // Menu states.
                case 10:
                    setScreen(7);
                    return;
                case 12:
                    // Saves, opens the address from an application property and returns to the
                    // menu.
                    if (label == labelYes) {
                        persistSettings(-1);
                        persistProfile(-1);
                        BaseCanvas.openUrl(GameMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                        setScreen(6);
                        return;
                    }
                    return;
                case 21:
                    // Exit confirmed.
                    if (label == labelYes) {
                        exitGame();
                        return;
                    }
                    return;
                case 24:
                    // New game confirmed: progress is wiped and saved, then the online nickname,
                    // name entry or a direct level start follows.
                    if (label == labelYes) {
                        resetSession();
                        persistProfile(-1);
                        if (isUpgradeDue() && !upgradeShown) {
                            playerName = getNickname(false);
                            replaceState(7);
                            return;
                        }
                        if (!needsUpgrade()) {
                            setScreen(25);
                            return;
                        }
                        replaceState(13);
                        return;
                    }
                    if (label == labelNo) {
                        setScreen(6);
                        return;
                    }
                    return;
                case 25:
                    // Name entry: accept stores a non-empty name and opens the picker, delete
                    // drops a letter, and back returns to the menu.
                    if (label == helpText) {
                        if (this.inputBuffer.length > 0) {
                            playerName = this.inputBuffer;
                            persistProfile(-1);
                            fromNameEntry = true;
                            replaceState(7);
                            return;
                        }
                        return;
                    }
                    if (label == deleteLabel) {
                        deleteInputChar();
                        return;
                    }
                    if (label == backLabel) {
                        setScreen(6);
                        return;
                    }
                    return;
                case 29:
                    // Level list: any label but the title goes back; the title starts the selected
                    // level.
                    if (label != titleText) {
                        int next;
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
            // Online screens, handled only while online is due.
            if (isUpgradeDue()) {
                switch (screen) {
                    case 36:
                        cancelRequest(screen);
                        return;
                    case 37:
                        upgradeShown = false;
                        setScreen(3);
                        return;
                    case 38:
                        if (label == helpText) {
                            int next;
                            if (graphicsWrapper.getSelection() == 0) {
                                next = 39;
                            } else {
                                next = 3;
                                upgradeShown = true;
                            }
                            setScreen(next);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        {
                            // Submits the name, with the password only when bonusValue is 2, and
                            // waits on screen 36.
                            if (label == titleText) {
                                String password;
                                if (bonusValue == 2) {
                                    password = new String(passwordInput);
                                } else {
                                    password = null;
                                }
                                requestQueue.enqueueNamed(new String(this.inputBuffer), password, responseListener);
                                showInterstitial(screen);
                                return;
                            }
                            if (label != deleteLabel) {
                                if (label == backLabel) {
                                    setScreen(38);
                                    return;
                                }
                                break;
                            }
                            if (screen == 40) {
                                deletePasswordChar();
                                return;
                            }
                            deleteInputChar();
                            return;
                        }
                    case 44:
                        {
                            if (label != helpText) {
                                setScreen(49);
                                return;
                            }
                            // The rating runs from 10 down, by selected position.
                            int rating = 10 - graphicsWrapper.getSelection();
                            flushPendingScore();
                            requestQueue.enqueueStatus(rating, null, responseListener);
                            showInterstitial(44);
                            break;
                        }
                    case 57:
                        {
                            // Declined: on to the results. Accepted: lastScore is submitted, or
                            // queued behind a pending score that is sent first.
                            if (label != labelYes) {
                                replaceState(11);
                                return;
                            }
                            showInterstitial(57);
                            int score = this.lastScore;
                            int level = this.savedScoreLevel;
                            if (pendingScore == -1) {
                                setPendingScore(score, level);
                                if (level <= 19) {
                                    requestQueue.enqueueRoute(score, "", null, responseListener);
                                    return;
                                }
                                requestQueue.enqueueRoute(score, "ADVANCED", null, responseListener);
                                return;
                            }
                            queuedScore = score;
                            if (pendingScoreLevel <= 19) {
                                requestQueue.enqueueRoute(pendingScore, "", null, responseListener);
                                return;
                            }
                            requestQueue.enqueueRoute(pendingScore, "ADVANCED", null, responseListener);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void handleAction(GraphicsWrapper graphicsWrapper, int screen) {
        // Handles select on a menu item whose target is -1, by state and screen.
        int state = peekState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state == 11 || state == 12) {
                handleKeyEvent(screen);
                return;
            }
            if (state == 9) {
                // Pause menu: help pages turn, 53 resumes or toggles sound, 54 restarts the level,
                // and 55 quits to the menu through loading state 2.
                int selection = graphicsWrapper.getSelection();
                switch (screen) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        nextPage();
                        break;
                    case 53:
                        if (selection != 0) {
                            if (selection == 2) {
                                setSoundEnabled(!isSoundEnabled());
                                persistSettings(-1);
                                if (isSoundEnabled()) {
                                    playSound(2, 0);
                                }
                                break;
                            }
                            return;
                        }
                        popState(true);
                        return;
                    case 54:
                        {
                            // Restart: drop the pause state, clear the field, reload the profile
                            // and load the level again.
                            popState(false);
                            resetState();
                            restoreState();
                            replaceState(13);
                            return;
                        }
                    case 55:
                        {
                            // Quit: the pyramid is set back to the saved stage unless this was a
                            // replay.
                            resetMenu();
                            popScrollRecord();
                            popState(false);
                            resetState();
                            if (!isReplay) {
                                stageIndex = parentScreen.dataSource.getStageCount(this.unlockedDay) - 1;
                                pyramidFrame = pyramidSprite.count - 1 + stageIndex;
                                stageChanged = false;
                                if (stageIndex > 0) {
                                    stageSprite.setAnimation(new StringBuffer().append("stage").append(stageIndex).toString());
                                    stageSprite.setFrame(stageSprite.baseValue + stageSprite.getAnimationLength());
                                }
                            }
                            replaceState(2);
                            return;
                        }
                    default:
                        return;
                }
                setScreen(screen);
                return;
            }
            // Resume prompt: return to the interrupted screen.
            if (state == 16) {
                popState(true);
            }
        } else {
            int selection = graphicsWrapper.getSelection();
            menu: switch (screen) {
                case 0:
                    // First-start language choice, saved, then a text reload through state 15.
                    if (hasMultipleLanguages()) {
                        applyLanguage(selection);
                        persistSettings(-1);
                        replaceState(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        // Position 0 turns sound on. When both saves succeed, online users get a
                        // nickname step before splash screen 3; a failed save shows screen 26.
                        setSoundEnabled(selection == 0);
                        if (persistProfile(-1) && persistSettings(-1)) {
                            if (isUpgradeDue()) {
                                if (getNickname(false) != null && getNickname(false).length != 0) {
                                    setScreen(37);
                                    return;
                                }
                                showInterstitial(37);
                                this.requestQueue.enqueueNickname(responseListener);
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
                    onScreenTimeout(screen);
                    return;
                case 6:
                    // Main menu: position 0 opens the picker and position 1 starts a new game.
                    if (selection != 0) {
                        if (selection == 1) {
                            if (isUpgradeDue() && !upgradeShown) {
                                playerName = getNickname(false);
                                replaceState(7);
                                return;
                            }
                            if (!needsUpgrade()) {
                                setScreen(25);
                                return;
                            }
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                    replaceState(7);
                    return;
                case 7:
                    if (hasMultipleLanguages() && selection == 0) {
                        setScreen(23);
                        return;
                    }
                    // Options: position 1 toggles sound and rebuilds the screen.
                    if (selection == 1) {
                        setSoundEnabled(!isSoundEnabled());
                        persistSettings(-1);
                        if (isSoundEnabled()) {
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
                        // Reset confirmed: defaults restored and saved.
                        resetDefaults();
                        persistProfile(-1);
                        setScreen(6);
                        return;
                    }
                case 13:
                // Text pages turn and rebuild.
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    nextPage();
                    setScreen(screen);
                    return;
                case 14:
                    // Score table: after its last page lastScore is cleared to -1 and the menu
                    // returns.
                    if (!isLastPage()) {
                        nextPage();
                        setScreen(screen);
                        return;
                    }
                    lastScore = -1;
                    setScreen(6);
                    return;
                case 23:
                    if (hasMultipleLanguages()) {
                        applyLanguage(selection);
                        replaceState(14);
                        persistSettings(-1);
                        return;
                    }
                    break;
                case 26:
                    if (!isUpgradeDue()) {
                        setScreen(3);
                        return;
                    }
                    if (getNickname(false).length != 0) {
                        setScreen(37);
                        return;
                    }
                    showInterstitial(37);
                    this.requestQueue.enqueueNickname(responseListener);
                    return;
                case 29:
                    {
                        // Starts the selected level if it has been reached; one below unlockedDay
                        // is a replay.
                        int level = graphicsWrapper.getSelectedIndex();
                        int unlocked = this.unlockedDay;
                        if (level <= unlocked) {
                            fromNameEntry = false;
                            isReplay = level < unlocked;
                            levelIndex = level;
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                case 30:
                    // End-of-game prompt: full sessions without online go to state 5, others back
                    // to the menu.
                    if (isUpgradeDue()) {
                        setScreen(6);
                        return;
                    }
                    if (!needsUpgrade()) {
                        replaceState(5);
                        return;
                    }
                    setScreen(6);
                    return;
                default:
                    // Online screens.
                    if (isUpgradeDue()) {
                        switch (screen) {
                            case 37:
                                screen = 3;
                                upgradeShown = false;
                                break;
                            case 38:
                                if (selection != 0) {
                                    setScreen(3);
                                    upgradeShown = true;
                                    return;
                                }
                                screen = 39;
                                break;
                            case 58:
                            case 59:
                                // The last page of a submission message returns to the results.
                                if (isLastPage()) {
                                    replaceState(11);
                                    return;
                                }
                                // falls through
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                nextPage();
                                break;
                            case 44:
                                flushPendingScore();
                                ratingIndex = selection;
                                this.requestQueue.enqueueStatus(10 - selection, null, responseListener);
                                showInterstitial(44);
                                return;
                            case 49:
                                if (selection != 1) {
                                    if (selection != 0) {
                                        if (selection != 3) {
                                            if (selection == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                // Opens an address built from two application
                                                // properties.
                                                buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Main"));
                                                BaseCanvas.openUrl(buffer.toString());
                                                return;
                                            }
                                            break menu;
                                        }
                                        flushPendingScore();
                                        this.requestQueue.enqueueRecommend(responseListener);
                                        showInterstitial(51);
                                        return;
                                    }
                                    flushPendingScore();
                                    String levelName;
                                    // Past level 20 the advanced score board is requested.
                                    if (this.unlockedDay > 20) {
                                        levelName = "ADVANCED";
                                    } else {
                                        levelName = "";
                                    }
                                    requestQueue.enqueueLoad(levelName, 0, responseListener);
                                    showInterstitial(48);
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

    /**
     * Draws one horizontal slice: the left frame just before x, the middle frame tiled across
     * width, the right frame just after; -1 skips an end piece.
     */
    public final void drawRow(GraphicsWrapper graphicsWrapper, Sprite sprite, int leftFrame, int middleFrame, int rightFrame, int x, int y, int width, int rowHeight) {
        int leftWidth = sprite.getFrameWidth(leftFrame);
        if (leftFrame != -1) {
            drawTiled(graphicsWrapper, sprite, leftFrame, x - leftWidth, y, leftWidth, rowHeight);
        }
        drawTiled(graphicsWrapper, sprite, middleFrame, x, y, width, rowHeight);
        if (rightFrame != -1) {
            drawTiled(graphicsWrapper, sprite, rightFrame, x + width, y, sprite.getFrameWidth(rightFrame), rowHeight);
        }
    }

    /**
     * Arrow frame 0 sits 3 pixels above the box and frame 1 3 pixels below it.
     */
    public final void drawScrollBars(GraphicsWrapper graphicsWrapper, int x, int y, int height, boolean showUp, boolean showDown) {
        if (showUp) {
            arrowSprite.drawFrame(graphicsWrapper, 0, x - arrowSprite.frameOffsetX[0], y - 3 - this.arrowHeight - arrowSprite.frameOffsetY[0], false);
        }
        if (showDown) {
            arrowSprite.drawFrame(graphicsWrapper, 1, x - arrowSprite.frameOffsetX[1], y + height + 3 - arrowSprite.frameOffsetY[1], false);
        }
    }

    /**
     * Moves the scroll record on one page, keeping two rows of overlap when there is more than a
     * page, and clamps at the last full page. E.g. 20 rows with 8 per page go 0, 6, 12.
     */
    public final void nextPage() {
        int base = scrollDepth * 7;
        short progress = menuStack[base + 0];
        short limit = menuStack[base + 4];
        short step = menuStack[base + 1];
        short increment;
        if (limit > step) {
            increment = (short) (step - 2);
        } else {
            increment = step;
        }
        if (progress < limit - step) {
            menuStack[base] = (short) Math.min(progress + increment, limit - step);
        }
    }

    /**
     * This uses the same limit - step threshold that nextPage clamps to, so it turns true
     * exactly when advancing has stopped. With no stage (-1) it is always ready.
     */
    public final boolean isLastPage() {
        if (scrollDepth != -1) {
            int base = scrollDepth * 7;
            if (menuStack[base + 0] < menuStack[base + 4] - menuStack[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isFirstPage() {
        if (scrollDepth != -1 && menuStack[scrollDepth * 7 + 0] != 0) {
            return false;
        }
        return true;
    }

    public final int getPageRows() {
        return menuStack[scrollDepth * 7 + 1];
    }

    public final int getPanelCenterX() {
        return arenaSprite.x + (getPanelFrameWidth() >> 1);
    }

    public final int getPanelFrameWidth() {
        return backgroundSprite.getFrameWidth(backgroundSprite.baseFrame);
    }

    private int peekState() {
        return stateStack[stateDepth];
    }

    /**
     * 750 per count in stat 5.
     */
    private int getTimeBonus() {
        return getStat(5) * 750;
    }

    /**
     * 1000 per count in stat 6.
     */
    private int getLevelBonus() {
        return getStat(6) * 1000;
    }

    /**
     * Panel width with margin panelX on both sides.
     */
    public final int getPanelWidth() {
        return 176 - (panelX << 1);
    }

    public final int getPanelLeft() {
        return arenaSprite.x - arenaSprite.startX;
    }

    public final int getScrollRow() {
        return menuStack[scrollDepth * 7];
    }

    public final int getPanelTop() {
        return arenaSprite.y - arenaSprite.index;
    }

    // Share of the queued load events that have run, in 16.16 fixed point.
    private int getLoadProgress() {
        if (queuedEventTotal != 0) {
            // A shift binds looser than subtraction, so the numerator is
            // (queuedEventTotal - queuedEventCount) << 16. For example, 60 queued with 15 left
            // gives 49152, which is 0.75.
            return BackgroundEffect.fixedDiv(queuedEventTotal - queuedEventCount << 16, queuedEventTotal << 16);
        }
        // With nothing queued it returns -1.0 in fixed point instead of dividing by zero.
        return -65536;
    }

    /**
     * (stat 2 - stat 3) as a whole percent of stat 2, times 15. E.g. 40 and 10 give 30 * 100 / 40
     * = 75, so 1125; a zero stat 2 gives 0.
     */
    private int getAccuracyBonus() {
        int total = getStat(2);
        if (total != 0) {
            return (total - getStat(3)) * 100 / total * 15;
        }
        return 0;
    }

    /**
     * Resends a pending score before another request starts.
     */
    public final void flushPendingScore() {
        if (pendingScore != -1) {
            requestQueue.enqueueFixed(pendingScore, "", responseListener);
        }
    }

    /**
     * Shows tutorial slot 3 once, in an input mode.
     */
    public final void checkAward() {
        if (isInputState() && !isLocked(3)) {
            activate(3);
        }
    }

    /**
     * Releases the next chain. The first release after the start completes task 0 in input modes;
     * the chain spawns with the level's colour count and its colour becomes the lead. With none
     * left and leaveWhenEmpty, mode 3 starts.
     */
    public final void stepBack(boolean leaveWhenEmpty) {
        if (chainsLeft > 0) {
            if (isInputState() && chainsLeft == dataSource.current.startX - 1) {
                completeTask(0);
            }
            chainsLeft = Math.max(chainsLeft - 1, 0);
            Animation instance = backgroundEffect.spawn(dataSource.current.colorCount, 0, 1);
            backgroundEffect.leadColor = instance.color;
            instance.activate();
            return;
        }
        if (leaveWhenEmpty) {
            enterMode(3);
        }
    }

    /**
     * Drops the top state; notify runs handleTransition from the dropped state to the one below.
     */
    public final int popState(boolean notify) {
        stateDepth--;
        if (notify) {
            handleTransition(stateStack[stateDepth + 1], stateStack[stateDepth]);
        }
        return stateStack[stateDepth];
    }

    /**
     * Lights task indicator task with its sound (unless a finished round is being held) and
     * restarts the blink on the lit phase.
     */
    public final void completeTask(int task) {
        if (!isQuiet()) {
            autoRepeat = false;
            Sprite.playEffect(11);
        }
        flagMask |= 1 << task;
        indicatorTimers[task] = 0;
    }

    /**
     * Only the waiting screen 36 cancels: the queue is stopped and replaced.
     */
    public final void cancelRequest(int screen) {
        switch (screen) {
            case 36:
                requestQueue.stop();
                requestQueue = new RequestQueue();
                // Report the interrupted request as failed.
                switch (targetScreen) {
                    case 37:
                        onNicknameFailed(-1, -1);
                        return;
                    case 39:
                    case 40:
                        onNamedFailed(-1, null, -1);
                        return;
                    case 44:
                        onStatusFailed(-1);
                        return;
                    case 48:
                        onLoadFailed(-1);
                        return;
                    case 51:
                        onRecommendFailed(-1);
                        return;
                    case 57:
                        onRouteFailed(-1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Stores a server nickname only when it differs from the current one.
     */
    public final void onNickname(String name) {
        if (name != null && !new String(getNickname(false)).equals(name)) {
            nickname = name.toCharArray();
            persistProfile(-1);
        }
    }

    /**
     * Keeps the fetched nickname, saves both stores and shows it on screen 37.
     */
    public final void onNicknameLoaded(int requestId, String name) {
        nickname = name.toCharArray();
        persistSettings(-1);
        persistProfile(-1);
        setScreen(37);
    }

    /**
     * The typed name becomes the nickname, and screen 43 shows the server's message.
     */
    public final void onNamedLoaded(int requestId, String name, String message) {
        nickname = inputBuffer;
        persistSettings(-1);
        persistProfile(-1);
        serverMessage = message.toCharArray();
        setScreen(43);
        upgradeShown = false;
    }

    /**
     * New table scores; lastScore and bestScore start again from 0.
     */
    public final void setHighScores(int[] highScores) {
        this.highScores = highScores;
        lastScore = 0;
        bestScore = 0;
    }

    /**
     * Field order: the sound flag, then the language index, as writeSettings writes them.
     */
    public final void readSettings(DataInputStream stream) {
        try {
            setSoundEnabled(stream.readBoolean());
            applyLanguage(stream.readInt());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean writeSettings(DataOutputStream stream) {
        try {
            stream.writeBoolean(isSoundEnabled());
            stream.writeInt(GraphicsWrapper.getLanguage());
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rows without the gap after the last; lineHeight 12 gives 33 for 3 rows.
     */
    public final int getRowsHeight(int rows) {
        return rows * lineHeight - 3;
    }

    private void updateStartKey() {
        char[] label;
        // The picker's left soft key (OK, key 21, starts the level) stays hidden on a locked
        // level; the right one keeps its back label.
        if (unlockedDay < currentIndex) {
            label = null;
        } else {
            label = titleText;
        }
        super.leftSoftKey = label;
    }

    public final int getScore(boolean saved) {
        if (!saved) {
            return currentScore;
        }
        return savedScore;
    }

    /**
     * Replaces the last name character, the one being composed.
     */
    private void appendChar(char c) {
        this.inputBuffer[this.inputBuffer.length - 1] = this.lowerCaseMode ? c : Character.toUpperCase(c);
        redrawState();
    }

    /**
     * ORs each award flag of group source into group target.
     */
    private void mergeAwardFlags(int source, int target) {
        for (int column = 0; column < 13; column++) {
            this.awardFlags[target][column] = this.awardFlags[target][column] | this.awardFlags[source][column];
        }
    }

    /**
     * Code -40 leads to the choice screen 38; any other failure shows screen 42.
     */
    public final void onNicknameFailed(int requestId, int errorCode) {
        if (errorCode == -40) {
            setScreen(38);
            return;
        }
        setScreen(42);
        upgradeShown = true;
    }

    /**
     * Wraps the sound screen's description with the current countdown; the on and off texts
     * differ.
     */
    private final char[][] getSoundStatusText() {
        char[][] args = new char[1][];
        args[0] = Integer.toString(countdown).toCharArray();
        int textId;
        if (!isSoundEnabled()) {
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
            high = low + upper >> 1;
            if (low >= high) {
                return high - 1;
            }
            if (values[high - 1] >= value) {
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
        // The scroll moves 16 per call toward endRow, and panelY moves with it. Example: 50 to
        // endRow 20 goes 50, 34, then snaps to 20 instead of 18, resets panelY to slideDistance and
        // calls finishScroll once. After that it returns false.
        if (contentY > endRow) {
            contentY -= 16;
            if (contentY <= endRow) {
                contentY = endRow;
                panelY = slideDistance;
                finishScroll();
                return true;
            }
            panelY -= 16;
            return true;
        }
        return false;
    }

    public static boolean hasMultipleLanguages() {
        return GraphicsWrapper.getLanguageCount() > 1;
    }

    public static void applyLanguage(int languageIndex) {
        GraphicsWrapper.setLanguage(languageIndex);
        if (languageIndex != -1) {
            char[] code = GraphicsWrapper.getLanguageCode(languageIndex);
            if (code != null) {
                BackgroundEffect.applyLocale(GameMidlet.getInstance(), new String(code));
                return;
            }
            BackgroundEffect.applyLocale(GameMidlet.getInstance());
            return;
        }
        BackgroundEffect.applyLocale(GameMidlet.getInstance());
    }

    /**
     * 7 gives "07", 12 gives "12".
     */
    private static char[] formatTwoDigits(int value) {
        return value < 10 ? new StringBuffer().append("0").append(value).toString().toCharArray() : new StringBuffer().append("").append(value).toString().toCharArray();
    }

    /**
     * Appends a space and the formatted amount to a label.
     */
    private char[] appendWithCount(char[] text, int amount) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(text);
        stringBuffer.append(" ");
        stringBuffer.append(formatNumber(amount, GraphicsWrapper.getText(123), "", GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.'));
        return stringBuffer.toString().toCharArray();
    }

    public final char[][] renderMessage(char[] text, char[][] args) {
        return splitTextLines(this.font, text, getPanelWidth(), args);
    }

    /**
     * Stores the fetched score table and shows the screen the waiting screen stood in for.
     */
    public final void onLoadSucceeded(int requestId, Sprite sprite, String name, int status) {
        this.scoreTable = sprite;
        setScreen(targetScreen);
    }


    /**
     * Rebuilds the current screen; with previous equal to current, several builders only update
     * their soft keys.
     */
    public final void redrawState() {
        setScreen(screenId);
    }

    private void clearLabels() {
        labels = null;
    }

    /**
     * Saves both soft key labels for restoreSoftLabels and clears them.
     */
    public final void hideSoftLabels() {
        this.savedLeftLabel = super.leftSoftKey;
        this.savedRightLabel = super.rightSoftKey;
        super.rightSoftKey = null;
        super.leftSoftKey = null;
    }

    public final void restoreSoftLabels() {
        super.rightSoftKey = this.savedRightLabel;
        super.leftSoftKey = this.savedLeftLabel;
    }

    /**
     * Clears the field, overlay, HUD activity, labels, tutorial slots and indicators.
     */
    public final void resetState() {
        this.backgroundEffect.reset();
        this.inputOverlay.reset();
        this.hudRenderer.clearActive();
        clearLabels();
        this.slotMask = 0;
        this.flagMask = 0;
    }

    /**
     * All constructors chain down to the empty four-flag one. On the way back the twelve-flag one
     * allocates pendingEvents and the eleven-flag one turns blinkState on, then this body sets up
     * the ten-entry state stack.
     */
    public GameScreen() {
        this(false);
        loadingPaused = false;
        stateStack = new int[10];
        stateDepth = 0;
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean flag9,
            boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false);
        this.pendingEvents = new Sprite[40];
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

    public final void onFixedLoaded(int requestId, int code, String message) {
        setPendingScore(-1, -1);
    }

    /**
     * Row index holds the pair (x, y).
     */
    public final void setTargetAt(int index, int x, int y) {
        this.flagPositions[index][0] = x;
        this.flagPositions[index][1] = y;
    }

    public final void setOriginAt(int index, int x, int y) {
        this.buttonPositions[index][0] = x;
        this.buttonPositions[index][1] = y;
    }

    /**
     * Replaces the top state and runs its transition.
     */
    public final void replaceState(int state) {
        int previous = stateStack[stateDepth];
        stateStack[stateDepth] = state;
        handleTransition(previous, state);
    }

    /**
     * Adds a state on top and runs its transition; the stack holds ten, so depth must stay below 9
     * before the push.
     */
    public final void pushState(int state) {
        int previous = stateStack[stateDepth];
        stateDepth++;
        stateStack[stateDepth] = state;
        handleTransition(previous, state);
    }

    /**
     * Shows text 124 + index (index capped at 7) across the arena for 3500 ms; labelsY starts half
     * the block height below textBaseY.
     */
    public final void loadSplitText(int index) {
        GraphicsWrapper textFont = this.scoreFont;
        labels = splitTextLines(textFont, GraphicsWrapper.getText(124 + Math.min(index, 7)), arenaSprite.width, null);
        labelsY = ((textFont.getHeight() + 2) * labels.length - 2 >> 1) + textBaseY;
        Sprite.resetTimer(7);
    }

    /**
     * Shows tutorial slot index, marks it used and restarts its timer.
     */
    public final void activate(int index) {
        slotMask |= 1 << index;
        lockMask |= 1 << index;
        bonusTimers[index] = 0;
    }

    public final void hideIndicator(int index) {
        flagMask &= ~(1 << index);
    }

    public final void recordHit(int slotIndex) {
        this.hitCounts[slotIndex]++;
    }

    public final void addStat(int index, int amount) {
        statValues[index] += amount;
    }

    public final void raiseStat(int index, int value) {
        statValues[index] = Math.max(statValues[index], value);
    }

    public final void onStatusLoaded(int requestId, int rating) {
        setScreen(45);
    }

    public final void onLoadFailed(int requestId) {
        setScreen(47);
    }

    public final void onRouteFailed(int requestId) {
        setScreen(58);
    }

    public final void onStatusFailed(int requestId) {
        setScreen(52);
    }

    public final void onRecommendFailed(int requestId) {
        setScreen(46);
    }

    /**
     * Remembers the awaited screen and shows waiting screen 36.
     */
    public final void showInterstitial(int targetScreen) {
        this.targetScreen = targetScreen;
        setScreen(36);
    }

    /**
     * Starts closing the picker panel; pendingCommand is the state entered once it has slid out.
     */
    private void queueCommand(int pendingCommand) {
        closing = true;
        this.pendingCommand = pendingCommand;
        super.leftSoftKey = null;
        super.rightSoftKey = null;
        hideSoftLabels();
    }

    public final void clearHitCount(int slotIndex) {
        this.hitCounts[slotIndex] = 0;
    }

    public final void setSwitch(int index, boolean value) {
        switches[index] = value;
    }

    /**
     * White text placed so the whole page would end at the screen bottom; only the current page's
     * rows are drawn.
     */
    private final void drawPageText(GraphicsWrapper g, GraphicsWrapper page) {
        g.setColor(16777215);
        int top = 208 - lineHeight * page.getPages()[0].length;
        int startRow = getScrollRow();
        int stopRow = startRow + getPageRows();
        drawRows(g, page.getPages()[0], startRow, stopRow, font, 88, top, 3, 17);
    }

    private void beginPlay() {
        enterMode(2);
        setRedraw(true);
    }

    public static void loadTexts(int bank) {
        GraphicsWrapper.loadTextBank(bank, "/text_.utf8");
    }

    public final int getStat(int index) {
        return statValues[index];
    }

    public final int getHitCount(int slotIndex) {
        return this.hitCounts[slotIndex];
    }

    public final boolean getSwitch(int index) {
        return switches[index];
    }

    public final boolean getFlag(int index, int group) {
        return awardFlags[group][index];
    }

    public final void setFlag(int index, int group, boolean value) {
        awardFlags[group][index] = value;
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
        Sprite.setTiming(start, end);
    }

    public GameScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {}

    public final void refresh() {
        repaintAll();
    }

    public final GraphicsWrapper getFont() {
        return font;
    }

    /**
     * Milliseconds between updates.
     */
    public final int getTickInterval() {
        return 120;
    }

    /**
     * Clears the current view's selection, text, soft keys, timeout and interval, and resets
     * screenId.
     */
    public final void resetMenu() {
        commands = null;
        screenId = 0;
        menuView.setSelectedIndex(0);
        menuView.setScrollOffset(0);
        menuView.setDetailLines(null);
        menuView.setMessageLines(null);
        menuView.setLeftCommand(null, -3);
        menuView.setRightCommand(null, -3);
        menuView.setTimeout(-1);
        menuView.setInterval(-1);
        menuView.resetLayout();
    }

    /**
     * Never goes below 0, so it returns to record 0 rather than to none.
     */
    public final void popScrollRecord() {
        scrollDepth = Math.max(scrollDepth - 1, 0);
    }

    public static char[][] splitTextLines(GraphicsWrapper font, char[] text, int width, char[][] buffer) {
        return GraphicsWrapper.wrapLines(font, GraphicsWrapper.splitLines(text, buffer), width);
    }

    public final void setPendingScore(int score, int level) {
        this.pendingScore = score;
        this.pendingScoreLevel = level;
    }

    /**
     * Fills the rows per page, the hidden rows and the row count of the current scroll record.
     * Values are cast to short, so they must fit in 16 bits.
     */
    public final void setSlotRange(int pageRows, int rowCount) {
        int base = this.scrollDepth * 7;
        this.menuStack[base + 1] = (short) pageRows;
        this.menuStack[base + 2] = (short) (rowCount - pageRows);
        this.menuStack[base + 4] = (short) rowCount;
    }

    /**
     * Wipes level progress, score, stage, saved award group 1 and points; the score table stays.
     */
    public final void resetSession() {
        this.highScorePosition = -1;
        this.lastEntryPosition = -1;
        this.levelIndex = 0;
        this.unlockedDay = 0;
        setScore(0, true);
        this.isReplay = false;
        this.stageIndex = 0;
        if (this.stageSprite != null) {
            this.pyramidFrame = this.pyramidSprite.count - 1 + this.stageIndex;
            this.stageSprite.setAnimation(null);
        }
        this.hudRenderer.resetProgress();
        this.bonusUnlocked = false;
        for (int i = 0; i < 13; i++) {
            setFlag(i, 1, false);
        }
        this.gameTime = false;
        this.totalPoints = 0;
    }

    /**
     * Menu tick: scroll keys on screens other than type 1, then, once the panel is not sliding,
     * typing, navigation, soft keys, timeouts and interval ticks. While the panel slides, the
     * selection is kept in view.
     */
    public final void updateScreen(int elapsed) {
        screenTime += elapsed;
        intervalTime += elapsed;
        int menuType = menuView.getType();
        if (menuType != 1) {
            boolean changed = false;
            if (scrollDepth != -1) {
                // Each slot takes seven shorts: value, step, max, -, limit, horizontal, fast step
                int base = scrollDepth * 7;
                boolean horizontal = menuStack[base + 5] == 1;
                short value = menuStack[base + 0];
                int max = menuStack[base + 2];
                short limit = menuStack[base + 4];
                short step = menuStack[base + 1];
                boolean fastStep = menuStack[base + 6] == 1;
                int[] increaseKeys;
                if (!horizontal) {
                    increaseKeys = BaseCanvas.KEYS_UP;
                } else {
                    increaseKeys = BaseCanvas.KEYS_RIGHT;
                }
                short newValue;
                // Up (or right) moves one row toward the hidden-row count, and down (or left) one
                // row back toward 0; fire jumps a page when fast stepping is on.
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
                menuStack[base + 0] = newValue;
                changed = value != newValue;
            }
            if (changed) {
                refreshScreen(menuView, this.screenId);
            }
        }
        if (!scrollStep()) {
            boolean keyMode = menuType == 4 || menuType == 8;
            if (menuType == 4) {
                // Multi-tap letter entry
                if (!composing && (cursorBlinkTimer -= elapsed) < 0) {
                    cursorBlinkTimer = 500;
                    cursorVisible = !cursorVisible;
                    redrawState();
                }
                // Key 10 toggles case, keys 15 and 16 switch between the name and password
                // screens, key 17 deletes, and keypad digits type letters.
                if (!isKeyPressed(10)) {
                    if (!isKeyPressed(15)) {
                        if (!isKeyPressed(16)) {
                            if (!isKeyPressed(17)) {
                                for (int key = 0; key < keyLetters.length; key++) {
                                    if (isKeyPressed(key)) {
                                        // The same key again cycles the last letter; another key
                                        // appends a new one while the name has room. E.g. key 2
                                        // pressed three times types A, then changes it to B, then
                                        // to C.
                                        if (lastTapKey == key && keyLetters[key].length > 1) {
                                            tapIndex = (tapIndex + 1) % keyLetters[key].length;
                                            appendChar(keyLetters[key][tapIndex]);
                                        } else if (this.inputBuffer.length < nameMaxLength) {
                                            lastTapKey = key;
                                            tapIndex = 0;
                                            composing = true;
                                            char letter = keyLetters[key][0];
                                            char[] text = new char[this.inputBuffer.length + 1];
                                            System.arraycopy(this.inputBuffer, 0, text, 0, this.inputBuffer.length);
                                            int length = this.inputBuffer.length;
                                            if (!lowerCaseMode) {
                                                letter = Character.toUpperCase(letter);
                                            }
                                            text[length] = letter;
                                            this.inputBuffer = text;
                                            redrawState();
                                        }
                                        // Single-letter keys commit at once; others wait 1000 ms
                                        // for another press.
                                        if (keyLetters[key].length <= 1) {
                                            keyRepeatTimer = 1;
                                        } else {
                                            keyRepeatTimer = 1000;
                                        }
                                    }
                                }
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
                    // Key 10 toggles case and reapplies it to the letter being composed.
                    lowerCaseMode = !lowerCaseMode;
                    if (composing) {
                        appendChar(keyLetters[lastTapKey][tapIndex]);
                    }
                    keyRepeatTimer = 1000;
                }
            } else if (menuType != 8) {
                // Lists move the selection with the up and down key sets.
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
                            // Digits are taken only while the password has room.
                            if (passwordInput.length < passwordMaxLength) {
                                for (int key = 0; key < keyDigits.length; key++) {
                                    if (isKeyPressed(key)) {
                                        char digit = keyDigits[key];
                                        char[] text = new char[passwordInput.length + 1];
                                        System.arraycopy(passwordInput, 0, text, 0, passwordInput.length);
                                        text[passwordInput.length] = digit;
                                        passwordInput = text;
                                        redrawState();
                                    }
                                }
                            }
                        } else {
                            deletePasswordChar();
                        }
                    } else {
                        toggleScreen();
                    }
                } else {
                    toggleScreen();
                }
            }
            // Fire (key 14 on typing screens) acts on the selection. Soft keys act on their
            // command: -3 nothing, -2 like fire, -1 handleKey, otherwise a screen id.
            if (keyMode && isKeyPressed(14) || !keyMode && isAnyKeyPressed(BaseCanvas.KEYS_FIRE)) {
                advanceState();
            } else if (!isKeyPressed(21) && !BaseCanvas.isLeftSoftKeyPressed()) {
                if (isKeyPressed(22) || BaseCanvas.isRightSoftKeyPressed()) {
                    char[] label = super.rightSoftKey;
                    int command = menuView.getCommandFor(label);
                    if (command != -3) {
                        if (command != -2) {
                            if (command == -1) {
                                handleKey(menuView, this.screenId, label);
                            } else {
                                setScreen(command);
                            }
                        } else {
                            advanceState();
                        }
                    }
                }
            } else {
                char[] label = super.leftSoftKey;
                int command = menuView.getCommandFor(label);
                if (command != -3) {
                    if (command != -2) {
                        if (command == -1) {
                            handleKey(menuView, this.screenId, label);
                        } else {
                            setScreen(command);
                        }
                    } else {
                        advanceState();
                    }
                }
            }
            // Timeouts and interval ticks act only in the menu states 6, 8 and 17.
            int timeout = menuView.getTimeout();
            if (timeout != -1 && screenTime > timeout) {
                int screen = this.screenId;
                int state = peekState();
                if (state == 6 || state == 8 || state == 17) {
                    onScreenTimeout(screen);
                }
            }
            int interval = menuView.getInterval();
            if (interval != -1 && intervalTime > interval) {
                intervalTime -= interval;
                int screen = this.screenId;
                int state = peekState();
                if (state == 6 || state == 8 || state == 17) {
                    if (screen == 3 || screen == 5) {
                        blinkState = !blinkState;
                        return;
                    }
                    if (screen == 1) {
                        // When the countdown passes 0, the current sound setting is kept and the
                        // start continues as if it had been chosen.
                        countdown--;
                        if (countdown < 0) {
                            if (!persistSettings(-1)) {
                                setScreen(26);
                                return;
                            }
                            if (!isUpgradeDue()) {
                                setScreen(3);
                                return;
                            }
                            if (getNickname(false).length == 0) {
                                showInterstitial(37);
                                requestQueue.enqueueNickname(responseListener);
                                return;
                            }
                            setScreen(37);
                            return;
                        }
                        // While the countdown runs, the description lines are rebuilt every tick
                        // so the shown value follows countdown.
                        menuView.setDetailLines(getSoundStatusText());
                        return;
                    }
                }
            }
        } else {
            int selection = menuView.getSelection();
            keepRowsVisible(selection, selection);
        }
    }


    /**
     * Returns the wrapper to show for currentScreen. When previousScreen equals currentScreen,
     * several screens only update their left soft key on the existing wrapper instead of
     * rebuilding it, so the list keeps its selection and scroll position. Screens with nothing to
     * build return the current wrapper unchanged. Every path also recomputes listY and
     * listHeight from the returned wrapper's flags.
     */
    public final GraphicsWrapper buildScreen(int currentScreen, int previousScreen)
    {
        int state = peekState();
        GraphicsWrapper current = this.menuView;
        GraphicsWrapper result = null;
        // Menu states share the main builder; 9 is the pause menu, 11 and 12 the result screens,
        // and 16 the resume prompt.
        if (state != 6 && state != 13 && state != 18 && state != 1 && state != 15 && state != 14 && state != 2
                && state != 3 && state != 4 && state != 5 && state != 7 && state != 8 && state != 17) {
            if (state != 9) {
                if (state != 11 && state != 12) {
                    if (state == 16) {
                        setPrompt(2, 2, GraphicsWrapper.getText(4), null, -3, null, -3);
                        addEntry(2, 0, GraphicsWrapper.getText(1), null, -1);
                        result = finishBuild();
                    }
                } else {
                    char[][] args = new char[3][];
                    // Level number for the result titles.
                    args[0] = new StringBuffer().append("").append(dataSource.index + 1).toString().toCharArray();
                    switch (currentScreen) {
                        case 27:
                            {
                                int titleId;
                                // Only mode 5 gets title 131244, and only that title can show
                                // the extra line below.
                                if (mode != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                setPrompt(currentScreen, 1024,
                                        splitTextLines(this.font, GraphicsWrapper.getText(titleId), getPanelWidth(), args)[0],
                                        this.titleText, -2, pauseLabel, -1);
                                // The total adds the round score (stat 7) and the three bonuses;
                                // the last row shows stat 7 minus stat 4.
                                int bonus = getLevelBonus();
                                int row = 1;
                                int extra = getAccuracyBonus();
                                int time = getTimeBonus();
                                char[][] noArgs = null;
                                int difference = getStat(7) - getStat(4);
                                int total = getStat(7) + bonus + extra + time;
                                addEntry(currentScreen, 0, appendWithCount(GraphicsWrapper.getText(131251), total), noArgs, -1);
                                if (!isReplay && titleId == 131244) {
                                    row++;
                                    addEntry(currentScreen, 1, appendWithCount(GraphicsWrapper.getText(131252), getScore(true)), noArgs, -1);
                                }
                                addEntry(currentScreen, row, appendWithCount(GraphicsWrapper.getText(131246), getStat(4)), noArgs, -1);
                                int next = row + 1;
                                addEntry(currentScreen, next, appendWithCount(GraphicsWrapper.getText(131247), bonus), noArgs, -1);
                                next++;
                                addEntry(currentScreen, next, appendWithCount(GraphicsWrapper.getText(131248), extra), noArgs, -1);
                                next++;
                                addEntry(currentScreen, next, appendWithCount(GraphicsWrapper.getText(131249), time), noArgs, -1);
                                addEntry(currentScreen, next + 1, appendWithCount(GraphicsWrapper.getText(131250), difference), noArgs, -1);
                                result = finishBuild();
                                break;
                            }
                        case 28:
                            {
                                setPrompt(currentScreen, 1024,
                                        splitTextLines(this.font, GraphicsWrapper.getText(134), getPanelWidth(), args)[0],
                                        this.titleText, -2, pauseLabel, -1);
                                int row = 0;
                                // Awards screen: a heading, then each award earned this round with
                                // its name and description, with a blank line between awards.
                                if (hasAnyFlag()) {
                                    int lastAward = -1;
                                    char[][] noArgs = null;
                                    row = 0 + 1;
                                    addEntry(currentScreen, 0, GraphicsWrapper.getText(132), noArgs, -1);
                                    for (int award = 0; award < 13; award++) {
                                        if (getFlag(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        for (int award = 0; award < 13; award++) {
                                            if (getFlag(award, 0)) {
                                                int descriptionRow = row + 1;
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(GraphicsWrapper.getText(80 + award));
                                                buffer.append(" :");
                                                addEntry(currentScreen, row, buffer.toString().toCharArray(), noArgs, -1);
                                                char[] cheatText = GraphicsWrapper.getText(106 + award);
                                                int number = award + 1;
                                                StringBuffer placeholderBuffer = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(number)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                String padding;
                                                if (number >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholder = placeholderBuffer.append(padding).toString().toCharArray();
                                                char[][] descriptionArgs;
                                                long amount;
                                                switch (award) {
                                                    case 1:
                                                        descriptionArgs = new char[1][];
                                                        amount = 100;
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 2:
                                                        amount = 1000;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 3:
                                                        descriptionArgs = new char[1][];
                                                        amount = 2500;
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    default:
                                                        descriptionArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] lines = splitTextLines(this.font, GraphicsWrapper.getText(93 + award),
                                                        getPanelWidth(), descriptionArgs);
                                                while (line < lines.length) {
                                                    description.append(lines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // a cheat text that differs from its placeholder is shown below the description
                                                int showCheat = 0;
                                                if (getFlag(award, 2)) {
                                                    if (cheatText.length == placeholder.length) {
                                                        for (int k = 0; k < placeholder.length; k++) {
                                                            if (cheatText[k] != placeholder[k]) {
                                                                showCheat = 1;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        showCheat = 1;
                                                    }
                                                }
                                                if (showCheat != 0) {
                                                    description.append(cheatText);
                                                    description.append("\n");
                                                }
                                                if (award < lastAward) {
                                                    description.append("\n");
                                                }
                                                row = descriptionRow + 1;
                                                addEntry(currentScreen, descriptionRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                // A goal note follows, on a new line when awards came before it.
                                if (canAct()) {
                                    int stageIndex = dataSource.current.goalId;
                                    StringBuffer buffer = new StringBuffer().append("");
                                    String prefix;
                                    if (row > 0) {
                                        prefix = "\n";
                                    } else {
                                        prefix = "";
                                    }
                                    args[0] = buffer.append(prefix).toString().toCharArray();
                                    args[1] = GraphicsWrapper.getText(124 + stageIndex);
                                    args[2] = new StringBuffer().append("").append(hudRenderer.getLockState(stageIndex) + 1).toString()
                                            .toCharArray();
                                    addEntry(currentScreen, row, GraphicsWrapper.getText(133), args, -1);
                                }
                                result = finishBuild();
                                break;
                            }
                        default:
                            result = current;
                            break;
                    }
                }
            } else {
                switch (currentScreen) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        result = buildHelpScreen(currentScreen, previousScreen);
                        break;
                    case 53:
                        {
                            // Pause menu; the restart entry appears only when isBackgroundDrawn is
                            // set.
                            setPrompt(53, 1, GraphicsWrapper.getText(4), this.helpText, -2, this.backLabel, -1);
                            char[][] noArgs = null;
                            addEntry(53, 0, GraphicsWrapper.getText(3), noArgs, -1);
                            if (isBackgroundDrawn) {
                                addEntry(53, 1, GraphicsWrapper.getText(76), noArgs, 54);
                            }
                            int soundTextId;
                            if (!isSoundEnabled()) {
                                soundTextId = 17;
                            } else {
                                soundTextId = 16;
                            }
                            addEntry(53, 2, GraphicsWrapper.getText(soundTextId), noArgs, -1);
                            addEntry(53, 3, GraphicsWrapper.getText(14), noArgs, 56);
                            addEntry(53, 4, GraphicsWrapper.getText(2), noArgs, 55);
                            result = finishBuild();
                            // Rebuilding keeps the selection.
                            if (previousScreen == 53) {
                                result.setSelectedIndex(current.getSelectedIndex());
                            }
                            break;
                        }
                    case 54:
                        setPrompt(54, 2, GraphicsWrapper.getText(76), labelYes, -2, labelNo, 53);
                        addEntry(54, 0, GraphicsWrapper.getText(77), null, -1);
                        result = finishBuild();
                        break;
                    case 55:
                        setPrompt(55, 2, GraphicsWrapper.getText(2), labelYes, -2, labelNo, 53);
                        addEntry(55, 0, GraphicsWrapper.getText(74), null, -1);
                        result = finishBuild();
                        break;
                    case 56:
                        previousScreen = 53;
                        result = buildHelpScreen(currentScreen, previousScreen);
                        break;
                    default:
                        result = current;
                        break;
                }
            }
        } else {
            screenSwitch: switch (currentScreen) {
                case 0:
                    if (hasMultipleLanguages()) {
                        setPrompt(0, 1, GraphicsWrapper.getText(65685), this.helpText, -2, null, -3);
                        for (int language = 0; language < GraphicsWrapper.getLanguageCount(); language++) {
                            addEntry(0, language, GraphicsWrapper.getLanguageName(language), null, -1);
                        }
                        result = finishBuild();
                        break;
                    }
                    result = current;
                    break;
                case 1:
                    {
                        // Sound choice with the countdown text and one tick per second.
                        setPrompt(1, 133121, GraphicsWrapper.getText(65679), this.helpText, -2, null, -3);
                        addEntry(1, 0, GraphicsWrapper.getText(5), null, -1);
                        addEntry(1, 1, GraphicsWrapper.getText(6), null, -1);
                        result = finishBuild();
                        result.setDetailLines(getSoundStatusText());
                        // One countdown step a second (updateScreen's interval tick).
                        result.setInterval(1000);
                        int selected;
                        if (!isSoundEnabled()) {
                            selected = 1;
                        } else {
                            selected = 0;
                        }
                        result.setSelectedIndex(selected);
                        break;
                    }
                case 3:
                    // Splash screens 3 and 5 blink every 600 ms; 3 times out after 2000 ms and 5
                    // after 10000.
                    setPrompt(3, 73760, null, null, -3, null, -3);
                    addEntry(3, 0, GraphicsWrapper.getText(1), null, -1);
                    result = finishBuild();
                    result.setInterval(600);
                    result.setTimeout(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    result = current;
                    break;
                case 5:
                    setPrompt(5, 12352, null, null, -3, null, -3);
                    addEntry(5, 0, GraphicsWrapper.getText(1), null, -1);
                    result = finishBuild();
                    result.setInterval(600);
                    result.setTimeout(10000);
                    break;
                case 6:
                    {
                        // Main menu. handleAction compares the selection with these positions, so
                        // 0 must stay continue and 1 new game.
                        setPrompt(6, 1, GraphicsWrapper.getText(65682), this.helpText, -2, exitLabel, 21);
                        int hasSavedGame;
                        if (unlockedDay <= 0) {
                            hasSavedGame = 0;
                        } else {
                            hasSavedGame = 1;
                        }
                        if (hasSavedGame != 0) {
                            addEntry(6, 0, GraphicsWrapper.getText(65689), null, -1);
                        }
                        char[] newGameText = GraphicsWrapper.getText(65691);
                        char[][] noArgs = null;
                        int newGameAction;
                        // New game asks for confirmation (screen 24) only when progress exists.
                        if (hasSavedGame != 0) {
                            newGameAction = 24;
                        } else {
                            newGameAction = -1;
                        }
                        addEntry(6, 1, newGameText, noArgs, newGameAction);
                        if (isUpgradeDue() && !upgradeShown) {
                            int onlineTextId;
                            if (bonusValue == 2) {
                                onlineTextId = 20;
                            } else {
                                onlineTextId = 40;
                            }
                            addEntry(6, 49, GraphicsWrapper.getText(onlineTextId), noArgs, 49);
                        }
                        addEntry(8, 3, GraphicsWrapper.getText(79), noArgs, 8);
                        addEntry(6, 2, GraphicsWrapper.getText(65688), noArgs, 7);
                        if (extraOptionEnabled) {
                            addEntry(6, 4, GraphicsWrapper.getText(65690), noArgs, 12);
                        }
                        if (!isUpgradeDue()) {
                            addEntry(6, 7, GraphicsWrapper.getText(51), noArgs, 13);
                        }
                        addEntry(6, 6, GraphicsWrapper.getText(14), noArgs, 15);
                        addEntry(6, 8, GraphicsWrapper.getText(15), noArgs, 21);
                        result = finishBuild();
                        break;
                    }
                case 7:
                    {
                        setPrompt(7, 1, GraphicsWrapper.getText(65688), this.helpText, -2, this.backLabel, 6);
                        if (hasMultipleLanguages()) {
                            addEntry(7, 0, GraphicsWrapper.getText(65685), null, -1);
                        }
                        int soundTextId;
                        if (isSoundEnabled()) {
                            soundTextId = 16;
                        } else {
                            soundTextId = 17;
                        }
                        addEntry(7, 1, GraphicsWrapper.getText(soundTextId), null, -1);
                        if (!needsUpgrade()) {
                            addEntry(7, 2, GraphicsWrapper.getText(65696), null, 11);
                        }
                        result = finishBuild();
                        if (previousScreen == 7) {
                            result.setSelectedIndex(current.getSelectedIndex());
                        }
                        break;
                    }
                case 8:
                    {
                        int award = 0;
                        setPrompt(8, 1, GraphicsWrapper.getText(79), this.helpText, -2, this.backLabel, 6);
                        // One row per award 0..12, with getCheckMark(0) for saved awards and 1
                        // otherwise.
                        int textId = 80;
                        while (textId <= 92) {
                            boolean unlocked = getFlag(award, 1);
                            StringBuffer buffer = new StringBuffer();
                            int mark;
                            if (!unlocked) {
                                mark = 1;
                            } else {
                                mark = 0;
                            }
                            textId++;
                            buffer.append(GraphicsWrapper.getCheckMark(mark));
                            buffer.append(" ");
                            buffer.append(GraphicsWrapper.getText(80 + award));
                            addEntry(8, award, buffer.toString().toCharArray(), null, -1);
                            award++;
                        }
                        result = finishBuild();
                        break;
                    }
                case 9:
                    {
                        // Detail of the award selected on screen 8.
                        int award = current.getSelectedIndex();
                        setPrompt(9, 1024, GraphicsWrapper.getText(80 + award), null, -3, this.backLabel, 8);
                        char[] cheatText = GraphicsWrapper.getText(106 + award);
                        int number = award + 1;
                        StringBuffer placeholderBuffer = new StringBuffer().append("TEXT_AWARD_").append(number)
                                .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                        String padding;
                        if (number < 10) {
                            padding = "_";
                        } else {
                            padding = "";
                        }
                        char[] placeholder = placeholderBuffer.append(padding).toString().toCharArray();
                        // a cheat text that differs from its placeholder is shown below the description
                        int showCheat = 0;
                        if (getFlag(award, 2)) {
                            if (cheatText.length == placeholder.length) {
                                for (int k = 0; k < placeholder.length; k++) {
                                    if (cheatText[k] != placeholder[k]) {
                                        showCheat = 1;
                                        break;
                                    }
                                }
                            } else {
                                showCheat = 1;
                            }
                        }
                        char[][] descriptionArgs = null;
                        long amount;
                        switch (award) {
                            case 1:
                                amount = 100;
                                descriptionArgs = new char[1][];
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.').toCharArray();
                                break;
                            case 2:
                                descriptionArgs = new char[1][];
                                amount = 1000;
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.').toCharArray();
                                break;
                            case 3:
                                descriptionArgs = new char[1][];
                                amount = 2500;
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.positiveSignChars, GraphicsWrapper.negativeSignChars, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] lines = splitTextLines(this.font, GraphicsWrapper.getText(93 + award), getPanelWidth(),
                                descriptionArgs);
                        for (int line = 0; line < lines.length; line++) {
                            description.append(lines[line]);
                            if (line < lines.length - 1) {
                                description.append("\n");
                            }
                        }
                        if (showCheat != 0) {
                            description.append("\n\n");
                            description.append(cheatText);
                        }
                        addEntry(9, 0, description.toString().toCharArray(), null, -1);
                        result = finishBuild();
                        break;
                    }
                case 11:
                    setPrompt(11, 2, GraphicsWrapper.getText(65696), labelYes, -2, labelNo, 7);
                    addEntry(11, 0, GraphicsWrapper.getText(65697), null, -1);
                    result = finishBuild();
                    break;
                case 12:
                    setPrompt(12, 2, GraphicsWrapper.getText(65690), labelYes, -1, labelNo, 6);
                    addEntry(12, 0, GraphicsWrapper.getText(65680), null, -1);
                    result = finishBuild();
                    break;
                case 13:
                    // On a repeat build only the left key changes. Cancel is shown until isLastPage()
                    // returns true, then the key is cleared.
                    if (previousScreen == currentScreen) {
                        if (!isLastPage()) {
                            current.setLeftCommand(cancelLabel2, -2);
                            result = current;
                            break;
                        }
                        result = current;
                        current.setLeftCommand(null, -3);
                        break;
                    }
                    result = buildMenu(13, cancelLabel2, -2, this.backLabel, 6);
                    break;
                case 14:
                    if (previousScreen == currentScreen) {
                        if (isLastPage()) {
                            result = current;
                            current.setLeftCommand(this.titleText, -2);
                            break;
                        }
                        current.setLeftCommand(cancelLabel2, -2);
                        result = current;
                        break;
                    }
                    result = buildMenu(14, cancelLabel2, -2, null, -3);
                    break;
                case 15:
                    result = buildHelpScreen(currentScreen, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    result = buildHelpScreen(currentScreen, previousScreen);
                    break;
                case 20:
                    {
                        char[][] aboutArgs = new char[3][];
                        String midletName = GameMidlet.getInstance().getAppProperty("MIDlet-Name");
                        if (midletName == null) {
                            midletName = "??";
                        }
                        aboutArgs[0] = midletName.toCharArray();
                        String midletVersion = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
                        if (midletVersion == null) {
                            midletVersion = "?.?.?";
                        }
                        aboutArgs[1] = midletVersion.toCharArray();
                        String midletVendor = GameMidlet.getInstance().getAppProperty("MIDlet-Vendor");
                        if (midletVendor == null) {
                            midletVendor = "??";
                        }
                        aboutArgs[2] = midletVendor.toCharArray();
                        result = buildTextPage(20, 256, 65687, 65686, aboutArgs, previousScreen);
                        break;
                    }
                case 21:
                    setPrompt(21, 2, GraphicsWrapper.getText(15), labelYes, -1, labelNo, 6);
                    addEntry(21, 0, GraphicsWrapper.getText(65684), null, -1);
                    result = finishBuild();
                    break;
                case 23:
                    {
                        int language = 0;
                        setPrompt(23, 1, GraphicsWrapper.getText(65685), this.helpText, -2, this.backLabel, 7);
                        for (; language < GraphicsWrapper.getLanguageCount(); language++) {
                            addEntry(23, language, GraphicsWrapper.getLanguageName(language), null, -1);
                        }
                        result = finishBuild();
                        break;
                    }
                case 24:
                    setPrompt(24, 2, GraphicsWrapper.getText(65691), labelYes, -1, labelNo, 6);
                    addEntry(24, 0, GraphicsWrapper.getText(65695), null, -1);
                    result = finishBuild();
                    break;
                case 25:
                    {
                        // The name gets a cursor character: '*' while visible, a space otherwise.
                        char[] nameText = this.inputBuffer;
                        if (needsMoreText()) {
                            char[] withCursor = new char[nameText.length + 1];
                            int length = nameText.length;
                            System.arraycopy(nameText, 0, withCursor, 0, nameText.length);
                            int cursor;
                            if (cursorVisible) {
                                cursor = 42;
                            } else {
                                cursor = 32;
                            }
                            withCursor[length] = (char) cursor;
                            nameText = withCursor;
                        }
                        char[] title = GraphicsWrapper.getText(65691);
                        char[] leftLabel;
                        if (this.inputBuffer.length != 0) {
                            leftLabel = this.helpText;
                        } else {
                            leftLabel = null;
                        }
                        int leftAction;
                        if (this.inputBuffer.length == 0) {
                            leftAction = -3;
                        } else {
                            leftAction = -1;
                        }
                        char[] rightLabel;
                        if (this.inputBuffer.length == 0) {
                            rightLabel = this.backLabel;
                        } else {
                            rightLabel = deleteLabel;
                        }
                        setPrompt(25, 4, title, leftLabel, leftAction, rightLabel, -1);
                        addEntry(25, 0, GraphicsWrapper.getText(65681), null, -3);
                        addEntry(25, 1, nameText, null, -3);
                        result = finishBuild();
                        result.setSelectedIndex(1);
                        break;
                    }
                case 26:
                    setPrompt(26, 2, GraphicsWrapper.getText(65698), this.titleText, -2, null, -3);
                    addEntry(26, 0, GraphicsWrapper.getText(65683), null, -1);
                    result = finishBuild();
                    break;
                case 29:
                    // Level list of 30 with levelIndex selected; the start key appears only for
                    // reached levels, and repeat builds only update it.
                    if (previousScreen != 29) {
                        setPrompt(29, 1, GraphicsWrapper.getText(65701), null, -3, this.backLabel, -1);
                        char[][] levelArgs = new char[1][];
                        for (int level = 0; level < 30; level++) {
                            levelArgs[0] = new StringBuffer().append("").append(level + 1).toString().toCharArray();
                            addEntry(29, level, splitTextLines(this.font, GraphicsWrapper.getText(139), getPanelWidth(), levelArgs)[0],
                                    null, -1);
                        }
                        result = finishBuild();
                        int selected = this.levelIndex;
                        result.setSelectedIndex(selected);
                        if (selected <= unlockedDay) {
                            result.setLeftCommand(this.titleText, -1);
                        }
                        break;
                    }
                    if (current.getSelectedIndex() > unlockedDay) {
                        super.leftSoftKey = null;
                        result = current;
                        break;
                    }
                    result = current;
                    super.leftSoftKey = this.titleText;
                    break;
                case 30:
                    setPrompt(30, 2, GraphicsWrapper.getText(65703), this.titleText, -2, this.backLabel, 6);
                    addEntry(30, 0, GraphicsWrapper.getText(65704), null, -1);
                    result = finishBuild();
                    break;
                case 31:
                    {
                        setPrompt(31, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                        char[][] stageArgs = {"".toCharArray(), GraphicsWrapper.getText(124 + hudRenderer.selectedStage), "3".toCharArray()};
                        addEntry(31, 0, GraphicsWrapper.getText(133), stageArgs, 6);
                        result = finishBuild();
                        break;
                    }
                case 32:
                    setPrompt(32, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                    addEntry(32, 0, GraphicsWrapper.getText(65699), null, 6);
                    result = finishBuild();
                    break;
                case 33:
                    setPrompt(33, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                    addEntry(33, 0, GraphicsWrapper.getText(65700), null, 6);
                    result = finishBuild();
                    break;
                case 34:
                    setPrompt(34, 512, GraphicsWrapper.getText(138), null, -3, null, -3);
                    result = finishBuild();
                    break;
                case 35:
                    setPrompt(35, 512, GraphicsWrapper.getText(138), null, -3, null, -3);
                    result = finishBuild();
                    break;
                default:
                    if (isUpgradeDue()) {
                        result = this.menuView;
                        int screen;
                        char[] text;
                        int row;
                        int action;
                        char[][] itemArgs;
                        int textId;
                        switch (currentScreen) {
                            case 36:
                                // The waiting screen gives up after 60000 ms.
                                setPrompt(36, 2, GraphicsWrapper.getText(119), null, -3, stopLabel, -1);
                                addEntry(36, 0, GraphicsWrapper.getText(46), null, -3);
                                result = finishBuild();
                                result.setTimeout(60000);
                                break screenSwitch;
                            case 37:
                                screen = 37;
                                setPrompt(37, 2, GraphicsWrapper.getText(56), acceptLabel, -2, null, -3);
                                row = 0;
                                text = getNickname(true);
                                action = -1;
                                itemArgs = null;
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 38:
                                {
                                    setPrompt(38, 1, GraphicsWrapper.getText(55), this.helpText, -1, null, -3);
                                    int promptId;
                                    if (bonusValue == 2) {
                                        promptId = 22;
                                    } else {
                                        promptId = 41;
                                    }
                                    screen = 38;
                                    row = 1;
                                    addEntry(38, 0, GraphicsWrapper.getText(promptId), null, -1);
                                    textId = 57;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = null;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] nameText = this.inputBuffer;
                                    char[] passwordText = this.passwordInput;
                                    int hasText;
                                    // The password or name field gets the cursor while there is
                                    // room; the left key appears once the name (and, with
                                    // bonusValue 2, the password) is filled.
                                    if (currentScreen != 39) {
                                        int canType;
                                        if (this.passwordInput.length < passwordMaxLength) {
                                            canType = 1;
                                        } else {
                                            canType = 0;
                                        }
                                        if (canType != 0) {
                                            char[] withCursor = new char[passwordText.length + 1];
                                            System.arraycopy(passwordText, 0, withCursor, 0, passwordText.length);
                                            int length = passwordText.length;
                                            int cursor;
                                            if (cursorVisible) {
                                                cursor = 42;
                                            } else {
                                                cursor = 32;
                                            }
                                            withCursor[length] = (char) cursor;
                                            passwordText = withCursor;
                                        }
                                        if (this.passwordInput.length != 0) {
                                            hasText = 1;
                                        } else {
                                            hasText = 0;
                                        }
                                    } else {
                                        if (needsMoreText()) {
                                            char[] withCursor = new char[nameText.length + 1];
                                            int length = nameText.length;
                                            System.arraycopy(nameText, 0, withCursor, 0, nameText.length);
                                            int cursor;
                                            if (!cursorVisible) {
                                                cursor = 32;
                                            } else {
                                                cursor = 42;
                                            }
                                            nameText = withCursor;
                                            withCursor[length] = (char) cursor;
                                        }
                                        if (this.inputBuffer.length == 0) {
                                            hasText = 0;
                                        } else {
                                            hasText = 1;
                                        }
                                    }
                                    int complete;
                                    if (this.inputBuffer.length > 0 && (bonusValue != 2 || this.passwordInput.length > 0)) {
                                        complete = 1;
                                    } else {
                                        complete = 0;
                                    }
                                    int promptFlags;
                                    if (currentScreen == 39) {
                                        promptFlags = 4;
                                    } else {
                                        promptFlags = 8;
                                    }
                                    char[] title = GraphicsWrapper.getText(47);
                                    char[] leftLabel;
                                    if (complete != 0) {
                                        leftLabel = this.titleText;
                                    } else {
                                        leftLabel = null;
                                    }
                                    int leftAction;
                                    if (hasText == 0) {
                                        leftAction = -3;
                                    } else {
                                        leftAction = -1;
                                    }
                                    char[] rightLabel;
                                    if (hasText == 0) {
                                        rightLabel = this.backLabel;
                                    } else {
                                        rightLabel = deleteLabel;
                                    }
                                    setPrompt(currentScreen, promptFlags, title, leftLabel, leftAction, rightLabel, -1);
                                    char[][] noArgs = null;
                                    addEntry(currentScreen, 0, GraphicsWrapper.getText(48), noArgs, -3);
                                    addEntry(currentScreen, 1, nameText, noArgs, -3);
                                    if (bonusValue == 2) {
                                        addEntry(currentScreen, 2, GraphicsWrapper.getText(49), noArgs, -3);
                                        addEntry(currentScreen, 3, passwordText, noArgs, -3);
                                    }
                                    result = finishBuild();
                                    int selected;
                                    if (currentScreen != 39) {
                                        selected = 3;
                                    } else {
                                        selected = 1;
                                    }
                                    result.setSelectedIndex(selected);
                                    break screenSwitch;
                                }
                            case 41:
                                {
                                    // Codes from 0 down to -39 show a generic text and lead to the
                                    // splash screen; others return to name entry.
                                    int nextScreen = 39;
                                    char[] message = this.serverMessage;
                                    if (resultCode <= 0 && resultCode > -40) {
                                        nextScreen = 3;
                                        int messageId;
                                        if (bonusValue == 2) {
                                            messageId = 19;
                                        } else {
                                            messageId = 42;
                                        }
                                        message = GraphicsWrapper.getText(messageId);
                                    }
                                    // The message screen is built once. Repeat builds only switch
                                    // the left key from cancel to the continue label when
                                    // isLastPage() is true.
                                    if (previousScreen != currentScreen) {
                                        setPrompt(41, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                        addEntry(41, 0, message, null, -1);
                                        result = finishBuild();
                                        break screenSwitch;
                                    }
                                    result = this.menuView;
                                    if (!isLastPage()) {
                                        result.setLeftCommand(cancelLabel2, -2);
                                        break screenSwitch;
                                    }
                                    result.setLeftCommand(this.titleText, nextScreen);
                                    break screenSwitch;
                                }
                            case 42:
                                if (previousScreen != currentScreen) {
                                    setPrompt(42, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                    if (bonusValue != 2) {
                                        textId = 43;
                                    } else {
                                        textId = 18;
                                    }
                                    row = 0;
                                    screen = 42;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = null;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                                if (!isLastPage()) {
                                    result.setLeftCommand(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftCommand(this.titleText, 3);
                                break screenSwitch;
                            case 43:
                                if (previousScreen != currentScreen) {
                                    setPrompt(43, 2, GraphicsWrapper.getText(121), null, -3, null, -3);
                                    text = this.serverMessage;
                                    screen = 43;
                                    row = 0;
                                    action = -1;
                                    itemArgs = null;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                                if (isLastPage()) {
                                    result.setLeftCommand(this.titleText, 3);
                                    break screenSwitch;
                                }
                                result.setLeftCommand(cancelLabel2, -2);
                                break screenSwitch;
                            case 44:
                                {
                                    setPrompt(44, 1, GraphicsWrapper.getText(45), this.helpText, -2, this.backLabel, 49);
                                    int lastTextId;
                                    // Rating choices: nine texts, or four when bonusValue is 1,
                                    // positioned so 10 - position is the rating.
                                    if (bonusValue != 1) {
                                        lastTextId = 39;
                                        char[][] noArgs = null;
                                        addEntry(44, 0, GraphicsWrapper.getText(30), noArgs, -1);
                                        addEntry(44, 1, GraphicsWrapper.getText(31), noArgs, -1);
                                        addEntry(44, 2, GraphicsWrapper.getText(32), noArgs, -1);
                                        addEntry(44, 3, GraphicsWrapper.getText(33), noArgs, -1);
                                        addEntry(44, 4, GraphicsWrapper.getText(34), noArgs, -1);
                                        addEntry(44, 5, GraphicsWrapper.getText(35), noArgs, -1);
                                        addEntry(44, 6, GraphicsWrapper.getText(36), noArgs, -1);
                                        addEntry(44, 7, GraphicsWrapper.getText(37), noArgs, -1);
                                        addEntry(44, 8, GraphicsWrapper.getText(38), noArgs, -1);
                                    } else {
                                        char[][] noArgs = null;
                                        addEntry(44, 5, GraphicsWrapper.getText(69), noArgs, -1);
                                        addEntry(44, 6, GraphicsWrapper.getText(70), noArgs, -1);
                                        lastTextId = 73;
                                        addEntry(44, 7, GraphicsWrapper.getText(71), noArgs, -1);
                                        addEntry(44, 8, GraphicsWrapper.getText(72), noArgs, -1);
                                    }
                                    addEntry(44, 9, GraphicsWrapper.getText(lastTextId), null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    itemArgs = new char[1][];
                                    int index = this.ratingIndex;
                                    int baseId;
                                    if (bonusValue != 2) {
                                        baseId = 69;
                                        index -= 5;
                                    } else {
                                        baseId = 30;
                                    }
                                    itemArgs[0] = GraphicsWrapper.getText(baseId + index);
                                    setPrompt(45, 2, GraphicsWrapper.getText(45), acceptLabel, -2, this.backLabel, 44);
                                    text = GraphicsWrapper.getText(27);
                                    row = 0;
                                    screen = 45;
                                    action = 49;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 46:
                                screen = 46;
                                setPrompt(46, 2, GraphicsWrapper.getText(140), this.titleText, -2, null, -3);
                                text = GraphicsWrapper.getText(53);
                                row = 0;
                                action = 49;
                                itemArgs = null;
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 47:
                                action = 49;
                                screen = 47;
                                row = 0;
                                itemArgs = null;
                                setPrompt(47, 2, GraphicsWrapper.getText(140), this.titleText, -2, null, -3);
                                text = GraphicsWrapper.getText(52);
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 48:
                                if (previousScreen != currentScreen) {
                                    // Table rows, with the rank text below as footer lines.
                                    setPrompt(48, 16512, GraphicsWrapper.getText(51), null, -3, this.backLabel, 49);
                                    if (scoreTable.entryCount != 0) {
                                        int count = scoreTable.entryCount;
                                        for (int entry = 0; entry < count; entry++) {
                                            addEntry(48, entry + 1,
                                                    formatLabel(entry + 1, scoreTable.names[entry].toCharArray(), scoreTable.scores[entry]),
                                                    null, -1);
                                        }
                                    } else {
                                        addEntry(48, 0, GraphicsWrapper.getText(54), null, -1);
                                    }
                                    char[][] rankArgs;
                                    char[] rankText;
                                    if (scoreTable.rank != 0) {
                                        rankArgs = new char[1][];
                                        rankArgs[0] = new StringBuffer().append("").append(scoreTable.rank).toString().toCharArray();
                                        rankText = GraphicsWrapper.getText(58);
                                    } else {
                                        rankArgs = null;
                                        rankText = GraphicsWrapper.getText(59);
                                    }
                                    footerLines = splitTextLines(font, rankText, 176, rankArgs);
                                    break;
                                }
                                if (isLastPage()) {
                                    result.setLeftCommand(null, -3);
                                    break screenSwitch;
                                }
                                result.setLeftCommand(cancelLabel2, -2);
                                break screenSwitch;
                            case 49:
                                {
                                    int titleId;
                                    if (bonusValue == 2) {
                                        titleId = 20;
                                    } else {
                                        titleId = 40;
                                    }
                                    char[][] noArgs = null;
                                    setPrompt(49, 1, GraphicsWrapper.getText(titleId), this.helpText, -2, this.backLabel, 6);
                                    addEntry(49, 0, GraphicsWrapper.getText(50), noArgs, -1);
                                    addEntry(49, 1, GraphicsWrapper.getText(24), noArgs, -1);
                                    if (bonusValue == 2) {
                                        addEntry(49, 3, GraphicsWrapper.getText(23), noArgs, -1);
                                        addEntry(49, 2, GraphicsWrapper.getText(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                setPrompt(50, 2, GraphicsWrapper.getText(23), null, -3, this.backLabel, -2);
                                screen = 50;
                                itemArgs = null;
                                row = 0;
                                action = 49;
                                text = GraphicsWrapper.getText(75);
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 51:
                                {
                                    setPrompt(51, 2, GraphicsWrapper.getText(23), null, -3, this.backLabel, -2);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.insert(0, GraphicsWrapper.getText(25));
                                    buffer.append("\n\n");
                                    int index = 0;
                                    // Names follow text 25 and a blank line; a space precedes the
                                    // first and commas the rest.
                                    while (index < nameList.length) {
                                        String name = nameList[index];
                                        int separator;
                                        if (index == 0) {
                                            separator = 32;
                                        } else {
                                            separator = 44;
                                        }
                                        buffer.append((char) separator);
                                        index++;
                                        buffer.append(name);
                                    }
                                    row = 0;
                                    screen = 51;
                                    itemArgs = null;
                                    text = new char[buffer.length()];
                                    buffer.getChars(0, buffer.length(), text, 0);
                                    action = 49;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 52:
                                screen = 52;
                                itemArgs = null;
                                setPrompt(52, 2, GraphicsWrapper.getText(140), this.titleText, 49, null, -3);
                                text = GraphicsWrapper.getText(26);
                                action = 49;
                                row = 0;
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 57:
                                textId = 44;
                                screen = 57;
                                row = 0;
                                setPrompt(57, 2, GraphicsWrapper.getText(122), labelYes, -1, labelNo, -1);
                                text = GraphicsWrapper.getText(textId);
                                action = -1;
                                itemArgs = null;
                                addEntry(screen, row, text, itemArgs, action);
                                break;
                            case 58:
                                if (previousScreen != currentScreen) {
                                    setPrompt(58, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                    row = 0;
                                    textId = 28;
                                    screen = 58;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = null;
                                    addEntry(screen, row, text, itemArgs, action);
                                    break;
                                }
                                if (!isLastPage()) {
                                    result.setLeftCommand(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftCommand(this.titleText, -2);
                                break screenSwitch;
                            case 59:
                                if (previousScreen != currentScreen) {
                                    setPrompt(59, 2, GraphicsWrapper.getText(121), cancelLabel2, -2, null, -3);
                                    char[] message;
                                    if (this.serverMessage != null) {
                                        message = this.serverMessage;
                                    } else {
                                        message = GraphicsWrapper.getText(29);
                                    }
                                    addEntry(59, 0, message, null, -1);
                                    break;
                                }
                                if (!isLastPage()) {
                                    result.setLeftCommand(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftCommand(this.titleText, -2);
                                break screenSwitch;
                            default:
                                break screenSwitch;
                        }
                        result = finishBuild();
                        break;
                    }
                    result = current;
                    break;
            }
        }
        int flags = result.getFlags();
        // List space: the title lines above and the footer lines below are taken out.
        int titleHeight = 0;
        if (BackgroundEffect.hasFlag(131072, flags)) {
            titleHeight = result.getDescriptionLines().length * lineHeight;
        }
        int footerHeight = 0;
        if (BackgroundEffect.hasFlag(16384, flags)) {
            footerHeight = footerLines.length * lineHeight;
        }
        // Worked example: lineHeight 12 with two title lines gives titleHeight 24. With
        // contentHeight 200 and two footer lines (24), listHeight = 200 - 1 - 7 - 24 - 24 = 144.
        listY = contentY + contentGap + 7 + titleHeight;
        listHeight = contentHeight - 1 - 7 - titleHeight - footerHeight;
        // A new view pops the old list's scroll record and pushes one for the new list, with rows
        // per page from the list height.
        if (result.getId() != current.getId()) {
            int oldStyle = current.getType();
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                popScrollRecord();
            }
            int newStyle = result.getType();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // push the scroll layout of the new list screen, seven entries per level
                int visibleHeight = listHeight + 3;
                int itemCount = result.getItemCount();
                int rowHeight = lineHeight;
                // Worked example: listHeight 117, lineHeight 12 and 15 items give 10 rows per page
                // and 5 hidden.
                scrollDepth = Math.min(scrollDepth + 1, 4);
                int base = scrollDepth * 7;
                short hiddenRows;
                int index;
                if (rowHeight != 0) {
                    short visibleRows = (short) (visibleHeight / rowHeight);
                    hiddenRows = (short) (itemCount - visibleRows);
                    index = base + 2;
                    menuStack[base + 1] = visibleRows;
                } else {
                    menuStack[base + 2] = 0;
                    hiddenRows = 0;
                    index = base + 1;
                }
                menuStack[index] = hiddenRows;
                menuStack[base + 3] = (short) rowHeight;
                menuStack[base + 4] = (short) itemCount;
                menuStack[base + 0] = 0;
                menuStack[base + 6] = 0;
                menuStack[base + 5] = 0;
            }
        }
        // Showing the main menu also enters state 6.
        if (currentScreen == 6 && state != 6) {
            replaceState(6);
        }
        return result;
    }


    /**
     * Field order here must match load() exactly, with no tags or version. Any I/O failure
     * propagates through rethrow unchecked, so success is always true.
     */
    public final boolean saveProfile(DataOutputStream stream) {
      try {
         stream.writeUTF(new String(this.playerName));
         int index = 0;
         int length;
         // A null highScores is saved as zero entries, and highScoreNames is then not read.
         if(this.highScores != null) {
            length = this.highScores.length;
         } else {
            length = 0;
         }

         stream.writeInt(length);

         while(true) {
            int limit;
            if(this.highScores != null) {
                limit = this.highScores.length;
            } else {
                limit = 0;
            }

            if(index >= limit) {
               stream.writeInt(this.bestScore);
               // The position is written as a single byte.
               stream.writeByte(this.highScorePosition);
               stream.writeUTF(new String(this.getNickname(false)));
               stream.writeInt(this.pendingScore);
               stream.writeInt(this.pendingScoreLevel);
               // load() reads the two ints before this into setPendingScore, and this one into
               // savedScore.
               stream.writeInt(this.getScore(true));
               stream.writeInt(this.savedScoreLevel);
               stream.writeInt(this.unlockedDay);

               int slot;
               for(slot = 0; slot < this.hudRenderer.lockStates.length; ++slot) {
                  stream.writeInt(this.hudRenderer.getLockState(slot));
               }

               for(slot = 0; slot < this.hudRenderer.unlocked.length; ++slot) {
                  stream.writeBoolean(this.hudRenderer.isUnlocked(slot));
               }

               stream.writeBoolean(this.upgradeShown);
               stream.writeBoolean(this.bonusUnlocked);

               stream.writeInt(this.totalPoints);

               int flag;
               for(flag = 0; flag < 13; ++flag) {
                  stream.writeBoolean(this.getFlag(flag, 1));
               }

               for(flag = 0; flag < 13; ++flag) {
                  stream.writeBoolean(this.getFlag(flag, 2));
               }
               break;
            }

            stream.writeUTF(new String(this.highScoreNames[index]));
            stream.writeInt(this.highScores[index]);
            ++index;
         }

         return true;
      } catch (Throwable thrown) {
          throw rethrow(thrown);
      }
   }

    // Restores the default high-score table and clears the session state
    public final void resetDefaults() {
        // Ten default entries descending from 1000000; inserted into a zeroed table, each lands in
        // order.
        highScoreNames = new char[10][];
        this.setHighScores(new int[10]);
        insertHighScore("ANNA".toCharArray(), 1000000);
        insertHighScore("BORIS".toCharArray(), 950000);
        insertHighScore("CARLA".toCharArray(), 900000);
        insertHighScore("DENIS".toCharArray(), 850000);
        insertHighScore("ELENA".toCharArray(), 800000);
        insertHighScore("FELIX".toCharArray(), 780000);
        insertHighScore("GRETA".toCharArray(), 700000);
        insertHighScore("HUGO".toCharArray(), 650000);
        insertHighScore("IRIS".toCharArray(), 600000);
        insertHighScore("JONAS".toCharArray(), 550000);
        playerName = new char[0];
        hudRenderer.resetProgress();

        for(int flag = 0; flag < 13; ++flag) {
            this.setFlag(flag, 2, false);
        }

        this.resetSession();
        this.setPendingScore(-1, -1);
        this.queuedScore = -1;
    }

    /**
     * Reads the fields in saveProfile's order; levelIndex is derived as unlockedDay capped at 29.
     */
    public final void loadProfile(DataInputStream stream) {
      try {
         int index = 0;
         this.playerName = stream.readUTF().toCharArray();
         int entryCount = stream.readInt();
         this.highScoreNames = new char[entryCount][];
         this.setHighScores(new int[entryCount]);

         while(true) {
            if(index < entryCount) {
               this.highScoreNames[index] = stream.readUTF().toCharArray();
               this.highScores[index] = stream.readInt();
               ++index;
               continue;
            }

            this.bestScore = stream.readInt();
            this.highScorePosition = stream.readByte();
            this.nickname = stream.readUTF().toCharArray();
            this.setPendingScore(stream.readInt(), stream.readInt());
            this.savedScore = stream.readInt();
            this.savedScoreLevel = stream.readInt();
            this.unlockedDay = stream.readInt();
            this.levelIndex = Math.min(this.unlockedDay, 29);

            int slot;
            for(slot = 0; slot < this.hudRenderer.lockStates.length; ++slot) {
               this.hudRenderer.setLockState(slot, stream.readInt());
            }

            for(slot = 0; slot < this.hudRenderer.unlocked.length; ++slot) {
               this.hudRenderer.setUnlocked(slot, stream.readBoolean());
            }

            this.upgradeShown = stream.readBoolean();
            this.bonusUnlocked = stream.readBoolean();

            this.totalPoints = stream.readInt();

            for(slot = 0; slot < 13; ++slot) {
               this.setFlag(slot, 1, stream.readBoolean());
            }

            for(slot = 0; slot < 13; ++slot) {
               this.setFlag(slot, 2, stream.readBoolean());
            }

            return;
         }
      } catch (Throwable thrown) {
          throw rethrow(thrown);
      }
   }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable leave without a throws clause; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }


    // Like completeTask, but silent: the indicator bit is set and its timer restarts.
    private void showIndicator(int task) {
        flagMask |= 1 << task;
        indicatorTimers[task] = 0;
    }

    // No task sound while a finished round is held before its result.
    private boolean isQuiet() {
        return completionPending;
    }

    // The menu panel has slid into place: the screen is laid out again at its resting height,
    // which also brings back its soft keys. Only in the menu state: the picker (state 7) slides
    // out before its queued state, and rebuilding screen 6 there would switch back to state 6.
    private void finishScroll() {
        if (peekState() == 6) {
            setScreen(screenId);
        }
    }

    // Dialog mode 1 is over; the status line shows the cursor's level again.
    private void closeDialog() {
        updateStatusLine();
    }

    private void createSlots() {
        if (pendingEvents == null) {
            pendingEvents = new Sprite[40];
        }
    }

    // The round clock stops when a round ends.
    private void finishRound() {
        Sprite.stopTimer(3);
    }

    // A lost or abandoned round leaves nothing running on the field.
    private void cleanupRound() {
        resetState();
    }

    private void initTextEntry() {
        lastTapKey = -1;
        tapIndex = 0;
        composing = false;
        // A blink timer of 0 flips the cursor on the first entry tick.
        cursorBlinkTimer = 0;
    }

    // The title row is drawn from now on; it shows the cursor's level.
    private void onSlideFinished() {
        updateStatusLine();
    }

    // A cheat or replay lock: scores made with all levels unlocked stay out of the table.
    private boolean isLocked() {
        return bonusUnlocked;
    }

    private void setRedraw(boolean redraw) {
        if (redraw) {
            repaintAll();
        }
    }

    // Keeps rows first..last inside the visible range of the current scroll record.
    private void keepRowsVisible(int first, int last) {
        int i = scrollDepth * 7;
        // E.g. a first row of 4 with 8 rows per page and selection 13 moves the first row to 6.
        if (first < menuStack[i]) {
            menuStack[i] = (short) first;
        }
        if (last >= menuStack[i] + menuStack[i + 1]) {
            menuStack[i] = (short) (last - menuStack[i + 1] + 1);
        }
    }
}
