#!/usr/bin/env bash
# Stand-in for the scanner application (crs.scan.cmd): scan.sh ACTION CIN_CSN DIR
# "Scans" by copying the sample image stubs/bin/sample.jpg into DIR under the names the program
# reads (TTTT_<12-digit CIN>_<4-digit CSN>.jpg) and exits with 1, the scanner's success code.
#   PICKUP -> IMID and IMPF, PICKUPID -> IMID, PICKUPPF -> IMPF, REVOKE -> IMRV,
#   any other action (a registration scan target) -> IM01..IMnn with n = $SCAN_PAGES (default 3).
action=$1 id=$2 dir=$3
img="$(dirname "$0")/sample.jpg"
case "$action" in
  PICKUP) types="IMID IMPF" ;;
  PICKUPID) types="IMID" ;;
  PICKUPPF) types="IMPF" ;;
  REVOKE) types="IMRV" ;;
  *) types=$(for i in $(seq 1 "${SCAN_PAGES:-3}"); do printf 'IM%02d ' "$i"; done) ;;
esac
for t in $types; do cp "$img" "$dir/${t}_${id}.jpg" || exit 2; done
exit 1
