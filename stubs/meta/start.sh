#!/usr/bin/env bash
# Starts MetaStandIn (Mojang's version manifest, Fabric's meta and Forge's maven) on 127.0.0.1:443 in the
# background and prints the JAVA_TOOL_OPTIONS that point every JVM started after it at the stand-in:
#   eval "$(bash stubs/meta/start.sh DIR)"
# DIR keeps the key (meta.p12), the trust store (the JDK's cacerts plus the stand-in's certificate), the
# log, the pid and data/ (versions.properties is copied from stubs/meta/ once: edit DIR/data/ to serve
# other versions; the served jars are the stand-in servers from stubs/, copied on every start).
# Port 443 needs root. MSU_SKIP_BUILD=1 skips the stand-ins' build. Under these options a JVM resolves
# only the names in stubs/meta/hosts, so run Maven builds before exporting them (or MSU_SKIP_BUILD=1).
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
root=$(cd "$(dirname "$0")/../.." && pwd)
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
unset JAVA_TOOL_OPTIONS
[ "${MSU_SKIP_BUILD:-0}" = 1 ] || (cd "$root" && mvn -B -q -f stubs/pom.xml install >&2)
mkdir -p "$dir/data"
[ -f "$dir/data/versions.properties" ] || cp "$root/stubs/meta/versions.properties" "$dir/data/"
cp "$root/stubs/fabric/target/fabric-1-server.jar" "$dir/data/fabric-server.jar"
cp "$root/stubs/forge/target/forge-1-server.jar" "$dir/data/forge-server.jar"
cd "$dir"
if [ ! -f meta.p12 ]; then
  keytool -genkeypair -alias meta -keyalg EC -validity 3650 -dname "CN=MSU meta stand-in" \
    -ext SAN=dns:piston-meta.mojang.com,dns:piston-data.mojang.com,dns:meta.fabricmc.net,dns:maven.minecraftforge.net \
    -storetype PKCS12 -keystore meta.p12 -storepass changeit >&2 2>/dev/null
  keytool -exportcert -rfc -alias meta -keystore meta.p12 -storepass changeit -file meta.crt >&2
  cp "$JAVA_HOME/lib/security/cacerts" truststore.p12
  chmod u+w truststore.p12
  keytool -importcert -noprompt -alias msu-meta-stand-in -file meta.crt -keystore truststore.p12 -storepass changeit >&2
fi
# A stand-in started here before is stopped by its pid (only if that pid still runs the stand-in).
if [ -f meta.pid ] && ps -o args= -p "$(cat meta.pid)" 2>/dev/null | grep -q meta-1-server.jar; then kill "$(cat meta.pid)"; sleep 1; fi
nohup java -jar "$root/stubs/meta/target/meta-1-server.jar" data meta.p12 changeit > meta.log 2>&1 &
echo $! > meta.pid
for _ in $(seq 1 50); do
  grep -q "Meta stand-in at" meta.log && break
  kill -0 "$(cat meta.pid)" 2>/dev/null || { cat meta.log >&2; exit 1; }
  sleep 0.2
done
echo "Meta stand-in running (pid $(cat meta.pid), log $dir/meta.log)" >&2
echo "export JAVA_TOOL_OPTIONS='-Djdk.net.hosts.file=$root/stubs/meta/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit'"
