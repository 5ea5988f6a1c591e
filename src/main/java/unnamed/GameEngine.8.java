package unnamed;

public final class GameEngine implements Tickable, Drawable, ViewMetrics {

    private static int focusState;
    /*
     * comboGroups: column 2 is the item index whose text ids sit in columns 0 and 1. Row 0 has 2, and
     * itemIconIds[2] is 461 while itemIconAltIds[2] is 498. The remaining columns are (count, item
     * index) pairs read by drawDetailPanel.
     */
    /*
     * tileOrder: base text id for each stats row, indexed by comboCount 0..2.
     */
    // slopeTable: tan() of evenly spaced angles, scaled by 10000

    private static void drawStatsPage(CanvasPainter canvas) {
        TextRenderer.setFont(canvasHandle);

        int paperCutWidth  = Canvas2.width - 7;
        int paperCutHeight = 18 + sprites[15].getFrameHeight(2);
        originX2 = Canvas2.width >> 1;
        originY2 = paperCutHeight + 2;
        drawSlot(304 + hitCount, originX2, originY2, 1);

        int paperCutStartX    = paperCutWidth - sprites[15].getFrameWidth(13);
        int paperCutStartY    = originY2 + 13;
        int paperCutStartY2   = ScreenMetrics.baseY;
        originY2 = originY2 + 19;
        originX2 = Canvas2.width >> 1;

        Sprite2 sprite = sprites[15];

        Sprite2.bindPainter(canvas);

        int pw = sprite.getFrameWidth(10), ph = sprite.getFrameHeight(10);

        TextRenderer.setFont(backImage);
        TextRenderer.getText(333, textBuffer);
        RenderTarget rendertarget;
        (rendertarget = new RenderTarget(textBuffer.length() + 60, 0)).append(textBuffer);
        rendertarget.append(" = ");
        rendertarget.append(bonusPoints);
        TextRenderer.drawText(rendertarget, originX2, originY2, 1);

        originY2 += 13;

        if (!musicOn) {
            TextRenderer.setFont(canvasHandle);
            // While key bit 0x80000 is active the hint blinks, using disabledFont on 3 of every 5
            // ticks.
            if (((mapScroll & 0x80000) != 0)
                    && (systemTime % 5L < 3L)) {
                TextRenderer.setFont(disabledFont);
            }
            if (!autoSave) {
                RenderTarget rendertarget8 = TextRenderer.getText(334, null);
                rendertarget8 = rendertarget8.concat(TextRenderer.getText(629, null));
                int i = originX2;
                int j = ScreenMetrics.baseY + 3;
                int k = i;
                TextRenderer.drawText(rendertarget8, i, j, 3);
            }

            TextRenderer.setFont(backImage);

            // ws is the bar width: ten cells of pw with 1 px gaps, plus 3. With pw = 8 that gives
            // 93.
            for (int n = 0, lv = 0,
                    ws = 2 + ((pw + 1) * 10 + 1);
                   n < 3; n++) {
                originX2 = (Canvas2.width >> 1) - (ws >> 2);
                originY2 += 6;

                /* draw text */
                drawSlot(n + 328, 10, originY2, 4);

                /* bullet bg */
                canvas.setThickness(3810070);
                canvas.clearRect(originX2 - 1, originY2 - 1, ws - 2, ph + 2);

                int ox = originX2;


                /* Level empty */
                for (int x = 1; x <= 10; x++) {
                    if (n == 0) lv = attackBonus / 100;
                    else if (n == 1) lv = defenseBonus / 100;
                    else if (n == 2) lv = editC / 100;
                    // draw frame
                    sprite.drawFrame(10, originX2, originY2, 0);
                    originX2 += pw + 1;
                }
                originX2 = ox;

                /* Level full */
                for (int i1 = 1; i1 <= 10; i1++) {
                    // Levels are stored in hundreds, so a value of 350 fills cells 1 to 3.
                    if (n == 0) lv = attackLevel / 100;
                    else if (n == 1) lv = defenseLevel / 100;
                    else if (n == 2) lv = keyCount / 100;

                    // These are drawn after the empty frames so that filled cells cover them.
                    if (i1 <= lv) {
                        // draw frame
                        sprite.drawFrame(11, originX2, originY2, 0);
                    }
                    originX2 += pw + 1;
                }
                originY2 += 26;
            }

            if (!autoSave) {
                drawSideIcons(canvas, 2, 3);
            }
        } else {
            for (int olb = 0, lv = 0,
                    ws = 2 + ((pw + 1) * 10 + 1);
                          olb < 3; olb++) {
                originX2 = (Canvas2.width >> 1) - (ws >> 2);

                if (olb == comboCount) {
                    drawTintedBar(canvas, 0x55000000, 4, originY2,
                            paperCutWidth, 26);

                    canvas.setThickness(52709);
                    canvas.drawRect(4, originY2, paperCutWidth + 4, originY2);
                    canvas.drawRect(4, originY2 + 26,
                            paperCutWidth + 4, originY2 + 26);
                }

                originY2 += 7;

                // A label too wide for the space left of the bar goes through drawTextBox instead
                // of being cut to the region.
                if ((olb == comboCount)
                        && (TextRenderer.getTextWidth(
                                    TextRenderer.getText(olb + 328, textBuffer))
                            > (paperCutWidth - ws - 14 - 8))) {
                    drawTextRow(canvas, TextRenderer.getText(olb + 328, textBuffer), 10, originY2, 10, paperCutWidth - ws - 14 - 8, backImage, 4);
                } else {
                    int[] position;

                    (position = new int[4])[0] = canvas.getOffsetX();
                    position[1] = canvas.getOffsetY();
                    position[2] = canvas.getHeight();
                    position[3] = canvas.getWidth();

                    canvas.blitTo(10, originY2, paperCutWidth - 24, 13);
                    TextRenderer.drawText(TextRenderer.getText(olb + 328, textBuffer), 10, originY2, 4);
                    canvas.blitTo(position[0], position[1], position[2], position[3]);
                }

                canvas.setThickness(3810070);
                canvas.clearRect(originX2 - 1, originY2 - 1, ws - 2, ph + 2);

                // level here! (init)
                if (olb == 0)
                    lv = attackBonus / 100;
                else if (olb == 1)
                    lv = defenseBonus / 100;
                else if (olb == 2) { lv = editC / 100;
                }

                if (olb == comboCount) {
                    canvas.setThickness(2976374);
                    canvas.clearRect(originX2 - 1, originY2 - 1, ws - 2, ph + 2);

                    // The left marker appears only while the bonus level can drop (above 0), and
                    // the right one only while it can rise (below 10).
                    if (lv > 0) {
                        sprite.drawFrame(9, originX2 - 2,
                                originY2 + (ph >> 1), 0);
                    }
                    if (lv < 10) {
                        sprite.drawFrame(6,
                                originX2 + ws - 2,
                                originY2 + (ph >> 1), 0);
                    }
                }

                int ox = originX2;

                for (int pw2 = 1; pw2 <= 10; pw2++) {
                    if (olb == 0)
                        lv = attackBonus / 100;
                    else if (olb == 1)
                        lv = defenseBonus / 100;
                    else if (olb == 2) {
                        lv = editC / 100;
                    }
                    if (pw2 <= lv) {
                        if (olb == comboCount) {
                            // Level descriptions are consecutive text ids starting at
                            // tileOrder[row], so level 3 of row 0 uses 353 + 2. The box is cleared
                            // and redrawn for every filled cell, so the text left on screen
                            // belongs to the last filled cell, which is the current level.
                            TextRenderer.getText(tileOrder[comboCount] + pw2 - 1, textBuffer);

                            lineWidths = TextRenderer.wrapText(textBuffer, paperCutWidth - 14);

                            int[] position2;
                            (position2 = new int[4])[0] = canvas.getOffsetX();
                            position2[1] = canvas.getOffsetY();
                            position2[2] = canvas.getHeight();
                            position2[3] = canvas.getWidth();
                            canvas.blitTo(4,ScreenMetrics.baseY - 26, paperCutWidth, 52);
                            canvas.setThickness(1846318);
                            canvas.clearRect(4, ScreenMetrics.baseY - 26, paperCutWidth, 52);
                            TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 13, ScreenMetrics.baseY - 26 + 6, 0);
                            canvas.blitTo(position2[0], position2[1], position2[2], position2[3]);
                        }
                        // Frame 12 marks bonus cells, and frame 19 adds a marker on the highest
                        // bonus cell of the selected row. Frame 11 for the base level is drawn
                        // over these afterwards.
                        sprite.drawFrame(12, originX2, originY2, 0);
                        if (olb == comboCount && pw2 == lv)
                            sprite.drawFrame(19, originX2, originY2, 0);
                    } else {
                        sprite.drawFrame(10, originX2, originY2, 0);
                    }
                    originX2 += pw + 1;
                }
                originX2 = ox;

                for (int n = 1; n <= 10; n++) {
                    if (olb == 0)
                        lv = attackLevel / 100;
                    else if (olb == 1)
                        lv = defenseLevel / 100;
                    else if (olb == 2)
                        lv = keyCount / 100;
                    if (n <= lv) {
                        // draw full
                        sprite.drawFrame(11, originX2, originY2, 0);
                    }
                    originX2 += pw + 1;
                }
                originY2 += 16;
            }
            if (!autoSave) {
                drawSideIcons(canvas, 4, 5);
            }
        } /* arrows */
        if (visibleRows < bonusCount) {
            drawArrows(canvas, paperCutStartX,
                    paperCutStartY, paperCutStartY2);
        }
        // Drawn last so the detail panel sits on top of the bars.
        if (autoSave)
            drawDetailPanel(canvas);
    }

    private static void drawSummary(CanvasPainter canvas) {
        TextRenderer.setFont(canvasHandle);

        int paperCutWidth  = Canvas2.width - 7;
        int paperCutHeight = 18 + sprites[15].getFrameHeight(2);

        originX2 = Canvas2.width >> 1;
        originY2 = paperCutHeight + 2;
        int paperCutStartX = paperCutWidth - sprites[15].getFrameWidth(13);
        int paperCutStartY = originY2 + 13;
        int paperCutStartY2 = ScreenMetrics.baseY;

        drawSlot(304 + hitCount, originX2, originY2, 1);

        originY2 += 13;

        if (itemFlags[0] == 1) {
            Sprite2 sprite = sprites[15];
            Sprite2.bindPainter(canvas);

            // The up arrow shows once the page starts past the first entry.
            if (currentLevel2 > 1) {
                // draw frame
                sprite.drawFrame(13, paperCutStartX,
                        paperCutStartY, 0);
            }
            // The down arrow shows while more entries follow the visible page. For example, with
            // currentLevel2 = 1, levelStep 5 and levelCap 8, entries 1..5 are shown and 5 < 8.
            if (currentLevel2 + levelStep - 1 < levelCap) {
                // draw frame
                sprite.drawFrame(14, paperCutStartX, paperCutStartY2, 0);
            }

            drawSliderBar(10, originY2 + 7,
                    ScreenMetrics.baseY - 45 - 26,
                    ScreenMetrics.baseY - 45 - 26, 4);
        }

        drawSideIcons(canvas, -1, 3);
    }

    private static void handleNavigation() {
        handleSlider();
        // Nothing moves while 4112 is pressed. 32770 moves down, clamped to bonusCount - 1; when
        // bonusCount is 0, this sets comboCount to -1. 513 moves up, clamped to 0.
        if (!isPressed(4112))
           if (!isPressed(32770)) {
                if (isPressed(513)) {
                    if ((comboCount > 0))
                        comboCount--;
                    else
                        comboCount = 0;
                } else if (isPressed(8912960)) {
                    disableFlag(4);
                    if (lastChoice == 13) {
                        enableFlag(2);
                    }
                    if (player.intStats[2] == 18) {
                        player.setAction(7);
                        disableFlag(0);
                    }
                    autoRepeat =  false;
                    idleCounter = 0;
                }
            } else if ((comboCount >= (bonusCount - 1)))
                comboCount = bonusCount - 1;
            else
                comboCount++;
    }

    private static void drawDetailPanel(CanvasPainter canvas) {
        int paperCutStartX = -1;

        int paperCutStartY = -1;

        switch (hitCount) {
            case 0:
                paperCutStartX = -1;
                paperCutStartY = -1;
                break;
            case 1:
                // comboCount is a position in the built item list, translated to an item index
                // through frames.
                paperCutStartX = itemIconIds[frames[comboCount]];
                paperCutStartY = itemIconAltIds[frames[comboCount]];
                break;
            case 2:
                paperCutStartX = comboGroups[comboCount][0];
                paperCutStartY = comboGroups[comboCount][1];
                break;
            case 3:
                paperCutStartX = 307;
                paperCutStartY = 624;
                break;
            case 4:
                paperCutStartX = statusLabelIds[comboCount];
                paperCutStartY = statusLabelAltIds[comboCount];
                break;
            default:
                break;
        }

        TextRenderer.setFont(canvasHandle);

        int paperCutWidth = Canvas2.width - 7;
        originX2 = Canvas2.width >> 1;
        int paperCutHeight = 18 + sprites[15].getFrameHeight(2) + 3;
        originY2 = paperCutHeight + 26;
        int paperCutStartX2 = originY2;

        int i1 = (Canvas2.height >> 1) + (Canvas2.height >> 4);

        canvas.setThickness(1846318);
        canvas.clearRect(4, originY2 - 3, paperCutWidth, i1);
        canvas.setThickness(0);
        canvas.fillRect(4, originY2 - 3, paperCutWidth, i1);

        TextRenderer.setFont(loadedImage);

        // Vertical gap below the title text.
        frameIndex = 16;
        if (paperCutStartX != -1) {
            originY2 += 3;

            drawTextRow(canvas, TextRenderer.getText(paperCutStartX, textBuffer), 10, originY2, 10, paperCutWidth - 7 - 10, loadedImage, 4);

            TextRenderer.setFont(backImage);
        }
        originY2 += frameIndex;
        if (paperCutStartY != -1) {
            TextRenderer.getText(paperCutStartY, textBuffer);
            RenderTarget rendertarget2;

            if (hitCount == 2) {
                // The extra 300 px leaves room for the count and item pairs appended after the
                // text.
                rendertarget2 = new RenderTarget(textBuffer.length() + 300, textBuffer.getHeight());
            } else {
                rendertarget2 = new RenderTarget(textBuffer.length(), textBuffer.getHeight());
            }
            rendertarget2.append(textBuffer);

            if (hitCount == 2) {
                // Each row of comboGroups is {text id, alt text id, item index, then (count,
                // item index) pairs}. Starting at 3 and advancing i twice per pass reads one pair,
                // so every row needs complete pairs after column 2. For example, row {462, 499, 3,
                // 1, 19, 2, 10} appends "1X" item 19, then "2X" item 10.
                for (int i = 3; i < comboGroups[comboCount].length; i++) {
                    rendertarget2.append("|  ");
                    rendertarget2.append(comboGroups[comboCount][i]);
                    rendertarget2.append("X ");
                    i++;
                    TextRenderer.getText(itemIconIds[comboGroups[comboCount][i]], textBuffer);
                    rendertarget2.append(textBuffer);
                }
            }
            short[] arg30 = TextRenderer.wrapText(rendertarget2, paperCutWidth - 14 - 7);
            int j;
            int k;

            // Paging applies only when the wrapped lines, at 13 px each, overflow the panel height
            // i1; a page then holds i1 / 15 lines. With i1 = 180 and 30 lines there are 12 lines
            // per page and holdMax is 2. Page 2 starts at row 25 and shows 30 % 12 = 6 rows.
            if (arg30[0] * 13 > i1) {
                int l = i1 / 15;
                holdMax = arg30[0] / l;

                // Rows passed to drawLines count from 1, hence the +1.
                firstRow = holdCount * l + 1;

                if (holdCount == holdMax)
                    l = arg30[0] % l;
                j = l;
            } else {
                j = arg30[0];
                firstRow = holdCount * j + 1;
            }
            TextRenderer.drawLines(rendertarget2, arg30, firstRow, j, 17, originY2, 0);
            k = arg30[0] * 13;
            originY2 += k;

            if (holdMax > 0) {
                /* draw scrollbar */
                canvas.clearRect(paperCutWidth - 7, paperCutStartX2 + 7, 7, i1 - 21);
                // The track is split into holdMax + 1 equal steps. With i1 = 180 and holdMax = 2,
                // each step is (180 - 21) / 3 = 53 px.
                rowHeight = (i1 - 21) / (holdMax + 1);
                canvas.setThickness(1846318);
                canvas.clearRect(paperCutWidth - 6, paperCutStartX2 + 8 + rowHeight * holdCount, 5, rowHeight - 2);
                int i2 = paperCutStartX2 + i1 - 14;

                if (holdDir != -1) {
                    canvas.setThickness(0);

                    if (holdDir == 0) {
                        int j2 = paperCutStartX2 + i1 - 14;
                        canvas.drawRect(paperCutWidth - 7, j2 + 2, paperCutWidth, j2 + 2);
                        canvas.drawRect((paperCutWidth + paperCutWidth - 7) / 2, j2 + 11, paperCutWidth - 7, j2 + 2);
                        canvas.drawRect((paperCutWidth + paperCutWidth - 7) / 2, j2 + 11, paperCutWidth, j2 + 2);
                        // holdDir is cleared after one draw, so the pressed arrow shows for a
                        // single frame unless it is set again.
                        holdDir = -1;
                    } else if (holdDir == 1) {
                        canvas.drawRect((paperCutWidth + paperCutWidth - 7) / 2, paperCutStartX2 - 2, paperCutWidth - 7, paperCutStartX2 + 7 - 3);
                        canvas.drawRect(paperCutWidth - 7, paperCutStartX2 + 7 - 3, paperCutWidth, paperCutStartX2 + 7 - 3);
                        canvas.drawRect((paperCutWidth + paperCutWidth - 7) / 2, paperCutStartX2 - 2, paperCutWidth, paperCutStartX2 + 7 - 3);
                        holdDir = -1;
                    }
                } else {
                    canvas.setThickness(0);
                    canvas.fillTriangleRect((paperCutWidth + paperCutWidth - 7) / 2, paperCutStartX2 - 2, paperCutWidth, paperCutStartX2 + 7 - 3, paperCutWidth - 7, paperCutStartX2 + 7 - 3);
                    canvas.fillTriangleRect(paperCutWidth - 7, i2 + 2, (paperCutWidth + paperCutWidth - 7) / 2, i2 + 11, paperCutWidth, i2 + 2);
                }
            }
        }
        drawSideIcons(canvas, -1, 3);
    }

    private static void drawArrows(CanvasPainter canvas, int x, int y, int y2) {
        // Arrows appear only when the list has more entries than visible rows: up while not on the
        // first entry, down while not on the last.
        if (visibleRows < bonusCount) {
            Sprite2 sprite = sprites[15];

            Sprite2.bindPainter(canvas);

            if ((comboCount > 0)) {
                // draw frame
                sprite.drawFrame(13, x, y, 0);
            }
            if ((comboCount < (bonusCount - 1))) {
                // draw frame
                sprite.drawFrame(14, x, y2, 0);
            }
        }
    }

    private static void buildPageContent() {
        clearFlag(lastPage);

        RenderTarget text = null;

        switch (hitCount) {
            case 1:
                comboCount = 0;
                delayTimer2 = 0;

                buildItemList();
                break;

            case 0:
                // Two passes run over the two groups of three in itemFlags: the first sums widths
                // to size the target, and the second fills it. The 20 px starting width covers the
                // "||" and "|||" separators. A group whose flag is not 1 or whose text id is -1 is
                // skipped in both passes, so text is non-null whenever the second pass appends.
                int width = 20;
                RenderTarget last = null;
                for (int olb = 0; olb < 2; olb++) {
                    int k = olb * 3;
                    if ((itemFlags[k] == 1) && (itemFlags[k + 1] != -1)) {
                        RenderTarget tmp = null;

                        if (olb == 0) {
                            tmp = TextRenderer.getText(313, null);
                        } else {
                            tmp = TextRenderer.getText(314, null);
                        }
                        width += tmp.length();

                        last = TextRenderer.getText(itemFlags[k + 1], null);
                        width += last.length();
                    }
                }
                if (last != null) {
                    // Height is taken from the last text measured.
                    text = new RenderTarget(width, last.getHeight());
                }

                for (int olb = 0; olb < 2; olb++) {
                    int k = olb * 3;
                    if ((itemFlags[k] == 1) && (itemFlags[k + 1] != -1)) {
                        if (olb == 0) {
                            text.append(TextRenderer.getText(313, null));
                        } else {
                            text.append(TextRenderer.getText(314, null));
                        }
                        text.append("||");
                        text.append(TextRenderer.getText(itemFlags[k + 1], null));

                        if (olb == 0) {
                            text.append("|||");
                        }
                    }
                }
                if (text != null) {
                    initSlider(text, Canvas2.width - 14, ScreenMetrics.baseY - 45 - 26);
                }
                break;

            case 2:
                comboCount = 0;
                delayTimer2 = 0;

                bonusCount = comboGroups.length;
                break;

            case 3:
                comboCount = 0;
                delayTimer2 = 0;
                break;

            case 4:
                comboCount = 0; delayTimer2 = 0;

                maxRows = 8;
                int i = 0;

                // Only ids 0..22 are checked, and rowItemIds receives exactly the set ones, in
                // ascending order.
                for (int k = 0; k < 23; k++) {
                    if (hasFlag(k))
                        i++;
                }
                int j = 0;

                int j1 = 23;

                int found[] = new int[j1];

                for (int l1 = 0; l1 < 23; l1++) {
                    if (hasFlag(l1)) {
                        found[j] = l1;
                        j++;
                    }
                }

                rowItemIds = new int[i];


                for (int i2 = 0; i2 < i; i2++)
                    rowItemIds[i2] = found[i2];
                selectedFlags = new boolean[maxRows];

                // The list length is fixed at 23 regardless of how many ids were found.
                bonusCount = 23;

                selectedCount = 0;

                for (int j2 = 0; j2 < selectedFlags.length; j2++)
                    selectedFlags[j2] = false;

                // topIndices must be non-null here, and every selected value must be below maxRows (8)
                // because it indexes selectedFlags.
                for (int k2 = 0; k2 < topIndices.length; k2++) {
                    if (hasFlag(topIndices[k2]) && (topIndices[k2] != -1)) {
                        selectedFlags[topIndices[k2]] = true;
                        selectedCount++;
                    }
                }
                // With nothing selected, entry 0 becomes the selection so that one entry is always
                // marked.
                if (selectedCount == 0) {
                    topIndices[0] = 0;
                    selectedCount = 1;
                    selectedFlags[topIndices[0]] = true;
                }
                break;

            default:
                break;
        }
    }

    private static void useItem(int index) {
        boolean flag = false;
        boolean flag2 = false;

        switch (index) {
            // Switches mode and closes the menu without consuming anything.
            case 0:
                setMode(3);
                flag2 = true;
                break;

            case 1:
                spawnWaypoint();
                flag = true;
                flag2 = true;
                break;

            case 2:
                player.byteStats[3] = 125;
                player.byteStats[5] = 1;
                flag = true;
                flag2 = true;
                break;

            case 3:
                addActiveKey(256);
                player.intStats[11] = 300;
                // The base duration is 300; it rises to 400 when keyCount is 200..299 and to 500
                // from 300 upward.
                if (keyCount >= 300)
                    player.intStats[11] += 200;
                else if (keyCount >= 200)
                    player.intStats[11] += 100;
                flag = true;
                flag2 = true;
                break;

            // Consumes the item but leaves the menu open.
            case 4:
                player.startBuild();
                flag = true;
                break;

            // stats holds bytes, so the sum is cast and then read as unsigned. For example, 120 +
            // 10 becomes byte -126, and & 0xff turns that into 130, which is above 125 and gets
            // capped.
            case 6:
                if (player.byteStats[5] == 1)
                    player.byteStats[3] = (byte) (player.byteStats[3] + 10);
                else
                    player.byteStats[3] = (byte) (player.byteStats[2] + 10);
                if ((player.byteStats[3] & 0xff) > 125) {
                    player.byteStats[3] = 125;
                    flag2 = true;
                }

                player.byteStats[5] = 1;
                // This case consumes the item itself and sets flag to false, so the item is not
                // removed twice and no actor is spawned. The menu closes only when the cap was
                // hit.
                addResource(index, -1);
                flag = false;
                break;

            default:
                break;
        }
        // When flag is set, the item is consumed here and a type-13 actor showing the item's icon
        // is spawned 26 px above the player.
        if (flag) {
            addResource(index, -1);
            Sprite sprite;

            (sprite = newActor(13)).setup(player.posX, player.posY - 26, 10, itemIconIds[index]);

            sprite.setTargets(-1, 2, 1);

            addActor(sprite);
        }

        // flag2 closes the menu, but only when mode is 14, using the same steps as the
        // close key in handleNavigation.
        if (flag2 && (mode == 14)) {
            disableFlag(4);
            if (lastChoice == 13) {
                enableFlag(2);
            }
            if (player.intStats[2] == 18) {
                player.setAction(7);
                disableFlag(0);
            }
            autoRepeat =  false;
            resetInput(0);
        }
    }

    private static boolean canUseItem(int cmd) {
        switch (cmd) {
            case 0:
                if ((eventX != 0) || (player.isReloading())
                    || (player.isBuilding())
                    || (Sprite.isPlayerUnit())) {
                    return false;
                }
                break;

            case 1:
                if ((eventX == 1) || (eventX == 2)) {
                    return false;
                }
                break;

            case 2:
                if (player.byteStats[2] == 125) {
                    return false;
                }
                if ((player.byteStats[5] == 1)
                    && (player.byteStats[3] > player.byteStats[2])) {
                    return false;
                }
                break;

            case 3:
                if (player.hasOrder()) {
                    return false;
                }
                break;

            case 4:
                if (((sprites[68].flags & 0x1000) == 0)
                    || (player.isBuilding()) || (player.isReloading())) {
                    return false;
                }
                break;

            // Blocked once either stat has reached the 125 cap.
            case 6:
                if ((player.byteStats[2] >= 125)
                    || (player.byteStats[3] >= 125))
                    return false;
                break;

            default:
                break;
        }
        // After the per-item checks, flagTable decides. Only indices 0 to 4 and 6 to 8 are true,
        // so every other item is always refused. cmd must be below 41, the table length.
        return flagTable[cmd];
    }

    private static void buildItemList() {
        int count = 0;
        int[] list = new int[41];

        // Index 40 is left out of the list even when owned. cooldown and bonusCount both receive
        // the count, and frames maps a list position to an item index.
        for (int i = 0; i < 41; i++) {
            if ((resourceCounts[i] > 0)
                    && (itemIconIds[i] != -1)
                    && (i != 40)) {
                list[count] = i;
                count++;
            }
        }
        cooldown = count;
        bonusCount = count;
        frames = null;
        frames = new int[cooldown];
        for (int i = 0; i < cooldown; i++) {
            frames[i] = list[i];
        }
    }

    private static void transferState(SaveStream save, boolean flag) {
        // Write order and read order must match: attackLevel, defenseLevel, keyCount, bonusPoints.
        if (flag) {
            save.writeInt(attackLevel);
            save.writeInt(defenseLevel);
            save.writeInt(keyCount);
            save.writeInt(bonusPoints);
        } else {
            attackLevel = save.readInt();
            defenseLevel = save.readInt();
            keyCount = save.readInt();
            bonusPoints = save.readInt();
        }
    }

    private static void loadPreset(int level) {
        attackLevel = defenseLevel = keyCount = bonusPoints = 0;
        clearBytes(resourceCounts);

        // Base stock given at every level before the per-level additions.
        resourceCounts[2] = 1;
        resourceCounts[3] = 1;
        resourceCounts[5] = 2;
        resourceCounts[23] = 1;
        resourceCounts[25] = 1;
        resourceCounts[26] = 1;
        resourceCounts[28] = 1;
        resourceCounts[29] = 1;
        resourceCounts[38] = 1;
        resourceCounts[39] = 1;
        resourceCounts[0] = 1;
        resourceCounts[11] = 3;
        resourceCounts[16] = 2;
        resourceCounts[19] = 2;
        resourceCounts[37] = 1;

        // Entries are (item index, amount) pairs added on top of the base stock. An index of -1
        // skips its pair.
        byte[] offsets = curveTable[level];

        for (int i = 0; i < offsets.length; i += 2) {
            if (offsets[i] != -1) {
                resourceCounts[offsets[i]] += offsets[i + 1];
            }
        }
        // 300 points per level, capped at 1200, so level 4 and above all get 1200.
        bonusPoints = level * 300;

        if (bonusPoints > 1200) {
            bonusPoints = 1200;
        }
    }

}
