#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes on the class paths (main ones into target/classes,
# test-only ones into target/aar/test-classes), and links the resources with Debian's aapt into
# target/resources.ap_, generating the libraries' R classes. The app's own R.java is the
# committed one; the copy aapt writes is dropped.
set -euo pipefail
P=$(cd "$(dirname "$0")" && pwd)
T=$P/target
X=$T/aar/x
GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/aar/test-classes/com/android/tools"
res=()
pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$X/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/aar/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = "$T/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=..> and the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
rm -f "$GEN/fyi/manicone/headlesstv/R.java"
cat > "$T/aar/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_custom_package=fyi.manicone.headlesstv
EOF
