/*
 * Holds one game object and the per-frame logic for several kinds of actor that share it. These
 * are a ring effect that pushes linked units and hits everything in a radius, a ranged or melee
 * shooter, a pickup that arcs to a landing point and pays out on player contact, and a grabber
 * that circles a bound sprite and leaps at enemies. Each kind stores its own data in the generic
 * byteStats, shortStats and intStats slots, so an index means different things in each behaviour.
 * A change-state method starts the matching animation, and the update method called every frame
 * advances it. Every update calls advanceAnimation first and then does nothing more while flag bit
 * 0x40 is set.
 */
package unnamed;

public final class Sprite implements ViewMetrics {

    /*
     * byteStats, shortStats and intStats: generic per-behaviour storage. The shooter, pickup, ring and grabber code each give these
     * slots their own meaning, so only read a slot through the behaviour that wrote it.
     */
    /*
     * TBL_STATE_AFTER_EFFECTS: read in the grabber catch test: row byteStats[8] of the caught sprite, and the difference of
     * its columns 1 and 2.
     */
    /*
     * TBL_TYPE_INDICES: gives the grabber's animation step for each leap phase, indexed by phase/16. The phase is
     * clamped to 180, so the index stays in 0..11.
     */

    /**
     * Gives every stat its default value on fresh byteStats and shortStats arrays, so nothing from
     * an earlier use of this object survives. Java's % keeps the sign of the dividend, so
     * nextInt() % 10 lies in -9..9. byteStats[3] therefore ends in 21..39 and byteStats[4] in
     * 1..19.
     */
    private void initFields() {
        flags |= 0x4000;
        byteStats = new byte[5];
        shortStats = new short[2];
        timer = 0;
        state = 2;
        spriteIndex = 18;
        shortStats[0] = -1;
        shortStats[1] = -1;
        byteStats[1] = 0;
        byteStats[2] = 120;
        byteStats[3] = (byte) (30 + GameEngine.random.nextInt() % 10);
        byteStats[4] = (byte) (10 + GameEngine.random.nextInt() % 10);
        byteStats[0] = 0;
        speed = 1;
        target = null;
    }

    /**
     * Resets through initFields, then records the spawn point in shortStats[0..1] and the type in
     * byteStats[0], and zeroes the two random stats initFields drew.
     */
    private void spawn(int x, int y, int type) {
        initFields();
        spriteIndex = 18;
        this.posX = x;
        this.posY = y;
        shortStats[0] = (short) this.posX;
        shortStats[1] = (short) this.posY;
        byteStats[0] = (byte) type;
        byteStats[3] = 0;
        byteStats[4] = 0;
        // Integer.MIN_VALUE differs from 4 whatever the earlier state was, so entering state 4 is
        // never seen as staying in the same state.
        state = Integer.MIN_VALUE;
        setState3(4);
    }

    /**
     * Runs for eight calls, counted in shortStats[0], and each call applies one pulse. After the
     * eighth call the linked units and the ring itself are removed.
     */
    private void castRing() {
        if (spriteIndex >= 0) {
            advanceAnimation();
        }
        if ((flags & 0x40) != 0) {
            return;
        }
        // Linked units are stored as triples from index 3: unit id, x shift, y shift. Unit i uses
        // slots 3+3i, 4+3i and 5+3i, and an id with no living unit is skipped.
        if (shortStats[0] < 8) {
            shortStats[0]++;
            int neighborCount = 16;
            for (int i = 0; i < neighborCount; i++) {
                Sprite unit = GameEngine.findUnitById(shortStats[3 + i * 3]);
                if (unit != null) {
                    unit.posX += shortStats[3 + i * 3 + 1];
                    unit.posY += shortStats[3 + i * 3 + 2];
                }
            }
            // Base radius 60, raised to 85 at attackLevel 700..799 and to 110 at 800 or more.
            int radius = 60;
            if (GameEngine.attackLevel >= 800) {
                radius += 50;
            } else if (GameEngine.attackLevel >= 700) {
                radius += 25;
            }
            int hitEffectD = 24;
            int hitRange = 30;
            // The temporary effect is added before the loop because updateBehavior is given it as
            // the source of the hit. It is removed again once every target is processed.
            Sprite hitEffect = GameEngine.newActor(11);
            hitEffect.spriteIndex = 0;
            hitEffect.intStats[0] = hitEffectD;
            hitEffect.intStats[1] = intStats[0];
            hitEffect.intStats[3] = 10;
            GameEngine.addActor(hitEffect);
            // Skips objects with any of bits 0x480 set or none of bits 0xe000 set, kinds 35 and
            // 51, and kind 12 objects with bit 0x10 in byteStats[16].
            for (int idx = GameEngine.frameTick; idx < GameEngine.frameCount; idx++) {
                if ((GameEngine.objects[idx].flags & 0x480) != 0
                        || (GameEngine.objects[idx].flags & 0xe000) == 0) {
                    continue;
                }
                Sprite other = GameEngine.objects[idx];
                if (other.kind == 35 || other.kind == 51) {
                    continue;
                }
                if (other.kind == 12 && (other.byteStats[16] & 0x10) != 0) {
                    continue;
                }
                int dx = posX - other.posX;
                int dy = posY - other.posY;
                // Squared distances avoid a square root. With radius 60, an offset of (30, 40)
                // gives 2500 < 3600 and is hit, while (50, 40) gives 4100 and is not.
                if (dx * dx + dy * dy < radius * radius) {
                    GameEngine.objects[idx].updateBehavior(hitEffectD, hitRange, hitEffect);
                }
            }
            GameEngine.removeActor(hitEffect);
        } else {
            int neighborCount = 16;
            for (int i = 0; i < neighborCount; i++) {
                Sprite unit = GameEngine.findUnitById(shortStats[3 + i * 3]);
                if (unit != null) {
                    GameEngine.removeActor(unit);
                }
            }
            GameEngine.removeActor(this);
        }
    }

    /**
     * Shooter state machine run once per frame. shortStats[0] is an attack cooldown, counted down
     * here, set to 20 after each attack and required to be 0 or less before a new one.
     * byteStats[2] chooses a ranged attack (0) or a melee attack (1). The path is 0 scan, 1
     * wind-up, 2 track, 3 attack, 4 wind-down back to 0; 5, 6 and 7 run in sequence back to 0, and
     * 8 removes the actor once its animation ends.
     */
    private void updateAi() {
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }
        if (shortStats[0] > 0) {
            shortStats[0]--;
        }
        if ((flags & 0x10) != 0) {
            return;
        }
        if (!isActive()) {
            return;
        }
        switch (state) {
            case 0:
                Sprite enemy = findNearestEnemy();
                if (enemy == null || !canReach(enemy, posX, posY)) {
                    return;
                }
                // Bands 0 to 2 start an engagement here. In state 2 only bands 0 and 1 allow an
                // attack, and band 3 or higher makes the shooter give up.
                int band = distanceBand(enemy, 80, 100, 140);
                if (band == 0 || band == 1 || band == 2) {
                    changeShooterState(1);
                    target = enemy;
                } else if (animId != 0) {
                    startAnimation(0);
                }
                break;
            case 1:
                if (isAnimFinished()) {
                    changeShooterState(2);
                }
                break;
            case 2:
                Sprite tgtEnemy = target;
                // In game mode 3 the player is never kept as the stored target; a new target is
                // picked through findNearestEnemy instead.
                if (GameEngine.eventX == 3 && target == GameEngine.player) {
                    tgtEnemy = null;
                }
                if (tgtEnemy == null || !isAlive(tgtEnemy)) {
                    tgtEnemy = findNearestEnemy();
                }
                if (tgtEnemy != null && canReach(tgtEnemy, posX, posY)) {
                    faceTarget(tgtEnemy);
                    // The tracking animation is turned to face the target every frame, using the
                    // same base 13 that changeShooterState uses for state 2.
                    animId = 13 + getFacing();
                    target = tgtEnemy;
                    int band2 = distanceBand(tgtEnemy, 80, 100, 140);
                    if (band2 == 0 || band2 == 1) {
                        if (shortStats[0] <= 0) {
                            changeShooterState(3);
                        }
                    } else if (band2 >= 3) {
                        changeShooterState(4);
                        target = null;
                    }
                } else {
                    changeShooterState(4);
                    target = null;
                }
                break;
            case 3:
                if (isAnimFinished()) {
                    shortStats[0] = 20;
                    changeShooterState(2);
                } else if (byteStats[2] == 1) {
                    // shortStats[2] holds the last animation step that spawned a melee hit, so
                    // each odd step spawns exactly one. Over steps 1, 3 and 5 that gives three
                    // hits.
                    if (shortStats[2] != animStep) {
                        if (animStep % 2 == 1) {
                            Sprite meleeTarget = target;
                            if (meleeTarget == null || !isAlive(meleeTarget)) {
                                shortStats[0] = 20;
                                changeShooterState(2);
                            } else {
                                faceTarget(meleeTarget);
                                animId = 5 + getFacing();
                                Sprite meleeFx = GameEngine.newActor(11);
                                // The hit starts from the anchor point of the frame now showing,
                                // then is lowered 30 in y before it travels to the target.
                                int meleeFrame = GameEngine.sprites[spriteIndex].getFrameIndex(5 + getFacing(), animStep);
                                int[] mHit = GameEngine.sprites[spriteIndex].anchorPoint(meleeFrame, posX, posY, 0);
                                meleeFx.initNewSprite(22, mHit[0], mHit[1] + 30, 30,
                                        meleeTarget.posX, meleeTarget.posY, 70, slot);
                                GameEngine.addActor(meleeFx);
                                if (meleeTarget.kind == 12) {
                                    meleeTarget.reactToAttack(meleeFx);
                                }
                            }
                            shortStats[2] = (short) animStep;
                        }
                    }
                } else if (byteStats[2] == 0 && animStep == 1) {
                    Sprite rangedTarget = target;
                    if (rangedTarget != null) {
                        faceTarget(rangedTarget);
                        animId = 5 + getFacing();
                        Sprite rangedFx = GameEngine.newActor(11);
                        rangedFx.initNewSprite(21, posX, posY, 40,
                                rangedTarget.posX, rangedTarget.posY, 70, slot);
                        GameEngine.addActor(rangedFx);
                        if (rangedTarget.kind == 12) {
                            rangedTarget.reactToAttack(rangedFx);
                        }
                    }
                }
                break;
            case 4:
                if (isAnimFinished()) {
                    changeShooterState(0);
                }
                break;
            case 5:
                if (isAnimFinished()) {
                    changeShooterState(6);
                }
                break;
            case 6:
                // shortStats[1] is a countdown that keeps the shooter in state 6 until it reaches
                // zero or below.
                shortStats[1]--;
                if (shortStats[1] <= 0) {
                    changeShooterState(7);
                }
                break;
            case 7:
                if (isAnimFinished()) {
                    changeShooterState(0);
                }
                break;
            case 8:
                if (isAnimFinished()) {
                    GameEngine.removeActor(this);
                }
                break;
        }
    }

    /**
     * Returns the hit box, 46 wide and 17 high, running from posX-23 to posX+23 and from posY-11
     * to posY+6, or null when flag bit 0x400 is set. The result is the shared GameEngine.colorSlots
     * array, so use it before anything fills that array again.
     */
    private int[] getTerrain() {
        if ((flags & 0x400) != 0) {
            return null;
        }
        return GameEngine.setRect(GameEngine.colorSlots, posX - 23, posY - 11, 46, 17);
    }

    /**
     * Does nothing when the state is unchanged, so the running animation is not restarted.
     * Otherwise it faces the target first, so that getFacing() added to bases 1, 13, 5 and 9 picks
     * the right directional animation.
     */
    private void changeShooterState(int newState) {
        if (newState == state) {
            return;
        }
        flags &= ~0x1000;
        state = newState;
        if (target != null) {
            faceTarget(target);
        }
        switch (state) {
            case 0:
                startAnimation(0);
                break;
            case 1:
                startAnimation(1 + getFacing());
                break;
            case 2:
                startAnimation(13 + getFacing());
                break;
            case 3:
                startAnimation(5 + getFacing());
                break;
            case 4:
                startAnimation(9 + getFacing());
                break;
            case 5:
                // Entering state 5 drops the target and shows an action text chosen by the attack type in
                // byteStats[2].
                if (target != null) {
                    target = null;
                }
                if (byteStats[2] == 0) {
                    GameEngine.setDetail(348, 256);
                } else if (byteStats[2] == 1) {
                    GameEngine.setDetail(349, 256);
                }
                startAnimation(18);
                break;
            case 6:
                startAnimation(19);
                break;
            case 7:
                startAnimation(20);
                break;
            case 8:
                startAnimation(17);
                break;
        }
    }

    /**
     * Sets up a pickup and allocates no arrays, so byteStats, shortStats and intStats must already
     * be large enough. Start point goes to shortStats[1..2], landing point to [9..10], and phase 0
     * with step counter intStats[0] = 0 to byteStats[2]. The amount paid out goes to byteStats[3]
     * and defaults to 1.
     */
    public final void init(short type, int x, int y, int destX, int destY, int

    owner) {

        spriteIndex = 14;

        byteStats[0] = (byte) type;

        // updateMove counts this value down during phase 1. A positive value makes the pickup
        // vanish when it reaches zero; zero or less means it never times out.
        byteStats[1] = (byte) owner;

        byteStats[2] = (byte) 0;

        byteStats[3] = (byte) 1;

        shortStats[1] = (short) x;

        shortStats[2] = (short) y;

        shortStats[9] = (short) destX;

        shortStats[10] = (short) destY;

        intStats[0] = 0;

        // Types not listed keep whatever animId the object already had.
        switch (type) {

            case 1:

                animId = 14;

                break;

            case 2:

                animId = 18;

                break;

            case 3:

                animId = 19;

                break;

            case 4:

                animId = 20;

                break;

            case 5:

                animId = 21;

                break;

            case 6:

                animId = 7;

                break;

            case 7:

                animId = 8;

                break;

            case 8:

                animId = 10;

                break;

            case 9:

            case 10:

                animId = 0;

                break;

            case 11:

            case 12:

            case 13:

            case 14:

            case 15:

                animId = 1;

                break;

            case 16:

            case 17:

            case 18:

            case 19:

                animId = 2;

                break;

            case 20:

                animId = 4;

                break;

            case 21:

                animId = 4;

                break;

            case 22:

                animId = 15;

                break;

            case 27:

                animId = 11;

                break;

            case 32:

                animId = 17;

                break;

            case 33:

                animId = 3;

                break;

            case 34:

                animId = 16;

                break;

            case 35:

                animId = 12;

                break;

            case 40:

                // Type 40 pays a random multiple of 5; a draw of 3, for example, gives an amount
                // of 15.
                byteStats[3] = (byte) GameEngine.randomRange(1, 6);

                byteStats[3] = (byte) (byteStats[3] * 5);

                animId = 5;

                break;

        }

        // Type 6 already got animId 7 in the switch; this replaces it with 7 plus randomBelow(3).
        if (byteStats[0] == 6) {

            animId = 7 + GameEngine.randomBelow(3);

        }

        this.posX = x;

        this.posY = y;

        kind = 19;

        speed = 1;

    }

    /**
     * Runs the pickup through three phases in byteStats[2]: 0 flies to the landing point, 1 waits
     * for the player to touch it, 2 removes it once the vanish animation ends.
     */
    private void updateMove() {

        advanceAnimation();

        if ((flags & 0x40) != 0) { // dead

            return;

        }

        if (byteStats[2] == 0) {

            intStats[0]++;

            int i1;

            // The flight takes four steps. x moves linearly by intStats[0]/4 of the way, and y
            // also gets 40 times the sine of 180 + 45·step (sine scaled by 65536).
            if (intStats[0] <= 4) {

                int i = GameEngine.sin(180 + 180 * intStats[0] / 4);

                // At step 2 the angle is 270, sin is -65536 and the offset is -40. At step 4 the
                // angle is 360, the offset is 0, and the pickup lands exactly on the destination.
                int i2 = 40 * i / 65536;

                posX = (int) ((int) (shortStats[1]) + (((int) (
                                (shortStats[9])) - (int) (shortStats[1])) *
                                intStats[0]) / 4);

                posY = shortStats[2] + i2 + (int) ((int)
                        shortStats[10] - (int) shortStats[2]) * intStats[0] / 4;

                // Steps 1 to 3 record their positions as trail points in shortStats[3..8], two
                // slots per step.
                if (intStats[0] < 4) {

                    i1 = intStats[0] - 1;

                    shortStats[3 + (i1 << 1)] = (short) posX;

                    shortStats[4 + (i1 << 1)] = (short) posY;

                }

                return;

            }

            // On the fifth call the flight is over. The phase becomes 1 and the pickup waits for
            // the player from the next frame on.
            byteStats[2] = (byte) 1;

        } else if (byteStats[2] == 1) {

            int i1;

            if (byteStats[1] > 0) {

                byteStats[1]--;

                if (byteStats[1] == 0) {

                    animId = 6;

                    byteStats[2] = (byte) 2;

                    return;

                }

            }

            // While the player is in state 6 no pickup can happen. Otherwise the player is a
            // 3-by-3 box around its position.
            if (GameEngine.player.state != 6) {

                int[] arr = new int[4];

                GameEngine.setRect(arr, GameEngine.player.posX - 1, GameEngine.player.posY - 1, 3, 3);

                int[] arr2;

                // Type 35 is tested with a 60-by-60 box from (posX-20, posY-75) instead of its
                // usual bounds.
                if (byteStats[0] == 35) {

                    arr2 = GameEngine.setRect(GameEngine.colorSlots, posX - 20,

                            posY - 75, 60, 60);

                } else {

                    arr2 = getBounds();

                }

                // On contact the pickup switches to its vanish animation and plays sound 1. It
                // shows a popup with this type's icon 52 above the player, then pays the amount
                // through addResource for any type 0 or above.
                if (GameEngine.intersects(arr2, arr)) {

                    animId = 6;

                    byteStats[2] = (byte) 2;

                    GameEngine.playSound(1);

                    Sprite popup = GameEngine.newActor(13);

                    popup.setup(GameEngine.player.posX, GameEngine.player.posY - 52, 10,

                            GameEngine.itemIconIds[byteStats[0]]);

                    i1 = 1;

                    popup.setTargets(-1, i1, byteStats[3]);

                    GameEngine.addActor(popup);

                    // A shortStats[0] of -1 means no state value to clear; any other value is
                    // reset to 0 through GameEngine.setStateInt.
                    if (shortStats[0] != -1) {

                        GameEngine.setStateInt(shortStats[0], 0);

                    }

                    if (byteStats[0] >= 0) {

                        GameEngine.addResource(byteStats[0], byteStats[3]);

                    }

                }

            }

        } else if (byteStats[2] == 2 && isAnimFinished()) {

            GameEngine.removeActor(this);

        }

    }

    /**
     * count must not be zero because it divides both the stagger and the angle. intStats[12]
     * spreads the timers of a group over 23 frames: with count 4, indices 0..3 give 17, 22, 5 and
     * 11. Wandering grabbers start unbound in state 0 near (x, y). The others are placed on a
     * 50-by-36 ellipse by index, bound (byteStats[3] = 1), in state 1 with a dust effect.
     */
    private void initGrabber(int x, int y, int index, int count, boolean wandering) {
        byteStats[2] = (byte) count;
        byteStats[1] = (byte) index;
        intStats[12] = (17 + byteStats[1] * 23 / byteStats[2]) % 23;
        byteStats[4] = 0;
        if (wandering) {
            posX = x + GameEngine.random.nextInt() % 30;
            posY = y;
            intStats[0] = Math.abs(GameEngine.random.nextInt() % 30);
            // state is assigned directly rather than through setGrabberState, so no entry
            // animation or entry setup runs here.
            state = 0;
            byteStats[3] = 0;
        } else {
            // placed on an ellipse around (x, y) by its index in the group
            int angle = index * 360 / count;
            posX = x + 50 * GameEngine.cos(angle) / 65536;
            posY = y + 36 * GameEngine.sin(angle) / 65536;
            intStats[7] = angle;
            intStats[0] = 44;
            state = 1;
            byteStats[3] = 1;
            timer = intStats[12];
            Sprite dust = GameEngine.newActor(5);
            dust.flags |= 0x1800;
            dust.spriteIndex = 0;
            dust.startAnimation(80);
            dust.posX = posX;
            dust.posY = posY - intStats[0];
            dust.speed = 2;
            GameEngine.addActor(dust);
        }
        // The target is cleared even for bound grabbers. updateGrabber reads the target of a bound
        // grabber every frame, so the caller must set it before the first update.
        target = null;
        // intStats[1..2] is the start point of the current move, and intStats[3] is the height it
        // started at. intStats[0] is the height above the ground, drawn at posY - intStats[0].
        intStats[1] = posX;
        intStats[2] = posY;
        intStats[3] = intStats[0];
        spriteIndex = 20;
        flags |= 0x4000;
    }

    /**
     * Grabber behaviour for one frame. 0 rises while drifting, 1 waits and decides every 23
     * frames, 2 leaps, 3 ends, 4 swings round the bound sprite, 5 retreats. intStats[7] holds the
     * move angle, [8] its length and [9] the distance so far; [10] is the leap phase, 0 to 180.
     */
    private void updateGrabber() {
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }
        // a bound grabber retreats once the sprite it is bound to is back in state 0
        if (byteStats[3] == 1 && state != 3 && state != 5 && this.target.state == 0) {
            setGrabberState(5);
        }
        switch (state) {
            case 0: {
                timer++;
                // Rises 5 per frame until it reaches a height of 44. Starting from height 14 the
                // climb is 30, which takes six frames, and the grabber then enters state 1; the
                // horizontal drift keeps pace with the climb.
                intStats[9] = 5 * timer;
                int rise = 44 - intStats[3];
                if (intStats[9] > rise) {
                    intStats[9] = rise;
                    setGrabberState(1);
                }
                intStats[0] = intStats[3] + intStats[9];
                int dist = intStats[8] * intStats[9] / rise;
                posX = intStats[1] + dist * GameEngine.cos(intStats[7]) / 65536;
                posY = intStats[2] + dist * GameEngine.sin(intStats[7]) / 65536;
                return;
            }
            case 1:
                timer++;
                if (timer >= 23) {
                    timer = 0;
                    if (byteStats[3] == 1) {
                        boolean dispatched = false;
                        Sprite enemy = findNearestEnemy();
                        if (enemy != null) {
                            int dx = enemy.posX - posX;
                            int dy = enemy.posY - posY;
                            // 4900 is 70 squared, so only enemies closer than 70 trigger a
                            // release.
                            if (dx * dx + dy * dy < 4900) {
                                // release every grabber bound to the same sprite onto the enemy
                                if (GameEngine.objects != null) {
                                    Sprite leader = target;
                                    // Every kind-33 grabber bound to the same leader is released
                                    // together: it is unbound, given this enemy as target and sent
                                    // into a leap.
                                    for (int idx = 0; idx < GameEngine.frameCount; idx++) {
                                        Sprite other = GameEngine.objects[idx];
                                        if (other != null && other.kind == 33 && other.byteStats[3] == 1
                                                && other.target == leader) {
                                            other.byteStats[3] = 0;
                                            other.target = enemy;
                                            other.setGrabberState(2);
                                        }
                                    }
                                }
                                dispatched = true;
                            }
                        }
                        // A bound grabber with no enemy in reach swings to the opposite side of
                        // its leader.
                        if (!dispatched) {
                            setGrabberState(4);
                            return;
                        }
                        break;
                    }
                    // Unbound grabbers leap at whichever enemy is nearest, at any distance.
                    this.target = findNearestEnemy();
                    if (this.target != null) {
                        setGrabberState(2);
                        return;
                    }
                }
                break;
            case 2: {
                // The starting height moves 2 per frame toward 44 during the leap.
                if (intStats[3] != 44) {
                    int diff = 44 - intStats[0];
                    intStats[3] += diff < 0 ? -2 : 2;
                }
                if (intStats[10] == 180) {
                    setGrabberState(1);
                    return;
                }
                // The phase grows by 16 per frame and is clamped to 180, so a leap lasts 12
                // frames. The frame after it reaches 180 returns the grabber to state 1.
                intStats[10] += 16;
                if (intStats[10] > 180) {
                    intStats[10] = 180;
                }
                intStats[11] = 180 + (intStats[10] << 1);
                int dx = intStats[4] - intStats[1];
                int dy = intStats[5] - intStats[2];
                // Because - binds tighter than >>, this is (65536 - cos)/2, an eased progress
                // going from 0 at phase 0 to 65536 at phase 180.
                int progress = 65536 - GameEngine.cos(intStats[10]) >> 1;
                // The lift angle is 180 plus twice the phase. At phase 45 sin(270) is -65536 and
                // the lift is +40; at phase 135 sin(450) is 65536 and the lift is -40.
                int lift = -(40 * GameEngine.sin(intStats[11]) / 65536);
                posX = intStats[1] + dx * progress / 65536;
                posY = intStats[2] + dy * progress / 65536;
                intStats[0] = intStats[3] + lift;
                animStep = TBL_TYPE_INDICES[intStats[10] >> 4];
                // byteStats[0] makes sure only one catch check succeeds per leap;
                // setGrabberState(2) resets it to 0.
                if (byteStats[0] == 0) {
                    Sprite prey = this.target;
                    boolean inReach = intStats[0] <= 48 && posX >= prey.posX - 16 && posX <= prey.posX + 16
                            && posY >= prey.posY - 8 && posY <= prey.posY + 8;
                    if (inReach) {
                        byteStats[0] = 1;
                        Sprite caught = this.target;
                        // A kind-0 target that is invulnerable ends the grabber without any effect
                        // on the target.
                        if (caught.kind == 0 && caught.isReloading()) {
                            setGrabberState(3);
                            return;
                        }
                        // The grab animation data in intStats[13..16] is recorded only when the
                        // target is not a shielded kind 0 and, for kind 12, only within the
                        // TBL_STATE_AFTER_EFFECTS limit. updateBehavior is called in every case.
                        if ((caught.kind != 0 || !caught.hasOrder())
                                && (caught.kind != 12 || caught.byteStats[15] <= TBL_STATE_AFTER_EFFECTS[caught.byteStats[8]][1]
                                        - TBL_STATE_AFTER_EFFECTS[caught.byteStats[8]][2])) {
                            intStats[13] = 10;
                            intStats[14] = GameEngine.sprites[spriteIndex].getFrameCount(intStats[13]);
                            intStats[15] = caught.posX;
                            intStats[16] = posY - intStats[0];
                        }
                        caught.updateBehavior(12, 6, this);
                    }
                }
                return;
            }
            case 3:
                if (isAnimFinished()) {
                    GameEngine.removeActor(this);
                    return;
                }
                break;
            case 4: {
                boolean arrived = false;
                timer++;
                intStats[9] = 10 * timer;
                // Moves 10 per frame along the angle until the full distance is covered, then
                // waits in state 1 with the timer restarted.
                if (intStats[9] >= intStats[8]) {
                    intStats[9] = intStats[8];
                    arrived = true;
                }
                posX = intStats[1] + intStats[9] * GameEngine.cos(intStats[7]) / 65536;
                posY = intStats[2] + intStats[9] * GameEngine.sin(intStats[7]) / 65536;
                if (arrived) {
                    setGrabberState(1);
                    timer = 0;
                }
                return;
            }
            case 5:
                timer++;
                // The retreat lasts 16 frames, then the grabber ends in state 3 and leaves a dust
                // effect at its drawn height.
                if (timer >= 16) {
                    setGrabberState(3);
                    setGrabberState(3);
                    Sprite dust = GameEngine.newActor(5);
                    dust.flags |= 0x1800;
                    dust.spriteIndex = 0;
                    dust.startAnimation(113);
                    dust.posX = posX;
                    dust.posY = posY - intStats[0];
                    dust.speed = 2;
                    GameEngine.addActor(dust);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry actions for each grabber state; updateGrabber relies on the fields set here.
     */
    private void setGrabberState(int newState) {
        this.state = newState;
        switch (this.state) {
            case 0: {
                // Picks a random point within 70 by 50 of the current position. Angle and distance
                // are measured from the home point in intStats[1..2], which state 0 moves along.
                int angle = Math.abs(GameEngine.random.nextInt() % 360);
                intStats[4] = this.posX + 70 * GameEngine.cos(angle) / 65536;
                intStats[5] = posY + 50 * GameEngine.sin(angle) / 65536;
                intStats[6] = 44;
                intStats[7] = GameEngine.atan2((long) (intStats[5] - intStats[2]), (long) (intStats[4] - intStats[1]));
                intStats[8] = approxDistance(intStats[4] - intStats[1], intStats[5] - intStats[2]);
                intStats[9] = 0;
                timer = 0;
                // The animation is chosen by whether the grabber is above or below the player on
                // screen.
                if (posY < GameEngine.player.posY) {
                    startAnimation(0);
                    return;
                }
                startAnimation(1);
                return;
            }
            case 1: {
                int angle;
                if (byteStats[3] == 1) {
                    angle = GameEngine.atan2((long) (this.target.posY - posY), (long) (this.target.posX - this.posX));
                } else {
                    angle = GameEngine.atan2((long) (GameEngine.player.posY - posY), (long) (GameEngine.player.posX - this.posX));
                    // Only the first wait of an unbound grabber starts its timer at its stagger
                    // value, so its first decision comes 23 minus the stagger frames later; every
                    // later wait lasts the full 23.
                    if (byteStats[4] == 0) {
                        timer = intStats[12];
                        byteStats[4] = 1;
                    } else {
                        timer = 0;
                    }
                }
                // The angle chooses one of the directional animations, one per 90 degrees.
                startAnimation(2 + angle / 90);
                flags &= ~0x1000;
                return;
            }
            case 2: {
                intStats[1] = this.posX;
                intStats[2] = posY;
                intStats[3] = intStats[0];
                int targetX = this.target.posX;
                int targetY = this.target.posY;
                int dx = targetX - intStats[1];
                // dy is stretched by 110/90 so the angle is measured on the 110-by-90 landing
                // ellipse; a dy of 90 becomes 110.
                int dy = (targetY - intStats[2]) * 110 / 90;
                intStats[7] = GameEngine.atan2((long) dy, (long) dx);
                // The landing point lies on a 110-by-90 ellipse around the target, along the
                // approach angle plus a jitter of -29..29 degrees.
                intStats[7] += GameEngine.random.nextInt() % 30;
                intStats[4] = targetX + 110 * GameEngine.cos(intStats[7]) / 65536;
                intStats[5] = targetY + 90 * GameEngine.sin(intStats[7]) / 65536;
                intStats[10] = 0;
                intStats[11] = 180;
                startAnimation(6 + intStats[7] / 90);
                flags |= 0x1000;
                byteStats[0] = 0;
                return;
            }
            case 3:
                if (posY < GameEngine.player.posY) {
                    startAnimation(2);
                } else {
                    startAnimation(5);
                }
                flags |= 0x1000;
                flags |= 0x80;
                return;
            case 4: {
                Sprite anchor = this.target;
                intStats[1] = this.posX;
                intStats[2] = posY;
                // Turns the angle half a circle and aims for that point on the same 50-by-36
                // ellipse used when the group was placed.
                intStats[7] = (intStats[7] + 180) % 360;
                intStats[4] = anchor.posX + 50 * GameEngine.cos(intStats[7]) / 65536;
                intStats[5] = anchor.posY + 36 * GameEngine.sin(intStats[7]) / 65536;
                intStats[8] = approxDistance(intStats[4] - intStats[1], intStats[5] - intStats[2]);
                intStats[9] = 0;
                timer = 0;
                startAnimation(11 + intStats[7] / 90);
                flags |= 0x1000;
                return;
            }
            case 5: {
                Sprite anchor = this.target;
                if (posY < anchor.posY) {
                    startAnimation(15);
                } else {
                    startAnimation(16);
                }
                timer = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only for an unbound grabber (byteStats[3] == 0) that is waiting or leaping; because &&
     * binds tighter than ||, any other state or a bound grabber gives false.
     */
    private boolean isUnboundHunting() {
        if (state != 2 && state != 1 || byteStats[3] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Switching on sets indicator 1 only while GameEngine.resourceCounts[4] is positive, then shows action 343.
     * Switching off always sets the indicator and clears the action with setDetail(-1, 0).
     */
    private static void setAlarm(boolean on) {
        if (on) {
            if (GameEngine.resourceCounts[4] > 0) {
                GameEngine.handleSlot(1, 1, 2);
            }
            GameEngine.setDetail(343, 256);
            return;
        }
        GameEngine.handleSlot(1, 2, 2);
        GameEngine.setDetail(-1, 0);
    }

    /**
     * Straight-line length of the offset (dx, dy) in pixels, as an integer square root.
     */
    private static int approxDistance(int dx, int dy) {
        return GameEngine.isqrt(dx * dx + dy * dy);
    }
}
