/*
 * Emits Java for index-of: the sequence argument becomes an iterator and the search value an item
 * cast to AtomicValue. Both feed an IndexOf.IndexIterator whose comparer uses codepoint collation
 * and the current context, and the generated variable (index plus a unique number) is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;

public class IndexOfCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        IndexOf function = (IndexOf) expression;
        Expression seq = function.getArguments()[0];
        Expression value = function.getArguments()[1];
        int itid = compiler.getUniqueNumber();
        String t = "index" + itid;
        String is = compiler.compileToIterator(seq);
        String vs = compiler.compileToItem(value);
        compiler.declare(SequenceIterator.class,
                         t,
                         "new IndexOf.IndexIterator(" + is + ", " +
                             compiler.cast(vs, AtomicValue.class) + ", " +
                             "new GenericAtomicComparer(CodepointCollator.getInstance(), " + compiler.getContextVariableName() + "))", true);
        return t;
    }
}
