/*
 * Holds parallel arrays of input queries, their rewritten forms and per-query result values, and
 * reports the sum of the results as a percentage of the query count.
 */
package edu.ucla.cs.db.prism.gui.client;

import java.io.Serializable;

public class ClientQueryRewriteResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public String[] inputqueries;
	public String[] rewrittenqueries;
	public int[] results;
	public ClientQueryRewriteResult() {
		
	}
	/**
	 * Sizes the rewritten and result arrays to match the inputs, leaving entries null and zero.
	 */
	public ClientQueryRewriteResult(String[] inputqueries) {
		this.inputqueries = inputqueries;
		this.rewrittenqueries = new String[this.inputqueries.length];
		this.results = new int[this.inputqueries.length];
	}
	public ClientQueryRewriteResult(String[] inputqueries, String[] rewrittenqueries, int[] results) {
		this.inputqueries = inputqueries;
		this.rewrittenqueries = rewrittenqueries;
		this.results = results;
	}
	/**
	 * With 0/1 results, four queries with three successes give 3 / 4 * 100 = 75.0; an empty array
	 * gives NaN from float 0/0.
	 */
	public float percentageSuccessRate() {
		int success = 0;
		for (int i = 0; i < results.length; i++) {
			success += results[i];
		}
		return (float)success / results.length * 100;
	}
	public int size() {
		return inputqueries.length;
	}
}
