-- MySQL dump of the wiki schema, third revision
--
-- Host: localhost    Database: wiki
-- ------------------------------------------------------

--
-- Table structure for table `page`
--

DROP TABLE IF EXISTS `page`;
CREATE TABLE `page` (
  `page_id` int(8) unsigned NOT NULL auto_increment,
  `page_title` varchar(255) NOT NULL default '',
  `page_len` int(8) unsigned NOT NULL default 0,
  `page_latest` int(8) unsigned NOT NULL default 0,
  PRIMARY KEY  (`page_id`),
  KEY `name_title` (`page_title`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;

--
-- Table structure for table `revision`
--

DROP TABLE IF EXISTS `revision`;
CREATE TABLE `revision` (
  `rev_id` int(8) unsigned NOT NULL auto_increment,
  `rev_page` int(8) unsigned NOT NULL,
  `rev_text` mediumblob NOT NULL default '',
  `rev_timestamp` datetime NOT NULL,
  PRIMARY KEY  (`rev_id`),
  CONSTRAINT `rev_page_fk` FOREIGN KEY (`rev_page`) REFERENCES `page` (`page_id`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;

--
-- Table structure for table `user`
--

DROP TABLE IF EXISTS `user`;
CREATE TABLE `user` (
  `user_id` int(5) unsigned NOT NULL auto_increment,
  `user_name` varchar(255) NOT NULL default '',
  `user_email` tinytext NOT NULL default '',
  PRIMARY KEY  (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=latin1;
