/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A character or binary type: name[(length)], or enum/set with its values, each kept as written
 * with its quotes (as information_schema's COLUMN_TYPE shows them).
 */
public class StringDataType extends DataType {

	private int length;
	private ArrayList<String> possibleValues = new ArrayList<String>();

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public List getPossibleValues() {
		return possibleValues;
	}

	public String toString() {
		if (!possibleValues.isEmpty()) {
			StringBuilder b = new StringBuilder(getDataTypeName()).append("(");
			for (int i = 0; i < possibleValues.size(); i++)
				b.append(i > 0 ? "," : "").append(possibleValues.get(i));
			return b.append(")").toString();
		}
		// a name that already carries its length (varchar(20)) is printed once
		return getDataTypeName() + (length == 0 || getDataTypeName().endsWith(")") ? "" : "(" + length + ")");
	}
}
