/*
 * Generates Java that negates a numeric operand by calling negate() on its compiled value and
 * storing the result in a variable named minus plus a unique number.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

public class NegateExpressionCompiler extends SingletonExpressionCompiler {

    public NegateExpressionCompiler() {
    }

    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        NegateExpression ne = (NegateExpression)expr;
        Expression sub = ne.getBaseExpression();
        String baseVar = compiler.compileToItem(sub);
        String ls = "minus" + compiler.getUniqueNumber();
        String e;
        // The null guard is emitted only when the operand's static cardinality allows an empty
        // result. An operand known to be non-empty is negated directly.
        if (Cardinality.allowsZero(sub.getCardinality())) {
            e = "(" + baseVar + " == null ? null : " +
                    compiler.cast(baseVar, NumericValue.class) + ".negate())";
        } else {
            e = compiler.cast(baseVar, NumericValue.class) + ".negate()";
        }
        compiler.declare(NumericValue.class, ls, e, true);
        return ls;
    }
    
}
