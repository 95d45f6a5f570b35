-- MySQL dump of the wiki schema, second revision
--
-- Host: localhost    Database: wiki
-- ------------------------------------------------------

/*!40101 SET @OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;

--
-- Table structure for table `page`
--

DROP TABLE IF EXISTS `page`;
CREATE TABLE `page` (
  `page_id` int(8) unsigned NOT NULL auto_increment,
  `page_title` varchar(255) NOT NULL default '',
  `page_text` mediumtext NOT NULL default '',
  `page_len` int(8) unsigned NOT NULL default 0,
  PRIMARY KEY  (`page_id`),
  KEY `name_title` (`page_title`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;

--
-- Table structure for table `user`
--

DROP TABLE IF EXISTS `user`;
CREATE TABLE `user` (
  `user_id` int(5) unsigned NOT NULL auto_increment,
  `user_name` varchar(255) NOT NULL default '',
  PRIMARY KEY  (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;

LOCK TABLES `user` WRITE;
INSERT INTO `user` VALUES (1,'Admin'),
(2,'Guest');
UNLOCK TABLES;
