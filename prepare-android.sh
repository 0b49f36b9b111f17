#!/usr/bin/env bash
# Run by Maven in generate-sources: explodes the aars that maven-dependency-plugin copied into
# target/aars, puts their classes on the class path, compiles every res folder with Debian's aapt
# into target/resources.ap_ and writes the libraries' R classes and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars/x" "$T/generated-sources/r" "$T/r-tmp"
mkdir -p "$T/aars/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/r-tmp"

res_args=(-S src/main/res)
packages=()
explode() { # explode <aar> <classes dir>
    local name dir pkg
    name=$(basename "$1" .aar)
    dir="$T/aars/x/$name"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ "$2" = "$T/classes" ]; then
        # aapt v1 reads neither <id name="x"/> nor a format on an android: attr of a styleable
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        res_args+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -a -c "${pkg//.//}/R\\$")" != 0 ]; then
            packages+=("$pkg")
        fi
    fi
}
for aar in "$T"/aars/main/*.aar; do explode "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || explode "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${res_args[@]}" --extra-packages "$extra" -J "$T/r-tmp" -F "$T/resources.ap_"

# The app's own R.java (and androidx.cardview's) are hand-written in src/main/java.
rm -f "$T/r-tmp/com/selsaria/businessdistrict/R.java" "$T/r-tmp/androidx/cardview/R.java"
cp -r "$T/r-tmp/." "$T/generated-sources/r/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selsaria.businessdistrict
EOF
