/*
 * Compiles a some/every quantified expression into a loop over the range sequence that stops early
 * and writes a boolean into the caller's result target. The result starts at the value it keeps
 * when no item decides the outcome: false for some and true for every. Each iteration binds the
 * range variable to the current item and evaluates the condition. The first item that decides the
 * outcome outputs the opposite value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.Token;

public class QuantifiedExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        final QuantifiedExpression q = (QuantifiedExpression)exp;
        final int uniq = compiler.getUniqueNumber();
        final String result2 = result.getVariableName();
        // operator SOME is "some"; anything else is treated as "every"
        String initVal = (q.getOperator()==Token.SOME ? "false" : "true");
        // A declaration target is declared here with the initial value and then treated as an
        // assignment, so the loop body only assigns to it.
        if (result instanceof JavaDeclaration) {
            compiler.declare(boolean.class, result2, initVal, false);
            result = new JavaAssignment(boolean.class, result2);
        } else if (result instanceof JavaAssignment) {
            compiler.assign(result2, initVal);
        }
        final ReturnAction result2a = result;
        LoopAction loopAction = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemExpr) {
                compiler.setXPathVariableName(q.getLocalSlotNumber(), itemExpr);
                // The condition variable is declared under the same name on each pass, inside the
                // emitted if/loop body.
                String b = compiler.compileToEffectiveBooleanValue(q.getAction(),
                    new JavaDeclaration(boolean.class, "satis" + uniq));
                compiler.emit("if (" + (q.getOperator()==Token.SOME ? "" : "!") + b + ") {");
                compiler.emit(result2a.output(compiler, (q.getOperator()==Token.SOME ? "true" : "false")));
                // the result is now decided, so leave the loop
                if (!(result2a instanceof Return)) {
                    compiler.emit("break;");
                }
                compiler.emit("}");
            }
        };
        compiler.compileAsLoop(q.getSequence(), loopAction);
        // With a Return target the default outcome is output after the loop, for the case where no
        // item decided the result.
        if (result2a instanceof Return) {
            compiler.emit(result.output(compiler, initVal));
        }
        return result2a.getVariableName();
    }
}
