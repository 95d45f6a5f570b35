package com.welromex.codegen;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 *  Compiler for arithmetic expressions
 */

public class ArithmeticCompiler extends SingletonExpressionCompiler {



    /**
     * The index order must match the codes returned by ArithmeticExpression.mapOpCode, since that
     * result is used to select the name.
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
        // Chooses the most specific Java class for the static result type so the generated cast
        // and declaration are as narrow as possible; unknown types fall back to AtomicValue.
        if (itemType.equals(BuiltInAtomicType.NUMERIC)) {
            resultType = numericValueClass == null ? (numericValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.NumericValue")): numericValueClass;
        } else if (itemType.equals(BuiltInAtomicType.DOUBLE)) {
            resultType = doubleValueClass == null ? (doubleValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.DoubleValue")): doubleValueClass;
        } else if (itemType.equals(BuiltInAtomicType.FLOAT)) {
            resultType = floatValueClass == null ? (floatValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.FloatValue")): floatValueClass;
        } else if (itemType.equals(BuiltInAtomicType.DECIMAL)) {
            resultType = numericValueClass == null ? (numericValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.NumericValue")): numericValueClass;
        } else if (itemType.equals(BuiltInAtomicType.INTEGER)) {
            resultType = integerValueClass == null ? (integerValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.IntegerValue")): integerValueClass;
        } else if (itemType.equals(BuiltInAtomicType.DAY_TIME_DURATION)) {
            resultType = dayTimeDurationValueClass == null ? (dayTimeDurationValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.DayTimeDurationValue")): dayTimeDurationValueClass;
        } else if (itemType.equals(BuiltInAtomicType.YEAR_MONTH_DURATION)) {
            resultType = yearMonthDurationValueClass == null ? (yearMonthDurationValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.YearMonthDurationValue")): yearMonthDurationValueClass;
        } else if (itemType.equals(BuiltInAtomicType.DATE_TIME)) {
            resultType = dateTimeValueClass == null ? (dateTimeValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.DateTimeValue")): dateTimeValueClass;
        } else if (itemType.equals(BuiltInAtomicType.DATE)) {
            resultType = dateValueClass == null ? (dateValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.DateValue")): dateValueClass;
        } else if (itemType.equals(BuiltInAtomicType.TIME)) {
            resultType = timeValueClass == null ? (timeValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.TimeValue")): timeValueClass;
        } else {
            resultType = atomicValueClass == null ? (atomicValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.AtomicValue")): atomicValueClass;
        }
        String item0 = compiler.compileToItem(operands[0]);
        String item1 = compiler.compileToItem(operands[1]);

        // Selects the calculator table from the operands' primitive types at compile time; when no
        // specific table exists, the generic ANY_ANY table is used.
        String calculatorSetName = Calculator.getCalculatorSetName(
                    operands[0].getItemType(th).getPrimitiveType(),
                    operands[1].getItemType(th).getPrimitiveType());

        if (calculatorSetName == null) {
            calculatorSetName = "ANY_ANY";
        }

        String code = "(" + compiler.getClassName(resultType) + ")Calculator." + calculatorSetName + "[" +
                operatorName[ArithmeticExpression.mapOpCode(operator)] + "].compute(" +
                compiler.cast(item0, atomicValueClass == null ? (atomicValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.AtomicValue")): atomicValueClass) + ", " +
                compiler.cast(item1, atomicValueClass == null ? (atomicValueClass = ArithmeticCompiler.classForName("net.sf.saxon.value.AtomicValue")): atomicValueClass) + ", " +
                compiler.getContextVariableName() + ")";
        boolean nullPossible0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean nullPossible1 = Cardinality.allowsZero(operands[1].getCardinality());
        // If either operand can be empty, the result is null instead of calling compute, following
        // XPath's rule that arithmetic on an empty operand is empty. For example, with only the
        // second operand optional the condition is just "item1 == null".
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

        return compiler.declare(resultType, varName, code, true);
	}

 static Class numericValueClass;

 static Class doubleValueClass;

 static Class floatValueClass;

 static Class integerValueClass;

 static Class dayTimeDurationValueClass;

 static Class yearMonthDurationValueClass;

 static Class dateTimeValueClass;

 static Class dateValueClass;

 static Class timeValueClass;

 static Class atomicValueClass;
 static Class classForName(String s) {
  try {
   return Class.forName(s);
  } catch (ClassNotFoundException cnf) {
   throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnf);
  }
 }
}
