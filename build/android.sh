#!/usr/bin/env bash
# Build steps that Maven runs through exec-maven-plugin (see pom.xml).
#   resources: unpacks the AARs that Maven copied to target/aar (their classes into target/classes, or
#              target/test-classes for the test ones), rewrites the libraries' res/ for Debian's aapt1, links
#              them with the app's src/main/res into R.java (target/generated-sources/r) and
#              target/resources.ap_, and writes the file through which Robolectric finds the app.
#   stubs:     the stand-in servers' self-signed certificate (key store and trust store) and a JVM hosts
#              file that points the music sources' host names at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
HOSTS="c.y.qq.com search.kuwo.cn www.kuwo.cn msearchcdn.kugou.com trackercdn.kugou.com backend.amoyshare.com rilds.com"

resources() {
    command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
        { echo "aapt and $FRAMEWORK are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }
    local x=$T/aar-x first=() rest=() pkgs=(com.calnotra.bnewmusicplayer)
    rm -rf "$x" "$T/generated-sources/r"
    mkdir -p "$x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
    for kind in main test; do
        local out=$T/classes
        [ $kind = test ] && out=$T/test-classes
        for aar in "$T"/aar/$kind/*.aar; do
            [ -e "$aar" ] || continue
            [ $kind = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
            local name d
            name=$(basename "$aar" .aar)
            d=$x/$name
            mkdir -p "$d"
            (cd "$d" && jar xf "$aar")
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
            done
            [ $kind = main ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ] || continue
            # aapt1 reads neither <id> in values, format= on android: attrs, nor forward @id/ references.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
            find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            case $name in
                material-*) first=(-S "$d/res" "${first[@]}") ;;
                appcompat-1*) first+=(-S "$d/res") ;;
                *) rest+=(-S "$d/res") ;;
            esac
        done
    done
    local assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${first[@]}" "${rest[@]}" \
        "${assets[@]}" -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_"
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.download.music.rrtyu3
PROPS
}

stubs() {
    mkdir -p "$T"
    printf '127.0.0.1 localhost %s\n127.0.0.1 %s\n' "$(hostname)" "$HOSTS" > "$T/stub-hosts"
    [ -f "$T/stub-trust.p12" ] && return
    local san=dns:localhost
    for h in $HOSTS; do san=$san,dns:$h; done
    rm -f "$T/stub-server.p12" "$T/stub.cer"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=$san" \
        -storetype PKCS12 -keystore "$T/stub-server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$T/stub-server.p12" -storepass changeit -file "$T/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$T/stub.cer" -storetype PKCS12 \
        -keystore "$T/stub-trust.p12" -storepass changeit
}

"$1"
