#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that the dependency plugin
# copied to target/aar, puts their classes on the class path, compiles the app's and the
# libraries' resources with Debian's aapt v1 into target/resources.ap_ with the R classes of the
# libraries, and tells Robolectric where the compiled app lies.
set -euo pipefail
t="$PWD/target"
res=(-S src/main/res)
packages=()
for kind in main test; do
  classes="$t/classes"; [ "$kind" = test ] && classes="$t/test-classes"
  mkdir -p "$classes"
  for aar in "$t/aar/$kind"/*.aar; do
    d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; done
    [ "$kind" = main ] && [ -d "$d/res" ] || continue
    # aapt v1 takes ids declared as <item type="id">, not as <id>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.fragment keeps the R class that the sources hold.
    [ "$package" = androidx.fragment ] || packages+=("$package")
  done
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R class is the one in src/main/java.
rm "$t/generated-sources/r/ir/telrolix/englishsongs/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ir.telrolix.englishsongs
EOF
