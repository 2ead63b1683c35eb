package unnamed;
import java.util.Vector;

import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {

    /**
     * Draws rows[from..to) one under another and returns the block height, which leaves out the
     * spacing after the last row. An index "to" past the array is clamped, but "from" is not. If
     * from equals to, the result is -extraSpacing.
     */
    public static int drawRows(GraphicsWrapper gw, char rows[][], int from, int to, GraphicsWrapper font, int x, int y, int extraSpacing, int anchor) {
        if (to > rows.length)
            to = rows.length;
        // Keeps only the vertical anchor bits (BOTTOM 32, TOP 16, VCENTER 2). Mask 0xd keeps the
        // horizontal ones (HCENTER 1, LEFT 4, RIGHT 8).
        int vertical = anchor & 0x32;
        int step = font.getFontHeight() + extraSpacing;
        // Example: 3 rows, font height 10, spacing 2 gives step 12 and height 3*12-2 = 34.
        int totalHeight = (to - from) * step - extraSpacing;
        int horizontal = anchor & 0xd;
        // Each row is then drawn TOP-anchored, so a bottom or centred block is turned into a top y
        // here.
        if (vertical == 32) {
            y -= totalHeight;
        } else if (vertical == 2) {
            y -= totalHeight >> 1;
        }
        for (int i = from; i < to;) {
            // Only the horizontal bits of the caller's anchor are kept, with TOP (0x10) forced.
            font.drawChars(gw, rows[i], 0, rows[i].length, x, y, horizontal | 0x10);
            i++;
            y += step;
        }
        return totalHeight;
    }

    /**
     * Centres the source's message lines between startX and startX+barY, HCENTER|TOP at x 88. It
     * returns the y below the last line, or startX unchanged when there are no lines.
     */
    private int drawCenteredRows(GraphicsWrapper gw, GraphicsWrapper source, int startX) {
        char str[][] = source.getMessageLines();
        if (str != null) {
            int totalHeight = lineHeight * str.length - 3;
            // Additive binds tighter than shift, so this is startX + ((barY - totalHeight) / 2).
            int y = startX + (barY - totalHeight >> 1);
            for (int i = 0; i < str.length; i++) {
                font.drawChars(gw, str[i], 0, str[i].length, 88, y, 17);
                y += lineHeight;
            }

            return y;
        } else {
            return startX;
        }
    }

    /**
     * Lists at most 10 key labels and stops at the first null. Entries are numbered from 1.
     */
    public final GraphicsWrapper buildMenu(int caller, char titleChars[], int titleKey, char bodyChars[], int bodyKey) {
        setPrompt(caller, 128, GraphicsWrapper.getString(51), titleChars, titleKey, bodyChars, bodyKey);
        int count = 0;
        for (byte total = 10; count < total && keyLabels[count] != null;)
            count++;

        for (int i = 0; i < count; i++)
            addEntry(caller, i + 1, formatLabel(i + 1, keyLabels[i], colorMap[i]), null, -1);

        return finishBuild();
    }

    /**
     * Hands over the builder started by setPrompt and clears it, so the next setPrompt starts
     * fresh. It then turns each queued (label, {position, value}) pair into one item.
     */
    public final GraphicsWrapper finishBuild() {
        GraphicsWrapper gw = graphics;
        graphics = null;
        // The commands vector always holds pairs, so size/2 is the item count and ind stays even.
        if (commands != null) {
            int ind = 0;
            gw.setItemCount(commands.size() / 2);
            int cmd[];
            while (ind < commands.size()) {
                cmd = (int[]) commands.elementAt(ind + 1);
                gw.setItem(ind / 2, (char[][]) commands.elementAt(ind + 0), cmd[0]);
                gw.setItemValue(ind / 2, cmd[1]);
                ind += 2;
            }
            commands = null;
        }
        return gw;
    }

    private void updateStatusLine() {
        boardLabels = null;
        switch (actionMode) {
        case 1: // '\001'
            boardLabels = splitTextLines(font, GraphicsWrapper.getString(65704), 176, null);
            break;

        default:
            char msg[] = (new StringBuffer()).append("").append(parentScreen.dataSource.getLabel(currentIndex)).toString().toCharArray();
            rulesLines[0] = msg;
            boardLabels = splitTextLines(font, GraphicsWrapper.getString(65702), 176, rulesLines);
            break;
        }
    }

    /**
     * Builds "<position><string 65694> <name> <string 65693> <size>". Names longer than 6 chars
     * keep the first 6 plus string 65; an empty name adds nothing.
     */
    public final char[] formatLabel(int position, char display[], int size) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(position);
        buffer.append(GraphicsWrapper.getString(65694));
        buffer.append(" ");
        StringBuffer nameBuf = new StringBuffer();
        if (display.length > 6) {
            nameBuf.append(display, 0, 6);
            nameBuf.append(GraphicsWrapper.getString(65));
        } else if (display.length != 0) {
            nameBuf.append(display, 0, display.length);
        }
        buffer.append(nameBuf.toString().toCharArray());
        buffer.append(" ");
        buffer.append(GraphicsWrapper.getString(65693));
        buffer.append(" ");
        buffer.append(size);
        char result[] = buffer.toString().toCharArray();
        return result;
    }

    /**
     * Formats |value| into the first run of '0', '#' and separator chars in the template, filled
     * from the right. '0' always takes a digit. '#' stops the run once no digits are left. A
     * separator is kept only if more digits follow or a '0' precedes it. Example: 1234 with
     * "#,##0" gives "1,234", 5 gives "5", and 0 gives "0".
     */
    public static String formatNumber(long value, char[] template, String symbol, char[] positiveChars, char[] negativeChars, char separator, char otherSeparator) {
        // 0: before the digit run, 1: inside it, 2: after it
        int state = 0;
        String validFormats = new String(new char[] { '0', '#', separator, otherSeparator });
        String positiveSet = new String(positiveChars);
        String negativeSet = new String(negativeChars);
        int partBegin = 0;
        StringBuffer result = new StringBuffer(template.length + 1 + 1);
        for (int i = 0; i < template.length; i++) {
            // partBegin - 1 means no digit run closes on this char.
            int partEnd = partBegin - 1;
            char c = template[i];
            if (validFormats.indexOf(c) >= 0) {
                if (state == 0) {
                    partBegin = i;
                    state = 1;
                }
                // A run that reaches the end of the template closes here, since no following char
                // will close it.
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
                for (int j = partEnd; j >= partBegin && !done; j--) {
                    char z = template[j];
                    if (z != separator && z != otherSeparator) {
                        if (z != '0' && partial <= 0L) {
                            done = true;
                        } else {
                            part.insert(0, (char) (int) (48L + partial % 10L));
                            partial /= 10L;
                        }
                    } else if (j > partBegin && (partial > 0L || template[j - 1] == '0')) {
                        part.insert(0, z);
                    }
                }

                result.append(part.toString());
            }
            // Outside the run only spaces, sign chars matching the value's sign, and the currency
            // sign (replaced by symbol) are copied. Everything else is dropped.
            if (state == 0 || state == 2) {
                if (c == ' ' || (value >= 0L && positiveSet.indexOf(c) >= 0) || (value < 0L && negativeSet.indexOf(c) >= 0)) {
                    result.append(c);
                } else if (c == '\u00a4' && !symbol.equals("")) {
                    result.append(symbol);
                }
            }
        }

        // An empty result, or one holding only a single char while a symbol is set, gets a
        // trailing '0'.
        if (result.length() == 0 || result.length() == 1 && !symbol.equals(""))
            result.append('0');
        return result.toString();
    }

    /**
     * Covers the area with whole frames and clips the last column and row. Example: width 50 with
     * 16-wide frames gives 4 columns, the last one 2 wide.
     */
    public static void drawTiled(GraphicsWrapper g, Sprite spr, int boxBase, int areaX, int areaY, int areaWidth, int areaHeight) {
        int tileWidth = spr.getFrameWidth(boxBase);
        int tileHeight = spr.getFrameHeight(boxBase);
        // Returns early because a zero-size frame would divide by zero below.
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
                spr.drawFrameRegion(g, boxBase, currX, currY, tw, th, false);
                currY += tileHeight;
            }

            currX += tileWidth;
        }
    }

    private final void drawProgressBar(GraphicsWrapper g, int y, int val) {
        int alpha = computeFade();
        int screenWidth = peekState() != 1 ? getPanelWidth() : 176;
        // 70% of screenWidth, computed in thousandths. Example: 176 gives 123200/1000 = 123 and x
        // = (176-123)/2 = 26.
        int barWidth = (70 * (screenWidth * 1000 / 100)) / 1000;
        int x = 176 - barWidth >> 1;
        g.setColor(0);
        int top = y + 1;
        // val is in thousandths of a 4-pixel height.
        int height = (4 * val) / 1000 + 0;
        g.drawRect(x, top, barWidth, height);
        g.setColor(0xab0009);
        // The inner width goes into 16.16 fixed point, is scaled by the fade and is shifted back.
        g.fillRect(x + 2, top + 2, BackgroundEffect.fixedMul(barWidth - 3 << 16, alpha) >> 16, height - 3);
    }

    public final void drawTitles(GraphicsWrapper gw, char leftText[], char rightText[]) {
        // Both titles sit on one line at the bottom of a 208-high area, TOP|LEFT anchored. The
        // right one keeps a 1-pixel margin.
        int y = 208 - font.getFontHeight();
        gw.setColor(0);
        if (leftText != null)
            font.drawChars(gw, leftText, 0, leftText.length, 1, y, 20);
        if (rightText != null)
            font.drawChars(gw, rightText, 0, rightText.length, 176 - font.charsWidth(rightText, 0, rightText.length) - 1, y, 20);
    }

    /**
     * Returns bannerText itself unless it is cut. A cut result is 12 chars: the first 9 followed
     * by "...". A null banner becomes an empty array.
     */
    public final char[] getLabelText(boolean truncate) {
        if (bannerText == null)
            bannerText = new char[0];
        char text[] = bannerText;
        if (truncate && text.length > 12) {
            text = new char[12];
            System.arraycopy(bannerText, 0, text, 0, 12);
            System.arraycopy("...".toCharArray(), 0, text, text.length - 3, 3);
        }
        return text;
    }

    public final void setScreen(int stage) {
        // The old id is read before colorOffset is overwritten because buildScreen needs both.
        // handleKeyPress runs only on a real change.
        int oldStage = colorOffset;
        colorOffset = stage;
        elapsedMs = 0L;
        lastTick = 0L;
        activeRenderer = buildScreen(stage, oldStage);
        activeRenderer.setScreenId(colorOffset);
        leftCommand = activeRenderer.getLeftCommand();
        rightCommand = activeRenderer.getRightCommand();
        if (stage != oldStage)
            handleKeyPress(activeRenderer, stage);
    }

    /**
     * Every call counts a hit, and only a match clears it.
     */
    public final boolean matchesKey(int index, int value) {
        incrementHit(index);
        if (barValues[index] == value) {
            resetHit(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the last char and resets combo, caret and active. It returns false when there is
     * nothing to delete.
     */
    public final boolean deleteInputChar() {
        if (inputBuffer.length != 0) {
            char newMsg[] = new char[inputBuffer.length - 1];
            System.arraycopy(inputBuffer, 0, newMsg, 0, inputBuffer.length - 1);
            inputBuffer = newMsg;
            redrawState();
            combo = 0;
            caret = -1;
            active = false;
            return true;
        } else {
            return false;
        }
    }

    public final boolean deleteInfoChar() {
        if (errorText.length != 0) {
            char newMsg[] = new char[errorText.length - 1];
            System.arraycopy(errorText, 0, newMsg, 0, errorText.length - 1);
            errorText = newMsg;
            redrawState();
            return true;
        } else {
            return false;
        }
    }

    public final boolean isInputState() {
        int ns = mode;
        // True for every mode except 1 and 3 to 8.
        return ns != 5 && ns != 3 && ns != 4 && ns != 6 && ns != 1 && ns != 7 && ns != 8;
    }

    /**
     * Only the first 40 widths are checked; a negative width counts as empty. The result is true
     * only when the HUD is also idle and no effect is running.
     */
    private boolean allColumnsEmpty() {
        boolean allEmpty = true;
        for (int i = 0; i < 40; i++)
            if (columnWidths[i] >= 0) {
                allEmpty = false;
                break;
            }

        if (allEmpty && hudRenderer.isIdle() && !effects.isRunning())
            return true;
        else
            return false;
    }

    public final boolean hasAnyFlag() {
        for (int i = 0; i < 13; i++)
            if (flags[0][i])
                return true;

        return false;
    }

    public final void resetFlags() {
        for (int i = 0; i < 13; i++)
            Sprite.clearFlag(i);

        pushHistoryEntry(9);
    }

    public final void releaseKeys() {
        for (int i = 0; i < 5; i++)
            resetHit(i);

    }

    private void advanceState() {
        // -3 does nothing, -1 runs the current screen's action, and any other value is a screen
        // id.
        int commandId = activeRenderer.getItemTargets()[activeRenderer.getSelectedIndex()];
        switch (commandId) {
        case -3: 
            break;

        case -1: 
            handleAction(activeRenderer, colorOffset);
            break;

        default:
            setScreen(commandId);
            break;
        }
    }

    private final void toggleScreen() {
        // Only when difficulty2 is 2 does this swap screens 39 and 40. Other screens are left
        // alone.
        if (difficulty2 == 2) {
            int newScreen = -1;
            switch (colorOffset) {
            case 39: // '\''
                newScreen = 40;
                break;

            case 40: // '('
                newScreen = 39;
                break;
            }
            if (newScreen != -1)
                setScreen(newScreen);
        }
    }

    public final void handleKeyEvent(int keyCode) {
        switch (keyCode) {
        default:
            break;

        // If the condition fails, control falls through into case 28.
        case 27: // '\033'
            if (!hasAwards && mode == 5)
                if (canAct() || hasAnyFlag()) {
                    replaceHistoryTop(12);
                    break;
                }
        case 28: // '\034'
            resetMenuBindings();
            int nextScreen = 13;
            // Mode 5 below 30 advances to screen 3 only if the selection is available and
            // otherwise stays on 13. At 30 or more it always advances to 4.
            if (!hasAwards)
                if (mode == 5) {
                    if (count < 30) {
                        if (dataSource.isAvailable(dataSource.selectedIndex)) {
                            markAdvanced();
                            nextScreen = 3;
                        }
                    } else {
                        markAdvanced();
                        nextScreen = 4;
                    }
                } else {
                    nextScreen = 13;
                }
            else
                nextScreen = 3;
            replaceHistoryTop(nextScreen);
            break;
        }
    }

    public final void handleCommand(int commandId) {
        switch (commandId) {
        default:
            if (isUpgradeDue())
                handleSetup(commandId);
            break;

        case 4: // '\004'
        case 22: // '\026'
            break;

        case 3: // '\003'
            cursorFont = null;
            setScreen(5);
            break;

        case 5: // '\005'
            backgroundImage = null;
            // When an upgrade is needed, the layout and screen change are skipped.
            if (needsUpgrade()) {
                replaceHistoryTop(13);
                break;
            }
            headerHeight = bottomEdge - fontSize;
            setScroll(0, 0);
            setScreen(6);
            hideSoftLabels();
            break;
        }
    }

    public final void onRouteLoaded(int requestId, int kind, String routeUrl) {
        // -1 means no retry is pending. Otherwise the saved origin is restored, the marker cleared
        // and the route requested again, tagged "ADVANCED" past index 19.
        if (pendingError == -1) {
            setLayoutOrigin(-1, -1);
            char tmpfname[];
            if (routeUrl != null)
                tmpfname = routeUrl.toCharArray();
            else
                tmpfname = null;
            buttonText = tmpfname;
            setScreen(59);
        } else {
            setLayoutOrigin(pendingError, endIndex);
            pendingError = -1;
            if (endIndex <= 19)
                indicator.enqueueRoute(errorCode, "", null, listener);
            else
                indicator.enqueueRoute(errorCode, "ADVANCED", null, listener);
        }
    }

    public final void onNamedFailed(int requestId, String rawName, int newId) {
        bestTime = newId;
        if (rawName == null)
            rawName = "";
        buttonText = rawName.toCharArray();
        setScreen(41);
    }

    public final void onRecommendLoaded(int requestId, String urls[]) {
        int nextScreen = 51;
        // An empty list goes to screen 50 and leaves credits untouched.
        if (urls.length == 0)
            nextScreen = 50;
        else
            credits = urls;
        setScreen(nextScreen);
    }

    public final void setFocus(int val, boolean f) {
        if (f) {
            bonusTimer = val;
            if (dataSource != null)
                lastIndex = dataSource.selectedIndex;
        } else {
            bonusValue = val;
        }
    }

    public final void restoreState() {
        int lastLevel = levelId;
        boolean lastBonusUnlocking = bonusUnlocked;
        // reloadSettings may overwrite the bonus flag and level. The bonus flag is always put
        // back, with a refresh if it changed; the level is put back only when hasAwards is set.
        reloadSettings();
        if (bonusUnlocked != lastBonusUnlocking) {
            bonusUnlocked = lastBonusUnlocking;
            refresh(-1);
        }
        if (hasAwards)
            levelId = lastLevel;
    }

    /**
     * A slot is taken if the focused cursor or any animation uses it.
     */
    public final boolean isSlotFree(int keyCode) {
        if (focusedCursor.slot != keyCode) {
            for (int i = 0; i < backgroundEffect.size; i++)
                if (((Animation) backgroundEffect.items[i]).slot == keyCode)
                    return false;

            return true;
        } else {
            return false;
        }
    }

    /**
     * In tmp, 0 marks a group still free and -1 an excluded one, with tmpLength counting the
     * zeros. A group is excluded if it holds a locked type-3 animation slot or is complete.
     * Returns null instead of an empty array.
     */
    public final byte[] collectUnusedKeys() {
        byte tmp[] = new byte[bottomBar.getGroupCount()];
        int tmpLength = tmp.length;
        for (int i = 0; i < backgroundEffect.size; i++) {
            int keyCode = ((Animation) backgroundEffect.items[i]).slot;
            if (backgroundEffect.types[keyCode] == 3 && !bottomBar.isUnlocked(keyCode)) {
                int index = bottomBar.getGroupIndex(keyCode);
                // This check keeps a group that is hit twice from being counted twice.
                if (tmp[index] == 0) {
                    tmpLength--;
                    tmp[index] = -1;
                }
            }
        }

        for (byte i = 0; i < tmp.length; i++) {
            if (tmp[i] != 0 || !bottomBar.groups[i].isComplete())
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

    public final GraphicsWrapper buildChoice(int caller, int titleKey, int leftKeyId, int rightKeyId, char description[][], int focusValue) {
        // When the caller already has focus, the active renderer is reused and only its left
        // command is updated.
        if (focusValue != caller) {
            setPrompt(caller, titleKey, GraphicsWrapper.getString(leftKeyId), cancelLabel2, -2, backLabel, focusValue);
            addEntry(caller, 0, GraphicsWrapper.getString(rightKeyId), description, -1);
            return finishBuild();
        }
        GraphicsWrapper gw = activeRenderer;
        if (isReady())
            gw.setLeftCommand(null, -3);
        else
            gw.setLeftCommand(cancelLabel2, -2);
        return gw;
    }

    public final GraphicsWrapper buildSoftKeys(int caller, int focusValue) {
        int leftKeyId;
        int rightKeyId;
        char tmpDesc[][];
        switch (caller) {
        case 16: // '\020'
            leftKeyId = 61;
            rightKeyId = 64;
            tmpDesc = null;
            break;

        case 17: // '\021'
            return buildChoice(caller, 256, 60, 66, new char[][] { bannerText2 }, focusValue);

        case 18: // '\022'
            leftKeyId = 62;
            rightKeyId = 67;
            tmpDesc = null;
            break;

        case 19: // '\023'
            leftKeyId = 63;
            rightKeyId = 68;
            tmpDesc = null;
            break;

        // 15 and 56 build the same menu, except that only 15 gets the fifth entry.
        case 15: // '\017'
        case 56: // '8'
            setPrompt(caller, 1, GraphicsWrapper.getString(14), helpText, -2, backLabel, focusValue);
            tmpDesc = null;
            addEntry(caller, 0, GraphicsWrapper.getString(61), tmpDesc, 16);
            addEntry(caller, 1, GraphicsWrapper.getString(60), tmpDesc, 17);
            addEntry(caller, 2, GraphicsWrapper.getString(62), tmpDesc, 18);
            addEntry(caller, 3, GraphicsWrapper.getString(63), tmpDesc, 19);
            if (caller == 15)
                addEntry(caller, 4, GraphicsWrapper.getString(65687), tmpDesc, 20);
            return finishBuild();

        // Unknown callers get null.
        default:
            return null;
        }
        return buildChoice(caller, 256, leftKeyId, rightKeyId, tmpDesc, focusValue);
    }

    public final void addEntry(int id, int position, char label[], char help[][], int value) {
        if (help == null)
            help = null;
        char formattedLabel[][] = renderMessage(label, help);
        if (commands == null)
            commands = new Vector(2);
        // Stored as two elements per entry; finishBuild reads them back in pairs.
        commands.addElement(formattedLabel);
        commands.addElement(new int[] { position, value });
    }

    /**
     * Starts the pending builder that finishBuild later hands over. It must come before addEntry.
     */
    public final void setPrompt(int id, int type, char title[], char subtitle[], int subtitleType, char footer[], int footerType) {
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
        graphics.setLeftCommand(subtitle, subtitleType);
        graphics.setRightCommand(footer, footerType);
        graphics.setData(null);
    }

    public final void refreshSoftKeys() {
        int focusState = peekState();
        switch (focusState) {
        default:
            // busy tells whether the help text is currently shown. The first press saves the old
            // lines and shows it.
            if ((focusState == 2 || focusState == 3 || focusState == 4) && !busy) {
                GraphicsWrapper gw = activeRenderer;
                busy = true;
                lastOptions = gw.getMessageLines();
                helpText2 = GraphicsWrapper.getString(4);
                char tmpFooter[][];
                if (helpText2 == null)
                    tmpFooter = null;
                else
                    tmpFooter = renderMessage(helpText2, null);
                gw.setMessageLines(tmpFooter);
            } else
            if ((focusState == 2 || focusState == 3 || focusState == 4) && busy) {
                GraphicsWrapper gw1 = activeRenderer;
                gw1.setMessageLines(lastOptions == null ? null : renderMessage(helpText2, null));
                busy = false;
            } else
            if (focusState == 6) {
                int offset = colorOffset;
                switch (offset) {
                default:
                    break;

                case 3: // '\003'
                case 5: // '\005'
                case 1: // '\001'
                    frameDelay = colorOffset;
                    pushHistoryEntry(16);
                    break;
                }
            }
            break;

        case 13: // '\r'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 18: // '\022'
            resetFlags();
            break;
        }
    }

    // Appends to a growable ring buffer of queued key codes.
    private void pushKey(int keyCode) {
        // baseValue counts queued keys. An empty queue is reset to 10 slots with head 0.
        if (baseValue == 0) {
            eventQueue = new int[10];
            queueHead = 0;
            eventDelay = 0;
        }
        int cap = eventQueue.length;
        // A full ring is unwrapped into a buffer 10 larger. Example: cap 10 and head 7 copy slots
        // 7..9 to 0..2 and 0..6 to 3..9.
        if (baseValue == cap) {
            int tail = cap - queueHead;
            int newBuf[] = new int[cap + 10];
            System.arraycopy(eventQueue, queueHead, newBuf, 0, tail);
            System.arraycopy(eventQueue, 0, newBuf, tail, queueHead);
            eventQueue = newBuf;
            cap += 10;
            queueHead = 0;
        }
        int tail = (queueHead + baseValue) % cap;
        eventQueue[tail] = keyCode;
        baseValue++;
        eventDelay++;
    }

    public final void markAdvanced() {
        stageIndex++;
        cursor++;
        changed = true;
        // Reaching 30 switches the status line to its alternate text.
        if (count == 30)
            actionMode = 1;
    }

    public final void syncScroll() {
        stageIndex = parentScreen.dataSource.getStage();
        if (dialogBox != null) {
            // The cursor is moved only while a dialog box exists.
            cursor = cameraView.itemCount - 1 + stageIndex;
            dialogBox.setText(null);
        }
    }

    private char         textLines[][];
    private int          columnWidths[];
    private int          slotOrder[];
    private boolean[][]  flags;
    private int          awardLevels[][];
    private short        shortBuffer[];
    private Sprite       cameraView;
    private int          actionMode;
    private GraphicsWrapper graphics;
    private int          stageIndex;
    private Sprite       dialogBox;
    private long         elapsedMs;
    private int          cursor;
    private long         lastTick;
    private char         wrappedLines[][];
    /**
     * Alternating label lines and int[]{position, value}. It is null when no entries are queued.
     */
    private Vector       commands;
    private boolean      active;

    private int          gapX;
    private int          gapY;
    private int          boardX;
    private int          contentRight;
    private int          bodyHeight;
    private int          countSum;
    private int          scrollX;
    private int          columnCount;
    private int          lastKeyCode;
    private int          lastIndex4;

    private int          barValues[];
    private int          activeType;
    private int          bonusTimer;
    private int          stage;
    private int          menuIndex;
    private int          cellGap;
    private boolean      busy;

    private int          eventQueue[];
    private int          currentIndex;
    private int          queueHead;
    private int          baseValue;
    private int          eventDelay;

    private boolean      changed;
    private GameScreen   parentScreen;
    private int          combo;
    private int          bonusValue;
    private int          charIndex;
    private int          caret;
    private GraphicsWrapper backgroundImage;
    private int          frameDelay;

    public int          bottomEdge;
    public int          hudX;
    public int          bottomY;
    public int          headerHeight;
    public int          fontSize;
    public int          bodyBottom;
    public int          barY;
    public GraphicsWrapper font;
    public char         backLabel[];
    public char         helpText[];
    public char         bannerText2[];
    public char         cancelLabel2[];
    public char         backLabel2[];
    public char         lastOptions[][];
    public char         helpText2[];
    public char         rulesLines[][];
    public char         boardLabels[][];
    public GameTimer    effects;
    public Cursor       focusedCursor;
    public int          levelId;
    public int          count;
    public boolean      hasAwards;
    public int          totalScore;
    public int          bonus;
    public int          lastIndex;
    public int          colorIndex;
    public boolean      bonusUnlocked;
    public int          levelStars[];
    public char         bannerText[];
    public int          colorMap[];
    public char         keyLabels[][];
    public GraphicsWrapper cursorFont;
    public int          mode;
    public Sprite       bottomBar;
    public BackgroundEffect backgroundEffect;
    public Sprite       dataSource;
    public AlphaEngine  hudRenderer;
    public char         inputBuffer[];
    public char         errorText[];
    public RequestQueue indicator;
    public int          bonusLevel;
    public ResponseListener listener;
    public char         buttonText[];
    public int          bestTime;
    public String       credits[];
    public int          errorCode;
    public int          endIndex;
    public int          difficulty2;
    public int          lineHeight;
    public int          pendingError;
    public GraphicsWrapper activeRenderer;
    public int          colorOffset;
}
