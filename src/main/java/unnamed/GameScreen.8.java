package unnamed;

import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that builds each menu, dialog and result screen from a screen number, choosing the set of
 * screens by the state returned from peekState(). Building a screen also lays out the list area
 * and pushes a scroll record into menuStack.
 */
public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable
{
    private char[][] stringTable;
    private int[][] valueTable;
    private short[] menuStack;
    private GameRecord activeRecord;
    private GraphicsWrapper backMenu;
    private int statusCode;
    private boolean extraOptionEnabled;
    private char[][] textRows;
    private int frameCounter;
    private int heightOffset;
    private int selectionIndex;
    private int lastKey;
    private int pendingAction;
    private int stackDepth;
    private int activeSlot;
    public int headerTop;
    public int screenHeight;
    public int headerHeight;
    public int listTop;
    public GraphicsWrapper bitmapFont;
    public char[] titleText;
    public char[] backLabel;
    public char[] helpText;
    public char[] labelYes;
    public char[] buttonText2;
    public char[] exitLabel;
    public char[] nextLabel;
    public char[] deleteLabel;
    public char[] acceptLabel;
    public char[] stopLabel;
    public char[] cancelLabel2;
    public GameRecord settingsRecord;
    public Session session;
    public int selectedLevel;
    public int unlockedLevels;
    public boolean extraLineHidden;
    public int scrollOffset;
    public int keyState;
    public boolean paused;
    public GameRecord backupRecord;
    public int[] statValues;
    public boolean infoAvailable;
    public char[] inputBuffer;
    public int listHeight;
    public char[][] footerLines;
    public int gameMode;
    public GameRecord currentGame;
    public Progress progress;
    public char[] nameInput;
    public char[] passwordInput;
    public boolean cursorOn;
    public boolean onlineBlocked;
    public int messageIndex;
    public char[] serverMessage;
    public int resultCode;
    public GameRecord scoreTable;
    public String[] nameList;
    public int loginMode;
    public int lineHeight;
    public GraphicsWrapper graphics;
    public int passwordMaxLength;

    /**
     * Returns the wrapper to show for currentScreen. When previousScreen equals currentScreen,
     * several screens only update their left soft key on the existing wrapper instead of
     * rebuilding it, so the list keeps its selection and scroll position. Screens with nothing to
     * build return the current wrapper unchanged. Every path also recomputes listTop and
     * listHeight from the returned wrapper's flags.
     */
    public final GraphicsWrapper buildScreen(int currentScreen, int previousScreen)
    {
        // The state picks which screen numbers are valid here. A screen number outside the state's
        // group returns the current wrapper untouched.
        int state = peekState();
        GraphicsWrapper current = this.graphics;
        GraphicsWrapper result = null;
        // These states share the main-menu group of screens 0 to 35 and the online screens 36 to
        // 59 handled in the labelled switch below.
        if (state != 6 && state != 13 && state != 18 && state != 1 && state != 15 && state != 14 && state != 2
                && state != 3 && state != 4 && state != 5 && state != 7 && state != 8 && state != 17) {
            // State 9 builds screens 53 to 56 and reuses the soft-key screens 16 to 19. States 11
            // and 12 build the result screens 27 and 28.
            if (state != 9) {
                if (state != 11 && state != 12) {
                    if (state == 16) {
                        setPrompt(2, 2, GraphicsWrapper.getText(4), (char[]) null, -3, null, -3);
                        addItem(2, 0, GraphicsWrapper.getText(1), (char[][]) null, -1);
                        result = finishBuild();
                    }
                } else {
                    char[][] args = new char[3][];
                    // The level number is shown one-based, so levelIndex 0 appears as "1". Screen
                    // 28 later overwrites args[0] with a line prefix after the title has been
                    // formatted.
                    args[0] = new StringBuffer().append("").append(currentGame.levelIndex + 1).toString().toCharArray();
                    switch (currentScreen) {
                        case 27:
                            {
                                int titleId;
                                // Only gameMode 5 gets title 131244, and only that title can show
                                // the extra line below.
                                if (gameMode != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                setPrompt(currentScreen, 1024,
                                        formatLabel(this.bitmapFont, GraphicsWrapper.getText(titleId), getPanelWidth(), args)[0],
                                        this.titleText, -2, nextLabel, -1);
                                int bonus = getBonusScore();
                                int row = 1;
                                int extra = getExtraScore();
                                int time = getTimeScore();
                                char[][] noArgs = (char[][]) null;
                                // Worked example: stat 7 = 5000, stat 4 = 4000, bonus 300, extra
                                // 200, time 100 gives total 5600 and difference 1000.
                                int difference = getStat(7) - getStat(4);
                                int total = getStat(7) + bonus + extra + time;
                                addItem(currentScreen, 0, appendValue(GraphicsWrapper.getText(131251), total), noArgs, -1);
                                // The optional line takes row 1, so every later row moves down by
                                // one. Total is always row 0.
                                if (!extraLineHidden && titleId == 131244) {
                                    row++;
                                    addItem(currentScreen, 1, appendValue(GraphicsWrapper.getText(131252), getExtraValue(true)), noArgs, -1);
                                }
                                addItem(currentScreen, row, appendValue(GraphicsWrapper.getText(131246), getStat(4)), noArgs, -1);
                                int next = row + 1;
                                addItem(currentScreen, next, appendValue(GraphicsWrapper.getText(131247), bonus), noArgs, -1);
                                next++;
                                addItem(currentScreen, next, appendValue(GraphicsWrapper.getText(131248), extra), noArgs, -1);
                                next++;
                                addItem(currentScreen, next, appendValue(GraphicsWrapper.getText(131249), time), noArgs, -1);
                                // The last row is row + 4: row 5 without the extra line and row 6
                                // with it.
                                addItem(currentScreen, next + 1, appendValue(GraphicsWrapper.getText(131250), difference), noArgs, -1);
                                result = finishBuild();
                                break;
                            }
                        case 28:
                            {
                                setPrompt(currentScreen, 1024,
                                        formatLabel(this.bitmapFont, GraphicsWrapper.getText(134), getPanelWidth(), args)[0],
                                        this.titleText, -2, nextLabel, -1);
                                int row = 0;
                                // Each flagged award takes two rows, its name at row and its
                                // description at row + 1, after the heading at row 0.
                                if (hasAwards()) {
                                    int lastAward = -1;
                                    char[][] noArgs = (char[][]) null;
                                    row = 0 + 1;
                                    addItem(currentScreen, 0, GraphicsWrapper.getText(132), noArgs, -1);
                                    // A first pass finds the highest flagged award so the blank
                                    // separator line can be left off after the last entry.
                                    for (int award = 0; award < 13; award++) {
                                        if (isFlagged(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        for (int award = 0; award < 13; award++) {
                                            if (isFlagged(award, 0)) {
                                                int descriptionRow = row + 1;
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(GraphicsWrapper.getText(80 + award));
                                                buffer.append(" :");
                                                addItem(currentScreen, row, buffer.toString().toCharArray(), noArgs, -1);
                                                char[] cheatText = GraphicsWrapper.getText(106 + award);
                                                int number = award + 1;
                                                StringBuffer placeholderBuffer = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(number)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                // Numbers below 10 get one trailing underscore so
                                                // every placeholder has the same length. "1" plus
                                                // "_" and "10" plus "" both add two characters.
                                                String padding;
                                                if (number >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholder = placeholderBuffer.append(padding).toString().toCharArray();
                                                char[][] descriptionArgs;
                                                long amount;
                                                // Only awards 1 to 3 take a formatted amount (100,
                                                // 1000, 2500) as the description argument. All other
                                                // awards format their description with no arguments.
                                                switch (award) {
                                                    case 1:
                                                        descriptionArgs = new char[1][];
                                                        amount = 100;
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 2:
                                                        amount = 1000;
                                                        descriptionArgs = new char[1][];
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    case 3:
                                                        descriptionArgs = new char[1][];
                                                        amount = 2500;
                                                        descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                                                GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.')
                                                                .toCharArray();
                                                        break;
                                                    default:
                                                        descriptionArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] lines = formatLabel(this.bitmapFont, GraphicsWrapper.getText(93 + award),
                                                        getPanelWidth(), descriptionArgs);
                                                // Every wrapped line, including the last, ends with
                                                // a newline here, unlike screen 9 which joins lines
                                                // without a trailing one.
                                                while (line < lines.length) {
                                                    description.append(lines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // a cheat text that differs from its placeholder is shown below the description
                                                int showCheat = 0;
                                                if (isFlagged(award, 2)) {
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
                                                // The extra newline separates this entry from the
                                                // next one. It is skipped for lastAward so the list
                                                // does not end with a blank line.
                                                if (award < lastAward) {
                                                    description.append("\n");
                                                }
                                                // Two rows are used per award, so the next award
                                                // starts two rows further on.
                                                row = descriptionRow + 1;
                                                addItem(currentScreen, descriptionRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                if (hasProgress()) {
                                    int stageIndex = currentGame.stageInfo.index;
                                    StringBuffer buffer = new StringBuffer().append("");
                                    String prefix;
                                    // A leading newline separates the stage line from award
                                    // entries only when at least one row has already been added.
                                    if (row > 0) {
                                        prefix = "\n";
                                    } else {
                                        prefix = "";
                                    }
                                    args[0] = buffer.append(prefix).toString().toCharArray();
                                    args[1] = GraphicsWrapper.getText(124 + stageIndex);
                                    // The stage level is shown one-based, like the level number in
                                    // the title.
                                    args[2] = new StringBuffer().append("").append(progress.getStageLevel(stageIndex) + 1).toString()
                                            .toCharArray();
                                    addItem(currentScreen, row, GraphicsWrapper.getText(133), args, -1);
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
                        // Screens 16 to 19 are shared with the main-menu group and take their back
                        // target from previousScreen.
                        result = buildSoftKeys(currentScreen, previousScreen);
                        break;
                    case 53:
                        {
                            setPrompt(53, 1, GraphicsWrapper.getText(4), this.helpText, -2, this.backLabel, -1);
                            char[][] noArgs = (char[][]) null;
                            addItem(53, 0, GraphicsWrapper.getText(3), noArgs, -1);
                            if (infoAvailable) {
                                addItem(53, 1, GraphicsWrapper.getText(76), noArgs, 54);
                            }
                            int soundTextId;
                            if (!((BaseCanvas) this).isSoundEnabled()) {
                                soundTextId = 17;
                            } else {
                                soundTextId = 16;
                            }
                            addItem(53, 2, GraphicsWrapper.getText(soundTextId), noArgs, -1);
                            addItem(53, 3, GraphicsWrapper.getText(14), noArgs, 56);
                            addItem(53, 4, GraphicsWrapper.getText(2), noArgs, 55);
                            result = finishBuild();
                            // Rebuilding screen 53 from itself, for example after the sound toggle
                            // changes its label, keeps the highlighted row.
                            if (previousScreen == 53) {
                                result.setSelectedIndex(current.getSelectedIndex());
                            }
                            break;
                        }
                    case 54:
                        setPrompt(54, 2, GraphicsWrapper.getText(76), labelYes, -2, buttonText2, 53);
                        addItem(54, 0, GraphicsWrapper.getText(77), (char[][]) null, -1);
                        result = finishBuild();
                        break;
                    case 55:
                        setPrompt(55, 2, GraphicsWrapper.getText(2), labelYes, -2, buttonText2, 53);
                        addItem(55, 0, GraphicsWrapper.getText(74), (char[][]) null, -1);
                        result = finishBuild();
                        break;
                    case 56:
                        // Screen 56 always passes 53 as its previous screen, whatever screen it
                        // was reached from.
                        previousScreen = 53;
                        result = buildSoftKeys(currentScreen, previousScreen);
                        break;
                    default:
                        result = current;
                        break;
                }
            }
        } else {
            screenSwitch: switch (currentScreen) {
                case 0:
                    // Without a language choice, screen 0 builds nothing and the current wrapper
                    // is returned.
                    if (hasLanguageChoice()) {
                        setPrompt(0, 1, GraphicsWrapper.getText(65685), this.helpText, -2, null, -3);
                        for (int language = 0; language < GraphicsWrapper.getLanguageCount(); language++) {
                            addItem(0, language, GraphicsWrapper.getLanguageName(language), (char[][]) null, -1);
                        }
                        result = finishBuild();
                        break;
                    }
                    result = current;
                    break;
                case 1:
                    {
                        setPrompt(1, 133121, GraphicsWrapper.getText(65679), this.helpText, -2, null, -3);
                        addItem(1, 0, GraphicsWrapper.getText(5), (char[][]) null, -1);
                        addItem(1, 1, GraphicsWrapper.getText(6), (char[][]) null, -1);
                        result = finishBuild();
                        result.setContent(getScreenContent());
                        // The initial highlight follows the current sound setting: row 0 when
                        // sound is on, row 1 when it is off.
                        int selected;
                        if (!((BaseCanvas) this).isSoundEnabled()) {
                            selected = 1;
                        } else {
                            selected = 0;
                        }
                        result.setSelectedIndex(selected);
                        break;
                    }
                case 3:
                    setPrompt(3, 73760, null, null, -3, null, -3);
                    addItem(3, 0, GraphicsWrapper.getText(1), (char[][]) null, -1);
                    result = finishBuild();
                    // Screens 3 and 5 use the same delay but different timeouts, 2000 against
                    // 10000.
                    result.setDelay(600);
                    result.setTimeout(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    result = current;
                    break;
                case 5:
                    setPrompt(5, 12352, null, null, -3, null, -3);
                    addItem(5, 0, GraphicsWrapper.getText(1), (char[][]) null, -1);
                    result = finishBuild();
                    result.setDelay(600);
                    result.setTimeout(10000);
                    break;
                case 6:
                    {
                        setPrompt(6, 1, GraphicsWrapper.getText(65682), this.helpText, -2, exitLabel, 21);
                        int hasSavedGame;
                        // The continue item appears only when unlockedLevels is above zero.
                        if (unlockedLevels <= 0) {
                            hasSavedGame = 0;
                        } else {
                            hasSavedGame = 1;
                        }
                        if (hasSavedGame != 0) {
                            addItem(6, 0, GraphicsWrapper.getText(65689), (char[][]) null, -1);
                        }
                        char[] newGameText = GraphicsWrapper.getText(65691);
                        char[][] noArgs = (char[][]) null;
                        int newGameAction;
                        // When a saved game exists, new game goes through screen 24's yes/no
                        // prompt. Otherwise it uses action -1.
                        if (hasSavedGame != 0) {
                            newGameAction = 24;
                        } else {
                            newGameAction = -1;
                        }
                        addItem(6, 1, newGameText, noArgs, newGameAction);
                        // The online entry needs online mode and onlineBlocked false. Its label
                        // depends on whether loginMode is 2.
                        if (hasOnlineMode() && !onlineBlocked) {
                            int onlineTextId;
                            if (loginMode == 2) {
                                onlineTextId = 20;
                            } else {
                                onlineTextId = 40;
                            }
                            addItem(6, 49, GraphicsWrapper.getText(onlineTextId), noArgs, 49);
                        }
                        addItem(8, 3, GraphicsWrapper.getText(79), noArgs, 8);
                        addItem(6, 2, GraphicsWrapper.getText(65688), noArgs, 7);
                        if (extraOptionEnabled) {
                            addItem(6, 4, GraphicsWrapper.getText(65690), noArgs, 12);
                        }
                        // The item with action 13 is offered only when online mode is absent.
                        if (!hasOnlineMode()) {
                            addItem(6, 7, GraphicsWrapper.getText(51), noArgs, 13);
                        }
                        addItem(6, 6, GraphicsWrapper.getText(14), noArgs, 15);
                        addItem(6, 8, GraphicsWrapper.getText(15), noArgs, 21);
                        result = finishBuild();
                        break;
                    }
                case 7:
                    {
                        setPrompt(7, 1, GraphicsWrapper.getText(65688), this.helpText, -2, this.backLabel, 6);
                        if (hasLanguageChoice()) {
                            addItem(7, 0, GraphicsWrapper.getText(65685), (char[][]) null, -1);
                        }
                        int soundTextId;
                        if (((BaseCanvas) this).isSoundEnabled()) {
                            soundTextId = 16;
                        } else {
                            soundTextId = 17;
                        }
                        addItem(7, 1, GraphicsWrapper.getText(soundTextId), (char[][]) null, -1);
                        if (!isRestricted()) {
                            addItem(7, 2, GraphicsWrapper.getText(65696), (char[][]) null, 11);
                        }
                        result = finishBuild();
                        // Rebuilding from screen 7 itself, as a sound toggle does, keeps the
                        // highlighted row.
                        if (previousScreen == 7) {
                            result.setSelectedIndex(current.getSelectedIndex());
                        }
                        break;
                    }
                case 8:
                    {
                        int award = 0;
                        setPrompt(8, 1, GraphicsWrapper.getText(79), this.helpText, -2, this.backLabel, 6);
                        // textId runs from 80 to 92, so the loop runs 13 times for awards 0 to 12.
                        // Item row and text both come from award.
                        int textId = 80;
                        while (textId <= 92) {
                            boolean unlocked = isFlagged(award, 1);
                            StringBuffer buffer = new StringBuffer();
                            int mark;
                            // Mark 1 is used when flag 1 is not set for the award, and mark 0 when
                            // it is.
                            if (!unlocked) {
                                mark = 1;
                            } else {
                                mark = 0;
                            }
                            textId++;
                            buffer.append(GraphicsWrapper.getCheckMark(mark));
                            buffer.append(" ");
                            buffer.append(GraphicsWrapper.getText(80 + award));
                            addItem(8, award, buffer.toString().toCharArray(), (char[][]) null, -1);
                            award++;
                        }
                        result = finishBuild();
                        break;
                    }
                case 9:
                    {
                        // Screen 8 adds each award at a row equal to its award number, so the
                        // selected index on screen 8 is the award number. Name, description and
                        // cheat texts sit in blocks of 13 starting at 80, 93 and 106.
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
                        if (isFlagged(award, 2)) {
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
                        // Awards other than 1 to 3 format their description with null arguments.
                        char[][] descriptionArgs = (char[][]) null;
                        long amount;
                        switch (award) {
                            case 1:
                                amount = 100;
                                descriptionArgs = new char[1][];
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.').toCharArray();
                                break;
                            case 2:
                                descriptionArgs = new char[1][];
                                amount = 1000;
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.').toCharArray();
                                break;
                            case 3:
                                descriptionArgs = new char[1][];
                                amount = 2500;
                                descriptionArgs[0] = formatNumber(amount, GraphicsWrapper.getText(123), "",
                                        GraphicsWrapper.numberPrefix, GraphicsWrapper.numberSuffix, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] lines = formatLabel(this.bitmapFont, GraphicsWrapper.getText(93 + award), getPanelWidth(),
                                descriptionArgs);
                        // Lines are joined with newlines but no trailing newline, so the blank
                        // line before the cheat text comes from the "\n\n" below.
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
                        addItem(9, 0, description.toString().toCharArray(), (char[][]) null, -1);
                        result = finishBuild();
                        break;
                    }
                case 11:
                    setPrompt(11, 2, GraphicsWrapper.getText(65696), labelYes, -2, buttonText2, 7);
                    addItem(11, 0, GraphicsWrapper.getText(65697), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 12:
                    setPrompt(12, 2, GraphicsWrapper.getText(65690), labelYes, -1, buttonText2, 6);
                    addItem(12, 0, GraphicsWrapper.getText(65680), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 13:
                    // On a repeat build only the left key changes. Cancel is shown until isReady()
                    // returns true, then the key is cleared.
                    if (previousScreen == currentScreen) {
                        if (!isReady()) {
                            current.setLeftKey(cancelLabel2, -2);
                            result = current;
                            break;
                        }
                        result = current;
                        current.setLeftKey(null, -3);
                        break;
                    }
                    result = buildMenu(13, cancelLabel2, -2, this.backLabel, 6);
                    break;
                case 14:
                    if (previousScreen == currentScreen) {
                        if (isReady()) {
                            result = current;
                            current.setLeftKey(this.titleText, -2);
                            break;
                        }
                        current.setLeftKey(cancelLabel2, -2);
                        result = current;
                        break;
                    }
                    result = buildMenu(14, cancelLabel2, -2, null, -3);
                    break;
                case 15:
                    // Screen 15 always passes 6 as the previous screen, unlike 16 to 19.
                    result = buildSoftKeys(currentScreen, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    result = buildSoftKeys(currentScreen, previousScreen);
                    break;
                case 20:
                    {
                        char[][] aboutArgs = new char[3][];
                        // getAppProperty returns null for a missing attribute, so each value falls
                        // back to question marks instead of failing in toCharArray().
                        String midletName = ((MIDlet) AppContext.getInstance()).getAppProperty("MIDlet-Name");
                        if (midletName == null) {
                            midletName = "??";
                        }
                        aboutArgs[0] = midletName.toCharArray();
                        String midletVersion = ((MIDlet) AppContext.getInstance()).getAppProperty("MIDlet-Version");
                        if (midletVersion == null) {
                            midletVersion = "?.?.?";
                        }
                        aboutArgs[1] = midletVersion.toCharArray();
                        String midletVendor = ((MIDlet) AppContext.getInstance()).getAppProperty("MIDlet-Vendor");
                        if (midletVendor == null) {
                            midletVendor = "??";
                        }
                        aboutArgs[2] = midletVendor.toCharArray();
                        result = buildChoice(20, 256, 65687, 65686, aboutArgs, previousScreen);
                        break;
                    }
                case 21:
                    setPrompt(21, 2, GraphicsWrapper.getText(15), labelYes, -1, buttonText2, 6);
                    addItem(21, 0, GraphicsWrapper.getText(65684), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 23:
                    {
                        int language = 0;
                        setPrompt(23, 1, GraphicsWrapper.getText(65685), this.helpText, -2, this.backLabel, 7);
                        for (; language < GraphicsWrapper.getLanguageCount(); language++) {
                            addItem(23, language, GraphicsWrapper.getLanguageName(language), (char[][]) null, -1);
                        }
                        result = finishBuild();
                        break;
                    }
                case 24:
                    setPrompt(24, 2, GraphicsWrapper.getText(65691), labelYes, -1, buttonText2, 6);
                    addItem(24, 0, GraphicsWrapper.getText(65695), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 25:
                    {
                        char[] nameText = this.nameInput;
                        // The cursor is appended to a copy, so nameInput itself never holds it. It
                        // alternates between '*' (42) and a space (32) with cursorOn.
                        if (isInputActive()) {
                            char[] withCursor = new char[nameText.length + 1];
                            int length = nameText.length;
                            System.arraycopy(nameText, 0, withCursor, 0, nameText.length);
                            int cursor;
                            if (cursorOn) {
                                cursor = 42;
                            } else {
                                cursor = 32;
                            }
                            withCursor[length] = (char) cursor;
                            nameText = withCursor;
                        }
                        char[] title = GraphicsWrapper.getText(65691);
                        char[] leftLabel;
                        // With an empty name the left key is removed (action -3) and the right key
                        // is back. Once text exists, the right key becomes delete.
                        if (this.nameInput.length != 0) {
                            leftLabel = this.helpText;
                        } else {
                            leftLabel = null;
                        }
                        int leftAction;
                        if (this.nameInput.length == 0) {
                            leftAction = -3;
                        } else {
                            leftAction = -1;
                        }
                        char[] rightLabel;
                        if (this.nameInput.length == 0) {
                            rightLabel = this.backLabel;
                        } else {
                            rightLabel = deleteLabel;
                        }
                        setPrompt(25, 4, title, leftLabel, leftAction, rightLabel, -1);
                        addItem(25, 0, GraphicsWrapper.getText(65681), (char[][]) null, -3);
                        addItem(25, 1, nameText, (char[][]) null, -3);
                        result = finishBuild();
                        // Row 1, the name value, is selected so input goes to the text row and not
                        // to the label.
                        result.setSelectedIndex(1);
                        break;
                    }
                case 26:
                    setPrompt(26, 2, GraphicsWrapper.getText(65698), this.titleText, -2, null, -3);
                    addItem(26, 0, GraphicsWrapper.getText(65683), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 29:
                    // The first entry builds 30 level rows and selects selectedLevel. Later builds
                    // of screen 29 only adjust the pending left label.
                    if (previousScreen != 29) {
                        setPrompt(29, 1, GraphicsWrapper.getText(65701), null, -3, this.backLabel, -1);
                        char[][] levelArgs = new char[1][];
                        for (int level = 0; level < 30; level++) {
                            levelArgs[0] = new StringBuffer().append("").append(level + 1).toString().toCharArray();
                            addItem(29, level, formatLabel(this.bitmapFont, GraphicsWrapper.getText(139), getPanelWidth(), levelArgs)[0],
                                    (char[][]) null, -1);
                        }
                        result = finishBuild();
                        int selected = this.selectedLevel;
                        result.setSelectedIndex(selected);
                        // The confirm key is offered only for levels up to unlockedLevels.
                        if (selected <= unlockedLevels) {
                            result.setLeftKey(this.titleText, -1);
                        }
                        break;
                    }
                    // Moving the selection past unlockedLevels clears pendingLabel so a locked
                    // level cannot be confirmed, and moving back restores it.
                    if (current.getSelectedIndex() > unlockedLevels) {
                        super.pendingLabel = null;
                        result = current;
                        break;
                    }
                    result = current;
                    super.pendingLabel = this.titleText;
                    break;
                case 30:
                    setPrompt(30, 2, GraphicsWrapper.getText(65703), this.titleText, -2, this.backLabel, 6);
                    addItem(30, 0, GraphicsWrapper.getText(65704), (char[][]) null, -1);
                    result = finishBuild();
                    break;
                case 31:
                    {
                        setPrompt(31, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                        char[][] stageArgs = {"".toCharArray(), GraphicsWrapper.getText(124 + progress.currentStage), "3".toCharArray()};
                        addItem(31, 0, GraphicsWrapper.getText(133), stageArgs, 6);
                        result = finishBuild();
                        break;
                    }
                case 32:
                    setPrompt(32, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                    addItem(32, 0, GraphicsWrapper.getText(65699), (char[][]) null, 6);
                    result = finishBuild();
                    break;
                case 33:
                    setPrompt(33, 2, GraphicsWrapper.getText(134), this.titleText, 6, null, -3);
                    addItem(33, 0, GraphicsWrapper.getText(65700), (char[][]) null, 6);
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
                    if (hasOnlineMode()) {
                        // Online screen numbers not listed below leave result as this.graphics.
                        result = this.graphics;
                        int screen;
                        char[] text;
                        int row;
                        int action;
                        char[][] itemArgs;
                        int textId;
                        switch (currentScreen) {
                            case 36:
                                setPrompt(36, 2, GraphicsWrapper.getText(119), null, -3, stopLabel, -1);
                                addItem(36, 0, GraphicsWrapper.getText(46), (char[][]) null, -3);
                                result = finishBuild();
                                result.setTimeout(60000);
                                // "break screenSwitch" skips the shared finishBuild() after this
                                // switch. A plain "break" falls through to it. Screens that set
                                // their own wrapper or only adjust keys must use the labelled
                                // form.
                                break screenSwitch;
                            case 37:
                                screen = 37;
                                setPrompt(37, 2, GraphicsWrapper.getText(56), acceptLabel, -2, null, -3);
                                row = 0;
                                text = getStatusText(true);
                                action = -1;
                                itemArgs = (char[][]) null;
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 38:
                                {
                                    setPrompt(38, 1, GraphicsWrapper.getText(55), this.helpText, -1, null, -3);
                                    int promptId;
                                    if (loginMode == 2) {
                                        promptId = 22;
                                    } else {
                                        promptId = 41;
                                    }
                                    screen = 38;
                                    row = 1;
                                    addItem(38, 0, GraphicsWrapper.getText(promptId), (char[][]) null, -1);
                                    textId = 57;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = (char[][]) null;
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] nameText = this.nameInput;
                                    char[] passwordText = this.passwordInput;
                                    int hasText;
                                    if (currentScreen != 39) {
                                        int canType;
                                        // The password cursor is drawn only while the password is
                                        // shorter than passwordMaxLength, so a full field shows no
                                        // cursor cell.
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
                                            if (cursorOn) {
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
                                        if (isInputActive()) {
                                            char[] withCursor = new char[nameText.length + 1];
                                            int length = nameText.length;
                                            System.arraycopy(nameText, 0, withCursor, 0, nameText.length);
                                            int cursor;
                                            if (!cursorOn) {
                                                cursor = 32;
                                            } else {
                                                cursor = 42;
                                            }
                                            nameText = withCursor;
                                            withCursor[length] = (char) cursor;
                                        }
                                        if (this.nameInput.length == 0) {
                                            hasText = 0;
                                        } else {
                                            hasText = 1;
                                        }
                                    }
                                    int complete;
                                    // The confirm label needs a name and, when loginMode is 2, a
                                    // password as well.
                                    if (this.nameInput.length > 0 && (loginMode != 2 || this.passwordInput.length > 0)) {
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
                                    char[][] noArgs = (char[][]) null;
                                    addItem(currentScreen, 0, GraphicsWrapper.getText(48), noArgs, -3);
                                    addItem(currentScreen, 1, nameText, noArgs, -3);
                                    if (loginMode == 2) {
                                        addItem(currentScreen, 2, GraphicsWrapper.getText(49), noArgs, -3);
                                        addItem(currentScreen, 3, passwordText, noArgs, -3);
                                    }
                                    result = finishBuild();
                                    int selected;
                                    // Row 1 is the name value and row 3 the password value. Rows 2
                                    // and 3 are added only when loginMode is 2.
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
                                    int nextScreen = 39;
                                    char[] message = this.serverMessage;
                                    // resultCode from -39 to 0 counts as success: a local message
                                    // is shown and the screen moves on to 3. Any other code shows
                                    // serverMessage and returns to 39. For example, 0 and -39
                                    // succeed, while 1 and -40 do not.
                                    if (resultCode <= 0 && resultCode > -40) {
                                        nextScreen = 3;
                                        int messageId;
                                        if (loginMode == 2) {
                                            messageId = 19;
                                        } else {
                                            messageId = 42;
                                        }
                                        message = GraphicsWrapper.getText(messageId);
                                    }
                                    // The message screen is built once. Repeat builds only switch
                                    // the left key from cancel to the continue label when
                                    // isReady() is true.
                                    if (previousScreen != currentScreen) {
                                        setPrompt(41, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                        addItem(41, 0, message, (char[][]) null, -1);
                                        result = finishBuild();
                                        break screenSwitch;
                                    }
                                    result = this.graphics;
                                    if (!isReady()) {
                                        result.setLeftKey(cancelLabel2, -2);
                                        break screenSwitch;
                                    }
                                    result.setLeftKey(this.titleText, nextScreen);
                                    break screenSwitch;
                                }
                            case 42:
                                if (previousScreen != currentScreen) {
                                    setPrompt(42, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                    if (loginMode != 2) {
                                        textId = 43;
                                    } else {
                                        textId = 18;
                                    }
                                    row = 0;
                                    screen = 42;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = (char[][]) null;
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                                // On a repeat build, result is still this.graphics from above, so
                                // the key is set on the screen already shown.
                                if (!isReady()) {
                                    result.setLeftKey(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftKey(this.titleText, 3);
                                break screenSwitch;
                            case 43:
                                if (previousScreen != currentScreen) {
                                    setPrompt(43, 2, GraphicsWrapper.getText(121), null, -3, null, -3);
                                    text = this.serverMessage;
                                    screen = 43;
                                    row = 0;
                                    action = -1;
                                    itemArgs = (char[][]) null;
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                                if (isReady()) {
                                    result.setLeftKey(this.titleText, 3);
                                    break screenSwitch;
                                }
                                result.setLeftKey(cancelLabel2, -2);
                                break screenSwitch;
                            case 44:
                                {
                                    setPrompt(44, 1, GraphicsWrapper.getText(45), this.helpText, -2, this.backLabel, 49);
                                    int lastTextId;
                                    if (loginMode != 1) {
                                        lastTextId = 39;
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 0, GraphicsWrapper.getText(30), noArgs, -1);
                                        addItem(44, 1, GraphicsWrapper.getText(31), noArgs, -1);
                                        addItem(44, 2, GraphicsWrapper.getText(32), noArgs, -1);
                                        addItem(44, 3, GraphicsWrapper.getText(33), noArgs, -1);
                                        addItem(44, 4, GraphicsWrapper.getText(34), noArgs, -1);
                                        addItem(44, 5, GraphicsWrapper.getText(35), noArgs, -1);
                                        addItem(44, 6, GraphicsWrapper.getText(36), noArgs, -1);
                                        addItem(44, 7, GraphicsWrapper.getText(37), noArgs, -1);
                                        addItem(44, 8, GraphicsWrapper.getText(38), noArgs, -1);
                                    } else {
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 5, GraphicsWrapper.getText(69), noArgs, -1);
                                        addItem(44, 6, GraphicsWrapper.getText(70), noArgs, -1);
                                        lastTextId = 73;
                                        addItem(44, 7, GraphicsWrapper.getText(71), noArgs, -1);
                                        addItem(44, 8, GraphicsWrapper.getText(72), noArgs, -1);
                                    }
                                    addItem(44, 9, GraphicsWrapper.getText(lastTextId), (char[][]) null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    itemArgs = new char[1][];
                                    int index = this.messageIndex;
                                    int baseId;
                                    // Screen 44 lists rows 0 to 9 when loginMode is 2 (texts 30 to
                                    // 39), but only rows 5 to 9 otherwise (texts 69 to 73).
                                    // Subtracting 5 maps, for example, row 9 to 69 + 4 = 73, the
                                    // same text as the list item.
                                    if (loginMode != 2) {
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
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 46:
                                screen = 46;
                                setPrompt(46, 2, GraphicsWrapper.getText(140), this.titleText, -2, null, -3);
                                text = GraphicsWrapper.getText(53);
                                row = 0;
                                action = 49;
                                itemArgs = (char[][]) null;
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 47:
                                action = 49;
                                screen = 47;
                                row = 0;
                                itemArgs = (char[][]) null;
                                setPrompt(47, 2, GraphicsWrapper.getText(140), this.titleText, -2, null, -3);
                                text = GraphicsWrapper.getText(52);
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 48:
                                if (previousScreen != currentScreen) {
                                    setPrompt(48, 16512, GraphicsWrapper.getText(51), null, -3, this.backLabel, 49);
                                    // Score rows start at row 1 and carry one-based ranks. Row 0
                                    // is used only for the empty-table message.
                                    if (scoreTable.entryCount != 0) {
                                        int count = scoreTable.entryCount;
                                        for (int entry = 0; entry < count; entry++) {
                                            addItem(48, entry + 1,
                                                    formatScoreEntry(entry + 1, scoreTable.names[entry].toCharArray(), scoreTable.scores[entry]),
                                                    (char[][]) null, -1);
                                        }
                                    } else {
                                        addItem(48, 0, GraphicsWrapper.getText(54), (char[][]) null, -1);
                                    }
                                    char[][] rankArgs;
                                    GraphicsWrapper font;
                                    char[] rankText;
                                    if (scoreTable.rank != 0) {
                                        rankArgs = new char[1][];
                                        rankArgs[0] = new StringBuffer().append("").append(scoreTable.rank).toString().toCharArray();
                                        font = this.bitmapFont;
                                        rankText = GraphicsWrapper.getText(58);
                                    } else {
                                        rankArgs = (char[][]) null;
                                        font = this.bitmapFont;
                                        rankText = GraphicsWrapper.getText(59);
                                    }
                                    // The rank footer is wrapped to a fixed width of 176. The
                                    // footerHeight calculation below uses footerLines whenever the
                                    // built flags pass the 16384 check.
                                    footerLines = formatLabel(font, rankText, 176, rankArgs);
                                    break;
                                }
                                if (isReady()) {
                                    result.setLeftKey(null, -3);
                                    break screenSwitch;
                                }
                                result.setLeftKey(cancelLabel2, -2);
                                break screenSwitch;
                            case 49:
                                {
                                    int titleId;
                                    if (loginMode == 2) {
                                        titleId = 20;
                                    } else {
                                        titleId = 40;
                                    }
                                    char[][] noArgs = (char[][]) null;
                                    setPrompt(49, 1, GraphicsWrapper.getText(titleId), this.helpText, -2, this.backLabel, 6);
                                    addItem(49, 0, GraphicsWrapper.getText(50), noArgs, -1);
                                    addItem(49, 1, GraphicsWrapper.getText(24), noArgs, -1);
                                    if (loginMode == 2) {
                                        addItem(49, 3, GraphicsWrapper.getText(23), noArgs, -1);
                                        addItem(49, 2, GraphicsWrapper.getText(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                setPrompt(50, 2, GraphicsWrapper.getText(23), null, -3, this.backLabel, -2);
                                screen = 50;
                                itemArgs = (char[][]) null;
                                row = 0;
                                action = 49;
                                text = GraphicsWrapper.getText(75);
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 51:
                                {
                                    setPrompt(51, 2, GraphicsWrapper.getText(23), null, -3, this.backLabel, -2);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.insert(0, GraphicsWrapper.getText(25));
                                    buffer.append("\n\n");
                                    int index = 0;
                                    while (index < nameList.length) {
                                        String name = nameList[index];
                                        int separator;
                                        // The first name is preceded by a space and the rest by a
                                        // comma with no space. For example, ["A","B"] gives the
                                        // header, a blank line, then " A,B". An empty list leaves
                                        // only the header and the blank line.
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
                                    itemArgs = (char[][]) null;
                                    text = new char[buffer.length()];
                                    buffer.getChars(0, buffer.length(), text, 0);
                                    action = 49;
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                            case 52:
                                screen = 52;
                                itemArgs = (char[][]) null;
                                setPrompt(52, 2, GraphicsWrapper.getText(140), this.titleText, 49, null, -3);
                                text = GraphicsWrapper.getText(26);
                                action = 49;
                                row = 0;
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 57:
                                textId = 44;
                                screen = 57;
                                row = 0;
                                setPrompt(57, 2, GraphicsWrapper.getText(122), labelYes, -1, buttonText2, -1);
                                text = GraphicsWrapper.getText(textId);
                                action = -1;
                                itemArgs = (char[][]) null;
                                addItem(screen, row, text, itemArgs, action);
                                break;
                            case 58:
                                if (previousScreen != currentScreen) {
                                    setPrompt(58, 2, GraphicsWrapper.getText(140), null, -3, null, -3);
                                    row = 0;
                                    textId = 28;
                                    screen = 58;
                                    text = GraphicsWrapper.getText(textId);
                                    action = -1;
                                    itemArgs = (char[][]) null;
                                    addItem(screen, row, text, itemArgs, action);
                                    break;
                                }
                                if (!isReady()) {
                                    result.setLeftKey(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftKey(this.titleText, -2);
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
                                    addItem(59, 0, message, (char[][]) null, -1);
                                    break;
                                }
                                if (!isReady()) {
                                    result.setLeftKey(cancelLabel2, -2);
                                    break screenSwitch;
                                }
                                result.setLeftKey(this.titleText, -2);
                                break screenSwitch;
                            default:
                                break screenSwitch;
                        }
                        // Shared finishBuild() for every online screen that left the inner switch
                        // with a plain break.
                        result = finishBuild();
                        break;
                    }
                    // Without online mode, unknown screen numbers keep the current wrapper.
                    result = current;
                    break;
            }
        }
        // The layout is recomputed on every call, including repeat builds that return the same
        // wrapper.
        int flags = result.getFlags();
        int titleHeight = 0;
        if (BackgroundEffect.hasFlag(131072, flags)) {
            titleHeight = result.getTitleLines().length * lineHeight;
        }
        int footerHeight = 0;
        if (BackgroundEffect.hasFlag(16384, flags)) {
            footerHeight = footerLines.length * lineHeight;
        }
        // Worked example: lineHeight 12 with two title lines gives titleHeight 24. With
        // screenHeight 200 and two footer lines (24), listHeight = 200 - 1 - 7 - 24 - 24 = 144.
        listTop = headerTop + headerHeight + 7 + titleHeight;
        listHeight = screenHeight - 1 - 7 - titleHeight - footerHeight;
        // The menu stack changes only when the screen id changes. Repeat builds of the same screen
        // leave it alone.
        if (result.getId() != current.getId()) {
            int oldStyle = current.getStyle();
            // The release and the push below test the same set of styles, so only screens that
            // pushed a scroll record release one.
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                releaseScreen();
            }
            int newStyle = result.getStyle();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // push the scroll layout of the new list screen, seven entries per level
                int visibleHeight = listHeight + 3;
                int itemCount = result.getItemCount();
                int rowHeight = lineHeight;
                // The depth is raised before use and capped at 4. Starting from 0, the first push
                // lands at base 7, and once at 4 every further push overwrites the slot at base
                // 28. menuStack therefore needs at least 35 entries.
                stackDepth = Math.min(stackDepth + 1, 4);
                int base = stackDepth * 7;
                short hiddenRows;
                int index;
                short[] stack;
                // The check on rowHeight avoids dividing by zero. In that case both the visible
                // and hidden counts are stored as 0.
                if (rowHeight != 0) {
                    // Worked example: listHeight 144 gives visibleHeight 147, and with rowHeight
                    // 12 that is 12 visible rows. With 20 items, hiddenRows is 8. With 5 items it
                    // becomes -7, so a negative value means no scrolling.
                    short visibleRows = (short) (visibleHeight / rowHeight);
                    hiddenRows = (short) (itemCount - visibleRows);
                    index = base + 2;
                    menuStack[base + 1] = visibleRows;
                    stack = menuStack;
                } else {
                    menuStack[base + 2] = 0;
                    stack = menuStack;
                    hiddenRows = 0;
                    index = base + 1;
                }
                // Slot layout per level: +0 is 0, +1 visible rows, +2 hidden rows, +3 row height,
                // +4 item count, and +5 and +6 are 0.
                int flagIndex = base + 6;
                stack[index] = hiddenRows;
                menuStack[base + 3] = (short) rowHeight;
                menuStack[base + 4] = (short) itemCount;
                menuStack[base + 0] = 0;
                short[] entries = menuStack;
                int flag;
                if (0 == 0) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                entries[flagIndex] = (short) flag;
                menuStack[base + 5] = (short) 0;
            }
        }
        // onEnterScreen(6) runs only when screen 6 is built while the state is not already 6.
        if (currentScreen == 6 && state != 6) {
            onEnterScreen(6);
        }
        return result;
    }
}
