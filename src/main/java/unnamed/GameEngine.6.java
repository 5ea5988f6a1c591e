package unnamed;

/*
 * Per-frame input handling for menus and screens, resource and item helpers,
 * and a code lookup table.
 */
public final class GameEngine implements Tickable, Drawable, ViewMetrics {
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutMargin;
    private static boolean showOverlay;
    private static int anchorMode;
    static int loadStep = 0;
    static Sprite intentCursor;
    static Sprite cursorBackdrop;
    /*
     * itemFlags has six entries: markItemFlag uses slots 0 and 3, and transferItemFlags saves all of them.
     */
    /*
     * resourceCounts is indexed by resource id 0..40; addResource routes id 40 to the bonus points instead.
     */
    private static int subCount;
    private static int upKeyMask;
    private static int downKeyMask;
    /*
     * slideOffset: -25 is the hidden resting position of the sliding banner used by screen 12.
     */
    static int noticeCount = 0;
    /*
     * dialogIds is the menu order on screen 3; selectedOption indexes this array.
     */
    // comboGroups, per entry: two ids, the item gained, then (amount, resource) pairs it costs
    /*
     * edgeA/edgeB: menu stack with room for four levels; menuIndex is the top.
     */
    public static int activeArea;
    static int stageResult;

    private static void processInput() {
        // With no screen active, a mode of 13 hands the keys to the in-game HUD input (handleInput).
        if (flags3 == 0 && mode == 13) {
            handleInput();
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
                                setPendingArg(1);

                                // Clears the up key's bits from heldMask once it has been acted on.
                                heldMask = heldMask & ~upKeyMask;
                                if (cursorIndex < itemCount - 1) {
                                    cursorIndex++;
                                } else {
                                    updateAction();
                                }
                            } else if (isHeld(downKeyMask) && altFlag == 1) {
                                setPendingArg(0);

                                heldMask = heldMask & ~downKeyMask;
                                if (cursorIndex >= itemCount - 1) {
                                    updateAction();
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
                                setPendingArg(1);

                                if (selection < count - 1) {
                                    selection++;
                                } else {
                                    updateAction();
                                    pendingRun = true;
                                }
                            } else if (isHeld(downKeyMask)) {
                                setPendingArg(0);
                                heldMask = heldMask & ~downKeyMask;

                                if (altFlag == 1 && cursorIndex >= itemCount - 1) {
                                    updateAction();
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
                        handleInput();
                        break;
                    case 3:
                        inGame = true;
                        if (isReleased(33283)) {
                            // Adding the array length before the modulo keeps the result
                            // non-negative: moving back from 0 gives (0 - 1 + 4) % 4 = 3.
                            selectedOption = (selectedOption
                                    + (isReleased(513) ? -1 : 1)
                                    + dialogIds.length) % dialogIds.length;
                        } else if (isPressed(8912960)) {
                            disableFlag(3);
                            if (lastChoice == 13)
                                enableFlag(2);
                            inGame = false;
                            if (player.intStats[2] == 18) {
                                player.setAction(7);
                                disableFlag(0);
                            }
                            autoRepeat = false;
                        } else if (isPressed(32) || isHeld(4112)) {
                            resetInput(0);

                            switch (dialogIds[selectedOption]) {
                                case 276:
                                    disableFlag(3);
                                    enableFlag(6);
                                    break;
                                case 277:
                                    disableFlag(3);
                                    enableFlag(5);
                                    buildHeader();
                                    break;
                                case 282:
                                    disableFlag(3);
                                    if (lastChoice == 13)
                                        enableFlag(2);
                                    inGame = false;
                                    if (player.intStats[2] == 18) {
                                        player.setAction(7);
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
                        if (dirtyMenu) {
                            handleNavigation();
                            break;
                        }

                        // Page changes are blocked while the stat editor or the purchase cooldown
                        // is active. Pages run 0..4 and wrap: left from 0 goes to 4 and right from
                        // 4 goes to 0. Range mode and the hold state are reset on every change.
                        if (isPressed(2052)) {
                            if (!musicOn && !vibrateOn) {
                                clearFlag(lastPage);

                                resetInput(0);

                                if (hitCount > 0) hitCount = lastPage - 1;
                                else if (hitCount == 0) hitCount = 4;

                                lastPage = hitCount;
                                buildPageContent();
                                holdCount = 0;
                                firstRow = -1;
                                holdMax = 0;

                                autoSave = false;
                            }
                        } else if (isPressed(8200) && !musicOn && !vibrateOn) {
                            clearFlag(lastPage);
                            resetInput(0);

                            if (hitCount < 4) hitCount = lastPage + 1;
                            else if (hitCount == 4) hitCount = 0;

                            lastPage = hitCount;
                            buildPageContent();
                            holdCount = 0;
                            firstRow = -1;
                            holdMax = 0;

                            autoSave = false;
                        }

                        // On page 3, confirm outside range mode switches to editing stats, and
                        // that blocks page changes.
                        if (!autoSave && hitCount == 3 && isPressed(4112)) {
                            musicOn = true;
                        }

                        switch (hitCount) {
                            case 0: {
                                handleNavigation();
                                break;
                            }
                            case 1:
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!autoSave && canUseItem(frames[comboCount])) {
                                            useItem(frames[comboCount]);
                                            // The list is rebuilt once the used item runs out, so
                                            // the row no longer shows an empty entry.
                                            if (resourceCounts[frames[comboCount]] <= 0)
                                                buildItemList();
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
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
                                        if (autoSave) {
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
                                        if (autoSave) autoSave = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                        }

                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;

                                        autoSave = false;
                                    } else if (isPressed(32)) {
                                        autoSave = true;
                                    }
                                }
                                break;
                            case 2: {
                                bonusCount = comboGroups.length;
                                Sprite2 icon = sprites[15];
                                // The info icon advances one frame per tick, wrapping at the frame
                                // count of animation 0.
                                infoIcon = ++infoIcon % icon.getFrameCount(0);

                                boolean canBuy = true;
                                // Index 3 onward holds (amount, resource) pairs, so i is an amount
                                // and i + 1 a resource. For example, entry {462, 499, 3, 1, 19, 2,
                                // 10} needs 1 of resource 19 and 2 of resource 10 to gain item 3.
                                for (int i = 3; i < comboGroups[comboCount].length; i += 2)
                                    if (resourceCounts[comboGroups[comboCount][i + 1]] < comboGroups[comboCount][i])
                                        canBuy = false;
                                // The local result is copied to the static field sfxOn,
                                // so the flag is kept after this handler returns.
                                GameEngine.sfxOn = canBuy;
                                // After a purchase, cooldown2 counts 36 ticks. Until the back key
                                // clears vibrateOn after the count reaches 0, buying, moving and
                                // page switching are blocked.
                                if (cooldown2 > 0) {
                                    if (--cooldown2 == 0) playVoice(14, false);
                                    vibrateOn = true;
                                }
                                if (bonusCount > 0) {
                                    if (isPressed(4112)) {
                                        if (!autoSave && canBuy && !vibrateOn) {
                                            cooldown2 = 36;
                                            for (int i = 3; i < comboGroups[comboCount].length; i += 2)
                                                if (resourceCounts[comboGroups[comboCount][i + 1]] >= comboGroups[comboCount][i])
                                                    addResource(comboGroups[comboCount][i + 1], -comboGroups[comboCount][i]);
                                            // The amount gained rises with keyCount. Item 2 gives
                                            // 2 from 100, 3 from 500 and 4 from 900. Item 3 gives
                                            // 2 from 800. Item 5 gives 2 from 700 and 3 from 1000.
                                            // Every other item gives 1.
                                            int gain = 1;
                                            switch (comboGroups[comboCount][2]) {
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
                                            addResource(comboGroups[comboCount][2], gain);
                                            fireEvents(2, comboGroups[comboCount][2], -1);
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
                                            if (++holdCount > holdMax) holdCount = holdMax;
                                            holdDir = 1;
                                        } else if (!vibrateOn) {
                                            if (comboCount < bonusCount - 1) comboCount++;
                                            else comboCount = bonusCount - 1;
                                        }
                                    } else if (isPressed(513)) {
                                        if (autoSave) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else if (!vibrateOn) {
                                            if (comboCount > 0) comboCount--;
                                            else comboCount = 0;
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (!musicOn) {
                                            if (vibrateOn) {
                                                if (cooldown2 == 0) vibrateOn = false;
                                            } else if (autoSave) {
                                                autoSave = false;
                                            } else {
                                                disableFlag(4);
                                                if (lastChoice == 13)
                                                    enableFlag(2);
                                                if (player.intStats[2] == 18) {
                                                    player.setAction(7);
                                                    disableFlag(0);
                                                }
                                                autoRepeat = false;
                                                idleCounter = 0;
                                            }
                                            holdCount = 0;
                                            firstRow = -1;
                                            holdMax = 0;
                                            autoSave = false;
                                        }
                                    } else if (isPressed(32) && !vibrateOn) {
                                        autoSave = true;
                                    }
                                }
                                break;
                            }
                            case 3:
                                bonusCount = 3;
                                if (isPressed(4112)) {
                                    if (!autoSave) {
                                        if (musicOn && !editing) {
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
                                    if (musicOn) {
                                        if (comboCount < bonusCount - 1) comboCount++;
                                        else comboCount = bonusCount - 1;
                                    }
                                } else if (isPressed(513)) {
                                    if (musicOn) {
                                        if (comboCount > 0) comboCount--;
                                        else comboCount = 0;
                                    }
                                } else if (isPressed(8912960)) {
                                    if (autoSave) {
                                        autoSave = false;
                                    } else if (musicOn) {
                                        // Back discards the edit by restoring the points held at
                                        // entry; the drafts are not written back.
                                        if (bonusPoints != editStart) bonusPoints = editStart;
                                        musicOn = false;
                                    } else {
                                        disableFlag(4);
                                        if (lastChoice == 13) enableFlag(2);
                                        if (player.intStats[2] == 18) {
                                            player.setAction(7);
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
                                    if (musicOn) {
                                        if (attackBonus > baseA) attackLevel = attackBonus;
                                        if (defenseBonus > baseB) defenseLevel = defenseBonus;
                                        if (editC > baseC) keyCount = editC;
                                        autoSave = false;
                                        musicOn = false;
                                    } else autoSave = true;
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
                                        if (!autoSave && comboCount < 8 && hasFlag(comboCount)) {
                                            if (comboCount < maxRows && selectedCount < 3
                                                    && comboCount < rowItemIds.length
                                                    && hasItemFlag(rowItemIds[comboCount])) {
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
                                            int selI = topIndices[frameSkip];
                                            for (int q = 0; q < topIndices.length; q++)
                                                topIndices[q] = -1;
                                            for (int q = 0, j = 0; q < selectedFlags.length; q++) {
                                                if (hasFlag(q) && selectedFlags[q]) {
                                                    topIndices[j] = q;
                                                    if (selI == topIndices[j]) frameSkip = j;
                                                    j++;
                                                }
                                                // Only as many selected rows as topIndices has slots are
                                                // kept; the rest are dropped from the list.
                                                if (j >= topIndices.length) break;
                                            }
                                            // If the remembered item is no longer selected, the
                                            // slot falls back to the first one.
                                            if (topIndices[frameSkip] == -1) frameSkip = 0;
                                            if (opponent != null && opponent.kind == 12) {
                                                opponent.activate(true);
                                            }
                                        }
                                    } else if (isPressed(32770)) {
                                        if (autoSave) {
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
                                        if (autoSave) {
                                            if (--holdCount < 0) holdCount = 0;
                                            holdDir = 0;
                                        } else {
                                            if (comboCount > 0) {
                                                if (--comboCount < delayTimer2) delayTimer2--;
                                            }
                                        }
                                    } else if (isPressed(8912960)) {
                                        if (autoSave) autoSave = false;
                                        else {
                                            disableFlag(4);
                                            if (lastChoice == 13)
                                                enableFlag(2);
                                            if (player.intStats[2] == 18) {
                                                player.setAction(7);
                                                disableFlag(0);
                                            }
                                            autoRepeat = false;
                                            idleCounter = 0;
                                        }
                                        holdCount = 0;
                                        firstRow = -1;
                                        holdMax = 0;
                                        autoSave = false;
                                    } else if (isPressed(32) && hasFlag(comboCount)) {
                                        autoSave = true;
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
                        handleSlider();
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
                        handleMenuInput();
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
                            inGame = false;
                            menuIndex = -1;
                            // menuIndex starts at -1, so the pre-increment puts this first entry
                            // at slot 0.
                            edgeA[++menuIndex] = 0;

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
                                    beginTransition(true, 23);
                                    menuIndex = 0;
                                    // menuIndex is set to 0 and then pre-incremented, so this
                                    // entry goes into slot 1.
                                    edgeA[++menuIndex] = 1;
                                    edgeB[menuIndex] = 1;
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
                                    tileFlags = null;
                                    tileCosts = null;
                                    tileBytes = null;
                                    System.gc();

                                    startStage(currentLevel + 1);
                                }
                            } else {
                                beginTransition(true, 23);
                                menuIndex = 0;
                                edgeA[++menuIndex] = 2;
                                edgeB[menuIndex] = 0;
                            }
                        }
                        break;
                    case 11:
                        if (isReleased(32)) {
                            disableFlag(11);
                            beginTransition(false, 13);
                        }
                        scrollList();
                        break;
                    // The banner moves from -25 to 0 in steps of 5 (five ticks), holds for about
                    // 30 ticks of animTimer, then moves back and turns its own flag off. A
                    // scrollTimer of 0 means idle.
                    case 12:// slide in, hold for 30 ticks, slide out
                        switch (scrollTimer) {
                            case 1:
                                if (slideOffset < 0) slideOffset += 5;
                                else {
                                    slideOffset = 0;
                                    scrollTimer = 2;
                                    animTimer = 0;
                                }
                                break;
                            case 2:
                                if (animTimer >= 30) scrollTimer = 3;
                                break;
                            case 3:
                                if (slideOffset > -25) slideOffset -= 5;
                                else {
                                    slideOffset = -25;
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
        itemFlags[0] = 0;
        itemFlags[3] = 0;
    }

    private static void markItemFlag(int i) {
        // Writes slot i * 3, so i must be 0 or 1 for the six-entry array; clearItemFlags resets
        // exactly those two slots.
        itemFlags[i * 3] = 2;
    }

    private static void transferItemFlags(SaveStream ds, boolean output) {
        // Save and load walk all six entries in the same order, so the stream stays aligned either
        // way.
        for (int i = 0; i < itemFlags.length; i++)
            if (output) ds.writeShort(itemFlags[i]);
            else {
                itemFlags[i] = ds.readShort();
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
                lastEvent = 1;
                eventTarget = resource;

                fireEvents(1, resource, -1);

                if (resource == 35) {
                    // The achievement is unlocked only while bit 0x8000 of eventFlags is clear;
                    // bit 0x10000 gates the next one the same way.
                    if ((eventFlags & 0x8000) == 0)
                        setEventFlag((short) 15);
                } else if (resource == 34) {
                    if ((eventFlags & 0x10000) == 0)
                        setEventFlag((short) 16);
                }

                if (isSelected(2097152)) {
                    tryOpenItem(2097152, 604, 0);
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

    private static void finishGame() {
        // After the last chapter no next stage is entered and saved, so the cleared-stage bit
        // and achievement that chapter end just set are written to the options record here.
        syncRecordStore(0, true);
    }

}
