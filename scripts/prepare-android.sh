#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs were copied to target/aar/{main,test}.
# Unpacks each AAR's classes onto the class paths (compile ones into target/classes, test-only
# ones into target/test-classes), makes R for the app and every library package and the resource
# apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r

rm -rf "$t/aar-unpacked" "$gen"
mkdir -p "$t/aar-unpacked" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && dest=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ "$dest" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt 1 reads neither <id name="x"/> nor android:lStar (API 31, unknown to API 29).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/name="android:lStar"/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/resources.apk"

# androidx.core still reads ColorStateListItem_android_lStar: give it the index of lStar.
sed -i 's/\(public static int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar = \2;/' \
    "$gen/androidx/core/R.java"
javac -nowarn -d "$t/classes" $(find "$gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ak.cropimage
EOF
