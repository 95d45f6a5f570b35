/*
 * Emits a Java constructor call that rebuilds a DurationValue from its sign and its
 * year-to-microsecond components. The compiled type is added as a final argument only when the
 * value's label is not xs:duration.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DurationValue;

/**
 * This class compiles values of type DurationValue
 */

public class DurationValueCompiler extends ValueCompiler {


    public DurationValueCompiler() {
    }

    /**
     * Output Java code to construct an AtomicValue
     *
     * @param value the value to be constructed
     */

    public String toJavaExpression(AtomicValue value, CompilerService cs) {
        AtomicType t = value.getTypeLabel();
        String typeSuffix = "";
        if (!t.equals(BuiltInAtomicType.DURATION)) {
            typeSuffix = ", " + cs.compileItemType(t);
        }
        DurationValue dval = (DurationValue) value;
        // A signum of zero counts as positive, so a zero-length duration is emitted with true.
        boolean positive = dval.signum() >= 0;
        int years = dval.getYears();
        int months = dval.getMonths();
        int days = dval.getDays();
        int hours = dval.getHours();
        int minutes = dval.getMinutes();
        int seconds = dval.getSeconds();
        int microseconds = dval.getMicroseconds();
        // For example, a plain xs:duration with one year and 30 seconds, and getters returning 1
        // and 30, yields "new DurationValue(true, 1, 0, 0, 0, 0, 30, 0)".
        return "new DurationValue(" + positive +
                ", " + years +
                ", " + months +
                ", " + days +
                ", " + hours +
                ", " + minutes +
                ", " + seconds +
                ", " + microseconds +
                typeSuffix +
                ")";
    }


}
