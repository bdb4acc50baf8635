#!/usr/bin/env bash
# Unpacks the Support Library AARs and makes R.java and the resource package with Debian's aapt.
# Arguments: the folder of copied AARs, the build directory, framework-res.apk.
set -euo pipefail
aars=$1; target=$2; framework=$3
cd "$(dirname "$0")"
res_args=()
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # androidx.test comes with Robolectric: its classes go to the test class path only
    case "$(basename "$dir")" in androidx.test*) out="$target/test-classes";; *) out="$target/classes";; esac
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && [ "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -0 "" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.v7.appcompat \
    -F "$target/resources.ap_"
