#!/bin/sh
# Runs com.cs.core.AppVerifier from this folder, with the home one level up:
#   appverifier.sh generateGist <list file>   (each line a path relative to the home)
#   appverifier.sh verifyGist
[ -n "$2" ] && [ -f "$2" ] && set -- "$1" "$(cd "$(dirname "$2")" && pwd)/$(basename "$2")"
cd "$(dirname "$0")" || exit 1
exec java -Dapp.home=.. -cp "../lib/*" com.cs.core.AppVerifier "$@"
