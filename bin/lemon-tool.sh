#!/usr/bin/env bash
# Runs one of the project's main() classes against the HBase of conf/: bin/lemon-tool.sh <class> [args...]
. "$(dirname "$0")/lemon-env.sh"
exec java $JAVA_OPTS -cp "$CLASSPATH" "$@"
