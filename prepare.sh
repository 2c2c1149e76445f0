#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs, puts their classes on the class path,
# links all resources with Debian's aapt into R and target/resources.ap_, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=(-S src/main/res); P=(); declare -A SEEN
for a in $T/aar/*.aar; do n=$(basename "$a" .aar); d=$T/aar-x/$n; mkdir -p $d; unzip -qo "$a" -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then # skip a res dir byte-identical to one already added (androidx twins of support)
    h=$(cd $d/res && find . -type f | LC_ALL=C sort | xargs -r sha1sum | sha1sum | cut -c1-40)
    if [ -z "${SEEN[$h]:-}" ]; then SEEN[$h]=$n; S+=(-S $d/res); fi
  fi
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${P[*]}") -M src/main/AndroidManifest.xml "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.ixbevo.universalreader\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
