#!/usr/bin/env bash
# Stand-in layout (stubs/): run from the project's root after the build. Puts the stand-in plug-in
# jars, models, TreeTagger executable, sentiment script, ontology and type system where the
# programs read them (their Windows paths are file names with backslashes in the project's root),
# and starts the stand-in repository and models server, python3 http.server on 127.0.0.1:8765.
# A second call replaces the server; stop it with: kill "$(cat target/stubs-server.pid)"
set -eu
cd "$(dirname "$0")/.."
repo=target/externalRepo
data=stubs/data
online=target/online/http:
# a path under the repository folder, and its stand-in in stubs/data
files='tagger-de-hgc.tagger pos-lexicon.txt
models/openNLP/pos/de-pos-maxent.bin pos-lexicon.txt
models/openNLP/sentence/de-sent.bin abbreviations.txt
models/openNLP/token/de-token.bin token-pattern.txt
models/kallimachos/DROCTagger/nerAllModel.bin gazetteer.txt
models/treetagger/pos/german-utf8.par treetagger-pos.par
models/treetagger/chunk/german-chunker-utf8.par treetagger-chunk.par
models/rft/german-pc-64bit-utf8.par rft-lexicon.txt
executables/treetagger treetagger'

cp "$repo"/de.daltalia.mk.nappi.engine.stanfordsegmenter-*.jar "$repo"/de.daltalia.mk.nappi.reader-*.jar jar/
for user in jdoe exampleuser; do
	home="C:\\Users\\$user"
	rm -rf "$home\\temp\\externalRepo"
	cp -r "$repo" "$home\\temp\\externalRepo"
	while read -r name file; do
		cp "$data/$file" "$home\\temp\\externalRepo\\${name//\//\\}"
	done <<< "$files"
	cp "$data/sentiment_test.py" "$home\\git\\PyCAS\\sentiment_test.py"
	cp "$data/TestTerminology.owl" "$home\\Documents\\TestTerminology.owl"
	cp "$data/MiKalliTypesystem.xml" "$home\\annoTest\\TestProject\\descriptor\\MiKalliTypesystem.xml"
done

rm -rf target/online
components="$online/repository.example/nappi/nappiOnlineRepository/components"
mkdir -p "$components"
find "$repo" -name '*.jar' -exec cp {} "$components" \;
while read -r name file; do
	case "$name" in models/*)
		mkdir -p "$online/models.example/nappi/nappiOnlineRepository/$(dirname "$name")"
		cp "$data/$file" "$online/models.example/nappi/nappiOnlineRepository/$name" ;;
	esac
done <<< "$files"

pidfile=target/stubs-server.pid
if [ -f "$pidfile" ]; then
	pid=$(cat "$pidfile")
	kill "$pid" 2>/dev/null || true
	while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
nohup python3 -m http.server 8765 --bind 127.0.0.1 --directory target/online > target/stubs-server.log 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 100); do
	if (exec 3<> /dev/tcp/127.0.0.1/8765) 2> /dev/null; then exit 0; fi
	sleep 0.1
done
echo "the stand-in server did not start, see target/stubs-server.log" >&2
exit 1
