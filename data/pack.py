#!/usr/bin/env python3
# Record packer: builds the record pack /d that RecordReader reads.
# Reads target/records/ID.bin (ID = decimal record id) and optional
# target/records/aliases.txt (lines "DST SRC" or "A-B SRC": record DST gets SRC's bytes),
# writes src/main/resources/d:
#   u16 n, n x (u32 offset, u32 length), data   (big-endian; offset from start of file)
# Missing ids get length 0. Identical contents are stored once.
import os, re, struct, sys
src = sys.argv[1] if len(sys.argv) > 1 else 'target/records'
out = sys.argv[2] if len(sys.argv) > 2 else 'src/main/resources/d'
recs = {}
for f in os.listdir(src):
    m = re.fullmatch(r'(\d+)\.bin', f)
    if m:
        recs[int(m.group(1))] = open(os.path.join(src, f), 'rb').read()
al = os.path.join(src, 'aliases.txt')
if os.path.exists(al):
    for line in open(al):
        line = line.split('#')[0].split()
        if len(line) != 2: continue
        d, s = line
        a, b = (d.split('-') + [d])[:2] if '-' in d else (d, d)
        for i in range(int(a), int(b) + 1):
            if i not in recs: recs[i] = recs[int(s)]
n = max(recs) + 1 if recs else 0
base = 2 + 8 * n
data = bytearray(); seen = {}; index = []
for i in range(n):
    b = recs.get(i, b'')
    if b not in seen:
        seen[b] = base + len(data); data += b
    index.append((seen[b], len(b)))
with open(out, 'wb') as o:
    o.write(struct.pack('>H', n))
    for off, ln in index: o.write(struct.pack('>II', off, ln))
    o.write(data)
print('packed %d ids (%d non-empty), %d bytes -> %s' % (n, sum(1 for _, l in index if l), base + len(data), out))
