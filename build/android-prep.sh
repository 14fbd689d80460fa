
#!/usr/bin/env bash
# Android pre-compile step for a Maven (packaging jar) build, run by exec-maven-plugin
# in generate-sources.  Needs Debian packages: aapt aidl android-framework-res unzip.
#
#   android-prep.sh <basedir> <build-dir>
#
# Reads  <build-dir>/android/aar-compile.txt  and  aar-test.txt  (':'-separated lists of
# .aar paths, written by maven-dependency-plugin:build-classpath, in Maven's dependency order)
# and produces:
#   <build-dir>/classes/                     classes.jar (+ libs/*.jar) of every compile-scope AAR
#   <build-dir>/test-classes/                the same for AARs that are only on the test scope
#                                            (androidx.test:monitor, espresso-idling-resource)
#   <build-dir>/generated-sources/aidl/      Java from src/main/aidl via Debian aidl
#   <build-dir>/generated-sources/r/         R.java for the app package + every AAR package with resources
#   <build-dir>/android/resources.ap_        binary resource APK (resources.arsc + compiled manifest/xml)
#   <build-dir>/test-classes/com/android/tools/test_config.properties   (read by Robolectric, in tests and the start)
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
AIDL=${AIDL:-aidl}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
AIDL_SRC="$BASE/src/main/aidl"

for tool in "$AAPT" "$AIDL" unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: '$tool' not found (apt-get install -y aapt aidl android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

A="$OUT/android"
mkdir -p "$A/aar" "$OUT/classes" "$OUT/test-classes" \
         "$OUT/generated-sources/aidl" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

# copy files from $1 to $2 only if their content changed (keeps javac's stale check quiet)
sync_dir() {
  local src=$1 dst=$2 f rel
  while IFS= read -r f; do
    rel=${f#"$src"/}
    if ! cmp -s "$f" "$dst/$rel"; then mkdir -p "$(dirname "$dst/$rel")"; cp "$f" "$dst/$rel"; fi
  done < <(find "$src" -type f)
}

read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t COMPILE_AARS < <(read_list "$A/aar-compile.txt")
mapfile -t TEST_AARS    < <(read_list "$A/aar-test.txt")

# --- 1. unpack AARs, put their classes where javac/surefire see them --------------------
unpack() {  # $1 = aar file, $2 = classes destination; sets UNPACKED to the unpack dir
  local aar=$1 dest=$2
  local name; name=$(echo "$aar" | sed "s|.*/repository/||; s|/|_|g; s|\.aar$||")
  UNPACKED="$A/aar/$name"
  if [ ! -f "$UNPACKED/.done" ] || [ "$aar" -nt "$UNPACKED/.done" ]; then
    rm -rf "$UNPACKED"; mkdir -p "$UNPACKED"
    unzip -q -o "$aar" -d "$UNPACKED"
    touch "$UNPACKED/.done"
  fi
  local jar
  for jar in "$UNPACKED/classes.jar" "$UNPACKED"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

declare -A IS_COMPILE=()
RES_ARGS=()
PKGS=()
for aar in "${COMPILE_AARS[@]}"; do
  IS_COMPILE[$aar]=1
  unpack "$aar" "$OUT/classes"
  dir=$UNPACKED
  # resources: aapt's first -S wins; the app's res comes first, then the AARs in Maven's
  # resolution order (support 28.0.0 has only 2 duplicate names across AARs, identical values)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # every library whose R.txt is non-empty needs its own R class (not shipped in classes.jar)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  fi
done
TEST_ONLY=0
for aar in "${TEST_AARS[@]}"; do
  if [ -n "${IS_COMPILE[$aar]:-}" ]; then continue; fi
  unpack "$aar" "$OUT/test-classes"
  TEST_ONLY=$((TEST_ONLY + 1))
done

# --- 2. AIDL -> Java -----------------------------------------------------------------------
rm -rf "$A/tmp-aidl" "$A/tmp-r"; mkdir -p "$A/tmp-aidl" "$A/tmp-r"
if [ -d "$AIDL_SRC" ]; then
  while IFS= read -r f; do
    # files that only declare a parcelable produce no Java; aidl -b would reject them
    if grep -qE '^[[:space:]]*(oneway[[:space:]]+)?interface[[:space:]]' "$f"; then
      "$AIDL" -I"$AIDL_SRC" -o"$A/tmp-aidl" "$f"
    fi
  done < <(find "$AIDL_SRC" -name '*.aidl' | sort)
fi
sync_dir "$A/tmp-aidl" "$OUT/generated-sources/aidl"

# --- 3. aapt: R.java for app + libraries, and the binary resource APK ---------------------
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sed '/^$/d' | sort -u | paste -sd: -)
EXTRA_ARGS=()
[ -n "$EXTRA" ] && EXTRA_ARGS=(--extra-packages "$EXTRA")
ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
rm -f "$A/resources.ap_"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$RES" "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$A/tmp-r" \
  "${EXTRA_ARGS[@]}" \
  -F "$A/resources.ap_"
sync_dir "$A/tmp-r" "$OUT/generated-sources/r"

APP_PKG=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PKG
EOF
[ -d "$ASSETS" ] && echo "android_merged_assets=$ASSETS" >> "$OUT/test-classes/com/android/tools/test_config.properties"

echo "android-prep: ${#COMPILE_AARS[@]} compile AARs, $TEST_ONLY test-only AARs, R packages: $APP_PKG:$EXTRA"

