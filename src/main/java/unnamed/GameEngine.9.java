package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameEngine implements Tickable, Drawable, ViewMetrics {

    static int levelState;
    public static int modeFlags;

    /**
     * Both paths enter state 26 and keep target for when the transition ends. Fading out starts
     * the border at 0; otherwise it starts at 10 with a forced redraw.
     */
    private static void beginTransition(boolean fadeOut, int target) {
        targetDepth = target;
        darkBorder = true;
        if (fadeOut) {
            targetIndex = 0;
            disableFlag(2);
            lastAxis = 1;
        } else {
            targetIndex = 10;
            forceRedraw = true;
            lastAxis = 2;
        }
        setState(26);
    }

    /**
     * The first argument is the vertical position and the second a text id. Returns the position
     * for the next label. A label that would pass Screen.height - 40 is not drawn, and the
     * position comes back unchanged. hintCount keeps the highest count asked for and hintIndex the
     * last one drawn, so drawHud can show that labels were cut off.
     */
    private static int drawLabel(int x, int y, RenderTarget text, int count) {
        int result = x;
        if (hintCount < count) {
            hintCount = count;
        }
        if (count < 0) {
            return result;
        }
        TextRenderer.getText(y, textBuffer);
        lineWidths = TextRenderer.wrapText(textBuffer, TextLayout.wrapWidth);
        // The first entry of the wrap result is used as the line count, so this is the label
        // height.
        int width = lineWidths[0] * TextRenderer.getLineHeight();

        if (result + width + 11 > Canvas2.height - 40) {
            return result;
        }
        TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], 11, result, 4);
        TextRenderer.drawText(text, Canvas2.width - 20, result + (width - TextRenderer.getLineHeight() >> 1), 8);
        hintIndex = count;
        return result + width + 11;
    }

    private static void drawHud(CanvasPainter painter) {
        int i = 0;
        int j = 0;
        Sprite2 panel = sprites[2];

        painter.setThickness(0);
        painter.clearRect(0, 0, Canvas2.width, Canvas2.height);
        drawTintedBar(painter, -1610612736, 0, 40, Canvas2.width, Canvas2.height - 80);

        panel.drawFrame(4, Canvas2.width >> 1, 40, 0);
        panel.drawFrame(4, Canvas2.width >> 1, Canvas2.height - 40, 0);

        if (hintIndex != hintCount) {
            sprites[2].drawFrame(2, Canvas2.width >> 1, Canvas2.height - 40 + 10, 0);
        }

        TextRenderer.setFont(canvasHandle);
        // stageTable holds 9 entries per level; entry 5 is the title text id.
        TextRenderer.getText(stageTable[currentLevel * 9 + 5], textBuffer);
        TextRenderer.setFont(canvasHandle);
        lineWidths = TextRenderer.wrapText(textBuffer, Canvas2.width);
        TextRenderer.drawLines(textBuffer, lineWidths, 1, lineWidths[0], Canvas2.width >> 1, 7, 1);
        drawSlot(539, Canvas2.width >> 1, 43, 1);
        TextRenderer.setFont(loadedImage);

        StringBuffer str = new StringBuffer();
        // bonusA is in milliseconds. Hours appear only when nonzero; minutes and seconds always
        // use two digits. For example, 3725000 gives "01:02:05" and 65000 gives "01:05".
        if ((i = bonusA / 3600000) != 0) {
            if (i < 10) {
                str.append('0').append(i).append(':');
            } else {
                str.append(i).append(':');
            }
        }
        if ((j = (bonusA - i * 3600000) / 60000) >= 0) {
            if (j < 10) {
                str.append('0').append(j).append(':');
            } else {
                str.append(j).append(':');
            }
        }
        if ((i = (bonusA - i * 3600000 - j * 60000) / 1000) < 10) {
            str.append('0').append(i);
        } else {
            str.append(i);
        }
        int needed = drawLabel(drawLabel(74, 300, new RenderTarget(str.toString()), 0), 541, new RenderTarget(String.valueOf(bonusB)), 1);

        // The guard keeps an animTick of 0 from dividing; the percentage is then clamped to
        // 0..100.
        int t = 0;
        if (animTick > 0) {
            t = bonus * 100 / animTick;
        }

        if (t >= 100) {
            t = 100;
        } else if (t <= 0) {
            t = 0;
        }

        drawLabel(needed, 540, new RenderTarget(String.valueOf(t)), 1);
        drawSideIcons(painter, 10, -1);
    }

    private static void drawProgressBar(CanvasPainter painter) {
        painter.drawImageAt(skin, 0, 0, 0);
        int py = Canvas2.height - 10;
        int pw = Canvas2.width - 4 - 1;

        TextRenderer.setFont(canvasHandle);
        drawTintedBar(painter, -1610612736, 2, py - TextRenderer.getLineHeight(), Canvas2.width, TextRenderer.getLineHeight());
        drawSlot(294, 2, py - TextRenderer.getLineHeight(), 4);

        painter.setThickness(-1);
        painter.fillRect(2, py, pw, 7);
        painter.setThickness(-5592406);
        // The inner fill is inset 2 pixels and scales with hudCount/progressMax; progressMax must
        // be nonzero. With pw 235, half progress fills 115 pixels.
        painter.clearRect(4, py + 2, (pw - 4) * hudCount / progressMax, 4);
    }

    private static void clearScreen(CanvasPainter painter) {
        painter.setThickness(0);
        painter.clearRect(0, 0, Canvas2.width, Canvas2.height);
    }

    /**
     * Sorts tileIdsB[left..right] ascending by the bufferTimes of each stored index. The first
     * element is swapped to the end as the pivot, and equal keys go to the left part. The left
     * part recurses while the loop handles the right part.
     */
    private static void quickSort(int left, int right) {
        while (right > left) {
            int pivot = bufferTimes[tileIdsB[left]];
            short tmp = tileIdsB[left];
            tileIdsB[left] = tileIdsB[right];
            tileIdsB[right] = tmp;
            int store = left;
            for (int i = left; i < right; i++) {
                if (bufferTimes[tileIdsB[i]] <= pivot) {
                    short swap = tileIdsB[store];
                    tileIdsB[store] = tileIdsB[i];
                    tileIdsB[i] = swap;
                    store++;
                }
            }
            short swap = tileIdsB[store];
            tileIdsB[store] = tileIdsB[right];
            tileIdsB[right] = swap;
            quickSort(left, store - 1);
            left = store + 1;
        }
    }

    private static void handleCommand(int command) {
        int cursor;
        switch (command) {
            case 274:
                eventCount = 0;
                // With saved progress, state 8 is entered instead of starting stage 0 directly.
                if (lastMapRow >= 0 || clearedStages > 0) {
                    setState(8);
                } else {
                    stopVoice();
                    loadCommonTiles();
                    loadPreset(0);
                    startStage(0);
                }
                break;
            case 276:
                setState(16);
                break;
            case 277:
                setState(20);
                break;
            case 279:
                stopVoice();

                playSound(9);
                animation.play("mnu");
                setState(19);
                break;
            case 281:
                eventCount = 0;
                stopVoice();
                loadCommonTiles();
                restartStage(lastMapRow);
                break;
            case 278:
                String s = "";
                try {
                    s = SDKMIDlet.a("MIDlet-Version").trim();
                } catch (Exception ex) {
                    StringBuffer v = new StringBuffer("Initwrap:");
                    v.append(ex);
                    System.out.println(v.toString());
                    ex.printStackTrace();
                }
                String msg = s;

                RenderTarget versionText = TextRenderer.getText(303, null).format(msg);
                initSlider(versionText, Popup.messageX, Popup.messageY);
                setState(24);
                break;
            case 280:
                setState(9);
                break;
            case 317:
                // Pushes a menu level; edgeA and edgeB hold 4 levels. The cursor starts on
                // the second entry when lastMapRow is -1.
                edgeA[++menuIndex] = 1;
                cursor = menuIndex;
                int predicate1 = lastMapRow;
                int level = predicate1 == -1 ? 1 : 0;
                edgeB[cursor] = level;
                break;
            case 319:
                edgeA[++menuIndex] = 2;
                edgeB[menuIndex] = 0;
                break;
            case 320:
                edgeA[++menuIndex] = 3;
                edgeB[menuIndex] = 0;
                break;
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 326:
            case 327:
                eventCount = 1;
                resetAll();
                loadCommonTiles();
                // Commands 321..327 select levels 0..6.
                int levelIndex = 0 + (command - 321);
                loadPreset(levelIndex);
                startStage(levelIndex);
                break;
            case 581:
                if (!isBusy && !isUnlocked(edgeB[menuIndex])) {
                    isBusy = true;
                }
                break;
            case 287:
                // Back first closes the bonus view; only after that does it pop a menu level.
                if (isBusy) {
                    isBusy = false;
                } else {
                    menuIndex--;
                    menuSkip = 0;
                }
                break;
        }
    }

    /**
     * The colour is written once into scanline, which has Screen.width entries, so span is clamped
     * to that width. Each row is then pushed with drawPixels with alpha processing on. Rows above
     * y 0 and rows lying wholly left of the screen are skipped. A row that is only partly off the
     * left edge is shortened and drawn from x 0.
     */
    static void drawTintedBar(CanvasPainter painter, int color, int x, int y, int w, int rows) {
        int span = w;
        int dstX = x;
        int[] pixels = lineBuffer;
        int stride = Canvas2.width;
        if (span > Canvas2.width) {
            span = Canvas2.width;
        }
        fillArray(lineBuffer, color);
        int row = 0;
        while (row < rows) {
            int rowY = y + row;
            int rowSpan = span;
            dstX = x;
            int[] is = pixels;
            if (x >= -rowSpan && rowY >= 0) {
                if (x < 0) {
                    rowSpan += x;
                    dstX = 0;
                    System.arraycopy(is, 0, is, 0, rowSpan);
                }
                painter.drawPixels(is, 0, stride, dstX, rowY, rowSpan, 1, true);
            }
            row++;
        }
    }

    /**
     * Stores edges rather than size: left, top, left+w, top+h.
     */
    public static int[] setRect(int[] rect, int x, int y, int w, int h) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + w;
        rect[3] = y + h;
        return rect;
    }

    public static void unionRect(int[] out, int[] a, int[] b) {
        out[0] = Math.min(a[0], b[0]);
        out[1] = Math.min(a[1], b[1]);
        out[2] = Math.max(a[2], b[2]);
        out[3] = Math.max(a[3], b[3]);
    }

    public static void inflateRect(int[] out, int[] src) {
        out[0] = src[0] - 3;
        out[1] = src[1] - 3;
        out[2] = src[2] + 3;
        out[3] = src[3] + 3;
    }

    /**
     * A rect counts as offscreen unless it reaches at least 10 pixels into the view on both axes.
     */
    public static boolean isOffscreen(int[] r) {
        if (r[2] - dline < 10) {
            return true;
        }
        if (r[0] - dline > 0 + Canvas2.viewWidth - 10) {
            return true;
        }
        if (r[3] - skyColor < 10) {
            return true;
        }
        return r[1] - skyColor > 0 + Canvas2.viewHeight - 10;
    }

    /**
     * The comparisons are inclusive, so rectangles that only share an edge count as intersecting.
     */
    public static boolean intersects(int[] a, int[] b) {
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return a[3] >= b[1];
    }

    /**
     * Fills by doubling: each arraycopy copies the already filled prefix. A 10-entry array takes
     * copies of 1, 2 and 4 entries, then the last 2. An empty array is left untouched.
     */
    private static void fillArray(int[] arr, int value) {
        int fill;
        int count = arr.length;
        if (count > 0) {
            arr[0] = value;
        }
        for (fill = 1; fill < count; fill += fill) {
            System.arraycopy(arr, 0, arr, fill, count - fill < fill ? count - fill : fill);
        }
    }

    /**
     * Same doubling fill as fillArray, with zero.
     */
    private static void clearBytes(byte[] arr) {
        int fill;
        int count = arr.length;
        if (count > 0) {
            arr[0] = 0;
        }
        for (fill = 1; fill < count; fill += fill) {
            System.arraycopy(arr, 0, arr, fill, count - fill < fill ? count - fill : fill);
        }
    }

    /**
     * header needs room for data from offset 41 onward. Returns null when image creation throws.
     */
    private static Skin buildBitmap(byte[] header, byte[] data) {
        Skin result = null;
        System.arraycopy(data, 0, header, 41, data.length);
        try {
            result = TextRenderer.createImage(header, header.length);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * value is a 16.16 fraction. At or above 65536 the result is 0, and at or below 0 it is 90.
     * Otherwise it is the i with angleTable[i+1] < value < angleTable[i-1], or -1 when no entry fits.
     */
    public static int lookupAngle(long value) {
        if (value >= 65536L) {
            return 0;
        }
        if (value <= 0L) {
            return 90;
        }
        int last = angleTable.length - 1;
        for (int i = 1; i < last; ++i) {
            if (angleTable[i - 1] <= value || angleTable[i + 1] >= value)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Folds any angle, negative ones included, into 0..359 before reading the 91-entry quarter
     * table. For example, -30 becomes 330 and reads angleTable[30].
     */
    public static int sin(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return angleTable[angle];
        }
        if (angle <= 180) {
            return -angleTable[180 - angle];
        }
        if (angle <= 270) {
            return -angleTable[angle - 180];
        }
        return angleTable[360 - angle];
    }

    public static int cos(int angle) {
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else {
            angle %= 360;
        }
        if (angle <= 90) {
            return angleTable[90 - angle];
        }
        if (angle <= 180) {
            return angleTable[angle - 90];
        }
        if (angle <= 270) {
            return -angleTable[270 - angle];
        }
        return -angleTable[angle - 270];
    }

    /**
     * The quadrant comes from the signs of x and y. lookupAngle receives |y| divided by the
     * rounded-down length as a 16.16 fraction. For x=3, y=4 the guesses run 13, 7, 5, 5, giving
     * length 5 and ratio (4<<16)/5 = 52428. When x is 0, only the sign of y matters, giving 0 or
     * 180.
     */
    public static int atan2(long x, long y) {
        int angle;
        if (x == 0L) {
            angle = y >= 0L ? 0 : 180;
        } else {
            long sum = y * y + x * x;
            long result;
            if (sum != 0L) {
                // integer square root by Newton's iteration
                long guess = sum + 1L >> 1;
                long lastDelta = guess;
                while (true) {
                    long next = guess + sum / guess >> 1;
                    long delta = Math.abs(next - guess);
                    if (delta >= lastDelta) {
                        result = guess;
                        break;
                    }
                    lastDelta = delta;
                    guess = next;
                }
            } else {
                result = 0L;
            }
            if (x > 0L) {
                if (y >= 0L) {
                    angle = lookupAngle(Math.abs((y << 16) / result));
                } else {
                    angle = 180 - lookupAngle(Math.abs((y << 16) / result));
                }
            } else if (y >= 0L) {
                angle = -lookupAngle(Math.abs((y << 16) / result));
            } else {
                angle = lookupAngle(Math.abs((y << 16) / result)) - 180;
            }
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * Stops when the Newton step no longer shrinks and returns the last guess. For n=10 the
     * guesses are 5, 3, 3, giving 3.
     */
    public static int isqrt(int n) {
        if (n == 0) {
            return 0;
        }
        int result = n + 1 >> 1;
        long result_ = result;
        while (true) {
            int newResult = result + n / result >> 1;
            long diff = Math.abs(newResult - result);
            if (diff < result_) {
                result_ = diff;
                result = newResult;
                continue;
            }
            return result;
        }
    }

    /**
     * Returns one of 8 sectors, 0..7, each made of two of 16 half-sectors. The +1 before >>1 puts
     * sector 0 across the positive x axis. y is negated first. Slopes in slopeTable[4] are compared
     * as slope*|x| against |y|*10000. For example, (10, 0) gives 0 and (0, -10) gives 2.
     */
    public static int angleSector(int x, int y) {
        int negY = -y;
        int sectorBase = 0;

        int[] ratios = slopeTable[4];
        int index;
        int idx;

        if (x >= 0 && negY >= 0 || x <= 0 && negY <= 0) {
            sectorBase = x >= 0 && negY >= 0 ? sectorBase : 8;
            index = Math.abs(x);
            idx = Math.abs(negY);

            for (int i = 0; i < ratios.length; ++i) {
                if (ratios[i] * index < idx * 10000)
                    continue;
                sectorBase += i;
                return (sectorBase + 1) % 16 >> 1;
            }
            sectorBase += ratios.length;
        } else {
            sectorBase = x <= 0 && negY >= 0 ? 4 : 12;
            index = Math.abs(x);
            idx = Math.abs(negY);
            for (int i = ratios.length - 1; i >= 0; --i) {
                if (ratios[i] * index > idx * 10000)
                    continue;
                sectorBase += ratios.length - 1 - i;
                return (sectorBase + 1) % 16 >> 1;
            }
            sectorBase += ratios.length;
        }
        return (sectorBase + 1) % 16 >> 1;
    }

    /**
     * The result is scaled by 65536. Angles within 45 degrees of 0 or 180 divide x by sin(angle);
     * all others divide y by cos(angle). atan2 receives the arguments as (y, x).
     */
    public static final int rayLength(int x, int y) {
        int angle = atan2(y, x);
        return Math.abs(((angle + 45) % 360 / 90 & 1) == 0 ? (x << 16) / sin(angle) : (y << 16) / cos(angle));
    }

    /**
     * Midpoint displacement in 1/64-pixel coordinates. The midpoint moves by -6..5 times size on
     * each axis, size halves every level, and a piece is drawn once size drops below minSize. The
     * first half recurses; the loop continues on the second half with its ends swapped.
     */
    private static void drawSubdivided(CanvasPainter painter, int x0, int y0, int x1, int y1, int minSize, int size, int color) {
        while (true) {
            if (size < minSize) {
                painter.setThickness(color);
                painter.drawRect((x0 >> 6) - dline, (y0 >> 6) - skyColor, (x1 >> 6) - dline, (y1 >> 6) - skyColor);
                return;
            }
            int mx = x1 + x0 >> 1;
            int my = y1 + y0 >> 1;
            mx += (randomRange(0, 12) - 6) * size;
            my += (randomRange(0, 12) - 6) * size;
            drawSubdivided(painter, x0, y0, mx, my, minSize, size >> 1, color);
            x0 = x1;
            y0 = y1;
            x1 = mx;
            y1 = my;
            size >>= 1;
        }
    }

    /**
     * With size 64 and minSize 16, each diagonal splits three times into 8 segments. w and h are
     * 2..7 pixels, so the X spans up to 14 pixels each way before displacement.
     */
    public static void drawSparks(CanvasPainter painter, int cx, int cy) {
        int w = randomRange(2, 8);
        int h = randomRange(2, 8);
        drawSubdivided(painter, cx - (w << 6), cy - (h << 6), cx + (w << 6), cy + (h << 6), 16, 64, 0xffffff);
        drawSubdivided(painter, cx - (w << 6), cy + (h << 6), cx + (w << 6), cy - (h << 6), 16, 64, 0xffffff);
    }

    /**
     * Both link lists start with -1, so the first drawCurve finds no previous frame to blend with.
     */
    static void initBuffers() {
        curveA = new int[8][];
        for (int i = 0; i < 8; ++i) {
            curveA[i] = new int[64];
        }
        curveB = new byte[2][];
        for (int i = 0; i < 2; ++i) {
            curveB[i] = new byte[64];
        }
        pendingSlot = 0;
        swapBuffers();
        codeBytes[0] = -1;
        scratchBytes[0] = -1;
    }

    /**
     * pendingSlot picks which half of the eight point arrays and two link arrays is written now.
     * The other half is read as the previous frame. Each half is four coordinate arrays of 64
     * entries plus one link array.
     */
    private static void swapBuffers() {
        int current = pendingSlot;
        codeBytes = curveB[current];
        int base = current << 2;
        widths = curveA[base++];
        heights = curveA[base++];
        xs = curveA[base++];
        ys = curveA[base];
        int other = 1 - pendingSlot;
        scratchBytes = curveB[other];
        int otherBase = other << 2;
        ids = curveA[otherBase++];
        hits = curveA[otherBase++];
        deltas = curveA[otherBase++];
        sizes = curveA[otherBase];
    }

    static void drawCurve(CanvasPainter painter, int x0, int y0, int x1, int y1, int thickA, int thickB, int spriteFrame) {
        if (pendingSlot < 0) {
            initBuffers();
        }
        // Jitter of 256 lets the second strand sit up to about 4 pixels off the first. The
        // starting spread of 1024 lets midpoints move up to about 16 pixels.
        pendingY = 256;
        pendingZ = 512;
        widths[0] = x0;
        heights[0] = y0;
        xs[0] = x0;
        ys[0] = y0;
        codeBytes[0] = 1;
        widths[1] = x1;
        heights[1] = y1;
        xs[1] = x1;
        ys[1] = y1;
        codeBytes[1] = -1;
        pendingX = 2;
        subdivide(0, 1, 1024);
        Sprite2 sprite = sprites[0];
        byte indexB = 0;
        byte indexA = 0;
        // Blends each new node with the node at the same list position from the previous call by
        // halving their sum, so the bolt drifts between frames instead of jumping. The walk stops
        // when either list ends, and any later nodes keep their raw positions.
        while (codeBytes[indexA] >= 0 && scratchBytes[indexB] >= 0) {
            byte nextA = codeBytes[indexA];
            byte nextB = scratchBytes[indexB];
            widths[indexA] = widths[indexA] + ids[indexB] >> 1;
            heights[indexA] = heights[indexA] + hits[indexB] >> 1;
            xs[indexA] = xs[indexA] + deltas[indexB] >> 1;
            ys[indexA] = ys[indexA] + sizes[indexB] >> 1;
            indexA = nextA;
            indexB = nextB;
        }
        byte idx = 0;
        // Each node carries two points, and the strands cross: X1 of one node joins X2 of the
        // next, and X2 joins X1. The sprite frame sits at the midpoint of the second join.
        while (codeBytes[idx] >= 0) {
            byte next = codeBytes[idx];
            painter.setThickness(thickA);
            painter.drawRect((widths[idx] >> 6) - dline, (heights[idx] >> 6) - skyColor, (xs[next] >> 6) - dline, (ys[next] >> 6) - skyColor);
            painter.setThickness(thickB);
            painter.drawRect((xs[idx] >> 6) - dline, (ys[idx] >> 6) - skyColor, (widths[next] >> 6) - dline, (heights[next] >> 6) - skyColor);
            sprite.drawFrame(spriteFrame, (widths[next] + xs[idx] >> 1 >> 6) - dline, (heights[next] + ys[idx] >> 1 >> 6) - skyColor, 0);
            idx = next;
        }
        // Flipping the index makes this call's points the previous set (ids..sizes and
        // scratchBytes) for the next call, which then writes into the other set.
        pendingSlot = 1 - pendingSlot;
        swapBuffers();
    }

    /**
     * Inserts a node between from and to, recurses on the left piece and loops on the right,
     * halving spread at each level. It stops at 64 nodes, the array size, which also keeps every
     * index within a byte. Coordinates are in 1/64 pixel, so a tolerance of 512 ends splitting at
     * 8 pixels of Manhattan distance.
     */
    private static void subdivide(int from, int to, int spread) {
        while (pendingX < 64) {
            int x1 = widths[from];
            int y1 = heights[from];
            int x2 = widths[to];
            int y2 = heights[to];
            if (Math.abs(x2 - x1) + Math.abs(y2 - y1) <= pendingZ) {
                return;
            }
            int midX = (x1 + x2 >> 1) + randomRange(-spread, spread);
            int midY = (y1 + y2 >> 1) + randomRange(-spread, spread);
            int ctrlX = midX + randomRange(-pendingY, pendingY);
            int ctrlY = midY + randomRange(-pendingY, pendingY);
            int newIdx = pendingX++;
            widths[newIdx] = midX;
            heights[newIdx] = midY;
            xs[newIdx] = ctrlX;
            ys[newIdx] = ctrlY;
            codeBytes[from] = (byte) newIdx;
            codeBytes[newIdx] = (byte) to;
            spread >>= 1;
            subdivide(from, newIdx, spread);
            from = newIdx;
        }
    }

    // 48-bit linear congruential generator
    private static int nextRandom() {
        return (int) ((lastTime = lastTime * 25214903917L + 11L & 0xffffffffffffL) >>> 16);
    }

    public static final int randomBelow(int n) {
        return Math.abs(nextRandom()) % n;
    }

    public static final int randomBit() {
        return nextRandom() % 2;
    }

    /**
     * min is inclusive and max exclusive; max must exceed min or the % divides by zero.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(nextRandom()) % (max - min);
    }

    /**
     * Tiles are tested before objects, so when both block, the hit data describes the tile.
     */
    public static boolean isBlocked(int x, int y) {
        if (isTileBlocked(x, y)) {
            return true;
        }
        if (findHitObject(x, y, 0)) {
            return true;
        }
        return false;
    }

    /**
     * Tiles are 8 pixels. Anything outside the map counts as blocked. Short-circuiting means index
     * is read only after the bounds checks pass. On a hit, flagRow is set to the shared
     * colorSlots array holding the tile rect, and lastIndex -1 marks a tile rather than an object.
     */
    public static boolean isTileBlocked(int x, int y) {
        int tileX = x / 8;
        int tileY = y / 8;
        int index = maxLines * tileY + tileX;

        if (x < 0 || y < 0 || x >= tileRow || y >= tileCol || tileBytes[index] != 0) {

            setRect(flagRow = colorSlots, tileX << 3, tileY << 3, 8, 8);
            lastIndex = -1;
            return true;
        }
        return false;
    }
}
