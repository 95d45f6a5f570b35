/*
 * Serializable record of one operator's text and the major and minor source and target versions it
 * connects, used for display on the client.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;

public class ClientOperator implements Serializable {
	private static final long serialVersionUID = 1L;
	public int majorSourceVersion;
	public int minorSourceVersion;
	public int majorTargetVersion;
	public int minorTargetVersion;
	/**
	 * Completion flag kept as 1 or 0 rather than a boolean; the full constructor converts its
	 * boolean argument.
	 */
	public int isComplete;
	public String text = null;
	
	/**
	 * Leaves all versions and the flag at zero and the text null.
	 */
	public ClientOperator()  {
		
	}
	public ClientOperator(int majorSourceVersion, int minorSourceVersion, int majorTargetVersion, int minorTargetVersion, String text, boolean isComplete) {
		this.text = text;
		this.majorSourceVersion = majorSourceVersion;
		this.minorSourceVersion = minorSourceVersion;
		this.majorTargetVersion = majorTargetVersion;
		this.minorTargetVersion = minorTargetVersion;
		if (isComplete) {
			this.isComplete = 1;
		} else {
			this.isComplete = 0;	
		}
	}
	public int getMajorSourceVersion() {
		return majorSourceVersion;
	}
	public void setMajorSourceVersion(int majorSourceVersion) {
		this.majorSourceVersion = majorSourceVersion;
	}
	public int getMinorSourceVersion() {
		return minorSourceVersion;
	}
	public void setMinorSourceVersion(int minorSourceVersion) {
		this.minorSourceVersion = minorSourceVersion;
	}
	public int getMajorTargetVersion() {
		return majorTargetVersion;
	}
	public void setMajorTargetVersion(int majorTargetVersion) {
		this.majorTargetVersion = majorTargetVersion;
	}
	public int getMinorTargetVersion() {
		return minorTargetVersion;
	}
	public void setMinorTargetVersion(int minorTargetVersion) {
		this.minorTargetVersion = minorTargetVersion;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	public String toString() {
		return text;
	}
	/**
	 * Formats as "1:2-1:3 text" for source major 1 minor 2 and target major 1 minor 3;
	 * metadataStringOnly gives the same prefix without the text.
	 */
	public String toMetadataString() {
		return "" + majorSourceVersion + ":" + minorSourceVersion + "-" + majorTargetVersion + ":" + minorTargetVersion + " " + text;  
	}
	public String metadataStringOnly() {
		return "" + majorSourceVersion + ":" + minorSourceVersion + "-" + majorTargetVersion + ":" + minorTargetVersion;  
	}
}
