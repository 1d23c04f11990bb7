#!/usr/bin/env bash
# Android resources for the Robolectric build, run by the pom (maven-antrun-plugin, generate-sources).
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
# In:  target/aar-files/*.aar (maven-dependency-plugin copy-dependencies), src/main/res, src/main/AndroidManifest.xml
# Out: target/aars/<name>/ (each AAR unpacked), target/app.ap_ (binary resources for Robolectric),
#      target/generated-sources/aapt/**/R.java (app R + one R per library package that has resources)
set -euo pipefail
T=$(realpath -m "${1:-$(dirname "$0")/target}")   # build dir (the pom passes ${project.build.directory})
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: needs 'apt-get install aapt android-framework-res'" >&2; exit 1; }

# 1. unpack each AAR into its own folder (jar comes with the JDK; 4 at a time)
rm -rf "$T/aars"; mkdir -p "$T/aars"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "$T/aars/$n"
  (cd "$T/aars/$n" && jar xf "../../aar-files/$n.aar") &
  if [ "$(jobs -rp | wc -l)" -ge 4 ]; then wait -n; fi
done
wait
for f in "$T"/aar-files/*.aar; do   # every AAR has a manifest: check that each unpack finished
  [ -f "$T/aars/$(basename "$f" .aar)/AndroidManifest.xml" ] || { echo "unpack failed: $f" >&2; exit 1; }
done
# aapt 1 does not know the <id name=".."/> shorthand that aapt2-built AARs use
grep -rlZ --include='*.xml' '<id ' "$T"/aars/*/res 2>/dev/null | xargs -0 -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
# Debian's framework-res.apk is API 29: drop references to newer framework attrs (androidx.core: android:lStar, API 31)
grep -rlZ --include='*.xml' 'android:lStar' "$T"/aars/*/res 2>/dev/null | xargs -0 -r sed -i '/<attr name="android:lStar"\/>/d'

# 2. one aapt run: app res first (wins), then every AAR res dir as an overlay;
#    --extra-packages writes an R class (same ids) for each library that declares resources (non-empty R.txt)
res=(-S src/main/res)
pkgs=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && res+=(-A src/main/assets)   # assets live in the apk (binary mode)
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
# framework-res.apk is API 29: names from later APIs in the manifest (dataExtractionRules, API 31; the
# "microphone" foreground service type, API 30) are left out of the copy aapt reads; Robolectric reads
# the manifest itself
mkdir -p "$T/aapt-manifest"
sed -e 's/ android:dataExtractionRules="[^"]*"//' -e 's/|microphone//' src/main/AndroidManifest.xml > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt-manifest/AndroidManifest.xml" -I "$FW" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/app.ap_"
