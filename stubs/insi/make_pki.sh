#!/bin/bash
# Stand-in PKI for the INSi teleservice tests: a test CA, the stand-in server certificate
# (127.0.0.1), the truststore of the module and of the server, and the module's INS keystore
# holding one organisation certificate (O=ORG, OU=structure, CN=INSI-AUTO). client-manu.p12 is a
# second certificate (CN=INSI-MANU) to load with MAJCERT. All passwords: changeit.
# Usage: make_pki.sh [structure id (75123456700012)]
set -e
here=$(cd "$(dirname "$0")" && pwd)
d=$here/pki
struct=${1:-75123456700012}
rm -rf "$d" && mkdir -p "$d" && cd "$d"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout ca.key -out ca.pem -subj "/O=TEST/CN=AC TEST INSI" 2>/dev/null
cert() { # name subject [extfile]
	openssl req -newkey rsa:2048 -nodes -keyout "$1.key" -out "$1.csr" -subj "$2" 2>/dev/null
	openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -out "$1.pem" ${3:+-extfile $3} 2>/dev/null
	openssl pkcs12 -export -in "$1.pem" -inkey "$1.key" -certfile ca.pem -name "$4" -out "$1.p12" -passout pass:changeit
}
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\n' > san.ext
cert server "/O=TEST/CN=127.0.0.1" san.ext server
cert keystore "/O=ORG/OU=$struct/CN=INSI-AUTO" "" "org-$struct-insi-auto"
cert client-manu "/O=ORG/OU=$struct/CN=INSI-MANU" "" "org-$struct-insi-manu"
keytool -importcert -noprompt -storetype PKCS12 -keystore truststore.p12 -storepass changeit -alias ca -file ca.pem >/dev/null
rm -f ./*.csr ./*.srl san.ext
echo "pki: $d (structure $struct)"
