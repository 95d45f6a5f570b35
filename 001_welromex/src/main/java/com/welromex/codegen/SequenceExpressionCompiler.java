/*
 * Derives push, single-item and boolean evaluation from a subclass's compileToIterator, so every
 * form reads the result through one generated SequenceIterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;

/**
 * Base class for compilers of expressions whose result may be any sequence. Subclasses implement
 * compileToIterator; the other forms of evaluation are derived from it.
 */

public abstract class SequenceExpressionCompiler extends ExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expression) {
        String iter = compileToIterator(compiler, expression);
        String item = "item" + compiler.getUniqueNumber();
        // The generated loop pulls items until next() returns null, appending each one to the
        // current outputter with all namespaces.
        compiler.emit("while (true) {");
        compiler.declare(Item.class, item, iter + ".next()", true);
        compiler.emit("if (" + item + " == null) break;");
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", 0, NodeInfo.ALL_NAMESPACES);");
        compiler.emit("}");
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        String iter = compileToIterator(compiler, expression);
        String item = "item" + compiler.getUniqueNumber();
        // Only the first item is read; null stands for an empty result, and any later items are
        // never pulled.
        compiler.declare(Item.class, item, iter + ".next()", true);
        return item;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {
        String iter = compileToIterator(compiler, expression);
        // The whole iterator is passed, so the library routine applies the XPath effective boolean
        // value rules to the full sequence at run time.
        compiler.emit(action.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return action.getVariableName();
    }
}
