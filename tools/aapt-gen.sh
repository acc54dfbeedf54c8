#!/bin/bash
# Compile the app's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_ and R.java files.
set -euo pipefail
BASE=${1:?basedir}; APP_PKG=${2:?package}; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
T="$BASE/target"; GEN="$T/generated-sources/r"; LIBRES="$T/lib-res"
rm -rf "$GEN" "$LIBRES"; mkdir -p "$GEN" "$LIBRES"
S=(-S "$BASE/src/main/res"); PKGS=()
for d in "$T"/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then n=$(basename "$d"); cp -r "$d/res" "$LIBRES/$n"; S+=(-S "$LIBRES/$n"); fi
done
# aapt v1 links against the API 29 framework, which has no android:lStar (API 31, used by androidx.core >= 1.7)
grep -rl 'name="android:lStar"' "$LIBRES" | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
# aapt v1 does not know the <id name="x"/> shorthand (lifecycle/savedstate AARs)
grep -rlE '<id name="[^"]*"/>' "$LIBRES" | xargs -r sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${S[@]}" -I "$FW" \
  -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar's index
grep -rl 'ColorStateListItem_lStar' "$GEN" | xargs -r sed -i -E \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \3;/'
# test config read by Robolectric from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
