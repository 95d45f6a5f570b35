package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.GDayValue;

/**
 * This class generates Java code to create a GDayValue. The most commonly
 * encountered instances are those of type xs:gDay and xdt:untypedAtomic.
 */


public class GDayValueCompiler extends ValueCompiler {

	/**
	 * Emits a constructor call; the type label is passed only when it differs from xs:gDay, so
	 * plain gDay values use the shorter constructor.
	 */
	public String toJavaExpression(AtomicValue value, CompilerService compilerService) {
	    
	    AtomicType typeLabel = value.getTypeLabel();
        String s = "";
        if (!typeLabel.equals(BuiltInAtomicType.G_DAY)) {
        	s = ", " + compilerService.compileItemType(typeLabel);
        }
        GDayValue exp = (GDayValue)value;
        // The day is cast to byte to match the constructor's byte parameter; the timezone is
        // emitted in minutes.
        return "new GDayValue((byte)" +
                exp.getDay() + ", " +
    			exp.getTimezoneInMinutes() + s + ")";
	}

}
