/*
 * Emits Java source for xs:double constants and for their effective boolean value.
 * toJavaExpression uses the shared DoubleValue constants for NaN, both zeros and one, and
 * otherwise writes a constructor call. Values labelled with a type other than plain xs:double also
 * pass the compiled item type, so the label carries into the generated value.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Value;

/**
 * This class compiles values of type DoubleValue
 */

public class DoubleValueCompiler extends ValueCompiler {

    public DoubleValueCompiler() {
    }

    /**
     * Output code to evaluate an value to a boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService cs, Value value, ReturnAction action) {
        // The boolean is decided at compile time and emitted as a literal: "false" for NaN or a
        // value comparing equal to zero, "true" otherwise, so 2.5 gives "true" and 0.0 gives
        // "false".
        cs.emit(action.output(cs, (!((DoubleValue) value).isNaN() && ((DoubleValue) value).compareTo(0L) != 0
                ? "true" : "false")));
        return action.getVariableName();
    }

    /**
     * Output Java code to construct an AtomicValue
     *
     * @param value the value to be constructed
     */

    public String toJavaExpression(AtomicValue value, CompilerService cs) {
        DoubleValue dv = (DoubleValue) value;
        double d = dv.getDoubleValue();
        AtomicType t = dv.getTypeLabel();
        if (t.equals(BuiltInAtomicType.DOUBLE)) {
            if (Double.isNaN(d)) {
                return "DoubleValue.NaN";
            } else if (d == 0.0) {
                // The test -0.0 == 0.0 is true, so the sign is read from the raw bits: for -0.0
                // the long has its top bit set and is negative, which selects NEGATIVE_ZERO.
                if (Double.doubleToLongBits(d) < 0) {
                    return "DoubleValue.NEGATIVE_ZERO";
                } else {
                    return "DoubleValue.ZERO";
                }
            } else if (d == 1.0) {
                return "DoubleValue.ONE";
            } else if (Double.isInfinite(d)) {
                if (d > 0.0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY)";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY)";
                }
            } else {
                // Double.toString gives text Java can parse as a double literal, so 3.5 becomes
                // "new DoubleValue(3.5)" and 1.0E10 becomes "new DoubleValue(1.0E10)".
                return "new DoubleValue(" + Double.toString(d) + ")";
            }
        } else {
            // Values with a derived type label get no shared constants for zero or one; the
            // compiled item type goes in as the second constructor argument.
            String itemType = cs.compileItemType(t);
            if (Double.isNaN(d)) {
                return "new DoubleValue(Double.NaN, " + itemType + ")";
            } else if (Double.isInfinite(d)) {
                if (d > 0.0) {
                    return "new DoubleValue(Double.POSITIVE_INFINITY, " + itemType + ")";
                } else {
                    return "new DoubleValue(Double.NEGATIVE_INFINITY, " + itemType + ")";
                }
            } else {
                return "new DoubleValue(" + Double.toString(d) + ", " + itemType + ")";
            }
        }
    }

}
