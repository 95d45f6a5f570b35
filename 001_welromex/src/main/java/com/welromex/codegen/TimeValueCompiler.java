/*
 * Turns a constant xs:time value into Java source text that rebuilds it through the TimeValue
 * constructor, from its hour, minute, second, microsecond and timezone offset in minutes.
 */
package com.welromex.codegen;

import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.TimeValue;

/**
* TimeValueCompiler compiles literal xs:time values
*/
public class TimeValueCompiler extends ValueCompiler {

	public TimeValueCompiler() {
	}

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        TimeValue tv = (TimeValue)value;
        return "new TimeValue(" +
            "(byte)" + tv.getHour() + ", " +
            "(byte)" + tv.getMinute() + ", " +
            "(byte)" + tv.getSecond() + ", " +
            tv.getMicrosecond() + ", " +
            tv.getTimezoneInMinutes() + ")";
    }

}
