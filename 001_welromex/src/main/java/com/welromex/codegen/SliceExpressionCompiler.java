/*
 * Generates Java source that evaluates an item-at-position call as an iterator: the base sequence
 * is compiled to an iterator, the position argument to an item, and both feed one declared
 * SubsequenceIterator variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.NumericValue;

public class SliceExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression baseClass) {
        ItemAt exp = (ItemAt)baseClass;
        Expression baseExp = exp.getArguments()[0];
        // The unique number keeps each declared iterator name distinct in the generated code; for
        // example, 7 yields "slice7".
        int u = compiler.getUniqueNumber();
        String iterName = "slice" + u;
        String iterator = compiler.compileToIterator(baseExp);
        // The position is compiled once into a variable, which the generated expression reads
        // twice as the start and end bounds.
        String minPos = compiler.compileToItem(exp.getArguments()[1]);
        // The item at one position is the slice from that position to itself.
        compiler.declare(
                SequenceIterator.class,
                iterName,
                "SubsequenceIterator.make(" +
                        iterator + ", " +
                        "(int)" + compiler.cast(minPos,
                            NumericValue.class) +
                        ".longValue(), " +
                        "(int)" + compiler.cast(minPos,
                            NumericValue.class) +
                        ".longValue())",
                true);
        // Returns the variable name, not an iterator, so callers splice it into further generated
        // source.
        return iterName;
    }
}
