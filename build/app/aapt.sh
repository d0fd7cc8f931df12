#!/usr/bin/env bash
# Android resource step of build/app, run by Maven (generate-sources) after the AARs are copied to target/aar-files:
#  - each AAR is unpacked to target/aars/<name>; its classes.jar goes onto the class path (unpacked into target/classes);
#  - aapt makes R for com.quasadex.yizhengqian (constant ids), com.tellafen.identity and every library package,
#    from src/main/res with each AAR's res/ as overlay, and the resource apk that Robolectric loads;
#  - the androidx.test AARs that Robolectric brings go onto the test class path (target/test-classes);
#  - com/android/tools/test_config.properties tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
ROOT="$1"
T="$2"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-config/com/android/tools" "$T/aapt-empty-assets"
pkgs="com.tellafen.identity"
res=()
rm -rf "$T/aars"
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)"
  mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$p"
  fi
done
# Robolectric's own AARs (androidx.test): classes only, on the test class path
mkdir -p "$T/test-classes"
for a in "$T"/aar-test-files/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "$T/aar-tmp" && mkdir -p "$T/aar-tmp" && (cd "$T/aar-tmp" && unzip -qo "$a" classes.jar)
  (cd "$T/test-classes" && unzip -qo "$T/aar-tmp/classes.jar")
done
rm -rf "$T/aar-tmp"
assets="$ROOT/src/main/assets"
[ -d "$assets" ] || assets="$T/aapt-empty-assets"
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 33 \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" -A "$assets" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.apk"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.quasadex.yizhengqian
EOF
