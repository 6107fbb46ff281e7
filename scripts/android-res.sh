#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, readies them for Debian's aapt (v1), puts their
# classes on the class path, compiles the resources into <build>/resources.ap_ with the libraries'
# R classes, and tells Robolectric where they are. The first commit's R.java stays as it is.
set -euo pipefail
base=$1 build=$2
aar=$build/aar gen=$build/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

for file in "$aar"/*.aar; do
  dir=${file%.aar}
  [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"; }
done

# aapt v1 can't read parts of current AARs (see BUILD-NOTES): these edits make them compile.
rm -rf "$aar"/*/res/*-v3[0-9]*
find "$aar"/*/res -path '*/values*/*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
  -e 's/(<attr) format="[^"]*"([^>]*name="android:)/\1\2/g' \
  -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
find "$aar"/*/res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

mkdir -p "$build/classes"
for jar in "$aar"/*/classes.jar; do unzip -qo "$jar" -d "$build/classes"; done

libs=() packages=()
for dir in "$aar"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  libs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${libs[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$build/resources.ap_"
rm "$gen/com/zalroren/snapgym/R.java"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zalroren.snapgym
PROPS
