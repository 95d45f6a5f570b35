/*
 * Generates code for a simple mapping expression in two ways: as a MappingIterator driven by an
 * anonymous MappingFunction, or as nested loops when the caller wants a loop. In both, the step is
 * compiled while the current item is pushed as the context item variable and popped afterwards, so
 * the step's code refers to that item.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleMappingExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiles a SimpleMappingExpression: the step is evaluated once for each item of the start
 * expression, with that item as the context item, and the results are concatenated in order.
 */

public class SimpleMappingCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        SimpleMappingExpression exp = (SimpleMappingExpression)expression;
        int n = compiler.getUniqueNumber();
        // The start is compiled before the anonymous class is opened, so its code runs once in the
        // enclosing method, not once per item.
        String start = compiler.compileToIterator(exp.getStartExpression());
        String mf = "mf" + n;
        String item = "item" + n;
        compiler.emit("MappingFunction " + mf + " = new MappingFunction() { // simple mapping expression");
        // The parameter is final so code in the map body, including nested anonymous classes, can
        // read it.
        compiler.emit("public SequenceIterator map(final Item " + item + ") throws XPathException {");
        compiler.pushContextItemVariable(item);
        String step = compiler.compileToIterator(exp.getStepExpression());
        compiler.emit("return " + step + ";");
        compiler.popContextItemVariable();
        compiler.emit("}");
        compiler.emit("};");
        String iter = "s" + n;
        compiler.declare(SequenceIterator.class, iter, "new MappingIterator(" + start + ", " + mf + ")", true);
        return iter;
    }

    public void compileAsLoop(CompilerService compiler, Expression expression, final LoopAction action) {
        final SimpleMappingExpression exp = (SimpleMappingExpression)expression;
        compiler.compileAsLoop(exp.getStartExpression(), new LoopAction() {
            public void compileAction(CompilerService compiler, String item) {
                compiler.pushContextItemVariable(item);
                compiler.compileAsLoop(exp.getStepExpression(), action);
                compiler.popContextItemVariable();
            }
        });
    }
}
