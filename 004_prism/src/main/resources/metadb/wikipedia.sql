-- Sample metadata of 004_prism (loaded by load.sh into prismdemo2, after metadb.sql).
-- schema wikipedia: major versions 41.0 to 48.0 and the SMOs between them (41 -> 42 in two steps)
INSERT INTO SCHEMATA VALUES (41, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v41', '41', '2008-01-01 00:00:00');
INSERT INTO TABLES VALUES (41, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (41, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (41, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (41, 0, 'wikipedia', 'page', 'page_len', 'int(8)');
INSERT INTO TABLES VALUES (41, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (41, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (41, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (41, 0, 'wikipedia', 'revision', 'rev_text', 'text');
INSERT INTO TABLES VALUES (41, 0, 'wikipedia', 'user');
INSERT INTO COLUMNS VALUES (41, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (41, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (42, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v42', '42', '2008-02-01 00:00:00');
INSERT INTO TABLES VALUES (42, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (42, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (42, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (42, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (42, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (42, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (42, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (42, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (42, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (42, 0, 'wikipedia', 'user');
INSERT INTO COLUMNS VALUES (42, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (42, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (43, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v43', '43', '2008-03-01 00:00:00');
INSERT INTO TABLES VALUES (43, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (43, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (43, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (43, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (43, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (43, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (43, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (43, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (43, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (43, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (43, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (43, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (44, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v44', '44', '2008-04-01 00:00:00');
INSERT INTO TABLES VALUES (44, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (44, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (44, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (44, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (44, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (44, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (44, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (44, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (44, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (44, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (44, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (44, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO TABLES VALUES (44, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (44, 0, 'wikipedia', 'category', 'cat_id', 'int'), (44, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (45, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v45', '45', '2008-05-01 00:00:00');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (45, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (45, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (45, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (45, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (45, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (45, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'category', 'cat_id', 'int'), (45, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'page_archive');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'page_archive', 'page_id', 'int(8)'), (45, 0, 'wikipedia', 'page_archive', 'page_title', 'varchar(255)'), (45, 0, 'wikipedia', 'page_archive', 'page_size', 'int(8)');
INSERT INTO SCHEMATA VALUES (46, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v46', '46', '2008-06-01 00:00:00');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (46, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (46, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (46, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (46, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (46, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'category', 'cat_id', 'int'), (46, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'page_archive');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'page_archive', 'page_id', 'int(8)'), (46, 0, 'wikipedia', 'page_archive', 'page_title', 'varchar(255)'), (46, 0, 'wikipedia', 'page_archive', 'page_size', 'int(8)');
INSERT INTO SCHEMATA VALUES (47, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v47', '47', '2008-07-01 00:00:00');
INSERT INTO TABLES VALUES (47, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (47, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (47, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (47, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (47, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (47, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (47, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (47, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (47, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (47, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (47, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO TABLES VALUES (47, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (47, 0, 'wikipedia', 'category', 'cat_id', 'int'), (47, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (48, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v48', '48', '2008-08-01 00:00:00');
INSERT INTO TABLES VALUES (48, 0, 'wikipedia', 'page');
INSERT INTO COLUMNS VALUES (48, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (48, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (48, 0, 'wikipedia', 'page', 'page_size', 'int(8)');
INSERT INTO TABLES VALUES (48, 0, 'wikipedia', 'revision');
INSERT INTO COLUMNS VALUES (48, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (48, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (48, 0, 'wikipedia', 'revision', 'rev_user', 'int');
INSERT INTO TABLES VALUES (48, 0, 'wikipedia', 'wiki_user');
INSERT INTO COLUMNS VALUES (48, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (48, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)');
INSERT INTO TABLES VALUES (48, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (48, 0, 'wikipedia', 'category', 'cat_id', 'int'), (48, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)');
INSERT INTO SMOS(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES
(41, 0, 41, 1, 'wikipedia', 'RENAME COLUMN page_len IN page TO page_size', NULL, 'RENAME COLUMN', 0),
(41, 1, 42, 0, 'wikipedia', 'ADD COLUMN rev_user int INTO revision', NULL, 'ADD COLUMN', 0),
(42, 0, 43, 0, 'wikipedia', 'RENAME TABLE user INTO wiki_user', NULL, 'RENAME TABLE', 0),
(43, 0, 44, 0, 'wikipedia', 'CREATE TABLE category(cat_id int, cat_title varchar(255))', NULL, 'CREATE TABLE', 0),
(44, 0, 45, 0, 'wikipedia', 'COPY TABLE page INTO page_archive', NULL, 'COPY TABLE', 0),
(45, 0, 46, 0, 'wikipedia', 'DROP COLUMN rev_text FROM revision', NULL, 'DROP COLUMN', 0),
(46, 0, 47, 0, 'wikipedia', 'DROP TABLE page_archive', NULL, 'DROP TABLE', 0),
(47, 0, 48, 0, 'wikipedia', 'RENAME COLUMN cat_title IN category TO cat_name', NULL, 'RENAME COLUMN', 0),
(48, 0, 47, 0, 'wikipedia', 'RENAME COLUMN cat_name IN category TO cat_title', NULL, 'RENAME COLUMN', 1),
(47, 0, 46, 0, 'wikipedia', 'CREATE TABLE page_archive(page_id int(8), page_title varchar(255), page_size int(8))', NULL, 'CREATE TABLE', 1),
(46, 0, 45, 0, 'wikipedia', 'ADD COLUMN rev_text text INTO revision', NULL, 'ADD COLUMN', 1),
(45, 0, 44, 0, 'wikipedia', 'DROP TABLE page_archive', NULL, 'DROP TABLE', 1),
(44, 0, 43, 0, 'wikipedia', 'DROP TABLE category', NULL, 'DROP TABLE', 1),
(43, 0, 42, 0, 'wikipedia', 'RENAME TABLE wiki_user INTO user', NULL, 'RENAME TABLE', 1),
(42, 0, 41, 1, 'wikipedia', 'DROP COLUMN rev_user FROM revision', NULL, 'DROP COLUMN', 1),
(41, 1, 41, 0, 'wikipedia', 'RENAME COLUMN page_size IN page TO page_len', NULL, 'RENAME COLUMN', 1);

-- integrity constraints of wikipedia 48.0
INSERT INTO TABLE_CONSTRAINTS VALUES (48, 0, 'wikipedia', 'page', 'page_pk', 'PRIMARY KEY', NULL), (48, 0, 'wikipedia', 'revision', 'rev_pk', 'PRIMARY KEY', NULL),
 (48, 0, 'wikipedia', 'revision', 'rev_page_fk', 'FOREIGN KEY', NULL), (48, 0, 'wikipedia', 'page', 'page_id_positive', 'CHECK', 'page_id > 0');
INSERT INTO KEY_COLUMN_USAGE VALUES (48, 0, 'wikipedia', 'page', 'page_pk', 'page_id', 1, NULL, NULL), (48, 0, 'wikipedia', 'revision', 'rev_pk', 'rev_id', 1, NULL, NULL),
 (48, 0, 'wikipedia', 'revision', 'rev_page_fk', 'rev_page', 1, 'page', 'page_id');

-- DED sets of wikipedia 41.0 -> 41.1 -> 42.0 (table page, forward and backward)
INSERT INTO DEDS VALUES (1, 'wikipedia', 41, 0, 41, 1, 'RENAMECOLUMN_page_page_len_dm', 1, 0, 'page'),
 (2, 'wikipedia', 41, 0, 41, 1, 'RENAMECOLUMN_page_page_len_qr', 0, 0, 'page'),
 (3, 'wikipedia', 41, 1, 42, 0, 'IDENTITY_page_dm', 1, 0, 'page'),
 (4, 'wikipedia', 41, 1, 42, 0, 'IDENTITY_page_qr', 0, 0, 'page');
INSERT INTO DED_QUANTIFIERS VALUES (1, 0, 1, 'all', 'R0', 'v41m0_page'), (1, 1, 1, 'some', 'R1', 'v41m1_page'),
 (2, 0, 1, 'all', 'R0', 'v41m1_page'), (2, 1, 1, 'some', 'R1', 'v41m0_page'),
 (3, 0, 1, 'all', 'R0', 'v41m1_page'), (3, 1, 1, 'some', 'R1', 'v42m0_page'),
 (4, 0, 1, 'all', 'R0', 'v42m0_page'), (4, 1, 1, 'some', 'R1', 'v41m1_page');
INSERT INTO DED_PREDICATES VALUES (1, 1, 1, 1, 'R0.page_id = R1.page_id'), (1, 1, 1, 2, 'R0.page_title = R1.page_title'), (1, 1, 1, 3, 'R0.page_len = R1.page_size'),
 (2, 1, 1, 1, 'R0.page_id = R1.page_id'), (2, 1, 1, 2, 'R0.page_title = R1.page_title'), (2, 1, 1, 3, 'R0.page_size = R1.page_len'),
 (3, 1, 1, 1, 'R0.page_id = R1.page_id'), (3, 1, 1, 2, 'R0.page_title = R1.page_title'), (3, 1, 1, 3, 'R0.page_size = R1.page_size'),
 (4, 1, 1, 1, 'R0.page_id = R1.page_id'), (4, 1, 1, 2, 'R0.page_title = R1.page_title'), (4, 1, 1, 3, 'R0.page_size = R1.page_size');

-- schema wikibroken: stored 42.0 does not match 41.0 with its SMO applied (page_length, not page_size)
INSERT INTO SCHEMATA VALUES (41, 0, 'wikibroken', 'utf8', 'utf8_general_ci', NULL, 'v41', '41', '2008-01-01 00:00:00');
INSERT INTO TABLES VALUES (41, 0, 'wikibroken', 'page');
INSERT INTO COLUMNS VALUES (41, 0, 'wikibroken', 'page', 'page_id', 'int(8)'), (41, 0, 'wikibroken', 'page', 'page_len', 'int(8)');
INSERT INTO SCHEMATA VALUES (42, 0, 'wikibroken', 'utf8', 'utf8_general_ci', NULL, 'v42', '42', '2008-02-01 00:00:00');
INSERT INTO TABLES VALUES (42, 0, 'wikibroken', 'page');
INSERT INTO COLUMNS VALUES (42, 0, 'wikibroken', 'page', 'page_id', 'int(8)'), (42, 0, 'wikibroken', 'page', 'page_length', 'int(8)');
INSERT INTO SMOS(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES
(41, 0, 42, 0, 'wikibroken', 'RENAME COLUMN page_len IN page TO page_size', NULL, 'RENAME COLUMN', 0);
