/*
 * Drives one kind of game actor through a numbered state machine. setState4 clears per-state flags
 * and the timer, then places the actor and picks its animation for the new state. think and
 * applyMotion run once per tick: they advance the animation, test where the actor is relative to
 * the player's zone, and move it by orbiting, by straight-line steps or by decaying fixed-point
 * velocity. Position lives in posX/posY, and everything else lives in the byteStats, shortStats
 * and intStats slots, whose meaning depends on the state that wrote them. For example,
 * shortStats[11] is a sub-animation id in setSubAnim but a hover angle in think's state 0.
 */
package unnamed;

/**
 * The static tables are shared by every instance. All per-actor data sits in the instance fields
 * and the three stat arrays.
 */
public final class Sprite implements ViewMetrics {
    /*
     * timer: tick countdown read by think. It is reset to 0 on every real state change and clamped so it
     * never goes below 0.
     */
    /*
     * byteStats[0] is the orbit direction (its sign is flipped to reverse), [1] is the phase
     * within state 4, [2] selects how setState4 treats flag 0x400, and [3] offsets sub-animation
     * ids.
     */
    /*
     * shortStats: across the states, [5] is a side index 0..3, [6]/[7] are the moveToward destination and [8]
     * its step. [2] is the orbit angle and [1] the orbit radius.
     */
    /*
     * intStats: applyMotion reads [0]/[1] as velocity and [2]/[3] as position, all in 1/64-pixel units.
     * Think's state 4 instead uses [0] as an index into GameEngine.sprites and [1]..[4] as clip,
     * frame, ticks left and loop mode.
     */
    /*
     * target: actor that placement and orbiting are measured from. States 4, 5 and 14, and orbit state 3
     * in think, dereference it without a null check; only state 9 guards against null.
     */
    /*
     * TBL_ANGLE_STEPS: searched linearly in think's state 3 for the first entry not below the orbit angle. Its
     * length is the largest sector index that can result.
     */

    /**
     * Returning early on an unchanged state keeps a repeated call from restarting the animation or
     * clearing the timer.
     */
    public final void setState4(int newState) {
        if(state == newState) {
            return;
        }
        state = newState;
        // Clears bits 0x1000 and 0x80 so they do not carry over from the old state. States 13, 17,
        // 18 and, conditionally, 12 set 0x1000 again below.
        flags &= 0xffffefff;
        flags &= 0xffffff7f;
        speed = 1;
        // Flag 0x400 is cleared when byteStats[2] is 2 and the state is nonzero, or when
        // byteStats[2] is 1 and the state is 5, 6, 8 or 10. It is set in every other case. For
        // example, with byteStats[2] = 1, state 6 clears it but state 7 sets it.
        if(state == 0 || (byteStats[2] != 1 || state != 5 && state != 6 && state != 10 && state != 8) && byteStats[2] != 2) {
            flags |= 0x400;
        } else {
            flags &= 0xfffffbff;
        }
        // Zeroing the timer lets think's countdowns restart from a known value in each state.
        timer = 0;
        switch(state) {
        default:
            break;

        // Full reset. Setting byteStats[2] to 2 here means that from now on flag 0x400 is cleared
        // for every nonzero state. The player is repositioned and becomes the target.
        case 2:
        {
            byteStats[2] = 2;
            GameEngine.enableFlag(9);
            byteStats[6] = 1;
            posX = 196;
            posY = 175;
            byteStats[3] = 3;
            shortStats[0] = (short)posX;
            shortStats[1] = (short)posY;
            shortStats[2] = 40;
            shortStats[3] = 100;
            // Slot [4] copies [2], and slots [20]..[22] copy the 600 stored in [19]. Case 11 later
            // compares [21] against [19].
            shortStats[4] = shortStats[2];
            shortStats[19] = 600;
            shortStats[20] = shortStats[19];
            shortStats[21] = shortStats[19];
            shortStats[22] = shortStats[19];
            shortStats[9] = 152;
            shortStats[10] = 165;
            shortStats[14] = 32;
            shortStats[15] = 171;
            shortStats[16] = 51;
            shortStats[17] = 0;
            shortStats[18] = 3;
            byteStats[4] = 0;
            byteStats[1] = 60;
            GameEngine.player.flags &= 0xffffffef;
            GameEngine.player.spriteIndex = 49;
            GameEngine.player.byteStats[2] = 125;
            // The player is placed relative to the screen size: x = 101 + width/2 and y = 80 +
            // 3*height/4. For a 240x320 screen that is (221, 320).
            GameEngine.player.setPosition(101 + (Canvas2.screenWidth >> 1), 80 + (Canvas2.screenHeight * 3) / 4, 0);
            GameEngine.player.setAction(0);
            target = GameEngine.player;
            count = 0;
            // Removes every kind-31 actor found between frameTick and frameCount, skipping null
            // entries.
            for(int index = GameEngine.frameTick; index < GameEngine.frameCount; index++) {
                if(GameEngine.objects[index] != null && GameEngine.objects[index].kind == 31) {
                    GameEngine.removeActor(GameEngine.objects[index]);
                }
            }

            // The main animation is started first, and the sub-animation is then chosen through
            // setSubAnim, so a negative byteStats[3] turns 35 into 36.
            startAnimation(40);
            setSubAnim(35);
            break;
        }
        case 3:
            byteStats[5] = -1;
            break;

        // Enters from edge shortStats[5]: 0 is y = 80, 2 is y = 80 + height, 3 is x = 101 and 1 is
        // x = 101 + width. The start point goes to [0]/[1]. The aim point [7]/[8] follows the
        // target's coordinate along the edge but lies at most 56 pixels inward.
        case 4:
            setFacing(shortStats[5]);
            switch(shortStats[5]) {
            case 0:
                shortStats[0] = (short)target.posX;
                shortStats[1] = 80;
                shortStats[7] = shortStats[0];
                // For example, a target at y = 200 gives an aim y of 136 (80 + 56), while a target
                // at y = 100 gives 100.
                if(target.posY > 136) {
                    shortStats[8] = (short)(shortStats[1] + 56);
                } else {
                    shortStats[8] = (short)target.posY;
                }
                break;

            case 2:
                shortStats[0] = (short)target.posX;
                shortStats[1] = (short)(80 + Canvas2.screenHeight);
                shortStats[7] = shortStats[0];
                if(target.posY < shortStats[1] - 56) {
                    shortStats[8] = (short)(shortStats[1] - 56);
                } else {
                    shortStats[8] = (short)target.posY;
                }
                break;

            case 3:
                shortStats[0] = 101;
                shortStats[1] = (short)target.posY;
                if(target.posX > shortStats[0] + 56) {
                    shortStats[7] = (short)(shortStats[0] + 56);
                } else {
                    shortStats[7] = (short)target.posX;
                }
                shortStats[8] = shortStats[1];
                break;

            case 1:
                shortStats[0] = (short)(101 + Canvas2.screenWidth);
                shortStats[1] = (short)target.posY;
                if(target.posX < shortStats[0] - 56) {
                    shortStats[7] = (short)(shortStats[0] - 56);
                } else {
                    shortStats[7] = (short)target.posX;
                }
                shortStats[8] = shortStats[1];
                break;
            }
            // The actor jumps to the edge point. Animation 16 + facing is chosen after setFacing,
            // so it matches the new side.
            posX = shortStats[0];
            posY = shortStats[1];
            startAnimation(16 + getFacing());
            break;

        // Enters from edge shortStats[5] at a point mirrored through the screen centre from the
        // target. The aim point is 48 pixels inward, or 56 for side 2.
        case 5:
            setFacing(shortStats[5]);
            int coord = target.posX;
            // The offset is the centre minus the target, so a target left of centre yields an
            // entry point right of centre. For a 240-wide screen and target x 121, the offset is
            // 100. That is clamped to 80, giving entry x 221 + 80 = 301.
            int offsetX = -(coord - (101 + Canvas2.screenWidth / 2));
            coord = target.posY;
            int offsetY = -(coord - (80 + Canvas2.screenHeight / 2));
            if(Math.abs(offsetX) > Canvas2.screenWidth / 3) {
                offsetX = offsetX <= 0 ? -(Canvas2.screenWidth / 3) : Canvas2.screenWidth / 3;
            }
            if(Math.abs(offsetY) > Canvas2.screenHeight / 3) {
                offsetY = offsetY <= 0 ? -(Canvas2.screenHeight / 3) : Canvas2.screenHeight / 3;
            }
            switch(shortStats[5]) {
            case 0:
                shortStats[0] = (short)(101 + Canvas2.screenWidth / 2 + offsetX);
                shortStats[1] = 80;
                shortStats[7] = shortStats[0];
                shortStats[8] = (short)(shortStats[1] + 48);
                break;

            case 2:
                shortStats[0] = (short)(101 + Canvas2.screenWidth / 2 + offsetX);
                shortStats[1] = (short)(80 + Canvas2.screenHeight);
                shortStats[7] = shortStats[0];
                shortStats[8] = (short)(shortStats[1] - 56);
                break;

            case 3:
                shortStats[0] = 101;
                shortStats[1] = (short)(80 + Canvas2.screenHeight / 2 + offsetY);
                shortStats[7] = (short)(shortStats[0] + 48);
                shortStats[8] = shortStats[1];
                break;

            case 1:
                shortStats[0] = (short)(101 + Canvas2.screenWidth);
                shortStats[1] = (short)(80 + Canvas2.screenHeight / 2 + offsetY);
                shortStats[7] = (short)(shortStats[0] - 48);
                shortStats[8] = shortStats[1];
                break;
            }
            posX = shortStats[0];
            posY = shortStats[1];
            startAnimation(0 + getFacing());
            break;

        case 6:
            startAnimation(4 + getFacing());
            break;

        case 7:
        case 8:
            startAnimation(28 + getFacing());
            break;

        // Appears at the midpoint of the edge chosen by pickDirection(2). The animation is 8 or 9
        // plus twice the side, depending on which half of that edge's axis holds the target.
        case 9:
            if(target == null) {
                break;
            }
            shortStats[5] = (short)pickDirection(2);
            setFacing(shortStats[5]);
            int side = shortStats[5];
            int dx = target.posX - (101 + Canvas2.screenWidth / 2);
            int dy = target.posY - (80 + Canvas2.screenHeight / 2);
            int animation;
            if(side == 0) {
                posX = (short)(101 + Canvas2.screenWidth / 2);
                posY = 80;
                // For example, side 3 with the target at or below the centre line (dy >= 0) gives
                // 9 + 6 = 15.
                animation = (dx >= 0 ? 9 : 8) + (side << 1);
            } else
            if(side == 2) {
                posX = (short)(101 + Canvas2.screenWidth / 2);
                posY = (short)(80 + Canvas2.screenHeight);
                animation = (dx >= 0 ? 9 : 8) + (side << 1);
            } else
            if(side == 3) {
                posX = 101;
                posY = (short)(80 + Canvas2.screenHeight / 2);
                animation = (dy >= 0 ? 9 : 8) + (side << 1);
            } else {
                posX = (short)(101 + Canvas2.screenWidth);
                posY = (short)(80 + Canvas2.screenHeight / 2);
                animation = (dy >= 0 ? 9 : 8) + (side << 1);
            }
            startAnimation(animation);
            break;

        case 10:
            startAnimation(24 + getFacing());
            break;

        // States 13 to 18 and 11 to 12 each pair a fixed main animation with a sub-animation base
        // (32, 36 or 47) plus byteStats[3].
        case 13:
            startAnimation(41);
            flags |= 0x1000;
            setSubAnim(32 + byteStats[3]);
            break;

        case 14:
            // The actor's reference x is posX + 28, with a dead band of 20 on each side. At posX
            // 100, a target x of 100 gives 43, 150 gives 44 and 120 gives 42.
            int centerOffset = 28;
            int anim;
            if(target.posX < posX + centerOffset - 20) {
                anim = 43;
            } else
            if(target.posX > posX + centerOffset + 20) {
                anim = 44;
            } else {
                anim = 42;
            }
            startAnimation(anim);
            setSubAnim(32 + byteStats[3]);
            // The walk is sent only if the two actors already touch at the moment of entering the
            // state.
            if(isTouching(target)) {
                sendWalk(0);
            }
            break;

        case 15:
            startAnimation(45);
            setSubAnim(32 + byteStats[3]);
            break;

        case 16:
            startAnimation(46);
            setSubAnim(47 + byteStats[3]);
            break;

        case 17:
            startAnimation(53);
            flags |= 0x1000;
            setSubAnim(32 + byteStats[3]);
            break;

        case 18:
            startAnimation(54);
            flags |= 0x1000;
            setSubAnim(36 + byteStats[3]);
            break;

        case 19:
            startAnimation(24 + getFacing());
            break;

        case 11:
            startAnimation(40);
            // The 47-based sub-animation is chosen only while shortStats[21] exceeds
            // shortStats[19]. Both start at 600 in case 2, so initially the 32-based one is used.
            if(shortStats[21] > shortStats[19]) {
                setSubAnim(47 + byteStats[3]);
            } else {
                setSubAnim(32 + byteStats[3]);
            }
            break;

        // Only when byteStats[3] is zero or negative does this state get animation 54 and bit
        // 0x1000.
        case 12:
            if(byteStats[3] <= 0) {
                startAnimation(54);
                flags |= 0x1000;
            } else {
                startAnimation(40);
            }
            setSubAnim(36 + byteStats[3]);
            break;
        }
    }

    /**
     * Returns a side index 0..3, using the same edge numbering as setState4. Any mode other than 0
     * or 2 returns 0. Reads target without a null check.
     */
    private int pickDirection(int mode) {
        int direction = 0;
        int targetX = target.posX;
        int targetY = target.posY;
        int dx = targetX - (101 + Canvas2.screenWidth / 2);
        int dy = targetY - (80 + Canvas2.screenHeight / 2);
        switch(mode) {
        default:
            break;

        case 0:
            // any side other than the current one
            for(direction = GameEngine.randomBelow(4); direction == shortStats[5]; direction = GameEngine.randomBelow(4)) {
                ;
            }

            break;

        // Each margin is half the screen dimension minus the target's distance from centre on that
        // axis, which equals its distance from the nearer edge on that axis. A margin under 56
        // marks that axis as close.
        case 2:
            boolean closeX = true;
            boolean closeY = true;
            if(Canvas2.screenWidth / 2 - Math.abs(dx) < 56) {
                closeX = true;
            } else {
                closeX = false;
            }
            if(Canvas2.screenHeight / 2 - Math.abs(dy) < 56) {
                closeY = true;
            } else {
                closeY = false;
            }
            // When both axes are close, the x axis is kept only if its margin is the larger one.
            // Otherwise the y axis decides.
            if(closeX && closeY) {
                closeX &= Canvas2.screenWidth / 2 - Math.abs(dx) > Canvas2.screenHeight / 2 - Math.abs(dy);
            }
            // The side is always on the target's own half. For example, on a 240x320 screen a
            // target at (110, 240) has an x margin of 9, so the result is 3.
            if(closeX) {
                if(dx < 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else
            if(dy < 0) {
                direction = 0;
            } else {
                direction = 2;
            }
            break;
        }
        return direction;
    }

    /**
     * A negative byteStats[3] forces id 36. The frame slots [12]/[13] are reset only when the id
     * actually changes, so calling this again with the same id does not restart the sub-animation.
     */
    private void setSubAnim(int anim) {
        if(byteStats[3] < 0) {
            anim = 36;
        }
        if(anim != shortStats[11]) {
            shortStats[11] = (short)anim;
            shortStats[12] = 0;
            shortStats[13] = 1;
        }
    }

    /**
     * Same pattern for the second sub-animation in slots [16]..[18]. The reset value 3 matches the
     * initial [18] that case 2 sets.
     */
    private void setSubAnim2(int anim) {
        if(anim != shortStats[16]) {
            shortStats[16] = (short)anim;
            shortStats[17] = 0;
            shortStats[18] = 3;
        }
    }

    /**
     * The animation is advanced before the 0x40 check, so a frozen actor still animates but does
     * not move.
     */
    private void applyMotion() {
        advanceAnimation();
        if((flags & 0x40) != 0) {
            return;
        }
        int fixedX = intStats[2];
        int fixedY = intStats[3];
        int velX = intStats[0];
        int velY = intStats[1];
        // velocity decays by 32 toward zero each step
        if(velX > 0) {
            velX = Math.max(0, velX - 32);
        } else {
            velX = Math.min(0, velX + 32);
        }
        if(velY > 0) {
            velY = Math.max(0, velY - 32);
        } else {
            velY = Math.min(0, velY + 32);
        }
        // Positions carry 6 fraction bits. For example, a velocity of 100 becomes 68, then 36,
        // then 4, then 0, moving the actor about 1.6 pixels over those steps.
        int nextFixedX = fixedX + velX;
        int nextFixedY = fixedY + velY;
        intStats[0] = velX;
        intStats[1] = velY;
        int newX = nextFixedX >> 6;
        int newY = nextFixedY >> 6;
        int box[];
        // Without a box, the decayed velocity is still stored, but the position does not change
        // this tick.
        if((box = getSecondaryBox()) == null) {
            return;
        }
        // The player's bit 0x80 is set only for the span of the bounds check and cleared
        // afterwards. It is never set when the box is missing.
        GameEngine.player.flags |= 0x80;
        // The box is taken at the current position and shifted by the pending move before it is
        // compared with the map size.
        int left = newX + box[0] - posX;
        int top = newY + box[1] - posY;
        int right = newX + box[2] - posX;
        int bottom = newY + box[3] - posY;
        // bounce off the map edges
        if(top < 0 || bottom >= GameEngine.tileCol) {
            // Hitting an edge on either axis cancels the whole move, dropping the fractional
            // position, and negates only that axis's velocity. This turns the hit into a bounce on
            // the next tick.
            nextFixedX = (newX = posX) << 6;
            nextFixedY = (newY = posY) << 6;
            intStats[1] = -intStats[1];
        }
        if(left < 0 || right >= GameEngine.tileRow) {
            nextFixedX = (newX = posX) << 6;
            nextFixedY = (newY = posY) << 6;
            intStats[0] = -intStats[0];
        }
        GameEngine.player.flags &= 0xffffff7f;
        // Facing and animation change only when the whole-pixel position changes, and the
        // animation restarts only if its id differs.
        int dx = newX - posX;
        int dy = newY - posY;
        if(dx != 0 || dy != 0) {
            setFacing(quadrantOf(dx, dy));
            int newAnim = getFacing();
            if(animId != newAnim) {
                startAnimation(newAnim);
            }
        }
        posX = newX;
        posY = newY;
        intStats[2] = nextFixedX;
        intStats[3] = nextFixedY;
    }

    /**
     * Bit 0x10 skips even the animation advance, while 0x40 only stops behaviour. The zone test
     * runs before the state switch, so a state change it triggers happens before this tick's
     * movement code.
     */
    private void think() {
        if((flags & 0x10) != 0) {
            return;
        }
        advanceAnimation();
        if((flags & 0x40) != 0) {
            return;
        }
        // 1296 is 36 squared, so a player unit within 36 pixels of the player switches to state 5,
        // unless it is already in that state.
        if(isPlayerUnit() && state != 5) {
            int playerPos[] = new int[2];
            fillPlayerPosition(playerPos);
            int dx = posX - playerPos[0];
            int dy = posY - playerPos[1];
            if(1296 > dx * dx + dy * dy) {
                changeState2(5);
            }
        }
        // The zone is stored in [14]. Zone 2 pushes states 0, 1, 3 and 4 to state 2, while state 2
        // itself re-requests state 2 only once its timer has run out.
        shortStats[14] = (short)zoneAt(posX, posY);
        if(shortStats[14] != 0) {
            switch(state) {
            case 0:
                if(shortStats[14] == 2) {
                    changeState2(2);
                }
                break;

            case 4:
                if(shortStats[14] == 2) {
                    changeState2(2);
                }
                break;

            case 3:
                if(shortStats[14] == 2) {
                    changeState2(2);
                    break;
                }
                Sprite anchor = target;
                // Probes the orbit point one step ahead, at angle plus byteStats[0] times 10. If
                // that point lies in zone 2, the orbit direction is reversed instead of entering
                // it.
                int checkX = anchor.posX + (shortStats[1] * GameEngine.sin(shortStats[2] + byteStats[0] * 10)) / 65536;
                int checkY = anchor.posY + ((shortStats[1] * GameEngine.cos(shortStats[2] + byteStats[0] * 10)) / 65536 << 1) / 3;
                if(zoneAt(checkX, checkY) == 2) {
                    byteStats[0] = (byte)(-byteStats[0]);
                }
                break;

            case 1:
                if(shortStats[14] == 2) {
                    changeState2(2);
                    break;
                }
                int angle = GameEngine.atan2(shortStats[7] - posY, shortStats[6] - posX);
                int playerPos[] = new int[2];
                fillPlayerPosition(playerPos);
                // The bearing to the destination minus the bearing to the player is folded by
                // adding 360 and taking the remainder. A result under 60 means the path leads
                // toward the player, so the actor switches to state 2.
                angle = (angle + 360) - GameEngine.atan2(playerPos[1] - posY, playerPos[0] - posX);
                angle %= 360;
                if(Math.abs(angle) < 60) {
                    changeState2(2);
                }
                break;

            case 2:
                if(shortStats[14] == 2 && timer <= 0) {
                    changeState2(2);
                }
                break;
            }
        }
        switch(state) {
        default:
            break;

        // The nearest-target search runs only when the timer is 0. Until a target is found, the
        // actor hovers around the base point in [12]/[13].
        case 0:
            timer--;
            if(timer < 0) {
                timer = 0;
            }
            if(timer == 0) {
                Sprite nearest = null;
                int nearestDistance = 0;
                for(int index = GameEngine.frameTick; index < GameEngine.frameCount; index++) {
                    // Candidates are kind-0 objects, or kind-9 objects whose byteStats[2] is 0 or
                    // 1, and they must lie outside zone 2. On a tie in distance, the first one
                    // found is kept.
                    if((GameEngine.objects[index].kind == 0 || GameEngine.objects[index].kind == 9 && (GameEngine.objects[index].byteStats[2] == 1 || GameEngine.objects[index].byteStats[2] == 0)) && zoneAt(GameEngine.objects[index].posX, GameEngine.objects[index].posY) != 2) {
                        int distance = approxDistance(GameEngine.objects[index].posX - posX, GameEngine.objects[index].posY - posY);
                        if(nearest == null) {
                            nearest = GameEngine.objects[index];
                            nearestDistance = distance;
                        } else if(distance < nearestDistance) {
                            nearest = GameEngine.objects[index];
                            nearestDistance = distance;
                        }
                    }
                }

                target = nearest;
                if(target != null) {
                    changeState2(1);
                    break;
                }
            }
            shortStats[11] += 3;
            shortStats[11] %= 360;
            // sin and cos are scaled by 65536, so x swings by up to 20 pixels around the base as
            // the angle in [11] advances 3 degrees a tick.
            posX = shortStats[12] + (20 * GameEngine.sin(shortStats[11]) >> 16);
            // The product term stays within -5..5; doubling and taking two thirds limits the
            // vertical bob to about 3 pixels.
            posY = shortStats[13] + (((5 * GameEngine.cos(shortStats[11])) / 65536 * GameEngine.sin(shortStats[11])) / 65536 << 1) / 3;
            break;

        case 1:
            if(moveToward(shortStats[6], shortStats[7])) {
                changeState2(3);
            }
            break;

        case 2:
            timer--;
            if(timer < 0) {
                timer = 0;
            }
            if(moveToward(shortStats[6], shortStats[7])) {
                changeState2(0);
            }
            break;

        // The exit countdown runs only while bit 0x20 is clear. Once it ends, the actor leaves for
        // state 4 only when the angle is in 171..209, 331..359 or 0..9.
        case 3:
            if((flags & 0x20) == 0) {
                timer--;
                if(timer <= 0) {
                    timer = 0;
                    short heading = shortStats[2];
                    if(heading > 170 && heading < 210 || heading > 330 && heading < 360 || heading >= 0 && heading < 10) {
                        changeState2(4);
                        return;
                    }
                }
            }
            Sprite center = target;
            // The angle is kept in 0..359 even when byteStats[0] is negative, for example 2 - 6 =
            // -4 becomes 356.
            shortStats[2] += byteStats[0] * 6;
            shortStats[2] %= 360;
            if(shortStats[2] < 0) {
                shortStats[2] += 360;
            }
            int sector = 0;
            // The sector stored in [3] is the index of the first TBL_ANGLE_STEPS entry not below the
            // angle, or TBL_ANGLE_STEPS.length if there is none.
            for(int absAngle = Math.abs(shortStats[2]); sector < TBL_ANGLE_STEPS.length && absAngle > TBL_ANGLE_STEPS[sector]; sector++) {
                ;
            }
            shortStats[3] = (short)sector;
            posX = center.posX + (shortStats[1] * GameEngine.sin(shortStats[2])) / 65536;
            // The vertical offset is scaled by 2/3, which flattens the circle of radius [1] into
            // an ellipse.
            posY = center.posY + ((shortStats[1] * GameEngine.cos(shortStats[2])) / 65536 << 1) / 3;
            break;

        case 4:
            // Phase 0 walks to the destination, then starts clip 25 for side 1 or 22 for the other
            // sides, with a 20-tick timer.
            if(byteStats[1] == 0) {
                if(moveToward(shortStats[6], shortStats[7])) {
                    byteStats[1] = 1;
                    Sprite2 animSet = GameEngine.sprites[intStats[0]];
                    if(shortStats[5] == 1) {
                        intStats[1] = 25;
                        startAnimation(5);
                    } else {
                        intStats[1] = 22;
                        startAnimation(4);
                    }
                    intStats[2] = 0;
                    intStats[3] = animSet.frameDuration(intStats[1], intStats[2]);
                    timer = 20;
                }
            } else
            if(byteStats[1] == 1) {
                // Phase 1 steps clip frames by hand. intStats[3] counts ticks left in the frame,
                // and mode [4] = 1 loops the clip while any other mode holds the last frame and
                // sets mode 2.
                timer--;
                if(timer < 0) {
                    timer = 0;
                }
                // Calls updateBehavior(12, 1, null) on the target on every tick of this phase.
                target.updateBehavior(12, 1, null);
                Sprite2 animSet = GameEngine.sprites[intStats[0]];
                intStats[3]--;
                if(intStats[3] <= 0) {
                    intStats[2]++;
                    if(intStats[2] >= animSet.getFrameCount(intStats[1])) {
                        if(intStats[4] == 1) {
                            intStats[2] = 0;
                        } else {
                            intStats[2]--;
                            intStats[4] = 2;
                        }
                    }
                    intStats[3] = animSet.frameDuration(intStats[1], intStats[2]);
                }
                // A finished 25 or 22 advances to the looping 26 or 23. That clip plays until the
                // timer reaches 0, then 27 or 24 plays once, and when it finishes the actor moves
                // to phase 2.
                if(intStats[4] == 2) {
                    if(intStats[1] == 25 || intStats[1] == 22) {
                        intStats[1]++;
                        intStats[2] = 0;
                        intStats[4] = 1;
                    } else
                    if(intStats[1] == 27 || intStats[1] == 24) {
                        byteStats[1] = 2;
                        // The return point lies on the orbit at angle [4] + 180, at step 7, with
                        // the same 2/3 vertical squash as the orbit.
                        int angle = shortStats[4] + 180;
                        int offsetX = (shortStats[1] * GameEngine.sin(angle)) / 65536;
                        int offsetY = (shortStats[1] * GameEngine.cos(angle)) / 65536;
                        Sprite anchor = target;
                        shortStats[6] = (short)(anchor.posX + offsetX);
                        shortStats[7] = (short)(anchor.posY + (offsetY << 1) / 3);
                        shortStats[8] = 7;
                    }
                }
                if((intStats[1] == 26 || intStats[1] == 23) && timer == 0) {
                    intStats[1]++;
                    intStats[2] = 0;
                    intStats[4] = 0;
                    return;
                }
            } else
            if(byteStats[1] == 2) {
                if(moveToward(shortStats[6], shortStats[7])) {
                    // The orbit resumes at the same angle the return point was computed from.
                    // Think's state 3 reduces it modulo 360 on the next tick.
                    shortStats[2] = (short)(shortStats[4] + 180);
                    changeState2(3);
                    return;
                }
            }
            break;

        // On arrival the actor optionally sets a state int and removes itself, returning before
        // any trail is spawned.
        case 5:
            int startX = posX;
            int startY = posY;
            if(moveToward(shortStats[6], shortStats[7])) {
                if(shortStats[15] > 0) {
                    GameEngine.setStateInt(shortStats[15], slot);
                }
                GameEngine.removeActor(this);
                return;
            }
            // trail of three effects along the step just taken
            Sprite puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            puff.posX = startX;
            puff.posY = startY - 44;
            GameEngine.addActor(puff);
            puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            // The trail sits at the old point, halfway back and a quarter back, raised by 44. A
            // step from (100,100) to (108,100) puts puffs at x 100, 104 and 106.
            puff.posX = posX - (posX - startX >> 1);
            puff.posY = posY - (posY - startY >> 1) - 44;
            GameEngine.addActor(puff);
            puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            puff.posX = posX - (posX - startX >> 2);
            puff.posY = posY - (posY - startY >> 2) - 44;
            GameEngine.addActor(puff);
            break;
        }
    }

    /**
     * Returns true and snaps to the destination once the Manhattan distance is within the step in
     * [8]. With a step of 0, the actor never moves unless it is already there.
     */
    private boolean moveToward(int destX, int destY) {
        int dx = destX - posX;
        int dy = destY - posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        short step = shortStats[8];
        if(distance <= step) {
            posX = destX;
            posY = destY;
            return true;
        }
        // The step is scaled by the longer axis, so that axis moves exactly `step` pixels.
        // Example: dx 30, dy 10, step 7 gives stepX 448 (7 pixels) and stepY 149, which moves y by
        // 2 pixels.
        int major = absX <= absY ? absY : absX;
        int stepX = (dx * step << 6) / major;
        int stepY = (dy * step << 6) / major;
        // The fraction is dropped after every call, so the shorter axis can lag and is corrected
        // on later calls as the remaining distance shrinks.
        posX = (posX << 6) + stepX;
        posX >>= 6;
        posY = (posY << 6) + stepY;
        posY >>= 6;
        return false;
    }

    // 2 when within 50 of the player, or within 100 in the cursor's facing quadrant; 1 when within 100; else 0
    private byte zoneAt(int x, int y) {
        // Only player units see zones. Every other actor always gets 0.
        if(!isPlayerUnit()) {
            return 0;
        }
        int playerPos[] = new int[2];
        fillPlayerPosition(playerPos);
        int distance = approxDistance(playerPos[0] - x, playerPos[1] - y);
        int angle = GameEngine.atan2(y - playerPos[1], x - playerPos[0]);
        if(distance < 50) {
            return 2;
        }
        if(distance < 100) {
            // Adding 3 and masking with 3 turns the cursor's facing into the sector one before it.
            // (angle + 45) / 90 rounds the bearing to the nearest quarter. For example, a bearing
            // of 100 gives sector 1, which matches a cursor facing of 2.
            int facingSector = GameEngine.opponent.getFacing() + 3 & 3;
            if(((angle + 45) / 90 & 3) == facingSector) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

}
