#!/bin/bash
# Puts each unpacked AAR's classes on the class paths and makes R and the resource table with aapt.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=() ; PKGS=()
for f in $T/aar-files/*.aar; do
    d=$T/aars/$(basename "$f" .aar)
    [ -d "$d" ] || (mkdir -p "$d" && unzip -qo "$f" -d "$d")
done
for d in $T/aars/*/; do
    [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" )
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ -d "$d/res" ] && PKGS+=("$pkg")
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $T/resources.ap_
