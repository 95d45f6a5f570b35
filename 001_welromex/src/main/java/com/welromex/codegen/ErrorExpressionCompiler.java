/*
 * Compiles an ErrorExpression for each evaluation mode. Every method first emits code that raises
 * the expression's dynamic error, using its message and the local part of its error code. It then
 * hands back a result of the requested form for the surrounding generated code to use. These
 * results are fixed: a null item variable, the empty iterator, false, or an empty string literal.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An ErrorExpressionCompiler compiles an ErrorExpression, which always raises a dynamic error
 */

public class ErrorExpressionCompiler extends ExpressionCompiler {

    public ErrorExpressionCompiler() {
    }

    public void compilePush(CompilerService cs, Expression exp) {
        XPathException err = ((ErrorExpression) exp).getException();
        cs.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
    }

    public String compileToItem(CompilerService cs, Expression exp) {
        XPathException err = ((ErrorExpression) exp).getException();
        cs.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
        int n = cs.getUniqueNumber();
        String s = "error" + n;
        // The item variable is declared as null because no item is computed for an error
        // expression.
        cs.declare(Item.class, s, "null", true);
        return s;
    }

    public String compileToIterator(CompilerService cs, Expression exp) {
        XPathException err = ((ErrorExpression) exp).getException();
        cs.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
        return "EmptyIterator.getInstance()";
    }

    public String compileToEffectiveBooleanValue(CompilerService cs, Expression exp, ReturnAction action) {
        XPathException err = ((ErrorExpression) exp).getException();
        cs.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
        // False is still written through the action, so the variable it names gets assigned before
        // that name is returned.
        cs.emit(action.output(cs, "false"));
        return action.getVariableName();
    }

    public String compileToCharSequence(CompilerService cs, Expression exp) {
        XPathException err = ((ErrorExpression) exp).getException();
        cs.emitDynamicError(err.getMessage(), err.getErrorCodeLocalPart());
        return "\"\"";
    }

}
