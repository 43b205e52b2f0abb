# Builds R (target/generated-sources/r) and the resource table (target/resources.ap_) with Debian's aapt,
# linking the resources of each androidx AAR; their classes.jar go into target/classes.
set -e
mkdir -p target/generated-sources/r target/classes
S=""; P=""
for f in target/aar/*.aar; do
  d=target/aar/$(basename $f .aar); mkdir -p $d; (cd $d && jar xf ../$(basename $f))
  [ -f $d/classes.jar ] && (cd target/classes && jar xf ../../$d/classes.jar)
  [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
