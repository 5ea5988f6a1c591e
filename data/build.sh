#!/bin/sh
# Rebuilds the game's data resources (src/main/resources/d, hdr, logo.png, wb.png) from the
# generators in this folder: records go to target/records, then pack.py packs them into /d.
set -e
cd "$(dirname "$0")/.."
rm -rf target/records
mkdir -p target/records
for part in fonts text chapters art sound; do
	python3 data/$part.py
done
python3 data/pack.py
