#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copied the AAR files
# to $TARGET/aar/main/*.aar (app deps) and $TARGET/aar/test/*.aar (test deps, e.g. androidx.test:monitor).
#  - puts each AAR's classes.jar (+ libs/*.jar) on the class paths (unzipped into target/classes
#    resp. target/test-classes, which javac, kotlinc and surefire all see)
#  - runs aapt (v1) once over app + library res: resource apk, R.java for the app package and,
#    via --extra-packages, for every library package (same ids), R.txt
#  - leaves manifest + resource apk (with the assets inside) where test_config.properties points
set -euo pipefail
: "${AAPT:?}" "${FRAMEWORK_APK:?}" "${BASEDIR:?}" "${TARGET:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"

OUT="$TARGET/android"
GEN="$TARGET/generated-sources/r"
rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/assets" "$GEN" "$CLASSES" "$TEST_CLASSES"

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

unjar() { # unjar JAR DEST
  unzip -qo "$1" -d "$2"
}

res_args=()
packages=()
app_pkg=$(manifest_package "$BASEDIR/src/main/AndroidManifest.xml")

explode() { # explode X.aar -> directory X/
  local dir="${1%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/AndroidManifest.xml" ] || { echo "not an AAR: $1" >&2; exit 1; }
  # aapt v1 does not know the <id name="x"/> shorthand that aapt2-built AARs contain
  if [ -d "$dir/res" ]; then
    grep -rlZ --include='*.xml' '<id name=' "$dir/res" | xargs -0 -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    # nor a layout's forward reference (@id/x before @+id/x): declare the layouts' ids up front
    ids=$(grep -rhoE --include='*.xml' '@\+id/[A-Za-z0-9_]+' "$dir/res" | sed 's#@+id/##' | sort -u)
    if [ -n "$ids" ]; then
      mkdir -p "$dir/res/values"
      { echo '<resources>'; printf '  <item type="id" name="%s"/>\n' $ids; echo '</resources>'; } > "$dir/res/values/aapt1_ids.xml"
    fi
  fi
  echo "$dir"
}

for f in "$TARGET"/aar/main/*.aar; do
  aar=$(explode "$f")
  [ -f "$aar/classes.jar" ] && unjar "$aar/classes.jar" "$CLASSES"
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unjar "$lib" "$CLASSES"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  [ -d "$aar/assets" ] && cp -R "$aar/assets/." "$OUT/assets/"
  # a library needs its own R class only if it has symbols (R.txt non-empty)
  if [ -s "$aar/R.txt" ]; then
    pkg=$(manifest_package "$aar/AndroidManifest.xml")
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && packages+=("$pkg")
  fi
done

for f in "$TARGET"/aar/test/*.aar; do
  [ -f "$f" ] || continue
  aar=$(explode "$f")
  [ -f "$aar/classes.jar" ] && unjar "$aar/classes.jar" "$TEST_CLASSES"
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unjar "$lib" "$TEST_CLASSES"; done
done

[ -d "$BASEDIR/src/main/assets" ] && cp -R "$BASEDIR/src/main/assets/." "$OUT/assets/"
extra_args=()
if [ ${#packages[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)")
fi

# app res first: the first -S wins, later ones are overlays (--auto-add-overlay adds their new names)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_APK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -A "$OUT/assets" \
  -J "$GEN" \
  "${extra_args[@]}" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

cp "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
echo "android: $(( ${#res_args[@]} / 2 )) library res dirs, R classes for $app_pkg + ${#packages[@]} library packages"
