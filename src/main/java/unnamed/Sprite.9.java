/*
 * Sprite holds one actor's state and runs its behaviour once per game tick. Position, state and a
 * timer sit in plain fields, while most counters, flags and coordinates live in the parallel
 * byteStats, shortStats and intStats arrays, indexed by fixed slot numbers. tickBehavior is the
 * per-tick driver. It first counts down the effect timers and keeps the status bits in
 * byteStats[16], then advances the animation and updates the target and the alert mode in
 * byteStats[2]. Last, it dispatches on state 0 to 16, and many handlers hand movement to
 * stepTowardTarget. Static tables indexed by byteStats[8] supply step lengths, distances and
 * attack sequences.
 */
package unnamed;

/**
 * All actors share this one final type: dropped items are built with new Sprite(19) and effects
 * come from GameEngine.createSprite(204), so different behaviour comes only from field values such
 * as kind, flags and byteStats[8].
 */
public final class Sprite implements ViewMetrics {

    /*
     * kind: targets with kind 0 are handled apart: a target of another kind is swapped for the
     * player when rangeCategory(player) is 0, while a kind-0 target makes the alert countdown run
     * down while the sprite is inactive.
     */
    /*
     * slot: in the linked-chain walk, the slot of the first link is kept, so that reaching that
     * slot again ends the loop on a circular chain.
     */
    /*
     * flags: bit 0x40 makes tickBehavior return before anything runs, and bit 32 freezes the
     * countdowns in byteStats[18], [20] and [4]. On a target, bits 0x30000 allow the blink
     * reposition in states 4 and 6, and bit 16384 blocks the cast chosen in state 8.
     */
    /* intStats: [0] is the drop bitmask used on removal. */
    /*
     * target: replaced by the player when the relation is 0. It is set to null when isAlive
     * fails, when a grace countdown expires, and in game mode 3 when it is the player.
     */
    /*
     * TBL_STATE_AFTER_EFFECTS: indexed by byteStats[8]. Column 0 is the walking step length in
     * state 2, and the column picked by timingSlotFor gives the cast duration loaded into
     * byteStats[14] in state 8.
     */
    /*
     * TBL_STATE_POSITIONS: indexed by byteStats[8]. The three columns give the distances passed to
     * findSpotAlongAngles: column 0 when the relation is 0, column 2 otherwise, and column 1 for
     * the retreat step; columns 1 and 0 are also the bounds for randomRange.
     */
    /*
     * TBL_STATE_TRANSITIONS[byteStats[8]][byteStats[0]] is a sequence of frame codes. State 6 reads
     * the entry after index byteStats[1], and a code of 0 or 1 there means another hit follows.
     */

    // ---- State handlers ----

    private void tickBehavior() {
        // Returning here also skips timer++, so a sprite with this flag set neither ages nor
        // counts down any of its timers.
        if ((flags & 0x40) != 0) return;
        Sprite sprite = this;
        // Only the lowest bit of timer is read, by the throttle that runs on odd ticks below.
        sprite.timer++;

        // shortStats[12] counts down once per tick. While it is positive, moveIndicators(2) is called
        // whenever shortStats[8] is not -1, and refreshIndicators runs once, on the tick it reaches 0.
        // For example, a start of 3 gives 2, 1, then 0 and the clear.
        if (sprite.shortStats[12] > 0) {
            sprite.shortStats[12]--;
            if (sprite.shortStats[8] != -1) {
                sprite.moveIndicators(2);
            }
            if (sprite.shortStats[12] == 0) {
                sprite.refreshIndicators();
            }
        }

        // Bit 4 is read before the reset in the else branch can wipe byteStats[16], and it is
        // restored after that, so bit 4 always survives the reset.
        boolean savedFlag2 = (sprite.byteStats[16] & 4) != 0;

        // While shortStats[11] is positive the status byte is kept. Once it is 0 or less, only
        // bits 8, 4 and 2 survive each tick. For example, 15 becomes 0, then 10, then 14, so bit 1
        // is lost.
        if (sprite.shortStats[11] > 0) {
            sprite.shortStats[11]--;
            if (sprite.shortStats[7] != -1) {
                sprite.moveIndicators(4);
            }
        } else {
            // Clear the status flags except bits 8 and 2.
            boolean savedAttackPending = (sprite.byteStats[16] & 8) != 0;
            boolean savedFlag2b = (sprite.byteStats[16] & 2) != 0;
            sprite.byteStats[16] = 0;
            if (savedAttackPending) {
                sprite.byteStats[16] |= 8;
            }
            if (savedFlag2b) {
                sprite.byteStats[16] |= 2;
            }
        }

        // Every tick with bit 4 set also calls moveIndicators(1), unless shortStats[9] is -1.
        if (savedFlag2) {
            sprite.byteStats[16] |= 4;
            if (sprite.shortStats[9] != -1) {
                sprite.moveIndicators(1);
            }
        }

        // While status bit 4 is set, the rest only runs on odd ticks.
        if ((byteStats[16] & 4) != 0 && (timer & 1) == 0) {
            // The countdowns above still run on even ticks, so they keep full speed while
            // animation, the target logic and the state handlers run at half rate.
            return;
        }

        // This reduces to: animate when shortStats[12] is not positive, or when the state is 1, 8
        // or 10 regardless of shortStats[12].
        if (shortStats[12] <= 0 || (shortStats[12] > 0 && (
                state == 1 || state == 8 || state == 10))) {
            advanceAnimation();
        }

        // The block opened here covers the target refresh, the alert mode, the counters, the
        // anchor and the partner link, and is skipped in states 0 and 3. The state switch after it
        // runs in every state.
        if (state != 0 && state != 3) {
        Sprite sprite2 = this;
        if (sprite2.isActive()) {
            Sprite sprite3 = sprite2;
            // Clearing cooldowns byteStats[18] and [20] lets the sprite act on the player on this
            // same pass, without waiting out an earlier delay.
            if (sprite3.target != null && sprite3.target.kind != 0) {
                Sprite present = sprite3;
                int relation = present.rangeCategory(GameEngine.player);
                if (relation == 0) {
                    present.target = GameEngine.player;
                    present.byteStats[18] = 0;
                    present.byteStats[20] = 0;
                }
            }
            Sprite sprite4 = sprite2;
            // A target that fails isAlive is dropped, and acquireTarget is tried at once, so
            // the sprite does not stay idle for a tick.
            if (sprite4.target != null && !sprite4.isAlive(sprite4.target)) {
                sprite4.target = null;
                sprite4.acquireTarget();
            }
        }
        // byteStats[2] is the alert mode, and byteStats[25] is its grace countdown, set to 30
        // whenever mode 1 is entered or refreshed. Mode 2 with a target, or mode 0 with one, moves
        // to mode 1. Mode 2 with no target falls back to 0 once byteStats[20] has run out.
        if (GameEngine.eventX == 3 && sprite2.target == GameEngine.player) {
            sprite2.byteStats[2] = 0;
            sprite2.byteStats[25] = 0;
            sprite2.target = null;
        } else if (sprite2.byteStats[2] == 2) {
            if (sprite2.target == null) {
                if (sprite2.byteStats[20] <= 0) {
                    sprite2.byteStats[2] = 0;
                    sprite2.byteStats[25] = 0;
                    sprite2.target = null;
                }
            } else {
                sprite2.byteStats[2] = 1;
                sprite2.byteStats[25] = 30;
            }
        } else if (sprite2.byteStats[2] == 0) {
            if (sprite2.target != null) {
                sprite2.byteStats[2] = 1;
                sprite2.byteStats[25] = 30;
            }
        } else if (sprite2.byteStats[2] == 1) {
            // In mode 1 the grace countdown is frozen during states 12, 13 and 14. Because the
            // test is below 0, a value of 30 expires on the 31st evaluated tick, which is later in
            // real ticks while the half-rate throttle is active.
            if (sprite2.state != 14 && sprite2.state != 13) {
                if (sprite2.state == 12) {
                } else if (sprite2.target != null && sprite2.target.kind == 0
                        && !sprite2.isActive() && sprite2.state != 0
                        && sprite2.state != 3) {
                    // Expiry here drops only the target and leaves the mode at 1, so the next
                    // evaluated tick takes the no-target branch, which still has the countdown
                    // below 0 and sets the mode to 0 at once.
                    sprite2.byteStats[25]--;
                    if (sprite2.byteStats[25] < 0) {
                        sprite2.target = null;
                    }
                } else if (sprite2.target == null) {
                    sprite2.byteStats[25]--;
                    if (sprite2.byteStats[25] < 0) {
                        sprite2.byteStats[2] = 0;
                        if (sprite2.shortStats[4] > 0) {
                            // advanceWaypoint runs before the checks, so traceLine and testPath see
                            // the current link. The flag becomes true as soon as either check
                            // returns false, first for the starting point and then for each later
                            // link.
                            sprite2.advanceWaypoint();
                            Sprite sprite5 = sprite2;
                            boolean canReach;
                            // Follow the linked chain until a check fails, the chain ends or loops.
                            if (!GameEngine.traceLine(sprite2.shortStats[0], sprite2.shortStats[1], sprite5.posX, sprite5.posY, 3)) {
                                canReach = true;
                            } else if (!GameEngine.testPath(sprite5.shortStats[0], sprite5.shortStats[1],
                                    sprite5.posX, sprite5.posY, 6)) {
                                canReach = true;
                            } else {
                                canReach = false;
                                Sprite find = GameEngine.findUnitById(sprite5.shortStats[4]);
                                if (find != null) {
                                    int startSlot = find.slot;
                                    while (true) {
                                        if (find.shortStats[2] < 0) break;
                                        sprite5.advanceWaypoint();
                                        find = GameEngine.findUnitById(sprite5.shortStats[4]);
                                        // The slot comparison ends the walk on a circular chain
                                        // that would otherwise never reach a negative
                                        // shortStats[2].
                                        if (find == null || find.slot == startSlot) break;
                                        if (!GameEngine.traceLine(sprite2.shortStats[0], sprite2.shortStats[1], sprite5.posX, sprite5.posY, 3)
                                                || !GameEngine.testPath(sprite5.shortStats[0], sprite5.shortStats[1], sprite5.posX, sprite5.posY, 6)) {
                                            canReach = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Only when the flag is set does the sprite move on. It advances
                            // shortStats[4] to the next id, loads its wait from that link's
                            // shortStats[0], then turns and walks there in state 2.
                            Sprite found = canReach ? GameEngine.findUnitById(sprite2.shortStats[4]) : null;
                            if (found != null) {
                                sprite2.shortStats[4] = found.shortStats[2];
                                Sprite follow = GameEngine.findUnitById(sprite2.shortStats[4]);
                                // The short is narrowed to a byte, so link values above 127 wrap
                                // to negative and the wait then counts as already over.
                                sprite2.byteStats[20] = (byte) follow.shortStats[0];
                                sprite2.setDestination((short) follow.posX, (short) follow.posY);
                                sprite2.setFacing(quadrantOf(sprite2.shortStats[0] - sprite2.posX, sprite2.shortStats[1] - sprite2.posY));
                                sprite2.setState(2);
                            }
                        }
                    }
                } else {
                    sprite2.byteStats[25] = 30;
                }
            }
        }

        Sprite sprite6 = this;
        // byteStats[15] counts down to 0 on every evaluated tick, whatever the mode or flags.
        if (byteStats[15] > 0) {
            sprite6.byteStats[15]--;
        }

        // In mode 1 all three cooldowns fall by one per tick, and in mode 2 only byteStats[20]
        // does. None of them goes below 0 here.
        if ((sprite6.flags & 32) == 0) {
            if (sprite6.byteStats[2] == 1) {
                if (sprite6.byteStats[18] > 0) {
                    sprite6.byteStats[18]--;
                }
                if (sprite6.byteStats[20] > 0) {
                    sprite6.byteStats[20]--;
                }
                if (sprite6.byteStats[4] > 0) {
                    sprite6.byteStats[4]--;
                }
            } else if (sprite6.byteStats[2] == 2 && sprite6.byteStats[20] > 0) {
                sprite6.byteStats[20]--;
            }
        }

        // shortStats[3] falls by one per tick toward shortStats[2] and stops there. A value
        // already at or below it is left alone.
        if (sprite6.shortStats[3] > sprite6.shortStats[2]) {
            sprite6.shortStats[3]--;
        }

        Sprite sprite7 = this;
        // The anchor of the current frame is cached in shortStats[13] and [14], and state 11
        // spawns its effect 40 units above that point.
        int overhead = GameEngine.sprites[sprite7.spriteIndex].getFrameIndex(sprite7.animId, sprite7.animStep);
        int[] pair = GameEngine.sprites[sprite7.spriteIndex].anchorPoint(overhead, sprite7.posX, sprite7.posY, 0);
        sprite7.shortStats[13] = (short) pair[0];
        sprite7.shortStats[14] = (short) pair[1];

        // While isRecovering holds, the partner whose id is in shortStats[10] is kept one unit
        // below this sprite each tick. Otherwise the link is cleared to -1, so later lookups find
        // nothing.
        if (sprite7.isRecovering()) {
            Sprite partner = GameEngine.findUnitById(sprite7.shortStats[10]);
            if (partner != null) {
                partner.posX = sprite7.posX;
                partner.posY = sprite7.posY + 1;
            }
        } else {
            sprite7.shortStats[10] = (short) -1;
        }
        }

        // Animation ids are a base plus getFacing(): 0 and 48 for walking, 4 for turning or
        // waiting, and 8, 12 and 36 for the attack phases. Each turning handler saves animStep
        // across startAnimation so that the frame is not reset.
        switch (state) {
            case 0:
                break;
            case 1: {
                Sprite sprite7 = this;
                // Searching only while isActive() means an inactive sprite in state 1 only acts on
                // a target it already holds.
                if (target == null && sprite7.isActive()) {
                    sprite7.acquireTarget();
                }
                if (target != null && sprite7.canReach(target, sprite7.posX, sprite7.posY)) {
                    boolean inRange = sprite7.isWithinAttackRange(target);
                    // Nothing is done while the partner link is live, while flag 32 is set or in
                    // mode 2. Otherwise the order is: attack when ready and in range, reposition
                    // when out of range, attack when ready, then retreat when byteStats[24] bit 8
                    // allows it.
                    if (!sprite7.isRecovering()
                            && (sprite7.flags & 32) == 0
                            && sprite7.byteStats[2] != 2) {
                        if (sprite7.byteStats[2] == 1 && sprite7.byteStats[18] <= 0
                                && sprite7.canTarget(target) && inRange) {
                            sprite7.updateAttack();
                        } else if (!inRange) {
                            if (sprite7.byteStats[2] == 1) {
                                // findSpotAlongAngles gets nine offsets from 60 down to -60 in
                                // steps of 15. The relation picks distance column 0 or column 2,
                                // and when no spot is found the sprite attacks from where it
                                // stands.
                                int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                                int level;
                                if (sprite7.rangeCategory(target) == 0) {
                                    level = TBL_STATE_POSITIONS[sprite7.byteStats[8]][0];
                                } else {
                                    level = TBL_STATE_POSITIONS[sprite7.byteStats[8]][2];
                                }
                                short[] spot = sprite7.findSpotAlongAngles(level, target, angles, true);
                                if (spot != null) {
                                    sprite7.setDestination(spot[0], spot[1]);
                                    if (sprite7.rangeCategory(target) == 0) {
                                        // byteStats[13] marks an approach made while the relation
                                        // is 0. State 2 then walks 3 units further per step and
                                        // uses the walk animation based at 48.
                                        sprite7.byteStats[13] = 1;
                                    } else {
                                        sprite7.byteStats[13] = 0;
                                    }
                                    sprite7.setState(2);
                                } else {
                                    sprite7.updateAttack();
                                }
                            }
                        } else if (sprite7.byteStats[2] == 1 && sprite7.byteStats[18] <= 0) {
                            sprite7.updateAttack();
                        } else if ((sprite7.byteStats[24] & 8) != 0
                                && sprite7.byteStats[20] <= 0) {
                            int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                            short[] spot = sprite7.findSpotAlongAngles(
                                    TBL_STATE_POSITIONS[sprite7.byteStats[8]][1],
                                    target, angles, true);
                            if (spot != null) {
                                sprite7.setDestination(spot[0], spot[1]);
                                if (sprite7.rangeCategory(target) == 0) {
                                    sprite7.byteStats[13] = 1;
                                } else {
                                    sprite7.byteStats[13] = 0;
                                }
                                sprite7.setState(2);
                                if (sprite7.byteStats[8] == 3) {
                                    // This is the wait after the retreat: the full byteStats[11]
                                    // for kind 3 and a quarter for the others. For example, 40
                                    // gives 40 or 10.
                                    sprite7.byteStats[20] = sprite7.byteStats[11];
                                } else {
                                    sprite7.byteStats[20] = (byte) (sprite7.byteStats[11] >> 2);
                                }
                            }
                        }
                    }
                } else {
                    // With no reachable target, a sprite in mode 0 with a link id in shortStats[4]
                    // patrols the chain. It waits byteStats[20] ticks, advances to the next link
                    // only when standing exactly on shortStats[0] and [1], then walks there in
                    // state 2 if isPathClear allows.
                    target = null;
                    if (sprite7.shortStats[4] > 0 && sprite7.byteStats[2] == 0) {
                        if (sprite7.byteStats[20] <= 0) {
                            Sprite linkedTarget = GameEngine.findUnitById(sprite7.shortStats[4]);
                            if (linkedTarget != null) {
                                if ((int) sprite7.shortStats[0] == sprite7.posX) {
                                    if ((int) sprite7.shortStats[1] == sprite7.posY) {
                                        sprite7.shortStats[4] = linkedTarget.shortStats[2];
                                        linkedTarget = GameEngine.findUnitById(sprite7.shortStats[4]);
                                        sprite7.byteStats[20] = (byte) linkedTarget.shortStats[0];
                                    }
                                }
                                if (sprite7.isPathClear(linkedTarget, sprite7.posX, sprite7.posY)) {
                                    sprite7.setDestination((short) linkedTarget.posX, (short) linkedTarget.posY);
                                    sprite7.setFacing(quadrantOf(sprite7.shortStats[0] - sprite7.posX, sprite7.shortStats[1] - sprite7.posY));
                                    sprite7.setState(2);
                                }
                            }
                        } else if (sprite7.byteStats[20] > 0) {
                            sprite7.byteStats[20]--;
                        }
                    }
                }
                break;
            }
            case 2: {
                Sprite sprite7 = this;
                // When the target is lost, a sprite without a chain, or not in mode 0, stops where
                // it is in state 1. A patrolling sprite that finds no new target walks at three
                // quarters of its normal step, for example 8*3/4 = 6, and returns to state 1 on
                // arrival or when blocked.
                if (target == null || !sprite7.canReach(target, sprite7.posX, sprite7.posY)) {
                    target = null;
                    if (sprite7.shortStats[4] <= 0 || sprite7.byteStats[2] != 0) {
                        sprite7.setState(1);
                        sprite7.setDestination((short) sprite7.posX, (short) sprite7.posY);
                        break;
                    }
                    if (!sprite7.acquireTarget()) {
                        int seekReach = Sprite.TBL_STATE_AFTER_EFFECTS[sprite7.byteStats[8]][0] * 3 / 4;
                        if (!sprite7.stepTowardTarget(seekReach, false)) {
                            sprite7.setState(1);
                        }
                        break;
                    }
                    sprite7.setState(1);
                    sprite7.setDestination((short) sprite7.posX, (short) sprite7.posY);
                    break;
                }
                // A relation of 0 clears both cooldowns, so the arrival test below passes on the
                // same tick.
                if (sprite7.rangeCategory(target) == 0) {
                    sprite7.byteStats[20] = 0;
                    sprite7.byteStats[18] = 0;
                }
                // On arrival the sprite attacks if it is ready in mode 1. Otherwise it faces the
                // target and waits three quarters of byteStats[11]: for 40 that is 40 - (40 >> 2)
                // = 30.
                if (sprite7.byteStats[20] <= 0
                        && (sprite7.isWithinAttackRange(target)
                        || sprite7.rangeCategory(target) == 0)) {
                    if (sprite7.byteStats[18] <= 0 && sprite7.byteStats[2] == 1) {
                        sprite7.updateAttack();
                        break;
                    }
                    sprite7.faceTarget(target);
                    sprite7.byteStats[20] = (byte) (sprite7.byteStats[11] - (sprite7.byteStats[11] >> 2));
                    sprite7.setState(1);
                    break;
                }
                // The step length comes from TBL_STATE_AFTER_EFFECTS column 0, with 3 added for the approach
                // marked by byteStats[13]: 8 becomes 11.
                int approach = TBL_STATE_AFTER_EFFECTS[sprite7.byteStats[8]][0];
                if (sprite7.byteStats[13] == 1) {
                    approach += 3;
                }
                // A false result means the sprite arrived, is within one step or is blocked. All
                // three cases are handled like the arrival above, but the destination is reset to
                // the current position before an attack.
                if (!sprite7.stepTowardTarget(approach, true)) {
                    if (sprite7.byteStats[18] <= 0 && sprite7.byteStats[2] == 1) {
                        sprite7.setDestination((short) sprite7.posX, (short) sprite7.posY);
                        sprite7.updateAttack();
                        break;
                    }
                    sprite7.faceTarget(target);
                    sprite7.byteStats[20] = (byte) (sprite7.byteStats[11] - (sprite7.byteStats[11] >> 2));
                    sprite7.setState(1);
                    break;
                }
                // The walk animation is restarted only when its id differs, so its frames are not
                // reset on every tick of movement.
                if (sprite7.byteStats[13] == 1) {
                    if (sprite7.animId != 48 + sprite7.getFacing()) {
                        sprite7.startAnimation(48 + sprite7.getFacing());
                    }
                } else if (sprite7.animId != 0 + sprite7.getFacing()) {
                    sprite7.startAnimation(0 + sprite7.getFacing());
                }
                break;
            }
            case 3: {
                Sprite sprite7 = this;
                // State 3 goes to state 15 only once the target can be both attacked and reached.
                if (target != null && sprite7.canTarget(target)
                        && sprite7.canReach(target, sprite7.posX, sprite7.posY)) {
                    sprite7.setState(15);
                }
                break;
            }
            case 4: {
                Sprite sprite7 = this;
                // Losing the target during the cast also resets the alert mode and its grace
                // countdown, so the sprite drops back to idle in state 1.
                if (target == null) {
                    sprite7.setState(1);
                    sprite7.byteStats[2] = 0;
                    sprite7.byteStats[25] = 0;
                } else if (sprite7.shortStats[12] <= 0) {
                    boolean repositioned = false;
                    // A target with a 0x30000 flag lets a sprite with byteStats[24] bit 4 and a
                    // relation of 0 blink away. The distance is chosen by randomRange from TBL_STATE_POSITIONS
                    // columns 1 and 0, an effect (sprite 204, animation 7) is left at the old
                    // spot, and the sprite moves into state 15 with its cooldowns cleared.
                    if ((target.flags & 0x30000) != 0
                            && (sprite7.byteStats[24] & 4) != 0
                            && sprite7.rangeCategory(target) == 0) {
                        int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        short[] spot = sprite7.findSpotAlongAngles(
                                GameEngine.randomRange(TBL_STATE_POSITIONS[sprite7.byteStats[8]][1], TBL_STATE_POSITIONS[sprite7.byteStats[8]][0]),
                                target, angles, true);
                        if (spot != null) {
                            sprite7.setDestination(spot[0], spot[1]);
                            // Effect left at the old position.
                            Sprite effect = GameEngine.newActor(204);
                            effect.posX = sprite7.posX;
                            effect.posY = sprite7.posY;
                            effect.startAnimation(7);
                            GameEngine.addActor(effect);
                            sprite7.posX = spot[0];
                            sprite7.posY = spot[1];
                            sprite7.setState(15);
                            sprite7.byteStats[18] = 0;
                            sprite7.byteStats[20] = 0;
                            repositioned = true;
                        }
                    }
                    if (!repositioned) {
                        int prevFacing = sprite7.getFacing();
                        sprite7.faceTarget(target);
                        if (prevFacing != sprite7.getFacing()) {
                            // Hold the cast frame while turning to the new facing.
                            int savedStep = sprite7.animStep;
                            sprite7.startAnimation(8 + sprite7.getFacing());
                            sprite7.animStep = savedStep;
                        }
                        // Frame indices 0 and 1 end the cast when the animation finishes, and any
                        // other index ends it when the byteStats[14] countdown set in state 8 runs
                        // out.
                        int frame2 = sprite7.currentAnimFrame();
                        if (frame2 == 0 || frame2 == 1) {
                            if (sprite7.isAnimFinished()) {
                                sprite7.setState(5);
                            }
                        } else {
                            sprite7.byteStats[14]--;
                            if (sprite7.byteStats[14] <= 0) {
                                sprite7.setState(5);
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                Sprite sprite8 = this;
                if (sprite8.shortStats[12] <= 0) {
                    if (target != null) {
                        int prevFacing = sprite8.getFacing();
                        sprite8.faceTarget(target);
                        if (prevFacing != sprite8.getFacing()) {
                            // Keep the previous animStep across the facing change.
                            int savedStep = sprite8.animStep;
                            sprite8.startAnimation(12 + sprite8.getFacing());
                            sprite8.animStep = savedStep;
                        }
                    }
                    if (sprite8.isAnimFinished()) {
                        // fireAt decides what follows: true leads to state 6 for frame
                        // indices 0 and 1 and to state 7 otherwise, and false returns to state 1.
                        // Nothing happens while shortStats[12] is positive.
                        boolean duplicate = sprite8.fireAt(target, sprite8.currentAnimFrame());
                        if (duplicate) {
                            int frame2 = sprite8.currentAnimFrame();
                            if (frame2 != 0 && frame2 != 1) {
                                sprite8.setState(7);
                            } else {
                                sprite8.setState(6);
                            }
                        } else {
                            sprite8.setState(1);
                        }
                    }
                }
                break;
            }
            case 6: {
                Sprite sprite8 = this;
                if (target == null) {
                    sprite8.setState(1);
                    sprite8.byteStats[2] = 0;
                    sprite8.byteStats[25] = 0;
                } else if (sprite8.shortStats[12] <= 0) {
                    boolean repositioned = false;
                    if ((target.flags & 0x30000) != 0
                            && (sprite8.byteStats[24] & 4) != 0
                            && sprite8.rangeCategory(target) == 0) {
                        int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        short[] spot = sprite8.findSpotAlongAngles(
                                GameEngine.randomRange(TBL_STATE_POSITIONS[sprite8.byteStats[8]][1], TBL_STATE_POSITIONS[sprite8.byteStats[8]][0]),
                                target, angles, true);
                        if (spot != null) {
                            sprite8.setDestination(spot[0], spot[1]);
                            // Effect left at the old position.
                            Sprite effect = GameEngine.newActor(204);
                            effect.posX = sprite8.posX;
                            effect.posY = sprite8.posY;
                            effect.startAnimation(7);
                            GameEngine.addActor(effect);
                            sprite8.posX = spot[0];
                            sprite8.posY = spot[1];
                            sprite8.setState(15);
                            sprite8.byteStats[18] = 0;
                            sprite8.byteStats[20] = 0;
                            repositioned = true;
                        }
                    }
                    if (!repositioned) {
                        if (target != null) {
                            int prevFacing = sprite8.getFacing();
                            sprite8.faceTarget(target);
                            if (prevFacing != sprite8.getFacing()) {
                                int savedStep = sprite8.animStep;
                                sprite8.startAnimation(36 + sprite8.getFacing());
                                sprite8.animStep = savedStep;
                            }
                        }
                        sprite8.byteStats[14]--;
                        if (sprite8.byteStats[14] <= 0) {
                            int frameIndex = sprite8.currentAnimFrame();
                            int nextAnim = -1;
                            // nextAnim stays -1 when byteStats[0] or [1] is -1 or the next index
                            // passes the end of the sequence. For example, with a length of 3 and
                            // byteStats[1] at 2, index 3 is not below 3, so resetReloadTimer is
                            // called.
                            if (sprite8.byteStats[0] != -1 && sprite8.byteStats[1] != -1) {
                                short nextFrameIndex = (short) (sprite8.byteStats[1] + 1);
                                if (nextFrameIndex < TBL_STATE_TRANSITIONS[sprite8.byteStats[8]][sprite8.byteStats[0]].length) {
                                    nextAnim = TBL_STATE_TRANSITIONS[sprite8.byteStats[8]][sprite8.byteStats[0]][nextFrameIndex];
                                }
                            }
                            if (nextAnim == 0 || nextAnim == 1) {
                                boolean duplicate = sprite8.fireAt(target, frameIndex);
                                if (duplicate) {
                                    if (sprite8.byteStats[8] == 3) {
                                        // Kind 3 (byteStats[8]) continues through advanceAllyAttackAnimation and
                                        // the other kinds through advanceAttackAnimation, and both run only
                                        // after a hit that fireAt reports as true.
                                        sprite8.advanceAllyAttackAnimation();
                                    } else {
                                        sprite8.advanceAttackAnimation();
                                    }
                                } else {
                                    sprite8.setState(1);
                                }
                            } else {
                                sprite8.resetReloadTimer();
                            }
                        }
                    }
                }
                break;
            }
            case 7: {
                Sprite sprite9 = this;
                if (sprite9.isAnimFinished()) {
                    sprite9.resetReloadTimer();
                }
                break;
            }
            case 8: {
                Sprite sprite9 = this;
                // When checkDeath returns true nothing else runs in this state. A positive
                // shortStats[12] becomes a byte wait before the return to state 1.
                if (sprite9.isAnimFinished() && !sprite9.checkDeath()) {
                    sprite9.byteStats[18] = 0;
                    if (sprite9.shortStats[12] > 0) {
                        sprite9.byteStats[20] = (byte) sprite9.shortStats[12];
                        sprite9.setState(1);
                    } else {
                        boolean cast = false;
                        // tryStartGuard is called only when byteStats[17] is above 2, and it runs
                        // before the target checks, so it is still called when the target is null
                        // or flagged 16384.
                        if (sprite9.byteStats[17] > 2 && sprite9.tryStartGuard()
                                && sprite9.target != null && (sprite9.target.flags & 16384) == 0) {
                            sprite9.byteStats[17] = 0;
                            sprite9.byteStats[0] = 8;
                            sprite9.byteStats[1] = 0;
                            int frame2 = sprite9.currentAnimFrame();
                            int castIndex = timingSlotFor(frame2);
                            sprite9.byteStats[14] = (byte) TBL_STATE_AFTER_EFFECTS[sprite9.byteStats[8]][castIndex];
                            sprite9.setState(4);
                            cast = true;
                        }
                        if (!cast) {
                            // updateAttack runs for any non-player target, or for the player
                            // only in mode 1; other sprites idle in state 1.
                            boolean refreshTarget = (sprite9.byteStats[2] == 1 && sprite9.target == GameEngine.player)
                                    || (sprite9.target != null && sprite9.target != GameEngine.player);
                            if (refreshTarget) {
                                sprite9.updateAttack();
                            } else {
                                sprite9.setState(1);
                            }
                        }
                    }
                }
                break;
            }
            case 9: {
                Sprite sprite10 = this;
                // While the timer or status bit 2 lasts, the sprite walks 3 units at a time. On
                // arrival it either shows animation 4 while byteStats[20] runs down, or calls
                // pickEvadePoint and restarts the wait at 10.
                if (sprite10.shortStats[11] > 0 || (sprite10.byteStats[16] & 2) != 0) {
                    sprite10.moveIndicators(4);
                    if (!sprite10.stepTowardTarget(3, false)) {
                        if (sprite10.byteStats[20] > 0) {
                            sprite10.startAnimation(4 + sprite10.getFacing());
                        } else {
                            sprite10.pickEvadePoint(sprite10.target, 25, 2);
                            sprite10.startAnimation(0 + sprite10.getFacing());
                            sprite10.byteStats[20] = 10;
                        }
                    }
                } else {
                    sprite10.refreshIndicators();
                    // Setting both cooldowns to 20 on leaving state 9 delays the next move and the
                    // next attack.
                    sprite10.byteStats[20] = 20;
                    sprite10.byteStats[18] = 20;
                    sprite10.setState(1);
                }
                break;
            }
            case 10: {
                Sprite sprite10 = this;
                // State 10 ends when shortStats[11] runs out, or when bit 2 is set and the
                // animation has finished. It moves to state 11 unless checkDeath returns true.
                if (sprite10.shortStats[11] <= 0 || ((sprite10.byteStats[16] & 2) != 0
                        && sprite10.isAnimFinished())) {
                    if (!sprite10.checkDeath()) {
                        sprite10.setState(11);
                    }
                } else if (sprite10.stepTowardTarget(sprite10.byteStats[3], false)) {
                    // Each successful step halves the step length in byteStats[3]: 16, 8, 4, 2, 1,
                    // then 0, which stops movement. stepTowardTarget never snaps to the
                    // destination in this state.
                    sprite10.byteStats[3] >>= 1;
                }
                break;
            }
            case 11: {
                Sprite sprite10 = this;
                if (sprite10.isAnimFinished()) {
                    if (sprite10.target != null) {
                        sprite10.faceTarget(sprite10.target);
                    }
                    if (sprite10.shortStats[12] <= 0) {
                        if ((sprite10.byteStats[16] & 2) != 0) {
                            sprite10.setState(9);
                        } else if ((sprite10.byteStats[16] & 8) != 0) {
                            // shortStats[11] is set before the move to state 9, because state 9
                            // keeps going only while it is positive or bit 2 is set. The &= -9
                            // clears only bit 8, so the spawn happens once.
                            sprite10.shortStats[11] = 15;
                            sprite10.setState(9);
                            sprite10.byteStats[16] &= -9;
                            sprite10.spawnIndicator(sprite10.shortStats[13], sprite10.shortStats[14] - 40, 15, 4);
                        } else {
                            sprite10.setState(1);
                        }
                    } else {
                        sprite10.setState(1);
                    }
                }
                break;
            }
            case 12: {
                Sprite sprite10 = this;
                // The partner is removed on every tick spent in this state, not just once.
                Sprite partner = GameEngine.findUnitById(sprite10.shortStats[10]);
                if (partner != null) {
                    GameEngine.removeActor(partner);
                }
                if (sprite10.isAnimFinished()) {
                    sprite10.refreshIndicators();
                    // When byteStats[26] is 1 the sprite waits 75 ticks in state 13. Kind 3
                    // (byteStats[8]) otherwise stays in state 12 and is never removed by this
                    // path.
                    if (sprite10.byteStats[26] == 1) {
                        sprite10.shortStats[11] = 75;
                        sprite10.setState(13);
                    } else if (sprite10.byteStats[8] != 3) {
                        sprite10.setState(16);
                    }
                }
                break;
            }
            case 13: {
                Sprite sprite10 = this;
                // shortStats[11] is counted down at the top of tickBehavior, so this only waits
                // for it. Cleanup then releases the cursor and the state integer before state 16.
                if (sprite10.shortStats[11] <= 0) {
                    sprite10.refreshIndicators();
                    if (sprite10 == GameEngine.opponent) {
                        GameEngine.opponent = null;
                        GameEngine.setDetail(-1, 0);
                    }
                    if (sprite10.shortStats[6] != -1) {
                        GameEngine.setStateInt(sprite10.shortStats[6], 0);
                        sprite10.shortStats[6] = -1;
                    }
                    sprite10.setState(16);
                }
                break;
            }
            case 14: {
                Sprite sprite10 = this;
                if (target != null) {
                    int prevFacing = sprite10.getFacing();
                    sprite10.faceTarget(target);
                    if (prevFacing != sprite10.getFacing()) {
                        // Keep the previous animStep across the facing change.
                        int savedStep = sprite10.animStep;
                        sprite10.startAnimation(4 + sprite10.getFacing());
                        sprite10.animStep = savedStep;
                    }
                }
                break;
            }
            case 15: {
                Sprite sprite10 = this;
                if (sprite10.isAnimFinished()) {
                    sprite10.setState(1);
                }
                break;
            }
            case 16: {
                Sprite sprite10 = this;
                if (sprite10.isAnimFinished()) {
                    // Unlike state 13, this leaves shortStats[6] unchanged after resetting the
                    // state integer.
                    if (sprite10.shortStats[6] != -1) {
                        GameEngine.setStateInt(sprite10.shortStats[6], 0);
                    }
                    int dropMask = sprite10.intStats[0];
                    if (dropMask > 0) {
                        // Only the lowest set bit among bits 0 to 21 produces an item, because the
                        // break leaves the loop after the first match. For example, a mask of 10
                        // drops item 1. Masks with bit 31 set are skipped by the positive test.
                        for (int bit = 0; bit < 22; bit++) {
                            if ((dropMask & 1 << bit) != 0) {
                                boolean canSpawn = true;
                                if (GameEngine.isBlocked(sprite10.posX, sprite10.posY)) {
                                    // A blocked drop point moves this sprite to a clear spot
                                    // within 30. When none is found, no item is made, but the
                                    // sprite is still removed.
                                    short[] spot = sprite10.findClearSpot(30, sprite10, 0);
                                    if (spot != null) {
                                        sprite10.posX = spot[0];
                                        sprite10.posY = spot[1];
                                    } else {
                                        canSpawn = false;
                                    }
                                }
                                if (canSpawn) {
                                    Sprite item = new Sprite(19);
                                    item.init((short) bit, sprite10.posX, sprite10.posY,
                                            sprite10.posX, sprite10.posY, -1);
                                    item.tick2();
                                    GameEngine.addActor(item);
                                }
                                break;
                            }
                        }
                    }
                    GameEngine.removeActor(sprite10);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only after moving to a new computed point. Snapping, being within one step and
     * a rejected point all return false, and callers treat all three as arrival.
     */
    private boolean stepTowardTarget(int speedDivisor, boolean faceTarget) {
        // Step up to speedDivisor units toward (shortStats[0], shortStats[1]); snap there when
        // within 8 units or within one step (except in state 10).
        int diffX = shortStats[0] - posX;
        int diffY = shortStats[1] - posY;
        // Manhattan distance is used for both the 8-unit and the one-step tests. Since it is above
        // 8 past those tests, majorAxisDist is positive and the division is safe.
        int absDiffX = Math.abs(diffX);
        int absDiffY = Math.abs(diffY);
        int combinedDiff = absDiffX + absDiffY;
        if (combinedDiff <= 8) {
            if (state != 10) {
                posX = shortStats[0];
                posY = shortStats[1];
            }
            return false;
        }
        if (faceTarget) {
            // The sprite turns only when it will actually step, so it keeps its facing on arrival.
            setFacing(quadrantOf(diffX, diffY));
        }
        int maxRemaining = speedDivisor;
        if (combinedDiff <= maxRemaining) {
            if (state != 10) {
                posX = shortStats[0];
                posY = shortStats[1];
            }
            return false;
        }
        int majorAxisDist = absDiffX > absDiffY ? absDiffX : absDiffY;
        int deltaX = diffX * speedDivisor;
        int deltaY = diffY * speedDivisor;
        // The step uses 6 fractional bits: the major axis moves speedDivisor units and the minor
        // axis moves in proportion. From (0,0) toward (100,50) with a step of 4, scaleX =
        // 400*64/100 = 256 and scaleY = 200*64/100 = 128, giving (4,2).
        int scaleX = (deltaX << 6) / majorAxisDist;
        int scaleY = (deltaY << 6) / majorAxisDist;
        // Addition binds tighter than >>, so the sum is shifted. Arithmetic shift floors negative
        // values: a scale of -96 from 0 gives -2.
        int newX = (posX << 6) + scaleX >> 6;
        int newY = (posY << 6) + scaleY >> 6;
        // A point rejected by isPathClear leaves the sprite where it is and returns false, so a
        // blocked path ends the caller's walk just like an arrival.
        if (isPathClear(this, newX, newY)) {
            posX = newX;
            posY = newY;
            return true;
        }
        return false;
    }

}
