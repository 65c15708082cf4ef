#!/usr/bin/env bash
# Unpacks the copied libraries onto the class paths and makes R and the resource package with
# Debian's aapt (run by Maven in generate-sources).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes test-classes generated-sources/r
unpack() { unzip -qo "$1" -d "$2" && rm -rf "$2/META-INF" "$2/module-info.class"; }
for lib in libs/*; do
  name=$(basename "$lib")
  case "$lib" in
    *.jar) unpack "$lib" classes ;;
    *.aar) unzip -qo "$lib" -d "aar/${name%.aar}"
           for jar in "aar/${name%.aar}"/classes.jar "aar/${name%.aar}"/libs/*.jar; do
             [ -f "$jar" ] && unpack "$jar" classes
           done ;;
  esac
done
for lib in test-libs/*.aar; do
  unzip -qo "$lib" classes.jar -d "aar/test" && unpack aar/test/classes.jar test-classes
done
resources=() packages=()
for dir in aar/*; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F app.ap_
