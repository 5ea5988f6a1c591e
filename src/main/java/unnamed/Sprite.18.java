/*
 * Holds one object's state and runs several behaviour variants for it. The state is its kind,
 * position, state number, flag bits and generic byte, short and int stat arrays. Each variant
 * pairs a per-tick update method with a state setter that does the entry actions:
 * updateAi2/setBehavior for a cursor-driven unit, updateEntity/setMoveState for a firing unit,
 * updateSpawner/setPatrolState for a controller of such units, plus updateWait/setIdleState and
 * updateGroup. The controller reaches its units through GameEngine.findUnitById, starting at the
 * id in shortStats[2]. The static count is shared by all instances: kind-32 projectiles
 * raise it, and startAttack and setPatrolState(2) reset it. Firing caps and the spawner's early
 * triggers both read it.
 */
package unnamed;

public final class Sprite implements ViewMetrics {

	/*
	 * byteStats, shortStats and intStats: scratch slots whose index meanings depend on the variant. For example, shortStats[0] counts
	 * up in updateAi2 but counts down in updateSpawner, so each slot must be read with the methods
	 * of the same variant.
	 */
	/*
	 * target: anchor read by changeState2 states 1 and 4 and set on objects by alertNearby; it must be
	 * non-null before those two states are entered.
	 */
	// count: number of projectiles spawned since the last reset.
	/*
	 * animId: current animation number, compared in updateAi2 so a running move animation is not
	 * restarted.
	 */
	// TBL_ANGLE_STEPS: angle thresholds that select the band stored in shortStats[3].
	/*
	 * TBL_DIRECTION_FRAMES: indexed by angle / 90 in changeState2.
	 */

	/**
	 * Runs entry setup only when the state actually changes; asking for the current state does
	 * nothing.
	 */
	private void changeState2(int targetState) {
		if (state == targetState) {
			return;
		}
		state = targetState;
		switch (state) {
		case 0:
			// Pick the facing animation from the position relative to the target (or the player).
			if (target != null) {
				if (posY < target.posY) {
					if (posX < target.posX) {
						startAnimation(0);
					} else {
						startAnimation(1);
					}
				} else {
					if (posX < target.posX) {
						startAnimation(2);
					} else {
						startAnimation(3);
					}
				}
			} else {
				if (posY < GameEngine.player.posY) {
					if (posX < GameEngine.player.posX) {
						startAnimation(0);
					} else {
						startAnimation(1);
					}
				} else {
					if (posX < GameEngine.player.posX) {
						startAnimation(2);
					} else {
						startAnimation(3);
					}
				}
			}
			// Slots 12 and 13 keep the position at entry, truncated to short.
			shortStats[11] = 90;
			shortStats[12] = (short) posX;
			shortStats[13] = (short) posY;
			timer = 10;
			break;
		case 1: {
			Sprite anchor = this.target;
			// The angle from the anchor to this sprite picks a quadrant, which fixes the turn sign
			// in byteStats[0], a radius of 100 or 110 and a start angle. For example, an atan2
			// result of 200 gives quadrant 2: sign 1, radius 100, start angle 315.
			int dx = posX - anchor.posX;
			int firstAngle = GameEngine.atan2(posY - anchor.posY, dx);
			int quadrant = firstAngle / 90;
			shortStats[10] = (short) TBL_DIRECTION_FRAMES[quadrant];
			if (quadrant == 0) {
				byteStats[0] = 1;
				shortStats[1] = 100;
				firstAngle = 135;
			} else if (quadrant == 1) {
				byteStats[0] = -1;
				shortStats[1] = 110;
				firstAngle = 45;
			} else if (quadrant == 2) {
				byteStats[0] = 1;
				shortStats[1] = 100;
				firstAngle = 315;
			} else if (quadrant == 3) {
				byteStats[0] = -1;
				shortStats[1] = 110;
				firstAngle = 225;
			}
			shortStats[2] = (short) firstAngle;

			// band counts the thresholds that absAngle exceeds, stopping at the first one it does
			// not exceed. If it exceeds all of them, band equals TBL_ANGLE_STEPS.length.
			int band = 0;
			int absAngle = Math.abs(shortStats[2]);

			for (int idx = 0; idx < TBL_ANGLE_STEPS.length; ++idx) {
				if (absAngle <= TBL_ANGLE_STEPS[idx]) {
					break;
				}

				++band;
			}

			shortStats[3] = (short) band;
			// Dividing by 65536 treats sin and cos results as 16.16 fixed point, giving a pixel
			// offset of at most the radius.
			int offsetX = shortStats[1] * GameEngine.sin(firstAngle) / 65536;
			int offsetY = shortStats[1] * GameEngine.cos(firstAngle) / 65536;
			shortStats[6] = (short) (anchor.posX + offsetX);
			// The vertical offset is cut to two thirds, so the target points lie on an ellipse
			// around the anchor. Slots 6 and 7 hold that destination.
			shortStats[7] = (short) (anchor.posY + 2 * offsetY / 3);
			shortStats[8] = 7;
			break;
		}
		case 2: {
			int[] posArry = new int[2];
			// fillPlayerPosition writes only when isPlayerUnit holds; otherwise the aim point
			// stays at the (0, 0) left by new int[2].
			fillPlayerPosition(posArry);
			int angle = GameEngine.atan2(posArry[1] - posY, posArry[0] - posX);
			shortStats[10] = (short) TBL_DIRECTION_FRAMES[angle / 90];

			// Move 120 degrees to a randomly chosen side around the aim point.
			int distWork = (Math.abs(GameEngine.random.nextInt()) & 1) == 0 ? -1 : 1;
			int r = distWork * 120;
			// Java's % keeps the sign of the dividend, so for example 30 - 120 gives -90, not 270.
			angle = (angle + r) % 360;

			int radimX = 100 * GameEngine.sin(angle) / 65536;
			int radimY = 100 * GameEngine.cos(angle) / 65536;
			shortStats[6] = (short) (posX + radimX);
			shortStats[7] = (short) (posY + radimY);
			shortStats[8] = 8;
			timer = 5;
			break;
		}
		case 3:
			timer = 30;
			break;
		case 4: {
			Sprite anchor = this.target;
			// shortStats[5] is 1 when this sprite lies to the right of the anchor. The start angle
			// is copied from slot 2, which only state 1 fills, so state 1 should have run first.
			shortStats[5] = 0;
			if (posX > anchor.posX) {
				shortStats[5] = 1;
			}
			byteStats[1] = 0;
			shortStats[4] = shortStats[2];

			int radius = 40;
			int radimX = radius * GameEngine.sin(shortStats[4]) / 65536;
			int radimY = radius * GameEngine.cos(shortStats[4]) / 65536;
			shortStats[6] = (short) (anchor.posX + radimX);
			shortStats[7] = (short) (anchor.posY + 2 * radimY / 3);
			shortStats[8] = 7;
			break;
		}
		case 5: {
			int[] posArry = new int[2];
			fillPlayerPosition(posArry);
			int dx = posX - posArry[0];
			int angle = GameEngine.atan2(posY - posArry[1], dx);
			String debugText = "";
			debugText += "dempatAngle:";
			debugText += angle;

			shortStats[10] = (short) TBL_DIRECTION_FRAMES[angle / 90];
			int vX = 300 * GameEngine.sin(angle) / 65536;
			int vY = 300 * GameEngine.cos(angle) / 65536;
			shortStats[6] = (short) (posX + vX);
			shortStats[7] = (short) (posY + vY);
			shortStats[8] = 20;
			break;
		}
		default:
			break;
		}
	}

	private static void fillPlayerPosition(int[] posArry) {
		if (isPlayerUnit()) {
			posArry[0] = GameEngine.opponent.posX;
			posArry[1] = GameEngine.opponent.posY;
		}
	}

	/**
	 * Checks the engine's current cursor, not this sprite: true only when a cursor exists and its
	 * kind is 36.
	 */
	public static boolean isPlayerUnit() {
		if (GameEngine.opponent != null) {
			if (GameEngine.opponent.kind == 36) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-tick update for the cursor-driven unit. shortStats[0] counts ticks, and in states 0 and
	 * 1 it is compared against the limit that initSpeed stores in shortStats[1]; reaching it moves
	 * to state 2. State 2 lasts 30 ticks and state 3 lasts 10, after which the sprite removes
	 * itself.
	 */
	private void updateAi2() {
		advanceAnimation();
		// With flag 0x40 set, nothing after the animation step runs this tick, including the
		// counter increment.
		if ((flags & 0x40) != 0) {
			return;
		}
		if (state == 0 || state == 1) {
			boolean keyTriggered;
			if (GameEngine.opponent != null && GameEngine.opponent == this) {
				keyTriggered = (GameEngine.heldMask & 0x1010) != 0;
			} else {
				keyTriggered = false;
			}

			if (keyTriggered || shortStats[0] >= shortStats[1]) {
				// Input is cleared whenever those key bits are down, even when the timeout rather
				// than a key caused the switch.
				if ((GameEngine.heldMask & 0x1010) != 0) {
					GameEngine.resetInput(0);
				}

				// Same guard as the counter increment below: with bit 1024 of mapScroll set and
				// keyRepeatCount at 8, the sprite neither counts nor leaves states 0 and 1.
				if ((GameEngine.mapScroll & 1024) == 0 || GameEngine.keyRepeatCount != 8) {
					setBehavior(2);
				}
			}
		}

		switch (state) {
		case 0:
			if ((GameEngine.heldMask & 0xaa0f) != 0) {
				if (GameEngine.opponent != null && GameEngine.opponent == this) {
					setBehavior(1);
				}
			}
			break;
		case 1:
			if (GameEngine.opponent != null && GameEngine.opponent == this) {
				// Each held direction adds 4 pixels; opposite keys cancel, and a diagonal moves 4
				// on both axes.
				int newX = this.posX;
				int newY = this.posY;
				if ((GameEngine.heldMask & 2052) != 0) {
					newX -= 4;
				}

				if ((GameEngine.heldMask & 8200) != 0) {
					newX += 4;
				}

				if ((GameEngine.heldMask & 513) != 0) {
					newY -= 4;
				}

				if ((GameEngine.heldMask & 32770) != 0) {
					newY += 4;
				}

				int iDirX = newX - this.posX;
				int iDirY = newY - posY;
				if (iDirX != 0 || iDirY != 0) {
					// Facing and the move animation (4 + facing) change even when the step is then
					// blocked.
					setFacing(quadrantOf(iDirX, iDirY));
					int moveAnim = 4 + getFacing();
					if (animId != moveAnim) {
						startAnimation(moveAnim);
					}
				}

				// Exclude the player and this sprite from the blocking test while moving.
				GameEngine.player.flags |= 0x80;
				flags |= 0x80;
				if (!GameEngine.isBlocked(newX, newY)) {
					this.posX = newX;
					posY = newY;
				}

				// Both bits are cleared right after the test, so the exclusion lasts only for this
				// one check.
				flags &= ~0x80;
				GameEngine.player.flags &= ~0x80;

				if ((GameEngine.heldMask & 0xaa0f) == 0) {
					setBehavior(0);
				}

				// While moving, kind-12 objects within 100 pixels are tested every tick, with the
				// facing and path conditions applied.
				alertNearby(100, false);
				break;
			}
			// ステート０に戻す
			setBehavior(0);
			break;
		case 2:
			if (shortStats[0] >= 30) {
				setBehavior(3);
			}
			break;
		case 3:
			if (shortStats[0] >= 10) {
				if ((GameEngine.eventFlags & 512) == 0) {
					GameEngine.setEventFlag((short) 9);
				}

				if (GameEngine.opponent != null && GameEngine.opponent == this) {
					GameEngine.player.setAction(0);
					GameEngine.updateCamera(false);
				}

				if (this == null) {
					break;
				}

				// Returns straight after removal so the tick counter is not touched.
				GameEngine.removeActor(this);
				return;
			}
			break;
		default:
			break;
		}

		if ((GameEngine.mapScroll & 1024) == 0 || GameEngine.keyRepeatCount != 8) {
			++shortStats[0];
		}
	}

	// Puts nearby kind-12 objects into state 14 with this sprite as their target.
	private void alertNearby(int pixelRadius, boolean unconditional) {
		if (GameEngine.objects != null) {
			// Scans only from frameTick up to frameCount.
			for (int l1 = GameEngine.frameTick; l1 < GameEngine.frameCount; ++l1) {
				if (GameEngine.objects[l1] != null && GameEngine.objects[l1].kind == 12) {
					Sprite other = GameEngine.objects[l1];
					// Objects already in state 14 are skipped, so an alerted object is not
					// re-alerted or retargeted until it leaves that state.
					if (other.state != 0 && other.state != 3 && other.state != 12 && other.state != 13
							&& other.state != 16 && other.state != 14) {
						int vX = other.posX;
						int vY = other.posY;
						int objDx = vX - this.posX;
						int objDy = this.posY - vY;
						int distSq = objDx * objDx + objDy * objDy;
						// srcQuad packs signs: bit 0 is set when objDx is negative and bit 1 when
						// objDy is negative. For example, objDx -5 and objDy 3 give 1.
						int srcQuad = (objDx >> 31 & 1 | objDy >> 30 & 2);
						int dstFacing = other.getFacing();
						// Holds when unconditional, or when srcQuad matches one of two quadrants
						// derived from the other object's facing. Facing 0 accepts quadrants 2 and
						// 3; facing 3 accepts 2 and 0.
						boolean result1 = (!unconditional && ((2 - ((dstFacing >> 1 ^ dstFacing) & 1) != srcQuad)
								&& ((dstFacing - 2 >> 31 & 3) != srcQuad))) == false ? true : false;
						// Holds when unconditional, or when testPath returns false for the line
						// between the two sprites.
						boolean result2 = (!unconditional
								&& GameEngine.testPath(this.posX, this.posY, other.posX, other.posY, 6)) == false ? true : false;
						boolean result3 = isPassable(vX, vY);

						// Distances are compared squared and strictly. With radius 100, an object
						// at dx 60, dy 80 (distSq 10000) is not alerted.
						if (distSq < pixelRadius * pixelRadius && result2 && result1 && result3) {
							other.byteStats[2] = 1;
							other.byteStats[25] = 30;
							other.target = this;
							other.setState(14);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the tick limit to 80, plus 30, 80, 160 or 260 once defenseLevel reaches 300, 400, 600
	 * or 700. For example, level 650 gives 240.
	 */
	public final void initSpeed() {
		shortStats[1] = 80;
		if (GameEngine.defenseLevel >= 700) {
			shortStats[1] += 260;
		} else if (GameEngine.defenseLevel >= 600) {
			shortStats[1] += 160;
		} else if (GameEngine.defenseLevel >= 400) {
			shortStats[1] += 80;
		} else if (GameEngine.defenseLevel >= 300) {
			shortStats[1] += 30;
		}
		setBehavior(0);
	}

	/**
	 * Unlike changeState2, this always reapplies the state and its entry actions. States 0 and 1
	 * keep the tick counter, so switching between idle and moving does not restart the timeout.
	 */
	private void setBehavior(int behavior) {

		state = behavior;
		if (state != 0 && state != 1) {
			shortStats[0] = 0;
		}

		switch (state) {
			case 0:
				startAnimation(0 + getFacing());
				break;
			case 1:
				startAnimation(4 + getFacing());
				return;
			case 2:
				// Alerts every candidate within 200 pixels regardless of facing or path, then
				// releases all objects in state 14. This loop starts at 0, not at frameTick.
				alertNearby(200, true);
				startAnimation(8 + getFacing());
				if (GameEngine.objects != null) {
					for (int i = 0; i < GameEngine.frameCount; ++i) {
						if (GameEngine.objects[i] != null && GameEngine.objects[i].kind == 12) {
							Sprite captured = GameEngine.objects[i];
							if (captured.state == 14) {
								captured.refreshIndicators();
								int capturedX = captured.posX;
								int capturedY = captured.posY;
								int dx = capturedX - this.posX;
								int dy = capturedY - this.posY;
								int distSq = dx * dx + dy * dy;
								short[] spot = null;
								// 60px以上離れていれば、移動先を見つけとく
								if (distSq > 3600) {
									spot = findClearSpot(60, captured, 0);
								}
								captured.byteStats[20] = 40;
								captured.byteStats[18] = 40;
								captured.byteStats[2] = 2;
								// With a clear spot the object jumps there and enters state 15.
								// Objects within 60 pixels, or with no spot found, go to state 1
								// instead.
								if (spot != null) {
									captured.setDestination(spot[0], spot[1]);
									captured.posX = spot[0];
									captured.posY = spot[1];
									captured.setState(15);
								} else {
									captured.setState(1);
								}

								// Clears the link that alertNearby set.
								captured.target = null;
							}
						}
					}
				}
				break;
			case 3:
				startAnimation(12 + getFacing());
				break;
			default:
				break;
		}
	}

	/**
	 * Per-tick update for the firing unit. byteStats[0] is its type, where types 1 and 3 have
	 * caps. byteStats[6] is the shot cooldown and byteStats[7] the shots left in a burst.
	 * byteStats[4] counts the bursts that a nearby threat may still start.
	 */
	private void updateEntity() {
		if ((flags & 0x10) != 0) {
			return;
		}
		if (!isActive()) return;

		advanceAnimation();
		if ((flags & 0x40) != 0) {
			return;
		}
		// Runs once when the animation ends with byteStats[5] at 2, because it is bumped to 3. It
		// then gives up the cursor and clears the engine slot shortStats[2] unless that is -1.
		if (isAnimFinished() && byteStats[5] == 2) {
			byteStats[5]++;
			setMoveState(5);
			if (hasSpawnFlag()) {
				// For type 1, the check below then reaches 101 on this same pass and removes the
				// effect.
				intStats[0] = 100;
			}
			if (this == GameEngine.opponent) {
				GameEngine.opponent = null;
				GameEngine.setDetail(-1, 0);
			}

			if (shortStats[2] != -1) {
				GameEngine.setStateInt(shortStats[2], 0);
			}
		}

		// The effect from setMoveState(3) lasts 100 ticks. Then byteStats[8] is cleared, so a
		// later state 3 may create another, and the effect actor is removed by its id in
		// intStats[1].
		if (this.byteStats[0] == 1 && hasSpawnFlag()) {
			intStats[0]++;
			if (intStats[0] > 100) {
				byteStats[8] = 0;
				Sprite effect;
				if ((effect = GameEngine.findUnitById(intStats[1])) != null) {
					GameEngine.removeActor(effect);
				}
			}
		}

		switch (state) {
		case 1:
			if (byteStats[0] != 1 && byteStats[0] != 3) {
				if (byteStats[4] > 0 && isThreatNearby() && !isPlayerUnit()) {
					setMoveState(4);
				}
			}
			break;
		case 2:
			// setMoveState loads this from shortStats[0], so a value N means N + 1 ticks before
			// moving on.
			int remaining = --shortStats[1];
			if (remaining < 0) {
				if (isThreatNearby() && !isPlayerUnit() && byteStats[4] != 0) {
					setMoveState(4);
				} else {
					setMoveState(1);
				}
			}
			break;
		case 3:
		case 4:
			byteStats[6]--;
			// In state 3, types 1 and 3 stop firing while the shared count is at least 4 or
			// 8 respectively; state 4 ignores the cap. The cooldown has already been decremented
			// either way.
			if (byteStats[0] == 1 || byteStats[0] == 3) {
				int limit = (byteStats[0] == 1) ? 4 : 8;
				if (state == 3 && count >= limit) {
					break;
				}
			}
			// setMoveState sets the cooldown to -1, so it is -2 here on the first tick and the
			// first shot fires at once.
			if (byteStats[6] < 0 && byteStats[7] > 0) {
				int pointIndex = GameEngine.sprites[spriteIndex].getFrameIndex(0, 0);
				int[] spawnPos;
				// Types 0 and 1 spawn at a point taken from their sprite sheet; other types spawn
				// at their own position.
				if (byteStats[0] != 1 && byteStats[0] != 0) {
					spawnPos = new int[2];
					spawnPos[0] = posX;
					spawnPos[1] = posY;
				} else {
					spawnPos = GameEngine.sprites[spriteIndex].anchorPoint(pointIndex, posX, posY, 1);
				}

				Sprite spawned = null;
				// byteStats[2] picks the spawn: 0 is a kind-32 projectile that starts at state 2,
				// records its start in shortStats[0..1] and is counted in count; 1 is a
				// kind-31 sprite given a variant from randomBelow(3).
				switch (byteStats[2]) {
					case 0: {
						Sprite projectile = new Sprite(32);
						spawned = projectile;
						int spawnX = spawnPos[0];
						int spawnY = spawnPos[1];
						projectile.init();
						projectile.state = 2;
						projectile.spriteIndex = 19;
						projectile.posX = spawnX;
						projectile.posY = spawnY;
						projectile.shortStats[0] = (short) projectile.posX;
						projectile.shortStats[1] = (short) projectile.posY;
						projectile.byteStats[0] = 1;
						++count;
						break;
					}
					case 1: {
						spawned = new Sprite(31);
						int variant = GameEngine.randomBelow(3);
						spawned.spawn(spawnPos[0], spawnPos[1], (byte) variant);
						break;
					}
					default:
						break;
				}

				if (spawned != null) {
					GameEngine.addActor(spawned);
				}

				byteStats[7]--;
				// Cooldown between shots: 25 ticks for type 1, 10 for the others.
				if (byteStats[0] == 1) {
					byteStats[6] = 25;
				} else {
					byteStats[6] = 10;
				}
			} else if (byteStats[7] <= 0) {
				if (byteStats[4] > 0) {
					byteStats[4]--;
				}

				if (byteStats[0] == 1) {
					setMoveState(1);
				} else {
					setMoveState(2);
				}
			}
			if (this == GameEngine.opponent) {
				GameEngine.opponent = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears flag bits 0x1000 and 0x80 and resets speed on every entry. The state is mirrored into
	 * byteStats[1], which updateSpawner reads to skip units in state 5.
	 */
	private void setMoveState(int moveState) {
		state = moveState;
		flags &= 0xFFFFEFFF;
		flags &= 0xFFFFFF7F;
		speed = 1;
		switch (state) {
			case 1:
			case 2:
				shortStats[1] = shortStats[0];
				// A byteStats[5] of -1 selects animation 0; otherwise the animation is 1 +
				// byteStats[5].
				if (byteStats[5] == -1) {
					startAnimation(0);
				} else {
					startAnimation(1 + byteStats[5]);
				}
				break;
			case 3:
				// Only a type 1 unit with no live effect allocates one. Its id goes to intStats[1]
				// and its age in intStats[0] restarts at 0; the case then falls through to state
				// 4's setup.
				if (byteStats[8] == 0 && byteStats[0] == 1) {
					intStats[0] = 0;
					byteStats[8] = 1;

					int effectId;
					GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initPlain(3, posX + 5, posY + 30, 100);
					intStats[1] = effectId;
				}
				// fall through
			case 4:
				if (byteStats[5] == -1) {
					startAnimation(0);
				} else {
					startAnimation(1 + byteStats[5]);
				}
				byteStats[6] = -1;
				// Type 1 fires one shot per burst; other types fire byteStats[3] shots.
				if (byteStats[0] == 1) {
					byteStats[7] = 1;
				} else {
					byteStats[7] = byteStats[3];
				}
				break;
			case 5:
				// Sets flag 0x400, which startAttack clears.
				flags |= 0x400;
				GameEngine.fireEvents(3, slot, 40);
				startAnimation(4);
				break;
			default:
				break;
		}
		byteStats[1] = (byte) state;
	}

	/**
	 * True while the effect created by setMoveState(3) is alive.
	 */
	private boolean hasSpawnFlag() {
		return (this.byteStats[8] == 1 ? true : false);
	}

	private boolean isThreatNearby() {
		Sprite enemy;
		if ((enemy = findNearestEnemy()) == null) {
			return false;
		}

		if (distanceBand(enemy, 120, 120, 140) <= 1) {
			return true;
		}
		return false;
	}

	/**
	 * Only types 0 and 1 have bounds; for the other types this returns null.
	 */
	private int[] getRoute() {
		if (byteStats[0] == 1 || byteStats[0] == 0) {
			return computeBounds(spriteIndex, 12, 0, posX, posY);
		}
		return null;
	}

	/**
	 * Switches the spawner to single-unit mode (shortStats[4] = 2) and resets the shared
	 * projectile count. The unit at id shortStats[2] + byteStats[0] becomes type 3 with its
	 * cooldown at -1. Then the spawner enters state 3 and any cursor sprite is deselected.
	 */
	public final void startAttack() {
		shortStats[4] = 2;
		count = 0;
		flags &= ~0x80;
		flags &= ~0x400;

		shortStats[3] = 60;

		Sprite unit;
		if ((unit = GameEngine.findUnitById(shortStats[2] + byteStats[0])) != null) {
			unit.byteStats[0] = 3;
			unit.byteStats[6] = -1;
		}

		setPatrolState(3);
		if (GameEngine.opponent != null) {
			GameEngine.opponent.activate(false);
			GameEngine.opponent = null;
		}
	}

	/**
	 * Per-tick update for the spawner. It keeps its own frame timer on sheet intStats[0]:
	 * animation intStats[1], frame intStats[2], ticks left intStats[3] and mode intStats[4]. Mode
	 * 1 in shortStats[4] drives byteStats[0] consecutive ids from shortStats[2]; mode 2 drives
	 * only the id shortStats[2] + byteStats[0].
	 */
	private void updateSpawner() {
		if ((flags & 0x10) != 0 || state == 0) {
			return;
		}

		if (!isActive()) return;

		GameEngine.snapCenterTo(440, 184);
		Sprite2 sheet = GameEngine.sprites[intStats[0]];
		intStats[3]--;

		// Advance the frame when its duration has run out; loop or stop at the last frame.
		if (intStats[3] <= 0) {
			intStats[2]++;
			if (intStats[2] >= sheet.getFrameCount(intStats[1])) {
				// Play mode 1 wraps to frame 0. Any other mode holds the last frame and sets mode
				// 2, which states 2 and 5 wait for. For example, with 5 frames, frame 4 steps to
				// 5, drops back to 4 and sets mode 2.
				if (intStats[4] == 1) {
					intStats[2] = 0;
				} else {
					intStats[2]--;
					intStats[4] = 2;
				}
			}

			intStats[3] = sheet.frameDuration(intStats[1], intStats[2]);
		}

		advanceAnimation();
		if ((flags & 0x40) != 0) {
			return;
		}

		switch (state) {
			case 1:
				shortStats[0]--;
				if (shortStats[0] < 0) {
					setPatrolState(3);
				}
				break;
			case 2:
				if (intStats[4] == 2) {
					setPatrolState(1);
					shortStats[0] = 0;
				}
				break;
			// shortStats[0] is the attack length (100 from setPatrolState) and shortStats[1] the
			// 35-tick fire interval. The interval starts at -1, so units are told to fire on the
			// first tick.
			case 3: {
				int unitId;
				shortStats[0]--;
				shortStats[1]--;
				if (shortStats[1] < 0 || count == 0) {
					unitId = shortStats[2];
					if (shortStats[4] == 1) {
						for (int i = 0; i < byteStats[0]; i++) {
							Sprite unit;
							if ((unit = GameEngine.findUnitById(unitId)) != null) {
								// Fires when the interval lapses, or early when the unit's effect
								// is alive and no projectiles are counted. The single | evaluates
								// both sides.
								boolean trigger = (unit.hasSpawnFlag() && count == 0 ? true : false)
										| (shortStats[1] < 0 ? true : false);
								if (unit.byteStats[1] != 5 && trigger) {
									unit.setMoveState(3);
								}
							}

							unitId++;
						}
					} else {
						Sprite unit;
						if (shortStats[4] == 2
								&& (unit = GameEngine.findUnitById(unitId + byteStats[0])) != null
								&& unit.byteStats[1] != 5) {
							unit.setMoveState(3);
						}
					}
					shortStats[1] = 35;
				}
				// When the attack length runs out, all units rest in state 1 and the spawner rests
				// for 120 ticks before state 3 resumes.
				if (shortStats[0] < 0) {
					unitId = shortStats[2];
					if (shortStats[4] == 1) {
						for (int i = 0; i < byteStats[0]; i++) {
							Sprite unit;
							if ((unit = GameEngine.findUnitById(unitId)) != null && unit.byteStats[1] != 5) {
								unit.setMoveState(1);
							}

							unitId++;
						}
					} else {
						Sprite unit;
						if (shortStats[4] == 2
								&& (unit = GameEngine.findUnitById(unitId + byteStats[0])) != null
								&& unit.byteStats[1] != 5) {
							unit.setMoveState(1);
						}
					}
					setPatrolState(1);
				}
				break;
			}
			case 5:
				// Waits for the one-shot animation to end, then clears engine slot shortStats[5]
				// and removes itself.
				if (intStats[4] == 2) {
					setPatrolState(0);
					GameEngine.setStateInt(shortStats[5], 0);
					GameEngine.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each state picks the sheet animation in intStats[1] and its play mode in intStats[4] (1
	 * loops, 0 plays once). The frame index and frame timer keep their values.
	 */
	public final void setPatrolState(int patrolState) {
		state = patrolState;
		flags &= ~0x1000;
		flags &= ~0x80;
		speed = 1;
		switch (state) {
			case 1:
				startAnimation(0);
				shortStats[0] = 120;
				intStats[1] = 2;
				intStats[4] = 1;
				break;
			case 2:
				count = 0;
				intStats[1] = 3;
				intStats[4] = 0;
				break;
			case 3:
				startAnimation(1);
				shortStats[0] = 100;
				shortStats[1] = -1;
				flags |= 0x1000;
				intStats[1] = 4;
				intStats[4] = 1;
				break;
			case 5:
				startAnimation(0);
				intStats[1] = 6;
				intStats[4] = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * In state 1, shortStats[0] counts down before the switch to state 2. State 2 removes the
	 * sprite once its animation finishes.
	 */
	private void updateWait() {
		if ((this.flags & 16) == 0) {
			advanceAnimation();
			if ((this.flags & 64) != 0) {
				return;
			}

			switch (this.state) {
				case 1:
					--shortStats[0];
					if (shortStats[0] < 0) {
						setIdleState(2);
					}
					break;
				case 2:
					if (isAnimFinished()) {
						GameEngine.removeActor(this);
					}
				default:
					break;
			}
		}
	}

	private void setIdleState(int behavior) {
		this.state = behavior;
		// -4097 and -129 clear bits 0x1000 and 0x80, the same bits the other setters clear.
		this.flags &= -4097;
		this.flags &= -129;
		this.speed = 1;

		switch (this.state) {
			case 1:
				this.startAnimation(112);
				break;
			case 2:
				this.startAnimation(18);
			default:
				break;
		}

	}

	/**
	 * Members are the ids in intStats[0] to intStats[shortStats[0] - 1]. Bit i of shortStats[2]
	 * marks a member that must not be in state 0 or 2; unmarked members must not be in state 6.
	 * For example, a mask of 5 applies the first rule to members 0 and 2.
	 */
	private void updateGroup() {
		short readyMask = shortStats[2];
		int allReady = 1;

		for (int i = 0; i < shortStats[0]; ++i) {
			// Every member and the leader must be found, since their fields are read without a
			// check.
			Sprite member = GameEngine.findUnitById(intStats[i]);
			if ((readyMask & 1 << i) != 0) {
				if (member.state == 0 || member.state == 2) {
					allReady = 0;
				}
			} else if (member.state == 6) {
				allReady = 0;
			}
		}

		Sprite leader = GameEngine.findUnitById(shortStats[1]);
		if (allReady == 0) {
			byte maskIndex = leader.byteStats[3];
			// The bounds kind comes from the TBL_ANIMATION_DATA row chosen by the leader's byteStats[3].
			byte boundsKind = TBL_ANIMATION_DATA[maskIndex][2];
			int[] bounds = computeBounds(leader.spriteIndex, boundsKind, 0, leader.posX, leader.posY);
			int[] playerBox = GameEngine.player.getSecondaryBox();
			// Non-zero when the player's box does not overlap the leader's bounds.
			int outside = playerBox[2] >= bounds[0] && playerBox[0] <= bounds[2] && playerBox[1] <= bounds[3]
					&& playerBox[3] >= bounds[1] ? 0 : 1;
			// When a member is not ready and the player is outside the bounds, the leader switches
			// to mode 3, unless it is already in state 0 or 3.
			if (leader.state != 0 && leader.state != 3 && outside != 0) {
				leader.setMode(3);
			}
			return;
		}
		// When every member is ready, the leader switches to mode 1, unless it is already in state
		// 1 or 2.
		if (leader.state != 2 && leader.state != 1) {
			leader.setMode(1);
		}
	}
}
