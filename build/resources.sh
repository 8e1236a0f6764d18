#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put into target/aar,
# compiles their resources and the app's with Debian's aapt into target/resources.ap_ (read by
# Robolectric), compiles the libraries' R classes and puts them, with each AAR's classes.jar,
# into target/classes. The app's own R is src/main/java/.../R.java, pinned by res/values/public.xml.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aars $t/r $t/lstar
mkdir -p $t/aars $t/r $t/classes $t/lstar/res/values
res=() packages=()
for aar in $t/aar/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt (v1) knows no <id name=".."/> shorthand of aapt2.
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31, 0x01010647 in SDK 35).
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
cat > $t/lstar/res/values/lstar.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $fw -I $t/lstar.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/r -F $t/resources.ap_
rm -r $t/r/com/example
javac -nowarn -d $t/classes $(find $t/r -name R.java)
