#!/usr/bin/env bash
# Links the app's resources with those of its AARs through Debian's aapt (R for every package, target/resources.apk),
# puts the AARs' classes where javac and surefire look, tells Robolectric where the linked app is,
# and makes the certificate the stand-in servers present (and a trust store holding it).
# Run by Maven in generate-sources (see pom.xml); the AARs were copied to target/aar by maven-dependency-plugin.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/generated-sources/r && mkdir -p $t/aar/x $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/main/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes no <id name="x"/> shorthand
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$d/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in $t/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/test-classes; done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.dalviria.kiwivpn
PROPS
s=$t/stand-in
if [ ! -f $s/trust.jks ]; then
  mkdir -p $s
  names=$(sed -E 's/^[0-9.]+[[:space:]]+//; s/[[:space:]]+/,dns:/g; s/^/dns:/' stubs/server/hosts)
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext "SAN=$names" \
    -keystore $s/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stand-in -keystore $s/server.p12 -storepass changeit -file $s/stand-in.cer
  keytool -importcert -noprompt -alias stand-in -file $s/stand-in.cer -keystore $s/trust.jks -storetype JKS -storepass changeit
fi
