-- MySQL dump of the wiki schema, first revision
--
-- Host: localhost    Database: wiki
-- ------------------------------------------------------

/*!40101 SET @OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;
/*!40103 SET TIME_ZONE='+00:00' */;

--
-- Table structure for table `page`
--

DROP TABLE IF EXISTS `page`;
CREATE TABLE `page` (
  `page_id` int(8) unsigned NOT NULL auto_increment,
  `page_title` varchar(255) NOT NULL default '',
  `page_text` mediumtext NOT NULL default '',
  PRIMARY KEY  (`page_id`),
  KEY `name_title` (`page_title`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;

--
-- Dumping data for table `page`
--

LOCK TABLES `page` WRITE;
INSERT INTO `page` VALUES (1,'Main_Page','Welcome to the wiki');
UNLOCK TABLES;
