#!/usr/bin/env bash
# The Android steps Maven lacks: puts the classes of the AARs on the class paths, compiles the
# resources with Debian's aapt into target/resources.apk, writes the R classes of the libraries
# and Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.dalnorel.androidtv
mkdir -p $T/classes $T/test-classes $T/aar/x $T/aar/res
if [ ! -f $T/aar/unpacked ] || [ pom.xml -nt $T/aar/unpacked ]; then
  for aar in $T/aar/test/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar/x/$n
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    if [ -f $T/aar/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither the <id name=""/> shorthand nor API 31's android:lStar (a local
      # attribute of the same R name stands in for it).
      rm -rf $T/aar/res/$n; cp -r "$d/res" $T/aar/res/$n
      find $T/aar/res/$n -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  done
  touch $T/aar/unpacked
fi
sed "s/package=\"$PKG\"/package=\"$PKG.nativeapp\"/" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
mkdir -p $T/aapt-r
libres=()
for r in $T/aar/res/*; do libres+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml --rename-manifest-package $PKG.nativeapp \
  -S src/main/res "${libres[@]}" -I $FW \
  -F $T/resources.apk -J $T/aapt-r --output-text-symbols $T/aapt-r
python3 build/rclasses.py $T/aapt-r/R.txt $T/aar/x src/main/java $T/generated-sources/r
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=$PKG
P
