/*
 * Accessors for an operator's source and target versions, each a major and minor number, plus a
 * free-text comment.
 */
package edu.ucla.cs.db.prism.backend.icmo;

public interface MOInterface {
	public int getSourceMajor();
	public void setSourceMajor(int sourceMajor);
	public int getSourceMinor();
	public void setSourceMinor(int sourceMinor);
	public int getTargetMajor();
	public void setTargetMajor(int targetMajor);
	public int getTargetMinor();
	public void setTargetMinor(int targetMinor);
	public String getComment();
	public void setComment(String comment);	
}
