#!/usr/bin/env bash
# Links src/main/res with the AARs' resources (listed by build/prepare.sh) through Debian's aapt:
# the R classes of the app's packages and of each AAR's package go to target/generated-sources/r,
# the resources to target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" target/robolectric-config/com/android/tools
args=(-S src/main/res)
while read -r res; do args+=(-S "$res"); done < target/aars/res.txt
[ -d src/main/assets ] && args+=(-A src/main/assets)
packages=$( (echo nordarex.com.pay_lib; echo com.nordarex.rnradiostream; cat target/aars/packages.txt) \
  | grep -vx com.vallelio | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$gen" -F target/resources.ap_
# com/vallelio/Manifest.java is kept in the sources
rm -f "$gen/com/vallelio/Manifest.java"
cat > target/robolectric-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.vallelio
PROPS
