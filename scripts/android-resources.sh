#!/usr/bin/env bash
# Does here what Gradle's Android plugin does on a developer's machine: unpacks the AAR libraries
# that Maven copied to target/libs (their classes into target/classes, those of the test AARs into
# target/test-classes), merges Capacitor's assets with the app's, writes the libraries' R classes,
# and links one resource apk per app with Debian's aapt: target/<package>.apk from its manifest
# target/manifests/<package>/AndroidManifest.xml, the package name put in for ${applicationId}.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

resources=(-S src/main/res -S "$CAPACITOR/res")
packages=()
unpack() { # file, folder for its classes
  local name dir
  name=$(basename "$1"); dir="$T/aar/${name%.*}"
  if [[ $1 == *.jar ]]; then unzip -qo "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || true; return; fi
  unzip -qo "$1" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  if [[ $2 == "$T/classes" && -d $dir/res ]]; then
    # Debian's aapt does not know <id name="…"/> in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [[ $2 == "$T/classes" && -s $dir/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for file in "$T"/libs/*; do unpack "$file" "$T/classes"; done
for file in "$T"/test-libs/*; do unpack "$file" "$T/test-classes"; done

cp -r "$CAPACITOR/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

for package in com.fenronex.app com.fenronex.app.staff com.fenronex.app.accounts com.fenronex.app.payments; do
  mkdir -p "$T/manifests/$package"
  sed "s/\${applicationId}/$package/g" src/main/AndroidManifest.xml > "$T/manifests/$package/AndroidManifest.xml"
  # The first commit holds com.fenronex.app.R with fixed ids (res/values/public.xml pins them),
  # so aapt writes only the libraries' R classes.
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/manifests/$package/AndroidManifest.xml" -I "$FRAMEWORK" \
    "${resources[@]}" --rename-manifest-package "$package" \
    -F "$T/$package.apk" -J "$T/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
done
