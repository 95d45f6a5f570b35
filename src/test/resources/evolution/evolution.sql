CREATE TABLE IF NOT EXISTS `page` (page_id int(8) unsigned NOT NULL auto_increment, page_title varchar(255) binary NOT NULL default '', page_kind enum('a','b, c') NOT NULL default 'a', flags SET('x','y'), price decimal(10,2), touched timestamp NOT NULL default CURRENT_TIMESTAMP, PRIMARY KEY (page_id), UNIQUE KEY name_title (page_title(20)), CONSTRAINT fk_kind FOREIGN KEY (page_kind) REFERENCES kinds (kind) ON DELETE CASCADE) ENGINE=InnoDB DEFAULT CHARSET=utf8;

ALTER TABLE page ADD COLUMN page_len int(10) AFTER page_title, ADD page_note text
ALTER TABLE page DROP COLUMN page_note
ALTER TABLE page CHANGE page_title title varchar(300) NOT NULL
ALTER TABLE page MODIFY COLUMN price decimal(12,3) unsigned
ALTER TABLE page ALTER COLUMN price SET DEFAULT 0
DROP TABLE IF EXISTS old1, old2
RENAME TABLE page TO pages, kinds TO page_kinds
TRUNCATE TABLE log
REPLACE INTO log (id, msg) VALUES (1, 'x')
INSERT INTO joined (id, t, k) SELECT p.page_id, p.title, k.kind FROM pages p JOIN page_kinds AS k ON p.page_kind = k.kind, extra e WHERE p.price > 3 AND (k.kind <> 'z' OR e.id IS NOT NULL)
INSERT INTO log VALUES (2, "y", -1.5, NULL)
UPDATE pages a1, page_kinds a2 SET a1.kind_name = a2.name, a1.price = a1.price * 2 WHERE a1.page_kind = a2.kind AND a2.name NOT LIKE 'tmp%'
DELETE FROM pages WHERE price BETWEEN 1 AND 5 OR page_id NOT IN (SELECT id FROM log)
SELECT DISTINCT p.title, COUNT(*) AS n FROM pages p WHERE p.price >= 2 GROUP BY p.title UNION ALL SELECT name, 0 FROM page_kinds
