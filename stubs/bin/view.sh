#!/usr/bin/env bash
# Stand-in for the image viewer (crs.scan.view.cmd): shows what it is given. Each file is copied
# to $CRS_VIEWED (default target/standin/viewed), its name, size and type are printed and added
# to viewed.log there, and, on a display with ImageMagick's `display`, the image is shown in a
# window for a few seconds (the program waits for the viewer to close, as for the real one).
out=${CRS_VIEWED:-"$(cd "$(dirname "$0")/../.." && pwd)/target/standin/viewed"}
mkdir -p "$out"
for f in "$@"; do
  [ -f "$f" ] || continue
  cp "$f" "$out/"
  echo "view: $f ($(stat -c %s "$f") bytes, $(file -b "$f" 2>/dev/null))" | tee -a "$out/viewed.log"
  [ -n "${DISPLAY:-}" ] && command -v display >/dev/null && timeout 3 display -title "$(basename "$f")" -resize 400x "$f"
done
exit 0
