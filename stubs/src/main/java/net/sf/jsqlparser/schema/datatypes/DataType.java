/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema.datatypes;

/** The type of a column definition; toString() prints it back as SQL, e.g. varchar(20). */
public abstract class DataType {

	private String dataTypeName;

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String toString() {
		return dataTypeName;
	}
}
