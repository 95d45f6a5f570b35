package edu.ucla.cs.dbevolution;

/**
 * 
 * A statement of a script or of a query log, with the text of the comments found in it.
 * 
 */
public class Query {

	/**
	 * Both values are kept as given. The class has no setters.
	 */
	private String querytext;
	private String comment;

	public Query(String querytext, String comment) {
		this.querytext = querytext;
		this.comment = comment;
	}

	public String getQuerytext() {
		return querytext;
	}

	public String getComment() {
		return comment;
	}
}
