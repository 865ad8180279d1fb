#!/usr/bin/env bash
# Builds the mod and the stand-ins, lays out a stand-in server folder with the mod, and starts it.
#   bash stubs/server.sh fabric|forge DIR [wrap]
# Fabric: DIR/fabric-server-launch.jar (the Fabric stand-in server), mods/<the mod>, libraries/<Gson>.
# Forge:  DIR/libraries/net/minecraftforge/forge/<mc>-<forge>/ with the Forge stand-in server and
#         unix_args.txt, user_jvm_args.txt, mods/<the mod>, libraries/<Gson>.
# With "wrap" the server runs under the mod's wrapper (UpdaterLauncher). Pieces already in DIR are
# kept, so updates applied there survive a restart. MSU_SKIP_BUILD=1 skips the build.
set -euo pipefail
loader=$1 dir=$2 mode=${3:-}
root=$(cd "$(dirname "$0")/.." && pwd)
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mc=1.21.4 forge=54.1.0 gson=2.13.2
if [ "${MSU_SKIP_BUILD:-0}" != 1 ]; then
  (cd "$root" && mvn -B -q -f stubs/pom.xml install && mvn -B -q package -DskipTests)
fi
mkdir -p "$dir/mods" "$dir/libraries/com/google/code/gson/gson/$gson"
[ -f "$dir/libraries/com/google/code/gson/gson/$gson/gson-$gson.jar" ] || (cd "$root" && mvn -B -q dependency:copy \
  -Dartifact=com.google.code.gson:gson:$gson -DoutputDirectory="$(cd "$dir" && pwd)/libraries/com/google/code/gson/gson/$gson")
ls "$dir"/mods/minecraft-server-updater* >/dev/null 2>&1 || cp "$root"/target/minecraft-server-updater+fabric-*.jar "$dir/mods/"
mod=$(ls "$dir"/mods/minecraft-server-updater* | head -n 1)
cd "$dir"
if [ "$loader" = fabric ]; then
  [ -f fabric-server-launch.jar ] || cp "$root/stubs/fabric/target/fabric-1-server.jar" fabric-server-launch.jar
  [ "$mode" = wrap ] && exec java -jar "mods/$(basename "$mod")" --wrap -- java -jar fabric-server-launch.jar --nogui
  exec java -jar fabric-server-launch.jar --nogui
fi
lib=libraries/net/minecraftforge/forge/$mc-$forge
if [ ! -d libraries/net/minecraftforge/forge ]; then
  mkdir -p "$lib"
  cp "$root/stubs/forge/target/forge-1-server.jar" "$lib/forge-$mc-$forge-server.jar"
  echo "-cp $lib/forge-$mc-$forge-server.jar net.minecraftforge.server.ForgeServerLauncher --fml.forgeVersion $forge --fml.mcVersion $mc" > "$lib/unix_args.txt"
  echo "-Xmx1G" > user_jvm_args.txt
fi
[ "$mode" = wrap ] && exec java -jar "mods/$(basename "$mod")" --wrap-forge --nogui
args=$(ls -d libraries/net/minecraftforge/forge/*/unix_args.txt | tail -n 1)
exec java @user_jvm_args.txt "@$args" --nogui
