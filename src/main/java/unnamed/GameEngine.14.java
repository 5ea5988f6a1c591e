package unnamed;

public final class GameEngine
    implements Tickable, Drawable, ViewMetrics
{

    private static boolean waiting;

    private static boolean suspended;

    private static boolean finished;

    public static int binarySearch(int i, int j)
    {
        // Integer.MIN_VALUE is returned when no table is loaded.
        if(idShorts == null)
            return 0x80000000;
        int k = findScriptValue(0, idShorts.length, i, j);
        return k;
    }

    // Each node keeps its child offset at +4 and its next-sibling offset at +8 (0 ends the list)
    private static void transferRange(SaveStream savestream, int i, int j, boolean flag)
    {
        int k;
        for(; i < j; i = k)
        {
            if(flag)
                savestream.writeShort(idShorts[i + 1]);
            else
                idShorts[i + 1] = savestream.readShort();
            short childOffset = idShorts[i + 4];
            short nextOffset = idShorts[i + 8];
            // A zero sibling offset makes this the last node, so its children run up to the
            // parent's end j; otherwise they stop at the next sibling.
            k = nextOffset == 0 ? j : i + nextOffset;
            if(childOffset != 0)
                transferRange(savestream, i + childOffset, k, flag);
        }

    }

    /**
     * With flag set this saves, otherwise it loads. Both branches must keep the same field order,
     * and every value goes through a short, so anything outside -32768..32767 is not restored as
     * written.
     */
    private static void transferAll(SaveStream savestream, boolean flag)
    {
        transferRange(savestream, 0, idShorts.length, flag);
        if(flag)
        {
            for(int i = 0; i < 3; i++)
            {
                savestream.writeShort((short)activeIds[i]);
                savestream.writeShort((short)activeTypes[i]);
                // An empty slot writes a count of 0, so on load the entry loop below runs zero
                // times for it.
                if(activeIds[i] == -1 || activeData[i] == null)
                {
                    savestream.writeShort((short)0);
                    continue;
                }
                // Only every fourth entry's value at +3 is stored. For example, 12 entries save a
                // count of 3 and three values.
                savestream.writeShort((short)(activeData[i].length / 4));
                for(int k = 0; k < activeData[i].length; k += 4)
                    savestream.writeShort((short)activeData[i][k + 3]);

            }

        } else
        {
            for(int j = 0; j < 3; j++)
            {
                activeIds[j] = savestream.readShort();
                activeTypes[j] = savestream.readShort();
                // loadScriptNode runs before the saved values are read back into activeData[j].
                if(activeIds[j] != -1)
                    loadScriptNode(j, 0, activeIds[j]);
                short count = savestream.readShort();
                int l = 0;
                for(int i1 = 0; i1 < count; i1++)
                {
                    activeData[j][l + 3] = savestream.readShort();
                    l += 4;
                }

            }

        }
        if(flag)
        {
            savestream.writeShort((short)lineCount);
            savestream.writeShort((short)lineStart);
        } else
        {
            lineCount = savestream.readShort();
            lineStart = savestream.readShort();
        }
        for(int k = 0; k < 5; k++)
            if(flag)
            {
                savestream.writeShort((short)optionRanges[k][0]);
                savestream.writeShort((short)optionRanges[k][1]);
            } else
            {
                optionRanges[k][0] = savestream.readShort();
                optionRanges[k][1] = savestream.readShort();
            }

    }

    private static void resetRanges()
    {
        lineStart = 0;
        lineCount = 0;
    }

    public static int getRangeLow(int i)
    {
        // lineCount counts the valid range entries. Indices past it return Integer.MIN_VALUE.
        if(i < lineCount)
            return optionRanges[i][0];
        else
            return 0x80000000;
    }

    public static int getRangeHigh(int i)
    {
        if(i < lineCount)
            return optionRanges[i][1];
        else
            return 0x80000000;
    }

    public static void drawCenterIcon(CanvasPainter canvaspainter, int i, int j)
    {
        Sprite2 sprite = sprites[15];
        Sprite2.bindPainter(canvaspainter);
        // The frame cycles with actionTimer, and the position is converted from world to screen by
        // subtracting the scroll.
        sprite.drawAnimation(1, actionTimer % sprite.getFrameCount(1), i - dline, j - skyColor, 0);
    }

    public final byte[] loadBytes(int i)
    {
        return ResourceStore.readBytes(i);
    }

    public static void playSound(int i)
    {
        playVoice(i, false);
    }

    private static void playVoice(int i, boolean flag)
    {
        if(i < 0)
            return;
        if((currentPhase & 1) != 0)
        {
            // Any call within 1500 ms of the last accepted one is dropped, not queued.
            if(Clock.now() - lastVibrateTime < 1500L)
                return;
            lastVibrateTime = Clock.now();
            // A true flag loops the sound with no end until stopVoice or setVoice(false).
            if(flag)
                screenTable.setLoopCount(-1);
            else
                screenTable.setLoopCount(1);
            screenTable.play(menuOrder[i]);
        }
    }

    private static void stopVoice()
    {
        if((currentPhase & 1) != 0)
            screenTable.stop();
    }

    private static boolean isVoiceOn()
    {
        return (currentPhase & 1) != 0;
    }

    private static void setVoice(boolean flag)
    {
        if(flag)
        {
            currentPhase |= 1;
        } else
        {
            // Turning voice off also stops what is playing now. Turning it on starts nothing.
            currentPhase &= ~1;
            screenTable.stop();
        }
    }

    private static boolean isSoundOn()
    {
        return (currentPhase & 2) != 0;
    }

    private static void handleMenuInput()
    {
        if(isReleased(513))
        {
            // Adding 4 before the modulo keeps the index non-negative when stepping back from 0.
            // Entry 3 is skipped under the same condition that hides it in drawOptionsList. Only
            // one entry can be hidden, so a single extra step is enough.
            eventTimer = (eventTimer - 1 + 4) % 4;
            if(eventTimer == 3 && (lastMapRow == -1 || mode == 14))
                eventTimer = (eventTimer - 1 + 4) % 4;
            // Clears input so one press moves the cursor only one row.
            resetInput(0);
        } else
        if(isReleased(32770))
        {
            eventTimer = (eventTimer + 1 + 4) % 4;
            if(eventTimer == 3 && (lastMapRow == -1 || mode == 14))
                eventTimer = (eventTimer + 1 + 4) % 4;
            resetInput(0);
        } else
        if(isPressed(4144))
        {
            resetInput(0);
            switch(eventTimer)
            {
            default:
                break;

            case 2:
                enabled = !enabled;
                break;

            case 3:
                setState(18);
                break;

            case 0:
                // If this turns voice off, the following playVoice call does nothing because bit 1
                // is already cleared.
                setVoice(!isVoiceOn());
                if(inGame)
                    playVoice(1, false);
                else
                    playVoice(4, true);
                break;

            case 1:
                boolean flag = !isSoundOn();
                if(flag)
                    currentPhase |= 2;
                else
                    currentPhase &= ~2;
                break;
            }
        }
    }

    private static void drawMainMenu(CanvasPainter canvaspainter)
    {
        TextRenderer.setFont(fontHighlight);
        int i = TextRenderer.getLineHeight();
        int j = 4 + i;
        clearScreen(canvaspainter);
        // Anything below the game area on taller screens is filled in colour 0.
        if(Canvas2.height > Canvas2.gameHeight)
        {
            canvaspainter.setThickness(0);
            canvaspainter.clearRect(0, Canvas2.gameHeight, Canvas2.width, Canvas2.height - Canvas2.gameHeight);
        }
        TextRenderer.setFont(loadedImage);
        int k = Canvas2.width;
        int l = 4;
        if(inGame)
            l--;
        if(lastMapRow == -1 || mode == 14)
            l--;
        // The panel height is one (line height + 4) row per entry, plus 4. With 12 px lines and 4
        // entries it is 16*4+4=68.
        int i1 = j * l + 4;
        sprites[54].drawFrame(0, 0, 0, 0);
        sprites[53].drawFrameAnchored(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
        Sprite2 sprite = sprites[2];
        int j1 = k >> 1;
        drawTintedBar(canvaspainter, -436207616, 0, 80, k, 20);
        drawTintedBar(canvaspainter, -1442840576, 0, 100, k, i1);
        sprite.drawFrame(4, Canvas2.width >> 1, 80, 0);
        sprite.drawFrame(4, Canvas2.width >> 1, 99, 0);
        sprite.drawFrame(4, Canvas2.width >> 1, (100 + i1) - 1, 0);
        TextRenderer.setFont(fontHighlight);
        // The shift applies to (20 - i), centring the text in the 20 px band at y 80. A 12 px line
        // gives y 84.
        drawSlot(276, j1, 80 + (20 - i >> 1), 1);
        drawOptionsList(canvaspainter, j1, 100);
    }

    private static void drawOptionsList(CanvasPainter canvaspainter, int i, int j)
    {
        TextRenderer.setFont(fontHighlight);
        int k = TextRenderer.getLineHeight() + 4;
        j += 4;
        // The highlight bar is one row pitch tall and moves by eventTimer rows. Its x is shifted
        // left by half the width, so a centred i gives a full-width bar.
        drawTintedBar(canvaspainter, -1435340174, i - (Canvas2.width >> 1), (j + k * eventTimer) - 2, Canvas2.width, k);
        TextRenderer.setFont(eventTimer != 0 ? loadedImage : fontHighlight);
        drawSlot(isVoiceOn() ? 299 : 298, i, j, 1);
        j += k;
        TextRenderer.setFont(eventTimer != 1 ? loadedImage : fontHighlight);
        drawSlot(isSoundOn() ? 302 : 301, i, j, 1);
        j += k;
        Object font = eventTimer != 2 ? loadedImage : fontHighlight;
        TextRenderer.setFont(font);
        drawSlot(enabled ? 621 : 622, i, j, 1);
        if(lastMapRow != -1 && mode != 14)
        {
            j += k;
            font = eventTimer != 3 ? loadedImage : fontHighlight;
            TextRenderer.setFont(font);
            drawSlot(288, i, j, 1);
        }
        drawSideIcons(canvaspainter, 4, 3);
    }

    private static void drawHelpScreen(CanvasPainter canvaspainter)
    {
        clearScreen(canvaspainter);
        int i = Canvas2.width >> 1;
        Object font = fontHighlight;
        TextRenderer.setFont(font);
        drawSlot(288, i, 20, 1);
        font = loadedImage;
        TextRenderer.setFont(font);
        drawSlot(286, Canvas2.width / 2, Canvas2.height / 2, 3);
        drawSideIcons(canvaspainter, 4, 5);
    }

    private static void buildHeader()
    {
        // The +4 reserves room for the two "||" separators.
        int i = TextRenderer.getText(625, null).length() + TextRenderer.getText(626, null).length() + TextRenderer.getText(338, null).length() + 4;
        RenderTarget renderstring = new RenderTarget(i, 0);
        renderstring.append(TextRenderer.getText(625, null));
        renderstring.append("||");
        renderstring.append(TextRenderer.getText(626, null));
        renderstring.append("||");
        renderstring.append(TextRenderer.getText(338, null));
        initSlider(renderstring, Layout.textWidth, Layout.textHeight);
    }

    private static void drawTitle(CanvasPainter canvaspainter)
    {
        clearScreen(canvaspainter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawFooter(canvaspainter);
    }

    private static void drawFooter(CanvasPainter canvaspainter)
    {
        drawStatusBar(canvaspainter, 277, -1, 3);
        drawSliderArrows(Layout.boxTop, Layout.boxHeight);
        drawSliderBar(Canvas2.width >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initList(int i, int j)
    {
        cursorSlot = i;
        TextRenderer.getText(j, listFont2);
        TextRenderer.setFont(loadedImage);
        pendingIcon = TextRenderer.getLineHeight();
        listWidths = TextRenderer.wrapText(listFont2, bottomLimit);
        activeIcon = listWidths[0];
        idleTicks = threeQuarterHeight / pendingIcon;
        pendingHold = 0;
        holdFlag = 1;
        // holdFlagB is the last page index, that is the page count rounded up, minus one. With 25
        // lines and 10 rows per page it is 25/10-1=1, and the remainder bumps it to 2.
        holdFlagB = activeIcon / idleTicks - 1;
        if(activeIcon % idleTicks != 0)
            holdFlagB++;
        // The last page shows only the leftover lines. For example, page 2 of 25 starts at line
        // 21, so it gets 25%10=5 rows. Lines are counted from 1 because listWidths[0] holds the
        // line count.
        if((holdFlag + idleTicks) - 1 > activeIcon)
            idleTicks = activeIcon % idleTicks;
    }

    private static void scrollList()
    {
        if(isHeld(2052))
        {
            pendingHold--;
            if(pendingHold < 0)
                pendingHold = 0;
            // Start again from a full page, since the previous page may have shrunk idleTicks.
            idleTicks = threeQuarterHeight / pendingIcon;
            holdFlag = pendingHold * idleTicks + 1;
            if((holdFlag + idleTicks) - 1 > activeIcon)
                idleTicks = activeIcon % idleTicks;
        }
        if(isHeld(8200))
        {
            pendingHold++;
            if(pendingHold > holdFlagB)
                pendingHold = holdFlagB;
            idleTicks = threeQuarterHeight / pendingIcon;
            holdFlag = pendingHold * idleTicks + 1;
            if((holdFlag + idleTicks) - 1 > activeIcon)
                idleTicks = activeIcon % idleTicks;
        }
    }

    private static void drawListWithScroll(CanvasPainter canvaspainter)
    {
        try
        {
            Sprite2.bindPainter(canvaspainter);
            int i = quarterHeight;
            sprites[64].drawFrame(0, Canvas2.width >> 1, Canvas2.height >> 1, 0);
            sprites[2].drawFrame(4, Canvas2.width >> 1, i, 0);
            sprites[2].drawFrame(4, Canvas2.width >> 1, (Canvas2.height - i) + (pendingIcon >> 1), 0);
            if(cursorSlot != -1)
            {
                Object font = fontHighlight;
                TextRenderer.setFont(font);
                readAndDraw(cursorSlot, Canvas2.width >> 1, 14, Canvas2.width, 1);
            }
            Object font = loadedImage;
            TextRenderer.setFont(font);
            // Division binds tighter than the shift, so this is half the rows per page. A single
            // short page is centred vertically, otherwise it starts one row below the top.
            if(holdFlagB == 0 && idleTicks <= threeQuarterHeight / pendingIcon >> 1)
                originY2 = (Canvas2.height >> 1) - pendingIcon * (idleTicks >> 1);
            else
                originY2 = i + pendingIcon;
            TextRenderer.drawLines(listFont2, listWidths, holdFlag, idleTicks, Canvas2.width >> 1, originY2 - 8, 1);
            i -= 13;
            if(holdFlagB > 0)
            {
                for(int j = 0; j <= holdFlagB; j++)
                {
                    // Page dots are 14 px apart and centred on the screen. The arrows below sit 10
                    // px outside the first and last dot.
                    int l = (Canvas2.width >> 1) - ((holdFlagB * 14) >> 1) + j * 14;
                    sprites[2].drawAnimation(3, 0, l, (Canvas2.height - i) + 14, 0);
                }

                int k1 = (Canvas2.width >> 1) - ((holdFlagB * 14) >> 1) + 14 * pendingHold;
                int j1 = sprites[2].getFrameCount(2);
                sprites[2].drawAnimation(2, nextMode % j1, k1, (Canvas2.height - i) + 14, 0);
            }
            if(holdFlagB > 0)
                if(pendingHold != 0)
                {
                    if(isHeld(2052))
                        sprites[2].drawFrame(34, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                    else
                        sprites[2].drawFrame(25, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(38, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                }
            if(holdFlagB > 0)
                if(pendingHold != holdFlagB)
                {
                    if(isHeld(8200))
                        sprites[2].drawFrame(33, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Canvas2.height - i) + 3, 0);
                    else
                        sprites[2].drawFrame(24, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Canvas2.height - i) + 3, 0);
                } else
                {
                    sprites[2].drawFrame(37, ((Canvas2.width >> 1) - ((holdFlagB * 14) >> 1) + 10) + 14 * holdFlagB, (Canvas2.height - i) + 3, 0);
                }
            drawSideIcons(canvaspainter, 11, -1);
        }
        catch(Exception exception)
        {
            System.out.println("ex:" + exception);
            exception.printStackTrace();
        }
    }

    private static void addCameraBits(int i)
    {
        cameraX |= i;
    }

    public static boolean isSelected(int i)
    {
        // Uses & so both sides are always evaluated. True only while enabled and a requested bit
        // is down, not already active and not yet consumed.
        return enabled & (lastMenu & ~mapScroll & ~lastSlot & i) != 0;
    }

    public static void addActiveKey(int i)
    {
        lastSlot |= i;
    }

    public static void tryOpenItem(int i, int j, int k)
    {
        if(paletteDirty)
            return;
        if(!enabled)
            return;
        if((lastSlot & i) != 0)
            return;
        if((lastMenu & i) == 0 || mapScroll != 0)
            return;
        RenderTarget renderstring = new RenderTarget();
        if(j != -1 && (i & 1) == 0)
        {
            renderstring = null;
            if(j == 594)
            {
                renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(634, null));
            } else
            {
                if(j == 583)
                {
                    renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(629, null));
                }
                if(j == 585)
                {
                    renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(632, null));
                }
                if(j == 587 || j == 589 || j == 590)
                {
                    renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(633, null));
                }
                if(j == 599 || j == 602 || j == 603)
                {
                    renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(631, null));
                }
                if(j == 584 || j == 586)
                    renderstring = TextRenderer.getText(j, null).concat(TextRenderer.getText(635, null));
            }
            if(renderstring == null)
                renderstring = TextRenderer.getText(j, null);
        } else
        {
            renderstring = null;
        }
        RenderTarget hint = renderstring;
        // Bits that are already active are dropped. If none are left, nothing changes.
        int l = i;
        if((mapScroll & l) != 0)
            l &= ~(mapScroll & l);
        int i1 = l;
        if(i1 == 0)
            return;
        keyColumn = 0;
        keyStep = 0;
        autoRepeat = true;
        keyRepeatCount = 1;
        cameraX = 0;
        mapScroll |= i1;
        // Bits in this mask keep their hint for later. Others show it at once and are cleared
        // right away, which also marks them held so they do not fire again.
        if((i1 & 0x397dfe) != 0)
            stateBuffer = hint;
        else
        if(hint != null)
        {
            showText(hint);
            heldMask = 0;
            clearActiveKey(i1);
        }
        // Matches only when exactly one of these bits remains.
        switch(i1)
        {
        default:
            break;

        case 1:
            keyMask = 0;
            break;

        case 16:
        case 16384:
            pendingFocus = findUnitById(k);
            if(pendingFocus == null)
            {
                // A missing unit clears the bit without marking it held, so it can trigger again.
                // Case 8192 marks it held.
                clearActiveKeyBits(i1);
                break;
            }
            pendingItem = newActor(5);
            pendingItem.kind = 62;
            pendingItem.setAction(12);
            pendingItem.posX = pendingFocus.posX;
            pendingItem.posY = pendingFocus.posY;
            // The marker is placed above the unit, 34 px up for 16384 and 68 px up for 16.
            if(i1 == 16384)
                pendingItem.posY -= 34;
            else
                pendingItem.posY -= 68;
            pendingItem.speed = 2;
            addActor(pendingItem);
            break;

        case 8192:
            pendingFocus = findUnitById(k);
            if(pendingFocus == null)
                clearActiveKey(i1);
            break;
        }
    }

    /**
     * Unlike clearActiveKeyBits, this also releases the key and marks it consumed.
     */
    private static void clearActiveKey(int i)
    {
        if((mapScroll & i) == 0)
            return;
        clearActiveKeyBits(i);
        lastMenu &= ~i;
        lastSlot |= i;
    }

    private static void clearActiveKeyBits(int i)
    {
        if((mapScroll & i) == 0)
        {
            return;
        } else
        {
            mapScroll &= ~i;
            if(pendingItem != null)
            {
                // The marker actor belongs to the active state and goes away with it.
                removeActor(pendingItem);
                pendingItem = null;
            }
            cameraX = 0;
            return;
        }
    }

    private static void drawPromoScreen(CanvasPainter canvaspainter)
    {
        clearScreen(canvaspainter);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawStatusBar(canvaspainter, 278, -1, 3);
        drawSliderArrows(Layout.boxTop, Layout.boxHeight);
        drawSliderBar(Canvas2.width >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initSlider(RenderTarget renderstring, int i, int j)
    {
        keyBuffer = renderstring;
        keyBounds = TextRenderer.wrapText(renderstring, i);
        levelCap = keyBounds[0];
        Object font = loadedImage;
        TextRenderer.setFont(font);
        levelStep = j / TextRenderer.getLineHeight();
        // Lines per page never exceed the total, so short text shows as one page.
        levelStep = levelStep <= levelCap ? levelStep : levelCap;
        currentLevel2 = 1;
    }

    private static void handleSlider()
    {
        if(isReleased(513))
        {
            resetInput(0);
            // Going back a page is clamped to the first line.
            if(currentLevel2 > levelStep)
                currentLevel2 -= levelStep;
            else
                currentLevel2 = 1;
        }
        if(isReleased(32770))
        {
            resetInput(0);
            // Advances a page while a full page still remains, otherwise snaps so the last page
            // ends at levelCap. With 23 lines and 10 per page, 1 becomes 11, then 14, which shows
            // lines 14 to 23.
            if((currentLevel2 + 2 * levelStep) - 1 < levelCap)
                currentLevel2 += levelStep;
            else
                currentLevel2 = (levelCap - levelStep) + 1;
        }
    }

    private static void drawSliderBar(int i, int j, int k, int l, int i1)
    {
        if(keyBuffer != null)
        {
            Object font = loadedImage;
            TextRenderer.setFont(font);
            // The text block is centred vertically inside the box of height k.
            TextRenderer.drawLines(keyBuffer, keyBounds, currentLevel2, levelStep, i, j + ((k - l) >> 1), i1);
        }
    }

    private static void drawSliderArrows(int i, int j)
    {
        Sprite2 sprite = sprites[2];
        if(currentLevel2 > 1)
            sprite.drawFrame(0, Canvas2.width >> 1, i + 2, 0);
        // The down arrow is shown only while lines remain past the current page.
        if(currentLevel2 + levelStep - 1 < levelCap)
            sprite.drawFrame(2, Canvas2.width >> 1, (i + j) - 2, 0);
    }

    private static void advanceTimer()
    {
        if(!menuOpen)
        {
            return;
        }
        else
        {
            // bonusA accumulates frameDelta only while the timer runs.
            bonusA += frameDelta;
            return;
        }
    }

    private static void transferStats(SaveStream savestream, boolean flag)
    {
        // Four ints then a short, and the load side must read them in the same order.
        if(flag)
        {
            savestream.writeInt(bonusA);
            savestream.writeInt(bonusB);
            savestream.writeInt(animTick);
            savestream.writeInt(bonus);
            savestream.writeShort(combo);
            return;
        } else
        {
            bonusA = savestream.readInt();
            bonusB = savestream.readInt();
            animTick = savestream.readInt();
            bonus = savestream.readInt();
            combo = savestream.readShort();
            return;
        }
    }

    static void setEventFlag(short flagIndex)
    {
        // Java masks the shift count to 5 bits, so flagIndex must be 0..31 or it wraps onto a
        // lower bit. Only the first set marks the flag dirty and resets idleCount.
        if((eventFlags & 1 << flagIndex) == 0)
        {
            eventFlags |= 1 << flagIndex;
            messageFlags |= 1 << flagIndex;
            idleCount = 0;
        }
    }

    private static void openMoreGames()
    {
        animation = new MoreGamesView(Canvas2.width, Canvas2.height);
        animation.setContent(Assets.load("/moregames"));
        // The view takes five font slots in this order, and slot 4 holds the disabled font.
        Object fonts[] = new Object[5];
        fonts[0] = loadedImage;
        fonts[1] = loadedImage;
        fonts[2] = fontHighlight;
        fonts[3] = loadedImage;
        fonts[4] = disabledFont;
        animation.setFonts(fonts);
    }

}
