#!/usr/bin/env bash
# Stand-in for the PDF/document viewer (crs.print.cmd, crs.help.pdf.cmd): keeps a copy of each
# file it is given in $CRS_PRINTED (default target/standin/printed) and prints its name.
out=${CRS_PRINTED:-"$(cd "$(dirname "$0")/../.." && pwd)/target/standin/printed"}
mkdir -p "$out"
for f in "$@"; do [ -f "$f" ] && cp "$f" "$out/" && echo "viewed: $f"; done
exit 0
