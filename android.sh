# Run by Maven: unpacks the AARs' classes and links all resources into res.apk and R.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
# aapt v1 rejects <id name=…/>.
sed -i 's|<id name=|<item type="id" name=|' aar/*/res/values/values.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -m -J gen --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
