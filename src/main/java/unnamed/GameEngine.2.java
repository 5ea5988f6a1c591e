package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameEngine implements Tickable, Drawable, InputListener
{
	private static boolean enabled = false;
	private static int timeStep;
	private static GameEngine engine;
	static int keyMask2;
	private static int cursorCol;
	private static int menuCount;
	private static long lastSaveTime;
	static long elapsedTime = 0L;
	private static int frameCount;
	private static int loadPhase;
	private static int state;
	private static int lastKey;
	private static int stateTimer;
	private static boolean forceRepaint = false;
	private static Skin currentScreen;
	private static Graphics2 activeMenu;
	private static boolean loaded;
	private static final String[] optionNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
	static int scrollX;
	static int scrollY;
	private static boolean forceRedraw;
	private static int startX = View.bufferWidth;
	private static int startY = View.bufferHeight;
	private static int bufferIndex;
	private static int frameCounter2;
	private static int cursorY;
	private static int anchorX;
	private static int delayTimer;
	private static int lastAction;
	/**
	 * objects holds at most 320 actors.
	 */
	private static PendingBlit[] tileCache = new PendingBlit[24];
	private static int mapWidth2;
	private static int mapHeight2;
	/**
	 * Four ints per region, so eight regions.
	 */
	private static int[] objectRecords = new int[32];
	private static byte[] byteBuffer = new byte[8];
	private static int regionCount = 0;
	static Unit[] objects = new Unit[320];
	static int objectCount = 0;
	static int firstActive = 0;
	private static int firstObjectIndex = 0;
	private static Unit[] pending = null;
	private static int pendingCount = 0;
	static Unit player;
	static Unit cursorSprite;
	static Unit targetSprite;
	static Unit hoverSprite;
	private static int savedPhase;
	private static int savedPhaseB;
	private static int savedPhaseC;
	private static int[] flags2 = new int[4];
	static int flags3;
	private static int pendingState = -1;
	private static short[] itemIconAltIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511,
			512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
			532, 533, 316};
	static byte[] resourceCounts = new byte[41];
	private static int bonusPoints = 0;
	private static boolean actionLocked = false;
	private static TextBuffer scratchText = new TextBuffer();
	private static int selectedIndex = -1;
	static int spawnCount = 0;
	private static int bannerHeight = 0;
	private static int fadeTarget = 0;
	public static int pageCount;
	private static boolean[] selectedFlags;
	static int attackLevel;
	static int defenseLevel;
	static int keyCount;
	private static boolean ignoreInput;
	private static boolean soundOn = false;
	private static int waitCounter;
	private static int nextState;
	private static int transitionMode;
	private static int hudCount = 0;
	private static int progressMax = 0;
	public static int newHits = 0;
	/**
	 * Two entries per menu kind, for the four kinds in menuItemIds.
	 */
	private static short[] keyBindings = {297, 280, 297, 287, 297, 287, 581, 287};
	private static short[][] menuItemIds = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
			{321, 322, 323, 324, 325, 326, 327},
			{545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
	private static int menuIndex;
	private static int menuSkip;
	private static int scrollIcon;
	private static boolean showBonus;
	private static int[] menuKind = new int[4];
	private static int[] menuCursor = new int[4];
	private static int[] frameTable = new int[91];
	private static int[] rowA;
	private static int[] rowB;
	private static int[] rowC;
	private static int[] palette;
	public static int hitIndex;
	private static int savedSlot;
	private static TextBuffer listFont;
	public static Object fontNormal;
	private static Object fontSelected;
	private static Object fontHighlight;
	private static Object canvasHandle;
	private static Object disabledFont;
	private static short[] tileIds;
	private static byte[] tileTypes;
	static Sprite[] sprites;
	private static int pendingCount2;
	private static short[] stageTable;
	private static int currentLevel;
	private static int lastMapRow;
	private static int clearedStages;
	private static int currentStep;
	private static int recordIndex;
	private static int recordX;
	private static int recordY;
	private static int tileCount;
	private static short[] tileBuffer;
	private static byte[] mapData;
	private static int tilesPerRow;
	private static int tilesPerCol;
	private static int tileTotal;
	static int mapPixelW;
	static int mapPixelH;
	private static byte[] collisionFlags;
	private static int collisionStride;
	private static int tilesY;
	private static int focusWidget;
	public static ActionScriptVm display;
	private static int hitCount2;
	private static byte[][] cachedPaths;
	private static byte[] cachedLengths;
	private static short spriteLimit;
	public static int pointerX;
	public static int pointerY;
	public static int pointerW;
	private static int eventCount;
	static int gameMode;
	private static int lastMode;
	static int modeTimer;
	static boolean dirtyScreen;
	static int[] activeIds;
	static int[] activeTypes;
	private static int[] activeParams;
	private static int[][] activeData;
	private static int[] routeLengths;
	private static int eventPending;
	private static int eventTarget;
	private static int tickCount;
	static int frameCounter;
	static int rangeIndex;
	private static byte flags;
	private static Hud gameDisplay;
	private static int eventTimer;
	public static int cameraX;
	static int activeKeys;
	private static Unit currentItem;
	private static Unit pendingItem;
	private static TextBuffer pendingBuffer;
	private static int keyMask;
	static int actionMode;
	private static int frameCounter3;
	private static int pulse;
	private static int prevX;
	private static int prevY;
	public static int bonus;
	public static int eventFlags;
	private static int messageFlags;
	private static int idleCount;
	private static Animation animator;

	/**
	 * Runs one tick of the current state. Exceptions are dropped so a failing tick does not stop
	 * the loop. In play states scene 4 runs first with the display in mode 1.
	 */
	private static synchronized void runStateMachine() {
		try {
			GameEngine.forceRepaint = false;
			GameEngine.frameCount++;
			GameEngine.loadPhase++;
			if (isPlayState()) {
				GameEngine.gameDisplay.setMode(1);
				runScene(4, true);
				GameEngine.gameDisplay.setMode(0);
			}
			switch (GameEngine.state) {
				case 0: {
					GameEngine.currentScreen = TextRenderer.load(GameEngine.startX, GameEngine.startY);
					GameEngine.delayTimer = GameEngine.startX;
					GameEngine.lastAction = GameEngine.startY;
					GameEngine.activeMenu = GameEngine.currentScreen.getGraphics();
					// tileIds and sprites must each hold at least 80 entries.
					for (int i = 0; i < 80; i++) {
						GameEngine.sprites[i] = new Sprite(GameEngine.tileIds[i]);
					}
					// little-endian 32-bit values
					byte[] data = RecordReader.readRecord(74);
					// frameTable has 91 entries, so record 74 must hold at least 364 bytes. For
					// example, bytes 01 02 00 00 give 513.
					int j = 0;
					int dp = 0;
					while (j < GameEngine.frameTable.length) {
						GameEngine.frameTable[j] = data[dp] & 0xFF | (data[dp + 1] & 0xFF) << 8 | (data[dp + 2] & 0xFF) << 16
								| (data[dp + 3] & 0xFF) << 24;
						j++;
						dp += 4;
					}
					TextRenderer.load(Assets.load("/hdr"));
					GameEngine.listFont = new TextBuffer("");
					byte[] dataFont = RecordReader.readRecord(76);
					byte[] data2 = RecordReader.readRecord(75);
					// canvasHandle starts as the normal font and is replaced by the second font
					// set below.
					GameEngine.canvasHandle = GameEngine.fontNormal = TextRenderer.load(TextRenderer.createTable(dataFont, dataFont.length), data2);
					TextRenderer.load(GameEngine.fontNormal);
					GameEngine.disabledFont = GameEngine.fontSelected = TextRenderer.load(decodeFont(dataFont, RecordReader.readRecord(77)));
					GameEngine.fontHighlight = TextRenderer.load(decodeFont(dataFont, RecordReader.readRecord(78)));
					byte[] dataFont2 = RecordReader.readRecord(80);
					byte[] data3 = RecordReader.readRecord(79);
					TextRenderer.load(GameEngine.canvasHandle = TextRenderer.load(TextRenderer.createTable(dataFont2, dataFont2.length), data3));
					GameEngine.disabledFont = TextRenderer.load(decodeFont(dataFont2, RecordReader.readRecord(81)));
					createAnimator();
					// If a load throws, the remaining sprite setup here is skipped and startup
					// still continues.
					try {
						RecordReader dr2 = new RecordReader(82);
						GameEngine.sprites[0].load(dr2);
						dr2.close();
						RecordReader dr3 = new RecordReader(83);
						GameEngine.sprites[1].load(dr3);
						dr3.close();
						GameEngine.sprites[17].setFrame(130);
					} catch (Exception ex) {
					}
					GameEngine.flags |= 2;
					syncRecordStore(0, false);
					GameEngine.savedSlot = TextRenderer.nextSlot(GameEngine.savedSlot);
					setState(1);
					return;
				}
				case 1: {
					if ((GameEngine.stateTimer -= GameEngine.timeStep) <= 0) {
						setState(2);
						return;
					}
					return;
				}
				case 2: {
					if ((GameEngine.stateTimer -= GameEngine.timeStep) <= 0) {
						setState(5);
						return;
					}
					return;
				}
				case 3: {
					GameEngine.stateTimer -= GameEngine.timeStep;
					// Leaves on release of 4112 or when the timer runs out, whichever comes first.
					if (!isReleased(4112) && GameEngine.stateTimer > 0) {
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
							TextRenderer.setBank(GameEngine.savedSlot);
							TextRenderer.setLayer(8);
						}
						else if (GameEngine.hudCount == 1) {
							GameEngine.gameDisplay.attachTo(GameEngine.engine);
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
						applyStartChoice(isReleased(32));
						resetInput(0);
						setState(23);
					}
					return;
				}
				case 7: {
					TextRenderer.load(GameEngine.canvasHandle);
					int lineHeight = TextRenderer.getWidth() + 4;
					if (isHeld(4112)) {
						if (GameEngine.showBonus) {
							return;
						}
						resetInput(0);
						handleCommand(GameEngine.menuItemIds[GameEngine.menuKind[GameEngine.menuIndex]][GameEngine.menuCursor[GameEngine.menuIndex]]);
					}
					else if (isReleased(33283)) {
						if (GameEngine.showBonus || GameEngine.menuKind[GameEngine.menuIndex] == 2 && GameEngine.clearedStages <= 1) {
							return;
						}
						// lineHeight is the font value plus 4, so with viewWidth 176 and
						// lineHeight 20, 8 entries fit.
						int visibleItems = Constants.viewWidth / lineHeight;
						int count = GameEngine.menuItemIds[GameEngine.menuKind[GameEngine.menuIndex]].length;
						int dir = isReleased(513) ? -1 : 1;
						// Moving up from the first entry of a list longer than the window sets the
						// cursor to count, so the modulo below lands on the last entry, with the
						// window scrolled to the end. For example, count 18 and 8 visible give
						// skip 10 and cursor 17.
						if (count > visibleItems && GameEngine.menuCursor[GameEngine.menuIndex] == 0 && dir < 0) {
							GameEngine.menuSkip = count - visibleItems;
							GameEngine.menuCursor[GameEngine.menuIndex] = count;
						}
						// Adding count keeps the left side non-negative, so Java's % stays in
						// 0..count-1. For example, cursor 0, dir -1, count 6 gives 5.
						GameEngine.menuCursor[GameEngine.menuIndex] = (dir + GameEngine.menuCursor[GameEngine.menuIndex] + count) % count;
						// skip entries that are hidden or not available
						for (short sym = GameEngine.menuItemIds[GameEngine.menuKind[GameEngine.menuIndex]][GameEngine.menuCursor[GameEngine.menuIndex]]; sym < 0 || sym == 279 && !GameEngine.animator.isAvailable()
								|| sym == 281 && GameEngine.lastMapRow == -1 || sym == 319 && GameEngine.clearedStages <= 0 || GameEngine.menuKind[GameEngine.menuIndex] == 2 && isEnabledBit(sym - 321); sym = GameEngine.menuItemIds[GameEngine.menuKind[GameEngine.menuIndex]][GameEngine.menuCursor[GameEngine.menuIndex]]) {
							GameEngine.menuCursor[GameEngine.menuIndex] = (dir + GameEngine.menuCursor[GameEngine.menuIndex] + count) % count;
						}
						if (GameEngine.menuCursor[GameEngine.menuIndex] >= count && dir < 0) {
							GameEngine.menuSkip = GameEngine.menuCursor[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.menuCursor[GameEngine.menuIndex] >= visibleItems && dir > 0) {
							GameEngine.menuSkip = GameEngine.menuCursor[GameEngine.menuIndex] + 1 - visibleItems;
						}
						else if (GameEngine.menuCursor[GameEngine.menuIndex] < GameEngine.menuSkip) {
							GameEngine.menuSkip = GameEngine.menuCursor[GameEngine.menuIndex];
						}
						resetInput(0);
					}
					else if (isReleased(8912992)) {
						// Two bindings per menu kind, picked by whether input 8912960 was
						// released. 297 acts on the highlighted entry, other positive values are
						// run as commands, and anything else does nothing.
						short sym = GameEngine.keyBindings[(GameEngine.menuKind[GameEngine.menuIndex] << 1) + (isReleased(8912960) ? 1 : 0)];
						resetInput(0);
						if (sym == 297) {
							handleCommand(GameEngine.menuItemIds[GameEngine.menuKind[GameEngine.menuIndex]][GameEngine.menuCursor[GameEngine.menuIndex]]);
						}
						else if (sym > 0) {
							handleCommand(sym);
						}
					}
					Sprite head = GameEngine.sprites[2];
					GameEngine.scrollIcon = ++GameEngine.scrollIcon % head.countFrames(0);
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
						GameEngine.gameDisplay.reset();
						// stageTable holds nine shorts per level, and entry 3 is the stage
						// entered. For example, level 2 reads index 21.
						enterStage(GameEngine.stageTable[GameEngine.currentLevel * 9 + 3], false);
					}
					drawCursor();
					return;
				}
				case 11: {
					try {
						// loadPhase is raised at the start of every call, so each branch here runs
						// on its own tick.
						if (GameEngine.loadPhase == 0) {
							// Integer.MIN_VALUE in currentStep marks that no level is loaded yet
							// (set in state 23). Only a loaded level is released and saved.
							if (GameEngine.currentStep != Integer.MIN_VALUE) {
								releaseLevel();
								syncSaveBlock(true);
							}
							GameEngine.currentStep = GameEngine.recordIndex;
							clearSprites();
							GameEngine.hudCount = 5;
							return;
						}
						if (GameEngine.loadPhase == 1) {
							for (int i = 0; i < 80; i++) {
								Sprite sprite;
								if ((sprite = GameEngine.sprites[i]) != null) {
									sprite.update();
								}
							}
							System.gc();
							int recordStart = GameEngine.recordX;
							try {
								RecordReader dr4 = new RecordReader(recordStart);
								GameEngine.focusWidget = GameEngine.tileTypes[dr4.read()];
								// The tile count is an unsigned byte, so 0..255 shorts follow.
								GameEngine.tileBuffer = new short[GameEngine.tileCount = dr4.read() & 0xFF];
								for (int j = 0; j < GameEngine.tileCount; j++) {
									GameEngine.tileBuffer[j] = dr4.readShort();
								}
								GameEngine.tilesPerRow = dr4.read() & 0xFF;
								GameEngine.tilesPerCol = dr4.read() & 0xFF;
								GameEngine.tileTotal = GameEngine.tilesPerRow * GameEngine.tilesPerCol;
								// Tiles are 32 pixels square. For example, 20 tiles per row gives
								// a map 640 pixels wide.
								GameEngine.mapPixelW = GameEngine.tilesPerRow << 5;
								GameEngine.mapPixelH = GameEngine.tilesPerCol << 5;
								int pixW = GameEngine.mapPixelW;
								int pixH = GameEngine.mapPixelH;
								GameEngine.mapWidth2 = pixW - View.viewX;
								GameEngine.mapHeight2 = pixH - View.viewY;
								// Map data holds two bytes per tile.
								GameEngine.mapData = Assets.load(dr4, GameEngine.tileTotal << 1, new byte[GameEngine.tileTotal << 1]);
								// The collision grid has 4 cells per tile on each axis, which
								// makes them 8-pixel cells. For example, a 20x15 tile map gives an
								// 80x60 grid of 4800 bytes.
								GameEngine.collisionStride = GameEngine.tilesPerRow << 2;
								GameEngine.tilesY = GameEngine.tilesPerCol << 2;
								clearBytes(GameEngine.collisionFlags = new byte[GameEngine.collisionStride * GameEngine.tilesY]);
								dr4.close();
							}
							catch (Exception ex) {
							}
							GameEngine.hudCount = 10;
							return;
						}
						if (GameEngine.loadPhase == 2) {
							int recordPos = GameEngine.recordY;
							try {
								boolean playerCreated = false;
								RecordReader dr4 = new RecordReader(recordPos);
								Item iscr = new Item();
								// The cached state is restored only when entering play (lastKey
								// 13) and a cache exists for this step.
								boolean restoreState = GameEngine.lastKey == 13 && GameEngine.cachedPaths[GameEngine.currentStep] != null;
								if (restoreState) {
									iscr.load(GameEngine.cachedPaths[GameEngine.currentStep]);
								}
								GameEngine.spriteLimit = 0;
								while (dr4.available() > 0) {
									int ut;
									switch (ut = dr4.read() & 0xFF) {
										case 0: {
											// Only the first type-0 record becomes the player and
											// sets the saved position. Later ones are still read
											// so the stream stays aligned, then discarded.
											Unit p = newActor(0).read(dr4);
											if (GameEngine.player == null) {
												playerCreated = true;
												GameEngine.player = p;
												GameEngine.savedPhase = p.x;
												GameEngine.savedPhaseB = GameEngine.player.y;
												GameEngine.savedPhaseC = GameEngine.player.stats[0];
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
											if (ml > GameEngine.collisionStride) {
												ml = GameEngine.collisionStride;
											}
											if (mr > GameEngine.collisionStride) {
												mr = GameEngine.collisionStride;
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
											int mi = mt * GameEngine.collisionStride + ml;
											int mj = GameEngine.collisionStride + ml - mr;
											while (mt < mb) {
												int ii = ml;
												while (ii < mr) {
													GameEngine.collisionFlags[mi] = msfl;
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
											GameEngine.objectRecords[av++] = sx - View.viewX;
											GameEngine.objectRecords[av++] = sy - View.viewY;
											GameEngine.objectRecords[av++] = tx;
											GameEngine.objectRecords[av] = ty;
											GameEngine.regionCount++;
											continue;
										}
										default: {
											Unit ro;
											addActor(ro = newActor(ut).read(dr4));
											// Spawned actors are numbered from 1 in file order.
											// When restoring, their state is read from the cached
											// stream in that same order, so the order of records
											// and the cache must match.
											if (ro.isSpawned()) {
												ro.spawnOrder = ++GameEngine.spriteLimit;
												if (restoreState) {
													ro.readState(iscr);
												}
											}
											// Records the index of the first actor not of the
											// listed types. firstObjectIndex, checked next, also
											// counts types 7 and 52. The update loop in state 13
											// starts there.
											if (GameEngine.firstActive == 0 && ut != 3 && ut != 15 && ut != 7 && ut != 50 && ut != 52
													&& ut != 14 && ut != 53) {
												GameEngine.firstActive = GameEngine.objectCount - 1;
											}
											if (GameEngine.firstObjectIndex == 0 && ut != 3 && ut != 15 && ut != 50 && ut != 14 && ut != 53) {
												GameEngine.firstObjectIndex = GameEngine.objectCount - 1;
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
										addActor(newActor(iscr.readByte()).readState(iscr));
									}
									iscr.reset();
								}
								// When the player already existed, it goes to the unit named by
								// flags2[0] if that is positive. Setting flags2[0] to -1 then uses
								// that target up.
								if (!playerCreated) {
									if (GameEngine.flags2[0] > 0) {
										Unit eunit;
										if ((eunit = findUnitById(GameEngine.flags2[0])) != null) {
											GameEngine.savedPhase = eunit.x;
											GameEngine.savedPhaseB = eunit.y;
											GameEngine.savedPhaseC = eunit.stats[0];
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
									if (GameEngine.pending[j] != null) {
										Unit obj_to_add;
										// Carried-over type 9 actors are placed at the unit in
										// flags2[1] or flags2[2], chosen by stats[2]. They fall
										// back to the player's position.
										if ((obj_to_add = GameEngine.pending[j]).type == 9) {
											int refid = (obj_to_add.stats[2] == 0) ? 1 : 2;
											Unit entity5;
											if ((entity5 = findUnitById(GameEngine.flags2[refid])) != null) {
												obj_to_add.setPosition(entity5.x, entity5.y);
												obj_to_add.setAngle(entity5.stats[0]);
											}
											else {
												obj_to_add.setPosition(GameEngine.player.x, GameEngine.player.y);
											}
										}
										addActor(obj_to_add);
									}
								}
								// Clearing pending keeps carried-over actors from being added
								// again on the next load.
								GameEngine.pending = null;
								GameEngine.pendingCount = 0;
								GameEngine.forceRedraw = true;
							}
							catch (Exception ex) {
							}
							advanceLoad(2);
							GameEngine.hudCount = 15;
							return;
						}
						if (GameEngine.loadPhase < 3 + GameEngine.pendingCount2) {
							releaseNextWidget();
							// hudCount serves as a percentage: 5, 10, 15, then 15..95 across
							// widgets, then 100. For example, with 4 widgets and loadPhase 5 it is
							// 15+80*2/4 = 55. With no widgets this branch is never entered, so the
							// division cannot run.
							GameEngine.hudCount = 15 + 80 * (GameEngine.loadPhase - 3) / GameEngine.pendingCount2;
							return;
						}
						if (GameEngine.loadPhase == 3 + GameEngine.pendingCount2) {
							for (int j = 0; j < GameEngine.objectCount; j++) {
								GameEngine.objects[j].resetState();
							}
							GameEngine.cameraX = 0;
							clearTutorial(-1);
							// A play load adds the player, target and hover sprites after all
							// level actors. Other loads only center the view.
							if (GameEngine.lastKey == 13) {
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
									restoreSave(true);
								}
								syncRecordStore(0, true);
								GameEngine.display.runFrames();
								resetTarget();
								computePath();
							}
							else {
								centerOn(View.screenWidth / 2, View.screenHeight / 2);
							}
							GameEngine.hudCount = 100;
							GameEngine.dirtyScreen = false;
							return;
						}
						if (GameEngine.loadPhase == 4 + GameEngine.pendingCount2) {
							setScreen(false, GameEngine.lastKey);
						}
						return;
					}
					catch (Exception ex) {
						return;
					}
				}
				case 12: {
					GameEngine.player.setPosition(GameEngine.savedPhase, GameEngine.savedPhaseB, GameEngine.savedPhaseC);
					setScreen(false, 13);
					return;
				}
				case 13: {
					GameEngine.frameCounter3++;
					// tutorial steps, one bit each
					steps: for (int i = 0; i < 23; i++) {
						int fg;
						if (isTutorialPending(fg = 1 << i)) {
							switch (fg) {
								case 2:
									if (GameEngine.cursorSprite != null && GameEngine.cursorSprite.type == 2) {
										queueEvent(2, 583, 0);
										if ((GameEngine.currentItem = GameEngine.cursorSprite) == null) {
											clearTutorial(fg);
											break steps;
										}
										(GameEngine.pendingItem = newActor(5)).spriteId = 62;
										GameEngine.pendingItem.setMode(1);
										GameEngine.pendingItem.x = GameEngine.currentItem.x;
										GameEngine.pendingItem.y = GameEngine.currentItem.y;
										GameEngine.pendingItem.facing = 2;
										addActor(GameEngine.pendingItem);
									}
									break;
								case 4:
									if (GameEngine.player.kind == 6 && GameEngine.player.extras[2] == 18) {
										queueEvent(4, 584, 0);
									}
									break;
								case 32:
									if (GameEngine.gameMode == 1 && GameEngine.player.stats[2] <= 62) {
										queueEvent(32, 587, 0);
									}
									break;
								case 64:
									if (GameEngine.gameMode == 0 && GameEngine.player.stats[2] <= 62 && GameEngine.selectedIndex == 0) {
										queueEvent(64, 589, 0);
									}
									break;
								case 128:
									if (GameEngine.gameMode == 1 && GameEngine.player.stats[2] <= 62 && GameEngine.selectedIndex == 1) {
										queueEvent(128, 590, 0);
									}
									break;
								case 256:
									if (!GameEngine.soundOn && GameEngine.gameMode == 1 && GameEngine.player.stats[2] <= 62 && GameEngine.resourceCounts[3] > 0) {
										queueEvent(256, 591, 0);
									}
									break;
								case 1024:
									if (GameEngine.gameMode == 3 && GameEngine.resourceCounts[1] > 0 && GameEngine.cursorSprite != null && GameEngine.cursorSprite.type == 12) {
										queueEvent(1024, 593, 0);
									}
									break;
								case 2048:
									if (GameEngine.gameMode == 1 && GameEngine.cursorSprite != null && GameEngine.cursorSprite.type == 12) {
										queueEvent(2048, 594, 0);
									}
									break;
								case 4096:
									if (GameEngine.selectedIndex == 2) {
										queueEvent(4096, 595, 0);
									}
									break;
								case 65536:
									if (GameEngine.gameMode == 0) {
										queueEvent(65536, 599, 0);
									}
									break;
								case 524288:
									if (GameEngine.gameMode == 0 && GameEngine.bonusPoints >= 100) {
										queueEvent(524288, 602, 0);
									}
									break;
								default:
									break;
							}
						}
						else if ((GameEngine.activeKeys & fg) != 0) {
							switch (fg) {
								case 1:
									GameEngine.keyMask = 0;
									if (GameEngine.pointerX != Integer.MIN_VALUE && GameEngine.pointerY >= 0 && GameEngine.pointerW >= 0) {
										int angle;
										// angleSector gives a sector 0..7. dir1 is that sector
										// rounded down to even. An odd sector also sets the next
										// even one, wrapping 8 to 0. For example, sector 3 gives
										// dir1 2 and dir2 4, and sector 7 gives dir1 6 and dir2 0.
										int dir1 = (angle = angleSector(GameEngine.pointerY - GameEngine.player.x, GameEngine.pointerW - GameEngine.player.y)) / 2 << 1;
										int dir2 = -1;
										if ((angle & 1) != 0) {
											dir2 = (angle + 1) % 8;
										}
										// Minus binds tighter than &, so the index is (5 - dir/2)
										// & 3. For example, dir1 2 gives (5-1)&3 = 0 and dir2 4
										// gives (5-2)&3 = 3.
										GameEngine.keyMask |= Unit.DIRECTIONS[5 - (dir1 >> 1) & 3];
										if (dir2 != -1) {
											GameEngine.keyMask |= Unit.DIRECTIONS[5 - (dir2 >> 1) & 3];
										}
									}
									continue;
								case 2:
									if (isHeld(4112) && GameEngine.cursorSprite == GameEngine.currentItem) {
										completeTutorial(2);
									}
									continue;
								case 4:
									if (GameEngine.player.kind == 6 && GameEngine.player.extras[2] == 18) {
										if (GameEngine.pendingBuffer != null) {
											drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
											GameEngine.pendingState = 0;
											GameEngine.keyMask2 = 0;
											GameEngine.pendingBuffer = null;
										}
										if (GameEngine.cursorSprite != null && GameEngine.hitCount2 == GameEngine.cursorSprite.attributes[4]) {
											completeTutorial(4);
										}
									}
									continue;
								case 8:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 8;
												addPressedKey(197116);
												GameEngine.pulse = 0;
											}
											continue;
										case 8:
											if (GameEngine.cursorSprite == null) {
												clearTutorial(fg);
											}
											else if (GameEngine.player.kind == 6) {
												completeTutorial(fg);
											}
											if (isHeld(4112)) {
												if (GameEngine.pulse < 10) {
													GameEngine.pulse++;
												}
												continue;
											}
											GameEngine.pulse = 0;
											continue;
										default:
											continue;
									}
								case 16:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 8;
												addPressedKey(2088956);
												GameEngine.frameCounter3 = 0;
											}
											continue;
										case 8:
											if (GameEngine.currentItem != null) {
												int dx = GameEngine.currentItem.x - GameEngine.cursorSprite.x;
												int dy = GameEngine.currentItem.y - GameEngine.cursorSprite.y;
												// Completes when within 30 pixels, compared squared.
												// For example, dx 20 and dy 20 give 800.
												if (dx * dx + dy * dy < 900) {
													completeTutorial(fg);
												}
												continue;
											}
											completeTutorial(fg);
											continue;
										default:
											continue;
									}
								case 32:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.actionMode = 2;
												addPressedKey(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isFrozen()) {
												TextBuffer text = TextRenderer.buildText(588, GameEngine.pendingBuffer);
												GameEngine.pendingBuffer = text;
												drawText(text, 1, Integer.MIN_VALUE, 0);
												completeTutorial(32);
												continue;
											}
											if (GameEngine.gameMode == 1 && GameEngine.selectedIndex == 4) {
												if (isPressed(-131073)) {
													drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
												}
												continue;
											}
											clearTutorial(32);
											continue;
										default:
											continue;
									}
								case 64:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.actionMode = 2;
												addPressedKey(198140);
											}
											continue;
										case 2:
											if (GameEngine.selectedIndex != 0) {
												clearTutorial(64);
												continue;
											}
											if (isPressed(131072)) {
												completeTutorial(64);
												continue;
											}
											if (isPressed(-131073)) {
												drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
											}
											continue;
										default:
											continue;
									}
								case 128:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												drawText(GameEngine.pendingBuffer, 1, Integer.MIN_VALUE, 0);
												GameEngine.actionMode = 2;
												addPressedKey(198140);
											}
											continue;
										case 2:
											if (GameEngine.player.isMoving()) {
												completeTutorial(128);
												continue;
											}
											if (GameEngine.selectedIndex != 1) {
												clearTutorial(128);
												continue;
											}
											if (isPressed(-131073)) {
												flushText(GameEngine.pendingBuffer);
											}
											continue;
										default:
											continue;
									}
								case 256:
									if (GameEngine.pendingBuffer != null) {
										flushText(GameEngine.pendingBuffer);
										GameEngine.pendingBuffer = null;
									}
									completeTutorial(256);
									continue;
								case 1024:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 8;
												spawnWaypoint();
												addPressedKey(1032190);
											}
											continue;
										case 8:
											if (isPressed(43535)) {
												completeTutorial(fg);
											}
											continue;
										default:
											continue;
									}
								case 2048:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 8;
												addPressedKey(2097150);
												(GameEngine.pendingItem = newActor(5)).spriteId = 62;
												GameEngine.pendingItem.setMode(0);
												GameEngine.pendingItem.x = GameEngine.player.x;
												GameEngine.pendingItem.y = GameEngine.player.y;
												GameEngine.pendingItem.facing = 2;
												addActor(GameEngine.pendingItem);
											}
											continue;
										case 8:
											if (isPressed(128)) {
												GameEngine.frameCounter3 = 0;
												removeActor(GameEngine.pendingItem);
												GameEngine.actionMode = 9;
											}
											continue;
										case 9:
											// frameCounter3 rises once per tick in this state, so
											// this waits 10 ticks.
											if (GameEngine.frameCounter3 >= 10) {
												completeTutorial(fg);
											}
											continue;
										default:
											continue;
									}
								case 4096:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 2;
												addPressedKey(198140);
											}
											continue;
										case 2:
											if (GameEngine.gameMode != 3 && GameEngine.gameMode != 4) {
												if (GameEngine.selectedIndex != 2) {
													clearTutorial(4096);
													continue;
												}
												if (isPressed(-131073)) {
													flushText(GameEngine.pendingBuffer);
												}
												continue;
											}
											GameEngine.actionMode = 3;
											continue;
										case 3:
											if (isPressed(43535)) {
												completeTutorial(4096);
											}
											continue;
										default:
											continue;
									}
								case 8192:
									switch (GameEngine.actionMode) {
										case 1:
											addPressedKey(2097150);
											GameEngine.actionMode = 5;
											GameEngine.prevX = GameEngine.scrollX;
											GameEngine.prevY = GameEngine.scrollY;
											scrollTo(GameEngine.currentItem.x, GameEngine.currentItem.y);
											continue;
										case 4:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.pendingBuffer = null;
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.actionMode = 11;
												moveActor(GameEngine.player, 0, 0);
												completeTutorial(fg);
											}
											continue;
										case 5:
											// wait until the view stops scrolling
											if (GameEngine.scrollX == GameEngine.prevX && GameEngine.scrollY == GameEngine.prevY) {
												GameEngine.actionMode = 10;
												GameEngine.frameCounter3 = 0;
											}
											GameEngine.prevX = GameEngine.scrollX;
											GameEngine.prevY = GameEngine.scrollY;
											continue;
										case 10:
											// Holds for 6 ticks after scrolling stops.
											if (GameEngine.frameCounter3 >= 6) {
												GameEngine.actionMode = 4;
											}
											continue;
										default:
											continue;
									}
								case 16384:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.pendingBuffer = null;
												addPressedKey(2097150);
											}
											if ((GameEngine.flags3 & 2) == 0) {
												GameEngine.actionMode = 5;
												GameEngine.prevX = GameEngine.scrollX;
												GameEngine.prevY = GameEngine.scrollY;
												scrollTo(GameEngine.currentItem.x, GameEngine.currentItem.y);
											}
											continue;
										case 5:
											if (GameEngine.scrollX == GameEngine.prevX && GameEngine.scrollY == GameEngine.prevY) {
												GameEngine.actionMode = 10;
												GameEngine.frameCounter3 = 0;
											}
											GameEngine.prevX = GameEngine.scrollX;
											GameEngine.prevY = GameEngine.scrollY;
											continue;
										case 10:
											if (GameEngine.frameCounter3 >= 6) {
												moveActor(GameEngine.player, 0, 0);
												completeTutorial(fg);
											}
											continue;
										default:
											continue;
									}
								case 65536:
									switch (GameEngine.actionMode) {
										case 1:
											if (GameEngine.pendingBuffer != null) {
												flushText(GameEngine.pendingBuffer);
												GameEngine.actionMode = 2;
												addPressedKey(197118);
											}
											break;
										case 2:
											if (isPressed(32)) {
												completeTutorial(fg);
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
							switch (GameEngine.actionMode) {
								case 1:
									if (GameEngine.pendingBuffer != null) {
										flushText(GameEngine.pendingBuffer);
										GameEngine.actionMode = 2;
										addPressedKey(2097150);
									}
									break;
								case 2:
									if (isPressed(32)) {
										GameEngine.actionMode = 7;
									}
									break;
								case 7:
									if ((GameEngine.flags3 & 0x10) == 0) {
										completeTutorial(fg);
									}
									break;
								default:
									break;
							}
						}
					}
					// newHits is cleared before the object updates and checked right after them.
					GameEngine.newHits = 0;
					// Actors before firstObjectIndex are not updated here.
					for (int i = GameEngine.firstObjectIndex; i < GameEngine.objectCount; i++) {
						GameEngine.objects[i].update();
					}
					if (GameEngine.newHits > 0) {
						if (Unit.anyChanged()) {
							showNotice(318, 1, 289, 1, 2);
						}
						else if (GameEngine.resourceCounts[5] < GameEngine.newHits) {
							showNotice(318, 1, 289, 1, 2);
						}
					}
					GameEngine.display.runFrames();
					stepCamera();
					updateView();
					processInput();
					switch (GameEngine.gameMode) {
						case 0:
							if (hasFlag(0) && GameEngine.player.stats[2] <= 31 && GameEngine.player.stats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								setIndicator(0, 1, 3);
								break;
							}
							setIndicator(0, 2, 3);
							if (hasFlag(2) && GameEngine.resourceCounts[0] > 0) {
								setIndicator(2, 1, 2);
							}
							break;
						case 1:
						case 2:
							if (hasFlag(0) && GameEngine.player.stats[2] <= 31 && GameEngine.player.stats[5] == 0 && GameEngine.resourceCounts[2] > 0) {
								setIndicator(0, 1, 3);
							}
							else {
								setIndicator(0, 2, 3);
								if (!GameEngine.player.isMoving() && !GameEngine.player.isFrozen()) {
									if (hasFlag(1) && GameEngine.cursorSprite != null && GameEngine.cursorSprite.type == 33 && GameEngine.resourceCounts[4] > 0) {
										setIndicator(1, 1, 2);
									}
									else if (hasFlag(4) && (GameEngine.player.extras[10] & 0x4000) != 0) {
										setIndicator(4, 1, 2);
									}
								}
							}
							// Modes 2 and 4 end after 10 ticks of modeTimer. If the earlier mode
							// was 1, input is cancelled instead.
							if (GameEngine.gameMode == 2 && GameEngine.modeTimer >= 10) {
								if (GameEngine.lastMode == 1) {
									cancelInput();
									break;
								}
								applyMode(0);
							}
							break;
						case 4:
							if (GameEngine.modeTimer >= 10) {
								if (GameEngine.lastMode == 1) {
									cancelInput();
									break;
								}
								applyMode(GameEngine.lastMode);
							}
							break;
						default:
							break;
					}
					GameEngine.modeTimer++;
					for (int slot = 0; slot < 3; slot++) {
						if (GameEngine.activeIds[slot] != -1 && GameEngine.activeTypes[slot] == 1) {
							int id = GameEngine.activeIds[slot];
							int kind = GameEngine.activeParams[slot];
							int[] data = GameEngine.activeData[slot];
							boolean rq = true;
							switch (kind) {
								case 1:
									// data holds groups of four ints: tag, id, required, current.
									// Only tag-4 groups are tested. Once every condition holds,
									// routeLengths is set to 10 and counts down one per tick, so
									// the slot reaches state 2 ten ticks later.
									if (GameEngine.routeLengths[slot] <= 0) {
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
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 4:
									if (GameEngine.routeLengths[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4 && data[k + 3] != 1) {
												rq = false;
												break;
											}
										}
										if (rq) {
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 7:
									if (GameEngine.routeLengths[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4) {
												int act = data[k + 1];
												int required = data[k + 2];
												// A counter is raised on every tick that sees the
												// matching event. Because the scan stops at the
												// first unmet entry, entries after it are not
												// counted on that tick.
												if (GameEngine.eventPending == 2 && act == GameEngine.eventTarget) {
													data[k + 3]++;
												}
												if (data[k + 3] < required) {
													rq = false;
													break;
												}
											}
										}
										if (rq) {
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 8:
									if (GameEngine.routeLengths[slot] <= 0) {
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
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 13:
									if (GameEngine.routeLengths[slot] <= 0) {
										for (int k = 0; k < data.length; k += 4) {
											if (data[k] == 4 && data[k + 3] != 1) {
												rq = false;
												break;
											}
										}
										if (rq) {
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								// Unlike the other kinds, this one has no ten-tick countdown. The
								// slot reaches state 2 on the first tick all listed units match.
								// findUnitById must find every listed id.
								case 16:
									for (int k = 0; k < data.length; k += 4) {
										Unit uobj;
										if (data[k] == 4 && (uobj = findUnitById(data[k + 1])).attributes[6] != uobj.attributes[9]) {
											rq = false;
											break;
										}
									}
									if (rq) {
										setActiveState(slot, id, 2);
									}
									break;
								case 17:
									if (GameEngine.routeLengths[slot] <= 0) {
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
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								case 18:
									if (GameEngine.routeLengths[slot] <= 0) {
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
											GameEngine.routeLengths[slot] = 10;
										}
										break;
									}
									GameEngine.routeLengths[slot]--;
									if (GameEngine.routeLengths[slot] <= 0) {
										setActiveState(slot, id, 2);
									}
									break;
								default:
									break;
							}
						}
					}
					GameEngine.tickCount++;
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
							TextBuffer message = new TextBuffer(200, 0);
							if (bit != Integer.MIN_VALUE) {
								TextBuffer textTitle = TextRenderer.buildText(bit + 545, null);
								message.append(textTitle);
								message.append(" : ");
								message.append(TextRenderer.buildText(bit + 563, textTitle));
								drawText(message, 1, 582);
							}
							GameEngine.messageFlags &= ~(1 << bit);
							GameEngine.idleCount = 0;
							break;
						}
					}
					finishFrame();
					return;
				}
				case 14: {
					stepCamera();
					updateView();
					processInput();
					finishFrame();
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
					if (GameEngine.animator.isRunning()) {
						GameEngine.animator.step();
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
					drawInfoScreen();
					return;
				}
				case 22: {
					// The timer is clamped at 0, so a large timeStep cannot make it negative.
					if ((GameEngine.stateTimer = Math.max(GameEngine.stateTimer - GameEngine.timeStep, 0)) == 0 || isReleased(4144)) {
						GameEngine.display.clearBlocks();
						GameEngine.display.clearFrames();
						GameEngine.display.resetRegisters();
						SDKMIDlet.a();
						resetInput(0);
					}
					drawCursor();
					return;
				}
				// One widget is released per tick. A throwing release skips the increment and
				// repeats. On reaching progressMax the menu opens with no level marked loaded.
				case 23: {
					if (GameEngine.animator == null) {
						createAnimator();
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
						GameEngine.lastKey = 7;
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
					drawInfoScreen();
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
					finishFrame();
					if (GameEngine.transitionMode == 1) {
						if (++GameEngine.waitCounter > 10) {
							if (GameEngine.nextState != 13) {
								GameEngine.transitionMode = 0;
							}
							setState(GameEngine.nextState);
						}
						return;
					}
					if (GameEngine.transitionMode == 2 && --GameEngine.waitCounter <= 0) {
						GameEngine.transitionMode = 0;
						if (GameEngine.nextState == 13) {
							enableFlag(2);
						}
						setState(GameEngine.nextState);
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
			drawPauseMenu();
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
		GameEngine.activeMenu.setClip(0, 0, View.screenWidth, View.screenHeight);
		GameEngine.activeMenu.setThickness(0);
		GameEngine.activeMenu.clearRect(0, 0, View.screenWidth, View.screenHeight);
	}

}
