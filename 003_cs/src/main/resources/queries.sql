-- The table the INSERT script of MysqlLogQueryExtractor (its second argument) fills.
CREATE DATABASE IF NOT EXISTS wikimediaevolution;
CREATE TABLE IF NOT EXISTS wikimediaevolution.queries (
  query_text text,
  comment text,
  target_version int
);
