#!/usr/bin/env bash
# Starts the stand-in for the LS Music server, for tests and local runs (stubs/server.js).
# On first use it makes, under <repo>/target/stub/: a self-signed certificate for player.example,
# media.player.example and app-host.example (cert.pem, key.pem), a PKCS12 trust store holding it
# (truststore.p12, password changeit) and a hosts file mapping the three names to 127.0.0.1 (hosts).
# For the JVM: -Djdk.net.hosts.file=target/stub/hosts -Djavax.net.ssl.trustStore=target/stub/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
# Env: STUB_UPDATE=optional|forced (update policy), STUB_PORT (default 443), STUB_HOST (loopback
# address to listen on and to map the names to, default 127.0.0.1).
# Prints the server's PID as the last line of stdout; stop it with: kill <pid>
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
dir="$root/target/stub"
port="${STUB_PORT:-443}"
addr="${STUB_HOST:-127.0.0.1}"
names=(player.example media.player.example app-host.example)
mkdir -p "$dir"

if [ ! -s "$dir/cert.pem" ] || [ ! -s "$dir/key.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=LS Music stub" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" \
    -addext "subjectAltName=DNS:player.example,DNS:media.player.example,DNS:app-host.example,IP:127.0.0.1" \
    -addext "basicConstraints=critical,CA:TRUE" >/dev/null 2>&1
  rm -f "$dir/truststore.p12"
fi
if [ ! -s "$dir/truststore.p12" ]; then
  keytool -importcert -storetype PKCS12 -noprompt -alias ls-music-stub -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
for name in "${names[@]}"; do echo "$addr $name"; done > "$dir/hosts"

answers() {
  curl -s -o /dev/null --cacert "$dir/cert.pem" --resolve "app-host.example:$port:$addr" \
    "https://app-host.example:$port/api/app-update"
}
if answers; then
  echo "something already answers on port $port (a stub started earlier?); stop it first" >&2
  exit 1
fi

STUB_CERT="$dir/cert.pem" STUB_KEY="$dir/key.pem" STUB_PORT="$port" STUB_HOST="$addr" STUB_UPDATE="${STUB_UPDATE:-}" \
  nohup node "$root/stubs/server.js" >>"$dir/server.log" 2>&1 </dev/null &
pid=$!

for _ in $(seq 1 100); do
  if ! kill -0 "$pid" 2>/dev/null; then break; fi
  if answers; then
    echo "$pid"
    exit 0
  fi
  sleep 0.1
done
echo "stub server did not start; see $dir/server.log" >&2
tail -n 20 "$dir/server.log" >&2
kill "$pid" 2>/dev/null || true
exit 1
