#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the support library's AARs (copied to
# target/aars by maven-dependency-plugin), puts their classes into target/classes, and runs
# Debian's aapt over the app's resources and theirs. It writes R.java files for the app and each
# AAR package, a resource apk, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=target
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r

res_args=(-S src/main/res)
packages=()
for aar in $aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $target/classes
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I $framework \
    --extra-packages "$extra" -J $target/generated-sources/r -F $target/resources.ap_

mkdir -p $target/assets
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.calriria.lifepics.app
EOF
