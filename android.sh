#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class paths (androidx.test ones on the test class path only), links the app's
# resources with Debian's aapt into target/resources.ap_ and R, and makes the stand-in's TLS key.
set -euo pipefail
cd "$(dirname "$0")"
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    */androidx.test.*) unzip -qqo "$dir/classes.jar" -d target/test-classes -x 'META-INF/*' ;;
    *) [ ! -f "$dir/classes.jar" ] || unzip -qqo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
       [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
       pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)") ;;
  esac
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
[ -f target/stub.p12 ] || keytool -genkeypair -keystore target/stub.p12 -storepass standin -alias standin \
  -keyalg RSA -validity 3650 -dname CN=www.vendor.example \
  -ext SAN=dns:www.vendor.example,dns:vps.vendor.example,dns:localhost
