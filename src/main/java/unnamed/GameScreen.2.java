package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvasBase implements PlayerListener, ScreenListener, Runnable
{
    /**
     * Unit steps for four directions, matched by index: 0 is +x, 1 is +y, 2 is -x, 3 is -y.
     * boundsX and boundsY are sized from these lengths.
     */
    public static int[] dirX = {1, 0, -1, 0};
    public static int[] dirY = {0, 1, 0, -1};
    public static int frameCounter;
    private int barRowY;
    private char[][] textLines;
    private int[][] slotPositions;
    private char[][][] slotTexts;
    private int[] slotIds;
    private int[] roundCounters;
    private boolean timerWarning;
    private boolean[][] awardFlags;
    private boolean[] tipFlags;
    private boolean levelFailed;
    private int[] pairCounters;
    private int[] markerStates;
    private int[][] markerPositions;
    private short[] shortBuffer;
    private Sprite pyramidSprite;
    private int[] dangerStates;
    private boolean completionPending;
    private int dialogMode;
    private ImageBuffer menuImage;
    private int stageIndex;
    private Sprite stageSprite;
    private int pyramidFrame;
    private boolean hasGameCatalog;
    private Sprite currentLevel;
    private char[][] menuLabels;
    private int pyramidX;
    private Vector messageQueue;
    private boolean demoMode;
    private boolean redrawNeeded;
    private int panelTargetY;
    private int panelTop;
    private int arrowY;
    private int leftArrowX;
    private int rightArrowX;
    private int labelY;
    private int middleIconX;
    private int iconY;
    private int firstIconX;
    private int iconHalfWidth;
    private int iconWidth;
    private int iconGap;
    private int footerTextY;
    private int rightCapX;
    private int stage;
    private int barHeight;
    private int bottomBarMidY;
    private int timerTextX;
    private int leftCapX;
    private int bottomRightX;
    private boolean bonusActive;
    private int capY;
    private int[][] dangerPositions;
    private int bottomBarY;
    private int[] barValues;
    private Sprite backgroundSprite;
    private Sprite dangerSprite;
    private Sprite dangerAnimation;
    private int pointerY;
    private Sprite barSprite;
    private int barFrameY;
    private Sprite[] slotSprites;
    private int bottomBarHeight;
    private int centerRight;
    private int barBottomStart;
    private int introTicks;
    private int centerX;
    private int barMiddleStart;
    private int topTextY;
    private int timerDigitsX;
    private int barContentBottom;
    private int bottomRowY;
    private int bottomBarFillY;
    private boolean loadingSuspended;
    private int rowTextOffset;
    private int[] eventQueue;
    private int levelCursor;
    private int eventIndex;
    private int eventsRemaining;
    private int loadProgress;
    private boolean stageChanged;
    private boolean leaving;
    private int nextState;
    private GameScreen screen;
    private String[] stageCodes;
    private String[] extraCodes;
    private int barEdgeHeight;
    private int loadedBackground;
    private int barContentTop;
    private int centerFrameY;
    private int barIconX;
    private int digitsY;
    private int barIconBottom;
    private int barMiddleHeight;
    private int digitsX;
    private int bottomBarFillHeight;
    private int bonusCounter;
    private int rightTextX;
    private int barCapHeight;
    private ImageBuffer topbarFont;
    private ImageBuffer timerFont;
    private ImageBuffer scoreFont;
    private int cursorPosition;
    private ImageBuffer storyFont;
    private ImageBuffer logoImage;
    private ImageBuffer splashImage;
    public Sprite helpPanel;
    public int bottomEdge;
    public int contentX;
    public int contentRight;
    public int headerHeight;
    public int hudLeft;
    public int hudRight;
    public int endRow;
    public int headerInset;
    public int bottomGap;
    public int slideOffset;
    public int slideDistance;
    public int highlightTopHeight;
    public int highlightBottomHeight;
    public int highlightTextOffset;
    public int highlightPadding;
    public int highlightTextBottom;
    public int highlightHeight;
    public int highlightLeftWidth;
    public int highlightRightWidth;
    public int labelWidth;
    public int itemSize;
    public int panelBodyOffset;
    public int headerRowY;
    public int barY;
    public ImageBuffer font;
    public char[] titleText;
    public char[] helpText;
    public char[] backLabel;
    public char[] helpLabel;
    public char[] labelYes;
    public char[] buttonText2;
    public char[] exitLabel;
    public char[] bannerText2;
    public char[] labelCancel;
    public char[] selectLabel;
    public char[] cancelLabel;
    public char[] backLabel2;
    public char[] creditsText;
    public char[][] messageLines;
    public char[][] dialogLines;
    public Sprite scorePanel;
    public Sprite arrowSprite;
    public Sprite buttonSprite;
    public Sprite barPanel;
    public GameHud hud;
    public SideIndicator[] sideIndicators;
    public GameOverlay overlay;
    public Sprite[] markers;
    public int selectedLevel;
    public int unlockedLevel;
    public boolean replayMode;
    public int menuFrame;
    public int menuTimer;
    public int gameSpeed;
    public int timeLimit;
    public int totalPoints;
    public boolean hintUsed;
    public Sprite tutorialSprite;
    public int[] boundsX;
    public int[] boundsY;
    public Layer barLayer;
    public Layer bottomBarLayer;
    public int bannerHeight;
    public boolean levelStarted;
    public ImageBuffer licensorImage;
    public int phase;
    public SeededRandom random;
    public EffectPool effects;
    public ImageBuffer textRenderer;
    public int tick;
    public Sprite specialSprite;
    public Sprite numberInput;
    public PlayField playField;
    public ParticlePool particles;
    public Sprite levels;
    public PopupPool popups;
    public Sprite boardArea;
    public char[] inputText;
    public char[] inputBuffer;
    public boolean servicesReady;
    public CommunityServices services;
    public ScreenListener listener;
    public int operatorCommunity;
    public int lineHeight;
    public int arrowWidth;
    public int arrowHeight;
    public ImageBuffer activeRenderer;
    public int maxTextLength;
    public int maxCodeLength;
    public char[][] keyLetters;
    public char[] digitChars;

    /**
     * Runs once per frame. It first works through queued load events, then drives the state
     * machine on getState(). A case that returns keeps the current state; a case that breaks moves
     * to next through the setState call at the end. The argument i is only passed on to
     * updateScreen and updateGame.
     */
    public final void update(int i)
    {
        // Load events run only while loading is not suspended and some remain. Whenever
        // eventsRemaining is above zero, eventQueue must be non-null and eventIndex must point
        // inside it.
        if (!loadingSuspended && eventsRemaining > 0)
        {
            long currentTimeMillis = System.currentTimeMillis();
            // work through queued load events until the queue is empty or 100 ms have passed
            while (true)
            {
                int event = eventQueue[eventIndex];
                switch (event)
                {
                    case 0:
                        loadGroup(0);
                        break;
                    case 1:
                    {
                        new Random();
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
                        for (int stageNumber = 1; stageNumber <= 6; stageNumber++)
                        {
                            int variant = 1;
                            while (variant <= 3)
                            {
                                // Each code is "#1177" followed by the stage and the variant, e.g.
                                // stage 2 variant 3 gives "#117723". Six stages times three
                                // variants fill the 18 entries.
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
                        digitChars = "0123456789".toCharArray();
                        // Entry k lists the letters of key k ending with its digit, e.g. entry 2
                        // is "abc2". Entry 10 is null, so a lookup there must check for null.
                        keyLetters = new char[][]{"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
                                "def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(),
                                "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
                                "wxyz9".toCharArray(), null, "_".toCharArray()};
                        inputText = new char[0];
                        inputBuffer = new char[0];
                        cursorPosition = -1;
                        maxTextLength = 10;
                        maxCodeLength = 15;
                        maxCodeLength = 8;
                        initTextEntry();
                        break;
                    }
                    case 2:
                    {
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
                            if (sounds[k] != "" && !isSoundLoaded(k >> 1))
                            {
                                loadSound(sounds[k], sounds[k + 1], k >> 1);
                            }
                        }
                        break;
                    }
                    case 3:
                    {
                        // Only the presence of the property is tested; its value is not read.
                        hasGameCatalog = ((MIDlet) AppHolder.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null;
                        introTicks = 10;
                        levelStarted = false;
                        break;
                    }
                    case 4:
                    {
                        // This event reads scorePanel, arrowSprite, itemSize, contentRight,
                        // headerHeight, headerInset and bottomEdge, which event 7 sets, and
                        // levels, which event 5 sets. It must come after both in the queue.
                        screen = this;
                        int unlocked = this.unlockedLevel;
                        // One stage gives stageIndex 0, which leaves stageSprite on its default
                        // frame.
                        stageIndex = screen.levels.getStageCount(unlocked) - 1;
                        if (unlocked > 0)
                        {
                            dialogMode = 0;
                        }
                        messageLines = new char[1][];
                        int rowHeight = scorePanel.getFrameHeight(3);
                        int iconRowHeight = scorePanel.getFrameHeight(5);
                        iconWidth = scorePanel.getFrameWidth(5);
                        int arrowFrameWidth = arrowSprite.getFrameWidth(2);
                        int arrowFrameHeight = arrowSprite.getFrameHeight(2);
                        this.pyramidSprite = new Sprite(screen, false, false);
                        this.pyramidSprite.loadAnimated("/pyramid.png", "/pyramid.dat", "/pyramid.ani");
                        this.stageSprite = new Sprite(this.pyramidSprite);
                        if (stageIndex > 0)
                        {
                            this.stageSprite.setAnimation("stage" + stageIndex);
                            // Later stages start at the frame baseValue plus the length of their
                            // animation.
                            this.stageSprite.setFrame(this.stageSprite.baseValue + this.stageSprite.getAnimationLength());
                        }
                        pyramidFrame = this.pyramidSprite.count - 1 + stageIndex;
                        // Shifts bind more loosely than subtraction, so this is (176 - width) >>
                        // 1, centring the frame across 176 pixels; a 100-pixel frame lands at x
                        // 38. The other "- ... >> 1" lines in this method follow the same pattern.
                        pyramidX = 176 - this.pyramidSprite.getFrameWidth(this.pyramidSprite.count) >> 1;
                        rowTextOffset = rowHeight - itemSize >> 1;
                        footerTextY = bottomEdge - itemSize;
                        panelTop = footerTextY - 7 - rowHeight;
                        panelTargetY = panelTop - headerInset;
                        // slideOffset starts at the full distance and is brought to 0 in state 7
                        // as the panel reaches panelTargetY.
                        slideDistance = headerHeight - panelTargetY;
                        slideOffset = slideDistance;
                        stageChanged = false;
                        arrowY = panelTop + (rowHeight - arrowFrameHeight >> 1);
                        leftArrowX = contentRight - arrowFrameWidth;
                        this.rightArrowX = contentRight + getContentWidth();
                        labelY = panelTop + (rowHeight - itemSize >> 1);
                        iconHalfWidth = iconWidth >> 1;
                        iconY = panelTop - (iconRowHeight - rowHeight >> 1);
                        // The content width is split into five equal icon cells. The first icon
                        // sits half a gap in, and the middle icon is in the third cell. Example:
                        // width 150 and icon 20 give a gap of 10, firstIconX = contentRight + 5
                        // and middleIconX = firstIconX + 60.
                        iconGap = getContentWidth() / 5 - iconWidth;
                        firstIconX = contentRight + (iconGap >> 1);
                        middleIconX = firstIconX + (iconWidth + iconGap) * 2;
                        break;
                    }
                    case 5:
                        // An exception ends this event early. Objects after the failing step keep
                        // their old values, and the queue still moves on to the next event.
                        try
                        {
                            barSprite = new Sprite(this, false, false, false);
                            barSprite.load("/bar.png", "/bar.dat");
                            barValues = new int[5];
                            tutorialSprite = new Sprite(this, false, false, false);
                            tutorialSprite.load("/tutorial.png", "/tutorial.dat");
                            this.dangerPositions = new int[4][2];
                            dangerStates = new int[4];
                            markerPositions = new int[8][2];
                            markerStates = new int[8];
                            pairCounters = new int[2];
                            this.boardArea = new Sprite();
                            random = new SeededRandom(System.currentTimeMillis());
                            levels = new Sprite(false);
                            levels.loadLevelData();
                            popups = new PopupPool(this, 20);
                            popups.init();
                            awardFlags = new boolean[3][];
                            for (int k = 0; k < 3; k++)
                            {
                                awardFlags[k] = new boolean[13];
                            }
                            tipFlags = new boolean[4];
                            loadSavedData();
                            playField = new PlayField(this);
                            playField.init();
                            numberInput = new Sprite(this, false);
                            numberInput.initNumberInput();
                            textRenderer = new ImageBuffer(this, 2, false);
                            textRenderer.init();
                            specialSprite = new Sprite(this, false, false, false, false, false);
                            specialSprite.prepare();
                            particles = new ParticlePool(this, 100);
                            particles.init();
                            effects = new EffectPool(this, 1);
                            effects.init();
                            hud = new GameHud(this);
                            hud.init();
                            sideIndicators = new SideIndicator[2];
                            for (int k = 0; k < sideIndicators.length; k++)
                            {
                                sideIndicators[k] = new SideIndicator(this);
                                sideIndicators[k].init();
                            }
                            overlay = new GameOverlay(this);
                            overlay.init();
                            // Existing markers are kept, so running this event again does not
                            // replace them.
                            if (markers == null)
                            {
                                markers = new Sprite[2];
                                for (int k = 0; k < markers.length; k++)
                                {
                                    markers[k] = new Sprite(this, false, false, false, false);
                                    markers[k].initMarker();
                                }
                            }
                            slotPositions = new int[40][];
                            slotIds = new int[40];
                            slotTexts = new char[40][][];
                            for (int k = 0; k < 40; k++)
                            {
                                slotPositions[k] = new int[2];
                            }
                            dangerSprite = new Sprite(this, false, false);
                            dangerSprite.loadAnimated("/dangerzone.png", "/dangerzone.dat", "/dangerzone.ani");
                            dangerAnimation = new Sprite(dangerSprite);
                            dangerAnimation.setAnimation("dangerzone");
                            roundCounters = new int[8];
                            boundsX = new int[dirX.length];
                            boundsY = new int[dirY.length];
                            break;
                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    case 6:
                        loadGroup(1);
                        break;
                    case 7:
                    {
                        activeRenderer = new ImageBuffer(false);
                        // font is created by event 14, so event 14 has to run before this one.
                        itemSize = font.getHeight();
                        lineHeight = itemSize + 3;
                        scorePanel = new Sprite(this, false, false, false);
                        scorePanel.load("/stone.png", "/stone.dat");
                        barPanel = new Sprite(this, false, false, false);
                        barPanel.load("/stonebottom.png", "/stonebottom.dat");
                        helpPanel = new Sprite(this, false, false, false);
                        helpPanel.load("/menubackground.png", "/menubackground.dat");
                        arrowSprite = new Sprite(this, false, false, false);
                        arrowSprite.load("/arrows.png", "/arrows.dat");
                        buttonSprite = new Sprite(this, false, false, false);
                        buttonSprite.load("/menuhighlight.png", "/menuhighlight.dat");
                        barY = scorePanel.getFrameHeight(3);
                        arrowWidth = arrowSprite.getFrameWidth(0);
                        arrowHeight = arrowSprite.getFrameHeight(0);
                        // The shift binds after the addition, giving (arrowHeight + 3) * 2; a
                        // 10-pixel arrow gives 26.
                        bannerHeight = arrowHeight + 3 << 1;
                        labelWidth = 208 - helpPanel.getFrameHeight(1);
                        bottomEdge = 208 - barPanel.getFrameHeight(2);
                        int panelWidth = scorePanel.getFrameWidth(3);
                        contentX = 176 - panelWidth >> 1;
                        contentRight = contentX + scorePanel.getFrameWidth(0);
                        // Clamped so that a panel taller than the space above bottomEdge starts at
                        // row 0 instead of a negative row.
                        headerHeight = Math.max(bottomEdge - scorePanel.getFrameHeight(scorePanel.count), 0);
                        panelBodyOffset = scorePanel.frameOffsetY[2];
                        bottomGap = bottomEdge - (headerHeight + panelBodyOffset);
                        endRow = headerHeight;
                        int sideWidth = barPanel.getFrameWidth(2);
                        hudLeft = sideWidth + contentX;
                        hudRight = contentX + panelWidth - sideWidth - sideWidth;
                        headerRowY = scorePanel.frameOffsetY[3];
                        headerInset = headerRowY - scorePanel.frameOffsetY[4];
                        highlightTopHeight = buttonSprite.getFrameHeight(6);
                        highlightBottomHeight = buttonSprite.getFrameHeight(7);
                        highlightHeight = highlightTopHeight + buttonSprite.getFrameHeight(8) + highlightBottomHeight;
                        // Text is centred in the highlight with any odd pixel going below: height
                        // 30 and font 13 give 8 above and 9 below.
                        highlightTextOffset = highlightHeight - itemSize >> 1;
                        highlightTextBottom = highlightHeight - itemSize - highlightTextOffset;
                        // Padding is how far the top and bottom frames exceed the text margins.
                        // With top, middle and bottom frames of 10 each it is (10 - 8) + (10 - 9)
                        // = 3, and it turns negative when the margins are larger than the frames.
                        highlightPadding = highlightTopHeight - highlightTextOffset + (highlightBottomHeight - highlightTextBottom);
                        highlightLeftWidth = buttonSprite.getFrameWidth(0);
                        highlightRightWidth = buttonSprite.getFrameWidth(3);
                        stage = -1;
                        shortBuffer = new short[35];
                        break;
                    }
                    case 8:
                    {
                        // This event uses barSprite, tutorialSprite, playField, markers, the slot
                        // arrays and the other objects from event 5, plus the fonts from event 14.
                        // currentLevel must be set before it runs.
                        loadGroup(2);
                        setScore(getStoredScore(true), false);
                        int background = currentLevel.y;
                        // The background is reloaded only when it is missing or differs from
                        // loadedBackground. Dropping the old reference and collecting before the
                        // load keeps both images from being held at once.
                        if (backgroundSprite == null || loadedBackground != background)
                        {
                            backgroundSprite = null;
                            System.gc();
                            backgroundSprite = new Sprite(this, false, false, false);
                            backgroundSprite.load("/bg" + background + ".png", "/bg" + background + ".dat");
                            System.gc();
                        }
                        this.boardArea.layout(this);
                        // There is one entry per direction of dirX and dirY. Both arrays are
                        // zeroed first because only two entries of each are set below.
                        for (int k = 0; k < boundsX.length; k++)
                        {
                            boundsX[k] = 0;
                            boundsY[k] = 0;
                        }
                        int boardWidth = getBoardWidth();
                        int boardLeft;
                        // The board is centred when it is narrower than 176 pixels and pinned left
                        // otherwise. A 160-wide board starts at 8, so boundsX[0] is 8 << 16 and
                        // boundsX[2] is 168 << 16.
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
                        boundsY[1] = -ParticlePool.topMargin;
                        boundsY[3] = 208 << 16;
                        if (replayMode)
                        {
                            setScore(0, false);
                        }
                        int backgroundHeight = backgroundSprite.getFrameHeight(0);
                        int areaX = this.boardArea.x;
                        int areaWidth = this.boardArea.width;
                        ImageBuffer topFont = this.topbarFont;
                        int topFontHeight = topFont.getHeight();
                        int iconHeight = barSprite.getFrameHeight(11);
                        int rowHeight = Math.max(iconHeight, topFontHeight);
                        barCapHeight = barSprite.getFrameHeight(0);
                        int barBottomCap = barSprite.getFrameHeight(4);
                        int areaRight = areaX + areaWidth;
                        int barTotal = barCapHeight + rowHeight + barBottomCap;
                        // Spare height below the background becomes a bottom bar only if it can
                        // hold at least a cap and one line of text. Otherwise it is added to the
                        // top bar. A bottom bar that would be taller than the top bar is evened
                        // out with it. Example: barTotal 20 and background 150 give spare 38. With
                        // cap 4 and font 12 the test 38 >= 16 passes, and since 38 > 20 the sum 58
                        // is split into 29 below and 29 on top. With spare 10 instead, the top bar
                        // grows to 30 and there is no bottom bar.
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
                                    // The odd pixel of an odd sum goes to the top bar: 59 gives 29
                                    // below and 30 on top.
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
                        barHeight = barTotal;
                        int rightCapWidth = barSprite.getFrameWidth(8);
                        // Frames are centred vertically in the bar as (barHeight - frame height)
                        // >> 1.
                        barFrameY = barHeight - barSprite.getFrameHeight(5) >> 1;
                        rightCapX = areaRight - rightCapWidth;
                        bottomRowY = barHeight;
                        bottomRightX = areaRight - barSprite.getFrameWidth(7);
                        int innerHeight = barHeight - barCapHeight - barBottomCap;
                        barContentTop = barCapHeight;
                        barContentBottom = barContentTop + innerHeight;
                        topTextY = barContentTop + (innerHeight - topFontHeight >> 1);
                        digitsY = barContentTop + (innerHeight - iconHeight >> 1);
                        barEdgeHeight = barSprite.getFrameHeight(3);
                        int barEndHeight = barSprite.getFrameHeight(2);
                        barBottomStart = barContentBottom - barEndHeight;
                        barMiddleStart = barContentTop + barEdgeHeight;
                        barMiddleHeight = barBottomStart - barMiddleStart;
                        barIconX = areaX + (areaWidth - barSprite.getFrameWidth(10) >> 1);
                        barRowY = barContentBottom + barBottomCap;
                        barIconBottom = barRowY + barSprite.getFrameHeight(10);
                        int centerWidth = barSprite.getFrameWidth(9);
                        centerX = (areaWidth - centerWidth >> 1) + areaX;
                        leftCapX = centerX - barSprite.getFrameWidth(12);
                        centerRight = centerX + centerWidth;
                        centerFrameY = barRowY - barSprite.getFrameHeight(9);
                        int leftLimit = areaX + rightCapWidth;
                        capY = barRowY - barSprite.getFrameHeight(12);
                        int centerEnd = centerX + centerWidth;
                        rightTextX = centerEnd + (rightCapX - centerEnd >> 1);
                        // Room for two digits is reserved by measuring '9' and doubling its width.
                        int digitPairWidth = topFont.getTextWidth(new char[]{'9'}, 0, 1) * 2;
                        int timerCharWidth = timerFont.getTextWidth(ImageBuffer.toChars(131242), 2, 1);
                        int leftSpace = centerX - leftLimit;
                        this.timerTextX = (leftSpace + timerCharWidth >> 1) + leftLimit;
                        // The icon, a 1-pixel gap and two digits are centred in the space left of
                        // the centre frame, and timerDigitsX is the centre of the digit pair.
                        // Example: leftSpace 60, icon 14 and digit pair 12 give a width of 27, so
                        // digitsX = leftLimit + 16 and timerDigitsX = digitsX + 21.
                        int digitsWidth = barSprite.getFrameWidth(11) + 1 + digitPairWidth;
                        digitsX = (leftSpace - digitsWidth >> 1) + leftLimit;
                        timerDigitsX = digitsWidth + digitsX - (digitPairWidth >> 1);
                        // The bottom layer is built only when there is a bottom bar. With height
                        // 0, bottomBarLayer is left as it was.
                        if (bottomBarHeight > 0)
                        {
                            bottomBarY = 208 - bottomBarHeight;
                            bottomBarMidY = bottomBarY + barCapHeight;
                            bottomBarFillY = bottomBarMidY + barEdgeHeight;
                            bottomBarFillHeight = 208 - bottomBarFillY;
                            int bottomWidth = this.boardArea.width;
                            bottomBarLayer = Layer.create(bottomWidth, barCapHeight + barEdgeHeight + bottomBarFillHeight);
                            ImageBuffer bottomImage = bottomBarLayer.getImage();
                            drawTiled(bottomImage, barSprite, 0, 0, 0, bottomWidth, barCapHeight);
                            drawTiled(bottomImage, barSprite, 3, 0, barCapHeight, bottomWidth, barEdgeHeight);
                            drawTiled(bottomImage, barSprite, 1, 0, barCapHeight + barEdgeHeight, bottomWidth, bottomBarFillHeight);
                        }
                        // The summed frame heights always equal barHeight, because barMiddleHeight
                        // is the inner height minus the edge and end frames.
                        barLayer = Layer.create(areaWidth, barSprite.getFrameHeight(0) + barSprite.getFrameHeight(3) + barMiddleHeight + barSprite.getFrameHeight(2) + barSprite.getFrameHeight(4));
                        ImageBuffer barImage = barLayer.getImage();
                        drawTiled(barImage, barSprite, 0, 0, 0, areaWidth, barSprite.getFrameHeight(0));
                        drawTiled(barImage, barSprite, 3, 0, barContentTop, areaWidth, barSprite.getFrameHeight(3));
                        drawTiled(barImage, barSprite, 1, 0, barMiddleStart, areaWidth, barMiddleHeight);
                        drawTiled(barImage, barSprite, 2, 0, barBottomStart, areaWidth, barSprite.getFrameHeight(2));
                        drawTiled(barImage, barSprite, 4, 0, barContentBottom, areaWidth, barSprite.getFrameHeight(4));
                        barSprite.drawFrame(barImage, 5, 0, barFrameY, false);
                        barSprite.drawFrame(barImage, 8, rightCapX - areaX, barFrameY, false);
                        barSprite.drawFrame(barImage, 12, leftCapX - areaX, capY, false);
                        barSprite.drawFrame(barImage, 9, centerX - areaX, centerFrameY, false);
                        barSprite.drawFrame(barImage, 13, centerRight - areaX, capY, false);
                        barSprite.drawFrame(barImage, 10, barIconX - areaX, barRowY, false);
                        if (!levels.current.isFixedSpeed())
                        {
                            barSprite.drawFrame(barImage, 11, digitsX - areaX, digitsY, false);
                        }
                        barSprite.drawFrame(barImage, 6, 0, bottomRowY, false);
                        barSprite.drawFrame(barImage, 7, bottomRightX - areaX, bottomRowY, false);
                        pointerY = barHeight - tutorialSprite.frameOffsetY[11];
                        this.boardArea.y = barHeight;
                        // The board gets the height between the two bars. A background taller than
                        // that is offset by the excess, e.g. 200 rows of background in a 160-row
                        // area give index 40.
                        int areaHeight = 208 - barHeight - bottomBarHeight;
                        this.boardArea.count = areaHeight;
                        if (backgroundHeight > areaHeight)
                        {
                            this.boardArea.index = backgroundHeight - areaHeight;
                        }
                        else
                        {
                            this.boardArea.index = 0;
                        }
                        // Subtracting the frame's centre offset puts the middle of the pointer,
                        // not its left edge, on pointerX.
                        int pointerOffset = (tutorialSprite.getFrameWidth(11) >> 1) + tutorialSprite.frameOffsetX[11];
                        int pointerMode;
                        int pointerX;
                        // Fixed-speed levels run at 65536, which is 1.0 in 16.16, and aim the
                        // tutorial pointer at the timer text. Other levels take their speed from
                        // the level and aim the pointer at the speed digits.
                        if (currentLevel.isFixedSpeed())
                        {
                            gameSpeed = 65536;
                            timeLimit = currentLevel.x;
                            pointerMode = 1;
                            timerWarning = false;
                            pointerX = this.timerTextX;
                        }
                        else
                        {
                            pointerMode = 0;
                            gameSpeed = currentLevel.baseValue;
                            pointerX = timerDigitsX;
                        }
                        showPointer(pointerMode, pointerX - pointerOffset, pointerY);
                        for (int k = 0; k < roundCounters.length; k++)
                        {
                            roundCounters[k] = 0;
                        }
                        for (int k = 0; k < 13; k++)
                        {
                            setAwardFlag(k, 0, false);
                        }
                        for (int k = 0; k < 4; k++)
                        {
                            setTipShown(k, false);
                        }
                        levelFailed = false;
                        completionPending = false;
                        playField.reset();
                        playField.clear();
                        particles.setBackground(background);
                        particles.reset();
                        effects.reset();
                        popups.reset();
                        hud.reset();
                        for (int k = 0; k < sideIndicators.length; k++)
                        {
                            sideIndicators[k].reset(k);
                        }
                        overlay.reset();
                        for (int k = 0; k < markers.length; k++)
                        {
                            markers[k].resetMarker();
                        }
                        bonusCounter = 0;
                        bonusActive = false;
                        for (int k = 0; k < pairCounters.length; k++)
                        {
                            pairCounters[k] = 0;
                        }
                        // initTimers must run before the timers are reset. Timer 10 is the one
                        // phases 5 and 8 later read for the completion delay.
                        Sprite.initTimers(13);
                        for (int k = 0; k < 13; k++)
                        {
                            Sprite.resetTimer(k);
                        }
                        setRunning(false);
                        effects.start();
                        popups.start();
                        playField.prepare();
                        resetBoard();
                        // All 40 slots are emptied before createSlots. After createSlots returns,
                        // slotSprites must hold at least 40 entries.
                        for (int k = 0; k < 40; k++)
                        {
                            slotIds[k] = -1;
                            slotTexts[k] = (char[][]) null;
                        }
                        createSlots();
                        for (int k = 0; k < 40; k++)
                        {
                            slotSprites[k] = new Sprite(this);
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
                        // As above, only the property's presence matters.
                        demoMode = ((MIDlet) AppHolder.getInstance()).getAppProperty("UNITYDEMOMODE") != null;
                        listener = new ImageBuffer();
                        int community = -1;
                        String appProperty = ((MIDlet) AppHolder.getInstance()).getAppProperty("OPERATORCOMMUNITY");
                        // "IPC" maps to 1 and "SPR" to 2. Any other value, or a missing property,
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
                        operatorCommunity = community;
                        if (isServiceEnabled() && services == null)
                        {
                            services = new CommunityServices();
                        }
                        // servicesReady is set even when services are disabled, so state 17 never
                        // waits in that case.
                        servicesReady = true;
                        break;
                    }
                    case 11:
                        showLoadScreen();
                        if (isProfileLoaded())
                        {
                            loadSavedData();
                            playMusic(-1);
                        }
                        break;
                    case 12:
                        hideLoadScreen();
                        break;
                    case 13:
                    {
                        titleText = ImageBuffer.getText(0);
                        helpText = ImageBuffer.getText(3);
                        backLabel = ImageBuffer.getText(0);
                        helpLabel = ImageBuffer.getText(0);
                        labelYes = ImageBuffer.getText(1);
                        buttonText2 = ImageBuffer.getText(1);
                        exitLabel = ImageBuffer.getText(4);
                        bannerText2 = ImageBuffer.getText(2);
                        labelCancel = ImageBuffer.getText(0);
                        selectLabel = ImageBuffer.getText(1);
                        cancelLabel = ImageBuffer.getText(7);
                        ImageBuffer.getText(6);
                        ImageBuffer.getText(7);
                        backLabel2 = null;
                        creditsText = null;
                        break;
                    }
                    case 14:
                        ImageBuffer.clearResources();
                        // Resources are cleared first, and each font below must use an id
                        // registered here: 72 for the default font and font, 80 topbar, 65 timer,
                        // 64 score, 73 story.
                        ImageBuffer.registerResources(new int[]{72}, "/shared");
                        ImageBuffer.registerResources(new int[]{73}, "/story");
                        ImageBuffer.registerResources(new int[]{80}, "/topbar");
                        ImageBuffer.registerResources(new int[]{65}, "/timer");
                        ImageBuffer.registerResources(new int[]{64}, "/score");
                        super.defaultFont = new ImageBuffer(72, false);
                        font = new ImageBuffer(72, false);
                        this.topbarFont = new ImageBuffer(80, false);
                        timerFont = new ImageBuffer(65, false);
                        scoreFont = new ImageBuffer(64, false);
                        storyFont = new ImageBuffer(73, false);
                        break;
                    case 15:
                        splashImage = new ImageBuffer("/splash.png");
                        licensorImage = new ImageBuffer("/licensor.png");
                        break;
                    case 17:
                        try
                        {
                            // An interrupted sleep ends the event just like a completed one.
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
                Thread.yield();
                if (1 == 0)
                {
                    throw new IllegalArgumentException("Unable to load event id = " + eventQueue[eventIndex]);
                }
                // The index wraps to the start of the queue. Once the count reaches zero the queue
                // is dropped, so a new batch needs a fresh eventQueue and count. At least one
                // event runs per call, even if that event alone takes longer than 100 ms.
                eventIndex = (eventIndex + 1) % eventQueue.length;
                if (--eventsRemaining > 0)
                {
                    if (System.currentTimeMillis() - currentTimeMillis < 100)
                    {
                        continue;
                    }
                    break;
                }
                eventsRemaining = 0;
                eventQueue = null;
                break;
            }
        }
        else if (!loadingSuspended)
        {
            // With nothing left to load, progress resets to 0 every frame; while loading is
            // suspended it keeps its last value.
            loadProgress = 0;
        }
        if (isServiceEnabled() && listener instanceof ImageBuffer)
        {
            ((ImageBuffer) listener).process(this);
        }
        int next;
        switch (getState())
        {
            case 0:
                // The logo is loaded once, on the first frame of state 0.
                if (logoImage == null)
                {
                    logoImage = new ImageBuffer("/iplay.png");
                }
                // The state advances only when computeFade returns -65536; any other value keeps
                // the state for another frame.
                if (computeFade() == -65536)
                {
                    next = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                // While loading is suspended, these states neither fade nor run load events. Only
                // the select action resumes them, and the fade starts on the next frame.
                if (!loadingSuspended)
                {
                    if (computeFade() == -65536)
                    {
                        next = 6;
                        loadingSuspended = false;
                        break;
                    }
                    return;
                }
                if (isActionPressed(GameCanvasBase.ACTION_SELECT))
                {
                    loadingSuspended = false;
                }
                return;
            case 3:
            case 4:
                if (!loadingSuspended)
                {
                    if (computeFade() == -65536)
                    {
                        loadingSuspended = false;
                        next = 7;
                        break;
                    }
                    return;
                }
                if (isActionPressed(GameCanvasBase.ACTION_SELECT))
                {
                    loadingSuspended = false;
                }
                return;
            case 5:
                if (computeFade() == -65536)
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
                updateScreen(i);
                return;
            case 7:
                // The stage animation runs only when the unlocked level spans more than one stage.
                if (screen.levels.getStageCount(this.unlockedLevel) > 1)
                {
                    this.stageSprite.animate(false);
                }
                if (!leaving)
                {
                    // slide the panel in before accepting input
                    if (endRow < panelTargetY)
                    {
                        endRow += 16;
                        if (endRow < panelTargetY)
                        {
                            slideOffset += 16;
                            return;
                        }
                        endRow = panelTargetY;
                        slideOffset = 0;
                        onSlideFinished();
                    }
                    // A pending stage change is applied once, after the slide has finished.
                    if (stageChanged)
                    {
                        this.stageSprite.setAnimation("stage" + stageIndex);
                        stageChanged = false;
                    }
                    int unlocked = this.unlockedLevel;
                    // In dialogMode 1, select or key 21 closes the dialog and moves on, while key
                    // 22 or a back request closes it and returns to state 6. Any other mode runs
                    // the level picker.
                    switch (dialogMode)
                    {
                        case 1:
                            if (!screen.isActionPressed(GameCanvasBase.ACTION_SELECT) && !screen.isKeyPressed(21))
                            {
                                if (!screen.isKeyPressed(22) && !GameCanvasBase.isBackRequested())
                                {
                                    return;
                                }
                                dialogMode = 0;
                                closeDialog();
                                setState(6);
                                return;
                            }
                            dialogMode = 0;
                            closeDialog();
                            // After confirming, an enabled service goes to transition 2. Without
                            // services, a missing profile goes to transition 5 and a loaded
                            // profile goes straight to state 6.
                            if (!isServiceEnabled())
                            {
                                if (!isProfileLoaded())
                                {
                                    startTransition(5);
                                    return;
                                }
                                setState(6);
                                return;
                            }
                            startTransition(2);
                            return;
                        default:
                            if (!screen.isActionPressed(GameCanvasBase.ACTION_SELECT) && !screen.isKeyPressed(21))
                            {
                                if (!screen.isActionPressed(GameCanvasBase.ACTION_PREVIOUS))
                                {
                                    if (!screen.isActionPressed(GameCanvasBase.ACTION_NEXT))
                                    {
                                        if (!screen.isKeyPressed(22) && !GameCanvasBase.isBackRequested())
                                        {
                                            return;
                                        }
                                        setState(6);
                                        return;
                                    }
                                    // levelCursor wraps over 30 levels, 0 to 29, in both
                                    // directions.
                                    levelCursor++;
                                    if (levelCursor == 30)
                                    {
                                        levelCursor = 0;
                                    }
                                    updateLevelPreview();
                                    refreshLevelLabel();
                                    return;
                                }
                                levelCursor--;
                                if (levelCursor < 0)
                                {
                                    levelCursor = 29;
                                }
                                updateLevelPreview();
                                refreshLevelLabel();
                                return;
                            }
                            // Only levels up to unlockedLevel can start. A level below it runs as
                            // a replay, and phase 5 then skips scoring, awards and saving for it.
                            if (levelCursor <= unlocked)
                            {
                                levelStarted = false;
                                replayMode = levelCursor < unlocked;
                                selectedLevel = levelCursor;
                                startTransition(13);
                                return;
                            }
                            return;
                    }
                }
                // Once leaving, input is ignored, and the screen waits for the transition to end
                // before switching to nextState.
                if (!isTransitionRunning())
                {
                    setState(nextState);
                    return;
                }
                return;
            case 10:
                // Key 22 pauses the game, but the current phase still runs this frame.
                if (isKeyPressed(22))
                {
                    pauseGame();
                }
                switch (phase)
                {
                    case 1:
                    {
                        playField.update(65536);
                        effects.update(65536);
                        playField.updateEffects();
                        playField.updateState();
                        boolean finished = false;
                        // Select ends the round at once, cancelling number input first if the
                        // level uses it. Otherwise the round ends when any marker's count reaches
                        // 0, or when a number has been entered.
                        if (!isActionPressed(GameCanvasBase.ACTION_SELECT))
                        {
                            if (!levels.current.usesNumberInput())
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
                                endRound();
                                return;
                            }
                            return;
                        }
                        if (levels.current.usesNumberInput())
                        {
                            numberInput.cancelNumberInput();
                        }
                        endRound();
                        return;
                    }
                    case 2:
                        break;
                    case 3:
                        markers[0].advance(65536);
                        markers[0].updateMarker();
                        updateGame(i);
                        // The level completes only when marker 0 has run out, no popup is pending
                        // and checkComplete agrees. completionPending and timer 10 then hold phase
                        // 5 back.
                        if (markers[0].count == 0 && popups.isIdle() && checkComplete())
                        {
                            completionPending = true;
                            Sprite.resetTimer(10);
                            setPhase(5);
                            return;
                        }
                        return;
                    case 4:
                        if (isActionPressed(GameCanvasBase.ACTION_SELECT))
                        {
                            setPhase(5);
                            return;
                        }
                        return;
                    case 5:
                        // With a completion pending, phase 5 waits until timer 10 passes 1000
                        // before finishing; without one it finishes at once.
                        if (completionPending && Sprite.getElapsed(10) <= 1000)
                        {
                            return;
                        }
                        finishRound();
                        if (!replayMode)
                        {
                            if (hasBonus())
                            {
                                popups.show(levels.current.width);
                            }
                            // unlockedLevel is set from the level just finished. Because of that,
                            // the first test below always holds, so selectedLevel moves to the new
                            // level unless it has reached 30.
                            this.unlockedLevel = levels.index + 1;
                            setScore(getTimeScore() + getMoveScore() + getLevelScore() + getStoredScore(false), true);
                            int unlocked = this.unlockedLevel;
                            if (levels.index >= unlocked - 1 && unlocked < 30)
                            {
                                selectedLevel = unlocked;
                            }
                            // totalPoints adds stat 0 across all non-replay wins, and the award
                            // thresholds of 100, 1000 and 2500 read this running total.
                            this.totalPoints = getStat(0) + this.totalPoints;
                            int levelIndex = levels.index;
                            // Each award is raised only while flag 1 of that award is clear.
                            // Awards 8, 11 and 12 skip that test and are set every time the level
                            // at index 14 or 29 is finished.
                            if (!hasAwardFlag(0, 1) && getStat(6) > 1)
                            {
                                setAwardFlag(0, 0, true);
                            }
                            int points = this.totalPoints;
                            if (!hasAwardFlag(1, 1) && points >= 100)
                            {
                                setAwardFlag(1, 0, true);
                            }
                            if (!hasAwardFlag(2, 1) && points >= 1000)
                            {
                                setAwardFlag(2, 0, true);
                            }
                            if (!hasAwardFlag(3, 1) && points >= 2500)
                            {
                                setAwardFlag(3, 0, true);
                            }
                            if (!hasAwardFlag(4, 1) && getStat(5) >= 5)
                            {
                                setAwardFlag(4, 0, true);
                            }
                            if (!hasAwardFlag(5, 1) && isItemUsed(3))
                            {
                                setAwardFlag(5, 0, true);
                            }
                            if (!hasAwardFlag(6, 1) && !isItemUsed(0))
                            {
                                setAwardFlag(6, 0, true);
                            }
                            if (!hasAwardFlag(7, 1) && isItemUsed(2))
                            {
                                setAwardFlag(7, 0, true);
                            }
                            if (levelIndex == 14)
                            {
                                setAwardFlag(8, 0, true);
                            }
                            if (!hasAwardFlag(9, 1) && !isItemUsed(1))
                            {
                                setAwardFlag(9, 0, true);
                            }
                            if (!hasAwardFlag(10, 1) && getStat(6) >= 4)
                            {
                                setAwardFlag(10, 0, true);
                            }
                            if (levelIndex == 29)
                            {
                                setAwardFlag(11, 0, true);
                                if (!hintUsed)
                                {
                                    setAwardFlag(12, 0, true);
                                }
                            }
                            // Records are saved before moving to state 17, which waits for
                            // services; replays skip saving and go straight to state 11.
                            saveRecord(0, 1);
                            saveRecord(1, 2);
                            playMusic(-1);
                            setState(17);
                            return;
                        }
                        setState(11);
                        return;
                    case 6:
                        updateGame(i);
                        if (checkComplete())
                        {
                            completionPending = true;
                            Sprite.resetTimer(10);
                            setPhase(5);
                            return;
                        }
                        return;
                    case 7:
                        // Select ends the round only once more than four particles are active.
                        // Otherwise this phase, like phase 2, falls through to digit input and
                        // updateGame.
                        if (isActionPressed(GameCanvasBase.ACTION_SELECT) && particles.activeCount > 4)
                        {
                            finishRound();
                            cleanupRound();
                            setState(11);
                            return;
                        }
                        break;
                    case 8:
                        if (completionPending && Sprite.getElapsed(10) <= 1000)
                        {
                            return;
                        }
                        finishRound();
                        cleanupRound();
                        setState(11);
                        return;
                    default:
                        return;
                }
                if (levels.current.usesNumberInput() && numberInput.active)
                {
                    // Only the lowest pressed digit key from 0 to 9 is taken each frame, and only
                    // while number input is active.
                    for (int key = 0; key <= 9; key++)
                    {
                        if (isKeyPressed(key))
                        {
                            numberInput.width = key;
                            break;
                        }
                    }
                }
                updateGame(i);
                return;
            case 13:
                if (computeFade() == -65536)
                {
                    next = 18;
                    break;
                }
                return;
            case 15:
                if (computeFade() == -65536)
                {
                    next = 6;
                    break;
                }
                return;
            case 17:
                // With services enabled, state 17 keeps drawing until servicesReady is set, then
                // moves to state 11.
                if (isServiceEnabled() && !servicesReady)
                {
                    updateScreen(i);
                    return;
                }
                next = 11;
                break;
            case 18:
                // State 18 waits for select or any key before starting play in state 10.
                if (!isActionPressed(GameCanvasBase.ACTION_SELECT) && !GameCanvasBase.isAnyKeyPressed())
                {
                    return;
                }
                next = 10;
                break;
            default:
                return;
        }
        setState(next);
    }
}
