package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Error;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.QNameValue;

/**
 * Compiles a call on fn:error(), which raises a dynamic error with the error code and
 * description given by its arguments (FOER0000 when no code is given)
 */

public class ErrorCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        Expression[] args = ((Error)expression).getArguments();
        String code = "\"FOER0000\"";
        String message = "\"Error signalled by application call on error()\"";
        if (args.length > 0) {
            String qn = compiler.compileToItem(args[0]);
            // An empty first argument gives a null item and falls back to FOER0000. Otherwise only
            // the local name of the QName is passed as the error code, and its namespace is
            // dropped.
            code = "(" + qn + " == null ? \"FOER0000\" : " + compiler.cast(qn, QNameValue.class) + ".getLocalName())";
        }
        if (args.length > 1) {
            message = compiler.compileToCharSequence(args[1]) + ".toString()";
        }
        // The message is evaluated before the call, so errors raised while evaluating it come
        // first.
        compiler.emit("dynamicError(" + message + ", " + code + ", " + compiler.getContextVariableName() + ");");
        // error() never returns a value; the variable only gives the generated code a well-typed result
        String s = "error" + compiler.getUniqueNumber();
        compiler.declare(Item.class, s, "null", true);
        return s;
    }
}
