/*
 * Sprite is a game object: whole-pixel position in posX/posY, a copy in units of 1/64 pixel in
 * intStats[0] and intStats[1], a facing of 0 to 3 in byteStats[0], and a numeric state. setAction
 * changes state and picks the matching animation. adjustPosition turns held direction bits into a
 * step that Game resolves, then refreshes the target through selectTarget, which ranks
 * Game.objects with scoreTarget and canMoveTo. GameEngine.opponent holds the chosen target between
 * calls. Around every Game path or rectangle test, bit 0x80 is set on the sprites involved and
 * cleared again afterwards.
 */
package unnamed;

public final class Sprite implements ViewMetrics {
    /*
     * count: raised by one each time markArea spawns a unit.
     */
    /*
     * byteStats: holds the facing in index 0. In state 2, index 1 holds the last movement
     * direction. markSpriteFlags reads indexes 2, 3 and 12.
     */
    /*
     * intStats: index 0 and 1 hold the position shifted left by 6 (x=10 is stored as 640).
     * setAction reads index 2 as a mode, index 4 and 5 take the cursor position on entering
     * state 6, and resetCounters resets 14 to 16.
     */

    /**
     * Sets bit 0x800 in the slot field of each Game.sprites entry that this sprite's kind refers
     * to. Kinds that match no case change nothing.
     */
    public final void markSpriteFlags() {
        switch (kind) {
            case 2:
                // Each record in TBL_ANIMATION_DATA is 4 bytes long, and its first byte is a Game.sprites
                // index. Negative indexes are skipped. After its extra marks, case 2 reaches
                // default and stops there.
                byte[] entries = TBL_ANIMATION_DATA[byteStats[3]];

                for (int i = 0; i < entries.length; i += 4)
                    if (entries[i] >= 0) GameEngine.sprites[entries[i]].flags |= 0x800;

                GameEngine.sprites[14].flags |= 0x800;
                if (byteStats[3] == 0 || byteStats[3] == 7) {
                    GameEngine.sprites[20].flags |= 0x800;
                    GameEngine.sprites[68].flags |= 0x800;
                }

                if (byteStats[3] == 8) {
                    GameEngine.sprites[4].flags |= 0x800;
                    GameEngine.sprites[16].flags |= 0x800;
                } else if (byteStats[3] == 11 || byteStats[3] == 5 || byteStats[3] == 10)
                    GameEngine.sprites[51].flags |= 0x800;
            default:
                break;
            case 3:
            case 5:
            case 11:
            case 15:
            case 16:
            case 19:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 38:
            case 41:
            case 201:
            case 204:
            case 205:
                // A negative spriteIndex means there is no sprite to mark.
                if (spriteIndex >= 0)
                    GameEngine.sprites[spriteIndex].flags |= 0x800;

                break;
            case 9:
                // TBL_STATE_ANIMATIONS has 10 entries, so byteStats[3] must be between 0 and 9 here.
                GameEngine.sprites[TBL_STATE_ANIMATIONS[byteStats[3]]].flags |= 0x800;
                break;
            case 12:
                // TBL_STATE_TIMES has 7 entries, so byteStats[12] must be between 0 and 6.
                GameEngine.sprites[TBL_STATE_TIMES[byteStats[12]]].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                break;
            case 33:
                GameEngine.sprites[20].flags |= 0x800;
                GameEngine.sprites[68].flags |= 0x800;
                break;
            case 37:
                if (spriteIndex >= 0)
                    GameEngine.sprites[spriteIndex].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                GameEngine.sprites[35].flags |= 0x800;
                break;
            case 40:
                GameEngine.sprites[46].flags |= 0x800;
                if (byteStats[2] == 0)
                    GameEngine.sprites[19].flags |= 0x800;
                else if (byteStats[2] == 1)
                    GameEngine.sprites[18].flags |= 0x800;
                break;
            case 51:
                GameEngine.sprites[55].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                break;
        }
    }

    private int getFacing() {
        // The facing is kept in bits 20 and 21, so the result is between 0 and 3.
        return (flags & 0x300000) >> 20;
    }

    /**
     * Returns the direction of the larger component, with ties going to the horizontal axis: dx=5,
     * dy=-3 gives 1; dx=-2, dy=2 gives 3; dx=0, dy=-4 gives 0; (0,0) gives 1.
     */
    public static int quadrantOf(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX >= absY) {
            if (dx >= 0) {
                return 1;
            } else {
                return 3;
            }
        } else if (dy >= 0) {
            return 2;
        } else {
            return 0;
        }
    }

    public final void setFacing(int direction) {
        // The mask 0xffcfffff clears bits 20 and 21 before the new value is ORed in. direction is
        // not masked, so it must be between 0 and 3, or it will set higher flag bits.
        flags = flags & 0xffcfffff | direction << 20;
    }

    /**
     * Searches circles around this sprite for a point that is on screen, free according to
     * Game.isBlocked, and reachable by canReach. Each circle is tried in 24 steps of 15 degrees,
     * starting from the angle toward other plus jitterDeg. If no point is found, the sprite's own
     * position is returned, never null.
     */
    private short[] findClearSpot(int radius, Sprite other, int jitterDeg) {
        short[] spot = new short[2];
        int otherX = other.posX;
        int otherY = other.posY;
        int dx = otherX - posX;
        int dy = otherY - posY;
        int baseAngle = jitterDeg;
        boolean found = false;

        // When the two sprites share a row or column, atan2 is not used. The base angle comes from
        // other's facing, or from this sprite's byteStats[0] when other is kind 0. Facing 0 maps
        // to 270, 1 to 0, 2 to 90 and 3 to 180.
        if (dx == 0 || dy == 0) {
            int dir = other.getFacing();
            if (other.kind == 0) dir = byteStats[0];

            if (dir == 0) baseAngle += 270;
            else if (dir == 1) baseAngle += 0;
            else if (dir == 2) baseAngle += 90;
            else if (dir == 3) baseAngle += 180;
        } else {
            baseAngle = jitterDeg + GameEngine.atan2(dy, dx);
        }

        int x = posX;
        int y = posY;

        int ring;
        int step;
        // try two rings around this sprite, 15 degrees apart
        for (ring = 1; !found && ring <= 2; ++ring) {
            step = 0;

            while (!found && step < 360) {
                int angle = (baseAngle + step + 360) % 360;
                // The sine and cosine values are divided by 65536, so they are scaled by 65536.
                // The second ring doubles the radius: with radius 20, ring 2 tests points 40
                // pixels away.
                x = posX + radius * ring * GameEngine.sin(angle) / 65536;
                y = posY + radius * ring * GameEngine.cos(angle) / 65536;

                // The non-short-circuit & runs all three tests every time, including the flag
                // toggling inside canReach.
                found = isPassable(x, y) & !GameEngine.isBlocked(x, y) & canReach(this, x, y);
                step += 15;
            }
        }

        if (found) {
            spot[0] = (short) x;
            spot[1] = (short) y;
        } else {
            spot[0] = (short) posX;
            spot[1] = (short) posY;
        }

        return spot;
    }

    /**
     * Looks for a point at distance radius from other. Each candidate angle is an offset from the
     * direction that runs from other toward this sprite. Returns null if other is null or no
     * candidate passes.
     */
    private short[] findSpotAlongAngles(int radius, Sprite other, int[] angles, boolean requireReachFromSelf) {
        if (other == null)
            return null;

        short[] spot = new short[2];
        // order is the same array as angles, so the caller's array ends up reordered.
        int[] order = angles;

        // shuffle the candidate angles in place
        for (int last = angles.length - 1; last > 1; --last) {

            int pick = Math.abs(GameEngine.random.nextInt()) % last;
            int swap = order[pick];
            order[pick] = order[last];
            order[last] = swap;
        }

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = posX - otherX;

        int baseAngle = GameEngine.atan2(posY - otherY, dx);
        int x = posX;
        int y = posY;
        boolean found = false;

        for (int idx = 0; !found && idx < angles.length; ++idx) {
            int angle = (baseAngle + angles[idx] + 360) % 360;
            x = otherX + radius * GameEngine.sin(angle) / 65536;
            y = otherY + radius * GameEngine.cos(angle) / 65536;
            // canReach here tests the path from other's position to the candidate point.
            found = (canReach(other, x, y) && isPassable(x, y)) & !GameEngine.isBlocked(x, y);
            if (requireReachFromSelf)
                found &= isPathClear(this, x, y);
        }

        if (found) {
            spot[0] = (short) x;
            spot[1] = (short) y;
        } else {
            spot = null;
        }

        return spot;
    }

    /**
     * The comparison is strict, so a point exactly radius away counts as outside: dx=3, dy=4,
     * radius=5 gives 25 < 25, which is false.
     */
    private static boolean isWithin(Sprite other, int radius, int px, int py) {
        if (other == null)
            return false;

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = px - otherX;
        int dy = py - otherY;

        if (dx * dx + dy * dy < radius * radius)
            return true;

        return false;
    }

    /**
     * Returns the candidate with the smallest Manhattan distance. Candidates must be on screen and
     * have a bit of 0x32000 set. When two distances are equal, the one found first in Game.objects
     * wins. Returns null when Game.objects is null or nothing qualifies.
     */
    private Sprite findNearestEnemy() {
        if (GameEngine.objects == null)
            return null;

        int bestDistance = -1;
        Sprite nearest = null;

        int idx;
        for (idx = GameEngine.frameTick; idx < GameEngine.frameCount; ++idx) {
            if (GameEngine.objects[idx] != null) {
                Sprite candidate = GameEngine.objects[idx];

                // Rules out the player in game modes 3 and 4, kind 9 objects without a health bar,
                // and kind 12 objects that are not on screen.
                if (candidate == GameEngine.player && (GameEngine.eventX == 3 || GameEngine.eventX == 4))
                    candidate = null;
                else if (candidate.kind == 9 && !candidate.hasHealthBar())
                    candidate = null;
                else if (candidate.kind == 12 && !candidate.isInView())
                    candidate = null;

                if (candidate != null) {
                    int x = candidate.posX;
                    int y = candidate.posY;

                    if (isPassable(x, y)) {
                        if ((candidate.flags & 0x32000) != 0) {
                            x -= posX;
                            y -= posY;

                            int distance = Math.abs(x) + Math.abs(y);

                            if (bestDistance == -1 || distance < bestDistance) {
                                bestDistance = distance;
                                nearest = candidate;
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Returns true when Game.testPath finds nothing between other's position and (x, y). The 0x80
     * bits are cleared afterwards rather than restored, so they end up off even if they were set
     * before the call.
     */
    private boolean canReach(Sprite other, int x, int y) {
        // leave both sprites out of the path test
        flags |= 0x80;

        other.flags |= 0x80;

        boolean clear = !GameEngine.testPath(other.posX, other.posY, x, y, 1);

        flags &= 0xffffff7f;

        other.flags &= 0xffffff7f;

        return clear;
    }

    public final boolean isActive() {
        int left = GameEngine.dline;
        int top = GameEngine.skyColor;

        // Tests against the visible rectangle starting at the scroll offset. Both edges are
        // included.
        if (posX >= left && posX <= left + Canvas2.width && posY >= top && posY <= top + Canvas2.height)
            return true;

        return false;
    }

    private static boolean isPassable(int x, int y) {
        int left = GameEngine.dline;
        int top = GameEngine.skyColor;

        if (x >= left && x <= left + Canvas2.width && y >= top && y <= top + Canvas2.height)
            return true;

        return false;
    }

    /**
     * Returns -1 when other is null or this sprite is off screen. Otherwise it returns 0 to 3, by
     * comparing the squared distance with each limit squared. For example, near=10, mid=20, far=40
     * and dx=12, dy=5 give 169: that is not below 100 but is below 400, so the result is 1.
     */
    private int distanceBand(Sprite other, int near, int mid, int far) {
        if (other == null || !isActive())
            return -1;

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = posX - otherX;
        int dy = posY - otherY;

        int band;
        int distSq;
        if ((distSq = dx * dx + dy * dy) < near * near)
            band = 0;
        else if (distSq < mid * mid)
            band = 1;
        else if (distSq < far * far)
            band = 2;
        else
            band = 3;

        return band;
    }

    private static void markArea(int x, int y) {
        // The spawned unit gets a random value from 0 to 2 as its third argument.
        GameEngine.findUnitById(GameEngine.allocateUnit(31)).spawn(x, y, Math.abs(GameEngine.random.nextInt()) % 3);
        ++Sprite.count;
    }

    public final void setPosition(int x, int y, int dir) {
        // The position is stored at both precisions, so the two copies match after this call.
        intStats[0] = (posX = x) << 6;
        intStats[1] = (posY = y) << 6;
        byteStats[0] = (byte) dir;
    }

    /**
     * Points the facing along the larger axis; ties go to the vertical axis. dx>>30&2 is 2 only
     * for a negative dx, so a target to the left gives 3 and one to the right gives 1. A positive
     * dy, meaning a target with a smaller y, gives 0, and a negative one gives 2. Returns whether
     * the facing changed.
     */
    public final boolean faceTowards(int x, int y) {
        int dx = x - posX;
        int dy = posY - y;

        int dir;
        if (Math.abs(dx) > Math.abs(dy))
            dir = (dx >> 30 & 2) + 1;
        else
            dir = dy >> 30 & 2;

        boolean changed = dir != byteStats[0];

        byteStats[0] = (byte) dir;

        return changed;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it first runs the exit steps for the old
     * state, then starts the animation for the new one. Each animation number is the facing plus a
     * block offset of 4 per state, so facing 2 in state 3 plays 10. state is assigned last, so
     * checks of state inside this method see the old state.
     */
    public final void setAction(int newState) {
        if (newState == state)
            return;

        // Bit 0x1000 is cleared on every change. Only states 9, 10 and 12 set it again.
        flags &= 0xffffefff;

        if (state == 6) {
            int mode = intStats[2];

            if (mode == 19) GameEngine.cancelSelection();
            if (mode == 11) GameEngine.finishSprite();
        }
        // Leaving state 13 while a kind 38 target is selected deactivates that target and clears
        // it.
        if (state == 13 && GameEngine.opponent != null && GameEngine.opponent.kind == 38 && GameEngine.opponent != null) {
            GameEngine.opponent.activate(false);
            GameEngine.opponent = null;
        }

        byte direction = byteStats[0];

        if (newState == 0) {
            if (GameEngine.eventX == 1 || GameEngine.eventX == 2) {
                resetCounters();
                startAnimation(direction + 52);
            } else {
                startAnimation(direction + 4);
            }
            intStats[12] = 0;
            GameEngine.activeCount = 0;
            GameEngine.disableFlag(0);
        } else if (newState == 13) {
            startAnimation(direction + 4);
            GameEngine.disableFlag(0);
        } else if (newState == 1) {
            startAnimation(direction);
        } else if (newState == 2) {
            resetCounters();
            startAnimation(direction + 48);
        } else if (newState == 6) {
            if (GameEngine.eventX == 1 || GameEngine.eventX == 2) {
                startAnimation(direction + 68);
            } else {
                int mode = intStats[2];
                if (mode != 20 && mode != 12 && mode != 22 && mode != 21 && mode != 17 && mode != 15)
                    startAnimation(direction + 12);
            }

            // Records where the target stood when state 6 began.
            if (GameEngine.opponent != null) {
                intStats[4] = GameEngine.opponent.posX;
                intStats[5] = GameEngine.opponent.posY;
            }
        } else if (newState == 3) {
            if (GameEngine.eventX == 1 || GameEngine.eventX == 2) {
                if (GameEngine.opponent != null && (GameEngine.opponent.flags & 0x8a000) != 0) {
                    startAnimation(direction + 56);
                    resetCounters();
                } else {
                    startAnimation(direction + 8);
                }
            } else {
                if (GameEngine.eventX == 3 || GameEngine.eventX == 4)
                    GameEngine.applyMode(0);

                startAnimation(direction + 8);
            }
        } else if (newState == 4) {
            startAnimation(direction + 60);
        } else if (newState == 5) {
            startAnimation(direction + 64);
        } else if (newState == 7) {
            GameEngine.hoverSprite.resetState();

            if (GameEngine.eventX == 1 || GameEngine.eventX == 2) {
                resetCounters();
                startAnimation(direction + 52);
                if (intStats[2] == 8 || intStats[2] == 9)
                    selectTarget(true, true);
            } else {
                startAnimation(direction + 16);
                selectTarget(true, true);
            }
        } else if (newState == 8) {
            startAnimation(direction + 20);
        } else if (newState == 9) {
            if (state == 6 && (GameEngine.eventX == 1 || GameEngine.eventX == 2))
                GameEngine.activeCount = 0;

            startAnimation(direction + 24);
            flags |= 0x1000;
        } else if (newState == 10) {
            // State 10 starts no animation. It only queues a Game event.
            flags |= 0x1000;
            GameEngine.showAction(318, 1, 289, 1, 2);
        } else if (newState == 11) {
            startAnimation(direction + 28);
        } else if (newState == 12) {
            startAnimation(direction + 24);
            flags |= 0x1000;
        }

        state = newState;
    }

    /**
     * Each bit 0 to 3 in directionMask means that direction is held. altDirection is used as the
     * direction when exactly one bit is set. An empty mask leads to setAction(0).
     */
    private void adjustPosition(int directionMask, int altDirection) {
        byte initialDirection = byteStats[0];
        int dirX = 0;
        int dirY = 0;

        if (directionMask != 0) {
            // 384 is the step per call in 1/64 pixel units, so 6 pixels. In game mode 3 the step
            // starts at 192 and grows with Game.defenseLevel: at least 100 gives 256, at least 200
            // gives 320, at least 500 gives 384.
            int speed = 384;

            if (GameEngine.eventX == 3) {
                speed = 192;
                if (GameEngine.defenseLevel >= 500) {
                    speed += 192;
                } else if (GameEngine.defenseLevel >= 200) {
                    speed += 128;
                } else if (GameEngine.defenseLevel >= 100) {
                    speed += 64;
                }
            }

            int angle = 4;

            // several STATE_FLAGS held: keep the current one if possible and add a neighbouring one
            if ((directionMask & directionMask - 1) != 0) {
                // Keeps the current facing if it is held. Otherwise it takes facing+1, then
                // facing-1, each wrapped to 0 to 3. angle becomes a held neighbour of that
                // direction, or 4 if none is held.
                altDirection = initialDirection;
                if ((directionMask & 1 << altDirection) == 0) {
                    altDirection = altDirection + 1 & 3;
                    if ((directionMask & 1 << altDirection) == 0)
                        altDirection = altDirection - 2 + 4 & 3;
                }

                angle = altDirection + 1 & 3;
                if ((directionMask & 1 << angle) == 0) {
                    angle = altDirection - 1 + 4 & 3;
                    if ((directionMask & 1 << angle) == 0)
                        angle = 4;
                }
            }

            // In state 2 the sprite keeps facing its target while moving. The animation base
            // changes with the movement direction, and the facing is added to it.
            if (state == 2) {
                Sprite target = GameEngine.opponent;

                if (target != null) {
                    boolean changedDir = faceTowards(target.posX, target.posY);

                    if (byteStats[1] != altDirection || changedDir) {
                        int animState = 48;
                        switch (altDirection) {
                            case 0:
                                animState = 48;
                                break;
                            case 1:
                                animState = 36;
                                break;
                            case 2:
                                animState = 44;
                                break;
                            case 3:
                                animState = 40;
                                break;

                        }

                        startAnimation(animState + byteStats[0]);
                        byteStats[1] = (byte) altDirection;
                    }
                }
            } else if (initialDirection != altDirection) {
                startAnimation(altDirection);
                byteStats[0] = (byte) altDirection;
            }

            // The second direction adds half speed. With speed 384, the main direction weighs 384
            // and the neighbour 192.
            dirX = DIRECTION_ID[altDirection] * speed + DIRECTION_ID[angle] * (speed >> 1);
            dirY = STATE_FLAGS[altDirection] * speed + STATE_FLAGS[angle] * (speed >> 1);
        }

        if (dirX == 0 && dirY == 0)
            setAction(0);
        else {
            int[] obstacle = getSecondaryBox();
            flags |= 0x80;

            Sprite blockedTarget = null;

            if (GameEngine.testRect(obstacle[0], obstacle[1], obstacle[2], obstacle[3])) {
                int dirIndex = GameEngine.findClearDirection(posX, posY);

                if (dirIndex != -1) {
                    // When a blocking rectangle is hit, the facing turns to the opposite of the
                    // clear direction (+2 mod 4). setPosition also rewrites intStats[0] and
                    // intStats[1] from the whole-pixel position, which drops any fraction before
                    // the step is taken.
                    setPosition(posX, posY, dirIndex + 2 & 3);
                }

                if (GameEngine.lastIndex >= 0) {
                    blockedTarget = GameEngine.objects[GameEngine.lastIndex];
                    blockedTarget.flags |= 0x80;
                }
            }

            int oldX = intStats[0];
            int oldY = intStats[1];
            int blockedSubcell;

            // Game.resolveStep moves from the old position toward the target in 1/64 units and
            // leaves the result in Game.resultX and Game.resultY. A result other than -1 indexes
            // Game.objects, and touching kind 41 or 34 costs 5 damage.
            if ((blockedSubcell = GameEngine.resolveStep(oldX, oldY, oldX + dirX, oldY + dirY)) != -1)
                if (GameEngine.objects[blockedSubcell].kind == 41 || GameEngine.objects[blockedSubcell].kind == 34)
                    takeDamage(5);

            intStats[0] = GameEngine.screenX;
            intStats[1] = GameEngine.screenY;
            posX = GameEngine.screenX >> 6;
            posY = GameEngine.screenY >> 6;

            // Both 0x80 marks must be removed after the step, or the marked sprites would stay
            // marked for later tests.
            if (blockedTarget != null)
                blockedTarget.flags &= 0xffffff7f;

            flags &= 0xffffff7f;
            if (state == 2) {
                if (GameEngine.eventX == 0)
                    setAction(1);
            } else {
                selectTarget(true, true);

                if (GameEngine.eventX == 1)
                    setAction(2);
            }
        }
    }

    private void resetCounters() {
        intStats[14] = 0;
        intStats[15] = 60;
        intStats[16] = 0;
    }

    private boolean canMoveTo(Sprite other, int x, int y) {
        // For a kind 2 sprite whose byteStats[1] is 5 or 2, overlapping boxes or a null box are
        // enough to return true. Edges are included.
        if (other.kind == 2 && (other.byteStats[1] == 5 || other.byteStats[1] == 2)) {
            int[] ownBox = getSecondaryBox();
            int[] otherBox = other.getSecondaryBox();

            if (otherBox == null || ownBox[2] >= otherBox[0] && ownBox[0] <= otherBox[2] && ownBox[1] <= otherBox[3] && ownBox[3] >= otherBox[1])
                return true;
        }

        // side gets bit 0 when x is left of other and bit 1 when y is greater than other's y. For
        // facing 0 the allowed sides are 2 and 3, for facing 1 they are 1 and 3, for facing 2 they
        // are 1 and 0, and for facing 3 they are 2 and 0. Example: facing 1, x=5 and other at 9
        // gives side 1, which passes.
        int side = x - other.posX >> 31 & 1 | other.posY - y >> 30 & 2;
        int dir = byteStats[0];
        int primary = 2 - ((dir ^ dir >> 1) & 1);
        int secondary = dir - 2 >> 31 & 3;

        return primary == side || secondary == side;
    }

    /**
     * The score is the squared distance, so lower means nearer. Integer.MIN_VALUE means rejected:
     * other's bounds are off screen, the path from this sprite is blocked, or other does not want
     * to engage. other's flags are restored to their exact earlier value.
     */
    private int scoreTarget(Sprite other) {
        int dx = posX - other.posX;
        int dy = other.posY - posY;

        int score = dx * dx + dy * dy;

        if (GameEngine.isOffscreen(other.getBounds()))
            score = Integer.MIN_VALUE;
        else {
            int savedFlags = other.flags;
            other.flags |= 0x80;

            if (GameEngine.testPath(posX, posY, other.posX, other.posY, 1))
                score = Integer.MIN_VALUE;
            else if (!other.wantsToEngage())
                score = Integer.MIN_VALUE;

            other.flags = savedFlags;
        }

        return score;
    }

    /**
     * First checks that the current target is still valid and drops it if not. If keepAnchor is
     * false and the target is still valid, it is kept. Otherwise every object is scored, and the
     * nearest valid one becomes the target.
     */
    public final void selectTarget(boolean keepAnchor, boolean updateState) {
        Sprite cursor = GameEngine.opponent;
        int bestScore = Integer.MIN_VALUE;

        if (cursor != null) {
            bestScore = scoreTarget(cursor);
            if (bestScore == Integer.MIN_VALUE || !canMoveTo(cursor, posX, posY)) {
                cursor.activate(false);
                cursor = null;
                GameEngine.opponent = null;
                bestScore = Integer.MIN_VALUE;
            }
        }

        if (!keepAnchor && cursor != null)
            return;

        // When updateState is true, every valid score passes the threshold, so fallback equals
        // best. When it is false, fallback is the nearest object that is farther than the current
        // target, which moves selection on to the next one.
        int threshold = updateState ? Integer.MIN_VALUE : bestScore;
        Sprite best = null;
        int bestEpisodeId = Integer.MIN_VALUE;
        Sprite fallback = null;
        int fallbackEpisodeId = Integer.MIN_VALUE;

        for (int idx = GameEngine.frameTick; idx < GameEngine.frameCount; ++idx) {
            Sprite cand = GameEngine.objects[idx];

            // In game modes 1 and 2, only objects with a bit of 0x8e000 set are considered.
            if (GameEngine.eventX != 1 && GameEngine.eventX != 2 || (cand.flags & 0x8e000) != 0) {
                if (cand.wantsToEngage() && canMoveTo(cand, posX, posY)) {
                    int episodeId = scoreTarget(cand);

                    if (episodeId != Integer.MIN_VALUE) {
                        if (bestEpisodeId == Integer.MIN_VALUE || bestEpisodeId > episodeId) {
                            best = cand;
                            bestEpisodeId = episodeId;
                        }

                        if (episodeId > threshold && (fallbackEpisodeId == Integer.MIN_VALUE || fallbackEpisodeId > episodeId)) {
                            fallback = cand;
                            fallbackEpisodeId = episodeId;
                        }
                    }
                }
            }
        }

        Sprite cand;
        if (fallback != null) {
            cand = fallback;
        } else {
            cand = best;
        }

        // If no candidate is found, the current target, which may be null, stays as it is.
        if (cand != null) {
            if (cursor != null) {
                cursor.activate(false);
            }
            cursor = cand;
            cursor.activate(true);
            GameEngine.hoverSprite.resetState();
        }
        GameEngine.opponent = cursor;
    }

    /*
     * TBL_STATE_ANIMATIONS is indexed by byteStats[3] for kind 9 in markSpriteFlags,
     * TBL_STATE_TIMES by byteStats[12] for kind 12, and TBL_ANIMATION_DATA by byteStats[3] for
     * kind 2; each TBL_ANIMATION_DATA row holds 4-byte records.
     */

}
