# Sourced by the scripts in bin/: the classpath of conf/, the stand-ins of stubs/, the project's jar
# and its dependencies.
LEMON_HOME=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
JAR=$(ls "$LEMON_HOME"/target/lemon-*.jar 2>/dev/null | grep -v -- '-stubs.jar' | head -n 1)
STUBS=$(ls "$LEMON_HOME"/target/lemon-*-stubs.jar 2>/dev/null | head -n 1)
if [ -z "$JAR" ] || [ -z "$STUBS" ] || [ ! -f "$LEMON_HOME/target/classpath.txt" ]; then
  echo "Build the project first: mvn -B package -DskipTests" >&2
  exit 1
fi
CLASSPATH="$LEMON_HOME/conf:$STUBS:$JAR:$(cat "$LEMON_HOME/target/classpath.txt")"
JAVA_OPTS="${JAVA_OPTS:-} --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
  --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
  --add-exports java.security.jgss/sun.security.krb5=ALL-UNNAMED"
