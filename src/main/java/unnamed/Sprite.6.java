/*
 * Keeps one game object's state (a kind code, position, a state number and three stat arrays whose
 * slots mean different things per kind) and answers hits and proximity questions by switching on
 * that kind. updateBehavior is the entry for an incoming hit: it lowers a kind-specific health
 * slot, picks a retaliation target from the attacker or its owner, and moves the sprite into a hit
 * or death state through per-kind setters. setPosition stores coordinates, in some kinds also as
 * scaled copies. wantsToEngage, isInPlayerRange and isThreatened compare this sprite with
 * GameEngine.player and GameEngine tables. All of them share GameEngine statics and the static
 * count.
 */
package unnamed;

public final class Sprite implements InputListener
{
    /*
     * byteStats, shortStats, intStats: per-kind stat slots: each kind's branch reads and writes
     * its own indices, so the same index means different things for different kinds.
     */
    /*
     * target: the sprite this one retaliates against. updateBehavior sets it from the attacker or
     * the attacker's owner, and setTarget sets it by unit id for kind 12.
     */
    /*
     * count: shared by all sprites. The kind-35 branch resets it to 0. Kinds 35 and 51 engage only
     * when it is zero or below, and kind 40 with byteStats[0] equal to 1 does not engage while it
     * is positive.
     */
    /*
     * TBL_ANIMATION_TIMES_ORIGIN: indexed by byteStats[5] and then by state in the kind-2 test of
     * wantsToEngage. A zero entry means that pair never engages.
     */

    // Reacts to a hit of the given type and strength from another sprite, depending on this sprite's kind.
    private void updateBehavior(int action, int amount, Sprite other)
    {
        // A hit from a kind-11 sprite whose intStats[1] is 16000 adds to GameEngine.bonus unless
        // this sprite is kind 0 or 9. The kind switch below still runs afterwards.
        if(other != null && other.kind == 11 && other.intStats[1] == 16000 && kind != 0 && kind != 9)
            GameEngine.bonus++;
        // Each case copies the parameters into locals and this into self. They refer to the same
        // objects, so writing through self changes this sprite.
        switch(kind)
        {
        case 0: // '\0'
        {
            Sprite attacker = other;
            int dmg = amount;
            int hitType = action;
            Sprite self = this;
            // A positive intStats[11] halves damage by right shift, rounding down: 7 becomes 3,
            // and 1 becomes 0.
            if(self.intStats[11] > 0)
                dmg >>= 1;
            // Health is read before any change, so newHp below is computed from the value before
            // the hit.
            byte hp = self.byteStats[2];
            if(GameEngine.eventX == 3)
                GameEngine.setMode(0);
            // While isReloading is true, every hit type except 27 is deflected. No health is lost;
            // only a direction effect is sent to the unit whose id is in intStats[9].
            if(self.isReloading() && hitType != 27)
            {
                if(attacker != null)
                {
                    // direction from this sprite toward the attacker
                    int dx = attacker.posX - self.posX;
                    int dy = attacker.posY - self.posY;
                    int dir;
                    // Picks the dominant axis, with ties going to the y axis. Example: dx=5, dy=-5
                    // gives dir 0; dx=-8, dy=3 gives dir 3. The same mapping is repeated in the
                    // kind-9 and kind-12 branches: 0 is negative y, 1 is positive x, 2 is positive
                    // y, 3 is negative x.
                    if(Math.abs(dx) <= Math.abs(dy))
                    {
                        if(dy <= 0)
                            dir = 0;
                        else
                            dir = 2;
                    } else
                    if(dx <= 0)
                        dir = 3;
                    else
                        dir = 1;
                    GameEngine.findUnitById(self.intStats[9]).addEffect(dir);
                }
                return;
            }
            GameEngine.redrawPending = true;
            GameEngine.hoverSprite.resetState();
            int newHp;
            // Health is clamped at zero: a 5-damage hit on 3 health gives 0, and the action-9
            // branch below runs.
            if((newHp = hp - dmg) < 0)
                newHp = 0;
            self.setHealth(newHp);
            // In game modes 1 and 2, a hit also triggers selectTarget(true, true), whether or not
            // the sprite survives.
            if(GameEngine.eventX == 1 || GameEngine.eventX == 2)
                self.selectTarget(true, true);
            if(newHp > 0)
            {
                // Hit type 27 pushes this sprite by ten times the attacker's intStats[8] and
                // intStats[9]. If findClearDirection finds a direction, the position is reapplied
                // with that direction rotated by two, since + binds before &: 1 becomes 3, and 3
                // becomes 1.
                if(hitType == 27)
                {
                    self.posX += attacker.intStats[8] * 10;
                    self.posY += attacker.intStats[9] * 10;
                    int clearDir;
                    if((clearDir = GameEngine.findClearDirection(self.posX, self.posY)) != -1)
                        self.setPosition(self.posX, self.posY, clearDir + 2 & 3);
                }
                // Only surviving hits above 3 damage, counted after halving, start action 8.
                // Lighter hits change health without a visible reaction.
                if(dmg > 3)
                    self.setAction(8);
            } else
            {
                self.setAction(9);
            }
            // fall through
        }

        // Kind 0 falls through to here and returns. Kinds with no case ignore hits entirely.
        default:
            return;

        case 2: // '\002'
        {
            int hitType = action;
            Sprite self = this;
            // Kind 2 reacts by its (byteStats[0], byteStats[1]) pair. Each trigger needs state 0
            // and one specific hit type, and calls setMode(1).
            switch(byteStats[0])
            {
            case 0: // '\0'
                switch(self.byteStats[1])
                {
                case 0: // '\0'
                    if(hitType == 16 && self.state == 0)
                    {
                        self.spawnAttack();
                        self.setMode(1);
                        return;
                    }
                    break;

                case 3: // '\003'
                    if(hitType == 30 && self.state == 0)
                    {
                        self.spawnAttack();
                        self.setMode(1);
                        return;
                    }
                    break;

                // Pair (0, 11) with hit type 9 allocates a unit through allocateUnit(2) and makes
                // it kind 52 at this sprite's position, with fixed stats. It also adds a kind-13
                // actor 52 lower in y and grants resource 40 by 5.
                case 11: // '\013'
                    if(hitType == 9 && self.state == 0)
                    {
                        self.setMode(1);
                        int x = self.posX;
                        int y = self.posY;
                        int startX = x;
                        Sprite source = self;
                        Sprite spawned = GameEngine.findUnitById(GameEngine.allocateUnit(2));
                        int spawnY = y;
                        int spawnX = startX;
                        Sprite unit = spawned;
                        spawned.kind = 52;
                        unit.posX = spawnX;
                        unit.posY = spawnY;
                        unit.byteStats[0] = 1;
                        unit.byteStats[1] = 5;
                        unit.byteStats[2] = 0;
                        unit.byteStats[3] = 5;
                        unit.byteStats[5] = 1;
                        unit.shortStats[2] = 64;
                        unit.shortStats[3] = 800;
                        unit.shortStats[4] = 30;
                        unit.shortStats[5] = 25;
                        unit.intStats[10] = 0;
                        unit.byteStats[9] = 0;
                        unit.byteStats[10] = 0;
                        unit.shortStats[1] = 0;
                        unit.shortStats[6] = -1;
                        unit.shortStats[7] = -1;
                        unit.shortStats[0] = -1;
                        unit.speed = 1;
                        // State is set to Integer.MIN_VALUE before setMode(0) runs on the new
                        // unit.
                        unit.state = 0x80000000;
                        unit.setMode(0);
                        Sprite effect;
                        (effect = GameEngine.newActor(13)).setup(source.posX, source.posY - 52, 10, 316);
                        effect.setTargets(-1, 1, 5);
                        GameEngine.addActor(effect);
                        // The amount 5 matches the third argument given to the effect's setTarget.
                        // The (1, 4) pair below uses 10 for both.
                        GameEngine.addResource(40, 5);
                    }
                    break;
                }
                break;

            case 1: // '\001'
                switch(self.byteStats[1])
                {
                case 1: // '\001'
                    if(hitType == 0 && self.state == 0)
                        self.setMode(1);
                    break;

                default:
                    break;

                case 2: // '\002'
                case 5: // '\005'
                    break;

                case 4: // '\004'
                    if(hitType == 26 && self.state == 0)
                    {
                        self.setMode(1);
                        Sprite effect;
                        (effect = GameEngine.newActor(13)).setup(self.posX, self.posY - 52, 10, 316);
                        effect.setTargets(-1, 1, 10);
                        GameEngine.addActor(effect);
                        GameEngine.addResource(40, 10);
                    }
                    break;
                }
                break;
            }
            return;
        }

        case 9: // '\t'
        {
            Sprite attacker = other;
            int dmg = amount;
            int hitType = action;
            Sprite self = this;
            // Kind 9 reacts only when bit 8 of shortStats[5] is set and its state is not 0, 4, 5
            // or 12. The non-short-circuit | evaluates every comparison but gives the same result
            // as ||.
            if((self.shortStats[5] & 8) == 0)
                break;
            if((self.state == 4) | (self.state == 0) | (self.state == 5) | (self.state == 12))
                break;
            if(attacker != null)
            {
                // Above 20 in byteStats[9], the hit is deflected with no damage. Only a direction
                // effect goes to the unit whose id is in shortStats[17], and none is sent if that
                // lookup returns null.
                if(self.byteStats[9] > 20)
                {
                    int dx = attacker.posX - self.posX;
                    int dy = attacker.posY - self.posY;
                    int dir;
                    if(Math.abs(dx) <= Math.abs(dy))
                    {
                        if(dy <= 0)
                            dir = 0;
                        else
                            dir = 2;
                    } else
                    if(dx <= 0)
                        dir = 3;
                    else
                        dir = 1;
                    Sprite linked;
                    if((linked = GameEngine.findUnitById(self.shortStats[17])) != null)
                        linked.addEffect(dir);
                    break;
                }
                // Attackers with flag 0x4000 become the target directly. Others are resolved
                // through the owner id in their intStats[1], which is used only if it is positive
                // and found.
                if((attacker.flags & 0x4000) != 0)
                {
                    self.target = attacker;
                } else
                {
                    int ownerId;
                    Sprite owner;
                    if((ownerId = attacker.intStats[1]) > 0 && (owner = GameEngine.findUnitById(ownerId)) != null)
                        self.target = owner;
                }
            }
            GameEngine.redrawPending = true;
            // Health in shortStats[6] is reduced only while positive. A sprite already at 0 or
            // below goes straight to the else branch, which stores 0 and enters state 4.
            if(self.shortStats[6] > 0)
                self.shortStats[6] -= dmg;
            if(self.shortStats[6] > 0)
            {
                // Hit types 12 and 13 enter state 8 unless the state is already 9. Otherwise,
                // falling below half of shortStats[9] enters state 10, and the rest enter state 9.
                // Example: shortStats[9] 40 and 15 left gives 15 < 20, so state 10.
                if(hitType == 12 || hitType == 13)
                {
                    if(self.state != 9)
                        self.setState2(8);
                } else
                if(self.shortStats[6] < self.shortStats[9] >> 1)
                    self.setState2(10);
                else
                if(self.state != 9)
                {
                    self.setState2(9);
                    // Records the attacker's intStats[3], narrowed to a byte, when entering state
                    // 9.
                    self.byteStats[10] = (byte)attacker.intStats[3];
                }
            } else
            {
                self.shortStats[6] = 0;
                self.setState2(4);
            }
            break;
        }

        case 12: // '\f'
        {
            Sprite attacker = other;
            int dmg = amount;
            int hitType = action;
            Sprite self = this;
            // Kind 12 ignores hits without an attacker, in states 0, 3, 12, 15 and 16, and once
            // shortStats[2] is 0 or below. The one exception is state 13 at zero, where hit type
            // 20 clears shortStats[11] and sets shortStats[6] to -1.
            if(state == 12)
                break;
            if(self.state == 0 | self.state == 3 | self.state == 16)
                break;
            if(attacker == null)
                break;
            if(self.state == 13 && self.shortStats[2] <= 0)
            {
                if(hitType == 20)
                {
                    self.shortStats[11] = 0;
                    self.shortStats[6] = -1;
                }
                break;
            }
            if(self.state == 15)
                break;
            if(self.shortStats[2] <= 0)
                break;
            // While isRecovering is true, the hit only sends a direction effect to the unit whose
            // id is in shortStats[10], and no damage is taken.
            if(self.isRecovering())
            {
                int dx = attacker.posX - self.posX;
                int dy = attacker.posY - self.posY;
                int dir;
                if(Math.abs(dx) <= Math.abs(dy))
                {
                    if(dy <= 0)
                        dir = 0;
                    else
                        dir = 2;
                } else
                if(dx <= 0)
                    dir = 3;
                else
                    dir = 1;
                Sprite linked;
                if((linked = GameEngine.findUnitById(self.shortStats[10])) != null)
                    linked.addEffect(dir);
                break;
            }
            if((attacker.flags & 0x4000) != 0)
            {
                self.target = attacker;
            } else
            {
                int ownerId;
                Sprite owner;
                // An owner is taken as target only if it has neither the 0x40000 nor the 0x2000
                // flag bit.
                if((ownerId = attacker.intStats[1]) > 0 && (owner = GameEngine.findUnitById(ownerId)) != null && (owner.flags & 0x42000) == 0)
                    self.target = owner;
            }
            // Health is clamped at zero, so 10 damage on 4 gives 0 rather than -6.
            self.shortStats[2] -= dmg;
            if(self.shortStats[2] < 0)
                self.shortStats[2] = 0;
            // byteStats[17] counts consecutive hits of type 12, or type 13 when byteStats[8] is 3;
            // any other type resets it. The && binds before ||.
            if(hitType == 12 || self.byteStats[8] == 3 && hitType == 13)
                self.byteStats[17]++;
            else
                self.byteStats[17] = 0;
            // Bit 2 of byteStats[16] is set by hit type 15 below. It is cleared, and refreshIndicators
            // is called, on the next hit of any type that gets this far.
            if((self.byteStats[16] & 2) != 0)
            {
                self.byteStats[16] &= 0xfffffffd;
                self.refreshIndicators();
            }
            // Hit type 2 moves state 2 to state 1. It replaces shortStats[12] with the attacker's
            // intStats[3], after running the effect for an earlier positive value, then spawns
            // effect 14 and runs checkDeath.
            if(hitType == 2)
            {
                if(self.state == 2)
                    self.setState(1);
                if(self.shortStats[12] > 0)
                {
                    self.pickEvadePoint(self.target, 6, 1);
                    self.stepTowardTarget(6, false);
                }
                self.shortStats[12] = (short)attacker.intStats[3];
                // byteStats[18] keeps the largest stun value seen. Hit type 15 updates it the same
                // way from shortStats[11].
                if(self.byteStats[18] < self.shortStats[12])
                    self.byteStats[18] = (byte)self.shortStats[12];
                self.spawnIndicator(self.shortStats[13], self.shortStats[14] - 40, 14, 2);
                self.checkDeath();
                break;
            }
            // Types 12 and 13 enter state 8 with bit 0x40 of byteStats[16] unless already in state
            // 10. shortStats[11] becomes 5 for flagged attackers, otherwise the attacker's
            // intStats[3].
            if(hitType == 12 || hitType == 13)
            {
                if(self.state != 10)
                {
                    self.setState(8);
                    self.byteStats[16] |= 0x40;
                    if((attacker.flags & 0x4000) != 0)
                    {
                        self.shortStats[11] = 5;
                        break;
                    }
                    self.shortStats[11] = (short)attacker.intStats[3];
                }
                break;
            }
            if(hitType == 22 || hitType == 21)
            {
                if(self.state != 10)
                {
                    self.setState(8);
                    self.byteStats[16] |= 0x40;
                    self.shortStats[11] = 5;
                }
                break;
            }
            // Type 15 enters state 9 only when not in state 10 and checkDeath returns false. The
            // setState call is skipped when checkDeath is true.
            if(hitType == 15)
            {
                if(self.state != 10 && !self.checkDeath())
                    self.setState(9);
                self.byteStats[16] |= 2;
                self.shortStats[11] = (short)attacker.intStats[3];
                if(self.byteStats[18] < self.shortStats[11])
                    self.byteStats[18] = (byte)self.shortStats[11];
                self.spawnIndicator(self.shortStats[13], self.shortStats[14] - 40, 15, 4);
                break;
            }
            if(hitType == 8)
            {
                if(self.state != 10)
                    self.setState(8);
                self.byteStats[16] |= 4;
                self.spawnIndicator(self.shortStats[13], self.shortStats[14] - 40, 110, 1);
                break;
            }
            // These types add the attacker's intStats[3] to shortStats[11] instead of replacing
            // it, and enter state 10. Duration is 6 by default, 20 for type 1, 50 for type 14 and
            // 60 for type 17; byteStats[3] gets half, so 50 gives 25.
            if(hitType == 3 || hitType == 1 || hitType == 14 || hitType == 24 || hitType == 18 || hitType == 17)
            {
                self.byteStats[16] |= 0x20;
                if(hitType == 1)
                    self.byteStats[16] |= 8;
                if(hitType == 14 || hitType == 24)
                    self.byteStats[16] |= 0x10;
                self.shortStats[11] += (short)attacker.intStats[3];
                self.setState(10);
                int duration = 6;
                if(hitType == 1)
                    duration = 20;
                if(hitType == 14)
                    duration = 50;
                if(hitType == 17)
                    duration = 60;
                if(duration != 0)
                {
                    self.pickEvadePoint(self.target, duration, 1);
                    self.byteStats[3] = (byte)(duration / 2);
                } else
                {
                    self.byteStats[3] = 0;
                }
            }
            break;
        }

        case 31: // '\037'
        {
            Sprite self = this;
            // state and self.state are the same field. Kind 31 ignores hits in state 9 or 0, and
            // in state 4 it skips setState3.
            if(state != 9 && self.state != 0)
            {
                if(self.state != 4)
                    self.setState3(9);
                break;
            }
            break;
        }

        case 32: // ' '
        {
            Sprite self = this;
            // Kind 32 mirrors kind 31 with state 7 as the hit state and state 3 as the state that
            // is left untouched.
            if(state != 7 && self.state != 0)
            {
                if(self.state != 3)
                    self.changeState(7);
                break;
            }
            break;
        }

        case 33: // '!'
        {
            Sprite self = this;
            // Kind 33 enters state 3 on any hit unless already there. It plays a sound only when
            // it is GameEngine.opponent.
            if(state != 3)
            {
                self.setGrabberState(3);
                if(GameEngine.opponent != null && GameEngine.opponent == self)
                    self.setAlarm(false);
            }
            break;
        }

        case 34: // '"'
        {
            int hitType = action;
            Sprite self = this;
            // Kind 34 answers only hit types 6 and 12. Type 6 sets shortStats[1] to 80 and state 5
            // unless in state 6; type 12 moves state 6 to state 8.
            switch(hitType)
            {
            case 6: // '\006'
                if(self.state != 6)
                {
                    self.shortStats[1] = 80;
                    self.changeShooterState(5);
                }
                break;

            case 12: // '\f'
                if(self.state == 6)
                    self.changeShooterState(8);
                break;
            }
            break;
        }

        case 35: // '#'
        {
            int hitType = action;
            Sprite self = this;
            if(state == 0)
                break;
            if(self.state == 1)
                break;
            if(self.state == 2)
                break;
            // Kind 35 takes damage only from hit type 14 outside states 0, 1 and 2: 20 when
            // byteStats[2] is 1, otherwise 10. Health is lowered only while positive.
            if(hitType == 14)
            {
                int damage;
                if(self.byteStats[2] == 1)
                    damage = 20;
                else
                    damage = 10;
                if(self.byteStats[2] == 2 && (self.state == 15 || self.state == 12))
                    self.byteStats[3]--;
                if(self.shortStats[2] > 0)
                    self.shortStats[2] -= damage;
                if(self.byteStats[2] == 1)
                    self.setState4(10);
                else
                    self.setState4(15);
                // In phase 1, health is floored at 40. Example: 55 minus 20 gives 35, which is
                // reset to 40, and the sprite moves to phase 3 and state 19.
                if(self.byteStats[2] == 1 && self.shortStats[2] <= 40)
                {
                    self.shortStats[2] = 40;
                    self.byteStats[2] = 3;
                    self.setState4(19);
                    // When shortStats[23] is not -1, count is reset, every kind-31 object in the
                    // active range is removed, and state slot shortStats[23] is set to 0.
                    if(self.shortStats[23] != -1)
                    {
                        count = 0;
                        // Scans indexes from firstActive up to objectCount and skips null entries.
                        for(int idx = GameEngine.frameTick; idx < GameEngine.frameCount; idx++)
                            if(GameEngine.objects[idx] != null && GameEngine.objects[idx].kind == 31)
                                GameEngine.removeActor(GameEngine.objects[idx]);

                        GameEngine.setStateInt(self.shortStats[23], 0);
                    }
                }
            }
            break;
        }

        case 40: // '('
        {
            Sprite attacker = other;
            int hitType = action;
            Sprite self = this;
            if(state == 5)
                break;
            if(self.state == 0)
                break;
            if(self.hasSpawnFlag())
                break;
            if(self.state != 3 && attacker != null && hitType == 14)
            {
                // byteStats[5] counts type-14 hits taken outside state 3. Hits 1 and 2 start
                // animations 2 and 3; later hits keep counting without an animation.
                self.byteStats[5]++;
                if(self.byteStats[5] < 3)
                    self.startAnimation(1 + self.byteStats[5]);
            }
            break;
        }

        case 51: // '3'
        {
            Sprite attacker = other;
            int hitType = action;
            Sprite self = this;
            // Kind 51 ignores every hit once shortStats[4] is 1.
            if(shortStats[4] == 1)
                break;
            if(attacker != null && hitType == 14)
            {
                if(self.shortStats[3] > 0)
                {
                    // Each type-14 hit takes 20 from shortStats[3] and sets shortStats[0] to 5.
                    // From 50 it takes three hits (30, 10, -10). The third hit sets move state 1
                    // on the unit whose id is shortStats[2] + byteStats[0], removes all kind-32
                    // objects and enters patrol state 5.
                    self.shortStats[3] -= 20;
                    self.shortStats[0] = 5;
                    if(self.shortStats[3] <= 0)
                    {
                        Sprite linked;
                        if((linked = GameEngine.findUnitById(self.shortStats[2] + self.byteStats[0])) != null)
                            linked.setMoveState(1);
                        for(int idx = GameEngine.frameTick; idx < GameEngine.frameCount; idx++)
                            if(GameEngine.objects[idx] != null && GameEngine.objects[idx].kind == 32)
                                GameEngine.removeActor(GameEngine.objects[idx]);

                        self.setPatrolState(5);
                    }
                }
                break;
            }
            break;
        }
        }
    }

    public final void setPosition(int k, int l1)
    {
        // Kinds 2 and 36 also store the coordinates shifted left by 6, so x 10 becomes 640, in
        // intStats[0..1] and intStats[2..3] respectively. Kind 9 copies them into
        // shortStats[0..1], truncated to 16 bits, and calls clearChain. Kind 0 passes
        // byteStats[0] to the three-argument overload.
        switch(kind)
        {
        default:
            posX = k;
            posY = l1;
            break;

        case 0: // '\0'
            setPosition(k, l1, byteStats[0]);
            break;

        case 2: // '\002'
            posX = k;
            posY = l1;
            intStats[0] = k << 6;
            intStats[1] = l1 << 6;
            break;

        case 9: // '\t'
            posX = k;
            posY = l1;
            shortStats[0] = (short)k;
            shortStats[1] = (short)l1;
            clearChain();
            break;

        case 36: // '$'
            posX = k;
            posY = l1;
            intStats[2] = k << 6;
            intStats[3] = l1 << 6;
            break;
        }
    }

    public final void setTarget(int i, int j)
    {
        // For kind 12, looks up the unit by id and stores it as the target, stores j as a byte in
        // byteStats[22], and enters state 4.
        if(kind == 12)
        {
            int value = j;
            int unitId = i;
            Sprite self = this;
            target = GameEngine.findUnitById(unitId);
            self.byteStats[22] = (byte)value;
            self.setState(4);
            return;
        }
        // For kind 0, GameEngine.opponent is overwritten by the lookup whatever j is.
        // handleCommand(11) runs only when the lookup is non-null and j is 2048.
        if(kind == 0 && (GameEngine.opponent = GameEngine.findUnitById(i)) != null && j == 2048)
            GameEngine.player.handleCommand(11);
    }

    public final boolean isInPlayerRange()
    {
        // Only kind 9 with bit 0x10 or 0x20 in shortStats[5] qualifies, and only outside states 4,
        // 5 and 10. 22500 is 150 squared, so the test holds up to and including distance 150. The
        // inner bit tests repeat the outer one, so passing the distance test returns true.
        if(kind == 9 && (shortStats[5] & 0x30) != 0)
        {
            if((state == 4) | (state == 5) | (state == 10))
                return false;
            int dx = GameEngine.player.posX - posX;
            int dy = GameEngine.player.posY - posY;
            if(dx * dx + dy * dy <= 22500)
            {
                if((shortStats[5] & 0x10) != 0)
                    return true;
                if((shortStats[5] & 0x20) != 0)
                    return true;
            }
        }
        return false;
    }

    public final boolean isAggressive()
    {
        // The same bit test as isInPlayerRange, but without the state or distance checks.
        if(kind == 9 && (shortStats[5] & 0x30) != 0)
            return true;
        return false;
    }

    private boolean wantsToEngage()
    {
        // Returns true as soon as one kind-specific test passes. Each block checks kind first, so
        // at most one block decides.
        if(kind == 9 && shouldAlert() || kind == 12 && isInView() || kind == 33 && isUnboundHunting())
            return true;
        if(kind == 19)
        {
            Sprite self = this;
            boolean flag;
            // Kind 19 engages when flag 0x400 is clear, the player's intStats[10] has bit 0x10000,
            // and the isqrt distance is under 56.
            if((self.flags & 0x400) == 0 && (GameEngine.player.intStats[10] & 0x10000) != 0)
            {
                int dx = GameEngine.player.posX - self.posX;
                int dy = GameEngine.player.posY - self.posY;
                if(GameEngine.isqrt(dx * dx + dy * dy) < 56)
                    flag = true;
                else
                    flag = false;
            } else
            {
                flag = false;
            }
            if(flag)
                return true;
        }
        if(kind == 31 && ((flags & 0x400) == 0 && (flags & 0x20) == 0))
            return true;
        if(kind == 32 && (flags & 0x400) == 0)
            return true;
        if(kind == 35 && ((flags & 0x400) == 0 && count <= 0))
            return true;
        if(kind == 40)
        {
            Sprite self = this;
            boolean flag1;
            if((self.flags & 0x400) == 0 && (self.flags & 0x20) == 0)
            {
                // Kind 40 needs player bit 0x80, and must not be in state 5 or have byteStats[0]
                // of 2 or 3. It must be on screen, with edges inclusive from the scroll origin
                // plus the Canvas2 size, and strictly within 77 of the player (5929 is 77
                // squared).
                if((GameEngine.player.intStats[10] & 0x80) != 0)
                    if(self.state == 5 || self.byteStats[0] == 2 || self.byteStats[0] == 3)
                        flag1 = false;
                    else
                    if(self.hasSpawnFlag() || self.byteStats[0] == 1 && count > 0)
                        flag1 = false;
                    else
                    if(self.posX >= GameEngine.dline && self.posY >= GameEngine.skyColor && self.posX <= GameEngine.dline + Canvas2.width && self.posY <= GameEngine.skyColor + Canvas2.height)
                    {
                        int dx = GameEngine.player.posX - self.posX;
                        int dy = GameEngine.player.posY - self.posY;
                        flag1 = dx * dx + dy * dy < 5929;
                    } else
                    {
                        flag1 = false;
                    }
                else
                    flag1 = false;
            } else
            {
                flag1 = false;
            }
            if(flag1)
                return true;
        }
        if(kind == 51)
        {
            Sprite self = this;
            boolean flag2;
            // Testing kind 51 with shortStats[4] equal to 1 sets flags 0x80 and 0x400 as a side
            // effect, so later calls see 0x400.
            if(self.shortStats[4] == 1)
            {
                self.flags |= 0x80;
                self.flags |= 0x400;
                flag2 = false;
            } else
            if(count <= 0 && self.state == 1)
                flag2 = true;
            else
                flag2 = false;
            if(flag2)
                return true;
        }
        if(kind == 2)
        {
            Sprite self = this;
            boolean flag3;
            if((self.flags & 0x10) == 0 && (self.flags & 0x400) == 0)
            {
                // Kind 2 never engages in game modes 1 or 2, or while flag 0x10 or 0x400 is set.
                if(GameEngine.eventX != 1 && GameEngine.eventX != 2)
                {
                    int mask;
                    // byteStats[3] of 16 is blocked while eventFlags has 0x4000. The TBL_ANIMATION_TIMES_ORIGIN
                    // mask must share a bit with the player's intStats[10] or have a bit at 23 or
                    // above. The shift is arithmetic, so negative masks pass too.
                    if((self.byteStats[3] != 16 || (GameEngine.eventFlags & 0x4000) == 0) && (mask = TBL_ANIMATION_TIMES_ORIGIN[self.byteStats[5]][self.state]) != 0
                            && ((GameEngine.player.intStats[10] & mask) != 0 || mask >> 23 != 0))
                    {
                        int dx = GameEngine.player.posX - self.posX;
                        int dy = GameEngine.player.posY - self.posY;
                        int distSq = dx * dx + dy * dy;
                        // Some masks add a distance cap: 0x40000 and 0x8000 need isqrt distance up
                        // to 70, 0x80000 up to 42, 0x10000000 up to 34, and 0x100000 needs squared
                        // distance up to 3136, which is 56 squared.
                        if((mask != 0x40000 && mask != 0x8000 || GameEngine.isqrt(distSq) <= 70)
                                && (mask != 0x80000 || GameEngine.isqrt(distSq) <= 42)
                                && (mask != 0x10000000 || GameEngine.isqrt(distSq) <= 34)
                                && (mask != 0x100000 || distSq <= 3136))
                        {
                            // Range comes from TBL_SCORE_BY_TYPE indexed by byteStats[1]. Type 7 adds 50
                            // from defenseLevel 1000, because both increments apply, 20 from 900
                            // to 999 and 10 from 800 to 899. Example: TBL_SCORE_BY_TYPE 40 at level 950
                            // gives 60, so engagement needs squared distance below 3600.
                            int range = TBL_SCORE_BY_TYPE[self.byteStats[1]];
                            if(self.byteStats[1] == 7)
                            {
                                if(GameEngine.defenseLevel >= 1000)
                                    range += 30;
                                if(GameEngine.defenseLevel >= 900)
                                    range += 20;
                                else
                                if(GameEngine.defenseLevel >= 800)
                                    range += 10;
                            }
                            flag3 = distSq < range * range;
                        } else
                        {
                            flag3 = false;
                        }
                    } else
                    {
                        flag3 = false;
                    }
                } else
                {
                    flag3 = false;
                }
            } else
            {
                flag3 = false;
            }
            if(flag3)
                return true;
        }
        if(kind == 34)
        {
            Sprite self = this;
            boolean flag4;
            // Kind 34 needs flag 0x400 clear and player bit 0x1000, and must not be in state -1 or
            // 8. It engages strictly within 63, since 3969 is 63 squared.
            if((self.flags & 0x400) == 0 && (GameEngine.player.intStats[10] & 0x1000) != 0)
            {
                int dx = GameEngine.player.posX - self.posX;
                int dy = GameEngine.player.posY - self.posY;
                int distSq = dx * dx + dy * dy;
                if(self.state == -1 || self.state == 8)
                    flag4 = false;
                else
                if(distSq < 3969)
                    flag4 = true;
                else
                    flag4 = false;
            } else
            {
                flag4 = false;
            }
            if(flag4)
                return true;
        }
        return false;
    }

    private boolean isThreatened()
    {
        // Flag 0x400000 marks the sprite threatened regardless of kind.
        if((flags & 0x400000) != 0)
            return true;
        switch(kind)
        {
        default:
            break;

        case 2: // '\002'
            // Kind 2 is threatened when binarySearch finds its slot in table 0.
            if(GameEngine.binarySearch(0, slot) >= 0)
                return true;
            break;

        case 9: // '\t'
            if(state != 3)
            {
                // Kind 9 outside state 3 is threatened when activeIds[2] is not positive,
                // rangeIndex is below frameCounter and getRangeLow at rangeIndex is non-negative,
                // or when its slot is found like kind 2.
                if(GameEngine.activeIds[2] <= 0 && GameEngine.lineStart < GameEngine.lineCount && GameEngine.getRangeLow(GameEngine.lineStart) >= 0)
                    return true;
                if(GameEngine.binarySearch(0, slot) >= 0)
                    return true;
            }
            break;

        case 19: // '\023'
            // Kind 19 is threatened when findEventValue for byteStats[0] returns anything other
            // than Integer.MIN_VALUE.
            if(GameEngine.findEventValue(byteStats[0]) != 0x80000000)
                return true;
            break;
        }
        return false;
    }
}
