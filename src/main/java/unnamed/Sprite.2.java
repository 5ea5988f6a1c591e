/*
 * Runs each game object's per-tick behaviour and draws it, through one dispatcher and one culling
 * painter. update2 picks a branch by kind, and each branch is gated by its own bit of
 * GameEngine.pauseMask, so a whole kind can be frozen at once. Most branches call advanceAnimation, stop if
 * flag bit 64 is then set, and advance a state machine kept in state plus the byteStats,
 * shortStats and intStats slot arrays, moving on through setAction, setMode or setState2.
 * Positions are pixels in posX/posY, and moving kinds keep a finer copy in intStats scaled by 64.
 * draw culls by position and bounding box before painting through the shared GameEngine.sprites sheets.
 */
package unnamed;

/**
 * One mutable record per game object. GameEngine and the sprite's own update code read and write its
 * fields directly, and the meaning of each slot in the stat arrays depends on kind and subtype.
 */
public final class Sprite implements ViewMetrics {
    /*
     * kind: Selects the update2 and draw branch. The values handled here run from 0 to 205 and are not
     * contiguous.
     */
    /*
     * flags: Bit set read by both methods. Bit 8 skips update2, bit 16 skips draw, bit 64 ends a tick
     * after advanceAnimation, and bit 128 is raised briefly around collision queries. Bit 2048 makes a
     * kind 5 sprite remove itself when its animation ends, and the low three bits are passed to
     * computeBounds and paint.
     */
    /*
     * posX: Pixel position. Kinds with sub-pixel motion keep posX equal to their 1/64 copy shifted right
     * by 6.
     */
    /*
     * timer: Countdown for kind 2, which acts when it steps to zero. Count-up for kind 9, where it is
     * masked to stay non-negative.
     */
    /*
     * byteStats: Per-kind slot arrays in which each index has a fixed role for a given kind. For kind 0,
     * byteStats[0] is a direction in 0..3 and intStats[13] is a charge counter.
     */
    /*
     * target: Sprite that this one aims at. Kind 9 launches missiles at it, and the shards spawned by kind
     * 2 get their parent stored here.
     */
    /*
     * DIRECTION_FLAGS: Indexed 0 to 3 against GameEngine.heldMask to build kind 0's movement mask.
     */
    /*
     * DIRECTION_ID: Per-direction x and y multipliers, indexed by a direction 0 to 3. State 8 of kind 0 scales
     * them by 64 × 6 to push six pixels in 1/64 units.
     */
    /*
     * TBL_SND_ATTACK: Indexed by kind 9's firing pattern byteStats[1] and passed as the first argument of initNewSprite.
     */
    /*
     * TBL_COLLISION_DAMAGE: Per-pattern wait, compared with timer, before a kind 9 sprite in state 6 may wind up a shot.
     */
    /*
     * TBL_PALETTE1: Indexed by kind 9's byteStats[2] and squared to give the radius at which a watching sprite
     * reacts to the player.
     */
    /*
     * TBL_POSITION_DATA: Launch-point offsets for kind 9, indexed by byteStats[2] and then by direction; TBL_POSITION_DATA
     * gives x and TBL_HOTSPOT_SHIFT gives y.
     */
    /*
     * TBL_TILE_INDICES: Per-direction x and y offsets (together with TBL_TIME_MULTIPLIERS) for the effect that kind 9 spawns in
     * state 10.
     */

    /**
     * Advances one sprite by one tick. It returns at once while flag bit 8 is set; the projectile
     * code below sets that bit on itself during its own collision queries. Kind 0 is steered by
     * input and game mode, and kinds 2 and 9 run inline state machines keyed by subtype and state.
     * The remaining kinds delegate to one method each, and a set pause bit simply skips the
     * sprite.
     */
    final void update2() {
        if ((this.flags & 8) != 0) {
            return;
        }
        switch (this.kind) {
            case 0:
                // Bit 2 of pauseMask freezes kind 0. When it is set, the switch breaks and nothing
                // else runs.
                if ((GameEngine.pauseMask & 2) == 0) {
                    this.advanceAnimation();
                    // This test comes after advanceAnimation, so a bit 64 left by advanceAnimation suppresses
                    // the rest of this tick, including all counters.
                    if ((this.flags & 64) == 0) {
                        // moveDir stays 4 when no direction key is held. With several keys held,
                        // the highest index m wins, while moveMask keeps all of them as bits 0 to
                        // 3.
                        int moveMask = 0;
                        int moveDir = 4;
                        if ((this.flags & 256) == 0) {
                            for (int m = 0; m < 4; m++) {
                                if ((GameEngine.heldMask & DIRECTION_FLAGS[m]) != 0) {
                                    moveMask |= 1 << m;
                                    moveDir = m;
                                }
                            }
                            // Bit 262144 re-selects a target only in the listed states; in any
                            // other state the press is ignored.
                            if (GameEngine.isPressed(262144) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 8 || this.state == 11 || this.state == 12)) {
                                this.selectTarget(true, false);
                            }
                        }
                        // States 9 and 10 skip the whole engagement check and leave the game mode
                        // as it is.
                        if (this.state != 9 && this.state != 10) {
                            if (GameEngine.eventX == 3) {
                                // Bit 128 is held only while findInteractable runs and is cleared
                                // straight after. A hit costs 5 through takeDamage on every tick
                                // that the call keeps returning true.
                                this.flags |= 128;
                                if (GameEngine.findInteractable(this.posX, this.posY)) {
                                    this.takeDamage(5);
                                }
                                this.flags &= ~128;
                            } else if (this.isActive()) {
                                boolean enemyNearby = false;
                                // enemyNearby is reset on every pass, so after the loop it is true
                                // only if the loop ended through the break. That requires a
                                // candidate in a facing quadrant for which testPath returned
                                // false. A candidate for which testPath returns true is dropped,
                                // and the scan goes on.
                                for (int i = GameEngine.frameTick; i < GameEngine.frameCount; i++) {
                                    enemyNearby = false;
                                    Sprite obj;
                                    // A candidate must carry a bit of 0x8E000 in its flags, and
                                    // isActive and wantsToEngage must both be true for it.
                                    if ((obj = GameEngine.objects[i]) != null && (obj.flags & 0x8E000) != 0 && obj.isActive() && obj.wantsToEngage()) {
                                        // Quadrant of the other object relative to this one
                                        int quadrant = (this.posX - obj.posX >> 31 & 1) | (obj.posY - this.posY >> 30 & 2);
                                        // The quadrant has bit 0 set when the other object has the
                                        // larger x and bit 1 set when it has the smaller y.
                                        // Example: this at (10,10) and other at (20,5) gives 1 | 2
                                        // = 3. The shift by 30 holds for differences smaller than
                                        // 2^30.
                                        byte dir = this.byteStats[0];
                                        // Each facing accepts two quadrants: dir 0 accepts 2 and
                                        // 3, dir 1 accepts 1 and 3, dir 2 accepts 1 and 0, and dir
                                        // 3 accepts 2 and 0. Trace for dir 1: (1 ^ 0) & 1 = 1, so
                                        // the first test gives 2 - 1 = 1, and (1 - 2) >> 31 & 3
                                        // gives 3.
                                        enemyNearby = 2 - ((dir ^ dir >> 1) & 1) == quadrant || (dir - 2 >> 31 & 3) == quadrant;
                                        if (enemyNearby) {
                                            if (!GameEngine.testPath(this.posX, this.posY, obj.posX, obj.posY, 1)) {
                                                break;
                                            }
                                            enemyNearby = false;
                                        }
                                    }
                                }
                                if (enemyNearby) {
                                    // Entering mode 1 from mode 0 first clears the charge counter
                                    // intStats[13] and the icon counter intStats[14]. The switch
                                    // is skipped in state 13.
                                    if (GameEngine.eventX == 0 && this.state != 13) {
                                        this.intStats[13] = 0;
                                        this.intStats[14] = 0;
                                        GameEngine.setMode(1);
                                        this.selectTarget(true, false);
                                    }
                                } else if (GameEngine.eventX == 1) {
                                    // Losing engagement while in mode 1 stops movement and
                                    // re-targets. The same happens below when this sprite itself
                                    // is not active.
                                    GameEngine.stopMovement();
                                    this.selectTarget(true, false);
                                }
                            } else if (GameEngine.eventX == 1) {
                                GameEngine.stopMovement();
                                this.selectTarget(true, false);
                            }
                        }
                        // While byteStats[5] is 1, byteStats[2] refills by 3 a tick up to
                        // byteStats[3], and then the flag is cleared. For example, 7 with a cap of
                        // 12 goes to 10, then to 12, and stops. Without a refill, byteStats[4]
                        // trails down toward byteStats[2] by 1 a tick.
                        if (this.byteStats[5] == 1) {
                            if (this.byteStats[2] + 3 < this.byteStats[3]) {
                                this.byteStats[2] += 3;
                            } else {
                                this.byteStats[2] = this.byteStats[3];
                                this.byteStats[5] = 0;
                            }
                        } else if (this.byteStats[2] < this.byteStats[4]) {
                            this.byteStats[4]--;
                        }
                        // In the idle state with input, the sprite walks with action 1 outside
                        // modes 1 and 2 and with action 2 inside them. Without input it keeps the
                        // facing idle animation for the mode, which is 4 or 52 plus the facing.
                        if (this.state == 0) {
                            if (moveMask != 0) {
                                if (GameEngine.eventX != 1 && GameEngine.eventX != 2) {
                                    this.setAction(1);
                                    this.adjustPosition(moveMask, moveDir);
                                } else {
                                    this.setAction(2);
                                    this.adjustPosition(moveMask, moveDir);
                                }
                            } else {
                                byte dir = this.byteStats[0];
                                if (GameEngine.eventX != 1 && GameEngine.eventX != 2) {
                                    if (this.animId != dir + 4) {
                                        this.startAnimation(dir + 4);
                                    }
                                } else {
                                    // In modes 1 and 2 the sprite turns toward the cursor sprite,
                                    // but the animation check uses the facing read before the
                                    // turn, so the animation catches up on the next tick.
                                    if (GameEngine.opponent != null) {
                                        this.faceTowards(GameEngine.opponent.posX, GameEngine.opponent.posY);
                                    }
                                    if (this.animId != dir + 52) {
                                        this.startAnimation(dir + 52);
                                    }
                                }
                                // Walk-target markers run only outside mode 1, with a live target
                                // id and non-negative target coordinates, and only while flag bit
                                // 16 is clear.
                                if (GameEngine.eventX != 1 && GameEngine.sortX != Integer.MIN_VALUE && GameEngine.hitMinX >= 0 && GameEngine.hitMinY >= 0 && (this.flags & 16) == 0) {
                                    int animTimer = this.intStats[12];
                                    // intStats[12] counts ticks. On every third tick, step = timer
                                    // / 3: steps 1 to 4 each drop one marker, steps 5 to 9 do
                                    // nothing, and step 10 (tick 30) resets the count. Markers
                                    // therefore appear on ticks 3, 6, 9 and 12 of every 30.
                                    if (++animTimer > 0 && animTimer % 3 == 0) {
                                        int step;
                                        if ((step = animTimer / 3) < 5) {
                                            // Drop a marker along the way toward the walk target
                                            int odd = step % 2;
                                            // odd alternates 1, 0, 1, 0 over the four markers and
                                            // picks one of two animation frames per sector. dx/dy
                                            // default to the final walk target.
                                            int dx = GameEngine.hitMinX - this.posX;
                                            int dy = GameEngine.hitMinY - this.posY;
                                            // resultPath holds y,x pairs, with y at idx and x at
                                            // idx + 1. A found gap index makes the marker aim at
                                            // that path point. On a miss, the stored index cameraY
                                            // drives a splice of a repair path, or the whole path
                                            // is rebuilt when no index is stored. cameraY then
                                            // takes pathIdx, so two misses in a row lead to a full
                                            // rebuild.
                                            if (GameEngine.eventShorts != null) {
                                                int pathIdx;
                                                if ((pathIdx = GameEngine.findPathGap(GameEngine.eventShorts, this.posX, this.posY)) != -1) {
                                                    dx = GameEngine.eventShorts[pathIdx + 1] - this.posX;
                                                    dy = GameEngine.eventShorts[pathIdx] - this.posY;
                                                } else if (GameEngine.eventIndex != -1) {
                                                    short[] newPath;
                                                    if ((newPath = GameEngine.findShortestPath(this.posX, this.posY, GameEngine.eventShorts[GameEngine.eventIndex + 1], GameEngine.eventShorts[GameEngine.eventIndex])) != null) {
                                                        GameEngine.eventShorts = GameEngine.splicePath(GameEngine.eventShorts, newPath, GameEngine.eventIndex);
                                                    }
                                                } else {
                                                    GameEngine.eventShorts = GameEngine.findShortestPath(this.posX, this.posY, GameEngine.hitMinX, GameEngine.hitMinY);
                                                }
                                                GameEngine.eventIndex = pathIdx;
                                            }
                                            // The radicand is shifted left 6 and the root left 3.
                                            // If isqrt is an integer square root, dist is 64 times
                                            // the distance, and nx, ny are the unit direction
                                            // scaled by 64. Example with dx=30, dy=40:
                                            // isqrt(160000) = 400, dist = 3200, nx = 38, ny = 51.
                                            int dist = GameEngine.isqrt(dx * dx + dy * dy << 6) << 3;
                                            int nx = (dx << 6 << 6) / dist;
                                            int ny = (dy << 6 << 6) / dist;
                                            // Marker k sits about 15·k pixels along that
                                            // direction. With nx=38, ny=51 and step 1, the offsets
                                            // are 570 >> 6 = 8 and 765 >> 6 = 11.
                                            int markX = this.posX + (nx * 15 * step >> 6);
                                            int markY = this.posY + (ny * 15 * step >> 6);
                                            // A marker that would land on a blocked cell is
                                            // skipped, but it still uses up its step.
                                            if (!GameEngine.isBlocked(markX, markY)) {
                                                Sprite actor;
                                                (actor = GameEngine.newActor(5)).spriteIndex = 9;
                                                actor.startAnimation((GameEngine.angleSector(dx, dy) << 1) + odd);
                                                // The 0x1800 mask includes bit 2048. The kind 5
                                                // branch of update2 removes a sprite with that bit
                                                // once its animation finishes.
                                                actor.flags |= 0x1800;
                                                actor.posX = markX;
                                                actor.posY = markY;
                                                GameEngine.addActor(actor);
                                            }
                                        } else if (step >= 10) {
                                            animTimer = 0;
                                        }
                                    }
                                    this.intStats[12] = animTimer;
                                }
                            }
                        } else if (this.state == 1) {
                            this.adjustPosition(moveMask, moveDir);
                        } else if (this.state == 2) {
                            this.adjustPosition(moveMask, moveDir);
                        } else if (this.state == 6) {
                            // State 6 dispatches on the action code in intStats[2]. Four codes
                            // have their own trigger. Codes 8 and 9 can be cancelled by input. The
                            // other listed codes use the default trigger and action 7, and any
                            // unlisted code leaves the state unchanged.
                            int code;
                            if ((code = this.intStats[2]) == 19) {
                                GameEngine.updateDrag();
                            } else if (code == 11) {
                                GameEngine.updateSlide();
                            } else if (code == 18) {
                                GameEngine.followTarget();
                            } else if (code == 16) {
                                GameEngine.stepPhase();
                            } else if (code != 8 && code != 9) {
                                if (code == 20 || code == 21 || code == 23 || code == 15 || code == 17 || code == 12 || code == 13 || code == 22 || code == 5 || code == 7 || code == 6 || code == 1 || code == 4 || code == 0 || code == 3 || code == 2 || code == 10) {
                                    GameEngine.cancelSelection();
                                    this.setAction(7);
                                }
                            } else {
                                GameEngine.cancelSelection();
                                this.setAction(7);
                                // For codes 8 and 9, any key in mask 43535 resets the hover sprite
                                // and switches to walking action 2, replacing the action 7 set
                                // just before.
                                if ((GameEngine.heldMask & 43535) != 0) {
                                    GameEngine.hoverSprite.resetState();
                                    this.setAction(2);
                                }
                            }
                        } else if (this.state == 8) {
                            // State 8 pushes the sprite away from whatever touchBox hits. Bit 128
                            // is raised on this sprite for the whole block and cleared at its end,
                            // including after the early break.
                            int[] touchBox = this.getSecondaryBox();
                            this.flags |= 128;
                            block43: {
                                if (GameEngine.testRect(touchBox[0], touchBox[1], touchBox[2], touchBox[3])) {
                                    // A hit that reports no object index ends the state at once,
                                    // and the break skips the animation check.
                                    if (GameEngine.lastIndex < 0) {
                                        this.setAction(0);
                                        break block43;
                                    }
                                    Sprite other = GameEngine.objects[GameEngine.lastIndex];
                                    other.flags |= 128;
                                    // The push goes opposite the facing: (facing + 2) & 3 turns 0
                                    // into 2 and 1 into 3.
                                    int dir = this.byteStats[0] + 2 & 3;
                                    int sx = this.intStats[0];
                                    int sy = this.intStats[1];
                                    an_resolve: {
                                        // intStats[0] and [1] hold the position in 1/64 units, and
                                        // the requested end point is six pixels away. resolveStep
                                        // leaves its result in GameEngine.screenX/screenY, which is
                                        // stored and then shifted right 6 to give posX/posY.
                                        GameEngine.resolveStep(sx, sy, sx + DIRECTION_ID[dir] * 64 * 6, sy + STATE_FLAGS[dir] * 64 * 6);
                                    }
                                    this.intStats[0] = GameEngine.screenX;
                                    this.intStats[1] = GameEngine.screenY;
                                    this.posX = GameEngine.screenX >> 6;
                                    this.posY = GameEngine.screenY >> 6;
                                    other.flags &= ~128;
                                }
                                if (this.isAnimFinished()) {
                                    this.setAction(0);
                                }
                            }
                            this.flags &= ~128;
                        } else if (this.state == 9) {
                            // State 9 always moves on to state 10 when its animation ends. This
                            // chain has no branch for state 10.
                            if (this.isAnimFinished()) {
                                this.setAction(10);
                            }
                        } else if (this.state == 11) {
                            if (this.isAnimFinished()) {
                                this.setAction(0);
                            }
                        } else if (this.state == 3) {
                            // When the wind-up animation ends: outside modes 1 and 2 the sprite
                            // goes to action 6. Inside them it goes to action 4 only if the cursor
                            // sprite carries a bit of 0x8A000, and to action 6 otherwise. Codes
                            // 19, 18 and 11 also start the action.
                            if (this.isAnimFinished()) {
                                if (GameEngine.eventX != 1 && GameEngine.eventX != 2) {
                                    this.setAction(6);
                                } else if (GameEngine.opponent != null && (GameEngine.opponent.flags & 0x8A000) != 0) {
                                    this.setAction(4);
                                } else {
                                    this.setAction(6);
                                }
                                int mode;
                                if ((mode = this.intStats[2]) == 19 || mode == 18 || mode == 11) {
                                    GameEngine.resetPhase();
                                }
                            }
                        } else if (this.state == 4) {
                            // byteStats[7] counts down. Once it drops below zero it is clamped to
                            // 0, and state 4 waits there until the keys in 0x1010 are released,
                            // then moves to action 6.
                            this.byteStats[7]--;
                            if (this.byteStats[7] < 0) {
                                if ((GameEngine.heldMask & 0x1010) == 0) {
                                    this.setAction(6);
                                }
                                this.byteStats[7] = 0;
                            }
                        } else if (this.state == 5) {
                            if (this.isAnimFinished()) {
                                this.setAction(6);
                            }
                        } else if (this.state == 7) {
                            // Moving in mode 1 cancels this state into walking and returns
                            // straight away, which skips all the counters below for this tick.
                            if (GameEngine.eventX == 1 && moveMask != 0) {
                                this.setAction(2);
                                this.adjustPosition(moveMask, moveDir);
                                return;
                            }
                            if (this.isAnimFinished()) {
                                this.setAction(0);
                            }
                        } else if (this.state == 13) {
                            // While the cursor sprite is kind 38, the sprite keeps facing it. The
                            // saved animStep is restored after startAnimation, so turning swaps
                            // the animation without restarting its step count.
                            if (GameEngine.opponent != null && GameEngine.opponent.kind == 38) {
                                if (this.faceTowards(GameEngine.opponent.posX, GameEngine.opponent.posY)) {
                                    int bak = this.animStep;
                                    this.startAnimation(4 + this.byteStats[0]);
                                    this.animStep = bak;
                                }
                            } else {
                                this.setAction(0);
                                GameEngine.updateCamera(false);
                            }
                        }
                        // intStats[8] rises by one per tick and saturates at 42. A reload press
                        // below sets it back to ammoCapacity().
                        this.intStats[8]++;
                        if (this.intStats[8] > 42) {
                            this.intStats[8] = 42;
                        }
                        // While isReloading, the held unit whose id is in intStats[9] is kept one
                        // pixel below this sprite in y. A press in 4112 (the same bits as 0x1010)
                        // sends event 10 unless event flag 1024 is set, resets intStats[8] and
                        // removes the held unit.
                        if (this.isReloading()) {
                            Sprite slot;
                            if ((slot = GameEngine.findUnitById(this.intStats[9])) != null) {
                                slot.posX = this.posX;
                                slot.posY = this.posY + 1;
                            }
                            if ((GameEngine.heldMask & 4112) != 0) {
                                if ((GameEngine.eventFlags & 1024) == 0) {
                                    GameEngine.setEventFlag((short) 10);
                                }
                                this.intStats[8] = ammoCapacity();
                                Sprite held;
                                if ((held = GameEngine.findUnitById(this.intStats[9])) != null) {
                                    GameEngine.removeActor(held);
                                }
                            }
                        }
                        // intStats[6] counts down and stops at 0. During building, a 0x1010 press
                        // zeroes it and removes the unit whose id is in intStats[7]; that unit
                        // otherwise follows the sprite.
                        this.intStats[6]--;
                        if (this.intStats[6] < 0) {
                            this.intStats[6] = 0;
                        }
                        if (this.isBuilding()) {
                            Sprite slot;
                            if ((slot = GameEngine.findUnitById(this.intStats[7])) != null) {
                                slot.posX = this.posX;
                                slot.posY = this.posY + 1;
                            }
                            if ((GameEngine.heldMask & 0x1010) != 0) {
                                this.intStats[6] = 0;
                                Sprite held;
                                if ((held = GameEngine.findUnitById(this.intStats[7])) != null) {
                                    GameEngine.removeActor(held);
                                }
                            }
                        }
                        // intStats[11] is a plain cooldown that stops at 0.
                        if (this.intStats[11] > 0) {
                            this.intStats[11]--;
                        }
                        // Outside modes 1 to 4, only the idle state re-selects a target, once per
                        // tick. Inside those modes the charge and icon logic below runs instead.
                        if (GameEngine.eventX != 1 && GameEngine.eventX != 2 && GameEngine.eventX != 3 && GameEngine.eventX != 4) {
                            if (this.state == 0) {
                                this.selectTarget(false, false);
                            }
                        } else {
                            // byteStats[6] is a cooldown that must reach 0 before a new charge can
                            // start.
                            this.byteStats[6]--;
                            if (this.byteStats[6] < 0) {
                                this.byteStats[6] = 0;
                            }
                            // States 8 to 10 return here, skipping charge handling, the icon and
                            // re-targeting.
                            if (this.state == 8 || this.state == 9 || this.state == 10) {
                                return;
                            }
                            // Charge input applies only while the cursor sprite carries a bit of
                            // 40960 (0xA000) and flag bit 256 is clear.
                            if (GameEngine.opponent != null && (GameEngine.opponent.flags & 40960) != 0 && (this.flags & 256) == 0) {
                                // intStats[13] counts the ticks the 0x1010 keys stay held after a
                                // charge starts. Release before 7 fires at once, and holding fires
                                // when the count reaches 7. Released at 2 gives command 8,
                                // released at 5 gives command 9, and reaching 7 gives the
                                // resourceBase command. A cursor sprite in state 13 always gets
                                // command 10, and active key bit 8 with flushCount 8 turns the
                                // first two cases into action 7.
                                if (this.intStats[13] > 0) {
                                    boolean doAttack = false;
                                    if ((GameEngine.heldMask & 0x1010) == 0) {
                                        if (this.intStats[13] < 7) {
                                            doAttack = true;
                                        }
                                    } else {
                                        this.intStats[13]++;
                                    }
                                    if (this.intStats[13] == 7 || doAttack) {
                                        if (GameEngine.opponent != null && (GameEngine.opponent.flags & 0x2000) != 0) {
                                            if (GameEngine.opponent.state == 13) {
                                                this.handleCommand(10);
                                            } else if (this.intStats[13] < 3) {
                                                if ((GameEngine.mapScroll & 8) != 0 && GameEngine.keyRepeatCount == 8) {
                                                    this.setAction(7);
                                                } else {
                                                    this.handleCommand(8);
                                                }
                                            } else if (this.intStats[13] < 7) {
                                                if ((GameEngine.mapScroll & 8) != 0 && GameEngine.keyRepeatCount == 8) {
                                                    this.setAction(7);
                                                } else {
                                                    this.handleCommand(9);
                                                }
                                            } else {
                                                this.handleCommand(GameEngine.topIndices[GameEngine.frameSkip]);
                                            }
                                        }
                                        this.intStats[13] = 0;
                                    }
                                } else if ((GameEngine.heldMask & 4112) != 0 && this.byteStats[6] <= 0 && GameEngine.opponent != null && GameEngine.opponent.kind == 12) {
                                    // A new charge needs the keys pressed, byteStats[6] at 0 and a
                                    // kind 12 cursor sprite. In modes 3 and 4 the press switches
                                    // to mode 1 instead.
                                    if (GameEngine.eventX != 3 && GameEngine.eventX != 4) {
                                        // Starting a charge sets action 3, raises the counter from
                                        // 0 to 1, resets the icon counter, and puts the hover
                                        // sprite in mode 4 with shortStats[1] = 7.
                                        if (this.state != 3 && this.state != 4 && this.state != 5 && this.state != 7) {
                                            this.setAction(3);
                                            this.intStats[13]++;
                                            this.intStats[14] = 0;
                                            Sprite hover;
                                            (hover = GameEngine.hoverSprite).shortStats[1] = 7;
                                            hover.setMode2(4);
                                        }
                                    } else {
                                        GameEngine.setMode(1);
                                    }
                                }
                            }
                            // intStats[15] is the charge icon and intStats[16] its frame. The
                            // value Integer.MIN_VALUE turns off this whole block.
                            if (this.intStats[15] != Integer.MIN_VALUE) {
                                if (GameEngine.opponent != null && (GameEngine.opponent.flags & 40960) != 0) {
                                    // intStats[14] advances during states 3 to 5 and selects the
                                    // icon: 60 below 3, 61 below 7, then a resource icon. With
                                    // byteStats[7] at 4 or more, the alternate icon changes only
                                    // at exactly 7, 10 and 13 (plus 0, 1, 2), and each change
                                    // restarts the frame at 0.
                                    if (this.state == 3 || this.state == 4 || this.state == 5) {
                                        this.intStats[14]++;
                                    }
                                    if (this.intStats[14] < 3) {
                                        this.intStats[15] = 60;
                                    } else if (this.intStats[14] < 7) {
                                        this.intStats[15] = 61;
                                    } else if (this.byteStats[7] < 4) {
                                        this.intStats[15] = GameEngine.iconIndexFor(GameEngine.topIndices[GameEngine.frameSkip]);
                                    } else if (this.intStats[14] == 13) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.topIndices[GameEngine.frameSkip]) + 2;
                                        this.intStats[16] = 0;
                                    } else if (this.intStats[14] == 10) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.topIndices[GameEngine.frameSkip]) + 1;
                                        this.intStats[16] = 0;
                                    } else if (this.intStats[14] == 7) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.topIndices[GameEngine.frameSkip]);
                                        this.intStats[16] = 0;
                                    }
                                }
                                Sprite2 sheet = GameEngine.sprites[0];
                                // The frame wraps by the icon's frame count on sheet 0. For
                                // example, a 4-frame icon starting at 0 cycles 1, 2, 3, 0.
                                this.intStats[16] = ++this.intStats[16] % sheet.getFrameCount(this.intStats[15]);
                            }
                            // The sprite re-targets when the cursor sprite is gone or inactive,
                            // except in state 13.
                            if (this.state != 13 && (GameEngine.opponent == null || !GameEngine.opponent.isActive())) {
                                this.selectTarget(false, false);
                                return;
                            }
                        }
                    }
                    return;
                }
                break;
            // Kind 2 is paused by bit 1024 and splits by subtype byteStats[0]. Within a subtype,
            // the state and then the variant byteStats[1] choose the step.
            case 2:
                if ((GameEngine.pauseMask & 1024) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0) {
                        switch (this.byteStats[0]) {
                            // Subtype 0, variants 0 and 3: state 1 plays out and then goes to mode
                            // 2, state 2 waits out timer and then goes to mode 6, and state 6
                            // plays out and then goes to mode 0. Variant 11 removes itself when
                            // its state 1 animation ends.
                            case 0: {
                                switch (this.state) {
                                    case 1:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                    return;
                                                }
                                                break;
                                            case 11:
                                                if (this.isAnimFinished()) {
                                                    GameEngine.removeActor(this);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                // Only the step of timer from 1 to 0 triggers mode
                                                // 6. A timer already at 0 leaves state 2 as it is.
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                    if (this.timer == 0) {
                                                        this.setMode(6);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 6:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(0);
                                                }
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Subtype 1 moves objects that carry a height in intStats[2].
                            // currentState is read once, so the timer check at the end uses the
                            // state from the start of the tick even after a mode change in
                            // between.
                            case 1: {
                                int currentState = this.state;
                                // Variant 5 sets byteStats[5] every tick. In state 4 it clears the
                                // flag when another kind 2 variant 5 object in state 0 lies within
                                // 12 pixels on both axes and computeBounds returns a box for it.
                                // This sprite never matches itself, because it is in state 4.
                                if (this.byteStats[1] == 5) {
                                    this.byteStats[5] = 1;
                                    if (currentState == 4) {
                                        for (int i = 0; i < GameEngine.frameCount; i++) {
                                            Sprite enemy;
                                            // The condition checks kind and variant before
                                            // computeBounds, so only matching objects cost a
                                            // bounds computation.
                                            if ((enemy = GameEngine.objects[i]) != null && enemy.kind == 2 && enemy.byteStats[1] == 5
                                                    && enemy.state == 0 && this.computeBounds(enemy.spriteIndex, 9, 0, enemy.posX, enemy.posY) != null
                                                    && enemy.posX <= this.posX + 12 && enemy.posX >= this.posX - 12
                                                    && enemy.posY <= this.posY + 12 && enemy.posY >= this.posY - 12) {
                                                this.byteStats[5] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                                switch (currentState) {
                                    case 0: {
                                        int height;
                                        // In state 0, variants 2 and 5 with positive height fall
                                        // with doubled gravity: the velocity in intStats[5] loses
                                        // 2 × intStats[9] each tick, and height stops at 0.
                                        // Example: height 640, velocity 0 and gravity 16 give 608,
                                        // then 544.
                                        if (this.byteStats[1] != 5 && this.byteStats[1] != 2 || (height = this.intStats[2]) <= 0) {
                                            break;
                                        }
                                        int fall = this.intStats[5] - (this.intStats[9] << 1);
                                        this.intStats[2] = Math.max(0, height + fall);
                                        this.intStats[5] = fall;
                                        break;
                                    }
                                    case 1:
                                        switch (this.byteStats[1]) {
                                            case 2:
                                            case 5: {
                                                // Projectile flight with drag, gravity and collision
                                                int action = 0;
                                                // Slots 0 to 2 hold x, y and z in 1/64 units, slots
                                                // 3 to 5 the velocity, slots 6 to 8 the drag per
                                                // axis, and slot 9 gravity.
                                                int[] actorStats = this.intStats;
                                                int prevX = actorStats[0];
                                                int prevY = actorStats[1];
                                                int prevZ = actorStats[2];
                                                int dx = actorStats[3];
                                                int dy = actorStats[4];
                                                int dz = actorStats[5];
                                                int spdX = actorStats[6];
                                                int spdY = actorStats[7];
                                                int spdZ = actorStats[8];
                                                int groundZ = actorStats[9];
                                                // Drag moves each velocity toward zero without
                                                // crossing it: dx 100 with drag 8 becomes 92, and dx
                                                // -5 with drag 8 becomes 0. Gravity is subtracted
                                                // from z after drag.
                                                int dxNew = dx > 0 ? Math.max(0, dx - spdX) : Math.min(0, dx + spdX);
                                                int dyNew = dy > 0 ? Math.max(0, dy - spdY) : Math.min(0, dy + spdY);
                                                int dzNew = (dz > 0 ? Math.max(0, dz - spdZ) : Math.min(0, dz + spdZ)) - groundZ;
                                                int newX = prevX + dxNew;
                                                int newY = prevY + dyNew;
                                                int newZ = prevZ + dzNew;
                                                // tileX and tileY are the candidate pixel position,
                                                // and they are kept only if no collision is found.
                                                int tileX = newX >> 6;
                                                int tileY = newY >> 6;
                                                // The sprite's box is shifted by the move (new pixel
                                                // minus posX/posY) before testing, so the tests
                                                // cover the landing spot.
                                                int[] expandedBox = this.getSecondaryBox();
                                                int totalDelta = Math.abs(dxNew) + Math.abs(dyNew) + Math.abs(dzNew);
                                                if (expandedBox != null) {
                                                    int expLeft = tileX + expandedBox[0] - this.posX;
                                                    int expTop = tileY + expandedBox[1] - this.posY;
                                                    int expRight = tileX + expandedBox[2] - this.posX;
                                                    int expBottom = tileY + expandedBox[3] - this.posY;
                                                    // During the tests the player carries bit 128 and
                                                    // this sprite carries bit 8. Afterwards this
                                                    // sprite's flags are copied back from savedFlags,
                                                    // which also undoes any other change made to them
                                                    // during the tests.
                                                    GameEngine.player.flags |= 128;
                                                    // Variant 2 tests tiles with mask 1 and variant 5
                                                    // with mask 3.
                                                    int collisionMask = this.byteStats[1] == 2 ? 1 : 3;
                                                    int savedFlags = this.flags;
                                                    this.flags |= 8;
                                                    boolean collision = false;
                                                    if (GameEngine.testObjectsRect(expLeft, expTop, expRight, expBottom)) {
                                                        collision = true;
                                                    }
                                                    if (GameEngine.testTiles(expLeft, expTop, expRight, expBottom, collisionMask)) {
                                                        collision = true;
                                                    }
                                                    this.flags = savedFlags;
                                                    // A hit cancels the horizontal move: the position
                                                    // snaps back to posX/posY and the x and y velocities
                                                    // are zeroed, while z still moves. A total speed
                                                    // above shortStats[3] marks the hit as hard (action
                                                    // 2).
                                                    if (collision) {
                                                        if (totalDelta > this.shortStats[3]) {
                                                            action = 2;
                                                        }
                                                        newX = (tileX = this.posX) << 6;
                                                        newY = (tileY = this.posY) << 6;
                                                        dyNew = 0;
                                                        dxNew = 0;
                                                    }
                                                }
                                                GameEngine.player.flags &= ~128;
                                                this.posX = tileX;
                                                this.posY = tileY;
                                                // Reaching the ground clamps z and its velocity to 0
                                                // and ends the flight: hard (action 2) above the
                                                // speed threshold, soft (action 1) otherwise. Both
                                                // checks use the same totalDelta, so they agree on
                                                // hard versus soft.
                                                if (newZ <= 0) {
                                                    if (totalDelta > this.shortStats[3]) {
                                                        action = 2;
                                                    } else {
                                                        action = 1;
                                                    }
                                                    newZ = 0;
                                                    dzNew = 0;
                                                }
                                                actorStats[0] = newX;
                                                actorStats[1] = newY;
                                                actorStats[2] = newZ;
                                                // The player's intStats[4] and [5] receive this
                                                // object's drawn point, lifted in y by its height in
                                                // pixels.
                                                GameEngine.player.intStats[4] = this.posX;
                                                GameEngine.player.intStats[5] = this.posY - (newZ >> 6);
                                                actorStats[3] = dxNew;
                                                actorStats[4] = dyNew;
                                                actorStats[5] = dzNew;
                                                // A hard hit sends variant 2 to mode 0 and variant 5
                                                // to mode 3. A soft landing always goes to mode 0.
                                                if (action == 2) {
                                                    if (this.byteStats[1] == 2) {
                                                        this.setMode(0);
                                                    } else {
                                                        this.setMode(3);
                                                    }
                                                }
                                                if (action == 1) {
                                                    this.setMode(0);
                                                }
                                                // byteStats[7] moves by byteStats[8] each tick and
                                                // reflects off the byte range, flipping the step.
                                                // For example, 120 + 10 = 130 becomes 254 - 130 =
                                                // 124 with step -10, and -125 - 10 = -135 becomes
                                                // -256 + 135 = -121 with step 10.
                                                byte advSpeed = this.byteStats[7];
                                                int advAccel = this.byteStats[8];
                                                int newAdvSpeed;
                                                if ((newAdvSpeed = advSpeed + advAccel) > 127) {
                                                    newAdvSpeed = 254 - newAdvSpeed;
                                                    advAccel = -advAccel;
                                                } else if (newAdvSpeed < -128) {
                                                    newAdvSpeed = -256 - newAdvSpeed;
                                                    advAccel = -advAccel;
                                                }
                                                this.byteStats[7] = (byte) newAdvSpeed;
                                                this.byteStats[8] = (byte) advAccel;
                                                break;
                                            }
                                            case 4:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                }
                                                break;
                                            default:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                }
                                                break;
                                        }
                                        break;
                                    // In state 2, variant 1 removes itself when its animation
                                    // ends. Variant 4 counts timer down and removes itself once it
                                    // is 0, including when it was already 0.
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            case 1:
                                                if (this.isAnimFinished()) {
                                                    GameEngine.removeActor(this);
                                                    return;
                                                }
                                                break;
                                            case 4:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                }
                                                if (this.timer == 0) {
                                                    GameEngine.removeActor(this);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // In state 3, variant 5 applies single gravity until the
                                    // height reaches 0, then goes to mode 4 once its animation is
                                    // also finished. A height already at 0 is not recomputed.
                                    case 3:
                                        switch (this.byteStats[1]) {
                                            case 5: {
                                                int height;
                                                if ((height = this.intStats[2]) > 0) {
                                                    int fall = this.intStats[5] - this.intStats[9];
                                                    height = Math.max(0, height + fall);
                                                    this.intStats[2] = height;
                                                    this.intStats[5] = fall;
                                                }
                                                if (height == 0 && this.isAnimFinished()) {
                                                    this.setMode(4);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        switch (this.byteStats[1]) {
                                            case 5:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(0);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // timer runs down in every state. When it reaches 0 for a variant
                                // 5 object that was in state 2 at the start of the tick, the
                                // object goes to mode 5. The cursor sprite is also dropped if
                                // computeRelation from the player returns Integer.MIN_VALUE.
                                if (this.timer > 0) {
                                    this.timer--;
                                    if (this.timer == 0 && this.byteStats[1] == 5 && currentState == 2) {
                                        this.setMode(5);
                                        if (GameEngine.opponent != null && GameEngine.player.scoreTarget(GameEngine.opponent) == Integer.MIN_VALUE) {
                                            GameEngine.opponent.activate(false);
                                            GameEngine.opponent = null;
                                        }
                                    }
                                }
                                return;
                            }
                            // Subtype 2 runs variants 7, 8 and 10 through states 0 to 6, and
                            // variant 10 rescans nearby objects in several states.
                            case 2: {
                                switch (this.state) {
                                    case 0:
                                        switch (this.byteStats[1]) {
                                            case 8: {
                                                // The two aim points are computed once, latched by
                                                // byteStats[11]. The target is the unit whose id is
                                                // in shortStats[10], aimed at 41 pixels less in y
                                                // than its position.
                                                if (this.byteStats[1] == 8 && this.byteStats[11] == 0) {
                                                    // Aim points on both sides of the target
                                                    Sprite enemy;
                                                    // enemyAngle comes from atan2 given the y and
                                                    // x offsets to that aim point.
                                                    int enemyAngle = GameEngine.atan2((long) ((enemy = GameEngine.findUnitById(this.shortStats[10])).posY - 41
                                                            - this.posY), (long) (enemy.posX - this.posX));
                                                    // hitOffset is lookupAngle of 2293760 (35 × 65536)
                                                    // divided by the approximate distance, so the value
                                                    // passed in shrinks as the target gets further away.
                                                    int hitOffset = GameEngine.lookupAngle(2293760L
                                                            / approxDistance(this.posX - enemy.posX, this.posY - (enemy.posY - 41)));
                                                    // The two points lie on an ellipse with radii 35 in
                                                    // x and 18 in y around this sprite, at enemyAngle
                                                    // minus and plus hitOffset. They are stored in
                                                    // intStats[13] to [16], and dividing by 65536 scales
                                                    // down the sin and cos results.
                                                    this.intStats[13] = this.posX + 35 * GameEngine.sin(enemyAngle - hitOffset) / 65536;
                                                    this.intStats[14] = this.posY + 18 * GameEngine.cos(enemyAngle - hitOffset) / 65536;
                                                    this.intStats[15] = this.posX + 35 * GameEngine.sin(enemyAngle + hitOffset) / 65536;
                                                    this.intStats[16] = this.posY + 18 * GameEngine.cos(enemyAngle + hitOffset) / 65536;
                                                    this.byteStats[11] = 1;
                                                }
                                                this.checkPlayer();
                                                return;
                                            }
                                            case 10:
                                                this.scanNearby();
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 1:
                                        if (this.isAnimFinished()) {
                                            this.setMode(2);
                                            return;
                                        }
                                        break;
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            // Variant 8 spends one tick each in state 2 and state
                                            // 4 on its way to mode 6. Variant 10 clears
                                            // byteStats[5] and scans.
                                            case 8:
                                                this.setMode(4);
                                                return;
                                            case 10:
                                                this.byteStats[5] = 0;
                                                this.scanNearby();
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 3:
                                        if (this.isAnimFinished()) {
                                            this.setMode(0);
                                            return;
                                        }
                                        break;
                                    case 4:
                                        switch (this.byteStats[1]) {
                                            case 8:
                                                this.setMode(6);
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 6:
                                        switch (this.byteStats[1]) {
                                            // For variant 7 in state 6, when timer steps to 0, 4 +
                                            // randomBelow(4) shards are created. Each gets its
                                            // index n and the total count through initPath and
                                            // this sprite as its target. Each is then ticked once
                                            // with tick2 and added.
                                            case 7:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                    if (this.timer == 0) {
                                                        int shardCount = 4 + GameEngine.randomBelow(4);
                                                        for (int n = 0; n < shardCount; n++) {
                                                            Sprite e;
                                                            (e = new Sprite(33)).initGrabber(this.posX, this.posY, n, shardCount, false);
                                                            e.target = this;
                                                            e.tick2();
                                                            GameEngine.addActor(e);
                                                        }
                                                    }
                                                }
                                                return;
                                            // For variant 8 outside mode 1, a volley fires when
                                            // timer equals shortStats[1] - 30. byteStats[4] counts
                                            // every volley, but projectiles spawn only for the
                                            // first 4 and only when intStats[12] equals slot. With
                                            // fewer than 4 volleys, timer 0 returns the object to
                                            // mode 0. In mode 1 only timer moves.
                                            case 8:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                }
                                                if (GameEngine.eventX != 1) {
                                                    if (this.timer == this.shortStats[1] - 30) {
                                                        this.byteStats[4]++;
                                                        if (this.byteStats[4] <= 4 && this.intStats[12] == this.slot) {
                                                            this.spawnProjectile(40, 60);
                                                            this.spawnProjectile(110, -60);
                                                        }
                                                    }
                                                    if (this.byteStats[4] < 4 && this.timer == 0) {
                                                        this.setMode(0);
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 10:
                                                this.byteStats[5] = 0;
                                                this.scanNearby();
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            case 3:
                                this.handleEvent(this.state);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                break;
            // Kind 5 has no state machine. Bit 2048 ties its lifetime to its animation, and
            // without that bit it simply animates.
            case 5:
                if ((GameEngine.pauseMask & 0x40000) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 2048) != 0 && this.isAnimFinished()) {
                        GameEngine.removeActor(this);
                        return;
                    }
                }
                break;
            // Kinds from 7 onward delegate to one method each. Several share pause bits: 0x100000
            // covers 13, 52, 200, 201, 204 and 205, and 0x20000 covers 34 and 41, so one bit
            // freezes all of them.
            case 7:
                if ((GameEngine.pauseMask & 4096) == 0) {
                    this.updateAggro();
                    return;
                }
                break;
            // Kind 9 walks between destinations and fires at target. byteStats[0] picks the route
            // mode, byteStats[1] the firing pattern and byteStats[2] the variant.
            case 9:
                if ((GameEngine.pauseMask & 8) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0) {
                        // shortStats[16] moves one unit per tick toward shortStats[6], so a jump
                        // in shortStats[6] shows as a gradual change.
                        if (this.shortStats[16] > this.shortStats[6]) {
                            this.shortStats[16]--;
                        } else if (this.shortStats[16] < this.shortStats[6]) {
                            this.shortStats[16]++;
                        }
                        this.timer++;
                        // byteStats[8] and [9] are cooldowns that stop at 0. byteStats[8] is
                        // reloaded after every shot, and byteStats[9] must be 20 or less before
                        // state 6 can fire.
                        if (this.byteStats[8] > 0) {
                            this.byteStats[8]--;
                        }
                        if (this.byteStats[9] > 0) {
                            this.byteStats[9]--;
                        }
                        // shortStats[17] holds the id of an attached sprite, which is moved onto
                        // this one every tick. The id is reset to -1 once that sprite can no
                        // longer be found.
                        if (this.shortStats[17] != -1) {
                            Sprite attached;
                            if ((attached = GameEngine.findUnitById(this.shortStats[17])) != null) {
                                attached.posX = this.posX;
                                attached.posY = this.posY;
                            } else {
                                this.shortStats[17] = -1;
                            }
                        }
                        // Masking after the increment keeps timer non-negative when it wraps past
                        // Integer.MAX_VALUE. Nothing reads timer between the increment and this
                        // mask.
                        this.timer &= 0x7fffffff;
                        switch (this.state) {
                            case 0:
                                this.updateIdle();
                                return;
                            case 1:
                                this.storeState();
                                this.updateState();
                                return;
                            case 2: {
                                // Route mode 1 watches the player. Seeing it within
                                // TBL_PALETTE1[byteStats[2]] pixels (compared squared) switches to
                                // state 1.
                                if (this.byteStats[0] == 1) {
                                    int dx = GameEngine.player.posX - this.posX;
                                    int dy = GameEngine.player.posY - this.posY;
                                    if (this.canReach2(GameEngine.player) && dx * dx + dy * dy < TBL_PALETTE1[this.byteStats[2]] * TBL_PALETTE1[this.byteStats[2]]) {
                                        this.setState2(1);
                                        return;
                                    }
                                }
                                // If updateState returns -1, the sprite drops to state 1. When
                                // either destination in shortStats[0] and [1] is negative,
                                // followLeader refreshes it.
                                if (this.updateState() != -1) {
                                    this.storeState();
                                    if (this.shortStats[0] < 0 || this.shortStats[1] < 0) {
                                        this.followLeader(false);
                                    }
                                    int dx = this.shortStats[0] - this.posX;
                                    int dy = this.shortStats[1] - this.posY;
                                    int distance = approxDistance(dx, dy);
                                    this.setFacing(quadrantOf(dx, dy));
                                    boolean moving;
                                    // Within 6 pixels the sprite snaps to the destination.
                                    // Otherwise it moves 6 pixels along the line using 1/64
                                    // precision. Example: dx=30, dy=40 and a distance of 50 give
                                    // stepX=230 and stepY=307, so x gains 3 and y gains 4 pixels,
                                    // because the fraction is dropped each tick.
                                    if (distance <= 6) {
                                        this.posX = this.shortStats[0];
                                        this.posY = this.shortStats[1];
                                        moving = false;
                                    } else {
                                        int stepX = (dx * 6 << 6) / distance;
                                        int stepY = (dy * 6 << 6) / distance;
                                        int nextX = (this.posX << 6) + stepX >> 6;
                                        int nextY = (this.posY << 6) + stepY >> 6;
                                        // Route mode 1 tests the step with testPath. A blocked
                                        // step calls clearChain and goes to state 1 without moving,
                                        // but moving is still set to true.
                                        if (this.byteStats[0] == 1 && GameEngine.testPath(this.posX, this.posY, nextX, nextY, 6)) {
                                            this.clearChain();
                                            this.setState2(1);
                                            moving = true;
                                        } else {
                                            this.posX = nextX;
                                            this.posY = nextY;
                                            moving = true;
                                        }
                                    }
                                    // On arrival the idle facing animation starts, except for
                                    // variant 8.
                                    if (!moving) {
                                        if (this.animId != 4 + this.getFacing() && this.byteStats[2] != 8) {
                                            this.startAnimation(4 + this.getFacing());
                                        }
                                        // Route mode 1 follows a chain of waypoint sprites.
                                        // shortStats[12] holds the current id, and each waypoint's
                                        // shortStats[2] holds the next one. Every waypoint reached
                                        // is removed. A next id of 0 or less clears the route mode
                                        // and goes to state 1. With no chain at all, the sprite
                                        // goes to state 1 and chases the player.
                                        if (this.byteStats[0] == 1) {
                                            if (this.shortStats[12] != -1) {
                                                Sprite waypoint = GameEngine.findUnitById(this.shortStats[12]);
                                                this.shortStats[12] = waypoint.shortStats[2];
                                                GameEngine.removeActor(waypoint);
                                                if (this.shortStats[12] > 0) {
                                                    Sprite next;
                                                    if ((next = GameEngine.findUnitById(this.shortStats[12])) != null) {
                                                        this.shortStats[0] = (short) next.posX;
                                                        this.shortStats[1] = (short) next.posY;
                                                        this.shortStats[3] = 0;
                                                    }
                                                    return;
                                                }
                                                this.byteStats[0] = 0;
                                                this.setState2(1);
                                                return;
                                            }
                                            this.setState2(1);
                                            this.engage(GameEngine.player);
                                            return;
                                        }
                                        // Route mode 2 follows the same kind of chain starting
                                        // from shortStats[2] but keeps the waypoints. It chases
                                        // the player after every arrival and clears the route mode
                                        // when the chain ends.
                                        if (this.byteStats[0] == 2) {
                                            Sprite waypoint = GameEngine.findUnitById(this.shortStats[2]);
                                            this.shortStats[2] = waypoint.shortStats[2];
                                            if (this.shortStats[2] > 0) {
                                                Sprite next;
                                                if ((next = GameEngine.findUnitById(this.shortStats[2])) != null) {
                                                    this.shortStats[0] = (short) next.posX;
                                                    this.shortStats[1] = (short) next.posY;
                                                    this.shortStats[3] = 0;
                                                }
                                            } else {
                                                this.byteStats[0] = 0;
                                            }
                                            this.setState2(1);
                                            this.engage(GameEngine.player);
                                            return;
                                        }
                                        // In other route modes, followLeader(true) chooses the
                                        // next point. A resulting shortStats[2] of 0 or less parks
                                        // the sprite where it stands, in state 1.
                                        this.followLeader(true);
                                        if (this.shortStats[2] <= 0) {
                                            this.shortStats[0] = (short) this.posX;
                                            this.shortStats[1] = (short) this.posY;
                                            this.setState2(1);
                                            this.byteStats[0] = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    // While moving, the walk animation for the direction (0 plus
                                    // the direction) starts once, and variant 8 uses its special
                                    // animation instead. shortStats[3] is zeroed on every moving
                                    // tick.
                                    if (this.state == 2 && this.animId != 0 + this.getFacing()) {
                                        if (this.byteStats[2] == 8) {
                                            this.turnToTarget();
                                        } else {
                                            this.startAnimation(0 + this.getFacing());
                                        }
                                    }
                                    this.shortStats[3] = 0;
                                    return;
                                }
                                this.setState2(1);
                                return;
                            }
                            case 3:
                                this.engage(GameEngine.player);
                                return;
                            case 4:
                                if (this.isAnimFinished()) {
                                    this.setState2(5);
                                }
                                return;
                            case 5:
                                // State 5 only increments GameEngine.pageIndex, the count of downed allies this tick.
                                GameEngine.pageIndex++;
                                return;
                            case 6:
                                // State 6 waits for both the pattern's delay from TBL_COLLISION_DAMAGE and
                                // the byteStats[9] cooldown, then turns to the target and winds up
                                // in state 7.
                                if (this.timer >= TBL_COLLISION_DAMAGE[this.byteStats[1]] && this.byteStats[9] <= 20) {
                                    if (this.target != null) {
                                        this.faceTarget(this.target);
                                    }
                                    this.setState2(7);
                                }
                                return;
                            case 7:
                                if (this.isAnimFinished()) {
                                    // When the wind-up ends, a missile is launched from a
                                    // per-variant, per-direction offset with 30 added to y, toward
                                    // the target's position. initNewSprite receives 30 for both the start
                                    // and the end and slot as its last argument. The state returns
                                    // to 1 even when there is no target.
                                    Sprite missile = GameEngine.newActor(11);
                                    int dir = this.getFacing();
                                    int startX = this.posX + TBL_POSITION_DATA[this.byteStats[2]][dir];
                                    int startY = this.posY + TBL_HOTSPOT_SHIFT[this.byteStats[2]][dir] + 30;
                                    if (this.target != null) {
                                        this.faceTarget(this.target);
                                        Sprite victim = this.target;
                                        missile.initNewSprite(TBL_SND_ATTACK[this.byteStats[1]], startX, startY, 30, victim.posX, victim.posY, 30, this.slot);
                                        GameEngine.addActor(missile);
                                        if (victim.kind == 12) {
                                            victim.reactToAttack(missile);
                                        }
                                        // The cooldown after a shot is 30 ticks against a kind 12
                                        // target whose byteStats[8] is 3, and 25 otherwise.
                                        // Variant 1 adds 10.
                                        if (victim.kind == 12 && victim.byteStats[8] == 3) {
                                            this.byteStats[8] = 30;
                                        } else {
                                            this.byteStats[8] = 25;
                                        }
                                        if (this.byteStats[2] == 1) {
                                            this.byteStats[8] += 10;
                                        }
                                        // byteStats[1] steps through the firing pattern after each
                                        // shot. With byteStats[4] = -1 it runs 0, 1, 2, 0, and
                                        // with byteStats[4] = 1 it runs 0, 1, 2, 4, 0. Against a
                                        // kind 12 target whose byteStats[8] is 3, it wraps from 2
                                        // straight back to 0, giving 0, 1, 0, 1.
                                        this.byteStats[1]++;
                                        if (this.byteStats[1] == 2) {
                                            if (victim.kind == 12 && victim.byteStats[8] == 3) {
                                                this.byteStats[1] = 0;
                                            }
                                        } else if (this.byteStats[1] == 3) {
                                            if (this.byteStats[4] != -1) {
                                                this.byteStats[1] = (byte) (3 + this.byteStats[4]);
                                            } else {
                                                this.byteStats[1] = 0;
                                            }
                                        } else if (this.byteStats[1] > 3) {
                                            this.byteStats[1] = 0;
                                        }
                                    }
                                    this.setState2(1);
                                }
                                return;
                            case 8:
                                if (this.isAnimFinished()) {
                                    this.setState2(1);
                                }
                                return;
                            case 9:
                                // State 9 counts byteStats[10] down and goes to state 11 at 0. The
                                // countdown pauses while flag bit 32 is set.
                                if ((this.flags & 32) == 0) {
                                    this.byteStats[10]--;
                                    if (this.byteStats[10] <= 0) {
                                        this.setState2(11);
                                    }
                                }
                                return;
                            case 10:
                                // When the animation ends, the effect whose id is in
                                // shortStats[18] is kept if it still plays animation 12. Otherwise
                                // it is removed, and a new one is spawned at a direction offset
                                // with its id stored. The state ends once timer reaches 35.
                                l19: {
                                    if (this.isAnimFinished()) {
                                        Sprite effect;
                                        if (this.shortStats[18] != -1 && (effect = GameEngine.findUnitById(this.shortStats[18])) != null) {
                                            if (effect.animId == 12) {
                                                break l19;
                                            }
                                            GameEngine.removeActor(effect);
                                        }
                                        int effectId;
                                        Sprite spawned = GameEngine.findUnitById(effectId = GameEngine.allocateUnit(5));
                                        int dir = this.getFacing();
                                        if (spawned != null) {
                                            spawned.posX = this.posX + TBL_TILE_INDICES[dir];
                                            spawned.posY = this.posY + TBL_TIME_MULTIPLIERS[dir];
                                            spawned.spriteIndex = 0;
                                            spawned.speed = 0;
                                            spawned.startAnimation(12);
                                            this.shortStats[18] = (short) effectId;
                                        }
                                    }
                                }
                                if (this.timer >= 35) {
                                    this.setState2(1);
                                }
                                return;
                            case 11:
                                if (this.isAnimFinished()) {
                                    this.setState2(1);
                                }
                                return;
                            case 12:
                                // State 12 raises shortStats[6] by 2 per tick up to 100, counting
                                // ticks in shortStats[14]. At 100 it sets shortStats[14] to -1 and
                                // goes to state 11. Starting from 90, this takes five ticks.
                                if (this.shortStats[6] < 100) {
                                    this.shortStats[14]++;
                                    this.shortStats[6] += 2;
                                    if (this.shortStats[6] >= 100) {
                                        this.shortStats[6] = 100;
                                        this.setState2(11);
                                        this.shortStats[14] = -1;
                                    }
                                }
                                return;
                            case 13:
                                if (this.isAnimFinished()) {
                                    this.setState2(14);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                break;
            // Kinds 10 and 53 never update. Kind 52 falls through to the break, which has the same
            // effect as returning.
            case 10:
                return;
            case 11:
                if ((GameEngine.pauseMask & 0x80000) == 0) {
                    this.update();
                    return;
                }
                break;
            case 12:
                if ((GameEngine.pauseMask & 4) == 0) {
                    this.tickBehavior();
                    return;
                }
                break;
            case 13:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.tickState();
                    return;
                }
                break;
            case 19:
                if ((GameEngine.pauseMask & 2048) == 0) {
                    this.updateMove();
                    return;
                }
                break;
            case 31:
                if ((GameEngine.pauseMask & 0x40) == 0) {
                    this.updateMovement();
                    return;
                }
                break;
            case 32:
                if ((GameEngine.pauseMask & 0x80) == 0) {
                    this.updateCombat();
                    return;
                }
                break;
            case 33:
                if ((GameEngine.pauseMask & 256) == 0) {
                    this.updateGrabber();
                    return;
                }
                break;
            case 34:
                if ((GameEngine.pauseMask & 0x20000) == 0) {
                    this.updateAi();
                    return;
                }
                break;
            case 35:
                if ((GameEngine.pauseMask & 32) == 0) {
                    this.tick();
                    return;
                }
                break;
            case 36:
                if ((GameEngine.pauseMask & 0x2000) == 0) {
                    this.applyMotion();
                    return;
                }
                break;
            case 37:
                if ((GameEngine.pauseMask & 16) == 0) {
                    this.think();
                    return;
                }
                break;
            case 38:
                if ((GameEngine.pauseMask & 0x4000) == 0) {
                    this.updateAi2();
                    return;
                }
                break;
            case 40:
                if ((GameEngine.pauseMask & 0x8000) == 0) {
                    this.updateEntity();
                    return;
                }
                break;
            case 41:
                if ((GameEngine.pauseMask & 0x20000) == 0) {
                    this.updateWait();
                    return;
                }
                break;
            case 51:
                if ((GameEngine.pauseMask & 65536) == 0) {
                    this.updateSpawner();
                    return;
                }
                break;
            case 52:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.updateGroup();
                }
                break;
            case 53:
                return;
            case 200:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.updateSlots();
                    return;
                }
                break;
            case 201:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.trackTarget();
                    return;
                }
                break;
            case 202:
                if ((GameEngine.pauseMask & 512) == 0) {
                    this.followTarget();
                    return;
                }
                break;
            // Kind 204 removes itself once its animation finishes, unless advanceAnimation left bit 64
            // set.
            case 204:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0 && this.isAnimFinished()) {
                        GameEngine.removeActor(this);
                    }
                    return;
                }
                break;
            case 205:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.castRing();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints this sprite when visible. A sprite with flag bit 16, or with a position outside
     * leftX..rightX and topY..bottomY, is skipped. Kinds 3, 15 and 16 are painted only when their
     * sheet has flag 0x1000, and only if their box overlaps a rectangle with left hp, top mp,
     * width staffRadius and height attackRange. All other kinds go through render.
     */
    final void draw(CanvasPainter painter, int hp, int mp, int staffRadius, int attackRange, int leftX, int topY, int rightX, int bottomY) {
        if ((this.flags & 16) != 0) {
            return;
        }
        if (this.posX <= rightX && this.posX >= leftX && this.posY >= topY && this.posY <= bottomY) {
            switch (this.kind) {
                case 3:
                case 16:
                    // computeBounds returns left, top, right and bottom, and each test rejects one
                    // side. Example: a box spanning 40..60 in x against hp 50 and staffRadius 100
                    // passes, since 60 ≥ 50 and 40 ≤ 150.
                    if ((GameEngine.sprites[this.spriteIndex].flags & 0x1000) != 0) {
                        int[] bbox;
                        if ((bbox = this.computeBounds(this.spriteIndex, this.animId, this.flags & 7, this.posX, this.posY))[2] < hp) {
                            return;
                        }
                        if (bbox[3] < mp) {
                            return;
                        }
                        if (bbox[0] > hp + staffRadius) {
                            return;
                        }
                        if (bbox[1] > mp + attackRange) {
                            return;
                        }
                        // Screen coordinates subtract the GameEngine scroll offsets. The low three flag
                        // bits go to paint just as they went to computeBounds.
                        GameEngine.sprites[this.spriteIndex].drawFrame(this.animId, this.posX - GameEngine.dline, this.posY - GameEngine.skyColor, this.flags & 7);
                        return;
                    }
                    // Without sheet flag 0x1000, kinds 3 and 16 are not painted at all.
                    break;
                case 15:
                    if ((GameEngine.sprites[this.spriteIndex].flags & 0x1000) != 0) {
                        int[] bbox;
                        if ((bbox = this.computeBounds(this.spriteIndex, this.animId, this.flags & 7, this.posX, this.posY))[2] < hp) {
                            return;
                        }
                        if (bbox[3] < mp) {
                            return;
                        }
                        if (bbox[0] > hp + staffRadius) {
                            return;
                        }
                        // Kind 15 uses >= on this edge, so a box whose top is exactly mp +
                        // attackRange is skipped here, while kinds 3 and 16 would still draw it.
                        if (bbox[1] >= mp + attackRange) {
                            return;
                        }
                        // Palette index byteStats[0] is set only for this paint and reset to 0
                        // afterwards, so other sprites drawn from the same sheet use index 0.
                        GameEngine.sprites[this.spriteIndex].setPalette(this.byteStats[0]);
                        GameEngine.sprites[this.spriteIndex].drawFrame(this.animId, this.posX - GameEngine.dline, this.posY - GameEngine.skyColor, this.flags & 7);
                        GameEngine.sprites[this.spriteIndex].setPalette(0);
                        return;
                    }
                    break;
                default:
                    this.render(painter);
                    break;
            }
        }
    }
}
