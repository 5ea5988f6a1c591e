/*
 * Sprite is a game actor whose behaviour depends on its kind, and each behaviour keeps its data in
 * the shared byteStats, shortStats and intStats arrays. One group of methods runs a particle list
 * inside shortStats. Its header sits in indices 0..13, and 11-short records start at 14 and run up
 * to the end index held in shortStats[13]; writeRecord fills them and updateSlots moves, ages and
 * animates them. Other methods spawn attack sprites from percentage rolls, move a timed rising
 * sprite, make a marker follow GameEngine.opponent and draw its aura, and fire region enter and exit
 * events through GameEngine.display.
 */
package unnamed;

public final class Sprite implements InputListener {
    /*
     * byteStats, shortStats and intStats: per-actor storage whose slot meanings depend on which init or setup method filled it; most
     * methods index into these arrays without allocating them first.
     */
    /*
     * TBL_START_VISIBLE: cleared by tickState when a state-1 actor's countdown runs out.
     */

    private void spawnAttack() {

        // Cumulative roll thresholds against a 0..99 roll: limits[0] bounds the burst case,
        // limits[1] the aimed shot and limits[2] the random-type shot.
        final short[] limits = new short[3];

        if (this.byteStats[10] > 0)
            limits[0] = (short) this.byteStats[10];

        // limits[1] builds on limits[0]. For example byteStats[10]=20 and byteStats[9]=30 give
        // limits 20 and 50, so rolls 0..20 burst, 21..50 fire the aimed shot, and higher rolls
        // fall to the bitmask case.
        if (this.byteStats[9] > 0)
            limits[1] = (short) (limits[0] + this.byteStats[9]);
        // A nonzero bitmask in intStats[10] turns every roll above limits[1] into a random-type
        // shot.
        if (this.intStats[10] > 0)
            limits[2] = 100;

        int n;
        if ((n = GameEngine.randomBelow(100)) <= limits[0] && limits[0] > 0) {
            // The burst size is 5, 6 or 7 sprites.
            final int v = 5 + Math.abs(GameEngine.random.nextInt()) % 3;

            for (int i = 0; i < v; ++i) {
                Sprite newSprite;
                (newSprite = new Sprite(33)).initGrabber(this.posX, this.posY, i, v, true);
                newSprite.tick2();
                GameEngine.addActor(newSprite);
            }
            return;
        }

        if (n <= limits[1]) {
            final Sprite sprite1 = new Sprite(19);
            final int tx = GameEngine.player.posX;
            final int ty = GameEngine.player.posY;
            final int dx = tx - this.posX;
            final int angle = GameEngine.atan2((long) (ty - this.posY), (long) dx);
            // sin and cos results carry 16 fractional bits, so after the shift the spawn point
            // sits up to 32 px across and 20 px down or up from this actor, on an ellipse facing
            // the player.
            final int aimX = this.posX + (32 * GameEngine.sin(angle) >> 16);
            final int aimY = this.posY + (20 * GameEngine.cos(angle) >> 16);
            // Type 40 is the fixed projectile type for the aimed case; the bitmask case below uses
            // the bit index instead.
            sprite1.init((short) 40, this.posX, this.posY, aimX, aimY, 100);
            sprite1.tick2();
            GameEngine.addActor(sprite1);
            return;
        }

        if (limits[2] > 0 && n <= limits[2]) {
            // Build list of matching flag indices using dynamic growth
            final int sourceLimit = this.intStats[10];
            int[] matches = new int[1];
            int matchCount = 0;
            // Only bits 0..21 are scanned. If none of them is set, matches keeps its initial
            // single 0, so type 0 is fired.
            for (int i = 0; i < 22; ++i) {
                if ((sourceLimit & 1 << i) != 0) {
                    if (matchCount > 0) {
                        final int[] old = matches;
                        // The array grows by one slot for each extra match, so after the loop its
                        // length equals the number of set bits.
                        matches = new int[matchCount + 1];
                        System.arraycopy(old, 0, matches, 0, old.length);
                        matches[matches.length - 1] = i;
                    } else {
                        matches[matchCount] = i;
                    }
                    ++matchCount;
                }
            }

            // Every set bit has the same chance. For example intStats[10]=0b1010 gives matches
            // {1,3}, and one of them is picked.
            final int pick = GameEngine.randomBelow(matches.length);

            final int tx = GameEngine.player.posX;
            final int ty = GameEngine.player.posY;
            final int dx = tx - this.posX;
            final int angle = GameEngine.atan2((long) (ty - this.posY), (long) dx);
            final int aimX = this.posX + (32 * GameEngine.sin(angle) >> 16);
            final int aimY = this.posY + (20 * GameEngine.cos(angle) >> 16);
            final Sprite sprite2;
            (sprite2 = new Sprite(19)).init((short) matches[pick], this.posX,
                    this.posY, aimX, aimY, 100);
            sprite2.tick2();
            GameEngine.addActor(sprite2);
        }
    }

    /**
     * Places the position in intStats[0..1] with 6 fractional bits (x64), clears slots 2..4 and
     * sets slot 5 before switching to mode 1.
     */
    public final void initPosition() {
        final int[] intStats;
        (intStats = this.intStats)[0] = this.posX << 6;
        intStats[1] = this.posY << 6;
        intStats[2] = 0;
        intStats[3] = 0;
        intStats[4] = 0;
        intStats[5] = 448;
        this.setMode(1);
    }

    /**
     * Sets up a 16-particle burst. The 1246-short buffer leaves room for the trail records that
     * updateSlots appends behind every particle carrying bit 0x80.
     */
    private void initState(final int x, final int y, final int type, final int speed) {
        int s = 14;
        this.shortStats = new short[1246];
        // Header slot 12 is the friction factor in 64ths (48/64 keeps 75% of velocity each tick),
        // and slot 11 is the gravity subtracted from z velocity.
        this.shortStats[12] = 48;
        this.shortStats[11] = 64;
        final int frameCount = GameEngine.sprites[this.spriteIndex].getFrameCount(type);
        // The outer loop repeats the four-quadrant spread four times, giving 16 records that take
        // indices 14..189.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Each inner pass j picks an angle inside its own 90-wide band, so every group of
                // four fans out in all four directions.
                int angle = GameEngine.randomRange(j * 90, (j + 1) * 90);
                int size = 10 + GameEngine.randomRange(-3, 3);
                int dx = GameEngine.sin(angle) * size >> 10;
                int dy = GameEngine.cos(angle) * size >> 10;
                // The upward z speed of 2..6 is shifted into 6-bit fixed point, matching the
                // positions.
                int dz = GameEngine.randomRange(2, 6) << 6;
                int alpha = 4 + GameEngine.randomRange(-3, 3);
                int frame = GameEngine.randomRange(0, frameCount - 1);

                // Type 179 sets bits 0x80, 0x20, 0x10, 0x02 and 0x01, so each record leaves
                // trails, feels gravity and friction, and moves in z. alpha becomes its lifetime
                // of 1..7 ticks.
                s = this.writeRecord(s, 179, alpha, 0, 0, 0, dx, dy, dz, type, frame);
            }
        }

        this.shortStats[13] = (short) s;
        final short[] s2 = this.shortStats;
        this.posX = x;
        this.posY = y;
        this.speed = 2;
        // State 0 means updateSlots removes the actor only once every record has expired.
        s2[0] = 0;
        // Slot 10 becomes the sequence number given to trail records spawned in updateSlots.
        s2[10] = (short) speed;
    }

    private void initPlain(final int subtype, final int startX, final int startY, final int length) {
        final short[] s2;
        // 69 shorts hold the 14-short header plus exactly five records, at 14, 25, 36, 47 and 58.
        s2 = this.shortStats = new short[69];
        this.posX = startX;
        this.posY = startY;
        this.speed = 1;
        // State 1 makes updateSlots count slot 1 down and remove the actor when it runs out,
        // whatever records are still alive.
        s2[0] = 1;
        s2[1] = (short) length;
        // The first record lives exactly as long as the actor's own countdown.
        this.writeRecord(14, 1, length, 0, 0, 0, 0, 0, 0, subtype, 0);
        // The end index covers all five slots, so addEffect can reuse the four unused ones.
        s2[13] = (short) this.shortStats.length;
    }

    /**
     * Claims the first empty record slot (type 0) for a 3-tick effect using sequence p+3. When
     * every slot up to shortStats[13] is in use, the effect is dropped without notice.
     */
    private void addEffect(final int p) {
        int s = 14;
        while (true) {
            if (s < this.shortStats[13]) {
                if (this.shortStats[s] == 0) {
                    break;
                }
                s += 11;
            } else {
                s = -1;
                break;
            }
        }

        if (s != -1)
            this.writeRecord(s, 1, 3, 0, 0, 0, 0, 0, 0, p + 3, 0);
    }

    // Writes one 11-short particle record at base and returns the index after it.
    private int writeRecord(int base, final int sType, final int ttl, final int x,
            final int y, final int z, final int velX, final int velY, final int velZ, final int appearFrame,
            final int animStep) {
        // Record layout: 0 type bits, 1 lifetime, 2..4 position, 5..7 velocity, 8 sequence, 9
        // frame index, 10 frame timer.
        final short[] s;
        (s = this.shortStats)[base] = (short) sType;
        ++base;
        s[base] = (short) ttl;
        ++base;
        s[base] = (short) x;
        ++base;
        s[base] = (short) y;
        ++base;
        s[base] = (short) z;
        ++base;
        s[base] = (short) velX;
        ++base;
        s[base] = (short) velY;
        ++base;
        s[base] = (short) velZ;
        ++base;
        s[base] = (short) appearFrame;
        ++base;
        s[base] = (short) animStep;
        ++base;
        // The timer starts at the frame's duration from frameAt. updateSlots skips records whose
        // timer is 0, so such a record never changes frame.
        s[base] = (short) GameEngine.sprites[this.spriteIndex].frameDuration(appearFrame, animStep);
        return base + 1;
    }

    private void updateSlots() {
        // Stays 1 only when no record is active this tick; a value of 1 at the end removes the
        // actor.
        int clear = 1;
        // The limit is read once, so trail records appended during this pass are first updated on
        // the next tick.
        final short limit = this.shortStats[13];
        final short state = this.shortStats[0];

        for (int i = 14; i < limit; i += 11) {
            boolean active;
            final short[] stats = this.shortStats;
            if (stats[i] == 0) {
                active = false;
            } else {
                final short type = stats[i];
                int currentLife;
                // 32760 marks a record that never expires
                if ((currentLife = stats[i + 1]) != 32760)
                    --currentLife;
                // A record whose lifetime reaches zero is freed by setting its type to 0, which
                // addEffect and the state-4 spawner treat as an empty slot.
                if (currentLife <= 0) {
                    stats[i] = 0;
                    active = false;
                } else {
                    stats[i + 1] = (short) currentLife;
                    final short px = stats[i + 2];
                    final short py = stats[i + 3];
                    int pz = stats[i + 4];
                    int vx = stats[i + 5];
                    int vy = stats[i + 6];
                    int vz = stats[i + 7];

                    if ((type & 0x80) != 0 && (px != 0 || px != 0)) {
                        // The trail record copies the particle's position and z velocity with a
                        // slightly varied lifetime. It is written at the current end, and the new
                        // end is stored back in slot 13, so the list grows.
                        stats[13] = (short) this.writeRecord(stats[13], 19,
                                currentLife + GameEngine.randomRange(-2, 2), px, py, pz, 0, 0, vz, stats[10], 0);
                    }

                    // x and y advance with the velocity from before friction is applied, while z
                    // below may be changed first.
                    final int nx = px + vx;
                    final int ny = py + vy;
                    if ((type & 2) != 0) {
                        pz += vz;
                    }

                    if ((type & 4) != 0 && pz < 0) {
                        stats[i] = 0;
                        active = false;
                    } else {
                        // Bounce example: pz=-10 and vz=-100 become pz=0 and vz=-(-100>>1)=50, so
                        // each hit returns half the speed upward.
                        if ((type & 8) != 0 && pz < 0) {
                            pz = 0;
                            vz = -(vz >> 1);
                        }

                        // With factor 48, vx=64 becomes 64*48>>6=48.
                        if ((type & 0x10) != 0) {
                            final short friction = stats[12];
                            vx = vx * friction >> 6;
                            vy = vy * friction >> 6;
                            vz = vz * friction >> 6;
                        }

                        if ((type & 0x20) != 0) {
                            vz -= stats[11];
                        }

                        stats[i + 2] = (short) nx;
                        stats[i + 3] = (short) ny;
                        stats[i + 4] = (short) pz;
                        stats[i + 5] = (short) vx;
                        stats[i + 6] = (short) vy;
                        stats[i + 7] = (short) vz;

                        int frameTimer;
                        if ((frameTimer = stats[i + 10]) != 0) {
                            if (--frameTimer == 0) {
                                final Sprite2 sp = GameEngine.sprites[this.spriteIndex];
                                final short seq = stats[i + 8];
                                int fa;
                                // The frame index wraps, so with 3 frames index 2 advances to 0
                                // and the sequence loops.
                                if ((fa = stats[i + 9] + 1) == sp.getFrameCount(seq))
                                    fa = 0;

                                // The new timer is the duration of the new frame, so each frame
                                // shows for its own length.
                                frameTimer = sp.frameDuration(seq, fa);
                                stats[i + 9] = (short) fa;
                            }
                            stats[i + 10] = (short) frameTimer;
                        }
                        active = true;
                    }
                }
            }
            if (active) {
                clear = 0;
            }
        }

        if (state == 1) {
            final short[] stats = this.shortStats;
            boolean doRemove;
            int ticks;
            if ((ticks = stats[1]) != 32760)
                --ticks;

            // Reaching 0 stores the 0 and removes the actor; a value already below 0 removes it
            // without writing back.
            if (ticks == 0) {
                stats[1] = (short) ticks;
                doRemove = true;
            } else if (ticks < 0) {
                doRemove = true;
            } else {
                stats[1] = (short) ticks;
                doRemove = false;
            }

            if (doRemove) {
                // In state 1 the countdown alone decides removal, even while particles are still
                // active.
                clear = 1;
            }
        } else if (state == 4) {
            final short[] stats = this.shortStats;
            boolean doRemove;
            int ticks = stats[1];
            Sprite ref;
            // State 4 follows the unit whose handle is in slot 2 and ends as soon as that unit can
            // no longer be found.
            if ((ref = GameEngine.getUnitByHandle(stats[2])) != null) {
                this.posX = ref.posX;
                // The position is copied from the followed unit with y one pixel lower.
                this.posY = ref.posY + 1;
                final short tLimit = stats[13];
                final short dx1 = stats[3];
                final short dx2 = stats[5];
                final short yMin = stats[4];
                final short yMax = stats[6];
                boolean spawned = false;
                for (int i = 14; i < tLimit; i += 11) {
                    // At most one empty slot is refilled per tick, and only while the countdown is
                    // positive. The lifetime 15-rand(0..20) can be as low as -5, and such a record
                    // is freed on its next update.
                    if (stats[i] == 0 && !spawned && ticks > 0) {
                        spawned = true;
                        this.writeRecord(i, 1, 15 - GameEngine.randomRange(0, 20),
                                GameEngine.randomRange(dx1, dx2) << 6,
                                GameEngine.randomRange(yMin, yMax) << 6, 0,
                                0, 0, 0, 8,
                                GameEngine.randomRange(0, 2));
                    }

                    // Every slot, empty or not, gets a new random velocity each tick, so live
                    // records jitter rather than travel in straight lines.
                    final int vx = GameEngine.randomRange(-256, 256);
                    final int vy = GameEngine.randomRange(-320, 256);
                    stats[i + 5] = (short) vx;
                    stats[i + 6] = (short) vy;
                    // Velocities with the same sign use sequence 8 and opposite signs use sequence
                    // 9.
                    if (vx * vy >= 0) {
                        stats[i + 8] = 8;
                    } else {
                        stats[i + 8] = 9;
                    }
                }

                if (ticks != 32760)
                    --ticks;
                if (ticks == 0) {
                    stats[1] = (short) ticks;
                    doRemove = true;
                } else if (ticks < 0) {
                    doRemove = true;
                } else {
                    stats[1] = (short) ticks;
                    doRemove = false;
                }
            } else {
                doRemove = true;
            }
            // The state-4 actor is removed only when its countdown or handle has ended and no
            // record is still active.
            clear = doRemove && clear != 0 ? 1 : 0;
        }
        if (clear != 0) {
            GameEngine.removeActor(this);
        }
    }

    public final void setup(final int match, final int ttlTicks, final int dx, final int dy) {
        this.posX = match;
        // The y position is kept more than 10 px below the scroll line. For example, with
        // skyColor=100 a y of 105 gives 105-100=5, which is not above 10, so posY becomes 120.
        this.posY = ttlTicks - GameEngine.skyColor > 10 ? ttlTicks : GameEngine.skyColor + 20;
        final short[] s2;
        (s2 = this.shortStats)[0] = 0;
        s2[1] = (short) dx;
        s2[2] = (short) dy;
        s2[3] = -1;
        s2[6] = 33;
        this.shortStats[4] = 0;
        // A zero timer lets the first tickState move the sprite at once.
        this.timer = 0;
    }

    public final void setTargets(final int match, final int secondary, final int allowSecondary) {
        final short[] s2;
        (s2 = this.shortStats)[3] = (short) match;
        s2[5] = (short) secondary;
        s2[4] = (short) allowSecondary;
    }

    /**
     * Slot 1 is the lifetime, and 32760 keeps it from ever counting down.
     */
    private void tickState() {
        int ticksLeft;
        if ((ticksLeft = this.shortStats[1]) != 32760)
            --ticksLeft;
        final short state = this.shortStats[0];
        if (ticksLeft <= 0) {
            if (state == 1) {
                TBL_START_VISIBLE = false;
            }
            GameEngine.removeActor(this);
        } else {
            switch (state) {
                case 0: {
                    // timer goes 0 to -1 on the first tick and is then reset to 1, which becomes 0
                    // the next tick, so the sprite rises 3 px every tick.
                    --this.timer;
                    if (this.timer <= 0) {
                        this.posY -= 3;
                        this.timer = 1;
                        break;
                    }
                    break;
                }
            }
            this.shortStats[1] = (short) ticksLeft;
        }
    }

    private void resetState() {
        final int hit = 0;
        // The actor state and the counter in shortStats[0] are reset together.
        this.state = hit;
        this.shortStats[0] = (short) hit;
    }

    private void followTarget() {
        final Sprite cursor;
        if ((cursor = GameEngine.opponent) != null) {
            // The marker engages only when the cursor has one of the 0x8e000 flag bits and
            // wantsToEngage is true. The move from 0 to 1 also restarts the counter in
            // shortStats[0].
            if ((cursor.flags & 0x8e000) != 0) {
                if (cursor.wantsToEngage()) {
                    if (this.state == 0) {
                        this.shortStats[0] = 0;
                        this.state = 1;
                    }
                } else {
                    this.state = 0;
                }
            } else {
                this.state = 0;
            }

            if (this.state != 0) {
                int x = cursor.posX;
                int y = cursor.posY;
                final Sprite spr = cursor;
                int[] bbox;
                // Cursors with flag bits 24 have no box, and the marker aims at their raw position
                // instead.
                if ((cursor.flags & 24) != 0) {
                    bbox = null;
                } else {
                    // Each kind returns a box whose [0]/[2] are the x edges and [1]/[3] the y
                    // edges, or its start point when only a size is given to setRect.
                    switch (spr.kind) {
                        default: {
                            bbox = spr.getBounds();
                            break;
                        }
                        case 12: {
                            final Sprite s2 = spr;
                            // Kind 12 keeps its box origin in shortStats[13] and [14] rather than
                            // in posX/posY.
                            bbox = GameEngine.setRect(GameEngine.colorSlots, s2.shortStats[13], s2.shortStats[14], 12, 12);
                            break;
                        }
                        case 31: {
                            bbox = GameEngine.setRect(GameEngine.colorSlots, spr.posX - 5, spr.posY - 5, 10, 10);
                            break;
                        }
                        case 32: {
                            bbox = GameEngine.setRect(GameEngine.colorSlots, spr.posX - 4, spr.posY - 4, 8,
                                    8);
                            break;
                        }
                        case 33: {
                            bbox = GameEngine.setRect(GameEngine.colorSlots, spr.posX - 6, spr.posY - 6 - spr.intStats[0], 12, 12);
                            break;
                        }
                        case 2: {
                            if (spr.byteStats[3] == 11 && spr.state == 0) {
                                bbox = GameEngine.setRect(GameEngine.colorSlots, spr.posX - 5, spr.posY - 5, 10, 10);
                            } else {
                                bbox = spr.getBounds();
                            }
                            break;
                        }
                        case 35: {
                            final int[] pos;
                            final Sprite s3 = spr;
                            int frameIdx = GameEngine.sprites[s3.spriteIndex].getFrameIndex(s3.animId, s3.animStep);
                            pos = GameEngine.sprites[s3.spriteIndex].anchorPoint(frameIdx, s3.posX, s3.posY, 0);
                            // When byteStats[2]==2 and isNearTarget is true, this case also turns
                            // the player and sets a flag, and the box moves above the point in
                            // shortStats[9..10]; otherwise a different flag is set and the frame's
                            // box is used.
                            if (s3.byteStats[2] == 2) {
                                if (s3.isNearTarget()) {
                                    GameEngine.player.faceTowards(s3.shortStats[9] + 14, s3.shortStats[10] - 4);
                                    GameEngine.setDetail(248, 67108864);
                                    bbox = GameEngine.setRect(GameEngine.colorSlots, s3.shortStats[9] - 4,
                                            s3.shortStats[10] - 34 - 4, 12, 12);
                                    break;
                                }
                                GameEngine.setDetail(344, 128);
                            } else {
                                int width = GameEngine.sprites[s3.spriteIndex].getFrameWidth(frameIdx);
                                if (s3.getFacing() == 3) {
                                    // Facing 3 shifts the box left by twice the frame width.
                                    pos[0] -= width << 1;
                                }
                            }
                            bbox = GameEngine.setRect(GameEngine.colorSlots, pos[0], pos[1], 12, 12);
                            break;
                        }
                        case 40: {
                            bbox = GameEngine.setRect(GameEngine.colorSlots, spr.posX, spr.posY + 4, 8, 8);
                            break;
                        }
                    }
                }

                if (bbox != null) {
                    // The aim point is the centre of the box.
                    x = bbox[2] + bbox[0] >> 1;
                    y = bbox[3] + bbox[1] >> 1;
                }
                // Integer.MIN_VALUE marks "no position yet", so the first tick snaps onto the
                // target.
                if (this.posX == Integer.MIN_VALUE) {
                    this.posX = x;
                    this.posY = y;
                } else {
                    // Later ticks close half the gap each time. For example, posX=100 and a target
                    // of 140 give 120, then 130.
                    this.posX = this.posX + x >> 1;
                    this.posY = this.posY + y >> 1;
                }
                // shortStats[0] counts ticks in every state except 2, and setMode2 resets it to 0.
                if (this.state != 2) {
                    final short[] s;
                    (s = this.shortStats)[0] = (short) (s[0] + 1);
                }
                switch (this.state) {
                    case 4: {
                        // After shortStats[1] ticks, state 4 moves to state 5.
                        if (this.shortStats[0] >= this.shortStats[1]) {
                            this.setMode2(5);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        this.advanceAnimation();
                        // State 5 plays animation 0 once and then passes to state 6, which loops
                        // animation 1.
                        if (this.isAnimFinished()) {
                            this.setMode2(6);
                            return;
                        }
                        break;
                    }
                    case 6: {
                        this.advanceAnimation();
                        break;
                    }
                }
            } else {
                // With no cursor, or when not engaged, the position goes back to the sentinel, so
                // drawAura draws nothing.
                this.posX = Integer.MIN_VALUE;
            }
        } else {
            this.posX = Integer.MIN_VALUE;
        }
    }

    private void setMode2(final int newState) {
        this.state = newState;
        this.shortStats[0] = 0;
        switch (this.state) {
            case 5: {
                this.startAnimation(0);
                // Flag 0x1000 is set only while animation 0 plays in state 5.
                this.flags |= 0x1000;
                break;
            }
            case 6: {
                this.startAnimation(1);
                this.flags &= ~0x1000;
                break;
            }
        }
    }

    private void trackTarget() {
        final Sprite cursor;
        if ((cursor = GameEngine.opponent) != null) {
            int tx1 = 0;
            int ty1 = 0;
            int newX = cursor.posX;
            int newY = cursor.posY;
            final int[] area;
            if ((area = cursor.getTouchArea()) != null) {
                // The target is the centre of the touch area, and tx1/ty1 are its half width and
                // half height, never below 0.
                newX = area[2] + area[0] >> 1;
                newY = area[3] + area[1] >> 1;
                tx1 = Math.max(newX - area[0], 0);
                ty1 = Math.max(newY - area[1], 0);
            }
            if (this.posX == Integer.MIN_VALUE) {
                this.posX = newX;
                this.posY = newY;
                // byteStats[0] and [1] hold the aura's half size and are smoothed the same way as
                // the position.
                this.byteStats[0] = (byte) tx1;
                this.byteStats[1] = (byte) ty1;
            } else {
                this.posX = (this.posX + newX) / 2;
                this.posY = (this.posY + newY) / 2;

                this.byteStats[0] = (byte) ((this.byteStats[0] + tx1) / 2);

                this.byteStats[1] = (byte) ((this.byteStats[1] + ty1) / 2);
            }
            final byte[] byteStats;
            (byteStats = this.byteStats)[2] = (byte) (byteStats[2] + 1);

            if (this.byteStats[2] > 8) {
                this.byteStats[2] = 0;
            }
        } else {
            this.posX = Integer.MIN_VALUE;
        }
    }

    private void drawAura(final CanvasPainter g) {
        final Sprite cursor = GameEngine.opponent;
        final int auraVariant;
        // Drawing needs the position that trackTarget set and a nonzero layer from the cursor,
        // which chooses the shape.
        if (this.posX != Integer.MIN_VALUE && cursor != null) {
            if ((auraVariant = cursor.getLayer()) != 0) {
                int colorOffset = 0;
                boolean isEnemy = false;

                // Kinds 12 and 51 always use colour offset 6; other kinds use 3 when threatened
                // and 0 otherwise.
                if (GameEngine.opponent.kind == 12 || GameEngine.opponent.kind == 51) {
                    isEnemy = true;
                }

                if (!isEnemy) {
                    if (GameEngine.opponent.isThreatened()) {
                        colorOffset = 3;
                    }
                } else {
                    colorOffset = 6;
                }

                // The pulse counter cycles through three colours in each group. For example,
                // offset 3 with counter 7 gives index 3+7%3=4.
                final int colorIdx = colorOffset + this.byteStats[2] % 3;
                g.setThickness(Palette.colors[colorIdx]);
                final byte tx = this.byteStats[0];
                int ty = this.byteStats[1];
                // The radius is never below 10 px.
                final int size = Math.max(Math.max(tx, ty), 10);

                // Layer 1 draws an ellipse half as tall as it is wide.
                if (auraVariant == 1)
                    ty = size >> 1;
                int x;
                int y;
                // The radius grows by the counter for 0..3 and shrinks back for 4..8. For example,
                // a counter of 6 adds 8-6=2.
                if (this.byteStats[2] < 4) {
                    x = size + this.byteStats[2];
                    y = ty + this.byteStats[2];
                } else {
                    x = size + (8 - this.byteStats[2]);
                    y = ty + (8 - this.byteStats[2]);
                }
                if (auraVariant == 1) {
                    g.drawArc(this.posX - GameEngine.dline - x, this.posY - GameEngine.skyColor - y, x << 1, y << 1, 0, 360);
                } else if (auraVariant == 2) {
                    final Sprite2 sheet;
                    sheet = GameEngine.sprites[11];
                    // Three frames are cycled from elapsed time; frames 16..18 are used when
                    // threatened and 13..15 otherwise.
                    int frame = 16 + (int) (GameEngine.systemTime % 3L);
                    if (!GameEngine.opponent.isThreatened())
                        frame -= 3;
                    // The four corner frames are drawn at the box corners, and each one passes a
                    // different last argument to drawFrame.
                    sheet.drawFrame(frame, (this.posX - x - GameEngine.dline), (this.posY - y - GameEngine.skyColor),
                            0);
                    sheet.drawFrame(frame, (this.posX + x - GameEngine.dline), (this.posY - y - GameEngine.skyColor),
                            4);
                    sheet.drawFrame(frame, (this.posX - x - GameEngine.dline), (this.posY + y - GameEngine.skyColor),
                            2);
                    sheet.drawFrame(frame, (this.posX + x - GameEngine.dline), (this.posY + y - GameEngine.skyColor),
                            3);
                }
            }
        }
    }

    private void updateAggro() {
        // Region checks are skipped for flag bit 8, for game modes 1 and 2, and for a mode-0
        // region in state 3.
        if ((this.flags & 8) != 0 || GameEngine.eventX == 1 || GameEngine.eventX == 2
                || (this.shortStats[3] == 0 && this.state == 3)) {
            return;
        }

        final Sprite player;
        boolean out;
        // The region is the inclusive rectangle from posX,posY that spans shortStats[1] wide and
        // shortStats[2] tall.
        if ((player = GameEngine.player).posX >= this.posX &&
                player.posX <= this.posX + this.shortStats[1] &&
                player.posY >= this.posY &&
                player.posY <= this.posY + this.shortStats[2]) {
            out = false;
        } else {
            out = true;
        }

        if (out) {
            if (this.state == 2) {
                // On leaving while in state 2, mode 0 moves to state 4 and other modes move to
                // state 3, and the event in shortStats[6] fires.
                if (this.shortStats[3] == 0) {
                    this.changeState3(4);
                } else {
                    this.changeState3(3);
                }

                this.notifyEvent(false);
            }
        } else if (this.state != 2) {
            // Modes 1 and 2 re-arm on every entry, and mode 0 fires only while it has not reached
            // state 4. Entering moves to state 2 and fires the event in shortStats[4].
            if (this.shortStats[3] == 2 || this.shortStats[3] == 1
                    || (this.shortStats[3] == 0 && this.state != 4)) {
                this.changeState3(2);
                this.notifyEvent(true);
            }
        } else if (this.shortStats[3] == 2) {
            // Mode 2 fires its entry event again on every tick spent inside.
            this.notifyEvent(true);
        }
    }

    private void notifyEvent(final boolean aggroExit) {
        if (aggroExit) {
            // true is passed on entry: the event in shortStats[4] receives the first shortStats[5]
            // ints of intStats.
            short eventId;
            if ((eventId = this.shortStats[4]) > 0) {
                int[] extraData = null;
                int extraCount;
                if ((extraCount = this.shortStats[5]) > 0) {
                    extraData = new int[extraCount];
                    for (int i = 0; i < extraCount; i++) {
                        extraData[i] = this.intStats[i];
                    }
                }
                GameEngine.display.spawnFrame(eventId, extraData, extraCount);
            }
        } else {
            short eventId;
            if ((eventId = this.shortStats[6]) > 0) {
                int[] extraData = null;
                int extraCount = 0;
                int vectorLen;
                // The exit event receives intStats[shortStats[5] .. shortStats[0]-1]. For example,
                // with shortStats[5]=2 and shortStats[0]=5 it gets intStats[2..4] with count 3,
                // and it gets null with count 0 when nothing remains.
                if ((vectorLen = this.shortStats[0]) > 0 && (extraCount = vectorLen - this.shortStats[5]) > 0) {
                    extraData = new int[extraCount];
                    for (int i = 0; i < extraCount; i++) {
                        extraData[i] = this.intStats[i + this.shortStats[5]];
                    }
                }
                GameEngine.display.spawnFrame(eventId, extraData, extraCount);
            }
        }
    }

    private void changeState3(final int newState) {
        // Setting the state it already has changes nothing.
        if (this.state == newState) {
            return;
        }

        this.state = newState;
    }

}
