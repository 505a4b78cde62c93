#!/usr/bin/env bash
# Installs and starts what provman needs: MariaDB with the databases provman, guse and nsg, and
# Graphviz. It loads the provman schema, and the stand-in data of stubs/ where present. Running it
# again keeps what provman holds and reloads the stand-in data.
set -euo pipefail
cd "$(dirname "$0")"
sudo=""; [ "$(id -u)" = 0 ] || sudo=sudo

missing=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing="$missing mariadb-server"
command -v dot >/dev/null 2>&1 || missing="$missing graphviz"
if [ -n "$missing" ]; then
	$sudo apt-get update -qq
	$sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

# the given SQL spells some tables in two cases
printf '[mysqld]\nlower_case_table_names=1\n' | $sudo tee /etc/mysql/mariadb.conf.d/99-provman.cnf >/dev/null
if ! $sudo mariadb -uroot -e 'select 1' >/dev/null 2>&1; then
	$sudo service mariadb start >/dev/null
fi
for i in $(seq 30); do $sudo mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
if [ "$($sudo mariadb -uroot -N -e 'select @@lower_case_table_names')" != 1 ]; then
	$sudo service mariadb restart >/dev/null
fi

$sudo mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS provman;
CREATE DATABASE IF NOT EXISTS guse;
CREATE DATABASE IF NOT EXISTS nsg;
CREATE USER IF NOT EXISTS 'provman'@'localhost' IDENTIFIED BY 'provman';
CREATE USER IF NOT EXISTS 'provman'@'127.0.0.1' IDENTIFIED BY 'provman';
GRANT ALL ON provman.* TO 'provman'@'localhost', 'provman'@'127.0.0.1';
GRANT ALL ON guse.* TO 'provman'@'localhost', 'provman'@'127.0.0.1';
GRANT ALL ON nsg.* TO 'provman'@'localhost', 'provman'@'127.0.0.1';
SQL
$sudo mariadb -uroot provman < src/main/resources/provman.sql
for db in guse nsg; do
	if [ -f stubs/$db.sql ]; then $sudo mariadb -uroot $db < stubs/$db.sql; fi
done
echo "setup: MariaDB runs with the databases provman, guse and nsg; dot is $(command -v dot)"
