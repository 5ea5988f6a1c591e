/*
 * Renders one scene entity, described by a numeric kind, a world position, animation indices and
 * three per-kind stat arrays, onto a CanvasPainter. render dispatches on kind. Each branch reads
 * the scroll offset, sprite sheets and mode counters held statically on GameEngine, and turns
 * world coordinates into screen coordinates by subtracting scrollX and scrollY. Most branches end
 * by calling draw for the body. Many shift posY or swap a shared sheet's palette around draw and
 * then undo it, so the entity and the sheets keep their values after the call; kind 33 is the
 * exception and changes its own stats. Each kind reads the stat arrays at its own indices.
 */
package unnamed;

final public class Sprite implements ViewMetrics {
	/*
	 * kind: Chooses which branch of render draws this entity; kinds with no case draw nothing.
	 */
	/*
	 * flags: Bit 0x10 suppresses all drawing. The low three bits are passed as the last draw argument in
	 * kinds 3, 15, 16 and 33. Bit 0x400 hides the gauges in kind 35.
	 */
	/*
	 * posX: World coordinates in whole pixels; the screen position is posX - GameEngine.dline and posY
	 * - GameEngine.skyColor.
	 */
	/*
	 * timer: Kinds 2 and 8 test its parity, so effects that depend on it blink every other tick.
	 */
	/*
	 * spriteIndex: Index into GameEngine.sprites of the sheet that holds this entity's own frames.
	 */
	/*
	 * TBL_STATE_DURATIONS: Indexed by byteStats[3] in kind 9, which must be 0 to 9; gives the sheet's paletteIndex for
	 * the duration of one draw.
	 */
	/*
	 * TBL_STATE_ZERO: Indexed by byteStats[3] in kind 9 and passed to setPalette, which is reset to 0 afterwards.
	 */
	/*
	 * TBL_STATE_NEXT_STATES: Indexed by byteStats[12] in kind 12, which must be 0 to 6; this table gives paletteIndex and
	 * TBL_STATE_FLAGS gives the setPalette argument.
	 */
	/*
	 * TBL_ANGLE_FRAMES_A: Frame lookup tables for kind 37 in state 3, indexed by shortStats[3]; byteStats[0] == 1
	 * selects TBL_ANGLE_FRAMES_A, anything else selects TBL_ANGLE_FRAMES_B.
	 */

	/**
	 * Draws the entity for one frame. The branch is chosen by kind and usually sub-chosen by state
	 * and stat values. Temporary posY shifts are always restored before returning, so calling it
	 * changes no position.
	 */
	final void render(CanvasPainter out) {
		if ((flags & 0x10) != 0) {
			return;
		}
		switch (kind) {
		case 0: {
			// Kind 0 draws a shadow, frame 1 of sheet 70, under the body.
			Sprite2 spr1 = GameEngine.sprites[70];
			Sprite2.bindPainter(out);
			spr1.drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);

			// In mode 3 the entity is replaced by a four-step looping animation driven by
			// modeTimer, and nothing else is drawn.
			if (GameEngine.eventX == 3) {
				GameEngine.sprites[11].drawAnimation(10, GameEngine.eventY % 4, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				break;
			}
			// In mode 4 the whole entity is skipped when modeTimer % 3 is 0, so it is visible two
			// frames out of three.
			if ((GameEngine.eventX != 4) || (GameEngine.eventY % 3 > 0)) {
				// byteStats[0] == 2 draws the body before the beam, so the beam lies on top; any
				// other value draws the body after, at the check further down.
				if (byteStats[0] == 2) {
					drawBody(out);
				}
				int i3 = intStats[2];
				// The beam runs from intStats[4..5] to the anchor point of the current frame. Both
				// ends are shifted left by 6, which multiplies them by 64; a point at x 10 becomes
				// 640.
				if (state == 6 && (i3 == 19 || i3 == 11)) {
					int i1 = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
					int[] ai2 = GameEngine.sprites[spriteIndex].anchorPoint(i1, posX, posY, 0);
					int endX = ai2[0] << 6;
					int endY = ai2[1] << 6;
					int i4 = intStats[4] << 6;
					int i5 = intStats[5] << 6;
					int i6 = intStats[3];
					if ((GameEngine.flags3 & 1) != 0) {
						GameEngine.drawSelection(out);
					}
					if (i3 == 11) {
						// A pending hitFlash hides the type 11 beam when modeTimer % 5 is 0 or 1.
						// The flag is cleared on every render, so it lasts a single frame.
						if (!GameEngine.hitFlash || GameEngine.eventY % 5 >= 2) {
							GameEngine.drawCurve(out, i4, i5, endX, endY, i6, i6, 205);
						}
						GameEngine.hitFlash = false;
					} else {
						GameEngine.drawCurve(out, i4, i5, endX, endY, i6, i6, 200);
					}
				}
				if (byteStats[0] != 2) {
					drawBody(out);
				}

				if ((GameEngine.eventX == 1) || (GameEngine.eventX == 2)) {
					// 0x80000000 in intStats[15] means no overlay. Otherwise animation
					// intStats[15], step intStats[16] of sheet 0 is drawn at the anchor of the
					// body's current frame.
					if ((intStats[15] != 0x80000000) && ((state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 2) || (state == 0))) {
						Sprite2 bg = GameEngine.sprites[0];
						int i1 = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
						int[] ai2 = GameEngine.sprites[spriteIndex].anchorPoint(i1, posX, posY, 0);
						bg.drawAnimation(intStats[15], intStats[16], ai2[0] - GameEngine.dline, ai2[1] - GameEngine.skyColor, 0);
					}
				}
			}
			break;
		}
		default:
			break;
		case 2: {
			// Height above ground in pixels, taken from a value stored in 64ths; 640 gives 10.
			int i8 = intStats[2] >> 6;
			// In this blinking state, frame 211 is drawn 14 px to the left for byteStats[2] == 3
			// or to the right for 1, on even timer ticks only. A nonzero timer then draws
			// animation byteStats[2] instead of the body; a zero timer falls through to normal
			// drawing.
			if (byteStats[1] == 7 && state == 6 && (timer & 1) == 0) {
				Sprite2 spr2 = GameEngine.sprites[0];
				Sprite2.bindPainter(out);
				if (byteStats[1] == 7 && byteStats[2] == 3) {
					spr2.drawFrame(211, posX - 14 - GameEngine.dline, posY - 55 - GameEngine.skyColor, 0);
				} else if (byteStats[1] == 7 && byteStats[2] == 1) {
					spr2.drawFrame(211, posX + 14 - GameEngine.dline, posY - 55 - GameEngine.skyColor, 0);
				}
				if (timer != 0) {
					GameEngine.sprites[spriteIndex].drawAnimation(0 + byteStats[2], 0, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
					break;
				}
			}
			// A raised entity is drawn higher by i8, then lowered by k = max(0, byteStats[6] -
			// |intStats[3..5] >> 6|) * byteStats[7] / 128. For example, byteStats[6] = 20,
			// components 3, 4 and 5, and byteStats[7] = 64 give 8 * 64 >> 7 = 4. posY is restored
			// from i2 at the end.
			if (i8 > 0) {
				int i2 = posY;
				posY -= i8;
				int i1 = Math.abs(intStats[3] >> 6);
				int j1 = Math.abs(intStats[4] >> 6);
				int k1 = Math.abs(intStats[5] >> 6);
				int k = Math.max(0, byteStats[6] - i1 - j1 - k1);
				k = k * byteStats[7] >> 7;
				posY += k;
				drawBody(out);
				// For byteStats[1] 5 or 2, posY is put back to ground level before the shadow
				// frame is drawn. Type 5 also subtracts k so its shadow follows the lowering.
				if (byteStats[1] == 5) {
					posY += i8;
					GameEngine.sprites[70].drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor - k, 0);
				} else if (byteStats[1] == 2) {
					posY += i8;
					GameEngine.sprites[70].drawFrame(4, posX - GameEngine.dline, posY - GameEngine.skyColor + 26, 0);
				}
				posY = i2;
			} else {
				// Type 8 draws two lines from 41 px above the unit whose id is in shortStats[10]
				// to the points in intStats[13..14] and intStats[15..16]. In state 0 they are
				// always drawn. In states 6, 2 and 4 they are drawn only on even ticks once timer
				// exceeds shortStats[1] - 30. Otherwise neither the lines nor the body are drawn.
				if (byteStats[1] == 8) {
					if (state == 0) {
						drawBody(out);
						Sprite trg = GameEngine.findUnitById(shortStats[10]);
						out.setThickness(0x984534);
						out.drawRect(trg.posX - GameEngine.dline, trg.posY - GameEngine.skyColor - 41, intStats[13] - GameEngine.dline, intStats[14] - GameEngine.skyColor);
						out.drawRect(trg.posX - GameEngine.dline, trg.posY - GameEngine.skyColor - 41, intStats[15] - GameEngine.dline, intStats[16] - GameEngine.skyColor);
						break;
					}
					if ((state == 6 || state == 2 || state == 4) && timer > shortStats[1] - 30 && timer % 2 == 0) {
						drawBody(out);
						Sprite trg = GameEngine.findUnitById(shortStats[10]);
						out.setThickness(0x984534);
						out.drawRect(trg.posX - GameEngine.dline, trg.posY - GameEngine.skyColor - 41, intStats[13] - GameEngine.dline, intStats[14] - GameEngine.skyColor);
						out.drawRect(trg.posX - GameEngine.dline, trg.posY - GameEngine.skyColor - 41, intStats[15] - GameEngine.dline, intStats[16] - GameEngine.skyColor);
						break;
					}
				} else {
					drawBody(out);
				}
			}
			break;
		}
		case 3:
		case 16:
			// Kinds 3 and 16 are drawn only if their sheet has flag 0x1000, and animId is used
			// directly as a frame index.
			if ((GameEngine.sprites[spriteIndex].flags & 0x1000) != 0) {
				GameEngine.sprites[spriteIndex].drawFrame(animId, posX - GameEngine.dline, posY - GameEngine.skyColor, flags & 7);
				break;
			}
			break;
		case 5:
			drawBody(out);
			break;
		case 7:
		case 10:
		case 53:
			break;
		case 9: {
			// The gauge is skipped when byteStats[2] is 8, when GameEngine.paletteDirty is set, or when
			// bit 8 of shortStats[5] is clear.
			if (byteStats[2] != 8 && !GameEngine.paletteDirty && (shortStats[5] & 8) != 0) {
				// Gauge 23 pixels wide: green part is shortStats[6] / shortStats[9],
				// red part behind it is shortStats[16] / shortStats[9]
				int i3 = posX - 14 - GameEngine.dline;
				int l3 = posY - 53 - GameEngine.skyColor;

				// Integer division needs shortStats[9] to be nonzero. A value of 3 out of 100
				// gives 69 / 100 = 0 and is raised to 1, so any positive amount shows at least one
				// pixel.
				int i9 = (shortStats[6] * 23) / shortStats[9];
				if (shortStats[6] > 0 && i9 == 0) {
					i9 = 1;
				}

				Sprite2 healthGauge = GameEngine.sprites[7];
				Sprite2.bindPainter(out);
				healthGauge.drawFrame(0, i3, l3, 0);

				// Red is filled first so the green bar drawn after it covers its left part.
				if (shortStats[6] < shortStats[16]) {
					int maxHpFill = (shortStats[16] * 23) / shortStats[9];
					out.setThickness(0xff0000);
					out.clearRect(i3, l3 + 1, maxHpFill, 3);
				}

				out.setThickness(0xff00);
				out.clearRect(i3, l3 + 1, i9, 3);
			}
			Sprite2 spr2 = GameEngine.sprites[70];
			Sprite2.bindPainter(out);
			spr2.drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
			// byteStats[3] picks a palette pair for this draw only. The reset to -1 and 0
			// afterwards keeps the shared sheet unchanged for other entities that use it.
			int k6 = byteStats[3];
			Sprite2 spr3 = GameEngine.sprites[spriteIndex];
			spr3.paletteIndex = TBL_STATE_DURATIONS[k6];
			spr3.setPalette(TBL_STATE_ZERO[k6]);
			drawBody(out);
			spr3.paletteIndex = -1;
			spr3.setPalette(0);
			// In states 1 and 2 a marker is drawn 44 px above the entity when its slot is found by
			// binarySearch. It is also drawn when byteStats[6] is nonzero, activeTypes[2] is not 1
			// and getRangeLow returns a value other than 0x80000000.
			if (byteStats[0] != 3) {
				if (state == 1 || state == 2) {
					int flag2 = -1;
					if (GameEngine.binarySearch(0, slot) >= 0) {
						flag2 = 1;
					} else if (byteStats[6] != 0 && GameEngine.activeTypes[2] != 1) {
						if (GameEngine.getRangeLow(GameEngine.lineStart) != 0x80000000) {
							flag2 = 1;
						}
					}

					if (flag2 != -1) {
						GameEngine.sprites[3].drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor - 44, 0);
					}
				}
			}

			// Below 45, shortStats[14] alternates steps 0 and 1 of animation 115. From 45 on it
			// plays animation 116 at step count - 45, so 60 gives step 15. A negative count gives
			// a remainder of -1 or 0 under Java's %, and the -1 case is skipped.
			if (state == 12) {
				int j2;
				int k1;
				if (shortStats[14] < 45) {
					j2 = 115;
					k1 = shortStats[14] % 2;
				} else {
					j2 = 116;
					k1 = shortStats[14] - 45;
				}
				if (k1 >= 0) {
					GameEngine.sprites[0].drawAnimation(j2, k1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				}
			}
			break;
		}
		case 11: {
			// Every sub-type of kind 11 is lifted by intStats[7] >> 6 pixels while drawing; the
			// same amount is added back after the inner switch.
			posY -= intStats[7] >> 6;
			switch (intStats[0]) {
			case 0:
			case 3:
			case 6:
			case 14:
			case 17:
				// drawSparks is given the lifted position scaled by 64.
				GameEngine.drawSparks(out, posX << 6, posY << 6);
				drawBody(out);
				break;
			case 1:
			case 2:
			case 8:
			case 9:
			case 12:
			case 13:
			case 15:
			case 16:
			case 18:
			case 20:
			case 22:
			case 23:
			case 30:
			default:
				drawBody(out);
				break;
			case 21:
			case 25: {
				Sprite2 spr5 = GameEngine.sprites[70];
				Sprite2.bindPainter(out);
				// The lift is undone only around the shadow frame so that it stays on the ground
				// while the body remains raised.
				posY += intStats[7] >> 6;
				spr5.drawFrame(2, posX - GameEngine.dline + 1, posY - GameEngine.skyColor + 4, 0);
				posY -= intStats[7] >> 6;
				drawBody(out);
				break;
			}
			}
			posY += intStats[7] >> 6;
			break;
		}
		case 12: {
			if ((flags & 0x10) == 0) {
				// Nothing is drawn in states 0 and 3; the shadow is also left out in states 13, 15
				// and 16.
				if (state != 3 && state != 0) {
					if (state != 13 && state != 3 && state != 15 && state != 16) {
						GameEngine.sprites[70].drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
					}
					int k7 = byteStats[12];
					Sprite2 spr4 = GameEngine.sprites[spriteIndex];
					spr4.setPalette(TBL_STATE_FLAGS[k7]);
					spr4.paletteIndex = TBL_STATE_NEXT_STATES[k7];
					drawBody(out);
					spr4.paletteIndex = -1;
					spr4.setPalette(0);
				}
			}
			break;
		}
		case 13: {
			short w2 = shortStats[0];
			short w3 = shortStats[3];
			// shortStats[0] selects the label style: 0 is a one-line tag, 1 is a wrapped text box,
			// and other values draw nothing.
			switch (w2) {
			case 0: {
				TextRenderer.setFont(GameEngine.loadedImage);
				int i = TextRenderer.getLineHeight();
				RenderTarget buf1;
				// The text is string shortStats[2]. When shortStats[5] is nonzero, the number
				// shortStats[4] is appended. " + " (for 1) or " - " (for 2) is inserted only when
				// that number is positive; zero and negative numbers are appended with no sign
				// text of their own.
				if (w3 == -1) {
					if (shortStats[5] == 0) {
						buf1 = TextRenderer.getText(shortStats[2], null);
					} else {
						buf1 = new RenderTarget(100, 0);
						buf1.append(TextRenderer.getText(shortStats[2], null));
						if (shortStats[4] > 0) {
							if (shortStats[5] == 1) {
								buf1.append(" + ");
							} else if (shortStats[5] == 2) {
								buf1.append(" - ");
							}
						}
						buf1.append(new RenderTarget("" + shortStats[4]));
					}
				} else {
					RenderTarget buf2 = TextRenderer.getText(shortStats[2], null);
					buf1 = new RenderTarget(100, 0);
					buf1.append(buf2);
					buf1.append(TextRenderer.getText(shortStats[3], null));
					if (shortStats[4] > 0) {
						if (shortStats[5] == 1) {
							buf1.append(" + ");
						} else if (shortStats[5] == 2) {
							buf1.append(" - ");
						}
					}
					buf1.append(new RenderTarget("" + shortStats[4]));
				}
				// The background is 4 px wider than the text and 2 px taller than one line.
				int j = TextRenderer.getTextWidth(buf1) + 4;
				int k11 = i + 2;
				int x = posX - GameEngine.dline;
				int y = posY - GameEngine.skyColor;
				// Each alignment bit in shortStats[6] has its own edge rule. A label partly
				// off-screen is pulled to the edge, and one lying more than half beyond it is
				// pushed fully off. With bit 4, a width of 40 and x = -10, the test -10 + 20 >= 0
				// gives x = 1, while x = -30 gives -44.
				if ((shortStats[6] & 4) != 0) {
					if (x <= 0) {
						if (x + j / 2 >= 0) {
							x = 1;
						} else {
							x = -j - 4;
						}
					} else {
						if (x + j + 2 >= Canvas2.width) {
							if (x + j / 2 + 2 <= Canvas2.width) {
								x = Canvas2.width - j - 2;
							} else {
								x = Canvas2.width;
							}
						}
					}
				} else if ((shortStats[6] & 1) != 0) {
					if (x - j / 2 < 0) {
						if (x >= 0) {
							x = j / 2;
						} else {
							x = -j - 4;
						}
					} else {
						if (x + j / 2 > Canvas2.width) {
							if (x <= Canvas2.width + j / 2) {
								x = Canvas2.width - j / 2;
							} else {
								x = Canvas2.width + j;
							}
						}
					}
				} else if ((shortStats[6] & 8) != 0) {
					if (x + j < 0) {
						if (x + j + j / 2 > 0) {
							x = -j;
						} else {
							x = -j * 2 - 4;
						}
					} else {
						if (x > Canvas2.width) {
							if (x - j / 2 < Canvas2.width) {
								x = Canvas2.width;
							} else {
								x = Canvas2.width + j + 2;
							}
						}
					}
				}

				out.setThickness(0);
				// The box is centred horizontally on x and extends k11 rows up from y.
				out.clearRect(x - (j >> 1), y - (k11 - 1), j, k11);
				TextRenderer.drawText(buf1, x, y, shortStats[6]);
				break;
			}
			case 1: {
				TextRenderer.setFont(GameEngine.loadedImage);
				int i2 = TextRenderer.getLineHeight();
				RenderTarget buf2;
				// w4[0] holds the number of wrapped lines and is capped at 6. The box is 136 px
				// wide unless the text fits on one line, in which case it fits the text plus 14.
				short[] w4 = TextRenderer.wrapText(buf2 = TextRenderer.getText(shortStats[2], null), 0x7a);
				if (w4[0] > 6) {
					w4[0] = 6;
				}
				int j2 = 136;
				if (w4[0] == 1) {
					j2 = TextRenderer.getTextWidth(buf2) + 14;
				}
				int k2 = i2 * w4[0] + 14;
				int x = posX - GameEngine.dline;
				int y = posY - GameEngine.skyColor;
				short align = shortStats[6];
				// Bit 1 centres the box horizontally and bit 8 right-aligns it; bit 2 centres it
				// vertically and bit 0x20 bottom-aligns it.
				if ((align & 1) != 0) {
					x -= j2 >> 1;
				} else if ((align & 8) != 0) {
					x -= j2;
				}
				if ((align & 2) != 0) {
					y -= k2 >> 1;
				} else if ((align & 0x20) != 0) {
					y -= k2;
				}

				// The painter's offset and size are read before blitTo changes them, and are
				// passed back to blitTo after the text is drawn.
				int offsetY = out.getOffsetY();
				int offsetX = out.getOffsetX();
				int width = out.getWidth();
				int height = out.getHeight();

				if (x <= 0) {
					if (x + j2 / 2 >= 0) {
						x = 1;
					} else {
						x = -j2 - 4;
					}
				} else if (x + j2 + 2 >= Canvas2.width) {
					if (x + j2 / 2 + 2 <= Canvas2.width) {
						x = Canvas2.width - j2 - 2;
					} else {
						x = Canvas2.width;
					}
				}
				if (y <= 0) {
					if (y + k2 / 2 + 2 >= 0) {
						y = 1;
					} else {
						y = -k2 - 4;
					}
				} else if (y + k2 + 2 >= Canvas2.height) {
					if (y + k2 / 2 + 2 <= Canvas2.height) {
						y = Canvas2.height - k2 - 2;
					} else {
						y = Canvas2.height;
					}
				}
				out.blitTo(x - 1, y - 1, j2 + 1, k2 + 2);
				// Translucent black with alpha 0xa0 over the box.
				GameEngine.drawTintedBar(out, 0xa0000000, x - 1, y - 1, j2 + 2, k2 + 2);

				Sprite2 spr6 = GameEngine.sprites[2];
				Sprite2.bindPainter(out);
				// Frame 4 of sheet 2 is drawn at the centres of the top and bottom edges.
				spr6.drawFrame(4, x + (j2 >> 1), y - 1, 0);
				spr6.drawFrame(4, x + (j2 >> 1), y + k2, 0);

				TextRenderer.setPainter(out);
				TextRenderer.drawLines(buf2, w4, 1, w4[0], x + 7, y + 7, 0);
				out.blitTo(offsetY, offsetX, width, height);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 15:
			if ((GameEngine.sprites[spriteIndex].flags & 0x1000) != 0) {
				// As in kinds 3 and 16, but with palette byteStats[0] for this draw only.
				GameEngine.sprites[spriteIndex].setPalette(byteStats[0]);
				GameEngine.sprites[spriteIndex].drawFrame(animId, posX - GameEngine.dline, posY - GameEngine.skyColor, flags & 7);
				GameEngine.sprites[spriteIndex].setPalette(0);
				break;
			}
			break;
		case 19: {
			// The selection highlight is drawn only while this entity is the cursor sprite and
			// byteStats[0] is 35.
			if (GameEngine.opponent != null && GameEngine.opponent == this && byteStats[0] == 35) {
				GameEngine.targetSprite.drawAura(out);
			}
			// A chain of intStats[0] + 1 points, stored as x,y pairs from shortStats[1]. Later
			// points get smaller frame numbers: with intStats[0] = 2, points 0, 1 and 2 use frames
			// 24, 23 and 22.
			if (byteStats[2] == 0) {
				Sprite2 spr7 = GameEngine.sprites[0];
				for (int l8 = 0; l8 <= intStats[0]; l8++) {
					int i11 = shortStats[1 + (l8 << 1)] - GameEngine.dline;
					int k11 = shortStats[2 + (l8 << 1)] - GameEngine.skyColor;
					int k8 = 22 + (intStats[0] - l8);
					Sprite2.bindPainter(out);
					spr7.drawFrameAnchored(k8, i11, k11, 17);
				}
				break;
			}
			drawBody(out);
			// 0x80000000 means no event value; any other value adds an indicator 12 px above the
			// entity.
			if (GameEngine.findEventValue(byteStats[0]) != 0x80000000) {
				GameEngine.drawCenterIcon(out, posX, posY - 12);
			}
			break;
		}
		case 31:
			if (state != 0) {
				GameEngine.sprites[spriteIndex].setPalette(byteStats[0]);
				drawBody(out);
				GameEngine.sprites[spriteIndex].setPalette(0);
			}
			break;
		case 32: {
			if (state != 0) {
				Sprite2 spr1 = GameEngine.sprites[70];
				Sprite2.bindPainter(out);
				if (state != 5) {
					spr1.drawFrame(2, posX - GameEngine.dline + 1, posY - GameEngine.skyColor + 5, 0);
					drawBody(out);
				} else {
					spr1.drawFrame(3, posX - GameEngine.dline + 1, posY - GameEngine.skyColor + 4, 0);
					// In state 5 the body is raised by intStats[2] >> 6 pixels and lowered again
					// right after draw.
					posY -= intStats[2] >> 6;
					drawBody(out);
					posY += intStats[2] >> 6;
				}
			}
			break;
		}
		case 33: {
			Sprite2 spr8 = GameEngine.sprites[spriteIndex];
			// The secondary animation counts down in intStats[14] and is decremented before it is
			// drawn. A count of 3 shows steps 2, 1 and 0, then sets intStats[13] to -1, so each
			// render call advances it.
			if (intStats[13] != -1 && intStats[14] > 0) {
				intStats[14]--;
				spr8.drawAnimation(intStats[13], intStats[14], intStats[15] - GameEngine.dline, intStats[16] - GameEngine.skyColor, 0);
				if (intStats[14] == 0) {
					intStats[13] = -1;
				}
			}
			// intStats[0] lifts the body in whole pixels, with no shift.
			spr8.drawAnimation(animId, animStep, posX - GameEngine.dline, posY - GameEngine.skyColor - intStats[0], flags & 7);
			out.setThickness(0x04350e);
			out.drawDot(posX - GameEngine.dline - 3, posY - GameEngine.skyColor - 2);
			break;
		}
		case 34:
			if (state != -1) {
				drawBody(out);
			}
			break;
		case 35: {
			if ((flags & 0x10) == 0) {
				if (byteStats[2] != 0) {
					// -1 in shortStats[16] or shortStats[11] means no animation. The first is
					// drawn behind the body and the second in front of it, each at its own stored
					// position.
					if (shortStats[16] != -1) {
						GameEngine.sprites[spriteIndex].drawAnimation(shortStats[16], shortStats[17], shortStats[14] - GameEngine.dline, shortStats[15] - GameEngine.skyColor, 0);
					}
					if (state != 0) {
						if (state != 3) {
							if (state == 9) {
								int i2 = posY;
								// In state 9, shortStats[5] == 0 moves the body down by drawFooter
								// + 18 and 2 moves it up by 18; posY is restored from i2.
								if (shortStats[5] == 0) {
									posY += GameEngine.scrollRowOffset + 18;
								} else if (shortStats[5] == 2) {
									posY -= 18;
								}
								drawBody(out);
								posY = i2;
							} else {
								drawBody(out);
							}
						}
					}
					if (shortStats[11] != -1) {
						GameEngine.sprites[spriteIndex].drawAnimation(shortStats[11], shortStats[12], shortStats[9] - GameEngine.dline, shortStats[10] - GameEngine.skyColor, 0);
					}
					if (byteStats[2] == 2) {
						if ((flags & 0x400) == 0) {
							// The second gauge shows shortStats[19] in green over shortStats[21]
							// in red, both out of shortStats[20]. It is centred on the anchor of
							// the front animation and sits 10 px above it.
							int l8 = (shortStats[19] * 23) / shortStats[20];
							int j9 = (shortStats[21] * 23) / shortStats[20];
							int k11 = -(l8 / 2);
							int i9 = GameEngine.sprites[spriteIndex].getFrameIndex(shortStats[11], shortStats[12]);
							int[] ai1 = GameEngine.sprites[spriteIndex].anchorPoint(i9, shortStats[9], shortStats[10], 0);
							int i11 = ai1[0] - GameEngine.dline + k11;
							int j13 = ai1[1] - GameEngine.skyColor - 10;
							if (j9 == l8 || (shortStats[21] >> 2 & 1) == 0) {
								Sprite2 spr3 = GameEngine.sprites[7];
								Sprite2.bindPainter(out);
								spr3.drawFrame(0, i11, j13, 0);
							}
							out.setThickness(0xff0000);
							out.clearRect(i11, j13 + 1, j9, 3);
							out.setThickness(0xff00);
							out.clearRect(i11, j13 + 1, l8, 3);
							// While shortStats[22] differs from a positive shortStats[19], a gap
							// below 120 shows animation 0x74 at step 5 - gap / 24, capped at 4. A
							// gap of 100 gives step 1 and a gap of 10 gives 4. Larger gaps
							// alternate the two steps of animation 0x73 every two ticks.
							if (shortStats[22] != shortStats[19] && shortStats[19] > 0) {
								int l13 = 0x73;
								int i14 = (int) ((GameEngine.systemTime >> 1) % 2L);
								if (shortStats[22] - shortStats[19] < 120) {
									l13 = 0x74;
									i14 = 5 - (shortStats[22] - shortStats[19]) / 24;
									if (i14 >= 5) {
										i14 = 4;
									}
								}
								if (i14 >= 0) {
									GameEngine.sprites[0].drawAnimation(l13, i14, i11 + 10, j13 + 65, 0);
								}
							}

						}
					}
					if ((flags & 0x400) == 0) {
						// The main gauge is shortStats[2] out of shortStats[3], with shortStats[4]
						// in red. Facing 0 puts it 23 px above and facing 2 puts it 23 px below.
						// Facing 3 and facing 1 put it 19 px above, ending at or starting from
						// posX. byteStats[2] == 2 instead places it 30 px above the current
						// frame's anchor.
						int j8 = (shortStats[2] * 23) / shortStats[3];
						if (shortStats[2] > 0 && j8 == 0) {
							j8 = 1;
						}
						int l8 = (shortStats[4] * 23) / shortStats[3];
						int k11 = -(j8 / 2);
						int i12 = 0;
						if (getFacing() == 0) {
							i12 = -23;
						} else if (getFacing() == 2) {
							i12 = 23;
						} else if (getFacing() == 3) {
							k11 = -j8;
							i12 = -19;
						} else if (getFacing() == 1) {
							k11 = 0;
							i12 = -19;
						}
						int j12 = posX - GameEngine.dline + k11;
						int i13 = posY - GameEngine.skyColor + i12;
						if (byteStats[2] == 2) {
							int i9 = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
							int[] ai2 = GameEngine.sprites[spriteIndex].anchorPoint(i9, posX, posY, 0);
							j12 = ai2[0] - GameEngine.dline + k11;
							i13 = ai2[1] - GameEngine.skyColor - 30;
						}
						Sprite2 spr9 = GameEngine.sprites[7];
						Sprite2.bindPainter(out);
						spr9.drawFrame(0, j12, i13, 0);
						out.setThickness(0xff0000);
						out.clearRect(j12, i13 + 1, l8, 3);
						out.setThickness(0xff2222);
						out.clearRect(j12, i13 + 1, j8, 3);
					}
				}
			}
			break;
		}
		case 36: {
			int k2 = posY;
			Sprite2 spr10 = GameEngine.sprites[70];
			Sprite2.bindPainter(out);
			spr10.drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
			// The body is drawn 40 px above the shadow, and posY is restored from k2.
			posY -= 40;
			drawBody(out);
			posY = k2;
			break;
		}
		case 37: {
			// All state frames are drawn 44 px up; the shadow frame after the switch is drawn back
			// at ground level.
			posY -= 44;
			switch (state) {
			case 0:
				drawBody(out);
				break;
			case 1:
			case 2:
			case 5:
				short frame = shortStats[10];
				GameEngine.sprites[spriteIndex].drawFrame(frame, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				break;
			case 3:
				Sprite2 spr11 = GameEngine.sprites[spriteIndex];
				int i11;
				if (byteStats[0] == 1) {
					i11 = TBL_ANGLE_FRAMES_A[shortStats[3]];
				} else {
					i11 = TBL_ANGLE_FRAMES_B[shortStats[3]];
				}
				spr11.drawFrame(i11, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				break;
			case 4:
				if (byteStats[1] == 0) {
					Sprite2 spr5 = GameEngine.sprites[spriteIndex];
					// shortStats[5] == 1 selects frame 0x16 instead of 0x12.
					int j11 = 0x12;
					if (shortStats[5] == 1) {
						j11 = 0x16;
					}
					spr5.drawFrame(j11, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
					break;
				}
				if (byteStats[1] == 1) {
					if (intStats[1] != -1) {
						Sprite2 spr6 = GameEngine.sprites[0];
						// The effect animation sits 17 px to the left when shortStats[5] is 1 and
						// 17 px to the right otherwise.
						if (shortStats[5] == 1) {
							spr6.drawAnimation(intStats[1], intStats[2], posX - 17 - GameEngine.dline, posY - 14 - GameEngine.skyColor, 0);
						} else {
							spr6.drawAnimation(intStats[1], intStats[2], posX + 17 - GameEngine.dline, posY - 14 - GameEngine.skyColor, 0);
						}
					}
					drawBody(out);
					break;
				}
				if (byteStats[1] == 2) {
					Sprite2 spr7 = GameEngine.sprites[spriteIndex];
					int l11 = 0x12;
					if (shortStats[5] == 1) {
						l11 = 0x16;
					}
					spr7.drawFrame(l11, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				}
				break;
			default:
				break;
			}
			posY += 44;
			GameEngine.sprites[70].drawFrame(1, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
			break;
		}
		case 38: {
			Sprite2 spr1 = GameEngine.sprites[70];
			Sprite2.bindPainter(out);
			spr1.drawFrame(3, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
			drawBody(out);
			int l2;
			if (state == 1 || state == 0) {
				// The progress bar is 22 px wide at full. With shortStats[1] = 100 and
				// shortStats[0] = 25 it fills (75 * 22) / 100 = 16. shortStats[1] must be nonzero.
				l2 = ((shortStats[1] - shortStats[0]) * 22) / shortStats[1];
				int j3 = posX - GameEngine.dline - 16;
				int l3 = posY - GameEngine.skyColor - 27;
				Sprite2 spr8 = GameEngine.sprites[spriteIndex];
				spr8.drawFrame(64, posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				if (state == 1) {
					// In state 1 the facing overlay, frame 65 + getFacing(), shows on one of every
					// three elapsed ticks.
					if (GameEngine.systemTime % 3L < 1L) {
						spr8.drawFrame(65 + getFacing(), posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
					}
				}
				spr8.drawAnimation(16, (int) (GameEngine.systemTime % 8L), j3, l3, 0);
				out.setThickness(0x11b7ff);
				out.clearRect(j3 + 10, l3 + 5, l2, 2);
			}

			break;
		}
		case 40:
			if (state != 0 && (byteStats[0] == 1 || byteStats[0] == 0)) {
				drawBody(out);
			}
			break;
		case 41:
			if (state != 0) {
				drawBody(out);
			}
			break;
		case 51: {
			if (state != 0) {
				if (intStats[1] != -1) {
					GameEngine.sprites[16].drawAnimation(intStats[1], intStats[2], posX - GameEngine.dline, posY - GameEngine.skyColor, 0);
				}
				if (shortStats[4] == 2) {
					int i9 = posX - 10 - GameEngine.dline;
					int j9 = posY - 53 - GameEngine.skyColor;
					// This gauge assumes a maximum of 60, so shortStats[3] = 30 fills 690 / 60 =
					// 11 px.
					int k9 = (shortStats[3] * 23) / 60;
					Sprite2 spr14 = GameEngine.sprites[7];
					Sprite2.bindPainter(out);
					spr14.drawFrame(0, i9, j9, 0);
					out.setThickness(0xff00);
					out.clearRect(i9, j9 + 1, k9, 3);
				}
				if (state != 2 && state != 5) {
					drawBody(out);
				}
			}
			break;
		}
		case 200: {
			short[] aw;
			int k1;
			// shortStats[13] is the end index of records that are 11 shorts long and start at
			// index 14; a value of 36 gives records at 14 and 25. A record whose first short is
			// zero is skipped.
			k1 = (aw = shortStats)[13];
			Sprite2 sprite = GameEngine.sprites[spriteIndex];
			Sprite2.bindPainter(out);
			for (int m1 = 14; m1 < k1; m1 += 11) {
				if (aw[m1] != 0) {
					int k12 = 0;
					int j13 = 0;
					// Flag 0x40 makes the record absolute instead of relative to the entity. Its x
					// and y offsets at +2 and +3 are in 64ths.
					if ((aw[m1] & 0x40) == 0) {
						k12 = posX;
						j13 = posY;
					}
					int k13 = k12 - (GameEngine.dline - (aw[m1 + 2] >> 6));
					int l13 = j13 - GameEngine.skyColor;
					if ((aw[m1] & 2) != 0) {
						// Flag 2 subtracts the height at +4 before the shift, because - binds
						// tighter than >>.
						l13 += (aw[m1 + 3] - aw[m1 + 4] >> 6);
					} else {
						l13 += (aw[m1 + 3] >> 6);
					}
					sprite.drawAnimation(aw[m1 + 8], aw[m1 + 9], k13, l13, 0);
				}
			}
			break;
		}
		case 201:
			drawAura(out);
			break;
		case 202: {
			if (state != 0) {
				// 0x80000000 in posX hides the entity.
				if (posX != 0x80000000) {
					Sprite2 gm1 = GameEngine.sprites[11];
					Sprite2.bindPainter(out);
					switch (state) {
					case 0:
					case 2:
					case 3:
					default:
						break;
					case 6:
						drawBody(out);
						break;

					case 1:
					case 4: {
						int k1 = 12;
						int j1 = 12;
						if (state == 4 && shortStats[1] != 0) {
							// The three pieces spread from 3 px out to 12 px as shortStats[0]
							// counts down from shortStats[1]. With 30 and 10 this gives 3 + 180 /
							// 30 = 9; state 1 always uses 12.
							k1 = 3 + ((9 * (shortStats[1] - shortStats[0])) / shortStats[1]);
							j1 = 3 + ((9 * (shortStats[1] - shortStats[0])) / shortStats[1]);
						}
						int ap;
						if (state == 4) {
							ap = 0x16;
						} else {
							ap = 0;
						}
						// State 4 uses frames from 0x16 up. An odd counter shifts every piece by
						// one frame, so the pieces alternate between two frames.
						if (shortStats[0] % 2 == 1) {
							ap++;
						}
						gm1.drawFrame(ap + 2, posX - k1 - GameEngine.dline, posY - j1 - GameEngine.skyColor, 0);
						gm1.drawFrame(ap + 4, posX + k1 - GameEngine.dline, posY - j1 - GameEngine.skyColor, 0);
						gm1.drawFrame(ap, posX - GameEngine.dline, posY + j1 - GameEngine.skyColor, 0);
						break;
					}
					case 5:
						drawBody(out);
						break;
					}
				}
			}
			break;
		}
		case 204:
			drawBody(out);
			break;
		case 205:
			// A negative spriteIndex means this kind has nothing to draw.
			if (spriteIndex >= 0) {
				drawBody(out);
			}
			break;
		}
	}
}
