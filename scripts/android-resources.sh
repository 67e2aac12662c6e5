#!/usr/bin/env bash
# Called by pom.xml in generate-sources. Turns the AARs that maven-dependency-plugin copied into
# target/aar/{main,test}-files into what javac, kotlinc, aapt and Robolectric can use:
#  - classes.jar and libs/*.jar of each AAR are extracted into target/classes (test-only AARs:
#    target/test-classes);
#  - each AAR's res/ is rewritten where Debian's aapt v1 (API 29 framework) rejects it;
#  - aapt compiles src/main/res (first, so it wins) with every library res/ and src/main/assets
#    into target/android/resources.ap_, and writes the app's R;
#  - scripts/RGen.java writes each library package's R from its own R.txt;
#  - test_config.properties tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
base=${1:-$(pwd)}
t="$base/target"
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
api=${ANDROID_FRAMEWORK_API:-29}
skip=${AAR_RES_SKIP:-}
mkdir -p "$t/classes" "$t/test-classes" "$t/android" "$t/generated-sources/r" \
         "$t/generated-test-resources/com/android/tools"

unzip_q() { unzip -qqo "$@" 2>/dev/null || [ $? -eq 11 ] || return 1; }

# Drops the classes extracted by an earlier run (a removed or changed library leaves none behind).
for kind in main test; do
  list="$t/aar-extracted-$kind.txt"
  out="$t/classes"; [ $kind = test ] && out="$t/test-classes"
  if [ -f "$list" ]; then
    (cd "$out" && xargs -d '\n' rm -f < "$list") || true
    rm -f "$list"
  fi
done

sanitize_res() {
  local res=$1
  for d in "$res"/*-v[0-9]*; do
    [ -d "$d" ] || continue
    local n=${d##*-v}
    if [[ $n =~ ^[0-9]+$ ]] && [ "$n" -gt "$api" ]; then rm -rf "$d"; fi
  done
  find "$res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{(<attr)\s+format="[^"]*"\s+(name="android:[^"]*")}{$1 $2}g;
    s{(<attr\s+name="android:[^"]*")\s+format="[^"]*"}{$1}g;
    s{<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
  '
  # inline <macro> (material >= 1.9): not used by the versions chosen, kept simple
  find "$res" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
}

resdirs=()
rtxts=()
seen_main=" "
for kind in main test; do
  files="$t/aar/$kind-files"
  [ -d "$files" ] || continue
  out="$t/classes"; [ $kind = test ] && out="$t/test-classes"
  list="$t/aar-extracted-$kind.txt"; : > "$list"
  for aar in "$files"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    if [ $kind = test ] && [[ $seen_main == *" $name "* ]]; then continue; fi
    [ $kind = main ] && seen_main+="$name "
    dir="$t/aar/$kind/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip_q "$aar" -d "$dir"
    jars=()
    [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
    for j in "${jars[@]}"; do
      unzip -Z1 "$j" | grep -v -e '/$' -e '^META-INF/.*\.\(SF\|RSA\|DSA\|EC\)$' -e 'module-info.class$' >> "$list" || true
      unzip_q "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' 'module-info.class' '*/module-info.class'
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      skipped=no
      for p in ${skip//,/ }; do [[ $name == $p ]] && skipped=yes; done
      [ $skipped = no ] && { sanitize_res "$dir/res"; resdirs+=(-S "$dir/res"); }
    fi
    if [ $kind = main ] && [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
      pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")
      [ -n "$pkg" ] && rtxts+=("$pkg=$dir/R.txt")
    fi
  done
  sort -u -o "$list" "$list"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" --output-text-symbols "$t/android" \
  -F "$t/android/resources.ap_"

app_pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$base/src/main/AndroidManifest.xml")
java "$base/scripts/RGen.java" "$t/android/R.txt" "$t/generated-sources/r" "$app_pkg" "${rtxts[@]}"

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/android/resources.ap_
android_custom_package=$app_pkg
PROPS

# Sources: every file under src/main/java except those that pom.xml's excluded.sources names
# (lines "path/under/src/main/java reason"), linked into target/main-sources, the source root.
rm -rf "$t/main-sources"; mkdir -p "$t/main-sources"
excluded=$(printf '%s\n' "${EXCLUDED_SOURCES:-}" | awk 'NF { print $1 }')
(cd "$base/src/main/java" && find . -type f | sed 's|^\./||') | while read -r f; do
  if ! grep -qxF "$f" <<< "$excluded"; then
    mkdir -p "$t/main-sources/$(dirname "$f")"
    ln -s "$base/src/main/java/$f" "$t/main-sources/$f"
  fi
done
