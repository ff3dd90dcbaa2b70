#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies that
# copy-dependencies left in target/aars, puts their classes on the class path,
# cleans their resources for Debian's aapt (v1) and writes R for the app and each library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T
exec 9> $T/.resources.lock
flock 9
rm -rf $T/aar $T/generated-sources/r $T/aapt
mkdir -p $T/aar $T/generated-sources/r $T/aapt $T/classes $T/test-classes

unpack() { # $1 = aar, $2 = class output folder; prints the unpacked folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
}

RES=() PKGS=()
for aar in $T/aars/main/*.aar; do
    dir=$(unpack "$aar" $T/classes)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS+=("$pkg")
    [ -d "$dir/res" ] || continue
    # aapt v1: ids as items, no format on framework attributes, newer folders out
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
    rm -rf "$dir"/res/*-v3[0-9]*
    if [ -f "$dir/R.txt" ]; then
        { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
          awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' "$dir/R.txt"
          echo '</resources>'; } > "$dir/res/values/zz_forward_ids.xml.tmp"
        mkdir -p "$dir/res/values" && mv "$dir/res/values/zz_forward_ids.xml.tmp" "$dir/res/values/zz_forward_ids.xml"
    fi
    RES+=(-S "$dir/res")
done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes > /dev/null
done

EXTRA=$(printf '%s\n' cl.lanrimex.ing.adi.ucursos "${PKGS[@]}" | sort -u | grep -vx cl.ucampus.gendarmeria | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I $FW \
    -S src/main/res "${RES[@]}" -A src/main/assets \
    -J $T/generated-sources/r -F $T/aapt/resources.ap_ \
    --output-text-symbols $T/aapt --extra-packages "$EXTRA"

# Certificate of the local stand-in server, made at build time and never committed.
S=$T/standin
if [ ! -f $S/truststore.p12 ]; then
    mkdir -p $S
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=campus.example \
        -ext SAN=dns:campus.example,dns:ucampus.example,dns:updates.example,dns:portal.example,dns:localhost,ip:127.0.0.1 \
        -storetype PKCS12 -keystore $S/server.p12 -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias standin -keystore $S/server.p12 -storepass changeit -file $S/server.pem
    keytool -importcert -noprompt -alias standin -file $S/server.pem -storetype PKCS12 \
        -keystore $S/truststore.p12 -storepass changeit
fi
