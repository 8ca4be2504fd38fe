#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (packages aapt and android-framework-res):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path, packs src/main/res, the AARs' res and src/main/assets into target/resources.ap_,
# writes an R class for each AAR package from that APK's ids, checks that the ids written in
# src/main/java/com/meldefen/drama/R.java are the APK's, and tells Robolectric where the APK is.
set -euo pipefail
top=$(pwd)
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/r"

res=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $aar in */aars/test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows <item type="id"/> only, and not the API 31 attribute android:lStar (framework-res
  # is API 29); ColorStateListItem gets lStar back in the R class below.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
done

aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
  -F "$t/resources.ap_" -J "$t/r" --output-text-symbols "$t/r"

# The app's own R.java is written by hand: each id in it must be the APK's.
awk '/class [a-z]+ \{/ { type = $5 } /public static int/ { sub(";", "", $6); printf "int %s %s 0x%08x\n", type, $4, $6 }' \
  src/main/java/com/meldefen/drama/R.java | while read -r line; do
  grep -qxF "$line" "$t/r/R.txt" || { echo "resources.sh: the APK lacks '$line' of R.java" >&2; exit 1; }
done

# 0x01010647 is android.R.attr.lStar in android-all 35: it goes back into ColorStateListItem in
# id order, and the indexes after it move up by one.
awk '$1 == "int[]" && $3 == "ColorStateListItem" {
       n = 0; list = ""; at = -1
       for (i = 5; i < NF; i++) { id = $i; sub(",", "", id)
         if (at < 0 && id > "0x01010647") { list = list ", 0x01010647"; at = n++ }
         list = list ", " id; n++ }
       if (at < 0) { list = list ", 0x01010647"; at = n }
       print "int[] styleable ColorStateListItem { " substr(list, 3) " }"
       print "int styleable ColorStateListItem_android_lStar " at; next }
     $2 == "styleable" && $3 ~ /^ColorStateListItem_/ { if ($4 >= at) $4++ } { print }' \
  "$t/r/R.txt" > "$t/r/values.txt"

# One R class per AAR package, with its own names and the APK's values; packages whose R is in
# src/main/java keep theirs.
for dir in "$t"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  path=${package//.//}
  [ -f "src/main/java/$path/R.java" ] || [ -f "$t/generated-sources/r/$path/R.java" ] && continue
  mkdir -p "$t/generated-sources/r/$path"
  awk -v package="$package" '
    FNR == NR { key = $2 " " $3; $1 = $2 = $3 = ""; value[key] = substr($0, 4); next }
    { key = $2 " " $3; if (!(key in value)) next
      if (!($2 in seen)) { seen[$2] = 1; types[++count] = $2 }
      lines[$2] = lines[$2] "        public static " $1 " " $3 " = " value[key] ";\n" }
    END { print "package " package ";\n\npublic final class R {"
      for (i = 1; i <= count; i++) printf "    public static final class %s {\n%s    }\n", types[i], lines[types[i]]
      print "}" }' "$t/r/values.txt" "$dir/R.txt" > "$t/generated-sources/r/$path/R.java"
done

# A newer build of this app for the update stand-in: the same resources as version 1.4.0 (code
# 10), signed (v1) with a key kept in target/signing.p12, whose certificate the host gives the
# installed app.
mkdir -p "$t/update"
sed -e 's/android:versionCode="9"/android:versionCode="10"/' -e 's/android:versionName="1.3.0"/android:versionName="1.4.0"/' \
  src/main/AndroidManifest.xml > "$t/update/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$t/update/AndroidManifest.xml" \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" -F "$t/update/unsigned.apk"
[ -f "$t/signing.p12" ] || keytool -genkeypair -keystore "$t/signing.p12" -storetype PKCS12 -storepass standin \
  -alias release -keyalg EC -groupname secp256r1 -dname CN=Meldefen -validity 3650
jarsigner -keystore "$t/signing.p12" -storepass standin -signedjar "$t/update/TammarsDramas-1.4.0.apk" \
  "$t/update/unsigned.apk" release >/dev/null

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.meldefen.drama
EOF
