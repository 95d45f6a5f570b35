/*
 * Turns a constant day-time duration into a call that rebuilds it from its total length in
 * microseconds, adding the type label only for labels other than xs:dayTimeDuration.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DayTimeDurationValue;

/**
 * A binding to Compiler extension methods for compiling an AtomicValue of type DayTimeDurationValue into a Java expression
 */

public class DayTimeDurationValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeDescriptor = "";
        if (!type.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            typeDescriptor = ", " + compiler.compileItemType(type);
        }
        DayTimeDurationValue dt = (DayTimeDurationValue)value;
        // The L suffix makes the count a long literal, because one day alone is 86400000000
        // microseconds, beyond the int range. The string value sits inside a Java block comment,
        // so it has no effect on the built value.
        return "DayTimeDurationValue.fromMicroseconds(" + dt.getLengthInMicroseconds() + "L /*" +
                dt.getStringValue() + "*/" + typeDescriptor +  ")";
    }

}
