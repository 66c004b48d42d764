#!/bin/bash
# Generates R.java (app + every AAR package) and the compiled resource package with Debian's aapt,
# and puts the AARs' classes.jar contents on the class path (target/classes, target/test-classes).
# Called by Maven (antrun, generate-sources) after maven-dependency-plugin copied the AARs to target/aar-files.
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
T="$BASE/target"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

extract_classes() {  # $1 = dir holding unpacked AARs, $2 = destination class dir
  mkdir -p "$2"
  for aar in "$1"/*/; do
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$2" -x 'META-INF/*'
    for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$2" -x 'META-INF/*'; done
  done
  return 0
}
for scope in main test; do
  rm -rf "$T/aars/$scope"
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -f "$f" ] || continue
    d="$T/aars/$scope/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  done
done
extract_classes "$T/aars/main" "$T/classes"
[ -d "$T/aars/test" ] && extract_classes "$T/aars/test" "$T/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
for aar in "$T"/aars/main/*/; do
  [ -d "$aar/res" ] && RES_ARGS+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
echo "aapt: R for the app + $EXTRA -> $T/resources.ap_"
