package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthDayValue;

/**
 * This class generates Java code to create a GMonthDayValue. The most commonly
 * encountered instances are those of type xs:gMonthDay and xdt:untypedAtomic.
 */


public class GMonthDayValueCompiler extends ValueCompiler {

	/**
	 * The type label argument is appended only for values not labelled xs:gMonthDay.
	 */
	public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
	    
	    AtomicType typeLabel = value.getTypeLabel();
        String s = "";
        if (!typeLabel.equals(BuiltInAtomicType.G_MONTH_DAY)) {
        	s = ", " + compilerService.compileItemType(typeLabel);
        }
        GMonthDayValue exp = (GMonthDayValue)value;
        // Month and day are both cast to byte for the constructor, followed by the timezone in
        // minutes.
        return "new GMonthDayValue((byte)" +
                exp.getMonth() + ", " +
                "(byte)" + 
                exp.getDay() + ", " +
    			exp.getTimezoneInMinutes() + s + ")";
	}

}
