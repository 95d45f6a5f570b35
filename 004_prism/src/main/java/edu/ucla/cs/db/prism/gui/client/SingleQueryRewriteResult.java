/*
 * Serializable result of rewriting one query: the rewritten text, an error message, and the
 * rewriting time as text.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;

public class SingleQueryRewriteResult implements Serializable {

	private static final long serialVersionUID = 1L;
	public String queryResult = "";
	public String error = "";
	/**
	 * With these defaults a result built by the no-argument constructor counts as succeeded.
	 */
	public String rewritingtime = "-1ms";
	
	
	
	public SingleQueryRewriteResult() {
		super();
	}
	/**
	 * The info argument is stored as the error, so any non-empty text here marks the result as
	 * failed.
	 */
	public SingleQueryRewriteResult(String queryResult, String info, String rewritingtime) {
		super();
		this.queryResult = queryResult;
		this.error = info;
		this.rewritingtime = rewritingtime;
	}
	
	/**
	 * Success means an empty error string; a null error makes this throw a NullPointerException.
	 */
	public boolean isSucceeded(){
		return error.equals("");
	}
	public String getQueryResult() {
		return queryResult;
	}
	public void setQueryResult(String queryResult) {
		this.queryResult = queryResult;
	}
	public String getError() {
		return error;
	}
	public void setError(String info) {
		this.error = info;
	}
	
	public String getRewritingtime() {
		return rewritingtime;
	}
	public void setRewritingtime(String time) {
		this.rewritingtime = time;
	}

	
}
