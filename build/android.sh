#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class paths and compiles the
# app's and the libraries' res with Debian's aapt into R classes and a resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main

rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar, class dir
  local dir=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/aar-x/$(basename "$aar" .aar)
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The old support library is there only for the classes Glide 3 names; its res clash with AndroidX's.
  [[ $package == android.support.* || $package == android.arch.* ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads ids declared as <item type="id">, not as <id>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=:$package
done
for aar in $T/aar-test/*.aar; do
  [ -f $T/aar/$(basename "$aar") ] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $CAP/assets \
  -I $FRAMEWORK --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.obbera.dsi.orangemobile
EOF

# The stand-in chat server's certificate for "localhost" (stubs/java/stubs/ChatServer.java).
mkdir -p $T/test-classes/stubs
[ -f $T/test-classes/stubs/localhost.p12 ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -storepass changeit \
  -keystore $T/test-classes/stubs/localhost.p12 >/dev/null
