#!/usr/bin/env bash
# Writes an example data folder for the local Modrinth stand-in (ModrinthStandIn):
#   bash stubs/modrinth/example-data.sh DATA
# - minecraft-server-updater (project 3QdVlEZ7): this mod's jar from target/ re-versioned as
#   0.2.0-beta.12 for Minecraft 1.21.4 and 1.21.5 (build the mod first);
# - fabric-api: 0.118.0+1.21.4 and 0.119.0+1.21.5;
# - examplemod (id EXMP0001): 1.0.0 and 1.1.0 for 1.21.4; DATA/examplemod-1.0.0.jar is a copy of
#   1.0.0 to put in a server's mods/.
set -euo pipefail
data=$(mkdir -p "$1" && cd "$1" && pwd)
root=$(cd "$(dirname "$0")/../.." && pwd)
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
jar="$JAVA_HOME/bin/jar"
mod=$(ls "$root"/target/minecraft-server-updater+fabric-*.jar | head -n 1)
tmp=$(mktemp -d)
# version PROJECT-DIR PROJECT-JSON VERSION-ID VERSION MINECRAFT DATE FILE
version() {
  mkdir -p "$data/$1/$3"
  echo "$2" > "$data/$1/project.json"
  echo "{\"version_number\": \"$4\", \"version_type\": \"release\", \"game_versions\": [\"$5\"], \"loaders\": [\"fabric\"], \"date_published\": \"$6T00:00:00Z\"}" > "$data/$1/$3/version.json"
  echo "$data/$1/$3/$7"
}
# modjar FILE ID VERSION: a jar holding only a fabric.mod.json
modjar() {
  rm -rf "$tmp/m" && mkdir -p "$tmp/m"
  echo "{\"schemaVersion\": 1, \"id\": \"$2\", \"version\": \"$3\"}" > "$tmp/m/fabric.mod.json"
  "$jar" cf "$1" -C "$tmp/m" fabric.mod.json
}
for mc in 1.21.4 1.21.5; do
  file=$(version minecraft-server-updater '{"id": "3QdVlEZ7", "slug": "minecraft-server-updater", "title": "Minecraft Server Updater"}' \
    "msu-$mc" 0.2.0-beta.12 "$mc" 2026-12-01 "minecraft-server-updater+fabric-$mc-0.2.0-beta.12.jar")
  cp "$mod" "$file"
  (cd "$tmp" && "$jar" xf "$file" fabric.mod.json && sed -i 's/"version": "[^"]*"/"version": "0.2.0-beta.12"/' fabric.mod.json \
    && "$jar" uf "$file" fabric.mod.json)
done
modjar "$(version fabric-api '{"id": "FAPI0001", "slug": "fabric-api", "title": "Fabric API"}' fapi-1214 0.118.0+1.21.4 1.21.4 2026-11-01 fabric-api-0.118.0+1.21.4.jar)" fabric-api 0.118.0+1.21.4
modjar "$(version fabric-api '{"id": "FAPI0001", "slug": "fabric-api", "title": "Fabric API"}' fapi-1215 0.119.0+1.21.5 1.21.5 2026-11-15 fabric-api-0.119.0+1.21.5.jar)" fabric-api 0.119.0+1.21.5
modjar "$(version examplemod '{"id": "EXMP0001", "slug": "examplemod", "title": "Example Mod"}' ex-100 1.0.0 1.21.4 2026-01-01 examplemod-1.0.0.jar)" examplemod 1.0.0
modjar "$(version examplemod '{"id": "EXMP0001", "slug": "examplemod", "title": "Example Mod"}' ex-110 1.1.0 1.21.4 2026-06-01 examplemod-1.1.0.jar)" examplemod 1.1.0
cp "$data/examplemod/ex-100/examplemod-1.0.0.jar" "$data/examplemod-1.0.0.jar"
rm -rf "$tmp"
echo "Example data in $data" >&2
