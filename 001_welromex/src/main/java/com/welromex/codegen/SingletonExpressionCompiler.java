/*
 * Derives every evaluation form from the subclass's compileToItem, wrapping the single item, which
 * is null for an empty result, as each form needs.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Base class for compilers of expressions whose result is at most one item. Subclasses implement
 * compileToItem; the other forms of evaluation are derived from it.
 */

public abstract class SingletonExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expression) {
        // appendItem emits a null check around the append, so an empty result writes nothing.
        appendItem(compiler, compileToItem(compiler, expression));
    }

    public String compileToIterator(CompilerService compiler, Expression expression) {
        String item = compileToItem(compiler, expression);
        String s = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, s, "SingletonIterator.makeIterator(" + item + ")", true);
        return s;
    }

    public void compileAsLoop(CompilerService compiler, Expression expression, LoopAction action) {
        // Uses the one-pass do/while loop, so the action runs at most once and may still use
        // break.
        compileItemAsLoop(compiler, compileToItem(compiler, expression), action);
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        String item = compileToItem(compiler, expression);
        // The effective boolean value is computed at run time over an iterator on the one item,
        // leaving the XPath rules to the library.
        compiler.emit(action.output(compiler,
                "ExpressionTool.effectiveBooleanValue(SingletonIterator.makeIterator(" + item + "))"));
        return action.getVariableName();
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        String item = compileToItem(compiler, expression);
        String v = "value" + compiler.getUniqueNumber();
        compiler.declare(ValueRepresentation.class, v, "Value.fromItem(" + item + ")", true);
        return v;
    }
}
