/*
 * Holds one game actor's state (position, kind, flag bits and three stat arrays of byte, short and
 * int slots) and updates it in response to commands, damage and state changes. handleCommand reads
 * the shared GameEngine.opponent and turns to face it. Depending on the command code, it then
 * releases that sprite, spawns a feedback actor through Game.newActor, setup and addActor, or
 * records a pending action in intStats[2..5]. setState is the central transition: it refuses some
 * changes, resets flag bits, then starts an animation whose id is a per-state base plus
 * getFacing(). Other methods share intStats slots: [6]/[7] for builds, [8]/[9] for missiles, [10]
 * as an upgrade bit set and [11] as the order counter that render2 draws.
 */
package unnamed;

public final class Sprite implements ViewMetrics {
	/**
	 * Bit set in flags by setState for states 4 to 7, 10, 12, 13 and 16, and cleared at the start
	 * of every accepted transition.
	 */
	private static final int EFFECTS_OFF = 4096;

	/*
	 * state: fresh actors get Integer.MIN_VALUE here so their first setState call never hits the
	 * same-state early return.
	 */
	/*
	 * byteStats: render2 reads [2] as the current bar value and [4] as its maximum; setHealth keeps
	 * [3] equal to [2] unless [5] is 1.
	 */
	/*
	 * TBL_STATE_TIMES: indexed by byteStats[12] to pick a spriteIndex; spawnProjectile uses index 2,
	 * giving 4.
	 */

	/**
	 * Without a cursor sprite, only the selection is cleared. Commands 23 to 25 take the final
	 * else branch, and every other code is dispatched in the upper branch.
	 */
	public final void handleCommand(int cmd) {
		Sprite obj;
		if (GameEngine.opponent == null) {
			GameEngine.setDetail(-1, 0); return;
		}
		// Facing happens before any dispatch, so even commands that then do nothing leave this
		// actor turned toward the cursor sprite.
		faceTowards(GameEngine.opponent.posX, GameEngine.opponent.posY);
		if (cmd != 25 && cmd != 23 && cmd != 24) {
			if (cmd == 27) {
				if (GameEngine.opponent.kind == 9) {
					GameEngine.opponent.setState2(12);
					GameEngine.opponent.shortStats[9] = 100;
					// The cursor sprite is released and nulled before a kind-13 actor is spawned
					// 26 units above the player.
					GameEngine.opponent.activate(false); GameEngine.opponent = null;
					GameEngine.addResource(5, -1);
					obj = GameEngine.newActor(13);
					obj.setup(GameEngine.player.posX, GameEngine.player.posY - 26, 10, 464);
					obj.setTargets(-1, 2, 1); GameEngine.addActor(obj);
					return;
				}
			} else if (cmd == 26) {
				if (GameEngine.opponent.kind == 9) {
					obj = GameEngine.opponent;
					obj.shortStats[9] = 100;
					// Copies the value just written, so slots 9 and 6 both hold 100.
					obj.shortStats[6] = obj.shortStats[9];
					GameEngine.addResource(2, -1);
					obj = GameEngine.newActor(13);
					// Offset of 52 units (26 + 26), twice the height used by the other feedback
					// actors.
					obj.setup(GameEngine.player.posX, GameEngine.player.posY - 26 - 26, 10, 461);
					obj.setTargets(-1, 2, 1);
					GameEngine.addActor(obj);
				} else if (GameEngine.opponent.kind == 35) {
					obj = GameEngine.opponent;
					obj.shortStats[22] = obj.shortStats[20];
					obj.setState4(11);
					obj.byteStats[1] = 60;
					obj.resetWave();
					obj = GameEngine.newActor(13);
					obj.setup(GameEngine.player.posX, GameEngine.player.posY - 26, 10, 627);
					obj.setTargets(-1, 0, 0); GameEngine.addActor(obj);
				}
				// Only command 26 reaches this point, so the cursor sprite is released even when
				// its kind is neither 9 nor 35.
				if (GameEngine.opponent != null) {
					GameEngine.opponent.activate(false); GameEngine.opponent = null;
					return;
				}
			} else if (cmd == 16) {
				// The cursor sprite is deactivated but not nulled, because the kind-19 test below
				// still reads it.
				setAction(3); intStats[2] = cmd;
				GameEngine.opponent.activate(false); GameEngine.resetPhase();
				if (GameEngine.opponent.kind == 19 && GameEngine.opponent.shortStats[0] != -1) {
					GameEngine.setStateInt(GameEngine.opponent.shortStats[0], 0);
					return;
				}
			} else {
				if (cmd == 28) {
					// Acts only when the cursor sprite's byteStats[1] is 10. The new actor gets 11
					// in that slot, so repeating command 28 on it does nothing.
					switch (GameEngine.opponent.byteStats[1]) {
					case 10:
						GameEngine.addResource(22, -1);
						int px = GameEngine.opponent.posX;
						int py = GameEngine.opponent.posY;
						final Sprite unitCopy = GameEngine.findUnitById(GameEngine.allocateUnit(2));
						unitCopy.spriteIndex = 52;
						unitCopy.posX = px;
						unitCopy.posY = py;
						unitCopy.byteStats[0] = 0;
						unitCopy.byteStats[1] = 11;
						unitCopy.byteStats[2] = 0;
						unitCopy.byteStats[3] = 11;
						unitCopy.byteStats[5] = 9;
						unitCopy.shortStats[2] = 0;
						unitCopy.shortStats[3] = 0;
						unitCopy.shortStats[4] = 0;
						unitCopy.shortStats[5] = 0;
						unitCopy.intStats[10] = 0;
						unitCopy.byteStats[9] = 0;
						unitCopy.byteStats[10] = 0;
						unitCopy.shortStats[1] = 0;
						unitCopy.shortStats[6] = -1;
						unitCopy.shortStats[7] = -1;
						unitCopy.shortStats[0] = -1;
						unitCopy.speed = 1;
						unitCopy.state = Integer.MIN_VALUE;
						unitCopy.setMode(0);
						GameEngine.opponent.activate(false);
						GameEngine.opponent = null;
						break;
					default:
					}
					return;
				}
				if (cmd != 11 && cmd != 19 && cmd != 18) {
					if (cmd == 8 || cmd == 9) {
						// At attackLevel 200 or more, byteStats[6] becomes 4; below that it
						// becomes 6.
						if (GameEngine.attackLevel >= 200) {
							byteStats[6] = (byte) 4;
						} else {
							byteStats[6] = (byte) 6;
						}
						// Kind 12 always restarts action 6. Other kinds switch to action 3 only
						// when not already in 6 or 3, so an action in progress isn't restarted.
						if (GameEngine.opponent.kind == 12) setAction(6);
						else if (state != 6 && state != 3) {
							setAction(3);
						}
						// Pending action: [2] holds the command, [4]/[5] the target coordinates
						// and [3] a fixed 0x00ffffff.
						intStats[2] = cmd; intStats[4] = GameEngine.opponent.posX;
						intStats[5] = GameEngine.opponent.posY; intStats[3] = 0x00ffffff;
						GameEngine.setActionType(GameEngine.bitMask(cmd));
						return;
					}
					// Other commands are recorded only when their action type has at least one of
					// the low 23 bits set.
					if ((GameEngine.bitMask(cmd) & 8388607) != 0) {
						if (state != 6 && state != 3) setAction(3);
						intStats[2] = cmd; intStats[4] = GameEngine.opponent.posX;
						intStats[5] = GameEngine.opponent.posY; intStats[3] = 0x00ffffff;
						GameEngine.setActionType(GameEngine.bitMask(cmd));
					}
				} else {
					if (state != 6 && state != 3) setAction(3);
					intStats[2] = cmd; intStats[4] = GameEngine.opponent.posX;
					intStats[5] = GameEngine.opponent.posY; intStats[3] = 0x00ffffff;
					// Command 18 leaves the cursor sprite active; 11 and 19 deactivate it before
					// their Game call.
					if (cmd != 18) {
						GameEngine.opponent.activate(false);
					}
					if (cmd == 19) {
						GameEngine.beginTurn();
					} else if (cmd == 11) {
						GameEngine.spawnProjectile();
					} else if (cmd == 18) {
						GameEngine.reset();
					}
				}
			}
		} else {
			if (cmd == 25 && GameEngine.opponent.kind == 9) {
				if (GameEngine.opponent.state != 3) {
					int found;
					// A miss yields Integer.MIN_VALUE and falls back to shortStats[15]. Any
					// negative result, such as -1, skips the engage path.
					if ((found = GameEngine.binarySearch(0, GameEngine.opponent.slot))
							== Integer.MIN_VALUE) {
						found = GameEngine.opponent.shortStats[15];
					}
					if (found >= 0) {
						GameEngine.setStateInt(found, 0);
						GameEngine.opponent.engage(GameEngine.player);
					} else if ((GameEngine.opponent.shortStats[5] & 64) != 0
							&& GameEngine.activeIds[2] <= 0) {
						// The sound is queued only while rangeIndex is below frameCounter and that
						// range entry exists.
						if (GameEngine.lineStart < GameEngine.lineCount && GameEngine.getRangeLow
								(GameEngine.lineStart) != Integer.MIN_VALUE) {
							GameEngine.showAction(GameEngine.getRangeHigh(GameEngine.lineStart), 1,
									314, 1, 1);
						}
					}
				}
				if (GameEngine.opponent != null) {
					GameEngine.opponent.activate(false); GameEngine.opponent = null;
				}
			}
			// Reached for commands 23 and 24, and for 25 on kinds other than 9, since the kind-9
			// path nulls the cursor sprite.
			if (GameEngine.opponent != null && GameEngine.opponent.kind == 2) {
				int[] touch;
				if (GameEngine.targetSprite != null && (touch = GameEngine.opponent
						.getTouchArea()) != null) {
					// Centres the target in the touch rectangle; + binds tighter than >>, so
					// bounds 10 and 30 give 20.
					GameEngine.targetSprite.posX = touch[2] + touch[0] >> 1;
					GameEngine.targetSprite.posY = touch[3] + touch[1] >> 1;
				}
				switch (GameEngine.opponent.byteStats[1]) {
				case 7:
					// Toggles between state 0 and mode 6, with timer 15 or 0. Other states are
					// left unchanged, but the menu flag is still set.
					if (GameEngine.opponent.state == 0) {
						GameEngine.opponent.setMode(6);
						GameEngine.opponent.timer = 15;
					} else if (GameEngine.opponent.state == 6) {
						GameEngine.opponent.setMode(0);
						GameEngine.opponent.timer = 0;
					}
					GameEngine.playSound(1);
					if ((GameEngine.eventFlags & 256) == 0) GameEngine.setEventFlag((short) 8);
					break;
				case 13:
					if (GameEngine.opponent.shortStats[9] != -1) {
						short offset = 0;
						// The random spread uses shortStats[10] only when it is -1 or more,
						// otherwise 0.
						if (GameEngine.opponent.shortStats[10] >= -1) {
							offset = GameEngine.opponent.shortStats[10];
						}
						GameEngine.setStateInt(GameEngine.opponent.shortStats[9] + GameEngine.randomBelow(offset),
								GameEngine.opponent.shortStats[8]);
					}
					GameEngine.opponent.setMode(2);
					return;
				default:
				}
				return;
			}
		}
	}

	/**
	 * Draws a bar 10 units left of and 53 above the actor. Slots [2] and [4] are scaled to 0..23:
	 * 125 gives 23, 60 gives 11, and 3 gives 0 but is raised to 1, so any nonzero value stays
	 * visible.
	 */
	public final void render2(CanvasPainter canvas) {
		int x = posX - 10 - GameEngine.dline, y = posY - 26 - 27 - GameEngine.skyColor;
		int hp = byteStats[2] * 23 / 125;
		if (byteStats[2] > 0 && hp == 0) hp = 1;
		int maxHP = byteStats[4] * 23 / 125;
		Sprite2 icon = GameEngine.sprites[7];
		Sprite2.bindPainter(canvas);
		icon.drawFrame(0, x, y, 0);
		canvas.setThickness(16711680);
		canvas.clearRect(x, y + 1, maxHP, 3);
		canvas.setThickness(65280); canvas.clearRect(x, y + 1, hp, 3);
		if (intStats[11] > 0) {
			canvas.setThickness(0x00ffffff);
			canvas.clearRect(x, y + 1, hp, 3);
			canvas.setThickness(12437450);
			// At 50 or more the inner fill is steady. Below that it is drawn only when the counter
			// mod 6 is under 4, so it blinks.
			if (intStats[11] >= 50 || intStats[11] % 6 < 4) {
				canvas.fillRect(x + 1, y + 1, hp - 2, 2);
			}
		}
	}

	/**
	 * While an order is active, any damage counts as 2. The new value is orig minus min(damage,
	 * orig): 10 with damage 4 gives 6, and damage 15 gives 0. Reloading actors ignore the hit, but
	 * the gameMode 3 reset still happens first.
	 */
	private void takeDamage(int damage) {
		byte origHP;
		int missed;
		if (intStats[11] > 0) damage = 2;
		origHP = byteStats[2];
		if (GameEngine.eventX == 3) {
			GameEngine.setMode(0);
		}
		if (isReloading()) return;
		GameEngine.redrawPending = true; GameEngine.hoverSprite.resetState();
		missed = origHP - Math.min(damage, origHP);
		if ((missed) < 0) missed = 0;
		setHealth(missed);
		if (GameEngine.eventX == 1 || GameEngine.eventX == 2) selectTarget(true, true);
		// A survivor enters action 8 only for damage over 3; reaching 0 always enters action 9.
		if (missed > 0) {
			if (damage > 3) {
				setAction(8);
			}
		} else setAction(9);
	}

	/**
	 * [4] is raised to the old [2] before it is overwritten, so the maximum never drops below a
	 * previous value.
	 */
	private void setHealth(int hp) {
		if (byteStats[4] < byteStats[2]) {
			byteStats[4] = byteStats[2];
		}
		byteStats[2] = (byte) hp;
		if (byteStats[5] != 1) {
			byteStats[3] = byteStats[2];
		}
	}

	public final boolean hasOrder() {
		if (intStats[11] > 0) return true;
		return false;
	}

	/**
	 * Build time is 120, or 220 at keyCount 400 or more, or 320 at 600 or more. The allocated
	 * actor's slot is kept in intStats[7].
	 */
	public final void startBuild() {
		final int idx;
		Sprite obj;
		intStats[6] = 120;
		if (GameEngine.keyCount >= 600) intStats[6] += 200;
		else if (GameEngine.keyCount >= 400) intStats[6] += 100;
		obj = GameEngine.findUnitById(idx = GameEngine.allocateUnit(200));
		obj.spriteIndex = 68;
		obj.initPlain(0, this.posX, this.posY, 120);
		intStats[7] = idx; obj = GameEngine.newActor(13);
		obj.setup(posX, posY - 26, 10, 463); GameEngine.addActor(obj);
	}

	public final boolean isBuilding() {
		if (intStats[6] > 0) return true;
		return false;
	}

	public final void launchMissile() {
		final Sprite obj;
		// Fires only when intStats[8] is exactly 42, then resets it to 0. The new actor is
		// initialised with the current ammo capacity, and its slot is stored in intStats[9].
		if (intStats[8] != 42) return;
		GameEngine.addActiveKey(32); intStats[8] = 0;
		{
			final int idx;
			GameEngine.findUnitById(idx = GameEngine.allocateUnit(200))
					.initPlain(2, this.posX, this.posY, ammoCapacity());
			intStats[9] = idx;
		}
		obj = GameEngine.newActor(13);
		obj.setup(posX, posY - 26, 10, 398); GameEngine.addActor(obj);
		GameEngine.playSound(5);
	}

	private static int ammoCapacity() {
		if (GameEngine.attackLevel >= 300) return 30;
		return 16;
	}

	public final boolean isReloading() {
		// True while intStats[8] is below capacity (16, or 30 at attackLevel 300 or more) and bit
		// 16384 of intStats[10] is set.
		if (intStats[8] < ammoCapacity() && (intStats[10] & 16384) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the bit globally and on this actor. hitBox records the attributeOrder value at each
	 * index whose shifted value equals the bit.
	 */
	public final void addUpgrade(int bit) {
		GameEngine.pendingPhase |= bit;
		intStats[10] |= bit;
		for (int v1 = 0; v1 < GameEngine.tabOrder.length; v1++) {
			if (bit == (1 << GameEngine.tabOrder[v1])) {
				GameEngine.topIndices[v1] = GameEngine.tabOrder[v1];
			}
		}
		RenderTarget text = new RenderTarget(250, 0);
		int counterIdx;
		if ((counterIdx = GameEngine.lowestBit(bit)) != Integer.MIN_VALUE) {
			RenderTarget iconText = TextRenderer.getText(
					GameEngine.statusLabelIds[counterIdx], null);
			text.append(iconText); text.append(" : ");
			text.append(TextRenderer.getText(GameEngine.statusLabelAltIds[counterIdx], iconText));
			GameEngine.showBuffer(text, 1, 544);
		}
		// Event 11 plays only once every bit of the 536870911 mask is set and eventFlags bit 2048
		// is still clear.
		if ((GameEngine.pendingPhase & 536870911) == 536870911) {
			if ((GameEngine.eventFlags & 2048) == 0) GameEngine.setEventFlag((short) 11);
		}
	}

	public final void setFlag(int flag) {
		intStats[10] |= flag;
	}

	public final void clearFlag(int flag) {
		intStats[10] &= ~flag;
	}

	/**
	 * shortStats[3] copies shortStats[2], so callers must set [2] first, as spawnProjectile does
	 * with 70. byteStats[20] becomes 30 >> 2 = 7, and the current position is stored, truncated to
	 * short, in shortStats[0] and [1].
	 */
	private void initDefaults() {
		byteStats[9] = 1;
		byteStats[13] = (byte) 0; byteStats[19] = (byte) 5;
		if (byteStats[19] > 10) {
			byteStats[19] = (byte) 10;
		}
		byteStats[10] = (byte) 70;
		byteStats[11] = (byte) 30;
		byteStats[18] = byteStats[11];
		byteStats[20] = (byte) (byteStats[11] >> 2);
		shortStats[5] = (short) 70;
		shortStats[3] = shortStats[2];
		byteStats[24] = (byte) 13;
		byteStats[23] = (byte) 7; byteStats[26] = (byte) 0;
		shortStats[6] = (short) (-1);
		shortStats[15] = (short) (-1);
		shortStats[16] = (short) (-1);
		shortStats[0] = (short) (this.posX);
		shortStats[1] = (short) (this.posY);
		timer = 0;
	}

	/**
	 * The actor starts at the player's position. If findClearSpot returns null it is removed
	 * again, so no actor is left behind.
	 */
	private void spawnProjectile(int kind, int range) {
		int px, py;
		int ang;
		Sprite obj = GameEngine.findUnitById(GameEngine.allocateUnit(12));
		obj.posX = GameEngine.player.posX; obj.posY = GameEngine.player.posY;
		short[] spot = findClearSpot(kind, GameEngine.player, range);
		if (spot != null) {
			obj.setDestination(spot[0], spot[1]);
			obj.posX = spot[0]; obj.posY = spot[1];
			// quadrantOf gets the offset from the new actor to this one, so the spawned actor
			// faces back toward its caller.
			ang = quadrantOf(this.posX - obj.posX, posY - obj.posY);
			px = obj.posX; py = obj.posY;
			obj.byteStats[7] = (byte) 1;
			obj.setFacing(ang);
			obj.byteStats[8] = (byte) 2;
			obj.byteStats[12] = (byte) 2;
			obj.spriteIndex = TBL_STATE_TIMES[obj.byteStats[12]];
			obj.posX = px; obj.posY = py;
			obj.shortStats[2] = 70;
			obj.initDefaults(); obj.flags |= 16;
			// Combined with shortStats[2] = 70, this lets setState(15) pass both the same-state
			// check and the death check.
			obj.state = Integer.MIN_VALUE;
			obj.setState(15);
			return;
		}
		GameEngine.removeActor(obj);
	}

	/**
	 * At zero or below, clamps the value, sets [11] to 75 and enters state 12. State 12 is exempt
	 * from the death check, so the nested setState doesn't recurse.
	 */
	private boolean checkDeath() {
		int v1 = 0;
		if (shortStats[2] <= 0) {
			shortStats[2] = 0;
			shortStats[12] = 0;
			shortStats[11] = (short) 75;
			byteStats[16] = 0;
			setState(12);
			v1 = 1;
		}
		return v1 != 0;
	}

	public final void setState(int newState) {
		if (this.state == newState) return;
		// While shortStats[12] is positive, only states 1, 8 and 10 are accepted.
		if (shortStats[12] > 0 && newState != 1 && newState != 8 && newState != 10) {
			return;
		}
		if (newState != 12 && newState != 13 && newState != 16 &&
				this.state != 0 && this.state != 3 &&
				this.state != 15 && checkDeath()) return;
		this.state = newState;
		// Transient bits and speed are reset before the target state adds its own bits.
		flags &= ~EFFECTS_OFF;
		flags &= ~128;
		speed = 1;
		// Only states 0 and 3 keep bit 16. States 0, 3, 15 and 16 set bits 128 and 1024, and all
		// others clear them.
		if (this.state != 0 && this.state != 3) {
			flags &= ~16;
		}
		if (this.state != 0 && this.state != 3 && this.state != 15 &&
				this.state != 16) {
			flags &= ~128;
			flags &= ~1024;
		} else {
			flags |= 128;
			flags |= 1024;
		}
		// A pending trigger in shortStats[15] fires once, when the state named by shortStats[16]
		// is entered, and is then cleared.
		if (shortStats[15] != -1 && shortStats[16] != 0 &&
				this.state == shortStats[16]) {
			GameEngine.setStateInt(shortStats[15], 0);
			shortStats[15] = (short) (-1);
		}
		Sprite obj;
		// Animation ids step by 4 per state base plus facing; for example, state 4 with facing 2
		// gives 10.
		switch (newState) {
		case 0:
			startAnimation(4 + getFacing());
			return;
		case 1:
			startAnimation(4 + getFacing());
			return;
		case 2:
			startAnimation(0 + getFacing());
			return;
		case 3:
			if (target == null) target = GameEngine.player;
			startAnimation(4 + getFacing());
			return;
		case 4:
			if (target != null) faceTarget(target);
			startAnimation(8 + getFacing());
			flags |= EFFECTS_OFF;
			return;
		case 5:
			if (target != null) faceTarget(target);
			startAnimation(12 + getFacing());
			flags |= EFFECTS_OFF;
			return;
		case 6:
			if (target != null) faceTarget(target);
			startAnimation(36 + getFacing());
			flags |= EFFECTS_OFF;
			return;
		case 7:
			startAnimation(16 + getFacing());
			flags |= EFFECTS_OFF;
			return;
		case 8:
			startAnimation(20 + getFacing());
			return;
		case 9:
			startAnimation(0 + getFacing());
			pickEvadePoint(target, 25, 2);
			return;
		case 10: startAnimation(24 + getFacing());
			flags |= EFFECTS_OFF;
			return;
		case 11: startAnimation(28 + getFacing());
			return;
		case 12: flags |= EFFECTS_OFF;
			// States 12 and 13 keep an already running animation 24 + facing instead of restarting
			// it.
			if (animId != (24 + getFacing())) {
				startAnimation(24 + getFacing());
			}
			refreshIndicators();
			return;
		case 13: flags |= EFFECTS_OFF;
			if (animId != (24 + getFacing())) {
				startAnimation(24 + getFacing());
			}
			timer = 0;
		{
			short x = shortStats[13];
			int y = shortStats[14];
			// The effect is raised 10 units for facings 0 and 3 and 20 units for facings 1 and 2.
			switch (getFacing()) {
			case 0:
			case 3:
				y -= 10;
				break;
			case 1:
			case 2:
				y -= 20;
				break;
			default:
				break;
			}
			spawnIndicator(x, y, 12, 4);
		}
			return;
		case 14:
			startAnimation(4 + getFacing());
			spawnIndicator(shortStats[13], shortStats[14] - 30, 109, 4);
			return;
		case 15:
			if (target != null) faceTarget(target);
			// States 15 and 16 each drop a kind-204 actor at this position, using animation 0 and
			// 1 respectively.
			flags &= ~16; obj = GameEngine.newActor(204);
			obj.posX = posX; obj.posY = posY; obj.startAnimation(0);
			GameEngine.addActor(obj);
			startAnimation(40 + getFacing());
			return;
		case 16:
			refreshIndicators(); obj = GameEngine.newActor(204);
			obj.posX = posX; obj.posY = posY; obj.startAnimation(1);
			GameEngine.addActor(obj); flags |= EFFECTS_OFF; flags |= 128;
			startAnimation(44 + getFacing());
			break;
		default:
			break;
		}
	}
}
