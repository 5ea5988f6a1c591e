package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Tickable, Drawable, ViewMetrics {
    private static int moveStep;
    private static int anchorY;
    private static int blitCount;
    private static int dirtyFlag;
    private static int savedX = 0;
    private static int savedY = 0;

    /**
     * Serialises the session in a fixed order that readState must mirror field for field; adding,
     * removing or reordering a write here breaks every existing save unless readState changes the
     * same way.
     */
    private static void writeState(SaveStream stream) {
        // Stored as one byte, so this tile value must fit in -128..127 to read back unchanged into
        // savedMapRow.
        stream.writeByte((byte)regionTiles[currentLevel][currentStep * 3]);
        stream.writeInt(lastSlot);
        stream.writeInt(lastMenu);
        stream.writeInt(mapScroll);
        transferAll(stream, true);
        transferStats(stream, true);
        transferItemFlags(stream, true);
        transferState(stream, true);
        stream.writeInt(sortX);
        stream.writeBytes(resourceCounts, resourceCounts.length);
        stream.writeInt(pendingPhase);

        for(int index = 0; index < 3; ++index) {
            stream.writeInt(topIndices[index]);
        }

        stream.writeInt(player.intStats[10]);
        stream.writeInt(player.posX);
        stream.writeInt(player.posY);
        // The layout here (three ints then one byte) is read back as setFlag, savedPhase,
        // savedPhaseB and savedPhaseC, so the two sides must keep the same widths.
        stream.writeByte(player.byteStats[0]);
        stream.writeInt(Sprite.count);
        if(dirtyMenu) {
            stream.writeByte((byte)1);
        } else {
            stream.writeByte((byte)0);
        }

        // Written as a signed byte, so a difficulty above 127 reads back negative; the default 31
        // fits.
        stream.writeByte((byte)difficulty);
        // readState always reads exactly 20 bytes here, so cachedLengths must hold 20 entries.
        stream.writeBytes(cachedLengths, cachedLengths.length);
        // The same eventCount test guards the read, so eventCount must have the same value (1 or
        // not 1) when saving and when loading, or the stream goes out of step.
        if(eventCount != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                if(cachedPaths[slot] == null) {
                    // A zero length means no path; an empty non-null path is therefore loaded back
                    // as null.
                    stream.writeShort((short)0);
                } else {
                    byte[] path = cachedPaths[slot];
                    stream.writeShort((short)path.length);
                    stream.writeBytes(path, path.length);
                }
            }
        }

    }

    /**
     * Precondition: hitBox must already hold at least 3 entries, because resetAll sets it to null
     * and this method writes into it without allocating.
     */
    private static void readState(SaveStream stream) {
        savedMapRow = stream.readByte();
        lastSlot = stream.readInt();
        lastMenu = stream.readInt();
        mapScroll = stream.readInt();
        transferAll(stream, false);
        transferStats(stream, false);
        transferItemFlags(stream, false);
        transferState(stream, false);
        findTarget(stream.readInt());
        stream.readBytes(resourceCounts.length, resourceCounts);
        pendingPhase = stream.readInt();

        for(int index = 0; index < 3; ++index) {
            topIndices[index] = stream.readInt();
        }

        // A player is created only if none exists, so the status read next always has a target.
        if(player == null) {
            player = newActor(0);
        }

        player.setFlag(stream.readInt());
        savedPhase = stream.readInt();
        savedPhaseB = stream.readInt();
        savedPhaseC = stream.readByte();
        Sprite.count = stream.readInt();
        dirtyMenu = stream.readByte() == 1;
        difficulty = stream.readByte();
        cachedLengths = stream.readBytes(20, new byte[20]);
        if(eventCount != 1) {
            for(int slot = 0; slot < 20; ++slot) {
                short length;
                if((length = stream.readShort()) == 0) {
                    cachedPaths[slot] = null;
                } else {
                    cachedPaths[slot] = stream.readBytes(length, new byte[length]);
                }
            }
        }

    }

    private static void resetSession() {
        lastMapRow = -1;
        clearedStages = 0;
        // Unlike deleteSaveStore, which sets -1, this uses Integer.MIN_VALUE.
        savedMapRow = Integer.MIN_VALUE;
        eventFlags = 0;
        resetAll();
    }

    private static void resetAll() {
        lastSlot = 0;
        lastMenu = 0;
        mapScroll = 0;
        bonusA = 0;
        bonusB = 0;
        animTick = 0;
        bonus = 0;
        combo = 0;
        attackLevel = 0;
        defenseLevel = 0;
        keyCount = 0;
        bonusPoints = 0;
        sortX = Integer.MIN_VALUE;
        sortY = Integer.MIN_VALUE;
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        clearBytes(resourceCounts);
        pendingPhase = 0;
        topIndices = null;
        savedPhase = 0;
        savedPhaseB = 0;
        savedPhaseC = 0;
        Sprite.count = 0;
        dirtyMenu = false;
        difficulty = 31;
        clearBytes(cachedLengths);

        for(int slot = 0; slot < 20; ++slot) {
            cachedPaths[slot] = null;
        }

    }

    /**
     * The options record is rewritten with lastMapRow = -1 before the save store is deleted, so
     * the stored options no longer point at a level; any failure is ignored.
     */
    private static void deleteSaveStore() {
        try {
            lastMapRow = -1;
            savedMapRow = -1;
            syncRecordStore(0, true);
            RecordStore.deleteRecordStore(optionNames[1]);
        } catch (Exception e) {
        }

    }

    /**
     * optionNames[0] holds options (store 0) and optionNames[1] the game state (store 1). Each
     * store keeps a single record: the first one found is overwritten, or one is added if the
     * store is empty.
     */
    private static void syncRecordStore(int storeIndex, boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(optionNames[storeIndex], true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            SaveStream stream;
            if(save) {
                (stream = new SaveStream()).setBuffer(new byte[6144]);
                // Format marker checked on load
                stream.writeByte((byte)2);
                switch(storeIndex) {
                    case 0:
                        stream.writeByte((byte)animFrame);
                        stream.writeByte(currentPhase);
                        // Stored as a signed byte so that -1 survives the round trip; level
                        // numbers must stay within -128..127.
                        stream.writeByte((byte)lastMapRow);
                        stream.writeShort((short)clearedStages);
                        stream.writeInt(eventFlags);
                        if(enabled) {
                            stream.writeByte((byte)1);
                        } else {
                            stream.writeByte((byte)0);
                        }
                        break;
                    case 1:
                        writeState(stream);
                        // These record which level and step the saved state belongs to.
                        lastMapRow = currentLevel;
                        savedMapRow = currentStep;
                }

                if(records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), stream.buffer, 0, stream.length);
                } else {
                    store.addRecord(stream.buffer, 0, stream.length);
                }

                stream.close();
                System.gc();
            } else if(records.hasNextElement()) {
                int recordId = records.nextRecordId();
                (stream = new SaveStream()).setBuffer(store.getRecord(recordId));
                // A record without marker 2 is skipped and leaves the current state untouched.
                if(stream.readByte() == 2) {
                    switch(storeIndex) {
                        case 0:
                            animFrame = stream.readByte();
                            currentPhase = stream.readByte();
                            lastMapRow = stream.readByte();
                            clearedStages = stream.readShort();
                            eventFlags = stream.readInt();
                            if(stream.readByte() == 1) {
                                enabled = true;
                            } else {
                                enabled = false;
                            }
                            break;
                        case 1:
                            readState(stream);
                    }
                }

                stream.close();
                System.gc();
            }

            records.destroy();
        } catch (Exception e) {
            // Only a failed load resets the session; a failed save keeps the state in memory.
            if(!save) {
                resetSession();
            }
        }

        // Closing is kept outside the first try so the store is closed even when reading or
        // writing threw.
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Uses the same layout as the save record but without the format marker, in the in-memory
     * saveBlock.
     */
    private static void syncSaveBlock(boolean save) {
        SaveStream stream;
        if(save) {
            (stream = new SaveStream()).setBuffer(saveBlock);
            writeState(stream);
            stream.close();
            System.gc();
        } else {
            (stream = new SaveStream()).setBuffer(saveBlock);
            readState(stream);
            System.gc();
        }

    }

    /**
     * The back buffer is delayTimer by lastAction pixels and wraps around: offsetX/offsetY mark
     * where map column anchorX and row anchorY sit in it. A move smaller than the buffer only
     * redraws the newly exposed strips; a larger one, or forceRedraw, redraws everything through
     * startScroll.
     */
    private static void updateView() {
        int viewX = dline;
        int viewY = skyColor;
        int nextX = viewX;
        dirtyFlag = 0;
        if(forceRedraw) {
            startScroll(nextX, viewY);
            forceRedraw = false;
        } else {
            blitCount = 0;
            int deltaX;
            // Example with delayTimer 240: offsetX 200, deltaX 60 gives offsetX 260, wrapped to
            // 20; map columns anchorX+240.. fill buffer columns 200..239 (40 px), then
            // anchorX+280.. fill 0..19 (20 px).
            if((deltaX = nextX - frameCounter2) > -delayTimer && deltaX < delayTimer) {
                if(deltaX != 0) {
                    int previousOffsetX = offsetX;
                    if((offsetX += deltaX) >= delayTimer) {
                        offsetX -= delayTimer;
                        blitHorizontalStrip(anchorX + delayTimer, previousOffsetX, delayTimer - previousOffsetX);
                        blitHorizontalStrip(anchorX + delayTimer + (delayTimer - previousOffsetX), 0, offsetX);
                    } else if(offsetX < 0) {
                        offsetX += delayTimer;
                        blitHorizontalStrip(anchorX + deltaX, offsetX, delayTimer - offsetX);
                        blitHorizontalStrip(anchorX + deltaX + delayTimer - offsetX, 0, previousOffsetX);
                    } else if(deltaX > 0) {
                        blitHorizontalStrip(anchorX + delayTimer, previousOffsetX, deltaX);
                    } else {
                        blitHorizontalStrip(anchorX + deltaX, previousOffsetX + deltaX, -deltaX);
                    }
                }

                anchorX = nextX;
                frameCounter2 = nextX;
                // -1 means the whole buffer was queued by startScroll and is kept as is.
                if(dirtyFlag != -1) {
                    dirtyFlag = blitCount;
                }

                int deltaY;
                if((deltaY = viewY - cursorY) > -lastAction && deltaY < lastAction) {
                    if(deltaY != 0) {
                        int previousOffsetY = offsetY;
                        if((offsetY += deltaY) >= lastAction) {
                            offsetY -= lastAction;
                            blitVerticalStrip(anchorY + lastAction, previousOffsetY, lastAction - previousOffsetY);
                            blitVerticalStrip(anchorY + lastAction + (lastAction - previousOffsetY), 0, offsetY);
                        } else if(offsetY < 0) {
                            offsetY += lastAction;
                            blitVerticalStrip(anchorY + deltaY, offsetY, lastAction - offsetY);
                            blitVerticalStrip(anchorY + deltaY + lastAction - offsetY, 0, previousOffsetY);
                        } else if(deltaY > 0) {
                            blitVerticalStrip(anchorY + lastAction, previousOffsetY, deltaY);
                        } else {
                            blitVerticalStrip(anchorY + deltaY, previousOffsetY + deltaY, -deltaY);
                        }
                    }

                    anchorY = viewY;
                    cursorY = viewY;
                } else {
                    startScroll(nextX, viewY);
                }
            } else {
                startScroll(nextX, viewY);
            }
        }

        // At most 8 blits are queued per frame (two strips per axis, each split in two at the
        // wrap), within the 24 entries of tileCache.
        for(int index = 0; index < blitCount; ++index) {
            PendingBlit blit = tileCache[index];
            drawMapRegion(blit.screenX, blit.screenY, blit.width, blit.height, blit.mapX, blit.mapY, false);
        }
    }

    private static void drawMapRegion(int screenX, int screenY, int width, int height, int mapX, int mapY, boolean flag) {
        // Split large areas so each pass covers at most 12288 pixels
        while(width * height > 12288) {
            if(width > height) {
                drawMapRegion(screenX, screenY, width >> 1, height, mapX, mapY, flag);
                int nextX = screenX + (width >> 1);
                mapX += width >> 1;
                width -= width >> 1;
                screenX = nextX;
            } else {
                drawMapRegion(screenX, screenY, width, height >> 1, mapX, mapY, flag);
                int nextY = screenY + (height >> 1);
                mapY += height >> 1;
                height -= height >> 1;
                screenY = nextY;
            }
        }

        canvas.blitTo(screenX, screenY, width, height);
        Sprite2.bindPainter(canvas);
        int tileX = mapX / 32;
        int tileY = mapY / 32;
        int rowStart = tileX + tileY * tilesPerRow;
        int startX = (tileX << 5) - mapX + screenX;
        int drawY = (tileY << 5) - mapY + screenY;

        while(drawY < height + screenY) {
            int tileIndex = rowStart;
            int drawX = startX;
            while(drawX < width + screenX) {
                int cell;
                int tileId;
                short tile;
                // Each map cell takes two bytes, tile id then flags; id 255 or a negative
                // tileBuffer entry means nothing is drawn. The range check also skips cells before
                // or past the map.
                if((cell = tileIndex << 1) >= 0 && cell < tileFlags.length && (tileId = tileFlags[cell] & 255) != 255 && (tile = tileCosts[tileId]) >= 0) {
                    int cellFlags = tileFlags[cell + 1] & 255;
                    int tileDrawX = drawX;
                    int tileDrawY = drawY;
                    // Bits 1 and 2 shift the draw anchor by one 32-pixel tile; when bit 4 is set
                    // the axes swap and a clear bit 2 shifts X instead.
                    if((cellFlags & 4) != 0) {
                        if((cellFlags & 1) != 0) {
                            tileDrawY += 32;
                        }

                        if((cellFlags & 2) == 0) {
                            tileDrawX += 32;
                        }
                    } else {
                        if((cellFlags & 1) != 0) {
                            tileDrawX += 32;
                        }

                        if((cellFlags & 2) != 0) {
                            tileDrawY += 32;
                        }
                    }

                    sprites[focusWidget].drawFrame(tile, tileDrawX, tileDrawY, cellFlags);
                }

                drawX += 32;
                ++tileIndex;
            }

            drawY += 32;
            rowStart += tilesPerRow;
        }

        // scrollX/scrollY are moved temporarily so objects draw relative to this buffer region,
        // and restored afterwards because the camera relies on them.
        int previousScrollX = dline;
        int previousScrollY = skyColor;
        dline = mapX - screenX;
        skyColor = mapY - screenY;
        // Culling bounds are widened by 94 and 136 pixels so objects that overlap the region edge
        // are still drawn.
        int left = mapX - 94;
        int top = mapY - 136;
        int right = mapX + width + 94;
        int bottom = mapY + height + 136;

        for(int index = 0; index < frameCount; ++index) {
            Sprite object;
            if((object = objects[index]).speed == 0 && (object.kind == 3 || object.kind == 15)) {
                object.draw(canvas, mapX, mapY, width, height, left, top, right, bottom);
            }
        }

        dline = previousScrollX;
        skyColor = previousScrollY;
        Sprite2.clipState = 0;
    }

    private static void startScroll(int x, int y) {
        dirtyFlag = -1;
        anchorX = x;
        anchorY = y;
        offsetX = 0;
        offsetY = 0;
        frameCounter2 = x;
        cursorY = y;
        blitCount = 0;
        queueBlit(x, y, offsetX, offsetY, delayTimer, lastAction);
    }

    private static void blitHorizontalStrip(int mapX, int screenX, int width) {
        if(width == 0) {
            return;
        }

        queueBlit(mapX, anchorY, screenX, offsetY, width, lastAction - offsetY);
        if(offsetY != 0) {
            queueBlit(mapX, anchorY + (lastAction - offsetY), screenX, 0, width, offsetY);
        }

    }

    private static void blitVerticalStrip(int mapY, int screenY, int height) {
        if(height == 0) {
            return;
        }

        queueBlit(anchorX, mapY, offsetX, screenY, delayTimer - offsetX, height);
        if(offsetX != 0) {
            queueBlit(anchorX + (delayTimer - offsetX), mapY, 0, screenY, offsetX, height);
        }

    }

    /**
     * Coordinates are narrowed to short, so they must stay within -32768..32767.
     */
    private static void queueBlit(int mapX, int mapY, int screenX, int screenY, int width, int height) {
        PendingBlit blit;
        (blit = new PendingBlit()).mapX = (short)mapX;
        blit.mapY = (short)mapY;
        blit.screenX = (short)screenX;
        blit.screenY = (short)screenY;
        blit.width = (short)width;
        blit.height = (short)height;
        tileCache[blitCount++] = blit;
    }

    /**
     * With limitStep the view moves at most 32 pixels per axis per call.
     */
    private static void setScrollTarget(int x, int y, boolean limitStep) {
        if(limitStep) {
            if(x > dline + 32) {
                x = dline + 32;
            }

            if(x < dline - 32) {
                x = dline - 32;
            }

            if(y > skyColor + 32) {
                y = skyColor + 32;
            }

            if(y < skyColor - 32) {
                y = skyColor - 32;
            }
        }

        dline = x;
        skyColor = y;
    }

    /**
     * Clamps the wanted origin to 0..mapWidth2 and 0..mapHeight2, then pushes it out of blocking
     * regions; the result goes to savedX/savedY.
     */
    private static void setViewOrigin(int x, int y) {
        int clampedX;
        if((clampedX = x) < 0) {
            clampedX = 0;
        }

        if(clampedX > mapWidth) {
            clampedX = mapWidth;
        }

        if(y < 0) {
            y = 0;
        }

        if(y > mapHeight) {
            y = mapHeight;
        }

        originX = clampedX;
        originY = y;
        searchX = clampedX;
        searchY = y;

        // Clears the visited flags; regionCount must not exceed 8, the size of byteBuffer and of
        // objectRecords (4 ints per region).
        for(int region = 0; region < regionCount; ++region) {
            smallBuffer[region] = 0;
        }

        searchRegionPath();
        savedX = searchX;
        savedY = searchY;
    }

    // Moves the search point out of blocking regions, returning the cost of the best position found
    private static int searchRegionPath() {
        int x = searchX;
        int y = searchY;

        int hit;
        found: {
            if(x >= 0) {
                if(x <= mapWidth) {
                    if(y < 0) {
                        hit = -1;
                    } else {
                        if(y > mapHeight) {
                            hit = -1;
                        } else {
                            int recordIndex = 0;

                            for(int region = 0; region < regionCount; ++region) {
                                int left = pathBuffer[recordIndex++];
                                int top = pathBuffer[recordIndex++];
                                int right = pathBuffer[recordIndex++];
                                int bottom = pathBuffer[recordIndex++];
                                // Strict comparisons treat a point on a region edge as outside,
                                // which is what lets moving to an edge leave the region.
                                if(x < right && x > left && y < bottom && y > top) {
                                    hit = region + 1;
                                    break found;
                                }
                            }

                            hit = 0;
                        }
                    }
                } else {
                    hit = -1;
                }
            } else {
                hit = -1;
            }
        }

        // Only when both target coordinates are non-zero must the candidate view contain the
        // target.
        if(targetX != 0 && targetY != 0) {
            if(targetX < searchX || targetX > searchX + Canvas2.viewWidth || targetY < searchY || targetY > searchY + Canvas2.viewHeight) {
                return 100000;
            }
        }

        if(hit == 0) {
            return Math.abs(searchX - originX) + Math.abs(searchY - originY);
        } else if(hit < 0) {
            return 100000;
        } else if(smallBuffer[--hit] != 0) {
            return 100000;
        } else {
            smallBuffer[hit] = 1;
            int recordIndex = hit << 2;
            int left = pathBuffer[recordIndex++];
            int top = pathBuffer[recordIndex++];
            int right = pathBuffer[recordIndex++];
            int bottom = pathBuffer[recordIndex];
            int startX = searchX;
            int startY = searchY;
            int bestCost = 100000;
            int bestX = 0;
            int bestY = 0;
            searchX = left;
            int cost;
            if((cost = searchRegionPath()) < 100000) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchX = right;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchY = top;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            searchX = startX;
            searchY = startY;
            searchY = bottom;
            if((cost = searchRegionPath()) < bestCost) {
                bestCost = cost;
                bestX = searchX;
                bestY = searchY;
            }

            // If every edge fails, the search point ends at (0,0) and 100000 is returned.
            searchX = bestX;
            searchY = bestY;
            smallBuffer[hit] = 0;
            return bestCost;
        }
    }

    static void updateCamera(boolean snap) {
        if(snap) {
            byte direction = player.byteStats[0];
            targetX = player.posX;
            targetY = player.posY - 32;
            // Looks one tile ahead in the player's facing direction and centres the view there,
            // then jumps straight to it.
            setViewOrigin(targetX + Sprite.DIRECTION_ID[direction] * Grid.tileWidth - Canvas2.viewWidth / 2, targetY + Sprite.STATE_FLAGS[direction] * Grid.tileHeight - Canvas2.viewHeight / 2);
            dline = savedX;
            skyColor = savedY;
        }

        if(eventX == 1) {
            cameraMode = 5;
        } else {
            cameraMode = 0;
        }

    }

    private static void centerOn(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setViewOrigin(posX - Canvas2.viewWidth / 2, posY - Canvas2.viewHeight / 2);
        cameraMode = 1;
    }

    static void snapCenterTo(int posX, int posY) {
        targetX = 0;
        targetY = 0;
        setViewOrigin(posX - Canvas2.viewWidth / 2, posY - Canvas2.viewHeight / 2);
        dline = savedX;
        skyColor = savedY;
        cameraMode = 2;
    }

    private static void followActor(Sprite actor, int offsetX, int offsetY) {
        focusUnit = actor;
        followOffsetX = offsetX;
        followOffsetY = offsetY;
        cameraMode = 3;
    }

    private static void stepCamera() {
        switch(cameraMode) {
            case 0:
                if(player != null) {
                    byte direction = player.byteStats[0];
                    targetX = player.posX;
                    targetY = player.posY - 32;
                    setViewOrigin(targetX + Sprite.DIRECTION_ID[direction] * Grid.tileWidth - Canvas2.viewWidth / 2, targetY + Sprite.STATE_FLAGS[direction] * Grid.tileHeight - Canvas2.viewHeight / 2);
                    // >> binds weaker than +, so this is (3*scrollX + savedX) >> 2, a quarter of
                    // the way toward savedX. Example: scrollX 100, savedX 180 gives 120, deltaX
                    // 20.
                    int deltaX = (3 * dline + savedX >> 2) - dline;
                    int deltaY = (3 * skyColor + savedY >> 2) - skyColor;
                    // A jump in the target of more than twice the last delta restarts the ramp, so
                    // the view eases in over 10 frames; at moveStep 3 the 20 px delta moves 6 px.
                    if(Math.abs(lastDeltaX) << 1 < Math.abs(deltaX) || Math.abs(lastDeltaY) << 1 < Math.abs(deltaY)) {
                        moveStep = 0;
                    }

                    if(moveStep < 10) {
                        ++moveStep;
                    }

                    int nextX;
                    int nextY;
                    if(moveStep >= 10) {
                        nextX = dline + deltaX;
                        nextY = skyColor + deltaY;
                    } else {
                        nextX = dline + deltaX * moveStep / 10;
                        nextY = skyColor + deltaY * moveStep / 10;
                    }

                    lastDeltaX = deltaX;
                    lastDeltaY = deltaY;
                    setScrollTarget(nextX, nextY, true);
                    return;
                }
                break;
            case 1:
                targetX = 0;
                targetY = 0;
                // Eases an eighth of the way per frame.
                setScrollTarget(7 * dline + savedX >> 3, 7 * skyColor + savedY >> 3, true);
                return;
            case 2:
                targetX = 0;
                targetY = 0;
                setScrollTarget(dline + savedX >> 1, skyColor + savedY >> 1, true);
                return;
            case 3:
                targetX = focusUnit.posX;
                targetY = focusUnit.posY - 32;
                setViewOrigin(targetX + followOffsetX - Canvas2.viewWidth / 2, targetY + followOffsetY - Canvas2.viewHeight / 2);
                setScrollTarget(3 * dline + savedX >> 2, 3 * skyColor + savedY >> 2, true);
                return;
            case 4:
                if(scrollSteps == 0) {
                    dline = savedX;
                    skyColor = savedY;
                    cameraMode = 2;
                    return;
                }

                targetX = 0;
                targetY = 0;
                // Linear approach over scrollSteps frames: 0 toward 100 with 4 steps gives 25, 50,
                // 75, 100, then mode 2 takes over.
                setScrollTarget(((scrollSteps - 1) * dline + savedX) / scrollSteps, ((scrollSteps - 1) * skyColor + savedY) / scrollSteps, false);
                --scrollSteps;
                return;
            case 5:
                if(player == null) {
                    return;
                }

                if(eventX == 1 && opponent != null && opponent.isActive()) {
                    targetX = player.posX + opponent.posX >> 1;
                    targetY = player.posY + opponent.posY >> 1;
                    Sprite2 sheet = sprites[player.spriteIndex];
                    int frame;
                    // A frame index of 0 or less uses frame 4 instead.
                    if((frame = player.animId) <= 0) {
                        frame = 4;
                    }

                    short frameId = sheet.frameStarts[frame];
                    sheet.drawFrame(sheet.frameBytes[frameId] & 255, player.posX, player.posY, player.speed);
                    // Sprite2.coords is read right after drawFrame, and its y replaces the
                    // midpoint when the cursor is below the player.
                    int[] coords = Sprite2.coords;
                    if(player.posY < opponent.posY) {
                        targetY = coords[1] - 13 + opponent.posY >> 1;
                    }
                } else {
                    targetX = player.posX;
                    targetY = player.posY;
                }

                setViewOrigin(targetX - Canvas2.viewWidth / 2, targetY - (Canvas2.statusHeight / 2 + 13));
                setScrollTarget(3 * dline + savedX >> 2, 3 * skyColor + savedY >> 2, true);
                return;
            case 6:
                targetX = player.posX;
                targetY = player.posY - 35;
                setViewOrigin(targetX - Canvas2.viewWidth / 2, targetY - Canvas2.viewHeight / 2);
                setScrollTarget(7 * dline + savedX >> 3, 7 * skyColor + savedY >> 3, true);
        }

    }

    private static void clearActors() {
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
    }

    private static void resetActors() {
        player = null;
        opponent = null;
        spriteIds = null;
        targetSprite = null;
        hoverSprite = null;
        frameCount = 0;
        frameTick = 0;
        spriteCount = 0;
        dirtyCount = 0;
    }

    static Sprite newActor(int id) {
        return new Sprite(id);
    }

    /**
     * Returns the slot used, or -1 when all 320 slots are taken. maxActorIndex only grows.
     */
    static int addActor(Sprite actor) {
        if(frameCount >= 320) {
            return -1;
        } else {
            int slot = frameCount;
            objects[slot] = actor;
            ++frameCount;
            if(spritePtr <= actor.slot) {
                spritePtr = actor.slot + 1;
            }

            return slot;
        }
    }

    /**
     * Removal swaps the last object into the freed slot, so object order is not kept. actorSlots
     * entries naming the removed slot become -1 and those naming the old last slot are moved to
     * the new one.
     */
    static void removeActor(Sprite actor) {
        for(int index = 0; index < frameCount; ++index) {
            if(objects[index].target != null && objects[index].target == actor) {
                objects[index].target = null;
            }

            if(objects[index] == actor) {
                if(opponent == objects[index]) {
                    objects[index].activate(false);
                    opponent = null;
                }

                objects[index] = null;
                --frameCount;
                objects[index] = objects[frameCount];
                objects[frameCount] = null;

                for(int slot = 0; slot < dirtyCount; ++slot) {
                    if(spriteIds[slot] == index) {
                        spriteIds[slot] = -1;
                    } else if(spriteIds[slot] == frameCount) {
                        spriteIds[slot] = (short)index;
                    }
                }
            }
        }

    }

}
