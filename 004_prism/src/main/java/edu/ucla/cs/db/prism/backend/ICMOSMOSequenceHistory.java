/*
 * Adds nothing to the inherited SMO sequence history; only renames the type.
 */
package edu.ucla.cs.db.prism.backend;

import edu.ucla.cs.db.prism.backend.smo.util.SMOSequenceHistory;

public class ICMOSMOSequenceHistory extends SMOSequenceHistory {

}
