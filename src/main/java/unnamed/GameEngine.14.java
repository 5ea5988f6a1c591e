package unnamed;

public final class GameEngine
    implements Tickable, Drawable, ViewMetrics
{

    private static boolean started = false;

    private static int scrollStep;

    static int hintTick;

    private static int pressedKeys;

    private static int frameCount;

    private static int menuCount;

    private static int cursorRow;

    private static int cursorCol;

    private static int menuIndex;

    private static int applyFocus;

    private static int lastKey;

    private static Bitmap currentScreen;

    private static CanvasPainter activeMenu;

    private static final String optionNames[] = {
        "HPDH_OPTIONS", "HPDH_SAVE"
    };

    static int scrollX;

    static int scrollY;

    private static int offsetX;

    private static int frameCounter2;

    private static int cursorY;

    private static int delayTimer;

    private static int lastAction;

    private static PendingBlit tileCache[] = new PendingBlit[24];

    private static byte byteBuffer[] = new byte[8];

    static int firstActive = 0;

    static Sprite targetSprite;

    static int flags3;

    private static RenderTarget scratchText = new RenderTarget();

    static int footerState = 0;

    public static final int attributeOrder[] = {
        0, 4, 2
    };

    public static int pageIndex = 0;

    public static int pageCount;

    private static boolean inMenu = false;

    private static boolean slotFlags[];

    private static int originY2;

    private static boolean waiting;

    private static boolean suspended;

    private static boolean finished;

    private static int comboTable[][] = {
        {461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
        {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}
    };

    // Tangent steps scaled by 10000, indexed by the number of subdivisions
    private static int tangentTable[][] = {
        null, null, {10000}, null, {4142, 10000, 24142}, null,
        {2679, 5773, 10000, 17320, 37320}
    };

    private static int animFrame;

    public static Object fontNormal;

    private static Object fontTitle;

    private static Object fontHighlight;

    private static Object disabledFont;

    static Sprite2 sprites[];

    private static int lastMapRow;

    static boolean dirty;

    private static short idShorts[];

    static int activeIds[];

    static int activeTypes[];

    private static int activeData[][];

    private static int frameTick;

    private static int optionRanges[][];

    static int frameCounter;

    static int rangeIndex;

    private static byte flags;

    private static SoundPlayer gameDisplay;

    private static int vibrationPattern[];

    private static long lastVibrateTime;

    private static int menuCursor;

    private static int pendingIcon;

    private static int listPos;

    private static int listStart;

    private static int listMax;

    private static RenderTarget listText;

    private static short listWidths[];

    private static int listRowH;

    private static int listCount;

    private static int listVisible;

    private static int listKey;

    private static int listTop;

    private static int listHeight;

    public static int cameraX;

    private static boolean enabled;

    private static int keyDown;

    private static int keyHeld;

    static int activeKeys;

    private static Sprite currentItem;

    private static Sprite pendingItem;

    private static RenderTarget hintText;

    private static int keyMask;

    static int flushCount;

    private static int frameCounter3;

    private static int animIndex;

    private static boolean autoRepeat;

    private static RenderTarget levelFont;

    private static short levelWidths[];

    private static int currentLevel2;

    private static int levelCap;

    private static int levelStep;

    private static boolean timerActive;

    private static int bonusA;

    private static int bonusB;

    private static int animTick;

    public static int bonus;

    private static short combo;

    public static int eventFlags;

    private static int dirtyFlags;

    private static int idleTicks;

    private static MenuView animator;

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
                // activateSlot runs before the saved values are read back into activeData[j].
                if(activeIds[j] != -1)
                    activateSlot(j, 0, activeIds[j]);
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
            savestream.writeShort((short)frameCounter);
            savestream.writeShort((short)rangeIndex);
        } else
        {
            frameCounter = savestream.readShort();
            rangeIndex = savestream.readShort();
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
        rangeIndex = 0;
        frameCounter = 0;
    }

    public static int getRangeLow(int i)
    {
        // frameCounter counts the valid range entries. Indices past it return Integer.MIN_VALUE.
        if(i < frameCounter)
            return optionRanges[i][0];
        else
            return 0x80000000;
    }

    public static int getRangeHigh(int i)
    {
        if(i < frameCounter)
            return optionRanges[i][1];
        else
            return 0x80000000;
    }

    public static void drawCenterIcon(CanvasPainter canvaspainter, int i, int j)
    {
        Sprite2 sprite = sprites[15];
        Sprite2.setPainter(canvaspainter);
        // The frame cycles with frameTick, and the position is converted from world to screen by
        // subtracting the scroll.
        sprite.drawFrame(1, frameTick % sprite.getFrameCount(1), i - scrollX, j - scrollY, 0);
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
        if((flags & 1) != 0)
        {
            // Any call within 1500 ms of the last accepted one is dropped, not queued.
            if(Clock.now() - lastVibrateTime < 1500L)
                return;
            lastVibrateTime = Clock.now();
            // A true flag loops the sound with no end until stopVoice or setVoice(false).
            if(flag)
                gameDisplay.setLoopCount(-1);
            else
                gameDisplay.setLoopCount(1);
            gameDisplay.play(vibrationPattern[i]);
        }
    }

    private static void stopVoice()
    {
        if((flags & 1) != 0)
            gameDisplay.stop();
    }

    private static boolean isVoiceOn()
    {
        return (flags & 1) != 0;
    }

    private static void setVoice(boolean flag)
    {
        if(flag)
        {
            flags |= 1;
        } else
        {
            // Turning voice off also stops what is playing now. Turning it on starts nothing.
            flags &= ~1;
            gameDisplay.stop();
        }
    }

    private static boolean isSoundOn()
    {
        return (flags & 2) != 0;
    }

    private static void handleMenuInput()
    {
        if(isReleased(513))
        {
            // Adding 4 before the modulo keeps the index non-negative when stepping back from 0.
            // Entry 3 is skipped under the same condition that hides it in drawOptionsList. Only
            // one entry can be hidden, so a single extra step is enough.
            menuCursor = (menuCursor - 1 + 4) % 4;
            if(menuCursor == 3 && (lastMapRow == -1 || applyFocus == 14))
                menuCursor = (menuCursor - 1 + 4) % 4;
            // Clears input so one press moves the cursor only one row.
            resetInput(0);
        } else
        if(isReleased(32770))
        {
            menuCursor = (menuCursor + 1 + 4) % 4;
            if(menuCursor == 3 && (lastMapRow == -1 || applyFocus == 14))
                menuCursor = (menuCursor + 1 + 4) % 4;
            resetInput(0);
        } else
        if(isPressed(4144))
        {
            resetInput(0);
            switch(menuCursor)
            {
            default:
                break;

            case 2:
                enabled = !enabled;
                break;

            case 3:
                changeState(18);
                break;

            case 0:
                // If this turns voice off, the following playVoice call does nothing because bit 1
                // is already cleared.
                setVoice(!isVoiceOn());
                if(inMenu)
                    playVoice(1, false);
                else
                    playVoice(4, true);
                break;

            case 1:
                boolean flag = !isSoundOn();
                if(flag)
                    flags |= 2;
                else
                    flags &= ~2;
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
            canvaspainter.setColor(0);
            canvaspainter.fillRect(0, Canvas2.gameHeight, Canvas2.width, Canvas2.height - Canvas2.gameHeight);
        }
        TextRenderer.setFont(fontNormal);
        int k = Canvas2.width;
        int l = 4;
        if(inMenu)
            l--;
        if(lastMapRow == -1 || applyFocus == 14)
            l--;
        // The panel height is one (line height + 4) row per entry, plus 4. With 12 px lines and 4
        // entries it is 16*4+4=68.
        int i1 = j * l + 4;
        sprites[54].drawAnimation(0, 0, 0, 0);
        sprites[53].drawModule(animFrame >= 0 ? animFrame : 0, ViewMetrics.halfWidth, 5, 1);
        Sprite2 sprite = sprites[2];
        int j1 = k >> 1;
        drawShaded(canvaspainter, -436207616, 0, 80, k, 20);
        drawShaded(canvaspainter, -1442840576, 0, 100, k, i1);
        sprite.drawAnimation(4, Canvas2.width >> 1, 80, 0);
        sprite.drawAnimation(4, Canvas2.width >> 1, 99, 0);
        sprite.drawAnimation(4, Canvas2.width >> 1, (100 + i1) - 1, 0);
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
        // The highlight bar is one row pitch tall and moves by menuCursor rows. Its x is shifted
        // left by half the width, so a centred i gives a full-width bar.
        drawShaded(canvaspainter, -1435340174, i - (Canvas2.width >> 1), (j + k * menuCursor) - 2, Canvas2.width, k);
        TextRenderer.setFont(menuCursor != 0 ? fontNormal : fontHighlight);
        drawSlot(isVoiceOn() ? 299 : 298, i, j, 1);
        j += k;
        TextRenderer.setFont(menuCursor != 1 ? fontNormal : fontHighlight);
        drawSlot(isSoundOn() ? 302 : 301, i, j, 1);
        j += k;
        Object font = menuCursor != 2 ? fontNormal : fontHighlight;
        TextRenderer.setFont(font);
        drawSlot(enabled ? 621 : 622, i, j, 1);
        if(lastMapRow != -1 && applyFocus != 14)
        {
            j += k;
            font = menuCursor != 3 ? fontNormal : fontHighlight;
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
        font = fontNormal;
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
        renderstring.appendText("||");
        renderstring.append(TextRenderer.getText(626, null));
        renderstring.appendText("||");
        renderstring.append(TextRenderer.getText(338, null));
        initSlider(renderstring, Layout.textWidth, Layout.textHeight);
    }

    private static void drawTitle(CanvasPainter canvaspainter)
    {
        clearScreen(canvaspainter);
        sprites[54].drawAnimation(0, 0, 0, 0);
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
        pendingIcon = i;
        TextRenderer.getText(j, listText);
        TextRenderer.setFont(fontNormal);
        listRowH = TextRenderer.getLineHeight();
        listWidths = TextRenderer.wrapText(listText, listKey);
        listCount = listWidths[0];
        listVisible = listHeight / listRowH;
        listPos = 0;
        listStart = 1;
        // listMax is the last page index, that is the page count rounded up, minus one. With 25
        // lines and 10 rows per page it is 25/10-1=1, and the remainder bumps it to 2.
        listMax = listCount / listVisible - 1;
        if(listCount % listVisible != 0)
            listMax++;
        // The last page shows only the leftover lines. For example, page 2 of 25 starts at line
        // 21, so it gets 25%10=5 rows. Lines are counted from 1 because listWidths[0] holds the
        // line count.
        if((listStart + listVisible) - 1 > listCount)
            listVisible = listCount % listVisible;
    }

    private static void scrollList()
    {
        if(isHeld(2052))
        {
            listPos--;
            if(listPos < 0)
                listPos = 0;
            // Start again from a full page, since the previous page may have shrunk listVisible.
            listVisible = listHeight / listRowH;
            listStart = listPos * listVisible + 1;
            if((listStart + listVisible) - 1 > listCount)
                listVisible = listCount % listVisible;
        }
        if(isHeld(8200))
        {
            listPos++;
            if(listPos > listMax)
                listPos = listMax;
            listVisible = listHeight / listRowH;
            listStart = listPos * listVisible + 1;
            if((listStart + listVisible) - 1 > listCount)
                listVisible = listCount % listVisible;
        }
    }

    private static void drawListWithScroll(CanvasPainter canvaspainter)
    {
        try
        {
            Sprite2.setPainter(canvaspainter);
            int i = listTop;
            sprites[64].drawAnimation(0, Canvas2.width >> 1, Canvas2.height >> 1, 0);
            sprites[2].drawAnimation(4, Canvas2.width >> 1, i, 0);
            sprites[2].drawAnimation(4, Canvas2.width >> 1, (Canvas2.height - i) + (listRowH >> 1), 0);
            if(pendingIcon != -1)
            {
                Object font = fontHighlight;
                TextRenderer.setFont(font);
                drawRect(pendingIcon, Canvas2.width >> 1, 14, Canvas2.width, 1);
            }
            Object font = fontNormal;
            TextRenderer.setFont(font);
            // Division binds tighter than the shift, so this is half the rows per page. A single
            // short page is centred vertically, otherwise it starts one row below the top.
            if(listMax == 0 && listVisible <= listHeight / listRowH >> 1)
                originY2 = (Canvas2.height >> 1) - listRowH * (listVisible >> 1);
            else
                originY2 = i + listRowH;
            TextRenderer.drawLines(listText, listWidths, listStart, listVisible, Canvas2.width >> 1, originY2 - 8, 1);
            i -= 13;
            if(listMax > 0)
            {
                for(int j = 0; j <= listMax; j++)
                {
                    // Page dots are 14 px apart and centred on the screen. The arrows below sit 10
                    // px outside the first and last dot.
                    int l = (Canvas2.width >> 1) - ((listMax * 14) >> 1) + j * 14;
                    sprites[2].drawFrame(3, 0, l, (Canvas2.height - i) + 14, 0);
                }

                int k1 = (Canvas2.width >> 1) - ((listMax * 14) >> 1) + 14 * listPos;
                int j1 = sprites[2].getFrameCount(2);
                sprites[2].drawFrame(2, cursorCol % j1, k1, (Canvas2.height - i) + 14, 0);
            }
            if(listMax > 0)
                if(listPos != 0)
                {
                    if(isHeld(2052))
                        sprites[2].drawAnimation(34, ((Canvas2.width >> 1) - ((listMax * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                    else
                        sprites[2].drawAnimation(25, ((Canvas2.width >> 1) - ((listMax * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                } else
                {
                    sprites[2].drawAnimation(38, ((Canvas2.width >> 1) - ((listMax * 14) >> 1)) - 10, (Canvas2.height - i) + 3, 0);
                }
            if(listMax > 0)
                if(listPos != listMax)
                {
                    if(isHeld(8200))
                        sprites[2].drawAnimation(33, ((Canvas2.width >> 1) - ((listMax * 14) >> 1) + 10) + 14 * listMax, (Canvas2.height - i) + 3, 0);
                    else
                        sprites[2].drawAnimation(24, ((Canvas2.width >> 1) - ((listMax * 14) >> 1) + 10) + 14 * listMax, (Canvas2.height - i) + 3, 0);
                } else
                {
                    sprites[2].drawAnimation(37, ((Canvas2.width >> 1) - ((listMax * 14) >> 1) + 10) + 14 * listMax, (Canvas2.height - i) + 3, 0);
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
        return enabled & (keyDown & ~activeKeys & ~keyHeld & i) != 0;
    }

    public static void addActiveKey(int i)
    {
        keyHeld |= i;
    }

    public static void tryOpenItem(int i, int j, int k)
    {
        if(dirty)
            return;
        if(!enabled)
            return;
        if((keyHeld & i) != 0)
            return;
        if((keyDown & i) == 0 || activeKeys != 0)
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
        if((activeKeys & l) != 0)
            l &= ~(activeKeys & l);
        int i1 = l;
        if(i1 == 0)
            return;
        frameCounter3 = 0;
        animIndex = 0;
        autoRepeat = true;
        flushCount = 1;
        cameraX = 0;
        activeKeys |= i1;
        // Bits in this mask keep their hint for later. Others show it at once and are cleared
        // right away, which also marks them held so they do not fire again.
        if((i1 & 0x397dfe) != 0)
            hintText = hint;
        else
        if(hint != null)
        {
            setHint(hint);
            hintTick = 0;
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
            currentItem = findUnitById(k);
            if(currentItem == null)
            {
                // A missing unit clears the bit without marking it held, so it can trigger again.
                // Case 8192 marks it held.
                clearActiveKeyBits(i1);
                break;
            }
            pendingItem = newActor(5);
            pendingItem.kind = 62;
            pendingItem.setAction(12);
            pendingItem.posX = currentItem.posX;
            pendingItem.posY = currentItem.posY;
            // The marker is placed above the unit, 34 px up for 16384 and 68 px up for 16.
            if(i1 == 16384)
                pendingItem.posY -= 34;
            else
                pendingItem.posY -= 68;
            pendingItem.layer = 2;
            addActor(pendingItem);
            break;

        case 8192:
            currentItem = findUnitById(k);
            if(currentItem == null)
                clearActiveKey(i1);
            break;
        }
    }

    /**
     * Unlike clearActiveKeyBits, this also releases the key and marks it consumed.
     */
    private static void clearActiveKey(int i)
    {
        if((activeKeys & i) == 0)
            return;
        clearActiveKeyBits(i);
        keyDown &= ~i;
        keyHeld |= i;
    }

    private static void clearActiveKeyBits(int i)
    {
        if((activeKeys & i) == 0)
        {
            return;
        } else
        {
            activeKeys &= ~i;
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
        sprites[54].drawAnimation(0, 0, 0, 0);
        drawStatusBar(canvaspainter, 278, -1, 3);
        drawSliderArrows(Layout.boxTop, Layout.boxHeight);
        drawSliderBar(Canvas2.width >> 1, Layout.boxTop, Layout.boxHeight, Layout.textHeight, 1);
    }

    private static void initSlider(RenderTarget renderstring, int i, int j)
    {
        levelFont = renderstring;
        levelWidths = TextRenderer.wrapText(renderstring, i);
        levelCap = levelWidths[0];
        Object font = fontNormal;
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
        if(levelFont != null)
        {
            Object font = fontNormal;
            TextRenderer.setFont(font);
            // The text block is centred vertically inside the box of height k.
            TextRenderer.drawLines(levelFont, levelWidths, currentLevel2, levelStep, i, j + ((k - l) >> 1), i1);
        }
    }

    private static void drawSliderArrows(int i, int j)
    {
        Sprite2 sprite = sprites[2];
        if(currentLevel2 > 1)
            sprite.drawAnimation(0, Canvas2.width >> 1, i + 2, 0);
        // The down arrow is shown only while lines remain past the current page.
        if(currentLevel2 + levelStep - 1 < levelCap)
            sprite.drawAnimation(2, Canvas2.width >> 1, (i + j) - 2, 0);
    }

    private static void advanceTimer()
    {
        if(!timerActive)
        {
            return;
        }
        else
        {
            // bonusA accumulates scrollStep only while the timer runs.
            bonusA += scrollStep;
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
        // lower bit. Only the first set marks the flag dirty and resets idleTicks.
        if((eventFlags & 1 << flagIndex) == 0)
        {
            eventFlags |= 1 << flagIndex;
            dirtyFlags |= 1 << flagIndex;
            idleTicks = 0;
        }
    }

    private static void openMoreGames()
    {
        animator = new MoreGamesView(Canvas2.width, Canvas2.height);
        animator.setContent(Assets.load("/moregames"));
        // The view takes five font slots in this order, and slot 4 holds the disabled font.
        Object fonts[] = new Object[5];
        fonts[0] = fontNormal;
        fonts[1] = fontNormal;
        fonts[2] = fontHighlight;
        fonts[3] = fontNormal;
        fonts[4] = disabledFont;
        animator.setFonts(fonts);
    }

}
