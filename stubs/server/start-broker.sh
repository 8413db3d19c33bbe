#!/bin/sh
# Starts the RabbitMQ broker (Debian's rabbitmq-server, the real one) that the stand-in server publishes
# terminal presence to, installing it first when it is missing. No systemd here: the broker runs detached.
# Returns when the broker answers (exit 0), or fails after about two minutes.
set -e
if ! command -v rabbitmq-server >/dev/null 2>&1; then
    echo "start-broker: installing rabbitmq-server"
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q >/dev/null
    apt-get install -y -q rabbitmq-server >/dev/null
fi
if rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
    echo "start-broker: RabbitMQ already running"
    exit 0
fi
echo "start-broker: starting RabbitMQ"
rabbitmq-server -detached
i=0
until rabbitmq-diagnostics -q ping >/dev/null 2>&1; do
    i=$((i + 1))
    if [ "$i" -ge 60 ]; then
        echo "start-broker: RabbitMQ did not answer in time" >&2
        exit 1
    fi
    sleep 2
done
echo "start-broker: RabbitMQ up on 127.0.0.1:5672 (user guest, local connections only)"
