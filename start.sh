#!/bin/sh
# Starts a real PowerNukkit server in target/server, with the MDungeon jar and the stand-in jars of
# stubs/ in its plugins/, bound to 127.0.0.1, offline login; the console reads standard input.
set -e
cd "$(dirname "$0")"
mvn -B -q -f stubs/client/pom.xml dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=../../target/server.classpath
mkdir -p target/server/plugins
cp target/MDungeon.jar stubs/MRPGNPC/target/MRPGNPC.jar stubs/client/target/ClientStandIn.jar target/server/plugins/
cd target/server
[ -f server.properties ] || printf 'server-ip=127.0.0.1\nxbox-auth=false\nlevel-type=FLAT\n' > server.properties
exec java --add-opens java.base/java.lang=ALL-UNNAMED -DdisableSentry=true -cp "$(cat ../server.classpath)" cn.nukkit.Nukkit --language eng --disable-ansi
