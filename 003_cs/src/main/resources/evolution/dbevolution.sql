-- The evolution database of the schema-evolution toolsuite: database dbevolution,
-- headerEvolutionTables PRISM_, evolutionTable VERSIONS (see evolution/svn.conf).
CREATE DATABASE IF NOT EXISTS dbevolution;
USE dbevolution;

-- one row per revision of the schema file (download), state 1 once installed (install)
CREATE TABLE IF NOT EXISTS PRISM_VERSIONS (catalog_name varchar(64), schema_name varchar(64) NOT NULL,
  svn_version varchar(32), schema_unique_name varchar(64) NOT NULL PRIMARY KEY, major_ordinal_version int,
  minor_ordinal_version int, comment text, tstart datetime, tend datetime, state int DEFAULT 0,
  error_code varchar(32), error_msg text);

-- copies of the information_schema tables named in the query file, filled by collect
CREATE TABLE IF NOT EXISTS PRISM_TABLES AS SELECT * FROM information_schema.TABLES WHERE 1=0;
CREATE TABLE IF NOT EXISTS PRISM_COLUMNS AS SELECT * FROM information_schema.COLUMNS WHERE 1=0;
CREATE TABLE IF NOT EXISTS PRISM_STATISTICS AS SELECT * FROM information_schema.STATISTICS WHERE 1=0;
CREATE TABLE IF NOT EXISTS PRISM_TABLE_CONSTRAINTS AS SELECT * FROM information_schema.TABLE_CONSTRAINTS WHERE 1=0;
CREATE TABLE IF NOT EXISTS PRISM_KEY_COLUMN_USAGE AS SELECT * FROM information_schema.KEY_COLUMN_USAGE WHERE 1=0;

-- versioned schema metadata read by SqlToSmoTranslator (versionNumber)
CREATE TABLE IF NOT EXISTS SCHEMATA (schema_name varchar(64), schema_version int, schema_version_minor int,
  DEFAULT_CHARACTER_SET_NAME varchar(32), DEFAULT_COLLATION_NAME varchar(32), SQL_PATH varchar(512),
  comment text, REVISION_NUMBER varchar(32), TIMESTAMP datetime);
CREATE TABLE IF NOT EXISTS `TABLES` (table_schema varchar(64), table_name varchar(64), schema_version int,
  schema_version_minor int);
CREATE TABLE IF NOT EXISTS `COLUMNS` (table_schema varchar(64), table_name varchar(64), column_name varchar(64),
  COLUMN_TYPE text, schema_version int, schema_version_minor int);
