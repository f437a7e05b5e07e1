#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run by the pom at generate-sources:
# 1. unpacks each AAR dependency's classes.jar (and libs/*.jar): the main ones into
#    target/classes, the test-only ones (those Robolectric brings) into target/test-classes;
# 2. runs Debian's aapt for R.java (the app's and each main AAR's package) and the resource apk;
# 3. writes the test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
target=$1 gen=$2
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$target/test-classes
    if [ -f "$target/aar/main/$name.aar" ]; then
        out=$target/classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -F "$target/resources.ap_" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=wifi2.v2.bastion8acb
PROPS
