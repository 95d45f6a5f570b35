/*
 * Mirrors the double case for xs:float constants. Effective boolean values are fixed at compile
 * time. toJavaExpression maps NaN, signed zeros and one to shared FloatValue constants and builds
 * other values with a constructor on a (float)-cast literal. Values labelled with a type other
 * than xs:float also pass the compiled item type.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Value;

/**
 * This class compiles values of type FloatValue
 */

public class FloatValueCompiler extends ValueCompiler {

    /**
     * Output code to evaluate an value to a boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService cs, Value value, ReturnAction action) {
        // Gives false for NaN or zero and true for any other float, infinities included.
        cs.emit(action.output(cs, (!((FloatValue) value).isNaN() && ((FloatValue) value).compareTo(0L) != 0
                ? "true" : "false")));
        return action.getVariableName();
    }

    /**
     * Output Java code to construct an AtomicValue
     *
     * @param value the value to be constructed
     */

    public String toJavaExpression(AtomicValue value, CompilerService cs) {
        FloatValue dv = (FloatValue) value;
        float d = dv.getFloatValue();
        AtomicType t = dv.getTypeLabel();
        if (t.equals(BuiltInAtomicType.FLOAT)) {
            if (Float.isNaN(d)) {
                return "FloatValue.NaN";
            } else if (d == 0.0) {
                // The test against 0.0 cannot tell the zeros apart; floatToIntBits of -0.0f has
                // its sign bit set, so a negative int marks negative zero.
                if (Float.floatToIntBits(d) < 0) {
                    return "FloatValue.NEGATIVE_ZERO";
                } else {
                    return "FloatValue.ZERO";
                }
            } else if (d == 1.0) {
                return "FloatValue.ONE";
            } else if (Float.isInfinite(d)) {
                if (d > 0.0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY)";
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY)";
                }
            } else {
                // Float.toString gives text such as 2.5 with no f suffix, which Java reads as a
                // double literal; the cast narrows it back to float in the generated source.
                return "new FloatValue((float)" + Float.toString(d) + ")";
            }
        } else {
            // The compiled item type is cast to AtomicType inside the generated source before it
            // reaches the constructor.
            String itemType = "(AtomicType)" + cs.compileItemType(t);
            // The float is widened to double for these checks, and widening keeps NaN as NaN and
            // infinities as infinities.
            if (Double.isNaN(d)) {
                return "new FloatValue(Float.NaN, " + itemType + ")";
            } else if (Double.isInfinite(d)) {
                if (d > 0.0) {
                    return "new FloatValue(Float.POSITIVE_INFINITY, " + itemType + ")";
                } else {
                    return "new FloatValue(Float.NEGATIVE_INFINITY, " + itemType + ")";
                }
            } else {
                return "new FloatValue((float)" + Float.toString(d) + ", " + itemType + ")";
            }
        }
    }

}
