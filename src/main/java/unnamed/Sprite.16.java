/*
 * Runs one actor through a numbered state machine that tick drives once per frame. Each tick may
 * first return early on flag bits, then advances animation and tests two overlay frames against
 * the target's box. It then counts down the timers kept in shortStats and byteStats and finally
 * dispatches on state. Minion waves are read from TBL_TIMER_PAIRS by the wave index in byteStats[3] and
 * are placed through placeSpawns and resetWave. count is static and so shared by every
 * Sprite. All hit boxes come from renderFrame, which hands back the one shared Sprite2.coords
 * array, so each box must be used before the next renderFrame call.
 */
package unnamed;

public final class Sprite implements ViewMetrics {

    /*
     * count: static, so one count is shared by all instances; state 1 recounts it from the engine's
     * kind-31 objects and state 2 zeroes it.
     */
    // TBL_TIMER_PAIRS: pairs of (spawn count, wave timer) per wave.

    // Moves toward shortStats[0..1] by at most maxStep, using 6-bit fixed point.
    private boolean stepToward(int maxStep) {
        // Returns false both on arrival and when blocked, and true only after a partial step.
        // Example with dx=10, dy=-4, maxStep=3: magnitude 10, stepX=1920/10=192,
        // stepY=-768/10=-76. That gives nextX=posX+3, while nextY=posY-2 because >> floors the
        // negative sum.
        int dx = shortStats[0] - posX;
        int dy = shortStats[1] - posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        setFacing(quadrantOf(dx, dy));
        // Snaps straight onto the destination when it is within maxStep by Manhattan distance and
        // testPath reports no obstacle.
        if (dist <= maxStep && !GameEngine.testPath(shortStats[0], shortStats[1], posX, posY, 1)) {
            posX = shortStats[0];
            posY = shortStats[1];
            return false;
        }
        // Scales so the larger axis moves exactly maxStep. The diagonal step can therefore exceed
        // maxStep in Manhattan terms.
        int magnitude = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        int stepX = (dx * maxStep << 6) / magnitude;
        int stepY = (dy * maxStep << 6) / magnitude;
        int nextX = (posX << 6) + stepX >> 6;
        int nextY = (posY << 6) + stepY >> 6;
        if (!GameEngine.testPath(nextX, nextY, posX, posY, 1)) {
            posX = nextX;
            posY = nextY;
            return true;
        }
        return false;
    }

    void setDestination(short x, short y) {
        shortStats[0] = x;
        shortStats[1] = y;
    }

    private void tick() {
        // Flag 0x10 freezes the sprite entirely. Flag 0x40 still lets the animation advance but
        // skips all behaviour below.
        if ((flags & 0x10) != 0) {
            return;
        }
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }

        int offsetX, offsetY, k;
        Sprite object;

        if (byteStats[2] != 0) {
            // Uses the fixed point (half width + 101, half height + 80), the same origin that
            // state 3's visibility test and the spawn positions use.
            GameEngine.snapCenterTo(Canvas2.width / 2 + 101, Canvas2.height / 2 + 80);
        }
        // The overlay held in shortStats[16..18] is tested first, and the one in [11..13] only
        // when the first is active but misses. A target in state 8 is never hit.
        if (target != null && target.state != 8) {
            Sprite other = target;
            Sprite mine = this;
            int[] targetBox = new int[4];
            GameEngine.setRect(targetBox, other.posX - 8, other.posY - 8, 16, 16);
            if (mine.shortStats[16] >= 0) {
                // swordBox is the shared coords array; intersects consumes it before the shieldBox
                // call overwrites it.
                int[] swordBox = mine.renderFrame(mine.shortStats[16], mine.shortStats[17], mine.shortStats[14], mine.shortStats[15], 4, 4, 0);
                if (GameEngine.intersects(swordBox, targetBox)) {
                    mine.sendWalk(0);
                    mine.setSubAnim2(52);
                }
                else if (mine.shortStats[11] >= 0) {
                    int[] shieldBox = mine.renderFrame(mine.shortStats[11], mine.shortStats[12], mine.shortStats[9], mine.shortStats[10], 0, 0, 0);
                    if (GameEngine.intersects(shieldBox, targetBox)) {
                        mine.sendWalk(0);
                    }
                }
            }
        }
        Sprite mine = this;
        if (byteStats[2] != 0) {
            // Both countdowns clamp at zero. shortStats[25] is the wave timer read by states 3 and
            // 13, so it only runs down while byteStats[2] is nonzero.
            mine.shortStats[25]--;
            if (mine.shortStats[25] < 0) mine.shortStats[25] = 0;
            mine.byteStats[0]--;
            if (mine.byteStats[0] < 0) mine.byteStats[0] = 0;
        }
        // shortStats[13] counts frames down. At zero, frame index [12] advances, wrapping at the
        // group length, and the countdown reloads with that frame's duration. Example: with length
        // 3, frame 2 wraps to 0.
        if (shortStats[11] != -1) {
            Sprite2 sheet = GameEngine.sprites[mine.spriteIndex];
            mine.shortStats[13]--;
            if (mine.shortStats[13] == 0) {
                mine.shortStats[12]++;
                if (mine.shortStats[12] >= sheet.getFrameCount(mine.shortStats[11])) {
                    mine.shortStats[12] = 0;
                }
                mine.shortStats[13] = (short) sheet.frameDuration(mine.shortStats[11], mine.shortStats[12]);
            }
        }
        if (mine.shortStats[16] != -1) {
            Sprite2 sheet = GameEngine.sprites[mine.spriteIndex];
            mine.shortStats[18]--;
            if (mine.shortStats[18] == 0) {
                mine.shortStats[17]++;
                if (mine.shortStats[17] >= sheet.getFrameCount(mine.shortStats[16])) {
                    mine.shortStats[17] = 0;
                }
                mine.shortStats[18] = (short) sheet.frameDuration(mine.shortStats[16], mine.shortStats[17]);
            }
            // byteStats[5] doubles as the pass counter of states 3–8 and is also decremented here
            // whenever overlay [16] is active. While it stays positive, mode 2 slides x left 8 per
            // frame and mode 1 slides it right. Example: mode 1 from x=32 with 14 gives 13 moves,
            // ending at 136, after which sub-animation 51 starts.
            mine.byteStats[5]--;
            if (mine.byteStats[5] > 0) {
                if (mine.byteStats[4] == 2) {
                    mine.shortStats[14] -= 8;
                }
                else if (mine.byteStats[4] == 1) {
                    mine.shortStats[14] += 8;
                }
            }
            else if (mine.byteStats[4] != 0) {
                mine.byteStats[5] = 0;
                mine.byteStats[4] = 0;
                mine.setSubAnim2(51);
            }
            else {
                mine.byteStats[5] = 0;
            }
        }
        // shortStats[4] only eases down toward shortStats[2], one unit per frame; nothing here
        // raises it.
        if (shortStats[4] > mine.shortStats[2]) {
            mine.shortStats[4]--;
        }
        if (mine.byteStats[2] == 2) {
            // Raises shortStats[19] by 24 per frame toward [22]; once within 24, [22] drops to
            // [19]. Example: 10 and 70 go 34, then 58, then [22] becomes 58.
            if (mine.shortStats[22] > mine.shortStats[19] + 24) {
                mine.shortStats[19] += 24;
            }
            else {
                mine.shortStats[22] = mine.shortStats[19];
            }
            mine.byteStats[1]--;
            // When the condition fails, byteStats[1] keeps counting down and wraps as a byte, so
            // the next zero comes 256 frames later.
            if (mine.byteStats[1] == 0 && (mine.byteStats[3] > 0 || (mine.state != 15 && mine.state != 12 && mine.state != 18))) {
                mine.shortStats[19] -= 90;
                mine.shortStats[22] = mine.shortStats[19];
                if (mine.shortStats[19] < 0) {
                    mine.shortStats[19] = 0;
                    // At the clamp, [21] is snapped to zero as well, so the trailing value in the
                    // block below has nothing left to catch up.
                    mine.shortStats[21] = mine.shortStats[19];
                    GameEngine.showAction(318, 1, 289, 1, 2);
                }
                mine.byteStats[1] = 60;
                if (mine.state == 11) {
                    mine.setState4(16);
                }
            }
            // shortStats[21] trails [19] downward by 2 per frame and jumps up at once. In state
            // 11, catching up picks animation 32 plus the wave index.
            if (mine.shortStats[21] > mine.shortStats[19]) {
                mine.shortStats[21] -= 2;
                if (mine.state == 11 && mine.shortStats[21] <= mine.shortStats[19]) {
                    mine.setSubAnim(32 + mine.byteStats[3]);
                }
            }
            else {
                mine.shortStats[21] = mine.shortStats[19];
            }
        }
        switch (state) {
            case 1:
                // Initialises the actor: it is hidden at (-1,-1), the wave is 0 with the timer
                // from TBL_TIMER_PAIRS[1], the three stats at [2..4] are set to 100, the player becomes
                // the target, and it then enters state 3.
                mine = this;
                byteStats[2] = 1;
                mine.posX = -1;
                mine.posY = -1;
                mine.byteStats[5] = -1;
                mine.byteStats[3] = 0;
                count = 0;
                for (k = GameEngine.frameTick; k < GameEngine.frameCount; k++) {
                    if (GameEngine.objects[k] != null && GameEngine.objects[k].kind == 31) {
                        count++;
                    }
                }
                mine.shortStats[25] = (short) TBL_TIMER_PAIRS[(mine.byteStats[3] << 1) + 1];
                mine.shortStats[2] = 100;
                mine.shortStats[3] = mine.shortStats[2];
                mine.shortStats[4] = mine.shortStats[2];
                mine.target = GameEngine.player;
                mine.state = Integer.MIN_VALUE;
                mine.setState4(3);
                return;
            case 2:
                // Removes every kind-31 object. Because count is left at zero, the resetWave
                // call below always spawns when shortStats[2] is positive.
                state = Integer.MIN_VALUE;
                count = 0;
                for (k = GameEngine.frameTick; k < GameEngine.frameCount; k++) {
                    if (GameEngine.objects[k] != null && GameEngine.objects[k].kind == 31) {
                        GameEngine.removeActor(GameEngine.objects[k]);
                    }
                }
                setState4(11);
                resetWave();
                if (this == GameEngine.opponent) {
                    GameEngine.opponent = null;
                }
                return;
            case 3:
                mine = this;
                posX = 0;
                mine.posY = 0;
                // A wave ends when its timer expires or no minions remain. Example with a
                // six-entry TBL_TIMER_PAIRS: three waves. Moving from index 2 to 3 fails the range test;
                // if minions remain, the index is stepped back to 2 so the next tick retries.
                if (mine.shortStats[25] <= 0 || count == 0) {
                    mine.byteStats[3]++;
                    if (mine.byteStats[3] < TBL_TIMER_PAIRS.length >> 1) {
                        mine.placeSpawns(TBL_TIMER_PAIRS[mine.byteStats[3] << 1]);
                        mine.shortStats[25] = (short) TBL_TIMER_PAIRS[(mine.byteStats[3] << 1) + 1];
                        return;
                    }
                    else if (count == 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        // Sets the number of passes through states 4, 7 and 8 before state 5 is
                        // reached.
                        mine.byteStats[5] = (byte) (GameEngine.randomRange(2, 4) - 1);
                        mine.setState4(4);
                        return;
                    }
                    else {
                        mine.byteStats[3]--;
                    }
                }
                object = mine;
                if (mine.target != null) {
                    offsetX = object.target.posX - (Canvas2.width / 2 + 101);
                    offsetY = object.target.posY - (Canvas2.height / 2 + 80);
                    // The target must be at least 56 from the centre point horizontally, and
                    // vertically at least 80 above it or 56 below it. Example: with half width
                    // 120, offsetX=70 leaves 50, so the check fails and state 9 starts.
                    boolean visible = (Canvas2.width / 2 - Math.abs(offsetX)) >= 56
                            && ((Canvas2.height / 2 - Math.abs(offsetY)) >= 80 && offsetY < 0
                                || (Canvas2.height / 2 - Math.abs(offsetY)) >= 56 && offsetY >= 0);
                    if (!visible) {
                        object.setState4(9);
                    }
                }
                return;
            case 4:
                mine = this;
                if (isTouching(target)) {
                    mine.sendWalk(mine.shortStats[5]);
                }
                if (mine.isAnimFinished()) {
                    mine.setState4(7);
                    return;
                }
                // Covers the [0,1] to [7,8] offset in quarters over 4 frames. Integer division
                // drops remainders: an offset of 10 moves 2 per frame, 8 in all.
                if (mine.timer < 4) {
                    mine.timer++;
                    mine.posX += (mine.shortStats[7] - mine.shortStats[0]) / 4;
                    mine.posY += (mine.shortStats[8] - mine.shortStats[1]) / 4;
                }
                return;
            case 5:
                mine = this;
                if (isTouching(target)) {
                    mine.sendWalk(mine.getFacing());
                }
                if (mine.isAnimFinished()) {
                    mine.setState4(6);
                    return;
                }
                if (mine.timer < 6) {
                    mine.timer++;
                    mine.posX += (mine.shortStats[7] - mine.shortStats[0]) / 6;
                    mine.posY += (mine.shortStats[8] - mine.shortStats[1]) / 6;
                }
                return;
            case 6:
                mine = this;
                timer++;
                // Waits while timer climbs past 40, then goes to state 8; nothing in this case
                // resets timer.
                if (mine.timer > 40) {
                    mine.setState4(8);
                }
                return;
            case 7:
            case 8:
                mine = this;
                if (isTouching(target)) {
                    mine.sendWalk(mine.getFacing());
                }
                if (mine.isAnimFinished()) {
                    // Example: state 3 sets the counter to 2. The first return leaves 1 and goes
                    // to state 4, the next leaves 0 and goes to state 5, and after states 6 and 8
                    // it reaches -1. That restarts the waves from 0 when the index equals the wave
                    // count.
                    mine.byteStats[5]--;
                    if (mine.byteStats[5] == 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        mine.setState4(5);
                        return;
                    }
                    else if (mine.byteStats[5] > 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        mine.setState4(4);
                        return;
                    }
                    else if (mine.byteStats[3] == TBL_TIMER_PAIRS.length >> 1) {
                        mine.byteStats[3] = 0;
                        mine.placeSpawns(TBL_TIMER_PAIRS[mine.byteStats[3] << 1]);
                        mine.shortStats[25] = (short) TBL_TIMER_PAIRS[(mine.byteStats[3] << 1) + 1];
                    }
                    mine.setState4(3);
                    return;
                }
                else {
                    if (mine.timer < 7) {
                        mine.timer++;
                        // Moves by the reverse of the offset used in states 4 and 5, in sevenths
                        // over 7 frames.
                        mine.posX += (mine.shortStats[0] - mine.shortStats[7]) / 7;
                        mine.posY += (mine.shortStats[1] - mine.shortStats[8]) / 7;
                    }
                    return;
                }
            case 9:
                mine = this;
                if (isAnimFinished()) {
                    mine.setState4(4);
                }
                return;
            case 10:
                mine = this;
                if (isAnimFinished()) {
                    mine.setState4(7);
                }
                return;
            case 11:
                mine = this;
                if (count <= 0) {
                    if (mine.byteStats[6] == 1) {
                        mine.byteStats[6] = 0;
                        GameEngine.showTextAt(168, 309);
                    }
                    mine.setState4(13);
                    // Example: shortStats[2]=20 gives k=10 and a timer of 55; shortStats[2]=100
                    // gives k=-30 and a timer of 95. The overlay then slides left from 144, ending
                    // at 40.
                    k = 5 * (40 - mine.shortStats[2]) / 10;
                    mine.shortStats[25] = (short) (65 - k);
                    mine.byteStats[4] = 2;
                    mine.byteStats[5] = 14;
                    mine.shortStats[14] = 144;
                    mine.setSubAnim2(52);
                    return;
                }
                else if (isWithin(mine.target, 80, mine.posX + 18, mine.posY - 42)) {
                    mine.setState4(13);
                    mine.shortStats[25] = 10;
                }
                return;
            case 12:
                mine = this;
                if (isAnimFinished()) {
                    mine.byteStats[3]--;
                    // Counts the wave index below zero. At -1, and only when shortStats[24] is not
                    // -1, it clears that engine value and ends in state 18.
                    if (mine.byteStats[3] == -1 && mine.shortStats[24] != -1) {
                        GameEngine.setStateInt(mine.shortStats[24], 0);
                        mine.setState4(18);
                        return;
                    }
                    else {
                        mine.setState4(11);
                    }
                }
                return;
            case 13:
                mine = this;
                // Once the timer is spent, a nearby target leads to state 14; otherwise state 17
                // starts and the wave is reset.
                if (shortStats[25] <= 0) {
                    if (isWithin(mine.target, 80, mine.posX + 18, mine.posY - 42)) {
                        mine.setState4(14);
                        return;
                    }
                    else {
                        mine.setState4(17);
                        mine.resetWave();
                    }
                }
                return;
            case 14:
                mine = this;
                if (isAnimFinished()) {
                    mine.setState4(11);
                    mine.resetWave();
                }
                return;
            case 15:
                mine = this;
                if (isAnimFinished()) {
                    mine.resetWave();
                    mine.setState4(12);
                }
                return;
            case 16:
                mine = this;
                if (isAnimFinished()) {
                    mine.setState4(11);
                }
                return;
            case 17:
                mine = this;
                if (isAnimFinished()) {
                    mine.setState4(11);
                }
        }
    }

    private void sendWalk(int i) {
        int dx = 0, dy = 0;
        // Maps 0 to dy=+1, 2 to dy=-1, 3 to dx=+1, and every other value, 1 included, to dx=-1.
        if (i == 0) {
            dy = 1;
        }
        else if (i == 2) {
            dy = -1;
        }
        else if (i == 3) {
            dx = 1;
        }
        else {
            dx = -1;
        }
        Sprite walk;
        (walk = GameEngine.newActor(11)).intStats[8] = (short) dx;
        walk.intStats[9] = (short) dy;
        // Hands the new kind-11 actor, carrying the offset in intStats[8..9], to the target.
        target.updateBehavior(27, 15, walk);
    }

    private boolean isNearTarget() {
        // Measures from a point offset from the overlay position in shortStats[9..10], not from
        // posX/posY.
        return isWithin(target, 45, shortStats[9] + 14, shortStats[10] - 4);
    }

    // Spawns up to n minions at screen edges, never twice in a row at the same edge.
    private void placeSpawns(int n) {
        int sX, sY;
        int idx, k;
        // Spawning happens only while shortStats[2] is at least 40, and count is checked
        // against 7 before each spawn.
        if (shortStats[2] >= 40) {
            idx = 0;
            for (k = 0; k < n && count < 7; k++) {
                int next = GameEngine.randomBelow(4);
                // idx starts at 0, so a first draw of 0 becomes edge 1; the first spawn is never
                // at edge 0.
                if (idx != next) {
                    idx = next;
                }
                else {
                    idx = (next + 1) % 4;
                }
                if (idx == 0) {
                    sX = 101;
                    sY = 80 + Canvas2.height / 2;
                }
                else if (idx == 1) {
                    sX = 101 + Canvas2.width;
                    sY = 80 + Canvas2.height / 2;
                }
                else if (idx == 2) {
                    sX = 101 + Canvas2.width / 2;
                    sY = 80;
                }
                else {
                    sX = 101 + Canvas2.width / 2;
                    sY = 80 + Canvas2.height;
                }
                markArea(sX, sY);
            }
        }
    }

    private void resetWave() {
        int k;
        if (count == 0 && shortStats[2] > 0) {
            // The loop runs for k=1 and 2 only, so each reset places four spawns: two at y=100 and
            // two 20 in from each side.
            for (k = count + 1; k < 3; k++) {
                markArea(101 + k * (Canvas2.width / 5), 100);
            }
            markArea(101 + 20, 80 + (Canvas2.height / 3));
            markArea(101 + Canvas2.width - 20, 80 + (Canvas2.height / 3));
            if (this == GameEngine.opponent) {
                GameEngine.opponent = null;
            }
            // Starts the rightward overlay slide from x=32, which ends at 136 after 14 frames.
            byteStats[4] = 1;
            byteStats[5] = 14;
            shortStats[14] = 32;
            setSubAnim2(52);
        }
    }

    private int[] getBounds3() {
        // Returns null when byteStats[2] is zero. In mode 1, facing 3 selects render mode 1; the
        // other modes shrink the box by 10 and 4.
        if (byteStats[2] != 0) {
            if (byteStats[2] == 1) {
                int facing = 0;
                if (getFacing() == 3) {
                    facing = 1;
                }
                return renderFrame(animId, animStep, posX, posY, 0, 0, facing);
            }
            else {
                return renderFrame(animId, animStep, posX, posY, 10, 4, 0);
            }
        }
        else {
            return null;
        }
    }

    // Poses the frame and returns its bounds shrunk by dx, dy on each side.
    private int[] renderFrame(int group, int index, int x, int y, int dx, int dy, int mode) {
        Sprite2 sprite = GameEngine.sprites[spriteIndex];
        Sprite2 alias = sprite;
        sprite.setFrame(sprite.getFrameIndex(group, index), x, y, mode);
        // Assumes coords is x, y, width, height. Example: 0,0,40,30 shrunk by 10 and 4 becomes
        // 10,4,20,22.
        Sprite2.coords[0] += dx;
        Sprite2.coords[1] += dy;
        Sprite2.coords[2] -= dx << 1;
        Sprite2.coords[3] -= dy << 1;
        return Sprite2.coords;
    }

    private boolean isTouching(Sprite other) {
        // A kind-0 sprite in state 8 never counts as touched. Otherwise the other sprite gets a
        // 16x16 box centred on its position.
        if (other.kind == 0 && other.state == 8) {
            return false;
        }
        int[] otherBox = new int[4];
        GameEngine.setRect(otherBox, other.posX - 8, other.posY - 8, 16, 16);
        return GameEngine.intersects(getBounds3(), otherBox);
    }
}
