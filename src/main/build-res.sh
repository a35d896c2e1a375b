#!/bin/bash
# Runs Debian's aapt (v1) over src/main/res plus the res/ of every AAR the build uses.
# Usage: build-res.sh <basedir> <target-dir>
# In:  <basedir>/src/main/AndroidManifest.xml and res/, <target>/aar-files[-test]/*.aar (maven-dependency-plugin)
# Out: <target>/aar[-test]/<name>/ (unzipped AARs), <target>/generated-sources/aapt/**/R.java
#      (com.calsavex.ads.R and one R per AAR package, same ids), <target>/aapt/resources.ap_ (for Robolectric)
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }
gen=$target/generated-sources/aapt
out=$target/aapt
rm -rf "$gen" "$out" "$target/aar-res" "$target/aar" "$target/aar-test"; mkdir -p "$gen" "$out"
unpack() { # unpack <dir-of-aars> <dest> <entries...>
  local from=$1 to=$2; shift 2
  for f in "$from"/*.aar; do
    [ -e "$f" ] || continue
    local d="$to/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -q -o "$f" "$@" -d "$d" 2>/dev/null || [ $? -eq 11 ]   # 11: some entry is not there
  done
}
unpack "$target/aar-files" "$target/aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml'
unpack "$target/aar-files-test" "$target/aar-test" 'classes.jar' 'libs/*'
args=(-S "$base/src/main/res")
pkgs=()
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$aar/res" ] || continue
  # aapt v1 rejects a few AAPT2 forms: format= on android: attrs, <id name=.../>, and the API 31 android:lStar
  dst=$target/aar-res/$name/res; mkdir -p "$(dirname "$dst")"; cp -r "$aar/res" "$dst"
  find "$dst" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
    -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d'
  args+=(-S "$dst")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${args[@]}" ${extra:+--extra-packages "$extra"} -J "$gen" -F "$out/resources.ap_"
# core's compat colour inflater reads the lStar field that the sanitizing above dropped: alias it
for r in $(grep -rl 'int ColorStateListItem_lStar = ' "$gen" || true); do
  grep -q 'ColorStateListItem_android_lStar' "$r" && continue
  sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$r"
done
