/*
 * Serializable session state shared with the GUI client: connection settings, schema and
 * meta-schema names, target version, option flags and an error message. It renders a short HTML
 * status block and a cookie string that packs connection and schema fields.
 */
package edu.ucla.cs.db.prism.gui.client;

import com.google.gwt.user.client.ui.HTML;

import java.io.Serializable;

public class ClientState implements Serializable {
	private static final long serialVersionUID = 1L;
	public String currentSchema = null;
	public String dburltb = null;
	public String usertb = null;
	public String passwordtb = null;
	public String schemaName = null;
	public String metaSchemaName = null;
	protected ClientOperatorSequence smosequence = null;
	/**
	 * The target version fields have no accessors here and are read and written directly.
	 */
	public int majorTargetVersion;
	public int minorTargetVersion;
	public String ip = "";
	public boolean icsupport;
	public boolean backchase;
	public String version;
	public String error;
	
	public boolean loadcompletehistory;
	
	public boolean isLoadcompletehistory() {
		return loadcompletehistory;
	}
	public void setLoadcompletehistory(boolean loadcompletehistory) {
		this.loadcompletehistory = loadcompletehistory;
	}
	public boolean getICSupport() 
	{
		return icsupport;
	}
	public boolean getBackchase() 
	{
		return backchase;
	}
	public void setICSupport(boolean b) 
	{
		icsupport = b;
	}
	public void setBackchase(boolean b) 
	{
		backchase = b;
	}
	public ClientState()
	{
		
	}
	
	/**
	 * Sets only connection and schema names; flags stay false, target versions zero and the other
	 * strings null or empty.
	 */
	public ClientState(String dburl, String user, String pass, String metaSchemaName, String schema) {
		this.dburltb = dburl;
		this.usertb = user;
		this.passwordtb = pass;
		this.schemaName = schema;
		this.metaSchemaName = metaSchemaName;
		
	}
	
	/**
	 * Wraps the status string in a GWT HTML widget, so its <br /> tags are shown as line breaks.
	 */
	public HTML toStatusHTML() {
		return new HTML(toStatusString());
	}
	
	/**
	 * Null fields print as the text null.
	 */
	public String toStatusString() {
		return " user: " + usertb + "<br />" 
			+ " metaSchemaName: " + metaSchemaName + "<br />" 
			+ " schemaName: " + schemaName + "<br />";
	}
	
	
	/**
	 * Joins fields as key:value pairs separated by %%, with keys db, us, pw, ms and sn in that
	 * order; null fields appear as the text null.
	 */
	public String toCookie() {
		return "db:" + dburltb + "%%us:" + usertb + "%%pw:" + passwordtb + "%%ms:" + metaSchemaName + "%%sn:" + schemaName;
	}
	
	public String getDburltb() {
		return dburltb;
	}
	public void setDburltb(String dburltb) {
		this.dburltb = dburltb;
	}
	public String getUsertb() {
		return usertb;
	}
	public void setUsertb(String usertb) {
		this.usertb = usertb;
	}
	public String getPasswordtb() {
		return passwordtb;
	}
	public void setPasswordtb(String passwordtb) {
		this.passwordtb = passwordtb;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	public String getMetaSchemaName() {
		return metaSchemaName;
	}
	
	public void setIp(String s){
		this.ip = s;
	}
	public void setMetaSchemaName(String metaSchemaName) {
		this.metaSchemaName = metaSchemaName;
	}

	public String getCurrentSchema() {
		return currentSchema;
	}

	public void setCurrentSchema(String currentSchema) {
		this.currentSchema = currentSchema;
	}
	public String getVersion()
	{
		return version;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}
}
