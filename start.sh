#!/usr/bin/env bash
# Starts the host, after the build: Equinox with the Eclipse bundles, the two stand-ins (stubs/)
# and the plug-in. It reads one JSON request a line on stdin and writes one JSON reply, or a
# debugger notice, a line on stdout; logs go to stderr. It needs Java 21 or newer (JAVA_HOME).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
java=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}/bin/java
host=$here/plugin/target/host
run=$(mktemp -d)
trap 'rm -rf "$run"' EXIT
bundles=()
for jar in "$host"/*.jar "$here"/plugin/target/ai.evravia.jvminspect-*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi-*) ;;
    org.eclipse.equinox.common-* | org.apache.felix.scr-*) bundles+=("reference:file:$jar@2:start") ;;
    org.eclipse.core.runtime-*) bundles+=("reference:file:$jar@start") ;;
    org.eclipse.jdt.ls.core-*) bundles+=("reference:file:$jar@5:start") ;;
    *) bundles+=("reference:file:$jar") ;;
  esac
done
"$java" --enable-native-access=ALL-UNNAMED \
  -Dosgi.bundles="$(IFS=,; echo "${bundles[*]}")" \
  -Dosgi.bundles.defaultStartLevel=4 \
  -Dosgi.install.area="file:$host/" \
  -Dosgi.configuration.area="file:$run/configuration/" \
  -Dosgi.instance.area="file:$run/workspace/" \
  -Declipse.ignoreApp=true -Dosgi.noShutdown=true \
  -cp "$(ls "$host"/org.eclipse.osgi-*.jar)" org.eclipse.core.runtime.adaptor.EclipseStarter
