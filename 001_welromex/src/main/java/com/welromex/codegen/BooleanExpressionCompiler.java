/*
 * Compiles and/or expressions with short-circuit evaluation into generated Java if/else blocks
 * that write their result through a ReturnAction. A declaration or return action is first turned
 * into an assignment to a boolean variable, so both operands can write that same variable and the
 * method can return its name. Each operand is compiled with that action. The name an operand
 * returns shows whether it already wrote the variable or produced an expression that must still be
 * output.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;

public class BooleanExpressionCompiler extends ToBooleanCompiler {

    public BooleanExpressionCompiler() {
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action) {

        BooleanExpression bex = (BooleanExpression)expr;
        Expression[] operands = bex.getOperands();
        int op = bex.getOperator();
        int n = compiler.getUniqueNumber();
        boolean needEmitReturn = false;

        // The variable is declared once with no initializer, and each branch then assigns it.
        if (action instanceof JavaDeclaration) {
            // declare the variable first, then assign to it in each branch
            compiler.declare(Boolean.TYPE, action.getVariableName(), null, false);
            action = new JavaAssignment(Boolean.TYPE, action.getVariableName());
        } else if (action instanceof Return) {
            // we will need to declare the local variable
            compiler.declare(Boolean.TYPE, "bool" + n, null, false);
            action = new JavaAssignment(Boolean.TYPE, "bool" + n);
            needEmitReturn = true;
        }

        // For and, operand 1 is evaluated only inside the branch where operand 0 is true.
        if (op == Token.AND) {
            String x0 = compiler.compileToEffectiveBooleanValue(operands[0], action);
            compiler.emit("if (" + x0 + ") {");
            String x1 = compiler.compileToEffectiveBooleanValue(operands[1], action);
            if (!x1.equals(action.getVariableName())) {
                compiler.emit(action.output(compiler, x1));
            }
            // If operand 0 wrote the variable itself, its false value already stands, so no else
            // branch is needed; otherwise false is output explicitly.
            if (x0.equals(action.getVariableName())) {
                // no action
                compiler.emit("}");
            } else {
                compiler.emit("} else {");
                compiler.emit(action.output(compiler, "false"));
                compiler.emit("}");
            }
        } else {
            // Any operator other than AND is treated as or here; the second operand runs only when
            // the first is false.
            String x0 = compiler.compileToEffectiveBooleanValue(operands[0], action);
            // If operand 0 wrote the variable itself, the test is negated; otherwise true is
            // output in the then branch and operand 1 goes in the else branch.
            if (x0.equals(action.getVariableName())) {
                compiler.emit("if (!" + x0 + ") {");
            } else {
                compiler.emit("if (" + x0 + ") {");
                compiler.emit(action.output(compiler, "true"));
                compiler.emit("} else {");
            }
            String x1 = compiler.compileToEffectiveBooleanValue(operands[1], action);
            if (!x1.equals(action.getVariableName())) {
                compiler.emit(action.output(compiler, x1));
            }
            compiler.emit("}");
        }
        // A Return action was redirected into the local bool variable, so the generated code
        // returns that variable here.
        if (needEmitReturn) {
            compiler.emit("return " + action.getVariableName() + ";");
        }
        return action.getVariableName();
    }

}
