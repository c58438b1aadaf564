#!/usr/bin/env bash
# Android build step that Maven can't do itself, run by pom.xml before compiling: unpacks each .aar
# that copy-dependencies put in target/aars, puts its classes onto the classpath (target/classes)
# and runs Debian's aapt over the app's and the aars' resources, making the R sources
# (target/generated-sources/r) and the resource package that Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
res=() packages=()
for file in aars/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short <id name="x"/> tag
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J generated-sources/r -F resources.ap_
