#!/bin/bash
# Stand-in for the CPS cryptolib over PC/SC readers: builds softhsm2 (real PKCS#11 library) tokens,
# one token = one reader holding a card. A CPS token holds an RSA key and a certificate whose
# subject carries the PS identity (CN = name, SERIALNUMBER = holder id, UID = card number);
# a token without certificate stands for a Vitale card.
# Usage: make_tokens.sh [readers list (default lecteurs.txt)] [folder (default stubs/pkcs11)]
# Then: export SOFTHSM2_CONF=<folder>/softhsm2.conf
set -e
here=$(cd "$(dirname "$0")" && pwd)
list=${1:-$here/lecteurs.txt}
dir=$(mkdir -p "${2:-$here}" && cd "${2:-$here}" && pwd)
lib=${SOFTHSM_LIB:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
grep -v '^#' "$list" | while IFS='|' read -r nom pin id ps carte; do
	[ -z "$nom" ] && continue
	softhsm2-util --init-token --free --label "$nom" --so-pin 87654321 --pin "$pin" >/dev/null
	if [ -n "$id" ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$tmp/k.pem" -out "$tmp/c.pem" \
			-subj "/C=FR/O=CPS/serialNumber=$id/UID=$carte/CN=$ps" 2>/dev/null
		openssl pkcs8 -topk8 -nocrypt -in "$tmp/k.pem" -outform DER -out "$tmp/k.der"
		openssl x509 -in "$tmp/c.pem" -outform DER -out "$tmp/c.der"
		for o in "privkey k.der" "cert c.der"; do
			set -- $o
			pkcs11-tool --module "$lib" --token-label "$nom" --login --pin "$pin" \
				--write-object "$tmp/$2" --type "$1" --id 01 --label CPS >/dev/null 2>&1
		done
	fi
	echo "lecteur: $nom${id:+ (CPS $ps)}"
done
