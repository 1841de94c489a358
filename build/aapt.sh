#!/usr/bin/env bash
# Called by the pom (generate-sources). Unpacks the AARs that Maven copied to $1, puts their
# classes on the class path (target/classes; test-only ones in target/test-classes), makes R for
# the app and for every library with Debian's aapt, and writes target/resources.ap_ with the
# test_config.properties that points Robolectric at it.
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
res=() pkgs=()
for f in "$aars"/test/*.aar "$aars"/main/*.aar; do
    name=$(basename "$f" .aar) d=${f%.aar}
    [[ $f == */test/* && -f $aars/main/$name.aar ]] && continue
    out=$target/classes
    [[ $f == */test/* ]] && out=$target/test-classes
    rm -rf "$d" && unzip -q -o "$f" -d "$d" && mkdir -p "$out"
    [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d "$out"
    [[ $f == */test/* ]] && continue
    if [ -d "$d/res" ]; then
        # aapt 1 rejects <id name="x"/> in values files.
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' || true
        res+=(-S "$d/res")
    fi
    [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.calnedor.funforkids
PROPS
