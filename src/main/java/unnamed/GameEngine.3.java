package unnamed;

/**
 * All game and UI state is held in static fields. render reads it and changes only loaded,
 * animIndex, originX2, originY2, visibleRows, frames and lineWidths.
 */
public final class GameEngine implements Tickable, Drawable, ViewMetrics {
    private static int offsetX;
    private static int offsetY;
    private static short[] lineWidths;
    private static int inputModeA;
    private static int subCursor;
    private static short[] frameIds;
    private static int lastInput;
    private static int altFlag;

    // Paints one frame for the current state; does nothing until a repaint has been requested.
    public static void render(CanvasPainter out) {

        // A paint happens only after loaded has been set. The flag is cleared before drawing
        // starts, so each request yields at most one paint, even if drawing throws.
        if (!tickComplete) {
            return;
        }
        tickComplete = false;

        TextRenderer.setPainter(out);
        Sprite2.bindPainter(out);

        try {
            // advanceTimer selects what is painted, and states without a case draw nothing.
            switch (mode) {
            // States 1 to 3 only copy currentScreen to the top-left corner.
            case 2:
            case 3:
            case 1:
                out.drawImageAt(skin, 0, 0, 0);
                break;

            case 23:
            case 5:
                // States 5 and 23 draw the progress bar only while hudCount is positive; state 11
                // always draws it.
                if (hudCount > 0) {
                    drawProgressBar(out);
                }
                break;

            case 0:
                out.setThickness(0);
                out.clearRect(0, 0, Canvas2.width, Canvas2.height);
                break;

            case 11:
                drawProgressBar(out);
                break;

            case 16:
                drawMainMenu(out);
                break;

            case 26:
            case 14:
            case 13:
                if (!forceRedraw) {
                    // currentScreen is drawn as a wrap-around buffer split at (offsetX, offsetY).
                    // The part from the split to delayTimer x lastAction lands at the screen's
                    // top-left, and the part before the split is placed after it. With delayTimer
                    // 240 and offsetX 100, columns 100..239 go to x 0..139 and columns 0..99 go to
                    // x 140..239. Pieces of zero width or height are skipped.
                    if (delayTimer - offsetX != 0) {
                        if (lastAction - offsetY != 0) {
                            out.drawImage(skin, offsetX, offsetY, delayTimer - offsetX, lastAction - offsetY, 0, 0, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(skin, offsetX, 0, delayTimer - offsetX, offsetY, 0, 0, lastAction - offsetY, 20);
                        }
                    }

                    if (offsetX != 0) {
                        if (lastAction - offsetY != 0) {
                            out.drawImage(skin, 0, offsetY, offsetX, lastAction - offsetY, 0, delayTimer - offsetX, 0, 20);
                        }

                        if (offsetY != 0) {
                            out.drawImage(skin, 0, 0, offsetX, offsetY, 0, delayTimer - offsetX, lastAction - offsetY, 20);
                        }
                    }

                    out.blitTo(0, 0, Canvas2.width, Canvas2.height);

                    int listCount = 0;
                    int overlayCount = 0;
                    // Layer 0 is drawn at once, in object order and before everything else. Layer
                    // 1 is collected for depth sorting and layer 2 as overlays; any other layer is
                    // not drawn here. objectCount must stay within 320, the size of drawOrder,
                    // drawKeys and overlayOrder.
                    for (short objIndex = 0; objIndex < frameCount; objIndex++) {
                        Sprite sprite = objects[objIndex];
                        int kind = sprite.speed;
                        if (kind == 0) {
                            // Layer-0 sprites of type 3 or 15 are never drawn by this pass.
                            if (sprite.kind == 3 || sprite.kind == 15) {
                                continue;
                            }

                            // Bounds are read as {left, top, right, bottom} in world coordinates.
                            // The sprite is kept when that box overlaps the view from (scrollX,
                            // scrollY) to (scrollX + Screen.width, scrollY + Screen.height), edges
                            // included.
                            int[] frame = sprite.getBounds();
                            if (dline + Canvas2.width >= frame[0] && dline <= frame[2] && skyColor + Canvas2.height >= frame[1]
                                    && skyColor <= frame[3]) {
                                sprite.render(out);
                            }
                        } else if (kind != 1) {
                            if (kind == 2) {
                                stageIdsB[overlayCount++] = objIndex;
                            }
                        } else {
                            int[] frame = sprite.getBounds();
                            // A layer-1 sprite of type 0 is always sorted in, even off screen or
                            // when getBounds returns null. Other types need non-null bounds that
                            // overlap the view.
                            if (sprite.kind == 0
                                    || (frame != null && dline + Canvas2.width >= frame[0] && dline <= frame[2]
                                            && skyColor + Canvas2.height >= frame[1] && skyColor <= frame[3])) {
                                // Sort key: y in the high half, x in the low half.
                                bufferTimes[objIndex] = (sprite.posY & 65535) << 16 | sprite.posX & 65535;
                                tileIdsB[listCount++] = objIndex;
                            }
                        }
                    }

                    // drawKeys is indexed by object index, not by list position. With nothing
                    // collected, the call gets -1 as its upper bound.
                    quickSort(0, listCount - 1);
                    // The player highlight is drawn later only if the player passed the cull above
                    // and was drawn this frame.
                    boolean playerDrawn = false;

                    for (int i = 0; i < listCount; i++) {
                        Sprite sprite = objects[tileIdsB[i]];
                        sprite.render(out);
                        if (!sprite.equals(player)) continue;
                        playerDrawn = true;
                    }

                    // Overlay sprites of type 13 are held back here and drawn after the extra
                    // overlay pass, so they end up above it.
                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[stageIdsB[i]];
                        if (sprite.kind != 13) {
                            sprite.render(out);
                        }
                    }

                    // In game modes 1 and 2, type-12 sprites without flag 16 get a second, overlay
                    // pass after all sorted sprites, so no later sprite in the sort covers that
                    // part.
                    if (eventX == 1 || eventX == 2) {
                        for (int i = 0; i < listCount; i++) {
                            Sprite sprite = objects[tileIdsB[i]];
                            if (sprite.kind == 12 && (sprite.flags & 16) == 0) {
                                sprite.drawHealthBar(out);
                            }
                        }
                    }

                    for (int i = 0; i < overlayCount; i++) {
                        Sprite sprite = objects[stageIdsB[i]];
                        if (sprite.kind == 13) {
                            sprite.render(out);
                        }
                    }

                    // Drawn after all sprites and overlays so the highlight sits on top. It is
                    // skipped while dirty is set.
                    if (playerDrawn && !paletteDirty) {
                        player.render2(out);
                    }

                    // One hint is drawn per set bit of activeKeys, bits 0 to 22 only; higher bits
                    // are ignored. The frames of sprites[62] come in two rows: 0..4 normal, and
                    // 5..9 for a key held outside a menu.
                    if (mapScroll != 0) {

                        Sprite2 s2 = sprites[62];
                        int bit;
                        int arrowIndex;
                        int secondIndex;
                        int pressedIndex;
                        int highlightedIndex;
                        int oppositeIndex;

                        for (int i = 0; i < 23; i++) {
                            bit = 1 << i;
                            if ((mapScroll & bit) == 0) {
                                continue;
                            }

                            switch (bit) {
                                case 4096:
                                case 128:
                                case 64:
                                case 32: {
                                    // These four bits share one effect, which is drawn only with
                                    // flushCount 2 in state 13.
                                    if (keyRepeatCount != 2 || mode != 13) {
                                        break;
                                    }

                                    Sprite2 effectSprite = sprites[2];
                                    effectSprite.drawAnimation(4, keyStep, 14, Frame.bottom - 35, 0);

                                    // animIndex is one counter shared by every looping effect in
                                    // this method. It advances once per drawn effect, so two
                                    // active effects in a frame step it twice.
                                    if (++keyStep >= effectSprite.getFrameCount(4)) {
                                        keyStep = 0;
                                    }

                                    break;
                                }
                                case 1:
                                    // Each direction key present in keyMask gets an arrow, offset
                                    // from the player by the pair offsets[2 * key], offsets[2 *
                                    // key + 1].
                                    for (int key = 0, keyCount = Sprite.DIRECTION_FLAGS.length; key < keyCount; key++) {

                                        if ((keyMask & Sprite.DIRECTION_FLAGS[key]) != 0) {
                                            pressedIndex = key;
                                            if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[key])) {
                                                pressedIndex += 5;
                                            }

                                            s2.drawFrame(pressedIndex,
                                                    player.posX - dline + offsets[key << 1],
                                                    player.posY - skyColor + offsets[(key << 1) + 1],
                                                    0);
                                        }
                                    }

                                    break;
                                case 8: {
                                    pressedIndex = 4;
                                    if (!inGame && isHeld(4112)) {
                                        pressedIndex = 9;
                                    }

                                    final int drawX = player.posX - dline;
                                    final int drawY = player.posY - skyColor;

                                    s2.drawFrame(pressedIndex, drawX, drawY, 0);

                                    out.setThickness(16711680);
                                    // The bar width scales with pulse using integer division:
                                    // pulse 10 gives 19 px and pulse 5 gives 9 px.
                                    out.clearRect(drawX - 9, drawY + 9, 19 * keyDelay / 10, 3);
                                    break;
                                }
                                case 65536:
                                case 524288:
                                case 1048576:
                                case 2097152: {
                                    if (keyRepeatCount != 7) {
                                        break;
                                    }

                                    // Bit 65536 maps to slot 0, 2097152 to 1, 524288 to 3 and
                                    // 1048576 to 4; slot 2 is never used. The x below works out to
                                    // 22 + 34 * slot, i.e. 22, 56, 124 or 158.
                                    pressedIndex = 0;
                                    if (bit == 524288) {
                                        pressedIndex = 3;
                                    } else if (bit == 1048576) {
                                        pressedIndex = 4;
                                    } else if (bit != 65536) {
                                        pressedIndex = 1;
                                    }
                                    Sprite2 effectSprite = sprites[2];
                                    effectSprite.drawAnimation(4, keyStep, 17 + pressedIndex * 33 + pressedIndex + 1 + 4, 18,
                                            0);

                                    if (++keyStep >= effectSprite.getFrameCount(4)) {
                                        keyStep = 0;
                                    }

                                    break;
                                }
                                case 4:
                                    if (player.state != 6 || player.intStats[2] != 18) {
                                        break;
                                    }

                                    // This is the sector of the vector from the cursor to
                                    // (params[4], params[5]), shifted by four: 6 becomes 2 and 1
                                    // becomes 5.
                                    pressedIndex = (angleSector(player.intStats[4] - opponent.posX,
                                            player.intStats[5] - opponent.posY) + 4)
                                            % 8;

                                    // Rounds the sector down to an even one (5 becomes 4). An odd
                                    // sector also takes the next sector (5 gives 6, 7 gives 0), so
                                    // a diagonal shows two arrows.
                                    highlightedIndex = pressedIndex / 2 << 1;
                                    oppositeIndex = -1;
                                    if ((pressedIndex & 1) != 0) {
                                        oppositeIndex = (pressedIndex + 1) % 8;
                                    }

                                    out.setThickness(16777215);

                                    // This parses as (5 - highlightedIndex / 2) & 3, because &
                                    // binds more weakly than -. Even sectors 0, 2, 4 and 6 give
                                    // arrows 1, 0, 3 and 2. The arrow is drawn 35 px from the
                                    // cursor along that direction.
                                    arrowIndex = 5 - (highlightedIndex >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrowIndex])) {
                                        s2.drawFrame(5 + arrowIndex, opponent.posX - dline + Sprite.DIRECTION_ID[arrowIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrowIndex] * 35, 0);
                                    } else {
                                        s2.drawFrame(arrowIndex, opponent.posX - dline + Sprite.DIRECTION_ID[arrowIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrowIndex] * 35, 0);
                                    }

                                    if (oppositeIndex == -1) {
                                        break;
                                    }
                                    secondIndex = 5 - (oppositeIndex >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrowIndex])) {
                                        s2.drawFrame(5 + secondIndex, opponent.posX - dline + Sprite.DIRECTION_ID[secondIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[secondIndex] * 35, 0);
                                    } else {
                                        s2.drawFrame(secondIndex, opponent.posX - dline + Sprite.DIRECTION_ID[secondIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[secondIndex] * 35, 0);
                                    }

                                    break;
                                case 16:
                                    if (player.state != 6 || player.intStats[2] != 11) {
                                        break;
                                    }

                                    // Same arrows as the case above, but here the vector runs from
                                    // currentItem to the cursor, the reverse of the one used
                                    // there.
                                    pressedIndex = (angleSector(opponent.posX - pendingFocus.posX,
                                            opponent.posY - pendingFocus.posY) + 4)
                                            % 8;

                                    highlightedIndex = pressedIndex / 2 << 1;
                                    oppositeIndex = -1;
                                    if ((pressedIndex & 1) != 0) {
                                        oppositeIndex = (pressedIndex + 1) % 8;
                                    }

                                    out.setThickness(16777215);

                                    arrowIndex = 5 - (highlightedIndex >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrowIndex])) {
                                        s2.drawFrame(5 + arrowIndex, opponent.posX - dline + Sprite.DIRECTION_ID[arrowIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrowIndex] * 35, 0);
                                    } else {
                                        s2.drawFrame(arrowIndex, opponent.posX - dline + Sprite.DIRECTION_ID[arrowIndex] * 35,
                                                opponent.posY - skyColor + Sprite.STATE_FLAGS[arrowIndex] * 35, 0);
                                    }

                                    if (oppositeIndex == -1) {
                                        break;
                                    }
                                    secondIndex = 5 - (oppositeIndex >> 1) & 3;
                                    if (!inGame && isHeld(Sprite.DIRECTION_FLAGS[arrowIndex])) {
                                        s2.drawFrame(5 + secondIndex, opponent.posX - dline + Sprite.DIRECTION_ID[secondIndex] * 35,opponent.posY - skyColor + Sprite.STATE_FLAGS[secondIndex] * 35, 0);
                                    } else {
                                        s2.drawFrame(secondIndex, opponent.posX - dline + Sprite.DIRECTION_ID[secondIndex] * 35, opponent.posY - skyColor + Sprite.STATE_FLAGS[secondIndex] * 35, 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    if (mode != 7 && mode != 16) {
                        int pending = flags3;
                        int panel = 0;
                        // The 22 px strip at Dimensions.barY is cleared before any panel draws.
                        out.setThickness(0);
                        out.clearRect(0, Canvas2.barY, Canvas2.width, 22);

                        // Each set bit of flags3 selects one overlay panel, lowest bit first.
                        for (; pending != 0; panel++) {
                            // The panel number equals the bit position. Panels exist for bits
                            // 0..12, and the loop ends once no higher bit is left.
                            if ((pending & 1) == 0) {
                                pending = pending >> 1;
                            } else {
                                switch (panel) {
                                case 0: {
                                    drawSelection(out);

                                    int frameIndex = sprites[player.spriteIndex].getFrameIndex(player.animId, player.animStep);
                                    int[] pivot = sprites[player.spriteIndex].anchorPoint(frameIndex, player.posX, player.posY, 0);

                                    // Pivot and target are shifted left by 6, i.e. multiplied by
                                    // 64, before drawTrail: a pivot x of 10 becomes 640.
                                    final int startX = pivot[0] << 6;
                                    final int startY = pivot[1] << 6;
                                    final int endX = player.intStats[4] << 6;
                                    final int endY = player.intStats[5] << 6;
                                    final int s = player.intStats[3];

                                    drawCurve(out, startX, startY, endX, endY, s, s, 200);
                                    break;
                                }
                                case 2: {
                                    int wrapped = 0;
                                    short[] hintLines = null;
                                    Sprite2 edge = sprites[2];
                                    // Everything in this panel is drawn only while bannerHeight is
                                    // 0.
                                    if (bannerHeight == 0) {
                                        if (scrollRowOffset > 0) {
                                            out.setThickness(0);
                                            out.clearRect(0, 0, Canvas2.width, scrollRowOffset);
                                            edge.drawFrame(4, Canvas2.width >> 1, scrollRowOffset, 0);
                                        }
                                        if (bannerHeight == 0 && detailText != null && hasDetail != 0) {
                                            hintLines = TextRenderer.wrapText(titleText, Canvas2.width * 3 / 4);
                                            // Element 0 of the wrapText result is the line count,
                                            // as the drawLines calls use it. More than one line
                                            // grows the bar from 22 to 33 px and lifts it by 11.
                                            wrapped = hintLines[0] > 1 ? 1 : 0;
                                        }
                                        int barY = wrapped != 0 ? Canvas2.barY - 11 : Canvas2.barY;
                                        int barHeight = wrapped != 0 ? 33 : 22;
                                        out.setThickness(0);
                                        out.clearRect(0, barY, Canvas2.width, barHeight);
                                        Sprite2.bindPainter(out);
                                        edge.drawFrame(4, Canvas2.width >> 1, barY, 0);
                                        edge.drawFrame(5, PointerPos.x, PointerPos.y, 0);
                                        int menuFrame = Integer.MIN_VALUE;
                                        // States 1, 2 and 4 use the even frame 2 * selectedIndex,
                                        // and state 3 uses the odd frame after it; selectedIndex 2
                                        // gives 4 or 5. Any other state leaves Integer.MIN_VALUE,
                                        // and no frame is drawn.
                                        switch (slideAction) {
                                            case 1:
                                            case 2:
                                            case 4:
                                                menuFrame = 0 + (selectedIndex << 1);
                                                break;
                                            case 3:
                                                menuFrame = 0 + (selectedIndex << 1) + 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (menuFrame != Integer.MIN_VALUE) {
                                            Sprite2 menuSprite = sprites[13];
                                            Sprite2.bindPainter(out);
                                            menuSprite.drawFrame(menuFrame, scrollY2, Frame.bottom, 0);
                                        }
                                        if (!paletteDirty) {
                                            drawSideIcons(out, 0, 1);
                                        }
                                        // With bit 0x800 set and flushCount 9, the detail text
                                        // blinks: it shows only when frameCounter3 % 2 is
                                        // positive.
                                        if (detailText != null && ((mapScroll & 0x800) == 0 || keyRepeatCount != 9 || keyColumn % 2 > 0)) {
                                            TextRenderer.setFont(loadedImage);
                                            // The detail text is raised by the height of the
                                            // wrapped hint, less 2 px: two lines of 12 px lift it
                                            // by 22.
                                            int textOffset = hintLines[0] * TextRenderer.getLineHeight() - 2;
                                            TextRenderer.setFont(canvasHandle);
                                            TextRenderer.drawText(detailText, Canvas2.messageX, Canvas2.messageY - textOffset, 33);
                                            if (hasDetail != 0) {
                                                TextRenderer.setFont(loadedImage);
                                                TextRenderer.drawLines(titleText, hintLines, 1, hintLines[0], Canvas2.hintX, Canvas2.hintY, 33);
                                            }
                                        }
                                        // 0x390000 is bits 16, 19, 20 and 21, the same four bits
                                        // as the effect group above. Here the shared animIndex
                                        // wraps at 6.
                                        if ((mapScroll & 0x390000) != 0 && keyRepeatCount == 2) {
                                            sprites[2].drawAnimation(7, keyStep, 14, Canvas2.height - 14, 0);
                                            if (++keyStep >= 6) {
                                                keyStep = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    TextRenderer.setFont(canvasHandle);
                                    int rowHeight = TextRenderer.getLineHeight() + 4;
                                    drawStatusBar(out, 293, 4, 3);
                                    int rowY = 60;
                                    for (int option = 0; option < dialogIds.length; option++) {
                                        if (selectedOption == option) {
                                            // The highlight starts rowHeight / 8 above the row: a
                                            // 16 px row is shaded from 2 px higher.
                                            drawTintedBar(out, -1435340174, 0, rowY - (rowHeight >> 3), Canvas2.width, rowHeight);
                                        }
                                        TextRenderer.setFont(selectedOption == option ? canvasHandle : loadedImage);
                                        drawSlot(dialogIds[option], MenuColumn.centerX, rowY, 1);
                                        rowY += rowHeight;
                                    }
                                    break;
                                }
                                case 5:
                                    drawFooter(out);
                                    break;
                                case 1: {
                                    Sprite2 edge = sprites[2];
                                    if (lastInput == 1) {
                                        drawTintedBar(out, -1610612736, 0, DialogLayout.boxY, DialogLayout.boxWidth, DialogLayout.boxHeight);
                                        edge.drawFrame(4, Canvas2.width >> 1, DialogLayout.boxY + DialogLayout.boxHeight, 0);
                                        edge.drawFrame(4, Canvas2.width >> 1, DialogLayout.boxY, 0);
                                        int titleLineHeight = 0;
                                        int titleLines = 0;
                                        if (selectedId != Integer.MIN_VALUE) {
                                            titleLineHeight = TextRenderer.getLineHeight();
                                            TextRenderer.setFont(canvasHandle);
                                            titleLines = readAndDraw(selectedId, Canvas2.width >> 1, DialogLayout.boxY + 3, Canvas2.width, 1);
                                            edge.drawFrame(4, Canvas2.width >> 1, DialogLayout.boxY + TextRenderer.getLineHeight() * titleLines, 0);
                                        }
                                        TextRenderer.setFont(loadedImage);
                                        short lineCount = lineWidths[0];
                                        // Paging over wrapped lines. With 11 lines, pageSize 4 and
                                        // cursorIndex 2, shown is 3 and drawing starts at entry 9,
                                        // since entry 0 holds the line count. The text is centred
                                        // in the height left under the title.
                                        int shown = Math.min(pageSize, lineCount - cursorIndex * pageSize);
                                        int textX = Canvas2.width >> 1;
                                        int textY = DialogLayout.boxY + titleLineHeight * titleLines
                                                + (DialogLayout.boxHeight - titleLineHeight * titleLines - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(textBuffer, lineWidths, 1 + cursorIndex * pageSize, shown, textX, textY, 1);
                                        TextRenderer.setFont(loadedImage);
                                        // On the last page (cursorIndex >= itemCount - 1) with
                                        // altFlag 1, the side icons switch from 10 to the pair 4
                                        // and 5.
                                        if (altFlag == 1 && cursorIndex >= itemCount - 1) {
                                            drawSideIcons(out, 4, 5);
                                            break;
                                        }
                                        drawSideIcons(out, 10, -1);
                                        break;
                                    }
                                    // Two-panel layout. lastInput decides which panel gets the
                                    // extra shade and when it is drawn. A shade drawn before a
                                    // panel's text leaves the text on top; a shade drawn after
                                    // covers it. With 0 the top text stays clear and the bottom
                                    // text is shaded; with 2 it is the reverse.
                                    drawTintedBar(out, -1879048192, 0, 0, Canvas2.width, DialogLayout.panelHeight);
                                    if (lastInput == 0) {
                                        drawTintedBar(out, 1342177280, 0, 0, Canvas2.width, DialogLayout.panelHeight);
                                    }
                                    short topLines = 0;
                                    if (frameIds != null) {
                                        topLines = frameIds[0];
                                    }
                                    int topIcon = mapCode(inputModeA);
                                    if (topLines > 0) {
                                        int shown = Math.min(topPageSize, topLines - subCursor * topPageSize);
                                        TextRenderer.setFont(canvasHandle);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        TextRenderer.setFont(loadedImage);
                                        int textY = titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        // The text moves right by 52 px to make room when the top
                                        // slot has an icon; mapCode returns Integer.MIN_VALUE when
                                        // there is none.
                                        TextRenderer.drawLines(topTitle, frameIds, 1 + subCursor * topPageSize, shown,
                                                2 + (topIcon == Integer.MIN_VALUE ? 0 : 52), textY, 4);
                                    }
                                    if (lastInput == 2) {
                                        drawTintedBar(out, 1342177280, 0, 0, Canvas2.width, DialogLayout.panelHeight);
                                    }
                                    edge.drawFrame(4, Canvas2.width >> 1, 0 + DialogLayout.panelHeight, 0);
                                    TextRenderer.setFont(canvasHandle);
                                    int topTextId = toSpriteId(inputModeA);
                                    int topTitleLines = 1;
                                    // A negative text id means no title, and one title line is
                                    // assumed for the edge drawn below.
                                    if (topTextId >= 0) {
                                        topTitleLines = readAndDraw(topTextId, Canvas2.width - 4, 2, Canvas2.width - 5, 8);
                                    }
                                    edge.drawFrame(4, Canvas2.width, 2 + TextRenderer.getLineHeight() * topTitleLines, 0);
                                    if (topIcon != Integer.MIN_VALUE) {
                                        edge.drawFrameAnchored(topIcon, 0, DialogLayout.topIconY, 32);
                                    }
                                    int bottomIcon = mapCode(bottomSlot);
                                    drawTintedBar(out, -1879048192, 0, DialogLayout.bottomPanelY, Canvas2.width, DialogLayout.panelHeight);
                                    if (lastInput == 2) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Canvas2.width, DialogLayout.panelHeight);
                                    }
                                    short bottomLines = 0;
                                    if (bottomItems != null) {
                                        bottomLines = bottomItems[0];
                                    }
                                    if (bottomLines > 0) {
                                        int shown = Math.min(bottomPageSize, bottomLines - altCursor * bottomPageSize);
                                        TextRenderer.setFont(canvasHandle);
                                        int titleHeight = TextRenderer.getLineHeight();
                                        TextRenderer.setFont(loadedImage);
                                        int areaHeight = DialogLayout.panelHeight - titleHeight - 10;
                                        int textY = DialogLayout.bottomPanelY + titleHeight + 5 + (areaHeight - shown * TextRenderer.getLineHeight() >> 1);
                                        TextRenderer.drawLines(bottomText, bottomItems, 1 + altCursor * bottomPageSize, shown, 2, textY, 4);
                                    }
                                    if (lastInput == 0) {
                                        drawTintedBar(out, 1342177280, 0, DialogLayout.bottomPanelY, Canvas2.width, DialogLayout.panelHeight);
                                    }
                                    edge.drawFrame(4, Canvas2.width >> 1, DialogLayout.bottomPanelY, 0);
                                    TextRenderer.setFont(canvasHandle);
                                    int bottomTextId = toSpriteId(bottomSlot);
                                    int bottomTitleLines = 1;
                                    if (bottomTextId >= 0) {
                                        bottomTitleLines = readAndDraw(bottomTextId, 2, DialogLayout.bottomPanelY + 2, Canvas2.width - 5, 4);
                                    }
                                    edge.drawFrame(4, 0, DialogLayout.bottomPanelY + 2 + TextRenderer.getLineHeight() * bottomTitleLines, 0);
                                    if (bottomIcon != Integer.MIN_VALUE) {
                                        edge.drawFrameAnchored(bottomIcon, DialogLayout.bottomIconX, DialogLayout.bottomPanelY + DialogLayout.bottomIconOffset, 34);
                                    }
                                    drawSideIcons(out, 10, -1);
                                    break;
                                }
                                case 6:
                                    drawStatusBar(out, 276, -1, 3);
                                    drawOptionsList(out, Canvas2.width >> 1, 60);
                                    break;
                                case 4: {
                                    int innerWidth = Canvas2.width - 14;
                                    Sprite2 frameSprite = sprites[15];
                                    Sprite2.bindPainter(out);
                                    int cornerHeight = frameSprite.getFrameHeight(2);
                                    int tabHeight = frameSprite.getFrameHeight(0);
                                    int innerHeight = Canvas2.height - 7 - tabHeight - (cornerHeight << 1);
                                    // With soundOn, the tabs are not drawn and only the stats page
                                    // shows, using frame 33 instead of the selected tab's frame.
                                    if (!dirtyMenu) {
                                        frameSprite.drawFrame(hitCount, 4, cornerHeight + 18, 0);
                                        for (int tab = 0; tab < 5; tab++) {
                                            // idleCounter is a bit mask of visible tabs, and the
                                            // selected tab (hitCount) is raised by half a tab
                                            // height. Tab x is 17 + 34 * tab, so tabs 0..4 sit at
                                            // 17..153.
                                            if ((idleCounter & 1 << tab) != 0) {
                                                if (tab == hitCount) {
                                                    frameSprite.drawAnimation(1, cursorIcon, 17 + tab * 34, 18 - (tabHeight >> 1), 0);
                                                } else {
                                                    frameSprite.drawAnimation(1, cursorIcon, 17 + tab * 34, 18, 0);
                                                }
                                            }
                                        }
                                    } else {
                                        frameSprite.drawFrame(33, 4, cornerHeight + 18, 0);
                                    }
                                    out.setThickness(3424569);
                                    out.clearRect(4, tabHeight + 18, innerWidth, innerHeight);
                                    int edgeWidth = frameSprite.getFrameHeight(34);
                                    int edgeHeight = frameSprite.getFrameHeight(34);
                                    int sideHeight = frameSprite.getFrameHeight(36);
                                    int columns = Canvas2.width / edgeWidth;
                                    int halfColumns = (Canvas2.width >> 1) / edgeWidth;
                                    int rows = Canvas2.height % sideHeight == 0 ? innerHeight / sideHeight + 1 : innerHeight / sideHeight;
                                    int halfRows = (innerHeight >> 1) / sideHeight;
                                    int bottomEdgeY = Canvas2.height - (cornerHeight << 1) - 3;
                                    // The border is tiled from both ends toward the middle. The
                                    // first halfRows or halfColumns tiles run from the top or left
                                    // edge, and the rest are counted back from the far end.
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(37, 4, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(37, 4, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(39, Canvas2.width - 7, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(39, Canvas2.width - 7, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    frameSprite.drawFrame(41, 4, tabHeight + 18 + edgeHeight, 0);
                                    frameSprite.drawFrame(42, Canvas2.width - 7, tabHeight + 18 + edgeHeight, 0);
                                    frameSprite.drawFrame(43, 4, bottomEdgeY, 0);
                                    frameSprite.drawFrame(44, Canvas2.width - 7, bottomEdgeY, 0);
                                    for (int k = 0; k < halfColumns; k++) {
                                        frameSprite.drawFrame(34, 4 + k * edgeWidth, tabHeight + 18, 0);
                                    }
                                    for (int k = columns; k > halfColumns; k--) {
                                        frameSprite.drawFrame(34, k * edgeWidth - 18, tabHeight + 18, 0);
                                    }
                                    for (int k = 0; k < halfColumns; k++) {
                                        frameSprite.drawFrame(35, 4 + k * edgeWidth, bottomEdgeY, 0);
                                    }
                                    for (int k = columns; k > halfColumns; k--) {
                                        frameSprite.drawFrame(35, k * edgeWidth - 18, bottomEdgeY, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(38, 4, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(38, 4, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    for (int k = 0; k < halfRows; k++) {
                                        frameSprite.drawFrame(36, Canvas2.width - 7, tabHeight + 18 + sideHeight * k, 0);
                                    }
                                    for (int k = rows; k > halfRows; k--) {
                                        frameSprite.drawFrame(36, Canvas2.width - 7, sideHeight * k + cornerHeight - edgeHeight, 0);
                                    }
                                    frameSprite.drawFrame(45, 4, tabHeight + 18, 0);
                                    frameSprite.drawFrame(46, Canvas2.width - 7, tabHeight + 18, 0);
                                    frameSprite.drawFrame(47, 4, bottomEdgeY, 0);
                                    frameSprite.drawFrame(48, Canvas2.width - 7, bottomEdgeY, 0);
                                    frameSprite.drawFrame(40, Canvas2.width >> 1, Canvas2.height >> 1, 0);
                                    if (dirtyMenu) {
                                        drawStatsPage(out);
                                        break;
                                    }
                                    switch (hitCount) {
                                        case 0:
                                            drawStatsPage(out);
                                            break;
                                        case 1: {
                                            TextRenderer.setFont(canvasHandle);
                                            int right = Canvas2.width - 7;
                                            originX2 = Canvas2.width >> 1;
                                            originY2 = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawSlot(304 + hitCount, originX2, originY2, 1);
                                            int scrollbarX = right - sprites[15].getFrameWidth(13);
                                            int scrollbarY = originY2 + 13;
                                            int scrollbarBottom = ScreenMetrics.contentBottom;
                                            originY2 += 26;
                                            TextRenderer.setFont(backImage);
                                            frameIndex = 20;
                                            // Rows that fit the list area at 26 px each, capped at
                                            // cooldown: 130 px of room gives 5 rows. Rows start at
                                            // the scroll offset delayTimer2.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - originY2) / 26) >= cooldown) {
                                                visibleRows = cooldown;
                                            }
                                            if (comboCount < cooldown) {
                                                for (int row = delayTimer2; row < delayTimer2 + visibleRows; row++) {
                                                    TextRenderer.getText(itemIconIds[frames[row]], textBuffer);
                                                    int capacity = 0 + textBuffer.length();
                                                    // The label reads count, "X ", then the item name,
                                                    // with 10 extra chars reserved for the number and
                                                    // separator. resourceCounts and itemIconIds are
                                                    // indexed alike.
                                                    RenderTarget label = new RenderTarget(capacity + 10, 0);
                                                    label.append(resourceCounts[frames[row]]);
                                                    label.append("X ");
                                                    label.append(textBuffer);
                                                    if (row == comboCount) {
                                                        out.setThickness(1846318);
                                                        out.clearRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        out.setThickness(0);
                                                        out.fillRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        drawTextRow(out, label, 17, originY2 - 1 + 1, 17, right - 7 - 10, canvasHandle, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, originY2 - 3, right, frameIndex - 3);
                                                        TextRenderer.setFont(backImage);
                                                        // Unselected rows are clipped to a 13 px strip
                                                        // starting at x 17. The previous clip is saved and
                                                        // put back so later drawing is not cut.
                                                        int[] clip = new int[4];
                                                        clip[0] = out.getOffsetX();
                                                        clip[1] = out.getOffsetY();
                                                        clip[2] = out.getHeight();
                                                        clip[3] = out.getWidth();
                                                        out.blitTo(17, originY2, right - 24, 13);
                                                        TextRenderer.drawText(label, 17, originY2 - 1 + 1, 4);
                                                        out.blitTo(clip[0], clip[1], clip[2], clip[3]);
                                                    }
                                                    originY2 += 26;
                                                }
                                            }
                                            if (visibleRows < bonusCount) {
                                                drawArrows(out, scrollbarX, scrollbarY, scrollbarBottom);
                                            }
                                            TextRenderer.setFont(canvasHandle);
                                            // The use prompt appears only when the confirm dialog
                                            // is not shown and the selected item passes
                                            // canUseItem.
                                            if (!autoSave && canUseItem(frames[comboCount])) {
                                                drawAt(TextRenderer.getText(335, null).concat(TextRenderer.getText(629, null)), originX2, ScreenMetrics.contentBottom + 3);
                                            }
                                            if (autoSave) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSideIcons(out, 2, 3);
                                            break;
                                        }
                                        case 2: {
                                            TextRenderer.setFont(canvasHandle);
                                            int right = Canvas2.width - 7;
                                            originX2 = Canvas2.width >> 1;
                                            originY2 = 18 + sprites[15].getFrameHeight(2) + 2;
                                            drawSlot(304 + hitCount, originX2, originY2, 1);
                                            originY2 += 26;
                                            TextRenderer.setFont(loadedImage);
                                            frameIndex = 20;
                                            TextRenderer.setFont(backImage);
                                            frameIndex = 20;
                                            // Same row fit as the item list, but capped at
                                            // bonusCount. Rows index drawMenuLayout, and only
                                            // element 0 of a row, its text id, is read here.
                                            if ((visibleRows = (ScreenMetrics.contentBottom - originY2) / 26) >= bonusCount) {
                                                visibleRows = bonusCount;
                                            }
                                            if (comboCount < bonusCount) {
                                                for (int row = delayTimer2; row < delayTimer2 + visibleRows; row++) {
                                                    TextRenderer.getText(comboGroups[row][0], textBuffer);
                                                    RenderTarget label = new RenderTarget(textBuffer.length(), 0);
                                                    label.append(textBuffer);
                                                    if (row == comboCount) {
                                                        out.setThickness(1846318);
                                                        out.clearRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        out.setThickness(0);
                                                        out.fillRect(7, originY2 - 3, right - 7, frameIndex - 3);
                                                        drawTextRow(out, label, 17, originY2 - 1 + 1, 17, right - 7 - 10, canvasHandle, 4);
                                                    } else {
                                                        drawTintedBar(out, 855638016, 4, originY2 - 3, right, frameIndex - 3);
                                                        TextRenderer.setFont(backImage);
                                                        TextRenderer.drawText(label, 17, originY2 - 1 + 1, 4);
                                                    }
                                                    originY2 += 26;
                                                }
                                            }
                                            if (vibrateOn) {
                                                Sprite2 barSprite = sprites[15];
                                                Sprite2.bindPainter(out);
                                                int barOffset = barSprite.getFrameHeight(15);
                                                int barWidth = Canvas2.width - 56 - 4;
                                                out.setThickness(1846318);
                                                out.clearRect(4, (Canvas2.height >> 1) - 50, right, 100);
                                                out.setThickness(0);
                                                out.fillRect(4, (Canvas2.height >> 1) - 50, right, 100);
                                                barSprite.drawAnimation(0, infoIcon, Canvas2.width >> 1, (Canvas2.height >> 1) - 12, 0);
                                                // The fill shrinks by barWidth / 29 for each count
                                                // above 7. On a 240 px screen barWidth is 180 and
                                                // the step is 6, so cooldown2 17 gives 120 px and
                                                // cooldown2 8 gives 174 px.
                                                int fill = barWidth - barWidth / 29 * (cooldown2 - 7);
                                                if (cooldown2 > 7) {
                                                    drawSlot(comboGroups[comboCount][0], Canvas2.width >> 1,
                                                            (Canvas2.height >> 1) - 25 + barOffset + 13, 1);
                                                    drawSlot(339, Canvas2.width >> 1, (Canvas2.height >> 1) - 25 + barOffset, 1);
                                                    out.setThickness(0);
                                                    out.clearRect(28, (Canvas2.height >> 1) + barOffset + 13, Canvas2.width - 56, 7);
                                                    out.setThickness(65280);
                                                    out.clearRect(30, (Canvas2.height >> 1) + barOffset + 13 + 2, fill, 3);
                                                } else {
                                                    // At 7 or below, the bar is replaced by a prompt
                                                    // that swaps fonts on each count, so it blinks.
                                                    if (cooldown2 % 2 == 0) {
                                                        TextRenderer.setFont(canvasHandle);
                                                    } else {
                                                        TextRenderer.setFont(backImage);
                                                    }
                                                    drawSlot(comboGroups[comboCount][0], Canvas2.width >> 1,
                                                            (Canvas2.height >> 1) - 25 + barOffset + 13, 1);
                                                    drawSlot(340, Canvas2.width >> 1, (Canvas2.height >> 1) - 25 + barOffset + 26, 1);
                                                }
                                            }
                                            TextRenderer.setFont(canvasHandle);
                                            // The buy or status line and the icons appear only
                                            // after the countdown ends and no popup is shown. When
                                            // getRangeHigh is set, the confirm dialog takes their
                                            // place.
                                            if (cooldown2 <= 0 && !vibrateOn) {
                                                if (autoSave) {
                                                    drawDetailPanel(out);
                                                    break;
                                                }
                                                if (sfxOn) {
                                                    drawAt(TextRenderer.getText(332, null).concat(TextRenderer.getText(629, null)), originX2, ScreenMetrics.contentBottom + 3);
                                                } else {
                                                    drawSlot(331, originX2, ScreenMetrics.contentBottom + 3, 3);
                                                }
                                                drawSideIcons(out, 2, 3);
                                                break;
                                            }
                                            if (autoSave) {
                                                drawDetailPanel(out);
                                                break;
                                            }
                                            drawSideIcons(out, -1, 3);
                                            break;
                                        }
                                        case 3:
                                            drawStatsPage(out);
                                            break;
                                        case 4:
                                            drawSummary(out);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 7:
                                    drawStatusBar(out, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                    drawSlot(292, Canvas2.width >> 1, Canvas2.height >> 1, 1);
                                    break;
                                case 8:
                                    drawStatusBar(out, 291, 4, 5);
                                    drawSlot(286, Canvas2.width >> 1, Canvas2.height >> 1, 1);
                                    break;
                                case 9:
                                    if (bannerHeight > 0) {
                                        out.setThickness(0);
                                        out.clearRect(0, 0, Canvas2.width, bannerHeight);
                                        out.clearRect(0, Canvas2.height - bannerHeight, Canvas2.width, bannerHeight);
                                    }
                                    break;
                                case 10:
                                    drawHud(out);
                                    break;
                                case 11:
                                    clearScreen(out);
                                    drawListWithScroll(out);
                                    break;
                                case 12:
                                    drawPopup(out);
                                    break;
                                default:
                                    break;
                                }

                                pending = pending >> 1;
                            }
                        }
                    }
                }

                if (lastAxis != 0) {
                    // Each bar is Screen.height / 2 / 10 times borderSize, with the integer
                    // division done first. A height of 320 gives 16 px per step, so borderSize 5
                    // makes 80 px bars and 10 closes the whole screen. The bars are drawn last in
                    // this state, so they cover sprites and panels.
                    int barHeight = Canvas2.height / 2 / 10 * targetIndex;
                    // darkBorder picks between the two fill colours.
                    out.setThickness(darkBorder ? -16777216 : -1);
                    out.clearRect(0, 0, Canvas2.width, barHeight);
                    out.clearRect(0, Canvas2.height - barHeight, Canvas2.width, barHeight);
                }
                break;
            case 19:
                if (!animation.isRunning()) {
                    break;
                }

                animation.draw(out);
                break;
            case 18:
                drawHelpScreen(out);
                break;
            case 22:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 24:
                drawPromoScreen(out);
                break;
            case 6:
                clearScreen(out);
                TextRenderer.setFont(canvasHandle);
                drawSlot(290, Canvas2.width / 2, Canvas2.height / 2, 3);
                drawSideIcons(out, 4, 5);
                break;
            case 20:
                drawTitle(out);
                break;
            case 7: {
                TextRenderer.setFont(canvasHandle);
                int fontHeight = TextRenderer.getLineHeight();
                int rowHeight = fontHeight + 4;
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(loadedImage);
                short[] items = menuItemIds[edgeA[menuIndex]];
                int panelWidth = Canvas2.width;
                TextRenderer.setFont(canvasHandle);
                int centerX = panelWidth >> 1;
                int rowY = 80;
                int maxTextWidth = Canvas2.width - (Canvas2.width >> 2);
                if (panelWidth > Canvas2.width) {
                    panelWidth = Canvas2.width;
                    centerX = panelWidth >> 1;
                }
                Sprite2 frameSprite = sprites[2];
                int skip = menuSkip;
                int length = items.length;
                int shownCount = 0;
                // Sized for the entries from menuSkip onward, so menuSkip must not exceed the list
                // length.
                int[] visibleIds = new int[length - skip];
                int[] visibleSlots = new int[length - skip];
                int visibleCount = 0;
                for (int k = 0; k < length; k++) {
                    short id = items[k];
                    // Entries are filtered before display. Negative ids never show, 279 needs
                    // animator.isAvailable(), 281 needs lastMapRow other than -1, and 319 needs
                    // clearedStages above 0. shownCount counts every entry that passes;
                    // visibleCount counts only those at or after menuSkip.
                    if (id >= 0 && (id != 279 || animation.isAvailable()) && (id != 281 || lastMapRow != -1)
                            && (id != 319 || clearedStages > 0)) {
                        shownCount++;
                        if (k >= skip) {
                            visibleIds[visibleCount] = id;
                            // The original index is kept because menuCursor and the eventFlags
                            // bits refer to positions in the full list, not in the visible one.
                            visibleSlots[visibleCount] = k;
                            visibleCount++;
                        }
                    }
                }
                // Rows are capped by what fits in MenuArea. With 5 rows of 16 px, the panel is 5 *
                // 16 + 26 = 106 px.
                int maxRows = MenuArea.height / rowHeight;
                int rows = Math.min(visibleCount, maxRows);
                int panelHeight = rows * rowHeight + 26;
                drawTintedBar(out, -436207616, 0, 80, panelWidth, 20);
                drawTintedBar(out, -1442840576, 0, 100, panelWidth, panelHeight);
                frameSprite.drawFrame(4, Canvas2.width >> 1, 80, 0);
                frameSprite.drawFrame(4, Canvas2.width >> 1, 99, 0);
                frameSprite.drawFrame(4, Canvas2.width >> 1, panelHeight + 100 - 1, 0);
                drawSlot(titleIds[edgeA[menuIndex]], centerX, 80 + (20 - fontHeight >> 1), 1);
                rowY += 20;
                TextRenderer.setFont(loadedImage);
                rowY += 9;
                // Scroll arrows show when more entries pass the filter than fit, except in list
                // kind 2 until clearedStages exceeds 1. shownCount here includes entries before
                // menuSkip.
                if (shownCount > maxRows && (edgeA[menuIndex] != 2 || clearedStages > 1)) {
                    frameSprite.drawAnimation(0, scrollIcon, Canvas2.width >> 1, 109, 0);
                }
                rowY += 6;
                for (int row = 0; row < rows; row++) {
                    int id = visibleIds[row];
                    TextRenderer.getText(id, listFont);
                    // List kind 3 shows a check mark per entry from the eventFlags bit at its
                    // index, and unchecked unselected rows are shaded.
                    if (edgeA[menuIndex] == 3) {
                        Sprite2 checkSprite = sprites[61];
                        Sprite2.bindPainter(out);
                        int checkWidth = checkSprite.getFrameWidth(1);
                        int checkHeight = checkSprite.getFrameHeight(1);
                        if (visibleSlots[row] == edgeB[menuIndex]) {
                            TextRenderer.setFont(canvasHandle);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, listFont));
                            // Text wider than three quarters of the screen is capped. Capped rows
                            // are drawn clipped rather than centred through drawSlot.
                            if (textWidth > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                            drawTintedBar(out, -1435340174, 0, rowY - 2, Canvas2.width, rowHeight + 2);
                            if ((eventFlags & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Canvas2.width >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Canvas2.width >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            }
                            drawTextRow(out, TextRenderer.getText(id, textBuffer), (Canvas2.width >> 1) - (textWidth >> 1), rowY,
                                    (Canvas2.width >> 1) - (textWidth >> 1), Canvas2.width - 30, canvasHandle, 4);
                        } else {
                            TextRenderer.setFont(loadedImage);
                            int textWidth = TextRenderer.getTextWidth(TextRenderer.getText(id, listFont));
                            if (textWidth > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                            if (textWidth == maxTextWidth) {
                                int[] clip = new int[4];
                                clip[0] = out.getOffsetX();
                                clip[1] = out.getOffsetY();
                                clip[2] = out.getHeight();
                                clip[3] = out.getWidth();
                                out.blitTo((Canvas2.width >> 1) - (textWidth >> 1), rowY, (Canvas2.width >> 1) + (textWidth >> 1) - 20, 13);
                                TextRenderer.drawText(TextRenderer.getText(id, textBuffer), (Canvas2.width >> 1) - (textWidth >> 1), rowY, 4);
                                out.blitTo(clip[0], clip[1], clip[2], clip[3]);
                            } else {
                                drawSlot(id, centerX, rowY, 1);
                            }
                            if ((eventFlags & 1 << visibleSlots[row]) != 0) {
                                checkSprite.drawFrame(2, (Canvas2.width >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                            } else {
                                checkSprite.drawFrame(1, (Canvas2.width >> 1) - (textWidth >> 1) - checkWidth, rowY + (checkHeight >> 1), 0);
                                drawTintedBar(out, -2113929216, 0, rowY - (TextRenderer.getLineHeight() >> 3), panelWidth, rowHeight);
                            }
                        }
                    } else if (visibleSlots[row] == edgeB[menuIndex]) {
                        TextRenderer.setFont(canvasHandle);
                        TextRenderer.getText(id, listFont);
                        drawTintedBar(out, -1435340174, centerX - (Canvas2.width >> 1), rowY - 2, Canvas2.width, rowHeight + 2);
                        drawTextRow(out, TextRenderer.getText(id, textBuffer), centerX, rowY, 10, Canvas2.width - 10, canvasHandle, 1);
                    } else {
                        if (id == 279) {
                            TextRenderer.setFont(fontHighlight);
                        } else {
                            TextRenderer.setFont(loadedImage);
                        }
                        drawSlot(id, centerX, rowY, 1);
                        // Kind 2 holds ids 321..327, so this checks indexes 0..6.
                        if (edgeA[menuIndex] == 2 && isUnlocked(id - 321)) {
                            drawTintedBar(out, -2113929216, 0, rowY - 2, panelWidth, rowHeight);
                        }
                    }
                    rowY += rowHeight;
                }
                rowY += 2;
                if (shownCount > maxRows && (edgeA[menuIndex] != 2 || clearedStages > 1)) {
                    Sprite2.bindPainter(out);
                    frameSprite.drawAnimation(1, scrollIcon, Canvas2.width >> 1, rowY, 0);
                }
                // The side icons come from pairTable at 2 * kind: kinds 0..2 give 4 and 5, and
                // kind 3 gives 2 and 3.
                short firstIcon = pairTable[edgeA[menuIndex] << 1];
                if (edgeA[menuIndex] == 3 && isEnabledBit(edgeB[menuIndex]) || isBusy) {
                    drawSideIcons(out, -1, 3);
                } else {
                    drawSideIcons(out, firstIcon, firstIcon + 1);
                }
                if (isBusy) {
                    TextRenderer.setFont(canvasHandle);
                    int titleHeight = TextRenderer.getLineHeight();
                    int textWidth = Canvas2.width - 20;
                    int boxHeight = (Canvas2.height >> 1) - 20;
                    originX2 = Canvas2.width >> 1;
                    originY2 = 80;
                    out.setThickness(0);
                    out.clearRect(0, originY2 + 20 - 4, Canvas2.width, boxHeight);
                    Sprite2 edge = sprites[2];
                    edge.drawFrame(4, Canvas2.width >> 1, originY2 + 20 - 4, 1);
                    edge.drawFrame(4, Canvas2.width >> 1, originY2 + 20 - 4 + boxHeight, 1);
                    originY2 += titleHeight + 10;
                    drawSlot(menuItemIds[edgeA[menuIndex]][edgeB[menuIndex]], 10, originY2, 4);
                    TextRenderer.setFont(loadedImage);
                    int bodyHeight = TextRenderer.getLineHeight();
                    originY2 += bodyHeight + 10;
                    // The body text is id 563 plus the cursor position. Wrapping it overwrites
                    // lineWidths, which panel 1 also pages through.
                    TextRenderer.getText(563 + edgeB[menuIndex], textBuffer);
                    lineWidths = TextRenderer.wrapText(textBuffer, textWidth - 40);
                    TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 20, originY2, 0);
                    drawSideIcons(out, -1, 3);
                }
                break;
            }
            case 9:
                clearScreen(out);
                sprites[54].drawFrame(0, 0, 0, 0);
                sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
                TextRenderer.setFont(loadedImage);

                // This parses as (height - lineHeight) >> 1: 320 - 12 puts the row at 154.
                int y = Canvas2.height - TextRenderer.getLineHeight() >> 1;
                drawTintedBar(out, -1442840576, 0, y - 20, Canvas2.width, 40);

                Sprite2 panelSprite = sprites[2];
                panelSprite.drawFrame(4, Canvas2.width >> 1, y - 20, 1);
                panelSprite.drawFrame(4, Canvas2.width >> 1, y + 20, 1);

                drawSlot(286, Canvas2.width >> 1, y, 3);
                drawSideIcons(out, 4, 5);
                break;
            case 10:
                clearScreen(out);
                drawListWithScroll(out);
                break;
            case 8:
                clearScreen(out);
                TextRenderer.setFont(loadedImage);
                readAndDraw(275, Canvas2.width / 2, Canvas2.height / 2, Canvas2.width - 4, 3);
                drawSideIcons(out, 4, 5);
            // State 8 falls through into these cases, which draw nothing.
            case 4:
            default:
            }
        } catch (Exception ignored) {
            // Any exception ends the rest of the frame without a report. loaded is already false,
            // so nothing is painted again until the next request.
            return;
        }
    }
}
