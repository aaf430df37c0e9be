#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars and compiles res/ with Debian's aapt into the
# app's R (target/generated-sources/r) and the resource package Robolectric loads (target/resources.ap_).
set -e
out=target/aars-unpacked
rm -rf "$out" && mkdir -p "$out" target/generated-sources/r
res=(-S res)
pkgs=()
for aar in target/aars/*.aar; do
  d="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$extra"
