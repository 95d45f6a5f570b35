package edu.ucla.cs.db.prism.gui.server;

/**
 * Names the log4j category under which the database mains and the server log their progress
 * (Logger.getLogger(DBLoader.class)).
 */
public class DBLoader {
}
