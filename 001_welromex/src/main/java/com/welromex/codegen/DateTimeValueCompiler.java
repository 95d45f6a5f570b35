/*
 * Turns a constant xs:dateTime value into a Java constructor expression that rebuilds it from its
 * year, month, day, hour, minute, second, microsecond and timezone offset in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;

/**
 * A binding to Compiler extension methods for compiling an AtomicValue of type DateTimeValue into a Java expression
 */

public class DateTimeValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeDescriptor = "";
        // The type label is written only when it differs from plain xs:dateTime. Otherwise
        // typeDescriptor stays empty and the constructor takes its own default.
        if (!type.equals(BuiltInAtomicType.DATE_TIME)) {
            typeDescriptor = ", " + compiler.compileItemType(type);
        }
        DateTimeValue dt = (DateTimeValue)value;
        // Month through second are emitted with a (byte) cast to fit the constructor, so a month
        // of 3 becomes the text (byte)3.
        return "new DateTimeValue(" + dt.getYear() + ", (byte)" + dt.getMonth() + ", (byte)" + dt.getDay() + ", (byte)" +
                dt.getHour() + ", (byte)" + dt.getMinute() + ", (byte)" + dt.getSecond() + ", " + dt.getMicrosecond() +
                ", " + dt.getTimezoneInMinutes() + typeDescriptor +  ")";
    }

}
