#!/usr/bin/env bash
# Starts the Eclipse IDE that the build made in product/ (the usage profiler and the example product
# plug-in installed), under Xvfb when there is no DISPLAY. Its configuration folder and workspace live
# in ide-home/ (ignored by git) and are kept between runs, so the profiler's settings and usageData.dat
# persist. Arguments go to Eclipse.
set -e
cd "$(dirname "$0")"
arch=$(uname -m); [ "$arch" = aarch64 ] || arch=x86_64
ide="$PWD/product/target/products/example.ide/linux/gtk/$arch"
[ -d "$ide" ] || { echo "No IDE in $ide: run 'bash build.sh' first." >&2; exit 1; }
home="$PWD/ide-home"
mkdir -p "$home/configuration" "$home/workspace"
# config.ini and bundles.info come from the build; the framework's and the extension registry's
# caches are dropped in case the plug-ins changed (settings and usageData.dat stay)
cp -r "$ide/configuration/." "$home/configuration/"
rm -rf "$home/configuration/org.eclipse.osgi" "$home/configuration/org.eclipse.core.runtime"
cmd=(java -jar "$ide"/plugins/org.eclipse.equinox.launcher_*.jar -install "$ide"
     -configuration "$home/configuration" -data "$home/workspace" -consoleLog "$@")
if [ -z "$DISPLAY" ]; then
  exec xvfb-run -a -s "-screen 0 1600x1000x24" "${cmd[@]}"
fi
exec "${cmd[@]}"
