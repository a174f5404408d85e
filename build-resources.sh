#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aar and target/test-aar:
# unpacks their classes for javac and Robolectric, then has aapt build R and the resource apk
# from the app's resources and theirs, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
unpack() { # $1: AAR, $2: folder that takes its classes
    local dir=${1%.aar}
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
resources=() packages=()
for aar in target/aar/*.aar; do
    unpack "$aar" target/classes
    dir=${aar%.aar}
    # androidx.core defines three of support-compat's attrs again in other formats: keep them as uses.
    [[ $dir == */androidx.core.* ]] && perl -0pi -e 's{<attr (format="\w+" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>}{<attr name="$2"/>}gs' "$dir"/res/values/values.xml
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in target/test-aar/*.aar; do
    unpack "$aar" target/test-classes
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    -A src/main/assets -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.raltetix.android.subwooferbassadfree
EOF
