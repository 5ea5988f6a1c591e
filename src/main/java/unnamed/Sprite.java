/*
 * Models one game object whose integer kind decides, in the constructor, which of the per-instance
 * arrays byteStats, shortStats and intStats are allocated, how long they are, and what drawLayer, flags, state,
 * spriteIndex and start position they hold. The constructor first clears every scalar and nulls every
 * array, then, unless the kind is KIND_NONE, stores the kind, puts the STATE_NONE sentinel in
 * state and spriteIndex, and runs a switch that overwrites whatever a given kind needs. Kinds without
 * a case keep null arrays. A few cases hand setup to resetChargeIcon, initMinion, init or
 * setHazardState, which run on an object whose constructor is still in progress.
 */
package unnamed;

/**
 * Only kinds 0, 2 and 7 have named constants; every other kind the constructor accepts (9 to 53
 * and 200 to 205) appears only as a literal case label.
 */
public final class Sprite implements ViewMetrics
{
	/**
	 * Passing this to the constructor skips all kind-specific setup, so kind stays 0, the same
	 * number as KIND_HERO, but with no hero arrays allocated.
	 */
	public static final int KIND_NONE = Integer.MIN_VALUE;

	public static final int KIND_HERO = 0;

	public static final int KIND_PROP = 2;

	public static final int KIND_TRIGGER_ZONE = 7;

	/**
	 * The constructor stores this in both state and spriteIndex before the switch, and cases that need
	 * a real value overwrite it.
	 */
	private static final int STATE_NONE = Integer.MIN_VALUE;

	/**
	 * Has ten entries, as do TBL_ALLY_PALETTE_INDICES and TBL_ALLY_PALETTES, so one index stays in range
	 * across all three.
	 */
	private static int[] TBL_ALLY_SHEETS =
	{
			49, 1, 4, 4, 4, 47, 48, 4, 35, 4
	};

	private static int[] TBL_ALLY_PALETTE_INDICES =
	{
			-1, 0, 0, 2, 1, -1, -1, 2, -1, 0
	};

	/**
	 * Java fills this with ten zeros.
	 */
	private static int[] TBL_ALLY_PALETTES = new int[10];

	/**
	 * Has seven entries, matching TBL_ENEMY_PALETTE_INDICES, TBL_ENEMY_PALETTES and the seven rows of
	 * TBL_ENEMY_TIMINGS, TBL_ENEMY_RANGES and TBL_ENEMY_ATTACK_SEQUENCES.
	 */
	private static int[] TBL_ENEMY_SHEETS =
	{
			23, 4, 4, 23, 4, 4, 4
	};

	private static int[] TBL_ENEMY_PALETTE_INDICES =
	{
			0, -1, 0, -1, -1, -1, -1
	};

	private static int[] TBL_ENEMY_PALETTES = new int[7];

	private static byte[] TBL_SHOOTER_SHEETS =
	{
			21, 22
	};

	/**
	 * Each entry has exactly two bits set, and the low four bits of the four entries are 0x1, 0x8,
	 * 0x2 and 0x4, so each of bits 0 to 3 appears in exactly one entry.
	 */
	public static final int[] DIRECTION_KEYS =
	{
			0x201, 0x2008, 0x8002, 0x0804
	};

	/**
	 * Has five entries, one more than DIRECTION_KEYS.
	 */
	public static final int[] DIRECTION_STEP_X =
	{
			0, 1, 0, -1, 0
	};

	public static final int[] DIRECTION_STEP_Y =
	{
			-1, 0, 1, 0, 0
	};

	/**
	 * Every row has seven values.
	 */
	private static int[][] TBL_ENEMY_TIMINGS =
	{
		{6, 100, 30, 6, 8, 20, 0},
		{6, 100, 27, 5, 15, 25, 0},
		{5, 100, 27, 10, 13, 25, 0},
		{9, 30, 22, 5, 7, 10, 19},
		{5, 50, 27, 11, 13, 20, 0},
		{5, 100, 27, 11, 13, 20, 0},
		{5, 100, 27, 11, 13, 20, 0}
	};

	private static int[][] TBL_ENEMY_RANGES =
	{
		{160, 120, 50},
	    {160, 120, 50},
	    {160, 120, 50},
	    {160, 120, 50},
	    {160, 120, 50},
	    {160, 120, 50},
	    {160, 120, 50}
	};

	/**
	 * Each of the seven rows holds ten byte arrays of length 0 to 4. Row 4 holds only empty
	 * arrays, so reading element 0 from any of them throws ArrayIndexOutOfBoundsException unless
	 * the length is checked first.
	 */
	private static byte[][][] TBL_ENEMY_ATTACK_SEQUENCES =
	{
		{{1}, {1, 1}, {0}, {2}, {1, 1}, {1, 1, 1}, {1, 2}, {2}, {2}, {0}},
	    {{0, 0}, {1, 1, 1}, {0}, {2}, {0, 0, 0}, {1, 1}, {1}, {2}, {2}, {0}},
	    {{0}, {1, 0}, {1, 1}, {2}, {0, 0}, {0, 1}, {1, 1}, {2, 2}, {2}, {0}},
	    {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {0, 1}, {1, 1}, {3}, {3}, {0}},
	    {{}, {}, {}, {}, {}, {}, {}, {}, {}, {}},
	    {{0, 0, 0}, {1, 1}, {0}, {2}, {0, 0, 0, 0}, {0, 0, 1, 1}, {1, 1, 1}, {2, 2}, {2}, {0}},
	    {{0}, {1, 2}, {0}, {2}, {0, 0, 0, 0}, {0, 0, 1, 1}, {1, 1, 1}, {2, 2}, {2}, {0}}
	};

	private static byte[] TBL_ENEMY_SHOT_OFFSET_X =
	{
			-12, 39, 0, -39
	};

	private static byte[] TBL_ENEMY_SHOT_OFFSET_Y =
	{
			-78, -47, -16, -47
	};

	private static int[] TBL_ALLY_SHOT_KINDS =
	{
			12, 13, 18, 2, 14, 8
	};

	/**
	 * All six values fit the byte range of -128 to 127.
	 */
	private static byte[] TBL_ALLY_SHOT_DELAYS =
	{
			10, 15, 25, 30, 40, 30
	};

	/**
	 * This table and the next two each alternate between two values across ten entries.
	 */
	private static byte[] TBL_ALLY_NOTICE_RADIUS =
	{
			7, 14, 7, 14, 7, 14, 7, 14, 7, 14
	};

	private static byte[] TBL_ALLY_FOLLOW_DISTANCE =
	{
			31, 52, 31, 52, 31, 52, 31, 52, 31, 52
	};

	private static byte[] TBL_ALLY_CATCH_UP_RADIUS =
	{
			49, 70, 49, 70, 49, 70, 49, 70, 49, 70
	};

	private static byte[][] TBL_ALLY_SHOT_OFFSET_X =
	{
		{-5, 30, -2, -30},
		{3, 27, -1, -26}
	};

	private static byte[][] TBL_ALLY_SHOT_OFFSET_Y =
	{
		{-38, -20, -6, -19},
	    {-44, -21, 3, -32}
	};

	private static byte[] TBL_ALLY_EFFECT_OFFSET_X =
	{
			3, -14, 3, -14
	};

	private static byte[] TBL_ALLY_EFFECT_OFFSET_Y =
	{
			-21, -27, -27, -21
	};

	/**
	 * Has fourteen entries, stored as shorts.
	 */
	private static short[] TBL_PROP_REACH =
	{
			80, 80, 60, 100, 80, 100, 0, 60, 0, 0, 34, 100, 120, 100
	};

	/**
	 * Each of the 25 rows is 28 bytes, read as seven groups of four, with -1 filling the unused
	 * slots. TBL_PROP_DETAIL_TEXTS also has 25 rows of seven, so row and slot indices line up
	 * between the two tables.
	 */
	private static byte[][] TBL_PROP_MODE_FRAMES =
	{
		{12, 0, 28, 28, 12, 1, 28, 28, 12, 2, 28, 28, -1, -1, 28, -1, -1, -1, 28, -1, -1, -1, 28, -1, 12, 3, 28, -1},
		{60, 0, 25, 25, 60, 1, 25, 25, 60, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{33, 0, 12, 12, 33, 0, 12, 12, 33, 0, 12, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{40, 11, 12, 12, 40, 9, 12, 12, 40, 8, 12, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 10, 12, 12},
		{33, 3, 13, 13, 33, 1, 13, 13, 33, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{52, 0, 9, 9, 52, 0, 9, 9, 52, 0, 9, 9, 52, 3, 9, 9, 52, 1, -1, -1, 52, 2, 9, 9, -1, -1, -1, -1},
		{29, 0, 5, 5, 29, 3, -1, -1, 29, 1, -1, -1, 29, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{42, 0, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 42, 4, 4, 4},
		{39, 5, -1, -1, -1, -1, -1, -1, 39, 5, -1, -1, -1, -1, -1, -1, 39, 5, -1, -1, -1, -1, -1, -1, 39, 5, 0, 0},
		{39, 0, -1, -1, -1, -1, -1, -1, 39, 0, -1, -1, -1, -1, -1, -1, 39, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{44, 1, -1, -1, -1, -1, -1, -1, 44, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 0, -1, -1},
		{52, 5, 8, 8, 52, 4, -1, -1, 52, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{41, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{45, 1, 1, 1, -1, -1, -1, -1, 45, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{45, 0, 0, 0, -1, -1, -1, -1, 45, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{34, 1, 0, 0, -1, -1, -1, -1, 34, 1, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{43, 0, 1, 1, -1, -1, -1, -1, 43, 0, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{34, 0, 2, 2, 34, 0, 2, 2, 34, 0, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{39, 4, 0, 0, -1, -1, -1, -1, 39, 4, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{67, 0, 0, 0, 67, 3, -1, -1, 67, 1, -1, -1, 67, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{40, 7, 11, 27, 40, 5, 11, 27, 40, 4, 11, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 6, 11, 27},
		{40, 3, 5, 5, 40, 1, 5, 5, 40, 0, 5, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 40, 2, 5, 5},
		{65, 0, 0, 0, 65, 3, -1, -1, 65, 1, -1, -1, 65, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{29, 4, 5, 5, 29, 7, -1, -1, 29, 5, -1, -1, 29, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
		{66, 0, 0, 0, 66, 3, -1, -1, 66, 1, -1, -1, 66, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
	};

	private static short[][] TBL_PROP_DETAIL_TEXTS =
	{
		{432, 432, 432, 432, 432, 432, 432},
	    {432, 432, 432, 432, 432, 432, 432},
	    {433, 433, 433, 433, 433, 433, 433},
	    {434, 434, 434, 434, 434, 434, 434},
	    {435, 435, 435, -1, -1, -1, -1},
	    {436, 436, 436, 436, 436, 436, 436},
	    {437, -1, -1, -1, -1, -1, -1},
	    {438, -1, -1, -1, -1, -1, 438},
	    {439, -1, 439, -1, -1, -1, 439},
	    {439, -1, 439, -1, -1, -1, 439},
	    {440, -1, 440, -1, -1, -1, 440},
	    {441, 441, 441, -1, -1, -1, -1},
	    {442, 442, 442, 442, 442, 442, 442},
	    {443, -1, 443, -1, -1, -1, -1},
	    {443, -1, 443, -1, -1, -1, -1},
	    {444, -1, 444, -1, -1, -1, -1},
	    {447, -1, 447, -1, -1, -1, -1},
	    {444, -1, 444, -1, -1, -1, -1},
	    {449, -1, 449, -1, -1, -1, -1},
	    {437, -1, -1, -1, -1, -1, -1},
	    {452, 452, 452, 452, 452, 452, 452},
	    {453, 453, 453, 453, 453, 453, 453},
	    {437, -1, -1, -1, -1, -1, -1},
	    {437, -1, -1, -1, -1, -1, -1},
	    {437, -1, -1, -1, -1, -1, -1}
	};

	/**
	 * This table is public and not final, so code in other classes can change it. Its fourteen
	 * rows of seven hold either zero or a single power of two, for example 524288 = 2^19.
	 */
	public static int[][] TBL_PROP_ACTION_MASKS =
	{
		{0, 0, 0, 0, 0, 0, 0},
		{524288, 0, 0, 0, 262144, 0, 0},
		{4194304, 0, 0, 0, 0, 0, 0},
		{32768, 0, 0, 0, 0, 0, 0},
		{524288, 0, 0, 0, 0, 0, 0},
		{1048576, 0, 0, 0, 0, 0, 0},
		{33554432, 0, 0, 0, 0, 0, 0},
		{0, 0, 16777216, 0, 0, 0, 0},
		{2097152, 0, 0, 0, 0, 0, 0},
		{131072, 0, 0, 0, 0, 0, 0},
		{16777216, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0},
		{8388608, 0, 0, 0, 0, 0, 8388608},
		{268435456, 0, 0, 0, 0, 0, 0}
	};

	/**
	 * This field is public, not final, and starts as false.
	 */
	public static boolean TBL_START_VISIBLE = false;

	/**
	 * Indices 5 to 8 all map to 5, so four inputs share one result, and the largest value is 8.
	 */
	private static byte[] TBL_GRABBER_LEAP_STEPS =
	{
			0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8
	};

	private static int[] TBL_BOSS_WAVES =
	{
			3, 200, 4, 200
	};

	/**
	 * Holds nine ascending values from 10 to 360, the same length as TBL_ANGLE_FRAMES_A and
	 * TBL_ANGLE_FRAMES_B, whose first and last entries repeat (38 and 34).
	 */
	private static int[] TBL_ANGLE_STEPS =
	{
			10, 30, 150, 170, 190, 210, 330, 350, 360
	};

	private static int[] TBL_ANGLE_FRAMES_A =
	{
			38, 39, 40, 41, 42, 43, 36, 37, 38
	};

	private static int[] TBL_ANGLE_FRAMES_B =
	{
			34, 33, 32, 31, 30, 29, 28, 35, 34
	};

	/**
	 * Each value also appears in one of the angle frame tables: 40 and 36 in TBL_ANGLE_FRAMES_A,
	 * 32 and 28 in TBL_ANGLE_FRAMES_B.
	 */
	private static int[] TBL_DIRECTION_FRAMES =
	{
			40, 32, 36, 28
	};

	/**
	 * This is assigned only when the constructor argument is not KIND_NONE.
	 */
	int kind;

	int actorId;

	/**
	 * The constructor ORs in one bit per kind: 0x10000 for hero, 0x20000 for 9, 0x2000 for 12,
	 * 0x4000 for 33, 0x40000 for 34, 0x8000 for 35 and 51, and 0x80000 for 40.
	 */
	int flags;

	/**
	 * Kinds 201, 202 and 204 start posX and posY at Integer.MIN_VALUE rather than 0.
	 */
	int posX;

	int posY;

	/**
	 * The constructor sets this to 0, 1 or 2 depending on the kind.
	 */
	int drawLayer;

	int state;

	private int timer;

	/**
	 * The three arrays are sized per kind and stay null for kinds that never allocate them. Kind
	 * 10's intStats and kind 33's shortStats are zero-length instead: they are not null, but any index
	 * into them throws.
	 */
	byte[] byteStats;

	short[] shortStats;

	int[] intStats;

	private int[] cachedBounds;

	/**
	 * These start at -1 from their initializers, and the constructor does not touch them.
	 */
	private short cachedFrame = -1;

	private short cachedSheet = -1;

	private int cachedMode = 0;

	Sprite target;

	/**
	 * This field is static, so every Sprite shares one count.
	 */
	public static int minionCount;

	short facing;

	int spriteIndex;

	int animId;

	int animStep;

	private int frameTicksLeft;

	Sprite(final int kind)
	{
		// The scalars and arrays are cleared explicitly before the switch, so a kind with no case
		// ends with all these fields at zero or null. state is not in this list and keeps Java's
		// default until set below.
		this.kind = 0;

		this.actorId = 0;

		this.flags = 0;

		this.posX = 0;

		this.posY = 0;

		this.drawLayer = 0;

		this.timer = 0;

		this.intStats = null;

		this.shortStats = null;

		this.byteStats = null;

		this.spriteIndex = 0;

		this.animId = 0;

		this.animStep = 0;

		this.frameTicksLeft = 0;

		this.facing = 0;

		if (kind != KIND_NONE)
		{
			this.kind = kind;

			// Both fields hold the sentinel from here on unless a case assigns them.
			this.state = STATE_NONE;

			this.spriteIndex = STATE_NONE;

			switch (kind)
			{
				case KIND_HERO:
				{
					// The hero gets byteStats and intStats only, and shortStats stays null.
					this.byteStats = new byte[9];

					this.intStats = new int[17];

					this.spriteIndex = 1;
					this.drawLayer = 1;
					this.byteStats[2] = 125;
					this.intStats[8] = 42;
					// The value of GameEngine.ownedAbilities is read once here. Later changes to that field
					// do not reach this element.
					this.intStats[10] = GameEngine.ownedAbilities;
					this.flags |= 0x10000;

					// This runs after the hero's arrays, drawLayer and flag are set, so it sees them
					// already filled in.
					resetChargeIcon();
					break;
				}

				case KIND_PROP:
				{
					this.byteStats = new byte[12];

					this.shortStats = new short[11];

					this.intStats = new int[17];

					this.drawLayer = 1;

					this.shortStats[2] = 64;

					// 800 is well within the short range of -32768 to 32767.
					this.shortStats[3] = 800;
					this.shortStats[4] = 30;
					this.shortStats[5] = 25;
					this.byteStats[11] = 0;
					break;
				}

				case KIND_TRIGGER_ZONE:
				{
					// Only shortStats is allocated, and it has seven slots.
					this.shortStats = new short[7];

					this.timer = 0;
					break;
				}

				case 9:
				{
					this.byteStats = new byte[11];

					this.shortStats = new short[21];

					this.intStats = null;

					this.timer = 0;
					this.byteStats[2] = 0;
					this.byteStats[3] = 0;
					this.shortStats[15] = -1;
					this.shortStats[0] = -1;
					this.shortStats[1] = -1;
					this.shortStats[10] = -1;
					this.shortStats[11] = -1;
					this.shortStats[4] = 0;
					this.shortStats[5] = 0;
					// This replaces the STATE_NONE sentinel, so kind 9 starts in state 0.
					this.state = 0;
					this.byteStats[6] = 0;
					this.byteStats[4] = -1;
					this.byteStats[5] = 0;
					this.byteStats[0] = 0;
					this.byteStats[1] = 0;
					this.byteStats[8] = 0;
					this.byteStats[9] = 0;
					this.byteStats[10] = 0;
					this.byteStats[7] = 0;
					this.target = null;
					this.shortStats[2] = -1;
					this.shortStats[3] = 0;
					this.shortStats[6] = 100;
					this.shortStats[18] = -1;
					this.spriteIndex = 49;
					this.shortStats[12] = -1;
					this.shortStats[13] = -1;
					this.shortStats[7] = -1;
					this.shortStats[8] = -1;
					this.shortStats[14] = -1;
					this.shortStats[17] = -1;
					this.drawLayer = 1;
					this.flags |= 0x20000;
					// This copies shortStats[6] after it was set to 100 above, so shortStats[16] also
					// becomes 100. Moved above that assignment, it would copy 0 instead.
					this.shortStats[16] = this.shortStats[6];

					break;
				}

				case 10:
				{
					this.byteStats = new byte[1];

					this.shortStats = new short[3];

					// The zero-length array keeps intStats non-null for this kind.
					this.intStats = new int[0];

					this.timer = 0;
					this.byteStats[0] = 0;
					this.shortStats[0] = 0;
					this.shortStats[1] = -1;
					this.shortStats[2] = -1;
					break;
				}

				case 11:
					// Kind 11 allocates only intStats, with sixteen slots.
					this.intStats = new int[16];

					this.drawLayer = 1;
					break;

				case 12:
				{
					this.flags |= 0x2000;
					this.byteStats = new byte[27];

					this.shortStats = new short[17];

					this.intStats = new int[1];

					this.timer = 0;

					this.byteStats[13] = 0;

					this.byteStats[0] = -1;
					this.byteStats[1] = -1;

					this.shortStats[5] = 70;
					this.byteStats[14] = 0;
					this.byteStats[15] = 0;
					this.byteStats[16] = 0;
					this.byteStats[17] = 0;
					this.byteStats[18] = 0;
					this.byteStats[19] = 0;

					this.byteStats[2] = 0;
					this.byteStats[20] = 0;

					this.byteStats[21] = 0;

					// byteStats[0], [1], [5], [6] and [22] start at -1, and the other listed bytes
					// start at 0.
					this.byteStats[22] = (byte)-1;
					this.byteStats[25] = 0;
					this.byteStats[4] = 0;
					this.byteStats[5] = (byte)-1;
					this.byteStats[6] = (byte)-1;
					this.shortStats[7] = -1;
					this.shortStats[8] = -1;
					this.shortStats[9] = -1;
					this.shortStats[10] = -1;
					this.shortStats[11] = 0;
					this.shortStats[12] = 0;
					this.intStats[0] = 0;
					this.target = null;
					this.drawLayer = 1;
					break;
				}

				case 13:
				{
					this.shortStats = new short[7];

					// Kinds 13 and 202 are the only ones given drawLayer 2.
					this.drawLayer = 2;
					break;
				}

				case 15:
					this.byteStats = new byte[1];

					break;

				case 19:
					this.byteStats = new byte[4];

					this.shortStats = new short[11];

					this.intStats = new int[1];

					// Only the first of the four bytes is set to -1, and the rest stay 0.
					this.byteStats[0] = -1;
					this.drawLayer = 1;
					break;

				case 31:
					// initMinion runs with kind already stored and state and spriteIndex holding
					// STATE_NONE, and this case allocates no arrays.
					initMinion();

					break;

				case 32:
					// init runs under the same conditions as initMinion in kind 31.
					init();

					break;

				case 33:
				{
					this.byteStats = new byte[5];

					// The empty shortStats is non-null but has no usable index.
					this.shortStats = new short[0];

					this.intStats = new int[17];

					this.flags |= 0x4000;
					this.drawLayer = 1;
					break;
				}

				case 34:
					this.flags |= 0x40000;

					this.byteStats = new byte[4];

					this.shortStats = new short[3];

					this.drawLayer = 1;
					break;

				case 35:
				{
					this.flags |= 0x8000;
					this.byteStats = new byte[7];

					this.shortStats = new short[26];

					this.timer = 0;
					// Slots 0, 1, 11, 12, 16, 17, 23 and 24 start at -1, slot 2 at 100, and every
					// other short at 0.
					this.shortStats[0] = -1;
					this.shortStats[1] = -1;
					this.shortStats[2] = 100;

					this.shortStats[5] = 0;
					this.shortStats[6] = 0;
					this.shortStats[7] = 0;
					this.shortStats[8] = 0;
					this.shortStats[9] = 0;
					this.shortStats[10] = 0;

					this.shortStats[11] = -1;
					this.shortStats[12] = -1;

					this.shortStats[13] = 0;

					this.shortStats[14] = 0;
					this.shortStats[15] = 0;

					this.shortStats[16] = -1;
					this.shortStats[17] = -1;

					this.shortStats[18] = 0;

					this.shortStats[23] = -1;
					this.shortStats[24] = -1;
					this.shortStats[25] = 0;
					this.byteStats[0] = 0;

					this.byteStats[4] = -1;
					this.drawLayer = 1;
					this.byteStats[2] = 0;
					this.target = null;
					break;
				}

				case 36:
					this.intStats = new int[4];

					// Kinds 36, 37 and 38 set spriteIndex to one less than their own kind number: 35,
					// 36 and 37.
					this.spriteIndex = 35;
					this.drawLayer = 1;
					break;

				case 37:
					this.byteStats = new byte[2];

					this.shortStats = new short[16];

					this.intStats = new int[5];

					this.spriteIndex = 36;
					this.drawLayer = 1;
					break;

				case 38:
					this.shortStats = new short[2];

					this.spriteIndex = 37;
					this.drawLayer = 1;
					break;

				case 40:
				{
					this.flags |= 0x80000;
					this.byteStats = new byte[9];
					// The loop fills all nine bytes with -1, then the next line resets index 8, so
					// only indices 0 to 7 keep -1.
					for (int idx = 0; idx < 9; idx++)
					{
						this.byteStats[idx] = -1;
					}

					this.byteStats[8] = 0;
					this.shortStats = new short[3];

					this.shortStats[0] = (short) -1;
					this.shortStats[1] = (short) -1;
					this.shortStats[2] = (short) -1;
					this.intStats = new int[2];

					this.intStats[0] = -1;
					this.intStats[1] = -1;
					this.timer = 0;
					this.drawLayer = 1;
					break;
				}

				case 41:
				{
					this.shortStats = new short[1];

					this.shortStats[0] = 100;
					this.timer = 0;
					this.spriteIndex = 0;
					this.drawLayer = 1;
					// state becomes 1, and setHazardState receives that same 1 as its argument.
					this.state = 1;

					setHazardState(this.state);

					break;
				}

				case 51:
				{
					this.byteStats = new byte[1];

					this.byteStats[0] = -1;
					this.shortStats = new short[6];

					this.shortStats[0] = (short) -1;
					this.shortStats[1] = (short) -1;
					this.shortStats[2] = (short) -1;
					this.shortStats[3] = 60;
					this.shortStats[4] = 1;
					this.shortStats[5] = (short) -1;
					this.intStats = new int[5];

					// intStats[0] starts at 16, shortStats[3] at 60 and shortStats[4] at 1, and the
					// remaining listed slots hold -1 or 0.
					this.intStats[0] = 16;
					this.intStats[1] = -1;
					this.intStats[2] = 0;
					this.intStats[3] = 0;
					this.intStats[4] = 0;
					this.timer = 0;
					this.flags |= 0x8000;
					this.drawLayer = 1;
					break;
				}

				case 52:
					this.shortStats = new short[3];

					break;

				case 53:
					this.byteStats = new byte[1];

					break;

				case 200:
					// Kind 200 allocates no arrays and only replaces the STATE_NONE sentinel in
					// spriteIndex with 0.
					this.spriteIndex = 0;

					break;

				case 201:

					this.byteStats = new byte[3];

					this.drawLayer = 0;
					// Kind 201 starts with drawLayer 0 and an Integer.MIN_VALUE position.
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 202:
					this.shortStats = new short[2];

					this.spriteIndex = 11;
					this.drawLayer = 2;
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 204:
					this.spriteIndex = 16;
					this.drawLayer = 0;
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 205:

					// This is the largest shortStats of any kind, with 51 slots.
					this.shortStats = new short[51];

					this.intStats = new int[1];

					this.drawLayer = 0;
					break;
			}
		}
	}

/*
 * updateTick runs one tick of a sprite and draw paints it. Each kind's branch in updateTick is gated
 * by its own bit of GameEngine.pauseMask, so a whole kind can be frozen at once. draw culls by
 * position and bounding box before painting through the shared GameEngine.sprites sheets.
 */
    /*
     * kind: Selects the updateTick and draw branch. The values handled here run from 0 to 205 and are not
     * contiguous.
     */
    /*
     * flags: Bit set read by both methods. Bit 8 skips updateTick, bit 16 skips draw, bit 64 ends a tick
     * after advanceAnimation, and bit 128 is raised briefly around collision queries. Bit 2048 makes a
     * kind 5 sprite remove itself when its animation ends, and the low three bits are passed to
     * computeBounds and drawFrame.
     */
    /*
     * posX: Pixel position. Kinds with sub-pixel motion keep posX equal to their 1/64 copy shifted right
     * by 6.
     */
    /*
     * timer: Countdown for kind 2, which acts when it steps to zero. Count-up for kind 9, where it is
     * masked to stay non-negative.
     */
    /*
     * byteStats: Per-kind slot arrays in which each index has a fixed role for a given kind. For kind 0,
     * byteStats[0] is a direction in 0..3 and intStats[13] is a charge counter.
     */
    /*
     * target: Sprite that this one aims at. Kind 9 launches missiles at it, and the shards spawned by kind
     * 2 get their parent stored here.
     */
    /*
     * DIRECTION_KEYS: Indexed 0 to 3 against GameEngine.heldMask to build kind 0's movement mask.
     */
    /*
     * DIRECTION_STEP_X: Per-direction x and y multipliers, indexed by a direction 0 to 3. State 8 of kind 0 scales
     * them by 64 × 6 to push six pixels in 1/64 units.
     */
    /*
     * TBL_ALLY_SHOT_KINDS: Indexed by kind 9's firing pattern byteStats[1] and passed as the first argument of initProjectile.
     */
    /*
     * TBL_ALLY_SHOT_DELAYS: Per-pattern wait, compared with timer, before a kind 9 sprite in state 6 may wind up a shot.
     */
    /*
     * TBL_ALLY_NOTICE_RADIUS: Indexed by kind 9's byteStats[2] and squared to give the radius at which a watching sprite
     * reacts to the player.
     */
    /*
     * TBL_ALLY_SHOT_OFFSET_X: Launch-point offsets for kind 9, indexed by byteStats[2] and then by direction; TBL_ALLY_SHOT_OFFSET_X
     * gives x and TBL_ALLY_SHOT_OFFSET_Y gives y.
     */
    /*
     * TBL_ALLY_EFFECT_OFFSET_X: Per-direction x and y offsets (together with TBL_ALLY_EFFECT_OFFSET_Y) for the effect that kind 9 spawns in
     * state 10.
     */

    /**
     * Advances one sprite by one tick. It returns at once while flag bit 8 is set; the projectile
     * code below sets that bit on itself during its own collision queries. Kind 0 is steered by
     * input and game mode, and kinds 2 and 9 run inline state machines keyed by subtype and state.
     * The remaining kinds delegate to one method each, and a set pause bit simply skips the
     * sprite.
     */
    final void updateTick() {
        if ((this.flags & 8) != 0) {
            return;
        }
        switch (this.kind) {
            case 0:
                // Bit 2 of pauseMask freezes kind 0. When it is set, the switch breaks and nothing
                // else runs.
                if ((GameEngine.pauseMask & 2) == 0) {
                    this.advanceAnimation();
                    // This test comes after advanceAnimation, so a bit 64 left by advanceAnimation suppresses
                    // the rest of this tick, including all counters.
                    if ((this.flags & 64) == 0) {
                        // moveDir stays 4 when no direction key is held. With several keys held,
                        // the highest index m wins, while moveMask keeps all of them as bits 0 to
                        // 3.
                        int moveMask = 0;
                        int moveDir = 4;
                        if ((this.flags & 256) == 0) {
                            for (int m = 0; m < 4; m++) {
                                if ((GameEngine.heldMask & DIRECTION_KEYS[m]) != 0) {
                                    moveMask |= 1 << m;
                                    moveDir = m;
                                }
                            }
                            // Bit 262144 re-selects a target only in the listed states; in any
                            // other state the press is ignored.
                            if (GameEngine.isPressed(262144) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 8 || this.state == 11 || this.state == 12)) {
                                this.selectTarget(true, false);
                            }
                        }
                        // States 9 and 10 skip the whole engagement check and leave the game mode
                        // as it is.
                        if (this.state != 9 && this.state != 10) {
                            if (GameEngine.playMode == 3) {
                                // Bit 128 is held only while findInteractable runs and is cleared
                                // straight after. A hit costs 5 through takeDamage on every tick
                                // that the call keeps returning true.
                                this.flags |= 128;
                                if (GameEngine.findInteractable(this.posX, this.posY)) {
                                    this.takeDamage(5);
                                }
                                this.flags &= ~128;
                            } else if (this.isOnScreen()) {
                                boolean enemyNearby = false;
                                // enemyNearby is reset on every pass, so after the loop it is true
                                // only if the loop ended through the break. That requires a
                                // candidate in a facing quadrant for which testPath returned
                                // false. A candidate for which testPath returns true is dropped,
                                // and the scan goes on.
                                for (int i = GameEngine.firstInteractiveActor; i < GameEngine.actorCount; i++) {
                                    enemyNearby = false;
                                    Sprite obj;
                                    // A candidate must carry a bit of 0x8E000 in its flags, and
                                    // isOnScreen and wantsToEngage must both be true for it.
                                    if ((obj = GameEngine.objects[i]) != null && (obj.flags & 0x8E000) != 0 && obj.isOnScreen() && obj.wantsToEngage()) {
                                        // Quadrant of the other object relative to this one
                                        int quadrant = (this.posX - obj.posX >> 31 & 1) | (obj.posY - this.posY >> 30 & 2);
                                        // The quadrant has bit 0 set when the other object has the
                                        // larger x and bit 1 set when it has the smaller y.
                                        // Example: this at (10,10) and other at (20,5) gives 1 | 2
                                        // = 3. The shift by 30 holds for differences smaller than
                                        // 2^30.
                                        byte dir = this.byteStats[0];
                                        // Each facing accepts two quadrants: dir 0 accepts 2 and
                                        // 3, dir 1 accepts 1 and 3, dir 2 accepts 1 and 0, and dir
                                        // 3 accepts 2 and 0. Trace for dir 1: (1 ^ 0) & 1 = 1, so
                                        // the first test gives 2 - 1 = 1, and (1 - 2) >> 31 & 3
                                        // gives 3.
                                        enemyNearby = 2 - ((dir ^ dir >> 1) & 1) == quadrant || (dir - 2 >> 31 & 3) == quadrant;
                                        if (enemyNearby) {
                                            if (!GameEngine.testPath(this.posX, this.posY, obj.posX, obj.posY, 1)) {
                                                break;
                                            }
                                            enemyNearby = false;
                                        }
                                    }
                                }
                                if (enemyNearby) {
                                    // Entering mode 1 from mode 0 first clears the charge counter
                                    // intStats[13] and the icon counter intStats[14]. The switch
                                    // is skipped in state 13.
                                    if (GameEngine.playMode == 0 && this.state != 13) {
                                        this.intStats[13] = 0;
                                        this.intStats[14] = 0;
                                        GameEngine.requestPlayMode(1);
                                        this.selectTarget(true, false);
                                    }
                                } else if (GameEngine.playMode == 1) {
                                    // Losing engagement while in mode 1 stops movement and
                                    // re-targets. The same happens below when this sprite itself
                                    // is not active.
                                    GameEngine.stopMovement();
                                    this.selectTarget(true, false);
                                }
                            } else if (GameEngine.playMode == 1) {
                                GameEngine.stopMovement();
                                this.selectTarget(true, false);
                            }
                        }
                        // While byteStats[5] is 1, byteStats[2] refills by 3 a tick up to
                        // byteStats[3], and then the flag is cleared. For example, 7 with a cap of
                        // 12 goes to 10, then to 12, and stops. Without a refill, byteStats[4]
                        // trails down toward byteStats[2] by 1 a tick.
                        if (this.byteStats[5] == 1) {
                            if (this.byteStats[2] + 3 < this.byteStats[3]) {
                                this.byteStats[2] += 3;
                            } else {
                                this.byteStats[2] = this.byteStats[3];
                                this.byteStats[5] = 0;
                            }
                        } else if (this.byteStats[2] < this.byteStats[4]) {
                            this.byteStats[4]--;
                        }
                        // In the idle state with input, the sprite walks with action 1 outside
                        // modes 1 and 2 and with action 2 inside them. Without input it keeps the
                        // facing idle animation for the mode, which is 4 or 52 plus the facing.
                        if (this.state == 0) {
                            if (moveMask != 0) {
                                if (GameEngine.playMode != 1 && GameEngine.playMode != 2) {
                                    this.setAction(1);
                                    this.moveByInput(moveMask, moveDir);
                                } else {
                                    this.setAction(2);
                                    this.moveByInput(moveMask, moveDir);
                                }
                            } else {
                                byte dir = this.byteStats[0];
                                if (GameEngine.playMode != 1 && GameEngine.playMode != 2) {
                                    if (this.animId != dir + 4) {
                                        this.startAnimation(dir + 4);
                                    }
                                } else {
                                    // In modes 1 and 2 the sprite turns toward the cursor sprite,
                                    // but the animation check uses the facing read before the
                                    // turn, so the animation catches up on the next tick.
                                    if (GameEngine.currentTarget != null) {
                                        this.faceTowards(GameEngine.currentTarget.posX, GameEngine.currentTarget.posY);
                                    }
                                    if (this.animId != dir + 52) {
                                        this.startAnimation(dir + 52);
                                    }
                                }
                                // Walk-target markers run only outside mode 1, with a live target
                                // id and non-negative target coordinates, and only while flag bit
                                // 16 is clear.
                                if (GameEngine.playMode != 1 && GameEngine.goalTrigger != Integer.MIN_VALUE && GameEngine.goalX >= 0 && GameEngine.goalY >= 0 && (this.flags & 16) == 0) {
                                    int markerTick = this.intStats[12];
                                    // intStats[12] counts ticks. On every third tick, step = markerTick
                                    // / 3: steps 1 to 4 each drop one marker, steps 5 to 9 do
                                    // nothing, and step 10 (tick 30) resets the count. Markers
                                    // therefore appear on ticks 3, 6, 9 and 12 of every 30.
                                    if (++markerTick > 0 && markerTick % 3 == 0) {
                                        int step;
                                        if ((step = markerTick / 3) < 5) {
                                            // Drop a marker along the way toward the walk target
                                            int odd = step % 2;
                                            // odd alternates 1, 0, 1, 0 over the four markers and
                                            // picks one of two animation frames per sector. dx/dy
                                            // default to the final walk target.
                                            int dx = GameEngine.goalX - this.posX;
                                            int dy = GameEngine.goalY - this.posY;
                                            // goalPath holds y,x pairs, with y at idx and x at
                                            // idx + 1. A found gap index makes the marker aim at
                                            // that path point. On a miss, the stored index goalPathIndex
                                            // drives a splice of a repair path, or the whole path
                                            // is rebuilt when no index is stored. goalPathIndex then
                                            // takes pathIdx, so two misses in a row lead to a full
                                            // rebuild.
                                            if (GameEngine.goalPath != null) {
                                                int pathIdx;
                                                if ((pathIdx = GameEngine.findPathGap(GameEngine.goalPath, this.posX, this.posY)) != -1) {
                                                    dx = GameEngine.goalPath[pathIdx + 1] - this.posX;
                                                    dy = GameEngine.goalPath[pathIdx] - this.posY;
                                                } else if (GameEngine.goalPathIndex != -1) {
                                                    short[] newPath;
                                                    if ((newPath = GameEngine.findShortestPath(this.posX, this.posY, GameEngine.goalPath[GameEngine.goalPathIndex + 1], GameEngine.goalPath[GameEngine.goalPathIndex])) != null) {
                                                        GameEngine.goalPath = GameEngine.splicePath(GameEngine.goalPath, newPath, GameEngine.goalPathIndex);
                                                    }
                                                } else {
                                                    GameEngine.goalPath = GameEngine.findShortestPath(this.posX, this.posY, GameEngine.goalX, GameEngine.goalY);
                                                }
                                                GameEngine.goalPathIndex = pathIdx;
                                            }
                                            // The radicand is shifted left 6 and the root left 3.
                                            // If isqrt is an integer square root, dist is 64 times
                                            // the distance, and nx, ny are the unit direction
                                            // scaled by 64. Example with dx=30, dy=40:
                                            // isqrt(160000) = 400, dist = 3200, nx = 38, ny = 51.
                                            int dist = GameEngine.isqrt(dx * dx + dy * dy << 6) << 3;
                                            int nx = (dx << 6 << 6) / dist;
                                            int ny = (dy << 6 << 6) / dist;
                                            // Marker k sits about 15·k pixels along that
                                            // direction. With nx=38, ny=51 and step 1, the offsets
                                            // are 570 >> 6 = 8 and 765 >> 6 = 11.
                                            int markX = this.posX + (nx * 15 * step >> 6);
                                            int markY = this.posY + (ny * 15 * step >> 6);
                                            // A marker that would land on a blocked cell is
                                            // skipped, but it still uses up its step.
                                            if (!GameEngine.isBlocked(markX, markY)) {
                                                Sprite actor;
                                                (actor = GameEngine.newActor(5)).spriteIndex = 9;
                                                actor.startAnimation((GameEngine.angleSector(dx, dy) << 1) + odd);
                                                // The 0x1800 mask includes bit 2048. The kind 5
                                                // branch of updateTick removes a sprite with that bit
                                                // once its animation finishes.
                                                actor.flags |= 0x1800;
                                                actor.posX = markX;
                                                actor.posY = markY;
                                                GameEngine.addActor(actor);
                                            }
                                        } else if (step >= 10) {
                                            markerTick = 0;
                                        }
                                    }
                                    this.intStats[12] = markerTick;
                                }
                            }
                        } else if (this.state == 1) {
                            this.moveByInput(moveMask, moveDir);
                        } else if (this.state == 2) {
                            this.moveByInput(moveMask, moveDir);
                        } else if (this.state == 6) {
                            // State 6 dispatches on the action code in intStats[2]. Four codes
                            // have their own trigger. Codes 8 and 9 can be cancelled by input. The
                            // other listed codes use the default trigger and action 7, and any
                            // unlisted code leaves the state unchanged.
                            int code;
                            if ((code = this.intStats[2]) == 19) {
                                GameEngine.updateDrag();
                            } else if (code == 11) {
                                GameEngine.steerProjectile();
                            } else if (code == 18) {
                                GameEngine.updateAim();
                            } else if (code == 16) {
                                GameEngine.stepPickupAction();
                            } else if (code != 8 && code != 9) {
                                if (code == 20 || code == 21 || code == 23 || code == 15 || code == 17 || code == 12 || code == 13 || code == 22 || code == 5 || code == 7 || code == 6 || code == 1 || code == 4 || code == 0 || code == 3 || code == 2 || code == 10) {
                                    GameEngine.spawnActionActors();
                                    this.setAction(7);
                                }
                            } else {
                                GameEngine.spawnActionActors();
                                this.setAction(7);
                                // For codes 8 and 9, any key in mask 43535 resets the hover sprite
                                // and switches to walking action 2, replacing the action 7 set
                                // just before.
                                if ((GameEngine.heldMask & 43535) != 0) {
                                    GameEngine.hoverSprite.resetState();
                                    this.setAction(2);
                                }
                            }
                        } else if (this.state == 8) {
                            // State 8 pushes the sprite away from whatever touchBox hits. Bit 128
                            // is raised on this sprite for the whole block and cleared at its end,
                            // including after the early break.
                            int[] touchBox = this.getCollisionBox();
                            this.flags |= 128;
                            push: {
                                if (GameEngine.testRect(touchBox[0], touchBox[1], touchBox[2], touchBox[3])) {
                                    // A hit that reports no object index ends the state at once,
                                    // and the break skips the animation check.
                                    if (GameEngine.hitIndex < 0) {
                                        this.setAction(0);
                                        break push;
                                    }
                                    Sprite other = GameEngine.objects[GameEngine.hitIndex];
                                    other.flags |= 128;
                                    // The push goes opposite the facing: (facing + 2) & 3 turns 0
                                    // into 2 and 1 into 3.
                                    int dir = this.byteStats[0] + 2 & 3;
                                    int sx = this.intStats[0];
                                    int sy = this.intStats[1];
                                    resolve: {
                                        // intStats[0] and [1] hold the position in 1/64 units, and
                                        // the requested end point is six pixels away. resolveStep
                                        // leaves its result in GameEngine.resolvedX/resolvedY, which is
                                        // stored and then shifted right 6 to give posX/posY.
                                        GameEngine.resolveStep(sx, sy, sx + DIRECTION_STEP_X[dir] * 64 * 6, sy + DIRECTION_STEP_Y[dir] * 64 * 6);
                                    }
                                    this.intStats[0] = GameEngine.resolvedX;
                                    this.intStats[1] = GameEngine.resolvedY;
                                    this.posX = GameEngine.resolvedX >> 6;
                                    this.posY = GameEngine.resolvedY >> 6;
                                    other.flags &= ~128;
                                }
                                if (this.isAnimFinished()) {
                                    this.setAction(0);
                                }
                            }
                            this.flags &= ~128;
                        } else if (this.state == 9) {
                            // State 9 always moves on to state 10 when its animation ends. This
                            // chain has no branch for state 10.
                            if (this.isAnimFinished()) {
                                this.setAction(10);
                            }
                        } else if (this.state == 11) {
                            if (this.isAnimFinished()) {
                                this.setAction(0);
                            }
                        } else if (this.state == 3) {
                            // When the wind-up animation ends: outside modes 1 and 2 the sprite
                            // goes to action 6. Inside them it goes to action 4 only if the cursor
                            // sprite carries a bit of 0x8A000, and to action 6 otherwise. Codes
                            // 19, 18 and 11 also start the action.
                            if (this.isAnimFinished()) {
                                if (GameEngine.playMode != 1 && GameEngine.playMode != 2) {
                                    this.setAction(6);
                                } else if (GameEngine.currentTarget != null && (GameEngine.currentTarget.flags & 0x8A000) != 0) {
                                    this.setAction(4);
                                } else {
                                    this.setAction(6);
                                }
                                int code;
                                if ((code = this.intStats[2]) == 19 || code == 18 || code == 11) {
                                    GameEngine.resetPhase();
                                }
                            }
                        } else if (this.state == 4) {
                            // byteStats[7] counts down. Once it drops below zero it is clamped to
                            // 0, and state 4 waits there until the keys in 0x1010 are released,
                            // then moves to action 6.
                            this.byteStats[7]--;
                            if (this.byteStats[7] < 0) {
                                if ((GameEngine.heldMask & 0x1010) == 0) {
                                    this.setAction(6);
                                }
                                this.byteStats[7] = 0;
                            }
                        } else if (this.state == 5) {
                            if (this.isAnimFinished()) {
                                this.setAction(6);
                            }
                        } else if (this.state == 7) {
                            // Moving in mode 1 cancels this state into walking and returns
                            // straight away, which skips all the counters below for this tick.
                            if (GameEngine.playMode == 1 && moveMask != 0) {
                                this.setAction(2);
                                this.moveByInput(moveMask, moveDir);
                                return;
                            }
                            if (this.isAnimFinished()) {
                                this.setAction(0);
                            }
                        } else if (this.state == 13) {
                            // While the cursor sprite is kind 38, the sprite keeps facing it. The
                            // saved animStep is restored after startAnimation, so turning swaps
                            // the animation without restarting its step count.
                            if (GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 38) {
                                if (this.faceTowards(GameEngine.currentTarget.posX, GameEngine.currentTarget.posY)) {
                                    int savedStep = this.animStep;
                                    this.startAnimation(4 + this.byteStats[0]);
                                    this.animStep = savedStep;
                                }
                            } else {
                                this.setAction(0);
                                GameEngine.updateCamera(false);
                            }
                        }
                        // intStats[8] rises by one per tick and saturates at 42. A reload press
                        // below sets it back to shieldDuration().
                        this.intStats[8]++;
                        if (this.intStats[8] > 42) {
                            this.intStats[8] = 42;
                        }
                        // While isShieldUp, the held unit whose id is in intStats[9] is kept one
                        // pixel below this sprite in y. A press in 4112 (the same bits as 0x1010)
                        // sends event 10 unless event flag 1024 is set, resets intStats[8] and
                        // removes the held unit.
                        if (this.isShieldUp()) {
                            Sprite unit;
                            if ((unit = GameEngine.findUnitById(this.intStats[9])) != null) {
                                unit.posX = this.posX;
                                unit.posY = this.posY + 1;
                            }
                            if ((GameEngine.heldMask & 4112) != 0) {
                                if ((GameEngine.unlockedExtras & 1024) == 0) {
                                    GameEngine.unlockExtra((short) 10);
                                }
                                this.intStats[8] = shieldDuration();
                                Sprite held;
                                if ((held = GameEngine.findUnitById(this.intStats[9])) != null) {
                                    GameEngine.removeActor(held);
                                }
                            }
                        }
                        // intStats[6] counts down and stops at 0. During building, a 0x1010 press
                        // zeroes it and removes the unit whose id is in intStats[7]; that unit
                        // otherwise follows the sprite.
                        this.intStats[6]--;
                        if (this.intStats[6] < 0) {
                            this.intStats[6] = 0;
                        }
                        if (this.isBuilding()) {
                            Sprite unit;
                            if ((unit = GameEngine.findUnitById(this.intStats[7])) != null) {
                                unit.posX = this.posX;
                                unit.posY = this.posY + 1;
                            }
                            if ((GameEngine.heldMask & 0x1010) != 0) {
                                this.intStats[6] = 0;
                                Sprite held;
                                if ((held = GameEngine.findUnitById(this.intStats[7])) != null) {
                                    GameEngine.removeActor(held);
                                }
                            }
                        }
                        // intStats[11] is a plain cooldown that stops at 0.
                        if (this.intStats[11] > 0) {
                            this.intStats[11]--;
                        }
                        // Outside modes 1 to 4, only the idle state re-selects a target, once per
                        // tick. Inside those modes the charge and icon logic below runs instead.
                        if (GameEngine.playMode != 1 && GameEngine.playMode != 2 && GameEngine.playMode != 3 && GameEngine.playMode != 4) {
                            if (this.state == 0) {
                                this.selectTarget(false, false);
                            }
                        } else {
                            // byteStats[6] is a cooldown that must reach 0 before a new charge can
                            // start.
                            this.byteStats[6]--;
                            if (this.byteStats[6] < 0) {
                                this.byteStats[6] = 0;
                            }
                            // States 8 to 10 return here, skipping charge handling, the icon and
                            // re-targeting.
                            if (this.state == 8 || this.state == 9 || this.state == 10) {
                                return;
                            }
                            // Charge input applies only while the cursor sprite carries a bit of
                            // 40960 (0xA000) and flag bit 256 is clear.
                            if (GameEngine.currentTarget != null && (GameEngine.currentTarget.flags & 40960) != 0 && (this.flags & 256) == 0) {
                                // intStats[13] counts the ticks the 0x1010 keys stay held after a
                                // charge starts. Release before 7 fires at once, and holding fires
                                // when the count reaches 7. Released at 2 gives command 8,
                                // released at 5 gives command 9, and reaching 7 gives the
                                // equipped ability's command. A cursor sprite in state 13 always gets
                                // command 10, and hint bit 8 with hintStep 8 turns the
                                // first two cases into action 7.
                                if (this.intStats[13] > 0) {
                                    boolean doAttack = false;
                                    if ((GameEngine.heldMask & 0x1010) == 0) {
                                        if (this.intStats[13] < 7) {
                                            doAttack = true;
                                        }
                                    } else {
                                        this.intStats[13]++;
                                    }
                                    if (this.intStats[13] == 7 || doAttack) {
                                        if (GameEngine.currentTarget != null && (GameEngine.currentTarget.flags & 0x2000) != 0) {
                                            if (GameEngine.currentTarget.state == 13) {
                                                this.handleCommand(10);
                                            } else if (this.intStats[13] < 3) {
                                                if ((GameEngine.activeHints & 8) != 0 && GameEngine.hintStep == 8) {
                                                    this.setAction(7);
                                                } else {
                                                    this.handleCommand(8);
                                                }
                                            } else if (this.intStats[13] < 7) {
                                                if ((GameEngine.activeHints & 8) != 0 && GameEngine.hintStep == 8) {
                                                    this.setAction(7);
                                                } else {
                                                    this.handleCommand(9);
                                                }
                                            } else {
                                                this.handleCommand(GameEngine.equippedAbilities[GameEngine.equippedSlot]);
                                            }
                                        }
                                        this.intStats[13] = 0;
                                    }
                                } else if ((GameEngine.heldMask & 4112) != 0 && this.byteStats[6] <= 0 && GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 12) {
                                    // A new charge needs the keys pressed, byteStats[6] at 0 and a
                                    // kind 12 cursor sprite. In modes 3 and 4 the press switches
                                    // to mode 1 instead.
                                    if (GameEngine.playMode != 3 && GameEngine.playMode != 4) {
                                        // Starting a charge sets action 3, raises the counter from
                                        // 0 to 1, resets the icon counter, and puts the hover
                                        // sprite in mode 4 with shortStats[1] = 7.
                                        if (this.state != 3 && this.state != 4 && this.state != 5 && this.state != 7) {
                                            this.setAction(3);
                                            this.intStats[13]++;
                                            this.intStats[14] = 0;
                                            Sprite hover;
                                            (hover = GameEngine.hoverSprite).shortStats[1] = 7;
                                            hover.setHoverState(4);
                                        }
                                    } else {
                                        GameEngine.requestPlayMode(1);
                                    }
                                }
                            }
                            // intStats[15] is the charge icon and intStats[16] its frame. The
                            // value Integer.MIN_VALUE turns off this whole block.
                            if (this.intStats[15] != Integer.MIN_VALUE) {
                                if (GameEngine.currentTarget != null && (GameEngine.currentTarget.flags & 40960) != 0) {
                                    // intStats[14] advances during states 3 to 5 and selects the
                                    // icon: 60 below 3, 61 below 7, then a resource icon. With
                                    // byteStats[7] at 4 or more, the alternate icon changes only
                                    // at exactly 7, 10 and 13 (plus 0, 1, 2), and each change
                                    // restarts the frame at 0.
                                    if (this.state == 3 || this.state == 4 || this.state == 5) {
                                        this.intStats[14]++;
                                    }
                                    if (this.intStats[14] < 3) {
                                        this.intStats[15] = 60;
                                    } else if (this.intStats[14] < 7) {
                                        this.intStats[15] = 61;
                                    } else if (this.byteStats[7] < 4) {
                                        this.intStats[15] = GameEngine.iconIndexFor(GameEngine.equippedAbilities[GameEngine.equippedSlot]);
                                    } else if (this.intStats[14] == 13) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.equippedAbilities[GameEngine.equippedSlot]) + 2;
                                        this.intStats[16] = 0;
                                    } else if (this.intStats[14] == 10) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.equippedAbilities[GameEngine.equippedSlot]) + 1;
                                        this.intStats[16] = 0;
                                    } else if (this.intStats[14] == 7) {
                                        this.intStats[15] = GameEngine.iconIndexAltFor(GameEngine.equippedAbilities[GameEngine.equippedSlot]);
                                        this.intStats[16] = 0;
                                    }
                                }
                                SpriteSheet sheet = GameEngine.sprites[0];
                                // The frame wraps by the icon's frame count on sheet 0. For
                                // example, a 4-frame icon starting at 0 cycles 1, 2, 3, 0.
                                this.intStats[16] = ++this.intStats[16] % sheet.getStepCount(this.intStats[15]);
                            }
                            // The sprite re-targets when the cursor sprite is gone or inactive,
                            // except in state 13.
                            if (this.state != 13 && (GameEngine.currentTarget == null || !GameEngine.currentTarget.isOnScreen())) {
                                this.selectTarget(false, false);
                                return;
                            }
                        }
                    }
                    return;
                }
                break;
            // Kind 2 is paused by bit 1024 and splits by subtype byteStats[0]. Within a subtype,
            // the state and then the variant byteStats[1] choose the step.
            case 2:
                if ((GameEngine.pauseMask & 1024) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0) {
                        switch (this.byteStats[0]) {
                            // Subtype 0, variants 0 and 3: state 1 plays out and then goes to mode
                            // 2, state 2 waits out timer and then goes to mode 6, and state 6
                            // plays out and then goes to mode 0. Variant 11 removes itself when
                            // its state 1 animation ends.
                            case 0: {
                                switch (this.state) {
                                    case 1:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                    return;
                                                }
                                                break;
                                            case 11:
                                                if (this.isAnimFinished()) {
                                                    GameEngine.removeActor(this);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                // Only the step of timer from 1 to 0 triggers mode
                                                // 6. A timer already at 0 leaves state 2 as it is.
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                    if (this.timer == 0) {
                                                        this.setMode(6);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 6:
                                        switch (this.byteStats[1]) {
                                            case 0:
                                            case 3:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(0);
                                                }
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Subtype 1 moves objects that carry a height in intStats[2].
                            // currentState is read once, so the timer check at the end uses the
                            // state from the start of the tick even after a mode change in
                            // between.
                            case 1: {
                                int currentState = this.state;
                                // Variant 5 sets byteStats[5] every tick. In state 4 it clears the
                                // flag when another kind 2 variant 5 object in state 0 lies within
                                // 12 pixels on both axes and computeBounds returns a box for it.
                                // This sprite never matches itself, because it is in state 4.
                                if (this.byteStats[1] == 5) {
                                    this.byteStats[5] = 1;
                                    if (currentState == 4) {
                                        for (int i = 0; i < GameEngine.actorCount; i++) {
                                            Sprite other;
                                            // The condition checks kind and variant before
                                            // computeBounds, so only matching objects cost a
                                            // bounds computation.
                                            if ((other = GameEngine.objects[i]) != null && other.kind == 2 && other.byteStats[1] == 5
                                                    && other.state == 0 && this.computeBounds(other.spriteIndex, 9, 0, other.posX, other.posY) != null
                                                    && other.posX <= this.posX + 12 && other.posX >= this.posX - 12
                                                    && other.posY <= this.posY + 12 && other.posY >= this.posY - 12) {
                                                this.byteStats[5] = 0;
                                                break;
                                            }
                                        }
                                    }
                                }
                                switch (currentState) {
                                    case 0: {
                                        int height;
                                        // In state 0, variants 2 and 5 with positive height fall
                                        // with doubled gravity: the velocity in intStats[5] loses
                                        // 2 × intStats[9] each tick, and height stops at 0.
                                        // Example: height 640, velocity 0 and gravity 16 give 608,
                                        // then 544.
                                        if (this.byteStats[1] != 5 && this.byteStats[1] != 2 || (height = this.intStats[2]) <= 0) {
                                            break;
                                        }
                                        int fall = this.intStats[5] - (this.intStats[9] << 1);
                                        this.intStats[2] = Math.max(0, height + fall);
                                        this.intStats[5] = fall;
                                        break;
                                    }
                                    case 1:
                                        switch (this.byteStats[1]) {
                                            case 2:
                                            case 5: {
                                                // Projectile flight with drag, gravity and collision
                                                int impact = 0;
                                                // Slots 0 to 2 hold x, y and z in 1/64 units, slots
                                                // 3 to 5 the velocity, slots 6 to 8 the drag per
                                                // axis, and slot 9 gravity.
                                                int[] actorStats = this.intStats;
                                                int prevX = actorStats[0];
                                                int prevY = actorStats[1];
                                                int prevZ = actorStats[2];
                                                int dx = actorStats[3];
                                                int dy = actorStats[4];
                                                int dz = actorStats[5];
                                                int dragX = actorStats[6];
                                                int dragY = actorStats[7];
                                                int dragZ = actorStats[8];
                                                int gravity = actorStats[9];
                                                // Drag moves each velocity toward zero without
                                                // crossing it: dx 100 with drag 8 becomes 92, and dx
                                                // -5 with drag 8 becomes 0. Gravity is subtracted
                                                // from z after drag.
                                                int dxNew = dx > 0 ? Math.max(0, dx - dragX) : Math.min(0, dx + dragX);
                                                int dyNew = dy > 0 ? Math.max(0, dy - dragY) : Math.min(0, dy + dragY);
                                                int dzNew = (dz > 0 ? Math.max(0, dz - dragZ) : Math.min(0, dz + dragZ)) - gravity;
                                                int newX = prevX + dxNew;
                                                int newY = prevY + dyNew;
                                                int newZ = prevZ + dzNew;
                                                // pixelX and pixelY are the candidate pixel position,
                                                // and they are kept only if no collision is found.
                                                int pixelX = newX >> 6;
                                                int pixelY = newY >> 6;
                                                // The sprite's box is shifted by the move (new pixel
                                                // minus posX/posY) before testing, so the tests
                                                // cover the landing spot.
                                                int[] box = this.getCollisionBox();
                                                int totalDelta = Math.abs(dxNew) + Math.abs(dyNew) + Math.abs(dzNew);
                                                if (box != null) {
                                                    int movedLeft = pixelX + box[0] - this.posX;
                                                    int movedTop = pixelY + box[1] - this.posY;
                                                    int movedRight = pixelX + box[2] - this.posX;
                                                    int movedBottom = pixelY + box[3] - this.posY;
                                                    // During the tests the player carries bit 128 and
                                                    // this sprite carries bit 8. Afterwards this
                                                    // sprite's flags are copied back from savedFlags,
                                                    // which also undoes any other change made to them
                                                    // during the tests.
                                                    GameEngine.player.flags |= 128;
                                                    // Variant 2 tests tiles with mask 1 and variant 5
                                                    // with mask 3.
                                                    int collisionMask = this.byteStats[1] == 2 ? 1 : 3;
                                                    int savedFlags = this.flags;
                                                    this.flags |= 8;
                                                    boolean collision = false;
                                                    if (GameEngine.testObjectsRect(movedLeft, movedTop, movedRight, movedBottom)) {
                                                        collision = true;
                                                    }
                                                    if (GameEngine.testTiles(movedLeft, movedTop, movedRight, movedBottom, collisionMask)) {
                                                        collision = true;
                                                    }
                                                    this.flags = savedFlags;
                                                    // A hit cancels the horizontal move: the position
                                                    // snaps back to posX/posY and the x and y velocities
                                                    // are zeroed, while z still moves. A total speed
                                                    // above shortStats[3] marks the hit as hard (impact
                                                    // 2).
                                                    if (collision) {
                                                        if (totalDelta > this.shortStats[3]) {
                                                            impact = 2;
                                                        }
                                                        newX = (pixelX = this.posX) << 6;
                                                        newY = (pixelY = this.posY) << 6;
                                                        dyNew = 0;
                                                        dxNew = 0;
                                                    }
                                                }
                                                GameEngine.player.flags &= ~128;
                                                this.posX = pixelX;
                                                this.posY = pixelY;
                                                // Reaching the ground clamps z and its velocity to 0
                                                // and ends the flight: hard (impact 2) above the
                                                // speed threshold, soft (impact 1) otherwise. Both
                                                // checks use the same totalDelta, so they agree on
                                                // hard versus soft.
                                                if (newZ <= 0) {
                                                    if (totalDelta > this.shortStats[3]) {
                                                        impact = 2;
                                                    } else {
                                                        impact = 1;
                                                    }
                                                    newZ = 0;
                                                    dzNew = 0;
                                                }
                                                actorStats[0] = newX;
                                                actorStats[1] = newY;
                                                actorStats[2] = newZ;
                                                // The player's intStats[4] and [5] receive this
                                                // object's drawn point, lifted in y by its height in
                                                // pixels.
                                                GameEngine.player.intStats[4] = this.posX;
                                                GameEngine.player.intStats[5] = this.posY - (newZ >> 6);
                                                actorStats[3] = dxNew;
                                                actorStats[4] = dyNew;
                                                actorStats[5] = dzNew;
                                                // A hard hit sends variant 2 to mode 0 and variant 5
                                                // to mode 3. A soft landing always goes to mode 0.
                                                if (impact == 2) {
                                                    if (this.byteStats[1] == 2) {
                                                        this.setMode(0);
                                                    } else {
                                                        this.setMode(3);
                                                    }
                                                }
                                                if (impact == 1) {
                                                    this.setMode(0);
                                                }
                                                // byteStats[7] moves by byteStats[8] each tick and
                                                // reflects off the byte range, flipping the step.
                                                // For example, 120 + 10 = 130 becomes 254 - 130 =
                                                // 124 with step -10, and -125 - 10 = -135 becomes
                                                // -256 + 135 = -121 with step 10.
                                                byte bob = this.byteStats[7];
                                                int bobStep = this.byteStats[8];
                                                int newBob;
                                                if ((newBob = bob + bobStep) > 127) {
                                                    newBob = 254 - newBob;
                                                    bobStep = -bobStep;
                                                } else if (newBob < -128) {
                                                    newBob = -256 - newBob;
                                                    bobStep = -bobStep;
                                                }
                                                this.byteStats[7] = (byte) newBob;
                                                this.byteStats[8] = (byte) bobStep;
                                                break;
                                            }
                                            case 4:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                }
                                                break;
                                            default:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(2);
                                                }
                                                break;
                                        }
                                        break;
                                    // In state 2, variant 1 removes itself when its animation
                                    // ends. Variant 4 counts timer down and removes itself once it
                                    // is 0, including when it was already 0.
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            case 1:
                                                if (this.isAnimFinished()) {
                                                    GameEngine.removeActor(this);
                                                    return;
                                                }
                                                break;
                                            case 4:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                }
                                                if (this.timer == 0) {
                                                    GameEngine.removeActor(this);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // In state 3, variant 5 applies single gravity until the
                                    // height reaches 0, then goes to mode 4 once its animation is
                                    // also finished. A height already at 0 is not recomputed.
                                    case 3:
                                        switch (this.byteStats[1]) {
                                            case 5: {
                                                int height;
                                                if ((height = this.intStats[2]) > 0) {
                                                    int fall = this.intStats[5] - this.intStats[9];
                                                    height = Math.max(0, height + fall);
                                                    this.intStats[2] = height;
                                                    this.intStats[5] = fall;
                                                }
                                                if (height == 0 && this.isAnimFinished()) {
                                                    this.setMode(4);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    case 5:
                                        switch (this.byteStats[1]) {
                                            case 5:
                                                if (this.isAnimFinished()) {
                                                    this.setMode(0);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // timer runs down in every state. When it reaches 0 for a variant
                                // 5 object that was in state 2 at the start of the tick, the
                                // object goes to mode 5. The cursor sprite is also dropped if
                                // scoreTarget from the player returns Integer.MIN_VALUE.
                                if (this.timer > 0) {
                                    this.timer--;
                                    if (this.timer == 0 && this.byteStats[1] == 5 && currentState == 2) {
                                        this.setMode(5);
                                        if (GameEngine.currentTarget != null && GameEngine.player.scoreTarget(GameEngine.currentTarget) == Integer.MIN_VALUE) {
                                            GameEngine.currentTarget.setDetailShown(false);
                                            GameEngine.currentTarget = null;
                                        }
                                    }
                                }
                                return;
                            }
                            // Subtype 2 runs variants 7, 8 and 10 through states 0 to 6, and
                            // variant 10 rescans nearby objects in several states.
                            case 2: {
                                switch (this.state) {
                                    case 0:
                                        switch (this.byteStats[1]) {
                                            case 8: {
                                                // The two aim points are computed once, latched by
                                                // byteStats[11]. The target is the unit whose id is
                                                // in shortStats[10], aimed at 41 pixels less in y
                                                // than its position.
                                                if (this.byteStats[1] == 8 && this.byteStats[11] == 0) {
                                                    // Aim points on both sides of the target
                                                    Sprite unit;
                                                    // targetAngle comes from atan2 given the y and
                                                    // x offsets to that aim point.
                                                    int targetAngle = GameEngine.atan2((long) ((unit = GameEngine.findUnitById(this.shortStats[10])).posY - 41
                                                            - this.posY), (long) (unit.posX - this.posX));
                                                    // angleOffset is lookupAngle of 2293760 (35 × 65536)
                                                    // divided by the approximate distance, so the value
                                                    // passed in shrinks as the target gets further away.
                                                    int angleOffset = GameEngine.lookupAngle(2293760L
                                                            / approxDistance(this.posX - unit.posX, this.posY - (unit.posY - 41)));
                                                    // The two points lie on an ellipse with radii 35 in
                                                    // x and 18 in y around this sprite, at targetAngle
                                                    // minus and plus angleOffset. They are stored in
                                                    // intStats[13] to [16], and dividing by 65536 scales
                                                    // down the sin and cos results.
                                                    this.intStats[13] = this.posX + 35 * GameEngine.sin(targetAngle - angleOffset) / 65536;
                                                    this.intStats[14] = this.posY + 18 * GameEngine.cos(targetAngle - angleOffset) / 65536;
                                                    this.intStats[15] = this.posX + 35 * GameEngine.sin(targetAngle + angleOffset) / 65536;
                                                    this.intStats[16] = this.posY + 18 * GameEngine.cos(targetAngle + angleOffset) / 65536;
                                                    this.byteStats[11] = 1;
                                                }
                                                this.checkPlayer();
                                                return;
                                            }
                                            case 10:
                                                this.scanNearby();
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 1:
                                        if (this.isAnimFinished()) {
                                            this.setMode(2);
                                            return;
                                        }
                                        break;
                                    case 2:
                                        switch (this.byteStats[1]) {
                                            // Variant 8 spends one tick each in state 2 and state
                                            // 4 on its way to mode 6. Variant 10 clears
                                            // byteStats[5] and scans.
                                            case 8:
                                                this.setMode(4);
                                                return;
                                            case 10:
                                                this.byteStats[5] = 0;
                                                this.scanNearby();
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 3:
                                        if (this.isAnimFinished()) {
                                            this.setMode(0);
                                            return;
                                        }
                                        break;
                                    case 4:
                                        switch (this.byteStats[1]) {
                                            case 8:
                                                this.setMode(6);
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    case 6:
                                        switch (this.byteStats[1]) {
                                            // For variant 7 in state 6, when timer steps to 0, 4 +
                                            // randomBelow(4) shards are created. Each gets its
                                            // index n and the total count through initGrabber and
                                            // this sprite as its target. Each is then ticked once
                                            // with applyPendingState and added.
                                            case 7:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                    if (this.timer == 0) {
                                                        int shardCount = 4 + GameEngine.randomBelow(4);
                                                        for (int n = 0; n < shardCount; n++) {
                                                            Sprite shard;
                                                            (shard = new Sprite(33)).initGrabber(this.posX, this.posY, n, shardCount, false);
                                                            shard.target = this;
                                                            shard.applyPendingState();
                                                            GameEngine.addActor(shard);
                                                        }
                                                    }
                                                }
                                                return;
                                            // For variant 8 outside mode 1, a volley fires when
                                            // timer equals shortStats[1] - 30. byteStats[4] counts
                                            // every volley, but projectiles spawn only for the
                                            // first 4 and only when intStats[12] equals actorId. With
                                            // fewer than 4 volleys, timer 0 returns the object to
                                            // mode 0. In mode 1 only timer moves.
                                            case 8:
                                                if (this.timer > 0) {
                                                    this.timer--;
                                                }
                                                if (GameEngine.playMode != 1) {
                                                    if (this.timer == this.shortStats[1] - 30) {
                                                        this.byteStats[4]++;
                                                        if (this.byteStats[4] <= 4 && this.intStats[12] == this.actorId) {
                                                            this.spawnEnemyNearPlayer(40, 60);
                                                            this.spawnEnemyNearPlayer(110, -60);
                                                        }
                                                    }
                                                    if (this.byteStats[4] < 4 && this.timer == 0) {
                                                        this.setMode(0);
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 10:
                                                this.byteStats[5] = 0;
                                                this.scanNearby();
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            case 3:
                                this.handleEvent(this.state);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                break;
            // Kind 5 has no state machine. Bit 2048 ties its lifetime to its animation, and
            // without that bit it simply animates.
            case 5:
                if ((GameEngine.pauseMask & 0x40000) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 2048) != 0 && this.isAnimFinished()) {
                        GameEngine.removeActor(this);
                        return;
                    }
                }
                break;
            // Kinds from 7 onward delegate to one method each. Several share pause bits: 0x100000
            // covers 13, 52, 200, 201, 204 and 205, and 0x20000 covers 34 and 41, so one bit
            // freezes all of them.
            case 7:
                if ((GameEngine.pauseMask & 4096) == 0) {
                    this.updateTriggerZone();
                    return;
                }
                break;
            // Kind 9 walks between destinations and fires at target. byteStats[0] picks the route
            // mode, byteStats[1] the firing pattern and byteStats[2] the variant.
            case 9:
                if ((GameEngine.pauseMask & 8) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0) {
                        // shortStats[16] moves one unit per tick toward shortStats[6], so a jump
                        // in shortStats[6] shows as a gradual change.
                        if (this.shortStats[16] > this.shortStats[6]) {
                            this.shortStats[16]--;
                        } else if (this.shortStats[16] < this.shortStats[6]) {
                            this.shortStats[16]++;
                        }
                        this.timer++;
                        // byteStats[8] and [9] are cooldowns that stop at 0. byteStats[8] is
                        // reloaded after every shot, and byteStats[9] must be 20 or less before
                        // state 6 can fire.
                        if (this.byteStats[8] > 0) {
                            this.byteStats[8]--;
                        }
                        if (this.byteStats[9] > 0) {
                            this.byteStats[9]--;
                        }
                        // shortStats[17] holds the id of an attached sprite, which is moved onto
                        // this one every tick. The id is reset to -1 once that sprite can no
                        // longer be found.
                        if (this.shortStats[17] != -1) {
                            Sprite attached;
                            if ((attached = GameEngine.findUnitById(this.shortStats[17])) != null) {
                                attached.posX = this.posX;
                                attached.posY = this.posY;
                            } else {
                                this.shortStats[17] = -1;
                            }
                        }
                        // Masking after the increment keeps timer non-negative when it wraps past
                        // Integer.MAX_VALUE. Nothing reads timer between the increment and this
                        // mask.
                        this.timer &= 0x7fffffff;
                        switch (this.state) {
                            case 0:
                                this.updateIdle();
                                return;
                            case 1:
                                this.storeState();
                                this.updateAllyBehavior();
                                return;
                            case 2: {
                                // Route mode 1 watches the player. Seeing it within
                                // TBL_ALLY_NOTICE_RADIUS[byteStats[2]] pixels (compared squared) switches to
                                // state 1.
                                if (this.byteStats[0] == 1) {
                                    int dx = GameEngine.player.posX - this.posX;
                                    int dy = GameEngine.player.posY - this.posY;
                                    if (this.canSee(GameEngine.player) && dx * dx + dy * dy < TBL_ALLY_NOTICE_RADIUS[this.byteStats[2]] * TBL_ALLY_NOTICE_RADIUS[this.byteStats[2]]) {
                                        this.setAllyState(1);
                                        return;
                                    }
                                }
                                // If updateAllyBehavior returns -1, the sprite drops to state 1. When
                                // either destination in shortStats[0] and [1] is negative,
                                // followWaypointChain refreshes it.
                                if (this.updateAllyBehavior() != -1) {
                                    this.storeState();
                                    if (this.shortStats[0] < 0 || this.shortStats[1] < 0) {
                                        this.followWaypointChain(false);
                                    }
                                    int dx = this.shortStats[0] - this.posX;
                                    int dy = this.shortStats[1] - this.posY;
                                    int distance = approxDistance(dx, dy);
                                    this.setFacing(quadrantOf(dx, dy));
                                    boolean moving;
                                    // Within 6 pixels the sprite snaps to the destination.
                                    // Otherwise it moves 6 pixels along the line using 1/64
                                    // precision. Example: dx=30, dy=40 and a distance of 50 give
                                    // stepX=230 and stepY=307, so x gains 3 and y gains 4 pixels,
                                    // because the fraction is dropped each tick.
                                    if (distance <= 6) {
                                        this.posX = this.shortStats[0];
                                        this.posY = this.shortStats[1];
                                        moving = false;
                                    } else {
                                        int stepX = (dx * 6 << 6) / distance;
                                        int stepY = (dy * 6 << 6) / distance;
                                        int nextX = (this.posX << 6) + stepX >> 6;
                                        int nextY = (this.posY << 6) + stepY >> 6;
                                        // Route mode 1 tests the step with testPath. A blocked
                                        // step calls clearChain and goes to state 1 without moving,
                                        // but moving is still set to true.
                                        if (this.byteStats[0] == 1 && GameEngine.testPath(this.posX, this.posY, nextX, nextY, 6)) {
                                            this.clearChain();
                                            this.setAllyState(1);
                                            moving = true;
                                        } else {
                                            this.posX = nextX;
                                            this.posY = nextY;
                                            moving = true;
                                        }
                                    }
                                    // On arrival the idle facing animation starts, except for
                                    // variant 8.
                                    if (!moving) {
                                        if (this.animId != 4 + this.getFacing() && this.byteStats[2] != 8) {
                                            this.startAnimation(4 + this.getFacing());
                                        }
                                        // Route mode 1 follows a chain of waypoint sprites.
                                        // shortStats[12] holds the current id, and each waypoint's
                                        // shortStats[2] holds the next one. Every waypoint reached
                                        // is removed. A next id of 0 or less clears the route mode
                                        // and goes to state 1. With no chain at all, the sprite
                                        // goes to state 1 and chases the player.
                                        if (this.byteStats[0] == 1) {
                                            if (this.shortStats[12] != -1) {
                                                Sprite waypoint = GameEngine.findUnitById(this.shortStats[12]);
                                                // A waypoint that is gone ends the route.
                                                this.shortStats[12] = waypoint != null ? waypoint.shortStats[2] : -1;
                                                GameEngine.removeActor(waypoint);
                                                if (this.shortStats[12] > 0) {
                                                    Sprite next;
                                                    if ((next = GameEngine.findUnitById(this.shortStats[12])) != null) {
                                                        this.shortStats[0] = (short) next.posX;
                                                        this.shortStats[1] = (short) next.posY;
                                                        this.shortStats[3] = 0;
                                                    }
                                                    return;
                                                }
                                                this.byteStats[0] = 0;
                                                this.setAllyState(1);
                                                return;
                                            }
                                            this.setAllyState(1);
                                            this.lookAt(GameEngine.player);
                                            return;
                                        }
                                        // Route mode 2 follows the same kind of chain starting
                                        // from shortStats[2] but keeps the waypoints. It chases
                                        // the player after every arrival and clears the route mode
                                        // when the chain ends.
                                        if (this.byteStats[0] == 2) {
                                            Sprite waypoint = GameEngine.findUnitById(this.shortStats[2]);
                                            this.shortStats[2] = waypoint.shortStats[2];
                                            if (this.shortStats[2] > 0) {
                                                Sprite next;
                                                if ((next = GameEngine.findUnitById(this.shortStats[2])) != null) {
                                                    this.shortStats[0] = (short) next.posX;
                                                    this.shortStats[1] = (short) next.posY;
                                                    this.shortStats[3] = 0;
                                                }
                                            } else {
                                                this.byteStats[0] = 0;
                                            }
                                            this.setAllyState(1);
                                            this.lookAt(GameEngine.player);
                                            return;
                                        }
                                        // In other route modes, followWaypointChain(true) chooses the
                                        // next point. A resulting shortStats[2] of 0 or less parks
                                        // the sprite where it stands, in state 1.
                                        this.followWaypointChain(true);
                                        if (this.shortStats[2] <= 0) {
                                            this.shortStats[0] = (short) this.posX;
                                            this.shortStats[1] = (short) this.posY;
                                            this.setAllyState(1);
                                            this.byteStats[0] = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    // While moving, the walk animation for the direction (0 plus
                                    // the direction) starts once, and variant 8 uses its special
                                    // animation instead. shortStats[3] is zeroed on every moving
                                    // tick.
                                    if (this.state == 2 && this.animId != 0 + this.getFacing()) {
                                        if (this.byteStats[2] == 8) {
                                            this.faceDestination();
                                        } else {
                                            this.startAnimation(0 + this.getFacing());
                                        }
                                    }
                                    this.shortStats[3] = 0;
                                    return;
                                }
                                this.setAllyState(1);
                                return;
                            }
                            case 3:
                                this.lookAt(GameEngine.player);
                                return;
                            case 4:
                                if (this.isAnimFinished()) {
                                    this.setAllyState(5);
                                }
                                return;
                            case 5:
                                // State 5 only increments GameEngine.downedAllyCount, the count of downed allies this tick.
                                GameEngine.downedAllyCount++;
                                return;
                            case 6:
                                // State 6 waits for both the pattern's delay from TBL_ALLY_SHOT_DELAYS and
                                // the byteStats[9] cooldown, then turns to the target and winds up
                                // in state 7.
                                if (this.timer >= TBL_ALLY_SHOT_DELAYS[this.byteStats[1]] && this.byteStats[9] <= 20) {
                                    if (this.target != null) {
                                        this.faceTarget(this.target);
                                    }
                                    this.setAllyState(7);
                                }
                                return;
                            case 7:
                                if (this.isAnimFinished()) {
                                    // When the wind-up ends, a missile is launched from a
                                    // per-variant, per-direction offset with 30 added to y, toward
                                    // the target's position. initProjectile receives 30 for both the start
                                    // and the end and actorId as its last argument. The state returns
                                    // to 1 even when there is no target.
                                    Sprite missile = GameEngine.newActor(11);
                                    int dir = this.getFacing();
                                    int startX = this.posX + TBL_ALLY_SHOT_OFFSET_X[this.byteStats[2]][dir];
                                    int startY = this.posY + TBL_ALLY_SHOT_OFFSET_Y[this.byteStats[2]][dir] + 30;
                                    if (this.target != null) {
                                        this.faceTarget(this.target);
                                        Sprite victim = this.target;
                                        missile.initProjectile(TBL_ALLY_SHOT_KINDS[this.byteStats[1]], startX, startY, 30, victim.posX, victim.posY, 30, this.actorId);
                                        GameEngine.addActor(missile);
                                        if (victim.kind == 12) {
                                            victim.reactToAttack(missile);
                                        }
                                        // The cooldown after a shot is 30 ticks against a kind 12
                                        // target whose byteStats[8] is 3, and 25 otherwise.
                                        // Variant 1 adds 10.
                                        if (victim.kind == 12 && victim.byteStats[8] == 3) {
                                            this.byteStats[8] = 30;
                                        } else {
                                            this.byteStats[8] = 25;
                                        }
                                        if (this.byteStats[2] == 1) {
                                            this.byteStats[8] += 10;
                                        }
                                        // byteStats[1] steps through the firing pattern after each
                                        // shot. With byteStats[4] = -1 it runs 0, 1, 2, 0, and
                                        // with byteStats[4] = 1 it runs 0, 1, 2, 4, 0. Against a
                                        // kind 12 target whose byteStats[8] is 3, it wraps from 2
                                        // straight back to 0, giving 0, 1, 0, 1.
                                        this.byteStats[1]++;
                                        if (this.byteStats[1] == 2) {
                                            if (victim.kind == 12 && victim.byteStats[8] == 3) {
                                                this.byteStats[1] = 0;
                                            }
                                        } else if (this.byteStats[1] == 3) {
                                            if (this.byteStats[4] != -1) {
                                                this.byteStats[1] = (byte) (3 + this.byteStats[4]);
                                            } else {
                                                this.byteStats[1] = 0;
                                            }
                                        } else if (this.byteStats[1] > 3) {
                                            this.byteStats[1] = 0;
                                        }
                                    }
                                    this.setAllyState(1);
                                }
                                return;
                            case 8:
                                if (this.isAnimFinished()) {
                                    this.setAllyState(1);
                                }
                                return;
                            case 9:
                                // State 9 counts byteStats[10] down and goes to state 11 at 0. The
                                // countdown pauses while flag bit 32 is set.
                                if ((this.flags & 32) == 0) {
                                    this.byteStats[10]--;
                                    if (this.byteStats[10] <= 0) {
                                        this.setAllyState(11);
                                    }
                                }
                                return;
                            case 10:
                                // When the animation ends, the effect whose id is in
                                // shortStats[18] is kept if it still plays animation 12. Otherwise
                                // it is removed, and a new one is spawned at a direction offset
                                // with its id stored. The state ends once timer reaches 35.
                                keepEffect: {
                                    if (this.isAnimFinished()) {
                                        Sprite effect;
                                        if (this.shortStats[18] != -1 && (effect = GameEngine.findUnitById(this.shortStats[18])) != null) {
                                            if (effect.animId == 12) {
                                                break keepEffect;
                                            }
                                            GameEngine.removeActor(effect);
                                        }
                                        int effectId;
                                        Sprite spawned = GameEngine.findUnitById(effectId = GameEngine.allocateUnit(5));
                                        int dir = this.getFacing();
                                        if (spawned != null) {
                                            spawned.posX = this.posX + TBL_ALLY_EFFECT_OFFSET_X[dir];
                                            spawned.posY = this.posY + TBL_ALLY_EFFECT_OFFSET_Y[dir];
                                            spawned.spriteIndex = 0;
                                            spawned.drawLayer = 0;
                                            spawned.startAnimation(12);
                                            this.shortStats[18] = (short) effectId;
                                        }
                                    }
                                }
                                if (this.timer >= 35) {
                                    this.setAllyState(1);
                                }
                                return;
                            case 11:
                                if (this.isAnimFinished()) {
                                    this.setAllyState(1);
                                }
                                return;
                            case 12:
                                // State 12 raises shortStats[6] by 2 per tick up to 100, counting
                                // ticks in shortStats[14]. At 100 it sets shortStats[14] to -1 and
                                // goes to state 11. Starting from 90, this takes five ticks.
                                if (this.shortStats[6] < 100) {
                                    this.shortStats[14]++;
                                    this.shortStats[6] += 2;
                                    if (this.shortStats[6] >= 100) {
                                        this.shortStats[6] = 100;
                                        this.setAllyState(11);
                                        this.shortStats[14] = -1;
                                    }
                                }
                                return;
                            case 13:
                                if (this.isAnimFinished()) {
                                    this.setAllyState(14);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                break;
            // Kinds 10 and 53 never update. Kind 52 falls through to the break, which has the same
            // effect as returning.
            case 10:
                return;
            case 11:
                if ((GameEngine.pauseMask & 0x80000) == 0) {
                    this.updateProjectile();
                    return;
                }
                break;
            case 12:
                if ((GameEngine.pauseMask & 4) == 0) {
                    this.tickBehavior();
                    return;
                }
                break;
            case 13:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.updateLabel();
                    return;
                }
                break;
            case 19:
                if ((GameEngine.pauseMask & 2048) == 0) {
                    this.updatePickup();
                    return;
                }
                break;
            case 31:
                if ((GameEngine.pauseMask & 0x40) == 0) {
                    this.updateMinion();
                    return;
                }
                break;
            case 32:
                if ((GameEngine.pauseMask & 0x80) == 0) {
                    this.updateLeaper();
                    return;
                }
                break;
            case 33:
                if ((GameEngine.pauseMask & 256) == 0) {
                    this.updateGrabber();
                    return;
                }
                break;
            case 34:
                if ((GameEngine.pauseMask & 0x20000) == 0) {
                    this.updateShooter();
                    return;
                }
                break;
            case 35:
                if ((GameEngine.pauseMask & 32) == 0) {
                    this.updateBoss();
                    return;
                }
                break;
            case 36:
                if ((GameEngine.pauseMask & 0x2000) == 0) {
                    this.applyMotion();
                    return;
                }
                break;
            case 37:
                if ((GameEngine.pauseMask & 16) == 0) {
                    this.updateFlyer();
                    return;
                }
                break;
            case 38:
                if ((GameEngine.pauseMask & 0x4000) == 0) {
                    this.updateAccessory();
                    return;
                }
                break;
            case 40:
                if ((GameEngine.pauseMask & 0x8000) == 0) {
                    this.updateHatch();
                    return;
                }
                break;
            case 41:
                if ((GameEngine.pauseMask & 0x20000) == 0) {
                    this.updateHazard();
                    return;
                }
                break;
            case 51:
                if ((GameEngine.pauseMask & 65536) == 0) {
                    this.updateSpawner();
                    return;
                }
                break;
            case 52:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.updateGroup();
                }
                break;
            case 53:
                return;
            case 200:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.updateParticles();
                    return;
                }
                break;
            case 201:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.trackTarget();
                    return;
                }
                break;
            case 202:
                if ((GameEngine.pauseMask & 512) == 0) {
                    this.followTarget();
                    return;
                }
                break;
            // Kind 204 removes itself once its animation finishes, unless advanceAnimation left bit 64
            // set.
            case 204:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.advanceAnimation();
                    if ((this.flags & 64) == 0 && this.isAnimFinished()) {
                        GameEngine.removeActor(this);
                    }
                    return;
                }
                break;
            case 205:
                if ((GameEngine.pauseMask & 0x100000) == 0) {
                    this.castRing();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints this sprite when visible. A sprite with flag bit 16, or with a position outside
     * leftX..rightX and topY..bottomY, is skipped. Kinds 3, 15 and 16 are painted only when their
     * sheet has flag 0x1000, and only if their box overlaps a rectangle with left regionX, top regionY,
     * width regionWidth and height regionHeight. All other kinds go through render.
     */
    final void draw(CanvasPainter painter, int regionX, int regionY, int regionWidth, int regionHeight, int leftX, int topY, int rightX, int bottomY) {
        if ((this.flags & 16) != 0) {
            return;
        }
        if (this.posX <= rightX && this.posX >= leftX && this.posY >= topY && this.posY <= bottomY) {
            switch (this.kind) {
                case 3:
                case 16:
                    // computeBounds returns left, top, right and bottom, and each test rejects one
                    // side. Example: a box spanning 40..60 in x against regionX 50 and regionWidth 100
                    // passes, since 60 ≥ 50 and 40 ≤ 150.
                    if ((GameEngine.sprites[this.spriteIndex].flags & 0x1000) != 0) {
                        int[] bbox;
                        if ((bbox = this.computeBounds(this.spriteIndex, this.animId, this.flags & 7, this.posX, this.posY))[2] < regionX) {
                            return;
                        }
                        if (bbox[3] < regionY) {
                            return;
                        }
                        if (bbox[0] > regionX + regionWidth) {
                            return;
                        }
                        if (bbox[1] > regionY + regionHeight) {
                            return;
                        }
                        // Screen coordinates subtract the GameEngine scroll offsets. The low three flag
                        // bits go to paint just as they went to computeBounds.
                        GameEngine.sprites[this.spriteIndex].drawFrame(this.animId, this.posX - GameEngine.viewLeft, this.posY - GameEngine.viewTop, this.flags & 7);
                        return;
                    }
                    // Without sheet flag 0x1000, kinds 3 and 16 are not painted at all.
                    break;
                case 15:
                    if ((GameEngine.sprites[this.spriteIndex].flags & 0x1000) != 0) {
                        int[] bbox;
                        if ((bbox = this.computeBounds(this.spriteIndex, this.animId, this.flags & 7, this.posX, this.posY))[2] < regionX) {
                            return;
                        }
                        if (bbox[3] < regionY) {
                            return;
                        }
                        if (bbox[0] > regionX + regionWidth) {
                            return;
                        }
                        // Kind 15 uses >= on this edge, so a box whose top is exactly regionY +
                        // regionHeight is skipped here, while kinds 3 and 16 would still draw it.
                        if (bbox[1] >= regionY + regionHeight) {
                            return;
                        }
                        // Palette index byteStats[0] is set only for this paint and reset to 0
                        // afterwards, so other sprites drawn from the same sheet use index 0.
                        GameEngine.sprites[this.spriteIndex].setPalette(this.byteStats[0]);
                        GameEngine.sprites[this.spriteIndex].drawFrame(this.animId, this.posX - GameEngine.viewLeft, this.posY - GameEngine.viewTop, this.flags & 7);
                        GameEngine.sprites[this.spriteIndex].setPalette(0);
                        return;
                    }
                    break;
                default:
                    this.render(painter);
                    break;
            }
        }
    }

/*
 * render dispatches on kind and turns world coordinates into screen coordinates by subtracting
 * GameEngine.viewLeft and viewTop. Most branches end by calling drawBody. Many shift posY or swap a
 * shared sheet's palette around the draw and then undo it, so the entity and the sheets keep their
 * values after the call; kind 33 is the exception and changes its own stats.
 */
	/*
	 * kind: Chooses which branch of render draws this entity; kinds with no case draw nothing.
	 */
	/*
	 * flags: Bit 0x10 suppresses all drawing. The low three bits are passed as the last draw argument in
	 * kinds 3, 15, 16 and 33. Bit 0x400 hides the gauges in kind 35.
	 */
	/*
	 * posX: World coordinates in whole pixels; the screen position is posX - GameEngine.viewLeft and posY
	 * - GameEngine.viewTop.
	 */
	/*
	 * timer: Kinds 2 and 8 test its parity, so effects that depend on it blink every other tick.
	 */
	/*
	 * spriteIndex: Index into GameEngine.sprites of the sheet that holds this entity's own frames.
	 */
	/*
	 * TBL_ALLY_PALETTE_INDICES: Indexed by byteStats[3] in kind 9, which must be 0 to 9; gives the sheet's paletteOverride for
	 * the duration of one draw.
	 */
	/*
	 * TBL_ALLY_PALETTES: Indexed by byteStats[3] in kind 9 and passed to setPalette, which is reset to 0 afterwards.
	 */
	/*
	 * TBL_ENEMY_PALETTE_INDICES: Indexed by byteStats[12] in kind 12, which must be 0 to 6; this table gives paletteOverride and
	 * TBL_ENEMY_PALETTES gives the setPalette argument.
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
			SpriteSheet shadowSheet = GameEngine.sprites[70];
			SpriteSheet.bindPainter(out);
			shadowSheet.drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);

			// In mode 3 the entity is replaced by a four-step looping animation driven by
			// playModeTicks, and nothing else is drawn.
			if (GameEngine.playMode == 3) {
				GameEngine.sprites[11].drawAnimation(10, GameEngine.playModeTicks % 4, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				break;
			}
			// In mode 4 the whole entity is skipped when playModeTicks % 3 is 0, so it is visible two
			// frames out of three.
			if ((GameEngine.playMode != 4) || (GameEngine.playModeTicks % 3 > 0)) {
				// byteStats[0] == 2 draws the body before the beam, so the beam lies on top; any
				// other value draws the body after, at the check further down.
				if (byteStats[0] == 2) {
					drawBody(out);
				}
				int code = intStats[2];
				// The beam runs from intStats[4..5] to the anchor point of the current frame. Both
				// ends are shifted left by 6, which multiplies them by 64; a point at x 10 becomes
				// 640.
				if (state == 6 && (code == 19 || code == 11)) {
					int frame = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
					int[] anchor = GameEngine.sprites[spriteIndex].anchorPoint(frame, posX, posY, 0);
					int endX = anchor[0] << 6;
					int endY = anchor[1] << 6;
					int startX = intStats[4] << 6;
					int startY = intStats[5] << 6;
					int thickness = intStats[3];
					if ((GameEngine.overlayFlags & 1) != 0) {
						GameEngine.drawSelection(out);
					}
					if (code == 11) {
						// A pending hitFlash hides the type 11 beam when playModeTicks % 5 is 0 or 1.
						// The flag is cleared on every render, so it lasts a single frame.
						if (!GameEngine.hitFlash || GameEngine.playModeTicks % 5 >= 2) {
							GameEngine.drawCurve(out, startX, startY, endX, endY, thickness, thickness, 205);
						}
						GameEngine.hitFlash = false;
					} else {
						GameEngine.drawCurve(out, startX, startY, endX, endY, thickness, thickness, 200);
					}
				}
				if (byteStats[0] != 2) {
					drawBody(out);
				}

				if ((GameEngine.playMode == 1) || (GameEngine.playMode == 2)) {
					// Integer.MIN_VALUE in intStats[15] means no overlay. Otherwise animation
					// intStats[15], step intStats[16] of sheet 0 is drawn at the anchor of the
					// body's current frame.
					if ((intStats[15] != Integer.MIN_VALUE) && ((state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 2) || (state == 0))) {
						SpriteSheet iconSheet = GameEngine.sprites[0];
						int frame = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
						int[] anchor = GameEngine.sprites[spriteIndex].anchorPoint(frame, posX, posY, 0);
						iconSheet.drawAnimation(intStats[15], intStats[16], anchor[0] - GameEngine.viewLeft, anchor[1] - GameEngine.viewTop, 0);
					}
				}
			}
			break;
		}
		default:
			break;
		case 2: {
			// Height above ground in pixels, taken from a value stored in 64ths; 640 gives 10.
			int height = intStats[2] >> 6;
			// In this blinking state, frame 211 is drawn 14 px to the left for byteStats[2] == 3
			// or to the right for 1, on even timer ticks only. A nonzero timer then draws
			// animation byteStats[2] instead of the body; a zero timer falls through to normal
			// drawing.
			if (byteStats[1] == 7 && state == 6 && (timer & 1) == 0) {
				SpriteSheet sheet = GameEngine.sprites[0];
				SpriteSheet.bindPainter(out);
				if (byteStats[1] == 7 && byteStats[2] == 3) {
					sheet.drawFrame(211, posX - 14 - GameEngine.viewLeft, posY - 55 - GameEngine.viewTop, 0);
				} else if (byteStats[1] == 7 && byteStats[2] == 1) {
					sheet.drawFrame(211, posX + 14 - GameEngine.viewLeft, posY - 55 - GameEngine.viewTop, 0);
				}
				if (timer != 0) {
					GameEngine.sprites[spriteIndex].drawAnimation(byteStats[2], 0, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
					break;
				}
			}
			// A raised entity is drawn higher by height, then lowered by drop = max(0, byteStats[6] -
			// |intStats[3..5] >> 6|) * byteStats[7] / 128. For example, byteStats[6] = 20,
			// components 3, 4 and 5, and byteStats[7] = 64 give 8 * 64 >> 7 = 4. posY is restored
			// from savedY at the end.
			if (height > 0) {
				int savedY = posY;
				posY -= height;
				int speedX = Math.abs(intStats[3] >> 6);
				int speedY = Math.abs(intStats[4] >> 6);
				int speedZ = Math.abs(intStats[5] >> 6);
				int drop = Math.max(0, byteStats[6] - speedX - speedY - speedZ);
				drop = drop * byteStats[7] >> 7;
				posY += drop;
				drawBody(out);
				// For byteStats[1] 5 or 2, posY is put back to ground level before the shadow
				// frame is drawn. Type 5 also subtracts drop so its shadow follows the lowering.
				if (byteStats[1] == 5) {
					posY += height;
					GameEngine.sprites[70].drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop - drop, 0);
				} else if (byteStats[1] == 2) {
					posY += height;
					GameEngine.sprites[70].drawFrame(4, posX - GameEngine.viewLeft, posY - GameEngine.viewTop + 26, 0);
				}
				posY = savedY;
			} else {
				// Type 8 draws two lines from 41 px above the unit whose id is in shortStats[10]
				// to the points in intStats[13..14] and intStats[15..16]. In state 0 they are
				// always drawn. In states 6, 2 and 4 they are drawn only on even ticks once timer
				// exceeds shortStats[1] - 30. Otherwise neither the lines nor the body are drawn.
				if (byteStats[1] == 8) {
					if (state == 0) {
						drawBody(out);
						Sprite source = GameEngine.findUnitById(shortStats[10]);
						out.setColor(0x984534);
						out.drawLine(source.posX - GameEngine.viewLeft, source.posY - GameEngine.viewTop - 41, intStats[13] - GameEngine.viewLeft, intStats[14] - GameEngine.viewTop);
						out.drawLine(source.posX - GameEngine.viewLeft, source.posY - GameEngine.viewTop - 41, intStats[15] - GameEngine.viewLeft, intStats[16] - GameEngine.viewTop);
						break;
					}
					if ((state == 6 || state == 2 || state == 4) && timer > shortStats[1] - 30 && timer % 2 == 0) {
						drawBody(out);
						Sprite source = GameEngine.findUnitById(shortStats[10]);
						out.setColor(0x984534);
						out.drawLine(source.posX - GameEngine.viewLeft, source.posY - GameEngine.viewTop - 41, intStats[13] - GameEngine.viewLeft, intStats[14] - GameEngine.viewTop);
						out.drawLine(source.posX - GameEngine.viewLeft, source.posY - GameEngine.viewTop - 41, intStats[15] - GameEngine.viewLeft, intStats[16] - GameEngine.viewTop);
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
				GameEngine.sprites[spriteIndex].drawFrame(animId, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, flags & 7);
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
			// The gauge is skipped when byteStats[2] is 8, when GameEngine.inCutscene is set, or when
			// bit 8 of shortStats[5] is clear.
			if (byteStats[2] != 8 && !GameEngine.inCutscene && (shortStats[5] & 8) != 0) {
				// Gauge 23 pixels wide: green part is shortStats[6] / shortStats[9],
				// red part behind it is shortStats[16] / shortStats[9]
				int gaugeX = posX - 14 - GameEngine.viewLeft;
				int gaugeY = posY - 53 - GameEngine.viewTop;

				// Integer division needs shortStats[9] to be nonzero. A value of 3 out of 100
				// gives 69 / 100 = 0 and is raised to 1, so any positive amount shows at least one
				// pixel.
				int hpFill = (shortStats[6] * 23) / shortStats[9];
				if (shortStats[6] > 0 && hpFill == 0) {
					hpFill = 1;
				}

				SpriteSheet healthGauge = GameEngine.sprites[7];
				SpriteSheet.bindPainter(out);
				healthGauge.drawFrame(0, gaugeX, gaugeY, 0);

				// Red is filled first so the green bar drawn after it covers its left part.
				if (shortStats[6] < shortStats[16]) {
					int maxHpFill = (shortStats[16] * 23) / shortStats[9];
					out.setColor(0xff0000);
					out.fillRect(gaugeX, gaugeY + 1, maxHpFill, 3);
				}

				out.setColor(0xff00);
				out.fillRect(gaugeX, gaugeY + 1, hpFill, 3);
			}
			SpriteSheet shadowSheet = GameEngine.sprites[70];
			SpriteSheet.bindPainter(out);
			shadowSheet.drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
			// byteStats[3] picks a palette pair for this draw only. The reset to -1 and 0
			// afterwards keeps the shared sheet unchanged for other entities that use it.
			int palettePair = byteStats[3];
			SpriteSheet bodySheet = GameEngine.sprites[spriteIndex];
			bodySheet.paletteOverride = TBL_ALLY_PALETTE_INDICES[palettePair];
			bodySheet.setPalette(TBL_ALLY_PALETTES[palettePair]);
			drawBody(out);
			bodySheet.paletteOverride = -1;
			bodySheet.setPalette(0);
			// In states 1 and 2 a marker is drawn 44 px above the entity when its actorId is found by
			// lookupQuestValue. It is also drawn when byteStats[6] is nonzero, questStates[2] is not 1
			// and sideQuestId returns a value other than Integer.MIN_VALUE.
			if (byteStats[0] != 3) {
				if (state == 1 || state == 2) {
					int marker = -1;
					if (GameEngine.lookupQuestValue(0, actorId) >= 0) {
						marker = 1;
					} else if (byteStats[6] != 0 && GameEngine.questStates[2] != 1) {
						if (GameEngine.sideQuestId(GameEngine.nextSideQuestOffer) != Integer.MIN_VALUE) {
							marker = 1;
						}
					}

					if (marker != -1) {
						GameEngine.sprites[3].drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop - 44, 0);
					}
				}
			}

			// Below 45, shortStats[14] alternates steps 0 and 1 of animation 115. From 45 on it
			// plays animation 116 at step count - 45, so 60 gives step 15. A negative count gives
			// a remainder of -1 or 0 under Java's %, and the -1 case is skipped.
			if (state == 12) {
				int anim;
				int step;
				if (shortStats[14] < 45) {
					anim = 115;
					step = shortStats[14] % 2;
				} else {
					anim = 116;
					step = shortStats[14] - 45;
				}
				if (step >= 0) {
					GameEngine.sprites[0].drawAnimation(anim, step, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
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
				SpriteSheet shadowSheet = GameEngine.sprites[70];
				SpriteSheet.bindPainter(out);
				// The lift is undone only around the shadow frame so that it stays on the ground
				// while the body remains raised.
				posY += intStats[7] >> 6;
				shadowSheet.drawFrame(2, posX - GameEngine.viewLeft + 1, posY - GameEngine.viewTop + 4, 0);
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
						GameEngine.sprites[70].drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
					}
					int palettePair = byteStats[12];
					SpriteSheet bodySheet = GameEngine.sprites[spriteIndex];
					bodySheet.setPalette(TBL_ENEMY_PALETTES[palettePair]);
					bodySheet.paletteOverride = TBL_ENEMY_PALETTE_INDICES[palettePair];
					drawBody(out);
					bodySheet.paletteOverride = -1;
					bodySheet.setPalette(0);
				}
			}
			break;
		}
		case 13: {
			short style = shortStats[0];
			short secondText = shortStats[3];
			// shortStats[0] selects the label style: 0 is a one-line tag, 1 is a wrapped text box,
			// and other values draw nothing.
			switch (style) {
			case 0: {
				TextRenderer.setFont(GameEngine.normalFont);
				int lineHeight = TextRenderer.getLineHeight();
				RenderTarget label;
				// The text is string shortStats[2]. When shortStats[5] is nonzero, the number
				// shortStats[4] is appended. " + " (for 1) or " - " (for 2) is inserted only when
				// that number is positive; zero and negative numbers are appended with no sign
				// text of their own.
				if (secondText == -1) {
					if (shortStats[5] == 0) {
						label = TextRenderer.getText(shortStats[2], null);
					} else {
						label = new RenderTarget(100, 0);
						label.append(TextRenderer.getText(shortStats[2], null));
						if (shortStats[4] > 0) {
							if (shortStats[5] == 1) {
								label.append(" + ");
							} else if (shortStats[5] == 2) {
								label.append(" - ");
							}
						}
						label.append(new RenderTarget("" + shortStats[4]));
					}
				} else {
					RenderTarget mainText = TextRenderer.getText(shortStats[2], null);
					label = new RenderTarget(100, 0);
					label.append(mainText);
					label.append(TextRenderer.getText(shortStats[3], null));
					if (shortStats[4] > 0) {
						if (shortStats[5] == 1) {
							label.append(" + ");
						} else if (shortStats[5] == 2) {
							label.append(" - ");
						}
					}
					label.append(new RenderTarget("" + shortStats[4]));
				}
				// The background is 4 px wider than the text and 2 px taller than one line.
				int boxWidth = TextRenderer.getTextWidth(label) + 4;
				int boxHeight = lineHeight + 2;
				int x = posX - GameEngine.viewLeft;
				int y = posY - GameEngine.viewTop;
				// Each alignment bit in shortStats[6] has its own edge rule. A label partly
				// off-screen is pulled to the edge, and one lying more than half beyond it is
				// pushed fully off. With bit 4, a width of 40 and x = -10, the test -10 + 20 >= 0
				// gives x = 1, while x = -30 gives -44.
				if ((shortStats[6] & 4) != 0) {
					if (x <= 0) {
						if (x + boxWidth / 2 >= 0) {
							x = 1;
						} else {
							x = -boxWidth - 4;
						}
					} else {
						if (x + boxWidth + 2 >= Screen.screenWidth) {
							if (x + boxWidth / 2 + 2 <= Screen.screenWidth) {
								x = Screen.screenWidth - boxWidth - 2;
							} else {
								x = Screen.screenWidth;
							}
						}
					}
				} else if ((shortStats[6] & 1) != 0) {
					if (x - boxWidth / 2 < 0) {
						if (x >= 0) {
							x = boxWidth / 2;
						} else {
							x = -boxWidth - 4;
						}
					} else {
						if (x + boxWidth / 2 > Screen.screenWidth) {
							if (x <= Screen.screenWidth + boxWidth / 2) {
								x = Screen.screenWidth - boxWidth / 2;
							} else {
								x = Screen.screenWidth + boxWidth;
							}
						}
					}
				} else if ((shortStats[6] & 8) != 0) {
					if (x + boxWidth < 0) {
						if (x + boxWidth + boxWidth / 2 > 0) {
							x = -boxWidth;
						} else {
							x = -boxWidth * 2 - 4;
						}
					} else {
						if (x > Screen.screenWidth) {
							if (x - boxWidth / 2 < Screen.screenWidth) {
								x = Screen.screenWidth;
							} else {
								x = Screen.screenWidth + boxWidth + 2;
							}
						}
					}
				}

				out.setColor(0);
				// The box is centred horizontally on x and extends boxHeight rows up from y.
				out.fillRect(x - (boxWidth >> 1), y - (boxHeight - 1), boxWidth, boxHeight);
				TextRenderer.drawText(label, x, y, shortStats[6]);
				break;
			}
			case 1: {
				TextRenderer.setFont(GameEngine.normalFont);
				int lineHeight = TextRenderer.getLineHeight();
				RenderTarget text;
				// lines[0] holds the number of wrapped lines and is capped at 6. The box is 136 px
				// wide unless the text fits on one line, in which case it fits the text plus 14.
				short[] lines = TextRenderer.wrapText(text = TextRenderer.getText(shortStats[2], null), 0x7a);
				if (lines[0] > 6) {
					lines[0] = 6;
				}
				int boxWidth = 136;
				if (lines[0] == 1) {
					boxWidth = TextRenderer.getTextWidth(text) + 14;
				}
				int boxHeight = lineHeight * lines[0] + 14;
				int x = posX - GameEngine.viewLeft;
				int y = posY - GameEngine.viewTop;
				short align = shortStats[6];
				// Bit 1 centres the box horizontally and bit 8 right-aligns it; bit 2 centres it
				// vertically and bit 0x20 bottom-aligns it.
				if ((align & 1) != 0) {
					x -= boxWidth >> 1;
				} else if ((align & 8) != 0) {
					x -= boxWidth;
				}
				if ((align & 2) != 0) {
					y -= boxHeight >> 1;
				} else if ((align & 0x20) != 0) {
					y -= boxHeight;
				}

				// The painter's offset and size are read before setClip changes them, and are
				// passed back to setClip after the text is drawn.
				int offsetY = out.getClipY();
				int offsetX = out.getClipX();
				int width = out.getClipWidth();
				int height = out.getClipHeight();

				if (x <= 0) {
					if (x + boxWidth / 2 >= 0) {
						x = 1;
					} else {
						x = -boxWidth - 4;
					}
				} else if (x + boxWidth + 2 >= Screen.screenWidth) {
					if (x + boxWidth / 2 + 2 <= Screen.screenWidth) {
						x = Screen.screenWidth - boxWidth - 2;
					} else {
						x = Screen.screenWidth;
					}
				}
				if (y <= 0) {
					if (y + boxHeight / 2 + 2 >= 0) {
						y = 1;
					} else {
						y = -boxHeight - 4;
					}
				} else if (y + boxHeight + 2 >= Screen.screenHeight) {
					if (y + boxHeight / 2 + 2 <= Screen.screenHeight) {
						y = Screen.screenHeight - boxHeight - 2;
					} else {
						y = Screen.screenHeight;
					}
				}
				out.setClip(x - 1, y - 1, boxWidth + 1, boxHeight + 2);
				// Translucent black with alpha 0xa0 over the box.
				GameEngine.drawTintedBar(out, 0xa0000000, x - 1, y - 1, boxWidth + 2, boxHeight + 2);

				SpriteSheet edgeSheet = GameEngine.sprites[2];
				SpriteSheet.bindPainter(out);
				// Frame 4 of sheet 2 is drawn at the centres of the top and bottom edges.
				edgeSheet.drawFrame(4, x + (boxWidth >> 1), y - 1, 0);
				edgeSheet.drawFrame(4, x + (boxWidth >> 1), y + boxHeight, 0);

				TextRenderer.setPainter(out);
				TextRenderer.drawLines(text, lines, 1, lines[0], x + 7, y + 7, 0);
				out.setClip(offsetX, offsetY, width, height);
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
				GameEngine.sprites[spriteIndex].drawFrame(animId, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, flags & 7);
				GameEngine.sprites[spriteIndex].setPalette(0);
				break;
			}
			break;
		case 19: {
			// The selection highlight is drawn only while this entity is the cursor sprite and
			// byteStats[0] is 35.
			if (GameEngine.currentTarget != null && GameEngine.currentTarget == this && byteStats[0] == 35) {
				GameEngine.targetMarker.drawAura(out);
			}
			// A chain of intStats[0] + 1 points, stored as x,y pairs from shortStats[1]. Later
			// points get smaller frame numbers: with intStats[0] = 2, points 0, 1 and 2 use frames
			// 24, 23 and 22.
			if (byteStats[2] == 0) {
				SpriteSheet sheet = GameEngine.sprites[0];
				for (int point = 0; point <= intStats[0]; point++) {
					int pointX = shortStats[1 + (point << 1)] - GameEngine.viewLeft;
					int pointY = shortStats[2 + (point << 1)] - GameEngine.viewTop;
					int frame = 22 + (intStats[0] - point);
					SpriteSheet.bindPainter(out);
					sheet.drawFrameAnchored(frame, pointX, pointY, 17);
				}
				break;
			}
			drawBody(out);
			// Integer.MIN_VALUE means no event value; any other value adds an indicator 12 px above the
			// entity.
			if (GameEngine.findEventValue(byteStats[0]) != Integer.MIN_VALUE) {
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
				SpriteSheet shadowSheet = GameEngine.sprites[70];
				SpriteSheet.bindPainter(out);
				if (state != 5) {
					shadowSheet.drawFrame(2, posX - GameEngine.viewLeft + 1, posY - GameEngine.viewTop + 5, 0);
					drawBody(out);
				} else {
					shadowSheet.drawFrame(3, posX - GameEngine.viewLeft + 1, posY - GameEngine.viewTop + 4, 0);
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
			SpriteSheet sheet = GameEngine.sprites[spriteIndex];
			// The secondary animation counts down in intStats[14] and is decremented before it is
			// drawn. A count of 3 shows steps 2, 1 and 0, then sets intStats[13] to -1, so each
			// render call advances it.
			if (intStats[13] != -1 && intStats[14] > 0) {
				intStats[14]--;
				sheet.drawAnimation(intStats[13], intStats[14], intStats[15] - GameEngine.viewLeft, intStats[16] - GameEngine.viewTop, 0);
				if (intStats[14] == 0) {
					intStats[13] = -1;
				}
			}
			// intStats[0] lifts the body in whole pixels, with no shift.
			sheet.drawAnimation(animId, animStep, posX - GameEngine.viewLeft, posY - GameEngine.viewTop - intStats[0], flags & 7);
			out.setColor(0x04350e);
			out.drawDot(posX - GameEngine.viewLeft - 3, posY - GameEngine.viewTop - 2);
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
						GameEngine.sprites[spriteIndex].drawAnimation(shortStats[16], shortStats[17], shortStats[14] - GameEngine.viewLeft, shortStats[15] - GameEngine.viewTop, 0);
					}
					if (state != 0) {
						if (state != 3) {
							if (state == 9) {
								int savedY = posY;
								// In state 9, shortStats[5] == 0 moves the body down by topBarHeight
								// + 18 and 2 moves it up by 18; posY is restored from savedY.
								if (shortStats[5] == 0) {
									posY += GameEngine.topBarHeight + 18;
								} else if (shortStats[5] == 2) {
									posY -= 18;
								}
								drawBody(out);
								posY = savedY;
							} else {
								drawBody(out);
							}
						}
					}
					if (shortStats[11] != -1) {
						GameEngine.sprites[spriteIndex].drawAnimation(shortStats[11], shortStats[12], shortStats[9] - GameEngine.viewLeft, shortStats[10] - GameEngine.viewTop, 0);
					}
					if (byteStats[2] == 2) {
						if ((flags & 0x400) == 0) {
							// The second gauge shows shortStats[19] in green over shortStats[21]
							// in red, both out of shortStats[20]. It is centred on the anchor of
							// the front animation and sits 10 px above it.
							int fill = (shortStats[19] * 23) / shortStats[20];
							int redFill = (shortStats[21] * 23) / shortStats[20];
							int shiftX = -(fill / 2);
							int frame = GameEngine.sprites[spriteIndex].getFrameIndex(shortStats[11], shortStats[12]);
							int[] anchor = GameEngine.sprites[spriteIndex].anchorPoint(frame, shortStats[9], shortStats[10], 0);
							int gaugeX = anchor[0] - GameEngine.viewLeft + shiftX;
							int gaugeY = anchor[1] - GameEngine.viewTop - 10;
							if (redFill == fill || (shortStats[21] >> 2 & 1) == 0) {
								SpriteSheet gaugeSheet = GameEngine.sprites[7];
								SpriteSheet.bindPainter(out);
								gaugeSheet.drawFrame(0, gaugeX, gaugeY, 0);
							}
							out.setColor(0xff0000);
							out.fillRect(gaugeX, gaugeY + 1, redFill, 3);
							out.setColor(0xff00);
							out.fillRect(gaugeX, gaugeY + 1, fill, 3);
							// While shortStats[22] differs from a positive shortStats[19], a gap
							// below 120 shows animation 0x74 at step 5 - gap / 24, capped at 4. A
							// gap of 100 gives step 1 and a gap of 10 gives 4. Larger gaps
							// alternate the two steps of animation 0x73 every two ticks.
							if (shortStats[22] != shortStats[19] && shortStats[19] > 0) {
								int anim = 0x73;
								int step = (int) ((GameEngine.tickCounter >> 1) % 2L);
								if (shortStats[22] - shortStats[19] < 120) {
									anim = 0x74;
									step = 5 - (shortStats[22] - shortStats[19]) / 24;
									if (step >= 5) {
										step = 4;
									}
								}
								if (step >= 0) {
									GameEngine.sprites[0].drawAnimation(anim, step, gaugeX + 10, gaugeY + 65, 0);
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
						int fill = (shortStats[2] * 23) / shortStats[3];
						if (shortStats[2] > 0 && fill == 0) {
							fill = 1;
						}
						int redFill = (shortStats[4] * 23) / shortStats[3];
						int shiftX = -(fill / 2);
						int shiftY = 0;
						if (getFacing() == 0) {
							shiftY = -23;
						} else if (getFacing() == 2) {
							shiftY = 23;
						} else if (getFacing() == 3) {
							shiftX = -fill;
							shiftY = -19;
						} else if (getFacing() == 1) {
							shiftX = 0;
							shiftY = -19;
						}
						int gaugeX = posX - GameEngine.viewLeft + shiftX;
						int gaugeY = posY - GameEngine.viewTop + shiftY;
						if (byteStats[2] == 2) {
							int frame = GameEngine.sprites[spriteIndex].getFrameIndex(animId, animStep);
							int[] anchor = GameEngine.sprites[spriteIndex].anchorPoint(frame, posX, posY, 0);
							gaugeX = anchor[0] - GameEngine.viewLeft + shiftX;
							gaugeY = anchor[1] - GameEngine.viewTop - 30;
						}
						SpriteSheet gaugeSheet = GameEngine.sprites[7];
						SpriteSheet.bindPainter(out);
						gaugeSheet.drawFrame(0, gaugeX, gaugeY, 0);
						out.setColor(0xff0000);
						out.fillRect(gaugeX, gaugeY + 1, redFill, 3);
						out.setColor(0xff2222);
						out.fillRect(gaugeX, gaugeY + 1, fill, 3);
					}
				}
			}
			break;
		}
		case 36: {
			int savedY = posY;
			SpriteSheet shadowSheet = GameEngine.sprites[70];
			SpriteSheet.bindPainter(out);
			shadowSheet.drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
			// The body is drawn 40 px above the shadow, and posY is restored from savedY.
			posY -= 40;
			drawBody(out);
			posY = savedY;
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
				GameEngine.sprites[spriteIndex].drawFrame(frame, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				break;
			case 3:
				SpriteSheet angleSheet = GameEngine.sprites[spriteIndex];
				int angleFrame;
				if (byteStats[0] == 1) {
					angleFrame = TBL_ANGLE_FRAMES_A[shortStats[3]];
				} else {
					angleFrame = TBL_ANGLE_FRAMES_B[shortStats[3]];
				}
				angleSheet.drawFrame(angleFrame, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				break;
			case 4:
				if (byteStats[1] == 0) {
					SpriteSheet bodySheet = GameEngine.sprites[spriteIndex];
					// shortStats[5] == 1 selects frame 0x16 instead of 0x12.
					int pose = 0x12;
					if (shortStats[5] == 1) {
						pose = 0x16;
					}
					bodySheet.drawFrame(pose, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
					break;
				}
				if (byteStats[1] == 1) {
					if (intStats[1] != -1) {
						SpriteSheet effectSheet = GameEngine.sprites[0];
						// The effect animation sits 17 px to the left when shortStats[5] is 1 and
						// 17 px to the right otherwise.
						if (shortStats[5] == 1) {
							effectSheet.drawAnimation(intStats[1], intStats[2], posX - 17 - GameEngine.viewLeft, posY - 14 - GameEngine.viewTop, 0);
						} else {
							effectSheet.drawAnimation(intStats[1], intStats[2], posX + 17 - GameEngine.viewLeft, posY - 14 - GameEngine.viewTop, 0);
						}
					}
					drawBody(out);
					break;
				}
				if (byteStats[1] == 2) {
					SpriteSheet bodySheet = GameEngine.sprites[spriteIndex];
					int pose = 0x12;
					if (shortStats[5] == 1) {
						pose = 0x16;
					}
					bodySheet.drawFrame(pose, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				}
				break;
			default:
				break;
			}
			posY += 44;
			GameEngine.sprites[70].drawFrame(1, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
			break;
		}
		case 38: {
			SpriteSheet shadowSheet = GameEngine.sprites[70];
			SpriteSheet.bindPainter(out);
			shadowSheet.drawFrame(3, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
			drawBody(out);
			int barFill;
			if (state == 1 || state == 0) {
				// The progress bar is 22 px wide at full. With shortStats[1] = 100 and
				// shortStats[0] = 25 it fills (75 * 22) / 100 = 16. shortStats[1] must be nonzero.
				barFill = ((shortStats[1] - shortStats[0]) * 22) / shortStats[1];
				int barX = posX - GameEngine.viewLeft - 16;
				int barY = posY - GameEngine.viewTop - 27;
				SpriteSheet sheet = GameEngine.sprites[spriteIndex];
				sheet.drawFrame(64, posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				if (state == 1) {
					// In state 1 the facing overlay, frame 65 + getFacing(), shows on one of every
					// three elapsed ticks.
					if (GameEngine.tickCounter % 3L < 1L) {
						sheet.drawFrame(65 + getFacing(), posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
					}
				}
				sheet.drawAnimation(16, (int) (GameEngine.tickCounter % 8L), barX, barY, 0);
				out.setColor(0x11b7ff);
				out.fillRect(barX + 10, barY + 5, barFill, 2);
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
					GameEngine.sprites[16].drawAnimation(intStats[1], intStats[2], posX - GameEngine.viewLeft, posY - GameEngine.viewTop, 0);
				}
				if (shortStats[4] == 2) {
					int gaugeX = posX - 10 - GameEngine.viewLeft;
					int gaugeY = posY - 53 - GameEngine.viewTop;
					// This gauge assumes a maximum of 60, so shortStats[3] = 30 fills 690 / 60 =
					// 11 px.
					int fill = (shortStats[3] * 23) / 60;
					SpriteSheet gaugeSheet = GameEngine.sprites[7];
					SpriteSheet.bindPainter(out);
					gaugeSheet.drawFrame(0, gaugeX, gaugeY, 0);
					out.setColor(0xff00);
					out.fillRect(gaugeX, gaugeY + 1, fill, 3);
				}
				if (state != 2 && state != 5) {
					drawBody(out);
				}
			}
			break;
		}
		case 200: {
			short[] records;
			int end;
			// shortStats[13] is the end index of records that are 11 shorts long and start at
			// index 14; a value of 36 gives records at 14 and 25. A record whose first short is
			// zero is skipped.
			end = (records = shortStats)[13];
			SpriteSheet sprite = GameEngine.sprites[spriteIndex];
			SpriteSheet.bindPainter(out);
			for (int rec = 14; rec < end; rec += 11) {
				if (records[rec] != 0) {
					int baseX = 0;
					int baseY = 0;
					// Flag 0x40 makes the record absolute instead of relative to the entity. Its x
					// and y offsets at +2 and +3 are in 64ths.
					if ((records[rec] & 0x40) == 0) {
						baseX = posX;
						baseY = posY;
					}
					int drawX = baseX - (GameEngine.viewLeft - (records[rec + 2] >> 6));
					int drawY = baseY - GameEngine.viewTop;
					if ((records[rec] & 2) != 0) {
						// Flag 2 subtracts the height at +4 before the shift, because - binds
						// tighter than >>.
						drawY += (records[rec + 3] - records[rec + 4] >> 6);
					} else {
						drawY += (records[rec + 3] >> 6);
					}
					sprite.drawAnimation(records[rec + 8], records[rec + 9], drawX, drawY, 0);
				}
			}
			break;
		}
		case 201:
			drawAura(out);
			break;
		case 202: {
			if (state != 0) {
				// Integer.MIN_VALUE in posX hides the entity.
				if (posX != Integer.MIN_VALUE) {
					SpriteSheet sheet = GameEngine.sprites[11];
					SpriteSheet.bindPainter(out);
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
						int spreadX = 12;
						int spreadY = 12;
						if (state == 4 && shortStats[1] != 0) {
							// The three pieces spread from 3 px out to 12 px as shortStats[0]
							// counts down from shortStats[1]. With 30 and 10 this gives 3 + 180 /
							// 30 = 9; state 1 always uses 12.
							spreadX = 3 + ((9 * (shortStats[1] - shortStats[0])) / shortStats[1]);
							spreadY = 3 + ((9 * (shortStats[1] - shortStats[0])) / shortStats[1]);
						}
						int baseFrame;
						if (state == 4) {
							baseFrame = 0x16;
						} else {
							baseFrame = 0;
						}
						// State 4 uses frames from 0x16 up. An odd counter shifts every piece by
						// one frame, so the pieces alternate between two frames.
						if (shortStats[0] % 2 == 1) {
							baseFrame++;
						}
						sheet.drawFrame(baseFrame + 2, posX - spreadX - GameEngine.viewLeft, posY - spreadY - GameEngine.viewTop, 0);
						sheet.drawFrame(baseFrame + 4, posX + spreadX - GameEngine.viewLeft, posY - spreadY - GameEngine.viewTop, 0);
						sheet.drawFrame(baseFrame, posX - GameEngine.viewLeft, posY + spreadY - GameEngine.viewTop, 0);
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

/*
 * decode fills a new actor from a creation record, and applyPendingState then hands the state it
 * read to the kind's handler. save and load write and read the runtime state to a SaveStream in the
 * same order. startAnimation, advanceAnimation, drawBody and getBounds share the sheet in
 * GameEngine.sprites at spriteIndex, so spriteIndex must be set before any of them runs.
 */

   /*
    * cachedBounds: Frame bounds last copied from SpriteSheet.coords, reused by computeBounds until the frame,
    * graphic index or mode changes.
    */
   /*
    * cachedFrame: Key for the bounds cache: holds the frame number, and -1 means nothing is cached yet.
    */
   /*
    * cachedSheet: Key for the bounds cache: holds the graphic index the cache was filled from.
    */

   /*
    * frameTicksLeft: Ticks left before advanceAnimation moves to the next frame; 0 stops the animation and makes
    * isAnimFinished report true.
    */

   /**
    * Returns {@code true} for the kinds that count as movable.
    *
    * @return whether this sprite is movable
    */
   final boolean isMovable() {
      // Kinds not in this list, including 0, 9's neighbours and 33, are never movable, so a new
      // movable kind must be added here by hand.
      if (this.kind == 2 || this.kind == 7 || this.kind == 9 || this.kind == 19 || this.kind == 12 || this.kind == 34 || this.kind == 16 || this.kind == 32 || this.kind == 31 || this.kind == 40 || this.kind == 35 || this.kind == 51) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads this sprite's initial data from {@code reader} and applies its kind-specific defaults.
    * Read errors are swallowed.
    *
    * @param reader the record reader
    * @return this sprite
    */
   final Sprite decode(RecordReader reader) {
      try {
         // Every kind starts with actorId and position as three shorts; the kind-specific fields
         // follow in a fixed order that must match the record layout byte for byte.
         this.actorId = reader.readShort();
         this.posX = reader.readShort();
         this.posY = reader.readShort();
         switch(this.kind) {
         case 0:
            byte direction = (byte)reader.read();
            // Integer.MIN_VALUE is the same value applyPendingState puts in state before it calls a handler.
            this.state = Integer.MIN_VALUE;
            this.timer = 0;
            this.flags |= 65536;
            this.setPosition(this.posX, this.posY, direction);
            break;
         case 2:
            this.byteStats[0] = (byte)reader.read();
            this.state = (byte)reader.read();
            this.byteStats[1] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.intStats[10] = reader.nextInt();
            this.byteStats[9] = (byte)reader.read();
            this.byteStats[10] = (byte)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[6] = reader.readShort();
            this.shortStats[7] = reader.readShort();
            this.shortStats[0] = reader.readShort();
            this.shortStats[8] = reader.readShort();
            this.shortStats[9] = reader.readShort();
            this.shortStats[10] = reader.readShort();
            // A stored state of -1 becomes state 0 with bit 16 set in flags, so later code sees a
            // non-negative state.
            if(this.state == -1) {
               this.flags |= 16;
               this.state = 0;
            }

            // && binds tighter than ||, so drawLayer is 0 when byteStats[1] is 10, or when it is 13
            // and byteStats[3] is none of 13, 18 and 16. For example, byteStats[1] = 13 with
            // byteStats[3] = 18 falls to the else branch and gets drawLayer 1, and byteStats[1] = 12
            // gets drawLayer 2.
            if(this.byteStats[1] == 10 || this.byteStats[1] == 13 && this.byteStats[3] != 13 && this.byteStats[3] != 18 && this.byteStats[3] != 16) {
               this.drawLayer = 0;
            } else {
               this.drawLayer = this.byteStats[1] == 12 ? 2 : 1;
            }

            this.intStats[11] = 54;
            this.shortStats[2] = 64;
            this.shortStats[3] = 800;
            this.shortStats[4] = 30;
            this.shortStats[5] = 25;
            // Maps byteStats[1] to byteStats[5]. Values outside 0 to 13 reach the default and
            // leave byteStats[5] unchanged; the position of default among the cases does not
            // affect this. Types 6, 8, 9 and 12 also set bit 1024 in flags.
            switch(this.byteStats[1]) {
            case 0:
               this.byteStats[5] = 5;
               break;
            case 1:
               this.byteStats[5] = 2;
               break;
            case 2:
               this.byteStats[5] = 4;
               break;
            case 3:
               this.byteStats[5] = 3;
               break;
            case 4:
               this.byteStats[5] = 8;
               break;
            case 5:
               this.byteStats[5] = 1;
               break;
            case 6:
            case 8:
            case 9:
               this.byteStats[5] = 0;
               this.byteStats[4] = 0;
               this.flags |= 1024;
               break;
            case 7:
               this.byteStats[5] = 12;
               break;
            default:
               break;
            case 10:
               this.byteStats[5] = 0;
               break;
            case 11:
               this.byteStats[5] = 9;
               break;
            case 12:
               this.flags |= 1024;
               this.byteStats[5] = 0;
               break;
            case 13:
               this.byteStats[5] = 10;
            }
            break;
         case 3:
         case 15:
         case 16:
            this.spriteIndex = reader.read();
            this.animId = reader.read();
            // The flag byte is ORed in, so bits set earlier, such as those from the constructor,
            // survive.
            this.flags |= reader.read();
            this.drawLayer = reader.read();
            // Only kind 15 carries one extra byte; kinds 3 and 16 stop after drawLayer.
            if(this.kind == 15) {
               this.byteStats[0] = (byte)reader.read();
            }
            break;
         case 5:
            this.spriteIndex = reader.read();
            this.animId = reader.read();
            this.flags |= reader.read();
            this.drawLayer = reader.read();
            break;
         case 7:
            this.shortStats[0] = (short)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            this.state = reader.read();
            if(this.state == 1) {
               this.flags |= 8;
            }

            this.shortStats[3] = (short)reader.read();
            this.shortStats[4] = reader.readShort();
            this.shortStats[5] = (short)reader.read();
            this.shortStats[6] = reader.readShort();
            // When shortStats[6] is -1, shortStats[5] takes the list length read into
            // shortStats[0].
            if(this.shortStats[6] == -1) {
               this.shortStats[5] = this.shortStats[0];
            }

            // intStats is replaced by an array sized from the first byte read, then filled with
            // that many shorts, so a length of 0 gives an empty array and reads nothing more.
            this.intStats = new int[this.shortStats[0]];

            for(int i = 0; i < this.shortStats[0]; ++i) {
               this.intStats[i] = reader.readShort();
            }
            break;
         case 9:
            this.setFacing(reader.read());
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.shortStats[6] = reader.readShort();
            // Masked with 255 so the byte is kept unsigned; bit 64 is tested below.
            this.shortStats[5] = (short)(reader.read() & 255);
            this.shortStats[2] = reader.readShort();
            this.byteStats[4] = (byte)reader.read();
            this.byteStats[5] = (byte)reader.read();
            this.shortStats[15] = reader.readShort();
            // byteStats[3] indexes TBL_ALLY_SHEETS, so it must be 0 to 9 or the lookup throws and the
            // swallowed exception ends decoding here.
            this.spriteIndex = TBL_ALLY_SHEETS[this.byteStats[3]];
            this.shortStats[9] = this.shortStats[6];
            this.flags |= 131072;
            this.shortStats[16] = this.shortStats[6];
            if((this.shortStats[5] & 64) != 0) {
               this.byteStats[6] = 4;
            }

            // The spawn position is kept in shortStats[10] and shortStats[11] before the target
            // position is chosen.
            this.shortStats[10] = (short)this.posX;
            this.shortStats[11] = (short)this.posY;
            Sprite unit;
            // A positive id in shortStats[2] copies that unit's position into shortStats[0] and
            // shortStats[1]. If no unit is found, both keep their earlier values; an id of 0 or
            // less uses this sprite's own position.
            if(this.shortStats[2] > 0) {
               if((unit = GameEngine.findUnitById(this.shortStats[2])) != null) {
                  this.shortStats[0] = (short)unit.posX;
                  this.shortStats[1] = (short)unit.posY;
               }
            } else {
               this.shortStats[0] = (short)this.posX;
               this.shortStats[1] = (short)this.posY;
            }

            this.shortStats[19] = 0;
            // Bits 0 to 9 of shortStats[19] are set from byteStats[5] / 10: the list 0..9 is put
            // in a random order and bit j is set when lootList[j] is below that value. For
            // example, byteStats[5] = 35 gives 3, so the entries 0, 1 and 2 set exactly three
            // randomly placed bits.
            if(this.byteStats[5] >= 10) {
               int[] lootList;
               for(int i = (lootList = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).length - 1; i > 0; --i) {
                  int randomIdx = Math.abs(GameEngine.random.nextInt()) % (i + 1); // shuffle
                  int tmp = lootList[i];
                  lootList[i] = lootList[randomIdx];
                  lootList[randomIdx] = tmp;
               }

               int bitCount = this.byteStats[5] / 10;
               for(int j = 0; j < 10; ++j) {
                  if(lootList[j] < bitCount) {
                     this.shortStats[19] |= 1 << j;
                  }
               }
            }

            if(this.byteStats[2] == 8) {
               this.drawLayer = 2;
            }

            // Kind 9 finishes decoding by entering state 1 directly; applyPendingState later applies the state
            // that was read.
            this.setAllyState(1);
            break;
         case 10:
            this.byteStats[0] = (byte)reader.read();
            this.shortStats[0] = reader.readShort();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            break;
         case 12:
            this.setFacing(reader.read());
            this.byteStats[8] = (byte)reader.read();
            this.byteStats[12] = (byte)reader.read();
            // byteStats[12] indexes TBL_ENEMY_SHEETS, so it must be 0 to 6.
            this.spriteIndex = TBL_ENEMY_SHEETS[this.byteStats[12]];
            this.byteStats[9] = (byte)reader.read();
            this.state = reader.read() & 255;
            if(this.state == 0) {
               this.flags |= 16;
            }

            this.byteStats[19] = (byte)reader.read();
            // byteStats[19] is capped at 10.
            if(this.byteStats[19] > 10) {
               this.byteStats[19] = 10;
            }

            this.byteStats[10] = (byte)reader.read();
            this.byteStats[11] = (byte)reader.read();
            // Two derived values come from byteStats[11]: for example, 12 gives 6 in byteStats[18]
            // and 3 in byteStats[20].
            this.byteStats[18] = (byte)(this.byteStats[11] >> 1);
            this.byteStats[20] = (byte)(this.byteStats[11] >> 2);
            this.shortStats[2] = reader.readShort();
            // The value read into shortStats[2] is also kept in shortStats[5] and shortStats[3];
            // load uses shortStats[5] to restore shortStats[2].
            this.shortStats[5] = this.shortStats[2];
            this.shortStats[3] = this.shortStats[2];
            this.byteStats[24] = (byte)reader.read();
            this.byteStats[23] = (byte)reader.read();
            this.shortStats[4] = reader.readShort();
            this.shortStats[6] = reader.readShort();
            this.byteStats[26] = (byte)reader.read();
            this.intStats[0] = reader.nextInt();
            this.shortStats[15] = reader.readShort();
            this.shortStats[16] = (byte)reader.read();
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            if(this.byteStats[8] == 3) {
               this.byteStats[4] = 30;
            }

            // There is no break here, so kind 12 falls into the following empty cases and leaves
            // the switch without further effect.
            this.timer = 0;
         case 4:
         case 6:
         case 8:
         case 11:
         case 13:
         case 14:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 33:
         case 36:
         case 38:
         case 39:
         case 41:
         case 42:
         case 43:
         case 44:
         default:
            break;
         case 19:
            this.byteStats[0] = (byte)reader.read();
            // The second byte is shifted into flags at bit 22 and up, so it does not touch the
            // lower bits used for animation and drawing.
            this.flags |= reader.read() << 22;
            this.shortStats[0] = reader.readShort();
            // init runs after byteStats[0] and the position are set, because it receives them as
            // arguments.
            this.init((short)this.byteStats[0], this.posX, this.posY, this.posX, this.posY, -1);
            this.byteStats[2] = 1;
            break;
         case 31:
            this.setFacing(reader.read());
            this.state = 2;
            this.spriteIndex = 18;
            // Kinds 31 and 32 remember their start position in shortStats[0] and shortStats[1].
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            this.byteStats[0] = (byte)reader.read();
            this.flags |= reader.read();
            this.timer = 0;
            break;
         case 32:
            this.setFacing(reader.read());
            this.state = 2;
            this.spriteIndex = 19;
            this.shortStats[0] = (short)this.posX;
            this.shortStats[1] = (short)this.posY;
            this.timer = 0;
            break;
         case 34:
            this.byteStats[0] = (byte)reader.read();
            // byteStats[0] indexes TBL_SHOOTER_SHEETS, so only 0 and 1 are valid.
            this.spriteIndex = TBL_SHOOTER_SHEETS[this.byteStats[0]];
            this.state = this.byteStats[2] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = -1;
            this.shortStats[2] = -1;
            this.target = null;
            break;
         case 35:
            this.setFacing(reader.read());
            // State is read as an unsigned byte, 0 to 255.
            this.state = reader.read() & 255;
            this.shortStats[2] = reader.readShort();
            this.shortStats[23] = reader.readShort();
            this.shortStats[24] = reader.readShort();
            this.spriteIndex = 24;
            this.timer = 0;
            break;
         case 37:
            // The inner try means a record without this short still gets the defaults below
            // instead of stopping decoding.
            try {
               this.shortStats[15] = reader.readShort();
            } catch (Exception e) {}

            this.flags |= 16;
            this.intStats[0] = 0;
            this.intStats[1] = -1;
            this.intStats[2] = 0;
            this.intStats[3] = 0;
            this.intStats[4] = 0;
            break;
         case 40:
            this.byteStats[0] = (byte)reader.read();
            this.byteStats[1] = (byte)reader.read();
            this.byteStats[4] = (byte)reader.read();
            this.byteStats[2] = (byte)reader.read();
            this.byteStats[3] = (byte)reader.read();
            this.shortStats[0] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            this.timer = 0;
            // A first byte of 0 starts in state 1; any other value starts in state 5.
            if(this.byteStats[1] == 0) {
               this.state = 1;
            } else {
               this.state = 5;
            }

            this.spriteIndex = 46;
            break;
         case 51:
            // One byte is consumed here so the reader moves on, but state always starts at 0.
            this.state = (byte)reader.read();
            this.state = 0;
            this.byteStats[0] = (byte)reader.read();
            // shortStats[0] and shortStats[1] start at -1.
            this.shortStats[0] = -1;
            this.shortStats[1] = -1;
            this.shortStats[2] = reader.readShort();
            this.shortStats[5] = reader.readShort();
            this.timer = 0;
            this.spriteIndex = 55;
            break;
         case 52:
            this.shortStats[0] = (short)reader.read();
            this.shortStats[1] = reader.readShort();
            this.shortStats[2] = reader.readShort();
            // Same count-prefixed layout as kind 7: one length byte, then that many shorts into a
            // new intStats.
            this.intStats = new int[this.shortStats[0]];

            for(int i = 0; i < this.shortStats[0]; ++i) {
               this.intStats[i] = reader.readShort();
            }
            break;
         case 53:
            this.byteStats[0] = (byte)reader.read();
         }
      } catch (Exception e) {}

      // If reading fails, the fields read so far keep their new values, the rest keep what they
      // held before, and the sprite is still returned.
      return this;
   }

   /**
    * Applies this sprite's pending state through the handler that matches its kind.
    */
   final void applyPendingState() {
      switch(this.kind) {
      case 0:
         this.setAction(0);
         return;
      case 1:
      case 3:
      case 4:
      case 6:
      case 8:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      default:
         break;
      case 2:
         // Each handler below follows the same pattern: the pending state moves into a local, the
         // field is set to Integer.MIN_VALUE, and the handler receives the local as its argument.
         int pending2 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setMode(pending2);
         // When type 7 ends up in state 6, it spawns 4 plus GameEngine.randomBelow(4) children of
         // kind 33. Each child gets its index and the total so initGrabber can place it, points its
         // target back at this sprite, and has its own pending state applied by applyPendingState before
         // GameEngine.addActor adds it.
         if (this.byteStats[1] == 7 && this.state == 6) {
            int count = 4 + GameEngine.randomBelow(4);
            for (int i = 0; i < count; i++) {
               Sprite child = new Sprite(33);
               child.initGrabber(this.posX, this.posY, i, count, false);
               child.target = this;
               child.applyPendingState();
               GameEngine.addActor(child);
            }
         }
         return;
      case 5:
      case 19:
         this.startAnimation(this.animId);
         return;
      case 9:
         int pending9 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setAllyState(pending9);
         return;
      case 12:
         // The animation is chosen before the state handler runs: kind 12 uses animation 4 plus
         // its facing, and kinds 31 and 32 use the facing itself.
         this.startAnimation(4 + this.getFacing());
         int pending12 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setEnemyState(pending12);
         return;
      case 31:
         this.startAnimation(this.getFacing());
         int pending31 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setMinionState(pending31);
         return;
      case 32:
         this.startAnimation(this.getFacing());
         int pending32 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setLeaperState(pending32);
         return;
      case 33:
         int pending33 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setGrabberState(pending33);
         return;
      case 34:
         this.startAnimation(0);
         int pending34 = this.state;
         this.state = Integer.MIN_VALUE;
         this.changeShooterState(pending34);
         return;
      case 35:
         int pending35 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setBossState(pending35);
         return;
      case 36:
         this.startAnimation(this.animId);
         return;
      case 37:
         this.setFlyerState(0);
         return;
      case 38:
         this.startAnimation(this.animId);
         return;
      case 40:
         int pending40 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setHatchState(pending40);
         return;
      case 51:
         // Reuses the local pending9 declared in the kind 9 case; this is legal because all cases share
         // one switch scope.
         pending9 = this.state;
         this.state = Integer.MIN_VALUE;
         this.setSpawnerState(pending9);
         return;
      case 52:
      case 53:
         return;
      }

   }

   /**
    * Restores the saved runtime state of this sprite from {@code item}. A stored state of -1 removes the
    * sprite instead.
    *
    * @param item the saved-state item
    * @return this sprite, or {@code null} if it was removed
    */
   final Sprite load(SaveStream item) {
      byte savedState;
      // The first byte is the saved state, and -1 marks a removed sprite. Callers must handle the
      // null return, because the actor has already been removed from GameEngine.
      if((savedState = item.readByte()) == -1) {
         GameEngine.removeActor(this);
         return null;
      } else {
         // Reads must follow the exact order save writes: state byte, actorId short, flags int, then
         // the kind's own fields.
         this.actorId = item.readShort();
         this.flags = item.readInt();
         int i;
         if(this.kind == 2) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.state = savedState;

            for(i = 0; i < 5; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // Kind 2 reapplies the frame for its restored state once its stats are read back.
            this.applyFrame(this.state);
         } else if(this.kind == 34) {
            // Kind 34 restores only actorId and flags; its saved state byte is read but not used.
            ;
         } else if(this.kind == 32) {
            this.posX = item.readShort();
            this.posY = item.readShort();

            for(i = 0; i <= 0; ++i) {
               this.byteStats[0] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }
         } else if(this.kind == 31) {
            this.posX = item.readShort();
            this.posY = item.readShort();

            for(i = 0; i <= 0; ++i) {
               this.byteStats[0] = item.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortStats[i] = item.readShort();
            }
         } else if(this.kind == 19) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            // spriteIndex is read before startAnimation because startAnimation looks up the
            // graphic by spriteIndex. The animation restarts at step 0 rather than at the saved
            // step.
            this.spriteIndex = item.readShort();
            this.startAnimation(item.readShort());
            this.state = savedState;

            for(i = 0; i < 4; ++i) {
               this.byteStats[i] = item.readByte();
            }
         } else if(this.kind == 9) {
            this.state = savedState;
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.spriteIndex = item.readShort();

            for(i = 0; i < 11; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 21; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // shortStats[6] is rebuilt from shortStats[9], which decode set to the same value.
            this.shortStats[6] = this.shortStats[9];
            // States 12 and 5 are not restored as they are: both resume as state 1, and 12 also
            // resets shortStats[14] to -1.
            if(this.state == 12) {
               this.state = 1;
               this.shortStats[14] = -1;
            }

            if(this.state == 5) {
               this.state = 1;
            }
         } else if(this.kind == 12) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.spriteIndex = item.readShort();

            for(i = 0; i < 8; ++i) {
               this.byteStats[i] = item.readByte();
            }

            for(i = 0; i < 5; ++i) {
               this.shortStats[i] = item.readShort();
            }

            // When byteStats[7] is 1, the sprite is reset to type 2: byteStats[8] and
            // byteStats[12] become 2, spriteIndex becomes TBL_ENEMY_SHEETS[2], which is 4, and defaults
            // are applied again.
            if(this.byteStats[7] == 1) {
               this.byteStats[8] = 2;
               this.byteStats[12] = 2;
               this.spriteIndex = TBL_ENEMY_SHEETS[this.byteStats[12]];
               this.initDefaults();
               // After the reset, any saved state other than 12 or 16 becomes 1 when shortStats[2]
               // is positive.
               if(savedState != 12 && savedState != 16 && this.shortStats[2] > 0) {
                  savedState = 1;
               }

               // The field is cleared to Integer.MIN_VALUE, but the local savedState still carries the
               // value that setEnemyState receives below.
               this.state = Integer.MIN_VALUE;
            }

            // When GameEngine.confirmed is set, a positive shortStats[2] is restored to the value
            // decode kept in shortStats[5].
            if(GameEngine.confirmed && this.shortStats[2] > 0) {
               this.shortStats[2] = this.shortStats[5];
            }

            // Kind 12 enters its state through setEnemyState instead of a direct assignment, so that
            // setEnemyState's handling runs on load.
            this.setEnemyState(savedState);
         } else if(this.kind == 51) {
            this.posX = item.readShort();
            this.posY = item.readShort();
            this.state = savedState;
            this.shortStats[4] = item.readShort();
            // A saved shortStats[4] of 2 restarts the attack straight away.
            if(this.shortStats[4] == 2) {
               this.startAttack();
            }
         } else {
            this.state = savedState;
         }

         return this;
      }
   }

   /**
    * Writes this sprite's runtime state (state, actorId, flags, position and its kind-specific fields) into
    * {@code item}, in the order {@link #load} reads it.
    *
    * @param item the destination item
    * @return this sprite
    */
   final Sprite save(SaveStream item) {
      // The state is cut to one byte and the actorId to a short, so only values in those ranges
      // survive a round trip through load.
      item.writeByte((byte)this.state);
      item.writeShort((short)this.actorId);
      item.writeInt(this.flags);
      // Each branch writes the same fields, in the same order, that the matching branch of load
      // reads. Kinds with no branch here, 34 among them, save only state, actorId and flags.
      if(this.kind == 2) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i < 5; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 32) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i <= 0; ++i) {
            item.writeByte(this.byteStats[0]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 31) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);

         for(int i = 0; i <= 0; ++i) {
            item.writeByte(this.byteStats[0]);
         }

         for(int i = 0; i < 2; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 19) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);
         // Saves animId but not animStep, so a restored kind 19 animation starts from its first
         // frame.
         item.writeShort((short)this.animId);

         for(int i = 0; i < 4; ++i) {
            item.writeByte(this.byteStats[i]);
         }
      } else if(this.kind == 9) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);

         for(int i = 0; i < 11; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         // Kind 9 saves shortStats 0 to 20, which covers indices 9, 14, 15, 16 and 19 set by
         // decode.
         for(int i = 0; i < 21; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 12) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         item.writeShort((short)this.spriteIndex);

         for(int i = 0; i < 8; ++i) {
            item.writeByte(this.byteStats[i]);
         }

         for(int i = 0; i < 5; ++i) {
            item.writeShort(this.shortStats[i]);
         }
      } else if(this.kind == 51) {
         item.writeShort((short)this.posX);
         item.writeShort((short)this.posY);
         // Kind 51 saves only position and shortStats[4], the field load checks to restart an
         // attack.
         item.writeShort(this.shortStats[4]);
      }

      return this;
   }

   /**
    * Starts the given animation from its first frame. The frame delay is taken from the graphic when it
    * has flag 0x1000, otherwise it is 1.
    */
   public final void startAnimation(int animId) {
      this.animId = animId;
      this.animStep = 0;
      // spriteIndex must point to a valid entry in GameEngine.sprites before this is called.
      SpriteSheet graphic = GameEngine.sprites[this.spriteIndex];
      this.frameTicksLeft = (graphic.flags & 0x1000) != 0 ? graphic.frameDuration(this.animId, this.animStep) : 1;
      // Clearing 0x200 means isAnimFinished reports false until the new animation finishes, unless
      // the delay is 0.
      this.flags &= ~0x200;
   }

   /**
    * Advances the animation by one tick. When the delay runs out the next frame is chosen; past the last
    * frame the animation wraps to 0, or stays on the last frame if flag 0x1000 is set, and flag 0x200 marks
    * it as finished.
    */
   private void advanceAnimation() {
      // 4608 is 0x1000 plus 0x200: an animation held on its last frame that has already finished
      // is frozen. A delay of 0 also stops stepping.
      if (this.frameTicksLeft == 0 || (this.flags & 4608) == 4608) {
         return;
      }
      // The finished bit is cleared each tick, so it stays set only for the tick on which the
      // animation ends.
      this.flags &= ~0x200;
      this.frameTicksLeft--;
      if (this.frameTicksLeft <= 0) {
         SpriteSheet graphic = GameEngine.sprites[this.spriteIndex];
         this.animStep++;
         // For example, with 3 frames and animStep 2, the step moves to 3 and goes out of range.
         // It wraps to 0, or goes back to 2 when 0x1000 is set, and 0x200 is raised either way.
         if (this.animStep >= graphic.getStepCount(this.animId)) {
            if ((this.flags & 4096) != 0) {
               this.animStep--;
            } else {
               this.animStep = 0;
            }
            this.flags |= 512;
         }
         // The new delay comes from the graphic for the frame now shown. If frameDuration returns 0,
         // the animation stops advancing.
         this.frameTicksLeft = graphic.frameDuration(this.animId, this.animStep);
      }
   }

   // An animation counts as finished when it has no delay or flag 0x200 is set.
   private boolean isAnimFinished() {
      if (this.frameTicksLeft == 0 || (this.flags & 512) != 0) {
         return true;
      }
      return false;
   }

   private void drawBody(CanvasPainter canvas) {
      SpriteSheet graphic = GameEngine.sprites[this.spriteIndex];
      SpriteSheet.bindPainter(canvas);
      // Draws in screen space by subtracting the scroll offset from the world position; the low
      // three bits of flags are passed as the draw mode.
      graphic.drawAnimation(this.animId, this.animStep, this.posX - GameEngine.viewLeft, this.posY - GameEngine.viewTop, this.flags & 7);
   }

   /**
    * Returns the bounds of this sprite's current frame, offset by its position.
    *
    * @return the four-element bounds array
    */
   public final int[] getBounds() {
      SpriteSheet graphic = GameEngine.sprites[this.spriteIndex];
      // The frame bounds come from the current animation and step, with mode 0, and are offset by
      // the sprite's world position.
      return computeBounds(this.spriteIndex, graphic.getFrameIndex(this.animId, this.animStep), 0, this.posX, this.posY);
   }

   private int[] computeBounds(int index, int frame, int mode, int originX, int originY) {
      // The cache is refilled when it is empty, when the frame key is -1, or when the frame,
      // graphic index or mode differs from the stored keys. Otherwise the copied offsets are
      // reused without calling placeFrame.
      if (this.cachedBounds == null || this.cachedFrame == -1 || frame != this.cachedFrame || index != this.cachedSheet || mode != this.cachedMode) {
         GameEngine.sprites[index].placeFrame(frame, 0, 0, mode);
         this.cachedFrame = (short)frame;
         this.cachedSheet = (short)index;
         this.cachedMode = mode;
         if (this.cachedBounds == null) {
            this.cachedBounds = new int[4];
         }
         // placeFrame leaves its results in the shared SpriteSheet.coords, so they are copied out at
         // once, before another sprite's call overwrites them.
         System.arraycopy(SpriteSheet.coords, 0, this.cachedBounds, 0, SpriteSheet.coords.length);
      }
      // A new array is returned each time, so callers can change it without touching the cache.
      // For example, a cache of {-8, -16, 8, 0} at position (100, 50) gives {92, 34, 108, 50},
      // with X values in slots 0 and 2 and Y values in slots 1 and 3.
      int[] bounds = new int[4];
      bounds[1] = this.cachedBounds[1] + originY;
      bounds[3] = this.cachedBounds[3] + originY;
      bounds[0] = this.cachedBounds[0] + originX;
      bounds[2] = this.cachedBounds[2] + originX;
      return bounds;
   }

   /**
    * A downed kind 9 ally (state 5) can only be revived with command 27, so the game is lost at once
    * when the player lacks that ability bit.
    */
   static boolean cannotRevive() {
      return (GameEngine.player.intStats[10] & 0x8000000) == 0;
   }

/*
 * setDetailShown and the box methods (getHitBox, getCollisionBox, getDrawBox, getTouchArea) branch
 * on kind. Rectangles come from GameEngine.setRect on scratchRect, from computeBounds over an
 * animation frame, or from another box method. The touch query for kind 2 calls getLayer, which
 * writes GameEngine.targetMarker.drawLayer, so even that query changes shared engine state.
 */



/**
 * Passing true starts the kind's effect or queued action. Passing false mostly queues action -1
 * with mask 0, which serves as the shared cleared request. Kind 2 and kind 33 hand the flag to
 * setObjectDetailShown and setGrabberDetailShown instead, and kinds with no case do nothing.
 */
public final void setDetailShown(boolean active)
{
    switch (kind)
    {
    case 2:
        setObjectDetailShown(active);
        return;

    case 9:
        {
            Sprite item = this;
            if (active)
            {
                // byteStats[2] picks the icon and shortStats[5] holds the bits tested below. Types
                // 2 and 3 and any unlisted value leave detailText null, and that null is still
                // passed to setDetailText.
                byte type = item.byteStats[2];
                short statusBits = item.shortStats[5];
                RenderTarget detailText = null;
                switch (type)
                {
                case 0:
                    detailText = TextRenderer.getText(249, null);
                    break;

                case 1:
                    detailText = TextRenderer.getText(250, null);
                    break;

                case 4:
                    detailText = TextRenderer.getText(259, null);
                    break;

                case 5:
                    detailText = TextRenderer.getText(254, null);
                    break;

                case 6:
                    detailText = TextRenderer.getText(253, null);
                    break;

                case 7:
                    detailText = TextRenderer.getText(260, null);
                    break;

                case 8:
                    detailText = TextRenderer.getText(250, null);
                    break;

                case 9:
                    detailText = TextRenderer.getText(252, null);
                    break;

                default:
                    break;
                }
                // Set once an effect has been applied, so the fallback below is skipped
                int applied = 0;
                // Each effect mask equals the player bit it checks: 134217728 is 0x8000000 and
                // 67108864 is 0x4000000. The state-5 branch applies only when resource slot 5 is
                // non-zero and that player bit is set; otherwise applied stays 0.
                if (item.state == 5 && GameEngine.resourceCounts[5] > 0)
                {
                    if ((GameEngine.player.intStats[10] & 0x8000000) != 0)
                    {
                        GameEngine.setDetailText(detailText, 134217728);
                        applied = 1;
                    }
                }
                else if (((statusBits & 1) != 0 || (statusBits & 0x40) != 0) && item.hasTrigger())
                {
                    // This branch runs only when state is not 5, or resource slot 5 is empty, and
                    // either bit 0x01 or bit 0x40 of shortStats[5] is set and hasTrigger agrees.
                    // It applies mask 0x2000000, which no player bit gates.
                    applied = 1;
                    GameEngine.setDetailText(detailText, 33554432);
                }
                // The fallback needs no earlier effect, state other than 5 or 12, shortStats[6]
                // below half of shortStats[9], stock in resource slot 2, and player bit 0x4000000.
                // For example, with shortStats[9] = 9 the half is 9 >> 1 = 4, so shortStats[6] = 3
                // qualifies and 4 does not.
                if (applied == 0 && item.state != 5 && item.state != 12 && item.shortStats[6] < item.shortStats[9] >> 1 && GameEngine.resourceCounts[2] > 0
                        && (GameEngine.player.intStats[10] & 0x4000000) != 0)
                {
                    GameEngine.setDetailText(detailText, 67108864);
                }
                return;
            }
            GameEngine.setDetail(-1, 0);
            return;
        }

    case 12:
        if (active)
        {
            if (state == 13)
            {
                GameEngine.setDetailText(nameText(), 1024);
            }
            else
            {
                // The mask is a single bit whose position is read from equippedAbilities at the current
                // equippedSlot. If that entry is 3, the mask is 8; state 13 always uses bit 10,
                // which is 1024.
                GameEngine.setDetailText(nameText(), 1 << GameEngine.equippedAbilities[GameEngine.equippedSlot]);
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 19:
        if (active)
        {
            // byteStats[0] indexes itemNameIds, so it must be a valid index into that table.
            GameEngine.setDetail(GameEngine.itemNameIds[byteStats[0]], 0x10000);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 31:
        if (active)
        {
            GameEngine.setDetail(342, 8192);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 32:
        if (active)
        {
            GameEngine.setDetail(345, 512);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 33:
        setGrabberDetailShown(active);
        return;

    case 34:
        if (active)
        {
            // In states 5 to 7 the action is queued with mask 256 and no player check. In other
            // states it needs player bit 0x1000 and reuses that bit as the mask. In both paths
            // only byteStats[2] values 0 and 1 queue anything.
            if (state == 5 || state == 6 || state == 7)
            {
                if (byteStats[2] == 0)
                {
                    GameEngine.setDetail(348, 256);
                    return;
                }
                if (byteStats[2] == 1)
                {
                    GameEngine.setDetail(349, 256);
                    return;
                }
            }
            else if ((GameEngine.player.intStats[10] & 0x1000) != 0)
            {
                if (byteStats[2] == 0)
                {
                    GameEngine.setDetail(348, 0x1000);
                    return;
                }
                if (byteStats[2] == 1)
                {
                    GameEngine.setDetail(349, 0x1000);
                    return;
                }
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 35:
        if (active)
        {
            // The special action needs byteStats[2] equal to 2 and isNearTarget returning true;
            // every other activation queues action 344.
            if (byteStats[2] == 2 && isNearTarget())
            {
                GameEngine.setDetail(248, 0x4000000);
            }
            else
            {
                GameEngine.setDetail(344, 128);
            }
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 38:
        // Kind 38 queues the cleared action whatever the flag is, so activating it has the same
        // result as deactivating it.
        GameEngine.setDetail(-1, 0);
        break;

    case 40:
        if (active)
        {
            GameEngine.setDetail(347, 128);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    case 51:
        if (active)
        {
            GameEngine.setDetail(346, 128);
        }
        else
        {
            GameEngine.setDetail(-1, 0);
        }
        return;

    default:
        break;
    }
}

// Returns the hit rectangle for this sprite's kind, or null when flags 0x98 are set.
public final int[] getHitBox()
{
    byte hitFrame;

    // Mask 0x98 covers bits 0x80, 0x10 and 0x08, and any one of them disables the hit box.
    // Unlisted kinds fall through to getCollisionBox.
    if ((flags & 0x98) != 0)
    {
        return null;
    }
    switch (kind)
    {
    case 0:
    case 9:
    case 12:
        return GameEngine.setRect(GameEngine.scratchRect, posX - 6, posY - 6, 12, 12);

    case 2:
        // TBL_PROP_MODE_FRAMES holds four bytes per state, and each row is chosen by byteStats[3]. The hit
        // frame is at offset 3, so state 2 reads index 11. A negative entry means the state has no
        // hit box.
        hitFrame = TBL_PROP_MODE_FRAMES[byteStats[3]][(state << 2) + 3];
        if (hitFrame < 0)
        {
            return null;
        }
        return computeBounds(spriteIndex, hitFrame, 0, posX, posY);

    case 31:
        return getMinionBox();

    case 32:
        return getBounds();

    case 33:
        {
            Sprite item = this;
            SpriteSheet sheet = GameEngine.sprites[item.spriteIndex];
            // animStarts gives where the current animation starts inside stepFrames, and animStep
            // moves forward from there. The & 255 reads the byte unsigned, so a stored -1 becomes
            // frame 255.
            int frameOffset = sheet.animStarts[item.animId] + item.animStep;
            int clipFrame = sheet.stepFrames[frameOffset] & 255;
            // The low three bits of flags, in the range 0 to 7, are passed as computeBounds' third
            // argument, where the kind-2 paths pass 0.
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 34:
        return getBounds();

    case 35:
        return getBossBox();

    case 40:
        if (state == 5)
        {
            return null;
        }
        return getHatchBox();

    default:
        return getCollisionBox();
    }
}

// Returns the active collision rectangle based on the sprite kind.
public final int[] getCollisionBox()
{
    if ((flags & 0x98) != 0)
    {
        return null;
    }

    switch (kind)
    {
    case 0:
        return GameEngine.setRect(GameEngine.scratchRect, posX - 4, posY - 4, 8, 8);

    case 2:
        byte boxFrame;

        // Kind-2 sprites whose byteStats[1] is 8, 10 or 12 never have a collision box. A sprite
        // whose byteStats[1] is 6 keeps one only in state 0.
        if (byteStats[1] == 8 || byteStats[1] == 10 || byteStats[1] == 12)
        {
            return null;
        }
        if ((flags & 0x80) != 0)
        {
            return null;
        }
        // This reads the same four-byte row as getHitBox but takes offset 2 as the collision
        // frame; a negative value means no box.
        boxFrame = TBL_PROP_MODE_FRAMES[byteStats[3]][(state << 2) + 2];
        if (boxFrame < 0)
        {
            return null;
        }
        if (byteStats[1] == 6 && state != 0)
        {
            return null;
        }
        return computeBounds(spriteIndex, boxFrame, 0, posX, posY);

    case 34:
        return getShooterBox();

    case 36:
        {
            Sprite item = this;
            SpriteSheet sheet = GameEngine.sprites[item.spriteIndex];
            int frameOffset = sheet.animStarts[item.animId] + item.animStep;
            int clipFrame = sheet.stepFrames[frameOffset] & 255;
            // Kinds 36 and 38 repeat the frame lookup used by kind 33 in getHitBox.
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 38:
        {
            Sprite item = this;
            SpriteSheet sheet = GameEngine.sprites[item.spriteIndex];
            int frameOffset = sheet.animStarts[item.animId] + item.animStep;
            int clipFrame = sheet.stepFrames[frameOffset] & 255;
            return item.computeBounds(item.spriteIndex, clipFrame, item.flags & 7, item.posX, item.posY);
        }

    case 40:
        return getHatchBox();

    case 41:
    case 51:
        return getBounds();

    default:
        return null;
    }
}

// Returns the wide bounding rectangle for this sprite's kind.
public final int[] getDrawBox()
{
    // Unlike the other box methods, this one ignores flags, so it returns a rectangle even when
    // 0x98 bits are set.
    switch (kind)
    {
    case 0:
    case 9:
    case 12:
    case 31:
    case 32:
    case 33:
    case 34:
        return getBounds();

    case 2:
        // This gives a 100 by 100 square centred on the position, because the 50 offset is half
        // the size.
        return GameEngine.setRect(GameEngine.scratchRect, posX - 50, posY - 50, 100, 100);

    case 3:
    case 15:
    case 16:
        return computeBounds(spriteIndex, animId, flags & 7, posX, posY);

    default:
        return GameEngine.setRect(GameEngine.scratchRect, posX - 50, posY - 50, 100, 100);
    }
}

// Returns the layer for this sprite's kind; layer 2 also sets the target's drawLayer to 2.
private int getLayer()
{
    // drawLayer is reset to 0 on every call, so only the branches that return 2 leave it at 2.
    GameEngine.targetMarker.drawLayer = 0;
    switch (kind)
    {
    case 2:
        // All of these byteStats[3] values put the sprite on layer 2. Value 5 depends on state
        // instead: state 0 gives 2, state 1 gives 0, and any other state gives 1.
        if (byteStats[3] == 7 || byteStats[3] == 10 || byteStats[3] == 14 || byteStats[3] == 15 || byteStats[3] == 16 || byteStats[3] == 17 || byteStats[3] == 18 || byteStats[3] == 20 || byteStats[3] == 21 || byteStats[3] == 13 || byteStats[3] == 11)
        {
            GameEngine.targetMarker.drawLayer = 2;
            return 2;
        }
        if (byteStats[3] == 5)
        {
            if (state == 0)
            {
                GameEngine.targetMarker.drawLayer = 2;
                return 2;
            }
            if (state == 1)
            {
                return 0;
            }
        }
        return 1;

    case 9:
        return 1;

    case 12:
        return 1;

    case 19:
        if (byteStats[0] == 35 || byteStats[0] == 33 || byteStats[0] == 32 || byteStats[0] == 22)
        {
            GameEngine.targetMarker.drawLayer = 2;
            return 2;
        }
        return 1;

    case 31:
    case 32:
    case 33:
    case 35:
    case 36:
        return 0;

    case 38:
        return 0;

    default:
        break;
    }
    return 1;
}

// Returns the touch rectangle for the current animation frame, or null when flags 0x18 are set.
private int[] getTouchArea()
{
    int touchFrame;

    // The mask here is only 0x18, so a sprite with just the 0x80 flag still has a touch area even
    // though its hit and collision boxes are null.
    if ((flags & 0x18) != 0)
    {
        return null;
    }

    switch (kind)
    {
    case 2:
        {
            Sprite item = this;
            SpriteSheet sheet = GameEngine.sprites[item.spriteIndex];
            // When byteStats[1] is 7, a 5 by 10 strip 44 units above the position is used.
            // byteStats[2] 3 places it 12 left of the sprite and 1 places it 10 right; any other
            // value gives null.
            if (item.byteStats[1] == 7)
            {
                if (item.byteStats[2] == 3)
                {
                    return GameEngine.setRect(GameEngine.scratchRect, item.posX - 12, item.posY - 44, 5, 10);
                }
                if (item.byteStats[2] == 1)
                {
                    return GameEngine.setRect(GameEngine.scratchRect, item.posX + 10, item.posY - 44, 5, 10);
                }
                return null;
            }

            if (item.byteStats[1] == 13 && item.byteStats[3] == 16)
            {
                return GameEngine.setRect(GameEngine.scratchRect, item.posX - 30, item.posY - 10, 53, 32);
            }

            // These subtypes skip getLayer and touch on the full current frame. getCollisionBox
            // would instead use the mask-table frame.
            if (item.byteStats[1] == 5 || item.byteStats[1] == 2 || item.byteStats[1] == 4)
            {
                touchFrame = sheet.getFrameIndex(item.animId, item.animStep);
                return item.computeBounds(item.spriteIndex, touchFrame, 0, item.posX, item.posY);
            }
            // Calling getLayer here also updates GameEngine.targetMarker.drawLayer as a side effect of
            // the touch query. Layer 1 reuses the collision box, while layers 0 and 2 use the
            // current animation frame.
            if (item.getLayer() == 1)
            {
                return item.getCollisionBox();
            }
            else
            {
                touchFrame = sheet.getFrameIndex(item.animId, item.animStep);
                return item.computeBounds(item.spriteIndex, touchFrame, 0, item.posX, item.posY);
            }
        }

    case 9:
    case 12:
        return GameEngine.setRect(GameEngine.scratchRect, posX - 6, posY - 6, 12, 12);

    case 19:
        {
            Sprite item = this;
            SpriteSheet sheet = GameEngine.sprites[item.spriteIndex];
            // byteStats[0] value 35 uses a fixed 20 by 20 box set 75 units above the position.
            // Other values use the current frame's bounds.
            if (item.byteStats[0] == 35)
            {
                return GameEngine.setRect(GameEngine.scratchRect, item.posX - 10, item.posY - 75, 20, 20);
            }
            int frameGlobal = sheet.getFrameIndex(item.animId, item.animStep);
            return item.computeBounds(item.spriteIndex, frameGlobal, 0, item.posX, item.posY);
        }

    case 31:
        return getMinionBox();

    case 32:
        return getBounds();

    case 34:
        return getShooterBox();

    case 35:
        return GameEngine.setRect(GameEngine.scratchRect, posX - 20, posY - 20, 40, 40);

    case 40:
    case 41:
        return getBounds();

    case 51:
        // Kind 51 touches on an 80 by 80 square centred on the position. It is larger than the 40
        // by 40 square used for kind 35.
        return GameEngine.setRect(GameEngine.scratchRect, posX - 40, posY - 40, 80, 80);

    default:
        return getBounds();
    }
}



/*
 * takeHit is the entry for an incoming hit: it lowers a kind-specific health
 * slot, picks a retaliation target from the attacker or its owner, and moves the sprite into a hit
 * or death state through per-kind setters. wantsToEngage, isInPlayerRange and isThreatened compare
 * this sprite with GameEngine.player and GameEngine tables.
 */
    /*
     * byteStats, shortStats, intStats: per-kind stat slots: each kind's branch reads and writes
     * its own indices, so the same index means different things for different kinds.
     */
    /*
     * target: the sprite this one retaliates against. takeHit sets it from the attacker or
     * the attacker's owner, and setTarget sets it by unit id for kind 12.
     */
    /*
     * minionCount: shared by all sprites. The kind-35 branch resets it to 0. Kinds 35 and 51 engage only
     * when it is zero or below, and kind 40 with byteStats[0] equal to 1 does not engage while it
     * is positive.
     */
    /*
     * TBL_PROP_ACTION_MASKS: indexed by byteStats[5] and then by state in the kind-2 test of
     * wantsToEngage. A zero entry means that pair never engages.
     */

    // Reacts to a hit of the given type and strength from another sprite, depending on this sprite's kind.
    private void takeHit(int action, int amount, Sprite other)
    {
        // A hit from a kind-11 sprite whose intStats[1] is 16000 counts in GameEngine.shotsHit unless
        // this sprite is kind 0 or 9. The kind switch below still runs afterwards.
        if(other != null && other.kind == 11 && other.intStats[1] == 16000 && kind != 0 && kind != 9)
            GameEngine.shotsHit++;
        // Each case copies the parameters into locals and this into self. They refer to the same
        // objects, so writing through self changes this sprite.
        switch(kind)
        {
        case 0:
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
            if(GameEngine.playMode == 3)
                GameEngine.requestPlayMode(0);
            // While isShieldUp is true, every hit type except 27 is deflected. No health is lost;
            // only a direction effect is sent to the unit whose id is in intStats[9].
            if(self.isShieldUp() && hitType != 27)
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
                    GameEngine.findUnitById(self.intStats[9]).addDirectionalFlash(dir);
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
            if(GameEngine.playMode == 1 || GameEngine.playMode == 2)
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

        case 2:
        {
            int hitType = action;
            Sprite self = this;
            // Kind 2 reacts by its (byteStats[0], byteStats[1]) pair. Each trigger needs state 0
            // and one specific hit type, and calls setMode(1).
            switch(byteStats[0])
            {
            case 0:
                switch(self.byteStats[1])
                {
                case 0:
                    if(hitType == 16 && self.state == 0)
                    {
                        self.releaseContents();
                        self.setMode(1);
                        return;
                    }
                    break;

                case 3:
                    if(hitType == 30 && self.state == 0)
                    {
                        self.releaseContents();
                        self.setMode(1);
                        return;
                    }
                    break;

                // Pair (0, 11) with hit type 9 allocates a unit through allocateUnit(2) and makes
                // it kind 52 at this sprite's position, with fixed stats. It also adds a kind-13
                // actor 52 lower in y and grants resource 40 by 5.
                case 11:
                    if(hitType == 9 && self.state == 0)
                    {
                        self.setMode(1);
                        int x = self.posX;
                        int y = self.posY;
                        Sprite unit = GameEngine.findUnitById(GameEngine.allocateUnit(2));
                        unit.kind = 52;
                        unit.posX = x;
                        unit.posY = y;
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
                        unit.drawLayer = 1;
                        // State is set to Integer.MIN_VALUE before setMode(0) runs on the new
                        // unit.
                        unit.state = Integer.MIN_VALUE;
                        unit.setMode(0);
                        Sprite effect;
                        (effect = GameEngine.newActor(13)).initLabel(self.posX, self.posY - 52, 10, 316);
                        effect.setLabelSuffix(-1, 1, 5);
                        GameEngine.addActor(effect);
                        // The amount 5 matches the third argument given to the effect's setTarget.
                        // The (1, 4) pair below uses 10 for both.
                        GameEngine.addResource(40, 5);
                    }
                    break;
                }
                break;

            case 1:
                switch(self.byteStats[1])
                {
                case 1:
                    if(hitType == 0 && self.state == 0)
                        self.setMode(1);
                    break;

                default:
                    break;

                case 2:
                case 5:
                    break;

                case 4:
                    if(hitType == 26 && self.state == 0)
                    {
                        self.setMode(1);
                        Sprite effect;
                        (effect = GameEngine.newActor(13)).initLabel(self.posX, self.posY - 52, 10, 316);
                        effect.setLabelSuffix(-1, 1, 10);
                        GameEngine.addActor(effect);
                        GameEngine.addResource(40, 10);
                    }
                    break;
                }
                break;
            }
            return;
        }

        case 9:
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
                        linked.addDirectionalFlash(dir);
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
                        self.setAllyState(8);
                } else
                if(self.shortStats[6] < self.shortStats[9] >> 1)
                    self.setAllyState(10);
                else
                if(self.state != 9)
                {
                    self.setAllyState(9);
                    // Records the attacker's intStats[3], narrowed to a byte, when entering state
                    // 9.
                    if(attacker != null)
                        self.byteStats[10] = (byte)attacker.intStats[3];
                }
            } else
            {
                self.shortStats[6] = 0;
                self.setAllyState(4);
            }
            break;
        }

        case 12:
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
            // While isGuarding is true, the hit only sends a direction effect to the unit whose
            // id is in shortStats[10], and no damage is taken.
            if(self.isGuarding())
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
                    linked.addDirectionalFlash(dir);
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
                    self.setEnemyState(1);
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
                    self.setEnemyState(8);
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
                    self.setEnemyState(8);
                    self.byteStats[16] |= 0x40;
                    self.shortStats[11] = 5;
                }
                break;
            }
            // Type 15 enters state 9 only when not in state 10 and checkDeath returns false. The
            // setEnemyState call is skipped when checkDeath is true.
            if(hitType == 15)
            {
                if(self.state != 10 && !self.checkDeath())
                    self.setEnemyState(9);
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
                    self.setEnemyState(8);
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
                self.setEnemyState(10);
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

        case 31:
        {
            Sprite self = this;
            // state and self.state are the same field. Kind 31 ignores hits in state 9 or 0, and
            // in state 4 it skips setMinionState.
            if(state != 9 && self.state != 0)
            {
                if(self.state != 4)
                    self.setMinionState(9);
                break;
            }
            break;
        }

        case 32:
        {
            Sprite self = this;
            // Kind 32 mirrors kind 31 with state 7 as the hit state and state 3 as the state that
            // is left untouched.
            if(state != 7 && self.state != 0)
            {
                if(self.state != 3)
                    self.setLeaperState(7);
                break;
            }
            break;
        }

        case 33:
        {
            Sprite self = this;
            // Kind 33 enters state 3 on any hit unless already there. It plays a sound only when
            // it is GameEngine.currentTarget.
            if(state != 3)
            {
                self.setGrabberState(3);
                if(GameEngine.currentTarget != null && GameEngine.currentTarget == self)
                    self.setGrabberDetailShown(false);
            }
            break;
        }

        case 34:
        {
            int hitType = action;
            Sprite self = this;
            // Kind 34 answers only hit types 6 and 12. Type 6 sets shortStats[1] to 80 and state 5
            // unless in state 6; type 12 moves state 6 to state 8.
            switch(hitType)
            {
            case 6:
                if(self.state != 6)
                {
                    self.shortStats[1] = 80;
                    self.changeShooterState(5);
                }
                break;

            case 12:
                if(self.state == 6)
                    self.changeShooterState(8);
                break;
            }
            break;
        }

        case 35:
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
                    self.setBossState(10);
                else
                    self.setBossState(15);
                // In phase 1, health is floored at 40. Example: 55 minus 20 gives 35, which is
                // reset to 40, and the sprite moves to phase 3 and state 19.
                if(self.byteStats[2] == 1 && self.shortStats[2] <= 40)
                {
                    self.shortStats[2] = 40;
                    self.byteStats[2] = 3;
                    self.setBossState(19);
                    // When shortStats[23] is not -1, count is reset, every kind-31 object in the
                    // active range is removed, and state slot shortStats[23] is set to 0.
                    if(self.shortStats[23] != -1)
                    {
                        minionCount = 0;
                        // Scans indexes from firstInteractiveActor up to actorCount and skips null entries.
                        for(int idx = GameEngine.firstInteractiveActor; idx < GameEngine.actorCount; idx++)
                            if(GameEngine.objects[idx] != null && GameEngine.objects[idx].kind == 31)
                                GameEngine.removeActor(GameEngine.objects[idx]);

                        GameEngine.startScript(self.shortStats[23], 0);
                    }
                }
            }
            break;
        }

        case 40:
        {
            Sprite attacker = other;
            int hitType = action;
            Sprite self = this;
            if(state == 5)
                break;
            if(self.state == 0)
                break;
            if(self.hasLiveEffect())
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

        case 51:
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
                            linked.setHatchState(1);
                        for(int idx = GameEngine.firstInteractiveActor; idx < GameEngine.actorCount; idx++)
                            if(GameEngine.objects[idx] != null && GameEngine.objects[idx].kind == 32)
                                GameEngine.removeActor(GameEngine.objects[idx]);

                        self.setSpawnerState(5);
                    }
                }
                break;
            }
            break;
        }
        }
    }

    public final void setPosition(int x, int y)
    {
        // Kinds 2 and 36 also store the coordinates shifted left by 6, so x 10 becomes 640, in
        // intStats[0..1] and intStats[2..3] respectively. Kind 9 copies them into
        // shortStats[0..1], truncated to 16 bits, and calls clearChain. Kind 0 passes
        // byteStats[0] to the three-argument overload.
        switch(kind)
        {
        default:
            posX = x;
            posY = y;
            break;

        case 0:
            setPosition(x, y, byteStats[0]);
            break;

        case 2:
            posX = x;
            posY = y;
            intStats[0] = x << 6;
            intStats[1] = y << 6;
            break;

        case 9:
            posX = x;
            posY = y;
            shortStats[0] = (short)x;
            shortStats[1] = (short)y;
            clearChain();
            break;

        case 36:
            posX = x;
            posY = y;
            intStats[2] = x << 6;
            intStats[3] = y << 6;
            break;
        }
    }

    public final void setTarget(int unitId, int value)
    {
        // For kind 12, looks up the unit by id and stores it as the target, stores value as a byte in
        // byteStats[22], and enters state 4.
        if(kind == 12)
        {
            Sprite self = this;
            target = GameEngine.findUnitById(unitId);
            self.byteStats[22] = (byte)value;
            self.setEnemyState(4);
            return;
        }
        // For kind 0, GameEngine.currentTarget is overwritten by the lookup whatever value is.
        // handleCommand(11) runs only when the lookup is non-null and value is 2048.
        if(kind == 0 && (GameEngine.currentTarget = GameEngine.findUnitById(unitId)) != null && value == 2048)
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

    public final boolean followsPlayer()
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
            boolean engages;
            // Kind 19 engages when flag 0x400 is clear, the player's intStats[10] has bit 0x10000,
            // and the isqrt distance is under 56.
            if((self.flags & 0x400) == 0 && (GameEngine.player.intStats[10] & 0x10000) != 0)
            {
                int dx = GameEngine.player.posX - self.posX;
                int dy = GameEngine.player.posY - self.posY;
                if(GameEngine.isqrt(dx * dx + dy * dy) < 56)
                    engages = true;
                else
                    engages = false;
            } else
            {
                engages = false;
            }
            if(engages)
                return true;
        }
        if(kind == 31 && ((flags & 0x400) == 0 && (flags & 0x20) == 0))
            return true;
        if(kind == 32 && (flags & 0x400) == 0)
            return true;
        if(kind == 35 && ((flags & 0x400) == 0 && minionCount <= 0))
            return true;
        if(kind == 40)
        {
            Sprite self = this;
            boolean engages;
            if((self.flags & 0x400) == 0 && (self.flags & 0x20) == 0)
            {
                // Kind 40 needs player bit 0x80, and must not be in state 5 or have byteStats[0]
                // of 2 or 3. It must be on screen, with edges inclusive from the scroll origin
                // plus the Screen size, and strictly within 77 of the player (5929 is 77
                // squared).
                if((GameEngine.player.intStats[10] & 0x80) != 0)
                    if(self.state == 5 || self.byteStats[0] == 2 || self.byteStats[0] == 3)
                        engages = false;
                    else
                    if(self.hasLiveEffect() || self.byteStats[0] == 1 && minionCount > 0)
                        engages = false;
                    else
                    if(self.posX >= GameEngine.viewLeft && self.posY >= GameEngine.viewTop && self.posX <= GameEngine.viewLeft + Screen.screenWidth && self.posY <= GameEngine.viewTop + Screen.screenHeight)
                    {
                        int dx = GameEngine.player.posX - self.posX;
                        int dy = GameEngine.player.posY - self.posY;
                        engages = dx * dx + dy * dy < 5929;
                    } else
                    {
                        engages = false;
                    }
                else
                    engages = false;
            } else
            {
                engages = false;
            }
            if(engages)
                return true;
        }
        if(kind == 51)
        {
            Sprite self = this;
            boolean engages;
            // Testing kind 51 with shortStats[4] equal to 1 sets flags 0x80 and 0x400 as a side
            // effect, so later calls see 0x400.
            if(self.shortStats[4] == 1)
            {
                self.flags |= 0x80;
                self.flags |= 0x400;
                engages = false;
            } else
            if(minionCount <= 0 && self.state == 1)
                engages = true;
            else
                engages = false;
            if(engages)
                return true;
        }
        if(kind == 2)
        {
            Sprite self = this;
            boolean engages;
            if((self.flags & 0x10) == 0 && (self.flags & 0x400) == 0)
            {
                // Kind 2 never engages in game modes 1 or 2, or while flag 0x10 or 0x400 is set.
                if(GameEngine.playMode != 1 && GameEngine.playMode != 2)
                {
                    int mask;
                    // byteStats[3] of 16 is blocked while unlockedExtras has 0x4000. The TBL_PROP_ACTION_MASKS
                    // mask must share a bit with the player's intStats[10] or have a bit at 23 or
                    // above. The shift is arithmetic, so negative masks pass too.
                    if((self.byteStats[3] != 16 || (GameEngine.unlockedExtras & 0x4000) == 0) && (mask = TBL_PROP_ACTION_MASKS[self.byteStats[5]][self.state]) != 0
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
                            // Range comes from TBL_PROP_REACH indexed by byteStats[1]. Type 7 adds 50
                            // from defenseLevel 1000, because both increments apply, 20 from 900
                            // to 999 and 10 from 800 to 899. Example: TBL_PROP_REACH 40 at level 950
                            // gives 60, so engagement needs squared distance below 3600.
                            int range = TBL_PROP_REACH[self.byteStats[1]];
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
                            engages = distSq < range * range;
                        } else
                        {
                            engages = false;
                        }
                    } else
                    {
                        engages = false;
                    }
                } else
                {
                    engages = false;
                }
            } else
            {
                engages = false;
            }
            if(engages)
                return true;
        }
        if(kind == 34)
        {
            Sprite self = this;
            boolean engages;
            // Kind 34 needs flag 0x400 clear and player bit 0x1000, and must not be in state -1 or
            // 8. It engages strictly within 63, since 3969 is 63 squared.
            if((self.flags & 0x400) == 0 && (GameEngine.player.intStats[10] & 0x1000) != 0)
            {
                int dx = GameEngine.player.posX - self.posX;
                int dy = GameEngine.player.posY - self.posY;
                int distSq = dx * dx + dy * dy;
                if(self.state == -1 || self.state == 8)
                    engages = false;
                else
                if(distSq < 3969)
                    engages = true;
                else
                    engages = false;
            } else
            {
                engages = false;
            }
            if(engages)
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

        case 2:
            // Kind 2 is threatened when lookupQuestValue finds its actorId in table 0.
            if(GameEngine.lookupQuestValue(0, actorId) >= 0)
                return true;
            break;

        case 9:
            if(state != 3)
            {
                // Kind 9 outside state 3 is threatened when questIds[2] is not positive,
                // nextSideQuestOffer is below sideQuestOfferCount and sideQuestId at nextSideQuestOffer is non-negative,
                // or when its actorId is found like kind 2.
                if(GameEngine.questIds[2] <= 0 && GameEngine.nextSideQuestOffer < GameEngine.sideQuestOfferCount && GameEngine.sideQuestId(GameEngine.nextSideQuestOffer) >= 0)
                    return true;
                if(GameEngine.lookupQuestValue(0, actorId) >= 0)
                    return true;
            }
            break;

        case 19:
            // Kind 19 is threatened when findEventValue for byteStats[0] returns anything other
            // than Integer.MIN_VALUE.
            if(GameEngine.findEventValue(byteStats[0]) != Integer.MIN_VALUE)
                return true;
            break;
        }
        return false;
    }

/*
 * setAction changes state and picks the matching animation. moveByInput turns held direction bits
 * into a step that GameEngine resolves, then refreshes the target through selectTarget, which ranks
 * GameEngine.objects with scoreTarget and isInFront and keeps its choice in GameEngine.currentTarget.
 * Around every GameEngine path or rectangle test, bit 0x80 is set on the sprites involved.
 */
    /*
     * minionCount: raised by one each time spawnMinion spawns a unit.
     */
    /*
     * byteStats: holds the facing in index 0. In state 2, index 1 holds the last movement
     * direction. markSheetsInUse reads indexes 2, 3 and 12.
     */
    /*
     * intStats: index 0 and 1 hold the position shifted left by 6 (x=10 is stored as 640).
     * setAction reads index 2 as a mode, index 4 and 5 take the cursor position on entering
     * state 6, and resetChargeIcon resets 14 to 16.
     */

    /**
     * Sets bit 0x800 in the flags field of each GameEngine.sprites entry that this sprite's kind refers
     * to. Kinds that match no case change nothing.
     */
    public final void markSheetsInUse() {
        switch (kind) {
            case 2:
                // Each record in TBL_PROP_MODE_FRAMES is 4 bytes long, and its first byte is a GameEngine.sprites
                // index. Negative indexes are skipped. After its extra marks, case 2 reaches
                // default and stops there.
                byte[] entries = TBL_PROP_MODE_FRAMES[byteStats[3]];

                for (int i = 0; i < entries.length; i += 4)
                    if (entries[i] >= 0) GameEngine.sprites[entries[i]].flags |= 0x800;

                GameEngine.sprites[14].flags |= 0x800;
                if (byteStats[3] == 0 || byteStats[3] == 7) {
                    GameEngine.sprites[20].flags |= 0x800;
                    GameEngine.sprites[68].flags |= 0x800;
                }

                if (byteStats[3] == 8) {
                    GameEngine.sprites[4].flags |= 0x800;
                    GameEngine.sprites[16].flags |= 0x800;
                } else if (byteStats[3] == 11 || byteStats[3] == 5 || byteStats[3] == 10)
                    GameEngine.sprites[51].flags |= 0x800;
            default:
                break;
            case 3:
            case 5:
            case 11:
            case 15:
            case 16:
            case 19:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 38:
            case 41:
            case 201:
            case 204:
            case 205:
                // A negative spriteIndex means there is no sprite to mark.
                if (spriteIndex >= 0)
                    GameEngine.sprites[spriteIndex].flags |= 0x800;

                break;
            case 9:
                // TBL_ALLY_SHEETS has 10 entries, so byteStats[3] must be between 0 and 9 here.
                GameEngine.sprites[TBL_ALLY_SHEETS[byteStats[3]]].flags |= 0x800;
                break;
            case 12:
                // TBL_ENEMY_SHEETS has 7 entries, so byteStats[12] must be between 0 and 6.
                GameEngine.sprites[TBL_ENEMY_SHEETS[byteStats[12]]].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                break;
            case 33:
                GameEngine.sprites[20].flags |= 0x800;
                GameEngine.sprites[68].flags |= 0x800;
                break;
            case 37:
                if (spriteIndex >= 0)
                    GameEngine.sprites[spriteIndex].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                GameEngine.sprites[35].flags |= 0x800;
                break;
            case 40:
                GameEngine.sprites[46].flags |= 0x800;
                if (byteStats[2] == 0)
                    GameEngine.sprites[19].flags |= 0x800;
                else if (byteStats[2] == 1)
                    GameEngine.sprites[18].flags |= 0x800;
                break;
            case 51:
                GameEngine.sprites[55].flags |= 0x800;
                GameEngine.sprites[16].flags |= 0x800;
                break;
        }
    }

    private int getFacing() {
        // The facing is kept in bits 20 and 21, so the result is between 0 and 3.
        return (flags & 0x300000) >> 20;
    }

    /**
     * Returns the direction of the larger component, with ties going to the horizontal axis: dx=5,
     * dy=-3 gives 1; dx=-2, dy=2 gives 3; dx=0, dy=-4 gives 0; (0,0) gives 1.
     */
    public static int quadrantOf(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX >= absY) {
            if (dx >= 0) {
                return 1;
            } else {
                return 3;
            }
        } else if (dy >= 0) {
            return 2;
        } else {
            return 0;
        }
    }

    public final void setFacing(int direction) {
        // The mask 0xffcfffff clears bits 20 and 21 before the new value is ORed in. direction is
        // not masked, so it must be between 0 and 3, or it will set higher flag bits.
        flags = flags & 0xffcfffff | direction << 20;
    }

    /**
     * Searches circles around this sprite for a point that is on screen, free according to
     * GameEngine.isBlocked, and reachable by canReach. Each circle is tried in 24 steps of 15 degrees,
     * starting from the angle toward other plus jitterDeg. If no point is found, the sprite's own
     * position is returned, never null.
     */
    private short[] findClearSpot(int radius, Sprite other, int jitterDeg) {
        short[] spot = new short[2];
        int otherX = other.posX;
        int otherY = other.posY;
        int dx = otherX - posX;
        int dy = otherY - posY;
        int baseAngle = jitterDeg;
        boolean found = false;

        // When the two sprites share a row or column, atan2 is not used. The base angle comes from
        // other's facing, or from this sprite's byteStats[0] when other is kind 0. Facing 0 maps
        // to 270, 1 to 0, 2 to 90 and 3 to 180.
        if (dx == 0 || dy == 0) {
            int dir = other.getFacing();
            if (other.kind == 0) dir = byteStats[0];

            if (dir == 0) baseAngle += 270;
            else if (dir == 1) baseAngle += 0;
            else if (dir == 2) baseAngle += 90;
            else if (dir == 3) baseAngle += 180;
        } else {
            baseAngle = jitterDeg + GameEngine.atan2(dy, dx);
        }

        int x = posX;
        int y = posY;

        int ring;
        int step;
        // try two rings around this sprite, 15 degrees apart
        for (ring = 1; !found && ring <= 2; ++ring) {
            step = 0;

            while (!found && step < 360) {
                int angle = (baseAngle + step + 360) % 360;
                // The sine and cosine values are divided by 65536, so they are scaled by 65536.
                // The second ring doubles the radius: with radius 20, ring 2 tests points 40
                // pixels away.
                x = posX + radius * ring * GameEngine.sin(angle) / 65536;
                y = posY + radius * ring * GameEngine.cos(angle) / 65536;

                // The non-short-circuit & runs all three tests every time, including the flag
                // toggling inside canReach.
                found = isPointOnScreen(x, y) & !GameEngine.isBlocked(x, y) & canReach(this, x, y);
                step += 15;
            }
        }

        if (found) {
            spot[0] = (short) x;
            spot[1] = (short) y;
        } else {
            spot[0] = (short) posX;
            spot[1] = (short) posY;
        }

        return spot;
    }

    /**
     * Looks for a point at distance radius from other. Each candidate angle is an offset from the
     * direction that runs from other toward this sprite. Returns null if other is null or no
     * candidate passes.
     */
    private short[] findSpotAlongAngles(int radius, Sprite other, int[] angles, boolean requireReachFromSelf) {
        if (other == null)
            return null;

        short[] spot = new short[2];
        // order is the same array as angles, so the caller's array ends up reordered.
        int[] order = angles;

        // shuffle the candidate angles in place
        for (int last = angles.length - 1; last > 0; --last) {

            int pick = Math.abs(GameEngine.random.nextInt()) % (last + 1);
            int swap = order[pick];
            order[pick] = order[last];
            order[last] = swap;
        }

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = posX - otherX;

        int baseAngle = GameEngine.atan2(posY - otherY, dx);
        int x = posX;
        int y = posY;
        boolean found = false;

        for (int idx = 0; !found && idx < angles.length; ++idx) {
            int angle = (baseAngle + angles[idx] + 360) % 360;
            x = otherX + radius * GameEngine.sin(angle) / 65536;
            y = otherY + radius * GameEngine.cos(angle) / 65536;
            // canReach here tests the path from other's position to the candidate point.
            found = (canReach(other, x, y) && isPointOnScreen(x, y)) & !GameEngine.isBlocked(x, y);
            if (requireReachFromSelf)
                found &= isPathClear(this, x, y);
        }

        if (found) {
            spot[0] = (short) x;
            spot[1] = (short) y;
        } else {
            spot = null;
        }

        return spot;
    }

    /**
     * The comparison is strict, so a point exactly radius away counts as outside: dx=3, dy=4,
     * radius=5 gives 25 < 25, which is false.
     */
    private static boolean isWithin(Sprite other, int radius, int px, int py) {
        if (other == null)
            return false;

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = px - otherX;
        int dy = py - otherY;

        if (dx * dx + dy * dy < radius * radius)
            return true;

        return false;
    }

    /**
     * Returns the candidate with the smallest Manhattan distance. Candidates must be on screen and
     * have a bit of 0x32000 set. When two distances are equal, the one found first in GameEngine.objects
     * wins. Returns null when GameEngine.objects is null or nothing qualifies.
     */
    private Sprite findNearestEnemy() {
        if (GameEngine.objects == null)
            return null;

        int bestDistance = -1;
        Sprite nearest = null;

        int idx;
        for (idx = GameEngine.firstInteractiveActor; idx < GameEngine.actorCount; ++idx) {
            if (GameEngine.objects[idx] != null) {
                Sprite candidate = GameEngine.objects[idx];

                // Rules out the player in game modes 3 and 4, kind 9 objects without a health bar,
                // and kind 12 objects that are not on screen.
                if (candidate == GameEngine.player && (GameEngine.playMode == 3 || GameEngine.playMode == 4))
                    candidate = null;
                else if (candidate.kind == 9 && !candidate.hasHealthBar())
                    candidate = null;
                else if (candidate.kind == 12 && !candidate.isInView())
                    candidate = null;

                if (candidate != null) {
                    int x = candidate.posX;
                    int y = candidate.posY;

                    if (isPointOnScreen(x, y)) {
                        if ((candidate.flags & 0x32000) != 0) {
                            x -= posX;
                            y -= posY;

                            int distance = Math.abs(x) + Math.abs(y);

                            if (bestDistance == -1 || distance < bestDistance) {
                                bestDistance = distance;
                                nearest = candidate;
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Returns true when GameEngine.testPath finds nothing between other's position and (x, y). The 0x80
     * bits are cleared afterwards rather than restored, so they end up off even if they were set
     * before the call.
     */
    private boolean canReach(Sprite other, int x, int y) {
        // leave both sprites out of the path test
        flags |= 0x80;

        other.flags |= 0x80;

        boolean clear = !GameEngine.testPath(other.posX, other.posY, x, y, 1);

        flags &= 0xffffff7f;

        other.flags &= 0xffffff7f;

        return clear;
    }

    public final boolean isOnScreen() {
        int left = GameEngine.viewLeft;
        int top = GameEngine.viewTop;

        // Tests against the visible rectangle starting at the scroll offset. Both edges are
        // included.
        if (posX >= left && posX <= left + Screen.screenWidth && posY >= top && posY <= top + Screen.screenHeight)
            return true;

        return false;
    }

    private static boolean isPointOnScreen(int x, int y) {
        int left = GameEngine.viewLeft;
        int top = GameEngine.viewTop;

        if (x >= left && x <= left + Screen.screenWidth && y >= top && y <= top + Screen.screenHeight)
            return true;

        return false;
    }

    /**
     * Returns -1 when other is null or this sprite is off screen. Otherwise it returns 0 to 3, by
     * comparing the squared distance with each limit squared. For example, near=10, mid=20, far=40
     * and dx=12, dy=5 give 169: that is not below 100 but is below 400, so the result is 1.
     */
    private int distanceBand(Sprite other, int near, int mid, int far) {
        if (other == null || !isOnScreen())
            return -1;

        int otherX = other.posX;
        int otherY = other.posY;

        int dx = posX - otherX;
        int dy = posY - otherY;

        int band;
        int distSq;
        if ((distSq = dx * dx + dy * dy) < near * near)
            band = 0;
        else if (distSq < mid * mid)
            band = 1;
        else if (distSq < far * far)
            band = 2;
        else
            band = 3;

        return band;
    }

    private static void spawnMinion(int x, int y) {
        // The spawned unit gets a random value from 0 to 2 as its third argument.
        GameEngine.findUnitById(GameEngine.allocateUnit(31)).spawn(x, y, Math.abs(GameEngine.random.nextInt()) % 3);
        ++Sprite.minionCount;
    }

    public final void setPosition(int x, int y, int dir) {
        // The position is stored at both precisions, so the two copies match after this call.
        intStats[0] = (posX = x) << 6;
        intStats[1] = (posY = y) << 6;
        byteStats[0] = (byte) dir;
    }

    /**
     * Points the facing along the larger axis; ties go to the vertical axis. dx>>30&2 is 2 only
     * for a negative dx, so a target to the left gives 3 and one to the right gives 1. A positive
     * dy, meaning a target with a smaller y, gives 0, and a negative one gives 2. Returns whether
     * the facing changed.
     */
    public final boolean faceTowards(int x, int y) {
        int dx = x - posX;
        int dy = posY - y;

        int dir;
        if (Math.abs(dx) > Math.abs(dy))
            dir = (dx >> 30 & 2) + 1;
        else
            dir = dy >> 30 & 2;

        boolean changed = dir != byteStats[0];

        byteStats[0] = (byte) dir;

        return changed;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it first runs the exit steps for the old
     * state, then starts the animation for the new one. Each animation number is the facing plus a
     * block offset of 4 per state, so facing 2 in state 3 plays 10. state is assigned last, so
     * checks of state inside this method see the old state.
     */
    public final void setAction(int newState) {
        if (newState == state)
            return;

        // Bit 0x1000 is cleared on every change. Only states 9, 10 and 12 set it again.
        flags &= 0xffffefff;

        if (state == 6) {
            int code = intStats[2];

            if (code == 19) GameEngine.cancelDrag();
            if (code == 11) GameEngine.endProjectile();
        }
        // Leaving state 13 while a kind 38 target is selected deactivates that target and clears
        // it.
        if (state == 13 && GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 38 && GameEngine.currentTarget != null) {
            GameEngine.currentTarget.setDetailShown(false);
            GameEngine.currentTarget = null;
        }

        byte direction = byteStats[0];

        if (newState == 0) {
            if (GameEngine.playMode == 1 || GameEngine.playMode == 2) {
                resetChargeIcon();
                startAnimation(direction + 52);
            } else {
                startAnimation(direction + 4);
            }
            intStats[12] = 0;
            GameEngine.aimTimer = 0;
            GameEngine.closeOverlay(0);
        } else if (newState == 13) {
            startAnimation(direction + 4);
            GameEngine.closeOverlay(0);
        } else if (newState == 1) {
            startAnimation(direction);
        } else if (newState == 2) {
            resetChargeIcon();
            startAnimation(direction + 48);
        } else if (newState == 6) {
            if (GameEngine.playMode == 1 || GameEngine.playMode == 2) {
                startAnimation(direction + 68);
            } else {
                int code = intStats[2];
                if (code != 20 && code != 12 && code != 22 && code != 21 && code != 17 && code != 15)
                    startAnimation(direction + 12);
            }

            // Records where the target stood when state 6 began.
            if (GameEngine.currentTarget != null) {
                intStats[4] = GameEngine.currentTarget.posX;
                intStats[5] = GameEngine.currentTarget.posY;
            }
        } else if (newState == 3) {
            if (GameEngine.playMode == 1 || GameEngine.playMode == 2) {
                if (GameEngine.currentTarget != null && (GameEngine.currentTarget.flags & 0x8a000) != 0) {
                    startAnimation(direction + 56);
                    resetChargeIcon();
                } else {
                    startAnimation(direction + 8);
                }
            } else {
                if (GameEngine.playMode == 3 || GameEngine.playMode == 4)
                    GameEngine.setPlayMode(0);

                startAnimation(direction + 8);
            }
        } else if (newState == 4) {
            startAnimation(direction + 60);
        } else if (newState == 5) {
            startAnimation(direction + 64);
        } else if (newState == 7) {
            GameEngine.hoverSprite.resetState();

            if (GameEngine.playMode == 1 || GameEngine.playMode == 2) {
                resetChargeIcon();
                startAnimation(direction + 52);
                if (intStats[2] == 8 || intStats[2] == 9)
                    selectTarget(true, true);
            } else {
                startAnimation(direction + 16);
                selectTarget(true, true);
            }
        } else if (newState == 8) {
            startAnimation(direction + 20);
        } else if (newState == 9) {
            if (state == 6 && (GameEngine.playMode == 1 || GameEngine.playMode == 2))
                GameEngine.aimTimer = 0;

            startAnimation(direction + 24);
            flags |= 0x1000;
        } else if (newState == 10) {
            // State 10 starts no animation. It only queues a GameEngine event.
            flags |= 0x1000;
            GameEngine.showAction(318, 1, 289, 1, 2);
        } else if (newState == 11) {
            startAnimation(direction + 28);
        } else if (newState == 12) {
            startAnimation(direction + 24);
            flags |= 0x1000;
        }

        state = newState;
    }

    /**
     * Each bit 0 to 3 in directionMask means that direction is held. mainDirection is used as the
     * direction when exactly one bit is set. An empty mask leads to setAction(0).
     */
    private void moveByInput(int directionMask, int mainDirection) {
        byte initialDirection = byteStats[0];
        int stepX = 0;
        int stepY = 0;

        if (directionMask != 0) {
            // 384 is the step per call in 1/64 pixel units, so 6 pixels. In game mode 3 the step
            // starts at 192 and grows with GameEngine.defenseLevel: at least 100 gives 256, at least 200
            // gives 320, at least 500 gives 384.
            int stepSize = 384;

            if (GameEngine.playMode == 3) {
                stepSize = 192;
                if (GameEngine.defenseLevel >= 500) {
                    stepSize += 192;
                } else if (GameEngine.defenseLevel >= 200) {
                    stepSize += 128;
                } else if (GameEngine.defenseLevel >= 100) {
                    stepSize += 64;
                }
            }

            int sideDirection = 4;

            // several directions held: keep the current one if possible and add a neighbouring one
            if ((directionMask & directionMask - 1) != 0) {
                // Keeps the current facing if it is held. Otherwise it takes facing+1, then
                // facing-1, each wrapped to 0 to 3. sideDirection becomes a held neighbour of that
                // direction, or 4 if none is held.
                mainDirection = initialDirection;
                if ((directionMask & 1 << mainDirection) == 0) {
                    mainDirection = mainDirection + 1 & 3;
                    if ((directionMask & 1 << mainDirection) == 0)
                        mainDirection = mainDirection - 2 + 4 & 3;
                }

                sideDirection = mainDirection + 1 & 3;
                if ((directionMask & 1 << sideDirection) == 0) {
                    sideDirection = mainDirection - 1 + 4 & 3;
                    if ((directionMask & 1 << sideDirection) == 0)
                        sideDirection = 4;
                }
            }

            // In state 2 the sprite keeps facing its target while moving. The animation base
            // changes with the movement direction, and the facing is added to it.
            if (state == 2) {
                Sprite opponent = GameEngine.currentTarget;

                if (opponent != null) {
                    boolean changedDir = faceTowards(opponent.posX, opponent.posY);

                    if (byteStats[1] != mainDirection || changedDir) {
                        int animBase = 48;
                        switch (mainDirection) {
                            case 0:
                                animBase = 48;
                                break;
                            case 1:
                                animBase = 36;
                                break;
                            case 2:
                                animBase = 44;
                                break;
                            case 3:
                                animBase = 40;
                                break;

                        }

                        startAnimation(animBase + byteStats[0]);
                        byteStats[1] = (byte) mainDirection;
                    }
                }
            } else if (initialDirection != mainDirection) {
                startAnimation(mainDirection);
                byteStats[0] = (byte) mainDirection;
            }

            // The second direction adds half speed. With stepSize 384, the main direction weighs 384
            // and the neighbour 192.
            stepX = DIRECTION_STEP_X[mainDirection] * stepSize + DIRECTION_STEP_X[sideDirection] * (stepSize >> 1);
            stepY = DIRECTION_STEP_Y[mainDirection] * stepSize + DIRECTION_STEP_Y[sideDirection] * (stepSize >> 1);
        }

        if (stepX == 0 && stepY == 0)
            setAction(0);
        else {
            int[] box = getCollisionBox();
            flags |= 0x80;

            Sprite blockedTarget = null;

            if (GameEngine.testRect(box[0], box[1], box[2], box[3])) {
                int dirIndex = GameEngine.findClearDirection(posX, posY);

                if (dirIndex != -1) {
                    // When a blocking rectangle is hit, the facing turns to the opposite of the
                    // clear direction (+2 mod 4). setPosition also rewrites intStats[0] and
                    // intStats[1] from the whole-pixel position, which drops any fraction before
                    // the step is taken.
                    setPosition(posX, posY, dirIndex + 2 & 3);
                }

                if (GameEngine.hitIndex >= 0) {
                    blockedTarget = GameEngine.objects[GameEngine.hitIndex];
                    blockedTarget.flags |= 0x80;
                }
            }

            int oldX = intStats[0];
            int oldY = intStats[1];
            int hitIndex;

            // GameEngine.resolveStep moves from the old position toward the target in 1/64 units and
            // leaves the result in GameEngine.resolvedX and GameEngine.resolvedY. A result other than -1 indexes
            // GameEngine.objects, and touching kind 41 or 34 costs 5 damage.
            if ((hitIndex = GameEngine.resolveStep(oldX, oldY, oldX + stepX, oldY + stepY)) != -1)
                if (GameEngine.objects[hitIndex].kind == 41 || GameEngine.objects[hitIndex].kind == 34)
                    takeDamage(5);

            intStats[0] = GameEngine.resolvedX;
            intStats[1] = GameEngine.resolvedY;
            posX = GameEngine.resolvedX >> 6;
            posY = GameEngine.resolvedY >> 6;

            // Both 0x80 marks must be removed after the step, or the marked sprites would stay
            // marked for later tests.
            if (blockedTarget != null)
                blockedTarget.flags &= 0xffffff7f;

            flags &= 0xffffff7f;
            if (state == 2) {
                if (GameEngine.playMode == 0)
                    setAction(1);
            } else {
                selectTarget(true, true);

                if (GameEngine.playMode == 1)
                    setAction(2);
            }
        }
    }

    private void resetChargeIcon() {
        intStats[14] = 0;
        intStats[15] = 60;
        intStats[16] = 0;
    }

    private boolean isInFront(Sprite other, int x, int y) {
        // For a kind 2 sprite whose byteStats[1] is 5 or 2, overlapping boxes or a null box are
        // enough to return true. Edges are included.
        if (other.kind == 2 && (other.byteStats[1] == 5 || other.byteStats[1] == 2)) {
            int[] ownBox = getCollisionBox();
            int[] otherBox = other.getCollisionBox();

            if (otherBox == null || ownBox[2] >= otherBox[0] && ownBox[0] <= otherBox[2] && ownBox[1] <= otherBox[3] && ownBox[3] >= otherBox[1])
                return true;
        }

        // side gets bit 0 when x is left of other and bit 1 when y is greater than other's y. For
        // facing 0 the allowed sides are 2 and 3, for facing 1 they are 1 and 3, for facing 2 they
        // are 1 and 0, and for facing 3 they are 2 and 0. Example: facing 1, x=5 and other at 9
        // gives side 1, which passes.
        int side = x - other.posX >> 31 & 1 | other.posY - y >> 30 & 2;
        int dir = byteStats[0];
        int primary = 2 - ((dir ^ dir >> 1) & 1);
        int secondary = dir - 2 >> 31 & 3;

        return primary == side || secondary == side;
    }

    /**
     * The score is the squared distance, so lower means nearer. Integer.MIN_VALUE means rejected:
     * other's bounds are off screen, the path from this sprite is blocked, or other does not want
     * to engage. other's flags are restored to their exact earlier value.
     */
    private int scoreTarget(Sprite other) {
        int dx = posX - other.posX;
        int dy = other.posY - posY;

        int score = dx * dx + dy * dy;

        if (GameEngine.isOffscreen(other.getBounds()))
            score = Integer.MIN_VALUE;
        else {
            int savedFlags = other.flags;
            other.flags |= 0x80;

            if (GameEngine.testPath(posX, posY, other.posX, other.posY, 1))
                score = Integer.MIN_VALUE;
            else if (!other.wantsToEngage())
                score = Integer.MIN_VALUE;

            other.flags = savedFlags;
        }

        return score;
    }

    /**
     * First checks that the current target is still valid and drops it if not. If rescan is
     * false and the target is still valid, it is kept. Otherwise every object is scored, and the
     * nearest valid one becomes the target.
     */
    public final void selectTarget(boolean rescan, boolean pickNearest) {
        Sprite cursor = GameEngine.currentTarget;
        int bestScore = Integer.MIN_VALUE;

        if (cursor != null) {
            bestScore = scoreTarget(cursor);
            if (bestScore == Integer.MIN_VALUE || !isInFront(cursor, posX, posY)) {
                cursor.setDetailShown(false);
                cursor = null;
                GameEngine.currentTarget = null;
                bestScore = Integer.MIN_VALUE;
            }
        }

        if (!rescan && cursor != null)
            return;

        // When pickNearest is true, every valid score passes the threshold, so fallback equals
        // best. When it is false, fallback is the nearest object that is farther than the current
        // target, which moves selection on to the next one.
        int threshold = pickNearest ? Integer.MIN_VALUE : bestScore;
        Sprite best = null;
        int nearestScore = Integer.MIN_VALUE;
        Sprite fallback = null;
        int fallbackScore = Integer.MIN_VALUE;

        for (int idx = GameEngine.firstInteractiveActor; idx < GameEngine.actorCount; ++idx) {
            Sprite cand = GameEngine.objects[idx];

            // In game modes 1 and 2, only objects with a bit of 0x8e000 set are considered.
            if (GameEngine.playMode != 1 && GameEngine.playMode != 2 || (cand.flags & 0x8e000) != 0) {
                if (cand.wantsToEngage() && isInFront(cand, posX, posY)) {
                    int score = scoreTarget(cand);

                    if (score != Integer.MIN_VALUE) {
                        if (nearestScore == Integer.MIN_VALUE || nearestScore > score) {
                            best = cand;
                            nearestScore = score;
                        }

                        if (score > threshold && (fallbackScore == Integer.MIN_VALUE || fallbackScore > score)) {
                            fallback = cand;
                            fallbackScore = score;
                        }
                    }
                }
            }
        }

        Sprite cand;
        if (fallback != null) {
            cand = fallback;
        } else {
            cand = best;
        }

        // If no candidate is found, the current target, which may be null, stays as it is.
        if (cand != null) {
            if (cursor != null) {
                cursor.setDetailShown(false);
            }
            cursor = cand;
            cursor.setDetailShown(true);
            GameEngine.hoverSprite.resetState();
        }
        GameEngine.currentTarget = cursor;
    }

    /*
     * TBL_ALLY_SHEETS is indexed by byteStats[3] for kind 9 in markSheetsInUse,
     * TBL_ENEMY_SHEETS by byteStats[12] for kind 12, and TBL_PROP_MODE_FRAMES by byteStats[3] for
     * kind 2; each TBL_PROP_MODE_FRAMES row holds 4-byte records.
     */


/*
 * handleCommand turns to face GameEngine.currentTarget and then, by command code, releases it, spawns
 * a feedback actor through GameEngine.newActor, initLabel and addActor, or records a pending action
 * in intStats[2..5]. setEnemyState refuses some changes, resets flag bits, then starts an animation
 * whose id is a per-state base plus getFacing().
 */
	/**
	 * Bit set in flags by setEnemyState for states 4 to 7, 10, 12, 13 and 16, and cleared at the start
	 * of every accepted transition.
	 */
	private static final int FLAG_HOLD_LAST_FRAME = 4096;

	/*
	 * state: fresh actors get Integer.MIN_VALUE here so their first setEnemyState call never hits the
	 * same-state early return.
	 */
	/*
	 * byteStats: drawPlayerHealthBar reads [2] as the current bar value and [4] as its maximum; setHealth keeps
	 * [3] equal to [2] unless [5] is 1.
	 */
	/*
	 * TBL_ENEMY_SHEETS: indexed by byteStats[12] to pick a spriteIndex; spawnEnemyNearPlayer uses index 2,
	 * giving 4.
	 */

	/**
	 * Without a cursor sprite, only the selection is cleared. Commands 23 to 25 take the final
	 * else branch, and every other code is dispatched in the upper branch.
	 */
	public final void handleCommand(int cmd) {
		Sprite obj;
		if (GameEngine.currentTarget == null) {
			GameEngine.setDetail(-1, 0); return;
		}
		// Facing happens before any dispatch, so even commands that then do nothing leave this
		// actor turned toward the cursor sprite.
		faceTowards(GameEngine.currentTarget.posX, GameEngine.currentTarget.posY);
		if (cmd != 25 && cmd != 23 && cmd != 24) {
			if (cmd == 27) {
				if (GameEngine.currentTarget.kind == 9) {
					GameEngine.currentTarget.setAllyState(12);
					GameEngine.currentTarget.shortStats[9] = 100;
					// The cursor sprite is released and nulled before a kind-13 actor is spawned
					// 26 units above the player.
					GameEngine.currentTarget.setDetailShown(false); GameEngine.currentTarget = null;
					GameEngine.addResource(5, -1);
					obj = GameEngine.newActor(13);
					obj.initLabel(GameEngine.player.posX, GameEngine.player.posY - 26, 10, 464);
					obj.setLabelSuffix(-1, 2, 1); GameEngine.addActor(obj);
					return;
				}
			} else if (cmd == 26) {
				if (GameEngine.currentTarget.kind == 9) {
					obj = GameEngine.currentTarget;
					obj.shortStats[9] = 100;
					// Copies the value just written, so slots 9 and 6 both hold 100.
					obj.shortStats[6] = obj.shortStats[9];
					GameEngine.addResource(2, -1);
					obj = GameEngine.newActor(13);
					// Offset of 52 units (26 + 26), twice the height used by the other feedback
					// actors.
					obj.initLabel(GameEngine.player.posX, GameEngine.player.posY - 26 - 26, 10, 461);
					obj.setLabelSuffix(-1, 2, 1);
					GameEngine.addActor(obj);
				} else if (GameEngine.currentTarget.kind == 35) {
					obj = GameEngine.currentTarget;
					obj.shortStats[22] = obj.shortStats[20];
					obj.setBossState(11);
					obj.byteStats[1] = 60;
					obj.resetWave();
					obj = GameEngine.newActor(13);
					obj.initLabel(GameEngine.player.posX, GameEngine.player.posY - 26, 10, 627);
					obj.setLabelSuffix(-1, 0, 0); GameEngine.addActor(obj);
				}
				// Only command 26 reaches this point, so the cursor sprite is released even when
				// its kind is neither 9 nor 35.
				if (GameEngine.currentTarget != null) {
					GameEngine.currentTarget.setDetailShown(false); GameEngine.currentTarget = null;
					return;
				}
			} else if (cmd == 16) {
				// The cursor sprite is deactivated but not nulled, because the kind-19 test below
				// still reads it.
				setAction(3); intStats[2] = cmd;
				GameEngine.currentTarget.setDetailShown(false); GameEngine.resetPhase();
				if (GameEngine.currentTarget.kind == 19 && GameEngine.currentTarget.shortStats[0] != -1) {
					GameEngine.startScript(GameEngine.currentTarget.shortStats[0], 0);
					return;
				}
			} else {
				if (cmd == 28) {
					// Acts only when the cursor sprite's byteStats[1] is 10. The new actor gets 11
					// in that slot, so repeating command 28 on it does nothing.
					switch (GameEngine.currentTarget.byteStats[1]) {
					case 10:
						GameEngine.addResource(22, -1);
						int px = GameEngine.currentTarget.posX;
						int py = GameEngine.currentTarget.posY;
						final Sprite spawned = GameEngine.findUnitById(GameEngine.allocateUnit(2));
						spawned.spriteIndex = 52;
						spawned.posX = px;
						spawned.posY = py;
						spawned.byteStats[0] = 0;
						spawned.byteStats[1] = 11;
						spawned.byteStats[2] = 0;
						spawned.byteStats[3] = 11;
						spawned.byteStats[5] = 9;
						spawned.shortStats[2] = 0;
						spawned.shortStats[3] = 0;
						spawned.shortStats[4] = 0;
						spawned.shortStats[5] = 0;
						spawned.intStats[10] = 0;
						spawned.byteStats[9] = 0;
						spawned.byteStats[10] = 0;
						spawned.shortStats[1] = 0;
						spawned.shortStats[6] = -1;
						spawned.shortStats[7] = -1;
						spawned.shortStats[0] = -1;
						spawned.drawLayer = 1;
						spawned.state = Integer.MIN_VALUE;
						spawned.setMode(0);
						GameEngine.currentTarget.setDetailShown(false);
						GameEngine.currentTarget = null;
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
						if (GameEngine.currentTarget.kind == 12) setAction(6);
						else if (state != 6 && state != 3) {
							setAction(3);
						}
						// Pending action: [2] holds the command, [4]/[5] the target coordinates
						// and [3] a fixed 0x00ffffff.
						intStats[2] = cmd; intStats[4] = GameEngine.currentTarget.posX;
						intStats[5] = GameEngine.currentTarget.posY; intStats[3] = 0x00ffffff;
						GameEngine.setActionType(GameEngine.bitMask(cmd));
						return;
					}
					// Other commands are recorded only when their action type has at least one of
					// the low 23 bits set.
					if ((GameEngine.bitMask(cmd) & 8388607) != 0) {
						if (state != 6 && state != 3) setAction(3);
						intStats[2] = cmd; intStats[4] = GameEngine.currentTarget.posX;
						intStats[5] = GameEngine.currentTarget.posY; intStats[3] = 0x00ffffff;
						GameEngine.setActionType(GameEngine.bitMask(cmd));
					}
				} else {
					if (state != 6 && state != 3) setAction(3);
					intStats[2] = cmd; intStats[4] = GameEngine.currentTarget.posX;
					intStats[5] = GameEngine.currentTarget.posY; intStats[3] = 0x00ffffff;
					// Command 18 leaves the cursor sprite active; 11 and 19 deactivate it before
					// their GameEngine call.
					if (cmd != 18) {
						GameEngine.currentTarget.setDetailShown(false);
					}
					if (cmd == 19) {
						GameEngine.beginDrag();
					} else if (cmd == 11) {
						GameEngine.spawnProjectile();
					} else if (cmd == 18) {
						GameEngine.beginAim();
					}
				}
			}
		} else {
			if (cmd == 25 && GameEngine.currentTarget.kind == 9) {
				if (GameEngine.currentTarget.state != 3) {
					int found;
					// A miss yields Integer.MIN_VALUE and falls back to shortStats[15]. Any
					// negative result, such as -1, skips the script path.
					if ((found = GameEngine.lookupQuestValue(0, GameEngine.currentTarget.actorId))
							== Integer.MIN_VALUE) {
						found = GameEngine.currentTarget.shortStats[15];
					}
					if (found >= 0) {
						GameEngine.startScript(found, 0);
						GameEngine.currentTarget.lookAt(GameEngine.player);
					} else if ((GameEngine.currentTarget.shortStats[5] & 64) != 0
							&& GameEngine.questIds[2] <= 0) {
						// The sound is queued only while nextSideQuestOffer is below sideQuestOfferCount and that
						// range entry exists.
						if (GameEngine.nextSideQuestOffer < GameEngine.sideQuestOfferCount && GameEngine.sideQuestId
								(GameEngine.nextSideQuestOffer) != Integer.MIN_VALUE) {
							GameEngine.showAction(GameEngine.sideQuestOfferText(GameEngine.nextSideQuestOffer), 1,
									314, 1, 1);
						}
					}
				}
				if (GameEngine.currentTarget != null) {
					GameEngine.currentTarget.setDetailShown(false); GameEngine.currentTarget = null;
				}
			}
			// Reached for commands 23 and 24, and for 25 on kinds other than 9, since the kind-9
			// path nulls the cursor sprite.
			if (GameEngine.currentTarget != null && GameEngine.currentTarget.kind == 2) {
				int[] touch;
				if (GameEngine.targetMarker != null && (touch = GameEngine.currentTarget
						.getTouchArea()) != null) {
					// Centres the target in the touch rectangle; + binds tighter than >>, so
					// bounds 10 and 30 give 20.
					GameEngine.targetMarker.posX = touch[2] + touch[0] >> 1;
					GameEngine.targetMarker.posY = touch[3] + touch[1] >> 1;
				}
				switch (GameEngine.currentTarget.byteStats[1]) {
				case 7:
					// Toggles between state 0 and mode 6, with timer 15 or 0. Other states are
					// left unchanged, but the menu flag is still set.
					if (GameEngine.currentTarget.state == 0) {
						GameEngine.currentTarget.setMode(6);
						GameEngine.currentTarget.timer = 15;
					} else if (GameEngine.currentTarget.state == 6) {
						GameEngine.currentTarget.setMode(0);
						GameEngine.currentTarget.timer = 0;
					}
					GameEngine.playSound(1);
					if ((GameEngine.unlockedExtras & 256) == 0) GameEngine.unlockExtra((short) 8);
					break;
				case 13:
					if (GameEngine.currentTarget.shortStats[9] != -1) {
						short spread = 0;
						// The random spread uses shortStats[10] only when it is -1 or more,
						// otherwise 0.
						if (GameEngine.currentTarget.shortStats[10] >= -1) {
							spread = GameEngine.currentTarget.shortStats[10];
						}
						GameEngine.startScript(GameEngine.currentTarget.shortStats[9] + GameEngine.randomBelow(spread),
								GameEngine.currentTarget.shortStats[8]);
					}
					GameEngine.currentTarget.setMode(2);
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
	public final void drawPlayerHealthBar(CanvasPainter canvas) {
		int x = posX - 10 - GameEngine.viewLeft, y = posY - 26 - 27 - GameEngine.viewTop;
		int hp = byteStats[2] * 23 / 125;
		if (byteStats[2] > 0 && hp == 0) hp = 1;
		int maxHP = byteStats[4] * 23 / 125;
		SpriteSheet icon = GameEngine.sprites[7];
		SpriteSheet.bindPainter(canvas);
		icon.drawFrame(0, x, y, 0);
		canvas.setColor(16711680);
		canvas.fillRect(x, y + 1, maxHP, 3);
		canvas.setColor(65280); canvas.fillRect(x, y + 1, hp, 3);
		if (intStats[11] > 0) {
			canvas.setColor(0x00ffffff);
			canvas.fillRect(x, y + 1, hp, 3);
			canvas.setColor(12437450);
			// At 50 or more the inner fill is steady. Below that it is drawn only when the counter
			// mod 6 is under 4, so it blinks.
			if (intStats[11] >= 50 || intStats[11] % 6 < 4) {
				canvas.drawRect(x + 1, y + 1, hp - 2, 2);
			}
		}
	}

	/**
	 * While an order is active, any damage counts as 2. The new value is orig minus min(damage,
	 * orig): 10 with damage 4 gives 6, and damage 15 gives 0. Reloading actors ignore the hit, but
	 * the playMode 3 reset still happens first.
	 */
	private void takeDamage(int damage) {
		byte origHP;
		int newHp;
		if (intStats[11] > 0) damage = 2;
		origHP = byteStats[2];
		if (GameEngine.playMode == 3) {
			GameEngine.requestPlayMode(0);
		}
		if (isShieldUp()) return;
		GameEngine.redrawPending = true; GameEngine.hoverSprite.resetState();
		newHp = origHP - Math.min(damage, origHP);
		if (newHp < 0) newHp = 0;
		setHealth(newHp);
		if (GameEngine.playMode == 1 || GameEngine.playMode == 2) selectTarget(true, true);
		// A survivor enters action 8 only for damage over 3; reaching 0 always enters action 9.
		if (newHp > 0) {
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

	public final boolean isArmored() {
		if (intStats[11] > 0) return true;
		return false;
	}

	/**
	 * Build time is 120, or 220 at thirdUpgradeLevel 400 or more, or 320 at 600 or more. The allocated
	 * actor's actorId is kept in intStats[7].
	 */
	public final void startBuild() {
		final int idx;
		Sprite obj;
		intStats[6] = 120;
		if (GameEngine.thirdUpgradeLevel >= 600) intStats[6] += 200;
		else if (GameEngine.thirdUpgradeLevel >= 400) intStats[6] += 100;
		obj = GameEngine.findUnitById(idx = GameEngine.allocateUnit(200));
		obj.spriteIndex = 68;
		obj.initTimedEffect(0, this.posX, this.posY, 120);
		intStats[7] = idx; obj = GameEngine.newActor(13);
		obj.initLabel(posX, posY - 26, 10, 463); GameEngine.addActor(obj);
	}

	public final boolean isBuilding() {
		if (intStats[6] > 0) return true;
		return false;
	}

	public final void raiseShield() {
		final Sprite obj;
		// Fires only when intStats[8] is exactly 42, then resets it to 0. The new actor is
		// initialised with the current ammo capacity, and its actorId is stored in intStats[9].
		if (intStats[8] != 42) return;
		GameEngine.markHintFinished(32); intStats[8] = 0;
		{
			final int idx;
			GameEngine.findUnitById(idx = GameEngine.allocateUnit(200))
					.initTimedEffect(2, this.posX, this.posY, shieldDuration());
			intStats[9] = idx;
		}
		obj = GameEngine.newActor(13);
		obj.initLabel(posX, posY - 26, 10, 398); GameEngine.addActor(obj);
		GameEngine.playSound(5);
	}

	private static int shieldDuration() {
		if (GameEngine.attackLevel >= 300) return 30;
		return 16;
	}

	public final boolean isShieldUp() {
		// True while intStats[8] is below capacity (16, or 30 at attackLevel 300 or more) and bit
		// 16384 of intStats[10] is set.
		if (intStats[8] < shieldDuration() && (intStats[10] & 16384) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the bit globally and on this actor. equippedAbilities records the equipSlotDefaults value at each
	 * index whose shifted value equals the bit.
	 */
	public final void addUpgrade(int bit) {
		GameEngine.ownedAbilities |= bit;
		intStats[10] |= bit;
		for (int i = 0; i < GameEngine.equipSlotDefaults.length; i++) {
			if (bit == (1 << GameEngine.equipSlotDefaults[i])) {
				GameEngine.equippedAbilities[i] = GameEngine.equipSlotDefaults[i];
			}
		}
		RenderTarget text = new RenderTarget(250, 0);
		int counterIdx;
		if ((counterIdx = GameEngine.lowestBit(bit)) != Integer.MIN_VALUE) {
			RenderTarget iconText = TextRenderer.getText(
					GameEngine.abilityNameIds[counterIdx], null);
			text.append(iconText); text.append(" : ");
			text.append(TextRenderer.getText(GameEngine.abilityDescIds[counterIdx], iconText));
			GameEngine.showBuffer(text, 1, 544);
		}
		// Event 11 plays only once every bit of the 536870911 mask is set and unlockedExtras bit 2048
		// is still clear.
		if ((GameEngine.ownedAbilities & 536870911) == 536870911) {
			if ((GameEngine.unlockedExtras & 2048) == 0) GameEngine.unlockExtra((short) 11);
		}
	}

	public final void addAbilityBits(int flag) {
		intStats[10] |= flag;
	}

	public final void clearAbilityBits(int flag) {
		intStats[10] &= ~flag;
	}

	/**
	 * shortStats[3] copies shortStats[2], so callers must set [2] first, as spawnEnemyNearPlayer does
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
	private void spawnEnemyNearPlayer(int radius, int angleOffset) {
		int px, py;
		int facing;
		Sprite obj = GameEngine.findUnitById(GameEngine.allocateUnit(12));
		obj.posX = GameEngine.player.posX; obj.posY = GameEngine.player.posY;
		short[] spot = findClearSpot(radius, GameEngine.player, angleOffset);
		if (spot != null) {
			obj.setDestination(spot[0], spot[1]);
			obj.posX = spot[0]; obj.posY = spot[1];
			// quadrantOf gets the offset from the new actor to this one, so the spawned actor
			// faces back toward its caller.
			facing = quadrantOf(this.posX - obj.posX, posY - obj.posY);
			px = obj.posX; py = obj.posY;
			obj.byteStats[7] = (byte) 1;
			obj.setFacing(facing);
			obj.byteStats[8] = (byte) 2;
			obj.byteStats[12] = (byte) 2;
			obj.spriteIndex = TBL_ENEMY_SHEETS[obj.byteStats[12]];
			obj.posX = px; obj.posY = py;
			obj.shortStats[2] = 70;
			obj.initDefaults(); obj.flags |= 16;
			// Combined with shortStats[2] = 70, this lets setEnemyState(15) pass both the same-state
			// check and the death check.
			obj.state = Integer.MIN_VALUE;
			obj.setEnemyState(15);
			return;
		}
		GameEngine.removeActor(obj);
	}

	/**
	 * At zero or below, clamps the value, sets [11] to 75 and enters state 12. State 12 is exempt
	 * from the death check, so the nested setEnemyState doesn't recurse.
	 */
	private boolean checkDeath() {
		int dead = 0;
		if (shortStats[2] <= 0) {
			shortStats[2] = 0;
			shortStats[12] = 0;
			shortStats[11] = (short) 75;
			byteStats[16] = 0;
			setEnemyState(12);
			dead = 1;
		}
		return dead != 0;
	}

	public final void setEnemyState(int newState) {
		if (this.state == newState) return;
		// While shortStats[12] is positive, only states 1, 8 and 10 are accepted.
		if (shortStats[12] > 0 && newState != 1 && newState != 8 && newState != 10) {
			return;
		}
		if (newState != 12 && newState != 13 && newState != 16 &&
				this.state != 0 && this.state != 3 &&
				this.state != 15 && checkDeath()) return;
		this.state = newState;
		// Transient bits and drawLayer are reset before the target state adds its own bits.
		flags &= ~FLAG_HOLD_LAST_FRAME;
		flags &= ~128;
		drawLayer = 1;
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
			GameEngine.startScript(shortStats[15], 0);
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
			flags |= FLAG_HOLD_LAST_FRAME;
			return;
		case 5:
			if (target != null) faceTarget(target);
			startAnimation(12 + getFacing());
			flags |= FLAG_HOLD_LAST_FRAME;
			return;
		case 6:
			if (target != null) faceTarget(target);
			startAnimation(36 + getFacing());
			flags |= FLAG_HOLD_LAST_FRAME;
			return;
		case 7:
			startAnimation(16 + getFacing());
			flags |= FLAG_HOLD_LAST_FRAME;
			return;
		case 8:
			startAnimation(20 + getFacing());
			return;
		case 9:
			startAnimation(0 + getFacing());
			pickEvadePoint(target, 25, 2);
			return;
		case 10: startAnimation(24 + getFacing());
			flags |= FLAG_HOLD_LAST_FRAME;
			return;
		case 11: startAnimation(28 + getFacing());
			return;
		case 12: flags |= FLAG_HOLD_LAST_FRAME;
			// States 12 and 13 keep an already running animation 24 + facing instead of restarting
			// it.
			if (animId != (24 + getFacing())) {
				startAnimation(24 + getFacing());
			}
			refreshIndicators();
			return;
		case 13: flags |= FLAG_HOLD_LAST_FRAME;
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
			GameEngine.addActor(obj); flags |= FLAG_HOLD_LAST_FRAME; flags |= 128;
			startAnimation(44 + getFacing());
			break;
		default:
			break;
		}
	}

/*
 * tickBehavior first counts down the effect timers and keeps the status bits in byteStats[16], then
 * advances the animation and updates the target and the alert mode in byteStats[2]. Last, it
 * dispatches on state 0 to 16, and many handlers hand movement to stepTowardTarget. The tables
 * indexed by byteStats[8] supply step lengths, distances and attack sequences.
 */

    /*
     * kind: targets with kind 0 are handled apart: a target of another kind is swapped for the
     * player when rangeCategory(player) is 0, while a kind-0 target makes the alert countdown run
     * down while the sprite is inactive.
     */
    /*
     * actorId: in the linked-chain walk, the actorId of the first link is kept, so that reaching that
     * actorId again ends the loop on a circular chain.
     */
    /*
     * flags: bit 0x40 makes tickBehavior return before anything runs, and bit 32 freezes the
     * countdowns in byteStats[18], [20] and [4]. On a target, bits 0x30000 allow the blink
     * reposition in states 4 and 6, and bit 16384 blocks the cast chosen in state 8.
     */
    /* intStats: [0] is the drop bitmask used on removal. */
    /*
     * target: replaced by the player when the relation is 0. It is set to null when isAlive
     * fails, when a grace countdown expires, and in game mode 3 when it is the player.
     */
    /*
     * TBL_ENEMY_TIMINGS: indexed by byteStats[8]. Column 0 is the walking step length in
     * state 2, and the column picked by timingSlotFor gives the cast duration loaded into
     * byteStats[14] in state 8.
     */
    /*
     * TBL_ENEMY_RANGES: indexed by byteStats[8]. The three columns give the distances passed to
     * findSpotAlongAngles: column 0 when the relation is 0, column 2 otherwise, and column 1 for
     * the retreat step; columns 1 and 0 are also the bounds for randomRange.
     */
    /*
     * TBL_ENEMY_ATTACK_SEQUENCES[byteStats[8]][byteStats[0]] is a sequence of frame codes. State 6 reads
     * the entry after index byteStats[1], and a code of 0 or 1 there means another hit follows.
     */

    // ---- State handlers ----

    private void tickBehavior() {
        // Returning here also skips timer++, so a sprite with this flag set neither ages nor
        // counts down any of its timers.
        if ((flags & 0x40) != 0) return;
        Sprite sprite = this;
        // Only the lowest bit of timer is read, by the throttle that runs on odd ticks below.
        sprite.timer++;

        // shortStats[12] counts down once per tick. While it is positive, moveIndicators(2) is called
        // whenever shortStats[8] is not -1, and refreshIndicators runs once, on the tick it reaches 0.
        // For example, a start of 3 gives 2, 1, then 0 and the clear.
        if (sprite.shortStats[12] > 0) {
            sprite.shortStats[12]--;
            if (sprite.shortStats[8] != -1) {
                sprite.moveIndicators(2);
            }
            if (sprite.shortStats[12] == 0) {
                sprite.refreshIndicators();
            }
        }

        // Bit 4 is read before the reset in the else branch can wipe byteStats[16], and it is
        // restored after that, so bit 4 always survives the reset.
        boolean savedBit4 = (sprite.byteStats[16] & 4) != 0;

        // While shortStats[11] is positive the status byte is kept. Once it is 0 or less, only
        // bits 8, 4 and 2 survive each tick. For example, 15 becomes 0, then 10, then 14, so bit 1
        // is lost.
        if (sprite.shortStats[11] > 0) {
            sprite.shortStats[11]--;
            if (sprite.shortStats[7] != -1) {
                sprite.moveIndicators(4);
            }
        } else {
            // Clear the status flags except bits 8 and 2.
            boolean savedAttackPending = (sprite.byteStats[16] & 8) != 0;
            boolean savedBit2 = (sprite.byteStats[16] & 2) != 0;
            sprite.byteStats[16] = 0;
            if (savedAttackPending) {
                sprite.byteStats[16] |= 8;
            }
            if (savedBit2) {
                sprite.byteStats[16] |= 2;
            }
        }

        // Every tick with bit 4 set also calls moveIndicators(1), unless shortStats[9] is -1.
        if (savedBit4) {
            sprite.byteStats[16] |= 4;
            if (sprite.shortStats[9] != -1) {
                sprite.moveIndicators(1);
            }
        }

        // While status bit 4 is set, the rest only runs on odd ticks.
        if ((byteStats[16] & 4) != 0 && (timer & 1) == 0) {
            // The countdowns above still run on even ticks, so they keep full speed while
            // animation, the target logic and the state handlers run at half rate.
            return;
        }

        // This reduces to: animate when shortStats[12] is not positive, or when the state is 1, 8
        // or 10 regardless of shortStats[12].
        if (shortStats[12] <= 0 || (shortStats[12] > 0 && (
                state == 1 || state == 8 || state == 10))) {
            advanceAnimation();
        }

        // The block opened here covers the target refresh, the alert mode, the counters, the
        // anchor and the partner link, and is skipped in states 0 and 3. The state switch after it
        // runs in every state.
        if (state != 0 && state != 3) {
        Sprite sprite2 = this;
        if (sprite2.isOnScreen()) {
            Sprite sprite3 = sprite2;
            // Clearing cooldowns byteStats[18] and [20] lets the sprite act on the player on this
            // same pass, without waiting out an earlier delay.
            if (sprite3.target != null && sprite3.target.kind != 0) {
                Sprite present = sprite3;
                int relation = present.rangeCategory(GameEngine.player);
                if (relation == 0) {
                    present.target = GameEngine.player;
                    present.byteStats[18] = 0;
                    present.byteStats[20] = 0;
                }
            }
            Sprite sprite4 = sprite2;
            // A target that fails isAlive is dropped, and acquireTarget is tried at once, so
            // the sprite does not stay idle for a tick.
            if (sprite4.target != null && !sprite4.isAlive(sprite4.target)) {
                sprite4.target = null;
                sprite4.acquireTarget();
            }
        }
        // byteStats[2] is the alert mode, and byteStats[25] is its grace countdown, set to 30
        // whenever mode 1 is entered or refreshed. Mode 2 with a target, or mode 0 with one, moves
        // to mode 1. Mode 2 with no target falls back to 0 once byteStats[20] has run out.
        if (GameEngine.playMode == 3 && sprite2.target == GameEngine.player) {
            sprite2.byteStats[2] = 0;
            sprite2.byteStats[25] = 0;
            sprite2.target = null;
        } else if (sprite2.byteStats[2] == 2) {
            if (sprite2.target == null) {
                if (sprite2.byteStats[20] <= 0) {
                    sprite2.byteStats[2] = 0;
                    sprite2.byteStats[25] = 0;
                    sprite2.target = null;
                }
            } else {
                sprite2.byteStats[2] = 1;
                sprite2.byteStats[25] = 30;
            }
        } else if (sprite2.byteStats[2] == 0) {
            if (sprite2.target != null) {
                sprite2.byteStats[2] = 1;
                sprite2.byteStats[25] = 30;
            }
        } else if (sprite2.byteStats[2] == 1) {
            // In mode 1 the grace countdown is frozen during states 12, 13 and 14. Because the
            // test is below 0, a value of 30 expires on the 31st evaluated tick, which is later in
            // real ticks while the half-rate throttle is active.
            if (sprite2.state != 14 && sprite2.state != 13) {
                if (sprite2.state == 12) {
                } else if (sprite2.target != null && sprite2.target.kind == 0
                        && !sprite2.isOnScreen() && sprite2.state != 0
                        && sprite2.state != 3) {
                    // Expiry here drops only the target and leaves the mode at 1, so the next
                    // evaluated tick takes the no-target branch, which still has the countdown
                    // below 0 and sets the mode to 0 at once.
                    sprite2.byteStats[25]--;
                    if (sprite2.byteStats[25] < 0) {
                        sprite2.target = null;
                    }
                } else if (sprite2.target == null) {
                    sprite2.byteStats[25]--;
                    if (sprite2.byteStats[25] < 0) {
                        sprite2.byteStats[2] = 0;
                        if (sprite2.shortStats[4] > 0) {
                            // advanceWaypoint runs before the checks, so traceLine and testPath see
                            // the current link. The flag becomes true as soon as either check
                            // returns false, first for the starting point and then for each later
                            // link.
                            sprite2.advanceWaypoint();
                            Sprite sprite5 = sprite2;
                            boolean canReach;
                            // Follow the linked chain until a check fails, the chain ends or loops.
                            if (!GameEngine.traceLine(sprite2.shortStats[0], sprite2.shortStats[1], sprite5.posX, sprite5.posY, 3)) {
                                canReach = true;
                            } else if (!GameEngine.testPath(sprite5.shortStats[0], sprite5.shortStats[1],
                                    sprite5.posX, sprite5.posY, 6)) {
                                canReach = true;
                            } else {
                                canReach = false;
                                Sprite link = GameEngine.findUnitById(sprite5.shortStats[4]);
                                if (link != null) {
                                    int startSlot = link.actorId;
                                    while (true) {
                                        if (link.shortStats[2] < 0) break;
                                        sprite5.advanceWaypoint();
                                        link = GameEngine.findUnitById(sprite5.shortStats[4]);
                                        // The actorId comparison ends the walk on a circular chain
                                        // that would otherwise never reach a negative
                                        // shortStats[2].
                                        if (link == null || link.actorId == startSlot) break;
                                        if (!GameEngine.traceLine(sprite2.shortStats[0], sprite2.shortStats[1], sprite5.posX, sprite5.posY, 3)
                                                || !GameEngine.testPath(sprite5.shortStats[0], sprite5.shortStats[1], sprite5.posX, sprite5.posY, 6)) {
                                            canReach = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Only when the flag is set does the sprite move on. It advances
                            // shortStats[4] to the next id, loads its wait from that link's
                            // shortStats[0], then turns and walks there in state 2.
                            Sprite current = canReach ? GameEngine.findUnitById(sprite2.shortStats[4]) : null;
                            if (current != null) {
                                sprite2.shortStats[4] = current.shortStats[2];
                                Sprite next = GameEngine.findUnitById(sprite2.shortStats[4]);
                                // Past the last link of a chain that does not loop there is no
                                // next link, and the sprite stays where it is.
                                if (next != null) {
                                    // The short is narrowed to a byte, so link values above 127
                                    // wrap to negative and the wait then counts as already over.
                                    sprite2.byteStats[20] = (byte) next.shortStats[0];
                                    sprite2.setDestination((short) next.posX, (short) next.posY);
                                    sprite2.setFacing(quadrantOf(sprite2.shortStats[0] - sprite2.posX, sprite2.shortStats[1] - sprite2.posY));
                                    sprite2.setEnemyState(2);
                                }
                            }
                        }
                    }
                } else {
                    sprite2.byteStats[25] = 30;
                }
            }
        }

        Sprite sprite6 = this;
        // byteStats[15] counts down to 0 on every evaluated tick, whatever the mode or flags.
        if (byteStats[15] > 0) {
            sprite6.byteStats[15]--;
        }

        // In mode 1 all three cooldowns fall by one per tick, and in mode 2 only byteStats[20]
        // does. None of them goes below 0 here.
        if ((sprite6.flags & 32) == 0) {
            if (sprite6.byteStats[2] == 1) {
                if (sprite6.byteStats[18] > 0) {
                    sprite6.byteStats[18]--;
                }
                if (sprite6.byteStats[20] > 0) {
                    sprite6.byteStats[20]--;
                }
                if (sprite6.byteStats[4] > 0) {
                    sprite6.byteStats[4]--;
                }
            } else if (sprite6.byteStats[2] == 2 && sprite6.byteStats[20] > 0) {
                sprite6.byteStats[20]--;
            }
        }

        // shortStats[3] falls by one per tick toward shortStats[2] and stops there. A value
        // already at or below it is left alone.
        if (sprite6.shortStats[3] > sprite6.shortStats[2]) {
            sprite6.shortStats[3]--;
        }

        Sprite sprite7 = this;
        // The anchor of the current frame is cached in shortStats[13] and [14], and state 11
        // spawns its effect 40 units above that point.
        int frame = GameEngine.sprites[sprite7.spriteIndex].getFrameIndex(sprite7.animId, sprite7.animStep);
        int[] anchor = GameEngine.sprites[sprite7.spriteIndex].anchorPoint(frame, sprite7.posX, sprite7.posY, 0);
        sprite7.shortStats[13] = (short) anchor[0];
        sprite7.shortStats[14] = (short) anchor[1];

        // While isGuarding holds, the partner whose id is in shortStats[10] is kept one unit
        // below this sprite each tick. Otherwise the link is cleared to -1, so later lookups find
        // nothing.
        if (sprite7.isGuarding()) {
            Sprite partner = GameEngine.findUnitById(sprite7.shortStats[10]);
            if (partner != null) {
                partner.posX = sprite7.posX;
                partner.posY = sprite7.posY + 1;
            }
        } else {
            sprite7.shortStats[10] = (short) -1;
        }
        }

        // Animation ids are a base plus getFacing(): 0 and 48 for walking, 4 for turning or
        // waiting, and 8, 12 and 36 for the attack phases. Each turning handler saves animStep
        // across startAnimation so that the frame is not reset.
        switch (state) {
            case 0:
                break;
            case 1: {
                Sprite self = this;
                // Searching only while isOnScreen() means an inactive sprite in state 1 only acts on
                // a target it already holds.
                if (target == null && self.isOnScreen()) {
                    self.acquireTarget();
                }
                if (target != null && self.canReach(target, self.posX, self.posY)) {
                    boolean inRange = self.isWithinAttackRange(target);
                    // Nothing is done while the partner link is live, while flag 32 is set or in
                    // mode 2. Otherwise the order is: attack when ready and in range, reposition
                    // when out of range, attack when ready, then retreat when byteStats[24] bit 8
                    // allows it.
                    if (!self.isGuarding()
                            && (self.flags & 32) == 0
                            && self.byteStats[2] != 2) {
                        if (self.byteStats[2] == 1 && self.byteStats[18] <= 0
                                && self.canTarget(target) && inRange) {
                            self.beginAttackStep();
                        } else if (!inRange) {
                            if (self.byteStats[2] == 1) {
                                // findSpotAlongAngles gets nine offsets from 60 down to -60 in
                                // steps of 15. The relation picks distance column 0 or column 2,
                                // and when no spot is found the sprite attacks from where it
                                // stands.
                                int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                                int distance;
                                if (self.rangeCategory(target) == 0) {
                                    distance = TBL_ENEMY_RANGES[self.byteStats[8]][0];
                                } else {
                                    distance = TBL_ENEMY_RANGES[self.byteStats[8]][2];
                                }
                                short[] spot = self.findSpotAlongAngles(distance, target, angles, true);
                                if (spot != null) {
                                    self.setDestination(spot[0], spot[1]);
                                    if (self.rangeCategory(target) == 0) {
                                        // byteStats[13] marks an approach made while the relation
                                        // is 0. State 2 then walks 3 units further per step and
                                        // uses the walk animation based at 48.
                                        self.byteStats[13] = 1;
                                    } else {
                                        self.byteStats[13] = 0;
                                    }
                                    self.setEnemyState(2);
                                } else {
                                    self.beginAttackStep();
                                }
                            }
                        } else if (self.byteStats[2] == 1 && self.byteStats[18] <= 0) {
                            self.beginAttackStep();
                        } else if ((self.byteStats[24] & 8) != 0
                                && self.byteStats[20] <= 0) {
                            int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                            short[] spot = self.findSpotAlongAngles(
                                    TBL_ENEMY_RANGES[self.byteStats[8]][1],
                                    target, angles, true);
                            if (spot != null) {
                                self.setDestination(spot[0], spot[1]);
                                if (self.rangeCategory(target) == 0) {
                                    self.byteStats[13] = 1;
                                } else {
                                    self.byteStats[13] = 0;
                                }
                                self.setEnemyState(2);
                                if (self.byteStats[8] == 3) {
                                    // This is the wait after the retreat: the full byteStats[11]
                                    // for kind 3 and a quarter for the others. For example, 40
                                    // gives 40 or 10.
                                    self.byteStats[20] = self.byteStats[11];
                                } else {
                                    self.byteStats[20] = (byte) (self.byteStats[11] >> 2);
                                }
                            }
                        }
                    }
                } else {
                    // With no reachable target, a sprite in mode 0 with a link id in shortStats[4]
                    // patrols the chain. It waits byteStats[20] ticks, advances to the next link
                    // only when standing exactly on shortStats[0] and [1], then walks there in
                    // state 2 if isPathClear allows.
                    target = null;
                    if (self.shortStats[4] > 0 && self.byteStats[2] == 0) {
                        if (self.byteStats[20] <= 0) {
                            Sprite link = GameEngine.findUnitById(self.shortStats[4]);
                            if (link != null) {
                                if ((int) self.shortStats[0] == self.posX) {
                                    if ((int) self.shortStats[1] == self.posY) {
                                        self.shortStats[4] = link.shortStats[2];
                                        link = GameEngine.findUnitById(self.shortStats[4]);
                                        // The last link of a chain that does not loop ends the patrol.
                                        if (link == null) {
                                            break;
                                        }
                                        self.byteStats[20] = (byte) link.shortStats[0];
                                    }
                                }
                                if (self.isPathClear(link, self.posX, self.posY)) {
                                    self.setDestination((short) link.posX, (short) link.posY);
                                    self.setFacing(quadrantOf(self.shortStats[0] - self.posX, self.shortStats[1] - self.posY));
                                    self.setEnemyState(2);
                                }
                            }
                        } else if (self.byteStats[20] > 0) {
                            self.byteStats[20]--;
                        }
                    }
                }
                break;
            }
            case 2: {
                Sprite self = this;
                // When the target is lost, a sprite without a chain, or not in mode 0, stops where
                // it is in state 1. A patrolling sprite that finds no new target walks at three
                // quarters of its normal step, for example 8*3/4 = 6, and returns to state 1 on
                // arrival or when blocked.
                if (target == null || !self.canReach(target, self.posX, self.posY)) {
                    target = null;
                    if (self.shortStats[4] <= 0 || self.byteStats[2] != 0) {
                        self.setEnemyState(1);
                        self.setDestination((short) self.posX, (short) self.posY);
                        break;
                    }
                    if (!self.acquireTarget()) {
                        int patrolStep = Sprite.TBL_ENEMY_TIMINGS[self.byteStats[8]][0] * 3 / 4;
                        if (!self.stepTowardTarget(patrolStep, false)) {
                            self.setEnemyState(1);
                        }
                        break;
                    }
                    self.setEnemyState(1);
                    self.setDestination((short) self.posX, (short) self.posY);
                    break;
                }
                // A relation of 0 clears both cooldowns, so the arrival test below passes on the
                // same tick.
                if (self.rangeCategory(target) == 0) {
                    self.byteStats[20] = 0;
                    self.byteStats[18] = 0;
                }
                // On arrival the sprite attacks if it is ready in mode 1. Otherwise it faces the
                // target and waits three quarters of byteStats[11]: for 40 that is 40 - (40 >> 2)
                // = 30.
                if (self.byteStats[20] <= 0
                        && (self.isWithinAttackRange(target)
                        || self.rangeCategory(target) == 0)) {
                    if (self.byteStats[18] <= 0 && self.byteStats[2] == 1) {
                        self.beginAttackStep();
                        break;
                    }
                    self.faceTarget(target);
                    self.byteStats[20] = (byte) (self.byteStats[11] - (self.byteStats[11] >> 2));
                    self.setEnemyState(1);
                    break;
                }
                // The step length comes from TBL_ENEMY_TIMINGS column 0, with 3 added for the approach
                // marked by byteStats[13]: 8 becomes 11.
                int stepLength = TBL_ENEMY_TIMINGS[self.byteStats[8]][0];
                if (self.byteStats[13] == 1) {
                    stepLength += 3;
                }
                // A false result means the sprite arrived, is within one step or is blocked. All
                // three cases are handled like the arrival above, but the destination is reset to
                // the current position before an attack.
                if (!self.stepTowardTarget(stepLength, true)) {
                    if (self.byteStats[18] <= 0 && self.byteStats[2] == 1) {
                        self.setDestination((short) self.posX, (short) self.posY);
                        self.beginAttackStep();
                        break;
                    }
                    self.faceTarget(target);
                    self.byteStats[20] = (byte) (self.byteStats[11] - (self.byteStats[11] >> 2));
                    self.setEnemyState(1);
                    break;
                }
                // The walk animation is restarted only when its id differs, so its frames are not
                // reset on every tick of movement.
                if (self.byteStats[13] == 1) {
                    if (self.animId != 48 + self.getFacing()) {
                        self.startAnimation(48 + self.getFacing());
                    }
                } else if (self.animId != 0 + self.getFacing()) {
                    self.startAnimation(0 + self.getFacing());
                }
                break;
            }
            case 3: {
                Sprite self = this;
                // State 3 goes to state 15 only once the target can be both attacked and reached.
                if (target != null && self.canTarget(target)
                        && self.canReach(target, self.posX, self.posY)) {
                    self.setEnemyState(15);
                }
                break;
            }
            case 4: {
                Sprite self = this;
                // Losing the target during the cast also resets the alert mode and its grace
                // countdown, so the sprite drops back to idle in state 1.
                if (target == null) {
                    self.setEnemyState(1);
                    self.byteStats[2] = 0;
                    self.byteStats[25] = 0;
                } else if (self.shortStats[12] <= 0) {
                    boolean repositioned = false;
                    // A target with a 0x30000 flag lets a sprite with byteStats[24] bit 4 and a
                    // relation of 0 blink away. The distance is chosen by randomRange from TBL_ENEMY_RANGES
                    // columns 1 and 0, an effect (sprite 204, animation 7) is left at the old
                    // spot, and the sprite moves into state 15 with its cooldowns cleared.
                    if ((target.flags & 0x30000) != 0
                            && (self.byteStats[24] & 4) != 0
                            && self.rangeCategory(target) == 0) {
                        int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        short[] spot = self.findSpotAlongAngles(
                                GameEngine.randomRange(TBL_ENEMY_RANGES[self.byteStats[8]][1], TBL_ENEMY_RANGES[self.byteStats[8]][0]),
                                target, angles, true);
                        if (spot != null) {
                            self.setDestination(spot[0], spot[1]);
                            // Effect left at the old position.
                            Sprite effect = GameEngine.newActor(204);
                            effect.posX = self.posX;
                            effect.posY = self.posY;
                            effect.startAnimation(7);
                            GameEngine.addActor(effect);
                            self.posX = spot[0];
                            self.posY = spot[1];
                            self.setEnemyState(15);
                            self.byteStats[18] = 0;
                            self.byteStats[20] = 0;
                            repositioned = true;
                        }
                    }
                    if (!repositioned) {
                        int prevFacing = self.getFacing();
                        self.faceTarget(target);
                        if (prevFacing != self.getFacing()) {
                            // Hold the cast frame while turning to the new facing.
                            int savedStep = self.animStep;
                            self.startAnimation(8 + self.getFacing());
                            self.animStep = savedStep;
                        }
                        // Frame indices 0 and 1 end the cast when the animation finishes, and any
                        // other index ends it when the byteStats[14] countdown set in state 8 runs
                        // out.
                        int frame = self.currentAttackCode();
                        if (frame == 0 || frame == 1) {
                            if (self.isAnimFinished()) {
                                self.setEnemyState(5);
                            }
                        } else {
                            self.byteStats[14]--;
                            if (self.byteStats[14] <= 0) {
                                self.setEnemyState(5);
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                Sprite self = this;
                if (self.shortStats[12] <= 0) {
                    if (target != null) {
                        int prevFacing = self.getFacing();
                        self.faceTarget(target);
                        if (prevFacing != self.getFacing()) {
                            // Keep the previous animStep across the facing change.
                            int savedStep = self.animStep;
                            self.startAnimation(12 + self.getFacing());
                            self.animStep = savedStep;
                        }
                    }
                    if (self.isAnimFinished()) {
                        // fireAt decides what follows: true leads to state 6 for frame
                        // indices 0 and 1 and to state 7 otherwise, and false returns to state 1.
                        // Nothing happens while shortStats[12] is positive.
                        boolean fired = self.fireAt(target, self.currentAttackCode());
                        if (fired) {
                            int frame = self.currentAttackCode();
                            if (frame != 0 && frame != 1) {
                                self.setEnemyState(7);
                            } else {
                                self.setEnemyState(6);
                            }
                        } else {
                            self.setEnemyState(1);
                        }
                    }
                }
                break;
            }
            case 6: {
                Sprite self = this;
                if (target == null) {
                    self.setEnemyState(1);
                    self.byteStats[2] = 0;
                    self.byteStats[25] = 0;
                } else if (self.shortStats[12] <= 0) {
                    boolean repositioned = false;
                    if ((target.flags & 0x30000) != 0
                            && (self.byteStats[24] & 4) != 0
                            && self.rangeCategory(target) == 0) {
                        int[] angles = {60, 45, 30, 15, 0, -15, -30, -45, -60};
                        short[] spot = self.findSpotAlongAngles(
                                GameEngine.randomRange(TBL_ENEMY_RANGES[self.byteStats[8]][1], TBL_ENEMY_RANGES[self.byteStats[8]][0]),
                                target, angles, true);
                        if (spot != null) {
                            self.setDestination(spot[0], spot[1]);
                            // Effect left at the old position.
                            Sprite effect = GameEngine.newActor(204);
                            effect.posX = self.posX;
                            effect.posY = self.posY;
                            effect.startAnimation(7);
                            GameEngine.addActor(effect);
                            self.posX = spot[0];
                            self.posY = spot[1];
                            self.setEnemyState(15);
                            self.byteStats[18] = 0;
                            self.byteStats[20] = 0;
                            repositioned = true;
                        }
                    }
                    if (!repositioned) {
                        if (target != null) {
                            int prevFacing = self.getFacing();
                            self.faceTarget(target);
                            if (prevFacing != self.getFacing()) {
                                int savedStep = self.animStep;
                                self.startAnimation(36 + self.getFacing());
                                self.animStep = savedStep;
                            }
                        }
                        self.byteStats[14]--;
                        if (self.byteStats[14] <= 0) {
                            int frameIndex = self.currentAttackCode();
                            int nextAnim = -1;
                            // nextAnim stays -1 when byteStats[0] or [1] is -1 or the next index
                            // passes the end of the sequence. For example, with a length of 3 and
                            // byteStats[1] at 2, index 3 is not below 3, so restartAttackCooldown is
                            // called.
                            if (self.byteStats[0] != -1 && self.byteStats[1] != -1) {
                                short nextFrameIndex = (short) (self.byteStats[1] + 1);
                                if (nextFrameIndex < TBL_ENEMY_ATTACK_SEQUENCES[self.byteStats[8]][self.byteStats[0]].length) {
                                    nextAnim = TBL_ENEMY_ATTACK_SEQUENCES[self.byteStats[8]][self.byteStats[0]][nextFrameIndex];
                                }
                            }
                            if (nextAnim == 0 || nextAnim == 1) {
                                boolean fired = self.fireAt(target, frameIndex);
                                if (fired) {
                                    if (self.byteStats[8] == 3) {
                                        // Kind 3 (byteStats[8]) continues through advanceSwitchingAttackSequence and
                                        // the other kinds through advanceAttackSequence, and both run only
                                        // after a hit that fireAt reports as true.
                                        self.advanceSwitchingAttackSequence();
                                    } else {
                                        self.advanceAttackSequence();
                                    }
                                } else {
                                    self.setEnemyState(1);
                                }
                            } else {
                                self.restartAttackCooldown();
                            }
                        }
                    }
                }
                break;
            }
            case 7: {
                Sprite self = this;
                if (self.isAnimFinished()) {
                    self.restartAttackCooldown();
                }
                break;
            }
            case 8: {
                Sprite self = this;
                // When checkDeath returns true nothing else runs in this state. A positive
                // shortStats[12] becomes a byte wait before the return to state 1.
                if (self.isAnimFinished() && !self.checkDeath()) {
                    self.byteStats[18] = 0;
                    if (self.shortStats[12] > 0) {
                        self.byteStats[20] = (byte) self.shortStats[12];
                        self.setEnemyState(1);
                    } else {
                        boolean cast = false;
                        // tryStartGuard is called only when byteStats[17] is above 2, and it runs
                        // before the target checks, so it is still called when the target is null
                        // or flagged 16384.
                        if (self.byteStats[17] > 2 && self.tryStartGuard()
                                && self.target != null && (self.target.flags & 16384) == 0) {
                            self.byteStats[17] = 0;
                            self.byteStats[0] = 8;
                            self.byteStats[1] = 0;
                            int frame = self.currentAttackCode();
                            int castIndex = timingSlotFor(frame);
                            self.byteStats[14] = (byte) TBL_ENEMY_TIMINGS[self.byteStats[8]][castIndex];
                            self.setEnemyState(4);
                            cast = true;
                        }
                        if (!cast) {
                            // beginAttackStep runs for any non-player target, or for the player
                            // only in mode 1; other sprites idle in state 1.
                            boolean attackNow = (self.byteStats[2] == 1 && self.target == GameEngine.player)
                                    || (self.target != null && self.target != GameEngine.player);
                            if (attackNow) {
                                self.beginAttackStep();
                            } else {
                                self.setEnemyState(1);
                            }
                        }
                    }
                }
                break;
            }
            case 9: {
                Sprite self = this;
                // While the timer or status bit 2 lasts, the sprite walks 3 units at a time. On
                // arrival it either shows animation 4 while byteStats[20] runs down, or calls
                // pickEvadePoint and restarts the wait at 10.
                if (self.shortStats[11] > 0 || (self.byteStats[16] & 2) != 0) {
                    self.moveIndicators(4);
                    if (!self.stepTowardTarget(3, false)) {
                        if (self.byteStats[20] > 0) {
                            self.startAnimation(4 + self.getFacing());
                        } else {
                            self.pickEvadePoint(self.target, 25, 2);
                            self.startAnimation(0 + self.getFacing());
                            self.byteStats[20] = 10;
                        }
                    }
                } else {
                    self.refreshIndicators();
                    // Setting both cooldowns to 20 on leaving state 9 delays the next move and the
                    // next attack.
                    self.byteStats[20] = 20;
                    self.byteStats[18] = 20;
                    self.setEnemyState(1);
                }
                break;
            }
            case 10: {
                Sprite self = this;
                // State 10 ends when shortStats[11] runs out, or when bit 2 is set and the
                // animation has finished. It moves to state 11 unless checkDeath returns true.
                if (self.shortStats[11] <= 0 || ((self.byteStats[16] & 2) != 0
                        && self.isAnimFinished())) {
                    if (!self.checkDeath()) {
                        self.setEnemyState(11);
                    }
                } else if (self.stepTowardTarget(self.byteStats[3], false)) {
                    // Each successful step halves the step length in byteStats[3]: 16, 8, 4, 2, 1,
                    // then 0, which stops movement. stepTowardTarget never snaps to the
                    // destination in this state.
                    self.byteStats[3] >>= 1;
                }
                break;
            }
            case 11: {
                Sprite self = this;
                if (self.isAnimFinished()) {
                    if (self.target != null) {
                        self.faceTarget(self.target);
                    }
                    if (self.shortStats[12] <= 0) {
                        if ((self.byteStats[16] & 2) != 0) {
                            self.setEnemyState(9);
                        } else if ((self.byteStats[16] & 8) != 0) {
                            // shortStats[11] is set before the move to state 9, because state 9
                            // keeps going only while it is positive or bit 2 is set. The &= -9
                            // clears only bit 8, so the spawn happens once.
                            self.shortStats[11] = 15;
                            self.setEnemyState(9);
                            self.byteStats[16] &= -9;
                            self.spawnIndicator(self.shortStats[13], self.shortStats[14] - 40, 15, 4);
                        } else {
                            self.setEnemyState(1);
                        }
                    } else {
                        self.setEnemyState(1);
                    }
                }
                break;
            }
            case 12: {
                Sprite self = this;
                // The partner is removed on every tick spent in this state, not just once.
                Sprite partner = GameEngine.findUnitById(self.shortStats[10]);
                if (partner != null) {
                    GameEngine.removeActor(partner);
                }
                if (self.isAnimFinished()) {
                    self.refreshIndicators();
                    // When byteStats[26] is 1 the sprite waits 75 ticks in state 13. Kind 3
                    // (byteStats[8]) otherwise stays in state 12 and is never removed by this
                    // path.
                    if (self.byteStats[26] == 1) {
                        self.shortStats[11] = 75;
                        self.setEnemyState(13);
                    } else if (self.byteStats[8] != 3) {
                        self.setEnemyState(16);
                    }
                }
                break;
            }
            case 13: {
                Sprite self = this;
                // shortStats[11] is counted down at the top of tickBehavior, so this only waits
                // for it. Cleanup then releases the cursor and the state integer before state 16.
                if (self.shortStats[11] <= 0) {
                    self.refreshIndicators();
                    if (self == GameEngine.currentTarget) {
                        GameEngine.currentTarget = null;
                        GameEngine.setDetail(-1, 0);
                    }
                    if (self.shortStats[6] != -1) {
                        GameEngine.startScript(self.shortStats[6], 0);
                        self.shortStats[6] = -1;
                    }
                    self.setEnemyState(16);
                }
                break;
            }
            case 14: {
                Sprite self = this;
                if (target != null) {
                    int prevFacing = self.getFacing();
                    self.faceTarget(target);
                    if (prevFacing != self.getFacing()) {
                        // Keep the previous animStep across the facing change.
                        int savedStep = self.animStep;
                        self.startAnimation(4 + self.getFacing());
                        self.animStep = savedStep;
                    }
                }
                break;
            }
            case 15: {
                Sprite self = this;
                if (self.isAnimFinished()) {
                    self.setEnemyState(1);
                }
                break;
            }
            case 16: {
                Sprite self = this;
                if (self.isAnimFinished()) {
                    // Unlike state 13, this leaves shortStats[6] unchanged after resetting the
                    // state integer.
                    if (self.shortStats[6] != -1) {
                        GameEngine.startScript(self.shortStats[6], 0);
                    }
                    int dropMask = self.intStats[0];
                    if (dropMask > 0) {
                        // Only the lowest set bit among bits 0 to 21 produces an item, because the
                        // break leaves the loop after the first match. For example, a mask of 10
                        // drops item 1. Masks with bit 31 set are skipped by the positive test.
                        for (int bit = 0; bit < 22; bit++) {
                            if ((dropMask & 1 << bit) != 0) {
                                boolean canSpawn = true;
                                if (GameEngine.isBlocked(self.posX, self.posY)) {
                                    // A blocked drop point moves this sprite to a clear spot
                                    // within 30. When none is found, no item is made, but the
                                    // sprite is still removed.
                                    short[] spot = self.findClearSpot(30, self, 0);
                                    if (spot != null) {
                                        self.posX = spot[0];
                                        self.posY = spot[1];
                                    } else {
                                        canSpawn = false;
                                    }
                                }
                                if (canSpawn) {
                                    Sprite item = new Sprite(19);
                                    item.init((short) bit, self.posX, self.posY,
                                            self.posX, self.posY, -1);
                                    item.applyPendingState();
                                    GameEngine.addActor(item);
                                }
                                break;
                            }
                        }
                    }
                    GameEngine.removeActor(self);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only after moving to a new computed point. Snapping, being within one step and
     * a rejected point all return false, and callers treat all three as arrival.
     */
    private boolean stepTowardTarget(int stepLength, boolean faceTarget) {
        // Step up to stepLength units toward (shortStats[0], shortStats[1]); snap there when
        // within 8 units or within one step (except in state 10).
        int diffX = shortStats[0] - posX;
        int diffY = shortStats[1] - posY;
        // Manhattan distance is used for both the 8-unit and the one-step tests. Since it is above
        // 8 past those tests, majorAxisDist is positive and the division is safe.
        int absDiffX = Math.abs(diffX);
        int absDiffY = Math.abs(diffY);
        int combinedDiff = absDiffX + absDiffY;
        if (combinedDiff <= 8) {
            if (state != 10) {
                posX = shortStats[0];
                posY = shortStats[1];
            }
            return false;
        }
        if (faceTarget) {
            // The sprite turns only when it will actually step, so it keeps its facing on arrival.
            setFacing(quadrantOf(diffX, diffY));
        }
        if (combinedDiff <= stepLength) {
            if (state != 10) {
                posX = shortStats[0];
                posY = shortStats[1];
            }
            return false;
        }
        int majorAxisDist = absDiffX > absDiffY ? absDiffX : absDiffY;
        int deltaX = diffX * stepLength;
        int deltaY = diffY * stepLength;
        // The step uses 6 fractional bits: the major axis moves stepLength units and the minor
        // axis moves in proportion. From (0,0) toward (100,50) with a step of 4, scaleX =
        // 400*64/100 = 256 and scaleY = 200*64/100 = 128, giving (4,2).
        int scaleX = (deltaX << 6) / majorAxisDist;
        int scaleY = (deltaY << 6) / majorAxisDist;
        // Addition binds tighter than >>, so the sum is shifted. Arithmetic shift floors negative
        // values: a scale of -96 from 0 gives -2.
        int newX = (posX << 6) + scaleX >> 6;
        int newY = (posY << 6) + scaleY >> 6;
        // A point rejected by isPathClear leaves the sprite where it is and returns false, so a
        // blocked path ends the caller's walk just like an arrival.
        if (isPathClear(this, newX, newY)) {
            posX = newX;
            posY = newY;
            return true;
        }
        return false;
    }


/*
 * Combat: picking a target, stepping through attack sequences, firing, evading and guarding, plus
 * indicator units and waypoint and link chains. Other units are kept as ids and found again with
 * GameEngine.findUnitById, so an id stored in a slot stays valid only while that unit exists.
 * beginAttackStep advances the attack sequence, whose current code fireAt turns into a projectile kind.
 */
    /*
     * shortStats: the meaning of each index depends on the unit kind. For example, shortStats[2]
     * is health in drawHealthBar and isAlive, a waypoint id in setWaypoint and the next link in
     * clearChain.
     */
    /*
     * target: the unit being attacked or aimed at. While it is null, beginAttackStep falls back to
     * phase 1 and currentAttackCode returns -1.
     */
    /*
     * TBL_ENEMY_TIMINGS: indexed [byteStats[8]][slot]. Slot 1 is the guard cooldown, slot 2
     * the guard effect length, and slots 3 to 6 are the timings chosen by timingSlotFor.
     */
    /*
     * TBL_ENEMY_RANGES: indexed [byteStats[8]][0..2]. These three values are the thresholds
     * rangeCategory passes to distanceBand, in reverse order.
     */
    /*
     * TBL_ENEMY_ATTACK_SEQUENCES: indexed [byteStats[8]][sequence][frameIndex]. Each entry is the
     * animation frame value that currentAttackCode returns and fireAt maps to a projectile kind.
     */
    /*
     * In fireAt, TBL_ENEMY_SHOT_OFFSET_X and TBL_ENEMY_SHOT_OFFSET_Y are indexed by getFacing() to offset the
     * projectile start x and y from the unit.
     */

    // Draws the health bar above the unit, relative to the camera.
    public final void drawHealthBar(CanvasPainter renderer) {
        // No bar is drawn in states 0, 3, 13, 15 and 16.
        if (state != 0 && state != 3 && state != 15 && state != 16 && state != 13) {
            // The bar is anchored at shortStats[13] and shortStats[14], not x and y. It sits 14
            // pixels left of and 30 pixels above that point, in screen coordinates.
            int barX = shortStats[13] - 14 - GameEngine.viewLeft;
            int barY = shortStats[14] - 30 - GameEngine.viewTop;
            // Health is scaled to a 23-pixel bar with integer division: 7 of 20 gives 7*23/20 = 8
            // pixels. shortStats[5] must be nonzero or the division throws.
            int healthWidth = shortStats[2] * 23 / shortStats[5];
            // A living unit never shows an empty bar. 1 of 40 gives 23/40 = 0, which is raised to
            // 1 pixel.
            if (shortStats[2] > 0 && healthWidth == 0) {
                healthWidth = 1;
            }
            // shortStats[3] uses the same 23-pixel scale. It is filled first so the health fill
            // drawn after it covers its left part.
            int backWidth = shortStats[3] * 23 / shortStats[5];
            SpriteSheet barSheet = GameEngine.sprites[7];
            SpriteSheet.bindPainter(renderer);
            barSheet.drawFrame(0, barX, barY, 0);
            renderer.setColor(16754688);
            renderer.fillRect(barX, barY + 1, backWidth, 3);
            renderer.setColor(16720418);
            renderer.fillRect(barX, barY + 1, healthWidth, 3);
            return;
        }
    }

    private void restartAttackCooldown() {
        // The reload count is copied from byteStats[11] and doubled for every unit except the main
        // one: 12 becomes 24. Values above 63 wrap when the shift is narrowed back to a byte.
        byteStats[18] = byteStats[11];
        if (this != GameEngine.player) {
            byteStats[18] <<= 1;
        }
        setEnemyState(1);
    }

    private boolean isInView() {
        // Flag 0x400 and states 0, 3, 12 and 16 always count as out of view. Otherwise only the
        // position point is tested against the camera rectangle, edges included.
        if ((flags & 0x400) != 0) {
            return false;
        }
        switch (state) {
            case 0:
            case 3:
            case 12:
            case 16:
                return false;
            default:
                if (posX < GameEngine.viewLeft) {
                    return false;
                }
                if (posY < GameEngine.viewTop) {
                    return false;
                }
                if (posX > GameEngine.viewLeft + Screen.screenWidth) {
                    return false;
                }
                if (posY > GameEngine.viewTop + Screen.screenHeight) {
                    return false;
                }
                return true;
        }
    }

    private void advanceAttackSequence() {
        byte frameIndex = byteStats[1];
        byte sequence = byteStats[0];
        byte nextFrame;
        // A target with flag 0x4000 forces sequence 9 from its first frame.
        if ((target.flags & 0x4000) != 0) {
            sequence = 9;
            nextFrame = 0;
        } else if (sequence != -1 && frameIndex != -1) {
            // When the next frame runs past the end of the sequence, a new sequence is chosen. The
            // same happens when either index is -1, as after currentAttackCode saw flag 0x20.
            if ((nextFrame = (byte) (frameIndex + 1)) >= TBL_ENEMY_ATTACK_SEQUENCES[byteStats[8]][sequence].length) {
                // sequence = byteStats[9]*4 + (main unit ? 0 : 2) + (range category 1 ? 0 : 1). For
                // example, byteStats[9] = 1, not the main unit, far range gives 4 + 2 + 1 = 7.
                sequence = (byte) ((byteStats[9] << 2) + (this == GameEngine.player ? 0 : 2) + (rangeCategory(target) == 1 ? 0 : 1));
                nextFrame = 0;
            }
        } else {
            sequence = (byte) ((byteStats[9] << 2) + (this == GameEngine.player ? 0 : 2) + (rangeCategory(target) == 1 ? 0 : 1));
            nextFrame = 0;
        }
        byteStats[0] = sequence;
        byteStats[1] = nextFrame;
        int animFrame = currentAttackCode();
        // If currentAttackCode returns -1, timingSlotFor falls to its default and slot 6 is used.
        byteStats[14] = (byte) TBL_ENEMY_TIMINGS[byteStats[8]][timingSlotFor(animFrame)];
    }

    // Variant used when byteStats[8] == 3: may switch between the player and two allies.
    private void advanceSwitchingAttackSequence() {
        byte frameIndex = byteStats[1];
        byte sequence = byteStats[0];
        // Retargeting happens only at the first frame of a sequence, with a 40 in 100 roll.
        // byteStats[5] and byteStats[6] must name existing units, as set by startEncounter, because
        // both lookups are used without a null check.
        if (frameIndex == 0 && isOnScreen() && (target.flags & 0x4000) == 0 && GameEngine.randomBelow(100) < 40) {
            Sprite player = GameEngine.player;
            Sprite firstAlly = GameEngine.findUnitById(byteStats[5]);
            Sprite secondAlly = GameEngine.findUnitById(byteStats[6]);
            // An ally is available when visible and its shortStats[6] is positive. The player uses
            // byteStats[2] instead.
            int firstAvailable = isPointOnScreen(firstAlly.posX, firstAlly.posY) && firstAlly.shortStats[6] > 0 ? 1 : 0;
            int secondAvailable = isPointOnScreen(secondAlly.posX, secondAlly.posY) && secondAlly.shortStats[6] > 0 ? 1 : 0;
            int playerAvailable = isPointOnScreen(player.posX, player.posY) && player.byteStats[2] > 0 ? 1 : 0;
            // The target rotates player, first ally, second ally. If the next one in the order is
            // unavailable, the one after it is tried, and otherwise the target stays.
            if (target == player) {
                if (firstAvailable != 0) {
                    target = firstAlly;
                } else if (secondAvailable != 0) {
                    target = secondAlly;
                }
            } else if (target == firstAlly) {
                if (secondAvailable != 0) {
                    target = secondAlly;
                } else if (playerAvailable != 0) {
                    target = player;
                }
            } else if (playerAvailable != 0) {
                target = player;
            } else if (firstAvailable != 0) {
                target = firstAlly;
            }
        }
        // A frame index of -1 is left as it is, so the last branch below starts a fresh sequence.
        if (frameIndex != -1) {
            frameIndex++;
        }
        if ((target.flags & 0x4000) != 0) {
            sequence = 9;
            frameIndex = 0;
        } else if (byteStats[4] <= 0) {
            sequence = 8;
            frameIndex = 0;
            byteStats[4] = 30;
        } else if (sequence == -1 || frameIndex == -1 || frameIndex >= TBL_ENEMY_ATTACK_SEQUENCES[byteStats[8]][sequence].length) {
            // The switch to the second sequence set is one-way here. With a maximum of 50, health
            // 24 is below 25 and sets byteStats[9] to 1, moving choices to sequences 4 to 7.
            if (byteStats[9] == 0 && shortStats[2] < shortStats[5] / 2) {
                byteStats[9] = 1;
            }
            int farOffset = rangeCategory(target) == 1 ? 0 : 1;
            // Unlike advanceAttackSequence, this variant picks the near or far pair by whether
            // the target is the player.
            sequence = (byte) ((byteStats[9] << 2) + (target == GameEngine.player ? 0 : 2) + farOffset);
            frameIndex = 0;
        }
        byteStats[0] = sequence;
        byteStats[1] = frameIndex;
        int animFrame = currentAttackCode();
        byteStats[14] = (byte) TBL_ENEMY_TIMINGS[byteStats[8]][timingSlotFor(animFrame)];
    }

    private int currentAttackCode() {
        // Flag 0x20 overrides the sequence. It clears both indices to -1 and returns the fixed
        // frame in byteStats[22], so the next advance starts a new sequence.
        if ((flags & 0x20) != 0) {
            byteStats[0] = -1;
            byteStats[1] = -1;
            return byteStats[22];
        }
        if (target != null && byteStats[0] != -1 && byteStats[1] != -1) {
            return TBL_ENEMY_ATTACK_SEQUENCES[byteStats[8]][byteStats[0]][byteStats[1]];
        }
        return -1;
    }

    /**
     * Frames 0, 1 and 2 map to TBL_ENEMY_TIMINGS slots 3, 4 and 5. Every other value, including -1, maps
     * to slot 6.
     */
    private static int timingSlotFor(int animFrame) {
        if (animFrame == 0) {
            return 3;
        }
        if (animFrame == 1) {
            return 4;
        }
        if (animFrame == 2) {
            return 5;
        }
        return 6;
    }

    private void spawnIndicator(int x, int y, int animation, int slots) {
        // Existing indicators are removed first. Bit 1 of slots stores the new id in shortStats[9],
        // bit 2 in shortStats[8] and bit 4 in shortStats[7]. If the spawned unit cannot be found,
        // every slot stays -1.
        refreshIndicators();
        int indicatorId;
        Sprite indicator;
        if ((indicator = GameEngine.findUnitById(indicatorId = GameEngine.allocateUnit(5))) != null) {
            indicator.posX = x;
            indicator.posY = y;
            indicator.spriteIndex = 0;
            indicator.drawLayer = 2;
            indicator.startAnimation(animation);
            if ((slots & 1) != 0) {
                shortStats[9] = (short) indicatorId;
            }
            if ((slots & 2) != 0) {
                shortStats[8] = (short) indicatorId;
            }
            if ((slots & 4) != 0) {
                shortStats[7] = (short) indicatorId;
            }
        }
    }

    private void moveIndicators(int slots) {
        if (state != 13) {
            Sprite indicator = null;
            // When several bits are given, the later checks overwrite the earlier ones. Only the
            // shortStats[7] indicator is moved if bit 4 is set, and it is placed 40 pixels above
            // the anchor.
            if ((slots & 1) != 0 && shortStats[9] != -1) {
                indicator = GameEngine.findUnitById(shortStats[9]);
            }
            if ((slots & 2) != 0 && shortStats[8] != -1) {
                indicator = GameEngine.findUnitById(shortStats[8]);
            }
            if ((slots & 4) != 0 && shortStats[7] != -1) {
                indicator = GameEngine.findUnitById(shortStats[7]);
            }
            if (indicator != null) {
                indicator.posX = shortStats[13];
                indicator.posY = shortStats[14] - 40;
            }
        }
    }

    private void refreshIndicators() {
        // Each slot is reset to -1 even when its indicator unit no longer exists, so a stale id is
        // never kept.
        if (shortStats[9] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[9])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[9] = -1;
        }
        if (shortStats[8] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[8])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[8] = -1;
        }
        if (shortStats[7] != -1) {
            Sprite indicator;
            if ((indicator = GameEngine.findUnitById(shortStats[7])) != null) {
                GameEngine.removeActor(indicator);
            }
            shortStats[7] = -1;
        }
        if (shortStats[8] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 14, 2);
            return;
        }
        if (shortStats[7] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 15, 4);
            return;
        }
        if (shortStats[9] != -1) {
            spawnIndicator(shortStats[13], shortStats[14] - 40, 110, 1);
        }
    }

    private void beginAttackStep() {
        if (target == null) {
            setEnemyState(1);
            return;
        }
        // Type 3, read from byteStats[8], uses the variant that can switch among the player and two
        // allies. Both variants end in phase 4.
        if (byteStats[8] == 3) {
            advanceSwitchingAttackSequence();
        } else {
            advanceAttackSequence();
        }
        setEnemyState(4);
    }

    // Launches a projectile at the victim; a victim of kind 9 may block or sidestep it.
    private boolean fireAt(Sprite victim, int animFrame) {
        // Firing needs a real animation frame and a living victim. shortStats[12] > 0 refuses the
        // shot with no side effects.
        if (animFrame != -1 && victim != null && isAlive(victim)) {
            if (shortStats[12] > 0) {
                return false;
            }
            byteStats[14] = (byte) Sprite.TBL_ENEMY_TIMINGS[byteStats[8]][timingSlotFor(animFrame)];
            faceTarget(victim);
            Sprite projectile = GameEngine.newActor(11);
            int dir = getFacing();
            int startX = this.posX + TBL_ENEMY_SHOT_OFFSET_X[dir];
            // The start point is offset by facing, and both ends of the shot are launched at
            // height 40.
            int startY = posY + TBL_ENEMY_SHOT_OFFSET_Y[dir] + 40;
            int aimX = victim.posX;
            int aimY = victim.posY;
            int attackFrame = animFrame;
            Sprite shooter = this;
            int projectileKind;
            // Frame 0 and frames above 3 give kind 12, 1 gives 13, and 2 gives 18. Frame 3 gives
            // 18 or 1 depending on the kind of this unit's target, not the victim.
            if (attackFrame != 0) {
                if (attackFrame == 1) {
                    projectileKind = 13;
                } else if (attackFrame == 2) {
                    projectileKind = 18;
                } else if (attackFrame == 3) {
                    projectileKind = shooter.target.kind == 0 ? 18 : 1;
                } else {
                    projectileKind = 12;
                }
            } else {
                projectileKind = 12;
            }
            int shotKind = projectileKind;
            // Deliberate misses apply only to kinds 12 and 13 beyond a distance of 100, since the
            // squared distance must exceed 10000. byteStats[21] cycles 1 to 9 then 0.
            if (byteStats[19] > 0 && (shotKind == 12 || shotKind == 13)) {
                int victimX = victim.posX;
                int victimY = victim.posY;
                int dx = this.posX - victimX;
                int dy = posY - victimY;
                if (dx * dx + dy * dy > 10000) {
                    byteStats[21]++;
                    if (byteStats[21] >= 10) {
                        byteStats[21] = 0;
                    }
                    // With byteStats[19] = 2 the divisor is 50. counter*10 % 50 < 10 holds only for
                    // counters 0 and 5, so 2 shots in 10 are shifted.
                    if (byteStats[21] * 10 % (100 / byteStats[19]) < 10) {
                        int spread;
                        if ((spread = 30 * GameEngine.randomBit()) == 0) {
                            spread = -30;
                        }
                        // The aim moves 20 units from the victim along the victim-to-shooter angle
                        // turned 30 degrees either way. Adding 360 keeps the angle non-negative
                        // before the modulo. cos and sin are 16.16 fixed point, hence the divide
                        // by 65536.
                        int angle = (GameEngine.atan2((long) dy, (long) dx) + spread + 360) % 360;
                        aimX = victimX + 20 * GameEngine.cos(angle) / 65536;
                        aimY = victimY + 20 * GameEngine.sin(angle) / 65536;
                    }
                }
            }
            projectile.initProjectile(shotKind, startX, startY, 40, aimX, aimY, 40, this.actorId);
            GameEngine.addActor(projectile);
            // A kind 9 victim reacts only while byteStats[9] is at most 20 and its state is none of
            // 4 to 7 or 9 to 11.
            if (victim.kind == 9) {
                Sprite shot = projectile;
                Sprite dodger = victim;
                if (shot != null && dodger.byteStats[9] <= 20 && (dodger.state != 9 && dodger.state != 11 && dodger.state != 10 && dodger.state != 4
                        && dodger.state != 5 && dodger.state != 6 && dodger.state != 7)) {
                    // shortStats[19] is a 10-bit reaction pattern read at the rotating index
                    // shortStats[20]. A pattern of 0b101 reacts to the 1st and 3rd of every 10
                    // shots.
                    int reacts = (dodger.shortStats[19] & 1 << dodger.shortStats[20]) != 0 ? 1 : 0;
                    dodger.shortStats[20]++;
                    dodger.shortStats[20] %= 10;
                    if (reacts != 0) {
                        // Blocking needs byteStats[9] at 0 or below and flag 0x100 clear. It sets
                        // byteStats[9] to 50 and records a 30-tick effect unit in shortStats[17].
                        if (dodger.byteStats[9] <= 0 && (dodger.shortStats[5] & 0x100) == 0) {
                            dodger.setAllyState(1);
                            Sprite blocker = dodger;
                            if (dodger.byteStats[9] <= 0) {
                                blocker.byteStats[9] = 50;
                                int effectId;
                                GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initTimedEffect(2, blocker.posX, blocker.posY, 30);
                                blocker.shortStats[17] = (short) effectId;
                            }
                        } else if ((dodger.shortStats[5] & 0x80) == 0) {
                            Sprite incoming = shot;
                            Sprite mover = dodger;
                            // Offsets alternate between sides of the incoming line, each pair 180
                            // degrees apart, widening from 60 to 120 degrees. Each candidate lies
                            // 80 units from shortStats[10] and shortStats[11].
                            int[] angleOffsets = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};
                            Sprite shotOwner = GameEngine.findUnitById(incoming.intStats[1]);
                            int baseAngle = GameEngine.atan2((long) (incoming.posY - mover.posY), (long) (incoming.posX - mover.posX));
                            int attempt = 0;
                            int dodgeX = 0;
                            int dodgeY = 0;
                            boolean found;
                            // found is computed after each body from the point just built. A match
                            // on the last attempt still ends the loop with found true. The
                            // non-short-circuit & always runs both checks.
                            for (found = false; attempt < angleOffsets.length && !found; found = mover.canReach(shotOwner, dodgeX, dodgeY) & mover.isPathClear(mover, dodgeX, dodgeY), attempt++) {
                                int angle = (baseAngle + angleOffsets[attempt]) % 360;
                                dodgeX = mover.shortStats[10] + 80 * GameEngine.cos(angle) / 65536;
                                dodgeY = mover.shortStats[11] + 80 * GameEngine.sin(angle) / 65536;
                            }
                            if (found) {
                                mover.shortStats[0] = (short) dodgeX;
                                mover.shortStats[1] = (short) dodgeY;
                                mover.setAllyState(2);
                            }
                        }
                    }
                }
            }
            // True means a projectile was launched, whatever the victim did.
            return true;
        }
        return false;
    }

    private boolean hasRangeTo(Sprite other) {
        if (!isOnScreen()) {
            return false;
        }
        // Any category but 3 counts, including -1 for a null other, because isOnScreen was already
        // checked.
        if (rangeCategory(other) != 3) {
            return true;
        }
        return false;
    }

    private int rangeCategory(Sprite other) {
        if (other != null && isOnScreen()) {
            int firstRange = TBL_ENEMY_RANGES[byteStats[8]][0];
            int secondRange = TBL_ENEMY_RANGES[byteStats[8]][1];
            // The third, second and first table values are passed in that order. The result is -1
            // for a null other or an inactive unit.
            return distanceBand(other, TBL_ENEMY_RANGES[byteStats[8]][2], secondRange, firstRange);
        }
        return -1;
    }

    private boolean isWithinAttackRange(Sprite other) {
        int category;
        if ((category = rangeCategory(other)) != 1 && category != 2) {
            return false;
        }
        return true;
    }

    // Checks the line from the given point to the unit, ignoring this unit itself.
    private boolean isPathClear(Sprite other, int fromX, int fromY) {
        // Flag 0x80 is set on this unit only while the two checks run and is cleared before
        // returning. The non-short-circuit & runs both checks.
        flags |= 0x80;
        boolean clear = !GameEngine.traceLine(fromX, fromY, other.posX, other.posY, 3) & !GameEngine.testPath(fromX, fromY, other.posX, other.posY, 6);
        flags &= ~0x80;
        return clear;
    }

    private boolean isGuarding() {
        // Recovery covers the top TBL_ENEMY_TIMINGS[2] values of the guard counter. With slot 1 = 40 and
        // slot 2 = 15, values 26 to 40 count as recovering.
        if (byteStats[15] > TBL_ENEMY_TIMINGS[byteStats[8]][1] - TBL_ENEMY_TIMINGS[byteStats[8]][2]) {
            return true;
        }
        return false;
    }

    private boolean tryStartGuard() {
        // A guard starts only when byteStats[15] has reached 0 or below. It reloads that counter
        // and stores the id of the spawned effect, lasting TBL_ENEMY_TIMINGS slot 2, in shortStats[10].
        if (byteStats[15] > 0) {
            return false;
        }
        byteStats[15] = (byte) Sprite.TBL_ENEMY_TIMINGS[byteStats[8]][1];
        if (target != null) {
            faceTarget(target);
        }
        int effectId;
        GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initTimedEffect(2, posX, posY, Sprite.TBL_ENEMY_TIMINGS[byteStats[8]][2]);
        shortStats[10] = (short) effectId;
        return true;
    }

    // Picks a point away from (mode 1) or to either side of the threat and stores it as destination.
    private boolean pickEvadePoint(Sprite threat, int distance, int mode) {
        if (threat == null) {
            return false;
        }
        int dx = threat.posX - posX;
        int dy = threat.posY - posY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);
        int longest;
        int stepX;
        int stepY;
        // The offset is scaled so its longer axis equals distance, in <<6 fixed point. With dx =
        // 30, dy = -10 and distance 32, stepX = 2048 and stepY = -682. After >>6 the offsets are
        // 32 and -11, because the arithmetic shift rounds down.
        if ((longest = absDx > absDy ? absDx : absDy) != 0) {
            stepX = (dx * distance << 6) / longest;
            stepY = (dy * distance << 6) / longest;
        } else {
            // longest is 0 only when the threat shares this position. The offsets are then 0, and
            // every candidate is the unit's own position.
            stepX = dx * distance << 6;
            stepY = dy * distance << 6;
        }
        int offsetX = stepX >> 6;
        int offsetY = stepY >> 6;
        if (mode == 1) {
            int backX = posX - offsetX;
            int backY = posY - offsetY;
            shortStats[0] = (short) backX;
            shortStats[1] = (short) backY;
            return true;
        }
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        // The two side points are the offset turned 90 degrees each way, tried in random order.
        // Each must have a clear line back to the unit. If both are blocked, the destination is
        // left unchanged.
        if (GameEngine.randomBelow(2) == 0) {
            firstX = posX - offsetY;
            firstY = posY + offsetX;
            secondX = posX + offsetY;
            secondY = posY - offsetX;
        } else {
            secondX = posX - offsetY;
            secondY = posY + offsetX;
            firstX = posX + offsetY;
            firstY = posY - offsetX;
        }
        if (!GameEngine.traceLine(firstX, firstY, posX, posY, 3) && !GameEngine.testPath(firstX, firstY, posX, posY, 6)) {
            shortStats[0] = (short) firstX;
            shortStats[1] = (short) firstY;
            return true;
        }
        if (!GameEngine.traceLine(secondX, secondY, posX, posY, 3) && !GameEngine.testPath(secondX, secondY, posX, posY, 6)) {
            shortStats[0] = (short) secondX;
            shortStats[1] = (short) secondY;
            return true;
        }
        return false;
    }

    public final void reactToAttack(Sprite shot) {
        if (shot == null) {
            return;
        }
        // A unit whose byteStats[2] is not 1 reacts only to projectile kinds 21 and 22. Bit 1 of
        // byteStats[24] allows evading and bit 2 allows guarding.
        if (byteStats[2] != 1 && shot.intStats[0] != 21 && shot.intStats[0] != 22) {
            return;
        }
        if ((byteStats[24] & 3) == 0) {
            return;
        }
        if (isGuarding()) {
            return;
        }
        if (state != 1 && state != 2 && state != 6 && state != 8) {
            return;
        }
        if (state == 8 && shortStats[2] <= 0) {
            return;
        }
        if ((byteStats[16] & 2) != 0) {
            return;
        }
        if (shortStats[12] > 0) {
            return;
        }
        // The chance is byteStats[10] percent, halved when bit 4 of byteStats[16] is set: 60 becomes
        // 30.
        if (GameEngine.randomBelow(100) < ((byteStats[16] & 4) != 0 ? byteStats[10] >> 1 : (int) byteStats[10])) {
            int evaded = 0;
            int projectileKind;
            int isLight = (projectileKind = shot.intStats[0]) != 12 && projectileKind != 13 ? 0 : 1;
            int isHeavy = projectileKind != 21 && projectileKind != 22 ? 0 : 1;
            // Evading sidesteps 32 units for kinds 12, 13, 21 and 22. Guarding is tried only if no
            // evade happened, the guard counter is ready and the shot is not kind 21 or 22.
            if ((byteStats[24] & 1) != 0 && (isLight != 0 || isHeavy != 0) && pickEvadePoint(target, 32, 0)) {
                byteStats[13] = 0;
                byteStats[20] = 10;
                state = Integer.MIN_VALUE;
                setEnemyState(2);
                evaded = 1;
            }
            if ((byteStats[24] & 2) != 0 && evaded == 0 && byteStats[15] <= 0 && isHeavy == 0) {
                setEnemyState(1);
                tryStartGuard();
            }
            return;
        }
        // When the roll fails, kinds 21 and 22 still trigger a guard attempt. tryStartGuard does
        // nothing while its counter is above 0.
        if (shot.intStats[0] == 22 || shot.intStats[0] == 21) {
            setEnemyState(1);
            tryStartGuard();
        }
    }

    private boolean canTarget(Sprite other) {
        // Units with flag 0x10 are never targetable, which includes markers that spawnMarker
        // creates in game mode 3.
        if ((other.flags & 0x10) != 0) {
            return false;
        }
        if (!isOnScreen()) {
            return false;
        }
        return isAlive(other);
    }

    private static boolean isAlive(Sprite unit) {
        short health;
        // Health comes from byteStats[2] for kind 0 and shortStats[6] for kind 9, where state 12
        // also counts as dead. Kind 38 or any 0xc000 flag always counts as alive.
        if (unit.kind == 0) {
            health = unit.byteStats[2];
        } else if (unit.kind == 9) {
            health = unit.shortStats[6];
            if (unit.state == 12) {
                return false;
            }
        } else if (unit.kind != 38 && (unit.flags & 0xc000) == 0) {
            health = unit.shortStats[2];
        } else {
            health = 1;
        }
        if (health > 0) {
            return true;
        }
        return false;
    }

    private boolean acquireTarget() {
        boolean acquired = false;
        Sprite candidate = null;
        // Bit 1 of byteStats[23] targets the player, except in game mode 3. Otherwise the first
        // kind 9 unit in index order is taken whose byteStats[2] is 1 with bit 4 set, or 0 with bit
        // 2 set.
        if ((byteStats[23] & 1) != 0 && GameEngine.playMode != 3) {
            candidate = GameEngine.player;
        } else {
            for (int index = GameEngine.firstInteractiveActor; index < GameEngine.actorCount; index++) {
                if (GameEngine.objects[index] != null && GameEngine.objects[index].kind == 9) {
                    if ((byteStats[23] & 4) != 0 && GameEngine.objects[index].byteStats[2] == 1) {
                        candidate = GameEngine.objects[index];
                        break;
                    }
                    if ((byteStats[23] & 2) != 0 && GameEngine.objects[index].byteStats[2] == 0) {
                        candidate = GameEngine.objects[index];
                        break;
                    }
                }
            }
        }
        if (candidate == null) {
            return false;
        }
        if (canTarget(candidate)) {
            if (shortStats[4] > 0) {
                if (shortStats[4] <= 0) {
                    return acquired;
                }
                Sprite seen = candidate;
                Sprite watcher = this;
                int seenX = seen.posX;
                int seenY = seen.posY;
                // Quadrant of the candidate relative to the watcher, compared with its facing.
                int quadrant = watcher.posX - seenX >> 31 & 1 | seenY - watcher.posY >> 30 & 2;
                int dir = watcher.getFacing();
                // For dir 0 to 3 the accepted quadrants are {2,3}, {1,3}, {0,1} and {0,2}. Each
                // pair shares one half-plane: smaller y, larger x, not smaller y, and not larger
                // x.
                if ((2 - ((dir ^ dir >> 1) & 1) != quadrant && (dir - 2 >> 31 & 3) != quadrant ? 0 : 1) == 0) {
                    return acquired;
                }
            }
            acquired = true;
            target = candidate;
        }
        return acquired;
    }

    private void advanceWaypoint() {
        Sprite waypoint;
        // shortStats[4] holds the current waypoint id. If that waypoint's shortStats[2] names
        // another existing waypoint, the destination ends at that next one's position. An id of 0
        // or below stops the walk.
        if (shortStats[4] > 0 && (waypoint = GameEngine.findUnitById(shortStats[4])) != null) {
            if (waypoint.shortStats[0] > 0) {
                shortStats[0] = (short) waypoint.posX;
                shortStats[1] = (short) waypoint.posY;
            }
            shortStats[4] = waypoint.shortStats[2];
            Sprite nextWaypoint;
            if (shortStats[4] > 0 && (nextWaypoint = GameEngine.findUnitById(shortStats[4])) != null) {
                shortStats[0] = (short) nextWaypoint.posX;
                shortStats[1] = (short) nextWaypoint.posY;
            }
        }
    }

    public final void startEncounter(Sprite firstAlly, Sprite secondAlly) {
        // The slots are stored as bytes and later read back by advanceSwitchingAttackSequence. Slots
        // above 127 wrap.
        byteStats[5] = (byte) firstAlly.actorId;
        byteStats[6] = (byte) secondAlly.actorId;
        GameEngine.player.intStats[10] = 0;
        GameEngine.player.addAbilityBits(142590056);
        GameEngine.equippedAbilities[0] = 3;
        GameEngine.equippedAbilities[1] = 6;
        GameEngine.equippedAbilities[2] = 5;
        // The music mask has one bit: the channel that equippedAbilities holds at equippedSlot.
        GameEngine.setDetailText(nameText(), 1 << GameEngine.equippedAbilities[GameEngine.equippedSlot]);
        // Both allies start the encounter with shortStats[6] of at least 5.
        if (firstAlly.shortStats[6] < 5) {
            firstAlly.shortStats[6] = 5;
        }
        if (secondAlly.shortStats[6] < 5) {
            secondAlly.shortStats[6] = 5;
        }
        firstAlly.addStatusFlags(284);
        secondAlly.addStatusFlags(284);
    }

    public final RenderTarget nameText() {
        RenderTarget track;
        // byteStats[12] selects the track. Values outside 0 to 6 load the same track as case 1.
        switch (byteStats[12]) {
            case 0:
                track = TextRenderer.getText(251, null);
                break;
            case 1:
                track = TextRenderer.getText(256, null);
                break;
            case 2:
                track = TextRenderer.getText(263, null);
                break;
            case 3:
                track = TextRenderer.getText(261, null);
                break;
            case 4:
                track = TextRenderer.getText(252, null);
                break;
            case 5:
                track = TextRenderer.getText(258, null);
                break;
            case 6:
                track = TextRenderer.getText(262, null);
                break;
            default:
                track = TextRenderer.getText(256, null);
                break;
        }
        return track;
    }

    private void updateIdle() {
        // Nothing happens while byteStats[2] is 8, 5 or 6.
        if (byteStats[2] != 8 && byteStats[2] != 5 && byteStats[2] != 6) {
            // At exactly 24 idle ticks, a roll above 80 plays animation 32 + direction without
            // resetting the counter. Otherwise the counter restarts at 0.
            if (timer == 24) {
                if (GameEngine.randomBelow(100) > 80) {
                    startAnimation(32 + getFacing());
                    return;
                }
                timer = 0;
                return;
            }
            // Past 24 ticks, once isAnimFinished agrees, animation 4 + direction plays and the
            // counter restarts.
            if (timer > 24 && isAnimFinished()) {
                startAnimation(4 + getFacing());
                timer = 0;
            }
            return;
        }
    }

    public final void addStatusFlags(int mask) {
        // A mask of 0 clears every flag, since OR-ing 0 would change nothing.
        if (mask == 0) {
            shortStats[5] = (short) mask;
        } else {
            shortStats[5] = (short) (mask | shortStats[5]);
        }
        // The side effects match only the exact values 32 and 2. A combined mask such as 34 skips
        // both and goes to the 0x10 check.
        if (mask == 32) {
            byteStats[0] = 0;
            return;
        }
        if (mask == 2) {
            timer = 0;
            setAllyState(2);
            return;
        }
        // The 0x10 test reads the merged flags, so a bit set earlier also clears the chain fields
        // here.
        if ((shortStats[5] & 0x10) != 0) {
            shortStats[12] = -1;
            shortStats[13] = -1;
            byteStats[7] = 0;
        }
    }

    public final void clearStatusFlags(int mask) {
        // byteStats[0] is always reset, even when none of the mask bits were set.
        shortStats[5] = (short) (~mask & shortStats[5]);
        byteStats[0] = 0;
    }

    public final void setWaypoint(int waypointId) {
        shortStats[2] = (short) waypointId;
        Sprite waypoint;
        // If no unit has this id, the destination keeps its old value while shortStats[2] still
        // takes the new id.
        if ((waypoint = GameEngine.findUnitById(shortStats[2])) != null) {
            shortStats[0] = (short) waypoint.posX;
            shortStats[1] = (short) waypoint.posY;
        }
    }

    // Removes every unit in the chain starting at shortStats[12].
    public final void clearChain() {
        short linkId = shortStats[12];
        // The next id is read before the link is removed. The walk stops at -1 or at the first id
        // with no unit.
        while (linkId != -1) {
            Sprite link;
            if ((link = GameEngine.findUnitById(linkId)) != null) {
                linkId = link.shortStats[2];
                GameEngine.removeActor(link);
            } else {
                break;
            }
        }
        shortStats[12] = -1;
        shortStats[13] = -1;
        // The indicator slots shortStats[7] and shortStats[8] are reset to -1 without removing their
        // units.
        shortStats[7] = -1;
        shortStats[8] = -1;
        byteStats[7] = 0;
    }

    private static int spawnMarker(Sprite origin, int x, int y) {
        int markerId;
        Sprite marker;
        (marker = GameEngine.findUnitById(markerId = GameEngine.allocateUnit(10))).byteStats[0] = (byte) quadrantOf(x - origin.posX, y - origin.posY);
        marker.posX = x;
        marker.posY = y;
        // Flag 0x10 is set only in game mode 3, which makes canTarget reject the marker.
        if (GameEngine.playMode == 3) {
            marker.flags |= 0x10;
        } else {
            marker.flags &= ~0x10;
        }
        return markerId;
    }

/*
 * updateAllyBehavior is a state machine keyed on byteStats[0]: it decides through canSee, findTarget
 * and shouldAlert, writes move destinations into shortStats[0..1] and calls setAllyState. setMode,
 * applyFrame, handleEvent, checkPlayer, scanNearby and setAlerted serve objects selected by
 * byteStats[1], mapping modes to frames through TBL_PROP_MODE_FRAMES and arming timers.
 */
    /*
     * kind: compared elsewhere against 2, 12, 31, 32, 33 and 35 when other code filters objects by
     * type.
     */
    /*
     * flags: bit field: setAllyState clears bit 4096 on every change and sets it again for some
     * states, and bits 16 and 1024 keep an object out of findTarget.
     */
    /*
     * timer: zeroed on every state change by setAllyState, armed by setMode from shortStats[1] or
     * with 80, and counted down by handleEvent.
     */
    /*
     * byteStats[0] is the phase updateAllyBehavior dispatches on (0 to 3), byteStats[2] the variant (5, 6
     * and 8 bypass the directional animations), byteStats[3] and byteStats[5] rows into the static
     * tables, byteStats[8] a gate on re-facing in phase 3.
     */
    /*
     * shortStats: slot meanings depend on which routine set drives the sprite; in updateAllyBehavior, 0
     * and 1 are the destination, 5 the behaviour bits, 7 and 8 the last seen player position (-1
     * when unknown), 12 and 13 marker link ids (-1 when none), and 18 an effect id.
     */
    /*
     * target: set by findTarget and cleared whenever the phase changes or the target stops
     * qualifying as attackable.
     */
    /*
     * TBL_ALLY_CATCH_UP_RADIUS and TBL_ALLY_FOLLOW_DISTANCE are both indexed by byteStats[2]: TBL_ALLY_CATCH_UP_RADIUS gives the
     * radius beyond which the sprite closes in on the player, and TBL_ALLY_FOLLOW_DISTANCE gives the standoff
     * distance it steers to.
     */
    /*
     * TBL_PROP_MODE_FRAMES: one row per byteStats[3], holding four bytes per mode; applyFrame reads
     * the first as sprite index and the second as base animation.
     */
    /*
     * TBL_PROP_DETAIL_TEXTS and TBL_PROP_ACTION_MASKS are indexed first by a row from byteStats
     * (3 for TBL_PROP_DETAIL_TEXTS, 5 for TBL_PROP_ACTION_MASKS) and then by state;
     * setObjectDetailShown passes both values to setDetail.
     */

    // One AI step; returns -1 when an action was taken this tick, otherwise 0.
    private int updateAllyBehavior() {
        // The squared distance is compared with squared radii, so 10000 means 100 units and 6400
        // means 80 units.
        int dx = GameEngine.player.posX - this.posX;
        int dy = GameEngine.player.posY - this.posY;
        int distSq = (dx * dx) + (dy * dy);
        if (this.byteStats[0] == 0) {
            // With bit 16, first try to resume the marker in shortStats[12]: if it can be seen,
            // its position becomes the destination and the phase becomes 1; otherwise the links
            // are released.
            if ((this.shortStats[5] & 16) != 0) {
                if (this.shortStats[12] != -1) {
                    Sprite lastMarker = GameEngine.findUnitById(this.shortStats[12]);
                    if (lastMarker != null && canSee(lastMarker)) {
                        this.shortStats[0] = (short) lastMarker.posX;
                        this.shortStats[1] = (short) lastMarker.posY;
                        this.byteStats[0] = 1;
                        setAllyState(2);
                        return -1;
                    }
                    clearChain();
                }
                // Seeing the player (outside playMode 3) enters phase 1 directly, facing the
                // player.
                if (canSee(GameEngine.player) && GameEngine.playMode != 3) {
                    setAllyState(1);
                    lookAt(GameEngine.player);
                    this.byteStats[0] = 1;
                    return -1;
                }
            } else if ((this.shortStats[5] & 32) != 0 && distSq <= 10000 && GameEngine.playMode != 3 && (this.shortStats[2] > 0 || this.shortStats[0] != this.posX || this.shortStats[1] != this.posY)) {
                // Reached with bit 32 when the player is within 100 units and the sprite either
                // has a leader id in shortStats[2] or is away from its destination; it starts
                // moving in phase 2.
                setAllyState(2);
                this.byteStats[0] = 2;
                return -1;
            }
            // Bit 4 with a found target enters phase 3, recording in shortStats[10..11] where the
            // engagement began.
            if ((this.shortStats[5] & 4) != 0 && findTarget()) {
                lookAt(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            }
            // Mask 65 covers bits 1 and 64, the two hasTrigger tests; within 80 units the sprite
            // faces the player without changing phase.
            if ((this.shortStats[5] & 65) != 0 && distSq <= 6400 && shouldAlert()) {
                lookAt(GameEngine.player);
                return -1;
            } else if ((this.shortStats[5] & 2) != 0 && this.state != 2 && this.timer == 0) {
                // Bit 2 restarts movement only while the timer is zero and the sprite is not
                // already in state 2.
                setAllyState(2);
                return -1;
            } else if (this.state == 1) {
                // No rule fired; a sprite in state 1 takes its idle step, and any other state
                // returns 0.
                updateIdle();
                return -1;
            } else {
                return 0;
            }
        } else if (this.byteStats[0] == 1) {
            // Phase 1 follows the player while bit 16 is set.
            if ((this.shortStats[5] & 16) != 0) {
                // Without line of sight, or in playMode 3, the sprite follows a chain of markers
                // instead of steering at the player.
                if (!canSee(GameEngine.player) || GameEngine.playMode == 3) {
                    if (this.shortStats[12] != -1 && this.shortStats[13] != -1) {
                        Sprite owner = GameEngine.findUnitById(this.shortStats[13]);
                        // In playMode 3 the owner gets flag 16, which makes the next test skip the
                        // owner.
                        if (GameEngine.playMode == 3 && owner != null) {
                            owner.flags |= 16;
                        }
                        if (owner != null && (owner.flags & 16) == 0) {
                            if (!owner.canSee(GameEngine.player)) {
                                // Owner blind to the player: a new marker at the last seen point
                                // is chained onto the owner, but only when both coordinates differ
                                // from the owner's.
                                if (owner.posX != this.shortStats[7] && owner.posY != this.shortStats[8]) {
                                    short newMark = (short) spawnMarker(owner, this.shortStats[7], this.shortStats[8]);
                                    owner.shortStats[2] = newMark;
                                    this.shortStats[13] = newMark;
                                }
                            } else {
                                // Owner sees the player but is beyond the TBL_ALLY_CATCH_UP_RADIUS radius: a
                                // marker is placed TBL_ALLY_FOLLOW_DISTANCE units from the player toward
                                // the owner, with sin and cos in 16.16 fixed point, so sin 65536
                                // and distance 40 give an x offset of 40.
                                int markDx = owner.posX - GameEngine.player.posX;
                                int markDy = owner.posY - GameEngine.player.posY;
                                if ((markDx * markDx) + (markDy * markDy) > this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]] * this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]]) {
                                    int angle = GameEngine.atan2(markDy, markDx);
                                    short markX = (short) (GameEngine.player.posX + ((this.TBL_ALLY_FOLLOW_DISTANCE[this.byteStats[2]] * GameEngine.sin(angle)) / 65536));
                                    short markY = (short) (GameEngine.player.posY + ((this.TBL_ALLY_FOLLOW_DISTANCE[this.byteStats[2]] * GameEngine.cos(angle)) / 65536));
                                    short newMark = (short) spawnMarker(owner, markX, markY);
                                    owner.shortStats[2] = newMark;
                                    this.shortStats[13] = newMark;
                                }
                                // The sighting is stored so a later loss of sight has a point to
                                // head for.
                                this.shortStats[7] = (short) GameEngine.player.posX;
                                this.shortStats[8] = (short) GameEngine.player.posY;
                            }
                        } else if (owner == null) {
                            // The owner marker vanished, so the links are released and the tick
                            // counts as an action.
                            clearChain();
                            return -1;
                        }
                    } else {
                        // The -1 sentinel means the player was never seen, so there is nowhere to
                        // go yet.
                        if (this.shortStats[7] == -1 || this.shortStats[8] == -1) {
                            return -1;
                        }
                        // playMode 3 keeps the sprite within half the standoff distance; with
                        // TBL_ALLY_FOLLOW_DISTANCE 60, maxDist is 30, so a new marker is placed once the
                        // sprite is more than 900 squared units from the last seen point.
                        if (GameEngine.playMode == 3) {
                            int seenDx = this.posX - this.shortStats[7];
                            int seenDy = this.posY - this.shortStats[8];
                            int maxDist = this.TBL_ALLY_FOLLOW_DISTANCE[this.byteStats[2]] >> 1;
                            if ((seenDx * seenDx) + (seenDy * seenDy) > maxDist * maxDist) {
                                int angle = GameEngine.atan2(seenDy, seenDx);
                                short nx = (short) ((GameEngine.sin(angle) * maxDist) / 65536 + GameEngine.player.posX);
                                short ny = (short) ((GameEngine.cos(angle) * maxDist) / 65536 + GameEngine.player.posY);
                                short mark = (short) spawnMarker(this, nx, ny);
                                this.shortStats[0] = nx;
                                this.shortStats[1] = ny;
                                this.shortStats[12] = mark;
                                this.shortStats[13] = mark;
                                this.shortStats[7] = -1;
                                this.shortStats[8] = -1;
                            }
                        } else {
                            // Outside playMode 3, the sprite heads straight for the last seen
                            // point, which becomes both ends of a new link chain.
                            short mark = (short) spawnMarker(this, this.shortStats[7], this.shortStats[8]);
                            this.shortStats[0] = this.shortStats[7];
                            this.shortStats[1] = this.shortStats[8];
                            this.shortStats[12] = mark;
                            this.shortStats[13] = mark;
                        }
                    }
                    // Movement continues, yet 0 is returned even when markers were placed this
                    // tick.
                    if (this.state != 2) {
                        setAllyState(2);
                    }
                    return 0;
                }
                // Visible player: any marker chain is dropped and the player is tracked directly.
                if (this.shortStats[12] != -1) {
                    clearChain();
                }
                this.shortStats[7] = (short) GameEngine.player.posX;
                this.shortStats[8] = (short) GameEngine.player.posY;
                // Beyond the TBL_ALLY_CATCH_UP_RADIUS radius the destination becomes the standoff point; inside
                // it, a moving sprite keeps moving and a still one falls through to target search.
                if (distSq > this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]] * this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]]) {
                    steerTowardPlayer();
                    if (this.state != 2) {
                        setAllyState(2);
                    }
                    return 0;
                }
                if (this.state == 2) {
                    return 0;
                }
            }
            // Same target switch as phase 0: lookAt, reset the timer, record the start point and
            // enter phase 3.
            if ((this.shortStats[5] & 4) != 0 && findTarget()) {
                lookAt(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            }
        } else {
            // Phase 2 restarts movement while the bit 32 conditions hold and leaves only when bit
            // 4 finds a target.
            if (this.byteStats[0] == 2) {
                if ((this.shortStats[5] & 32) != 0 && distSq < 10000 && GameEngine.playMode != 3 && ((this.shortStats[2] > 0 || this.shortStats[0] != this.posX || this.shortStats[1] != this.posY) && this.state != 2)) {
                    setAllyState(2);
                }
                if ((this.shortStats[5] & 4) == 0 || !findTarget()) {
                    return 0;
                }
                lookAt(this.target);
                this.timer = 0;
                this.shortStats[10] = (short) this.posX;
                this.shortStats[11] = (short) this.posY;
                this.byteStats[0] = 3;
                return -1;
            } else if (this.byteStats[0] != 3) {
                // Phase values other than 0 to 3 do nothing.
                return 0;
            } else {
                // Phase 3 falls back to pursuit when the player is visible but beyond the
                // TBL_ALLY_CATCH_UP_RADIUS radius, dropping the target.
                if ((this.shortStats[5] & 16) != 0 && distSq > this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]] * this.TBL_ALLY_CATCH_UP_RADIUS[this.byteStats[2]] && GameEngine.playMode != 3 && canSee(GameEngine.player)) {
                    this.byteStats[0] = 1;
                    this.target = null;
                    this.shortStats[7] = (short) GameEngine.player.posX;
                    this.shortStats[8] = (short) GameEngine.player.posY;
                    steerTowardPlayer();
                    if (this.state != 2) {
                        setAllyState(2);
                        return 0;
                    }
                    return 0;
                } else if ((this.shortStats[5] & 32) != 0 && distSq < 10000 && GameEngine.playMode != 3) {
                    // Near the player with bit 32, the sprite returns to phase 2 with the
                    // destination cleared to -1.
                    this.shortStats[0] = -1;
                    this.shortStats[1] = -1;
                    this.byteStats[0] = 2;
                    this.target = null;
                    if (this.state != 2) {
                        setAllyState(2);
                        return 0;
                    }
                    return 0;
                } else if (this.state != 1) {
                    // Only state 1 re-evaluates the target; any other state lets the current
                    // action run.
                    return 0;
                } else {
                    // Drop a target that is flagged off or no longer in an attackable state
                    if (this.target != null && ((this.target.flags & 1024) != 0 | !((this.target.kind == 12 && this.target.state != 0 && this.target.state != 16 && this.target.state != 3 && this.target.state != 12 && this.target.state != 13) || (this.target.kind == 33 && this.target.isUnboundHunting()) || this.target.kind == 31 || this.target.kind == 32 || this.target.kind == 35))) {
                        this.target = null;
                    }
                    // While the path stays clear the attack continues, and the sprite re-faces and
                    // enters state 6 only while byteStats[8] is at most zero.
                    if (this.target != null && isClearOf(this.target)) {
                        if (this.byteStats[8] <= 0) {
                            faceTarget(this.target);
                            setAllyState(6);
                        }
                        return -1;
                    }
                    // Target lost: search for another one, or drop back to phase 0 when none is
                    // found.
                    this.target = null;
                    if (findTarget()) {
                        lookAt(this.target);
                        this.timer = 0;
                        this.byteStats[8] = 0;
                    } else {
                        this.byteStats[0] = 0;
                    }
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * True only when neither traceLine with mode 3 nor traceRay with mode 6 returns true; the XOR
     * with true negates their OR.
     */
    private boolean canSee(Sprite other) {
        return !(GameEngine.traceLine(this.posX, this.posY, other.posX, other.posY, 3) | GameEngine.traceRay(this.posX, this.posY, other.posX, other.posY, 6));
    }

    /**
     * The destination lies TBL_ALLY_FOLLOW_DISTANCE[byteStats[2]] units from the player along the angle
     * from the player to this sprite; with distance 50 and sin 32768 the x offset is
     * 50*32768/65536 = 25.
     */
    private void steerTowardPlayer() {
        int dx = this.posX - GameEngine.player.posX;
        int dy = this.posY - GameEngine.player.posY;
        int angle = GameEngine.atan2(dy, dx);
        int tx = GameEngine.player.posX + ((this.TBL_ALLY_FOLLOW_DISTANCE[this.byteStats[2]] * GameEngine.sin(angle)) / 65536);
        int ty = GameEngine.player.posY + ((this.TBL_ALLY_FOLLOW_DISTANCE[this.byteStats[2]] * GameEngine.cos(angle)) / 65536);
        this.shortStats[0] = (short) tx;
        this.shortStats[1] = (short) ty;
    }

    private void faceTarget(Sprite other) {
        setFacing(quadrantOf(other.posX - this.posX, other.posY - this.posY));
    }

    /**
     * Variants 5, 6 and 8 keep their own animations; the others face the target and use animation
     * 4 plus getFacing, as setAllyState does for states 0 to 3.
     */
    public final void lookAt(Sprite other) {
        if (this.byteStats[2] != 8 && this.byteStats[2] != 5 && this.byteStats[2] != 6) {
            faceTarget(other);
            startAnimation(4 + getFacing());
        }
    }

    /**
     * Keeps an existing target; otherwise it scans objects linearly for the nearest candidate
     * within 320 units (102400 is 320 squared) that has a clear path. The strict less-than keeps
     * the earlier of two equal distances. A candidate with bit 16384 qualifies only when it has no
     * target or its target carries a bit of 196608.
     */
    private boolean findTarget() {
        if (this.target != null) {
            return true;
        }
        Sprite found = null;
        int bestDist = -1;
        for (int i = GameEngine.firstInteractiveActor; i < GameEngine.actorCount; i++) {
            Sprite other = GameEngine.objects[i];
            if (other != null && (other.flags & 57344) != 0
                    && ((other.flags & 16384) == 0 || other.target == null || (other.target.flags & 196608) != 0) && (other.flags & 16) == 0
                    && (other.flags & 1024) == 0 && isPointOnScreen(other.posX, other.posY)) {
                int dx = other.posX - this.posX;
                int dy = other.posY - this.posY;
                int dist = (dx * dx) + (dy * dy);
                if ((found == null || dist < bestDist) && dist < 102400 && isClearOf(other)) {
                    found = other;
                    bestDist = dist;
                }
            }
        }
        this.target = found;
        if (this.target != null) {
            return true;
        }
        return false;
    }

    /**
     * True when testPath with mode 1 returns false.
     */
    private boolean isClearOf(Sprite other) {
        return !GameEngine.testPath(this.posX, this.posY, other.posX, other.posY, 1);
    }

    /**
     * Saves the current state into shortStats[4].
     */
    private void storeState() {
        this.shortStats[4] = (short) this.state;
    }

    /**
     * shortStats[2] holds the id of the current leader waypoint and shortStats[3] counts calls
     * spent on it. With master.shortStats[0] = 3, the count reaches 4 on the fourth call and the
     * sprite advances to master.shortStats[2]; it also advances at once when active is false. The
     * state block in master.shortStats[1] fires only on the first call at a waypoint. When the
     * next id is not found, the count is left as it is.
     */
    private void followWaypointChain(boolean active) {
        Sprite master;
        if (this.shortStats[2] > 0 && (master = GameEngine.findUnitById(this.shortStats[2])) != null) {
            if (master.shortStats[0] > 0) {
                this.shortStats[0] = (short) master.posX;
                this.shortStats[1] = (short) master.posY;
                setFacing(master.byteStats[0]);
            }
            if (this.shortStats[3] == 0 && master.shortStats[1] >= 0 && active) {
                GameEngine.startScriptWithArgs(master.shortStats[1], 0, this.actorId);
            }
            this.shortStats[3] = (short) (this.shortStats[3] + 1);
            if (this.shortStats[3] > master.shortStats[0] || !active) {
                this.shortStats[2] = master.shortStats[2];
                if (this.shortStats[2] > 0) {
                    Sprite next = GameEngine.findUnitById(this.shortStats[2]);
                    if (next != null) {
                        this.shortStats[0] = (short) next.posX;
                        this.shortStats[1] = (short) next.posY;
                        this.shortStats[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Bit 1 looks the slot up with lookupQuestValue, where Integer.MIN_VALUE means not found and falls
     * back to shortStats[15]; a non-negative index counts as a trigger. Bit 64 counts only when
     * questIds[2] is at most 0 and nextSideQuestOffer is below sideQuestOfferCount.
     */
    private boolean hasTrigger() {
        boolean hasTrigger = false;
        short bits = this.shortStats[5];
        if ((bits & 1) != 0) {
            int index = GameEngine.lookupQuestValue(0, this.actorId);
            if (index == Integer.MIN_VALUE) {
                index = this.shortStats[15];
            }
            if (index >= 0) {
                hasTrigger = true;
            }
        }
        if ((bits & 64) != 0) {
            int idx = Integer.MIN_VALUE;
            if ((bits & 64) != 0) {
                if (GameEngine.questIds[2] <= 0 && GameEngine.nextSideQuestOffer < GameEngine.sideQuestOfferCount) {
                    idx = GameEngine.sideQuestId(GameEngine.nextSideQuestOffer);
                }
            }
            if (idx != Integer.MIN_VALUE) {
                hasTrigger = true;
            }
        }
        return hasTrigger;
    }

    /**
     * Adding 23 before dividing by 45 rounds to the nearest of eight sectors: 30 degrees gives
     * 53/45 = 1, and 350 gives 373 % 360 = 13, which is sector 0.
     */
    private void faceDestination() {
        int dx = this.shortStats[0] - this.posX;
        int dy = this.shortStats[1] - this.posY;
        int angle = (GameEngine.atan2(dy, dx) + 23) % 360;
        startAnimation(8 + (angle / 45));
    }

    /**
     * An unchanged state returns at once so the running animation is not restarted. Leaving state
     * 10 removes the effect whose id is in shortStats[18], if its animId is 12.
     */
    public final void setAllyState(int newState) {
        if (this.state == newState) {
            return;
        }
        if (this.state == 10 && this.shortStats[18] != -1) {
            Sprite oldEffect = GameEngine.findUnitById(this.shortStats[18]);
            if (oldEffect != null && oldEffect.animId == 12) {
                GameEngine.removeActor(oldEffect);
            }
            this.shortStats[18] = -1;
        }
        this.timer = 0;
        // -4097 equals ~4096, so only bit 4096 is cleared; the states that need it set it again
        // below.
        this.flags &= -4097;
        this.state = newState;
        if (this.byteStats[2] == 8) {
            faceDestination();
        } else if (this.byteStats[2] == 5) {
            startAnimation(0);
        } else if (this.byteStats[2] == 6) {
            if (this.state == 13) {
                startAnimation(2);
                this.flags |= 4096;
            } else if (this.state == 14) {
                startAnimation(1);
            } else {
                startAnimation(0);
            }
        } else {
            // Base animation plus getFacing per state: 0 to 3 use 4, 6 uses 8, 7 uses 12, 8 uses
            // 20, 4, 9 and 10 use 24, 11 uses 28; states 5 and 12 keep the current animation.
            switch (this.state) {
                case 0:
                    startAnimation(4 + getFacing());
                    return;
                case 1:
                    startAnimation(4 + getFacing());
                    return;
                case 2:
                    startAnimation(4 + getFacing());
                    return;
                case 3:
                    startAnimation(4 + getFacing());
                    return;
                case 4:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 5:
                    this.flags |= 4096;
                    return;
                case 6:
                    startAnimation(8 + getFacing());
                    this.flags |= 4096;
                    return;
                case 7:
                    startAnimation(12 + getFacing());
                    this.flags |= 4096;
                    return;
                case 8:
                    startAnimation(20 + getFacing());
                    return;
                case 9:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 10:
                    startAnimation(24 + getFacing());
                    this.flags |= 4096;
                    return;
                case 11:
                    startAnimation(28 + getFacing());
                    return;
                case 12:
                    this.flags |= 4096;
                    // State 12 spawns an effect unit with 91 short slots. For byteStats[1] 7 it
                    // sits 10 units to the side, chosen by whether byteStats[2] is 1, and 30
                    // below; otherwise it sits 1 below. Its shortStats[2] keeps a handle to this
                    // sprite.
                    Sprite spawned = GameEngine.findUnitById(GameEngine.allocateUnit(200));
                    spawned.shortStats = new short[91];
                    if (this.byteStats[1] == 7) {
                        if (this.byteStats[2] == 1) {
                            spawned.posX = this.posX - 10;
                        } else {
                            spawned.posX = this.posX + 10;
                        }
                        spawned.posY = this.posY + 30;
                    } else {
                        spawned.posX = this.posX;
                        spawned.posY = this.posY + 1;
                    }
                    // Slots 3 to 6 hold a box relative to the effect; with no secondary box the
                    // default is -4, -4, 4, 4, and otherwise the inflated box is used, shifted up
                    // by 15.
                    int[] secondaryBox = getCollisionBox();
                    spawned.drawLayer = 1;
                    spawned.shortStats[0] = 4;
                    spawned.shortStats[1] = 15;
                    spawned.timer = 0;
                    spawned.shortStats[2] = (short) GameEngine.getHandle(this);
                    if (secondaryBox == null) {
                        spawned.shortStats[3] = -4;
                        spawned.shortStats[4] = -4;
                        spawned.shortStats[5] = 4;
                        spawned.shortStats[6] = 4;
                    } else {
                        GameEngine.inflateRect(secondaryBox, secondaryBox);
                        spawned.shortStats[3] = (short) (secondaryBox[0] - spawned.posX);
                        spawned.shortStats[4] = (short) ((secondaryBox[1] - spawned.posY) - 15);
                        spawned.shortStats[5] = (short) (secondaryBox[2] - spawned.posX);
                        spawned.shortStats[6] = (short) ((secondaryBox[3] - spawned.posY) - 15);
                    }
                    spawned.shortStats[13] = 91;
                    spawned.shortStats[1] = 30;
                    // The box grows by 20 on the left, top and right and by 10 on the bottom, so
                    // the default becomes -24, -24, 24, 14.
                    spawned.shortStats[3] -= 20;
                    spawned.shortStats[4] -= 20;
                    spawned.shortStats[5] += 20;
                    spawned.shortStats[6] += 10;
                    this.shortStats[14] = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * True only for a non-8 variant with bit 8 set and positive shortStats[6] that is not in state
     * 12.
     */
    private boolean hasHealthBar() {
        return this.byteStats[2] != 8 && (this.shortStats[5] & 8) != 0 && this.shortStats[6] > 0 && this.state != 12;
    }

    /**
     * Any bit of 1048 in flags, state 0, or a player beyond 70 units (4900 squared) rules out an
     * alert. Two player checks then short-circuit: state 5 with resourceCounts[5] and player bit
     * 134217728, or shortStats[6] below half of shortStats[9] (with 30 the threshold is 15) with
     * resourceCounts[2] and bit 67108864. Otherwise the sprite needs nonzero behaviour bits and
     * hasTrigger.
     */
    private boolean shouldAlert() {
        if ((this.flags & 1048) != 0) {
            return false;
        }
        if (this.state == 0) {
            return false;
        }
        int dx = GameEngine.player.posX - this.posX;
        int dy = GameEngine.player.posY - this.posY;
        if ((dx * dx) + (dy * dy) > 4900) {
            return false;
        }
        if (this.state == 5 && GameEngine.resourceCounts[5] > 0 && (GameEngine.player.intStats[10] & 134217728) != 0) {
            return true;
        }
        if (this.state != 5 && this.state != 12 && this.shortStats[6] < this.shortStats[9] >> 1 && GameEngine.resourceCounts[2] > 0 && (GameEngine.player.intStats[10] & 67108864) != 0) {
            return true;
        }
        if (this.shortStats[5] == 0) {
            return false;
        }
        return hasTrigger();
    }

    /**
     * Turning off passes -1 and 0.
     */
    public final void setObjectDetailShown(boolean on) {
        if (on) {
            GameEngine.setDetail(TBL_PROP_DETAIL_TEXTS[this.byteStats[3]][this.state], TBL_PROP_ACTION_MASKS[this.byteStats[5]][this.state]);
        } else {
            GameEngine.setDetail(-1, 0);
        }
    }

    /**
     * Event 0 moves a byteStats[1] 12 object along a chain of units whose current id is in
     * shortStats[0]; event 2 resets a type 13 object to mode 0.
     */
    private void handleEvent(int eventId) {
        switch (eventId) {
            case 0:
                switch (this.byteStats[1]) {
                    case 12: {
                        Sprite leader = GameEngine.findUnitById(this.shortStats[0]);
                        if (leader != null && this.timer == 0) {
                            int dx = leader.posX - this.posX;
                            int dy = leader.posY - this.posY;
                            int absDx = Math.abs(dx);
                            int absDy = Math.abs(dy);
                            // Manhattan distance: 1 or less counts as arrived, up to 9 snaps onto
                            // the leader, and anything farther takes a step.
                            int dist = absDx + absDy;
                            boolean moved;
                            if (dist <= 1) {
                                moved = false;
                            } else if (dist <= 9) {
                                this.posX = leader.posX;
                                this.posY = leader.posY;
                                moved = true;
                            } else {
                                // Step 9 units along the dominant axis in 1/64 fixed point
                                int majorAxis = absDx > absDy ? absDx : absDy;
                                // With dx 30 and dy 10 the major axis is 30, stepX is (270<<6)/30
                                // = 576 and stepY is 192, so the sprite moves by 9 and 3.
                                int step = 9;
                                int stepX = ((dx * step) << 6) / majorAxis;
                                int stepY = ((dy * step) << 6) / majorAxis;
                                this.posX = ((this.posX << 6) + stepX) >> 6;
                                this.posY = ((this.posY << 6) + stepY) >> 6;
                                moved = true;
                            }
                            // On arrival the sprite waits leader.shortStats[0] ticks, takes
                            // leader.shortStats[2] as its next id, and faces it using eight
                            // sectors.
                            if (!moved) {
                                this.timer = leader.shortStats[0];
                                this.shortStats[0] = leader.shortStats[2];
                                Sprite next = GameEngine.findUnitById(this.shortStats[0]);
                                if (next != null) {
                                    startAnimation(((GameEngine.atan2(next.posY - this.posY, next.posX - this.posX) + 23) % 360) / 45);
                                    return;
                                }
                            }
                            break;
                        }
                        // The countdown runs only on ticks that skipped movement, so a timer of 5
                        // holds the sprite for five ticks.
                        if (this.timer > 0) {
                            this.timer--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 2:
                switch (this.byteStats[1]) {
                    case 13:
                        setMode(0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void checkPlayer() {
        Sprite p = GameEngine.player;
        if (p != null) {
            int dx = p.posX - this.posX;
            int dy = p.posY - this.posY;
            // Tests whether the player lies inside an ellipse of half-axes 35 and 18: y is scaled
            // by 70/36 before atan2, and dividing by 131072 halves the 16.16 result, so sin 65536
            // gives edgeX 35.
            int angle = GameEngine.atan2((p.posY - this.posY) * 70 / 36, p.posX - this.posX);
            int edgeX = (70 * GameEngine.sin(angle)) / 131072;
            int edgeY = (36 * GameEngine.cos(angle)) / 131072;
            // Inside the ellipse, playMode 3 or 4 resets the engine to mode 0 and this object
            // enters mode 2; outside it nothing changes, and a missing player sets mode 0.
            if ((dx * dx) + (dy * dy) < (edgeX * edgeX) + (edgeY * edgeY)) {
                if (GameEngine.playMode == 4 || GameEngine.playMode == 3) {
                    GameEngine.requestPlayMode(0);
                }
                setMode(2);
                return;
            }
            return;
        }
        setMode(0);
    }

    /**
     * Sets the TBL_PROP_ACTION_MASKS row in byteStats[5] (13 when resourceCounts[22] is positive), then
     * scans kind 2 objects of type 5 or 11 within a 12 unit box.
     */
    private void scanNearby() {
        if (GameEngine.resourceCounts[22] > 0) {
            this.byteStats[5] = 13;
        } else {
            this.byteStats[5] = 0;
        }
        for (int i = GameEngine.firstInteractiveActor; i < GameEngine.actorCount; i++) {
            Sprite other = GameEngine.objects[i];
            if (other != null && other.kind == 2) {
                if (other.byteStats[1] == 5 || other.byteStats[1] == 11) {
                    // Type 11 in state 0 or 1 with a secondary box sets mode 2, and type 5 in
                    // state 0 sets mode 6; type 5 in state 1 matches here but changes nothing.
                    if ((other.state == 0 || other.state == 1) && other.getCollisionBox() != null && other.posX <= this.posX + 12 && other.posX >= this.posX - 12 && other.posY <= this.posY + 12 && other.posY >= this.posY - 12) {
                        if (other.byteStats[1] == 11) {
                            this.byteStats[5] = 0;
                            setMode(2);
                            return;
                        } else if (other.state == 0) {
                            this.byteStats[5] = 0;
                            setMode(6);
                            return;
                        }
                    } else if ((other.state == 4 || other.state == 5) && other.byteStats[1] == 5 && computeBounds(other.spriteIndex, 9, 0, other.posX, other.posY) != null && other.posX <= this.posX + 12 && other.posX >= this.posX - 12 && other.posY <= this.posY + 12 && other.posY >= this.posY - 12) {
                        // Type 5 in state 4 or 5 with a mode 9 box only clears the row; the scan
                        // goes on and ends in mode 0.
                        this.byteStats[5] = 0;
                    }
                }
            }
        }
        setMode(0);
    }

    /**
     * Only type 6 reacts: alerting moves states 0 and 3 to mode 1, and clearing moves states 1 and
     * 2 to mode 3.
     */
    public final void setAlerted(boolean alerted) {
        if (this.byteStats[1] == 6) {
            if (alerted) {
                if (this.state == 0 || this.state == 3) {
                    setMode(1);
                }
            } else if (this.state == 1 || this.state == 2) {
                setMode(3);
            }
        }
    }

    /**
     * Reads four bytes per mode from the TBL_PROP_MODE_FRAMES row. A type 12 object with a leader id always
     * takes the sprite index and faces the leader in eight sectors (sector 0 when the leader is
     * not found).
     */
    private void applyFrame(int mode) {
        byte[] row = TBL_PROP_MODE_FRAMES[this.byteStats[3]];
        int index = mode << 2;
        if (this.byteStats[1] == 12 && this.shortStats[0] != -1) {
            this.spriteIndex = row[index];
            Sprite leader = GameEngine.findUnitById(this.shortStats[0]);
            int angle = 0;
            if (leader != null) {
                int dx = leader.posX - this.posX;
                angle = (GameEngine.atan2(leader.posY - this.posY, dx) + 23) % 360;
            }
            startAnimation(angle / 45);
        } else if (row[index] != -1 && row[index + 1] != -1) {
            // Both bytes must differ from -1; the animation is the base plus byteStats[2].
            this.spriteIndex = row[index];
            startAnimation(row[index + 1] + this.byteStats[2]);
        }
    }

    /**
     * Same-mode calls return early. applyFrame runs before state changes, then timers are armed
     * according to byteStats[0] and byteStats[1].
     */
    public final void setMode(int mode) {
        if (this.state == mode) {
            return;
        }
        applyFrame(mode);
        switch (this.byteStats[0]) {
            case 0:
                if (this.byteStats[1] != 11 && mode == 2) {
                    this.timer = this.shortStats[1];
                    break;
                }
                break;
            case 1:
                switch (this.byteStats[1]) {
                    case 4:
                        if (mode == 1) {
                            this.timer = 80;
                            break;
                        }
                        break;
                    case 5:
                        if (mode == 4) {
                            this.timer = this.shortStats[1];
                            break;
                        }
                        break;
                }
                break;
            case 2:
                switch (this.byteStats[1]) {
                    case 8:
                        if (mode != 4) {
                            if (mode == 2) {
                                this.intStats[12] = this.actorId;
                                break;
                            }
                        } else {
                            this.timer = this.shortStats[1];
                            break;
                        }
                        break;
                }
        }
        this.state = mode;
        // Entering the mode stored in shortStats[6] fires a state block whose index comes from
        // lookupQuestValue on the cursor sprite in phase 3, falling back to shortStats[7]; it fires
        // only when the index is positive.
        if (this.state == this.shortStats[6]) {
            int index = Integer.MIN_VALUE;
            if (this.byteStats[0] == 3) {
                index = GameEngine.lookupQuestValue(0, GameEngine.currentTarget.actorId);
            }
            if (index == Integer.MIN_VALUE) {
                index = this.shortStats[7];
            }
            if (index > 0) {
                GameEngine.startScriptWithArgs(index, this.actorId, 0);
            }
        }
    }

/*
 * A particle list lives in shortStats: a header in indices 0..13, then 11-short records from 14 up
 * to the end index in shortStats[13]; writeRecord fills them and updateParticles moves, ages and
 * animates them. Other methods spawn attack sprites from percentage rolls, move a timed rising sprite,
 * make a marker follow GameEngine.currentTarget and fire zone events through GameEngine.scriptVm.
 */
    /*
     * byteStats, shortStats and intStats: per-actor storage whose slot meanings depend on which init or setup method filled it; most
     * methods index into these arrays without allocating them first.
     */
    /*
     * TBL_START_VISIBLE: cleared by updateLabel when a state-1 actor's countdown runs out.
     */

    private void releaseContents() {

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

        int roll;
        if ((roll = GameEngine.randomBelow(100)) <= limits[0] && limits[0] > 0) {
            // The burst size is 5, 6 or 7 sprites.
            final int burstSize = 5 + Math.abs(GameEngine.random.nextInt()) % 3;

            for (int i = 0; i < burstSize; ++i) {
                Sprite grabber;
                (grabber = new Sprite(33)).initGrabber(this.posX, this.posY, i, burstSize, true);
                grabber.applyPendingState();
                GameEngine.addActor(grabber);
            }
            return;
        }

        if (roll <= limits[1]) {
            final Sprite aimedShot = new Sprite(19);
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
            aimedShot.init((short) 40, this.posX, this.posY, aimX, aimY, 100);
            aimedShot.applyPendingState();
            GameEngine.addActor(aimedShot);
            return;
        }

        if (limits[2] > 0 && roll <= limits[2]) {
            // Build list of matching flag indices using dynamic growth
            final int typeMask = this.intStats[10];
            int[] matches = new int[1];
            int matchCount = 0;
            // Only bits 0..21 are scanned. If none of them is set, matches keeps its initial
            // single 0, so type 0 is fired.
            for (int i = 0; i < 22; ++i) {
                if ((typeMask & 1 << i) != 0) {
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
            final Sprite randomShot;
            (randomShot = new Sprite(19)).init((short) matches[pick], this.posX,
                    this.posY, aimX, aimY, 100);
            randomShot.applyPendingState();
            GameEngine.addActor(randomShot);
        }
    }

    /**
     * Places the position in intStats[0..1] with 6 fractional bits (x64), clears slots 2..4 and
     * sets slot 5 before switching to mode 1.
     */
    public final void startFlight() {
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
     * updateParticles appends behind every particle carrying bit 0x80.
     */
    private void initParticleBurst(final int x, final int y, final int sequence, final int trailSequence) {
        int end = 14;
        this.shortStats = new short[1246];
        // Header slot 12 is the friction factor in 64ths (48/64 keeps 75% of velocity each tick),
        // and slot 11 is the gravity subtracted from z velocity.
        this.shortStats[12] = 48;
        this.shortStats[11] = 64;
        final int frameCount = GameEngine.sprites[this.spriteIndex].getStepCount(sequence);
        // The outer loop repeats the four-quadrant spread four times, giving 16 records that take
        // indices 14..189.
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Each inner pass j picks an angle inside its own 90-wide band, so every group of
                // four fans out in all four directions.
                int angle = GameEngine.randomRange(j * 90, (j + 1) * 90);
                int magnitude = 10 + GameEngine.randomRange(-3, 3);
                int dx = GameEngine.sin(angle) * magnitude >> 10;
                int dy = GameEngine.cos(angle) * magnitude >> 10;
                // The upward z speed of 2..6 is shifted into 6-bit fixed point, matching the
                // positions.
                int dz = GameEngine.randomRange(2, 6) << 6;
                int lifetime = 4 + GameEngine.randomRange(-3, 3);
                int frame = GameEngine.randomRange(0, frameCount - 1);

                // Type 179 sets bits 0x80, 0x20, 0x10, 0x02 and 0x01, so each record leaves
                // trails, feels gravity and friction, and moves in z. Its lifetime is
                // 1..7 ticks.
                end = this.writeRecord(end, 179, lifetime, 0, 0, 0, dx, dy, dz, sequence, frame);
            }
        }

        this.shortStats[13] = (short) end;
        final short[] stats = this.shortStats;
        this.posX = x;
        this.posY = y;
        this.drawLayer = 2;
        // State 0 means updateParticles removes the actor only once every record has expired.
        stats[0] = 0;
        // Slot 10 becomes the sequence number given to trail records spawned in updateParticles.
        stats[10] = (short) trailSequence;
    }

    private void initTimedEffect(final int sequence, final int startX, final int startY, final int lifetime) {
        final short[] stats;
        // 69 shorts hold the 14-short header plus exactly five records, at 14, 25, 36, 47 and 58.
        stats = this.shortStats = new short[69];
        this.posX = startX;
        this.posY = startY;
        this.drawLayer = 1;
        // State 1 makes updateParticles count slot 1 down and remove the actor when it runs out,
        // whatever records are still alive.
        stats[0] = 1;
        stats[1] = (short) lifetime;
        // The first record lives exactly as long as the actor's own countdown.
        this.writeRecord(14, 1, lifetime, 0, 0, 0, 0, 0, 0, sequence, 0);
        // The end index covers all five slots, so addDirectionalFlash can reuse the four unused ones.
        stats[13] = (short) this.shortStats.length;
    }

    /**
     * Claims the first empty record slot (type 0) for a 3-tick effect using sequence direction+3.
     * When every slot up to shortStats[13] is in use, the effect is dropped without notice.
     */
    private void addDirectionalFlash(final int direction) {
        int index = 14;
        while (true) {
            if (index < this.shortStats[13]) {
                if (this.shortStats[index] == 0) {
                    break;
                }
                index += 11;
            } else {
                index = -1;
                break;
            }
        }

        if (index != -1)
            this.writeRecord(index, 1, 3, 0, 0, 0, 0, 0, 0, direction + 3, 0);
    }

    // Writes one 11-short particle record at base and returns the index after it.
    private int writeRecord(int base, final int typeBits, final int lifetime, final int x,
            final int y, final int z, final int velX, final int velY, final int velZ, final int sequence,
            final int frame) {
        // Record layout: 0 type bits, 1 lifetime, 2..4 position, 5..7 velocity, 8 sequence, 9
        // frame index, 10 frame timer.
        final short[] stats;
        (stats = this.shortStats)[base] = (short) typeBits;
        ++base;
        stats[base] = (short) lifetime;
        ++base;
        stats[base] = (short) x;
        ++base;
        stats[base] = (short) y;
        ++base;
        stats[base] = (short) z;
        ++base;
        stats[base] = (short) velX;
        ++base;
        stats[base] = (short) velY;
        ++base;
        stats[base] = (short) velZ;
        ++base;
        stats[base] = (short) sequence;
        ++base;
        stats[base] = (short) frame;
        ++base;
        // The timer starts at the frame's duration. updateParticles skips records whose
        // timer is 0, so such a record never changes frame.
        stats[base] = (short) GameEngine.sprites[this.spriteIndex].frameDuration(sequence, frame);
        return base + 1;
    }

    private void updateParticles() {
        // Stays 1 only when no record is active this tick; a value of 1 at the end removes the
        // actor.
        int expired = 1;
        // The limit is read once, so trail records appended during this pass are first updated on
        // the next tick.
        final short limit = this.shortStats[13];
        final short listState = this.shortStats[0];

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
                // addDirectionalFlash and the state-4 spawner treat as an empty slot.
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

                    if ((type & 0x80) != 0 && (px != 0 || py != 0)) {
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
                                final SpriteSheet sheet = GameEngine.sprites[this.spriteIndex];
                                final short seq = stats[i + 8];
                                int frame;
                                // The frame index wraps, so with 3 frames index 2 advances to 0
                                // and the sequence loops.
                                if ((frame = stats[i + 9] + 1) == sheet.getStepCount(seq))
                                    frame = 0;

                                // The new timer is the duration of the new frame, so each frame
                                // shows for its own length.
                                frameTimer = sheet.frameDuration(seq, frame);
                                stats[i + 9] = (short) frame;
                            }
                            stats[i + 10] = (short) frameTimer;
                        }
                        active = true;
                    }
                }
            }
            if (active) {
                expired = 0;
            }
        }

        if (listState == 1) {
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
                expired = 1;
            }
        } else if (listState == 4) {
            final short[] stats = this.shortStats;
            boolean doRemove;
            int ticks = stats[1];
            Sprite followed;
            // State 4 follows the unit whose handle is in slot 2 and ends as soon as that unit can
            // no longer be found.
            if ((followed = GameEngine.getUnitByHandle(stats[2])) != null) {
                this.posX = followed.posX;
                // The position is copied from the followed unit with y one pixel lower.
                this.posY = followed.posY + 1;
                final short end = stats[13];
                final short xMin = stats[3];
                final short xMax = stats[5];
                final short yMin = stats[4];
                final short yMax = stats[6];
                boolean spawned = false;
                for (int i = 14; i < end; i += 11) {
                    // At most one empty slot is refilled per tick, and only while the countdown is
                    // positive. The lifetime 15-rand(0..20) can be as low as -5, and such a record
                    // is freed on its next update.
                    if (stats[i] == 0 && !spawned && ticks > 0) {
                        spawned = true;
                        this.writeRecord(i, 1, 15 - GameEngine.randomRange(0, 20),
                                GameEngine.randomRange(xMin, xMax) << 6,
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
            expired = doRemove && expired != 0 ? 1 : 0;
        }
        if (expired != 0) {
            GameEngine.removeActor(this);
        }
    }

    public final void initLabel(final int x, final int y, final int lifetime, final int textId) {
        this.posX = x;
        // The y position is kept more than 10 px below the scroll line. For example, with
        // viewTop=100 a y of 105 gives 105-100=5, which is not above 10, so posY becomes 120.
        this.posY = y - GameEngine.viewTop > 10 ? y : GameEngine.viewTop + 20;
        final short[] stats;
        (stats = this.shortStats)[0] = 0;
        stats[1] = (short) lifetime;
        stats[2] = (short) textId;
        stats[3] = -1;
        stats[6] = 33;
        this.shortStats[4] = 0;
        // A zero timer lets the first updateLabel move the sprite at once.
        this.timer = 0;
    }

    public final void setLabelSuffix(final int suffixTextId, final int signMode, final int amount) {
        final short[] stats;
        (stats = this.shortStats)[3] = (short) suffixTextId;
        stats[5] = (short) signMode;
        stats[4] = (short) amount;
    }

    /**
     * Slot 1 is the lifetime, and 32760 keeps it from ever counting down.
     */
    private void updateLabel() {
        int ticksLeft;
        if ((ticksLeft = this.shortStats[1]) != 32760)
            --ticksLeft;
        final short phase = this.shortStats[0];
        if (ticksLeft <= 0) {
            if (phase == 1) {
                TBL_START_VISIBLE = false;
            }
            GameEngine.removeActor(this);
        } else {
            switch (phase) {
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
        // The actor state and the counter in shortStats[0] are reset together.
        this.state = 0;
        this.shortStats[0] = 0;
    }

    private void followTarget() {
        final Sprite cursor;
        if ((cursor = GameEngine.currentTarget) != null) {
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
                int aimX = cursor.posX;
                int aimY = cursor.posY;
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
                            bbox = GameEngine.setRect(GameEngine.scratchRect, s2.shortStats[13], s2.shortStats[14], 12, 12);
                            break;
                        }
                        case 31: {
                            bbox = GameEngine.setRect(GameEngine.scratchRect, spr.posX - 5, spr.posY - 5, 10, 10);
                            break;
                        }
                        case 32: {
                            bbox = GameEngine.setRect(GameEngine.scratchRect, spr.posX - 4, spr.posY - 4, 8,
                                    8);
                            break;
                        }
                        case 33: {
                            bbox = GameEngine.setRect(GameEngine.scratchRect, spr.posX - 6, spr.posY - 6 - spr.intStats[0], 12, 12);
                            break;
                        }
                        case 2: {
                            if (spr.byteStats[3] == 11 && spr.state == 0) {
                                bbox = GameEngine.setRect(GameEngine.scratchRect, spr.posX - 5, spr.posY - 5, 10, 10);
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
                                    bbox = GameEngine.setRect(GameEngine.scratchRect, s3.shortStats[9] - 4,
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
                            bbox = GameEngine.setRect(GameEngine.scratchRect, pos[0], pos[1], 12, 12);
                            break;
                        }
                        case 40: {
                            bbox = GameEngine.setRect(GameEngine.scratchRect, spr.posX, spr.posY + 4, 8, 8);
                            break;
                        }
                    }
                }

                if (bbox != null) {
                    // The aim point is the centre of the box.
                    aimX = bbox[2] + bbox[0] >> 1;
                    aimY = bbox[3] + bbox[1] >> 1;
                }
                // Integer.MIN_VALUE marks "no position yet", so the first tick snaps onto the
                // target.
                if (this.posX == Integer.MIN_VALUE) {
                    this.posX = aimX;
                    this.posY = aimY;
                } else {
                    // Later ticks close half the gap each time. For example, posX=100 and a target
                    // of 140 give 120, then 130.
                    this.posX = this.posX + aimX >> 1;
                    this.posY = this.posY + aimY >> 1;
                }
                // shortStats[0] counts ticks in every state except 2, and setHoverState resets it to 0.
                if (this.state != 2) {
                    this.shortStats[0]++;
                }
                switch (this.state) {
                    case 4: {
                        // After shortStats[1] ticks, state 4 moves to state 5.
                        if (this.shortStats[0] >= this.shortStats[1]) {
                            this.setHoverState(5);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        this.advanceAnimation();
                        // State 5 plays animation 0 once and then passes to state 6, which loops
                        // animation 1.
                        if (this.isAnimFinished()) {
                            this.setHoverState(6);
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

    private void setHoverState(final int newState) {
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
        if ((cursor = GameEngine.currentTarget) != null) {
            int halfWidth = 0;
            int halfHeight = 0;
            int newX = cursor.posX;
            int newY = cursor.posY;
            final int[] area;
            if ((area = cursor.getTouchArea()) != null) {
                // The target is the centre of the touch area; halfWidth and halfHeight are never
                // below 0.
                newX = area[2] + area[0] >> 1;
                newY = area[3] + area[1] >> 1;
                halfWidth = Math.max(newX - area[0], 0);
                halfHeight = Math.max(newY - area[1], 0);
            }
            if (this.posX == Integer.MIN_VALUE) {
                this.posX = newX;
                this.posY = newY;
                // byteStats[0] and [1] hold the aura's half size and are smoothed the same way as
                // the position.
                this.byteStats[0] = (byte) halfWidth;
                this.byteStats[1] = (byte) halfHeight;
            } else {
                this.posX = (this.posX + newX) / 2;
                this.posY = (this.posY + newY) / 2;

                this.byteStats[0] = (byte) ((this.byteStats[0] + halfWidth) / 2);

                this.byteStats[1] = (byte) ((this.byteStats[1] + halfHeight) / 2);
            }
            this.byteStats[2]++;

            if (this.byteStats[2] > 8) {
                this.byteStats[2] = 0;
            }
        } else {
            this.posX = Integer.MIN_VALUE;
        }
    }

    private void drawAura(final CanvasPainter g) {
        final Sprite cursor = GameEngine.currentTarget;
        final int auraVariant;
        // Drawing needs the position that trackTarget set and a nonzero layer from the cursor,
        // which chooses the shape.
        if (this.posX != Integer.MIN_VALUE && cursor != null) {
            if ((auraVariant = cursor.getLayer()) != 0) {
                int colorOffset = 0;
                boolean isEnemy = false;

                // Kinds 12 and 51 always use colour offset 6; other kinds use 3 when threatened
                // and 0 otherwise.
                if (GameEngine.currentTarget.kind == 12 || GameEngine.currentTarget.kind == 51) {
                    isEnemy = true;
                }

                if (!isEnemy) {
                    if (GameEngine.currentTarget.isThreatened()) {
                        colorOffset = 3;
                    }
                } else {
                    colorOffset = 6;
                }

                // The pulse counter cycles through three colours in each group. For example,
                // offset 3 with counter 7 gives index 3+7%3=4.
                final int colorIdx = colorOffset + this.byteStats[2] % 3;
                g.setColor(Palette.colors[colorIdx]);
                final byte halfWidth = this.byteStats[0];
                int halfHeight = this.byteStats[1];
                // The radius is never below 10 px.
                final int radius = Math.max(Math.max(halfWidth, halfHeight), 10);

                // Layer 1 draws an ellipse half as tall as it is wide.
                if (auraVariant == 1)
                    halfHeight = radius >> 1;
                int radiusX;
                int radiusY;
                // The radius grows by the counter for 0..3 and shrinks back for 4..8. For example,
                // a counter of 6 adds 8-6=2.
                if (this.byteStats[2] < 4) {
                    radiusX = radius + this.byteStats[2];
                    radiusY = halfHeight + this.byteStats[2];
                } else {
                    radiusX = radius + (8 - this.byteStats[2]);
                    radiusY = halfHeight + (8 - this.byteStats[2]);
                }
                if (auraVariant == 1) {
                    g.drawArc(this.posX - GameEngine.viewLeft - radiusX, this.posY - GameEngine.viewTop - radiusY, radiusX << 1, radiusY << 1, 0, 360);
                } else if (auraVariant == 2) {
                    final SpriteSheet sheet;
                    sheet = GameEngine.sprites[11];
                    // Three frames are cycled from elapsed time; frames 16..18 are used when
                    // threatened and 13..15 otherwise.
                    int frame = 16 + (int) (GameEngine.tickCounter % 3L);
                    if (!GameEngine.currentTarget.isThreatened())
                        frame -= 3;
                    // The four corner frames are drawn at the box corners, and each one passes a
                    // different last argument to drawFrame.
                    sheet.drawFrame(frame, (this.posX - radiusX - GameEngine.viewLeft), (this.posY - radiusY - GameEngine.viewTop),
                            0);
                    sheet.drawFrame(frame, (this.posX + radiusX - GameEngine.viewLeft), (this.posY - radiusY - GameEngine.viewTop),
                            4);
                    sheet.drawFrame(frame, (this.posX - radiusX - GameEngine.viewLeft), (this.posY + radiusY - GameEngine.viewTop),
                            2);
                    sheet.drawFrame(frame, (this.posX + radiusX - GameEngine.viewLeft), (this.posY + radiusY - GameEngine.viewTop),
                            3);
                }
            }
        }
    }

    private void updateTriggerZone() {
        // Region checks are skipped for flag bit 8, for game modes 1 and 2, and for a mode-0
        // region in state 3.
        if ((this.flags & 8) != 0 || GameEngine.playMode == 1 || GameEngine.playMode == 2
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
                    this.setZoneState(4);
                } else {
                    this.setZoneState(3);
                }

                this.fireZoneEvent(false);
            }
        } else if (this.state != 2) {
            // Modes 1 and 2 re-arm on every entry, and mode 0 fires only while it has not reached
            // state 4. Entering moves to state 2 and fires the event in shortStats[4].
            if (this.shortStats[3] == 2 || this.shortStats[3] == 1
                    || (this.shortStats[3] == 0 && this.state != 4)) {
                this.setZoneState(2);
                this.fireZoneEvent(true);
            }
        } else if (this.shortStats[3] == 2) {
            // Mode 2 fires its entry event again on every tick spent inside.
            this.fireZoneEvent(true);
        }
    }

    private void fireZoneEvent(final boolean entering) {
        if (entering) {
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
                GameEngine.scriptVm.spawnFrame(eventId, extraData, extraCount);
            }
        } else {
            short eventId;
            if ((eventId = this.shortStats[6]) > 0) {
                int[] extraData = null;
                int extraCount = 0;
                int dataEnd;
                // The exit event receives intStats[shortStats[5] .. shortStats[0]-1]. For example,
                // with shortStats[5]=2 and shortStats[0]=5 it gets intStats[2..4] with count 3,
                // and it gets null with count 0 when nothing remains.
                if ((dataEnd = this.shortStats[0]) > 0 && (extraCount = dataEnd - this.shortStats[5]) > 0) {
                    extraData = new int[extraCount];
                    for (int i = 0; i < extraCount; i++) {
                        extraData[i] = this.intStats[i + this.shortStats[5]];
                    }
                }
                GameEngine.scriptVm.spawnFrame(eventId, extraData, extraCount);
            }
        }
    }

    private void setZoneState(final int newState) {
        // Setting the state it already has changes nothing.
        if (this.state == newState) {
            return;
        }

        this.state = newState;
    }


/*
 * initProjectile fills the intStats slots from a kind number and a start and end point, and
 * updateProjectile then runs once per frame: it moves the projectile, traces its path through
 * GameEngine, applies any hit to the struck object, and then either spawns impact visuals and
 * removes itself or drops trail sprites. intStats must already be allocated.
 */
    /*
     * flags: bit field tested by updateProjectile: 0x40 skips everything after the animation step, 0x80 is set on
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
     * Sets up a projectile: speed, tuning values, animation and sound by kind.
     */
    public final void initProjectile(int kind, int startX, int startY, int startZ,
                                    int endX, int endY, int endZ, int ownerId) {
        // damage and stunAmount end up in intStats[2] and intStats[3], and bonusAmount in
        // intStats[15]; any kind without a case, such as 4 or 5, keeps speed 0, so the scale
        // factor's numerator is 0 and the shot has no velocity.
        int damage = 0;
        int stunAmount = 0;
        int dx = endX - startX;
        int dy = endY - startY;
        int dz = endZ - startZ;
        int speed = 0;
        int bonusAmount = 0;

        // Speed and tuning values per kind
        switch (kind) {
            case 0:
                speed = 35;
                break;
            case 1:
                speed = 35;
                damage = 20;
                stunAmount = 10;
                bonusAmount = 5;
                break;
            case 2:
                speed = 35;
                damage = 0;
                stunAmount = 30;
                // Raised with the attack level
                if (GameEngine.attackLevel >= 600) {
                    // Thresholds are checked highest first, so level 650 gives 30 + 40 = 70, level
                    // 450 gives 50, and anything below 400 stays at 30.
                    stunAmount += 40;
                } else if (GameEngine.attackLevel >= 400) {
                    stunAmount += 20;
                }
                bonusAmount = 0;
                break;
            case 3:
                speed = 35;
                damage = 10;
                stunAmount = 40;
                bonusAmount = 2;
                break;
            case 6:
                speed = 35;
                bonusAmount = 5;
                break;
            case 8:
                speed = 35;
                damage = 0;
                stunAmount = 40;
                bonusAmount = 1;
                break;
            case 9:
                speed = 35;
                bonusAmount = 5;
                break;
            case 12:
                // Only a kind 12 shot from owner 16000 at attack level 100 or more gets speed 13;
                // every other kind 12 shot moves at 11.
                if (ownerId == 16000 && GameEngine.attackLevel >= 100) {
                    speed = 13;
                } else {
                    speed = 11;
                }
                damage = 5;
                stunAmount = 5;
                bonusAmount = 0;
                break;
            case 13:
                speed = 15;
                damage = 10;
                stunAmount = 5;
                bonusAmount = 0;
                break;
            case 14:
                speed = 35;
                damage = 50;
                stunAmount = 15;
                bonusAmount = 5;
                break;
            case 15:
                speed = 35;
                damage = 0;
                stunAmount = 80;
                bonusAmount = 3;
                break;
            case 16:
            case 30:
                speed = 35;
                break;
            case 17:
                speed = 35;
                damage = 100;
                stunAmount = 8;
                bonusAmount = 10;
                break;
            case 18:
                speed = 35;
                damage = 15;
                stunAmount = 15;
                bonusAmount = 0;
                break;
            case 20:
                speed = 35;
                break;
            case 21:
                // Kinds 21 and 22 launch slowly and are later given intStats[11] = -32, so their
                // height keeps falling under the per-frame acceleration in updateProjectile.
                speed = 8;
                damage = 15;
                stunAmount = 1;
                break;
            case 22:
                speed = 8;
                damage = 5;
                stunAmount = 1;
                break;
            case 23:
                speed = 15;
                damage = 5;
                stunAmount = 1;
                bonusAmount = 0;
                break;
            case 25:
                speed = 13;
                damage = 15;
                stunAmount = 1;
                bonusAmount = 5;
                break;
            case 26:
                speed = 35;
                bonusAmount = 10;
                break;
            default:
                break;
        }

        // Start and end coincide: pick a random direction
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

        // Velocity in fixed point with 6 fractional bits
        int normalizeFactor = (speed << 6 << 6) / (GameEngine.isqrt(dx * dx + dy * dy << 6) << 3);

        // The factor is (speed << 12) divided by eight times isqrt of the squared offset shifted
        // left 6, which works out to about speed * 64 / distance. For speed 35 and an offset of 3
        // and 4, the squared term is 1600; if isqrt gives 40, the divisor is 320 and the factor is
        // 143360 / 320 = 448. That gives velX = 1344 and velY = 1792, i.e. 21 and 28 pixels per
        // frame, a step of length 35. dz uses the same factor, so vertical speed scales with
        // horizontal distance.
        int velX = dx * normalizeFactor;
        int velY = dy * normalizeFactor;
        int velZ = dz * normalizeFactor;

        // Fill in the projectile's slots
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
        stats[8] = (short) velX;
        stats[9] = (short) velY;
        stats[10] = (short) velZ;
        this.spriteIndex = 0;
        stats[2] = damage;
        stats[3] = stunAmount;
        stats[13] = 0;
        stats[15] = bonusAmount;

        // Animation, trace value and sound per kind
        switch (kind) {
            case 0:
                startAnimation(0);
                // updateProjectile passes slot 4 to GameEngine.traceRay every frame, so each kind picks the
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
                // Slot 11 is added to slot 12 every frame in updateProjectile, and slot 12 to the height, so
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
     * Moves the projectile one frame and tests it for hits.
     */
    private void updateProjectile() {
        // The animation advances before the 0x40 check, so a sprite with that flag keeps animating
        // while skipping movement, tracing, hits and trails.
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }
        int[] stats = this.intStats;
        int type = stats[0];

        // Movement
        stats[5] += stats[8];
        // Each frame moves the position by the full velocity in 1/64-pixel units, before any
        // vertical acceleration is applied.
        stats[6] += stats[9];
        stats[7] += stats[10];

        // Vertical acceleration
        if (stats[11] != 0) {
            // Acceleration builds up in slot 12 and is applied after the normal vertical step:
            // with -32 per frame, slot 12 reads -32, -64 and -96 over three frames, lowering the
            // height by 192 units (3 pixels) on top of the step from slot 10.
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

        // The owner carries flag 0x80 while the traces run
        Sprite shooter = GameEngine.findUnitById(stats[1]);
        // When the owner is found, 0x80 is ORed into its flags only for the two traces, and the
        // saved flags are written back afterwards, so any 0x80 bit it already had survives.
        int savedFlags = 0;
        if (shooter != null) {
            savedFlags = shooter.flags;
            shooter.flags |= 0x80;
        }
        // hit is 2 when traceRay reports a hit on the segment, otherwise 1 when traceLine does,
        // otherwise 0; traceLine is called only if traceRay returned false.
        int hit = GameEngine.traceRay(oldX, oldY, this.posX, this.posY, stats[4]) ? 2
                : GameEngine.traceLine(oldX, oldY, this.posX, this.posY, 1) ? 1 : 0;
        if (shooter != null) {
            shooter.flags = savedFlags;
        }

        int impactX = this.posX;
        // The screen y is the ground y lifted by the height in pixels: posY 200 with height 640
        // (10 pixels) gives impactY = 190.
        int impactY = posY - (stats[7] >> 6);
        Sprite hitObject = null;

        // The flight ends on either trace result or once the height drops below zero; only a
        // traceRay hit can affect another object.
        if (hit != 0 || this.intStats[7] < 0) {
            if (hit == 2) {
                // GameEngine.hitIndex is read right after traceRay returned true, with no other
                // engine call in between.
                hitObject = GameEngine.objects[GameEngine.hitIndex];
                Sprite owner = GameEngine.findUnitById(this.intStats[1]);
                // sameSide becomes 1 when owner and target match one of the listed flag pairs. In
                // that case the traceRay hit is ignored and end stays false, so the projectile
                // keeps flying and leaves a trail this frame.
                int sameSide = 0;
                // A shooter that has died or been removed has no flags to compare, so the hit counts.
                int ownerFlags = owner != null ? owner.flags : 0;
                if ((ownerFlags & 0x2000) != 0 && (hitObject.flags & 0x2000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x2000) != 0 && (hitObject.flags & 0x8000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x8000) != 0 && (hitObject.flags & 0x2000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x20000) != 0 && (hitObject.flags & 0x20000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x20000) != 0 && (hitObject.flags & 0x10000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x10000) != 0 && (hitObject.flags & 0x20000) != 0) {
                    sameSide |= 1;
                }
                if ((ownerFlags & 0x10000) != 0 && (hitObject.flags & 0x10000) != 0) {
                    sameSide |= 1;
                }

                // Only a target on another side counts as hit
                if (sameSide == 0) {
                    // The pixel position is rolled back to before the step, so takeHit and
                    // the bonus spawn below see the earlier point; slots 5 and 6 keep the advanced
                    // values, but the sprite is removed this frame anyway.
                    this.posX = oldX;
                    posY = oldY;

                    // The target receives the projectile kind, its first tuning value and the
                    // projectile itself.
                    hitObject.takeHit(this.intStats[0], this.intStats[2], this);

                    // This extra step needs a kind 12 target, selected flag 8 and an owner of kind
                    // 0; projectile kinds 12 and 13 queue an effect, and every other kind adds
                    // active key 8.
                    if (hitObject.kind == 12 && GameEngine.isHintPending(8) && owner != null && owner.kind == 0) {
                        if (type != 12 && type != 13) {
                            GameEngine.markHintFinished(8);
                        } else {
                            GameEngine.startHint(8, 585, 0);
                        }
                    }
                    // Impact visuals are placed at the target's position, lifted by the
                    // projectile's current height, not where the trace stopped.
                    end = true;
                    impactX = hitObject.posX;
                    impactY = hitObject.posY - (stats[7] >> 6);
                    // A bonus needs owner 16000, a positive slot 15, a target with any bit of
                    // 0xce000, and either no 0x2000 bit on the target or isGuarding false. The
                    // spawned actor sits 52 pixels above the rolled-back point, and slot 15 sets
                    // both its value and the resource amount.
                    if (stats[1] == 16000 && stats[15] > 0 && (hitObject.flags & 0xce000) != 0
                            && ((hitObject.flags & 0x2000) == 0 || !hitObject.isGuarding())) {
                        Sprite bonus = GameEngine.newActor(13);
                        bonus.initLabel(this.posX, posY - 52, 10, 316);
                        bonus.setLabelSuffix(-1, 1, this.intStats[15]);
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

        // Every ending spawns its impact visual at impactX and impactY, then removes the projectile
        // and returns, so no trail is left on the final frame.
        if (end) {
            // Impact visuals
            switch (type) {
                case 0: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 42, 43);
                    GameEngine.addActor(effect);
                    break;
                }
                case 1:
                case 3:
                case 15: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 87, 88);
                    GameEngine.addActor(effect);
                    break;
                }
                case 2: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 38, 39);
                    GameEngine.addActor(effect);
                    break;
                }
                case 6: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 96, 7);
                    GameEngine.addActor(effect);
                    break;
                }
                case 8: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 11, 10);
                    GameEngine.addActor(effect);
                    break;
                }
                case 9:
                case 16:
                case 26:
                case 30: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 8, 9);
                    GameEngine.addActor(effect);
                    break;
                }
                case 12: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 30, 31);
                    GameEngine.addActor(effect);
                    break;
                }
                case 13:
                case 23: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 34, 35);
                    GameEngine.addActor(effect);
                    break;
                }
                // Kind 14 always makes the impact effect, but makes the fragment burst only when a
                // target was actually struck.
                case 14: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 42, 43);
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

                        // Fragments spreading in 16 directions
                        for (int i = 0; i < 16; i++) {
                            // Each of the 16 fragments gets a fresh unit index stored at
                            // shortStats[3 + 3i]; if findUnitById returns null for it, the two
                            // step entries of that fragment are not written.
                            int index = GameEngine.allocateUnit(5);
                            burst.shortStats[3 + i * 3] = (short) index;

                            Sprite fragment = GameEngine.findUnitById(index);
                            if (fragment != null) {
                                fragment.spriteIndex = 0;
                                fragment.startAnimation(76);
                                fragment.posX = burst.posX;
                                fragment.posY = burst.posY;

                                // The sin and cos results are divided by 65536, and the y offset
                                // is then doubled and quartered, which halves it. For radius 60
                                // and a cos value of 65536, the y offset is 60 * 2 / 4 = 30 and
                                // the stored y step is 30 / 8 = 3.
                                int endX = burst.posX + radius * GameEngine.sin(i * 22) / 65536;
                                int endY = burst.posY + (radius * GameEngine.cos(i * 22) / 65536 << 1) / 4;

                                // Each step is one eighth of the offset, truncated toward zero by
                                // integer division and cast to short.
                                burst.shortStats[3 + i * 3 + 1] = (short) ((endX - burst.posX) / 8);
                                burst.shortStats[3 + i * 3 + 2] = (short) ((endY - burst.posY) / 8);
                            }
                        }
                        GameEngine.addActor(burst);
                    }
                    break;
                }
                case 17: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 103, 104);
                    GameEngine.addActor(effect);
                    break;
                }
                case 18: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 46, 47);
                    GameEngine.addActor(effect);
                    break;
                }
                case 20: {
                    Sprite effect = GameEngine.newActor(200);
                    effect.initParticleBurst(impactX, impactY, 96, 92);
                    GameEngine.addActor(effect);
                    break;
                }
                case 21: {
                    Sprite debris;
                    // Below ground a different effect is spawned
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
                    debris.posX = impactX;
                    debris.posY = impactY;
                    GameEngine.addActor(debris);
                    break;
                }
                case 22: {
                    Sprite debris = GameEngine.newActor(5);
                    debris.flags |= 0x1800;
                    debris.spriteIndex = 0;
                    debris.startAnimation(21);
                    debris.posX = impactX;
                    debris.posY = impactY;
                    GameEngine.addActor(debris);
                    break;
                }
                // Kind 25 marks the area at the impact point when below ground, and at impactY + 40
                // otherwise.
                case 25:
                    if (this.intStats[7] < 0) {
                        spawnMinion(impactX, impactY);
                        break;
                    }
                    spawnMinion(impactX, impactY + 40);
                    break;
                default:
                    break;
            }
            // Every case above breaks to here, so removal happens exactly once for any finished
            // flight.
            GameEngine.removeActor(this);
            return;
        }

        // Trails while in flight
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

/*
 * initMinion and spawn set up a kind-31 minion. Then come a ring effect (castRing) that pushes linked
 * units and hits everything in a radius, a ranged or melee shooter (updateShooter), a pickup that
 * arcs to a landing point and pays out on player contact (init, updatePickup), and a grabber that
 * circles a bound sprite and leaps at enemies (initGrabber, updateGrabber, setGrabberState).
 */

    /*
     * byteStats, shortStats and intStats: generic per-behaviour storage. The shooter, pickup, ring and grabber code each give these
     * slots their own meaning, so only read a slot through the behaviour that wrote it.
     */
    /*
     * TBL_ENEMY_TIMINGS: read in the grabber catch test: row byteStats[8] of the caught sprite, and the difference of
     * its columns 1 and 2.
     */
    /*
     * TBL_GRABBER_LEAP_STEPS: gives the grabber's animation step for each leap phase, indexed by phase/16. The phase is
     * clamped to 180, so the index stays in 0..11.
     */

    /**
     * Gives every stat its default value on fresh byteStats and shortStats arrays, so nothing from
     * an earlier use of this object survives. Java's % keeps the sign of the dividend, so
     * nextInt() % 10 lies in -9..9. byteStats[3] therefore ends in 21..39 and byteStats[4] in
     * 1..19.
     */
    private void initMinion() {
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
        drawLayer = 1;
        target = null;
    }

    /**
     * Resets through initMinion, then records the spawn point in shortStats[0..1] and the type in
     * byteStats[0], and zeroes the two random stats initMinion drew.
     */
    private void spawn(int x, int y, int type) {
        initMinion();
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
        setMinionState(4);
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
            int linkCount = 16;
            for (int i = 0; i < linkCount; i++) {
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
            int hitKind = 24;
            int hitDamage = 30;
            // The temporary effect is added before the loop because takeHit is given it as
            // the source of the hit. It is removed again once every target is processed.
            Sprite hitEffect = GameEngine.newActor(11);
            hitEffect.spriteIndex = 0;
            hitEffect.intStats[0] = hitKind;
            hitEffect.intStats[1] = intStats[0];
            hitEffect.intStats[3] = 10;
            GameEngine.addActor(hitEffect);
            // Skips objects with any of bits 0x480 set or none of bits 0xe000 set, kinds 35 and
            // 51, and kind 12 objects with bit 0x10 in byteStats[16].
            for (int idx = GameEngine.firstInteractiveActor; idx < GameEngine.actorCount; idx++) {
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
                    GameEngine.objects[idx].takeHit(hitKind, hitDamage, hitEffect);
                }
            }
            GameEngine.removeActor(hitEffect);
        } else {
            int linkCount = 16;
            for (int i = 0; i < linkCount; i++) {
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
    private void updateShooter() {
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
        if (!isOnScreen()) {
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
                    target = enemy;
                    changeShooterState(1);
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
                if (GameEngine.playMode == 3 && target == GameEngine.player) {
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
                                int[] hitStart = GameEngine.sprites[spriteIndex].anchorPoint(meleeFrame, posX, posY, 0);
                                meleeFx.initProjectile(22, hitStart[0], hitStart[1] + 30, 30,
                                        meleeTarget.posX, meleeTarget.posY, 70, actorId);
                                GameEngine.addActor(meleeFx);
                                if (meleeTarget.kind == 12) {
                                    meleeTarget.reactToAttack(meleeFx);
                                }
                            }
                            shortStats[2] = (short) animStep;
                        }
                    }
                } else if (byteStats[2] == 0 && animStep == 1 && shortStats[2] != animStep) {
                    shortStats[2] = (short) animStep;
                    Sprite rangedTarget = target;
                    if (rangedTarget != null) {
                        faceTarget(rangedTarget);
                        animId = 5 + getFacing();
                        Sprite rangedFx = GameEngine.newActor(11);
                        rangedFx.initProjectile(21, posX, posY, 40,
                                rangedTarget.posX, rangedTarget.posY, 70, actorId);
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
     * to posY+6, or null when flag bit 0x400 is set. The result is the shared GameEngine.scratchRect
     * array, so use it before anything fills that array again.
     */
    private int[] getShooterBox() {
        if ((flags & 0x400) != 0) {
            return null;
        }
        return GameEngine.setRect(GameEngine.scratchRect, posX - 23, posY - 11, 46, 17);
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
                shortStats[2] = -1;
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

    lifetime) {

        spriteIndex = 14;

        byteStats[0] = (byte) type;

        // updatePickup counts this value down during phase 1. A positive value makes the pickup
        // vanish when it reaches zero; zero or less means it never times out.
        byteStats[1] = (byte) lifetime;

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

        drawLayer = 1;

    }

    /**
     * Runs the pickup through three phases in byteStats[2]: 0 flies to the landing point, 1 waits
     * for the player to touch it, 2 removes it once the vanish animation ends.
     */
    private void updatePickup() {

        advanceAnimation();

        if ((flags & 0x40) != 0) { // dead

            return;

        }

        if (byteStats[2] == 0) {

            intStats[0]++;

            int trailIndex;

            // The flight takes four steps. x moves linearly by intStats[0]/4 of the way, and y
            // also gets 40 times the sine of 180 + 45·step (sine scaled by 65536).
            if (intStats[0] <= 4) {

                int sine = GameEngine.sin(180 + 180 * intStats[0] / 4);

                // At step 2 the angle is 270, sin is -65536 and the offset is -40. At step 4 the
                // angle is 360, the offset is 0, and the pickup lands exactly on the destination.
                int lift = 40 * sine / 65536;

                posX = (int) (shortStats[1]) + (((int) (
                                (shortStats[9])) - (int) (shortStats[1])) *
                                intStats[0]) / 4;

                posY = shortStats[2] + lift + ((int)
                        shortStats[10] - (int) shortStats[2]) * intStats[0] / 4;

                // Steps 1 to 3 record their positions as trail points in shortStats[3..8], two
                // slots per step.
                if (intStats[0] < 4) {

                    trailIndex = intStats[0] - 1;

                    shortStats[3 + (trailIndex << 1)] = (short) posX;

                    shortStats[4 + (trailIndex << 1)] = (short) posY;

                }

                return;

            }

            // On the fifth call the flight is over. The phase becomes 1 and the pickup waits for
            // the player from the next frame on.
            byteStats[2] = (byte) 1;

        } else if (byteStats[2] == 1) {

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

                int[] playerBox = new int[4];

                GameEngine.setRect(playerBox, GameEngine.player.posX - 1, GameEngine.player.posY - 1, 3, 3);

                int[] pickupBox;

                // Type 35 is tested with a 60-by-60 box from (posX-20, posY-75) instead of its
                // usual bounds.
                if (byteStats[0] == 35) {

                    pickupBox = GameEngine.setRect(GameEngine.scratchRect, posX - 20,

                            posY - 75, 60, 60);

                } else {

                    pickupBox = getBounds();

                }

                // On contact the pickup switches to its vanish animation and plays sound 1. It
                // shows a popup with this type's icon 52 above the player, then pays the amount
                // through addResource for any type 0 or above.
                if (GameEngine.intersects(pickupBox, playerBox)) {

                    animId = 6;

                    byteStats[2] = (byte) 2;

                    GameEngine.playSound(1);

                    Sprite popup = GameEngine.newActor(13);

                    popup.initLabel(GameEngine.player.posX, GameEngine.player.posY - 52, 10,

                            GameEngine.itemNameIds[byteStats[0]]);

                    popup.setLabelSuffix(-1, 1, byteStats[3]);

                    GameEngine.addActor(popup);

                    // A shortStats[0] of -1 means no state value to clear; any other value is
                    // reset to 0 through GameEngine.startScript.
                    if (shortStats[0] != -1) {

                        GameEngine.startScript(shortStats[0], 0);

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
            dust.drawLayer = 2;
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
                                    for (int idx = 0; idx < GameEngine.actorCount; idx++) {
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
                animStep = TBL_GRABBER_LEAP_STEPS[intStats[10] >> 4];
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
                        if (caught.kind == 0 && caught.isShieldUp()) {
                            setGrabberState(3);
                            return;
                        }
                        // The grab animation data in intStats[13..16] is recorded only when the
                        // target is not a shielded kind 0 and, for kind 12, only within the
                        // TBL_ENEMY_TIMINGS limit. takeHit is called in every case.
                        if ((caught.kind != 0 || !caught.isArmored())
                                && (caught.kind != 12 || caught.byteStats[15] <= TBL_ENEMY_TIMINGS[caught.byteStats[8]][1]
                                        - TBL_ENEMY_TIMINGS[caught.byteStats[8]][2])) {
                            intStats[13] = 10;
                            intStats[14] = GameEngine.sprites[spriteIndex].getStepCount(intStats[13]);
                            intStats[15] = caught.posX;
                            intStats[16] = posY - intStats[0];
                        }
                        caught.takeHit(12, 6, this);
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
                    dust.drawLayer = 2;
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
                intStats[7] = (intStats[7] + 360) % 360;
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
    private static void setGrabberDetailShown(boolean on) {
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

/*
 * updateMinion is paired with setMinionState, and updateLeaper with setLeaperState. Each update
 * method runs a despawn countdown and cooldowns kept in byteStats, reacts to touching its target,
 * then dispatches on state. Movement walks toward a destination in shortStats or follows a
 * fixed-point arc in intStats; initMinion or init must run first, since they allocate the arrays.
 */
	/*
	 * kind: read on the target sprite to choose which retreat test applies: 0 checks isShieldUp, 9
	 * checks byteStats[9], 12 checks byteStats[15] against TBL_ENEMY_TIMINGS.
	 */
	/*
	 * state: current behaviour state. It is set to 0x80000000 just before a setter call so that the
	 * setter's equal-state guard cannot skip re-entering the same state.
	 */
	/*
	 * byteStats: [0] variant (damage amount, and whether minionCount drops on removal), [1] despawn
	 * armed, [2] despawn countdown, [3] and [4] cooldown ticks. shortStats holds the walk
	 * destination, and intStats holds the leap arc.
	 */
	/*
	 * target: sprite being chased or attacked. isTouchingEnemy and overlapsEnemy dereference it, so
	 * callers check it for null first.
	 */
	/*
	 * minionCount: shared across all instances. It is decremented on death in movement state 9, and in combat
	 * only when byteStats[0] is 1.
	 */

/**
 * Flag 16 skips the whole tick. Flag 64 still lets the animation advance but stops all behaviour.
 */
private void updateMinion()
{
	if ((flags & 16) != 0)
		return;
	advanceAnimation();
	if ((flags & 64) != 0)
		return;
	// State 4 is exempt from the despawn countdown.
	if (state != 4)
		if (!isOnScreen())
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
			if (self.target.kind == 0 && self.target.isShieldUp() || self.target.kind == 9 && self.target.byteStats[9] > 20 || self.target.kind == 12 && self.target.byteStats[15] > TBL_ENEMY_TIMINGS[self.target.byteStats[8]][1] - TBL_ENEMY_TIMINGS[self.target.byteStats[8]][2])
			{
				int[] offsets;
				offsets = (new int[] {-5, 0, 5});
				short[] spot;
				if ((spot = self.findSpotAlongAngles(50, self.target, offsets, false)) != null)
				{
					self.setDestination(spot[0], spot[1]);
					self.posX = spot[0]; self.posY = spot[1];
				}
				self.setMinionState(8);
			}
			else if (self.state != 6 && self.state != 7 && self.state != 10 && (self.target.kind == 0 && self.target.state != 8 || self.target.kind == 12 && self.target.state != 8 || self.target.kind == 9 && self.target.state != 8 && self.target.hasHealthBar()))
				if (self.target == GameEngine.player && GameEngine.playMode == 3)
					self.setMinionState(1);
				else
					self.setMinionState(6);
	switch (state)
	{
		case 3:
		default:
			break;

		case 2:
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
					int distance = self1.distanceBand(self1.target, 16, Settings.midRange, Settings.farRange) <= 1? 16 : Settings.midRange;
					int[] offsets;
					if(distance == 16)
						offsets = (new int[] {-5, 0, 5});
					else
						offsets = (new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60});
					short[] spot;
					if ((spot = self1.findSpotAlongAngles(distance, self1.target, offsets, false)) != null)
					{
						// nextInt() % 10 lies in -9..9, so this cooldown falls between 21 and 39
						// ticks.
						self1.byteStats[3] = (byte)(30 + GameEngine.random.nextInt() % 10);
						self1.setDestination(spot[0], spot[1]);
						self1.state = 0x80000000;
						self1.setMinionState(2);
					}
				}
				// moveToward reports false on arrival or when blocked. Either way a random delay
				// of 1..19 ticks is set and the sprite idles.
				if (!self1.moveToward(3))
				{
					self1.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self1.setMinionState(1);
				}
			} else
			{
				self1.setMinionState(1);
				self1.setDestination((short)self1.posX, (short)self1.posY);
			}
			break;
		}

		case 4:
		{
			final Sprite self2 = this;
			// With flag 0x20 the sprite steps 2 per tick and ignores the result. Otherwise it
			// idles once active again, or when moveToward(3) stops.
			if ((flags & 0x20) != 0)
			{
				self2.moveToward(2);
			}else
			{
				if (self2.isOnScreen())
					self2.setMinionState(1);
				else
				if (!self2.moveToward(3))
				{
					self2.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self2.setMinionState(1);
				}
			}
			break;
		}

		case 5:
		{
			final Sprite self3 = this;
			// Turn state started by setMinionState. It returns to idle after the turning animation, so
			// the state originally requested is not resumed.
			if (self3.isAnimFinished())
				self3.setMinionState(1);
			break;
		}

		case 1:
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
					int distance = self4.distanceBand(self4.target, 16, Settings.midRange, Settings.farRange) <= 1? 16 : Settings.midRange;
					int[] offsets;
					if(distance == 16)
						offsets = (new int[] {-5, 0, 5});
					else
						offsets = (new int[] {60, 45, 30, 15, 0, -15, -30, -45, -60});
					short[] spot;
					if ((spot = self4.findSpotAlongAngles(distance, self4.target, offsets, false)) != null)
					{
						self4.setDestination(spot[0], spot[1]);
						self4.setMinionState(2);
					}
				}
			break;
		}

		case 6:
		{
			final Sprite self5 = this;
			// Attack sequence 6 to 7 to 10 to 1. It stops at idle against the player in playMode 3
			// or when the target is gone.
			if (self5.isAnimFinished())
				if (self5.target == null || self5.target == GameEngine.player && GameEngine.playMode == 3)
					self5.setMinionState(1);
				else
					self5.setMinionState(7);
			break;
		}

		case 7:
		{
			final Sprite self6 = this;
			if (self6.isAnimFinished())
				self6.setMinionState(10);
			break;
		}

		case 8:
		{
			final Sprite self7 = this;
			if (self7.isAnimFinished())
			{
				// One random value feeds both cooldowns, so they end on the same tick.
				int rnd = GameEngine.random.nextInt() % 10;
				self7.byteStats[3] = (byte)(30 + rnd);
				self7.byteStats[4] = (byte)(30 + rnd);
				self7.setMinionState(1);
			}
			break;
		}

		case 9:
		{
			final Sprite self8 = this;
			if (self8.isAnimFinished())
			{
				// Dying state: the shared count drops before the sprite is removed.
				minionCount--;
				GameEngine.removeActor(self8);
			}
			break;
		}

		case 10:
		{
			final Sprite self9 = this;
			if (self9.isAnimFinished())
			{
				self9.byteStats[3] = (byte)(30 + GameEngine.random.nextInt() % 10);
				self9.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
				setMinionState(1);
			}
			break;
		}
	}
}

/**
 * Equal states return at once. The trailing setDestination and state writes in the callers rely on this
 * guard.
 */
public final void setMinionState(int newState)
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
	// Every transition clears flags 0x1000 and 0x80 and resets drawLayer to 1. Flag 0x400 is then set
	// only for states 0, 3, 4 and 9.
	flags &= ~0x1000;
	flags &= ~0x80;
	drawLayer = 1;
	if (state == 0 || state == 4 || state == 3 || state == 9)
		flags |= 0x400;
	else
		flags &= ~0x400;
	switch (state)
	{
		case 1:
			startAnimation(dir);
			break;

		case 2:
			startAnimation(dir + 2);
			break;

		case 3:
			startAnimation(dir + 2);
			break;

		case 4:
			// The destination becomes the centre of the visible window, computed from the scroll
			// offsets.
			setDestination((short)(GameEngine.viewLeft + Screen.viewWidth / 2), (short)(GameEngine.viewTop + Screen.viewHeight / 2));
			setFacing(GameEngine.viewTop + Screen.viewHeight / 2 - posY <= 0 ? 0 : 2);
			startAnimation((GameEngine.viewTop + Screen.viewHeight / 2 > posY ? 1 : 0) + 2);
			break;

		case 5:
			startAnimation(dir + 16);
			break;

		case 6:
			startAnimation(dir + 4);
			break;

		case 7:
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
				case 0:
					amount = 5;
					break;

				case 1:
					amount = 7;
					break;

				case 2:
					amount = 10;
					break;
			}
			tgt.takeHit(12, amount, this);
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
				spawnedUnit.drawLayer = 1;
				spawnedUnit.startAnimation(71);
			}
			break;
		}

		case 8:
			startAnimation(dir + 16);
			break;

		case 9:
			startAnimation(dir + 14);
			break;

		case 10:
			startAnimation(dir);
			break;
	}
}

private int[] getMinionBox()
{
	// Builds a 30x30 box centred on the sprite.
	return GameEngine.setRect(new int[4], posX - 15, posY - 15, 30, 30);
}

private boolean isTouchingEnemy()
{
	int[] targetBox = new int[4];
	// The target's 16x16 box is tested against this sprite's 30x30 box.
	GameEngine.setRect(targetBox, target.posX - 8, target.posY - 8, 16, 16);
	return GameEngine.intersects(getMinionBox(), targetBox);
}

private boolean moveToward(int stepLength)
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
	if (dist <= stepLength)
		if (canReach(this, shortStats[0], shortStats[1]))
		{
			posX = shortStats[0]; posY = shortStats[1];
			return false;
		}
	int majorAxis = (absX > absY ? absX : absY);
	// step along the larger axis in 1/64 units
	dx = dx * stepLength << 6;
	// The larger axis moves exactly stepLength pixels. For dx 10, dy 5 and stepLength 3: dx =
	// 1920/10 = 192 and dy = 960/10 = 96, so the sprite moves +3 and +1 (1.5 floored).
	dy = dy * stepLength << 6;
	dx /= majorAxis;
	dy /= majorAxis;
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
	drawLayer = 1; state = 2;
	spriteIndex = 19; target = null;
}

private void updateLeaper()
{
	// Unlike updateMinion, the despawn logic has no state exemption. Activity refills the timer
	// but does not arm it; variant 1 is always armed.
	if ((flags & 16) != 0)
		return;
	advanceAnimation();
	if ((flags & 64) != 0)
		return;
	if (!isOnScreen())
	{
		if (byteStats[1] == 1)
			if (byteStats[2] <= 0)
			{
				// Only variant 1 sprites decrement the shared count when removed.
				if (byteStats[0] == 1)
					minionCount--;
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
	Sprite foe;
	// Uses the smaller 10x10 overlapsEnemy box, and skips contact while dying in state 7.
	if ((foe = this.target) != null && self.state != 7)
		if (self.overlapsEnemy())
			if (foe.kind == 0 && foe.isShieldUp() || self.target.kind == 9 && self.target.byteStats[9] > 20 || self.target.kind == 12 && self.target.byteStats[15] > TBL_ENEMY_TIMINGS[self.target.byteStats[8]][1] - TBL_ENEMY_TIMINGS[self.target.byteStats[8]][2])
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
				self.setLeaperState(6);
				int dy = foe.posY > self.posY ? -24 : 24;
				int dx = foe.posX > self.posX ? -24 : 24;
				// Facing 1 or 3 pushes along x and facing 0 or 2 along y. For example, a target to
				// the right gives dx -24, so the sprite is pushed left.
				if (self.getFacing() == 3 || self.getFacing() == 1)
					self.setDestination((short)(self.posX + dx), (short)self.posY);
				else
					if (self.getFacing() == 0 || self.getFacing() == 2)
						self.setDestination((short)self.posX, (short)(self.posY + dy));
			}else
			if (foe.kind == 0 && foe.state != 8 || foe.kind == 12 && foe.state != 8 || foe.kind == 9 && foe.state != 8 && foe.hasHealthBar())
			{
				// Against the player in playMode 3 the sprite resets its cooldowns and idles.
				if (self.target == null || self.target == GameEngine.player && GameEngine.playMode == 3)
				{
					self.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self.setLeaperState(1);
				}
				// Only contact during the leap (state 5) deals damage, with amount 5.
				if (self.state == 5)
					foe.takeHit(12, 5, self);
			}
	switch (state)
	{
		case 1:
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
					self2.setLeaperState(4);
				} else
				if (self2.byteStats[4] <= 0)
				{
					// Otherwise, once byteStats[4] runs out, a new approach spot is searched at 16
					// or Settings.midRange.
					int distance = close? 16 : Settings.midRange;
					final int[] offsets = {60, 45, 30, 15, 0, -15, -30, -45, -60};
					short[] spot;
					if ((spot = self2.findSpotAlongAngles(distance, self2.target, offsets, false)) != null)
					{
						self2.setDestination(spot[0], spot[1]);
						int rnd = GameEngine.random.nextInt() % 10;
						self2.byteStats[3] = (byte)(10 + rnd);
						self2.setLeaperState(2);
					}
				}
			}
			break;
		}

		case 2:
		{
			final Sprite attacker = this;
			Sprite foundTarget1;
			if ((foundTarget1 = foe) != null && attacker.canTarget(foundTarget1))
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
								attacker.setLeaperState(4);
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
						// Forces setLeaperState(2) past its equal-state guard so the walk animation
						// restarts.
						attacker.state = 0x80000000;
						attacker.setLeaperState(2);
					}
				}
				// If the step fails, it idles facing the target. Otherwise the walk animation is
				// restarted whenever the facing has changed.
				if (!attacker.stepToward(3))
				{
					attacker.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					attacker.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					attacker.faceTarget(foundTarget1);
					attacker.setLeaperState(1);
				} else
				if (animId != 4 + getFacing())
					startAnimation(4 + getFacing());
			} else
			{
				// The target is missing or canTarget fails: it idles and clears the destination.
				attacker.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
				attacker.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
				attacker.setLeaperState(1);
				attacker.setDestination((short)attacker.posX, (short)attacker.posY);
			}
			break;
		}

		case 3:
		{
			final Sprite self4 = this;
			if (self4.isAnimFinished())
				self4.setLeaperState(1);
			break;
		}

		case 4:
		{
			final Sprite self8 = this;
			// Wind-up before the leap. It proceeds to state 5 unless the target is gone or is the
			// player in playMode 3.
			if (self8.isAnimFinished())
			{
				if (self8.target == null || self8.target == GameEngine.player && GameEngine.playMode == 3)
				{
					self8.byteStats[4] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self8.byteStats[3] = (byte)(10 + GameEngine.random.nextInt() % 10);
					self8.setLeaperState(1);
					break;
				}
				self8.faceTarget(self8.target);
				self8.setLeaperState(5);
			}
			break;
		}

		case 5:
		{
			final Sprite self5 = this;
			if (foe != null)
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
						self5.setLeaperState(1);
					}else
					if (self5.animId != self5.getFacing())
						self5.startAnimation(self5.getFacing());
				} else
				{
					// On contact, an effect is spawned at the hit object, raised by the current
					// leap height in pixels.
					if (GameEngine.findHitObject(self5.posX, self5.posY, 0))
					{
						final Sprite hit = GameEngine.objects[GameEngine.hitIndex];
						final int hx = hit.posX;
						final int hy = hit.posY;
						final Sprite effect = GameEngine.findUnitById(GameEngine.allocateUnit(5));
						effect.posX = hx; effect.posY = hy - (self5.intStats[2] >> 6);
						effect.spriteIndex = 0; effect.flags |= 0x800;
						effect.drawLayer = 1; effect.startAnimation(83);
					}
					self5.faceTarget(tgt);
					// nextInt() % 15 ranges over -14..14, giving 6..34 ticks.
					self5.byteStats[4] = (byte)(20 + GameEngine.random.nextInt() % 15);
					self5.byteStats[3] = (byte)(20 + GameEngine.random.nextInt() % 15);
					self5.setLeaperState(1);
				}
			}
			break;
		}

		case 6:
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
				self6.setLeaperState(1);
			} else
				self6.stepToward(12);
			break;
		}

		case 7:
		{
			final Sprite self7 = this;
			if (self7.isAnimFinished())
			{
				if (self7.byteStats[0] == 1)
					minionCount--;
				GameEngine.removeActor(self7);
			}
			break;
		}
	}
}

private void setLeaperState(int newState)
{
	// Same reset rules as setMinionState, but flag 0x400 is set for states 0, 3 and 7. There is no turn
	// substitution: animations are chosen by getFacing.
	if (state == newState)
		return;
	state = newState;
	flags &= ~0x1000;
	flags &= ~0x80;
	drawLayer = 1;
	if (state == 0 || state == 3 || state == 7)
		flags |= 0x400;
	else
		flags &= ~0x400;
	switch (state)
	{
		case 1:
			startAnimation(getFacing());
			break;

		case 2:
			startAnimation(4 + getFacing());
			break;

		case 3:
			startAnimation(4 + getFacing());
			break;

		case 4:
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
				int velX = dx * scale;
				int velY = dy * scale;
				int velZ = scale * 30;
				// start position in 1/64 units
				final int[] ints = mover.intStats;
				ints[0] = startX << 6;
				ints[1] = startY << 6;
				// 640 is 10 pixels, the same height at which state 5 treats the leap as landed.
				ints[2] = 640;
				mover.posX = startX;
				mover.posY = startY;
				// The velocities are truncated to short range before storage.
				ints[3] = (short)velX;
				ints[4] = (short)velY;
				ints[5] = (short)velZ;
				ints[6] = -10;
				mover.faceTarget(tgt);
				ints[8] = 1;
				ints[7] = -1;
			}
			startAnimation(getFacing());
			break;
		}

		case 5:
			startAnimation(4 + getFacing());
			break;

		case 6:
			startAnimation(8 + getFacing());
			break;

		case 7:
		{
			// Death: plays animation 12, spawns effect animation 111 at the sprite, and fires
			// event 3 for this slot.
			startAnimation(12);
			Sprite spawned = GameEngine.findUnitById(GameEngine.allocateUnit(5));
			spawned.posX = posX;
			spawned.posY = posY;
			spawned.spriteIndex = 0;
			spawned.flags |= 0x800;
			spawned.drawLayer = 1;
			spawned.startAnimation(111);
			GameEngine.fireEvents(3, actorId, 32);
			break;
		}
	}
}

private boolean overlapsEnemy()
{
	// The target's 16x16 box against a 10x10 box around this sprite: a tighter test than
	// isTouchingEnemy.
	int[] targetBox = new int[4];
	GameEngine.setRect(targetBox, target.posX - 8, target.posY - 8, 16, 16);
	int[] ownBox = new int[4];
	GameEngine.setRect(ownBox, posX - 5, posY - 5, 10, 10);
	return GameEngine.intersects(ownBox, targetBox);
}


/*
 * updateBoss runs once per frame: after the flag checks it advances the animation, tests two overlay
 * frames against the target's box, counts down the timers in shortStats and byteStats and dispatches
 * on state. Minion waves come from TBL_BOSS_WAVES by the wave index in byteStats[3]. getShrunkFrameBox
 * hands back the one shared SpriteSheet.coords array, so use each box before the next call.
 */

    /*
     * minionCount: static, so one count is shared by all instances; state 1 recounts it from the engine's
     * kind-31 objects and state 2 zeroes it.
     */
    // TBL_BOSS_WAVES: pairs of (spawn count, wave timer) per wave.

    // Moves toward shortStats[0..1] by at most maxStep, using 6-bit fixed point.
    private boolean stepToward(int maxStep) {
        // Returns false both on arrival and when blocked, and true only after a partial step.
        // Example with dx=10, dy=-4, maxStep=3: magnitude 10, stepX=1920/10=192,
        // stepY=-768/10=-76. That gives nextX=posX+3, while nextY=posY-2 because >> floors the
        // negative sum.
        int dx = shortStats[0] - posX;
        int dy = shortStats[1] - posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        setFacing(quadrantOf(dx, dy));
        // Snaps straight onto the destination when it is within maxStep by Manhattan distance and
        // testPath reports no obstacle.
        if (dist <= maxStep && !GameEngine.testPath(shortStats[0], shortStats[1], posX, posY, 1)) {
            posX = shortStats[0];
            posY = shortStats[1];
            return false;
        }
        // Scales so the larger axis moves exactly maxStep. The diagonal step can therefore exceed
        // maxStep in Manhattan terms.
        int magnitude = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        int stepX = (dx * maxStep << 6) / magnitude;
        int stepY = (dy * maxStep << 6) / magnitude;
        int nextX = (posX << 6) + stepX >> 6;
        int nextY = (posY << 6) + stepY >> 6;
        if (!GameEngine.testPath(nextX, nextY, posX, posY, 1)) {
            posX = nextX;
            posY = nextY;
            return true;
        }
        return false;
    }

    void setDestination(short x, short y) {
        shortStats[0] = x;
        shortStats[1] = y;
    }

    private void updateBoss() {
        // Flag 0x10 freezes the sprite entirely. Flag 0x40 still lets the animation advance but
        // skips all behaviour below.
        if ((flags & 0x10) != 0) {
            return;
        }
        advanceAnimation();
        if ((flags & 0x40) != 0) {
            return;
        }

        int offsetX, offsetY, k;
        Sprite object;

        if (byteStats[2] != 0) {
            // Uses the fixed point (half width + 101, half height + 80), the same origin that
            // state 3's visibility test and the spawn positions use.
            GameEngine.snapCenterTo(Screen.screenWidth / 2 + 101, Screen.screenHeight / 2 + 80);
        }
        // The overlay held in shortStats[16..18] is tested first, and the one in [11..13] only
        // when the first is active but misses. A target in state 8 is never hit.
        if (target != null && target.state != 8) {
            Sprite other = target;
            Sprite mine = this;
            int[] targetBox = new int[4];
            GameEngine.setRect(targetBox, other.posX - 8, other.posY - 8, 16, 16);
            if (mine.shortStats[16] >= 0) {
                // swordBox is the shared coords array; intersects consumes it before the shieldBox
                // call overwrites it.
                int[] swordBox = mine.getShrunkFrameBox(mine.shortStats[16], mine.shortStats[17], mine.shortStats[14], mine.shortStats[15], 4, 4, 0);
                if (GameEngine.intersects(swordBox, targetBox)) {
                    mine.pushTarget(0);
                    mine.setBackOverlay(52);
                }
                else if (mine.shortStats[11] >= 0) {
                    int[] shieldBox = mine.getShrunkFrameBox(mine.shortStats[11], mine.shortStats[12], mine.shortStats[9], mine.shortStats[10], 0, 0, 0);
                    if (GameEngine.intersects(shieldBox, targetBox)) {
                        mine.pushTarget(0);
                    }
                }
            }
        }
        Sprite mine = this;
        if (byteStats[2] != 0) {
            // Both countdowns clamp at zero. shortStats[25] is the wave timer read by states 3 and
            // 13, so it only runs down while byteStats[2] is nonzero.
            mine.shortStats[25]--;
            if (mine.shortStats[25] < 0) mine.shortStats[25] = 0;
            mine.byteStats[0]--;
            if (mine.byteStats[0] < 0) mine.byteStats[0] = 0;
        }
        // shortStats[13] counts frames down. At zero, frame index [12] advances, wrapping at the
        // group length, and the countdown reloads with that frame's duration. Example: with length
        // 3, frame 2 wraps to 0.
        if (shortStats[11] != -1) {
            SpriteSheet sheet = GameEngine.sprites[mine.spriteIndex];
            mine.shortStats[13]--;
            if (mine.shortStats[13] == 0) {
                mine.shortStats[12]++;
                if (mine.shortStats[12] >= sheet.getStepCount(mine.shortStats[11])) {
                    mine.shortStats[12] = 0;
                }
                mine.shortStats[13] = (short) sheet.frameDuration(mine.shortStats[11], mine.shortStats[12]);
            }
        }
        if (mine.shortStats[16] != -1) {
            SpriteSheet sheet = GameEngine.sprites[mine.spriteIndex];
            mine.shortStats[18]--;
            if (mine.shortStats[18] == 0) {
                mine.shortStats[17]++;
                if (mine.shortStats[17] >= sheet.getStepCount(mine.shortStats[16])) {
                    mine.shortStats[17] = 0;
                }
                mine.shortStats[18] = (short) sheet.frameDuration(mine.shortStats[16], mine.shortStats[17]);
            }
            // byteStats[5] doubles as the pass counter of states 3–8 and is also decremented here
            // whenever overlay [16] is active. While it stays positive, mode 2 slides x left 8 per
            // frame and mode 1 slides it right. Example: mode 1 from x=32 with 14 gives 13 moves,
            // ending at 136, after which sub-animation 51 starts.
            mine.byteStats[5]--;
            if (mine.byteStats[5] > 0) {
                if (mine.byteStats[4] == 2) {
                    mine.shortStats[14] -= 8;
                }
                else if (mine.byteStats[4] == 1) {
                    mine.shortStats[14] += 8;
                }
            }
            else if (mine.byteStats[4] != 0) {
                mine.byteStats[5] = 0;
                mine.byteStats[4] = 0;
                mine.setBackOverlay(51);
            }
            else {
                mine.byteStats[5] = 0;
            }
        }
        // shortStats[4] only eases down toward shortStats[2], one unit per frame; nothing here
        // raises it.
        if (shortStats[4] > mine.shortStats[2]) {
            mine.shortStats[4]--;
        }
        if (mine.byteStats[2] == 2) {
            // Raises shortStats[19] by 24 per frame toward [22]; once within 24, [22] drops to
            // [19]. Example: 10 and 70 go 34, then 58, then [22] becomes 58.
            if (mine.shortStats[22] > mine.shortStats[19] + 24) {
                mine.shortStats[19] += 24;
            }
            else {
                mine.shortStats[22] = mine.shortStats[19];
            }
            mine.byteStats[1]--;
            // When the condition fails, byteStats[1] keeps counting down and wraps as a byte, so
            // the next zero comes 256 frames later.
            if (mine.byteStats[1] == 0 && (mine.byteStats[3] > 0 || (mine.state != 15 && mine.state != 12 && mine.state != 18))) {
                mine.shortStats[19] -= 90;
                mine.shortStats[22] = mine.shortStats[19];
                if (mine.shortStats[19] < 0) {
                    mine.shortStats[19] = 0;
                    // At the clamp, [21] is snapped to zero as well, so the trailing value in the
                    // block below has nothing left to catch up.
                    mine.shortStats[21] = mine.shortStats[19];
                    GameEngine.showAction(318, 1, 289, 1, 2);
                }
                mine.byteStats[1] = 60;
                if (mine.state == 11) {
                    mine.setBossState(16);
                }
            }
            // shortStats[21] trails [19] downward by 2 per frame and jumps up at once. In state
            // 11, catching up picks animation 32 plus the wave index.
            if (mine.shortStats[21] > mine.shortStats[19]) {
                mine.shortStats[21] -= 2;
                if (mine.state == 11 && mine.shortStats[21] <= mine.shortStats[19]) {
                    mine.setFrontOverlay(32 + mine.byteStats[3]);
                }
            }
            else {
                mine.shortStats[21] = mine.shortStats[19];
            }
        }
        switch (state) {
            case 1:
                // Initialises the actor: it is hidden at (-1,-1), the wave is 0 with the timer
                // from TBL_BOSS_WAVES[1], the three stats at [2..4] are set to 100, the player becomes
                // the target, and it then enters state 3.
                mine = this;
                byteStats[2] = 1;
                mine.posX = -1;
                mine.posY = -1;
                mine.byteStats[5] = -1;
                mine.byteStats[3] = 0;
                minionCount = 0;
                for (k = GameEngine.firstInteractiveActor; k < GameEngine.actorCount; k++) {
                    if (GameEngine.objects[k] != null && GameEngine.objects[k].kind == 31) {
                        minionCount++;
                    }
                }
                mine.shortStats[25] = (short) TBL_BOSS_WAVES[(mine.byteStats[3] << 1) + 1];
                mine.shortStats[2] = 100;
                mine.shortStats[3] = mine.shortStats[2];
                mine.shortStats[4] = mine.shortStats[2];
                mine.target = GameEngine.player;
                mine.state = Integer.MIN_VALUE;
                mine.setBossState(3);
                return;
            case 2:
                // Removes every kind-31 object. Because count is left at zero, the resetWave
                // call below always spawns when shortStats[2] is positive.
                state = Integer.MIN_VALUE;
                minionCount = 0;
                for (k = GameEngine.firstInteractiveActor; k < GameEngine.actorCount; k++) {
                    if (GameEngine.objects[k] != null && GameEngine.objects[k].kind == 31) {
                        GameEngine.removeActor(GameEngine.objects[k]);
                    }
                }
                setBossState(11);
                resetWave();
                if (this == GameEngine.currentTarget) {
                    GameEngine.currentTarget = null;
                }
                return;
            case 3:
                mine = this;
                posX = 0;
                mine.posY = 0;
                // A wave ends when its timer expires or no minions remain. Example with a
                // six-entry TBL_BOSS_WAVES: three waves. Moving from index 2 to 3 fails the range test;
                // if minions remain, the index is stepped back to 2 so the next tick retries.
                if (mine.shortStats[25] <= 0 || minionCount == 0) {
                    mine.byteStats[3]++;
                    if (mine.byteStats[3] < TBL_BOSS_WAVES.length >> 1) {
                        mine.spawnMinionWave(TBL_BOSS_WAVES[mine.byteStats[3] << 1]);
                        mine.shortStats[25] = (short) TBL_BOSS_WAVES[(mine.byteStats[3] << 1) + 1];
                        return;
                    }
                    else if (minionCount == 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        // Sets the number of passes through states 4, 7 and 8 before state 5 is
                        // reached.
                        mine.byteStats[5] = (byte) (GameEngine.randomRange(2, 4) - 1);
                        mine.setBossState(4);
                        return;
                    }
                    else {
                        mine.byteStats[3]--;
                    }
                }
                object = mine;
                if (mine.target != null) {
                    offsetX = object.target.posX - (Screen.screenWidth / 2 + 101);
                    offsetY = object.target.posY - (Screen.screenHeight / 2 + 80);
                    // The target must be at least 56 from the centre point horizontally, and
                    // vertically at least 80 above it or 56 below it. Example: with half width
                    // 120, offsetX=70 leaves 50, so the check fails and state 9 starts.
                    boolean visible = (Screen.screenWidth / 2 - Math.abs(offsetX)) >= 56
                            && ((Screen.screenHeight / 2 - Math.abs(offsetY)) >= 80 && offsetY < 0
                                || (Screen.screenHeight / 2 - Math.abs(offsetY)) >= 56 && offsetY >= 0);
                    if (!visible) {
                        object.setBossState(9);
                    }
                }
                return;
            case 4:
                mine = this;
                if (isTouching(target)) {
                    mine.pushTarget(mine.shortStats[5]);
                }
                if (mine.isAnimFinished()) {
                    mine.setBossState(7);
                    return;
                }
                // Covers the [0,1] to [7,8] offset in quarters over 4 frames. Integer division
                // drops remainders: an offset of 10 moves 2 per frame, 8 in all.
                if (mine.timer < 4) {
                    mine.timer++;
                    mine.posX += (mine.shortStats[7] - mine.shortStats[0]) / 4;
                    mine.posY += (mine.shortStats[8] - mine.shortStats[1]) / 4;
                }
                return;
            case 5:
                mine = this;
                if (isTouching(target)) {
                    mine.pushTarget(mine.getFacing());
                }
                if (mine.isAnimFinished()) {
                    mine.setBossState(6);
                    return;
                }
                if (mine.timer < 6) {
                    mine.timer++;
                    mine.posX += (mine.shortStats[7] - mine.shortStats[0]) / 6;
                    mine.posY += (mine.shortStats[8] - mine.shortStats[1]) / 6;
                }
                return;
            case 6:
                mine = this;
                timer++;
                // Waits while timer climbs past 40, then goes to state 8; nothing in this case
                // resets timer.
                if (mine.timer > 40) {
                    mine.setBossState(8);
                }
                return;
            case 7:
            case 8:
                mine = this;
                if (isTouching(target)) {
                    mine.pushTarget(mine.getFacing());
                }
                if (mine.isAnimFinished()) {
                    // Example: state 3 sets the counter to 2. The first return leaves 1 and goes
                    // to state 4, the next leaves 0 and goes to state 5, and after states 6 and 8
                    // it reaches -1. That restarts the waves from 0 when the index equals the wave
                    // count.
                    mine.byteStats[5]--;
                    if (mine.byteStats[5] == 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        mine.setBossState(5);
                        return;
                    }
                    else if (mine.byteStats[5] > 0) {
                        mine.shortStats[5] = (short) mine.pickDirection(0);
                        mine.setFacing(mine.shortStats[5]);
                        mine.setBossState(4);
                        return;
                    }
                    else if (mine.byteStats[3] == TBL_BOSS_WAVES.length >> 1) {
                        mine.byteStats[3] = 0;
                        mine.spawnMinionWave(TBL_BOSS_WAVES[mine.byteStats[3] << 1]);
                        mine.shortStats[25] = (short) TBL_BOSS_WAVES[(mine.byteStats[3] << 1) + 1];
                    }
                    mine.setBossState(3);
                    return;
                }
                else {
                    if (mine.timer < 7) {
                        mine.timer++;
                        // Moves by the reverse of the offset used in states 4 and 5, in sevenths
                        // over 7 frames.
                        mine.posX += (mine.shortStats[0] - mine.shortStats[7]) / 7;
                        mine.posY += (mine.shortStats[1] - mine.shortStats[8]) / 7;
                    }
                    return;
                }
            case 9:
                mine = this;
                if (isAnimFinished()) {
                    mine.setBossState(4);
                }
                return;
            case 10:
                mine = this;
                if (isAnimFinished()) {
                    mine.setBossState(7);
                }
                return;
            case 11:
                mine = this;
                if (minionCount <= 0) {
                    if (mine.byteStats[6] == 1) {
                        mine.byteStats[6] = 0;
                        GameEngine.showTextAt(168, 309);
                    }
                    mine.setBossState(13);
                    // Example: shortStats[2]=20 gives k=10 and a timer of 55; shortStats[2]=100
                    // gives k=-30 and a timer of 95. The overlay then slides left from 144, ending
                    // at 40.
                    k = 5 * (40 - mine.shortStats[2]) / 10;
                    mine.shortStats[25] = (short) (65 - k);
                    mine.byteStats[4] = 2;
                    mine.byteStats[5] = 14;
                    mine.shortStats[14] = 144;
                    mine.setBackOverlay(52);
                    return;
                }
                else if (isWithin(mine.target, 80, mine.posX + 18, mine.posY - 42)) {
                    mine.setBossState(13);
                    mine.shortStats[25] = 10;
                }
                return;
            case 12:
                mine = this;
                if (isAnimFinished()) {
                    mine.byteStats[3]--;
                    // Counts the wave index below zero. At -1, and only when shortStats[24] is not
                    // -1, it clears that engine value and ends in state 18.
                    if (mine.byteStats[3] == -1 && mine.shortStats[24] != -1) {
                        GameEngine.startScript(mine.shortStats[24], 0);
                        mine.setBossState(18);
                        return;
                    }
                    else {
                        mine.setBossState(11);
                    }
                }
                return;
            case 13:
                mine = this;
                // Once the timer is spent, a nearby target leads to state 14; otherwise state 17
                // starts and the wave is reset.
                if (shortStats[25] <= 0) {
                    if (isWithin(mine.target, 80, mine.posX + 18, mine.posY - 42)) {
                        mine.setBossState(14);
                        return;
                    }
                    else {
                        mine.setBossState(17);
                        mine.resetWave();
                    }
                }
                return;
            case 14:
                mine = this;
                if (isAnimFinished()) {
                    mine.setBossState(11);
                    mine.resetWave();
                }
                return;
            case 15:
                mine = this;
                if (isAnimFinished()) {
                    mine.resetWave();
                    mine.setBossState(12);
                }
                return;
            case 16:
                mine = this;
                if (isAnimFinished()) {
                    mine.setBossState(11);
                }
                return;
            case 17:
                mine = this;
                if (isAnimFinished()) {
                    mine.setBossState(11);
                }
        }
    }

    private void pushTarget(int direction) {
        int dx = 0, dy = 0;
        // Maps 0 to dy=+1, 2 to dy=-1, 3 to dx=+1, and every other value, 1 included, to dx=-1.
        if (direction == 0) {
            dy = 1;
        }
        else if (direction == 2) {
            dy = -1;
        }
        else if (direction == 3) {
            dx = 1;
        }
        else {
            dx = -1;
        }
        Sprite walk;
        (walk = GameEngine.newActor(11)).intStats[8] = (short) dx;
        walk.intStats[9] = (short) dy;
        // Hands the new kind-11 actor, carrying the offset in intStats[8..9], to the target.
        target.takeHit(27, 15, walk);
    }

    private boolean isNearTarget() {
        // Measures from a point offset from the overlay position in shortStats[9..10], not from
        // posX/posY.
        return isWithin(target, 45, shortStats[9] + 14, shortStats[10] - 4);
    }

    // Spawns up to n minions at screen edges, never twice in a row at the same edge.
    private void spawnMinionWave(int n) {
        int spawnX, spawnY;
        int edge, k;
        // Spawning happens only while shortStats[2] is at least 40, and count is checked
        // against 7 before each spawn.
        if (shortStats[2] >= 40) {
            edge = 0;
            for (k = 0; k < n && minionCount < 7; k++) {
                int next = GameEngine.randomBelow(4);
                // edge starts at 0, so a first draw of 0 becomes edge 1; the first spawn is never
                // at edge 0.
                if (edge != next) {
                    edge = next;
                }
                else {
                    edge = (next + 1) % 4;
                }
                if (edge == 0) {
                    spawnX = 101;
                    spawnY = 80 + Screen.screenHeight / 2;
                }
                else if (edge == 1) {
                    spawnX = 101 + Screen.screenWidth;
                    spawnY = 80 + Screen.screenHeight / 2;
                }
                else if (edge == 2) {
                    spawnX = 101 + Screen.screenWidth / 2;
                    spawnY = 80;
                }
                else {
                    spawnX = 101 + Screen.screenWidth / 2;
                    spawnY = 80 + Screen.screenHeight;
                }
                spawnMinion(spawnX, spawnY);
            }
        }
    }

    private void resetWave() {
        int k;
        if (minionCount == 0 && shortStats[2] > 0) {
            // The loop runs for k=1 and 2 only, so each reset places four spawns: two at y=100 and
            // two 20 in from each side.
            for (k = minionCount + 1; k < 3; k++) {
                spawnMinion(101 + k * (Screen.screenWidth / 5), 100);
            }
            spawnMinion(101 + 20, 80 + (Screen.screenHeight / 3));
            spawnMinion(101 + Screen.screenWidth - 20, 80 + (Screen.screenHeight / 3));
            if (this == GameEngine.currentTarget) {
                GameEngine.currentTarget = null;
            }
            // Starts the rightward overlay slide from x=32, which ends at 136 after 14 frames.
            byteStats[4] = 1;
            byteStats[5] = 14;
            shortStats[14] = 32;
            setBackOverlay(52);
        }
    }

    private int[] getBossBox() {
        // Returns null when byteStats[2] is zero. In mode 1, facing 3 selects render mode 1; the
        // other modes shrink the box by 10 and 4.
        if (byteStats[2] != 0) {
            if (byteStats[2] == 1) {
                int renderMode = 0;
                if (getFacing() == 3) {
                    renderMode = 1;
                }
                return getShrunkFrameBox(animId, animStep, posX, posY, 0, 0, renderMode);
            }
            else {
                return getShrunkFrameBox(animId, animStep, posX, posY, 10, 4, 0);
            }
        }
        else {
            return null;
        }
    }

    // Poses the frame and returns its bounds shrunk by dx, dy on each side.
    private int[] getShrunkFrameBox(int group, int index, int x, int y, int dx, int dy, int mode) {
        SpriteSheet sheet = GameEngine.sprites[spriteIndex];
        sheet.placeFrame(sheet.getFrameIndex(group, index), x, y, mode);
        // Assumes coords is x, y, width, height. Example: 0,0,40,30 shrunk by 10 and 4 becomes
        // 10,4,20,22.
        SpriteSheet.coords[0] += dx;
        SpriteSheet.coords[1] += dy;
        SpriteSheet.coords[2] -= dx << 1;
        SpriteSheet.coords[3] -= dy << 1;
        return SpriteSheet.coords;
    }

    private boolean isTouching(Sprite other) {
        // A kind-0 sprite in state 8 never counts as touched. Otherwise the other sprite gets a
        // 16x16 box centred on its position.
        if (other.kind == 0 && other.state == 8) {
            return false;
        }
        int[] otherBox = new int[4];
        GameEngine.setRect(otherBox, other.posX - 8, other.posY - 8, 16, 16);
        return GameEngine.intersects(getBossBox(), otherBox);
    }

/*
 * setBossState clears per-state flags and the timer, then places the actor and picks its animation
 * for the new state. applyMotion moves an actor by decaying fixed-point velocity, and updateFlyer tests
 * where the actor is relative to the player's zone and moves it by orbiting or by straight-line steps.
 */
    /*
     * timer: tick countdown read by updateFlyer. It is reset to 0 on every real state change and clamped so it
     * never goes below 0.
     */
    /*
     * byteStats[0] is the orbit direction (its sign is flipped to reverse), [1] is the phase
     * within state 4, [2] selects how setBossState treats flag 0x400, and [3] offsets sub-animation
     * ids.
     */
    /*
     * shortStats: across the states, [5] is a side index 0..3, [6]/[7] are the moveToward destination and [8]
     * its step. [2] is the orbit angle and [1] the orbit radius.
     */
    /*
     * intStats: applyMotion reads [0]/[1] as velocity and [2]/[3] as position, all in 1/64-pixel units.
     * updateFlyer's state 4 instead uses [0] as an index into GameEngine.sprites and [1]..[4] as clip,
     * frame, ticks left and loop mode.
     */
    /*
     * target: actor that placement and orbiting are measured from. States 4, 5 and 14, and orbit state 3
     * in updateFlyer, dereference it without a null check; only state 9 guards against null.
     */
    /*
     * TBL_ANGLE_STEPS: searched linearly in updateFlyer's state 3 for the first entry not below the orbit angle. Its
     * length is the largest sector index that can result.
     */

    /**
     * Returning early on an unchanged state keeps a repeated call from restarting the animation or
     * clearing the timer.
     */
    public final void setBossState(int newState) {
        if(state == newState) {
            return;
        }
        state = newState;
        // Clears bits 0x1000 and 0x80 so they do not carry over from the old state. States 13, 17,
        // 18 and, conditionally, 12 set 0x1000 again below.
        flags &= 0xffffefff;
        flags &= 0xffffff7f;
        drawLayer = 1;
        // Flag 0x400 is cleared when byteStats[2] is 2 and the state is nonzero, or when
        // byteStats[2] is 1 and the state is 5, 6, 8 or 10. It is set in every other case. For
        // example, with byteStats[2] = 1, state 6 clears it but state 7 sets it.
        if(state == 0 || (byteStats[2] != 1 || state != 5 && state != 6 && state != 10 && state != 8) && byteStats[2] != 2) {
            flags |= 0x400;
        } else {
            flags &= 0xfffffbff;
        }
        // Zeroing the timer lets updateBoss's counters restart from a known value in each state.
        timer = 0;
        switch(state) {
        default:
            break;

        // Full reset. Setting byteStats[2] to 2 here means that from now on flag 0x400 is cleared
        // for every nonzero state. The player is repositioned and becomes the target.
        case 2:
        {
            byteStats[2] = 2;
            GameEngine.openOverlay(9);
            byteStats[6] = 1;
            posX = 196;
            posY = 175;
            byteStats[3] = 3;
            shortStats[0] = (short)posX;
            shortStats[1] = (short)posY;
            shortStats[2] = 40;
            shortStats[3] = 100;
            // Slot [4] copies [2], and slots [20]..[22] copy the 600 stored in [19]. Case 11 later
            // compares [21] against [19].
            shortStats[4] = shortStats[2];
            shortStats[19] = 600;
            shortStats[20] = shortStats[19];
            shortStats[21] = shortStats[19];
            shortStats[22] = shortStats[19];
            shortStats[9] = 152;
            shortStats[10] = 165;
            shortStats[14] = 32;
            shortStats[15] = 171;
            shortStats[16] = 51;
            shortStats[17] = 0;
            shortStats[18] = 3;
            byteStats[4] = 0;
            byteStats[1] = 60;
            GameEngine.player.flags &= 0xffffffef;
            GameEngine.player.spriteIndex = 49;
            GameEngine.player.byteStats[2] = 125;
            // The player is placed relative to the screen size: x = 101 + width/2 and y = 80 +
            // 3*height/4. For a 240x320 screen that is (221, 320).
            GameEngine.player.setPosition(101 + (Screen.screenWidth >> 1), 80 + (Screen.screenHeight * 3) / 4, 0);
            GameEngine.player.setAction(0);
            target = GameEngine.player;
            minionCount = 0;
            // Removes every kind-31 actor found between firstInteractiveActor and actorCount, skipping null
            // entries.
            for(int index = GameEngine.firstInteractiveActor; index < GameEngine.actorCount; index++) {
                if(GameEngine.objects[index] != null && GameEngine.objects[index].kind == 31) {
                    GameEngine.removeActor(GameEngine.objects[index]);
                }
            }

            // The main animation is started first, and the sub-animation is then chosen through
            // setFrontOverlay, so a negative byteStats[3] turns 35 into 36.
            startAnimation(40);
            setFrontOverlay(35);
            break;
        }
        case 3:
            byteStats[5] = -1;
            break;

        // Enters from edge shortStats[5]: 0 is y = 80, 2 is y = 80 + height, 3 is x = 101 and 1 is
        // x = 101 + width. The start point goes to [0]/[1]. The aim point [7]/[8] follows the
        // target's coordinate along the edge but lies at most 56 pixels inward.
        case 4:
            setFacing(shortStats[5]);
            switch(shortStats[5]) {
            case 0:
                shortStats[0] = (short)target.posX;
                shortStats[1] = 80;
                shortStats[7] = shortStats[0];
                // For example, a target at y = 200 gives an aim y of 136 (80 + 56), while a target
                // at y = 100 gives 100.
                if(target.posY > 136) {
                    shortStats[8] = (short)(shortStats[1] + 56);
                } else {
                    shortStats[8] = (short)target.posY;
                }
                break;

            case 2:
                shortStats[0] = (short)target.posX;
                shortStats[1] = (short)(80 + Screen.screenHeight);
                shortStats[7] = shortStats[0];
                if(target.posY < shortStats[1] - 56) {
                    shortStats[8] = (short)(shortStats[1] - 56);
                } else {
                    shortStats[8] = (short)target.posY;
                }
                break;

            case 3:
                shortStats[0] = 101;
                shortStats[1] = (short)target.posY;
                if(target.posX > shortStats[0] + 56) {
                    shortStats[7] = (short)(shortStats[0] + 56);
                } else {
                    shortStats[7] = (short)target.posX;
                }
                shortStats[8] = shortStats[1];
                break;

            case 1:
                shortStats[0] = (short)(101 + Screen.screenWidth);
                shortStats[1] = (short)target.posY;
                if(target.posX < shortStats[0] - 56) {
                    shortStats[7] = (short)(shortStats[0] - 56);
                } else {
                    shortStats[7] = (short)target.posX;
                }
                shortStats[8] = shortStats[1];
                break;
            }
            // The actor jumps to the edge point. Animation 16 + facing is chosen after setFacing,
            // so it matches the new side.
            posX = shortStats[0];
            posY = shortStats[1];
            startAnimation(16 + getFacing());
            break;

        // Enters from edge shortStats[5] at a point mirrored through the screen centre from the
        // target. The aim point is 48 pixels inward, or 56 for side 2.
        case 5:
            setFacing(shortStats[5]);
            int coord = target.posX;
            // The offset is the centre minus the target, so a target left of centre yields an
            // entry point right of centre. For a 240-wide screen and target x 121, the offset is
            // 100. That is clamped to 80, giving entry x 221 + 80 = 301.
            int offsetX = -(coord - (101 + Screen.screenWidth / 2));
            coord = target.posY;
            int offsetY = -(coord - (80 + Screen.screenHeight / 2));
            if(Math.abs(offsetX) > Screen.screenWidth / 3) {
                offsetX = offsetX <= 0 ? -(Screen.screenWidth / 3) : Screen.screenWidth / 3;
            }
            if(Math.abs(offsetY) > Screen.screenHeight / 3) {
                offsetY = offsetY <= 0 ? -(Screen.screenHeight / 3) : Screen.screenHeight / 3;
            }
            switch(shortStats[5]) {
            case 0:
                shortStats[0] = (short)(101 + Screen.screenWidth / 2 + offsetX);
                shortStats[1] = 80;
                shortStats[7] = shortStats[0];
                shortStats[8] = (short)(shortStats[1] + 48);
                break;

            case 2:
                shortStats[0] = (short)(101 + Screen.screenWidth / 2 + offsetX);
                shortStats[1] = (short)(80 + Screen.screenHeight);
                shortStats[7] = shortStats[0];
                shortStats[8] = (short)(shortStats[1] - 56);
                break;

            case 3:
                shortStats[0] = 101;
                shortStats[1] = (short)(80 + Screen.screenHeight / 2 + offsetY);
                shortStats[7] = (short)(shortStats[0] + 48);
                shortStats[8] = shortStats[1];
                break;

            case 1:
                shortStats[0] = (short)(101 + Screen.screenWidth);
                shortStats[1] = (short)(80 + Screen.screenHeight / 2 + offsetY);
                shortStats[7] = (short)(shortStats[0] - 48);
                shortStats[8] = shortStats[1];
                break;
            }
            posX = shortStats[0];
            posY = shortStats[1];
            startAnimation(getFacing());
            break;

        case 6:
            startAnimation(4 + getFacing());
            break;

        case 7:
        case 8:
            startAnimation(28 + getFacing());
            break;

        // Appears at the midpoint of the edge chosen by pickDirection(2). The animation is 8 or 9
        // plus twice the side, depending on which half of that edge's axis holds the target.
        case 9:
            if(target == null) {
                break;
            }
            shortStats[5] = (short)pickDirection(2);
            setFacing(shortStats[5]);
            int side = shortStats[5];
            int dx = target.posX - (101 + Screen.screenWidth / 2);
            int dy = target.posY - (80 + Screen.screenHeight / 2);
            int animation;
            if(side == 0) {
                posX = (short)(101 + Screen.screenWidth / 2);
                posY = 80;
                // For example, side 3 with the target at or below the centre line (dy >= 0) gives
                // 9 + 6 = 15.
                animation = (dx >= 0 ? 9 : 8) + (side << 1);
            } else
            if(side == 2) {
                posX = (short)(101 + Screen.screenWidth / 2);
                posY = (short)(80 + Screen.screenHeight);
                animation = (dx >= 0 ? 9 : 8) + (side << 1);
            } else
            if(side == 3) {
                posX = 101;
                posY = (short)(80 + Screen.screenHeight / 2);
                animation = (dy >= 0 ? 9 : 8) + (side << 1);
            } else {
                posX = (short)(101 + Screen.screenWidth);
                posY = (short)(80 + Screen.screenHeight / 2);
                animation = (dy >= 0 ? 9 : 8) + (side << 1);
            }
            startAnimation(animation);
            break;

        case 10:
            startAnimation(24 + getFacing());
            break;

        // States 13 to 18 and 11 to 12 each pair a fixed main animation with a sub-animation base
        // (32, 36 or 47) plus byteStats[3].
        case 13:
            startAnimation(41);
            flags |= 0x1000;
            setFrontOverlay(32 + byteStats[3]);
            break;

        case 14:
            // The actor's reference x is posX + 28, with a dead band of 20 on each side. At posX
            // 100, a target x of 100 gives 43, 150 gives 44 and 120 gives 42.
            int centerOffset = 28;
            int anim;
            if(target.posX < posX + centerOffset - 20) {
                anim = 43;
            } else
            if(target.posX > posX + centerOffset + 20) {
                anim = 44;
            } else {
                anim = 42;
            }
            startAnimation(anim);
            setFrontOverlay(32 + byteStats[3]);
            // The walk is sent only if the two actors already touch at the moment of entering the
            // state.
            if(isTouching(target)) {
                pushTarget(0);
            }
            break;

        case 15:
            startAnimation(45);
            setFrontOverlay(32 + byteStats[3]);
            break;

        case 16:
            startAnimation(46);
            setFrontOverlay(47 + byteStats[3]);
            break;

        case 17:
            startAnimation(53);
            flags |= 0x1000;
            setFrontOverlay(32 + byteStats[3]);
            break;

        case 18:
            startAnimation(54);
            flags |= 0x1000;
            setFrontOverlay(36 + byteStats[3]);
            break;

        case 19:
            startAnimation(24 + getFacing());
            break;

        case 11:
            startAnimation(40);
            // The 47-based sub-animation is chosen only while shortStats[21] exceeds
            // shortStats[19]. Both start at 600 in case 2, so initially the 32-based one is used.
            if(shortStats[21] > shortStats[19]) {
                setFrontOverlay(47 + byteStats[3]);
            } else {
                setFrontOverlay(32 + byteStats[3]);
            }
            break;

        // Only when byteStats[3] is zero or negative does this state get animation 54 and bit
        // 0x1000.
        case 12:
            if(byteStats[3] <= 0) {
                startAnimation(54);
                flags |= 0x1000;
            } else {
                startAnimation(40);
            }
            setFrontOverlay(36 + byteStats[3]);
            break;
        }
    }

    /**
     * Returns a side index 0..3, using the same edge numbering as setBossState. Any mode other than 0
     * or 2 returns 0. Reads target without a null check.
     */
    private int pickDirection(int mode) {
        int direction = 0;
        int targetX = target.posX;
        int targetY = target.posY;
        int dx = targetX - (101 + Screen.screenWidth / 2);
        int dy = targetY - (80 + Screen.screenHeight / 2);
        switch(mode) {
        default:
            break;

        case 0:
            // any side other than the current one
            for(direction = GameEngine.randomBelow(4); direction == shortStats[5]; direction = GameEngine.randomBelow(4)) {
                ;
            }

            break;

        // Each margin is half the screen dimension minus the target's distance from centre on that
        // axis, which equals its distance from the nearer edge on that axis. A margin under 56
        // marks that axis as close.
        case 2:
            boolean closeX = true;
            boolean closeY = true;
            if(Screen.screenWidth / 2 - Math.abs(dx) < 56) {
                closeX = true;
            } else {
                closeX = false;
            }
            if(Screen.screenHeight / 2 - Math.abs(dy) < 56) {
                closeY = true;
            } else {
                closeY = false;
            }
            // When both axes are close, the x axis is kept only if its margin is the larger one.
            // Otherwise the y axis decides.
            if(closeX && closeY) {
                closeX &= Screen.screenWidth / 2 - Math.abs(dx) > Screen.screenHeight / 2 - Math.abs(dy);
            }
            // The side is always on the target's own half. For example, on a 240x320 screen a
            // target at (110, 240) has an x margin of 9, so the result is 3.
            if(closeX) {
                if(dx < 0) {
                    direction = 3;
                } else {
                    direction = 1;
                }
            } else
            if(dy < 0) {
                direction = 0;
            } else {
                direction = 2;
            }
            break;
        }
        return direction;
    }

    /**
     * A negative byteStats[3] forces id 36. The frame slots [12]/[13] are reset only when the id
     * actually changes, so calling this again with the same id does not restart the sub-animation.
     */
    private void setFrontOverlay(int anim) {
        if(byteStats[3] < 0) {
            anim = 36;
        }
        if(anim != shortStats[11]) {
            shortStats[11] = (short)anim;
            shortStats[12] = 0;
            shortStats[13] = 1;
        }
    }

    /**
     * Same pattern for the second sub-animation in slots [16]..[18]. The reset value 3 matches the
     * initial [18] that case 2 sets.
     */
    private void setBackOverlay(int anim) {
        if(anim != shortStats[16]) {
            shortStats[16] = (short)anim;
            shortStats[17] = 0;
            shortStats[18] = 3;
        }
    }

    /**
     * The animation is advanced before the 0x40 check, so a frozen actor still animates but does
     * not move.
     */
    private void applyMotion() {
        advanceAnimation();
        if((flags & 0x40) != 0) {
            return;
        }
        int fixedX = intStats[2];
        int fixedY = intStats[3];
        int velX = intStats[0];
        int velY = intStats[1];
        // velocity decays by 32 toward zero each step
        if(velX > 0) {
            velX = Math.max(0, velX - 32);
        } else {
            velX = Math.min(0, velX + 32);
        }
        if(velY > 0) {
            velY = Math.max(0, velY - 32);
        } else {
            velY = Math.min(0, velY + 32);
        }
        // Positions carry 6 fraction bits. For example, a velocity of 100 becomes 68, then 36,
        // then 4, then 0, moving the actor about 1.6 pixels over those steps.
        int nextFixedX = fixedX + velX;
        int nextFixedY = fixedY + velY;
        intStats[0] = velX;
        intStats[1] = velY;
        int newX = nextFixedX >> 6;
        int newY = nextFixedY >> 6;
        int box[];
        // Without a box, the decayed velocity is still stored, but the position does not change
        // this tick.
        if((box = getCollisionBox()) == null) {
            return;
        }
        // The player's bit 0x80 is set only for the span of the bounds check and cleared
        // afterwards. It is never set when the box is missing.
        GameEngine.player.flags |= 0x80;
        // The box is taken at the current position and shifted by the pending move before it is
        // compared with the map size.
        int left = newX + box[0] - posX;
        int top = newY + box[1] - posY;
        int right = newX + box[2] - posX;
        int bottom = newY + box[3] - posY;
        // bounce off the map edges
        if(top < 0 || bottom >= GameEngine.mapPixelHeight) {
            // Hitting an edge on either axis cancels the whole move, dropping the fractional
            // position, and negates only that axis's velocity. This turns the hit into a bounce on
            // the next tick.
            nextFixedX = (newX = posX) << 6;
            nextFixedY = (newY = posY) << 6;
            intStats[1] = -intStats[1];
        }
        if(left < 0 || right >= GameEngine.mapPixelWidth) {
            nextFixedX = (newX = posX) << 6;
            nextFixedY = (newY = posY) << 6;
            intStats[0] = -intStats[0];
        }
        GameEngine.player.flags &= 0xffffff7f;
        // Facing and animation change only when the whole-pixel position changes, and the
        // animation restarts only if its id differs.
        int dx = newX - posX;
        int dy = newY - posY;
        if(dx != 0 || dy != 0) {
            setFacing(quadrantOf(dx, dy));
            int newAnim = getFacing();
            if(animId != newAnim) {
                startAnimation(newAnim);
            }
        }
        posX = newX;
        posY = newY;
        intStats[2] = nextFixedX;
        intStats[3] = nextFixedY;
    }

    /**
     * Bit 0x10 skips even the animation advance, while 0x40 only stops behaviour. The zone test
     * runs before the state switch, so a state change it triggers happens before this tick's
     * movement code.
     */
    private void updateFlyer() {
        if((flags & 0x10) != 0) {
            return;
        }
        advanceAnimation();
        if((flags & 0x40) != 0) {
            return;
        }
        // 1296 is 36 squared, so a player unit within 36 pixels of the player switches to state 5,
        // unless it is already in that state.
        if(isProjectileSelected() && state != 5) {
            int playerPos[] = new int[2];
            fillProjectilePosition(playerPos);
            int dx = posX - playerPos[0];
            int dy = posY - playerPos[1];
            if(1296 > dx * dx + dy * dy) {
                setFlyerState(5);
            }
        }
        // The zone is stored in [14]. Zone 2 pushes states 0, 1, 3 and 4 to state 2, while state 2
        // itself re-requests state 2 only once its timer has run out.
        shortStats[14] = (short)zoneAt(posX, posY);
        if(shortStats[14] != 0) {
            switch(state) {
            case 0:
                if(shortStats[14] == 2) {
                    setFlyerState(2);
                }
                break;

            case 4:
                if(shortStats[14] == 2) {
                    setFlyerState(2);
                }
                break;

            case 3:
                if(shortStats[14] == 2) {
                    setFlyerState(2);
                    break;
                }
                Sprite anchor = target;
                // Probes the orbit point one step ahead, at angle plus byteStats[0] times 10. If
                // that point lies in zone 2, the orbit direction is reversed instead of entering
                // it.
                int checkX = anchor.posX + (shortStats[1] * GameEngine.sin(shortStats[2] + byteStats[0] * 10)) / 65536;
                int checkY = anchor.posY + ((shortStats[1] * GameEngine.cos(shortStats[2] + byteStats[0] * 10)) / 65536 << 1) / 3;
                if(zoneAt(checkX, checkY) == 2) {
                    byteStats[0] = (byte)(-byteStats[0]);
                }
                break;

            case 1:
                if(shortStats[14] == 2) {
                    setFlyerState(2);
                    break;
                }
                int angle = GameEngine.atan2(shortStats[7] - posY, shortStats[6] - posX);
                int playerPos[] = new int[2];
                fillProjectilePosition(playerPos);
                // The bearing to the destination minus the bearing to the player is folded by
                // adding 360 and taking the remainder. A result under 60 means the path leads
                // toward the player, so the actor switches to state 2.
                angle = (angle + 360) - GameEngine.atan2(playerPos[1] - posY, playerPos[0] - posX);
                angle %= 360;
                if(angle > 180) {
                    angle -= 360;
                }
                if(Math.abs(angle) < 60) {
                    setFlyerState(2);
                }
                break;

            case 2:
                if(shortStats[14] == 2 && timer <= 0) {
                    setFlyerState(2);
                }
                break;
            }
        }
        switch(state) {
        default:
            break;

        // The nearest-target search runs only when the timer is 0. Until a target is found, the
        // actor hovers around the base point in [12]/[13].
        case 0:
            timer--;
            if(timer < 0) {
                timer = 0;
            }
            if(timer == 0) {
                Sprite nearest = null;
                int nearestDistance = 0;
                for(int index = GameEngine.firstInteractiveActor; index < GameEngine.actorCount; index++) {
                    // Candidates are kind-0 objects, or kind-9 objects whose byteStats[2] is 0 or
                    // 1, and they must lie outside zone 2. On a tie in distance, the first one
                    // found is kept.
                    if((GameEngine.objects[index].kind == 0 || GameEngine.objects[index].kind == 9 && (GameEngine.objects[index].byteStats[2] == 1 || GameEngine.objects[index].byteStats[2] == 0)) && zoneAt(GameEngine.objects[index].posX, GameEngine.objects[index].posY) != 2) {
                        int distance = approxDistance(GameEngine.objects[index].posX - posX, GameEngine.objects[index].posY - posY);
                        if(nearest == null) {
                            nearest = GameEngine.objects[index];
                            nearestDistance = distance;
                        } else if(distance < nearestDistance) {
                            nearest = GameEngine.objects[index];
                            nearestDistance = distance;
                        }
                    }
                }

                target = nearest;
                if(target != null) {
                    setFlyerState(1);
                    break;
                }
            }
            shortStats[11] += 3;
            shortStats[11] %= 360;
            // sin and cos are scaled by 65536, so x swings by up to 20 pixels around the base as
            // the angle in [11] advances 3 degrees a tick.
            posX = shortStats[12] + (20 * GameEngine.sin(shortStats[11]) >> 16);
            // The product term stays within -5..5; doubling and taking two thirds limits the
            // vertical bob to about 3 pixels.
            posY = shortStats[13] + (((5 * GameEngine.cos(shortStats[11])) / 65536 * GameEngine.sin(shortStats[11])) / 65536 << 1) / 3;
            break;

        case 1:
            if(moveToward(shortStats[6], shortStats[7])) {
                setFlyerState(3);
            }
            break;

        case 2:
            timer--;
            if(timer < 0) {
                timer = 0;
            }
            if(moveToward(shortStats[6], shortStats[7])) {
                setFlyerState(0);
            }
            break;

        // The exit countdown runs only while bit 0x20 is clear. Once it ends, the actor leaves for
        // state 4 only when the angle is in 171..209, 331..359 or 0..9.
        case 3:
            if((flags & 0x20) == 0) {
                timer--;
                if(timer <= 0) {
                    timer = 0;
                    short heading = shortStats[2];
                    if(heading > 170 && heading < 210 || heading > 330 && heading < 360 || heading >= 0 && heading < 10) {
                        setFlyerState(4);
                        return;
                    }
                }
            }
            Sprite center = target;
            // The angle is kept in 0..359 even when byteStats[0] is negative, for example 2 - 6 =
            // -4 becomes 356.
            shortStats[2] += byteStats[0] * 6;
            shortStats[2] %= 360;
            if(shortStats[2] < 0) {
                shortStats[2] += 360;
            }
            int sector = 0;
            // The sector stored in [3] is the index of the first TBL_ANGLE_STEPS entry not below the
            // angle, or TBL_ANGLE_STEPS.length if there is none.
            for(int absAngle = Math.abs(shortStats[2]); sector < TBL_ANGLE_STEPS.length && absAngle > TBL_ANGLE_STEPS[sector]; sector++) {
                ;
            }
            shortStats[3] = (short)sector;
            posX = center.posX + (shortStats[1] * GameEngine.sin(shortStats[2])) / 65536;
            // The vertical offset is scaled by 2/3, which flattens the circle of radius [1] into
            // an ellipse.
            posY = center.posY + ((shortStats[1] * GameEngine.cos(shortStats[2])) / 65536 << 1) / 3;
            break;

        case 4:
            // Phase 0 walks to the destination, then starts clip 25 for side 1 or 22 for the other
            // sides, with a 20-tick timer.
            if(byteStats[1] == 0) {
                if(moveToward(shortStats[6], shortStats[7])) {
                    byteStats[1] = 1;
                    SpriteSheet animSet = GameEngine.sprites[intStats[0]];
                    if(shortStats[5] == 1) {
                        intStats[1] = 25;
                        startAnimation(5);
                    } else {
                        intStats[1] = 22;
                        startAnimation(4);
                    }
                    intStats[2] = 0;
                    intStats[3] = animSet.frameDuration(intStats[1], intStats[2]);
                    timer = 20;
                }
            } else
            if(byteStats[1] == 1) {
                // Phase 1 steps clip frames by hand. intStats[3] counts ticks left in the frame,
                // and mode [4] = 1 loops the clip while any other mode holds the last frame and
                // sets mode 2.
                timer--;
                if(timer < 0) {
                    timer = 0;
                }
                // Calls takeHit(12, 1, null) on the target on every tick of this phase.
                target.takeHit(12, 1, null);
                SpriteSheet animSet = GameEngine.sprites[intStats[0]];
                intStats[3]--;
                if(intStats[3] <= 0) {
                    intStats[2]++;
                    if(intStats[2] >= animSet.getStepCount(intStats[1])) {
                        if(intStats[4] == 1) {
                            intStats[2] = 0;
                        } else {
                            intStats[2]--;
                            intStats[4] = 2;
                        }
                    }
                    intStats[3] = animSet.frameDuration(intStats[1], intStats[2]);
                }
                // A finished 25 or 22 advances to the looping 26 or 23. That clip plays until the
                // timer reaches 0, then 27 or 24 plays once, and when it finishes the actor moves
                // to phase 2.
                if(intStats[4] == 2) {
                    if(intStats[1] == 25 || intStats[1] == 22) {
                        intStats[1]++;
                        intStats[2] = 0;
                        intStats[4] = 1;
                    } else
                    if(intStats[1] == 27 || intStats[1] == 24) {
                        byteStats[1] = 2;
                        // The return point lies on the orbit at angle [4] + 180, at step 7, with
                        // the same 2/3 vertical squash as the orbit.
                        int angle = shortStats[4] + 180;
                        int offsetX = (shortStats[1] * GameEngine.sin(angle)) / 65536;
                        int offsetY = (shortStats[1] * GameEngine.cos(angle)) / 65536;
                        Sprite anchor = target;
                        shortStats[6] = (short)(anchor.posX + offsetX);
                        shortStats[7] = (short)(anchor.posY + (offsetY << 1) / 3);
                        shortStats[8] = 7;
                    }
                }
                if((intStats[1] == 26 || intStats[1] == 23) && timer == 0) {
                    intStats[1]++;
                    intStats[2] = 0;
                    intStats[4] = 0;
                    return;
                }
            } else
            if(byteStats[1] == 2) {
                if(moveToward(shortStats[6], shortStats[7])) {
                    // The orbit resumes at the same angle the return point was computed from.
                    // updateFlyer's state 3 reduces it modulo 360 on the next tick.
                    shortStats[2] = (short)(shortStats[4] + 180);
                    setFlyerState(3);
                    return;
                }
            }
            break;

        // On arrival the actor optionally sets a state int and removes itself, returning before
        // any trail is spawned.
        case 5:
            int startX = posX;
            int startY = posY;
            if(moveToward(shortStats[6], shortStats[7])) {
                if(shortStats[15] > 0) {
                    GameEngine.startScript(shortStats[15], actorId);
                }
                GameEngine.removeActor(this);
                return;
            }
            // trail of three effects along the step just taken
            Sprite puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            puff.posX = startX;
            puff.posY = startY - 44;
            GameEngine.addActor(puff);
            puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            // The trail sits at the old point, halfway back and a quarter back, raised by 44. A
            // step from (100,100) to (108,100) puts puffs at x 100, 104 and 106.
            puff.posX = posX - (posX - startX >> 1);
            puff.posY = posY - (posY - startY >> 1) - 44;
            GameEngine.addActor(puff);
            puff = GameEngine.newActor(5);
            puff.flags |= 0x1800;
            puff.spriteIndex = 16;
            puff.startAnimation(5);
            puff.posX = posX - (posX - startX >> 2);
            puff.posY = posY - (posY - startY >> 2) - 44;
            GameEngine.addActor(puff);
            break;
        }
    }

    /**
     * Returns true and snaps to the destination once the Manhattan distance is within the step in
     * [8]. With a step of 0, the actor never moves unless it is already there.
     */
    private boolean moveToward(int destX, int destY) {
        int dx = destX - posX;
        int dy = destY - posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        short step = shortStats[8];
        if(distance <= step) {
            posX = destX;
            posY = destY;
            return true;
        }
        // The step is scaled by the longer axis, so that axis moves exactly `step` pixels.
        // Example: dx 30, dy 10, step 7 gives stepX 448 (7 pixels) and stepY 149, which moves y by
        // 2 pixels.
        int major = absX <= absY ? absY : absX;
        int stepX = (dx * step << 6) / major;
        int stepY = (dy * step << 6) / major;
        // The fraction is dropped after every call, so the shorter axis can lag and is corrected
        // on later calls as the remaining distance shrinks.
        posX = (posX << 6) + stepX;
        posX >>= 6;
        posY = (posY << 6) + stepY;
        posY >>= 6;
        return false;
    }

    // 2 when within 50 of the player, or within 100 in the cursor's facing quadrant; 1 when within 100; else 0
    private byte zoneAt(int x, int y) {
        // Only player units see zones. Every other actor always gets 0.
        if(!isProjectileSelected()) {
            return 0;
        }
        int playerPos[] = new int[2];
        fillProjectilePosition(playerPos);
        int distance = approxDistance(playerPos[0] - x, playerPos[1] - y);
        int angle = GameEngine.atan2(y - playerPos[1], x - playerPos[0]);
        if(distance < 50) {
            return 2;
        }
        if(distance < 100) {
            // Adding 3 and masking with 3 turns the cursor's facing into the sector one before it.
            // (angle + 45) / 90 rounds the bearing to the nearest quarter. For example, a bearing
            // of 100 gives sector 1, which matches a cursor facing of 2.
            int facingSector = GameEngine.currentTarget.getFacing() + 3 & 3;
            if(((angle + 45) / 90 & 3) == facingSector) {
                return 2;
            }
            return 1;
        }
        return 0;
    }


/*
 * Per-tick methods paired with state setters: updateAccessory/setAccessoryState for a cursor-driven
 * unit, updateHatch/setHatchState for a firing unit, updateSpawner/setSpawnerState for a controller
 * that reaches its units through GameEngine.findUnitById from the id in shortStats[2], plus
 * updateHazard/setHazardState and updateGroup. setFlyerState, first here, is updateFlyer's setter.
 */

	/*
	 * byteStats, shortStats and intStats: scratch slots whose index meanings depend on the variant. For example, shortStats[0] counts
	 * up in updateAccessory but counts down in updateSpawner, so each slot must be read with the methods
	 * of the same variant.
	 */
	/*
	 * target: anchor read by setFlyerState states 1 and 4 and set on objects by alertNearby; it must be
	 * non-null before those two states are entered.
	 */
	// minionCount: number of projectiles spawned since the last reset.
	/*
	 * animId: current animation number, compared in updateAccessory so a running move animation is not
	 * restarted.
	 */
	// TBL_ANGLE_STEPS: angle thresholds that select the band stored in shortStats[3].
	/*
	 * TBL_DIRECTION_FRAMES: indexed by angle / 90 in setFlyerState.
	 */

	/**
	 * Runs entry setup only when the state actually changes; asking for the current state does
	 * nothing.
	 */
	private void setFlyerState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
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
			int[] playerPos = new int[2];
			// fillProjectilePosition writes only when isProjectileSelected holds; otherwise the aim point
			// stays at the (0, 0) left by new int[2].
			fillProjectilePosition(playerPos);
			int angle = GameEngine.atan2(playerPos[1] - posY, playerPos[0] - posX);
			shortStats[10] = (short) TBL_DIRECTION_FRAMES[angle / 90];

			// Move 120 degrees to a randomly chosen side around the aim point.
			int side = (Math.abs(GameEngine.random.nextInt()) & 1) == 0 ? -1 : 1;
			int turn = side * 120;
			// Java's % keeps the sign of the dividend, so for example 30 - 120 gives -90, not 270.
			angle = (angle + turn) % 360;

			int offsetX = 100 * GameEngine.sin(angle) / 65536;
			int offsetY = 100 * GameEngine.cos(angle) / 65536;
			shortStats[6] = (short) (posX + offsetX);
			shortStats[7] = (short) (posY + offsetY);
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
			int offsetX = radius * GameEngine.sin(shortStats[4]) / 65536;
			int offsetY = radius * GameEngine.cos(shortStats[4]) / 65536;
			shortStats[6] = (short) (anchor.posX + offsetX);
			shortStats[7] = (short) (anchor.posY + 2 * offsetY / 3);
			shortStats[8] = 7;
			break;
		}
		case 5: {
			int[] playerPos = new int[2];
			fillProjectilePosition(playerPos);
			int dx = posX - playerPos[0];
			int angle = GameEngine.atan2(posY - playerPos[1], dx);

			shortStats[10] = (short) TBL_DIRECTION_FRAMES[angle / 90];
			int offsetX = 300 * GameEngine.sin(angle) / 65536;
			int offsetY = 300 * GameEngine.cos(angle) / 65536;
			shortStats[6] = (short) (posX + offsetX);
			shortStats[7] = (short) (posY + offsetY);
			shortStats[8] = 20;
			break;
		}
		default:
			break;
		}
	}

	private static void fillProjectilePosition(int[] playerPos) {
		if (isProjectileSelected()) {
			playerPos[0] = GameEngine.currentTarget.posX;
			playerPos[1] = GameEngine.currentTarget.posY;
		}
	}

	/**
	 * Checks the engine's current cursor, not this sprite: true only when a cursor exists and its
	 * kind is 36.
	 */
	public static boolean isProjectileSelected() {
		if (GameEngine.currentTarget != null) {
			if (GameEngine.currentTarget.kind == 36) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Per-tick update for the cursor-driven unit. shortStats[0] counts ticks, and in states 0 and
	 * 1 it is compared against the limit that initDuration stores in shortStats[1]; reaching it moves
	 * to state 2. State 2 lasts 30 ticks and state 3 lasts 10, after which the sprite removes
	 * itself.
	 */
	private void updateAccessory() {
		advanceAnimation();
		// With flag 0x40 set, nothing after the animation step runs this tick, including the
		// counter increment.
		if ((flags & 0x40) != 0) {
			return;
		}
		if (state == 0 || state == 1) {
			boolean keyTriggered;
			if (GameEngine.currentTarget != null && GameEngine.currentTarget == this) {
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

				// Same guard as the counter increment below: with bit 1024 of activeHints set and
				// hintStep at 8, the sprite neither counts nor leaves states 0 and 1.
				if ((GameEngine.activeHints & 1024) == 0 || GameEngine.hintStep != 8) {
					setAccessoryState(2);
				}
			}
		}

		switch (state) {
		case 0:
			if ((GameEngine.heldMask & 0xaa0f) != 0) {
				if (GameEngine.currentTarget != null && GameEngine.currentTarget == this) {
					setAccessoryState(1);
				}
			}
			break;
		case 1:
			if (GameEngine.currentTarget != null && GameEngine.currentTarget == this) {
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

				int stepX = newX - this.posX;
				int stepY = newY - posY;
				if (stepX != 0 || stepY != 0) {
					// Facing and the move animation (4 + facing) change even when the step is then
					// blocked.
					setFacing(quadrantOf(stepX, stepY));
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
					setAccessoryState(0);
				}

				// While moving, kind-12 objects within 100 pixels are tested every tick, with the
				// facing and path conditions applied.
				alertNearby(100, false);
				break;
			}
			// Back to state 0
			setAccessoryState(0);
			break;
		case 2:
			if (shortStats[0] >= 30) {
				setAccessoryState(3);
			}
			break;
		case 3:
			if (shortStats[0] >= 10) {
				if ((GameEngine.unlockedExtras & 512) == 0) {
					GameEngine.unlockExtra((short) 9);
				}

				if (GameEngine.currentTarget != null && GameEngine.currentTarget == this) {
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

		if ((GameEngine.activeHints & 1024) == 0 || GameEngine.hintStep != 8) {
			++shortStats[0];
		}
	}

	// Puts nearby kind-12 objects into state 14 with this sprite as their target.
	private void alertNearby(int pixelRadius, boolean unconditional) {
		if (GameEngine.objects != null) {
			// Scans only from firstInteractiveActor up to actorCount.
			for (int index = GameEngine.firstInteractiveActor; index < GameEngine.actorCount; ++index) {
				if (GameEngine.objects[index] != null && GameEngine.objects[index].kind == 12) {
					Sprite other = GameEngine.objects[index];
					// Objects already in state 14 are skipped, so an alerted object is not
					// re-alerted or retargeted until it leaves that state.
					if (other.state != 0 && other.state != 3 && other.state != 12 && other.state != 13
							&& other.state != 16 && other.state != 14) {
						int otherX = other.posX;
						int otherY = other.posY;
						int objDx = otherX - this.posX;
						int objDy = this.posY - otherY;
						int distSq = objDx * objDx + objDy * objDy;
						// srcQuad packs signs: bit 0 is set when objDx is negative and bit 1 when
						// objDy is negative. For example, objDx -5 and objDy 3 give 1.
						int srcQuad = (objDx >> 31 & 1 | objDy >> 30 & 2);
						int otherFacing = other.getFacing();
						// Holds when unconditional, or when srcQuad matches one of two quadrants
						// derived from the other object's facing. Facing 0 accepts quadrants 2 and
						// 3; facing 3 accepts 2 and 0.
						boolean facingMatch = !(!unconditional && ((2 - ((otherFacing >> 1 ^ otherFacing) & 1) != srcQuad)
								&& ((otherFacing - 2 >> 31 & 3) != srcQuad)));
						// Holds when unconditional, or when testPath returns false for the line
						// between the two sprites.
						boolean pathClear = !(!unconditional
								&& GameEngine.testPath(this.posX, this.posY, other.posX, other.posY, 6));
						boolean passable = isPointOnScreen(otherX, otherY);

						// Distances are compared squared and strictly. With radius 100, an object
						// at dx 60, dy 80 (distSq 10000) is not alerted.
						if (distSq < pixelRadius * pixelRadius && pathClear && facingMatch && passable) {
							other.byteStats[2] = 1;
							other.byteStats[25] = 30;
							other.target = this;
							other.setEnemyState(14);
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
	public final void initDuration() {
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
		setAccessoryState(0);
	}

	/**
	 * Unlike setFlyerState, this always reapplies the state and its entry actions. States 0 and 1
	 * keep the tick counter, so switching between idle and moving does not restart the timeout.
	 */
	private void setAccessoryState(int behavior) {

		state = behavior;
		if (state != 0 && state != 1) {
			shortStats[0] = 0;
		}

		switch (state) {
			case 0:
				startAnimation(getFacing());
				break;
			case 1:
				startAnimation(4 + getFacing());
				return;
			case 2:
				// Alerts every candidate within 200 pixels regardless of facing or path, then
				// releases all objects in state 14. This loop starts at 0, not at firstInteractiveActor.
				alertNearby(200, true);
				startAnimation(8 + getFacing());
				if (GameEngine.objects != null) {
					for (int i = 0; i < GameEngine.actorCount; ++i) {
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
								// More than 60 px away: look for a spot to move to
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
									captured.setEnemyState(15);
								} else {
									captured.setEnemyState(1);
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
	private void updateHatch() {
		if ((flags & 0x10) != 0) {
			return;
		}
		if (!isOnScreen()) return;

		advanceAnimation();
		if ((flags & 0x40) != 0) {
			return;
		}
		// Runs once when the animation ends with byteStats[5] at 2, because it is bumped to 3. It
		// then gives up the cursor and clears the engine slot shortStats[2] unless that is -1.
		if (isAnimFinished() && byteStats[5] == 2) {
			byteStats[5]++;
			setHatchState(5);
			if (hasLiveEffect()) {
				// For type 1, the check below then reaches 101 on this same pass and removes the
				// effect.
				intStats[0] = 100;
			}
			if (this == GameEngine.currentTarget) {
				GameEngine.currentTarget = null;
				GameEngine.setDetail(-1, 0);
			}

			if (shortStats[2] != -1) {
				GameEngine.startScript(shortStats[2], 0);
			}
		}

		// The effect from setHatchState(3) lasts 100 ticks. Then byteStats[8] is cleared, so a
		// later state 3 may create another, and the effect actor is removed by its id in
		// intStats[1].
		if (this.byteStats[0] == 1 && hasLiveEffect()) {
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
				if (byteStats[4] > 0 && isThreatNearby() && !isProjectileSelected()) {
					setHatchState(4);
				}
			}
			break;
		case 2:
			// setHatchState loads this from shortStats[0], so a value N means N + 1 ticks before
			// moving on.
			int remaining = --shortStats[1];
			if (remaining < 0) {
				if (isThreatNearby() && !isProjectileSelected() && byteStats[4] != 0) {
					setHatchState(4);
				} else {
					setHatchState(1);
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
				if (state == 3 && minionCount >= limit) {
					break;
				}
			}
			// setHatchState sets the cooldown to -1, so it is -2 here on the first tick and the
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
						++minionCount;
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
					setHatchState(1);
				} else {
					setHatchState(2);
				}
			}
			if (this == GameEngine.currentTarget) {
				GameEngine.currentTarget = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears flag bits 0x1000 and 0x80 and resets drawLayer on every entry. The state is mirrored into
	 * byteStats[1], which updateSpawner reads to skip units in state 5.
	 */
	private void setHatchState(int moveState) {
		state = moveState;
		flags &= 0xFFFFEFFF;
		flags &= 0xFFFFFF7F;
		drawLayer = 1;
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
					GameEngine.findUnitById(effectId = GameEngine.allocateUnit(200)).initTimedEffect(3, posX + 5, posY + 30, 100);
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
				GameEngine.fireEvents(3, actorId, 40);
				startAnimation(4);
				break;
			default:
				break;
		}
		byteStats[1] = (byte) state;
	}

	/**
	 * True while the effect created by setHatchState(3) is alive.
	 */
	private boolean hasLiveEffect() {
		return this.byteStats[8] == 1;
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
	private int[] getHatchBox() {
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
		minionCount = 0;
		flags &= ~0x80;
		flags &= ~0x400;

		shortStats[3] = 60;

		Sprite unit;
		if ((unit = GameEngine.findUnitById(shortStats[2] + byteStats[0])) != null) {
			unit.byteStats[0] = 3;
			unit.byteStats[6] = -1;
		}

		setSpawnerState(3);
		if (GameEngine.currentTarget != null) {
			GameEngine.currentTarget.setDetailShown(false);
			GameEngine.currentTarget = null;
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

		if (!isOnScreen()) return;

		GameEngine.snapCenterTo(440, 184);
		SpriteSheet sheet = GameEngine.sprites[intStats[0]];
		intStats[3]--;

		// Advance the frame when its duration has run out; loop or stop at the last frame.
		if (intStats[3] <= 0) {
			intStats[2]++;
			if (intStats[2] >= sheet.getStepCount(intStats[1])) {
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
					setSpawnerState(3);
				}
				break;
			case 2:
				if (intStats[4] == 2) {
					setSpawnerState(1);
					shortStats[0] = 0;
				}
				break;
			// shortStats[0] is the attack length (100 from setSpawnerState) and shortStats[1] the
			// 35-tick fire interval. The interval starts at -1, so units are told to fire on the
			// first tick.
			case 3: {
				int unitId;
				shortStats[0]--;
				shortStats[1]--;
				if (shortStats[1] < 0 || minionCount == 0) {
					unitId = shortStats[2];
					if (shortStats[4] == 1) {
						for (int i = 0; i < byteStats[0]; i++) {
							Sprite unit;
							if ((unit = GameEngine.findUnitById(unitId)) != null) {
								// Fires when the interval lapses, or early when the unit's effect
								// is alive and no projectiles are counted. The single | evaluates
								// both sides.
								boolean trigger = (unit.hasLiveEffect() && minionCount == 0)
										| shortStats[1] < 0;
								if (unit.byteStats[1] != 5 && trigger) {
									unit.setHatchState(3);
								}
							}

							unitId++;
						}
					} else {
						Sprite unit;
						if (shortStats[4] == 2
								&& (unit = GameEngine.findUnitById(unitId + byteStats[0])) != null
								&& unit.byteStats[1] != 5) {
							unit.setHatchState(3);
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
								unit.setHatchState(1);
							}

							unitId++;
						}
					} else {
						Sprite unit;
						if (shortStats[4] == 2
								&& (unit = GameEngine.findUnitById(unitId + byteStats[0])) != null
								&& unit.byteStats[1] != 5) {
							unit.setHatchState(1);
						}
					}
					setSpawnerState(1);
				}
				break;
			}
			case 5:
				// Waits for the one-shot animation to end, then clears engine slot shortStats[5]
				// and removes itself.
				if (intStats[4] == 2) {
					setSpawnerState(0);
					GameEngine.startScript(shortStats[5], 0);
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
	public final void setSpawnerState(int patrolState) {
		state = patrolState;
		flags &= ~0x1000;
		flags &= ~0x80;
		drawLayer = 1;
		switch (state) {
			case 1:
				startAnimation(0);
				shortStats[0] = 120;
				intStats[1] = 2;
				intStats[4] = 1;
				break;
			case 2:
				minionCount = 0;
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
	private void updateHazard() {
		if ((this.flags & 16) == 0) {
			advanceAnimation();
			if ((this.flags & 64) != 0) {
				return;
			}

			switch (this.state) {
				case 1:
					--shortStats[0];
					if (shortStats[0] < 0) {
						setHazardState(2);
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

	private void setHazardState(int newState) {
		this.state = newState;
		// -4097 and -129 clear bits 0x1000 and 0x80, the same bits the other setters clear.
		this.flags &= -4097;
		this.flags &= -129;
		this.drawLayer = 1;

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
			byte dataRow = leader.byteStats[3];
			// The bounds kind comes from the TBL_PROP_MODE_FRAMES row chosen by the leader's byteStats[3].
			byte boundsKind = TBL_PROP_MODE_FRAMES[dataRow][2];
			int[] bounds = computeBounds(leader.spriteIndex, boundsKind, 0, leader.posX, leader.posY);
			int[] playerBox = GameEngine.player.getCollisionBox();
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
