#!/bin/sh
# Starts the agent stand-in of this kit (com.valnetra.stubs.agent.FakeAgent, stubs/) in the background from the folder
# the release installer unzipped the kit to, with the port of conf/application.yml and its state in ./agent-state.
cd "$(dirname "$0")" || exit 1
nohup java -cp valnetra-stubs.jar com.valnetra.stubs.agent.FakeAgent --config conf/application.yml --state agent-state \
    < /dev/null > agent.out 2>&1 &
echo $! > agent.pid
echo "Agent stand-in started with pid $!"
