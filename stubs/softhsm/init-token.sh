#!/usr/bin/env bash
# Stand-in for the hardware security module: makes a softhsm2 token in DIR that the JDK's
# SunPKCS11 provider opens, holding an EC P-256 key pair "signer" whose certificate a local CA
# issued, plus DIR/truststore.p12 with that CA certificate as a trusted entry.
# Usage: init-token.sh DIR [PIN]   (PIN defaults to 1234)
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pin=${2:-1234}
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir/tokens" "$dir"/*.p12 "$dir"/*.pem
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label hsm-connector --pin "$pin" --so-pin "$pin$pin" > /dev/null
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$lib" > "$dir/pkcs11.cfg"

p11=(-storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass "$pin")
ca=(-keystore "$dir/ca.p12" -storetype PKCS12 -storepass changeit)
keytool -genkeypair "${ca[@]}" -alias ca -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
  -dname "CN=HSM Connector Test CA" -ext bc:c -validity 3650
keytool -genkeypair "${p11[@]}" -alias signer -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
  -dname "CN=signer" -validity 3650
keytool -certreq "${p11[@]}" -alias signer -file "$dir/signer.csr.pem"
keytool -gencert "${ca[@]}" -alias ca -infile "$dir/signer.csr.pem" -outfile "$dir/signer.pem" -rfc -validity 3650
keytool -exportcert "${ca[@]}" -alias ca -rfc -file "$dir/ca.pem"
cat "$dir/ca.pem" >> "$dir/signer.pem"
keytool -importcert "${p11[@]}" -alias signer -file "$dir/signer.pem" -noprompt
keytool -importcert -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
  -alias ca -file "$dir/ca.pem" -noprompt
echo "export SOFTHSM2_CONF=$dir/softhsm2.conf"
