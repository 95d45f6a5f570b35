/*
 * Generates Java source for a binary arithmetic expression. Both operands are compiled to item
 * variables, and a call is emitted to a Calculator table chosen from the operands' primitive
 * types, indexed by the operator. The expression's static item type picks the Java class that the
 * result is cast to and declared as. When either operand may be empty, the call is guarded so the
 * result is null instead.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 *  Compiler for arithmetic expressions
 */

public class ArithmeticCompiler extends SingletonExpressionCompiler {



    /**
     * Indexed by ArithmeticExpression.mapOpCode, so the order must follow that mapping: 0 plus, 1
     * minus, 2 times, 3 div, 4 mod, 5 idiv.
     */
    private static String[] operatorName = new String[]{
          "Calculator.PLUS", "Calculator.MINUS", "Calculator.TIMES",
          "Calculator.DIV", "Calculator.MOD", "Calculator.IDIV"};

    public String compileToItem(CompilerService compiler, Expression exp) {
        ArithmeticExpression e = (ArithmeticExpression)exp;
        Expression[] operands = e.getOperands();
        int operator = e.getOperator();
        int nn = compiler.getUniqueNumber();
        String varName = "m" + nn;
        TypeHierarchy th = compiler.getTypeHierarchy();
        AtomicType itemType = (AtomicType)e.getItemType(th);
        Class resultType;
        // Numeric and decimal both map to NumericValue; any item type not listed here falls back
        // to AtomicValue.
        if (itemType.equals(BuiltInAtomicType.NUMERIC)) {
            resultType = NumericValue.class;
        } else if (itemType.equals(BuiltInAtomicType.DOUBLE)) {
            resultType = DoubleValue.class;
        } else if (itemType.equals(BuiltInAtomicType.FLOAT)) {
            resultType = FloatValue.class;
        } else if (itemType.equals(BuiltInAtomicType.DECIMAL)) {
            resultType = NumericValue.class;
        } else if (itemType.equals(BuiltInAtomicType.INTEGER)) {
            resultType = IntegerValue.class;
        } else if (itemType.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            resultType = DayTimeDurationValue.class;
        } else if (itemType.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            resultType = YearMonthDurationValue.class;
        } else if (itemType.equals(BuiltInAtomicType.DATE_TIME)) {
            resultType = DateTimeValue.class;
        } else if (itemType.equals(BuiltInAtomicType.DATE)) {
            resultType = DateValue.class;
        } else if (itemType.equals(BuiltInAtomicType.TIME)) {
            resultType = TimeValue.class;
        } else {
            resultType = AtomicValue.class;
        }
        String item0 = compiler.compileToItem(operands[0]);
        String item1 = compiler.compileToItem(operands[1]);

        // The set name comes from the two operands' primitive types; when no specific table is
        // found, the null result falls back to the general ANY_ANY table.
        String calculatorSetName = Calculator.getCalculatorSetName(
                    operands[0].getItemType(th).getPrimitiveType(),
                    operands[1].getItemType(th).getPrimitiveType());

        if (calculatorSetName == null) {
            calculatorSetName = "ANY_ANY";
        }

        // The emitted call casts both items to AtomicValue, passes the context variable, and casts
        // the result to the class chosen above.
        String code = "(" + compiler.getClassName(resultType) + ")Calculator." + calculatorSetName + "[" +
                operatorName[ArithmeticExpression.mapOpCode(operator)] + "].compute(" +
                compiler.cast(item0, AtomicValue.class) + ", " +
                compiler.cast(item1, AtomicValue.class) + ", " +
                compiler.getContextVariableName() + ")";
        boolean nullPossible0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean nullPossible1 = Cardinality.allowsZero(operands[1].getCardinality());
        // Only operands that may be empty are tested. If both may be empty, the condition becomes
        // "a == null || b == null", and the call is wrapped as "( cond ? null : call)".
        if (nullPossible0 || nullPossible1) {
            String cond = "";
            if (nullPossible0) {
                cond = item0 + " == null";
                if (nullPossible1) {
                    cond += " || " + item1 + " == null";                    
                }
            } else if (nullPossible1) {
                cond = item1 + " == null";
            }
            code = "( " + cond + " ? null : " + code + ")";
        }

        // The declared variable's name is returned as the item result for this expression.
        return compiler.declare(resultType, varName, code, true);
	}
}
