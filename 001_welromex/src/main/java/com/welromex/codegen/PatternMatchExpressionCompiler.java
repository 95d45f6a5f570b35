/*
 * Compiles a pattern test on the context item into generated code that sets a boolean flag, then
 * hands that flag to the caller's ReturnAction.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiles a PatternMatchExpression, which tests whether the context item is a node matching
 * a pattern
 */

public class PatternMatchExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        PatternMatchExpression exp = (PatternMatchExpression)expression;
        int n = compiler.getUniqueNumber();
        String item = compiler.getContextItemVariableName();
        String node = "node" + n;
        String match = "match" + n;
        // Declared non-final with value false, so a context item that is not a node yields false
        // without running any pattern code.
        compiler.declare(Boolean.TYPE, match, "false", false);
        compiler.emit("if (" + item + " instanceof NodeInfo) {");
        compiler.declare(NodeInfo.class, node, "(NodeInfo)" + item, true);
        // The pattern code assigns its result to the match variable inside the instanceof block.
        PatternCompiler.compileToEffectiveBooleanValue(compiler, node, exp.getPattern(), match);
        compiler.emit("}");
        compiler.emit(action.output(compiler, match));
        return action.getVariableName();
    }
}
