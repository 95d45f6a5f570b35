/*
 * Generates Java source for the node comparisons `is`, `<<` and `>>`. It produces either a
 * BooleanValue variable that is null when an operand is empty, or a boolean written to a given
 * destination that is false in that case. Both methods compile each operand to an item and wrap
 * the rest in an if/else guard for any operand that may be empty. They then emit the comparison in
 * the innermost branch and close one brace per guard.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class IdentityComparisonCompiler extends ToBooleanCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        IdentityComparison exp = (IdentityComparison)expr;
        Expression[] operands = exp.getOperands();
        String op0, op1;
        String resultName = "is" + compiler.getUniqueNumber();
        int operator = exp.getOperator();

        boolean usingReference = false;
        int nestingLevel = 0;

        op0 = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            usingReference = true;
            nestingLevel++;
            // The result is declared without a value so each branch can assign it, and
            // usingReference records that it must later be assigned rather than declared.
            compiler.declare(BooleanValue.class, resultName, null, false);
            compiler.emit("if (" + op0 + " == null) {");
            compiler.emit(resultName + " = null;");
            compiler.emit("} else {");
        }

        // Compiled after the first guard opens, so when the first operand may be empty this
        // operand's code sits inside its else branch and runs only for a non-null first item.
        op1 = compiler.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            nestingLevel++;
            // The declaration is made only once, even when both operands may be empty.
            if (!usingReference) {
                usingReference = true;
                compiler.declare(BooleanValue.class, resultName, null, false);
            }
            compiler.emit("if (" + op1 + " == null) {");
            compiler.emit(resultName + " = null;");
            compiler.emit("} else {");
        }

        String value = null;
        switch (operator) {
            case Token.IS:
                value = compiler.cast(op0, NodeInfo.class) + ".isSameNodeInfo(" +
                        compiler.cast(op1, NodeInfo.class) + ")";
                break;
            // GlobalOrderComparer orders nodes by document order, so a negative result means the
            // first node comes before the second (<<) and a positive one means it comes after
            // (>>).
            case Token.PRECEDES:
                value = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0, NodeInfo.class) + ", " +
                        compiler.cast(op1, NodeInfo.class) +
                        ") < 0";
                break;
            case Token.FOLLOWS:
                value = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0, NodeInfo.class) + ", " +
                        compiler.cast(op1, NodeInfo.class) +
                        ") > 0";
                break;
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
        // The Java boolean is turned into a BooleanValue so it matches the declared result type.
        value = "BooleanValue.get(" + value + ")";

        if (usingReference) {
            compiler.assign(resultName, value);
            // One closing brace per guard opened: with both operands optional, nestingLevel is 2
            // and two braces close the nested else branches.
            for (int i=0; i<nestingLevel; i++) {
                compiler.emit("}");
            }
        } else {
            compiler.declare(BooleanValue.class, resultName, value, true);
        }

        return resultName;
    }

    /**
     * Same structure as compileToItem, but an empty operand yields false through the destination
     * instead of a null BooleanValue.
     */
    public String compileToEffectiveBooleanValue(
                CompilerService compiler,
                Expression expr,
                ReturnAction destination) {
        IdentityComparison exp = (IdentityComparison)expr;
        Expression[] operands = exp.getOperands();
        String op0, op1;
        int operator = exp.getOperator();

        boolean usingReference = false;
        int nestingLevel = 0;

        op0 = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            usingReference = true;
            nestingLevel++;
            // A declaration target becomes an earlier boolean declaration plus an assignment
            // target, since output is written from inside the if/else branches.
            if (destination instanceof JavaDeclaration) {
                compiler.declare(boolean.class, destination.getVariableName(), null, false);
                destination = new JavaAssignment(boolean.class, destination.getVariableName());
            }
            compiler.emit("if (" + op0 + " == null) {");
            compiler.emit(destination.output(compiler, "false"));
            compiler.emit("} else {");
        }

        op1 = compiler.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            nestingLevel++;
            // If the first guard already converted the destination it is not declared again; a
            // destination that is not a declaration is written directly in each branch.
            if (!usingReference && (destination instanceof JavaDeclaration)) {
                usingReference = true;
                compiler.declare(boolean.class, destination.getVariableName(), null, false);
                destination = new JavaAssignment(boolean.class, destination.getVariableName());
            }
            compiler.emit("if (" + op1 + " == null) {");
            compiler.emit(destination.output(compiler, "false"));
            compiler.emit("} else {");
        }

        String value = null;
        switch (operator) {
            case Token.IS:
                value = compiler.cast(op0, NodeInfo.class) + ".isSameNodeInfo(" +
                        compiler.cast(op1, NodeInfo.class) + ")";
                break;
            case Token.PRECEDES:
                value = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0, NodeInfo.class) + ", " +
                        compiler.cast(op1, NodeInfo.class) +
                        ") < 0";
                break;
            case Token.FOLLOWS:
                value = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0, NodeInfo.class) + ", " +
                        compiler.cast(op1, NodeInfo.class) +
                        ") > 0";
                break;
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
        compiler.emit(destination.output(compiler, value));

        for (int i=0; i<nestingLevel; i++) {
            compiler.emit("}");
        }

        return destination.getVariableName();
    }
}
