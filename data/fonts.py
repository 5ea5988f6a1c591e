# Fonts: records 75/76 and 79/80 (glyph metrics and 1-bit PNG strips made from the glyph rasters
# font1.raw and font2.raw) and the palette variants 77, 78 and 81.
import struct, zlib
def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
def plte(rgb):  # PLTE payload (2 colours) + CRC: what is spliced at byte 41
    d = bytes([0, 0, 0]) + bytes(rgb)
    return d + struct.pack('>I', zlib.crc32(b'PLTE' + d) & 0xffffffff)
def font(raw, rgb, mrec, prec):
    b = open(raw, 'rb').read()
    w, h = struct.unpack('>HH', b[:4]); m = b[4:4 + 3 + 95 * 3]; px = b[4 + 3 + 95 * 3:]
    rows = b''
    for y in range(h):
        bits = px[y * w:(y + 1) * w]; row = bytearray((w + 7) // 8)
        for x, v in enumerate(bits):
            if v: row[x >> 3] |= 0x80 >> (x & 7)
        rows += b'\0' + bytes(row)
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)) \
        + chunk(b'PLTE', bytes([0, 0, 0]) + bytes(rgb)) + chunk(b'tRNS', b'\0') \
        + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    assert png[37:41] == b'PLTE' and png[41:51] == plte(rgb)
    open('target/records/%d.bin' % mrec, 'wb').write(m)
    open('target/records/%d.bin' % prec, 'wb').write(png)
font('data/font1.raw', (255, 255, 255), 75, 76)        # normal: white
font('data/font2.raw', (255, 224, 96), 79, 80)         # titles: bold, light gold
open('target/records/77.bin', 'wb').write(plte((255, 208, 0)))    # selected: yellow
open('target/records/78.bin', 'wb').write(plte((255, 128, 32)))   # highlight: orange
open('target/records/81.bin', 'wb').write(plte((128, 128, 128)))  # title font disabled: grey
