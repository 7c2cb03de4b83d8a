#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied into target/aar: Debian's aapt
# makes R.java and the resource APK from the app's res/ and every AAR's res/; the AARs' classes
# are unpacked onto the class path (target/classes, or target/test-classes for test AARs);
# test_config.properties tells Robolectric where the APK and the manifest are.
set -e
cd "$(dirname "$0")"
root=$(pwd)
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
res=() packages=()
for aar in $(find target/aar -name '*.aar' | sort); do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    manifest=$dir/AndroidManifest.xml
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    classes=target/classes
    case "$dir" in target/aar/androidx/test*) classes=target/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ --extra-packages "$extra"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jalretor.en.linea.de.peru
PROPERTIES
