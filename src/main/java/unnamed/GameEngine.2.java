package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameEngine implements Tickable, Drawable, InputListener
{
	private static int bufferIndex;
	private static int frameCounter2;
	private static int anchorX;
	private static int delayTimer;
	private static int bonusPoints = 0;
	static int attackLevel;
	static int defenseLevel;
	static int keyCount;
	private static boolean ignoreInput;
	private static int[] rowA;
	private static int[] rowB;
	private static int[] rowC;
	private static int[] palette;
	private static int tileCount;
	private static int prevX;
	private static int prevY;
	public static int bonus;
	public static int eventFlags;
	private static int messageFlags;
	private static int idleCount;

	/**
	 * Runs one tick of the current state. Exceptions are dropped so a failing tick does not stop
	 * the loop. In play states scene 4 runs first with the display in mode 1.
	 */
	private static synchronized void runStateMachine() {
		try {
			GameEngine.pendingRun = false;
			GameEngine.nextMode++;
			GameEngine.prevMode++;
			if (isPlayState()) {
				GameEngine.screenTable.setMode(1);
				playVoice(4, true);
				GameEngine.screenTable.setMode(0);
			}
			switch (GameEngine.mode) {
				case 0: {
					GameEngine.skin = TextRenderer.load(GameEngine.scrollX, GameEngine.scrollY);
					GameEngine.delayTimer = GameEngine.scrollX;
					GameEngine.lastAction = GameEngine.scrollY;
					GameEngine.canvas = GameEngine.skin.getGraphics();
					// tileIds and sprites must each hold at least 80 entries.
					for (int i = 0; i < 80; i++) {
						GameEngine.sprites[i] = new Sprite2(GameEngine.tileIds[i]);
					}
					// little-endian 32-bit values
					byte[] data = RecordReader.readRecord(74);
					// frameTable has 91 entries, so record 74 must hold at least 364 bytes. For
					// example, bytes 01 02 00 00 give 513.
					int j = 0;
					int dp = 0;
					while (j < GameEngine.angleTable.length) {
						GameEngine.angleTable[j] = data[dp] & 0xFF | (data[dp + 1] & 0xFF) << 8 | (data[dp + 2] & 0xFF) << 16
								| (data[dp + 3] & 0xFF) << 24;
						j++;
						dp += 4;
					}
					TextRenderer.load(Assets.load("/hdr"));
					GameEngine.listFont = new RenderTarget("");
					byte[] dataFont = RecordReader.readRecord(76);
					byte[] data2 = RecordReader.readRecord(75);
					// canvasHandle starts as the normal font and is replaced by the second font
					// set below.
					GameEngine.canvasHandle = GameEngine.loadedImage = TextRenderer.load(TextRenderer.createImage(dataFont, dataFont.length), data2);
					TextRenderer.setFont(GameEngine.loadedImage);
					GameEngine.disabledFont = GameEngine.backImage = TextRenderer.load(buildBitmap(dataFont, RecordReader.readRecord(77)));
					GameEngine.fontHighlight = TextRenderer.load(buildBitmap(dataFont, RecordReader.readRecord(78)));
					byte[] dataFont2 = RecordReader.readRecord(80);
					byte[] data3 = RecordReader.readRecord(79);
					TextRenderer.setFont(GameEngine.canvasHandle = TextRenderer.load(TextRenderer.createImage(dataFont2, dataFont2.length), data3));
					GameEngine.disabledFont = TextRenderer.load(buildBitmap(dataFont2, RecordReader.readRecord(81)));
					openMoreGames();
					// If a load throws, the remaining sprite setup here is skipped and startup
					// still continues.
					try {
						RecordReader dr2 = new RecordReader(82);
						GameEngine.sprites[0].load(dr2);
						dr2.close();
						RecordReader dr3 = new RecordReader(83);
						GameEngine.sprites[1].load(dr3);
						dr3.close();
						GameEngine.sprites[17].activate(130);
					} catch (Exception ex) {
					}
					GameEngine.currentPhase |= 2;
					syncRecordStore(0, false);
					GameEngine.animFrame = TextRenderer.nextSlot(GameEngine.animFrame);
					setState(1);
					return;
				}
				case 1: {
					if ((GameEngine.splashTimer -= GameEngine.frameDelta) <= 0) {
						setState(2);
						return;
					}
					return;
				}
				case 2: {
					if ((GameEngine.splashTimer -= GameEngine.frameDelta) <= 0) {
						setState(5);
						return;
					}
					return;
				}
				case 3: {
					GameEngine.splashTimer -= GameEngine.frameDelta;
					// Leaves on release of 4112 or when the timer runs out, whichever comes first.
					if (!isReleased(4112) && GameEngine.splashTimer > 0) {
						return;
					}
					setState(6);
					return;
				}
				// One loading step per tick, chosen by hudCount. The increment sits inside the
				// try, so a step that throws is retried on the next tick. Steps 4 up to
				// progressMax-1 each release one widget. At progressMax the state moves to 3.
				case 5: {
					System.gc();
					try {
						if (GameEngine.hudCount == 0) {
							TextRenderer.setBank(GameEngine.animFrame);
							TextRenderer.setLayer(8);
						}
						else if (GameEngine.hudCount == 1) {
							GameEngine.screenTable.attachTo(GameEngine.instance);
						}
						else if (GameEngine.hudCount != 2) {
							if (GameEngine.hudCount == 3) {
								(GameEngine.display = new ActionScriptVm()).setHandler(SoundData.entries);
								GameEngine.display.clearBlocks();
								GameEngine.display.clearFrames();
								GameEngine.display.resetRegisters();
							}
							else if (GameEngine.hudCount < GameEngine.progressMax) {
								releaseNextWidget();
							}
							else if (GameEngine.hudCount == GameEngine.progressMax) {
								syncRecordStore(0, true);
								setState(3);
							}
						}
						GameEngine.hudCount++;
					}
					catch (Exception ex) {
					}
					System.gc();
					return;
				}
				case 6: {
					if (isReleased(8912992)) {
						setVoice(isReleased(32));
						resetInput(0);
						setState(23);
					}
					return;
				}
				case 7: {
					TextRenderer.setFont(GameEngine.canvasHandle);
					int lineHeight = TextRenderer.getLineHeight() + 4;
					if (isHeld(4112)) {
						if (GameEngine.isBusy) {
							return;
						}
						resetInput(0);
						handleCommand(GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]);
					}
					else if (isReleased(33283)) {
						if (GameEngine.isBusy || GameEngine.edgeA[GameEngine.menuIndex] == 2 && GameEngine.clearedStages <= 1) {
							return;
						}
						// lineHeight is the font value plus 4, so with viewWidth 176 and
						// lineHeight 20, 8 entries fit.
						int visibleItems = MenuArea.height / lineHeight;
						int count = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]].length;
						int dir = isReleased(513) ? -1 : 1;
						// Moving up from the first entry of a list longer than the window sets the
						// cursor to count, so the modulo below lands on the last entry, with the
						// window scrolled to the end. For example, count 18 and 8 visible give
						// skip 10 and cursor 17.
						if (count > visibleItems && GameEngine.edgeB[GameEngine.menuIndex] == 0 && dir < 0) {
							GameEngine.menuSkip = count - visibleItems;
							GameEngine.edgeB[GameEngine.menuIndex] = count;
						}
						// Adding count keeps the left side non-negative, so Java's % stays in
						// 0..count-1. For example, cursor 0, dir -1, count 6 gives 5.
						GameEngine.edgeB[GameEngine.menuIndex] = (dir + GameEngine.edgeB[GameEngine.menuIndex] + count) % count;
						// skip entries that are hidden or not available
						for (short sym = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]; sym < 0 || sym == 279 && !GameEngine.animation.isAvailable()
								|| sym == 281 && GameEngine.lastMapRow == -1 || sym == 319 && GameEngine.clearedStages <= 0 || GameEngine.edgeA[GameEngine.menuIndex] == 2 && isEnabledBit(sym - 321); sym = GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]) {
							GameEngine.edgeB[GameEngine.menuIndex] = (dir + GameEngine.edgeB[GameEngine.menuIndex] + count) % count;
						}
						if (GameEngine.edgeB[GameEngine.menuIndex] >= count && dir < 0) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.edgeB[GameEngine.menuIndex] >= visibleItems && dir > 0) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.edgeB[GameEngine.menuIndex] < GameEngine.menuSkip) {
							GameEngine.menuSkip = GameEngine.edgeB[GameEngine.menuIndex];
						}
						resetInput(0);
					}
					else if (isReleased(8912992)) {
						// Two bindings per menu kind, picked by whether input 8912960 was
						// released. 297 acts on the highlighted entry, other positive values are
						// run as commands, and anything else does nothing.
						short sym = GameEngine.offsetTable[(GameEngine.edgeA[GameEngine.menuIndex] << 1) + (isReleased(8912960) ? 1 : 0)];
						resetInput(0);
						if (sym == 297) {
							handleCommand(GameEngine.menuItemIds[GameEngine.edgeA[GameEngine.menuIndex]][GameEngine.edgeB[GameEngine.menuIndex]]);
						}
						else if (sym > 0) {
							handleCommand(sym);
						}
					}
					Sprite2 head = GameEngine.sprites[2];
					GameEngine.scrollIcon = ++GameEngine.scrollIcon % head.getFrameCount(0);
					resetInput(0);
					return;
				}
				case 8: {
					// Pressing 4144 along with the wider set restarts from stage 0. Any other key
					// in that set returns to the menu.
					if (isPressed(8917104)) {
						if (isPressed(4144)) {
							resetSelection();
							resetSession();
							resetProgress();
							loadPreset(0);
							startStage(0);
							return;
						}
						setState(7);
						resetInput(0);
					}
					return;
				}
				case 9: {
					if (isReleased(4144)) {
						setState(22);
						return;
					}
					if (isReleased(8912960)) {
						setState(7);
						resetInput(0);
					}
					return;
				}
				case 10: {
					if (isReleased(32)) {
						resetInput(0);
						GameEngine.screenTable.reset();
						// stageTable holds nine shorts per level, and entry 3 is the stage
						// entered. For example, level 2 reads index 21.
						enterRecord(GameEngine.stageTable[GameEngine.currentLevel * 9 + 3], false);
					}
					scrollList();
					return;
				}
				case 11: {
					try {
						// loadPhase is raised at the start of every call, so each branch here runs
						// on its own tick.
						if (GameEngine.prevMode == 0) {
							// Integer.MIN_VALUE in currentStep marks that no level is loaded yet
							// (set in state 23). Only a loaded level is released and saved.
							if (GameEngine.currentStep != Integer.MIN_VALUE) {
								saveSprites(false);
								syncSaveBlock(true);
							}
							GameEngine.currentStep = GameEngine.recordIndex;
							clearSprites();
							GameEngine.hudCount = 5;
							return;
						}
						if (GameEngine.prevMode == 1) {
							for (int i = 0; i < 80; i++) {
								Sprite2 sprite;
								if ((sprite = GameEngine.sprites[i]) != null) {
									sprite.update();
								}
							}
							System.gc();
							int recordStart = GameEngine.recordX;
							try {
								RecordReader dr4 = new RecordReader(recordStart);
								GameEngine.focusWidget = GameEngine.keyBytes[dr4.read()];
								// The tile count is an unsigned byte, so 0..255 shorts follow.
								GameEngine.tileCosts = new short[GameEngine.tileCount = dr4.read() & 0xFF];
								for (int j = 0; j < GameEngine.tileCount; j++) {
									GameEngine.tileCosts[j] = dr4.readShort();
								}
								GameEngine.tilesPerRow = dr4.read() & 0xFF;
								GameEngine.tilesX = dr4.read() & 0xFF;
								GameEngine.tilesCountY = GameEngine.tilesPerRow * GameEngine.tilesX;
								// Tiles are 32 pixels square. For example, 20 tiles per row gives
								// a map 640 pixels wide.
								GameEngine.tileRow = GameEngine.tilesPerRow << 5;
								GameEngine.tileCol = GameEngine.tilesX << 5;
								int pixW = GameEngine.tileRow;
								int pixH = GameEngine.tileCol;
								GameEngine.mapWidth = pixW - Canvas2.viewX;
								GameEngine.mapHeight = pixH - Canvas2.viewY;
								// Map data holds two bytes per tile.
								GameEngine.tileFlags = Assets.load(dr4, GameEngine.tilesCountY << 1, new byte[GameEngine.tilesCountY << 1]);
								// The collision grid has 4 cells per tile on each axis, which
								// makes them 8-pixel cells. For example, a 20x15 tile map gives an
								// 80x60 grid of 4800 bytes.
								GameEngine.maxLines = GameEngine.tilesPerRow << 2;
								GameEngine.tilesY = GameEngine.tilesX << 2;
								clearBytes(GameEngine.tileBytes = new byte[GameEngine.maxLines * GameEngine.tilesY]);
								dr4.close();
							}
							catch (Exception ex) {
							}
							GameEngine.hudCount = 10;
							return;
						}
						if (GameEngine.prevMode == 2) {
							int recordPos = GameEngine.recordY;
							try {
								boolean playerCreated = false;
								RecordReader dr4 = new RecordReader(recordPos);
								SaveStream iscr = new SaveStream();
								// The cached state is restored only when entering play (lastKey
								// 13) and a cache exists for this step.
								boolean restoreState = GameEngine.pendingMode == 13 && GameEngine.cachedPaths[GameEngine.currentStep] != null;
								if (restoreState) {
									iscr.setBuffer(GameEngine.cachedPaths[GameEngine.currentStep]);
								}
								GameEngine.cachedPathCount = 0;
								while (dr4.available() > 0) {
									int ut;
									switch (ut = dr4.read() & 0xFF) {
										case 0: {
											// Only the first type-0 record becomes the player and
											// sets the saved position. Later ones are still read
											// so the stream stays aligned, then discarded.
											Sprite p = newActor(0).decode(dr4);
											if (GameEngine.player == null) {
												playerCreated = true;
												GameEngine.player = p;
												GameEngine.savedPhase = p.posX;
												GameEngine.savedPhaseB = GameEngine.player.posY;
												GameEngine.savedPhaseC = GameEngine.player.byteStats[0];
											}
											continue;
										}
										case 1: {
											// fill a rectangle of the collision grid (8-pixel cells)
											short x1 = dr4.readShort();
											short y1 = dr4.readShort();
											// The stored value plus one, narrowed to a byte, is
											// written to every covered cell.
											int fillValue = 1 + dr4.read();
											short w = dr4.readShort();
											short h = dr4.readShort();
											byte msfl = (byte) fillValue;
											int m_tilet = y1 + h;
											short m_tiletu = y1;
											int m_tilel = x1 + w;
											short m_tilelu = x1;
											// A coordinate moves to the next 8-pixel cell only
											// when its remainder is above 4. For example, x 13
											// gives cell 2 and x 12 gives cell 1. Negative values
											// keep a non-positive remainder and are clamped to 0
											// below.
											int ml = (x1 % 8 > 4) ? (m_tilelu / 8 + 1) : (m_tilelu / 8);
											int mr = (m_tilel % 8 > 4) ? (m_tilel / 8 + 1) : (m_tilel / 8);
											int mt = (m_tiletu % 8 > 4) ? (m_tiletu / 8 + 1) : (m_tiletu / 8);
											int mb = (m_tilet % 8 > 4) ? (m_tilet / 8 + 1) : (m_tilet / 8);
											if (ml < 0) {
												ml = 0;
											}
											if (mr < 0) {
												mr = 0;
											}
											// Edges are clamped to the grid so the fill never
											// leaves collisionFlags.
											if (ml > GameEngine.maxLines) {
												ml = GameEngine.maxLines;
											}
											if (mr > GameEngine.maxLines) {
												mr = GameEngine.maxLines;
											}
											if (mt < 0) {
												mt = 0;
											}
											if (mb < 0) {
												mb = 0;
											}
											if (mt > GameEngine.tilesY) {
												mt = GameEngine.tilesY;
											}
											if (mb > GameEngine.tilesY) {
												mb = GameEngine.tilesY;
											}
											// mi starts at the top-left cell. mj jumps from the
											// end of one filled row to the start of the next. For
											// example, stride 80, ml 2, mr 5 fills 3 cells and
											// then skips 77.
											int mi = mt * GameEngine.maxLines + ml;
											int mj = GameEngine.maxLines + ml - mr;
											while (mt < mb) {
												int ii = ml;
												while (ii < mr) {
													GameEngine.tileBytes[mi] = msfl;
													ii++;
													mi++;
												}
												mt++;
												mi += mj;
											}
											continue;
										}
										case 50: {
											short eventId = dr4.readShort();
											int scriptFrame = dr4.readShort();
											int scriptId = dr4.read();
											int rawCount = dr4.read();
											int[] data = null;
											if (rawCount > 0) {
												data = new int[rawCount];
												for (int k = 0; k < rawCount; k++) {
													data[k] = dr4.readShort();
												}
											}
											int found;
											// A positive event id found by binarySearch replaces
											// the frame read from the record.
											if (eventId > 0 && (found = binarySearch(5, eventId)) != Integer.MIN_VALUE) {
												scriptFrame = found;
											}
											// Script 0 is not spawned again when restoring a step
											// whose cached length is nonzero. Script 1 always
											// spawns, and other ids are read and dropped.
											if (scriptId == 0) {
												if (restoreState && GameEngine.cachedLengths[GameEngine.currentStep] != 0) {
													continue;
												}
												GameEngine.display.spawnFrame(scriptFrame, data, rawCount);
												continue;
											}
											if (scriptId == 1) {
												GameEngine.display.spawnFrame(scriptFrame, data, rawCount);
											}
											continue;
										}
										// The six shorts (12 bytes) are still read so the next
										// type byte lines up.
										case 101: {
											// skipped record
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											continue;
										}
										// Five shorts and four bytes (14 bytes) are read to keep
										// the stream aligned.
										case 102: {
											// skipped record
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.readShort();
											dr4.read();
											dr4.read();
											dr4.read();
											dr4.read();
											continue;
										}
										case 103: {
											short sx = dr4.readShort();
											short sy = dr4.readShort();
											int tx = sx + dr4.readShort();
											int ty = sy + dr4.readShort();
											// Each region takes four ints: start x and y less the
											// view offset, and the absolute end (start plus size).
											// objectRecords holds 32 ints, so at most eight
											// regions fit.
											int av = GameEngine.regionCount << 2;
											GameEngine.pathBuffer[av++] = sx - Canvas2.viewX;
											GameEngine.pathBuffer[av++] = sy - Canvas2.viewY;
											GameEngine.pathBuffer[av++] = tx;
											GameEngine.pathBuffer[av] = ty;
											GameEngine.regionCount++;
											continue;
										}
										default: {
											Sprite ro;
											addActor(ro = newActor(ut).decode(dr4));
											// Spawned actors are numbered from 1 in file order.
											// When restoring, their state is read from the cached
											// stream in that same order, so the order of records
											// and the cache must match.
											if (ro.isMovable()) {
												ro.slot = ++GameEngine.cachedPathCount;
												if (restoreState) {
													ro.load(iscr);
												}
											}
											// Records the index of the first actor not of the
											// listed types. firstObjectIndex, checked next, also
											// counts types 7 and 52. The update loop in state 13
											// starts there.
											if (GameEngine.frameTick == 0 && ut != 3 && ut != 15 && ut != 7 && ut != 50 && ut != 52
													&& ut != 14 && ut != 53) {
												GameEngine.frameTick = GameEngine.frameCount - 1;
											}
											if (GameEngine.spriteCount == 0 && ut != 3 && ut != 15 && ut != 50 && ut != 14 && ut != 53) {
												GameEngine.spriteCount = GameEngine.frameCount - 1;
											}
											continue;
										}
									}
								}
								dr4.close();
								System.gc();
								GameEngine.player.setFacing(0);
								// Extra actors saved with the step follow in the cache as a count
								// short, then a type byte plus state for each. They are read after
								// the level's own actors.
								if (restoreState) {
									short sz = iscr.readShort();
									for (int l = 0; l < sz; l++) {
										addActor(newActor(iscr.readByte()).load(iscr));
									}
									iscr.close();
								}
								// When the player already existed, it goes to the unit named by
								// flags2[0] if that is positive. Setting flags2[0] to -1 then uses
								// that target up.
								if (!playerCreated) {
									if (GameEngine.flags2[0] > 0) {
										Sprite eunit;
										if ((eunit = findUnitById(GameEngine.flags2[0])) != null) {
											GameEngine.savedPhase = eunit.posX;
											GameEngine.savedPhaseB = eunit.posY;
											GameEngine.savedPhaseC = eunit.byteStats[0];
											GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
										}
										GameEngine.flags2[0] = -1;
									}
									else {
										GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
									}
								}
								else {
									GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
								}
								for (int j = 0; j < GameEngine.pendingCount; j++) {
									if (GameEngine.pendingUnits[j] != null) {
										Sprite obj_to_add;
										// Carried-over type 9 actors are placed at the unit in
										// flags2[1] or flags2[2], chosen by stats[2]. They fall
										// back to the player's position.
										if ((obj_to_add = GameEngine.pendingUnits[j]).kind == 9) {
											int refid = (obj_to_add.byteStats[2] == 0) ? 1 : 2;
											Sprite entity5;
											if ((entity5 = findUnitById(GameEngine.flags2[refid])) != null) {
												obj_to_add.setPosition(entity5.posX, entity5.posY);
												obj_to_add.setFacing(entity5.byteStats[0]);
											}
											else {
												obj_to_add.setPosition(GameEngine.player.posX, GameEngine.player.posY);
											}
										}
										addActor(obj_to_add);
									}
								}
								// Clearing pending keeps carried-over actors from being added
								// again on the next load.
								GameEngine.pendingUnits = null;
								GameEngine.pendingCount = 0;
								GameEngine.forceRedraw = true;
							}
							catch (Exception ex) {
							}
							resetWidgetFlags(2);
							GameEngine.hudCount = 15;
							return;
						}
						if (GameEngine.prevMode < 3 + GameEngine.mapState) {
							releaseNextWidget();
							// hudCount serves as a percentage: 5, 10, 15, then 15..95 across
							// widgets, then 100. For example, with 4 widgets and loadPhase 5 it is
							// 15+80*2/4 = 55. With no widgets this branch is never entered, so the
							// division cannot run.
							GameEngine.hudCount = 15 + 80 * (GameEngine.prevMode - 3) / GameEngine.mapState;
							return;
						}
						if (GameEngine.prevMode == 3 + GameEngine.mapState) {
							for (int j = 0; j < GameEngine.frameCount; j++) {
								GameEngine.objects[j].tick2();
							}
							GameEngine.cameraX = 0;
							clearActiveKeyBits(-1);
							// A play load adds the player, target and hover sprites after all
							// level actors. Other loads only center the view.
							if (GameEngine.pendingMode == 13) {
								addActor(GameEngine.player);
								addActor(GameEngine.targetSprite = newActor(201));
								addActor(GameEngine.hoverSprite = newActor(202));
								updateCamera(true);
								GameEngine.bannerHeight = 0;
								GameEngine.fadeTarget = 0;
								disableFlag(9);
								if (GameEngine.currentStep != Integer.MIN_VALUE) {
									syncSaveBlock(false);
								}
								if (GameEngine.eventCount == 0) {
									syncRecordStore(1, true);
								}
								else {
									syncSaveBlock(true);
								}
								syncRecordStore(0, true);
								GameEngine.display.runFrames();
								resetTarget();
								computePath();
							}
							else {
								centerOn(Canvas2.screenWidth / 2, Canvas2.screenHeight / 2);
							}
							GameEngine.hudCount = 100;
							GameEngine.paletteDirty = false;
							return;
						}
						if (GameEngine.prevMode == 4 + GameEngine.mapState) {
							beginTransition(false, GameEngine.pendingMode);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				case 12: {
					GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
					beginTransition(false, 13);
					return;
				}
				case 13: {
					GameEngine.keyColumn++;
					// tutorial steps, one bit each
					steps: for (int i = 0; i < 23; i++) {
						int fg;
						if (isSelected(fg = 1 << i)) {
							switch (fg) {
								case 2:
									if (GameEngine.opponent != null && GameEngine.opponent.kind == 2) {
										tryOpenItem(2, 583, 0);
										if ((GameEngine.pendingFocus = GameEngine.opponent) == null) {
											clearActiveKeyBits(fg);
											break steps;
										}
										(GameEngine.pendingItem = newActor(5)).spriteIndex = 62;
										GameEngine.pendingItem.setMode(1);
										GameEngine.pendingItem.posX = GameEngine.pendingFocus.posX;
										GameEngine.pendingItem.posY = GameEngine.pendingFocus.posY;
										GameEngine.pendingItem.facing = 2;
										addActor(GameEngine.pendingItem);
									}
									break;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										tryOpenItem(4, 584, 0);
									}
									break;
								case 32:
									if (GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62) {
										tryOpenItem(32, 587, 0);
									}
									break;
								case 64:
									if (GameEngine.eventX == 0 && GameEngine.player.byteStats[2] <= 62 && GameEngine.selectedIndex == 0) {
										tryOpenItem(64, 589, 0);
									}
									break;
								case 128:
									if (GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.selectedIndex == 1) {
										tryOpenItem(128, 590, 0);
									}
									break;
								case 256:
									if (!GameEngine.dirtyMenu && GameEngine.eventX == 1 && GameEngine.player.byteStats[2] <= 62 && GameEngine.resourceCounts[3] > 0) {
										tryOpenItem(256, 591, 0);
									}
									break;
								case 1024:
									if (GameEngine.eventX == 3 && GameEngine.resourceCounts[1] > 0 && GameEngine.opponent != null && GameEngine.opponent.kind == 12) {
										tryOpenItem(1024, 593, 0);
									}
									break;
								case 2048:
									if (GameEngine.eventX == 1 && GameEngine.opponent != null && GameEngine.opponent.kind == 12) {
										tryOpenItem(2048, 594, 0);
									}
									break;
								case 4096:
									if (GameEngine.selectedIndex == 2) {
										tryOpenItem(4096, 595, 0);
									}
									break;
								case 65536:
									if (GameEngine.eventX == 0) {
										tryOpenItem(65536, 599, 0);
									}
									break;
								case 524288:
									if (GameEngine.eventX == 0 && GameEngine.bonusPoints >= 100) {
										tryOpenItem(524288, 602, 0);
									}
									break;
								default:
									break;
							}
						}
						else if ((GameEngine.mapScroll & fg) != 0) {
							switch (fg) {
								case 1:
									GameEngine.keyMask = 0;
									if (GameEngine.sortX != Integer.MIN_VALUE && GameEngine.hitMinX >= 0 && GameEngine.hitMinY >= 0) {
										int angle;
										// angleSector gives a sector 0..7. dir1 is that sector
										// rounded down to even. An odd sector also sets the next
										// even one, wrapping 8 to 0. For example, sector 3 gives
										// dir1 2 and dir2 4, and sector 7 gives dir1 6 and dir2 0.
										int dir1 = (angle = angleSector(GameEngine.hitMinX - GameEngine.player.posX, GameEngine.hitMinY - GameEngine.player.posY)) / 2 << 1;
										int dir2 = -1;
										if ((angle & 1) != 0) {
											dir2 = (angle + 1) % 8;
										}
										// Minus binds tighter than &, so the index is (5 - dir/2)
										// & 3. For example, dir1 2 gives (5-1)&3 = 0 and dir2 4
										// gives (5-2)&3 = 3.
										GameEngine.keyMask |= Sprite.DIRECTION_FLAGS[5 - (dir1 >> 1) & 3];
										if (dir2 != -1) {
											GameEngine.keyMask |= Sprite.DIRECTION_FLAGS[5 - (dir2 >> 1) & 3];
										}
									}
									continue;
								case 2:
									if (isHeld(4112) && GameEngine.opponent == GameEngine.pendingFocus) {
										clearActiveKey(2);
									}
									continue;
								case 4:
									if (GameEngine.player.state == 6 && GameEngine.player.intStats[2] == 18) {
										if (GameEngine.stateBuffer != null) {
											showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
											GameEngine.pendingState = 0;
											GameEngine.heldMask = 0;
											GameEngine.stateBuffer = null;
										}
										if (GameEngine.opponent != null && GameEngine.hitCount2 == GameEngine.opponent.shortStats[4]) {
											clearActiveKey(4);
										}
									}
									continue;
								case 8:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(197116);
												GameEngine.keyDelay = 0;
											}
											continue;
										case 8:
											if (GameEngine.opponent == null) {
												clearActiveKeyBits(fg);
											}
											else if (GameEngine.player.state == 6) {
												clearActiveKey(fg);
											}
											if (isHeld(4112)) {
												if (GameEngine.keyDelay < 10) {
													GameEngine.keyDelay++;
												}
												continue;
											}
											GameEngine.keyDelay = 0;
											continue;
										default:
											continue;
									}
								case 16:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(2088956);
												GameEngine.keyColumn = 0;
											}
											continue;
										case 8:
											if (GameEngine.pendingFocus != null) {
												int dx = GameEngine.pendingFocus.posX - GameEngine.opponent.posX;
												int dy = GameEngine.pendingFocus.posY - GameEngine.opponent.posY;
												// Completes when within 30 pixels, compared squared.
												// For example, dx 20 and dy 20 give 800.
												if (dx * dx + dy * dy < 900) {
													clearActiveKey(fg);
												}
												continue;
											}
											clearActiveKey(fg);
											continue;
										default:
											continue;
									}
								case 32:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isReloading()) {
												RenderTarget text = TextRenderer.getText(588, GameEngine.stateBuffer);
												GameEngine.stateBuffer = text;
												showPage(text, 1, Integer.MIN_VALUE, 0);
												clearActiveKey(32);
												continue;
											}
											if (GameEngine.eventX == 1 && GameEngine.selectedIndex == 4) {
												if (isPressed(-131073)) {
													showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												}
												continue;
											}
											clearActiveKeyBits(32);
											continue;
										default:
											continue;
									}
								case 64:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.selectedIndex != 0) {
												clearActiveKeyBits(64);
												continue;
											}
											if (isPressed(131072)) {
												clearActiveKey(64);
												continue;
											}
											if (isPressed(-131073)) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
											}
											continue;
										default:
											continue;
									}
								case 128:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showPage(GameEngine.stateBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isBuilding()) {
												clearActiveKey(128);
												continue;
											}
											if (GameEngine.selectedIndex != 1) {
												clearActiveKeyBits(128);
												continue;
											}
											if (isPressed(-131073)) {
												showText(GameEngine.stateBuffer);
											}
											continue;
										default:
											continue;
									}
								case 256:
									if (GameEngine.stateBuffer != null) {
										showText(GameEngine.stateBuffer);
										GameEngine.stateBuffer = null;
									}
									clearActiveKey(256);
									continue;
								case 1024:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												spawnWaypoint();
												addCameraBits(1032190);
											}
											continue;
										case 8:
											if (isPressed(43535)) {
												clearActiveKey(fg);
											}
											continue;
										default:
											continue;
									}
								case 2048:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 8;
												addCameraBits(2097150);
												(GameEngine.pendingItem = newActor(5)).spriteIndex = 62;
												GameEngine.pendingItem.setMode(0);
												GameEngine.pendingItem.posX = GameEngine.player.posX;
												GameEngine.pendingItem.posY = GameEngine.player.posY;
												GameEngine.pendingItem.facing = 2;
												addActor(GameEngine.pendingItem);
											}
											continue;
										case 8:
											if (isPressed(128)) {
												GameEngine.keyColumn = 0;
												removeActor(GameEngine.pendingItem);
												GameEngine.keyRepeatCount = 9;
											}
											continue;
										case 9:
											// frameCounter3 rises once per tick in this state, so
											// this waits 10 ticks.
											if (GameEngine.keyColumn >= 10) {
												clearActiveKey(fg);
											}
											continue;
										default:
											continue;
									}
								case 4096:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(198140);
											}
											continue;
										case 2:
											if (GameEngine.eventX != 3 && GameEngine.eventX != 4) {
												if (GameEngine.selectedIndex != 2) {
													clearActiveKeyBits(4096);
													continue;
												}
												if (isPressed(-131073)) {
													showText(GameEngine.stateBuffer);
												}
												continue;
											}
											GameEngine.keyRepeatCount = 3;
											continue;
										case 3:
											if (isPressed(43535)) {
												clearActiveKey(4096);
											}
											continue;
										default:
											continue;
									}
								case 8192:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											addCameraBits(2097150);
											GameEngine.keyRepeatCount = 5;
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											centerOn(GameEngine.pendingFocus.posX, GameEngine.pendingFocus.posY);
											continue;
										case 4:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.stateBuffer = null;
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.keyRepeatCount = 11;
												followActor(GameEngine.player, 0, 0);
												clearActiveKey(fg);
											}
											continue;
										case 5:
											// wait until the view stops scrolling
											if (GameEngine.dline == GameEngine.prevX && GameEngine.skyColor == GameEngine.prevY) {
												GameEngine.keyRepeatCount = 10;
												GameEngine.keyColumn = 0;
											}
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											continue;
										case 10:
											// Holds for 6 ticks after scrolling stops.
											if (GameEngine.keyColumn >= 6) {
												GameEngine.keyRepeatCount = 4;
											}
											continue;
										default:
											continue;
									}
								case 16384:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.stateBuffer = null;
												addCameraBits(2097150);
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.keyRepeatCount = 5;
												GameEngine.prevX = GameEngine.dline;
												GameEngine.prevY = GameEngine.skyColor;
												centerOn(GameEngine.pendingFocus.posX, GameEngine.pendingFocus.posY);
											}
											continue;
										case 5:
											if (GameEngine.dline == GameEngine.prevX && GameEngine.skyColor == GameEngine.prevY) {
												GameEngine.keyRepeatCount = 10;
												GameEngine.keyColumn = 0;
											}
											GameEngine.prevX = GameEngine.dline;
											GameEngine.prevY = GameEngine.skyColor;
											continue;
										case 10:
											if (GameEngine.keyColumn >= 6) {
												followActor(GameEngine.player, 0, 0);
												clearActiveKey(fg);
											}
											continue;
										default:
											continue;
									}
								case 65536:
									switch (GameEngine.keyRepeatCount) {
										case 1:
											if (GameEngine.stateBuffer != null) {
												showText(GameEngine.stateBuffer);
												GameEngine.keyRepeatCount = 2;
												addCameraBits(197118);
											}
											break;
										case 2:
											if (isPressed(32)) {
												clearActiveKey(fg);
											}
											break;
										default:
											break;
									}
									break;
								case 524288:
								case 1048576:
								case 2097152:
									break;
								default:
									continue;
							}
							// Only bits whose case ends in break get here: 65536, 524288, 1048576
							// and 2097152. Every other step ends in continue and skips this shared
							// sequence. Bit 65536 runs its own switch first and then this one in
							// the same tick, so an actionMode it sets to 2 is checked here at
							// once.
							switch (GameEngine.keyRepeatCount) {
								case 1:
									if (GameEngine.stateBuffer != null) {
										showText(GameEngine.stateBuffer);
										GameEngine.keyRepeatCount = 2;
										addCameraBits(2097150);
									}
									break;
								case 2:
									if (isPressed(32)) {
										GameEngine.keyRepeatCount = 7;
									}
									break;
								case 7:
									if ((GameEngine.flags3 & 0x10) == 0) {
										clearActiveKey(fg);
									}
									break;
								default:
									break;
							}
						}
					}
					// pageIndex is cleared before the object updates and checked right after them.
					GameEngine.pageIndex = 0;
					// Actors before firstObjectIndex are not updated here.
					for (int i = GameEngine.spriteCount; i < GameEngine.frameCount; i++) {
						GameEngine.objects[i].update2();
					}
					if (GameEngine.pageIndex > 0) {
						if (Sprite.cannotRevive()) {
							showAction(318, 1, 289, 1, 2);
						}
						else if (GameEngine.resourceCounts[5] < GameEngine.pageIndex) {
							showAction(318, 1, 289, 1, 2);
						}
					}
					GameEngine.display.runFrames();
					stepCamera();
					updateView();
					processInput();
					switch (GameEngine.eventX) {
						case 0:
							if (hasFlag(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
								break;
							}
							handleSlot(0, 2, 3);
							if (hasFlag(2) && GameEngine.resourceCounts[0] > 0) {
								handleSlot(2, 1, 2);
							}
							break;
						case 1:
						case 2:
							if (hasFlag(0) && GameEngine.player.byteStats[2] <= 31 && GameEngine.player.byteStats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								handleSlot(0, 1, 3);
							}
							else {
								handleSlot(0, 2, 3);
								if (!GameEngine.player.isBuilding() && !GameEngine.player.isReloading()) {
									if (hasFlag(1) && GameEngine.opponent != null && GameEngine.opponent.kind == 33 && GameEngine.resourceCounts[4] > 0) {
										handleSlot(1, 1, 2);
									}
									else if (hasFlag(4) && (GameEngine.player.intStats[10] & 0x4000) != 0) {
										handleSlot(4, 1, 2);
									}
								}
							}
							// Modes 2 and 4 end after 10 ticks of modeTimer. If the earlier mode
							// was 1, input is cancelled instead.
							if (GameEngine.eventX == 2 && GameEngine.eventY >= 10) {
								if (GameEngine.lastMode2 == 1) {
									restartMode();
									break;
								}
								applyMode(0);
							}
							break;
						case 4:
							if (GameEngine.eventY >= 10) {
								if (GameEngine.lastMode2 == 1) {
									restartMode();
									break;
								}
								applyMode(GameEngine.lastMode2);
							}
							break;
						default:
							break;
					}
					GameEngine.eventY++;
					for (int slot = 0; slot < 3; slot++) {
						if (GameEngine.activeIds[slot] != -1 && GameEngine.activeTypes[slot] == 1) {
							int id = GameEngine.activeIds[slot];
							int kind = GameEngine.rowFlags[slot];
							int[] data = GameEngine.activeData[slot];
							boolean rq = true;
							switch (kind) {
								case 1:
									// data holds groups of four ints: tag, id, required, current.
									// Only tag-4 groups are tested. Once every condition holds,
									// routeLengths is set to 10 and counts down one per tick, so
									// the slot reaches state 2 ten ticks later.
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int required = data[k + 2];
												if (data[k + 3] < required) {
													rq = false;
													break;
												}
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 4:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4 && data[k + 3] != 1) {
												rq = false;
												break;
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 7:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int act = data[k + 1];
												int required = data[k + 2];
												// A counter is raised on every tick that sees the
												// matching event. Because the scan stops at the
												// first unmet entry, entries after it are not
												// counted on that tick.
												if (GameEngine.lastEvent == 2 && act == GameEngine.eventTarget) {
													data[k + 3]++;
												}
												if (data[k + 3] < required) {
													rq = false;
													break;
												}
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 8:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int uid = data[k + 1];
												// The stored requirement is scaled by 100. For
												// example, 3 needs attackLevel of at least 300.
												int val2 = data[k + 2] * 100;
												switch (uid) {
													case 0:
														if (GameEngine.attackLevel < val2) {
															rq = false;
														}
														break;
													case 1:
														if (GameEngine.defenseLevel < val2) {
															rq = false;
														}
														break;
													case 2:
														if (GameEngine.keyCount < val2) {
															rq = false;
														}
														break;
													default:
														break;
												}
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 13:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4 && data[k + 3] != 1) {
												rq = false;
												break;
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								// Unlike the other kinds, this one has no ten-tick countdown. The
								// slot reaches state 2 on the first tick all listed units match.
								// findUnitById must find every listed id.
								case 16:
									for (int k = 0; k < data.length; k += 4) {
										Sprite uobj;
										if (data[k] == 4 && (uobj = findUnitById(data[k + 1])).shortStats[6] != uobj.shortStats[9]) {
											rq = false;
											break;
										}
									}
									if (rq) {
										setActiveState(slot, id, 2);
									}
									break;
								case 17:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int required = data[k + 2];
												if (data[k + 3] < required) {
													rq = false;
													break;
												}
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 18:
									if (GameEngine.bufferRow[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int rid = data[k + 1];
												int required = data[k + 2];
												if (GameEngine.resourceCounts[rid] < required) {
													rq = false;
													break;
												}
											}
										}
										if (rq) {
											GameEngine.bufferRow[slot] = 10;
										}
										break;
									}
									GameEngine.bufferRow[slot]--;
									if (GameEngine.bufferRow[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								default:
									break;
							}
						}
					}
					GameEngine.actionTimer++;
					GameEngine.idleCount++;
					// At most one message is shown per tick. The text ids are 545+bit and 563+bit,
					// so bit 3 uses 548 and 566. Since idleCount resets after each message, bits
					// above 6 wait until more than 10 ticks have passed.
					if (GameEngine.messageFlags != 0) {
						int bit = 0;
						while (bit < 18) {
							// shortly after a message only the first seven entries may show
							if (GameEngine.idleCount <= 10 && bit > 6 || (GameEngine.messageFlags & 1 << bit) == 0) {
								bit++;
								continue;
							}
							RenderTarget message = new RenderTarget(200, 0);
							if (bit != Integer.MIN_VALUE) {
								RenderTarget textTitle = TextRenderer.getText(bit + 545, null);
								message.append(textTitle);
								message.append(" : ");
								message.append(TextRenderer.getText(bit + 563, textTitle));
								showBuffer(message, 1, 582);
							}
							GameEngine.messageFlags &= ~(1 << bit);
							GameEngine.idleCount = 0;
							break;
						}
					}
					advanceTimer();
					return;
				}
				case 14: {
					stepCamera();
					updateView();
					processInput();
					advanceTimer();
					return;
				}
				case 16: {
					break;
				}
				case 18: {
					if (isReleased(8912992)) {
						if (isReleased(32)) {
							resetSession();
							deleteSaveStore();
							GameEngine.eventTimer = 0;
						}
						resetInput(0);
						setState(16);
					}
					return;
				}
				case 19: {
					if (GameEngine.animation.isRunning()) {
						GameEngine.animation.step();
						break;
					}
					setState(7);
					break;
				}
				case 20: {
					if (isReleased(8912960)) {
						resetInput(0);
						setState(7);
					}
					handleSlider();
					return;
				}
				case 22: {
					// The timer is clamped at 0, so a large timeStep cannot make it negative.
					if ((GameEngine.splashTimer = Math.max(GameEngine.splashTimer - GameEngine.frameDelta, 0)) == 0 || isReleased(4144)) {
						GameEngine.display.clearBlocks();
						GameEngine.display.clearFrames();
						GameEngine.display.resetRegisters();
						SDKMIDlet.a();
						resetInput(0);
					}
					scrollList();
					return;
				}
				// One widget is released per tick. A throwing release skips the increment and
				// repeats. On reaching progressMax the menu opens with no level marked loaded.
				case 23: {
					if (GameEngine.animation == null) {
						openMoreGames();
					}
					try {
						releaseNextWidget();
						GameEngine.hudCount++;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					if (GameEngine.hudCount == GameEngine.progressMax) {
						GameEngine.hudCount = GameEngine.progressMax;
						setState(7);
						GameEngine.currentStep = Integer.MIN_VALUE;
						GameEngine.pendingMode = 7;
						GameEngine.menuSkip = 0;
						GameEngine.ignoreInput = false;
					}
					return;
				}
				case 24: {
					if (isReleased(8912960)) {
						resetInput(0);
						setState(7);
						return;
					}
					handleSlider();
					return;
				}
				case 25: {
					return;
				}
				// Mode 1 counts up and switches after more than 10 ticks, keeping the mode set
				// only when entering state 13. Mode 2 counts down to 0, and entering 13 enables
				// flag 2.
				case 26: {
					stepCamera();
					updateView();
					advanceTimer();
					if (GameEngine.lastAxis == 1) {
						if (++GameEngine.targetIndex > 10) {
							if (GameEngine.targetDepth != 13) {
								GameEngine.lastAxis = 0;
							}
							setState(GameEngine.targetDepth);
						}
						return;
					}
					if (GameEngine.lastAxis == 2 && --GameEngine.targetIndex <= 0) {
						GameEngine.lastAxis = 0;
						if (GameEngine.targetDepth == 13) {
							enableFlag(2);
						}
						setState(GameEngine.targetDepth);
					}
					return;
				}
				default: {
					return;
				}
			}
			// Only states 16 and 19 break out of the switch to reach this pause handling. Every
			// other state returns first.
			if (isReleased(8912960)) {
				syncRecordStore(0, true);
				resetInput(0);
				GameEngine.eventTimer = 0;
				setState(7);
			}
			handleMenuInput();
			resetInput(0);
			return;
		}
		catch (Exception e) {
		}
	}

	/**
	 * The clip is reset first so the clear covers the whole screen whatever clip was left.
	 */
	private static void clearBackground() {
		GameEngine.canvas.blitTo(0, 0, Canvas2.screenWidth, Canvas2.screenHeight);
		GameEngine.canvas.setThickness(0);
		GameEngine.canvas.clearRect(0, 0, Canvas2.screenWidth, Canvas2.screenHeight);
	}

}
