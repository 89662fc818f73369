#!/usr/bin/env bash
# Links src/main/res with the resources of every unpacked AAR (Debian's aapt1), writes R for the app,
# com.obvavio.paymentlib and each library package, the resource package Robolectric loads, and one jar
# holding the classes of all AARs (the pom puts it on the class path).
set -euo pipefail
target=${1:?target dir}
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=com.obvavio.paymentlib
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 does not read <id name="x"/>.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
        packages="$packages:$pkg"
    fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$packages" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

mkdir -p "$aars/classes"
python3 - "$aars" "$aars/classes/aar-classes.jar" <<'PY'
import glob, sys, zipfile
aars, out = sys.argv[1], sys.argv[2]
seen = set()
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as dst:
    for jar in sorted(glob.glob(aars + '/*/classes.jar') + glob.glob(aars + '/*/libs/*.jar')):
        with zipfile.ZipFile(jar) as src:
            for name in src.namelist():
                if name in seen or name.endswith('/') or name.startswith('META-INF/'):
                    continue
                seen.add(name)
                dst.writestr(name, src.read(name))
PY

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obvavio.cclib
PROPS
