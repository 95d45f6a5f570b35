CREATE TABLE note (nid int(10), body varchar(200))
ALTER TABLE note ADD COLUMN author varchar(50)
INSERT INTO note VALUES (1, 'first', 'me')
ALTER TABLE item DROP COLUMN legacy
ALTER TABLE item CHANGE COLUMN title label varchar(100)
ALTER TABLE item MODIFY COLUMN price int(12)
DROP TABLE junk
RENAME TABLE oldlog TO log
CREATE TABLE ordcust (oid int(10), custid int(10), total int(10), customer_name varchar(50))
INSERT INTO ordcust (oid, custid, total, customer_name) SELECT o.oid, o.custid, o.total, c.cname FROM orders o, customer c WHERE o.custid = c.cid
DROP TABLE orders
ALTER TABLE emp ADD COLUMN dept_name varchar(50)
UPDATE emp e, dept d SET e.dept_name = d.dname WHERE e.did = d.did
DROP TABLE dept
INSERT INTO archive (pid, amount) SELECT pid, amount FROM payment WHERE amount > 100
DROP TABLE payment
CREATE TABLE person (pid int(10), pname varchar(50))
CREATE TABLE address (pid int(10), city varchar(50))
INSERT INTO person (pid, pname) SELECT pid, pname FROM contact
INSERT INTO address (pid, city) SELECT pid, city FROM contact
DROP TABLE contact
CREATE TABLE bigsale (sid int(10), amount int(10))
INSERT INTO bigsale (sid, amount) SELECT sid, amount FROM sale WHERE amount > 1000
DELETE FROM sale WHERE amount > 1000
