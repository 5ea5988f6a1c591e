package unnamed;

/*
 * Per-frame input handling for menus and screens, resource and item helpers,
 * and a code lookup table.
 */
public final class GameEngine implements Tickable, Drawable, ViewMetrics {
    private static boolean enabled = false;
    static int keyMask;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutMargin;
    private static int advanceTimer;
    private static boolean repaintNeeded = false;
    private static Bitmap background;
    private static CanvasPainter canvas;
    private static boolean showOverlay;
    private static int anchorX;
    private static int anchorY;
    private static int anchorMode;
    static int loadStep = 0;
    static Sprite player;
    static Sprite cursorSprite;
    static Sprite intentCursor;
    static Sprite cursorBackdrop;
    static int flags3;
    private static int lastChoice;
    /**
     * Six entries: markItemFlag uses slots 0 and 3, and transferItemFlags saves all of them.
     */
    private static short[] resourceLevels = new short[6];
    /**
     * Indexed by resource id 0..40; addResource routes id 40 to the bonus points instead.
     */
    static byte[] resourceCounts = new byte[41];
    private static int bonusPoints = 0;
    private static int cursorIndex;
    private static int itemCount;
    private static int subCursor;
    private static int subCount;
    private static int altCursor;
    private static int altCount;
    private static int lastInput;
    private static int altFlag;
    private static int upKeyMask;
    private static int downKeyMask;
    /**
     * -25 is the hidden resting position of the sliding banner used by screen 12.
     */
    private static int scrollOffset = -25;
    private static int animTimer = 0;
    private static int scrollTimer = 0;
    static int noticeCount = 0;
    private static int bannerHeight = 0;
    private static int fadeTarget = 0; // target bannerHeight to transition to
    private static int fadeStep = 8;
    public static int[] hitBox = null;
    public static int selectedHit = 0;
    public static int aboutPage;
    private static boolean inMenu = false;
    private static int selectedOption;
    /**
     * Menu order on screen 3; selectedOption indexes this array.
     */
    private static short[] actionIds = new short[]{282, 276, 277, 291};
    private static int hitCount;
    private static int lastPage;
    private static int comboCount;
    private static int bonusCount;
    private static int[] rowItemIds;
    private static int maxRows;
    private static boolean[] selectedFlags;
    private static int selectedCount;
    private static int delayTimer2;
    private static int visibleRows;
    private static int holdCount = 0;
    private static int firstRow = -1;
    private static int holdMax = 0;
    private static int holdDir = -1;
    static int attackLevel;
    static int defenseLevel;
    static int keyCount;
    private static int attackBonus;
    private static int defenseBonus;
    private static int editC;
    private static int baseA;
    private static int baseB;
    private static int baseC;
    private static int editStart;
    private static boolean addActiveKey;
    private static boolean canBuy;
    private static boolean getRangeLow;
    private static boolean getRangeHigh;
    private static boolean editing;
    private static int cooldown2;
    private static int[] listIndices;
    private static int infoIcon;
    private static int cursorIcon;
    private static boolean soundOn = false;
    private static int idleCounter = 0;
    // per entry: two ids, the item gained, then (amount, resource) pairs it costs
    private static int[][] drawMenuLayout = new int[][]{
            {461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
            {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13},
            {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int menuIndex;
    /**
     * Menu stack with room for four levels; menuIndex is the top.
     */
    private static int[] menuKind = new int[4];
    private static int[] menuCursor = new int[4];
    private static int[] rowB;
    private static int[] rowC;
    public static int activeArea;
    static Sprite2[] sprites;
    private static short[][] levelData;
    private static int currentLevel;
    private static short[] tileMap;
    private static byte[] mapFlags;
    static int originX;
    static int originY;
    private static byte[] mapData;
    public static ActionScriptVm display;
    public static int primaryValue;
    public static int secondaryValue;
    public static int tertiaryValue;
    private static int eventCount;
    static int itemTotal;
    private static int resourceNotice;
    private static int lastResource;
    private static int eventTimer;
    static int stageResult;
    private static boolean autoRepeat;
    private static int bonusB;
    public static int eventFlags;

    private static void processInput() {
        // With no screen active, an advanceTimer of 13 sends the game back to the title.
        if (flags3 == 0 && advanceTimer == 13) {
            returnToTitle();
            return;
        }

        int mask = flags3;
        // mask is a local copy of flags3, so screens enabled or disabled while handling one bit do
        // not change which screens run this tick. Bit n is handled by case n, lowest bit first;
        // bit 0 has no case and does nothing here.
        for (int screen = 0; mask != 0; screen++, mask >>= 1) {
            if ((mask & 1) != 0) {
                switch (screen) {
                    case 1: {
                        if (lastInput == 1) {// handle up/down
                            if (isHeld(upKeyMask)) {
                                setDirectionState(1);

                                // Clears the up key's bits from keyMask once it has been acted on.
                                keyMask = keyMask & ~upKeyMask;
                                if (cursorIndex < itemCount - 1) {
                                    cursorIndex++;
                                } else {
                                    closeMenuLevel();
                                }
                            } else if (isHeld(downKeyMask) && altFlag == 1) {
                                setDirectionState(0);

                                keyMask = keyMask & ~downKeyMask;
                                if (cursorIndex >= itemCount - 1) {
                                    closeMenuLevel();
                                } else if (cursorIndex > 0) {
                                    cursorIndex--;
                                }
                            }

                        } else {
                            // selection is a working copy of either the sub cursor or the alt
                            // cursor, chosen by lastInput, and it is written back after the key
                            // handling.
                            int selection;
                            int count;

                            if (lastInput == 0) {
                                selection = subCursor;
                                count = subCount;
                            } else {
                                selection = altCursor;
                                count = altCount;
                            }

                            if (isHeld(upKeyMask)) {
                                resetInput(0);
                                setDirectionState(1);

                                if (selection < count - 1) {
                                    selection++;
                                } else {
                                    closeMenuLevel();
                                    repaintNeeded = true;
                                }
                            } else if (isHeld(downKeyMask)) {
                                setDirectionState(0);
                                keyMask = keyMask & ~downKeyMask;

                                if (altFlag == 1 && cursorIndex >= itemCount - 1) {
                                    closeMenuLevel();
                                } else if (cursorIndex > 0) {
                                    cursorIndex--;
                                }
                            }

                            if (lastInput == 0)
                                subCursor = selection;
                            else
                                altCursor = selection;
                        }
                        break;
                    }
                    case 2:
                        returnToTitle();
                        break;
                    case 3:
                        inMenu = true;
                        if (isReleased(33283)) {
                            // Adding the array length before the modulo keeps the result
                            // non-negative: moving back from 0 gives (0 - 1 + 4) % 4 = 3.
                            selectedOption = (selectedOption
                                    + (isReleased(513) ? -1 : 1)
                                    + actionIds.length) % actionIds.length;
                        } else if (isPressed(8912960)) {
                            disableFlag(3);
                            if (lastChoice == 13)
                                enableFlag(2);
                            inMenu = false;
                            if (player.stats[2] == 18) {
                                player.setAnimation(7);
                                disableFlag(0);
                            }
                            autoRepeat = false;
                        } else if (isPressed(32) || isHeld(4112)) {
                            resetInput(0);

                            switch (actionIds[selectedOption]) {
                                case 276:
                                    disableFlag(3);
                                    enableFlag(6);
                                    break;
                                case 277:
                                    disableFlag(3);
                                    enableFlag(5);
                                    openMenuPage();
                                    break;
                                case 282:
                                    disableFlag(3);
                                    if (lastChoice == 13)
                                        enableFlag(2);
                                    inMenu = false;
                                    if (player.stats[2] == 18) {
                                        player.setAnimation(7);
                                        disableFlag(0);
                                    }
                                    autoRepeat = false;
                                    break;
                                case 291:
                                    disableFlag(3);
                                    enableFlag(8);
                                    break;
                            }
                        }
                        break;
                    case 4: {
                        // Leaving the case here also skips the cursor icon animation at the end of
                        // case 4.
                        if (soundOn) {
                            handleNavigation();
                            break;
                        }

                        // Page changes are blocked while the stat editor or the purchase cooldown
                        // is active. Pages run 0..4 and wrap: left from 0 goes to 4 and right from
                        // 4 goes to 0. Range mode and the hold state are reset on every change.
                        if (isPressed(2052)) {
                            if (!addActiveKey && !getRangeLow) {
                                applyPageSetting(lastPage);

                                resetInput(0);

                                if (hitCount > 0) hitCount = lastPage - 1;
                                else if (hitCount == 0) hitCount = 4;

                                lastPage = hitCount;
                                buildPageContent();
                                holdCount = 0;
                                firstRow = -1;
                                holdMax = 0;

                                getRangeHigh = false;
                            }
                        } else if (isPressed(8200) && !addActiveKey && !getRangeLow) {
                            applyPageSetting(lastPage);
                            resetInput(0);

                            if (hitCount < 4) hitCount = lastPage + 1;
                            else if (hitCount == 4) hitCount = 0;

                            lastPage = hitCount;
                            buildPageContent();
                            holdCount = 0;
                            firstRow = -1;
                            holdMax = 0;

                            getRangeHigh = false;
                        }

                        // On page 3, confirm outside range mode switches to editing stats, and
                        // that blocks page changes.
                        if (!getRangeHigh && hitCount == 3 && isPressed(4112)) {
                            addActiveKey = true;
                        }

                        switch (hitCount) {
                            case 0: {
                                handleNavigation();
                                break;
                            }
                            case 1:
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!getRangeHigh && isItemAvailable(listIndices[comboCount])) {
                                            useItem(listIndices[comboCount]);
                                            // The list is rebuilt once the used item runs out, so
                                            // the row no longer shows an empty entry.
                                            if (resourceCounts[listIndices[comboCount]] <= 0)
                                                buildItemList();
                                        }
                                    } else if (isPressed(32770)) {
                                        if (getRangeHigh) {
                                            // In range mode, up and down adjust holdCount within
                                            // 0..holdMax instead of moving the row, and holdDir
                                            // records the last direction.
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else {
                                            if (comboCount < bonusCount - 1) {
                                                // delayTimer2 is the first visible row. When the
                                                // cursor steps one past the window, the window
                                                // scrolls by one. For example, with 5 visible rows
                                                // and a first row of 0, moving from row 4 to row 5
                                                // makes the first row 1.
                                                if (++comboCount >= visibleRows) {
                                                    if (comboCount == delayTimer2 + visibleRows) delayTimer2++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (getRangeHigh) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else {
                                            if (comboCount > 0) {
                                                // Moving above the first visible row scrolls the
                                                // window up by one.
                                                if (--comboCount < delayTimer2) delayTimer2--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (getRangeHigh) getRangeHigh = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.stats[2] == 18) {
                                                player.setAnimation(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                        }

                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;

                                        getRangeHigh = false;
                                    } else if (isPressed(32)) {
                                        getRangeHigh = true;
                                    }
                                }
                                break;
                            case 2: {
                                bonusCount = drawMenuLayout.length;
                                Sprite2 icon = sprites[15];
                                // The info icon advances one frame per tick, wrapping at the frame
                                // count of animation 0.
                                infoIcon = ++infoIcon % icon.getFrameCount(0);

                                boolean canBuy = true;
                                // Index 3 onward holds (amount, resource) pairs, so i is an amount
                                // and i + 1 a resource. For example, entry {462, 499, 3, 1, 19, 2,
                                // 10} needs 1 of resource 19 and 2 of resource 10 to gain item 3.
                                for (int i = 3; i < drawMenuLayout[comboCount].length; i += 2)
                                    if (resourceCounts[drawMenuLayout[comboCount][i + 1]] < drawMenuLayout[comboCount][i])
                                        canBuy = false;
                                // The local result is copied to the static field of the same name,
                                // so the flag is kept after this handler returns.
                                GameEngine.canBuy = canBuy;
                                // After a purchase, cooldown2 counts 36 ticks. Until the back key
                                // clears getRangeLow after the count reaches 0, buying, moving and
                                // page switching are blocked.
                                if (cooldown2 > 0) {
                                    if (--cooldown2 == 0) applyNotice(14, false);
                                    getRangeLow = true;
                                }
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!getRangeHigh && canBuy && !getRangeLow) {
                                            cooldown2 = 36;
                                            for (int i = 3; i < drawMenuLayout[comboCount].length; i += 2)
                                                if (resourceCounts[drawMenuLayout[comboCount][i + 1]] >= drawMenuLayout[comboCount][i])
                                                    addResource(drawMenuLayout[comboCount][i + 1], -drawMenuLayout[comboCount][i]);
                                            // The amount gained rises with keyCount. Item 2 gives
                                            // 2 from 100, 3 from 500 and 4 from 900. Item 3 gives
                                            // 2 from 800. Item 5 gives 2 from 700 and 3 from 1000.
                                            // Every other item gives 1.
                                            int gain = 1;
                                            switch (drawMenuLayout[comboCount][2]) {
                                                case 2:
                                                    if (keyCount >= 900) gain = 4;
                                                    else if (keyCount >= 500) gain = 3;
                                                    else if (keyCount >= 100) gain = 2;
                                                    break;
                                                case 3:
                                                    if (keyCount >= 800) gain = 2;
                                                    break;
                                                case 5:
                                                    if (keyCount >= 1000) gain = 3;
                                                    else if (keyCount >= 700) gain = 2;
                                                    break;
                                            }
                                            addResource(drawMenuLayout[comboCount][2], gain);
                                            fireEvents(2, drawMenuLayout[comboCount][2], -1);
                                        }
                                    } else if (isPressed(32770)) {
                                        if (getRangeHigh) {
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else if (!getRangeLow) {
                                            if (comboCount < bonusCount - 1) comboCount++;
                                            else comboCount = bonusCount - 1;
                                        }
                                    } else if (isPressed(513)) {
                                        if (getRangeHigh) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else if (!getRangeLow) {
                                            if (comboCount > 0) comboCount--;
                                            else comboCount = 0;
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (!addActiveKey) {
                                            if (getRangeLow) {
                                                if (cooldown2 == 0) getRangeLow = false;
                                            } else if (getRangeHigh) {
                                                getRangeHigh = false;
                                            } else {
                                                disableFlag(4);
                                                if (lastChoice == 13)
                                                    enableFlag(2);
                                                if (player.stats[2] == 18) {
                                                    player.setAnimation(7);
                                                    disableFlag(0);
                                                }
                                                autoRepeat = false;
                                                idleCounter = 0;
                                            }
                                            holdCount = 0;
                                            firstRow = -1;
                                            holdMax = 0;
                                            getRangeHigh = false;
                                        }
                                    } else if (isPressed(32) && !getRangeLow) {
                                        getRangeHigh = true;
                                    }
                                }
                                break;
                            }
                            case 3:
                                bonusCount = 3;
                                if (isPressed(4112)) {
                                    if (!getRangeHigh) {
                                        if (addActiveKey && !editing) {
                                            // Entering edit mode snapshots the three levels and
                                            // the point total, so back can undo all spending done
                                            // in the editor.
                                            baseA = attackLevel;
                                            baseB = defenseLevel;
                                            baseC = keyCount;
                                            attackBonus = baseA;
                                            defenseBonus = baseB;
                                            editC = baseC;
                                            editStart = bonusPoints;
                                            editing = true;
                                        }
                                    }
                                } else if (isPressed(32770)) {
                                    if (addActiveKey) {
                                        if (comboCount < bonusCount - 1) comboCount++;
                                        else comboCount = bonusCount - 1;
                                    }
                                } else if (isPressed(513)) {
                                    if (addActiveKey) {
                                        if (comboCount > 0) comboCount--;
                                        else comboCount = 0;
                                    }
                                } else if (isPressed(8912960)) {
                                    if (getRangeHigh) {
                                        getRangeHigh = false;
                                    } else if (addActiveKey) {
                                        // Back discards the edit by restoring the points held at
                                        // entry; the drafts are not written back.
                                        if (bonusPoints != editStart) bonusPoints = editStart;
                                        addActiveKey = false;
                                    } else {
                                        disableFlag(4);
                                        if (lastChoice == 13) enableFlag(2);
                                        if (player.stats[2] == 18) {
                                            player.setAnimation(7);
                                            disableFlag(0);
                                        }
                                        autoRepeat = false;
                                        idleCounter = 0;
                                    }
                                    editing = false;
                                } else if (isPressed(32)) {
                                    // Commit writes a draft back only where it exceeds its base,
                                    // so lowering a value in the editor never lowers the stored
                                    // level.
                                    if (addActiveKey) {
                                        if (attackBonus > baseA) attackLevel = attackBonus;
                                        if (defenseBonus > baseB) defenseLevel = defenseBonus;
                                        if (editC > baseC) keyCount = editC;
                                        getRangeHigh = false;
                                        addActiveKey = false;
                                    } else getRangeHigh = true;
                                    editing = false;
                                }
                                // Raising a draft costs 100 points only once it passes the
                                // committed level, and it caps at 1000. With fewer than 100
                                // points, a draft can only climb back up to its base. For example,
                                // attackLevel 300 and 250 points: two presses give 500 and leave
                                // 50 points; a third press does nothing.
                                if (isReleased(8200)) {
                                    switch (comboCount) {
                                        case 0:
                                            if (bonusPoints >= 100) {
                                                if (attackBonus < 1000) {
                                                    attackBonus += 100;
                                                    if (attackLevel < attackBonus)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (attackBonus < baseA)
                                                attackBonus += 100;
                                            break;
                                        case 1:
                                            if (bonusPoints >= 100) {
                                                if (defenseBonus < 1000) {
                                                    defenseBonus += 100;
                                                    if (defenseLevel < defenseBonus)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (defenseBonus < baseB)
                                                defenseBonus += 100;
                                            break;
                                        case 2:
                                            if (bonusPoints >= 100) {
                                                if (editC < 1000) {
                                                    editC += 100;
                                                    if (keyCount < editC)
                                                        bonusPoints -= 100;
                                                }
                                            } else if (editC < baseC)
                                                editC += 100;
                                            break;
                                    }
                                } else if (isReleased(2052)) {
                                    switch (comboCount) {
                                        case 0:
                                            if (attackBonus > 0) {
                                                if (attackBonus > attackLevel)
                                                    bonusPoints += 100;
                                                attackBonus -= 100;
                                            }
                                            break;
                                        case 1:
                                            if (defenseBonus > 0) {
                                                if (defenseBonus > defenseLevel)
                                                    bonusPoints += 100;
                                                defenseBonus -= 100;
                                            }
                                            break;
                                        case 2:
                                            if (editC > 0) {
                                                if (editC > keyCount)
                                                    bonusPoints += 100;
                                                editC -= 100;
                                            }
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!getRangeHigh && comboCount < 8 && isSelectable(comboCount)) {
                                            if (comboCount < maxRows && selectedCount < 3
                                                    && comboCount < rowItemIds.length
                                                    && canEquip(rowItemIds[comboCount])) {
                                                // With more than one row selected, a press toggles
                                                // the row. With one or none selected, it can only
                                                // select, so the last selected row cannot be cleared
                                                // here. Nothing is added once three are selected.
                                                if (selectedCount > 1)
                                                    selectedFlags[comboCount] = !selectedFlags[comboCount];
                                                else if (selectedCount <= 1 && !selectedFlags[comboCount])
                                                    selectedFlags[comboCount] = true;
                                            }
                                            // At the limit of three, pressing a selected row
                                            // clears it.
                                            if (selectedCount == 3 && selectedFlags[comboCount]) {
                                                selectedFlags[comboCount] = false;
                                                selectedCount--;
                                            }
                                            // The count is always recomputed from the flags, so it
                                            // matches selectedFlags whatever the branches above
                                            // did.
                                            selectedCount = 0;
                                            for (int q = 0; q < selectedFlags.length; q++)
                                                if (selectedFlags[q]) selectedCount++;
                                            // rebuild the slot list, keeping the current slot on the same item
                                            int selI = hitBox[selectedHit];
                                            for (int q = 0; q < hitBox.length; q++)
                                                hitBox[q] = -1;
                                            for (int q = 0, j = 0; q < selectedFlags.length; q++) {
                                                if (isSelectable(q) && selectedFlags[q]) {
                                                    hitBox[j] = q;
                                                    if (selI == hitBox[j]) selectedHit = j;
                                                    j++;
                                                }
                                                // Only as many selected rows as hitBox has slots are
                                                // kept; the rest are dropped from the list.
                                                if (j >= hitBox.length) break;
                                            }
                                            // If the remembered item is no longer selected, the
                                            // slot falls back to the first one.
                                            if (hitBox[selectedHit] == -1) selectedHit = 0;
                                            if (cursorSprite != null && cursorSprite.kind == 12) {
                                                cursorSprite.markDirty(true);
                                            }
                                        }
                                    } else if (isPressed(32770)) {
                                        if (getRangeHigh) {
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else {
                                            if (comboCount < bonusCount - 1) {
                                                if (++comboCount >= visibleRows) {
                                                    if (comboCount == delayTimer2 + visibleRows) delayTimer2++;
                                                }
                                            }
                                        }
                                    } else if (isPressed(513)) {
                                        if (getRangeHigh) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else {
                                            if (comboCount > 0) {
                                                if (--comboCount < delayTimer2) delayTimer2--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (getRangeHigh) getRangeHigh = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.stats[2] == 18) {
                                                player.setAnimation(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                            idleCounter = 0;
                                        }
                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;
                                        getRangeHigh = false;
                                    } else if (isPressed(32) && isSelectable(comboCount)) {
                                        getRangeHigh = true;
                                    }
                                }
                                break;
                        }
                        // The cursor icon advances one frame per tick, wrapping at the frame count
                        // of animation 1.
                        Sprite2 icon = sprites[15];
                        cursorIcon = ++cursorIcon % icon.getFrameCount(1);
                        break;
                    }
                    case 5:
                        if (isReleased(8912960)) {
                            resetInput(0);
                            disableFlag(5);
                            enableFlag(3);
                        }
                        handleOptionsMenu();
                        break;
                    case 6:
                        if (isReleased(8912960)) {
                            // The help screen syncs the record store before returning to screen 3.
                            syncRecordStore(0, true);
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(6);
                            enableFlag(3);
                        }
                        handleHelpMenu();
                        break;
                    case 7:
                        // The 32 key returns to screen 3, and the back key goes to screen 4.
                        if (isReleased(32) || isReleased(8912960)) {
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(7);
                            if (isReleased(32)) enableFlag(3);
                            if (isReleased(8912960)) enableFlag(4);
                        }
                        break;
                    case 8:
                        if (isReleased(32)) {
                            setState(23);
                            inMenu = false;
                            menuIndex = -1;
                            // menuIndex starts at -1, so the pre-increment puts this first entry
                            // at slot 0.
                            menuKind[++menuIndex] = 0;

                        } else if (isReleased(8912960)) {
                            resetInput(0);
                            eventTimer = 0;
                            disableFlag(8);
                            enableFlag(3);
                        }
                        break;
                    // The loop stops only on exact equality, so the distance to fadeTarget must be
                    // a multiple of fadeStep.
                    case 9:// slide the banner toward its target
                        if (bannerHeight != fadeTarget)
                            bannerHeight += fadeStep;
                        else
                            disableFlag(9);
                        break;
                    case 10:
                        if (isHeld(4144)) {
                            disableFlag(10);
                            // With no events left, either the game ends after level 6 or the next
                            // stage is loaded. Otherwise a panel is opened.
                            if (eventCount == 0) {
                                if (currentLevel == 6) {
                                    finishGame();
                                    openPanel(true, 23);
                                    menuIndex = 0;
                                    // menuIndex is set to 0 and then pre-incremented, so this
                                    // entry goes into slot 1.
                                    menuKind[++menuIndex] = 1;
                                    menuCursor[menuIndex] = 1;
                                } else {
                                    clearCache();
                                    clearScripts();
                                    resetActors();
                                    display.clearFrames();

                                    short[] range = levelData[currentLevel + 1];
                                    // Removes display blocks in the half-open range [range[0],
                                    // range[1]) taken from the next level's entry.
                                    for (int i = range[0]; i < range[1]; i++)
                                        display.removeBlock(i);
                                    // The map arrays are dropped before System.gc so their memory
                                    // can be reclaimed before startStage loads the next stage.
                                    mapFlags = null;
                                    tileMap = null;
                                    mapData = null;
                                    System.gc();

                                    startStage(currentLevel + 1);
                                }
                            } else {
                                openPanel(true, 23);
                                menuIndex = 0;
                                menuKind[++menuIndex] = 2;
                                menuCursor[menuIndex] = 0;
                            }
                        }
                        break;
                    case 11:
                        if (isReleased(32)) {
                            disableFlag(11);
                            openPanel(false, 13);
                        }
                        handleAboutMenu();
                        break;
                    // The banner moves from -25 to 0 in steps of 5 (five ticks), holds for about
                    // 30 ticks of animTimer, then moves back and turns its own flag off. A
                    // scrollTimer of 0 means idle.
                    case 12:// slide in, hold for 30 ticks, slide out
                        switch (scrollTimer) {
                            case 1:
                                if (scrollOffset < 0) scrollOffset += 5;
                                else {
                                    scrollOffset = 0;
                                    scrollTimer = 2;
                                    animTimer = 0;
                                }
                                break;
                            case 2:
                                if (animTimer >= 30) scrollTimer = 3;
                                break;
                            case 3:
                                if (scrollOffset > -25) scrollOffset -= 5;
                                else {
                                    scrollOffset = -25;
                                    scrollTimer = 0;
                                    disableFlag(12);
                                }

                                break;
                        }
                        animTimer++;
                        break;
                }
            }
        }
    }

    private static void clearItemFlags() {
        resourceLevels[0] = 0;
        resourceLevels[3] = 0;
    }

    private static void markItemFlag(int i) {
        // Writes slot i * 3, so i must be 0 or 1 for the six-entry array; clearItemFlags resets
        // exactly those two slots.
        resourceLevels[i * 3] = 2;
    }

    private static void transferItemFlags(SaveStream ds, boolean output) {
        // Save and load walk all six entries in the same order, so the stream stays aligned either
        // way.
        for (int i = 0; i < resourceLevels.length; i++)
            if (output) ds.writeShort(resourceLevels[i]);
            else {
                resourceLevels[i] = ds.readShort();
            }
    }

    static void addResource(int resource, int amount) {
        // Resource 40 never touches resourceCounts here; it feeds the bonus points that the stat
        // editor on page 3 spends.
        if (resource == 40) {
            bonusB += amount;
            bonusPoints += amount;
        } else {
            // resourceCounts is a byte array, so += narrows the sum: a count above 127 wraps to a
            // negative value and the clamp below then sets it to 0. For example, 120 + 10 = 130 is
            // stored as -126 and becomes 0.
            resourceCounts[resource] += amount;
            // A negative amount never leaves a count below zero, so spending more than is held
            // just empties it.
            if (resourceCounts[resource] < 0) resourceCounts[resource] = 0;

            // Only gains raise the notice, fire events, unlock achievements and trigger the event;
            // losses stay silent.
            if (amount > 0) {
                resourceNotice = 1;
                lastResource = resource;

                fireEvents(1, resource, -1);

                if (resource == 35) {
                    // The achievement is unlocked only while bit 0x8000 of eventFlags is clear;
                    // bit 0x10000 gates the next one the same way.
                    if ((eventFlags & 0x8000) == 0)
                        unlockAchievement((short) 15);
                } else if (resource == 34) {
                    if ((eventFlags & 0x10000) == 0)
                        unlockAchievement((short) 16);
                }

                if (isEventSet(2097152)) {
                    triggerEvent(2097152, 604, 0);
                }
            }

        }
    }

    /**
     * Codes not listed, such as 0, 9 and 11, map to 14. Several codes share a result, and -1 maps
     * to Integer.MIN_VALUE.
     */
    private static int mapCode(int i) {
        switch (i) {
            case -1:
                return Integer.MIN_VALUE;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 9;
            case 6:
                return 10;
            case 7:
                return 11;
            case 8:
                return 12;
            case 10:
            case 22:
                return 14;
            case 12:
                return 16;
            case 13:
                return 14;
            case 14:
                return 17;
            case 15:
                return 6;
            case 16:
                return 7;
            case 17:
                return 9;
            case 18:
                return 17;
            case 19:
                return 10;
            case 20:
                return 15;
            case 21:
                return 15;
            default:
                return 14;
        }
    }

}
