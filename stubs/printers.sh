#!/usr/bin/env bash
# Readies the printers for a run here: CUPS (installed when missing; javax.print hands its jobs
# to it through lpr, from cups-bsd) with two raw queues, COCINA_PRN and BARRA_PRN, that send to
# stand-in thermal printers (stubs/ThermalPrinter.java) on 127.0.0.1:9100 and 127.0.0.1:9101.
# Printed jobs land in target/impresos/.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y cups cups-bsd
fi
mkdir -p target/impresos
for port in 9100 9101; do
    nohup java stubs/ThermalPrinter.java "$port" target/impresos > "target/impresos/printer-$port.log" 2>&1 &
done
pgrep -x cupsd >/dev/null || cupsd
until lpstat -r 2>/dev/null | grep -q "is running"; do sleep 0.5; done
lpadmin -p COCINA_PRN -E -v socket://127.0.0.1:9100
lpadmin -p BARRA_PRN -E -v socket://127.0.0.1:9101
lpstat -v
