#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the libraries in libs.txt into target/classes (test ones
# into target/test-classes) and links all resources with Debian's aapt2 into app-res.apk and R.
set -euo pipefail
cd "$(dirname "$0")"
T=target
[ -f $T/libs.done ] && exit 0
mkdir -p $T/aar $T/classes $T/test-classes $T/aapt $T/generated-sources/r
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  grep -v '^#' libs.txt | while read -r word coords; do
    [ -z "$coords" ] && coords=$word scope=compile || scope=test
    IFS=: read -r g a v type <<<"$coords"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
} >$T/libs-pom.xml
mvn -q -B -f $T/libs-pom.xml dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true \
  -Dmdep.stripVersion=true -DoutputDirectory="$PWD/$T/libs"
unpack() { unzip -qqn "$1" -x 'META-INF/versions/*' module-info.class -d "$2" &>/dev/null || [ $? = 11 ]; }
res=() packages=()
for f in $T/libs/*/*; do
  out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  [[ $f == *.jar ]] && { unpack "$f" $out; continue; }
  x=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unpack "$j" $out; done
  [[ $out == */classes && -d $x/res ]] || continue
  sed -i '/<attr name="android:lStar"\/>/d' "$x"/res/values/values.xml 2>/dev/null || true
  aapt2 compile --dir "$x"/res -o $T/aapt/"$(basename "$x")".zip
  res+=(-R $T/aapt/"$(basename "$x")".zip)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml | head -1)")
done
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
aapt2 link -o $T/app-res.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay --warn-manifest-validation "${res[@]}" \
  -R $T/aapt/app.zip --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
touch $T/libs.done
