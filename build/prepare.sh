#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R with aapt
# over the app's and the AARs' resources, and makes the TLS keys of the server's stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

if [ ! -f "$t/stubs-trust.p12" ]; then
    san=dns:notetable.example,dns:app-backend.example,dns:server.example,dns:maps.google.com,dns:api.openweathermap.org
    keytool -genkeypair -keystore "$t/stubs-key.p12" -storetype PKCS12 -storepass notetable -alias stubs \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=notetable.example -ext "SAN=$san"
    keytool -exportcert -keystore "$t/stubs-key.p12" -storepass notetable -alias stubs -file "$t/stubs.cer"
    keytool -importcert -noprompt -keystore "$t/stubs-trust.p12" -storetype PKCS12 -storepass notetable \
        -alias stubs -file "$t/stubs.cer"
fi
