#!/usr/bin/env python3
# Placeholder art: /logo.png, /wb.png and the sheet records 82-237 (outlined boxes, hatched wall tiles).
import struct, zlib, os
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
def png(w, h, on=lambda x, y: False):
    # 1-bit indexed, PLTE right after IHDR (so its payload starts at byte 41), index 0 transparent;
    # pixels where on(x, y) holds take index 1 (grey), so a placeholder shows where it is drawn.
    ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
    def row(y):
        bits = bytearray((w + 7) // 8)
        for x in range(w):
            if on(x, y):
                bits[x >> 3] |= 0x80 >> (x & 7)
        return b'\x00' + bytes(bits)
    raw = b''.join(row(y) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', bytes([0, 0, 0, 128, 128, 128]))
            + chunk(b'tRNS', b'\x00') + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
def sheet(frames, anims):
    # u8 F, F x (u16 sx, u16 sy, u8 w, u8 h, s8 ox, s8 oy); u8 A, A x (u8 n, n x (u8 frame, u8 delay)); u8 P
    b = bytes([len(frames)])
    for sx, sy, w, h, ox, oy in frames:
        b += struct.pack('>HHBBbb', sx, sy, w, h, ox, oy)
    b += bytes([len(anims)])
    for a in anims:
        b += bytes([len(a)]) + b''.join(bytes(s) for s in a)
    return b + b'\x00'
R = 'target/records'
RES = 'src/main/resources'
def put(i, data):
    open(os.path.join(R, '%d.bin' % i), 'wb').write(data)
logo = png(16, 16)
open(os.path.join(RES, 'logo.png'), 'wb').write(logo)
open(os.path.join(RES, 'wb.png'), 'wb').write(logo)
# 82, 83: definitions for /logo.png and /wb.png: one frame, the whole image, centred.
put(82, sheet([(0, 0, 16, 16, -8, -8)], [[(0, 1)]]))
put(83, sheet([(0, 0, 16, 16, -8, -8)], [[(0, 1)]]))
# 84..224 even: every sheet is one 16x16 frame standing on its position, 128 two-step animations (one frame shown twice: effects pick a random step below the last).
common = sheet([(0, 0, 16, 16, -8, -16)], [[(0, 1), (0, 1)]] * 128)
tiles = sheet([(0, 0, 32, 32, 0, 0), (32, 0, 32, 32, 0, 0)], [[(0, 1)]] * 128)
for i in range(84, 226, 2):
    put(i, common)
    put(i + 1, png(16, 16, lambda x, y: x in (0, 15) or y in (0, 15)))
# 226..236 even: tilesets (sheets 74..79), two 32x32 tiles.
for i in range(226, 238, 2):
    put(i, tiles)
    put(i + 1, png(64, 32, lambda x, y: x >= 32 and (x in (32, 63) or y in (0, 31) or (x + y) % 8 == 0)))
