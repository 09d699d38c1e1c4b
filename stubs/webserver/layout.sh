#!/bin/sh
# Lays out the folder that stubs/webserver/WebServer.java serves to javaws: SecSigner.jar and its
# libraries signed with a test code-signing key (jarsigner), the JNLP files, secsigner.properties
# naming the test card and its CA, and documents for the jobs (doc.txt, doc2.txt).
# Run from the project root after the build:
#
#     stubs/webserver/layout.sh target/webstart target/SecSigner.jar target/lib/*.jar
#
# The second argument may be a classes folder instead of a jar (it is packed into SecSigner.jar).
set -e
dir=$1
main=$2
shift 2
rm -rf "$dir"
mkdir -p "$dir/lib"
if [ -d "$main" ]; then
	jar cf "$dir/SecSigner.jar" -C "$main" .
else
	cp "$main" "$dir/SecSigner.jar"
fi
jars=""
for lib in "$@"; do
	cp "$lib" "$dir/lib/"
	jars="$jars<jar href=\"lib/$(basename "$lib")\"/>"
done
keystore="$dir/../webstart-signer.p12"
if [ ! -f "$keystore" ]; then
	keytool -genkeypair -keystore "$keystore" -storepass secsigner -alias webstart -keyalg RSA \
		-dname "CN=SecSigner test code signer" -validity 3650 >/dev/null 2>&1
fi
for j in "$dir/SecSigner.jar" "$dir"/lib/*.jar; do
	jarsigner -keystore "$keystore" -storepass secsigner "$j" webstart >/dev/null
done
here=$(cd "$(dirname "$0")" && pwd)
for p in "$here"/*.jnlp; do
	sed "s#<!-- lib jars -->#$jars#" "$p" > "$dir/$(basename "$p")"
done
card=$(cd "$here/../card" && pwd)
{
	cat "$here/../../src/main/resources/secsigner.properties"
	echo "CardPseFile=$card/testcard.p12"
	echo "TrustedCACertificates=$card/ca.cer"
} > "$dir/secsigner.properties"
printf 'Contract to be signed through Java Web Start.\n' > "$dir/doc.txt"
printf 'Second document of the same job.\n' > "$dir/doc2.txt"
cp "$card/ca.cer" "$dir/"
