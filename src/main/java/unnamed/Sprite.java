/*
 * Models one game object whose integer kind decides, in the constructor, which of the per-instance
 * arrays byteStats, shortStats and intStats are allocated, how long they are, and what speed, flags, state,
 * spriteIndex and start position they hold. The constructor first clears every scalar and nulls every
 * array, then, unless the kind is KIND_NONE, stores the kind, puts the STATE_NONE sentinel in
 * state and spriteIndex, and runs a switch that overwrites whatever a given kind needs. Kinds without
 * a case keep null arrays. A few cases hand setup to resetCounters, initFields, init or
 * setIdleState, which run on an object whose constructor is still in progress.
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

	public static final int KIND_BIG_ENEMY = 2;

	public static final int KIND_DAMAGE_VALUE = 7;

	/**
	 * The constructor stores this in both state and spriteIndex before the switch, and cases that need
	 * a real value overwrite it.
	 */
	private static final int STATE_NONE = Integer.MIN_VALUE;

	/**
	 * Has ten entries, as do TBL_STATE_DURATIONS and TBL_STATE_ZERO, so one index stays in range
	 * across all three.
	 */
	private static int[] TBL_STATE_ANIMATIONS =
	{
			49, 1, 4, 4, 4, 47, 48, 4, 35, 4
	};

	private static int[] TBL_STATE_DURATIONS =
	{
			-1, 0, 0, 2, 1, -1, -1, 2, -1, 0
	};

	/**
	 * Java fills this with ten zeros.
	 */
	private static int[] TBL_STATE_ZERO = new int[10];

	/**
	 * Has seven entries, matching TBL_STATE_NEXT_STATES, TBL_STATE_FLAGS and the seven rows of
	 * TBL_STATE_AFTER_EFFECTS, TBL_STATE_POSITIONS and TBL_STATE_TRANSITIONS.
	 */
	private static int[] TBL_STATE_TIMES =
	{
			23, 4, 4, 23, 4, 4, 4
	};

	private static int[] TBL_STATE_NEXT_STATES =
	{
			0, -1, 0, -1, -1, -1, -1
	};

	private static int[] TBL_STATE_FLAGS = new int[7];

	private static byte[] TBL_IDS =
	{
			21, 22
	};

	/**
	 * Each entry has exactly two bits set, and the low four bits of the four entries are 0x1, 0x8,
	 * 0x2 and 0x4, so each of bits 0 to 3 appears in exactly one entry.
	 */
	public static final int[] DIRECTION_FLAGS =
	{
			0x201, 0x2008, 0x8002, 0x0804
	};

	/**
	 * Has five entries, one more than DIRECTION_FLAGS.
	 */
	public static final int[] DIRECTION_ID =
	{
			0, 1, 0, -1, 0
	};

	public static final int[] STATE_FLAGS =
	{
			-1, 0, 1, 0, 0
	};

	/**
	 * Every row has seven values.
	 */
	private static int[][] TBL_STATE_AFTER_EFFECTS =
	{
		{6, 100, 30, 6, 8, 20, 0},
		{6, 100, 27, 5, 15, 25, 0},
		{5, 100, 27, 10, 13, 25, 0},
		{9, 30, 22, 5, 7, 10, 19},
		{5, 50, 27, 11, 13, 20, 0},
		{5, 100, 27, 11, 13, 20, 0},
		{5, 100, 27, 11, 13, 20, 0}
	};

	private static int[][] TBL_STATE_POSITIONS =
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
	private static byte[][][] TBL_STATE_TRANSITIONS =
	{
		{{1}, {1, 1}, {0}, {2}, {1, 1}, {1, 1, 1}, {1, 2}, {2}, {2}, {0}},
	    {{0, 0}, {1, 1, 1}, {0}, {2}, {0, 0, 0}, {1, 1}, {1}, {2}, {2}, {0}},
	    {{0}, {1, 0}, {1, 1}, {2}, {0, 0}, {0, 1}, {1, 1}, {2, 2}, {2}, {0}},
	    {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {0, 1}, {1, 1}, {3}, {3}, {0}},
	    {{}, {}, {}, {}, {}, {}, {}, {}, {}, {}},
	    {{0, 0, 0}, {1, 1}, {0}, {2}, {0, 0, 0, 0}, {0, 0, 1, 1}, {1, 1, 1}, {2, 2}, {2}, {0}},
	    {{0}, {1, 2}, {0}, {2}, {0, 0, 0, 0}, {0, 0, 1, 1}, {1, 1, 1}, {2, 2}, {2}, {0}}
	};

	private static byte[] TBL_FOLK_EFFECT1 =
	{
			-12, 39, 0, -39
	};

	private static byte[] TBL_FOLK_EFFECT2 =
	{
			-78, -47, -16, -47
	};

	private static int[] TBL_SND_ATTACK =
	{
			12, 13, 18, 2, 14, 8
	};

	/**
	 * All six values fit the byte range of -128 to 127.
	 */
	private static byte[] TBL_COLLISION_DAMAGE =
	{
			10, 15, 25, 30, 40, 30
	};

	/**
	 * This table and the next two each alternate between two values across ten entries.
	 */
	private static byte[] TBL_PALETTE1 =
	{
			7, 14, 7, 14, 7, 14, 7, 14, 7, 14
	};

	private static byte[] TBL_PALETTE2 =
	{
			31, 52, 31, 52, 31, 52, 31, 52, 31, 52
	};

	private static byte[] TBL_PALETTE3 =
	{
			49, 70, 49, 70, 49, 70, 49, 70, 49, 70
	};

	private static byte[][] TBL_POSITION_DATA =
	{
		{-5, 30, -2, -30},
		{3, 27, -1, -26}
	};

	private static byte[][] TBL_HOTSPOT_SHIFT =
	{
		{-38, -20, -6, -19},
	    {-44, -21, 3, -32}
	};

	private static byte[] TBL_TILE_INDICES =
	{
			3, -14, 3, -14
	};

	private static byte[] TBL_TIME_MULTIPLIERS =
	{
			-21, -27, -27, -21
	};

	/**
	 * Has fourteen entries, stored as shorts.
	 */
	private static short[] TBL_SCORE_BY_TYPE =
	{
			80, 80, 60, 100, 80, 100, 0, 60, 0, 0, 34, 100, 120, 100
	};

	/**
	 * Each of the 25 rows is 28 bytes, read as seven groups of four, with -1 filling the unused
	 * slots. TBL_ANIMATION_TIMES also has 25 rows of seven, so row and slot indices line up
	 * between the two tables.
	 */
	private static byte[][] TBL_ANIMATION_DATA =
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

	private static short[][] TBL_ANIMATION_TIMES =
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
	public static int[][] TBL_ANIMATION_TIMES_ORIGIN =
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
	private static byte[] TBL_TYPE_INDICES =
	{
			0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8
	};

	private static int[] TBL_TIMER_PAIRS =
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

	int slot;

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
	int speed;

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

	private int[] cache;

	/**
	 * These start at -1 from their initializers, and the constructor does not touch them.
	 */
	private short lastX = -1;

	private short lastY = -1;

	private int cachedMode = 0;

	Sprite target;

	/**
	 * This field is static, so every Sprite shares one count.
	 */
	public static int count;

	short facing;

	int spriteIndex;

	int animId;

	int animStep;

	private int delay;

	Sprite(final int kind)
	{
		// The scalars and arrays are cleared explicitly before the switch, so a kind with no case
		// ends with all these fields at zero or null. state is not in this list and keeps Java's
		// default until set below.
		this.kind = 0;

		this.slot = 0;

		this.flags = 0;

		this.posX = 0;

		this.posY = 0;

		this.speed = 0;

		this.timer = 0;

		this.intStats = null;

		this.shortStats = null;

		this.byteStats = null;

		this.spriteIndex = 0;

		this.animId = 0;

		this.animStep = 0;

		this.delay = 0;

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
					this.speed = 1;
					this.byteStats[2] = 125;
					this.intStats[8] = 42;
					// The value of GameEngine.pendingPhase is read once here. Later changes to that field
					// do not reach this element.
					this.intStats[10] = GameEngine.pendingPhase;
					this.flags |= 0x10000;

					// This runs after the hero's arrays, speed and flag are set, so it sees them
					// already filled in.
					resetCounters();
					break;
				}

				case KIND_BIG_ENEMY:
				{
					this.byteStats = new byte[12];

					this.shortStats = new short[11];

					this.intStats = new int[17];

					this.speed = 1;

					this.shortStats[2] = 64;

					// 800 is well within the short range of -32768 to 32767.
					this.shortStats[3] = 800;
					this.shortStats[4] = 30;
					this.shortStats[5] = 25;
					this.byteStats[11] = 0;
					break;
				}

				case KIND_DAMAGE_VALUE:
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
					this.speed = 1;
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

					this.speed = 1;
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
					this.speed = 1;
					break;
				}

				case 13:
				{
					this.shortStats = new short[7];

					// Kinds 13 and 202 are the only ones given speed 2.
					this.speed = 2;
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
					this.speed = 1;
					break;

				case 31:
					// initFields runs with kind already stored and state and spriteIndex holding
					// STATE_NONE, and this case allocates no arrays.
					initFields();

					break;

				case 32:
					// init runs under the same conditions as initFields in kind 31.
					init();

					break;

				case 33:
				{
					this.byteStats = new byte[5];

					// The empty shortStats is non-null but has no usable index.
					this.shortStats = new short[0];

					this.intStats = new int[17];

					this.flags |= 0x4000;
					this.speed = 1;
					break;
				}

				case 34:
					this.flags |= 0x40000;

					this.byteStats = new byte[4];

					this.shortStats = new short[3];

					this.speed = 1;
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
					this.speed = 1;
					this.byteStats[2] = 0;
					this.target = null;
					break;
				}

				case 36:
					this.intStats = new int[4];

					// Kinds 36, 37 and 38 set spriteIndex to one less than their own kind number: 35,
					// 36 and 37.
					this.spriteIndex = 35;
					this.speed = 1;
					break;

				case 37:
					this.byteStats = new byte[2];

					this.shortStats = new short[16];

					this.intStats = new int[5];

					this.spriteIndex = 36;
					this.speed = 1;
					break;

				case 38:
					this.shortStats = new short[2];

					this.spriteIndex = 37;
					this.speed = 1;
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
					this.speed = 1;
					break;
				}

				case 41:
				{
					this.shortStats = new short[1];

					this.shortStats[0] = 100;
					this.timer = 0;
					this.spriteIndex = 0;
					this.speed = 1;
					// state becomes 1, and setIdleState receives that same 1 as its argument.
					this.state = 1;

					setIdleState(this.state);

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
					this.speed = 1;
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

					this.speed = 0;
					// Kind 201 starts with no speed and an Integer.MIN_VALUE position.
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 202:
					this.shortStats = new short[2];

					this.spriteIndex = 11;
					this.speed = 2;
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 204:
					this.spriteIndex = 16;
					this.speed = 0;
					this.posX = Integer.MIN_VALUE;
					this.posY = Integer.MIN_VALUE;
					break;

				case 205:

					// This is the largest shortStats of any kind, with 51 slots.
					this.shortStats = new short[51];

					this.intStats = new int[1];

					this.speed = 0;
					break;
			}
		}
	}
}
