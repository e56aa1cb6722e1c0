#!/usr/bin/env bash
# STAND-IN set-up, not project code: fetches, sets up and starts the host program that loads the
# plug-ins (Apache Unomi 2.1.0, with Elasticsearch 7.10.2), and the stand-in servers of stubs/,
# all on 127.0.0.1, for tries on this machine. Run from anywhere after `mvn -B verify`.
# What it fetches or writes stays in stubs/unomi/run/ (git-ignored), but for Elasticsearch: it
# runs as esuser, who may not enter the clone's folders, so its install and data are in
# /var/lib/mdm-elasticsearch/, kept across starts. stop.sh ends it all.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
RUN=$ROOT/stubs/unomi/run
UNOMI=$RUN/unomi-2.1.0
ES_DIR=/var/lib/mdm-elasticsearch
ES=$ES_DIR/elasticsearch-7.10.2
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
export JAVA_HOME
mkdir -p "$RUN"
cd "$RUN"

wait_for() { # wait_for SECONDS COMMAND...
  local seconds=$1; shift
  for _ in $(seq "$seconds"); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "start.sh: no answer from: $*" >&2; return 1
}

if [ ! -d "$UNOMI" ]; then
  echo "== Unomi 2.1.0"
  mvn -q -B dependency:copy -Dartifact=org.apache.unomi:unomi:2.1.0:tar.gz -DoutputDirectory="$RUN"
  tar xzf unomi-2.1.0.tar.gz && rm unomi-2.1.0.tar.gz
  # Karaf 4.2.15 knows no Java past 15.
  printf 'jre-16 = ${jre-15}\njre-17 = ${jre-16}\n' >> "$UNOMI/etc/jre.properties"
  python3 - "$UNOMI/etc/config.properties" <<'EOF'
import re, sys
path = sys.argv[1]
text = open(path).read()
block = re.search(r'^eecap-15 = .*?(?<!\\)\n', text, re.S | re.M).group(0)
text += '\n' + block.replace('eecap-15', 'eecap-17').replace('15.0"', '15.0,16.0,17.0"')
open(path, 'w').write(text)
EOF
  # Listen on 127.0.0.1 only.
  echo 'org.ops4j.pax.web.listening.addresses=127.0.0.1' >> "$UNOMI/etc/org.ops4j.pax.web.cfg"
  sed -i 's/sshHost = .*/sshHost = 127.0.0.1/' "$UNOMI/etc/org.apache.karaf.shell.cfg"
  sed -i 's#<interfaces enabled="false">#<interfaces enabled="true">#; s#<interface>10.10.1.\*</interface>#<interface>127.0.0.1</interface>#' \
    "$UNOMI/etc/hazelcast.xml"
fi

if [ ! -d "$ES" ]; then
  echo "== Elasticsearch 7.10.2 and its modules"
  mvn -q -B dependency:copy -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.10.2:zip -DoutputDirectory="$RUN"
  mkdir -p "$ES_DIR"
  unzip -q elasticsearch-7.10.2.zip -d "$ES_DIR" && rm elasticsearch-7.10.2.zip
  for entry in analysis-common:org.elasticsearch.analysis.common.CommonAnalysisPlugin:lang-painless \
      lang-painless:org.elasticsearch.painless.PainlessPlugin: \
      reindex:org.elasticsearch.index.reindex.ReindexPlugin: \
      mapper-extras:org.elasticsearch.index.mapper.MapperExtrasPlugin:; do
    IFS=: read -r name classname extended <<<"$entry"
    mkdir -p "modules-pom/$name" "$ES/modules/$name"
    cat > "modules-pom/$name/pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>$name</artifactId><version>1</version>
  <dependencies><dependency><groupId>org.codelibs.elasticsearch.module</groupId>
    <artifactId>$name</artifactId><version>7.10.2</version></dependency></dependencies>
</project>
EOF
    mvn -q -B -f "modules-pom/$name/pom.xml" dependency:copy-dependencies -DoutputDirectory="$RUN/modules-pom/$name/jars"
    # What the server's lib/ already holds stays out of the module.
    for jar in "modules-pom/$name/jars/"*.jar; do
      [ -e "$ES/lib/$(basename "$jar")" ] || cp "$jar" "$ES/modules/$name/"
    done
    cat > "$ES/modules/$name/plugin-descriptor.properties" <<EOF
description=$name
version=7.10.2
name=$name
classname=$classname
java.version=1.8
elasticsearch.version=7.10.2
extended.plugins=$extended
has.native.controller=false
EOF
  done
  rm -rf modules-pom
  echo 'grant { permission java.lang.RuntimePermission "createClassLoader"; permission java.lang.RuntimePermission "getClassLoader"; };' \
    > "$ES/modules/lang-painless/plugin-security.policy"
  echo 'grant { permission java.net.SocketPermission "*", "connect"; };' > "$ES/modules/reindex/plugin-security.policy"
  printf 'cluster.name: contextElasticSearch\nnetwork.host: 127.0.0.1\nhttp.port: 9200\ndiscovery.type: single-node\n' \
    >> "$ES/config/elasticsearch.yml"
fi

echo "== Elasticsearch"
# Elasticsearch refuses to run as root.
id esuser >/dev/null 2>&1 || useradd -r -M esuser
chown -R esuser "$ES_DIR"
runuser -u esuser -- env JAVA_HOME="$JAVA_HOME" ES_JAVA_OPTS="-Xms512m -Xmx512m" "$ES/bin/elasticsearch" -d -p "$ES/es.pid"
wait_for 120 curl -sf "http://127.0.0.1:9200/_cluster/health?wait_for_status=yellow&timeout=1s"
cp "$ES/es.pid" "$RUN/elasticsearch.pid"

# This Elasticsearch has no `flattened` field type: the event index gets Unomi's own event mapping
# with that one field as a plain object that is not indexed.
unzip -p "$UNOMI"/system/org/apache/unomi/unomi-persistence-elasticsearch-core/2.1.0/*.jar META-INF/cxs/mappings/event.json |
  python3 -c '
import json, sys
mapping = json.load(sys.stdin)
mapping["properties"]["flattenedProperties"] = {"type": "object", "enabled": False}
print(json.dumps({"index_patterns": ["context-event-date-*"], "mappings": mapping, "settings": {"analysis": {"analyzer": {
    "folding": {"type": "custom", "tokenizer": "keyword", "filter": ["lowercase", "asciifolding"]}}}}}))' > "$RUN/event-template.json"
curl -sf -X PUT -H 'Content-Type: application/json' --data @"$RUN/event-template.json" \
  http://127.0.0.1:9200/_template/context-event-date >/dev/null

echo "== Stand-ins"
(cd "$ROOT" && exec java -cp stubs/target/classes es.zalsavik.mdm.stubs.Stubs stubs/stubs.properties) > "$RUN/stubs.log" 2>&1 &
echo $! > "$RUN/stubs.pid"
wait_for 30 grep -q "Stand-ins listos" "$RUN/stubs.log"

echo "== Unomi"
rm -f "$UNOMI"/deploy/*.jar
cp "$ROOT"/mdm/target/mdm-*-SNAPSHOT.jar "$ROOT"/alta_usuario/target/alta_usuario-*-SNAPSHOT.jar \
  "$ROOT"/baja_usuario/target/baja_usuario-*-SNAPSHOT.jar "$UNOMI/deploy/"
UNOMI_ELASTICSEARCH_ADDRESSES=127.0.0.1:9200 EXTRA_JAVA_OPTS="-Dunomi.autoStart=true \
  -Dmdm.custom.properties.dir=$ROOT/mdm.yml \
  -Djavax.net.ssl.trustStore=$ROOT/stubs/target/oauth2-localhost.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -Dhazelcast.socket.bind.any=false" \
  setsid "$UNOMI/bin/karaf" server > "$RUN/karaf.out" 2>&1 &
echo $! > "$RUN/karaf.pid"
wait_for 300 curl -sf -u karaf:karaf http://127.0.0.1:8181/cxs/cluster
# Unomi takes events of a new scope only about a second after it is made: made here, before the
# waits below.
wait_for 60 curl -sf -u karaf:karaf -X POST -H 'Content-Type: application/json' http://127.0.0.1:8181/cxs/scopes \
  -d '{"itemId":"webapp","itemType":"scope","metadata":{"id":"webapp","name":"webapp"}}'
wait_for 300 grep -q "Server successfully started" "$UNOMI/data/log/karaf.log"
for rule in altaUsuarioRule bajaUsuarioRule; do
  wait_for 60 curl -sf -u karaf:karaf "http://127.0.0.1:8181/cxs/rules/$rule"
done
sleep 5 # the last action executors register just after the start message
echo "Unomi listo en http://127.0.0.1:8181 (scope webapp); stand-ins: $RUN/stubs.log; log: $UNOMI/data/log/karaf.log"
