/*
 * Runs the per-tick behaviour of sprite actors as two separate state machines: updateMovement
 * paired with setState3, and updateCombat paired with changeState. Each update first advances the
 * animation, then runs a despawn countdown and cooldowns kept in byteStats, then reacts to
 * touching its target, then dispatches on state. Every state change goes through the paired
 * setter, which resets shared flags and speed and starts the animation for the new state. Movement
 * either walks toward a destination kept in shortStats or follows a fixed-point arc kept in
 * intStats. init must run before either update because it allocates those arrays.
 */
package unnamed;

public final class Sprite implements ViewMetrics
{
	/*
	 * kind: read on the target sprite to choose which retreat test applies: 0 checks isReloading, 9
	 * checks byteStats[9], 12 checks byteStats[15] against TBL_STATE_AFTER_EFFECTS.
	 */
	/*
	 * state: current behaviour state. It is set to 0x80000000 just before a setter call so that the
	 * setter's equal-state guard cannot skip re-entering the same state.
	 */
	/*
	 * byteStats: [0] variant (damage amount, and whether count drops on removal), [1] despawn
	 * armed, [2] despawn countdown, [3] and [4] cooldown ticks. shortStats holds the walk
	 * destination, and intStats holds the leap arc.
	 */
	/*
	 * target: sprite being chased or attacked. isTouchingEnemy and overlapsEnemy dereference it, so
	 * callers check it for null first.
	 */
	/*
	 * count: shared across all instances. It is decremented on death in movement state 9, and in combat
	 * only when byteStats[0] is 1.
	 */

/**
 * Flag 16 skips the whole tick. Flag 64 still lets the animation advance but stops all behaviour.
 */
private void updateMovement()
{
	if ((flags & 16) != 0)
		return;
	advanceAnimation();
	if ((flags & 64) != 0)
		return;
	// State 4 is exempt from the despawn countdown.
	if (state != 4)
		if (!isActive())
		{
			// While inactive and armed, byteStats[2] drops by one each tick from 120, and the
			// sprite is removed when it reaches 0. While active and flag 0x20 is clear, the
			// countdown refills and is armed again.
			if (byteStats[1] == 1)
				if (byteStats[2] <= 0)
				{
					GameEngine.removeActor(this);
					return;
				}
				else
					byteStats[2]--;
		}
		else if ((flags & 32) == 0)
		{
			byteStats[2] = 120;
			byteStats[1] = 1;
			// Cooldown byteStats[3] only ticks down while active.
			if (byteStats[3] > 0)
				byteStats[3]--;
		}
	final Sprite self = this;
	// Contact is ignored with flag 0x20, with no target, or while dying in state 9.
	if ((flags & 0x20) == 0 && self.target != null && self.state != 9)
		if (self.isTouchingEnemy())
			if (self.target.kind == 0 && self.target.isReloading() || self.target.kind == 9 && self.target.byteStats[9] > 20 || self.target.kind == 12 && self.target.byteStats[15] > TBL_STATE_AFTER_EFFECTS[self.target.byteStats[8]][1] - TBL_STATE_AFTER_EFFECTS[self.target.byteStats[8]][2])
			{
				int[] offsets;
				offsets = (new int[] {-5, 0, 5});
				short[] spot;
				if ((spot = self.findSpotAlongAngles(50, self.target, offsets, false)) != null)
				{
					self.setDestination(spot[0], spot[1]);
					self.posX = spot[0]; self.posY = spot[1];
				}
				self.setState3(8);
			}
			else if (self.state != 6 && self.state != 7 && self.state != 10 && (self.target.kind == 0 && self.target.state != 8 || self.target.kind == 12 && self.target.state != 8 || self.target.kind == 9 && self.target.state != 8 && self.target.hasHealthBar()))
				if (self.target == GameEngine.player && GameEngine.eventX == 3)
					self.setState3(1);
				else
					self.setState3(6);
	switch (state)
	{
		case 3: // '\003'
		default:
			break;

		case 2: // '\002'
		{
			final Sprite self1 = this;
			// Chase state: only continues while the target is reachable from the current position.
			// Otherwise it idles and clears the destination to its own position.
			if (target != null && self1.canReach(self1.target, self1.posX, self1.posY))
			{
				if (self1.byteStats[3] <= 0)
				{
					// distanceBand at most 1 picks distance 16 with a narrow -5..5 fan. Anything
					// farther uses Settings.midRange with a fan from 60 to -60 in steps of 15.
					int dir = self1.distanceBand(self1.target, 16, Settings.midRange, Settings.farRange) <= 1? 16 : Settings.midRange;
					int[] offsets;
					if(dir == 16)
						offsets = (new int[] {-5, 0, 5});
					else
						offsets = (new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60});
					short[] spot;
					if ((spot = self1.findSpotAlongAngles(dir, self1.target, offsets, false)) != null)
					{
						// nextInt() % 10 lies in -9..9, so this cooldown falls between 21 and 39
						// ticks.
						self1.byteStats[3] = (byte)(30 + GameEngine.random.nextInt() % 10);
						self1.setDestination(spot[0], spot[1]);
						self1.state = 0x80000000;
						self1.setState3(2);
					}
				}
				// moveToward reports false on arrival or when blocked. Either way a random delay
				// of 1..19 ticks is set and the sprite idles.
				if (!self1.moveToward(3))
				{
					self1.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self1.setState3(1);
				}
			} else
			{
				self1.setState3(1);
				self1.setDestination((short)self1.posX, (short)self1.posY);
			}
			break;
		}

		case 4: // '\004'
		{
			final Sprite self2 = this;
			// With flag 0x20 the sprite steps 2 per tick and ignores the result. Otherwise it
			// idles once active again, or when moveToward(3) stops.
			if ((flags & 0x20) != 0)
			{
				self2.moveToward(2);
			}else
			{
				if (self2.isActive())
					self2.setState3(1);
				else
				if (!self2.moveToward(3))
				{
					self2.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self2.setState3(1);
				}
			}
			break;
		}

		case 5: // '\005'
		{
			final Sprite self3 = this;
			// Turn state started by setState3. It returns to idle after the turning animation, so
			// the state originally requested is not resumed.
			if (self3.isAnimFinished())
				self3.setState3(1);
			break;
		}

		case 1: // '\001'
		{
			final Sprite self4 = this;
			// Idle: byteStats[4] counts down, and the nearest enemy is chosen again every tick. A
			// new chase spot is only searched once the delay reaches 0.
			if (self4.byteStats[4] > 0)
				self4.byteStats[4]--;
			self4.target = self4.findNearestEnemy();
			if (self4.target != null && self4.canReach(self4.target, self4.posX, self4.posY))
				if (self4.byteStats[4] <= 0)
				{
					int dir = self4.distanceBand(self4.target, 16, Settings.midRange, Settings.farRange) <= 1? 16 : Settings.midRange;
					int[] offsets;
					if(dir == 16)
						offsets = (new int[] {-5, 0, 5});
					else
						offsets = (new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60});
					short[] spot;
					if ((spot = self4.findSpotAlongAngles(dir, self4.target, offsets, false)) != null)
					{
						self4.setDestination(spot[0], spot[1]);
						self4.setState3(2);
					}
				}
			break;
		}

		case 6: // '\006'
		{
			final Sprite self5 = this;
			// Attack sequence 6 to 7 to 10 to 1. It stops at idle against the player in eventX 3
			// or when the target is gone.
			if (self5.isAnimFinished())
				if (self5.target == null || self5.target == GameEngine.player && GameEngine.eventX == 3)
					self5.setState3(1);
				else
					self5.setState3(7);
			break;
		}

		case 7: // '\007'
		{
			final Sprite self6 = this;
			if (self6.isAnimFinished())
				self6.setState3(10);
			break;
		}

		case 8: // '\b'
		{
			final Sprite self7 = this;
			if (self7.isAnimFinished())
			{
				// One random value feeds both cooldowns, so they end on the same tick.
				int rnd = GameEngine.random.nextInt() % 10;
				self7.byteStats[3] = (byte)(30 + rnd);
				self7.byteStats[4] = (byte)(30 + rnd);
				self7.setState3(1);
			}
			break;
		}

		case 9: // '\t'
		{
			final Sprite self8 = this;
			if (self8.isAnimFinished())
			{
				// Dying state: the shared count drops before the sprite is removed.
				count--;
				GameEngine.removeActor(self8);
			}
			break;
		}

		case 10: // '\n'
		{
			final Sprite self9 = this;
			if (self9.isAnimFinished())
			{
				self9.byteStats[3] = (byte)(30 + GameEngine.random.nextInt() % 10);
				self9.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
				setState3(1);
			}
			break;
		}
	}
}

/**
 * Equal states return at once. The trailing setDestination and state writes in the callers rely on this
 * guard.
 */
public final void setState3(int newState)
{
	final Sprite tgt;
	int dir;
	if (state == newState)
		return;
	// dir is 1 when the target is lower on screen (larger posY), else 0. It selects the down or up
	// variant of each animation.
	dir = (tgt = target) != null && tgt.posY > posY? 1 : 0;
	// If the facing is not dir*2, the requested state is replaced by turn state 5. For example, a
	// target below (dir 1) while facing 0 sets facing 2 and starts animation 17.
	if (tgt!=null && getFacing() != dir << 1)
	{
		newState = 5;
		setFacing(tgt.posY - posY <= 0 ? 0 : 2);
	}
	state = newState;
	// Every transition clears flags 0x1000 and 0x80 and resets speed to 1. Flag 0x400 is then set
	// only for states 0, 3, 4 and 9.
	flags &= ~0x1000;
	flags &= ~0x80;
	speed = 1;
	if (state == 0 || state == 4 || state == 3 || state == 9)
		flags |= 0x400;
	else
		flags &= ~0x400;
	switch (state)
	{
		case 1: // '\001'
			startAnimation(dir);
			break;

		case 2: // '\002'
			startAnimation(dir + 2);
			break;

		case 3: // '\003'
			startAnimation(dir + 2);
			break;

		case 4: // '\004'
			// The destination becomes the centre of the visible window, computed from the scroll
			// offsets.
			setDestination((short)(GameEngine.dline + Canvas2.WINDOWWIDTH / 2), (short)(GameEngine.skyColor + Canvas2.WINDOWHEIGHT / 2));
			setFacing(GameEngine.skyColor + Canvas2.WINDOWHEIGHT / 2 - posY <= 0 ? 0 : 2);
			startAnimation((GameEngine.skyColor + Canvas2.WINDOWHEIGHT / 2 > posY ? 1 : 0) + 2);
			break;

		case 5: // '\005'
			startAnimation(dir + 16);
			break;

		case 6: // '\006'
			startAnimation(dir + 4);
			break;

		case 7: // '\007'
		{
			// side is 0 when the target is within 8 pixels horizontally, 1 when it is left and 2
			// when it is right. For example, left and below gives animation 6+2+1=9.
			int side = 0;
			int shiftX = 0;
			int shiftY = -20;
			if (tgt.posX < posX - 8)
			{
				side = 1;
				shiftX = -15;
				shiftY = -12;
			} else
			if (tgt.posX > posX + 8)
			{
				side = 2;
				shiftX = 15;
				shiftY = -12;
			}
			startAnimation(6 + (side << 1) + dir);
			// Damage and the effect are only produced if the boxes still touch when the strike
			// starts.
			if (!isTouchingEnemy())
				break;
			int amount = 0;
			// The damage amount depends on the variant: 5, 7 or 10. Any other variant deals 0.
			switch (byteStats[0])
			{
				case 0: // '\0'
					amount = 5;
					break;

				case 1: // '\001'
					amount = 7;
					break;

				case 2: // '\002'
					amount = 10;
					break;
			}
			tgt.updateBehavior(12, amount, this);
			Sprite spawnedUnit = GameEngine.findUnitById(GameEngine.allocateUnit(5));
			// The vertical shift flips when facing down. For example, side 2 with dir 1 places the
			// effect at (+15, +12) from the sprite.
			int sign = dir != 0? -1 : 1;
			if (spawnedUnit != null)
			{
				spawnedUnit.posX = posX + shiftX;
				spawnedUnit.posY = posY + sign * shiftY;
				spawnedUnit.spriteIndex = 0;
				spawnedUnit.flags |= 0x800;
				spawnedUnit.speed = 1;
				spawnedUnit.startAnimation(71);
			}
			break;
		}

		case 8: // '\b'
			startAnimation(dir + 16);
			break;

		case 9: // '\t'
			startAnimation(dir + 14);
			break;

		case 10: // '\n'
			startAnimation(dir);
			break;
	}
}

private int[] getBounds2()
{
	// Builds a 30x30 box centred on the sprite.
	return GameEngine.setRect(new int[4], posX - 15, posY - 15, 30, 30);
}

private boolean isTouchingEnemy()
{
	int[] defRect = new int[4];
	// The target's 16x16 box is tested against this sprite's 30x30 box.
	GameEngine.setRect(defRect, target.posX - 8, target.posY - 8, 16, 16);
	return GameEngine.intersects(getBounds2(), defRect);
}

private boolean moveToward(int steps)
{
	int dx, dy;
	dx = shortStats[0] - posX;
	dy = shortStats[1] - posY;
	int absX = Math.abs(dx);
	int absY = Math.abs(dy);
	int dist;
	// A Manhattan distance of 3 or less counts as arrived: it returns false without moving.
	if ((dist = absX + absY) <= 3)
		return false;
	// Within one step the sprite snaps onto the destination if it can reach it, and also returns
	// false. If it cannot reach it, it falls through to a normal step.
	if (dist <= steps)
		if (canReach(this, shortStats[0], shortStats[1]))
		{
			posX = shortStats[0]; posY = shortStats[1];
			return false;
		}
	int step = (absX > absY ? absX : absY);
	// step along the larger axis in 1/64 units
	dx = dx * steps << 6;
	// The larger axis moves exactly steps pixels. For dx 10, dy 5 and steps 3: dx = 1920/10 = 192
	// and dy = 960/10 = 96, so the sprite moves +3 and +1 (1.5 floored).
	dy = dy * steps << 6;
	dx /= step;
	dy /= step;
	dx = (posX << 6) + dx >> 6;
	dy = (posY << 6) + dy >> 6;
	// A blocked step leaves the position unchanged and returns false, which callers treat the same
	// as arrival.
	if (canReach(this, dx, dy))
	{
		posX = dx; posY = dy;
		return true;
	} else
		return false;
}

private void init()
{
	// Allocates the stat arrays that both updates index, sets destination (-1,-1) and disarms
	// despawn. Cooldowns become 41..59 and 1..19 ticks. Arc phase [8] starts at 1. State 2 is
	// written directly, so no animation is started here.
	flags |= 0x4000;
	byteStats = new byte[5];
	shortStats = new short[2];
	intStats = new int[9];
	timer = 0;
	shortStats[0] = -1; shortStats[1] = -1;
	byteStats[1] = 0; byteStats[2] = 120; byteStats[3] = (byte)(50 + GameEngine.random.nextInt() % 10); byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
	byteStats[0] = 0;
	intStats[0] = -1; intStats[1] = -1; intStats[2] = -1; intStats[3] = -1; intStats[4] = -1; intStats[5] = -1; intStats[6] = -1; intStats[8] = 1; intStats[7] = -1;
	speed = 1; state = 2;
	spriteIndex = 19; target = null;
}

private void updateCombat()
{
	// Unlike updateMovement, the despawn logic has no state exemption. Activity refills the timer
	// but does not arm it; variant 1 is always armed.
	if ((flags & 16) != 0)
		return;
	advanceAnimation();
	if ((flags & 64) != 0)
		return;
	if (!isActive())
	{
		if (byteStats[1] == 1)
			if (byteStats[2] <= 0)
			{
				// Only variant 1 sprites decrement the shared count when removed.
				if (byteStats[0] == 1)
					count--;
				GameEngine.removeActor(this);
				return;
			}
			else
				byteStats[2]--;
	} else
	{
		byteStats[2] = 120;
		if (byteStats[3] > 0)
			byteStats[3]--;
	}
	if (byteStats[0] == 1)
		byteStats[1] = 1;
	final Sprite self = this;
	Sprite target;
	// Uses the smaller 10x10 overlapsEnemy box, and skips contact while dying in state 7.
	if ((target = this.target) != null && self.state != 7)
		if (self.overlapsEnemy())
			if (target.kind == 0 && target.isReloading() || self.target.kind == 9 && self.target.byteStats[9] > 20 || self.target.kind == 12 && self.target.byteStats[15] > TBL_STATE_AFTER_EFFECTS[self.target.byteStats[8]][1] - TBL_STATE_AFTER_EFFECTS[self.target.byteStats[8]][2])
			{
				// Retreat: jump to a spot found with distance 20 and the wide fan, hold for 15
				// ticks in knock-back state 6, then set a destination 24 pixels away from the
				// target.
				final int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
				short[] spot;
				if ((spot = self.findSpotAlongAngles(20, self.target, offsets, false)) != null)
				{
					self.setDestination(spot[0], spot[1]);
					self.posX = spot[0]; self.posY = spot[1];
				}
				self.byteStats[4] = 15;
				self.changeState(6);
				int dy = target.posY > self.posY ? -24 : 24;
				int dx = target.posX > self.posX ? -24 : 24;
				// Facing 1 or 3 pushes along x and facing 0 or 2 along y. For example, a target to
				// the right gives dx -24, so the sprite is pushed left.
				if (self.getFacing() == 3 || self.getFacing() == 1)
					self.setDestination((short)(self.posX + dx), (short)self.posY);
				else
					if (self.getFacing() == 0 || self.getFacing() == 2)
						self.setDestination((short)self.posX, (short)(self.posY + dy));
			}else
			if (target.kind == 0 && target.state != 8 || target.kind == 12 && target.state != 8 || target.kind == 9 && target.state != 8 && target.hasHealthBar())
			{
				// Against the player in eventX 3 the sprite resets its cooldowns and idles.
				if (self.target == null || self.target == GameEngine.player && GameEngine.eventX == 3)
				{
					self.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self.changeState(1);
				}
				// Only contact during the leap (state 5) deals damage, with amount 5.
				if (self.state == 5)
					target.updateBehavior(12, 5, self);
			}
	switch (state)
	{
		case 1: // '\001'
		{
			final Sprite self2 = this;
			if (self2.byteStats[4] > 0)
				self2.byteStats[4]--;
			if ((self2.target = self2.findNearestEnemy()) != null && self2.canReach(self2.target, self2.posX, self2.posY))
			{
				// Combat uses fixed bands of 20 and 80 with Tuning.farRange, unlike the movement
				// machine.
				boolean close = self2.distanceBand(self2.target, 20, 80, Tuning.farRange) <= 1;
				final boolean blocked = GameEngine.isBlocked(self2.posX, self2.posY);
				Sprite foundTarget;
				// A leap needs an expired byteStats[3], a close target, an unblocked own position,
				// and traceLine from self to target returning false.
				if (self2.byteStats[3] <= 0 && close && !blocked && !GameEngine.traceLine(self2.posX, self2.posY, (foundTarget = self2.target).posX, foundTarget.posY, 3))
				{
					self2.changeState(4);
				} else
				if (self2.byteStats[4] <= 0)
				{
					// Otherwise, once byteStats[4] runs out, a new approach spot is searched at 16
					// or Settings.midRange.
					int dir = close? 16 : Settings.midRange;
					final int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
					short[] spot;
					if ((spot = self2.findSpotAlongAngles(dir, self2.target, offsets, false)) != null)
					{
						self2.setDestination(spot[0], spot[1]);
						int rnd = GameEngine.random.nextInt() % 10;
						self2.byteStats[3] = (byte)(10 + rnd);
						self2.changeState(2);
					}
				}
			}
			break;
		}

		case 2: // '\002'
		{
			final Sprite attacker = this;
			Sprite foundTarget1;
			if ((foundTarget1 = target) != null && attacker.canTarget(foundTarget1))
			{
				// When close, it stands still and may leap if the shot is clear. When far, it
				// repositions at distance 80 whenever the cooldown is out.
				boolean close = attacker.distanceBand(attacker.target, 20, 80, Tuning.farRange) <= 1;
				if (close)
				{
					if (!GameEngine.isBlocked(attacker.posX, attacker.posY))
					{
						final int attackerX = attacker.posX;
						final int attackerY = attacker.posY;
						final int tx2 = attackerX;
						final Sprite target1 = foundTarget1;
						final Sprite self3 = attacker;
						// Flag 0x80 is set on both sprites only around the path and line tests,
						// and is cleared right after.
						attacker.flags |= 0x80;
						target1.flags |= 0x80;
						GameEngine.testPath(target1.posX, target1.posY, tx2, attackerY, 1);
						boolean clearShot;
						// The shot is clear only if both traceLine and traceRay return false.
						if (clearShot = !GameEngine.traceLine(target1.posX, target1.posY, tx2, attackerY, 3))
							clearShot = !GameEngine.traceRay(target1.posX, target1.posY, tx2, attackerY, 1);
						self3.flags &= ~0x80;
						target1.flags &= ~0x80;
						if (clearShot)
						{
							// The break skips walking, so the sprite holds position while waiting
							// for the cooldown and animation.
							if (attacker.byteStats[3] <= 0 && attacker.isAnimFinished())
							{
								attacker.faceTarget(foundTarget1);
								attacker.changeState(4);
							}
							break;
						}
					}
				} else
				if (attacker.byteStats[3] <= 0)
				{
					final int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
					short[] spot;
					if ((spot = attacker.findSpotAlongAngles(80, attacker.target, offsets, false)) != null)
					{
						attacker.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
						attacker.setDestination(spot[0], spot[1]);
						// Forces changeState(2) past its equal-state guard so the walk animation
						// restarts.
						attacker.state = 0x80000000;
						attacker.changeState(2);
					}
				}
				// If the step fails, it idles facing the target. Otherwise the walk animation is
				// restarted whenever the facing has changed.
				if (!attacker.stepToward(3))
				{
					attacker.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					attacker.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					attacker.faceTarget(foundTarget1);
					attacker.changeState(1);
				} else
				if (animId != 4 + getFacing())
					startAnimation(4 + getFacing());
			} else
			{
				// The target is missing or canAttack fails: it idles and clears the destination.
				attacker.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
				attacker.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
				attacker.changeState(1);
				attacker.setDestination((short)attacker.posX, (short)attacker.posY);
			}
			break;
		}

		case 3: // '\003'
		{
			final Sprite self4 = this;
			if (self4.isAnimFinished())
				self4.changeState(1);
			break;
		}

		case 4: // '\004'
		{
			final Sprite self8 = this;
			// Wind-up before the leap. It proceeds to state 5 unless the target is gone or is the
			// player in eventX 3.
			if (self8.isAnimFinished())
			{
				if (self8.target == null || self8.target == GameEngine.player && GameEngine.eventX == 3)
				{
					self8.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self8.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self8.changeState(1);
					break;
				}
				self8.faceTarget(self8.target);
				self8.changeState(5);
			}
			break;
		}

		case 5: // '\005'
		{
			final Sprite self5 = this;
			if (target != null)
			{
				final Sprite tgt = self5.target;
				if (!self5.overlapsEnemy())
				{
					boolean moved = true;
					final Sprite zombie = self5;
					final int[] ints = zombie.intStats;
					// intStats: [0],[1] position, [2] height, [3..5] per-tick velocity, all in
					// 1/64 pixel. [6] gravity, [7] accumulated lift, [8] 1 while rising. Landing
					// occurs when the next height would be at most 10 pixels, the starting height.
					if (ints[2] + ints[5] >> 6 <= 10)
						moved = false;
					else
					{
						ints[0] += ints[3];
						ints[1] += ints[4];
						ints[2] += ints[5];
						// While rising, lift grows by 10 per tick (-1, 9, 19...). Above 30 pixels
						// the phase flips and vertical velocity is negated, and lift then shrinks
						// by 10 per tick.
						if (ints[8] == 1)
						{
							ints[7] -= ints[6];
							ints[2] += ints[7];
							if (ints[2] >> 6 > 30)
							{
								ints[8] = 0;
								ints[5] = -ints[5];
							}
						} else
						{
							ints[7] += ints[6];
							ints[2] += ints[7];
						}
						final int prevX = zombie.posX;
						final int prevY = zombie.posY;
						zombie.posX = ints[0] >> 6;
						zombie.posY = ints[1] >> 6;
						// Hitting a blocked tile restores the previous position, reverses facing
						// (0 to 2, 1 to 3) and ends the leap.
						if (GameEngine.isTileBlocked(zombie.posX, zombie.posY))
						{
							zombie.posX = prevX;
							zombie.posY = prevY;
							zombie.setFacing((zombie.getFacing() + 2) % 4);
							moved = false;
						}
					}
					// On landing or blocking, longer cooldowns of 11..29 ticks are set and the
					// sprite idles facing the target.
					if (!moved)
					{
						self5.byteStats[4] = (byte)(20 + GameEngine.random.nextInt() % 10);
						self5.byteStats[3] = (byte)(20 + GameEngine.random.nextInt() % 10);
						self5.faceTarget(tgt);
						self5.changeState(1);
					}else
					if (self5.animId != 0 + self5.getFacing())
						self5.startAnimation(0 + self5.getFacing());
				} else
				{
					// On contact, an effect is spawned at the hit object, raised by the current
					// leap height in pixels.
					if (GameEngine.findHitObject(self5.posX, self5.posY, 0))
					{
						final Sprite hit = GameEngine.objects[GameEngine.lastIndex];
						final int hx = hit.posX;
						final int hy = hit.posY;
						final Sprite effect = GameEngine.findUnitById(GameEngine.allocateUnit(5));
						effect.posX = hx; effect.posY = hy - (self5.intStats[2] >> 6);
						effect.spriteIndex = 0; effect.flags |= 0x800;
						effect.speed = 1; effect.startAnimation(83);
					}
					self5.faceTarget(tgt);
					// nextInt() % 15 ranges over -14..14, giving 6..34 ticks.
					self5.byteStats[4] = (byte)(20 + GameEngine.random.nextInt() % 15);
					self5.byteStats[3] = (byte)(20 + GameEngine.random.nextInt() % 15);
					self5.changeState(1);
				}
			}
			break;
		}

		case 6: // '\006'
		{
			final Sprite self6 = this;
			// Knock-back: it keeps stepping 12 per tick toward the push-away destination until
			// both the hold and the animation are done.
			if (self6.byteStats[4] > 0)
				self6.byteStats[4]--;
			if (self6.isAnimFinished() && self6.byteStats[4] <= 0)
			{
				int rnd = GameEngine.random.nextInt() % 10;
				self6.byteStats[3] = (byte)(10 + rnd);
				self6.byteStats[4] = (byte)(10 + rnd);
				self6.changeState(1);
			} else
				self6.stepToward(12);
			break;
		}

		case 7: // '\007'
		{
			final Sprite self7 = this;
			if (self7.isAnimFinished())
			{
				if (self7.byteStats[0] == 1)
					count--;
				GameEngine.removeActor(self7);
			}
			break;
		}
	}
}

private void changeState(int newState)
{
	// Same reset rules as setState3, but flag 0x400 is set for states 0, 3 and 7. There is no turn
	// substitution: animations are chosen by getFacing.
	if (state == newState)
		return;
	state = newState;
	flags &= ~0x1000;
	flags &= ~0x80;
	speed = 1;
	if (state == 0 || state == 3 || state == 7)
		flags |= 0x400;
	else
		flags &= ~0x400;
	switch (state)
	{
		case 1: // '\001'
			startAnimation(0 + getFacing());
			break;

		case 2: // '\002'
			startAnimation(4 + getFacing());
			break;

		case 3: // '\003'
			startAnimation(4 + getFacing());
			break;

		case 4: // '\004'
		{
			final Sprite mover = this;
			if (target != null)
			{
				final Sprite tgt = mover.target;
				final int startX = mover.posX;
				final int startY = mover.posY;
				int dx = tgt.posX - startX;
				int dy = tgt.posY - startY;
				// A zero offset would divide by zero below, so each axis gets a random unit sign
				// instead.
				if (dx == 0 && dy == 0)
				{ // same position as the target: pick a random direction
					if (GameEngine.randomBelow(2) > 0)
						dx = 1;
					else
						dx = -1;
					int rnd;
					if ((rnd = GameEngine.randomBelow(2)) > 0)
						dy = 1;
					if (rnd == 0)
						dy = -1;
				}
				// scale the offset to a fixed-point velocity
				int scale = 49152 / (GameEngine.isqrt(dx * dx + dy * dy << 6) << 3);
				// For dx 30, dy 40 the square root's argument is 160000. Its integer root 400
				// gives divisor 3200 and scale 15, so the velocity is (450, 600) with vertical
				// 450.
				int dirX = dx * scale;
				int dirY = dy * scale;
				int dirZ = scale * 30;
				// start position in 1/64 units
				final int[] ints = mover.intStats;
				ints[0] = startX << 6;
				ints[1] = startY << 6;
				// 640 is 10 pixels, the same height at which state 5 treats the leap as landed.
				ints[2] = 640;
				mover.posX = startX;
				mover.posY = startY;
				// The velocities are truncated to short range before storage.
				ints[3] = (short)dirX;
				ints[4] = (short)dirY;
				ints[5] = (short)dirZ;
				ints[6] = -10;
				mover.faceTarget(tgt);
				ints[8] = 1;
				ints[7] = -1;
			}
			startAnimation(0 + getFacing());
			break;
		}

		case 5: // '\005'
			startAnimation(4 + getFacing());
			break;

		case 6: // '\006'
			startAnimation(8 + getFacing());
			break;

		case 7: // '\007'
		{
			// Death: plays animation 12, spawns effect animation 111 at the sprite, and fires
			// event 3 for this slot.
			startAnimation(12);
			Sprite spawned = GameEngine.findUnitById(GameEngine.allocateUnit(5));
			spawned.posX = posX;
			spawned.posY = posY;
			spawned.spriteIndex = 0;
			spawned.flags |= 0x800;
			spawned.speed = 1;
			spawned.startAnimation(111);
			GameEngine.fireEvents(3, slot, 32);
			break;
		}
	}
}

private boolean overlapsEnemy()
{
	// The target's 16x16 box against a 10x10 box around this sprite: a tighter test than
	// isTouchingEnemy.
	int[] defRect = new int[4];
	GameEngine.setRect(defRect, target.posX - 8, target.posY - 8, 16, 16);
	int[] rect2 = new int[4];
	GameEngine.setRect(rect2, posX - 5, posY - 5, 10, 10);
	return GameEngine.intersects(rect2, defRect);
}

}
