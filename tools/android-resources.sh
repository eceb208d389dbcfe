#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources).
#   in : target/aar/*.aar       (main AARs, copied by maven-dependency-plugin)
#        target/aar-test/*.aar  (test-only AARs, e.g. androidx.test:monitor)
#        src/main/AndroidManifest.xml, src/main/res, the committed R.java files (their ids are pinned
#        by a public.xml written here, see step 4)
#   out: target/classes/**            classes.jar of every main AAR (javac + surefire see them there)
#        target/test-classes/**       classes.jar of every test AAR
#        target/resources.ap_         resource APK built by Debian's aapt (aapt1) for Robolectric
#        target/generated-sources/aapt  R.java of the library packages (not the app's, not the committed ones)
#        target/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
# Needs: apt-get install -y aapt android-framework-res ; bash, unzip, sed, grep, perl.
export LC_ALL=C   # deterministic glob order (-S order) and sorting
set -eu   # no pipefail: "grep -l | xargs -r sed" must pass when a rule matches nothing

T=${1:-target}
mkdir -p "$T"; T=$(cd "$T" && pwd)
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R.java is committed under src/main/java (the app's own package is always skipped).
COMMITTED_R="androidx.cardview"

X=$T/aar-x
GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# 1. unpack AARs; their classes go straight into the output directories
for f in "$T"/aar/*.aar; do
  d=$X/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  # (exit code 11: the jar held nothing but META-INF, e.g. core-ktx)
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
done
for f in "$T"/aar-test/*.aar; do
  [ -e "$f" ] || continue
  unzip -q -o -j "$f" classes.jar -d "$X/test-$(basename "$f" .aar)"
  unzip -q -o "$X/test-$(basename "$f" .aar)/classes.jar" -d "$T/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]
done

# 2. make the AAR resources digestible for aapt1 + framework-res API 29
#    a. drop configurations newer than API 29 (values-v31 dynamic colours, android:lStar, ...)
find "$X"/*/res -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
#    b. aapt2 <macro>: inline every @macro/NAME, then drop the definitions
for res in "$X"/*/res; do
  if grep -rqF '<macro ' "$res"; then
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" \
      | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$res.macros.sed"
    grep -rlF '@macro/' "$res" | xargs -r sed -i -f "$res.macros.sed"
    grep -rlF '<macro ' "$res" | xargs -r sed -i -E '/<macro name="[^"]+">[^<]*<\/macro>/d'
  fi
done
#    c. aapt2 short form <id name="x"/>
grep -rlE '<id name=' "$X"/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
#    d. androidx.core declares android:lStar (API 31) in a styleable; keep the R field
#       ColorStateListItem_android_lStar (core reads it) by turning it into a local float attr
grep -rlF '<attr name="android:lStar"/>' "$X"/*/res | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
#    e. a framework attr referenced with a format counts as a redefinition for aapt1
grep -rlE '<attr format="[^"]*" name="android:' "$X"/*/res | xargs -r sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
#    f. forward references to ids inside library layouts
grep -rlF '"@id/' "$X"/*/res/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g'
#    g. percentage dimens ("Fraction types not allowed")
grep -rlE '<dimen name="[^"]+">[0-9.]+%</dimen>' "$X"/*/res \
  | xargs -r sed -i -E 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'

# 3. R classes are generated for the library packages that some AAR class actually reads
#    (plus the committed ones, only to check them below)
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | sed 's/package="//;s/"//')
ALL_CLASSES=$X/all-classes.bin
for j in "$X"/*/classes.jar; do unzip -p "$j"; done > "$ALL_CLASSES"
PKGS="$COMMITTED_R"
for m in "$X"/*/AndroidManifest.xml; do
  p=$(grep -o 'package="[^"]*"' "$m" | head -1 | sed 's/package="//;s/"//')
  case " $APP_PKG $PKGS " in *" $p "*) continue;; esac
  if grep -aqF "${p//.//}/R\$" "$ALL_CLASSES"; then PKGS="$PKGS $p"; fi
done
rm -f "$ALL_CLASSES"

# 4. pin every committed R constant whose resource is defined (in the app res or an AAR) with a
#    public.xml in a copy of the app res; every other resource type present gets one pin at type
#    0x10 and up (aapt1 aborts unless type 0x01 is attr or empty)
rm -rf "$T/app-res"; cp -r "$APP_RES" "$T/app-res"; APP_RES=$T/app-res
COMMITTED_FILES=src/main/java/${APP_PKG//.//}/R.java
for p in $COMMITTED_R; do COMMITTED_FILES="$COMMITTED_FILES src/main/java/${p//.//}/R.java"; done
# "type name_in_R name_in_xml" of every resource the res folders define
for d in "$APP_RES" "$X"/*/res; do
  (cd "$d" && for f in */*; do t=${f%%/*}; n=${f#*/}; [ "${t%%-*}" = values ] || echo "${t%%-*} ${n%%.*}"; done)
  grep -rhoE '<(string|dimen|color|style|attr( format="[^"]*")?|bool|integer|plurals|fraction|(string-|integer-)?array) name="[^":]+"|<item (type="[a-z]+" name|name="[^"]+" type)="[^"]+"|@\+id/\w+' "$d" \
    | sed -E 's#^@\+id/#id #; s#^<item type="([a-z]+)" name="(.*)"#\1 \2#; s#^<item name="(.*)" type="(.*)"#\2 \1#;
              s#^<([a-z-]+)( format="[^"]*")? name="(.*)"#\1 \3#; s#^(string|integer)-array #array #'
done | awk '{ n = $2; gsub(/\./, "_", n); print $1, n, $2 }' | sort -u > "$T/defined.txt"
r_ids() {  # "type name 0x7f......" for every resource id an R.java declares (styleables left out)
  perl -0777 -ne 's{/\*.*?\*/}{}gs; s{//[^\n]*}{}g;
    while (/class\s+(\w+)\s*\{|\bint\s+(\w+)\s*=\s*(0x7f[0-9a-fA-F]{6}|21\d{8})\s*;/g) {
      if (defined $1) { $c = $1 } elsif ($c ne "styleable") { my ($n, $v) = ($2, $3); printf "%s %s 0x%08x\n", $c, $n, ($v =~ /^0x/ ? hex($v) : $v) } }' "$@" | sort
}
r_ids $COMMITTED_FILES > "$T/committed.txt"
PUBLIC=$APP_RES/values/public.xml
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  join -j1 <(awk '{ print $1 "/" $2, $3 }' "$T/committed.txt" | sort) \
           <(awk '{ print $1 "/" $2, $3 }' "$T/defined.txt" | sort) |
  while read -r key id xml; do
    type=${key%%/*}
    [ "$type" = id ] && echo "  <item type=\"id\" name=\"$xml\"/>"
    echo "  <public type=\"$type\" name=\"$xml\" id=\"$id\"/>"
  done
  next=16
  for type in $(awk '{ print $1 }' "$T/defined.txt" | sort -u); do
    grep -q "^$type " "$T/committed.txt" && continue
    printf '  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$type" "$(awk -v t="$type" '$1 == t { print $3; exit }' "$T/defined.txt")" "$next"
    next=$((next + 1))
  done
  echo '</resources>'
} > "$PUBLIC"

# 5. aapt1: app res first (it wins), then every AAR res as an auto-added overlay
RES_ARGS=(-S "$APP_RES")
for r in "$X"/*/res; do RES_ARGS+=(-S "$r"); done
EXTRA=$(echo $PKGS | tr ' ' ':')
if ! aapt package -f --auto-add-overlay \
       -M "$MANIFEST" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
       -F "$T/resources.ap_" -J "$GEN" -m ${EXTRA:+--extra-packages "$EXTRA"} > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log" >&2; exit 1
fi

# the app's R.java and the other committed R classes come from src/main/java: check that every
# resource they name that aapt built has the id they give (build fails on any difference), then
# drop the generated copies so they are not compiled
for p in $APP_PKG $COMMITTED_R; do
  committed=src/main/java/${p//.//}/R.java
  generated=$GEN/${p//.//}/R.java
  diff=$(join -j1 <(r_ids "$committed" | awk '{ print $1 "/" $2, $3 }' | sort) <(r_ids "$generated" | awk '{ print $1 "/" $2, $3 }' | sort) | awk '$2 != $3')
  if [ -n "$diff" ]; then
    echo "ERROR: $committed does not match the resource table built by aapt (resource committed built):" >&2
    echo "$diff" >&2
    exit 1
  fi
  rm -f "$generated"
done

# 6. tell Robolectric where the resources are (binary resources mode)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
