/*
 * Generates Java for the rounding functions floor, ceiling, round, round-half-to-even and abs. The
 * opcode in the function's details selects which method is called on the argument cast to
 * NumericValue. If the argument may be empty, the result variable is declared first and set to
 * null in an if branch, with the computed value assigned in the else. Otherwise the variable is
 * declared directly with its value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Rounding;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

public class RoundingCompiler extends SingletonExpressionCompiler
{

    public RoundingCompiler()
    {
    }

    public String compileToItem(CompilerService compiler, Expression exp)
    {
        Rounding r = (Rounding)exp;
        Expression arg[] = r.getArguments();
        int op = r.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        // The function name, made a valid Java identifier, plus n gives a unique variable name.
        String result = compiler.makeValidJavaName(r.getDetails().name) + n;
        boolean conditional = false;
        String arg0 = compiler.compileToItem(arg[0]);
        if(Cardinality.allowsZero(arg[0].getCardinality()))
        {
            conditional = true;
            compiler.declare(NumericValue.class, result, null, false);
            compiler.emit("if (" + arg0 + " == null) {");
            compiler.emit(result + " = null;");
            compiler.emit("} else {");
        }
        String args[] = null;
        String v = compiler.cast(arg0, NumericValue.class);
        String resultExpr;
        switch(op)
        {
        case Rounding.FLOOR:
            resultExpr = v + ".floor()";
            break;

        case Rounding.CEILING:
            resultExpr = v + ".ceiling()";
            break;

        case Rounding.ROUND:
            resultExpr = v + ".round()";
            break;

        case Rounding.HALF_EVEN:
            // With two arguments, a literal precision is pasted in as its text, so precision 2
            // gives roundHalfToEven(2); a computed precision is read as an IntegerValue and
            // narrowed to int. With one argument the precision is 0.
            if(arg.length == 2)
                if(Literal.isAtomic(arg[1]))
                {
                    String p = ((AtomicValue)((Literal)arg[1]).getValue()).getStringValue();
                    resultExpr = v + ".roundHalfToEven(" + p + ")";
                } else
                {
                    String arg1 = compiler.compileToItem(arg[1]);
                    resultExpr = v + ".roundHalfToEven((int)" + compiler.cast(arg1, IntegerValue.class) + ".longValue())";
                }
            else
                resultExpr = v + ".roundHalfToEven(0)";
            break;

        case Rounding.ABS:
            // absolute value
            resultExpr = "(" + v + ".signum() >= 0 ? " + v + " : " + v + ".negate())";
            break;

        default:
            // Any other opcode stops code generation with an exception.
            throw new UnsupportedOperationException("Unrecognized rounding operator " + op);
        }
        if(conditional)
        {
            compiler.assign(result, resultExpr);
            compiler.emit("}");
        } else
        {
            compiler.declare(NumericValue.class, result, resultExpr, true);
        }
        return result;
    }
}
