package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateValue;

/**
 * A binding to Compiler extension methods for compiling an AtomicValue of type DateValue into a Java expression
 */

public class DateValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = (value.getTypeLabel());
        String typeDescriptor = "";
        // Only a type label other than xs:date adds a fifth argument. A plain date gives a
        // four-argument call ending in the timezone in minutes, for example 60.
        if (!type.equals(BuiltInAtomicType.DATE)) {
            typeDescriptor = ", " + compiler.compileItemType(type);
        }
        DateValue d = (DateValue)value;
        return "new DateValue(" + d.getYear() + ", (byte)" + d.getMonth() + ", (byte)" + d.getDay() + ", " + d.getTimezoneInMinutes() +
            typeDescriptor + ")";
    }

}
