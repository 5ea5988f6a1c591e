# Sound records 460..472: one short standard MIDI file (type 0) each; 461 and 464 are the looped tunes.
import struct
def vlq(n):
    out = [n & 0x7f]; n >>= 7
    while n: out.insert(0, (n & 0x7f) | 0x80); n >>= 7
    return bytes(out)
def midi(notes, program):
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0' + bytes([program])
    for n, d in notes:
        ev += b'\x00\x90' + bytes([n, 100]) + vlq(d) + b'\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev
base = [60, 62, 64, 65, 67, 69, 71, 72, 74, 76, 77, 79, 81]
for i in range(13):
    r = base[i]
    notes = [(r, 96), (r + 4, 96), (r + 7, 96), (r + 12, 192), (r + 7, 96), (r + 4, 96)] if i in (1, 4) else [(r, 48), (r + 7, 96)]
    open('target/records/%d.bin' % (460 + i), 'wb').write(midi(notes, 0 if i in (1, 4) else 80))
