package edu.ucla.cs.db.prism.gui.client;

/**
 * The deployment screen; the inverse screens only keep a reference to it.
 */
public abstract class Deployment extends Sink {
}
