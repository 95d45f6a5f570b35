package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GYearMonthValue;

/**
 * This class generates Java code to create a GYearMonthValue. The most commonly
 * encountered instances are those of type xs:gYearMonth and xdt:untypedAtomic.
 */


public class GYearMonthValueCompiler extends ValueCompiler {

	/**
	 * The type label argument is appended only when it is not xs:gYearMonth.
	 */
	public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
	    
	    AtomicType typeLabel = value.getTypeLabel();
        String s = "";
        if (!typeLabel.equals(BuiltInAtomicType.G_YEAR_MONTH)) {
        	s = ", " + compilerService.compileItemType(typeLabel);
        }
        GYearMonthValue exp = (GYearMonthValue)value;
        // The year is emitted as a plain int and only the month is cast to byte.
        return "new GYearMonthValue(" +
        		exp.getYear() + ", " +
                "(byte)" + 
                exp.getMonth() + ", " +
    			exp.getTimezoneInMinutes() + s + ")";
	}

}
