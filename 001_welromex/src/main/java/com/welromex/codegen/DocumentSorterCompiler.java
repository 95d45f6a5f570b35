/*
 * Generates Java source that wraps the iterator compiled for a DocumentSorter's base expression in
 * a DocumentOrderIterator, so the compiled code delivers nodes in document order. The sorter's
 * comparer becomes a singleton-getter expression, the base is compiled through the
 * CompilerService, and the wrapper is declared under a fresh variable whose name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.GlobalOrderComparer;
import net.sf.saxon.sort.LocalOrderComparer;
import net.sf.saxon.sort.NodeOrderComparer;

/**
 * A DocumentSorterCompiler compiles a DocumentSorter, a wrapper that ensures
 * delivery of an iterator in document order
 */

public class DocumentSorterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService cs, Expression exp) {
        DocumentSorter sorter = (DocumentSorter) exp;
        Expression base = sorter.getBaseExpression();
        NodeOrderComparer comparer = sorter.getComparer();
        String compVar = "";
        // Only the two known comparer kinds can be translated, each by its getInstance() call in
        // the generated code; any other kind stops compilation with an exception.
        if (comparer instanceof LocalOrderComparer) {
            compVar = "LocalOrderComparer.getInstance()";
        } else if (comparer instanceof GlobalOrderComparer) {
            compVar = "GlobalOrderComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Unknown kind of document order comparer");
        }

        String nextVar = cs.compileToIterator(base);
        int n = cs.getUniqueNumber();

        String s = "s" + n;
        cs.declare(SequenceIterator.class, s, "new DocumentOrderIterator(" + nextVar + ", " + compVar + ")", true);

        return s;
    }


}
