#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun in generate-sources
# (argument: the class path of jarjar). It unpacks the AARs that maven-dependency copied to
# target/aars, relocates the jars written for older packages, compiles every resource with
# Debian's aapt into target/resources.ap_, and writes R for the app and for each library.
set -euo pipefail
cd "$(dirname "$0")"
t=target; app=com.app.light.chat
rm -rf $t/aar $t/generated-sources/r && mkdir -p $t/aar $t/generated-sources/r $t/classes $t/assets
relocate() { java -cp "$1" org.pantsbuild.jarjar.Main process <(printf 'rule %s\n' "${@:4}") "$2" "$3"; }

relocate "$1" $t/tools/kotlin-android-extensions-*.jar $t/tools/android-extensions.jar \
  'org.jetbrains.kotlin.com.intellij.** com.intellij.@1'

res=(); libs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [[ $d == */emojicon-* ]]; then # built on the support library, which androidx replaced
    relocate "$1" $d/classes.jar $d/androidx.jar 'android.support.v4.app.** androidx.fragment.app.@1' \
      'android.support.v4.view.** androidx.viewpager.widget.@1' 'android.support.v7.widget.** androidx.appcompat.widget.@1'
    mv $d/androidx.jar $d/classes.jar
    sed -i 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' $d/res/layout/*.xml
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d $d/res ] || continue
  # Rewrites that aapt v1 needs; none of them changes what the resource means.
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
  res+=(-S $d/res)
  [ -s $d/R.txt ] && libs+=($d)
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --output-text-symbols $t -F $t/resources.ap_

# Each library's R holds its own names with the app's ids, as Android's Gradle plugin writes it.
for d in "${libs[@]}"; do
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ "$pkg" = $app ] && continue
  out=$t/generated-sources/r/${pkg//.//}; mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; kind[$2 " " $3] = $1; next }
    ($2 " " $3) in val { print $2 "\t" $3 "\t" kind[$2 " " $3] "\t" val[$2 " " $3] }' $t/R.txt $d/R.txt |
  sort -u -k1,1 -k2,2 | awk -F'\t' -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $1 != type { if (type != "") print "}"; type = $1; print "public static final class " type " {" }
    { if ($3 == "int[]") { gsub(/[{}]/, "", $4); print "public static final int[] " $2 " = {" $4 "};" }
      else print "public static final int " $2 " = " $4 ";" }
    END { print "}\n}" }' > "$out/R.java"
done
