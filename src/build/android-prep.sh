#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after copy-dependencies put the AAR files in
# target/aars/{main,test}/).
#  1. unpacks each AAR into target/aars/<scope>/<name>/
#  2. explodes classes.jar + libs/*.jar of main AARs into target/classes, of test-only AARs into
#     target/test-classes (so javac, kotlinc and surefire/Robolectric all see them)
#  3. copies every AAR res/ to res-aapt1/ and rewrites what aapt v1 rejects (AarResFix.java)
#  4. runs Debian's aapt (v1) over src/main/res + those res-aapt1/ dirs:
#       target/generated-sources/r/<app package>/R.java
#       target/app-resources.ap_               (binary manifest + resources.arsc for Robolectric)
#  5. writes one small R.java per AAR package from its R.txt (RGen.java)
# usage: android-prep.sh <basedir> <builddir> <java.home>
set -euo pipefail
BASE=$1
OUT=$2
JAR="$3/bin/jar"
JAVA="$3/bin/java"
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip is ~50x faster than one 'jar xf' JVM per archive; jar is the fallback
x() { # <zip> <destdir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}
unpack() { rm -rf "$2"; x "$1" "$2"; }
explode() { x "$1" "$2"; rm -f "$2/META-INF/MANIFEST.MF"; }

for scope in main test; do
  dest="$OUT/classes"; [ "$scope" = test ] && dest="$OUT/test-classes"
  for aar in "$OUT/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      unpack "$aar" "$d"
    fi
    stamp="$d/.exploded"
    if [ ! -f "$stamp" ] || [ ! -d "$dest" ] || [ "$aar" -nt "$stamp" ]; then
      [ -f "$d/classes.jar" ] && explode "$d/classes.jar" "$dest"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && explode "$j" "$dest"; done
      touch "$stamp"
    fi
  done
done

# --- kotlinc finds Java sources by folder: move each staged .java whose package (e.g. com.renrivo.labs) differs from
# its folder (com/Renrivo/labs) to the package's folder (the files in src/main/java stay where they are) ---
STAGED="$OUT/staged-src"
grep -rlE --include='*.java' '^package ' "$STAGED" | while read -r f; do
  pkg=$(sed -n 's/^package[[:space:]]\{1,\}\([A-Za-z0-9_.]*\)[[:space:]]*;.*/\1/p' "$f" | head -1)
  want="$STAGED/${pkg//.//}"
  if [ -n "$pkg" ] && [ "$(dirname "$f")" != "$want" ]; then mkdir -p "$want"; mv "$f" "$want/"; fi
done

# --- stubs/: one folder per replaced library or server, staged as one more source root ---
STUBS="$OUT/staged-stubs"
rm -rf "$STUBS"; mkdir -p "$STUBS"
for s in "$BASE"/stubs/*/; do [ -d "$s" ] && cp -r "$s". "$STUBS/"; done

# --- aapt ---
# copy each AAR's res/ to res-aapt1/ and rewrite the aapt2-era syntax that aapt v1 rejects
FW_ATTRS="$OUT/aars/framework-attrs.txt"
"$AAPT" dump resources "$FRAMEWORK_RES" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*android:attr/##' | sort -u > "$FW_ATTRS"
args=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
fixdirs=()
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] || continue
  rm -rf "$d/res-aapt1"; cp -r "$d/res" "$d/res-aapt1"
  fixdirs+=("$d/res-aapt1")
  args+=(-S "$d/res-aapt1")
done
COMPAT="$OUT/aars/fw-compat-res"
rm -rf "$COMPAT"
if [ ${#fixdirs[@]} -gt 0 ]; then
  "$JAVA" -DcompatDir="$COMPAT" "$BASE/src/build/AarResFix.java" "$FW_ATTRS" "${fixdirs[@]}"
  args+=(-S "$COMPAT")
fi
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${args[@]}" \
  -J "$GEN" \
  -F "$OUT/app-resources.ap_"
set +x
# one small R per AAR package (symbols from its R.txt, ids from the app's R)
APP_PKG=$(tr '\n' ' ' < "$BASE/src/main/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
"$JAVA" "$BASE/src/build/RGen.java" "$GEN/${APP_PKG//.//}/R.java" "$GEN" "$OUT"/aars/main/*/
# app packages whose files use their own R (same-package or imported): the app's R under their names
for p in com.Renrivo.android.slitte.widgets com.Renrivo.android.slidernine com.Renrivo.android.FTL; do
  [ -e "$BASE/src/main/java/${p//.//}/R.java" ] && continue # a hand-written one stands
  mkdir -p "$GEN/${p//.//}"
  sed "s/^package .*;/package $p;/" "$GEN/${APP_PKG//.//}/R.java" > "$GEN/${p//.//}/R.java"
done
