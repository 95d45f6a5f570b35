-- A small evolution database: four revisions wikistat1..4 of a schema, installed in MariaDB and
-- collected into the PRISM_ tables of 003_cs/src/main/resources/evolution/dbevolution.sql, then dropped.
USE dbevolution;
DELETE FROM PRISM_VERSIONS WHERE schema_name = 'wikistat';
DELETE FROM PRISM_TABLES WHERE table_schema LIKE 'wikistat%';
DELETE FROM PRISM_COLUMNS WHERE table_schema LIKE 'wikistat%';
DELETE FROM PRISM_STATISTICS WHERE table_schema LIKE 'wikistat%';
DELETE FROM PRISM_TABLE_CONSTRAINTS WHERE table_schema LIKE 'wikistat%';
DELETE FROM PRISM_KEY_COLUMN_USAGE WHERE table_schema LIKE 'wikistat%';
INSERT INTO PRISM_VERSIONS (schema_name, svn_version, schema_unique_name, major_ordinal_version, minor_ordinal_version, tstart, tend, state) VALUES
  ('wikistat', '1', 'wikistat1', 1, 0, '2008-01-05', '2008-01-20', 1),
  ('wikistat', '2', 'wikistat2', 2, 0, '2008-01-20', '2008-02-10', 1),
  ('wikistat', '3', 'wikistat3', 3, 0, '2008-02-10', '2008-03-15', 1),
  ('wikistat', '4', 'wikistat4', 4, 0, '2008-03-15', '2008-04-01', 1);

DROP DATABASE IF EXISTS wikistat1;
CREATE DATABASE wikistat1;
CREATE TABLE wikistat1.page (page_id int, page_title varchar(255), PRIMARY KEY (page_id), KEY name_title (page_title)) ENGINE=InnoDB;
CREATE TABLE wikistat1.user (user_id int, user_name varchar(255), PRIMARY KEY (user_id)) ENGINE=InnoDB;
DROP DATABASE IF EXISTS wikistat2;
CREATE DATABASE wikistat2;
CREATE TABLE wikistat2.page (page_id int, page_title varchar(255), page_len int, PRIMARY KEY (page_id), KEY name_title (page_title, page_len)) ENGINE=InnoDB;
CREATE TABLE wikistat2.user (user_id int, user_name varchar(255), PRIMARY KEY (user_id)) ENGINE=InnoDB;
CREATE TABLE wikistat2.log (log_id int, log_user int, PRIMARY KEY (log_id), CONSTRAINT log_user FOREIGN KEY (log_user) REFERENCES wikistat2.user (user_id)) ENGINE=InnoDB;
DROP DATABASE IF EXISTS wikistat3;
CREATE DATABASE wikistat3;
CREATE TABLE wikistat3.page (page_id int, page_title varchar(255), PRIMARY KEY (page_id), KEY name_title (page_title)) ENGINE=InnoDB;
CREATE TABLE wikistat3.user (user_id int, user_name varbinary(255), user_email varchar(255), PRIMARY KEY (user_id, user_name)) ENGINE=InnoDB;
CREATE TABLE wikistat3.log (log_id int, log_user int, PRIMARY KEY (log_id), CONSTRAINT log_user FOREIGN KEY (log_user) REFERENCES wikistat3.user (user_id)) ENGINE=InnoDB;
DROP DATABASE IF EXISTS wikistat4;
CREATE DATABASE wikistat4;
CREATE TABLE wikistat4.page (page_id int, page_title varchar(255), PRIMARY KEY (page_id), KEY name_title (page_title)) ENGINE=InnoDB;
CREATE TABLE wikistat4.user (user_id int, user_name varbinary(255), user_email varchar(255), PRIMARY KEY (user_name)) ENGINE=InnoDB;

-- collect, one revision after the other
INSERT INTO PRISM_TABLES SELECT * FROM information_schema.TABLES WHERE table_schema = 'wikistat1';
INSERT INTO PRISM_COLUMNS SELECT * FROM information_schema.COLUMNS WHERE table_schema = 'wikistat1';
INSERT INTO PRISM_STATISTICS SELECT * FROM information_schema.STATISTICS WHERE table_schema = 'wikistat1';
INSERT INTO PRISM_TABLE_CONSTRAINTS SELECT * FROM information_schema.TABLE_CONSTRAINTS WHERE table_schema = 'wikistat1';
INSERT INTO PRISM_KEY_COLUMN_USAGE SELECT * FROM information_schema.KEY_COLUMN_USAGE WHERE table_schema = 'wikistat1';
INSERT INTO PRISM_TABLES SELECT * FROM information_schema.TABLES WHERE table_schema = 'wikistat2';
INSERT INTO PRISM_COLUMNS SELECT * FROM information_schema.COLUMNS WHERE table_schema = 'wikistat2';
INSERT INTO PRISM_STATISTICS SELECT * FROM information_schema.STATISTICS WHERE table_schema = 'wikistat2';
INSERT INTO PRISM_TABLE_CONSTRAINTS SELECT * FROM information_schema.TABLE_CONSTRAINTS WHERE table_schema = 'wikistat2';
INSERT INTO PRISM_KEY_COLUMN_USAGE SELECT * FROM information_schema.KEY_COLUMN_USAGE WHERE table_schema = 'wikistat2';
INSERT INTO PRISM_TABLES SELECT * FROM information_schema.TABLES WHERE table_schema = 'wikistat3';
INSERT INTO PRISM_COLUMNS SELECT * FROM information_schema.COLUMNS WHERE table_schema = 'wikistat3';
INSERT INTO PRISM_STATISTICS SELECT * FROM information_schema.STATISTICS WHERE table_schema = 'wikistat3';
INSERT INTO PRISM_TABLE_CONSTRAINTS SELECT * FROM information_schema.TABLE_CONSTRAINTS WHERE table_schema = 'wikistat3';
INSERT INTO PRISM_KEY_COLUMN_USAGE SELECT * FROM information_schema.KEY_COLUMN_USAGE WHERE table_schema = 'wikistat3';
INSERT INTO PRISM_TABLES SELECT * FROM information_schema.TABLES WHERE table_schema = 'wikistat4';
INSERT INTO PRISM_COLUMNS SELECT * FROM information_schema.COLUMNS WHERE table_schema = 'wikistat4';
INSERT INTO PRISM_STATISTICS SELECT * FROM information_schema.STATISTICS WHERE table_schema = 'wikistat4';
INSERT INTO PRISM_TABLE_CONSTRAINTS SELECT * FROM information_schema.TABLE_CONSTRAINTS WHERE table_schema = 'wikistat4';
INSERT INTO PRISM_KEY_COLUMN_USAGE SELECT * FROM information_schema.KEY_COLUMN_USAGE WHERE table_schema = 'wikistat4';

DROP DATABASE wikistat1;
DROP DATABASE wikistat2;
DROP DATABASE wikistat3;
DROP DATABASE wikistat4;
