#!/usr/bin/env bash
# Stand-in for the image viewer (crs.scan.view.cmd): shows what it is given by printing each
# file's name, size and type.
for f in "$@"; do [ -f "$f" ] && echo "view: $f ($(stat -c %s "$f") bytes, $(file -b "$f" 2>/dev/null))"; done
exit 0
