package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * Class YearMonthDurationValueCompiler generates the Java expression for a value of type xs:yearMonthDuration
 *
 */

public class YearMonthDurationValueCompiler extends ValueCompiler {

    /**
    * toJavaExpression: translate the value into an expression that can be used in a Java
    * simple initializer context (that is, it must be a constant).
    * @param value The YearMonthDurationValue to be translated
    * @param service provides services such as compiling item types
    * @return the corresponding expression in Java syntax
    */

    public String toJavaExpression(AtomicValue value, CompilerService service) {
        // The type label may be a type derived from xs:yearMonthDuration.
        AtomicType type = value.getTypeLabel();
        String suffix = "";
        // The type argument is added only for a derived type, so a plain xs:yearMonthDuration
        // compiles to a one-argument call.
        if (!type.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            suffix = ", " + service.compileItemType(type);
        }
        YearMonthDurationValue vv = (YearMonthDurationValue)value;
        // The value is rebuilt from its total months; for example P1Y2M is 14 months, and its
        // string form goes in a comment for readability.
        return "YearMonthDurationValue.fromMonths(" + vv.getLengthInMonths() +
                " /*" + vv.getStringValue() + "*/" + suffix + ")";
    }

}
