package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PositionRange;

/**
 * Compiler for a position filter such as [1], [5], [position()>1]
 */

public class PositionRangeCompiler extends ToBooleanCompiler {

    /**
     * Compile an expression to be evaluated as a boolean
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action)  {
        PositionRange range = (PositionRange)expr;
        String contextPosition = compiler.getContextPositionVariableName();
        // The minimum is compiled once and reused by every comparison below.
        String min = compiler.compileToItem(range.getMinPosition());

        // With no maximum, an exact position such as [5] compares for equality; otherwise the
        // range is open, as in [position()>1], with only a lower bound.
        if (range.getMaxPosition() == null) {
            if (range.isMaxSameAsMin()) {
                compiler.emit(action.output(compiler,
                        contextPosition + ".equals(" + min + ")"));
            } else {
                compiler.emit(action.output(compiler,
                        contextPosition + ".compareTo(" + min + ") >= 0"));
            }
        } else {
            String max = compiler.compileToItem(range.getMaxPosition());
            // Both bounds are inclusive: min 2 and max 4 accept positions 2, 3 and 4.
            compiler.emit(action.output(compiler,
                    contextPosition + ".compareTo(" + min + ") >= 0 && " +
                    contextPosition + ".compareTo(" + max + ") <= 0"));
        }
        return action.getVariableName();
    }

}
