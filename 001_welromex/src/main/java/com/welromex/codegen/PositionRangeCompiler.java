package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.value.NumericValue;

/**
 * Compiler for a range test such as [position() = 2 to 5] or [. = 2 to 5], which the parser
 * builds as an IntegerRangeTest: true when the value lies between the minimum and maximum
 */

public class PositionRangeCompiler extends ToBooleanCompiler {

    /**
     * Compile an expression to be evaluated as a boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action)  {
        IntegerRangeTest range = (IntegerRangeTest)expr;
        String value = compiler.compileToItem(range.getValueExpression());
        String min = compiler.compileToItem(range.getMinValueExpression());
        String max = compiler.compileToItem(range.getMaxValueExpression());
        // An empty value, minimum or maximum makes the test false.
        compiler.emit(action.output(compiler,
                value + " != null && " + min + " != null && " + max + " != null && " +
                compiler.cast(value, NumericValue.class) + ".compareTo(" + min + ") >= 0 && " +
                compiler.cast(value, NumericValue.class) + ".compareTo(" + max + ") <= 0"));
        return action.getVariableName();
    }

}
