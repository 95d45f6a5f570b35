/*
 * Serializable list of operators between a source and a target schema version, rendered for the
 * client as HTML lines.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;
import java.util.Vector;

public class ClientOperatorSequence implements Serializable {
	private static final long serialVersionUID = 1L;
	public int majorSourceVersion;
	public int minorSourceVersion;
	public int majorTargetVersion;
	public int minorTargetVersion;
	public Vector<ClientOperator> smos;

	
	/**
	 * Leaves smos null, so a list must be set through setSmos before toString or toMetadataString
	 * is called; the four-argument constructor starts with an empty list instead.
	 */
	public ClientOperatorSequence()  {
		
	}
	
	public ClientOperatorSequence(int majorSourceVersion, int minorSourceVersion, int majorTargetVersion, int minorTargetVersion) {
		this.majorSourceVersion = majorSourceVersion;
		this.minorSourceVersion = minorSourceVersion;
		this.majorTargetVersion = majorTargetVersion;
		this.minorTargetVersion = minorTargetVersion;
		
		this.smos = new Vector<ClientOperator>();

	}
	
	/**
	 * Appends each operator's text followed by <br>, so an empty list gives an empty string and
	 * two operators give "x<br>y<br>".
	 */
	public String toString() {
		String r = "";
		for (int i = 0; i < smos.size(); i++)
			r += smos.get(i).toString() + "<br>";
		return r; 
	}
	
	public String toMetadataString() {
		String r = "";
		for (int i = 0; i < smos.size(); i++)
			r += smos.get(i).toMetadataString() + "<br>";
		return r; 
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
	public Vector<ClientOperator> getSmos() {
		return smos;
	}
	public void setSmos(Vector<ClientOperator> smos) {
		this.smos = smos;
	}
}
