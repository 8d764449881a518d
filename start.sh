#!/usr/bin/env bash
# Starts the stand-in IDE host (real Eclipse workbench on Equinox) with the plug-in, on the current DISPLAY.
# Settings (environment, passed on as system properties): HWTOOLS_DEVICES, HWTOOLS_DATA, HWTOOLS_ASSETS,
# HWTOOLS_SDK, HWTOOLS_PORT. Further arguments go to the application.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
cd "$root"
bundles=$root/launch/target/bundles
[ -d "$bundles" ] || mvn -B -q -DskipTests package

devices=$(realpath -m "${HWTOOLS_DEVICES:-stubs/devices.json}")
data=$(realpath -m "${HWTOOLS_DATA:-target/host-data}")
assets=$(realpath -m "${HWTOOLS_ASSETS:-stubs/assets}")
sdk=$(realpath -m "${HWTOOLS_SDK:-stubs/sdk}")
mkdir -p "$data"

list=() osgi= launcher=
for jar in "$bundles"/*.jar; do
  bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed ':a;N;$!ba;s/\n //g' |
    sed -n 's/^Bundle-SymbolicName: *\([^;[:space:]]*\).*/\1/p' || true)
  case "$bsn" in
    '') ;;
    org.eclipse.osgi) osgi=$jar ;;
    org.eclipse.equinox.launcher) launcher=$jar ;;
    org.apache.felix.scr|org.eclipse.equinox.event) list+=("reference:file:$jar@2:start") ;;
    org.eclipse.core.runtime) list+=("reference:file:$jar@start") ;;
    *) list+=("reference:file:$jar") ;;
  esac
done

conf=$root/target/host/configuration
# A fresh configuration: osgi.clean leaves the extension registry cache of an earlier run.
rm -rf "$conf"; mkdir -p "$conf"
{
  echo "osgi.bundles=$(IFS=,; echo "${list[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.clean=true"
} > "$conf/config.ini"

exec java -Dpelnelio.devices="$devices" -Dpelnelio.data="$data" -Dpelnelio.assets="$assets" \
  -Dpelnelio.sdk="$sdk" -Dpelnelio.port="${HWTOOLS_PORT:-8787}" \
  -Dosgi.framework="file:$osgi" -jar "$launcher" -configuration "$conf" -data "$data/workspace" \
  -consoleLog -application com.pelnelio.ss.platform.standin.host "$@"
