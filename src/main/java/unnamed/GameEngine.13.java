package unnamed;

import java.util.Random;

public final class GameEngine implements Tickable, Drawable, ViewMetrics {

    public static int extraScore;

    /**
     * Clears the 20 path cache slots, so both cache arrays must hold at least 20 entries.
     */
    private static void clearCache() {
        for (int i = 0; i < 20; i++) {
            cachedPaths[i] = null;
            cachedLengths[i] = 0;
        }
        System.gc();
    }

    /**
     * actionData holds lastTile records of four shorts: trigger, target region, x, y. sortY
     * keeps the record's offset. It stays Integer.MIN_VALUE when no record matches, which makes
     * computePath return with no target.
     */
    private static void findTarget(int trigger) {
        sortX = Integer.MIN_VALUE;
        sortY = Integer.MIN_VALUE;
        int n = lastTile * 4;
        for (int i = 0; i < n; i += 4) {
            if (actionData[i] == trigger) {
                sortX = trigger;
                sortY = i;
                break;
            }
        }
        // resetTarget must run first, because computePath returns at once while hitMinX and hitMinY
        // are both set.
        resetTarget();
        computePath();
    }

    private static void resetTarget() {
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        eventShorts = null;
    }

    /**
     * Runs only when no target is cached. In the same region the target is the record's point.
     * Otherwise it is the centre of the link object leading into the first region on the route.
     * When nothing is found, hitMinX and hitMinY stay Integer.MIN_VALUE.
     */
    private static void computePath() {
        if (hitMinX != Integer.MIN_VALUE && hitMinY != Integer.MIN_VALUE) return;
        if (currentStep == Integer.MIN_VALUE) return;
        hitMinX = Integer.MIN_VALUE;
        hitMinY = Integer.MIN_VALUE;
        if (sortY < 0) return;
        if (objects == null) return;
        // Each step takes three bytes in regionTiles, and the first one is its region.
        byte from = regionTiles[currentLevel][currentStep * 3];
        short to = actionData[sortY + 1];
        if (from != to) {
            // Breadth-first search over the region links to find the first region on the way to the target.
            byte src = from;
            int[] queue = new int[100];
            int head = 0;
            int tail = 0;
            // Region ids index prev directly, so they must lie in 0..127.
            int[] prev = new int[128];
            for (int i = 0; i < 128; i++) prev[i] = Integer.MIN_VALUE;
            queue[tail++] = src;
            boolean found = false;
            while (!found && head < tail) {
                int cur = queue[head++];
                int pos = -1;
                int limit = lastPhase;
                // actionBytes holds records of five bytes: a region id, then four neighbour ids,
                // with -1 meaning no link.
                for (int p = 0, step = 5; p < limit; p += step) {
                    if (actionBytes[p] == cur) {
                        pos = p;
                        break;
                    }
                }
                if (pos == -1) continue;
                pos++;
                for (int dir = 0; dir < 4; dir++) {
                    byte neigh = actionBytes[pos + dir];
                    if (neigh == -1) continue;
                    if (prev[neigh] == Integer.MIN_VALUE) {
                        queue[tail++] = neigh;
                        prev[neigh] = cur;
                        if (neigh == to) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            // Walks back from the target to the region whose predecessor is the start, which is
            // the first hop. An unreachable target leaves p as Integer.MIN_VALUE.
            int p = to;
            while (true) {
                int np = prev[p];
                if (np == Integer.MIN_VALUE) { p = Integer.MIN_VALUE; break; }
                if (np == src) { break; }
                p = np;
            }
            if (p != Integer.MIN_VALUE) {
                for (int i = spriteCount; i < frameCount; i++) {
                    Sprite s = objects[i];
                    // A link object is kind 7 with shortStats[4] equal to 2011 and shortStats[0]
                    // naming the region it leads to. Its centre is its position plus half of
                    // shortStats[1] and shortStats[2].
                    if (s.kind == 7 && s.shortStats[4] == 2011 && s.shortStats[0] == p) {
                        hitMinX = s.posX + (s.shortStats[1] >> 1);
                        hitMinY = s.posY + (s.shortStats[2] >> 1);
                        break;
                    }
                }
            }
        } else {
            hitMinX = actionData[sortY + 2];
            hitMinY = actionData[sortY + 3];
        }
        eventShorts = null;
        eventShorts = findShortestPath(player.posX, player.posY, hitMinX, hitMinY);
    }

    /**
     * Paths store (y, x) pairs. Scanning from the end, this returns the index of the farthest
     * waypoint for which testPathCombined reports false, the case findShortestPath treats as a
     * direct line. It returns -1 when none does.
     */
    public static int findPathGap(short[] path, int x, int y) {
        int gap = -1;
        for (int i = path.length - 2; i >= 0; i -= 2) {
            int tx = path[i + 1], ty = path[i];
            if (!testPathCombined(x, y, tx, ty)) {
                gap = i;
                break;
            }
        }
        return gap;
    }

    /**
     * The result is all of second, followed by first from startIndex on, so startIndex must not
     * exceed first.length. For lengths 4 and 6 with startIndex 2 the result has 8 entries.
     */
    public static short[] splicePath(short[] first, short[] second, int startIndex) {
        short[] merged = new short[second.length + first.length - startIndex];
        System.arraycopy(second, 0, merged, 0, second.length);
        for (int i = second.length; i < merged.length; i++) merged[i] = first[startIndex + (i - second.length)];
        return merged;
    }

    // Breadth-first search on a 16-pixel grid; the result holds (y, x) pairs of cell centres.
    public static short[] findShortestPath(int fromX, int fromY, int toX, int toY) {
        // Cell rows come from y and columns from x, although the variables are named cx and cy. A
        // point (40, 24) lies in row 1, column 2, whose centre is x 40, y 24.
        int gridW = tileRow / 16;
        int gridH = tileCol / 16;
        // One bit per grid cell, plus a spare byte for the rounding of the division by 8.
        frontierBytes = new byte[(gridW * gridH >> 3) + 1];
        boolean direct = !testPathCombined(fromX, fromY, toX, toY);
        // When testPathCombined reports false, no search is made and the single-waypoint fallback
        // is returned.
        if (!direct) {
            try {
                frontierSize = 0;
                int cx = fromY / 16, cy = fromX / 16;
                int ex = toY / 16, ey = toX / 16;
                int stepFix = 0;
                int sp = 0;
                boolean foundExit = false;
                while ((cx != ex || cy != ey) && !foundExit) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int gx = cx + dx;
                        if (gx >= gridH || gx < 0) continue;
                        for (int dy = -1; dy <= 1; dy++) {
                            int gy = cy + dy;
                            if (gy >= gridW || gy < 0) continue;
                            if (dx == 0 && dy == 0) continue;
                            if (gx == ex && gy == ey) { foundExit = true; break; }
                            if (gx >= gridH || gy >= gridW) continue;
                            int bitIdx = gx * gridW + gy;
                            int bitRem = bitIdx & 7;
                            int bitDiv = bitIdx >> 3;
                            if ((frontierBytes[bitDiv] & (1 << bitRem)) != 0) {
                                frontierBytes[bitDiv] |= 1 << bitRem;
                                continue;
                            }
                            int nStep = stepFix + 1;
                            boolean ok = true;
                            int rcx = gy, rcy = gx;
                            int pxSub = gy * 16 + 8;
                            int pySub = gx * 16 + 8;
                            if (!(rcy < 0 || rcx < 0 || pxSub > tileRow || pySub > tileCol)) {
                                // Each 16-pixel cell covers 2x2 collision cells of 8 pixels, with
                                // maxLines entries per collision row. Any covered cell
                                // outside the map counts as blocked.
                                for (int j = rcy * 2; j < (rcy * 2) + 2; j++) {
                                    for (int k = rcx * 2; k < (rcx * 2) + 2; k++) {
                                        int kx = k, ky = j, idx = (maxLines * ky) + kx;
                                        boolean cell = (kx < 0 || ky < 0 || kx << 3 >= tileRow || ky << 3 >= tileCol) || (tileBytes[idx] != 0);
                                        if (cell) { ok = false; break; }
                                    }
                                    if (!ok) break;
                                }
                                // Frontier entries are triples (row, column, step). A cell already
                                // queued at the same or a lower step is not queued again.
                                for (int j = 0; ok && j < frontierSize; j += 3) {
                                    if (frameBuffer[j] != rcy || frameBuffer[j + 1] != rcx) continue;
                                    if (nStep >= frameBuffer[j + 2]) { ok = false; break; }
                                }
                                if (ok) ok = !findHitObject(pxSub, pySub, 7);
                            } else { ok = false; }
                            if (!ok) { frontierBytes[bitDiv] |= 1 << bitRem; continue; }
                            frameBuffer[frontierSize] = (short) gx;
                            frameBuffer[frontierSize + 1] = (short) gy;
                            frameBuffer[frontierSize + 2] = (short) (stepFix + 1);
                            frontierSize += 3;
                            // Reaching the capacity of bufferSize - 1 entries ends the search as
                            // if the exit were found. The returned path then reaches only as far
                            // as the cell being expanded.
                            if (frontierSize >= (bufferSize - 1) * 3) {
                                System.out.println("Shortest path Stack Overflow");
                                foundExit = true;
                                break;
                            }
                            frontierBytes[bitDiv] |= 1 << bitRem;
                        }
                        if (foundExit) break;
                    }
                    if (foundExit) break;
                    if (sp >= frontierSize) break;
                    cx = frameBuffer[sp];
                    cy = frameBuffer[sp + 1];
                    stepFix = frameBuffer[sp + 2];
                    sp += 3;
                }
                frontierBytes = null;
                if (foundExit) {
                    // From the newest entry down, the walk picks each neighbour of the current
                    // cell whose step is not higher and writes its centre at slot step - 1. The
                    // start cell is never in the frontier and the target cell is never written, so
                    // the path runs from the first step to the cell next to the target.
                    short[] out = new short[stepFix << 1];
                    for (int j = frontierSize - 3; j >= 0; j -= 3) {
                        if (stepFix < frameBuffer[j + 2]) continue;
                        if (cx - frameBuffer[j] > 1) continue;
                        if (cx - frameBuffer[j] < -1) continue;
                        if (cy - frameBuffer[j + 1] > 1) continue;
                        if (cy - frameBuffer[j + 1] < -1) continue;
                        cx = frameBuffer[j];
                        cy = frameBuffer[j + 1];
                        out[(stepFix - 1) << 1] = (short) (cx * 16 + 8);
                        out[((stepFix - 1) << 1) + 1] = (short) (cy * 16 + 8);
                        stepFix--;
                    }
                    return out;
                }
            } catch (Exception e) {
            }
        }
        // Reached when no search is needed, when start and target share a cell, when the frontier
        // runs empty, or when the search throws. The result is a single waypoint at the target.
        short[] fallback = new short[2];
        fallback[1] = (short) toX;
        fallback[0] = (short) toY;
        return fallback;
    }

    /**
     * Repeats of the last requested mode are ignored. A request of 3, or of 0 while in mode 3,
     * maps to mode 4; everything else maps to 2. applyMode has no branch for 4, so it only records
     * the mode and resets eventY.
     */
    public static void setMode(int toMode) {
        if (lastMode2 == toMode) return;
        lastMode2 = toMode;
        if (toMode == 3) {
            applyMode(4);
            return;
        }
        if (toMode == 0) {
            if (eventX == 3) {
                applyMode(4);
                return;
            }
            applyMode(2);
            return;
        }
        applyMode(2);
    }

    public static void applyMode(int newMode) {
        // Leaving mode 0 or 2 while the player is in state 6 or 3 first ends its pending action 19
        // or 18.
        if ((eventX == 0 || eventX == 2) && (player.state == 6 || player.state == 3)) {
            int action = player.intStats[2];
            if (action == 19) {
                cancelSelection();
            } else if (action == 18) {
                player.setAction(7);
                disableFlag(0);
                if (autoRepeat) {
                    enableFlag(2);
                    autoRepeat = false;
                }
            }
        }
        eventY = 0;
        eventX = newMode;
        switch (newMode) {
            case 0:
                // Modes 0, 1 and 3 store themselves in lastMode2, so a later setMode with that
                // value is ignored. Mode 2 does not.
                lastMode2 = eventX;
                player.flags &= ~1024;
                handleSlot(3, 2, 3);
                break;
            case 1:
                lastMode2 = eventX;
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                break;
            case 2:
                handleSlot(2, 2, 2);
                player.flags &= ~1024;
                player.selectTarget(true, false);
                break;
            case 3:
                lastMode2 = eventX;
                player.flags |= 1024;
                handleSlot(3, 1, 3);
                break;
        }
    }

    private static void restartMode() {
        applyMode(1);
        // Set after applyMode, so the camera mode is 5 whatever applyMode did.
        cameraMode = 5;
    }

    public static void stopMovement() {
        setMode(0);
        if (cameraMode != 2) cameraMode = 0;
    }

    private static void clearScripts() {
        idShorts = null;
        optionRanges = null;
    }

    // A node with children becomes 2 when every child is in state 2 or 3, otherwise 1.
    private static boolean updateLinkState(int id) {
        // Node layout in idShorts: 0 id, 1 state, 2 parameter, 3 offset of effect blocks, 4 offset
        // of the first child or 0, 5 offset of data triples, 6 triple count, 8 offset of the next
        // sibling or 0 for the last. Only nodes in state 1 or 2 that have children are updated,
        // and only then is true returned.
        int children = idShorts[id + 4];
        if (children == 0) return false;
        int eid = id + children;
        int link = idShorts[id + 1];
        if (link != 1 && link != 2) return false;
        boolean flag = true;
        int lst = eid;
        while (true) {
            link = idShorts[lst + 1];
            if (link != 2 && link != 3) {
                flag = false;
                break;
            }
            if (idShorts[lst + 8] == 0) break;
            lst += idShorts[lst + 8];
        }
        idShorts[id + 1] = (short) (flag ? 2 : 1);
        return true;
    }

    /**
     * Searches the sibling chain starting at nodeIndex, and its subtrees, up to index length. A
     * node already in the requested state is left alone, and the search goes on below and after
     * it. Each ancestor of a changed node gets its link state recomputed.
     */
    private static boolean propagateState(int nodeIndex, int id, int type, int length) {
        while (true) {
            if (id == idShorts[nodeIndex] && idShorts[nodeIndex + 1] != type) {
                idShorts[nodeIndex + 1] = (short) type;
                int nodeStart = idShorts[nodeIndex + 4];
                int nodeLen = idShorts[nodeIndex + 8];
                int nodeEnd = nodeLen == 0 ? length : nodeIndex + nodeLen;
                int vLen = nodeStart == 0 ? nodeEnd : nodeIndex + nodeStart;
                int eEnd;
                // Effect blocks run from offset 3 to the first child or the node's end. Each block
                // starts with a state and the offset to the next block (0 for the last), followed
                // by triples; code 3 calls setStateInt.
                for (int eStart = nodeIndex + idShorts[nodeIndex + 3]; eStart < vLen; eStart = eEnd) {
                    int next = idShorts[eStart + 1];
                    eEnd = next == 0 ? vLen : eStart + next;
                    if (idShorts[eStart] == type) {
                        for (int e = eStart + 2; e < eEnd; e += 3) {
                            if (idShorts[e] == 3) {
                                setStateInt(idShorts[e + 1], idShorts[e + 2]);
                            }
                        }
                    }
                }
                updateLinkState(nodeIndex);
                return true;
            }
            int nodeLen = idShorts[nodeIndex + 8];
            int nodeStart = idShorts[nodeIndex + 4];
            if (nodeStart != 0 && propagateState(nodeIndex + nodeStart, id, type, nodeLen == 0 ? length : nodeIndex + nodeLen)) {
                return updateLinkState(nodeIndex);
            }
            if (nodeLen == 0) {
                return false;
            }
            nodeIndex += nodeLen;
        }
    }

    public static int findEventValue(int type) {
        int out = Integer.MIN_VALUE;
        // Only slots 0 to 2 that are active and of type 1 count, and the first matching record
        // wins.
        for (int i = 0; i < 3; i++) {
            if (activeIds[i] == -1 || activeTypes[i] != 1 || out != Integer.MIN_VALUE)
                continue;
            int inner1 = rowFlags[i];
            int inner2 = activeTypes[i];
            int[] inner3 = activeData[i];
            switch (inner2) {
                case 1: {
                    out = Integer.MIN_VALUE;
                    switch (inner1) {
                        case 1:
                        case 18:
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                int index = inner3[(z + 2)];
                                if (cmd != type) continue;
                                out = index;
                                break;
                            }
                            break;
                    }
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Records in activeData are four ints: tag 4, command, limit, progress counter. Event 1 drives
     * kinds 1 and 18, event 2 drives kind 7, and event 3 drives kinds 4, 13 and 17. Kind 17
     * matches the index argument; the others match the state argument. The pending fields are
     * reset before returning.
     */
    public static void fireEvents(int type, int state, int index) {
        lastEvent = type;
        eventParam = index;
        eventTarget = state;
        for (int i = 0; i < 3; i++) {
            if (activeIds[i] == -1 || activeTypes[i] != 1) continue;
            int inner1 = rowFlags[i];
            int inner2 = activeTypes[i];
            int[] inner3 = activeData[i];
            switch (inner2) {
                case 1: {
                    boolean req = false;
                    switch (inner1) {
                        case 1: {
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                int max = inner3[(z + 2)];
                                // The counter keeps rising past the limit, but progress is emitted
                                // only while it is within the limit.
                                if (lastEvent == 1 && cmd == eventTarget) {
                                    inner3[(z + 3)]++;
                                    if (inner3[(z + 3)] <= max) {
                                        showCounter(itemIconIds[eventTarget], inner3[(z + 3)], max);
                                    } else continue;
                                } else continue;
                            }
                        }
                        break;
                        case 4: {
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                if (lastEvent == 3 && cmd == eventTarget) {
                                    inner3[(z + 3)] = 1;
                                } else continue;
                            }
                            break;
                        }
                        case 7:
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                if (lastEvent == 2 && cmd == eventTarget) {
                                    inner3[(z + 3)]++;
                                } else continue;
                            }
                            break;
                        case 13: {
                            // Emits at most once per call, giving the number of completed records
                            // out of all tagged records, and only when this event matched one.
                            int max = 0;
                            int done = 0;
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                max++;
                                int cmd = inner3[(z + 1)];
                                if (lastEvent == 3 && cmd == eventTarget) {
                                    inner3[(z + 3)] = 1;
                                    req = true;
                                }
                                if (inner3[(z + 3)] == 1) {
                                    done++;
                                }
                            }
                            if (req) showCounter(347, done, max);
                        }
                        break;
                        case 17: {
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                int i1 = inner3[(z + 2)];
                                if (lastEvent == 3 && cmd == eventParam) {
                                    inner3[(z + 3)]++;
                                    req = true;
                                }
                                if (req) showCounter(345, inner3[(z + 3)], i1);
                            }
                            break;
                        }
                        case 18:
                            for (int z = 0; z < inner3.length; z += 4) {
                                if (inner3[z] != 4) continue;
                                int cmd = inner3[(z + 1)];
                                int i1 = inner3[(z + 2)];
                                // Emits the current resource count against the target only while
                                // the count has not passed it.
                                if (lastEvent == 1 && cmd == eventTarget && resourceCounts[cmd] <= i1) {
                                    showCounter(itemIconIds[eventTarget], resourceCounts[cmd], i1);
                                } else continue;
                            }
                            break;
                    }
                    continue;
                }
            }
        }
        lastEvent = 0;
        eventParam = -1;
        eventTarget = -1;
    }

    private static void setActiveState(int index, int id, int type) {
        // An id already held by slot 0 is always handled in slot 0.
        if (id == activeIds[0]) {
            index = 0;
        }
        switch (type) {
            case 1:
                if (index == 0) {
                    // Activating slot 0 resets item flags and ranges; other slots keep them.
                    clearItemFlags();
                    resetRanges();
                }
                loadScriptNode(index, 0, id);
                activeIds[index] = id;
                if (activeData[index] != null) {
                    for (int b = 0; b < activeData[index].length; b += 4) {
                        int cmd = activeData[index][b];
                        int p1 = activeData[index][(b + 1)];
                        int p2 = activeData[index][(b + 2)];
                        // Code 6 records set state values once, on activation.
                        if (cmd == 6) {
                            setStateInt(p1, p2);
                        }
                    }
                }
                break;
            case 2:
                activeIds[index] = -1;
                // Finishing slot 0 also clears slots 1 and 2.
                if (index == 0) {
                    activeIds[1] = -1;
                    activeIds[2] = -1;
                    resetRanges();
                    markItemFlag(0);
                    itemFlags[3] = 0;
                } else if (index == 2) {
                    Sprite s = newActor(13);
                    s.setup(player.posX, player.posY - 52, 20, 316);
                    s.setTargets(-1, 1, 100);
                    addActor(s);
                    addResource(40, 100);
                    lineStart++;
                    markItemFlag(1);
                }
                break;
        }
        // loadScriptNode set activeTypes from the node. After the tree is updated, it is
        // overwritten here with the requested type.
        propagateState(0, id, type, idShorts.length);
        activeTypes[index] = type;
    }

    /**
     * Depth-first search of the whole tree. Data triples are widened to four ints, and the fourth,
     * a progress counter, starts at 0. The walk does not stop at a match, so with duplicate ids
     * the last one visited wins.
     */
    private static void loadScriptNode(int index, int nodeIndex, int id) {
        while (true) {
            int nodeId = idShorts[nodeIndex];
            if (id == nodeId) {
                GameEngine.regionBuffer[index] = nodeIndex;
                activeTypes[index] = idShorts[nodeIndex + 1];
                rowFlags[index] = idShorts[nodeIndex + 2];
                if (idShorts[nodeIndex + 6] > 0) {
                    activeData[index] = new int[idShorts[nodeIndex + 6] << 2];
                    for (int i = 0; i < idShorts[nodeIndex + 6]; i++) {
                        activeData[index][(i << 2)] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3)];
                        activeData[index][(i << 2) + 1] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3 + 1)];
                        activeData[index][(i << 2) + 2] = idShorts[(nodeIndex + idShorts[nodeIndex + 5] + i * 3 + 2)];
                    }
                } else {
                    activeData[index] = null;
                }
            } else if (idShorts[nodeIndex + 4] != 0) {
                loadScriptNode(index, nodeIndex + idShorts[nodeIndex + 4], id);
            }
            if (idShorts[nodeIndex + 8] == 0) {
                return;
            }
            nodeIndex += idShorts[nodeIndex + 8];
        }
    }

    /**
     * Children are searched before a node's own definition blocks. Only the block whose state
     * equals the node's state field is read, as triples of type, index and value. Returns
     * Integer.MIN_VALUE when nothing matches.
     */
    private static int findScriptValue(int nodeIndex, int nodeLen, int type, int index2) {
        while (nodeIndex < nodeLen) {
            int defStart = idShorts[nodeIndex + 3];
            int defLen = idShorts[nodeIndex + 4];
            int nextIndex = idShorts[nodeIndex + 8];
            int nextLen;
            if (nextIndex == 0) {
                nextLen = nodeLen;
            } else {
                nextLen = nodeIndex + idShorts[nodeIndex + 8];
            }
            int bla = 0x0;
            if (defLen != 0 && (bla = findScriptValue(nodeIndex + defLen, nextLen, type, index2)) != Integer.MIN_VALUE) {
                return bla;
            }
            if (defStart == 0) {
                nodeIndex = nextLen;
            } else {
                int defId = idShorts[nodeIndex + 1];
                defLen = defLen == 0 ? nextLen : nodeIndex + defLen;
                int defEnd;
                for (defStart = nodeIndex + defStart; defStart < defLen; defStart = defEnd) {
                    defEnd = idShorts[defStart + 1] != 0 ? defStart + idShorts[defStart + 1] : defLen;
                    if (idShorts[defStart] == defId) {
                        for (int p = defStart + 2; p < defEnd; p += 3) {
                            if (idShorts[p] == type && idShorts[p + 1] == index2) {
                                return idShorts[p + 2];
                            }
                        }
                    }
                }
                nodeIndex = nextLen;
            }
        }
        return Integer.MIN_VALUE;
    }

}
