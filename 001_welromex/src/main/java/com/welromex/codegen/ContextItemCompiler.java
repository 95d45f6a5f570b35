/*
 * Compiles "." to no generated code: the result is whichever Java variable currently names the
 * context item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiles the context item expression "."
 */

public class ContextItemCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        return compiler.getContextItemVariableName();
    }
}
