#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs that the dependency plugin copied to
# target/aar, gathers the assets, and links the app's resources with the libraries' through
# Debian's aapt, which writes the R classes and target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/assets"

res=(-S src/main/res -S "$capacitor/res")
packages=com.belrivia.telephony.killerh:com.getcapacitor.android
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    classes="$out/classes"
    [[ $aar == */aar-test/* ]] && classes="$out/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt knows ids declared as items, not the <id> tag of newer tools.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    # A library with resources gets its own R; coordinatorlayout's R is kept in src/main/java.
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ "$package" != androidx.coordinatorlayout ] && packages+=":$package"
    fi
done

cp -r src/main/assets/. "$out/assets/"
cp "$capacitor/assets/native-bridge.js" "$out/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$packages"
