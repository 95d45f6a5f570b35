/*
 * Compiles a test of whether the context position equals the context size.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IsLastExpression;

/**
 * Compilation method for the IsLastExpression (position() = last() test)
 */
public class IsLastExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compilerService, Expression expression, ReturnAction action) {
        IsLastExpression e = (IsLastExpression)expression;
        String last = compilerService.getContextPositionVariableName() + ".equals(" +
                compilerService.getContextSizeVariableName() + ")";
        // The condition flag picks the test or its negation: at position 3 of size 3, a true flag
        // yields true and a false flag yields false.
        if (e.getCondition()) {
            compilerService.emit(action.output(compilerService, last));
        } else {
            compilerService.emit(action.output(compilerService, "!"+last));
        }
        return action.getVariableName();
    }


}
