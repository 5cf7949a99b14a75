#!/usr/bin/env bash
# Android's part of the build, run by Maven before compiling: unpacks the AARs that Maven copied to
# target/aars (their classes onto the class paths), makes R and the resources apk with Debian's aapt,
# tells Robolectric where they are, and makes the stand-in server's self-signed certificate.
set -euo pipefail
password=$1
target=target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" && mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    dir=$unpacked/$(echo "${aar#$target/aars/}" | tr / _)
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own test-only AARs go to the test classes, the app's libraries to the app's.
    case "$aar" in */androidx/test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    case "$aar" in */androidx/test/*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melrolix.photos_share
PROPS
if [ ! -f "$target/standin-trust.p12" ]; then
    rm -f "$target/standin.p12" "$target/standin.cer"
    keytool -genkeypair -keystore "$target/standin.p12" -storetype PKCS12 -storepass "$password" -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.googleapis.com \
        -ext SAN=dns:www.googleapis.com,dns:drive.google.com,dns:localhost
    keytool -exportcert -keystore "$target/standin.p12" -storepass "$password" -alias standin -file "$target/standin.cer"
    keytool -importcert -noprompt -keystore "$target/standin-trust.p12" -storetype PKCS12 -storepass "$password" \
        -alias standin -file "$target/standin.cer"
fi
