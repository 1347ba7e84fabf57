#!/bin/bash
# The resource step, run by Maven in generate-sources: unpacks the AARs (classes into target/classes),
# links the app's res and theirs with Debian's aapt into target/app.apk, and writes each library's
# R into target/gen. The app's own R stays src/main/java/.../R.java (public.xml pins its ids).
set -e
T=target
rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes
S=(-S src/main/res); P=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    # aapt knows no android:lStar and no <id> tag.
    if [ -d "$d/res" ]; then
        grep -rlZ 'android:lStar' "$d/res" | xargs -0 -r sed -i '/android:lStar/d'
        grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=/<item type="id" name=/g'
        S+=(-S "$d/res")
    fi
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/gen -F $T/app.apk
rm -f $T/gen/com/midavex/kjmtvfacil/R.java
