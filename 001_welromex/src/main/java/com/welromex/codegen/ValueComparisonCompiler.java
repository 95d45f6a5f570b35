package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiles a ValueComparison into a boolean Java expression that is handed to a ReturnAction.
 */
public class ValueComparisonCompiler extends ToBooleanCompiler {

    /**
     * Construct the specialist object to handle a particular kind of expression.
     */

    public ValueComparisonCompiler() {
    }


    /**
     * Compile the expression into a sequence of actions, terminated by an action (which also generates
     * an expression) that returns the value of the expression, or the name of a variable
     * holding the value of the expression
     * @return the expression returning the value of the expression
     */

    public String compileToItem(CompilerService compiler,
                           Expression expression) {
        return super.compileToItem(compiler, expression);
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction exitAction) {
        ValueComparison vc = (ValueComparison) expression;
        Expression[] operands = vc.getOperands();
        BooleanValue resultWhenEmpty = vc.getResultWhenEmpty();
        int operator = vc.getOperator();
        // Both operands are compiled before the comparison. An operand whose value is empty
        // compiles to null.
        String var0 = compiler.compileToItem(operands[0]);
        String var1 = compiler.compileToItem(operands[1]);
        boolean allows0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean allows1 = Cardinality.allowsZero(operands[1].getCardinality());
        String check = SingletonComparisonCompiler.compileComparison(vc.getAtomicComparer(), var0, compiler, var1, operator);

        // The comparison is guarded only for operands whose static cardinality allows empty. For
        // both operands with result-when-empty false, this gives "( a==null || b==null ? false :
        // cmp )".
        if (allows0 || allows1) {
            // an empty operand yields the comparison's result-when-empty
            String condition;
            if (allows0) {
                condition = var0 + "==null";
                if (allows1) {
                    condition = condition + " || " + var1 + "==null";
                }
            } else {
                condition = var1 + "==null";
            }
            // Only the BooleanValue.TRUE instance yields "true"; any other result-when-empty,
            // including null, yields "false".
            check = "( " + condition + " ? " + (resultWhenEmpty==BooleanValue.TRUE ? "true" : "false") + " : " + check + " )";
        }
        // The exit action decides what happens to the boolean, and its variable name is returned.
        compiler.emit(exitAction.output(compiler, check));
        return exitAction.getVariableName();
    }


}
