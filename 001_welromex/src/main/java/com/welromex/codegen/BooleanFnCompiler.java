/*
 * Compiles the boolean and not functions, with the opcode choosing between them, either to a
 * BooleanValue item expression or directly to an effective boolean value written through a
 * ReturnAction. Both modes compile the single argument to its effective boolean value, and not
 * negates the resulting Java expression.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BooleanFn;

public class BooleanFnCompiler extends SingletonExpressionCompiler {

    public BooleanFnCompiler() {
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        BooleanFn bfn = (BooleanFn)expr;
        int op = bfn.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        String b = "b" + n;

        // opcode BOOLEAN is fn:boolean, otherwise fn:not
        if (op == BooleanFn.BOOLEAN) {
            // The argument's effective boolean value is declared into a fresh boolean named b plus
            // a unique number, and the returned name is wrapped in BooleanValue.get.
            String x0 = compiler.compileToEffectiveBooleanValue(bfn.getArguments()[0],
                        new JavaDeclaration(Boolean.TYPE, b));
            return "BooleanValue.get(" + x0 + ")";
        } else {
            String x0 = compiler.compileToEffectiveBooleanValue(bfn.getArguments()[0],
                        new JavaDeclaration(Boolean.TYPE, b));
            return "BooleanValue.get(!" + x0 + ")";
        }
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action) {
        BooleanFn bfn = (BooleanFn)expr;
        int op = bfn.getDetails().opcode;
        if (op == BooleanFn.BOOLEAN) {
            // For boolean, the argument's effective boolean value is the result, so the caller's
            // action is passed straight through.
            compiler.compileToEffectiveBooleanValue(bfn.getArguments()[0], action);
            return action.getVariableName();
        } else {
            // For not, the argument is evaluated into a fresh boolean, and its negation is output
            // through the caller's action.
            String x0 = compiler.compileToEffectiveBooleanValue(bfn.getArguments()[0],
                        new JavaDeclaration(Boolean.TYPE, "b" + compiler.getUniqueNumber()));
            compiler.emit(action.output(compiler, "!" + x0));
            return action.getVariableName();
        }
    }
}
