/*
 * Checks the strings DataTypeTranslator builds: a numeric type with precision 5 gives int(5) when
 * scale is 0 and int(5,2) once scale is 2, and a varchar of length 20 gives varchar(20).
 */
package edu.ucla.cs.SMOsTranslator.TestCase;

import edu.ucla.cs.SMOsTranslator.SchemaTranslator.DataTypeTranslator;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import net.sf.jsqlparser.schema.datatypes.NumericDataType;
import net.sf.jsqlparser.schema.datatypes.StringDataType;

public class DataTypeTranslatortest extends TestCase{

	@SuppressWarnings("deprecation")
	public void testNumericDataTypeTranslation(){
		 // test the numeric data type translation
		NumericDataType type = new NumericDataType();
		type.setDataTypeName("int");
		type.setPrecision(5);
		type.setScale(0);
		// translateDataType is static; the instance only serves to call it.
		DataTypeTranslator trans = new DataTypeTranslator();
		assertEquals("int(5)",trans.translateDataType(type));
		// Reuses the same type object and changes only the scale, so precision and scale are both
		// non-zero and the "(prec,scale)" form is built.
		type.setScale(2);
		assertEquals("int(5,2)",trans.translateDataType(type));				
	}
	
	@SuppressWarnings("deprecation")
	public void testStringDataTypeTranslation(){
		 // test the string data type translation
		StringDataType type = new StringDataType();
		type.setDataTypeName("varchar");
		type.setLength(20);
		DataTypeTranslator trans = new DataTypeTranslator();
		assertEquals("varchar(20)",trans.translateDataType(type));	
	}	
	
public static void main(String[] args) {
    TestRunner.run(DataTypeTranslatortest.class);



}	
	
}
