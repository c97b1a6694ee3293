#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Called by exec-maven-plugin in generate-sources.
#  1. unzip every AAR that maven-dependency-plugin copied to target/aar/{main,test}
#  2. AAR classes (classes.jar + libs/*.jar): main -> target/classes, test -> target/test-classes
#  3. aapt1: one resource apk (app res + all library res) and R.java for every library package
#  4. test_config.properties for Robolectric (binary resources)
# Needs: aapt, unzip (apt-get install -y aapt unzip)
set -euo pipefail
BASE=$1; T=$2
AAR=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian: apt-get install -y aapt android-framework-res unzip
APP_PKG=cn.velvofen.lsmusic
GEN=$T/generated-sources/r
GEN_TEST=$T/generated-test-sources/r
OUT=$T/android
mkdir -p "$T/classes" "$T/test-classes" "$OUT"

# 1 + 2
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in "$AAR/$scope"/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
      done
    fi
  done
done

# 3. resources
RES_ARGS=(-S "$BASE/src/main/res")
MAIN_PKGS=(); TEST_PKGS=()
for scope in main test; do
  for d in "$AAR/$scope"/*/; do
    d=${d%/}
    if [ -d "$d/res" ]; then
      # aapt1 does not know aapt2-only syntax used in AAR values: <id name=".."/>; copy and rewrite.
      # framework-res.apk is API 29: drop androidx.core's android:lStar (API 31) attr, nothing here reads it
      r=$OUT/res/$(basename "$d")
      if [ ! -d "$r" ] || [ "$d" -nt "$r" ]; then
        rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
        find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '\#<attr name="android:lStar"/>#d' {} +
      fi
      RES_ARGS+=(-S "$r")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ $scope = main ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    fi
  done
done
EXTRA=$(IFS=:; echo "${MAIN_PKGS[*]}:${TEST_PKGS[*]}")
rm -rf "$GEN" "$GEN_TEST"; mkdir -p "$GEN" "$GEN_TEST"
# framework-res.apk is API 29: aapt gets the manifest without the API 31 android:dataExtractionRules
# (Robolectric reads the real manifest)
sed '/android:dataExtractionRules=/d' "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
# --custom-package: aapt also writes an R for the app package; send it to a throwaway package
# so it cannot clash with the hand-written cn.velvofen.lsmusic.R
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  --custom-package aapt.appr --extra-packages "$EXTRA" \
  -J "$GEN" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
rm -rf "$GEN/aapt"
for p in "${TEST_PKGS[@]}"; do
  rel=${p//./\/}; mkdir -p "$GEN_TEST/$rel"; mv "$GEN/$rel/R.java" "$GEN_TEST/$rel/R.java"
done

# the hand-written app R must agree with the ids aapt assigned (src/main/res/values/public.xml pins them)
HAND=$BASE/src/main/java/${APP_PKG//.//}/R.java
awk '{ line = $0
       while (match(line, /class [A-Za-z_]+|int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/)) {
         tok = substr(line, RSTART, RLENGTH); line = substr(line, RSTART + RLENGTH)
         if (tok ~ /^class /) t = substr(tok, 7); else { split(tok, a, /[ =]+/); print t, a[2], tolower(a[3]) }
       } }' "$HAND" | sort > "$OUT/hand-ids.txt"
awk '$1 == "int" { print $2, $3, tolower($4) }' "$OUT/R.txt" | sort > "$OUT/aapt-ids.txt"
missing=$(comm -23 "$OUT/hand-ids.txt" "$OUT/aapt-ids.txt")
if [ -n "$missing" ]; then echo "hand-written R.java disagrees with aapt (type name id):" >&2; echo "$missing" >&2; exit 1; fi
echo "android-res: $(wc -l < "$OUT/hand-ids.txt") hand-written R ids match aapt; R for ${#MAIN_PKGS[@]} main + ${#TEST_PKGS[@]} test library packages"

# 4. Robolectric build-system API
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
