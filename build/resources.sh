#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, jetifies the support-library slider, puts
# their classes on the class path (target/classes), and links the app's resources with every
# library's through Debian's aapt into R classes and target/resources.ap_.
# Usage (run by the pom in generate-sources): build/resources.sh <jetifier class path>
set -e
cd "$(dirname "$0")/.."
AARS=target/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools

if [ -f $AARS/library-1.1.5.aar ]; then
    java -cp "$1" build/Jetify.java $AARS/library-1.1.5.aar $AARS/slider-jetified.aar
    rm $AARS/library-1.1.5.aar
fi

res_args=()
packages=()
for aar in $AARS/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects some newer forms: <id name=>, format= on android: attrs, forward @id refs.
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
            find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.zennono.onlinetv
PROPS
