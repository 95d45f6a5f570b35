package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiles a call on position(), which returns the current context position
 */

public class PositionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        // The context position is already held in a variable of the generated code, so this emits
        // no code.
        return compiler.getContextPositionVariableName();
    }
}
