#!/bin/bash
set -e
cd "$(dirname "$0")/.."
B=${1:-target}
mkdir -p $B/generated-sources/r $B/classes $B/test-classes
B=$(cd "$B" && pwd)
for a in $B/aar/*.aar; do d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true; [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $B/classes; done
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $B/aar/*/res/values*/*.xml
sed -i '/android:lStar/d' $B/aar/*/res/values*/*.xml
args=(); pk=()
for d in $B/aar/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $B/generated-sources/r -F $B/resources.ap_ --extra-packages "$extra"
mkdir -p $B/test-classes/com/android/tools
cat > $B/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.velvador.launcher
P
