#!/usr/bin/env bash
# Run by the build from target/: aapt.sh <project dir> <framework-res.apk>.
# Unpacks the AARs that maven-dependency-plugin copied to aars/: their classes go into classes/
# (test-classes/ for the test libraries that Robolectric brings),
# their resources are linked with the app's by aapt into R.java and a resource apk, which
# Robolectric finds through com/android/tools/test_config.properties.
set -e
base=$1
rm -rf aar && mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=(-S "$base/src/main/res")
packages=
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$file")
    out=classes
    case $file in aars/androidx.test.*) out=test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then (cd $out && jar xf "../$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    --extra-packages "${packages#:}" -I "$2" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.melvifen.zoomdp\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
