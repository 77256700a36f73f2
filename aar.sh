#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every
# AAR dependency, transitive and test ones included, to target/aar. For each AAR: classes.jar
# and libs/*.jar are unpacked into target/classes (so they are on the compile and test class
# paths), its res/ is merged after src/main/res (the first -S wins), and its package (from its
# AndroidManifest.xml) gets an R class. aapt writes all R.java to target/r and the resource APK
# target/app.ap_ that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd target
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  # AndroidX 1.0.0 res repeat support 28.0.0 res under the same names (aapt rejects the enum attrs twice)
  case $d in aar/androidx.*) ;; *) [ -d $d/res ] && S="$S -S $d/res";; esac
  # an empty R.txt means the library's code uses no R class
  [ -f $d/R.txt ] && [ ! -s $d/R.txt ] || P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
[ -d ../src/main/assets ] && S="$S -A ../src/main/assets"
# the stand-ins in ../stubs/app replace these library classes
for f in $(cd ../stubs/app && find . -name '*.java'); do rm -f classes/${f%.java}.class classes/${f%.java}\$*.class; done
rm -rf r; mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_ \
  --extra-packages $(echo $P | tr ' ' '\n' | sort -u | paste -sd:)
