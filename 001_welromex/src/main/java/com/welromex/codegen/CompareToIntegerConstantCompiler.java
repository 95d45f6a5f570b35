/*
 * Generates a boolean test of a numeric operand against a fixed integer. With comparand 5 and
 * operator FGT, for example, the condition reads "<operand>.compareTo(5L) > 0". The ReturnAction
 * turns the condition into emitted code and supplies the variable name returned to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.value.NumericValue;

public class CompareToIntegerConstantCompiler extends ToBooleanCompiler {

    public CompareToIntegerConstantCompiler() {
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler,
                                                 Expression exp, ReturnAction ret) {
        CompareToIntegerConstant ciexp = (CompareToIntegerConstant)exp;
        Expression operand = ciexp.getOperand();
        String p0 = compiler.compileToItem(operand);
        // The "L" suffix makes the comparand a Java long literal, so the generated source still
        // compiles for values outside int range.
        String condition = compiler.cast(p0, NumericValue.class) + ".compareTo(" + ciexp.getComparand() + "L) " +
                            getJavaOperator(ciexp.getComparisonOperator()) + " 0";
        compiler.emit(ret.output(compiler, condition));
        return ret.getVariableName();
    }

    // maps the value comparison operator code to the Java operator; anything else is treated as "<="
    private String getJavaOperator(int op) {
        // FEQ, FNE, FGT, FLT and FGE map to ==, !=, >, <, >=; any other code yields "<=".
        switch (op) {
            case Token.FEQ:
                return "==";
            case Token.FNE:
                return "!=";
            case Token.FGT:
                return ">";
            case Token.FLT:
                return "<";
            case Token.FGE:
                return ">=";
            default:
                return "<=";
        }
    }
}
