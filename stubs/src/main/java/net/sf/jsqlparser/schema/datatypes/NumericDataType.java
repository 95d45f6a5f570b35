/* Stand-in for the jsqlparser library, written from this project's callers (003_cs, 004_prism). */
package net.sf.jsqlparser.schema.datatypes;

/** A numeric type: name[(precision[,scale])]; 0 stands for "not given". */
public class NumericDataType extends DataType {

	private int precision;
	private int scale;

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String toString() {
		if (precision == 0 || getDataTypeName().endsWith(")"))
			return getDataTypeName();
		return getDataTypeName() + "(" + precision + (scale == 0 ? "" : "," + scale) + ")";
	}
}
