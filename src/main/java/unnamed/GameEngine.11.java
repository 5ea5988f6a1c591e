package unnamed;

public final class GameEngine implements Tickable, Drawable, InputListener {

    /**
     * Resets per-stage state and loads the stage's data. stageTable holds 9 shorts per stage;
     * offsets 1, 2, 4, 5, 6 and 8 are read here and in startStage, and -1 marks an absent block.
     * Returns the stage's base offset, or -1 if any load step throws.
     */
    private static int loadStage(int stageIndex) {
        clearItemFlags();
        flags3 = 0;
        player = null;
        opponent = null;
        targetSprite = null;
        hoverSprite = null;
        eventX = 0;
        lastMode2 = 0;
        // Integer.MIN_VALUE means there is no current step, so the first enterRecord after a load
        // never matches it.
        currentStep = -2147483648;
        pendingPhase = stageFlagTable[stageIndex];
        sortX = -2147483648;
        dirtyMenu = false;
        difficulty = 31;
        currentLevel = stageIndex;
        // topIndices is created once and kept across stage loads; it starts with every slot at -1.
        if (topIndices == null) {
            topIndices = new int[3];
            frameSkip = 0;
            fillArray(topIndices, -1);
        }

        // Slot i gets tabOrder[i] when that bit of pendingPhase is set, otherwise -1. For
        // pendingPhase 0b10001, bits 0 and 4 are set and topIndices becomes {0, 4, -1}.
        if (eventCount == 1 || currentLevel == 0) {
            for (int idx = 0; idx < tabOrder.length; idx++) {
                if ((pendingPhase & 1 << tabOrder[idx]) != 0) {
                    topIndices[idx] = tabOrder[idx];
                } else {
                    topIndices[idx] = -1;
                }
            }
        }

        try {
            int base = currentLevel * 9;
            // levelData[0] is the common range read by loadCommonTiles, so stage ranges start at
            // index 1. Each range is [start, end) of tile ids.
            short[] range = levelData[currentLevel + 1];

            int idx;
            for (idx = range[0]; idx < range[1]; idx++) {
                loadTile(idx);
            }

            short blockId;
            if ((blockId = stageTable[base + 1]) != -1) {
                RecordReader reader = new RecordReader(blockId);
                int count = reader.length();
                lastPhase = 0;
                lastTile = 0;

                // Each record is 7 bytes: short, byte (region index), short, short
                for (idx = 0; idx < count; idx += 7) {
                    short valA = reader.readShort();
                    int valKind = reader.read();
                    short valB = reader.readShort();
                    short valC = reader.readShort();
                    short copyB = valB;
                    int kindIndex = valKind;
                    short copyA = valA;
                    // Four shorts per record. The second short holds the id byte of the region
                    // triple the record names, not the index itself. actionData needs room for
                    // four shorts per 7-byte record.
                    int slot = lastTile << 2;
                    actionData[slot] = (short) copyA;
                    actionData[slot + 1] = (short) regionTiles[currentLevel][kindIndex * 3];
                    actionData[slot + 2] = (short) copyB;
                    actionData[slot + 3] = (short) valC;
                    lastTile++;
                }

                reader.close();
            }

            if (stageTable[base + 2] != -1) {
                short idBlock;
                RecordReader reader = new RecordReader(idBlock = stageTable[base + 2]);
                // Two bytes per short; an odd trailing byte is not read.
                idShorts = new short[reader.length() >> 1];

                for (idx = 0; idx < idShorts.length; idx++) {
                    idShorts[idx] = reader.readShort();
                }

                reader.close();
                regionBuffer = new int[3];
                activeIds = new int[3];
                activeTypes = new int[3];
                rowFlags = new int[3];
                activeData = new int[3][];
                bufferRow = new int[3];
                optionRanges = new int[5][2];
                resetRanges();
            }

            short fontId;
            if ((fontId = stageTable[base + 8]) != -1) {
                TextRenderer.setFontId(fontId);
            }

            short stateId;
            // Only a positive id runs a state block, while the other entries test for -1.
            if ((stateId = stageTable[base + 4]) > 0) {
                setStateBlock(stateId, 0, 0);
                display.runFrames();
            }

            System.gc();
            return base;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * A fresh start clears the bonus and combo counters before loading. restartStage keeps them
     * and resumes from the saved record instead.
     */
    private static void startStage(int stageIndex) {
        animation = null;
        resetTarget();
        clearActors();
        menuOpen = true;
        bonusA = 0;
        bonusB = 0;
        animTick = 0;
        bonus = 0;
        combo = 0;
        int stageBase = loadStage(stageIndex);
        initList(stageTable[stageBase + 5], stageTable[stageBase + 6]);
        setState(10);
    }

    private static void restartStage(int stageIndex) {
        animation = null;
        sortX = -2147483648;
        resetTarget();
        clearActors();
        loadStage(stageIndex);
        // eventCount 0 restores from the record store and any other value from the save block.
        // Command 53 uses the same split when saving.
        if (eventCount == 0) {
            syncRecordStore(1, false);
        } else {
            syncSaveBlock(false);
        }

        // sync false enters state 11 directly rather than through beginTransition.
        enterRecord(savedMapRow, false);
    }

    private static void saveSprites(boolean flag) {
        int wrapCount = 0;
        // Snapshot of the whole array. The reordering below is only for writing the save, and the
        // snapshot is put back at the end.
        Sprite[] saved = new Sprite[320];

        int idx;
        for (idx = 0; idx < 320; idx++) {
            saved[idx] = objects[idx];
        }

        // Temporarily move active units into their save slots; units without one go to the end
        for (idx = 0; idx < frameCount; idx++) {
            Sprite unit;
            if ((unit = objects[idx]) != null && unit.isMovable()) {
                int target;
                // slot 1 maps to save slot 0. A slot of 0 or less has no save slot, so it takes
                // one from the top: 319, then 318, and so on.
                if ((target = unit.slot - 1) < 0) {
                    target = 319 - wrapCount++;
                }

                // Swapping and stepping idx back re-examines the unit that came from target, so it
                // also reaches its own slot. Active units are expected to have distinct slot
                // values.
                if (target != idx) {
                    objects[idx] = objects[target];
                    objects[target] = unit;
                    idx--;
                }
            }
        }

        SaveStream item;
        (item = new SaveStream()).setBuffer(dataBytes);
        if (flag) {
            cachedLengths[currentStep] = 1;
        }

        int limitIndex;
        Sprite unit;
        // The first cachedPathCount slots are written by position. An empty or inactive slot writes a
        // single -1 byte, so later slots keep their place when read back.
        for (limitIndex = 0; limitIndex < cachedPathCount; limitIndex++) {
            if ((unit = objects[limitIndex]) != null && unit.isMovable()) {
                unit.save(item);
            } else {
                item.writeByte((byte) -1);
            }
        }

        // Units without a slot follow as a count, then a kind byte ahead of each unit's data,
        // since their position carries no meaning.
        item.writeShort((short) wrapCount);

        // Read from the lowest wrapped slot upward, which is the reverse of the order they were
        // placed in.
        for (limitIndex = 320 - wrapCount; limitIndex < 320; limitIndex++) {
            item.writeByte((byte) objects[limitIndex].kind);
            objects[limitIndex].save(item);
        }

        // The cached buffer is reused only when its size matches exactly, so each entry is always
        // exactly the record's length.
        if (cachedPaths[currentStep] == null || cachedPaths[currentStep].length != item.length) {
            cachedPaths[currentStep] = new byte[item.length];
        }

        System.arraycopy(item.buffer, 0, cachedPaths[currentStep], 0, item.length);
        item.close();

        // Put the original order back so the live objects array is unaffected by the save.
        for (idx = 0; idx < 320; idx++) {
            objects[idx] = saved[idx];
        }
    }

    private static void clearSprites() {
        tileCosts = null;
        tileFlags = null;
        tileBytes = null;
        System.gc();

        // Only slots below frameCount are cleared.
        for (int idx = 0; idx < frameCount; idx++) {
            objects[idx] = null;
        }

        System.gc();
        spriteIds = new short[50];
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
        dirtyCount = 0;
        regionCount = 0;
        mapWidth = 0;
        mapHeight = 0;
    }

    /**
     * regionTiles[level] is a list of 3-byte triples: id, x, y. The triple whose id matches
     * recordId gives recordIndex; for example, a match at byte 6 gives index 2. With no match,
     * recordIndex becomes Integer.MIN_VALUE and nothing else changes.
     */
    private static void enterRecord(int recordId, boolean sync) {
        int level = currentLevel;
        int target = recordId;
        byte[] levelTiles = regionTiles[level];
        int pos = 0;

        int found;
        while (true) {
            if (pos >= levelTiles.length) {
                found = Integer.MIN_VALUE;
                break;
            }

            if (levelTiles[pos] == target) {
                found = pos / 3;
                break;
            }

            pos += 3;
        }

        recordIndex = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }

        byte[] tiles = regionTiles[currentLevel];
        // Entering the step that is already current only opens menu state 12, keeping position and
        // mode.
        if (recordIndex == currentStep) {
            pendingMode = 13;
            beginTransition(true, 12);
        } else {
            int offset = recordIndex * 3;
            byte valX = tiles[offset + 1];
            byte valY = tiles[offset + 2];
            recordX = valX;
            recordY = valY;
            pendingMode = 13;
            // Mode 3 survives a record change; every other mode resets to 0.
            if (eventX != 3) {
                eventX = 0;
                lastMode2 = 0;
            }

            if (player != null) {
                player.setFacing(0);
            }

            setDetail(-1, 0);
            if (opponent != null) {
                opponent = null;
            }

            if (sync) {
                beginTransition(true, 11);
            } else {
                setState(11);
            }
        }
    }

    private static void loadCommonTiles() {
        short[] range = levelData[0];

        for (int idx = range[0]; idx < range[1]; idx++) {
            loadTile(idx);
        }
    }

    /**
     * Stops the menu music and loads the common tiles, as a new game does before loading its
     * first stage.
     */
    private static void resetProgress() {
        stopVoice();
        loadCommonTiles();
    }

    private static void loadTile(int tileId) {
        byte[] block = RecordReader.readRecord(tileId);
        display.addBlock(block);
    }

    public static int setStateInt(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        display.spawnFrame(id, args, 1);
        return 0;
    }

    /**
     * Always returns 0. The four arguments go in as argA, argB, 0, 0.
     */
    public static int setStateBlock(int id, int argA, int argB) {
        int[] args;
        (args = new int[4])[0] = argA;
        args[1] = argB;
        args[2] = 0;
        args[3] = 0;
        display.spawnFrame(id, args, 4);
        return 0;
    }

    /**
     * Every case reads its full operand list from the VM, including values it ignores (cases 10
     * and 26), so the next command starts at the right offset. Cases that call findUnitById
     * without a null check need the id to exist.
     */
    public final void executeCommand(int command, ActionScriptVm vm) {
        switch (command) {
            case 1:
                int unitId = vm.readShort();
                int arg1 = vm.readShort();
                int arg2 = vm.readShort();
                findUnitById(unitId).setPosition(arg1, arg2);
                break;
            case 2:
                Sprite unit;
                if ((unit = findUnitById(vm.readShort())) != null) {
                    removeActor(unit);
                }
                break;
            case 3:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                int arg3 = vm.readShort();
                unit = findUnitById(unitId);
                // 16000 selects the camera itself rather than a unit. arg3 picks the updateCamera
                // mode, and the offsets are not used.
                if (unitId == 16000) {
                    if (arg3 == 0) {
                        updateCamera(false);
                    } else {
                        updateCamera(true);
                    }
                    break;
                }
                if (arg3 == 0) {
                    followActor(unit, arg1, arg2);
                } else {
                    snapCenterTo(unit.posX + arg1, unit.posY + arg2);
                }
                break;
            case 4:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    unit.flags |= arg1;
                }
                break;
            case 5:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    unit.flags &= ~arg1;
                }
                break;
            case 6:
                setProperty(vm.readShort(), vm.readShort(), vm.readShort());
                break;
            case 7:
                vm.pushToFrame((unit = findUnitById(vm.readShort())) != null ? unit.state : 0);
                break;
            case 8:
                setProperty(vm.readShort(), 1, vm.readShort());
                break;
            case 9:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                if (unitId == -1) {
                    // An id of -1 is passed on as Integer.MIN_VALUE.
                    unitId = -2147483648;
                }

                int effectTarget = arg3;
                int effectKind = unitId;
                int effectX = arg2;
                showAction(arg1, arg2, effectKind, effectTarget, 0);
                break;
            case 10:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                vm.readShort();
                vm.readShort();
                int valY = arg2;
                int valX = arg1;
                // itemFlags holds two 3-short entries: a set marker, then x and y. unitId must
                // therefore be 0 or 1.
                int base = unitId * 3;
                itemFlags[base] = 1;
                itemFlags[base + 1] = (short) valX;
                itemFlags[base + 2] = (short) valY;
                break;
            case 11:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                // Runs only when every unit is idle. Otherwise a message is shown and the operands
                // already read are dropped.
                if (allUnitsIdle()) {
                    flags2[0] = arg1;
                    flags2[1] = arg2;
                    flags2[2] = arg3;
                    resetInput(1);
                    player.setFacing(0);
                    pendingCount = 0;
                    // pendingUnits has room for five units.
                    pendingUnits = new Sprite[5];

                    for (int idx = frameTick; idx < frameCount; idx++) {
                        if (objects[idx] != null && (unit = objects[idx]).isInPlayerRange()) {
                            switch (unit.kind) {
                                // Kind 9 units also reset their counter and animation, then fall
                                // through so they are queued like every other unit.
                                case 9:
                                    unit.state = 1;
                                    unit.byteStats[0] = 0;
                                    unit.tick2();
                                default:
                                    unit.slot = 0;
                                    unit.target = null;
                                    pendingUnits[pendingCount] = unit;
                                    pendingCount++;
                            }
                        }
                    }

                    enterRecord(unitId, true);
                } else {
                    showTextAt(538, 309);
                }
                break;
            case 12:
                addResource(vm.readShort(), vm.readShort());
                break;
            case 13:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                int value = unitId;
                if (arg1 == 0) {
                    inputModeA = value;
                    if (frameIds != null) {
                        frameIds[0] = 0;
                    }
                }

                if (arg1 == 2) {
                    bottomSlot = value;
                    if (bottomItems != null) {
                        bottomItems[0] = 0;
                    }
                }

                lastInput = -2147483648;
                break;
            case 14:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                arg3 = vm.readShort();
                (unit = newActor(13)).setup(unitId, arg1, arg3, arg2);
                addActor(unit);
                break;
            case 15:
                int bit = vm.readInt();
                player.setFlag(1 << bit);
                break;
            case 16:
                bit = vm.readInt();
                player.clearFlag(1 << bit);
                break;
            case 17:
                if (eventCount == 0) {
                    clearedStages |= 1 << currentLevel;
                    if ((eventFlags & 1 << currentLevel) == 0) {
                        setEventFlag((short) currentLevel);
                    }
                }

                hintCount = 0;
                hintIndex = 0;
                menuOpen = false;
                disableFlag(12);
                disableFlag(2);
                enableFlag(10);
                playVoice(0, false);
                break;
            case 18:
                int pos = lastPhase;
                // Each entry takes a fixed 5-byte slot: a lead byte, then up to four more.
                // lastPhase advances by 5 whatever the count is.
                actionBytes[pos] = (byte) vm.readShort();
                ++pos;
                int count = vm.readShort();

                for (int n = 0; n < count; n++) {
                    actionBytes[pos + n] = (byte) vm.readShort();
                }

                lastPhase += 5;
                break;
            case 19:
                findTarget(vm.readShort());
                break;
            case 20:
                setActiveState(1, vm.readShort(), vm.readShort());
                break;
            case 21:
                setActiveState(0, vm.readShort(), vm.readShort());
                break;
            case 22:
                setActiveState(2, vm.readShort(), vm.readShort());
                break;
            case 23:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                // optionRanges has five rows, so lineCount must stay in 0 to 4 here.
                optionRanges[lineCount][0] = unitId;
                optionRanges[lineCount][1] = arg1;
                ++lineCount;
                break;
            case 24:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                (unit = new Sprite(19)).init((short) unitId, (short) arg1, (short) arg2, (short) arg1, (short) arg2, -1);
                unit.tick2();
                addActor(unit);
                break;
            case 25:
                unitId = 1 << vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                tryOpenItem(unitId, arg1, arg2);
                break;
            case 26:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                clearActiveKey(1 << unitId);
                break;
            case 27:
                beginTransition(true, 13);
                break;
            case 28:
                beginTransition(false, 13);
                break;
            case 29:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null && unit.kind == 9) {
                    unit.shortStats[0] = (short) arg1;
                    unit.shortStats[1] = (short) arg2;
                    unit.byteStats[0] = 0;
                    unit.setState2(2);
                }
                break;
            case 30:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                playVoice(unitId, arg1 > 0);
                break;
            case 31:
                resetProgress();
                break;
            case 32:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                if (arg2 == 0) {
                    centerOn(unitId, arg1);
                } else {
                    snapCenterTo(unitId, arg1);
                }
                break;
            case 33:
                unitId = vm.readShort();
                enableFlag(11);
                beginTransition(false, 14);
                initList(-1, unitId);
                break;
            case 34:
                unitId = vm.readShort();
                if ((arg1 = vm.readShort()) == 1 && !allUnitsIdle()) {
                    showTextAt(538, 309);
                } else {
                    findUnitById(unitId).setAlerted(arg1 != 0);
                }
                break;
            case 35:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                findUnitById(unitId).setTarget(arg1, arg2);
                break;
            case 36:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).addStatusFlags(arg1);
                break;
            case 37:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).clearStatusFlags(arg1);
                break;
            case 38:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).speed = arg1;
                break;
            case 39:
                findUnitById(vm.readShort()).clearChain();
                break;
            case 40:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                findUnitById(unitId).setWaypoint(arg1);
                break;
            case 41:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                Sprite unitA = findUnitById(unitId);
                Sprite unitB;
                int dx2 = (unitB = findUnitById(arg1)).posX - unitA.posX;
                int dy2 = unitB.posY - unitA.posY;
                // Pushes the squared distance, so no square root is taken. Units 3 apart in x and
                // 4 apart in y push 25.
                vm.pushToFrame(dx2 * dx2 + dy2 * dy2);
                break;
            case 42:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                int y = arg1;
                int x = unitId;
                targetX = 0;
                targetY = 0;
                // Shifting by half the screen puts (x, y) at the centre of the view. arg2 sets the
                // number of scroll steps that camera mode 4 uses.
                setViewOrigin(x - (Canvas2.width / 2), y - (Canvas2.height / 2));
                scrollSteps = arg2;
                cameraMode = 4;
                break;
            case 43:
                bit = vm.readInt();
                player.addUpgrade(bit);
                break;
            case 44:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                arg2 = vm.readShort();
                unitA = findUnitById(unitId);
                unitB = findUnitById(arg1);
                findUnitById(arg2).startEncounter(unitA, unitB);
                break;
            case 45:
                setMode(vm.readShort());
                break;
            case 46:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                if ((unit = findUnitById(unitId)) != null) {
                    if (opponent != null) {
                        opponent.activate(false);
                    }

                    opponent = unit;
                    player.setDestination((short) opponent.posX, (short) opponent.posY);
                }

                player.handleCommand(arg1);
                break;
            case 47:
                setState(23);
                break;
            case 48:
                setEventFlag((short) vm.readShort());
                break;
            case 49:
                bit = 1 << vm.readShort();
                // A bit that is already held is not marked as newly pressed.
                if ((lastSlot & bit) == 0) {
                    lastMenu |= bit;
                }
                break;
            case 50:
                bit = 1 << vm.readShort();
                lastMenu &= ~bit;
                break;
            case 51:
                if (vm.readByte() > 0) {
                    // The fade moves in steps of 8: from 0 to 32 takes four steps, and the way
                    // back uses -8.
                    fadeTarget = 32;
                    fadeStep = 8;
                    enableFlag(9);
                } else {
                    fadeTarget = 0;
                    fadeStep = -8;
                    enableFlag(9);
                }
                break;
            case 52:
                if (vm.readByte() > 0) {
                    paletteDirty = true;
                    cameraMode = 6;
                } else {
                    paletteDirty = false;
                    cameraMode = 0;
                }
                break;
            case 53:
                saveSprites(true);
                if (eventCount == 0) {
                    syncRecordStore(1, true);
                } else {
                    syncSaveBlock(true);
                }

                unit = newActor(13);
                x = dline + Canvas2.width >> 1;
                y = skyColor + Canvas2.height >> 1;
                if (player != null) {
                    x = player.posX;
                    // With a player present, the marker sits 26 above the player's position.
                    y = player.posY - 26;
                }

                unit.setup(x, y, 20, 292);
                addActor(unit);
                break;
            case 54:
                unitId = vm.readShort();
                arg1 = vm.readShort();
                unitA = findUnitById(unitId);
                unitB = findUnitById(arg1);
                if (unitA != null && unitB != null) {
                    // Kind 9 links to the other unit. Kind 0 walks to it and uses frame 4, or
                    // frame 52 in modes 1 and 2, offset by its animation state.
                    if (unitA.kind == 9) {
                        unitA.setState2(1);
                        unitA.engage(unitB);
                    } else if (unitA.kind == 0) {
                        unitA.setDestination((short) unitB.posX, (short) unitB.posY);
                        unitA.setFacing(0);
                        if (eventX != 1 && eventX != 2) {
                            unitA.startAnimation(4 + unitA.byteStats[0]);
                        } else {
                            unitA.startAnimation(52 + unitA.byteStats[0]);
                        }
                    }
                }
                break;
            case 55:
                if (vm.readByte() > 0) {
                    dirtyMenu = true;
                } else {
                    dirtyMenu = false;
                }
                break;
            case 56:
                unitId = vm.readByte();
                if (vm.readByte() > 0) {
                    // A positive second byte clears the bit and applies it; otherwise the bit is
                    // set again. The starting value 31 has bits 0 to 4 set.
                    difficulty &= ~(1 << unitId);
                    handleSlot(unitId, 2, mask);
                } else {
                    difficulty |= 1 << unitId;
                }
        }
    }

    /**
     * Unknown queries return 0. Query 1 returns 1 only while targetIndex is zero or negative.
     */
    public final int queryValue(int query) {
        int result = 0;
        switch (query) {
            case 1:
                result = targetIndex <= 0 ? 1 : 0;
                break;
            case 2:
                result = Canvas2.flagX;
                break;
            case 3:
                result = Canvas2.flagY;
        }

        return result;
    }

}
