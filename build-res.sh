#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied every AAR to target/aars/{main,test}/<groupId>.<artifactId>-<version>.aar
# 1) unpacks each AAR and puts its classes.jar contents on the class path
#    (target/classes for main, target/test-classes for test scope)
# 2) runs Debian's aapt over src/main/res + the AARs' res/ -> R.java (app + library packages)
#    and target/resources.ap_, and writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.mivorio.dev689882.app737204

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res >/dev/null \
    || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

# 1) AAR classes
mkdir -p "$T/classes" "$T/test-classes"
for scope in main test; do
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # -n: never overwrite, so an app class compiled over a library class (same name) survives a rebuild
    if [ -f "$dir/classes.jar" ]; then unzip -q -n "$dir/classes.jar" -d "$dest"; fi
  done
done

# 2) resources: app res first (wins), then every AAR that has resources
res_args=(-S "$BASE/src/main/res")
pkgs=()
while read -r man; do
  dir="$(dirname "$man")"
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -n1)")
  fi
done < <(find "$T/aars/main" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort)
extra="$(IFS=:; echo "${pkgs[*]}")"
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null

CFG="$T/generated-test-resources/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
