#!/usr/bin/env bash
# Starts or stops the servers that the tests and the README's runs use, all on 127.0.0.1:
# ZooKeeper on 2181 and a Kafka 0.9.0.1 broker on 9092, and HBase 2.6.4 standalone (its own ZooKeeper on 2182).
# Each runs from a classpath that Maven resolves for its one artifact.
# Usage: scripts/servers.sh start|stop, or scripts/servers.sh test to build and test between the two.
set -eu
cd "$(dirname "$0")/.."
dir=${SERVERS_DIR:-$PWD/.servers}
opens="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED"

# classpath GROUP ARTIFACT VERSION: resolves the artifact's runtime classpath into $dir/NAME.cp
classpath() {
	mkdir -p "$dir/$2"
	cat > "$dir/$2/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>$2-server</artifactId><version>1</version>
<dependencies><dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version></dependency></dependencies></project>
POM
	[ -s "$dir/$2.cp" ] || mvn -q -B -f "$dir/$2/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/$2.cp"
}

# wait_for NAME LOG TEXT: waits up to two minutes for TEXT in LOG
wait_for() {
	for _ in $(seq 120); do
		grep -q "$3" "$2" 2>/dev/null && { echo "$1 is up"; return 0; }
		sleep 1
	done
	echo "$1 did not start; see $2" >&2
	return 1
}

stop_pid() {
	[ -f "$dir/$1.pid" ] || return 0
	pid=$(cat "$dir/$1.pid")
	kill "$pid" 2>/dev/null || true
	for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
	kill -9 "$pid" 2>/dev/null || true
	rm -f "$dir/$1.pid"
}

start() {
	mkdir -p "$dir/conf"
	classpath org.apache.kafka kafka_2.11 0.9.0.1
	classpath org.apache.hbase hbase-server 2.6.4
	rm -rf "$dir/zk-data" "$dir/kafka-logs" "$dir/hbase-data"
	cat > "$dir/conf/log4j.properties" <<CONF
log4j.rootLogger=INFO, stdout
log4j.appender.stdout=org.apache.log4j.ConsoleAppender
log4j.appender.stdout.layout=org.apache.log4j.PatternLayout
log4j.appender.stdout.layout.ConversionPattern=%d %p %c: %m%n
CONF
	cat > "$dir/conf/zk.properties" <<CONF
dataDir=$dir/zk-data
clientPort=2181
clientPortAddress=127.0.0.1
CONF
	cat > "$dir/conf/server.properties" <<CONF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
advertised.host.name=127.0.0.1
zookeeper.connect=127.0.0.1:2181
log.dirs=$dir/kafka-logs
num.partitions=2
offsets.topic.replication.factor=1
CONF
	cat > "$dir/conf/hbase-site.xml" <<CONF
<configuration>
<property><name>hbase.cluster.distributed</name><value>false</value></property>
<property><name>hbase.rootdir</name><value>file://$dir/hbase-data/root</value></property>
<property><name>hbase.zookeeper.property.dataDir</name><value>$dir/hbase-data/zk</value></property>
<property><name>hbase.zookeeper.property.clientPort</name><value>2182</value></property>
<property><name>hbase.zookeeper.quorum</name><value>127.0.0.1</value></property>
<property><name>hbase.unsafe.stream.capability.enforce</name><value>false</value></property>
<property><name>hbase.master.info.port</name><value>-1</value></property>
<property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
CONF
	kafka_cp="$dir/conf:$(cat "$dir/kafka_2.11.cp")"
	java -cp "$kafka_cp" org.apache.zookeeper.server.quorum.QuorumPeerMain "$dir/conf/zk.properties" > "$dir/zookeeper.log" 2>&1 &
	echo $! > "$dir/zookeeper.pid"
	wait_for ZooKeeper "$dir/zookeeper.log" "binding to port"
	java -cp "$kafka_cp" kafka.Kafka "$dir/conf/server.properties" > "$dir/kafka.log" 2>&1 &
	echo $! > "$dir/kafka.pid"
	java $opens -cp "$dir/conf:$(cat "$dir/hbase-server.cp")" org.apache.hadoop.hbase.master.HMaster start > "$dir/hbase.log" 2>&1 &
	echo $! > "$dir/hbase.pid"
	wait_for Kafka "$dir/kafka.log" "Kafka Server 0\], started"
	wait_for HBase "$dir/hbase.log" "Master has completed initialization"
}

# Kafka stops before its ZooKeeper, or it hangs on shutdown.
stop() {
	stop_pid kafka; stop_pid zookeeper; stop_pid hbase
}

case "${1:-}" in
start) start ;;
stop) stop ;;
test) trap stop EXIT; start; mvn -B package ;;
*) echo "usage: $0 start|stop|test" >&2; exit 2 ;;
esac
