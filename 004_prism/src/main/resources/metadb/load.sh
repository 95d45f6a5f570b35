#!/usr/bin/env bash
# Creates the metadata databases of 004_prism on the MariaDB server and loads the sample history:
#   prismdemo2    metadb.sql + wikipedia.sql (schemas wikipedia and wikibroken)
#   prim_metadb2  metadb.sql + the SMOs of prismdemo2 (MainDeltaSchemaGeneration writes its
#                 schema history here)
# Arguments go to the mariadb client, e.g.: bash load.sh -h 127.0.0.1 -u evolution -pevolution
set -euo pipefail
cd "$(dirname "$0")"
mariadb "$@" <<SQL
DROP DATABASE IF EXISTS prismdemo2;
CREATE DATABASE prismdemo2;
USE prismdemo2;
$(cat metadb.sql)
$(cat wikipedia.sql)
DROP DATABASE IF EXISTS prim_metadb2;
CREATE DATABASE prim_metadb2;
USE prim_metadb2;
$(cat metadb.sql)
INSERT INTO prim_metadb2.SMOS SELECT * FROM prismdemo2.SMOS;
SQL
