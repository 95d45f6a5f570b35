/*
 * Emits Java that tests whether an indexed base value holds any entry matching the lookup key. The
 * index data is an instance field that atomizes the context item, and the key is compiled to an
 * iterator. findItems is then called with untyped conversion set to true and the expression's own
 * comparer.
 */
package com.welromex.codegen;

import com.welromex.extra.IndexedLookupExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compile the conditional expression base[data = key]
 */

public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {

        IndexedLookupExpression exp = (IndexedLookupExpression) expression;
        String base = compiler.compileToValueRepresentation(exp.getBaseExpression());

        int t1 = compiler.getUniqueNumber();
        final String dataSVName = "use" + t1;

        compiler.emitInstanceVariable(SequenceIterable.class, dataSVName,
                                      "new Atomizer(new ContextItemExpression(), config)",
                                      false, false);
        String context = compiler.getContextVariableName();
        String key = compiler.compileToIterator(exp.getLookupExpression());
        String result = "s" + t1;
        compiler.declare(SequenceIterator.class,
                         result,
                         compiler.cast(base, IndexedValue.class) + ".findItems(" +
                             dataSVName + ", " +
                             key + ", " +
                             "true, " +
                             compiler.compileAtomicComparer(exp.getAtomicComparer()) + ", " + context + ')', true);
        // The test is true when findItems yields at least one item; only the first is fetched, so
        // further matches are never read.
        compiler.emit(action.output(compiler, result + ".next() != null"));
        return action.getVariableName();
    }
}
