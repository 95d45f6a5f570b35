package edu.ucla.cs.db.prism.gui.client;

/**
 * The validation screen; the inverse screens only keep a reference to it.
 */
public abstract class Validation extends Sink {
}
