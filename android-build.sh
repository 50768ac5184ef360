#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): what the Android build tools would do.
# AAR classes go on the class path (test-only AARs on the test class path), aapt makes R and the
# resource apk that Robolectric reads through test_config.properties, gcc builds the JNI libraries,
# and keytool makes the backend stand-in's certificate and the trust store that the app's JVM uses.
set -euo pipefail
java_home="$1"
cd "$(dirname "$0")"
root="$PWD"
t="$root/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

res_args=()
packages=com.company.h5container:com.company.general:com.company.qq:com.company.wechat
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/unpacked/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  dest="$t/test-classes"
  [ -f "$t/aar/main/$name.aar" ] && dest="$t/classes"
  # unzip exits 11 when a jar has no META-INF to leave out
  [ ! -f "$dir/classes.jar" ] || unzip -qq -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt rejects <id name="x"/> in values.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$fw" -F "$t/resources.ap_" \
  --extra-packages "$packages"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=net.brivevel
EOF

jni=(-shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux")
gcc "${jni[@]}" -o "$t/native/libdownload-file.so" src/main/jni/download-file.c -lcurl
gcc "${jni[@]}" -o "$t/native/libgarretix.so" stubs/jni/garretix.c

if [ ! -f "$t/truststore.p12" ]; then
  keytool -genkeypair -keystore "$t/backend.p12" -storepass changeit -storetype PKCS12 -alias backend \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.schoolhub.example \
    -ext SAN=dns:api.schoolhub.example,dns:h5.schoolhub.example,dns:localhost >/dev/null 2>&1
  keytool -exportcert -keystore "$t/backend.p12" -storepass changeit -alias backend -file "$t/backend.cer" >/dev/null 2>&1
  keytool -exportcert -rfc -keystore "$t/backend.p12" -storepass changeit -alias backend -file "$t/backend.pem" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$t/truststore.p12" -storepass changeit -storetype PKCS12 \
    -alias backend -file "$t/backend.cer" >/dev/null 2>&1
fi
