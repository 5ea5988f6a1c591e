/*
 * Holds one unit's state and drives its combat behaviour. It picks a target, steps through attack
 * animation sequences, fires projectiles, and lets a targeted unit evade or guard. It also manages
 * indicator units above the unit, walks waypoint and link chains, and starts encounters with their
 * music. Most per-unit data sits in the indexed byteStats, shortStats and intStats slots. Other units
 * are reached through GameEngine ids (findUnitById, spawn, remove), so an id stored in a slot
 * stays valid only while that unit exists. Per-type tables are indexed by byteStats[8].
 * updateAttack advances the animation, which sets byteStats[14] from the frame that fireAt later
 * turns into a projectile kind.
 */
package unnamed;

public final class Sprite implements ViewMetrics {
    /*
     * shortStats: the meaning of each index depends on the unit kind. For example, shortStats[2]
     * is health in drawHealthBar and isAlive, a waypoint id in setWaypoint and the next link in
     * clearChain.
     */
    /*
     * target: the unit being attacked or aimed at. While it is null, updateAttack falls back to
     * phase 1 and currentAnimFrame returns -1.
     */
    /*
     * TBL_STATE_AFTER_EFFECTS: indexed [byteStats[8]][slot]. Slot 1 is the guard cooldown, slot 2
     * the guard effect length, and slots 3 to 6 are the timings chosen by timingSlotFor.
     */
    /*
     * TBL_STATE_POSITIONS: indexed [byteStats[8]][0..2]. These three values are the thresholds
     * rangeCategory passes to distanceBand, in reverse order.
     */
    /*
     * TBL_STATE_TRANSITIONS: indexed [byteStats[8]][sequence][frameIndex]. Each entry is the
     * animation frame value that currentAnimFrame returns and fireAt maps to a projectile kind.
     */
    /*
     * In fireAt, TBL_FOLK_EFFECT1 and TBL_FOLK_EFFECT2 are indexed by getFacing() to offset the
     * projectile start x and y from the unit.
     */

    // Draws the health bar above the unit, relative to the camera.
    public final void drawHealthBar(CanvasPainter renderer) {
        // No bar is drawn in states 0, 3, 13, 15 and 16.
        if (state != 0 && state != 3 && state != 15 && state != 16 && state != 13) {
            // The bar is anchored at shortStats[13] and shortStats[14], not x and y. It sits 14
            // pixels left of and 30 pixels above that point, in screen coordinates.
            int barX = shortStats[13] - 14 - GameEngine.dline;
            int barY = shortStats[14] - 30 - GameEngine.skyColor;
            // Health is scaled to a 23-pixel bar with integer division: 7 of 20 gives 7*23/20 = 8
            // pixels. shortStats[5] must be nonzero or the division throws.
            int healthWidth = shortStats[2] * 23 / shortStats[5];
            // A living unit never shows an empty bar. 1 of 40 gives 23/40 = 0, which is raised to
            // 1 pixel.
            if (shortStats[2] > 0 && healthWidth == 0) {
                healthWidth = 1;
            }
            // shortStats[3] uses the same 23-pixel scale. It is filled first so the health fill
            // drawn after it covers its left part.
            int backWidth = shortStats[3] * 23 / shortStats[5];
            Sprite2 frameImage = GameEngine.sprites[7];
            Sprite2.bindPainter(renderer);
            frameImage.drawFrame(0, barX, barY, 0);
            renderer.setThickness(16754688);
            renderer.clearRect(barX, barY + 1, backWidth, 3);
            renderer.setThickness(16720418);
            renderer.clearRect(barX, barY + 1, healthWidth, 3);
            return;
        }
    }

    private void resetReloadTimer() {
        // The reload count is copied from byteStats[11] and doubled for every unit except the main
        // one: 12 becomes 24. Values above 63 wrap when the shift is narrowed back to a byte.
        byteStats[18] = byteStats[11];
        if (this != GameEngine.player) {
            byteStats[18] <<= 1;
        }
        setState(1);
    }

    private boolean isInView() {
        // Flag 0x400 and states 0, 3, 12 and 16 always count as out of view. Otherwise only the
        // position point is tested against the camera rectangle, edges included.
        if ((flags & 0x400) != 0) {
            return false;
        }
        switch (state) {
            case 0:
            case 3:
            case 12:
            case 16:
                return false;
            default:
                if (posX < GameEngine.dline) {
                    return false;
                }
                if (posY < GameEngine.skyColor) {
                    return false;
                }
                if (posX > GameEngine.dline + Canvas2.width) {
                    return false;
                }
                if (posY > GameEngine.skyColor + Canvas2.height) {
                    return false;
                }
                return true;
        }
    }

    private void advanceAttackAnimation() {
        byte frameIndex = byteStats[1];
        byte sequence = byteStats[0];
        byte nextFrame;
        // A target with flag 0x4000 forces sequence 9 from its first frame.
        if ((target.flags & 0x4000) != 0) {
            sequence = 9;
            nextFrame = 0;
        } else if (sequence != -1 && frameIndex != -1) {
            // When the next frame runs past the end of the sequence, a new sequence is chosen. The
            // same happens when either index is -1, as after currentAnimFrame saw flag 0x20.
            if ((nextFrame = (byte) (frameIndex + 1)) >= TBL_STATE_TRANSITIONS[byteStats[8]][sequence].length) {
                // sequence = byteStats[9]*4 + (main unit ? 0 : 2) + (range category 1 ? 0 : 1). For
                // example, byteStats[9] = 1, not the main unit, far range gives 4 + 2 + 1 = 7.
                sequence = (byte) ((byteStats[9] << 2) + (this == GameEngine.player ? 0 : 2) + (rangeCategory(target) == 1 ? 0 : 1));
                nextFrame = 0;
            }
        } else {
            sequence = (byte) ((byteStats[9] << 2) + (this == GameEngine.player ? 0 : 2) + (rangeCategory(target) == 1 ? 0 : 1));
            nextFrame = 0;
        }
        byteStats[0] = sequence;
        byteStats[1] = nextFrame;
        int animFrame = currentAnimFrame();
        // If currentAnimFrame returns -1, timingSlotFor falls to its default and slot 6 is used.
        byteStats[14] = (byte) TBL_STATE_AFTER_EFFECTS[byteStats[8]][timingSlotFor(animFrame)];
    }

    // Variant used when byteStats[8] == 3: may switch between the player and two allies.
    private void advanceAllyAttackAnimation() {
        byte frameIndex = byteStats[1];
        byte sequence = byteStats[0];
        // Retargeting happens only at the first frame of a sequence, with a 40 in 100 roll.
        // byteStats[5] and byteStats[6] must name existing units, as set by startEncounter, because
        // both lookups are used without a null check.
        if (frameIndex == 0 && isActive() && (target.flags & 0x4000) == 0 && GameEngine.randomBelow(100) < 40) {
            Sprite player = GameEngine.player;
            Sprite firstAlly = GameEngine.findUnitById(byteStats[5]);
            Sprite secondAlly = GameEngine.findUnitById(byteStats[6]);
            // An ally is available when visible and its shortStats[6] is positive. The player uses
            // byteStats[2] instead.
            int firstAvailable = isPassable(firstAlly.posX, firstAlly.posY) && firstAlly.shortStats[6] > 0 ? 1 : 0;
            int secondAvailable = isPassable(secondAlly.posX, secondAlly.posY) && secondAlly.shortStats[6] > 0 ? 1 : 0;
            int playerAvailable = isPassable(player.posX, player.posY) && player.byteStats[2] > 0 ? 1 : 0;
            // The target rotates player, first ally, second ally. If the next one in the order is
            // unavailable, the one after it is tried, and otherwise the target stays.
            if (target == player) {
                if (firstAvailable != 0) {
                    target = firstAlly;
                } else if (secondAvailable != 0) {
                    target = secondAlly;
                }
            } else if (target == firstAlly) {
                if (secondAvailable != 0) {
                    target = secondAlly;
                } else if (playerAvailable != 0) {
                    target = player;
                }
            } else if (playerAvailable != 0) {
                target = player;
            } else if (firstAvailable != 0) {
                target = firstAlly;
            }
        }
        // A frame index of -1 is left as it is, so the last branch below starts a fresh sequence.
        if (frameIndex != -1) {
            frameIndex++;
        }
        if ((target.flags & 0x4000) != 0) {
            sequence = 9;
            frameIndex = 0;
        } else if (byteStats[4] <= 0) {
            sequence = 8;
            frameIndex = 0;
            byteStats[4] = 30;
        } else if (sequence == -1 || frameIndex == -1 || frameIndex >= TBL_STATE_TRANSITIONS[byteStats[8]][sequence].length) {
            // The switch to the second sequence set is one-way here. With a maximum of 50, health
            // 24 is below 25 and sets byteStats[9] to 1, moving choices to sequences 4 to 7.
            if (byteStats[9] == 0 && shortStats[2] < shortStats[5] / 2) {
                byteStats[9] = 1;
            }
            int farOffset = rangeCategory(target) == 1 ? 0 : 1;
            // Unlike advanceAttackAnimation, this variant picks the near or far pair by whether
            // the target is the player.
            sequence = (byte) ((byteStats[9] << 2) + (target == GameEngine.player ? 0 : 2) + farOffset);
            frameIndex = 0;
        }
        byteStats[0] = sequence;
        byteStats[1] = frameIndex;
        int animFrame = currentAnimFrame();
        byteStats[14] = (byte) TBL_STATE_AFTER_EFFECTS[byteStats[8]][timingSlotFor(animFrame)];
    }

    private int currentAnimFrame() {
        // Flag 0x20 overrides the sequence. It clears both indices to -1 and returns the fixed
        // frame in byteStats[22], so the next advance starts a new sequence.
        if ((flags & 0x20) != 0) {
            byteStats[0] = -1;
            byteStats[1] = -1;
            return byteStats[22];
        }
        if (target != null && byteStats[0] != -1 && byteStats[1] != -1) {
            return TBL_STATE_TRANSITIONS[byteStats[8]][byteStats[0]][byteStats[1]];
        }
        return -1;
    }

    /**
     * Frames 0, 1 and 2 map to TBL_STATE_AFTER_EFFECTS slots 3, 4 and 5. Every other value, including -1, maps
     * to slot 6.
     */
    private static int timingSlotFor(int animFrame) {
        if (animFrame == 0) {
            return 3;
        }
        if (animFrame == 1) {
            return 4;
        }
        if (animFrame == 2) {
            return 5;
        }
        return 6;
    }

    private void spawnIndicator(int posX, int posY, int animation, int slots) {
        // Existing indicators are removed first. Bit 1 of slots stores the new id in shortStats[9],
        // bit 2 in shortStats[8] and bit 4 in shortStats[7]. If the spawned unit cannot be found,
        // every slot stays -1.
        refreshIndicators();
        int indicatorId;
        Sprite indicator;
        if ((indicator = GameEngine.findUnitById(indicatorId = GameEngine.allocateUnit(5))) != null) {
            indicator.posX = posX;
            indicator.posY = posY;
            indicator.spriteIndex = 0;
            indicator.speed = 2;
            indicator.startAnimation(animation);
            if ((slots & 1) != 0) {
                shortStats[9] = (short) indicatorId;
            }
            if ((slots & 2) != 0) {
                shortStats[8] = (short) indicatorId;
            }
            if ((slots & 4) != 0) {
                shortStats[7] = (short) indicatorId;
            }
        }
    }

    private void moveIndicators(int slots) {
        if (state != 13) {
            Sprite indicator = null;
            // When several bits are given, the later checks overwrite the earlier ones. Only the
            // shortStats[7] indicator is moved if bit 4 is set, and it is placed 40 pixels above
            // the anchor.
            if ((slots & 1) != 0 && shortStats[9] != -1) {
                indicator = GameEngine.findUnitById(shortStats[9]);
            }
            if ((slots & 2) != 0 && shortStats[8] != -1) {
                indicator = GameEngine.findUnitById(shortStats[8]);
            }
            if ((slots & 4) != 0 && shortStats[7] != -1) {
                indicator = GameEngine.findUnitById(shortStats[7]);
            }
            if (indicator != null) {
                indicator.posX = shortStats[13];
                indicator.posY = shortStats[14] - 40;
            }
        }
    }

    private void refreshIndicators() {
        // Each slot is reset to -1 even when its indicator unit no longer exists, so a stale id is
        // never kept.
        if (shortStats[9] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[9])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[9] = -1;
        }
        if (shortStats[8] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[8])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[8] = -1;
        }
        if (shortStats[7] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[7])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[7] = -1;
        }
        if (shortStats[8] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 14, 2);
            return;
        }
        if (shortStats[7] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 15, 4);
            return;
        }
        if (shortStats[9] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 110, 1);
        }
    }

    private void updateAttack() {
        if (target == null) {
            setState(1);
            return;
        }
        // Type 3, read from byteStats[8], uses the variant that can switch among the player and two
        // allies. Both variants end in phase 4.
        if (byteStats[8] == 3) {
            advanceAllyAttackAnimation();
        } else {
            advanceAttackAnimation();
        }
        setState(4);
    }

    // Launches a projectile at the victim; a victim of kind 9 may block or sidestep it.
    private boolean fireAt(Sprite victim, int animFrame) {
        // Firing needs a real animation frame and a living victim. shortStats[12] > 0 refuses the
        // shot with no side effects.
        if (animFrame != -1 && victim != null && isAlive(victim)) {
            if (shortStats[12] > 0) {
                return false;
            }
            byteStats[14] = (byte) Sprite.TBL_STATE_AFTER_EFFECTS[byteStats[8]][timingSlotFor(animFrame)];
            faceTarget(victim);
            Sprite projectile = GameEngine.newActor(11);
            int dir = getFacing();
            int startX = this.posX + TBL_FOLK_EFFECT1[dir];
            // The start point is offset by facing, and both ends of the shot are launched at
            // height 40.
            int startY = posY + TBL_FOLK_EFFECT2[dir] + 40;
            int aimX = victim.posX;
            int aimY = victim.posY;
            int attackFrame = animFrame;
            Sprite shooter = this;
            int projectileKind;
            // Frame 0 and frames above 3 give kind 12, 1 gives 13, and 2 gives 18. Frame 3 gives
            // 18 or 1 depending on the kind of this unit's target, not the victim.
            if (attackFrame != 0) {
                if (attackFrame == 1) {
                    projectileKind = 13;
                } else if (attackFrame == 2) {
                    projectileKind = 18;
                } else if (attackFrame == 3) {
                    projectileKind = shooter.target.kind == 0 ? 18 : 1;
                } else {
                    projectileKind = 12;
                }
            } else {
                projectileKind = 12;
            }
            int shotKind = projectileKind;
            // Deliberate misses apply only to kinds 12 and 13 beyond a distance of 100, since the
            // squared distance must exceed 10000. byteStats[21] cycles 1 to 9 then 0.
            if (byteStats[19] > 0 && (shotKind == 12 || shotKind == 13)) {
                int victimX = victim.posX;
                int victimY = victim.posY;
                int dx = this.posX - victimX;
                int dy = posY - victimY;
                if (dx * dx + dy * dy > 10000) {
                    byteStats[21]++;
                    if (byteStats[21] >= 10) {
                        byteStats[21] = 0;
                    }
                    // With byteStats[19] = 2 the divisor is 50. counter*10 % 50 < 10 holds only for
                    // counters 0 and 5, so 2 shots in 10 are shifted.
                    if (byteStats[21] * 10 % (100 / byteStats[19]) < 10) {
                        int spread;
                        if ((spread = 30 * GameEngine.randomBit()) == 0) {
                            spread = -30;
                        }
                        // The aim moves 20 units from the victim along the victim-to-shooter angle
                        // turned 30 degrees either way. Adding 360 keeps the angle non-negative
                        // before the modulo. cos and sin are 16.16 fixed point, hence the divide
                        // by 65536.
                        int angle = (GameEngine.atan2((long) dy, (long) dx) + spread + 360) % 360;
                        aimX = victimX + 20 * GameEngine.cos(angle) / 65536;
                        aimY = victimY + 20 * GameEngine.sin(angle) / 65536;
                    }
                }
            }
            projectile.initNewSprite(shotKind, startX, startY, 40, aimX, aimY, 40, this.slot);
            GameEngine.addActor(projectile);
            // A kind 9 victim reacts only while byteStats[9] is at most 20 and its state is none of
            // 4 to 7 or 9 to 11.
            if (victim.kind == 9) {
                Sprite shot = projectile;
                Sprite dodger = victim;
                if (shot != null && dodger.byteStats[9] <= 20 && (dodger.state != 9 && dodger.state != 11 && dodger.state != 10 && dodger.state != 4
                        && dodger.state != 5 && dodger.state != 6 && dodger.state != 7)) {
                    // shortStats[19] is a 10-bit reaction pattern read at the rotating index
                    // shortStats[20]. A pattern of 0b101 reacts to the 1st and 3rd of every 10
                    // shots.
                    int reacts = (dodger.shortStats[19] & 1 << dodger.shortStats[20]) != 0 ? 1 : 0;
                    dodger.shortStats[20]++;
                    dodger.shortStats[20] %= 10;
                    if (reacts != 0) {
                        // Blocking needs byteStats[9] at 0 or below and flag 0x100 clear. It sets
                        // byteStats[9] to 50 and records a 30-tick effect unit in shortStats[17].
                        if (dodger.byteStats[9] <= 0 && (dodger.shortStats[5] & 0x100) == 0) {
                            dodger.setState2(1);
                            Sprite blocker = dodger;
                            if (dodger.byteStats[9] <= 0) {
                                blocker.byteStats[9] = 50;
                                int effectId;
                                GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initPlain(2, blocker.posX, blocker.posY, 30);
                                blocker.shortStats[17] = (short) effectId;
                            }
                        } else if ((dodger.shortStats[5] & 0x80) == 0) {
                            Sprite incoming = shot;
                            Sprite mover = dodger;
                            // Offsets alternate between sides of the incoming line, each pair 180
                            // degrees apart, widening from 60 to 120 degrees. Each candidate lies
                            // 80 units from shortStats[10] and shortStats[11].
                            int[] angleOffsets = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};
                            Sprite shotOwner = GameEngine.findUnitById(incoming.intStats[1]);
                            int baseAngle = GameEngine.atan2((long) (incoming.posY - mover.posY), (long) (incoming.posX - mover.posX));
                            int attempt = 0;
                            int dodgeX = 0;
                            int dodgeY = 0;
                            boolean found;
                            // found is computed after each body from the point just built. A match
                            // on the last attempt still ends the loop with found true. The
                            // non-short-circuit & always runs both checks.
                            for (found = false; attempt < angleOffsets.length && !found; found = mover.canReach(shotOwner, dodgeX, dodgeY) & mover.isPathClear(mover, dodgeX, dodgeY), attempt++) {
                                int angle = (baseAngle + angleOffsets[attempt]) % 360;
                                dodgeX = mover.shortStats[10] + 80 * GameEngine.cos(angle) / 65536;
                                dodgeY = mover.shortStats[11] + 80 * GameEngine.sin(angle) / 65536;
                            }
                            if (found) {
                                mover.shortStats[0] = (short) dodgeX;
                                mover.shortStats[1] = (short) dodgeY;
                                mover.setState2(2);
                            }
                        }
                    }
                }
            }
            // True means a projectile was launched, whatever the victim did.
            return true;
        }
        return false;
    }

    private boolean hasRangeTo(Sprite other) {
        if (!isActive()) {
            return false;
        }
        // Any category but 3 counts, including -1 for a null other, because isActive was already
        // checked.
        if (rangeCategory(other) != 3) {
            return true;
        }
        return false;
    }

    private int rangeCategory(Sprite other) {
        if (other != null && isActive()) {
            int firstRange = TBL_STATE_POSITIONS[byteStats[8]][0];
            int secondRange = TBL_STATE_POSITIONS[byteStats[8]][1];
            // The third, second and first table values are passed in that order. The result is -1
            // for a null other or an inactive unit.
            return distanceBand(other, TBL_STATE_POSITIONS[byteStats[8]][2], secondRange, firstRange);
        }
        return -1;
    }

    private boolean isWithinAttackRange(Sprite other) {
        int category;
        if ((category = rangeCategory(other)) != 1 && category != 2) {
            return false;
        }
        return true;
    }

    // Checks the line from the given point to the unit, ignoring this unit itself.
    private boolean isPathClear(Sprite other, int fromX, int fromY) {
        // Flag 0x80 is set on this unit only while the two checks run and is cleared before
        // returning. The non-short-circuit & runs both checks.
        flags |= 0x80;
        boolean clear = !GameEngine.traceLine(fromX, fromY, other.posX, other.posY, 3) & !GameEngine.testPath(fromX, fromY, other.posX, other.posY, 6);
        flags &= ~0x80;
        return clear;
    }

    private boolean isRecovering() {
        // Recovery covers the top TBL_STATE_AFTER_EFFECTS[2] values of the guard counter. With slot 1 = 40 and
        // slot 2 = 15, values 26 to 40 count as recovering.
        if (byteStats[15] > TBL_STATE_AFTER_EFFECTS[byteStats[8]][1] - TBL_STATE_AFTER_EFFECTS[byteStats[8]][2]) {
            return true;
        }
        return false;
    }

    private boolean tryStartGuard() {
        // A guard starts only when byteStats[15] has reached 0 or below. It reloads that counter
        // and stores the id of the spawned effect, lasting TBL_STATE_AFTER_EFFECTS slot 2, in shortStats[10].
        if (byteStats[15] > 0) {
            return false;
        }
        byteStats[15] = (byte) Sprite.TBL_STATE_AFTER_EFFECTS[byteStats[8]][1];
        if (target != null) {
            faceTarget(target);
        }
        int effectId;
        GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initPlain(2, posX, posY, Sprite.TBL_STATE_AFTER_EFFECTS[byteStats[8]][2]);
        shortStats[10] = (short) effectId;
        return true;
    }

    // Picks a point away from (mode 1) or to either side of the threat and stores it as destination.
    private boolean pickEvadePoint(Sprite threat, int distance, int mode) {
        if (threat == null) {
            return false;
        }
        int dx = threat.posX - posX;
        int dy = threat.posY - posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int longest;
        int stepX;
        int stepY;
        // The offset is scaled so its longer axis equals distance, in <<6 fixed point. With dx =
        // 30, dy = -10 and distance 32, stepX = 2048 and stepY = -682. After >>6 the offsets are
        // 32 and -11, because the arithmetic shift rounds down.
        if ((longest = absDx > absDy ? absDx : absDy) != 0) {
            stepX = (dx * distance << 6) / longest;
            stepY = (dy * distance << 6) / longest;
        } else {
            // longest is 0 only when the threat shares this position. The offsets are then 0, and
            // every candidate is the unit's own position.
            stepX = dx * distance << 6;
            stepY = dy * distance << 6;
        }
        int offsetX = stepX >> 6;
        int offsetY = stepY >> 6;
        if (mode == 1) {
            int backX = posX - offsetX;
            int backY = posY - offsetY;
            shortStats[0] = (short) backX;
            shortStats[1] = (short) backY;
            return true;
        }
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        // The two side points are the offset turned 90 degrees each way, tried in random order.
        // Each must have a clear line back to the unit. If both are blocked, the destination is
        // left unchanged.
        if (GameEngine.randomBelow(2) == 0) {
            firstX = posX - offsetY;
            firstY = posY + offsetX;
            secondX = posX + offsetY;
            secondY = posY - offsetX;
        } else {
            secondX = posX - offsetY;
            secondY = posY + offsetX;
            firstX = posX + offsetY;
            firstY = posY - offsetX;
        }
        if (!GameEngine.traceLine(firstX, firstY, posX, posY, 3) && !GameEngine.testPath(firstX, firstY, posX, posY, 6)) {
            shortStats[0] = (short) firstX;
            shortStats[1] = (short) firstY;
            return true;
        }
        if (!GameEngine.traceLine(secondX, secondY, posX, posY, 3) && !GameEngine.testPath(secondX, secondY, posX, posY, 6)) {
            shortStats[0] = (short) secondX;
            shortStats[1] = (short) secondY;
            return true;
        }
        return false;
    }

    public final void reactToAttack(Sprite attacker) {
        if (attacker == null) {
            return;
        }
        // A unit whose byteStats[2] is not 1 reacts only to projectile kinds 21 and 22. Bit 1 of
        // byteStats[24] allows evading and bit 2 allows guarding.
        if (byteStats[2] != 1 && attacker.intStats[0] != 21 && attacker.intStats[0] != 22) {
            return;
        }
        if ((byteStats[24] & 3) == 0) {
            return;
        }
        if (isRecovering()) {
            return;
        }
        if (state != 1 && state != 2 && state != 6 && state != 8) {
            return;
        }
        if (state == 8 && shortStats[2] <= 0) {
            return;
        }
        if ((byteStats[16] & 2) != 0) {
            return;
        }
        if (shortStats[12] > 0) {
            return;
        }
        // The chance is byteStats[10] percent, halved when bit 4 of byteStats[16] is set: 60 becomes
        // 30.
        if (GameEngine.randomBelow(100) < ((byteStats[16] & 4) != 0 ? byteStats[10] >> 1 : (int) byteStats[10])) {
            int evaded = 0;
            int projectileKind;
            int isLight = (projectileKind = attacker.intStats[0]) != 12 && projectileKind != 13 ? 0 : 1;
            int isHeavy = projectileKind != 21 && projectileKind != 22 ? 0 : 1;
            // Evading sidesteps 32 units for kinds 12, 13, 21 and 22. Guarding is tried only if no
            // evade happened, the guard counter is ready and the shot is not kind 21 or 22.
            if ((byteStats[24] & 1) != 0 && (isLight != 0 || isHeavy != 0) && pickEvadePoint(target, 32, 0)) {
                byteStats[13] = 0;
                byteStats[20] = 10;
                state = Integer.MIN_VALUE;
                setState(2);
                evaded = 1;
            }
            if ((byteStats[24] & 2) != 0 && evaded == 0 && byteStats[15] <= 0 && isHeavy == 0) {
                setState(1);
                tryStartGuard();
            }
            return;
        }
        // When the roll fails, kinds 21 and 22 still trigger a guard attempt. tryStartGuard does
        // nothing while its counter is above 0.
        if (attacker.intStats[0] == 22 || attacker.intStats[0] == 21) {
            setState(1);
            tryStartGuard();
        }
    }

    private boolean canTarget(Sprite other) {
        // Units with flag 0x10 are never targetable, which includes markers that spawnMarker
        // creates in game mode 3.
        if ((other.flags & 0x10) != 0) {
            return false;
        }
        if (!isActive()) {
            return false;
        }
        return isAlive(other);
    }

    private static boolean isAlive(Sprite unit) {
        short health;
        // Health comes from byteStats[2] for kind 0 and shortStats[6] for kind 9, where state 12
        // also counts as dead. Kind 38 or any 0xc000 flag always counts as alive.
        if (unit.kind == 0) {
            health = unit.byteStats[2];
        } else if (unit.kind == 9) {
            health = unit.shortStats[6];
            if (unit.state == 12) {
                return false;
            }
        } else if (unit.kind != 38 && (unit.flags & 0xc000) == 0) {
            health = unit.shortStats[2];
        } else {
            health = 1;
        }
        if (health > 0) {
            return true;
        }
        return false;
    }

    private boolean acquireTarget() {
        boolean acquired = false;
        Sprite candidate = null;
        // Bit 1 of byteStats[23] targets the player, except in game mode 3. Otherwise the first
        // kind 9 unit in index order is taken whose byteStats[2] is 1 with bit 4 set, or 0 with bit
        // 2 set.
        if ((byteStats[23] & 1) != 0 && GameEngine.eventX != 3) {
            candidate = GameEngine.player;
        } else {
            for (int index = GameEngine.frameTick; index < GameEngine.frameCount; index++) {
                if (GameEngine.objects[index] != null && GameEngine.objects[index].kind == 9) {
                    if ((byteStats[23] & 4) != 0 && GameEngine.objects[index].byteStats[2] == 1) {
                        candidate = GameEngine.objects[index];
                        break;
                    }
                    if ((byteStats[23] & 2) != 0 && GameEngine.objects[index].byteStats[2] == 0) {
                        candidate = GameEngine.objects[index];
                        break;
                    }
                }
            }
        }
        if (candidate == null) {
            return false;
        }
        if (canTarget(candidate)) {
            if (shortStats[4] > 0) {
                if (shortStats[4] <= 0) {
                    return acquired;
                }
                Sprite seen = candidate;
                Sprite watcher = this;
                int seenX = seen.posX;
                int seenY = seen.posY;
                // Quadrant of the candidate relative to the watcher, compared with its facing.
                int quadrant = watcher.posX - seenX >> 31 & 1 | seenY - watcher.posY >> 30 & 2;
                int dir = watcher.getFacing();
                // For dir 0 to 3 the accepted quadrants are {2,3}, {1,3}, {0,1} and {0,2}. Each
                // pair shares one half-plane: smaller y, larger x, not smaller y, and not larger
                // x.
                if ((2 - ((dir ^ dir >> 1) & 1) != quadrant && (dir - 2 >> 31 & 3) != quadrant ? 0 : 1) == 0) {
                    return acquired;
                }
            }
            acquired = true;
            target = candidate;
        }
        return acquired;
    }

    private void advanceWaypoint() {
        Sprite waypoint;
        // shortStats[4] holds the current waypoint id. If that waypoint's shortStats[2] names
        // another existing waypoint, the destination ends at that next one's position. An id of 0
        // or below stops the walk.
        if (shortStats[4] > 0 && (waypoint = GameEngine.findUnitById(shortStats[4])) != null) {
            if (waypoint.shortStats[0] > 0) {
                shortStats[0] = (short) waypoint.posX;
                shortStats[1] = (short) waypoint.posY;
            }
            shortStats[4] = waypoint.shortStats[2];
            Sprite nextWaypoint;
            if (shortStats[4] > 0 && (nextWaypoint = GameEngine.findUnitById(shortStats[4])) != null) {
                shortStats[0] = (short) nextWaypoint.posX;
                shortStats[1] = (short) nextWaypoint.posY;
            }
        }
    }

    public final void startEncounter(Sprite firstAlly, Sprite secondAlly) {
        // The slots are stored as bytes and later read back by advanceAllyAttackAnimation. Slots
        // above 127 wrap.
        byteStats[5] = (byte) firstAlly.slot;
        byteStats[6] = (byte) secondAlly.slot;
        GameEngine.player.intStats[10] = 0;
        GameEngine.player.setFlag(142590056);
        GameEngine.topIndices[0] = 3;
        GameEngine.topIndices[1] = 6;
        GameEngine.topIndices[2] = 5;
        // The music mask has one bit, chosen by the channel at the current channelIndex.
        GameEngine.setDetailText(encounterTrack(), 1 << GameEngine.topIndices[GameEngine.frameSkip]);
        // Both allies start the encounter with shortStats[6] of at least 5.
        if (firstAlly.shortStats[6] < 5) {
            firstAlly.shortStats[6] = 5;
        }
        if (secondAlly.shortStats[6] < 5) {
            secondAlly.shortStats[6] = 5;
        }
        firstAlly.addStatusFlags(284);
        secondAlly.addStatusFlags(284);
    }

    public final RenderTarget encounterTrack() {
        RenderTarget track;
        // byteStats[12] selects the track. Values outside 0 to 6 load the same track as case 1.
        switch (byteStats[12]) {
            case 0:
                track = TextRenderer.getText(251, null);
                break;
            case 1:
                track = TextRenderer.getText(256, null);
                break;
            case 2:
                track = TextRenderer.getText(263, null);
                break;
            case 3:
                track = TextRenderer.getText(261, null);
                break;
            case 4:
                track = TextRenderer.getText(252, null);
                break;
            case 5:
                track = TextRenderer.getText(258, null);
                break;
            case 6:
                track = TextRenderer.getText(262, null);
                break;
            default:
                track = TextRenderer.getText(256, null);
                break;
        }
        return track;
    }

    private void updateIdle() {
        // Nothing happens while byteStats[2] is 8, 5 or 6.
        if (byteStats[2] != 8 && byteStats[2] != 5 && byteStats[2] != 6) {
            // At exactly 24 idle ticks, a roll above 80 plays animation 32 + direction without
            // resetting the counter. Otherwise the counter restarts at 0.
            if (timer == 24) {
                if (GameEngine.randomBelow(100) > 80) {
                    startAnimation(32 + getFacing());
                    return;
                }
                timer = 0;
                return;
            }
            // Past 24 ticks, once isAnimFinished agrees, animation 4 + direction plays and the
            // counter restarts.
            if (timer > 24 && isAnimFinished()) {
                startAnimation(4 + getFacing());
                timer = 0;
            }
            return;
        }
    }

    public final void addStatusFlags(int mask) {
        // A mask of 0 clears every flag, since OR-ing 0 would change nothing.
        if (mask == 0) {
            shortStats[5] = (short) mask;
        } else {
            shortStats[5] = (short) (mask | shortStats[5]);
        }
        // The side effects match only the exact values 32 and 2. A combined mask such as 34 skips
        // both and goes to the 0x10 check.
        if (mask == 32) {
            byteStats[0] = 0;
            return;
        }
        if (mask == 2) {
            timer = 0;
            setState2(2);
            return;
        }
        // The 0x10 test reads the merged flags, so a bit set earlier also clears the chain fields
        // here.
        if ((shortStats[5] & 0x10) != 0) {
            shortStats[12] = -1;
            shortStats[13] = -1;
            byteStats[7] = 0;
        }
    }

    public final void clearStatusFlags(int mask) {
        // byteStats[0] is always reset, even when none of the mask bits were set.
        shortStats[5] = (short) (~mask & shortStats[5]);
        byteStats[0] = 0;
    }

    public final void setWaypoint(int waypointId) {
        shortStats[2] = (short) waypointId;
        Sprite waypoint;
        // If no unit has this id, the destination keeps its old value while shortStats[2] still
        // takes the new id.
        if ((waypoint = GameEngine.findUnitById(shortStats[2])) != null) {
            shortStats[0] = (short) waypoint.posX;
            shortStats[1] = (short) waypoint.posY;
        }
    }

    // Removes every unit in the chain starting at shortStats[12].
    public final void clearChain() {
        short linkId = shortStats[12];
        // The next id is read before the link is removed. The walk stops at -1 or at the first id
        // with no unit.
        while (linkId != -1) {
            Sprite link;
            if ((link = GameEngine.findUnitById(linkId)) != null) {
                linkId = link.shortStats[2];
                GameEngine.removeActor(link);
            } else {
                break;
            }
        }
        shortStats[12] = -1;
        shortStats[13] = -1;
        // The indicator slots shortStats[7] and shortStats[8] are reset to -1 without removing their
        // units.
        shortStats[7] = -1;
        shortStats[8] = -1;
        byteStats[7] = 0;
    }

    private static int spawnMarker(Sprite origin, int posX, int posY) {
        int markerId;
        Sprite marker;
        (marker = GameEngine.findUnitById(markerId = GameEngine.allocateUnit(10))).byteStats[0] = (byte) quadrantOf(posX - origin.posX, posY - origin.posY);
        marker.posX = posX;
        marker.posY = posY;
        // Flag 0x10 is set only in game mode 3, which makes canTarget reject the marker.
        if (GameEngine.eventX == 3) {
            marker.flags |= 0x10;
        } else {
            marker.flags &= ~0x10;
        }
        return markerId;
    }
}
