package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollatingComparer;
import net.sf.saxon.sort.ComparableAtomicValueComparer;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Subclass of ExpressionCompiler to generate code for comparing singleton values
 */

public class SingletonComparisonCompiler extends ToBooleanCompiler {

    public String compileToItem(CompilerService compiler, Expression expression) {
        return super.compileToItem(compiler, expression);
    }


    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression e, ReturnAction action) {
        SingletonComparison sce = (SingletonComparison)e;
        Expression[] operands = sce.getOperands();
        int operator = sce.getOperator();
        // Both operands are compiled before the null tests are built, because those tests refer to
        // the variable names returned here.
        String first = compiler.compileToItem(operands[0]);
        String second = compiler.compileToItem(operands[1]);
        boolean zero0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean zero1 = Cardinality.allowsZero(operands[1].getCardinality());
        String comparison = compileComparison(sce.getAtomicComparer(), first, compiler, second, operator);
        // An operand whose static cardinality allows the empty sequence compiles to a Java null,
        // so the comparison is guarded to avoid a NullPointerException in the generated code.
        if (zero0 || zero1) {
            String nullTest;
            if (zero0) {
                nullTest = first + "==null";
                if (zero1) {
                    nullTest += " || " + second + "==null";
                }
            } else {
                nullTest = second + "==null";
            }
            // When either operand is empty the comparison yields false, including for the "not
            // equal" operator, because the null test short-circuits before the negated comparison
            // runs.
            comparison = "( " + nullTest + " ? false" + " : " +
                    comparison +
                    " )";
        }
        compiler.emit(action.output(compiler, comparison));
        return action.getVariableName();
    }

    /**
     * Compile the comparison using a given comparer
     * @param ac the comparer to be used for the comparison
     * @param compiler the compiler service
     * @param first the expression for evaluating the first operand
     * @param second the expression for evaluating the second operand
     * @param operator the operator
     * @return the expression for evaluating the comparison of the arguments
     * according to the required comparer and operator.
     */
    protected static String compileComparison(AtomicComparer ac, String first, CompilerService compiler, String second, int operator) {

        // The comparer types are tested from most specific to most general, and any comparer not
        // recognised falls through to the generic comparer code.
        if (ac instanceof CodepointCollatingComparer) {
            return compileCodepointComparison(first, compiler, second, operator);
        }
        if (ac instanceof ComparableAtomicValueComparer) {
            return compileComparableAtomicComparison(compiler, first, second, operator);
        }
        return compileAtomicValueComparison(ac, compiler, first, second, operator);
    }

    /**
     * Compile the comparison using a codePointCollatingComparer
     * @param first the expression for evaluating the first operand
     * @param compiler the compiler service
     * @param second the expression for evaluating the second operand
     * @param operator the operator
     * @return the expression for evaluating the comparison of the arguments
     * according to the required comparer and operator.
     */
    private static String compileCodepointComparison(String first, CompilerService compiler, String second, int operator) {

        // Operands reach this method as generic item expressions, so they are cast to StringValue
        // before any StringValue method is called on them in the generated source.
        first = compiler.cast(first, StringValue.class);
        second = compiler.cast(second, StringValue.class);

        switch (operator) {
            case Token.FLT:
                // The operator codes are Saxon token constants; each one maps the sign of
                // compareCS onto its relational test, so FLT becomes "< 0" and FGE becomes ">= 0".
                return "CodepointCollator.getInstance().compareCS(" + first + ".getStringValueCS(), " + second + ".getStringValueCS()) < 0";
            case Token.FGT:
                return "CodepointCollator.getInstance().compareCS(" + first + ".getStringValueCS(), " + second + ".getStringValueCS()) > 0";
            case Token.FLE:
                return "CodepointCollator.getInstance().compareCS(" + first + ".getStringValueCS(), " + second + ".getStringValueCS()) <= 0";
            case Token.FGE:
                return "CodepointCollator.getInstance().compareCS(" + first + ".getStringValueCS(), " + second + ".getStringValueCS()) >= 0";
            case Token.FEQ:
                // Equality uses codepointEquals rather than compareCS() == 0, and inequality is
                // its negation, so both are evaluated by the same method.
                return first + ".codepointEquals(" + second + ")";
            case Token.FNE:
                return "!" + first + ".codepointEquals(" + second + ")";
        }
        // This is reached only when the operator is outside the six value-comparison codes handled
        // above.
        throw new UnsupportedOperationException("Unknown operator " + operator);
    }

    /**
     * Compile the comparison using a given comparer (not in a special case)
     * @param first the expression for evaluating the first operand
     * @param compiler the compiler service
     * @param second the expression for evaluating the second operand
     * @param operator the operator
     * @param ac the comparer to be used for the comparison
     * @return the expression for evaluating the comparison of the arguments
     * according to the required comparer and operator.
     */
    private static String compileAtomicValueComparison(AtomicComparer ac, CompilerService compiler, String first, String second, int operator) {

        // The comparer is compiled into the generated source first, so that the emitted expression
        // can call compareAtomicValues and comparesEqual on it at run time.
        String acel = compiler.compileAtomicComparer(ac);
        first = compiler.cast(first, AtomicValue.class);


        second = compiler.cast(second, AtomicValue.class);

        switch (operator) {
            case Token.FLT:
                return acel + ".compareAtomicValues(" + first + ", " + second + ") < 0";
            case Token.FGT:
                return acel + ".compareAtomicValues(" + first + ", " + second + ") > 0";
            case Token.FLE:
                return acel + ".compareAtomicValues(" + first + ", " + second + ") <= 0";
            case Token.FGE:
                return acel + ".compareAtomicValues(" + first + ", " + second + ") >= 0";
            case Token.FEQ:
                return acel + ".comparesEqual(" + first + ", " + second + ")";
            case Token.FNE:
                return "!" + acel + ".comparesEqual(" + first + ", " + second + ")";
        }
        throw new UnsupportedOperationException("Unknown operator " + operator);
    }

    /**
     * Compile the comparison using a comparable atomic value comparer
     * @param first the expression for evaluating the first operand
     * @param compiler the compiler service
     * @param second the expression for evaluating the second operand
     * @param operator the operator
     * @return the expression for evaluating the comparison of the arguments
     * according to the required operator.
     */
    private static String compileComparableAtomicComparison(CompilerService compiler, String first, String second, int operator) {

        first = compiler.cast(first, AtomicValue.class);

        second = compiler.cast(second, AtomicValue.class);


        // Values here are compared by their natural ordering through compareTo and equals, so no
        // comparer object has to be built in the generated code.
        switch (operator) {
            case Token.FLT:
                return first + ".compareTo(" + second + ") < 0";
            case Token.FGT:
                return first + ".compareTo(" + second + ") > 0";
            case Token.FLE:
                return first + ".compareTo(" + second + ") <= 0";
            case Token.FGE:
                return first + ".compareTo(" + second + ") >= 0";
            case Token.FEQ:
                return first + ".equals(" + second + ")";
            case Token.FNE:
                return "!" + first + ".equals(" + second + ")";
        }
        throw new UnsupportedOperationException("Unknown operator " + operator);
    }
}
