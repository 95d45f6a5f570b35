/*
 * Generates Java source that sorts the tuples produced by a TupleSorter's base expression and then
 * strips off the tuple wrapping. The base is compiled to an iterator variable, and one
 * AtomicComparer variable is declared per sort key. These are gathered into an array and passed
 * with the context to a SortedTupleIterator, whose output is mapped through TupleUnwrapper. The
 * name of that final iterator variable is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.TupleSorter;

/**
 * CompiledExpression object that implements the sorting of tuples performed by a TupleSorter
 */

public class TupleSorterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        TupleSorter expr = (TupleSorter)expression;
        Expression base = expr.getBaseExpression();
        String baseIter = compiler.compileToIterator(base);

        // create the comparison expressions

        int n = compiler.getUniqueNumber();
        AtomicComparer[] comparers = expr.getComparators();
        for (int i=0; i<comparers.length; i++) {
            String comparer = compiler.compileAtomicComparer(comparers[i]);
            compiler.declare(AtomicComparer.class, "c" + n + '_' + i, comparer, true);
        }
        // define an array of these comparisons to make it easier for the SortedTupleIterator
        String comparerArray = "comparators" + n;
        FastStringBuffer sb = new FastStringBuffer(100);
        sb.append("{");
        for (int i=0; i<comparers.length; i++) {
            // The last element closes the initializer, so with n = 7 and two comparers the text is
            // "{c7_0, c7_1};".
            sb.append("c" + n + '_' + i + (i==comparers.length-1 ? "};" : ", "));
        }
        compiler.declare(AtomicComparer[].class, comparerArray, sb.toString(), true);
        String sortedVar = "sorted" + n;
        compiler.declare(SequenceIterator.class, sortedVar,
                "new SortedTupleIterator(" + compiler.getContextVariableName() + ", " +
                baseIter + ", " + comparerArray + ")", true);
        String resultVar = "unwrapped" + n;
        // Sorting works on wrapped tuples, so the sorted stream must still be mapped back to plain
        // items.
        compiler.declare(SequenceIterator.class, resultVar,
                "new MappingIterator(" + sortedVar + ", TupleSorter.TupleUnwrapper.getInstance())", true);
        return resultVar;
    }
}
