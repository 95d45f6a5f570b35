-- Sample metadata of 004_prism, loaded by load.sh into prismdemo2 after metadb.sql.
-- schema wikipedia: major versions 28.0 to 48.0 and the SMOs between them (41.0 -> 41.1 -> 42.0 and
-- 46.0 -> 46.1 -> ... -> 46.4 -> 47.0 in steps of one SMO), their inverses, the constraints of 48.0,
-- the DED sets of 41.0 -> 41.1 -> 42.0 and a query workload of 48.0
INSERT INTO SCHEMATA VALUES (28, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v28.0', '28', '2007-01-01 00:00:00');
INSERT INTO TABLES VALUES (28, 0, 'wikipedia', 'page'), (28, 0, 'wikipedia', 'revision'), (28, 0, 'wikipedia', 'user');
INSERT INTO COLUMNS VALUES (28, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (28, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (28, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (28, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (28, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (28, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (28, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (28, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (29, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v29.0', '29', '2007-02-01 00:00:00');
INSERT INTO TABLES VALUES (29, 0, 'wikipedia', 'page'), (29, 0, 'wikipedia', 'revision'), (29, 0, 'wikipedia', 'user'), (29, 0, 'wikipedia', 'image');
INSERT INTO COLUMNS VALUES (29, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (29, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (29, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (29, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (29, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (29, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (29, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (29, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'),
 (29, 0, 'wikipedia', 'image', 'img_name', 'varchar(255)'), (29, 0, 'wikipedia', 'image', 'img_size', 'int');
INSERT INTO SCHEMATA VALUES (30, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v30.0', '30', '2007-03-01 00:00:00');
INSERT INTO TABLES VALUES (30, 0, 'wikipedia', 'page'), (30, 0, 'wikipedia', 'revision'), (30, 0, 'wikipedia', 'user'), (30, 0, 'wikipedia', 'image');
INSERT INTO COLUMNS VALUES (30, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (30, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (30, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (30, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (30, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (30, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (30, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (30, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (30, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (30, 0, 'wikipedia', 'image', 'img_name', 'varchar(255)'), (30, 0, 'wikipedia', 'image', 'img_size', 'int');
INSERT INTO SCHEMATA VALUES (31, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v31.0', '31', '2007-04-01 00:00:00');
INSERT INTO TABLES VALUES (31, 0, 'wikipedia', 'page'), (31, 0, 'wikipedia', 'revision'), (31, 0, 'wikipedia', 'user'), (31, 0, 'wikipedia', 'image');
INSERT INTO COLUMNS VALUES (31, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (31, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (31, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (31, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (31, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (31, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (31, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (31, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (31, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (31, 0, 'wikipedia', 'image', 'img_name', 'varchar(255)'), (31, 0, 'wikipedia', 'image', 'img_bytes', 'int');
INSERT INTO SCHEMATA VALUES (32, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v32.0', '32', '2007-05-01 00:00:00');
INSERT INTO TABLES VALUES (32, 0, 'wikipedia', 'page'), (32, 0, 'wikipedia', 'revision'), (32, 0, 'wikipedia', 'user'), (32, 0, 'wikipedia', 'image'), (32, 0, 'wikipedia', 'archive');
INSERT INTO COLUMNS VALUES (32, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (32, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (32, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (32, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (32, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (32, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (32, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (32, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (32, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (32, 0, 'wikipedia', 'image', 'img_name', 'varchar(255)'), (32, 0, 'wikipedia', 'image', 'img_bytes', 'int'),
 (32, 0, 'wikipedia', 'archive', 'rev_id', 'int(8)'), (32, 0, 'wikipedia', 'archive', 'rev_page', 'int(8)'), (32, 0, 'wikipedia', 'archive', 'rev_text', 'text');
INSERT INTO SCHEMATA VALUES (33, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v33.0', '33', '2007-06-01 00:00:00');
INSERT INTO TABLES VALUES (33, 0, 'wikipedia', 'page'), (33, 0, 'wikipedia', 'revision'), (33, 0, 'wikipedia', 'user'), (33, 0, 'wikipedia', 'image'), (33, 0, 'wikipedia', 'archive');
INSERT INTO COLUMNS VALUES (33, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (33, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (33, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (33, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (33, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (33, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (33, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (33, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (33, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (33, 0, 'wikipedia', 'image', 'img_name', 'varchar(255)'), (33, 0, 'wikipedia', 'image', 'img_bytes', 'int'),
 (33, 0, 'wikipedia', 'archive', 'rev_id', 'int(8)'), (33, 0, 'wikipedia', 'archive', 'rev_page', 'int(8)');
INSERT INTO SCHEMATA VALUES (34, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v34.0', '34', '2007-07-01 00:00:00');
INSERT INTO TABLES VALUES (34, 0, 'wikipedia', 'page'), (34, 0, 'wikipedia', 'revision'), (34, 0, 'wikipedia', 'user'), (34, 0, 'wikipedia', 'media'), (34, 0, 'wikipedia', 'archive');
INSERT INTO COLUMNS VALUES (34, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (34, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (34, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (34, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (34, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (34, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (34, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (34, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (34, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (34, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (34, 0, 'wikipedia', 'media', 'img_bytes', 'int'),
 (34, 0, 'wikipedia', 'archive', 'rev_id', 'int(8)'), (34, 0, 'wikipedia', 'archive', 'rev_page', 'int(8)');
INSERT INTO SCHEMATA VALUES (35, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v35.0', '35', '2007-08-01 00:00:00');
INSERT INTO TABLES VALUES (35, 0, 'wikipedia', 'page'), (35, 0, 'wikipedia', 'revision'), (35, 0, 'wikipedia', 'user'), (35, 0, 'wikipedia', 'media'), (35, 0, 'wikipedia', 'archive');
INSERT INTO COLUMNS VALUES (35, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (35, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (35, 0, 'wikipedia', 'page', 'page_len', 'int(8)'), (35, 0, 'wikipedia', 'page', 'page_counter', 'int'),
 (35, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (35, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (35, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (35, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (35, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (35, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (35, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (35, 0, 'wikipedia', 'media', 'img_bytes', 'int'),
 (35, 0, 'wikipedia', 'archive', 'rev_id', 'int(8)'), (35, 0, 'wikipedia', 'archive', 'rev_page', 'int(8)');
INSERT INTO SCHEMATA VALUES (36, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v36.0', '36', '2007-09-01 00:00:00');
INSERT INTO TABLES VALUES (36, 0, 'wikipedia', 'page'), (36, 0, 'wikipedia', 'revision'), (36, 0, 'wikipedia', 'user'), (36, 0, 'wikipedia', 'media');
INSERT INTO COLUMNS VALUES (36, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (36, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (36, 0, 'wikipedia', 'page', 'page_len', 'int(8)'), (36, 0, 'wikipedia', 'page', 'page_counter', 'int'),
 (36, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (36, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (36, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (36, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (36, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (36, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (36, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (36, 0, 'wikipedia', 'media', 'img_bytes', 'int');
INSERT INTO SCHEMATA VALUES (37, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v37.0', '37', '2007-10-01 00:00:00');
INSERT INTO TABLES VALUES (37, 0, 'wikipedia', 'page'), (37, 0, 'wikipedia', 'revision'), (37, 0, 'wikipedia', 'user'), (37, 0, 'wikipedia', 'media'), (37, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (37, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (37, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (37, 0, 'wikipedia', 'page', 'page_len', 'int(8)'), (37, 0, 'wikipedia', 'page', 'page_counter', 'int'),
 (37, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (37, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (37, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (37, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (37, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (37, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (37, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (37, 0, 'wikipedia', 'media', 'img_bytes', 'int'),
 (37, 0, 'wikipedia', 'category', 'cat_id', 'int'), (37, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (38, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v38.0', '38', '2007-11-01 00:00:00');
INSERT INTO TABLES VALUES (38, 0, 'wikipedia', 'page'), (38, 0, 'wikipedia', 'revision'), (38, 0, 'wikipedia', 'user'), (38, 0, 'wikipedia', 'media'), (38, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (38, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (38, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (38, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (38, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (38, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (38, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (38, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (38, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (38, 0, 'wikipedia', 'user', 'user_email', 'varchar'),
 (38, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (38, 0, 'wikipedia', 'media', 'img_bytes', 'int'),
 (38, 0, 'wikipedia', 'category', 'cat_id', 'int'), (38, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (39, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v39.0', '39', '2007-12-01 00:00:00');
INSERT INTO TABLES VALUES (39, 0, 'wikipedia', 'page'), (39, 0, 'wikipedia', 'revision'), (39, 0, 'wikipedia', 'user'), (39, 0, 'wikipedia', 'media'), (39, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (39, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (39, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (39, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (39, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (39, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (39, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (39, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (39, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (39, 0, 'wikipedia', 'user', 'user_mail', 'varchar'),
 (39, 0, 'wikipedia', 'media', 'img_name', 'varchar(255)'), (39, 0, 'wikipedia', 'media', 'img_bytes', 'int'),
 (39, 0, 'wikipedia', 'category', 'cat_id', 'int'), (39, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (40, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v40.0', '40', '2008-01-01 00:00:00');
INSERT INTO TABLES VALUES (40, 0, 'wikipedia', 'page'), (40, 0, 'wikipedia', 'revision'), (40, 0, 'wikipedia', 'user'), (40, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (40, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (40, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (40, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (40, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (40, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (40, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (40, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (40, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (40, 0, 'wikipedia', 'user', 'user_mail', 'varchar'),
 (40, 0, 'wikipedia', 'category', 'cat_id', 'int'), (40, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (41, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v41.0', '41', '2008-02-01 00:00:00');
INSERT INTO TABLES VALUES (41, 0, 'wikipedia', 'page'), (41, 0, 'wikipedia', 'revision'), (41, 0, 'wikipedia', 'user'), (41, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (41, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (41, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (41, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (41, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (41, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (41, 0, 'wikipedia', 'revision', 'rev_text', 'text'),
 (41, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (41, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (41, 0, 'wikipedia', 'user', 'user_mail', 'varchar'),
 (41, 0, 'wikipedia', 'category', 'cat_id', 'int'), (41, 0, 'wikipedia', 'category', 'cat_title', 'varchar(255)'), (41, 0, 'wikipedia', 'category', 'cat_pages', 'int');
INSERT INTO SCHEMATA VALUES (42, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v42.0', '42', '2008-03-01 00:00:00');
INSERT INTO TABLES VALUES (42, 0, 'wikipedia', 'page'), (42, 0, 'wikipedia', 'revision'), (42, 0, 'wikipedia', 'user'), (42, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (42, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (42, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (42, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (42, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (42, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (42, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (42, 0, 'wikipedia', 'revision', 'rev_user', 'int'),
 (42, 0, 'wikipedia', 'user', 'user_id', 'int(5)'), (42, 0, 'wikipedia', 'user', 'user_name', 'varchar(255)'), (42, 0, 'wikipedia', 'user', 'user_mail', 'varchar'),
 (42, 0, 'wikipedia', 'category', 'cat_id', 'int'), (42, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)'), (42, 0, 'wikipedia', 'category', 'cat_pages', 'int');
INSERT INTO SCHEMATA VALUES (43, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v43.0', '43', '2008-04-01 00:00:00');
INSERT INTO TABLES VALUES (43, 0, 'wikipedia', 'page'), (43, 0, 'wikipedia', 'revision'), (43, 0, 'wikipedia', 'wiki_user'), (43, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (43, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (43, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (43, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (43, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (43, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (43, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (43, 0, 'wikipedia', 'revision', 'rev_user', 'int'),
 (43, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (43, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (43, 0, 'wikipedia', 'wiki_user', 'user_mail', 'varchar'),
 (43, 0, 'wikipedia', 'category', 'cat_id', 'int'), (43, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)'), (43, 0, 'wikipedia', 'category', 'cat_pages', 'int');
INSERT INTO SCHEMATA VALUES (44, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v44.0', '44', '2008-05-01 00:00:00');
INSERT INTO TABLES VALUES (44, 0, 'wikipedia', 'page'), (44, 0, 'wikipedia', 'revision'), (44, 0, 'wikipedia', 'wiki_user'), (44, 0, 'wikipedia', 'category'), (44, 0, 'wikipedia', 'page_archive');
INSERT INTO COLUMNS VALUES (44, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (44, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (44, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (44, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (44, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (44, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (44, 0, 'wikipedia', 'revision', 'rev_user', 'int'),
 (44, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (44, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (44, 0, 'wikipedia', 'wiki_user', 'user_mail', 'varchar'),
 (44, 0, 'wikipedia', 'category', 'cat_id', 'int'), (44, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)'), (44, 0, 'wikipedia', 'category', 'cat_pages', 'int'),
 (44, 0, 'wikipedia', 'page_archive', 'page_id', 'int(8)'), (44, 0, 'wikipedia', 'page_archive', 'page_title', 'varchar(255)'), (44, 0, 'wikipedia', 'page_archive', 'page_len', 'int(8)');
INSERT INTO SCHEMATA VALUES (45, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v45.0', '45', '2008-06-01 00:00:00');
INSERT INTO TABLES VALUES (45, 0, 'wikipedia', 'page'), (45, 0, 'wikipedia', 'revision'), (45, 0, 'wikipedia', 'wiki_user'), (45, 0, 'wikipedia', 'category'), (45, 0, 'wikipedia', 'page_archive');
INSERT INTO COLUMNS VALUES (45, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (45, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (45, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (45, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (45, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (45, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (45, 0, 'wikipedia', 'revision', 'rev_user', 'int'),
 (45, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (45, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (45, 0, 'wikipedia', 'wiki_user', 'user_mail', 'varchar'),
 (45, 0, 'wikipedia', 'category', 'cat_id', 'int'), (45, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)'),
 (45, 0, 'wikipedia', 'page_archive', 'page_id', 'int(8)'), (45, 0, 'wikipedia', 'page_archive', 'page_title', 'varchar(255)'), (45, 0, 'wikipedia', 'page_archive', 'page_len', 'int(8)');
INSERT INTO SCHEMATA VALUES (46, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v46.0', '46', '2008-07-01 00:00:00');
INSERT INTO TABLES VALUES (46, 0, 'wikipedia', 'page'), (46, 0, 'wikipedia', 'revision'), (46, 0, 'wikipedia', 'wiki_user'), (46, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (46, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (46, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (46, 0, 'wikipedia', 'page', 'page_len', 'int(8)'),
 (46, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (46, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (46, 0, 'wikipedia', 'revision', 'rev_text', 'text'), (46, 0, 'wikipedia', 'revision', 'rev_user', 'int'),
 (46, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (46, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (46, 0, 'wikipedia', 'wiki_user', 'user_mail', 'varchar'),
 (46, 0, 'wikipedia', 'category', 'cat_id', 'int'), (46, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (47, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v47.0', '47', '2008-08-01 00:00:00');
INSERT INTO TABLES VALUES (47, 0, 'wikipedia', 'page'), (47, 0, 'wikipedia', 'revision'), (47, 0, 'wikipedia', 'wiki_user'), (47, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (47, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (47, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (47, 0, 'wikipedia', 'page', 'page_size', 'int(8)'), (47, 0, 'wikipedia', 'page', 'page_latest', 'int'),
 (47, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (47, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (47, 0, 'wikipedia', 'revision', 'rev_user', 'int'), (47, 0, 'wikipedia', 'revision', 'rev_minor', 'int'),
 (47, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (47, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (47, 0, 'wikipedia', 'wiki_user', 'user_email', 'varchar'),
 (47, 0, 'wikipedia', 'category', 'cat_id', 'int'), (47, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)');
INSERT INTO SCHEMATA VALUES (48, 0, 'wikipedia', 'utf8', 'utf8_general_ci', NULL, 'v48.0', '48', '2008-09-01 00:00:00');
INSERT INTO TABLES VALUES (48, 0, 'wikipedia', 'page'), (48, 0, 'wikipedia', 'revision'), (48, 0, 'wikipedia', 'wiki_user'), (48, 0, 'wikipedia', 'category');
INSERT INTO COLUMNS VALUES (48, 0, 'wikipedia', 'page', 'page_id', 'int(8)'), (48, 0, 'wikipedia', 'page', 'page_title', 'varchar(255)'), (48, 0, 'wikipedia', 'page', 'page_size', 'int(8)'),
 (48, 0, 'wikipedia', 'revision', 'rev_id', 'int(8)'), (48, 0, 'wikipedia', 'revision', 'rev_page', 'int(8)'), (48, 0, 'wikipedia', 'revision', 'rev_user', 'int'), (48, 0, 'wikipedia', 'revision', 'rev_minor', 'int'),
 (48, 0, 'wikipedia', 'wiki_user', 'user_id', 'int(5)'), (48, 0, 'wikipedia', 'wiki_user', 'user_name', 'varchar(255)'), (48, 0, 'wikipedia', 'wiki_user', 'user_email', 'varchar'),
 (48, 0, 'wikipedia', 'category', 'cat_id', 'int'), (48, 0, 'wikipedia', 'category', 'cat_name', 'varchar(255)');
INSERT INTO SMOS(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES
(28, 0, 29, 0, 'wikipedia', 'CREATE TABLE image(img_name varchar(255), img_size int)', NULL, 'CREATE TABLE', 0),
(29, 0, 30, 0, 'wikipedia', 'ADD COLUMN user_email varchar(255) INTO user', NULL, 'ADD COLUMN', 0),
(30, 0, 31, 0, 'wikipedia', 'RENAME COLUMN img_size IN image TO img_bytes', NULL, 'RENAME COLUMN', 0),
(31, 0, 32, 0, 'wikipedia', 'COPY TABLE revision INTO archive', NULL, 'COPY TABLE', 0),
(32, 0, 33, 0, 'wikipedia', 'DROP COLUMN rev_text FROM archive', NULL, 'DROP COLUMN', 0),
(33, 0, 34, 0, 'wikipedia', 'RENAME TABLE image INTO media', NULL, 'RENAME TABLE', 0),
(34, 0, 35, 0, 'wikipedia', 'ADD COLUMN page_counter int INTO page', NULL, 'ADD COLUMN', 0),
(35, 0, 36, 0, 'wikipedia', 'DROP TABLE archive', NULL, 'DROP TABLE', 0),
(36, 0, 37, 0, 'wikipedia', 'CREATE TABLE category(cat_id int, cat_title varchar(255))', NULL, 'CREATE TABLE', 0),
(37, 0, 38, 0, 'wikipedia', 'DROP COLUMN page_counter FROM page', NULL, 'DROP COLUMN', 0),
(38, 0, 39, 0, 'wikipedia', 'RENAME COLUMN user_email IN user TO user_mail', NULL, 'RENAME COLUMN', 0),
(39, 0, 40, 0, 'wikipedia', 'DROP TABLE media', NULL, 'DROP TABLE', 0),
(40, 0, 41, 0, 'wikipedia', 'ADD COLUMN cat_pages int INTO category', NULL, 'ADD COLUMN', 0),
(41, 0, 41, 1, 'wikipedia', 'RENAME COLUMN cat_title IN category TO cat_name', NULL, 'RENAME COLUMN', 0),
(41, 1, 42, 0, 'wikipedia', 'ADD COLUMN rev_user int INTO revision', NULL, 'ADD COLUMN', 0),
(42, 0, 43, 0, 'wikipedia', 'RENAME TABLE user INTO wiki_user', NULL, 'RENAME TABLE', 0),
(43, 0, 44, 0, 'wikipedia', 'COPY TABLE page INTO page_archive', NULL, 'COPY TABLE', 0),
(44, 0, 45, 0, 'wikipedia', 'DROP COLUMN cat_pages FROM category', NULL, 'DROP COLUMN', 0),
(45, 0, 46, 0, 'wikipedia', 'DROP TABLE page_archive', NULL, 'DROP TABLE', 0),
(46, 0, 46, 1, 'wikipedia', 'ADD COLUMN page_latest int INTO page', NULL, 'ADD COLUMN', 0),
(46, 1, 46, 2, 'wikipedia', 'RENAME COLUMN user_mail IN wiki_user TO user_email', NULL, 'RENAME COLUMN', 0),
(46, 2, 46, 3, 'wikipedia', 'DROP COLUMN rev_text FROM revision', NULL, 'DROP COLUMN', 0),
(46, 3, 46, 4, 'wikipedia', 'RENAME COLUMN page_len IN page TO page_size', NULL, 'RENAME COLUMN', 0),
(46, 4, 47, 0, 'wikipedia', 'ADD COLUMN rev_minor int INTO revision', NULL, 'ADD COLUMN', 0),
(47, 0, 48, 0, 'wikipedia', 'DROP COLUMN page_latest FROM page', NULL, 'DROP COLUMN', 0),
(48, 0, 47, 0, 'wikipedia', 'ADD COLUMN page_latest int INTO page', NULL, 'ADD COLUMN', 1),
(47, 0, 46, 4, 'wikipedia', 'DROP COLUMN rev_minor FROM revision', NULL, 'DROP COLUMN', 1),
(46, 4, 46, 3, 'wikipedia', 'RENAME COLUMN page_size IN page TO page_len', NULL, 'RENAME COLUMN', 1),
(46, 3, 46, 2, 'wikipedia', 'ADD COLUMN rev_text text INTO revision', NULL, 'ADD COLUMN', 1),
(46, 2, 46, 1, 'wikipedia', 'RENAME COLUMN user_email IN wiki_user TO user_mail', NULL, 'RENAME COLUMN', 1),
(46, 1, 46, 0, 'wikipedia', 'DROP COLUMN page_latest FROM page', NULL, 'DROP COLUMN', 1),
(46, 0, 45, 0, 'wikipedia', 'CREATE TABLE page_archive(page_id int(8), page_title varchar(255), page_len int(8))', NULL, 'CREATE TABLE', 1),
(45, 0, 44, 0, 'wikipedia', 'ADD COLUMN cat_pages int INTO category', NULL, 'ADD COLUMN', 1),
(44, 0, 43, 0, 'wikipedia', 'DROP TABLE page_archive', NULL, 'DROP TABLE', 1),
(43, 0, 42, 0, 'wikipedia', 'RENAME TABLE wiki_user INTO user', NULL, 'RENAME TABLE', 1),
(42, 0, 41, 1, 'wikipedia', 'DROP COLUMN rev_user FROM revision', NULL, 'DROP COLUMN', 1),
(41, 1, 41, 0, 'wikipedia', 'RENAME COLUMN cat_name IN category TO cat_title', NULL, 'RENAME COLUMN', 1),
(41, 0, 40, 0, 'wikipedia', 'DROP COLUMN cat_pages FROM category', NULL, 'DROP COLUMN', 1),
(40, 0, 39, 0, 'wikipedia', 'CREATE TABLE media(img_name varchar(255), img_bytes int)', NULL, 'CREATE TABLE', 1),
(39, 0, 38, 0, 'wikipedia', 'RENAME COLUMN user_mail IN user TO user_email', NULL, 'RENAME COLUMN', 1),
(38, 0, 37, 0, 'wikipedia', 'ADD COLUMN page_counter int INTO page', NULL, 'ADD COLUMN', 1),
(37, 0, 36, 0, 'wikipedia', 'DROP TABLE category', NULL, 'DROP TABLE', 1),
(36, 0, 35, 0, 'wikipedia', 'CREATE TABLE archive(rev_id int(8), rev_page int(8))', NULL, 'CREATE TABLE', 1),
(35, 0, 34, 0, 'wikipedia', 'DROP COLUMN page_counter FROM page', NULL, 'DROP COLUMN', 1),
(34, 0, 33, 0, 'wikipedia', 'RENAME TABLE media INTO image', NULL, 'RENAME TABLE', 1),
(33, 0, 32, 0, 'wikipedia', 'ADD COLUMN rev_text text INTO archive', NULL, 'ADD COLUMN', 1),
(32, 0, 31, 0, 'wikipedia', 'DROP TABLE archive', NULL, 'DROP TABLE', 1),
(31, 0, 30, 0, 'wikipedia', 'RENAME COLUMN img_bytes IN image TO img_size', NULL, 'RENAME COLUMN', 1),
(30, 0, 29, 0, 'wikipedia', 'DROP COLUMN user_email FROM user', NULL, 'DROP COLUMN', 1),
(29, 0, 28, 0, 'wikipedia', 'DROP TABLE image', NULL, 'DROP TABLE', 1);
INSERT INTO TABLE_CONSTRAINTS VALUES (48, 0, 'wikipedia', 'page', 'page_pk', 'PRIMARY KEY', NULL), (48, 0, 'wikipedia', 'revision', 'rev_pk', 'PRIMARY KEY', NULL),
 (48, 0, 'wikipedia', 'revision', 'rev_page_fk', 'FOREIGN KEY', NULL), (48, 0, 'wikipedia', 'page', 'page_id_positive', 'CHECK', 'page_id > 0');
INSERT INTO KEY_COLUMN_USAGE VALUES (48, 0, 'wikipedia', 'page', 'page_pk', 'page_id', 1, NULL, NULL), (48, 0, 'wikipedia', 'revision', 'rev_pk', 'rev_id', 1, NULL, NULL),
 (48, 0, 'wikipedia', 'revision', 'rev_page_fk', 'rev_page', 1, 'page', 'page_id');
INSERT INTO DEDS VALUES (1, 'wikipedia', 41, 0, 41, 1, 'RENAMECOLUMN_category_cat_title_dm', 1, 0, 'category'),
 (2, 'wikipedia', 41, 0, 41, 1, 'RENAMECOLUMN_category_cat_title_qr', 0, 0, 'category'),
 (3, 'wikipedia', 41, 1, 42, 0, 'IDENTITY_category_dm', 1, 0, 'category'),
 (4, 'wikipedia', 41, 1, 42, 0, 'IDENTITY_category_qr', 0, 0, 'category');
INSERT INTO DED_QUANTIFIERS VALUES (1, 0, 1, 'all', 'R0', 'v41m0_category'), (1, 1, 1, 'some', 'R1', 'v41m1_category'),
 (2, 0, 1, 'all', 'R0', 'v41m1_category'), (2, 1, 1, 'some', 'R1', 'v41m0_category'),
 (3, 0, 1, 'all', 'R0', 'v41m1_category'), (3, 1, 1, 'some', 'R1', 'v42m0_category'),
 (4, 0, 1, 'all', 'R0', 'v42m0_category'), (4, 1, 1, 'some', 'R1', 'v41m1_category');
INSERT INTO DED_PREDICATES VALUES (1, 1, 1, 1, 'R0.cat_id = R1.cat_id'), (1, 1, 1, 2, 'R0.cat_title = R1.cat_name'), (1, 1, 1, 3, 'R0.cat_pages = R1.cat_pages'),
 (2, 1, 1, 1, 'R0.cat_id = R1.cat_id'), (2, 1, 1, 2, 'R0.cat_name = R1.cat_title'), (2, 1, 1, 3, 'R0.cat_pages = R1.cat_pages'),
 (3, 1, 1, 1, 'R0.cat_id = R1.cat_id'), (3, 1, 1, 2, 'R0.cat_name = R1.cat_name'), (3, 1, 1, 3, 'R0.cat_pages = R1.cat_pages'),
 (4, 1, 1, 1, 'R0.cat_id = R1.cat_id'), (4, 1, 1, 2, 'R0.cat_name = R1.cat_name'), (4, 1, 1, 3, 'R0.cat_pages = R1.cat_pages');
INSERT INTO QUERY_PATTERN VALUES ('SELECT S0=p.page_title FROM page p;', 48, 'wikipedia', 1), ('SELECT S0=r.rev_page FROM revision r;', 48, 'wikipedia', 1);

-- schema wikibroken: the stored 42.0 does not match 41.0 with its SMO applied (page_length, not page_size)
INSERT INTO SCHEMATA VALUES (41, 0, 'wikibroken', 'utf8', 'utf8_general_ci', NULL, 'v41.0', '41', '2008-02-01 00:00:00');
INSERT INTO TABLES VALUES (41, 0, 'wikibroken', 'page');
INSERT INTO COLUMNS VALUES (41, 0, 'wikibroken', 'page', 'page_id', 'int(8)'), (41, 0, 'wikibroken', 'page', 'page_len', 'int(8)');
INSERT INTO SCHEMATA VALUES (42, 0, 'wikibroken', 'utf8', 'utf8_general_ci', NULL, 'v42.0', '42', '2008-03-01 00:00:00');
INSERT INTO TABLES VALUES (42, 0, 'wikibroken', 'page');
INSERT INTO COLUMNS VALUES (42, 0, 'wikibroken', 'page', 'page_id', 'int(8)'), (42, 0, 'wikibroken', 'page', 'page_length', 'int(8)');
INSERT INTO SMOS(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT, SMO_TYPE, IS_INVERSE) VALUES
(41, 0, 42, 0, 'wikibroken', 'RENAME COLUMN page_len IN page TO page_size', NULL, 'RENAME COLUMN', 0);
