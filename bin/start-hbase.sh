#!/usr/bin/env bash
# Starts standalone HBase (master, region server and ZooKeeper in one JVM) with the lemon jar and conf/.
. "$(dirname "$0")/lemon-env.sh"
exec java $JAVA_OPTS -cp "$CLASSPATH" org.apache.hadoop.hbase.master.HMaster start
