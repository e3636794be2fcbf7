#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes into target/classes (androidx.test's into
# target/test-classes), links the app's res with every AAR's
# res through Debian's aapt, and writes the test_config.properties through which Robolectric
# finds the resources.
set -euo pipefail
cd "$(dirname "$0")"
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r

mkdir -p "$target/classes" "$target/test-classes" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    # androidx.test's monitor, which Robolectric needs, belongs on the test class path alone.
    if [ "$(basename "$dir")" = monitor ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
    elif [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p src/main/assets
rm -rf "$gen"/*
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -F "$target/resources.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src/main/java holds these two R classes itself.
rm -f "$gen/com/galvevel/memorial/R.java" "$gen/androidx/recyclerview/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.galvevel.memorial
EOF
