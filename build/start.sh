#!/bin/bash
# Starts the app under Robolectric (com.selvara.abclove.AppStart) with the SDK server stand-in on
# loopback port 80 and the hosts file stubs/hosts; prints each screen and saves target/screens/*.png.
# START_SECONDS sets how long the app runs (default 5).
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${START_SECONDS:-5}"
