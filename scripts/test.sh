#!/usr/bin/env bash
# Builds the library and runs its tests against a MariaDB of its own on 127.0.0.1.
# Installs mariadb-server when it is absent (as root), starts it with its own data folder,
# loads src/main/resources/schema.sql into a fresh database and runs Maven with DATABASE_URL.
# Extra arguments go to Maven, e.g. scripts/test.sh -Dtest=TicketQueriesTest
set -euo pipefail
cd "$(dirname "$0")/.."

DB_DIR=${DB_DIR:-/tmp/devices-mariadb}
DB_PORT=${DB_PORT:-3307}
DB_NAME=devices
SOCKET=$DB_DIR/mysqld.sock
PATH=$PATH:/usr/sbin

if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

mkdir -p "$DB_DIR"
cat > "$DB_DIR/my.cnf" <<EOF
[mysqld]
user=root
datadir=$DB_DIR/data
socket=$SOCKET
pid-file=$DB_DIR/mysqld.pid
bind-address=127.0.0.1
port=$DB_PORT
skip-name-resolve
lower_case_table_names=1
EOF

if [ ! -d "$DB_DIR/data/mysql" ]; then
    mariadb-install-db --defaults-file="$DB_DIR/my.cnf" > "$DB_DIR/install.log"
fi

started=
if ! mariadb-admin --socket="$SOCKET" -uroot ping > /dev/null 2>&1; then
    mariadbd --defaults-file="$DB_DIR/my.cnf" < /dev/null > "$DB_DIR/server.log" 2>&1 &
    started=1
    for i in $(seq 60); do
        mariadb-admin --socket="$SOCKET" -uroot ping > /dev/null 2>&1 && break
        sleep 1
    done
fi
trap '[ -z "$started" ] || mariadb-admin --socket="$SOCKET" -uroot shutdown' EXIT

mariadb --socket="$SOCKET" -uroot <<EOF
DROP DATABASE IF EXISTS $DB_NAME;
CREATE DATABASE $DB_NAME;
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON $DB_NAME.* TO 'DB_USER'@'127.0.0.1';
EOF
mariadb --socket="$SOCKET" -uroot "$DB_NAME" < src/main/resources/schema.sql

export DATABASE_URL="jdbc:mysql://127.0.0.1:$DB_PORT/$DB_NAME?useSSL=false"
mvn -B test "$@"
