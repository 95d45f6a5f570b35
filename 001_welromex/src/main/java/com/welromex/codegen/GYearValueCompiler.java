package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearValue;

/**
 * This class generates Java code to create a GYearValue. The most commonly
 * encountered instances are those of type xs:gYear and xdt:untypedAtomic.
 */


public class GYearValueCompiler extends ValueCompiler {

	/**
	 * The type label argument is appended only when it is not xs:gYear.
	 */
	public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
	    
	    AtomicType typeLabel = value.getTypeLabel();
        String s = "";
        if (!typeLabel.equals(BuiltInAtomicType.G_YEAR)) {
        	s = ", " + compilerService.compileItemType(typeLabel);
        }
        GYearValue exp = (GYearValue)value;
        // The year needs no cast; e.g. year 2000 with no offset shift of 0 gives "new
        // GYearValue(2000, 0)".
        return "new GYearValue(" +
        		exp.getYear() + ", " +
    			exp.getTimezoneInMinutes() + s + ")";
	}

}
