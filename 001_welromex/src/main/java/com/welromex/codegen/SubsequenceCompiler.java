package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.Subsequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.Value;

public class SubsequenceCompiler extends SequenceExpressionCompiler {

    public SubsequenceCompiler() {
    }

    /**
     * Return an Iterator to iterate over the values of a sequence.
     */

    public String compileToIterator(CompilerService compiler, Expression expression) {
        Subsequence ss = (Subsequence)expression;
        Expression[] args = ss.getArguments();
        String seq = compiler.compileToIterator(args[0]);
        int uniq = compiler.getUniqueNumber();
        String var = "subseq" + uniq;
        // The two-argument form keeps every item from the start position onward.
        if (ss.getNumberOfArguments() == 2) {
            String start2 = compileArgument(args[1], compiler);
            compiler.declare(SequenceIterator.class, var,
                    "TailIterator.make(" + seq + ", (int)" + start2 + ")", true);
        } else {
            String start2 = compileArgument(args[1], compiler);
            String length2 = compileArgument(args[2], compiler);
            // The three-argument form keeps positions start through start+length-1 inclusive. For
            // example, start 2 and length 3 give positions 2 to 4.
            compiler.declare(SequenceIterator.class, var,
                    "SubsequenceIterator.make(" + seq + ", (int)" + start2 +
                    ", (int)(" + start2 + " + " + length2 + " - 1))", true);
        }
        return var;
    }

    /**
     * Returns a Java expression for the argument as a long. An integer literal is written out as
     * digits, and another numeric literal is rounded and converted at compile time. A failed conversion stops
     * compilation of the call with UnsupportedOperationException. Any other argument is evaluated
     * at run time via round().longValue().
     */
    private String compileArgument(Expression exp2, CompilerService compiler) {

        Value value = (exp2 instanceof Literal ? ((Literal)exp2).getValue() : null);
        String start2;
        if (value instanceof Int64Value) {
            start2 = ((Int64Value)value).getStringValue();
        } else if (value instanceof NumericValue) {
            try {
                start2 = ((NumericValue)value).round().longValue() + "";
            } catch (XPathException err) {
                throw new UnsupportedOperationException(err.getMessage());
            }
        } else {
            start2 = compiler.compileToItem(exp2) + ".round().longValue()";
        }
        return start2;
    }
}
