#!/usr/bin/env bash
# Resource steps of the Maven build (pom.xml calls it).
#   prepare: unpack the AARs onto the class path, write res/values/public.xml and ids.xml from the
#            first commit's R.java (so aapt gives every resource the id R.java gives it), and
#            generate com.makeramen.R for RoundedImageView.
#   pack CP: write assets/generated/encrypted.properties with the app's own Data.encryptStream, then
#            pack manifest, resources and assets into target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RIV=$T/aar/com.makeramen.roundedimageview
aapt_run() {
  aapt package -f -M src/main/AndroidManifest.xml -S $T/res -S $RIV/res --auto-add-overlay \
    -I $FRAMEWORK "$@"
}
case "$1" in
prepare)
  mkdir -p $T/classes $T/aar
  for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$a")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "$OLDPWD/$d/classes.jar"); fi
  done
  rm -rf $T/res && cp -r src/main/res $T/res
  java build/PublicIds.java src/main/java/com/bradalia/app/R.java $T/res $RIV/res
  # R classes of the libraries whose resources the app holds (aapt writes each as -J DIR/R.java)
  for pkg in com.makeramen com.countrypicker; do
    dir=$T/generated-sources/aapt/${pkg//.//}
    mkdir -p "$dir"
    aapt_run --custom-package $pkg -J "$dir"
  done
  ;;
pack)
  rm -rf $T/assets && mkdir -p $T/assets/generated
  if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
  java -cp "$T/classes:$2" build/EncryptSettings.java src/main/settings.properties \
    $T/assets/generated/encrypted.properties
  aapt_run -A $T/assets -F $T/resources.ap_
  ;;
esac
