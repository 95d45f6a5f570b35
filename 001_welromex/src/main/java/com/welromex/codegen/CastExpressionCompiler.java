/*
 * Generates Java source for an XPath cast: the operand is compiled to an item and converted to the
 * target's primitive type, and, when the target is derived from that primitive, converted again to
 * the target itself.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;

public class CastExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression baseExp) {

        CastExpression exp = (CastExpression)baseExp;
        AtomicType target = exp.getTargetType();
        AtomicType primitiveTarget = exp.getTargetPrimitiveType();
        boolean derived = exp.targetIsDerived();

        String op = compiler.compileToItem(exp.getBaseExpression());

        int num = compiler.getUniqueNumber();
        String convName = "converted" + num;
        String derivedName;
        String result = convName;
        String convExpr = compiler.cast(op, AtomicValue.class) +
                          ".convert(" + compiler.compileItemType(primitiveTarget) +
                          ", " + compiler.getContextVariableName()
                          + ')';
        // When empty input is allowed, a null operand short-circuits to null instead of calling
        // convert on it; the same guard wraps the derived step.
        if (exp.allowsEmpty()) {
            convExpr = "( " + op + "==null ? null : " + convExpr + " )";
        }
        compiler.declare(AtomicValue.class, convName, convExpr, true);

        // A derived target takes two conversions, e.g. a value cast to a type derived from integer
        // first becomes an integer and is then converted to the derived type; the last stage's
        // variable is returned.
        if (derived) {
            derivedName = "derived" + num;
            compiler.declare(AtomicValue.class, derivedName,
                             (exp.allowsEmpty() ? "( " + convName + "==null ? null : " : "") +
                             convName +
                               ".convert((AtomicType)" + compiler.compileItemType(target) +
                               ", true, " + compiler.getContextVariableName() +
                               ").asAtomic()" + (exp.allowsEmpty() ? " )" : ""), true);
            // The derived conversion reports failure by returning a ValidationFailure, whose
            // asAtomic() throws its ValidationException.
            result = derivedName;
        }
        return result;
    }

}
