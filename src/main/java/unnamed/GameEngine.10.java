package unnamed;

public final class GameEngine implements Tickable, Drawable, ViewMetrics {

    private static byte[] aByte;
    static int globalState;

    public static boolean findHitObject(int x, int y, int filter) {
        // Sprites with flag 0x80 are skipped. The first match in list order wins, and right and
        // bottom edges are exclusive.
        for (int idx = frameTick; idx < frameCount; ++idx) {    // loop over sprites
            if ((objects[idx].flags & 0x80) == 0) {
                if (matchesFilter(objects[idx], filter)) {    // filter option 0 means all
                    int[] bounds = objects[idx].getBounds();
                    if (bounds != null &&
                            x >= bounds[0] && x < bounds[2] &&    // check hit horizontal
                            y >= bounds[1] && y < bounds[3]) {    // check hit vertical
                        flagRow = bounds;
                        lastIndex = idx;
                        return true;    // found a hit
                    }
                }
            }
        }
        return false;
    }

    public static boolean findInteractable(int x, int y) {
        for (int idx = frameTick; idx < frameCount; ++idx) {
            // Only sprites with one of the bits in 0x4e000 count. The hit area is widened by 6
            // pixels across and 12 pixels down and up.
            if ((objects[idx].flags & 0x80) == 0 &&
                    (objects[idx].flags & 0x4e000) != 0) {
                int[] bounds;
                // types 31 and 32 use their alternate bounds
                if (objects[idx].kind == 31 || objects[idx].kind == 32)
                    bounds = objects[idx].getHitBox();
                else
                if (objects[idx].kind == 12)    // type 12 uses a 12x12 box around its position
                    bounds = setRect(colorSlots, objects[idx].posX - 6, objects[idx].posY - 6, 12, 12);
                else
                    bounds = objects[idx].getBounds();
                if (bounds != null && x >= bounds[0] - 6 && x < bounds[2] + 6 && y >= bounds[1] - 12 && y < bounds[3] + 12) {
                    flagRow = bounds;
                    lastIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    // test box (x1, y1) to (x2, y2)
    public static boolean testRect(int x1, int y1, int x2, int y2) {
        // In camera mode 2, the viewport margins block like walls: 16 pixels at the sides, 13 + 44
        // at the top and 22 at the bottom. Later edge checks overwrite earlier ones, so bottom
        // wins over top, top over right, and right over left.
        if (cameraMode == 2 && (x1 < savedX + 16 || y1 < savedY + 13 + 44 || x2 >= savedX + Canvas2.screenWidth - 16 || y2 >= savedY + Canvas2.screenHeight - 22)) {
            flagRow = colorSlots;
            if (x1 <= savedX) {
                setRect(flagRow, savedX + 16 - 8, savedY, savedX + 16, savedY + (Canvas2.screenHeight - 22));
            }
            if (x2 >= savedX + Canvas2.screenWidth) {
                setRect(flagRow, savedX + Canvas2.screenWidth - 16, savedY, savedX + Canvas2.screenWidth - 16 + 8, savedY + (Canvas2.screenHeight - 22));
            }
            if (y1 <= savedY + 13 + 44) {
                setRect(flagRow, savedX, savedY + 13 + 44 - 8, savedX + Canvas2.screenWidth, savedY + 13 + 44);
            }
            if (y2 >= savedY + Canvas2.screenHeight - 22) {
                setRect(flagRow, savedX, savedY + Canvas2.screenHeight - 22, savedX + Canvas2.screenWidth, savedY + Canvas2.screenHeight - 22 + 8);
            }
            lastIndex = -1;
            return true;
        }
        // The order is screen edges, then tiles with mask 3, then sprites. The first source that
        // hits sets flagRow.
        if (testTiles(x1, y1, x2, y2, 3)) {
            return true;
        }
        if (testObjectsRect(x1, y1, x2, y2)) {
            return true;
        }
        return false;
    }

    // tests the 8x8 collision cells covered by the box against the given bit mask
    public static boolean testTiles(int x1, int y1, int x2, int y2, int flags) {
        // The end cell is exclusive: x1 = 5, x2 = 17 gives cells 0 to 2. Columns clamp to [0,
        // maxLines] and rows clamp to [0, tilesY], so an off-map box scans nothing.
        int c1 = x1 / 8;
        int c2 = (x2 - 1) / 8 + 1;
        int r1 = y1 / 8;
        int r2 = (y2 - 1) / 8 + 1;
        if (c1 < 0) {
            c1 = 0;
        }
        if (c2 < 0) {
            c2 = 0;
        }
        if (c1 > maxLines) {
            c1 = maxLines;
        }
        if (c2 > maxLines) {
            c2 = maxLines;
        }
        if (r1 < 0) {
            r1 = 0;
        }
        if (r2 < 0) {
            r2 = 0;
        }
        if (r1 > tilesY) {
            r1 = tilesY;
        }
        if (r2 > tilesY) {
            r2 = tilesY;
        }
        int idx = r1 * maxLines + c1;
        // adv jumps from one past the last scanned column to the first column of the next row.
        int adv = maxLines + c1 - c2;
        for (int r = r1; r < r2; ++r) {
            for (int c = c1; c < c2; ++c) {
                if ((tileBytes[idx] & flags) != 0) {
                    // Tile hits write into the shared colorSlots array and set lastIndex to -1 to
                    // tell them apart from sprite hits.
                    setRect(flagRow = colorSlots, c << 3, r << 3, 8, 8);
                    lastIndex = -1;
                    return true;
                }
                ++idx;
            }
            idx += adv;
        }
        return false;
    }

    public static boolean testObjectsRect(int x1, int y1, int x2, int y2) {
        for (int idx = frameTick; idx < frameCount; ++idx) {
            if (matchesFilter(objects[idx], 0)) {
                int[] bounds = objects[idx].getBounds();
                // Edges that only touch do not count as overlap.
                if (bounds != null &&
                        x2 > bounds[0] && x1 < bounds[2] &&
                        y2 > bounds[1] && y1 < bounds[3]) {
                    flagRow = bounds;
                    lastIndex = idx;
                    return true;
                }
            }
        }
        return false;
    }

    // moves from (srcX, srcY) toward (dstX, dstY), sliding around a blocking box;
    // returns the index of the blocker or -1
    public static int resolveStep(int srcX, int srcY, int dstX, int dstY) {
        // Positions carry 6 fraction bits (64 units per pixel). The test box is plus or minus 256
        // units, 8x8 pixels. For example, dstX = 640 gives pixel columns 6 to 14.
        int srcCol = srcX >> 6;
        int srcRow = srcY >> 6;
        int dstCol = dstX >> 6;
        int dstRow = dstY >> 6;
        int c1a = dstX - 256 >> 6;
        int r1a = dstY - 256 >> 6;
        int c1b = dstX + 256 >> 6;
        int r1b = dstY + 256 >> 6;
        int c2a = srcX - 256 >> 6;
        int r2a = srcY - 256 >> 6;
        int c2b = srcX + 256 >> 6;
        int r2b = srcY + 256 >> 6;
        if (!testRect(c1a, r1a, c1b, r1b)) {
            screenX = dstX;
            screenY = dstY;
            return -1;
        }
        // The blocker is read now because the slide tests below overwrite lastIndex and flagRow.
        // It is returned even when a slide succeeds.
        int result = lastIndex;
        screenX = srcX;
        screenY = srcY;
        // A straight vertical move slides 2 pixels sideways when the mover overlaps the blocker's
        // edge by less than 8 pixels and both the shifted box and the strip beside the blocker are
        // free. The result snaps to whole pixels: srcX = 700 gives (10 - 2) << 6 = 512.
        if (srcCol == dstCol) {
            int left = flagRow[0];
            int right = flagRow[2];
            if (c2b - 8 < left && !testRect(c2a - 2, r2a, c2b - 2, r2b) && !testRect(left - 1 - 8, r1a, left - 1, r1b)) {
                screenX = srcCol - 2 << 6;
            } else if (c2a + 8 > right && !testRect(c2a + 2, r2a, c2b + 2, r2b) && !testRect(right + 1, r1a, right + 1 + 8, r1b)) {
                screenX = srcCol + 2 << 6;
            }
        } else if (srcRow == dstRow) {
            int top = flagRow[1];
            int bottom = flagRow[3];
            if (r2b - 8 < top && !testRect(c2a, r2a - 2, c2b, r2b - 2) && !testRect(c1a, top - 1 - 8, c1b, top - 1)) {
                screenY = srcRow - 2 << 6;
            } else if (r2a + 8 > bottom && !testRect(c2a, r2a + 2, c2b, r2b + 2) && !testRect(c1a, bottom + 1, c1b, bottom + 1 + 8)) {
                screenY = srcRow + 2 << 6;
            }
        } else {
            // On a diagonal move, it first keeps the new Y with the old X, then the new X with the
            // old Y.
            if (!testRect(c2a, r1a, c2b, r1b)) {
                screenY = dstY;
            } else if (!testRect(c1a, r2a, c1b, r2b)) {
                screenX = dstX;
            }
        }
        return result;
    }

    /**
     * The parameter named y is passed as the first (horizontal) coordinate and x as the second.
     * The scans run in 8-pixel steps in the order 0, 2, 3, 1. Each step wants a point outside
     * every sprite with a clear mask-3 line back. The strict comparison lets the earlier direction
     * win a tie, and the result is -1 when none is found.
     */
    public static int findClearDirection(int y, int x) {
        int best = -1;
        int start = -1;
        int py = x;
        boolean go = true;
        while (go && py >= 0) {
            if (!findHitObject(y, py, 0) && !traceLine(y, py, y, x, 3)) {
                start = x - py;
                go = false;
            } else {
                py -= 8;
            }
        }
        int direction = -1;
        if (start >= 0) {
            direction = 0;
            best = start;
        }
        go = true;
        py = x;
        start = -1;
        while (go && py <= tilesY << 3) {
            if (!findHitObject(y, py, 0) && !traceLine(y, py, y, x, 3)) {
                start = py - x;
                go = false;
            } else {
                py += 8;
            }
        }
        if (start >= 0 && (best == -1 || start < best)) {
            direction = 2;
            best = start;
        }
        go = true;
        py = y;
        start = -1;
        while (go && py >= 0) {
            if (!findHitObject(py, x, 0) && !traceLine(py, x, y, x, 3)) {
                start = y - py;
                go = false;
            } else {
                py -= 8;
            }
        }
        if (start >= 0 && (best == -1 || start < best)) {
            direction = 3;
            best = start;
        }
        go = true;
        py = y;
        start = -1;
        while (go && py <= maxLines << 3) {
            if (!findHitObject(py, x, 0) && !traceLine(py, x, y, x, 3)) {
                start = py - y;
                go = false;
            } else {
                py += 8;
            }
        }
        if (start >= 0 && (best == -1 || start < best)) {
            direction = 1;
        }
        return direction;
    }

    public static boolean testPath(int x1, int y1, int x2, int y2, int filter) {
        if (traceLine(x1, y1, x2, y2, 1) || traceRay(x1, y1, x2, y2, filter)) {
            return true;
        }
        return false;
    }

    private static boolean testPathCombined(int x1, int y1, int x2, int y2) {
        if (traceLine(x1, y1, x2, y2, 3) || traceRay(x1, y1, x2, y2, 7)) {
            return true;
        }
        return false;
    }

    // walks the collision cells along the line; true when a cell matches the mask
    // or an end point lies outside the map
    public static boolean traceLine(int x1, int y1, int x2, int y2, int flags) {
        // An end point off the map counts as blocked. This check also keeps the % and / below on
        // non-negative values and the cell index inside the array.
        if (x1 < 0 || x1 >= tileRow || x2 < 0 || x2 >= tileRow || y1 < 0 || y1 >= tileCol || y2 < 0 || y2 >= tileCol) {
            return true;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int sx = x1 % 8;
        int sy = y1 % 8;
        int row = y1 / 8;
        int col = x1 / 8;
        int pitch = tileRow / 8;
        int lvIdx = pitch * row + col;
        int step = 1;
        int step2 = pitch;
        if (dx < 0) {
            step = -1;
            dx = -dx;
            // Mirroring the in-cell offset lets negative steps use the same positive-direction
            // error arithmetic.
            sx = 7 - sx;
        }
        if (dy < 0) {
            step2 = -pitch;
            dy = -dy;
            sy = 7 - sy;
        }
        int e = sy * dx - sx * dy << 1;
        int k;
        int k2;
        boolean flag;
        int n3;
        int dyy3;
        if (dx > dy) {
            flag = true;
            n3 = dx;
            k = dx + sx;
            // Error terms are scaled by 16 (<< 3 << 1) so cell-sized steps stay in integers.
            k2 = dy << 3 << 1;
            dyy3 = dx << 3 << 1;
        } else {
            flag = false;
            n3 = dy;
            e = -e;
            k = dy + sy;
            k2 = dx << 3 << 1;
            dyy3 = dy << 3 << 1;
        }
        int m = dyy3 - n3;
        // There is one pass per cell boundary crossed on the major axis. A line that does not
        // reach the next boundary tests no cell, so a zero-length line returns false.
        while (k >= 8) {
            if ((tileBytes[lvIdx] & flags) != 0) {
                return true;
            }
            if ((e += k2) >= m) {
                e -= dyy3;
                lvIdx += (flag ? step2 : step);
                if (Math.abs(e) >= n3 && (tileBytes[lvIdx] & flags) != 0) {
                    return true;
                }
            }
            lvIdx += (flag ? step : step2);
            k -= 8;
        }
        return false;
    }

    // looks for a sprite matching the filter whose bounds the line crosses
    public static boolean traceRay(int x1, int y1, int x2, int y2, int filter) {
        // (dx, dy) is a normal of the line and k makes dx*x + dy*y + k zero at (x1, y1), so the
        // sign of that sum tells which side of the line a point lies on.
        int dx = y2 - y1;
        int dy = -(x2 - x1);
        int k = -y1 * dy - x1 * dx;
        int xMin = x1;
        int xMax = x2;
        if (x1 > x2) {
            xMin = x2;
            xMax = x1;
        }
        int yMin = y1;
        int yMax = y2;
        if (y1 > y2) {
            yMin = y2;
            yMax = y1;
        }
        // Unlike the other searches, a miss here leaves flagRow null and lastIndex -1.
        flagRow = null;
        lastIndex = -1;
        for (int idx = frameTick; idx < frameCount; ++idx) {
            Sprite obj = objects[idx];
            if (obj == null || !matchesFilter(objects[idx], filter)) {
                continue;
            }
            int[] bounds = objects[idx].getBounds();
            // Filters 2 to 5 test the expanded bounds instead of the plain ones.
            if (filter == 2 || filter == 3 || filter == 4 || filter == 5) {
                bounds = objects[idx].getHitBox();
            }
            if (bounds != null) {
                int left = bounds[0];
                int top = bounds[1];
                int right = bounds[2];
                int bottom = bounds[3];
                if (left <= xMax && right >= xMin && top <= yMax && bottom >= yMin) {
                    int i = left * dx;
                    int i2 = top * dy;
                    int i3 = right * dx;
                    int i4 = bottom * dy;
                    int i5 = k + i;
                    int i6 = k + i3;
                    int i7 = i5 + i2;
                    int i8 = i6 + i2;
                    int i9 = i6 + i4;
                    int i10 = i5 + i4;
                    int n21 = Integer.MAX_VALUE;
                    // The corner sums i7, i8, i9 and i10 belong to top-left, top-right,
                    // bottom-right and bottom-left. Opposite signs on two adjacent corners mean
                    // the line crosses that edge. With dx zero, i7 equals i8 and i9 equals i10, so
                    // the branches that divide by dx never run. With dy zero, the same holds for
                    // the branches that divide by dy.
                    if ((i7 ^ i8) < 0) {
                        n21 = Math.min(n21, Math.abs((k + i2) / dx - x1) + Math.abs(top - y1));
                    }
                    if ((i9 ^ i10) < 0) {
                        n21 = Math.min(n21, Math.abs((k + i4) / dx - x1) + Math.abs(bottom - y1));
                    }
                    if ((i8 ^ i9) < 0) {
                        n21 = Math.min(n21, Math.abs(right - x1) + Math.abs(i6 / dy - y1));
                    }
                    if ((i7 ^ i10) < 0) {
                        n21 = Math.min(n21, Math.abs(left - x1) + Math.abs(i5 / dy - y1));
                    }
                    // n21 is only compared with MAX_VALUE, so the last crossing sprite in list
                    // order is reported, not the nearest. A zero-length ray makes every corner sum
                    // zero and never hits.
                    if (n21 < Integer.MAX_VALUE) {
                        flagRow = bounds;
                        lastIndex = idx;
                    }
                }
            }
        }
        if (flagRow != null) {
            return true;
        }
        return false;
    }

    // todo: pull out hardcoded indexes
    private static boolean matchesFilter(Sprite sprite, int filter) {
        boolean result = false;
        switch (filter) {
            case 0: // any
                result = true;
                break;
            case 1:
                // byteStats is read only for type 2 sprites.
                if (sprite.kind == 2) {
                    result = (sprite.byteStats[1] == 6 && sprite.state == 0)
                            || sprite.byteStats[3] == 20;
                }
                break;
            case 2:
                result = sprite.kind == 2;
                break;
            case 3:
                result = sprite.kind == 12 || sprite.kind == 0 || sprite.kind == 33 || sprite.kind == 31 || sprite.kind == 32 || sprite.kind == 34 || sprite.kind == 35 || sprite.kind == 40 || (sprite.kind == 9 && sprite.state != 5 && sprite.state != 12) || sprite.kind == 51 || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 4:
                result = sprite.kind == 34;
                break;
            case 5:
                result = sprite.kind == 12 || sprite.kind == 0 || sprite.kind == 9 || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 6:
                result = sprite.kind == 34 || sprite.kind == 40 || (sprite.kind == 2 && sprite.byteStats[3] == 0) || (sprite.kind == 2 && sprite.byteStats[3] == 1) || (sprite.kind == 2 && sprite.byteStats[3] == 2) || (sprite.kind == 2 && sprite.byteStats[3] == 4) || (sprite.kind == 2 && sprite.byteStats[3] == 20) || (sprite.kind == 2 && sprite.byteStats[3] == 16) || (sprite.kind == 2 && sprite.byteStats[1] == 6 && sprite.state == 0);
                break;
            case 7:
                if (sprite.kind == 2) {
                    // pendingPhase acts as a mask over Sprite.TBL_ANIMATION_TIMES_ORIGIN, indexed by
                    // byteStats[5] and state.
                    int oo2 = pendingPhase & Sprite.TBL_ANIMATION_TIMES_ORIGIN[sprite.byteStats[5]][sprite.state];
                    result = sprite.byteStats[3] != 3 && sprite.byteStats[3] != 21 && ((oo2 & 0x80000) == 0) && ((oo2 & 0x400000) == 0) && sprite.byteStats[1] != 6 && ((oo2 & 0x200000) == 0);
                }
                break;
            // An unknown filter matches nothing.
            default:
                break;
        }
        return result;
    }

    private static void drawSlot(int id, int x, int y, int color) {
        TextRenderer.drawText(TextRenderer.getText(id, listFont), x, y, color);
    }

    private static void drawAt(RenderTarget target, int x, int y) {
        TextRenderer.drawText(target, x, y, 3);
    }

    private static int readAndDraw(int id, int x, int y, int index, int flags) {
        // The first element is the glyph count, and the glyphs start at element 1.
        short[] tmp2 = TextRenderer.wrapText(TextRenderer.getText(id, listFont), index);
        TextRenderer.drawLines(TextRenderer.getText(id, listFont), tmp2, 1, tmp2[0], x, y, flags);
        return tmp2[0];
    }

    private static void resetWidgetFlags(int currentStage) {
        cursorIndex2 = 0;
        mapState = 0;
        for (int idx = 0; idx < 80; ++idx) {
            Sprite2 widget = sprites[idx];
            if (widget != null) {
                // -2049 is ~0x800, so every widget's mark is cleared before the stage marks are
                // set. This relies on sprites holding at least 80 entries.
                widget.flags &= -2049;
            }
        }
        sprites[2].flags |= 0x800;
        sprites[17].flags |= 0x800;
        sprites[64].flags |= 0x800;
        if (currentStage == 0) {
            sprites[54].flags |= 0x800;
            sprites[53].flags |= 0x800;
        } else if (currentStage == 1) {
            sprites[54].flags |= 0x800;
            sprites[53].flags |= 0x800;
            sprites[61].flags |= 0x800;
        } else if (currentStage == 2) {
            sprites[0].flags |= 0x800;
            sprites[7].flags |= 0x800;
            sprites[14].flags |= 0x800;
            sprites[3].flags |= 0x800;
            sprites[1].flags |= 0x800;
            sprites[11].flags |= 0x800;
            sprites[49].flags |= 0x800;
            sprites[15].flags |= 0x800;
            sprites[13].flags |= 0x800;
            sprites[70].flags |= 0x800;
            sprites[62].flags |= 0x800;
            sprites[37].flags |= 0x800;
            sprites[9].flags |= 0x800;
            if ((pendingPhase & 0x20) != 0) {
                sprites[18].flags |= 0x800;
            }
            if (objects != null) {
                for (int idx = 0; idx < frameCount; ++idx) {
                    objects[idx].markSpriteFlags();
                }
            }
            if (focusWidget >= 0) {
                sprites[focusWidget].flags |= 0x800;
            }
        }
        // groupTable holds (id, widget index) pairs. Unmarked widgets with 0x1000 set are
        // refreshed. Marked widgets without it are counted as pending.
        for (int idx = 0; idx < groupTable.length; idx += 2) {
            Sprite2 widget = sprites[groupTable[idx + 1]];
            if ((widget.flags & 0x800) == 0) {
                if ((widget.flags & 0x1000) != 0) {
                    widget.release();
                }
            } else if ((widget.flags & 0x1000) == 0) {
                ++mapState;
            }
        }
    }

    private static void releaseNextWidget() {
        // Each call activates at most one pending widget and resumes from cursorIndex2. System.gc
        // runs even when nothing was activated.
        while (cursorIndex2 < groupTable.length) {
            Sprite2 widget = sprites[groupTable[cursorIndex2 + 1]];
            if ((widget.flags & 0x800) != 0 && (widget.flags & 0x1000) == 0) {
                widget.activate(groupTable[cursorIndex2]);
                cursorIndex2 += 2;
                break;
            }
            cursorIndex2 += 2;
        }
        System.gc();
    }

    private static boolean isEnabledBit(int id) {
        // This returns true when the bit is clear. Java masks the shift count to 5 bits, so id 32
        // tests bit 0 again.
        if ((clearedStages & 1 << id) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int id) {
        if ((eventFlags & 1 << id) == 0) {
            return true;
        }
        return false;
    }
}
