package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GMonthValue;

/**
 * This class generates Java code to create a GMonthValue. The most commonly
 * encountered instances are those of type xs:gMonth and xdt:untypedAtomic.
 */


public class GMonthValueCompiler extends ValueCompiler {

	/**
	 * The type label argument is appended only when it is not xs:gMonth.
	 */
	public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
	    
	    AtomicType typeLabel = value.getTypeLabel();
        String s = "";
        if (!typeLabel.equals(BuiltInAtomicType.G_MONTH)) {
        	s = ", " + compilerService.compileItemType(typeLabel);
        }
        GMonthValue exp = (GMonthValue)value;
        // The month is cast to byte; e.g. month 3 in timezone +01:00 gives "new
        // GMonthValue((byte)3, 60)".
        return "new GMonthValue((byte)" +
                exp.getMonth() + ", " +
    			exp.getTimezoneInMinutes() + s + ")";
	}

}
