#!/usr/bin/env python3
# Chapter records: writes target/records/ID.bin for 0-29 maps, 30-59 object lists, 60-73 chapter
# tables, 74 quarter-wave table, 238-459 script blocks. Run through data/build.sh.
import math, os, struct

OUT = 'target/records'
ALT_CHAPTERS = set(range(7))        # chapters (0-based) that also get the no-combat trigger (marker + script)

def s16(v): return struct.pack('>h', v)
def u8(v): return struct.pack('>B', v & 0xFF)
def s32(v): return struct.pack('>i', v)

def put(rid, data):
    with open(os.path.join(OUT, '%d.bin' % rid), 'wb') as f:
        f.write(data)

# ---- constants copied from GameEngine.java (first commit) ----
START_SCRIPT = [2101, 2201, 2401, 2501, 2601, 2701, 2801]          # stageTable[c*9+4]
JOURNAL_TEXT = [5, 62, 88, 157, 170, 209, 228]                      # the chapter's intro text (stageTable[c*9+6]) + 1
WAYPOINT_REC = [60, 62, 64, 66, 68, 70, 72]                         # stageTable[c*9+1]
TREE_REC = [61, 63, 65, 67, 69, 71, 73]                             # stageTable[c*9+2]
LEVEL_DATA = [(238, 254), (254, 292), (292, 326), (326, 377), (377, 390), (390, 421), (421, 443), (443, 460)]
REGION_TILES = [[0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36],
                [0, 7, 37, 1, 8, 38, 2, 9, 39, 3, 10, 40, 4, 11, 41, 5, 12, 42, 6, 13, 43],
                [0, 16, 46, 1, 15, 45, 2, 14, 44, 3, 17, 47], [0, 18, 48, 1, 19, 49, 2, 20, 50],
                [0, 21, 51, 1, 22, 52, 2, 23, 53], [0, 24, 54, 1, 25, 55, 2, 26, 56], [0, 27, 57, 1, 28, 58, 2, 29, 59]]

# ---- record 74: 91 x int32 little-endian round(65536*cos(i deg)) (GameEngine.2 reads it) ----
put(74, b''.join(struct.pack('<i', int(round(65536 * math.cos(math.radians(i))))) for i in range(91)))

# ---- map (GameEngine.2 state 11, prevMode 1) ----
# u8 tileset (sheet 74+idx), u8 N, N x s16 tile frame, u8 W, u8 H, W*H x (u8 tileIdx, u8 flags)
W = H = 16                                   # 512 x 512 px, larger than the 240x320 view
def room_map():
    b = u8(0) + u8(2) + s16(0) + s16(1) + u8(W) + u8(H)   # tileset 0 = sheet 74 = record 226
    for y in range(H):
        for x in range(W):
            wall = x in (0, W - 1) or y in (0, H - 1)
            b += u8(1 if wall else 0) + u8(0)             # frame 1 = wall, frame 0 = floor
    return b

# ---- object list (GameEngine.2 state 11, prevMode 2; Sprite.4 decode) ----
HERO_SLOT, MARKER_SLOT = 16000, 50
HERO_XY, ENEMY_XY, MARKER_XY = (128, 160), (352, 224), (416, 416)
TRIGGER_R = 40                                # player within 40 px of the marker ends chapter 1

def hero():                                   # type 0: s16 slot, s16 x, s16 y, u8 dir
    return u8(0) + s16(HERO_SLOT) + s16(HERO_XY[0]) + s16(HERO_XY[1]) + u8(0)

def walls():                                  # type 1: s16 x, s16 y, u8 v, s16 w, s16 h (cells get v+1)
    px, py = W * 32, H * 32
    return b''.join(u8(1) + s16(x) + s16(y) + u8(0) + s16(w) + s16(h) for x, y, w, h in
                    [(0, 0, px, 32), (0, py - 32, px, 32), (0, 0, 32, py), (px - 32, 0, 32, py)])

GUARD_XY = (96, 448)                          # chapter 1 only: a guard that attacks the hero, off the path to the marker
def enemy(death_script, slot=1, xy=ENEMY_XY, b23=0):  # kind 12, 24 bytes after the unit header
    return (u8(12) + s16(slot) + s16(xy[0]) + s16(xy[1])
            + u8(2)          # facing
            + u8(0)          # b8 type (not 3: type 3 never leaves state 12; not 4: empty anim row)
            + u8(1)          # b12 -> TBL_STATE_TIMES[1] = sheet 4
            + u8(0)          # b9
            + u8(1)          # state 1 (0 would set flag 16 = hidden)
            + u8(0) + u8(0) + u8(0)   # b19, b10, b11
            + s16(30)        # health (shortStats[2])
            + u8(0) + u8(b23)  # b24, b23 (bit 1: targets the player)
            + s16(0)         # shortStats[4]: waypoint link id, 0 = none
            + s16(death_script)       # shortStats[6]: run through setStateInt when it dies
            + u8(0)          # b26 (0: state 12 -> 16 path)
            + s32(0)         # drop mask: no item
            + s16(-1)        # shortStats[15]: no state trigger script
            + u8(0xFF))      # shortStats[16] = -1

def marker():
    # kind 3 decoration: header + u8 sheet, u8 frame, u8 flags (ORed), u8 layer. Not movable, never
    # updated or removed; layer 0 is drawn by the map pass only while its sheet is resident. Sheet 3 is
    # marked for every room. Flag 0x80 keeps it out of hit tests. Listed before the enemy so that it
    # stays below frameTick/spriteCount, like the kinds the loader lists as background.
    return u8(3) + s16(MARKER_SLOT) + s16(MARKER_XY[0]) + s16(MARKER_XY[1]) + u8(3) + u8(0) + u8(0x80) + u8(0)

def spawn(script_id):                         # type 50: s16 eventId, s16 scriptId, u8 mode, u8 n, n x s16
    return u8(50) + s16(0) + s16(script_id) + u8(1) + u8(0)   # mode 1: spawn on every room entry

# ---- script blocks (ActionScriptVm) ----
# header: u8 3, s16 id, u16 total length, s16 stack depth, u8 nArgs, u8 nLocals; code from byte 9
PUSH8, PUSH16, POP, JNZ, JMP, CMPL, CUINVOKE, RET, SLEEPF = 1, 2, 8, 15, 16, 19, 25, 28, 45
def block(sid, code, depth=4, nargs=0, nlocals=4):
    return u8(3) + s16(sid) + struct.pack('>H', 9 + len(code)) + s16(depth) + u8(nargs) + u8(nlocals) + code

def start_script(sid, chapter):
    # wait one frame (the hero is added after this first pass), then hand control to the player:
    # CUINVOKE 8 sets unit 16000's (the hero's) state to 0 through setAction
    code = u8(PUSH8) + u8(1) + u8(SLEEPF) + u8(CUINVOKE) + u8(8) + s16(16000) + s16(0)
    if chapter in ALT_CHAPTERS:
        code += u8(CUINVOKE) + u8(19) + s16(1)    # selectPath(1): hint arrow to waypoint 1 (the marker)
    code += u8(CUINVOKE) + u8(10) + s16(0) + s16(JOURNAL_TEXT[chapter]) + s16(0) + s16(0) + s16(0)   # journal entry 0 ("Found:")
    if chapter == 0:
        code += u8(CUINVOKE) + u8(12) + s16(2) + s16(2)   # addResource(2, 2): two healing potions, so the journal's item list is not empty
        code += u8(CUINVOKE) + u8(49) + s16(16)   # tutorial step bit 16: with Hints on, hint 599 until the journal is opened and closed
    return block(sid, code + u8(RET))             # 4 args from setStateBlock land in the 4 locals

def end_script(sid):                              # CUINVOKE 17 = chapter complete, RET
    return block(sid, u8(CUINVOKE) + u8(17) + u8(RET), nlocals=1)

def trigger_script(sid):
    # loop: push dist^2(player, marker); push r^2; CMPL; JNZ done; POP; PUSH8 1; SLEEPF; JMP loop
    # done: CUINVOKE 17; RET
    head = u8(CUINVOKE) + u8(41) + s16(16000) + s16(MARKER_SLOT) + u8(PUSH16) + struct.pack('>H', TRIGGER_R * TRIGGER_R) + u8(CMPL)
    wait = u8(POP) + u8(PUSH8) + u8(1) + u8(SLEEPF)
    back = -(len(head) + 3 + len(wait) + 3)       # JMP offset counts from the byte after its operand
    code = head + u8(JNZ) + s16(len(wait) + 3) + wait + u8(JMP) + s16(back) + u8(CUINVOKE) + u8(17) + u8(RET)
    return block(sid, code, nlocals=0)

# common range: 1-byte 00 (addBlock ignores it; an empty record would throw)
for rid in range(*LEVEL_DATA[0]):
    put(rid, b'\x00')

for c in range(7):
    lo, hi = LEVEL_DATA[c + 1]
    for rid in range(lo, hi):
        put(rid, b'\x00')
    end_id = lo + 1                               # script id = record id, so removeBlock(record) drops it
    put(lo, start_script(START_SCRIPT[c], c))
    put(end_id, end_script(end_id))
    first = hero() + walls()
    if c in ALT_CHAPTERS:
        trig_id = lo + 2
        put(trig_id, trigger_script(trig_id))
        first += marker() + enemy(end_id) + (enemy(-1, 2, GUARD_XY, 1) if c == 0 else b'') + spawn(trig_id)
    else:
        first += enemy(end_id)
    tri = REGION_TILES[c]
    for k in range(0, len(tri), 3):
        put(tri[k + 1], room_map())
        put(tri[k + 2], first if k == 0 else hero() + walls())
    # waypoint: s16 trigger, u8 region index, s16 x, s16 y (points at the marker / the enemy)
    wx, wy = MARKER_XY if c in ALT_CHAPTERS else ENEMY_XY
    put(WAYPOINT_REC[c], s16(1) + u8(0) + s16(wx) + s16(wy))
    # objective tree: one node of 9 shorts (id 1, no effects, no children, no triples, last sibling)
    put(TREE_REC[c], b''.join(s16(v) for v in [1, 0, 0, 0, 0, 9, 0, 0, 0]))

