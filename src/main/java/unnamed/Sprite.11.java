/*
 * Runs per-tick behaviour for one game object, in two independent sets of routines that share
 * position, state, timer and the stat arrays. updateState is a state machine keyed on
 * byteStats[0]. It reads behaviour bits from shortStats[5] and decides through canReach2,
 * findTarget and shouldAlert. It writes move destinations into shortStats[0..1] and marker links
 * into shortStats[12..13], then calls setState2, which picks an animation from the new state and
 * the variant in byteStats[2]. setMode, applyFrame, handleEvent, checkPlayer, scanNearby and
 * setAlerted serve objects selected by byteStats[1], mapping modes to frames through TBL_ANIMATION_DATA and
 * arming timers. Most outside state comes from GameEngine statics: player, the objects array
 * between firstActive and objectCount, and gameMode.
 */
package unnamed;

public final class Sprite implements InputListener {
    /*
     * kind: compared elsewhere against 2, 12, 31, 32, 33 and 35 when other code filters objects by
     * type.
     */
    /*
     * flags: bit field: setState2 clears bit 4096 on every change and sets it again for some
     * states, and bits 16 and 1024 keep an object out of findTarget.
     */
    /*
     * timer: zeroed on every state change by setState2, armed by setMode from shortStats[1] or
     * with 80, and counted down by handleEvent.
     */
    /*
     * byteStats[0] is the phase updateState dispatches on (0 to 3), byteStats[2] the variant (5, 6
     * and 8 bypass the directional animations), byteStats[3] and byteStats[5] rows into the static
     * tables, byteStats[8] a gate on re-facing in phase 3.
     */
    /*
     * shortStats: slot meanings depend on which routine set drives the sprite; in updateState, 0
     * and 1 are the destination, 5 the behaviour bits, 7 and 8 the last seen player position (-1
     * when unknown), 12 and 13 marker link ids (-1 when none), and 18 an effect id.
     */
    /*
     * target: set by findTarget and cleared whenever the phase changes or the target stops
     * qualifying as attackable.
     */
    /*
     * TBL_PALETTE3 and TBL_PALETTE2 are both indexed by byteStats[2]: TBL_PALETTE3 gives the
     * radius beyond which the sprite closes in on the player, and TBL_PALETTE2 gives the standoff
     * distance it steers to.
     */
    /*
     * TBL_ANIMATION_DATA: one row per byteStats[3], holding four bytes per mode; applyFrame reads
     * the first as sprite index and the second as base animation.
     */
    /*
     * TBL_ANIMATION_TIMES and TBL_ANIMATION_TIMES_ORIGIN are indexed first by a row from byteStats
     * (3 for TBL_ANIMATION_TIMES, 5 for TBL_ANIMATION_TIMES_ORIGIN) and then by state;
     * setHighlight passes both values to setDetail.
     */

    // One AI step; returns -1 when an action was taken this tick, otherwise 0.
    private int updateState() {
        // The squared distance is compared with squared radii, so 10000 means 100 units and 6400
        // means 80 units.
        int dx = GameEngine.player.posX - this.posX;
        int dy = GameEngine.player.posY - this.posY;
        int distSq = (dx * dx) + (dy * dy);
        if (this.byteStats[0] == 0) {
            // With bit 16, first try to resume the marker in shortStats[12]: if it can be seen,
            // its position becomes the destination and the phase becomes 1; otherwise the links
            // are released.
            if ((this.shortStats[5] & 16) != 0) {
                if (this.shortStats[12] != -1) {
                    Sprite s = GameEngine.findUnitById(this.shortStats[12]);
                    if (canReach2(s)) {
                        this.shortStats[0] = (short) s.posX;
                        this.shortStats[1] = (short) s.posY;
                        this.byteStats[0] = 1;
                        setState2(2);
                        return -1;
                    }
                    clearChain();
                }
                // Seeing the player (outside gameMode 3) enters phase 1 directly, facing the
                // player.
                if (canReach2(GameEngine.player) && GameEngine.eventX != 3) {
                    setState2(1);
                    engage(GameEngine.player);
                    this.byteStats[0] = 1;
                    return -1;
                }
            } else if ((this.shortStats[5] & 32) != 0 && distSq <= 10000 && GameEngine.eventX != 3 && (this.shortStats[2] > 0 || this.shortStats[0] != this.posX || this.shortStats[1] != this.posY)) {
                // Reached with bit 32 when the player is within 100 units and the sprite either
                // has a leader id in shortStats[2] or is away from its destination; it starts
                // moving in phase 2.
                setState2(2);
                this.byteStats[0] = 2;
                return -1;
            }
            // Bit 4 with a found target enters phase 3, recording in shortStats[10..11] where the
            // engagement began.
            if ((this.shortStats[5] & 4) != 0 && findTarget()) {
                engage(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            }
            // Mask 65 covers bits 1 and 64, the two hasTrigger tests; within 80 units the sprite
            // faces the player without changing phase.
            if ((this.shortStats[5] & 65) != 0 && distSq <= 6400 && shouldAlert()) {
                engage(GameEngine.player);
                return -1;
            } else if ((this.shortStats[5] & 2) != 0 && this.state != 2 && this.timer == 0) {
                // Bit 2 restarts movement only while the timer is zero and the sprite is not
                // already in state 2.
                setState2(2);
                return -1;
            } else if (this.state == 1) {
                // No rule fired; a sprite in state 1 takes its idle step, and any other state
                // returns 0.
                updateIdle();
                return -1;
            } else {
                return 0;
            }
        } else if (this.byteStats[0] == 1) {
            // Phase 1 follows the player while bit 16 is set.
            if ((this.shortStats[5] & 16) != 0) {
                // Without line of sight, or in gameMode 3, the sprite follows a chain of markers
                // instead of steering at the player.
                if (!canReach2(GameEngine.player) || GameEngine.eventX == 3) {
                    if (this.shortStats[12] != -1 && this.shortStats[13] != -1) {
                        Sprite owner = GameEngine.findUnitById(this.shortStats[13]);
                        // In gameMode 3 the owner gets flag 16, which makes the next test skip the
                        // owner.
                        if (GameEngine.eventX == 3 && owner != null) {
                            owner.flags |= 16;
                        }
                        if (owner != null && (owner.flags & 16) == 0) {
                            if (!owner.canReach2(GameEngine.player)) {
                                // Owner blind to the player: a new marker at the last seen point
                                // is chained onto the owner, but only when both coordinates differ
                                // from the owner's.
                                if (owner.posX != this.shortStats[7] && owner.posY != this.shortStats[8]) {
                                    short newMark = (short) spawnMarker(owner, this.shortStats[7], this.shortStats[8]);
                                    owner.shortStats[2] = newMark;
                                    this.shortStats[13] = newMark;
                                }
                            } else {
                                // Owner sees the player but is beyond the TBL_PALETTE3 radius: a
                                // marker is placed TBL_PALETTE2 units from the player toward
                                // the owner, with sin and cos in 16.16 fixed point, so sin 65536
                                // and distance 40 give an x offset of 40.
                                int markDx = owner.posX - GameEngine.player.posX;
                                int markDy = owner.posY - GameEngine.player.posY;
                                if ((markDx * markDx) + (markDy * markDy) > this.TBL_PALETTE3[this.byteStats[2]] * this.TBL_PALETTE3[this.byteStats[2]]) {
                                    int angle2 = GameEngine.atan2(markDy, markDx);
                                    short px = (short) (GameEngine.player.posX + ((this.TBL_PALETTE2[this.byteStats[2]] * GameEngine.sin(angle2)) / 65536));
                                    short py = (short) (GameEngine.player.posY + ((this.TBL_PALETTE2[this.byteStats[2]] * GameEngine.cos(angle2)) / 65536));
                                    short newMark2 = (short) spawnMarker(owner, px, py);
                                    owner.shortStats[2] = newMark2;
                                    this.shortStats[13] = newMark2;
                                }
                                // The sighting is stored so a later loss of sight has a point to
                                // head for.
                                this.shortStats[7] = (short) GameEngine.player.posX;
                                this.shortStats[8] = (short) GameEngine.player.posY;
                            }
                        } else if (owner == null) {
                            // The owner marker vanished, so the links are released and the tick
                            // counts as an action.
                            clearChain();
                            return -1;
                        }
                    } else {
                        // The -1 sentinel means the player was never seen, so there is nowhere to
                        // go yet.
                        if (this.shortStats[7] == -1 || this.shortStats[8] == -1) {
                            return -1;
                        }
                        // gameMode 3 keeps the sprite within half the standoff distance; with
                        // TBL_PALETTE2 60, maxDist is 30, so a new marker is placed once the
                        // sprite is more than 900 squared units from the last seen point.
                        if (GameEngine.eventX == 3) {
                            int dx2 = this.posX - this.shortStats[7];
                            int dy2 = this.posY - this.shortStats[8];
                            int maxDist = this.TBL_PALETTE2[this.byteStats[2]] >> 1;
                            if ((dx2 * dx2) + (dy2 * dy2) > maxDist * maxDist) {
                                int angle = GameEngine.atan2(dy2, dx2);
                                short nx = (short) ((GameEngine.sin(angle) * maxDist) / 65536 + GameEngine.player.posX);
                                short ny = (short) ((GameEngine.cos(angle) * maxDist) / 65536 + GameEngine.player.posY);
                                short mark = (short) spawnMarker(this, nx, ny);
                                this.shortStats[0] = nx;
                                this.shortStats[1] = ny;
                                this.shortStats[12] = mark;
                                this.shortStats[13] = mark;
                                this.shortStats[7] = -1;
                                this.shortStats[8] = -1;
                            }
                        } else {
                            // Outside gameMode 3, the sprite heads straight for the last seen
                            // point, which becomes both ends of a new link chain.
                            short mark2 = (short) spawnMarker(this, this.shortStats[7], this.shortStats[8]);
                            this.shortStats[0] = this.shortStats[7];
                            this.shortStats[1] = this.shortStats[8];
                            this.shortStats[12] = mark2;
                            this.shortStats[13] = mark2;
                        }
                    }
                    // Movement continues, yet 0 is returned even when markers were placed this
                    // tick.
                    if (this.state != 2) {
                        setState2(2);
                    }
                    return 0;
                }
                // Visible player: any marker chain is dropped and the player is tracked directly.
                if (this.shortStats[12] != -1) {
                    clearChain();
                }
                this.shortStats[7] = (short) GameEngine.player.posX;
                this.shortStats[8] = (short) GameEngine.player.posY;
                // Beyond the TBL_PALETTE3 radius the destination becomes the standoff point; inside
                // it, a moving sprite keeps moving and a still one falls through to target search.
                if (distSq > this.TBL_PALETTE3[this.byteStats[2]] * this.TBL_PALETTE3[this.byteStats[2]]) {
                    steerTowardPlayer();
                    if (this.state != 2) {
                        setState2(2);
                    }
                    return 0;
                }
                if (this.state == 2) {
                    return 0;
                }
            }
            // Same target switch as phase 0: engage, reset the timer, record the start point and
            // enter phase 3.
            if ((this.shortStats[5] & 4) != 0 && findTarget()) {
                engage(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            }
        } else {
            // Phase 2 restarts movement while the bit 32 conditions hold and leaves only when bit
            // 4 finds a target.
            if (this.byteStats[0] == 2) {
                if ((this.shortStats[5] & 32) != 0 && distSq < 10000 && GameEngine.eventX != 3 && ((this.shortStats[2] > 0 || this.shortStats[0] != this.posX || this.shortStats[1] != this.posY) && this.state != 2)) {
                    setState2(2);
                }
                if ((this.shortStats[5] & 4) == 0 || !findTarget()) {
                    return 0;
                }
                engage(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            } else if (this.byteStats[0] != 3) {
                // Phase values other than 0 to 3 do nothing.
                return 0;
            } else {
                // Phase 3 falls back to pursuit when the player is visible but beyond the
                // TBL_PALETTE3 radius, dropping the target.
                if ((this.shortStats[5] & 16) != 0 && distSq > this.TBL_PALETTE3[this.byteStats[2]] * this.TBL_PALETTE3[this.byteStats[2]] && GameEngine.eventX != 3 && canReach2(GameEngine.player)) {
                    this.byteStats[0] = 1;
                    this.target = null;
                    this.shortStats[7] = (short) GameEngine.player.posX;
                    this.shortStats[8] = (short) GameEngine.player.posY;
                    steerTowardPlayer();
                    if (this.state != 2) {
                        setState2(2);
                        return 0;
                    }
                    return 0;
                } else if ((this.shortStats[5] & 32) != 0 && distSq < 10000 && GameEngine.eventX != 3) {
                    // Near the player with bit 32, the sprite returns to phase 2 with the
                    // destination cleared to -1.
                    this.shortStats[0] = -1;
                    this.shortStats[1] = -1;
                    this.byteStats[0] = 2;
                    this.target = null;
                    if (this.state != 2) {
                        setState2(2);
                        return 0;
                    }
                    return 0;
                } else if (this.state != 1) {
                    // Only state 1 re-evaluates the target; any other state lets the current
                    // action run.
                    return 0;
                } else {
                    // Drop a target that is flagged off or no longer in an attackable state
                    if (this.target != null && ((this.target.flags & 1024) != 0 | !((this.target.kind == 12 && this.target.state != 0 && this.target.state != 16 && this.target.state != 3 && this.target.state != 12 && this.target.state != 13) || (this.target.kind == 33 && this.target.isUnboundHunting()) || this.target.kind == 31 || this.target.kind == 32 || this.target.kind == 35))) {
                        this.target = null;
                    }
                    // While the path stays clear the attack continues, and the sprite re-faces and
                    // enters state 6 only while byteStats[8] is at most zero.
                    if (this.target != null && isClearOf(this.target)) {
                        if (this.byteStats[8] <= 0) {
                            faceTarget(this.target);
                            setState2(6);
                        }
                        return -1;
                    }
                    // Target lost: search for another one, or drop back to phase 0 when none is
                    // found.
                    this.target = null;
                    if (findTarget()) {
                        engage(this.target);
                        this.timer = 0;
                        this.byteStats[8] = 0;
                    } else {
                        this.byteStats[0] = 0;
                    }
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * True only when neither traceLine with mode 3 nor traceRay with mode 6 returns true; the XOR
     * with true negates their OR.
     */
    private boolean canReach2(Sprite s) {
        return (GameEngine.traceLine(this.posX, this.posY, s.posX, s.posY, 3) | GameEngine.traceRay(this.posX, this.posY, s.posX, s.posY, 6)) ^ true;
    }

    /**
     * The destination lies TBL_PALETTE2[byteStats[2]] units from the player along the angle
     * from the player to this sprite; with distance 50 and sin 32768 the x offset is
     * 50*32768/65536 = 25.
     */
    private void steerTowardPlayer() {
        int dx = this.posX - GameEngine.player.posX;
        int dy = this.posY - GameEngine.player.posY;
        int angle = GameEngine.atan2(dy, dx);
        int tx = GameEngine.player.posX + ((this.TBL_PALETTE2[this.byteStats[2]] * GameEngine.sin(angle)) / 65536);
        int ty = GameEngine.player.posY + ((this.TBL_PALETTE2[this.byteStats[2]] * GameEngine.cos(angle)) / 65536);
        this.shortStats[0] = (short) tx;
        this.shortStats[1] = (short) ty;
    }

    private void faceTarget(Sprite s) {
        setFacing(quadrantOf(s.posX - this.posX, s.posY - this.posY));
    }

    /**
     * Variants 5, 6 and 8 keep their own animations; the others face the target and use animation
     * 4 plus getFacing, as setState2 does for states 0 to 3.
     */
    public final void engage(Sprite target2) {
        if (this.byteStats[2] != 8 && this.byteStats[2] != 5 && this.byteStats[2] != 6) {
            faceTarget(target2);
            startAnimation(4 + getFacing());
        }
    }

    /**
     * Keeps an existing target; otherwise it scans objects linearly for the nearest candidate
     * within 320 units (102400 is 320 squared) that has a clear path. The strict less-than keeps
     * the earlier of two equal distances. A candidate with bit 16384 qualifies only when it has no
     * target or its target carries a bit of 196608.
     */
    private boolean findTarget() {
        if (this.target != null) {
            return true;
        }
        Sprite found = null;
        int bestDist = -1;
        for (int i = GameEngine.frameTick; i < GameEngine.frameCount; i++) {
            Sprite s = GameEngine.objects[i];
            if (s != null && (s.flags & 57344) != 0
                    && ((s.flags & 16384) == 0 || s.target == null || (s.target.flags & 196608) != 0) && (s.flags & 16) == 0
                    && (s.flags & 1024) == 0 && isPassable(s.posX, s.posY)) {
                int dx = s.posX - this.posX;
                int dy = s.posY - this.posY;
                int dist = (dx * dx) + (dy * dy);
                if ((found == null || dist < bestDist) && dist < 102400 && isClearOf(s)) {
                    found = s;
                    bestDist = dist;
                }
            }
        }
        this.target = found;
        if (this.target != null) {
            return true;
        }
        return false;
    }

    /**
     * True when testPath with mode 1 returns false.
     */
    private boolean isClearOf(Sprite s) {
        return !GameEngine.testPath(this.posX, this.posY, s.posX, s.posY, 1);
    }

    /**
     * Saves the current state into shortStats[4].
     */
    private void storeState() {
        this.shortStats[4] = (short) this.state;
    }

    /**
     * shortStats[2] holds the id of the current leader waypoint and shortStats[3] counts calls
     * spent on it. With master.shortStats[0] = 3, the count reaches 4 on the fourth call and the
     * sprite advances to master.shortStats[2]; it also advances at once when active is false. The
     * state block in master.shortStats[1] fires only on the first call at a waypoint. When the
     * next id is not found, the count is left as it is.
     */
    private void followLeader(boolean active) {
        Sprite master;
        if (this.shortStats[2] > 0 && (master = GameEngine.findUnitById(this.shortStats[2])) != null) {
            if (master.shortStats[0] > 0) {
                this.shortStats[0] = (short) master.posX;
                this.shortStats[1] = (short) master.posY;
                setFacing(master.byteStats[0]);
            }
            if (this.shortStats[3] == 0 && master.shortStats[1] >= 0 && active) {
                GameEngine.setStateBlock(master.shortStats[1], 0, this.slot);
            }
            this.shortStats[3] = (short) (this.shortStats[3] + 1);
            if (this.shortStats[3] > master.shortStats[0] || !active) {
                this.shortStats[2] = master.shortStats[2];
                if (this.shortStats[2] > 0) {
                    Sprite next = GameEngine.findUnitById(this.shortStats[2]);
                    if (next != null) {
                        this.shortStats[0] = (short) next.posX;
                        this.shortStats[1] = (short) next.posY;
                        this.shortStats[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Bit 1 looks the slot up with binarySearch, where Integer.MIN_VALUE means not found and falls
     * back to shortStats[15]; a non-negative index counts as a trigger. Bit 64 counts only when
     * activeIds[2] is at most 0 and rangeIndex is below frameCounter.
     */
    private boolean hasTrigger() {
        boolean hasTrigger = false;
        short c = this.shortStats[5];
        if ((c & 1) != 0) {
            int index = GameEngine.binarySearch(0, this.slot);
            if (index == Integer.MIN_VALUE) {
                index = this.shortStats[15];
            }
            if (index >= 0) {
                hasTrigger = true;
            }
        }
        if ((c & 64) != 0) {
            int idx = Integer.MIN_VALUE;
            if ((c & 64) != 0) {
                if (GameEngine.activeIds[2] <= 0 && GameEngine.lineStart < GameEngine.lineCount) {
                    idx = GameEngine.getRangeLow(GameEngine.lineStart);
                }
            }
            if (idx != Integer.MIN_VALUE) {
                hasTrigger = true;
            }
        }
        return hasTrigger;
    }

    /**
     * Adding 23 before dividing by 45 rounds to the nearest of eight sectors: 30 degrees gives
     * 53/45 = 1, and 350 gives 373 % 360 = 13, which is sector 0.
     */
    private void turnToTarget() {
        int dx = this.shortStats[0] - this.posX;
        int dy = this.shortStats[1] - this.posY;
        int angle = (GameEngine.atan2(dy, dx) + 23) % 360;
        startAnimation(8 + (angle / 45));
    }

    /**
     * An unchanged state returns at once so the running animation is not restarted. Leaving state
     * 10 removes the effect whose id is in shortStats[18], if its animId is 12.
     */
    public final void setState2(int newState) {
        if (this.state == newState) {
            return;
        }
        if (this.state == 10 && this.shortStats[18] != -1) {
            Sprite fx = GameEngine.findUnitById(this.shortStats[18]);
            if (fx != null && fx.animId == 12) {
                GameEngine.removeActor(fx);
            }
            this.shortStats[18] = -1;
        }
        this.timer = 0;
        // -4097 equals ~4096, so only bit 4096 is cleared; the states that need it set it again
        // below.
        this.flags &= -4097;
        this.state = newState;
        if (this.byteStats[2] == 8) {
            turnToTarget();
        } else if (this.byteStats[2] == 5) {
            startAnimation(0);
        } else if (this.byteStats[2] == 6) {
            if (this.state == 13) {
                startAnimation(2);
                this.flags |= 4096;
            } else if (this.state == 14) {
                startAnimation(1);
            } else {
                startAnimation(0);
            }
        } else {
            // Base animation plus getFacing per state: 0 to 3 use 4, 6 uses 8, 7 uses 12, 8 uses
            // 20, 4, 9 and 10 use 24, 11 uses 28; states 5 and 12 keep the current animation.
            switch (this.state) {
                case 0:
                    startAnimation(4 + getFacing());
                    return;
                case 1:
                    startAnimation(4 + getFacing());
                    return;
                case 2:
                    startAnimation(4 + getFacing());
                    return;
                case 3:
                    startAnimation(4 + getFacing());
                    return;
                case 4:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 5:
                    this.flags |= 4096;
                    return;
                case 6:
                    startAnimation(8 + getFacing());
                    this.flags |= 4096;
                    return;
                case 7:
                    startAnimation(12 + getFacing());
                    this.flags |= 4096;
                    return;
                case 8:
                    startAnimation(20 + getFacing());
                    return;
                case 9:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 10:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 11:
                    startAnimation(28 + getFacing());
                    return;
                case 12:
                    this.flags |= 4096;
                    // State 12 spawns an effect unit with 91 short slots. For byteStats[1] 7 it
                    // sits 10 units to the side, chosen by whether byteStats[2] is 1, and 30
                    // below; otherwise it sits 1 below. Its shortStats[2] keeps a handle to this
                    // sprite.
                    Sprite fx2 = GameEngine.findUnitById(GameEngine.allocateUnit(200));
                    fx2.shortStats = new short[91];
                    if (this.byteStats[1] == 7) {
                        if (this.byteStats[2] == 1) {
                            fx2.posX = this.posX - 10;
                        } else {
                            fx2.posX = this.posX + 10;
                        }
                        fx2.posY = this.posY + 30;
                    } else {
                        fx2.posX = this.posX;
                        fx2.posY = this.posY + 1;
                    }
                    // Slots 3 to 6 hold a box relative to the effect; with no secondary box the
                    // default is -4, -4, 4, 4, and otherwise the inflated box is used, shifted up
                    // by 15.
                    int[] self = getSecondaryBox();
                    fx2.speed = 1;
                    fx2.shortStats[0] = 4;
                    fx2.shortStats[1] = 15;
                    fx2.timer = 0;
                    fx2.shortStats[2] = (short) GameEngine.getHandle(this);
                    if (self == null) {
                        fx2.shortStats[3] = -4;
                        fx2.shortStats[4] = -4;
                        fx2.shortStats[5] = 4;
                        fx2.shortStats[6] = 4;
                    } else {
                        GameEngine.inflateRect(self, self);
                        fx2.shortStats[3] = (short) (self[0] - fx2.posX);
                        fx2.shortStats[4] = (short) ((self[1] - fx2.posY) - 15);
                        fx2.shortStats[5] = (short) (self[2] - fx2.posX);
                        fx2.shortStats[6] = (short) ((self[3] - fx2.posY) - 15);
                    }
                    fx2.shortStats[13] = 91;
                    fx2.shortStats[1] = 30;
                    // The box grows by 20 on the left, top and right and by 10 on the bottom, so
                    // the default becomes -24, -24, 24, 14.
                    short[] sArr = fx2.shortStats;
                    short s = sArr[3];
                    sArr = fx2.shortStats;
                    sArr[3] = (short) (s - 20);
                    sArr = fx2.shortStats;
                    s = sArr[4];
                    sArr = fx2.shortStats;
                    sArr[4] = (short) (s - 20);
                    sArr = fx2.shortStats;
                    s = sArr[5];
                    sArr = fx2.shortStats;
                    sArr[5] = (short) (s + 20);
                    sArr = fx2.shortStats;
                    s = sArr[6];
                    sArr = fx2.shortStats;
                    sArr[6] = (short) (s + 10);
                    this.shortStats[14] = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * True only for a non-8 variant with bit 8 set and positive shortStats[6] that is not in state
     * 12.
     */
    private boolean hasHealthBar() {
        return this.byteStats[2] != 8 && (this.shortStats[5] & 8) != 0 && this.shortStats[6] > 0 && this.state != 12;
    }

    /**
     * Any bit of 1048 in flags, state 0, or a player beyond 70 units (4900 squared) rules out an
     * alert. Two player checks then short-circuit: state 5 with resourceCounts[5] and player bit
     * 134217728, or shortStats[6] below half of shortStats[9] (with 30 the threshold is 15) with
     * resourceCounts[2] and bit 67108864. Otherwise the sprite needs nonzero behaviour bits and
     * hasTrigger.
     */
    private boolean shouldAlert() {
        if ((this.flags & 1048) != 0) {
            return false;
        }
        if (this.state == 0) {
            return false;
        }
        int dx = GameEngine.player.posX - this.posX;
        int dy = GameEngine.player.posY - this.posY;
        if ((dx * dx) + (dy * dy) > 4900) {
            return false;
        }
        if (this.state == 5 && GameEngine.resourceCounts[5] > 0 && (GameEngine.player.intStats[10] & 134217728) != 0) {
            return true;
        }
        if (this.state != 5 && this.state != 12 && this.shortStats[6] < this.shortStats[9] >> 1 && GameEngine.resourceCounts[2] > 0 && (GameEngine.player.intStats[10] & 67108864) != 0) {
            return true;
        }
        if (this.shortStats[5] == 0) {
            return false;
        }
        return hasTrigger();
    }

    /**
     * Turning off passes -1 and 0.
     */
    public final void setHighlight(boolean on) {
        if (on) {
            GameEngine.setDetail(TBL_ANIMATION_TIMES[this.byteStats[3]][this.state], TBL_ANIMATION_TIMES_ORIGIN[this.byteStats[5]][this.state]);
        } else {
            GameEngine.setDetail(-1, 0);
        }
    }

    /**
     * Event 0 moves a byteStats[1] 12 object along a chain of units whose current id is in
     * shortStats[0]; event 2 resets a type 13 object to mode 0.
     */
    private void handleEvent(int mask) {
        switch (mask) {
            case 0:
                switch (this.byteStats[1]) {
                    case 12: {
                        Sprite leader = GameEngine.findUnitById(this.shortStats[0]);
                        if (this.timer == 0) {
                            int dx2 = leader.posX - this.posX;
                            int dy2 = leader.posY - this.posY;
                            int absDx = Math.abs(dx2);
                            int absDy = Math.abs(dy2);
                            // Manhattan distance: 1 or less counts as arrived, up to 9 snaps onto
                            // the leader, and anything farther takes a step.
                            int dist = absDx + absDy;
                            boolean moved;
                            if (dist <= 1) {
                                moved = false;
                            } else if (dist <= 9) {
                                this.posX = leader.posX;
                                this.posY = leader.posY;
                                moved = true;
                            } else {
                                // Step 9 units along the dominant axis in 1/64 fixed point
                                int majorAxis = absDx > absDy ? absDx : absDy;
                                // With dx 30 and dy 10 the major axis is 30, stepX is (270<<6)/30
                                // = 576 and stepY is 192, so the sprite moves by 9 and 3.
                                int speed2 = 9;
                                int stepX2 = ((dx2 * speed2) << 6) / majorAxis;
                                int stepY2 = ((dy2 * speed2) << 6) / majorAxis;
                                this.posX = ((this.posX << 6) + stepX2) >> 6;
                                this.posY = ((this.posY << 6) + stepY2) >> 6;
                                moved = true;
                            }
                            // On arrival the sprite waits leader.shortStats[0] ticks, takes
                            // leader.shortStats[2] as its next id, and faces it using eight
                            // sectors.
                            if (!moved) {
                                this.timer = leader.shortStats[0];
                                this.shortStats[0] = leader.shortStats[2];
                                Sprite next = GameEngine.findUnitById(this.shortStats[0]);
                                if (next != null) {
                                    int dx3 = next.posX - this.posX;
                                    startAnimation(((GameEngine.atan2(next.posY - this.posY, dx3) + 23) % 360) / 45);
                                    return;
                                }
                            }
                            break;
                        }
                        // The countdown runs only on ticks that skipped movement, so a timer of 5
                        // holds the sprite for five ticks.
                        if (this.timer > 0) {
                            this.timer--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 2:
                switch (this.byteStats[1]) {
                    case 13:
                        setMode(0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void checkPlayer() {
        Sprite p = GameEngine.player;
        if (p != null) {
            int dx = p.posX - this.posX;
            int dy = p.posY - this.posY;
            // Tests whether the player lies inside an ellipse of half-axes 35 and 18: y is scaled
            // by 70/36 before atan2, and dividing by 131072 halves the 16.16 result, so sin 65536
            // gives px 35.
            int angle = GameEngine.atan2((p.posY - this.posY) * 70 / 36, p.posX - this.posX);
            int px = (70 * GameEngine.sin(angle)) / 131072;
            int py = (36 * GameEngine.cos(angle)) / 131072;
            // Inside the ellipse, gameMode 3 or 4 resets the engine to mode 0 and this object
            // enters mode 2; outside it nothing changes, and a missing player sets mode 0.
            if ((dx * dx) + (dy * dy) < (px * px) + (py * py)) {
                if (GameEngine.eventX == 4 || GameEngine.eventX == 3) {
                    GameEngine.setMode(0);
                }
                setMode(2);
                return;
            }
            return;
        }
        setMode(0);
    }

    /**
     * Sets the TBL_ANIMATION_TIMES_ORIGIN row in byteStats[5] (13 when resourceCounts[22] is positive), then
     * scans kind 2 objects of type 5 or 11 within a 12 unit box.
     */
    private void scanNearby() {
        if (GameEngine.resourceCounts[22] > 0) {
            this.byteStats[5] = 13;
        } else {
            this.byteStats[5] = 0;
        }
        for (int i = GameEngine.frameTick; i < GameEngine.frameCount; i++) {
            Sprite s = GameEngine.objects[i];
            if (s != null && s.kind == 2) {
                if (s.byteStats[1] == 5 || s.byteStats[1] == 11) {
                    // Type 11 in state 0 or 1 with a secondary box sets mode 2, and type 5 in
                    // state 0 sets mode 6; type 5 in state 1 matches here but changes nothing.
                    if ((s.state == 0 || s.state == 1) && s.getSecondaryBox() != null && s.posX <= this.posX + 12 && s.posX >= this.posX - 12 && s.posY <= this.posY + 12 && s.posY >= this.posY - 12) {
                        if (s.byteStats[1] == 11) {
                            this.byteStats[5] = 0;
                            setMode(2);
                            return;
                        } else if (s.state == 0) {
                            this.byteStats[5] = 0;
                            setMode(6);
                            return;
                        }
                    } else if ((s.state == 4 || s.state == 5) && s.byteStats[1] == 5 && computeBounds(s.spriteIndex, 9, 0, s.posX, s.posY) != null && s.posX <= this.posX + 12 && s.posX >= this.posX - 12 && s.posY <= this.posY + 12 && s.posY >= this.posY - 12) {
                        // Type 5 in state 4 or 5 with a mode 9 box only clears the row; the scan
                        // goes on and ends in mode 0.
                        this.byteStats[5] = 0;
                    }
                }
            }
        }
        setMode(0);
    }

    /**
     * Only type 6 reacts: alerting moves states 0 and 3 to mode 1, and clearing moves states 1 and
     * 2 to mode 3.
     */
    public final void setAlerted(boolean alerted) {
        if (this.byteStats[1] == 6) {
            if (alerted) {
                if (this.state == 0 || this.state == 3) {
                    setMode(1);
                }
            } else if (this.state == 1 || this.state == 2) {
                setMode(3);
            }
        }
    }

    /**
     * Reads four bytes per mode from the TBL_ANIMATION_DATA row. A type 12 object with a leader id always
     * takes the sprite index and faces the leader in eight sectors (sector 0 when the leader is
     * not found).
     */
    private void applyFrame(int state) {
        byte[] s = TBL_ANIMATION_DATA[this.byteStats[3]];
        int index = state << 2;
        if (this.byteStats[1] == 12 && this.shortStats[0] != -1) {
            this.spriteIndex = s[index];
            Sprite s2 = GameEngine.findUnitById(this.shortStats[0]);
            int facing2 = 0;
            if (s2 != null) {
                int dx = s2.posX - this.posX;
                facing2 = (GameEngine.atan2(s2.posY - this.posY, dx) + 23) % 360;
            }
            startAnimation(facing2 / 45);
        } else if (s[index] != -1 && s[index + 1] != -1) {
            // Both bytes must differ from -1; the animation is the base plus byteStats[2].
            this.spriteIndex = s[index];
            startAnimation(s[index + 1] + this.byteStats[2]);
        }
    }

    /**
     * Same-mode calls return early. applyFrame runs before state changes, then timers are armed
     * according to byteStats[0] and byteStats[1].
     */
    public final void setMode(int mode) {
        if (this.state == mode) {
            return;
        }
        applyFrame(mode);
        switch (this.byteStats[0]) {
            case 0:
                if (this.byteStats[1] != 11 && mode == 2) {
                    this.timer = this.shortStats[1];
                    break;
                }
                break;
            case 1:
                switch (this.byteStats[1]) {
                    case 4:
                        if (mode == 1) {
                            this.timer = 80;
                            break;
                        }
                        break;
                    case 5:
                        if (mode == 4) {
                            this.timer = this.shortStats[1];
                            break;
                        }
                        break;
                }
                break;
            case 2:
                switch (this.byteStats[1]) {
                    case 8:
                        if (mode != 4) {
                            if (mode == 2) {
                                this.intStats[12] = this.slot;
                                break;
                            }
                        } else {
                            this.timer = this.shortStats[1];
                            break;
                        }
                        break;
                }
        }
        this.state = mode;
        // Entering the mode stored in shortStats[6] fires a state block whose index comes from
        // binarySearch on the cursor sprite in phase 3, falling back to shortStats[7]; it fires
        // only when the index is positive.
        if (this.state == this.shortStats[6]) {
            int index = Integer.MIN_VALUE;
            if (this.byteStats[0] == 3) {
                index = GameEngine.binarySearch(0, GameEngine.opponent.slot);
            }
            if (index == Integer.MIN_VALUE) {
                index = this.shortStats[7];
            }
            if (index > 0) {
                GameEngine.setStateBlock(index, this.slot, 0);
            }
        }
    }
}
