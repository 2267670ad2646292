#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes, which is on
# every later class path), then links src/main/res with every AAR's res using Debian's aapt, and
# tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
# Newest versions first, and no class is overwritten: where an older AAR (say
# lifecycle-viewmodel-ktx 2.6.2) holds a class that a newer one holds too, the newer one's stays.
for aar in $(for file in "$target"/aar/*.aar; do
        echo "$(basename "$file" .aar | sed 's/.*-\([0-9][0-9.]*\).*/\1/') $file"
    done | sort -rV | cut -d' ' -f2); do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # Exit code 11: the jar is empty.
        [ ! -f "$jar" ] || unzip -q -n "$jar" -d "$target/classes" || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads neither <id name="x"/> in values nor android:lStar (API 31, newer than its
        # framework-res): rewrite the first, drop the second.
        for values in "$dir"/res/values*/*.xml; do
            [ -f "$values" ] || continue
            sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e '/<attr name="android:lStar"\s*\/>/d' \
                -e '/<item name="android:lStar"/d' "$values"
        done
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$package")
    fi
done

# aapt 1's framework-res (API 29) lacks some newer manifest attributes and values; it links a copy
# without them, while Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' \
    src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$target/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
# The project keeps its own R classes for these two packages, with the same ids.
rm -f "$target/generated-sources/r/com/pelbero/android/R.java" "$target/generated-sources/r/androidx/viewpager/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
