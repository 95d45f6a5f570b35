package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiles a call on last(), which returns the current context size
 */

public class LastCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        // The context size is already held in a variable of the generated code, so this emits no
        // code.
        return compiler.getContextSizeVariableName();
    }
}
