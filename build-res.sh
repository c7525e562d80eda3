#!/usr/bin/env bash
# Puts the AARs' classes on the class path and runs Debian's aapt (v1) over the app's and the
# AARs' resources: R classes into target/generated-sources/r, resources into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_args=()
packages=()
for aar in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  [ -d "$dir" ] && continue
  out="$T/classes"
  case "$aar" in "$T"/aars-test/*) out="$T/test-classes" ;; esac
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 and the API 29 framework-res know neither lStar nor <id name=...>
    grep -rlZ 'android:lStar' "$dir/res" | xargs -0r sed -i '/name="android:lStar"/d' || true
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$extra" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# androidx.core reads this styleable field, which went with the lStar lines above
core_r="$T/generated-sources/r/androidx/core/R.java"
grep -q 'ColorStateListItem_android_lStar' "$core_r" ||
  sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar=\([^;]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$core_r"
