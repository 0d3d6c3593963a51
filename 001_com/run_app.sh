#!/bin/sh
# Starts the Valnetra server in the background from the folder this script stands in (the installed release,
# current/). The server's console output goes to logs/valnetra-server.out; its process id to valnetra-server.pid.
cd "$(dirname "$0")" || exit 1
mkdir -p logs
if [ -n "$JAVA_HOME" ]; then JAVA="$JAVA_HOME/bin/java"; else JAVA=java; fi
nohup "$JAVA" $JAVA_OPTS -jar valnetra-server.jar server conf/application.yml \
    >> logs/valnetra-server.out 2>&1 < /dev/null &
echo $! > valnetra-server.pid
echo "Valnetra server started (pid $!) in $(pwd); output in logs/valnetra-server.out"
