#!/usr/bin/env bash
# Android resource step of the Maven build (run from the project root by exec-maven-plugin):
# unpacks the AARs that maven-dependency-plugin copied into target/aar and target/test-aar, links the app's,
# Capacitor's and every AAR's res with Debian's aapt into target/resources.ap_ (the resource apk Robolectric
# reads), generates the libraries' R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools

unpack() { # aar, classes folder
    local d=$t/aar-x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

res=() packages=()
for aar in $t/aar/*.aar; do
    unpack "$aar" $t/classes
    d=$t/aar-x/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        # aapt1 does not know aapt2's short form of an id declaration.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
for aar in $t/test-aar/*.aar; do
    if [ ! -f "$t/aar/$(basename "$aar")" ]; then unpack "$aar" $t/test-classes; fi
done

# framework-res.apk is Android 10's; the attributes of later Android versions that the libraries use come
# from a small package named "android" that declares them under their real ids.
aapt package -f -x -M src/build/shim/AndroidManifest.xml -S src/build/shim/res -I $framework -F $t/shim.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A $cap/assets -I $framework -I $t/shim.apk -J $t/generated-sources/aapt \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pelnezo.glucemiacontrol
EOF
