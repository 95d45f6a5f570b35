package edu.ucla.cs.db.prism.backend.smo;

/**
 * What the SMO history store reads of a schema modification operator.
 */
public interface SMOInterface {
	/**
	 * SMOImpl returns -1 here until setId is called.
	 */
	public int getSmo_id();
	public String getComment();
	public String getOperatorType();
	public int getSourceMajor();
	public int getSourceMinor();
	public int getTargetMajor();
	public int getTargetMinor();
}
