package unnamed;

import javax.microedition.media.PlayerListener;

/**
 * Game screen.
 */
public final class GameScreen extends BaseCanvas implements PlayerListener, ResponseListener, Runnable {

    public static int visibleRows;
    private char[][] labels;
    private int[][] slotPositions;
    private char[][][] lineGroups;
    private int[] columnWidths;
    private int[] counters;
    private short[] shortBuffer;
    private Sprite cameraView;
    private int actionMode;
    private GraphicsWrapper graphics;
    private int stageIndex;
    private Sprite dialogBox;
    private int cursor;
    private int listTop;
    private boolean active;
    private int lastRow;
    private int baseY2;
    private int height;
    private int lastIndex4;
    private int bonus;
    private int gapX;
    private int gapY;
    private int bottomY;
    private int stage;
    private int bannerY;
    private int dirtyMask2;
    private int[][] buttonPositions;
    private int dirtyBits;
    private int bonusTimer;
    private boolean changed;
    private GameScreen parentScreen;
    private int bonusValue;
    private int lastIndex3;
    private GraphicsWrapper flashImage;
    private GraphicsWrapper backgroundImage;
    public Sprite helpPanel;
    public int bottomEdge;
    public int contentX;
    public int contentRight;
    public int endRow;
    public int difficulty;
    public int colorIndex;
    public int headerHeight;
    public int highlightTop;
    public int bottomPad;
    public int highlightOffset;
    public int highlightGap;
    public int cellGap;
    public int highlightX;
    public int highlightY;
    public int labelWidth;
    public int itemSize;
    public int labelOffset;
    public int barX;
    public int barWidth;
    public GraphicsWrapper font;
    public Sprite scorePanel;
    public Sprite arrowSprite;
    public Sprite controlPanel;
    public Sprite barPanel;
    public int count;
    public int lastKeyCode;
    public Sprite awardsMenu;
    public int[] awardLevels;
    public int[] cellSums;
    public ScaledImage bgLayer;
    public ScaledImage dataY;
    public int bannerWidth;
    public int bannerHeight;
    /**
     * Values are kept in descending order by insertEntry and setEntry, index-aligned with
     * keyLabels.
     */
    public int[] colorMap;
    public char[][] keyLabels;
    public int keyIndex;
    /**
     * Best value stored so far. setEntry ignores anything lower.
     */
    public int lastIndex2;
    public GraphicsWrapper cursorFont;
    public boolean isConfirmOpen;
    public char[][] helpLines;
    public Clock clock;
    /**
     * 1-based table position of that best value, or -1 when it has none.
     */
    public int fadeAlpha;
    public Sprite dataSource;
    public Sprite arenaSprite;
    public int lineHeight;
    public int arrowWidth;
    public GraphicsWrapper activeRenderer;


    /**
     * Inserts a value into the descending table, shifting lower entries down.
     *
     * @return 1-based position of the new entry, or -1 if it does not fit
     */
    public final int insertEntry(char[] c, int i) {
        // Scans for the first entry strictly lower than i, so ties keep the older entry in front.
        // The shift drops the last entry off the end: inserting 45 into {50,40,30} gives
        // {50,45,40} and returns 2.
        int j = 0;
        while (j < colorMap.length) {
            if (i <= colorMap[j]) {
                j++;
                continue;
            }
            System.arraycopy(keyLabels, j, keyLabels, j + 1,
                    keyLabels.length - j - 1);
            System.arraycopy(colorMap, j, colorMap, j + 1,
                    colorMap.length - j - 1);
            keyLabels[j] = c;
            colorMap[j] = i;
            return j + 1;
        }
        // Returned when i is not greater than any stored value, including when the table is empty.
        return -1;
    }

    /**
     * Stores a new value in the table, moving the current entry up when the value grew.
     *
     * @param label name of the entry; "DEFAULT" when empty
     * @param value new value
     */
    public final void setEntry(char[] label, int value) {
        // While locked, only the latest value is recorded and the table is left untouched.
        if (!isLocked()) {
            if (label == null || label.length == 0) {
                label = "DEFAULT".toCharArray();
            }
            int best = lastIndex2;
            // Only values at least as high as the best recorded one are considered. An equal value
            // keeps its position and leaves the table unchanged.
            if (best <= value) {
                int position = fadeAlpha;
                if (best != value) {
                    if (position != -1) {
                        int target = -1;
                        // target is the 1-based slot of the first entry strictly lower than value.
                        // Equal entries stay ahead of the moved one.
                        for (int i = 0; i < colorMap.length; i++) {
                            if (value > colorMap[i]) {
                                target = i + 1;
                                break;
                            }
                        }
                        if (position != target) {
                            if (position > target) {
                                int from = position - 1;
                                int to = target - 1;
                                // Shifting entries to..from-1 down by one overwrites the entry's
                                // old slot at from, so the table keeps its length and no stale
                                // copy is left. With {50,40,30}, position 3 and value 45: target
                                // 2, the copy gives {50,40,40}, then {50,45,40}.
                                System.arraycopy(keyLabels, to, keyLabels, to + 1, from - to);
                                System.arraycopy(colorMap, to, colorMap, to + 1, from - to);
                                keyLabels[to] = label;
                                colorMap[to] = value;
                                position = target;
                                keyIndex = position;
                            }
                        } else {
                            keyIndex = position;
                            colorMap[position - 1] = value;
                        }
                    } else {
                        position = insertEntry(label, value);
                        keyIndex = position;
                    }
                } else {
                    keyIndex = position;
                }
                lastIndex3 = value;
                // A value that did not fit leaves keyIndex at -1, and then the best value,
                // position and repaint are all left untouched.
                if (keyIndex != -1) {
                    lastIndex2 = value;
                    fadeAlpha = keyIndex;
                    invalidate(-1);
                }
            }
            return;
        }
        lastIndex3 = value;
    }

    /**
     * Key handler: forwards the keys that the current state accepts.
     *
     * @param g
     * @param keyCode
     */
    public final void handleKeyPress(GraphicsWrapper g, int keyCode) {
        int state = peekState();

        // States not listed here ignore every key. State 9 accepts only the first four codes.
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
                if (keyCode == 17
                        || keyCode == 16
                        || keyCode == 18
                        || keyCode == 19
                        || keyCode == 20
                        || keyCode == 13
                        || keyCode == 14) {
                    setScreen(keyCode);
                    return;
                }
                if (keyCode == 41
                        || keyCode == 42
                        || keyCode == 43
                        || keyCode == 48
                        || keyCode == 58
                        || keyCode == 59) {
                    setScreen(keyCode);
                }
                break;

            case 9:
                if (keyCode == 17
                        || keyCode == 16
                        || keyCode == 18
                        || keyCode == 19) {
                    setScreen(keyCode);
                    return;
                }
                break;
        }
    }

    /**
     * Layout init
     */
    private void layoutPanels() {
        // Resets and marks the visit once the source animation has finished. setPhase(2) follows
        // whether or not the layout is redone.
        if (dataSource.animation.isFinished()) {
            Sprite.reset(3);
            markVisited(1);
        }
        if (isIdle()) {
            dirtyMask2 = 0;
            dirtyBits = 0;
            int x1 = arenaSprite.x;
            int x2 = x1 + arenaSprite.width;
            int baseY = clock.getHeight() - 5 - awardsMenu.getFrameHeight(16);

            // Cells 0 and 1 sit on the bottom row at the arena's left and right edges, and cells 2
            // and 3 on the right and left edges at midY.
            setCellBounds(0, x1,
                    baseY - awardsMenu.offsetsY[0]);
            setCellBounds(1,
                    x2 - awardsMenu.getFrameWidth(17) - awardsMenu.offsetsX[6],
                    baseY - awardsMenu.offsetsY[0]);
            // halfway between the bottom row and the arena top
            int midY = baseY - (baseY - arenaSprite.y >> 2);
            setCellBounds(2,
                    x2 - awardsMenu.getFrameWidth(18) - awardsMenu.offsetsX[7],
                    midY - (awardsMenu.getFrameHeight(18) >> 1) - awardsMenu.offsetsY[7]);
            setCellBounds(3,
                    x1 - awardsMenu.offsetsX[8],
                    midY - (awardsMenu.getFrameHeight(19) >> 1) - awardsMenu.offsetsY[8]);

            markDirty(0);
            markDirty(1);
        }
        setPhase(2);
    }

    public final void paintBoard(GraphicsWrapper g) {
        drawTiled(g, helpPanel, 1, 0, labelWidth, 176,
                helpPanel.getFrameHeight(1));

        drawTiled(g, helpPanel, 0, 0, 0, 176, labelWidth);
        // The camera frame is drawn only when the source count exceeds 1. It shows the current
        // frame when the dialog is visible and unchanged, otherwise the previous one after the
        // first stage.
        if (parentScreen.dataSource.getCount(count) > 1) {
            if (!changed && dialogBox.isVisible())
                cameraView
                        .drawFrame(g, cursor, listTop
                                        - cameraView.offsetsX[0],
                                labelWidth, false);
            else if (stageIndex > 1)
                cameraView
                        .drawFrame(g, cursor - 1, listTop
                                        - cameraView.offsetsX[0],
                                labelWidth, false);
            if (!changed)
                dialogBox.draw(g, listTop
                        - cameraView.offsetsX[0], labelWidth);
        }
        drawTiled(g, barPanel, 2, 0, bottomEdge, 176,
                barPanel.getFrameHeight(2));

        barPanel.drawFrame(g, 0, difficulty,
                bottomEdge, false);
        barPanel.drawFrame(g, 1, colorIndex,
                bottomEdge, false);
        // Scores and arrows are clipped to the band between header and bottom edge. The full
        // 176x208 clip is restored afterwards.
        g.setClip(0, headerHeight, 176, bottomEdge
                - headerHeight);
        scorePanel.drawFrame(g, scorePanel.currentFrame, contentX,
                headerHeight, false);

        if (actionMode == 0) {
            // Arrows are shown only in action mode 0 while the header is at lastRow.
            if (headerHeight == lastRow) {
                arrowSprite.drawFrame(
                        g,
                        2,
                        (height - arrowSprite.offsetsX[2]),
                        baseY2
                                - arrowSprite.offsetsY[2],
                        false
                );
                arrowSprite.drawFrame(
                        g,
                        3,
                        (lastIndex4 - arrowSprite.offsetsX[3]),
                        baseY2
                                - arrowSprite.offsetsY[3],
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

        GraphicsWrapper r = activeRenderer;
        g.setClip(0, 0, 176, 208);
        int type = r.getType();
        int rendererFeatures = r.getFlags();
        // Flag 65536 suppresses the board underneath this renderer.
        if (!BackgroundEffect.hasFlag(65536, rendererFeatures)) {
            paintBoard(g);
        }
        int startOffset = headerHeight + barX;

        switch (type) {
            case 1:
            case 4:
            case 8:
            case 128:
            case 1024: {
                g.setColor(0);
                g.setClip(0, headerHeight, 176, bottomEdge - headerHeight);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);

                if (BackgroundEffect.hasFlag(131072, rendererFeatures)) {
                    int y = headerHeight + labelOffset + 7 + 3;
                    char[][] descLines = r.getDescriptionLines();
                    if (descLines != null) {
                        for (int i = 0; i < descLines.length; i++) {
                            // x 88 is the centre of the 176-pixel screen. Anchor 17 places the
                            // top-centre of the text there.
                            font.drawChars(g,
                                    descLines[i], 0, descLines[i].length, 88, y, 17);
                            y += lineHeight;
                        }
                    }
                }

                int top = barWidth;
                if (r.getPages() != null) {
                    int areaHeight = bannerWidth;
                    int width = contentRight;
                    int w2 = getPanelWidth();
                    int curRow = r.getLineCount();
                    // The +3 lets a row count even when its trailing gap falls outside the area:
                    // areaHeight 100 and lineHeight 13 give 103/13 = 7 rows.
                    visibleRows = (areaHeight + 3) / lineHeight;

                    int boxHeightPix = highlightOffset + toPixel(visibleRows) + cellGap;
                    // When the list fills every row and the padded box no longer fits, one row is
                    // given up.
                    if (curRow >= visibleRows && boxHeightPix > areaHeight) {
                        visibleRows--;
                        boxHeightPix -= lineHeight;
                        setSlotRange(visibleRows, curRow);
                    }
                    int extraRows = 0;
                    r.setVisibleRows(visibleRows);

                    int fullHeightPix = highlightOffset + toPixel(curRow) + cellGap;
                    // All rows fit, so the box shrinks to the content. Otherwise, if less than
                    // bannerHeight is left below the box, one or two rows are reserved.
                    if (curRow <= visibleRows && (curRow != visibleRows || fullHeightPix <= areaHeight)) {
                        visibleRows = curRow;
                        boxHeightPix = fullHeightPix;
                    } else if (areaHeight - boxHeightPix < bannerHeight) {
                        // reserve rows for the banner
                        if (bannerHeight > lineHeight) {
                            if (bannerHeight > lineHeight) {
                                extraRows = 2;
                            }
                        } else {
                            extraRows = 1;
                        }
                        // setSlotRange receives the row count including the reserved rows, while
                        // visibleRows and the box height drop by them.
                        curRow += extraRows;
                        setSlotRange(visibleRows, curRow);
                        visibleRows -= extraRows;
                        boxHeightPix -= lineHeight * extraRows;
                    }

                    boolean enableLeft = false;
                    // Centres the box vertically in the area.
                    int vStart = top + (areaHeight - boxHeightPix >> 1);
                    boolean enableRight = false;
                    int renderType = r.getType();
                    char[][][] data = r.getPages();
                    int boxMaxHeight = Math.min(boxHeightPix, bottomEdge - vStart);
                    int drawY = vStart + highlightOffset;
                    g.setClip(0, vStart, width + w2, boxMaxHeight);

                    if (renderType != 128 && renderType != 1024) {
                        if (curRow > visibleRows) {
                            int selectedLine = r.getSelectedLine();
                            enableLeft = true;
                            enableRight = true;
                            // scroll so the selected line stays near the middle
                            if (highlightOffset + lineHeight * selectedLine > boxHeightPix >> 1) {
                                int height2 = selectedLine - (visibleRows >> 1);
                                Math.min(height2, curRow - visibleRows);
                                int pixel1 = height2 * lineHeight;
                                int pixel2 = (curRow - visibleRows - extraRows) * lineHeight;
                                if (pixel1 < pixel2) {
                                    pixel2 = pixel1;
                                }
                                drawY -= pixel2;
                            }
                        }
                    } else {
                        getFocusX();
                        getFocusHeight();
                        int delta = stage * 7;
                        // Types 128 and 1024 take their scroll offset from shortBuffer, seven
                        // entries per stage.
                        drawY -= shortBuffer[delta + 0] * shortBuffer[delta + 3];
                        if (!isReady()) {
                            enableRight = true;
                        } else {
                            enableRight = false;
                        }
                        if (isIdle2()) {
                            enableLeft = false;
                        } else {
                            enableLeft = true;
                        }
                    }

                    int highLightIndex = 0;
                    int itemCount = data.length;
                    int canvasWidth = width + (w2 >> 1);
                    int maxWidth = 0;
                    // When headerHeight equals endRow, drawing stops before an item would cross
                    // the box bottom. Otherwise every item is drawn and the clip trims the
                    // overflow.
                    for (; highLightIndex < itemCount
                            && (headerHeight != endRow || drawY + itemSize <= vStart + boxMaxHeight);
                         drawY += data[highLightIndex].length * lineHeight, highLightIndex++) {
                        boolean mayHighlight;
                        if (r.getSelectedIndex() == highLightIndex
                                && (renderType == 1 || renderType == 4 || renderType == 8)) {
                            mayHighlight = true;
                        } else {
                            mayHighlight = false;
                        }
                        if (renderType == 128) {
                            // fadeAlpha is 1-based, so the entry set by setEntry is highlighted at
                            // index fadeAlpha - 1.
                            if (highLightIndex != fadeAlpha - 1) {
                                mayHighlight = false;
                            } else {
                                mayHighlight = true;
                            }
                        }
                        if (renderType != 1024 && mayHighlight) {
                            for (int i = 0; i < data[highLightIndex].length; i++) {
                                maxWidth = Math.max(maxWidth, font.charsWidth(data[highLightIndex][i], 0,
                                        data[highLightIndex][i].length));
                            }
                            int boxWidth;
                            // The highlight is capped so that, with its side margins, it never
                            // exceeds the panel width.
                            if (highlightX + maxWidth + highlightY > w2) {
                                boxWidth = w2 - highlightX - highlightY;
                            } else {
                                boxWidth = maxWidth;
                            }
                            int middleHeight = toPixel(data[highLightIndex].length) - highlightGap;
                            Sprite panel = controlPanel;
                            int y1 = drawY - highlightOffset;
                            int topHeight = highlightTop;
                            int bottomHeight = bottomPad;
                            int x1 = canvasWidth - (boxWidth >> 1);
                            // Top, middle and bottom strips are drawn in that order, and any strip
                            // with no height is skipped.
                            if (topHeight > 0) {
                                drawStretched(g, panel, 0, 6, 3, x1, y1, boxWidth, topHeight);
                                y1 += topHeight;
                            }
                            if (middleHeight > 0) {
                                drawStretched(g, panel, 2, 8, 5, x1, y1, boxWidth, middleHeight);
                                y1 += middleHeight;
                            }
                            if (bottomHeight > 0) {
                                drawStretched(g, panel, 1, 7, 4, x1, y1, boxWidth, bottomHeight);
                            }
                        }

                        g.setColor(0);

                        // Draw rows
                        int lineY = drawY;
                        for (int i = 0; i < data[highLightIndex].length; i++) {
                            font.drawChars(g,
                                    data[highLightIndex][i], 0,
                                    data[highLightIndex][i].length, canvasWidth, lineY, 17);
                            lineY += lineHeight;
                        }
                    }
                    g.setColor(0);
                    g.setClip(0, headerHeight, 176, bottomEdge
                            - headerHeight);
                    drawScrollBars(g, canvasWidth
                                    - (arrowWidth >> 1),
                            vStart, boxHeightPix, enableRight,
                            enableLeft);
                    g.setClip(0, 0, 176, 208);
                }

                if (BackgroundEffect.hasFlag(16384, rendererFeatures)) {
                    g.setColor(0);

                    int helpY = top + (bannerWidth + 3);

                    drawRows(g, helpLines, 0, helpLines.length,
                            font, 88, helpY, 3, 273);
                }
                break;
            }
            case 2:
            case 256: {
                g.setColor(0);
                g.setClip(0, headerHeight, 176, bottomEdge - headerHeight);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);

                int top = barWidth;
                int areaHeight = bannerWidth;
                boolean enableRight;
                if (isReady()) {
                    enableRight = false;
                } else {
                    enableRight = true;
                }
                boolean enableLeft;
                if (!isIdle2()) {
                    enableLeft = true;
                } else {
                    enableLeft = false;
                }

                int width = contentRight;
                int w2 = getPanelWidth();

                int height2 = getFocusHeight();
                int dataHeight = r.getPages()[0].length;

                int boxHeightPix = toPixel(height2);
                if (dataHeight > height2 && areaHeight - boxHeightPix < bannerHeight) {
                    // reserve rows for the banner
                    int extraRows = 0;
                    if (bannerHeight > lineHeight) {
                        if (bannerHeight > lineHeight) {
                            extraRows = 2;
                        }
                    } else {
                        extraRows = 1;
                    }
                    dataHeight += extraRows;
                    setSlotRange(height2, dataHeight);
                    height2 -= extraRows;
                }

                // At most height2 rows are shown, starting at the focus row.
                int foundHeight = Math.min(dataHeight, height2);
                int foundHeightPix = toPixel(foundHeight);
                int vStart = top + (areaHeight - foundHeightPix >> 1);
                int startRow = getFocusX();

                g.setClip(width, vStart, w2, Math.min(foundHeightPix, bottomEdge - vStart));

                // Text
                int canvasWidth = width + (w2 >> 1);
                drawRows(g, r.getPages()[0], startRow,
                        startRow + foundHeight, font,
                        canvasWidth, vStart, 3, 17);

                // Arrows
                g.setClip(0, headerHeight, 176, bottomEdge - headerHeight);
                drawScrollBars(g, canvasWidth
                                - (arrowWidth >> 1), vStart,
                        foundHeightPix, enableRight, enableLeft);
                g.setClip(0, 0, 176, 208);
                break;
            }
            case 16:
            case 32: {
                GraphicsWrapper image;
                int color;

                if (type != 32) {
                    image = null;
                    color = 0xF9DB7B;
                } else {
                    color = 0;
                    image = cursorFont;
                }

                g.setColor(color);
                g.fillRect(0, 0, 176, 208);
                image.drawImage(g, 88, 104, 3);

                if (isConfirmOpen) {
                    drawHeader(g, r);
                }
                break;
            }
            case 64:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                backgroundImage.drawImage(g, 88, 104, 3);

                if (isConfirmOpen) {
                    drawHeader(g, r);
                }
                break;
            case 512: {
                g.setColor(0);
                g.setClip(0, headerHeight, 176, bottomEdge - headerHeight);
                drawCenteredRows(g, r, startOffset);
                g.setClip(0, 0, 176, 208);
                break;
            }
            default:
                break;
        }
        drawProgressBar(g, super.progressValue, super.progressMax);
    }

    public final void appendLine(int completed, int total,
                                 int type, int shift, int x, int y,
                                 boolean useROV, int id) {
        // The score grows with the multiplier when shift is positive: completed 3, type 1, total 2
        // and shift 2 give (3+1)*2*3*2 = 48.
        int score = (completed + type) * total;
        if (shift > 0) {
            score *= 3 * shift;
        }

        // Only ids 0 to 7 have a counter.
        if (id < 8) {
            counters[id] += completed;
        }

        addTimer(7, score);
        if (0 == 0) {
            // The bonus saturates at 9,999,999.
            bonusValue = Math.min(bonusValue + score, 9999999);
        } else {
            bonusTimer += score;
        }

        if (useROV) {
            // coordinates are 16.16 fixed point
            int px = x >> 16;
            int py = y >> 16;

            // first free popup slot
            int i2;
            // A slot whose width is negative is free. The scan has no bound, so at least one free
            // slot must exist.
            for (i2 = 0; columnWidths[i2] >= 0; i2++) {
            }

            GraphicsWrapper popupFont = flashImage;
            char[][] attrs;
            char[][][] groups;
            char[] text;
            int boardSize;
            // With more than one item, the popup text is template 131243 filled with the formatted
            // score and the total. Otherwise it is the score alone.
            if (total > 1) {
                attrs = new char[2][];
                attrs[0] = formatNumber(score,
                        GraphicsWrapper.getText(123),
                        "",
                        GraphicsWrapper.formatPrefix,
                        GraphicsWrapper.formatSuffix, ',', '.').toCharArray();
                attrs[1] = new StringBuffer().append("").append(total).toString().toCharArray();
                groups = lineGroups;
                text = GraphicsWrapper.getText(131243);
                boardSize = getBoardSize();
            } else {
                groups = lineGroups;
                text = formatNumber(score,
                        GraphicsWrapper.getText(123),
                        "",
                        GraphicsWrapper.formatPrefix,
                        GraphicsWrapper.formatSuffix, ',', '.').toCharArray();
                attrs = null;
                boardSize = getBoardSize();
            }
            groups[i2] = splitTextLines(popupFont, text, boardSize, attrs);

            // Lines are spaced fontHeight + 2, with no gap after the last one.
            int totalHeight = (popupFont.getHeight() + 2) * lineGroups[i2].length - 2;
            int width = 0;
            for (int r = 0; r < lineGroups[i2].length; r++) {
                width = Math.max(popupFont.charsWidth(lineGroups[i2][r], 0,
                        lineGroups[i2][r].length), width);
            }

            int cellW = width >> 1;
            // Keeps the popup horizontally inside the board: with width 40, px 5 becomes 20.
            slotPositions[i2][0] = Math.min(Math.max(px, cellW), getBoardSize() - cellW);
            // Keeps the popup's top edge at or below the arena top.
            slotPositions[i2][1] = Math.max(py, arenaSprite.y + (totalHeight >> 1));
            // Width 0 marks the slot as taken.
            columnWidths[i2] = 0;
        }
    }
}
