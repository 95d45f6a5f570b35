package edu.ucla.cs.SMOsTranslator.SchemaTranslator;

import net.sf.jsqlparser.schema.datatypes.DataType;
import net.sf.jsqlparser.schema.datatypes.DateDataType;
import net.sf.jsqlparser.schema.datatypes.NumericDataType;
import net.sf.jsqlparser.schema.datatypes.StringDataType;

/* this class is used by the classes that translate the SQL into SMO it translates the 
 * datatype of the columns in a SQL statement, in order to return a datatype that can be 
 * reused to build a new SQL statement. 
 * */
@Deprecated
public class DataTypeTranslator {

/**
 * Builds the type text from name, precision, scale and length. A type of none of the three known
 * kinds gives the empty string.
 */
public static String translateDataType(DataType type){
    String translation="";
	// translate the precision and scale for numeric back to the string "(prec,scale)"
	int precision=0;
	int scale=0;
	if(type instanceof NumericDataType){
		NumericDataType numeric = (NumericDataType)type;
		translation=translation+numeric.getDataTypeName();
		precision=precision+numeric.getPrecision();
		scale=scale+numeric.getScale();
        // Precision 5 with scale 0 gives "int(5)"; precision 5 with scale 2 gives "int(5,2)". A
        // zero precision emits no parentheses at all, whatever the scale.
        if(precision != 0 && scale==0){
		translation=translation+"(";
		translation=translation+precision;
		translation=translation+")";
        }
        else if(precision !=0 && scale !=0){
        translation=translation+"(";
		translation=translation+precision;
		translation=translation+",";
		translation=translation+scale;
		translation=translation+")"; 	
        }
    }	
	
	else if(type instanceof DateDataType)	{
		DateDataType date = (DateDataType)type;
		translation=translation+date.getDataTypeName();
	}
	
	else if(type instanceof StringDataType)	{
		StringDataType string = (StringDataType)type;
		translation=translation+string.getDataTypeName();
		// A zero length leaves the bare type name, e.g. "varchar" rather than "varchar(0)".
		if(string.getLength()!=0){
            translation=translation+"(";
            translation=translation+string.getLength();
            translation=translation+")";
		}	
	}
		
	
return translation;
}
	
}
