#!/usr/bin/env bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources).
#  1. puts the classes of every AAR (classes.jar, libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test AARs), so kotlinc, javac and surefire see them;
#  2. compiles src/main/res plus the AARs' res/ with Debian's aapt against Android 10's
#     framework-res.apk into target/android/resources.ap_, and generates the R classes of
#     the libraries (androidx.core.R, androidx.compose.ui.R, ...) with the same ids;
#  3. checks that the committed R.java of the app still matches what aapt assigned
#     (res/values/public.xml pins those ids);
#  4. writes com/android/tools/test_config.properties for Robolectric.
# usage: android-prepare.sh <basedir> <builddir> <app package>
set -euo pipefail
BASE=$1 TARGET=$2 PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-prepare: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

OUT=$TARGET/android
rm -rf "$OUT"; mkdir -p "$OUT/lib" "$OUT/r-src" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/generated-sources/android-r"

# 1. AARs (copied to target/aar/{main,test} by maven-dependency-plugin)
libres=() ; pkgs=()
for scope in main test; do
  [ $scope = main ] && dest=$TARGET/classes || dest=$TARGET/test-classes
  for aar in "$TARGET"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$OUT/lib/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    # Library code only references its own R if its R.txt lists symbols.
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ]; then
      # aapt (v1) and Android 10's framework: rewrite aapt2-only <id name=.../>; drop
      # android:lStar (API 31), which framework-res.apk of API 29 lacks.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"/d' {} +
      libres+=(-S "$d/res")
    fi
  done
done

# The manifest Robolectric sees (it reads the one compiled into resources.ap_): the app's,
# plus androidx.activity.ComponentActivity, which ui-test-manifest adds in Gradle builds,
# so that Compose's createComposeRule() can launch it.
if grep -q 'androidx.activity.ComponentActivity"' "$BASE/src/main/AndroidManifest.xml"; then
  cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
else
  sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n  </application>#' \
    "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
fi

# 2. aapt: the app's res first (first -S wins), then the libraries'
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" -S "$BASE/src/main/res" "${libres[@]}" "${assets[@]}" \
  --custom-package "$PKG" -I "$FRAMEWORK" -F "$OUT/resources.ap_" -J "$OUT/r-src" --output-text-symbols "$OUT" "${extra[@]}"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, gone with the attr
# above: alias it to the library's own lStar attribute so the field exists.
core_r=$OUT/r-src/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$core_r"
fi

# 3. the app's R.java is committed: check it against aapt's ids (R.txt), then set aapt's
#    copy aside (target/android/app-R.java shows the id of any new resource)
app_r=$BASE/src/main/java/${PKG//.//}/R.java
if [ -f "$app_r" ]; then
  bad=0
  while read -r type name value; do
    want=$(printf '0x%08x' "$value")
    got=$(awk -v t="$type" -v n="$name" '$2==t && $3==n {print $4}' "$OUT/R.txt")
    if [ "$got" != "$want" ]; then echo "android-prepare: R.$type.$name is $want in R.java but aapt gave '${got:-nothing}'" >&2; bad=1; fi
  done < <(awk '/static final class/ {t=$5} /static (final )?int [a-zA-Z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ {gsub(/[=;]/," "); print t, $(NF-1), $NF}' "$app_r")
  [ $bad = 0 ] || { echo "android-prepare: fix res/values/public.xml or R.java" >&2; exit 1; }
  mv "$OUT/r-src/${PKG//.//}/R.java" "$OUT/app-R.java"
fi
rm -rf "$TARGET/generated-sources/android-r"; cp -r "$OUT/r-src" "$TARGET/generated-sources/android-r"

# 4. Robolectric finds the manifest and the binary resources through this file
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prepare: $(ls "$OUT/lib" | wc -l) AARs, R for ${#pkgs[@]} library packages, $OUT/resources.ap_"
