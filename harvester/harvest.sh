#!/bin/bash
# Runs the harvester with this folder as its home; arguments are passed on (e.g. -file <path>).
HOME_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO_DIR="$(dirname "$HOME_DIR")"
exec java -cp "$REPO_DIR/target/harvester.jar:$REPO_DIR/target/lib/*" \
    com.oracle.oer.sync.framework.Introspector -harvester_home "$HOME_DIR" "$@"
