package edu.ucla.cs.db.prism.backend.icmo;

/**
 * Common part of the integrity-constraint modification operators (ADD/DROP PRIMARY KEY, FOREIGN
 * KEY, VALUE CONSTRAINT): the constraint id, the table(s) it is on, the versions and the comment.
 * The DED, SQL and inverse behaviour is left to the subclasses.
 */
public abstract class ICMOImpl extends MOImpl {

	public String id;
	protected String tableName;
	protected String tableName2;
	/** the type given at construction, e.g. "ADD PRIMARY KEY" */
	protected String icmoType;
	private int sourceMajor, sourceMinor, targetMajor, targetMinor;
	private String comment = "";

	public ICMOImpl() {
	}

	public ICMOImpl(String type) {
		this.icmoType = type;
	}

	public ICMOImpl(String id, int sourceMajor, int sourceMinor, int targetMajor, int targetMinor) {
		this.id = id;
		this.sourceMajor = sourceMajor;
		this.sourceMinor = sourceMinor;
		this.targetMajor = targetMajor;
		this.targetMinor = targetMinor;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName2() {
		return tableName2;
	}

	public void setTableName2(String tableName2) {
		this.tableName2 = tableName2;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = String.valueOf(id);
	}

	public int getSourceMajor() {
		return sourceMajor;
	}

	public void setSourceMajor(int sourceMajor) {
		this.sourceMajor = sourceMajor;
	}

	public int getSourceMinor() {
		return sourceMinor;
	}

	public void setSourceMinor(int sourceMinor) {
		this.sourceMinor = sourceMinor;
	}

	public int getTargetMajor() {
		return targetMajor;
	}

	public void setTargetMajor(int targetMajor) {
		this.targetMajor = targetMajor;
	}

	public int getTargetMinor() {
		return targetMinor;
	}

	public void setTargetMinor(int targetMinor) {
		this.targetMinor = targetMinor;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
