/*
 * Generates Java for nilled(), either as a boolean passed to a return action or as an item
 * expression, in both cases by delegating to static helpers on Nilled.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.om.NodeInfo;

public class NilledCompiler extends ToBooleanCompiler {

    public NilledCompiler() {
    }

    public String compileToEffectiveBooleanValue(/*@NotNull*/ CompilerService compiler,
                                                                    Expression expr,
                                                                    ReturnAction action) {
        Nilled call = (Nilled)expr;
        Expression[] args = call.getArguments();
        String arg = compiler.compileToItem(args[0]);
        // The return action decides how the boolean is used, and the caller reads it through the
        // variable name returned below.
        compiler.emit(action.output(compiler, "Nilled.isNilled(" +
                compiler.cast(arg, NodeInfo.class) + ')'));
        return action.getVariableName();
    }

    public String compileToItem(/*@NotNull*/ CompilerService compiler, Expression expr) {
        Nilled call = (Nilled)expr;
        Expression[] args = call.getArguments();
        String arg = compiler.compileToItem(args[0]);
        // No variable is declared here; the caller receives the call text itself and places it
        // wherever the item is needed.
        return "Nilled.getNilledProperty(" +
                compiler.cast(arg, NodeInfo.class) + ')';
    }

}
