-- Base schema of the SQL-to-SMO translator's sample (smo.conf): schema smoshop, version 1.0,
-- whose columns are also the base revision smoshop1. Load after dbevolution.sql.
DROP DATABASE IF EXISTS smoshop1;
CREATE DATABASE smoshop1;
CREATE TABLE smoshop1.item (iid int(10), title varchar(100), price int(10), legacy varchar(20));
CREATE TABLE smoshop1.junk (jid int(10));
CREATE TABLE smoshop1.oldlog (lid int(10), msg varchar(200));
CREATE TABLE smoshop1.orders (oid int(10), custid int(10), total int(10));
CREATE TABLE smoshop1.customer (cid int(10), cname varchar(50), city varchar(50));
CREATE TABLE smoshop1.emp (eid int(10), ename varchar(50), did int(10));
CREATE TABLE smoshop1.dept (did int(10), dname varchar(50), budget int(10));
CREATE TABLE smoshop1.payment (pid int(10), amount int(10), note varchar(200));
CREATE TABLE smoshop1.archive (pid int(10), amount int(10));
CREATE TABLE smoshop1.contact (pid int(10), pname varchar(50), city varchar(50));
CREATE TABLE smoshop1.sale (sid int(10), amount int(10), region varchar(20));

USE dbevolution;
-- the base revision, as collect copies it from information_schema
DELETE FROM PRISM_COLUMNS WHERE table_schema = 'smoshop1';
INSERT INTO PRISM_COLUMNS SELECT * FROM information_schema.COLUMNS WHERE table_schema = 'smoshop1';
-- the versioned metadata the translator loads the schema from (versionNumber 1)
DELETE FROM SCHEMATA WHERE schema_name = 'smoshop';
DELETE FROM `TABLES` WHERE table_schema = 'smoshop';
DELETE FROM `COLUMNS` WHERE table_schema = 'smoshop';
INSERT INTO SCHEMATA (schema_name, schema_version, schema_version_minor, DEFAULT_CHARACTER_SET_NAME,
  DEFAULT_COLLATION_NAME, comment, REVISION_NUMBER, TIMESTAMP)
  VALUES ('smoshop', 1, 0, 'utf8mb4', 'utf8mb4_general_ci', 'base schema', 'smoshop1', '2008-01-05 00:00:00');
INSERT INTO `TABLES` (table_schema, table_name, schema_version, schema_version_minor)
  SELECT 'smoshop', table_name, 1, 0 FROM information_schema.TABLES WHERE table_schema = 'smoshop1' ORDER BY table_name;
INSERT INTO `COLUMNS` (table_schema, table_name, column_name, COLUMN_TYPE, schema_version, schema_version_minor)
  SELECT 'smoshop', table_name, column_name, column_type, 1, 0 FROM information_schema.COLUMNS
  WHERE table_schema = 'smoshop1' ORDER BY table_name, ordinal_position;
