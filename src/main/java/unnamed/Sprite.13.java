/*
 * Moves a projectile and spawns the short-lived visuals around it. initNewSprite fills the
 * intStats slots from a kind number and a start and end point: tuning values, a position with six
 * fractional bits, a velocity whose horizontal length equals the kind's speed in pixels, a trace
 * argument, an animation and a sound. update then runs once per frame. It moves the projectile,
 * traces its path through GameEngine, applies any hit to the struck object, and then either spawns
 * impact visuals and removes itself or drops trail sprites. intStats must already be allocated,
 * and initNewSprite must run before update, which reads the slots it writes.
 */
package unnamed;

/**
 * The same type serves the projectile and everything update spawns: GameEngine.newActor hands back
 * Sprite instances for impact effects, trails, debris and bursts, requested with different
 * numbers.
 */
public final class Sprite implements ViewMetrics {
    /*
     * flags: bit field tested by update: 0x40 skips everything after the animation step, 0x80 is set on
     * an owner only while tracing, and 0x2000, 0x8000, 0x10000 and 0x20000 on owner and target
     * decide whether a traceRay hit is ignored.
     */
    /*
     * posX and posY: whole-pixel position; for a projectile it is recomputed each frame as intStats[5] and
     * intStats[6] shifted right by 6, so it drops the fractional part.
     */
    /*
     * shortStats: a burst actor stores three entries per fragment here starting at index 3: unit index, x step
     * and y step, so 16 fragments need at least 51 entries.
     */
    /*
     * intStats: projectile slots as used below: 0 kind, 1 owner id, 2 and 3 tuning values, 4 trace argument,
     * 5 to 7 x, y and height in 1/64 pixel, 8 to 10 per-frame velocity in the same units, 11
     * vertical acceleration, 12 accumulated vertical speed, 13 cleared at launch, 14 frame
     * counter, 15 bonus amount. A burst actor reuses slot 0 for the owner id.
     */

    /**
     * 初始化投射物：根据类型设置速度、参数、动画与音效。
     */
    public final void initNewSprite(int kind, int startX, int startY, int startZ,
                                    int endX, int endY, int endZ, int ownerId) {
        // param1 and param2 end up in intStats[2] and intStats[3], and param3 in intStats[15]; any
        // kind without a case, such as 4 or 5, keeps speed 0, so the scale factor's numerator is 0
        // and the shot has no velocity.
        int param1 = 0;
        int param2 = 0;
        int dx = endX - startX;
        int dy = endY - startY;
        int dz = endZ - startZ;
        int speed = 0;
        int param3 = 0;

        // 根据精灵类型设置不同的行为参数
        switch (kind) {
            case 0:
                speed = 35;
                break;
            case 1:
                speed = 35;
                param1 = 20;
                param2 = 10;
                param3 = 5;
                break;
            case 2:
                speed = 35;
                param1 = 0;
                param2 = 30;
                // 根据等级调整数值
                if (GameEngine.attackLevel >= 600) {
                    // Thresholds are checked highest first, so level 650 gives 30 + 40 = 70, level
                    // 450 gives 50, and anything below 400 stays at 30.
                    param2 += 40;
                } else if (GameEngine.attackLevel >= 400) {
                    param2 += 20;
                }
                param3 = 0;
                break;
            case 3:
                speed = 35;
                param1 = 10;
                param2 = 40;
                param3 = 2;
                break;
            case 6:
                speed = 35;
                param3 = 5;
                break;
            case 8:
                speed = 35;
                param1 = 0;
                param2 = 40;
                param3 = 1;
                break;
            case 9:
                speed = 35;
                param3 = 5;
                break;
            case 12:
                // Only a kind 12 shot from owner 16000 at attack level 100 or more gets speed 13;
                // every other kind 12 shot moves at 11.
                if (ownerId == 16000 && GameEngine.attackLevel >= 100) {
                    speed = 13;
                } else {
                    speed = 11;
                }
                param1 = 5;
                param2 = 5;
                param3 = 0;
                break;
            case 13:
                speed = 15;
                param1 = 10;
                param2 = 5;
                param3 = 0;
                break;
            case 14:
                speed = 35;
                param1 = 50;
                param2 = 15;
                param3 = 5;
                break;
            case 15:
                speed = 35;
                param1 = 0;
                param2 = 80;
                param3 = 3;
                break;
            case 16:
            case 30:
                speed = 35;
                break;
            case 17:
                speed = 35;
                param1 = 100;
                param2 = 8;
                param3 = 10;
                break;
            case 18:
                speed = 35;
                param1 = 15;
                param2 = 15;
                param3 = 0;
                break;
            case 20:
                speed = 35;
                break;
            case 21:
                // Kinds 21 and 22 launch slowly and are later given intStats[11] = -32, so their
                // height keeps falling under the per-frame acceleration in update.
                speed = 8;
                param1 = 15;
                param2 = 1;
                break;
            case 22:
                speed = 8;
                param1 = 5;
                param2 = 1;
                break;
            case 23:
                speed = 15;
                param1 = 5;
                param2 = 1;
                param3 = 0;
                break;
            case 25:
                speed = 13;
                param1 = 15;
                param2 = 1;
                param3 = 5;
                break;
            case 26:
                speed = 35;
                param3 = 10;
                break;
            default:
                break;
        }

        // 起点与终点重合时随机选一个方向
        if (dx == 0 && dy == 0) {
            // A zero horizontal offset is replaced by a random diagonal of plus or minus 1 on each
            // axis, so the length term below never sees a zero offset; dz is left as given.
            if (GameEngine.randomBelow(2) > 0) {
                dx = 1;
            } else {
                dx = -1;
            }
            int roll;
            // The second roll is a separate call: dy becomes 1 when it is positive and -1 when it
            // is exactly 0.
            if ((roll = GameEngine.randomBelow(2)) > 0) {
                dy = 1;
            }
            if (roll == 0) {
                dy = -1;
            }
        }

        // 计算方向向量（定点数，6 位小数）
        int normalizeFactor = (speed << 6 << 6) / (GameEngine.isqrt(dx * dx + dy * dy << 6) << 3);

        // The factor is (speed << 12) divided by eight times isqrt of the squared offset shifted
        // left 6, which works out to about speed * 64 / distance. For speed 35 and an offset of 3
        // and 4, the squared term is 1600; if isqrt gives 40, the divisor is 320 and the factor is
        // 143360 / 320 = 448. That gives nx = 1344 and ny = 1792, i.e. 21 and 28 pixels per frame,
        // a step of length 35. dz uses the same factor, so vertical speed scales with horizontal
        // distance.
        int nx = dx * normalizeFactor;
        int ny = dy * normalizeFactor;
        int nz = dz * normalizeFactor;

        // 设置精灵属性
        int[] stats = this.intStats;
        stats[0] = (short) kind;
        this.state = 0;
        stats[1] = ownerId;
        // Positions keep six fractional bits, so a start of (100, 50, 0) is stored as (6400, 3200,
        // 0), while posX and posY hold the whole-pixel copy.
        stats[5] = startX << 6;
        stats[6] = startY << 6;
        stats[7] = startZ << 6;
        this.posX = startX;
        this.posY = startY;
        stats[14] = 0;
        // The short casts keep only the low 16 bits of each component, so a component outside
        // -32768 to 32767 (about 512 pixels per frame) wraps.
        stats[8] = (short) nx;
        stats[9] = (short) ny;
        stats[10] = (short) nz;
        this.spriteIndex = 0;
        stats[2] = param1;
        stats[3] = param2;
        stats[13] = 0;
        stats[15] = param3;

        // 根据精灵类型设置不同的动画和效果
        switch (kind) {
            case 0:
                startAnimation(0);
                // update passes slot 4 to GameEngine.traceRay every frame, so each kind picks the
                // value for its hit test here.
                stats[4] = 2;
                GameEngine.playSound(2);
                return;
            case 1:
            case 3:
                startAnimation(85);
                stats[4] = 3;
                GameEngine.playSound(5);
                return;
            case 2:
                startAnimation(36);
                stats[4] = 3;
                GameEngine.playSound(5);
                return;
            case 6:
                startAnimation(93);
                stats[4] = 4;
                GameEngine.playSound(1);
                return;
            case 8:
                startAnimation(7);
                stats[4] = 3;
                GameEngine.playSound(5);
                return;
            case 9:
            case 16:
                startAnimation(8);
                stats[4] = 2;
                GameEngine.playSound(1);
                return;
            case 12:
                startAnimation(28);
                stats[4] = 3;
                return;
            case 13:
                startAnimation(32);
                stats[4] = 3;
                return;
            case 14:
                startAnimation(40);
                stats[4] = 3;
                GameEngine.playSound(2);
                return;
            case 15:
                startAnimation(85);
                stats[4] = 3;
                GameEngine.playSound(2);
                return;
            case 17:
                startAnimation(103);
                stats[4] = 3;
                GameEngine.playSound(2);
                return;
            case 18:
                startAnimation(44);
                stats[4] = 3;
                return;
            case 20:
                startAnimation(89);
                stats[4] = 3;
                GameEngine.playSound(5);
                return;
            case 21:
                startAnimation(16);
                stats[4] = 5;
                // Slot 11 is added to slot 12 every frame in update, and slot 12 to the height, so
                // these kinds sink ever faster until the height goes below 0 and the flight ends.
                stats[11] = -32;
                return;
            case 22:
                startAnimation(19);
                stats[4] = 5;
                stats[11] = -32;
                return;
            case 23:
                startAnimation(97);
                stats[4] = 3;
                GameEngine.playSound(10);
                return;
            case 25:
                startAnimation(68);
                stats[4] = 5;
                stats[11] = -50;
                GameEngine.playSound(10);
                return;
            case 26:
                startAnimation(8);
                stats[4] = 2;
                GameEngine.playSound(12);
                return;
            case 30:
                startAnimation(8);
                stats[4] = 2;
                GameEngine.playSound(11);
                return;
            default:
                // Kinds without a case still get an animation, a sound and trace value 3, even
                // though the first switch left their speed at 0.
                startAnimation(93);
                GameEngine.playSound(1);
                stats[4] = 3;
                return;
        }
    }

    /**
     * 投射物每帧的物理推进与命中判定。
     */
    private void update() {
        // The animation advances before the 0x40 check, so a sprite with that flag keeps animating
        // while skipping movement, tracing, hits and trails.
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }
        int[] stats = this.intStats;
        int type = stats[0];

        // 物理推进
        stats[5] += stats[8];
        // Each frame moves the position by the full velocity in 1/64-pixel units, before any
        // vertical acceleration is applied.
        stats[6] += stats[9];
        stats[7] += stats[10];

        // 纵向加速度
        if (stats[11] != 0) {
            // Acceleration builds up in slot 12 and is applied after the normal vertical step:
            // with -32 per frame, slot 12 reads -32, -64 and -96 over three frames, lowering the
            // height by 192 units (3 pixels) on top of nz.
            stats[12] += stats[11];
            stats[7] += stats[12];
        }

        // The previous pixel position is kept as the start of this frame's trace segment.
        int oldX = this.posX;
        int oldY = posY;

        // An arithmetic shift floors, so a fixed-point value of -1 maps to pixel -1, not 0.
        this.posX = stats[5] >> 6;
        posY = stats[6] >> 6;

        stats[14]++;

        boolean end = false;

        // 检测期间临时给发射者设置 0x80 标志
        Sprite src = GameEngine.findUnitById(stats[1]);
        // When the owner is found, 0x80 is ORed into its flags only for the two traces, and the
        // saved flags are written back afterwards, so any 0x80 bit it already had survives.
        int saved = 0;
        if (src != null) {
            saved = src.flags;
            src.flags |= 0x80;
        }
        // hit is 2 when traceRay reports a hit on the segment, otherwise 1 when traceLine does,
        // otherwise 0; traceLine is called only if traceRay returned false.
        int hit = GameEngine.traceRay(oldX, oldY, this.posX, this.posY, stats[4]) ? 2
                : GameEngine.traceLine(oldX, oldY, this.posX, this.posY, 1) ? 1 : 0;
        if (src != null) {
            src.flags = saved;
        }

        int hx = this.posX;
        // The screen y is the ground y lifted by the height in pixels: posY 200 with height 640
        // (10 pixels) gives hy = 190.
        int hy = posY - (stats[7] >> 6);
        Sprite hitObject = null;

        // The flight ends on either trace result or once the height drops below zero; only a
        // traceRay hit can affect another object.
        if (hit != 0 || this.intStats[7] < 0) {
            if (hit == 2) {
                // GameEngine.lastIndex is read right after traceRay returned true, with no other
                // engine call in between.
                hitObject = GameEngine.objects[GameEngine.lastIndex];
                Sprite owner = GameEngine.findUnitById(this.intStats[1]);
                // layFlags becomes 1 when owner and target match one of the listed flag pairs. In
                // that case the traceRay hit is ignored and end stays false, so the projectile
                // keeps flying and leaves a trail this frame.
                int layFlags = 0;
                if ((owner.flags & 0x2000) != 0 && (hitObject.flags & 0x2000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x2000) != 0 && (hitObject.flags & 0x8000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x8000) != 0 && (hitObject.flags & 0x2000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x20000) != 0 && (hitObject.flags & 0x20000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x20000) != 0 && (hitObject.flags & 0x10000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x10000) != 0 && (hitObject.flags & 0x20000) != 0) {
                    layFlags |= 1;
                }
                if ((owner.flags & 0x10000) != 0 && (hitObject.flags & 0x10000) != 0) {
                    layFlags |= 1;
                }

                // 双方不属于同一阵营层时才算命中
                if (layFlags == 0) {
                    // The pixel position is rolled back to before the step, so updateBehavior and
                    // the bonus spawn below see the earlier point; slots 5 and 6 keep the advanced
                    // values, but the sprite is removed this frame anyway.
                    this.posX = oldX;
                    posY = oldY;

                    // The target receives the projectile kind, its first tuning value and the
                    // projectile itself.
                    hitObject.updateBehavior(this.intStats[0], this.intStats[2], this);

                    // This extra step needs a kind 12 target, selected flag 8 and an owner of kind
                    // 0; projectile kinds 12 and 13 queue an effect, and every other kind adds
                    // active key 8.
                    if (hitObject.kind == 12 && GameEngine.isSelected(8) && owner != null && owner.kind == 0) {
                        if (type != 12 && type != 13) {
                            GameEngine.addActiveKey(8);
                        } else {
                            GameEngine.tryOpenItem(8, 585, 0);
                        }
                    }
                    // Impact visuals are placed at the target's position, lifted by the
                    // projectile's current height, not where the trace stopped.
                    end = true;
                    hx = hitObject.posX;
                    hy = hitObject.posY - (stats[7] >> 6);
                    // A bonus needs owner 16000, a positive slot 15, a target with any bit of
                    // 0xce000, and either no 0x2000 bit on the target or isReloadReady false. The
                    // spawned actor sits 52 pixels above the rolled-back point, and slot 15 sets
                    // both its value and the resource amount.
                    if (stats[1] == 16000 && stats[15] > 0 && (hitObject.flags & 0xce000) != 0
                            && ((hitObject.flags & 0x2000) == 0 || !hitObject.isRecovering())) {
                        Sprite bonus = GameEngine.newActor(13);
                        bonus.setup(this.posX, posY - 52, 10, 316);
                        bonus.setTargets(-1, 1, this.intStats[15]);
                        GameEngine.addActor(bonus);
                        GameEngine.addResource(40, this.intStats[15]);
                    }
                }
            } else {
                // A traceLine hit or a drop below height 0 ends the flight without touching any
                // object, so hitObject stays null.
                end = true;
            }
        }

        // Every ending spawns its impact visual at hx and hy, then removes the projectile and
        // returns, so no trail is left on the final frame.
        if (end) {
            // 命中效果
            switch (type) {
                case 0: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 42, 43);
                    GameEngine.addActor(effect);
                    break;
                }
                case 1:
                case 3:
                case 15: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 87, 88);
                    GameEngine.addActor(effect);
                    break;
                }
                case 2: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 38, 39);
                    GameEngine.addActor(effect);
                    break;
                }
                case 6: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 96, 7);
                    GameEngine.addActor(effect);
                    break;
                }
                case 8: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 11, 10);
                    GameEngine.addActor(effect);
                    break;
                }
                case 9:
                case 16:
                case 26:
                case 30: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 8, 9);
                    GameEngine.addActor(effect);
                    break;
                }
                case 12: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 30, 31);
                    GameEngine.addActor(effect);
                    break;
                }
                case 13:
                case 23: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 34, 35);
                    GameEngine.addActor(effect);
                    break;
                }
                // Kind 14 always makes the impact effect, but makes the fragment burst only when a
                // target was actually struck.
                case 14: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 42, 43);
                    GameEngine.addActor(effect);
                    if (hitObject != null) {
                        Sprite burst = GameEngine.newActor(205);
                        burst.setPosition(hitObject.posX, hitObject.posY);
                        // The burst keeps the projectile's owner id in its own slot 0.
                        burst.intStats[0] = stats[1];

                        // The radius steps up with attack level, highest threshold first: 60 below
                        // 700, 85 from 700 and 110 from 800.
                        int radius = 60;
                        if (GameEngine.attackLevel >= 800) {
                            radius += 50;
                        } else if (GameEngine.attackLevel >= 700) {
                            radius += 25;
                        }

                        // 16 个方向扩散的碎片
                        for (int i = 0; i < 16; i++) {
                            // Each of the 16 fragments gets a fresh unit index stored at
                            // shortStats[3 + 3i]; if findUnitById returns null for it, the two
                            // step entries of that fragment are not written.
                            int index = GameEngine.allocateUnit(5);
                            burst.shortStats[3 + i * 3] = (short) index;

                            Sprite o = GameEngine.findUnitById(index);
                            if (o != null) {
                                o.spriteIndex = 0;
                                o.startAnimation(76);
                                o.posX = burst.posX;
                                o.posY = burst.posY;

                                // The sin and cos results are divided by 65536, and the y offset
                                // is then doubled and quartered, which halves it. For radius 60
                                // and a cos value of 65536, the y offset is 60 * 2 / 4 = 30 and
                                // the stored y step is 30 / 8 = 3.
                                int tpx = burst.posX + radius * GameEngine.sin(i * 22) / 65536;
                                int tpy = burst.posY + (radius * GameEngine.cos(i * 22) / 65536 << 1) / 4;

                                // Each step is one eighth of the offset, truncated toward zero by
                                // integer division and cast to short.
                                burst.shortStats[3 + i * 3 + 1] = (short) ((tpx - burst.posX) / 8);
                                burst.shortStats[3 + i * 3 + 2] = (short) ((tpy - burst.posY) / 8);
                            }
                        }
                        GameEngine.addActor(burst);
                    }
                    break;
                }
                case 17: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 103, 104);
                    GameEngine.addActor(effect);
                    break;
                }
                case 18: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 46, 47);
                    GameEngine.addActor(effect);
                    break;
                }
                case 20: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initState(hx, hy, 96, 92);
                    GameEngine.addActor(effect);
                    break;
                }
                case 21: {
                    Sprite debris;
                    // 高度低于地面时生成另一种效果
                    if (this.intStats[7] < 0) {
                        // Below ground, a different actor is created and used as newActor returned
                        // it; above ground, actor 5 gets flags 0x1800 and animation 18.
                        debris = GameEngine.newActor(41);
                    } else {
                        debris = GameEngine.newActor(5);
                        debris.flags |= 0x1800;
                        debris.spriteIndex = 0;
                        debris.startAnimation(18);
                    }
                    debris.posX = hx;
                    debris.posY = hy;
                    GameEngine.addActor(debris);
                    break;
                }
                case 22: {
                    Sprite debris = GameEngine.newActor(5);
                    debris.flags |= 0x1800;
                    debris.spriteIndex = 0;
                    debris.startAnimation(21);
                    debris.posX = hx;
                    debris.posY = hy;
                    GameEngine.addActor(debris);
                    break;
                }
                // Kind 25 marks the area at the impact point when below ground, and at hy + 40
                // otherwise.
                case 25:
                    if (this.intStats[7] < 0) {
                        markArea(hx, hy);
                        break;
                    }
                    markArea(hx, hy + 40);
                    break;
                default:
                    break;
            }
            // Every case above breaks to here, so removal happens exactly once for any finished
            // flight.
            GameEngine.removeActor(this);
            return;
        }

        // 飞行中的拖尾效果
        switch (type) {
            // Trails spawn only while flying, as actor 5 with flag 0x800 and up to 2 pixels of
            // jitter. Kind 0 sits one full step back: its y term subtracts the height plus the y
            // velocity.
            case 0: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(1);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] + stats[9] >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 1:
            case 3:
            case 15: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(86);
                trail.flags |= 0x800;
                // Shifts bind looser than subtraction, so the y term is (height - half the y step)
                // >> 6: with height 640 and y step 128 that is (640 - 64) >> 6 = 9 pixels. The
                // second trail uses a quarter step instead of a half.
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(86);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 2: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(37);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(37);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                break;
            }
            case 6: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(94);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(94);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 8: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(81);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 9:
            case 16:
            case 26:
            case 30: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(10);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            // Kinds 12, 13 and 23 put their trail exactly on the projectile's screen point, with
            // no jitter or step offset.
            case 12: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(29);
                trail.flags |= 0x800;
                trail.posX = this.posX;
                trail.posY = posY - (stats[7] >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 13:
            case 23: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(33);
                trail.flags |= 0x800;
                trail.posX = this.posX;
                trail.posY = posY - (stats[7] >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 14: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(41);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 17: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(101);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 18: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(45);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(45);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 20: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(89);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(91);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 21: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(17);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);

                trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(17);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 2 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            // Kind 22 leaves a single trail a quarter step back, without jitter.
            case 22: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(20);
                trail.flags |= 0x800;
                trail.posX = this.posX - (stats[8] >> 2 >> 6);
                trail.posY = posY - (stats[7] - (stats[9] >> 2) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            case 25: {
                Sprite trail = GameEngine.newActor(5);
                trail.spriteIndex = 0;
                trail.startAnimation(69);
                trail.flags |= 0x800;
                trail.posX = GameEngine.randomRange(-2, 2) + this.posX - (stats[8] >> 1 >> 6);
                trail.posY = GameEngine.randomRange(-2, 2) + posY - (stats[7] - (stats[9] >> 1) >> 6);
                GameEngine.addActor(trail);
                return;
            }
            // Kinds without a trail case leave nothing behind and keep flying.
            default:
                break;
        }
    }
}
