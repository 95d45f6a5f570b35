/*
 * Emits Java that filters an indexed base value by a comparison, handing the search to findItems
 * on an IndexedValue. The use expression is compiled into an anonymous SequenceIterable kept in an
 * instance field, and the search expression is compiled into an iterator. Both are passed to
 * findItems along with the comparison's untyped-conversion flag, its comparer and the context.
 */
package com.welromex.codegen;

import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedValue;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

public class IndexedFilterExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        IndexedFilterExpression exp = (IndexedFilterExpression) expression;
        ComparisonExpression filter = exp.getFilter();
        String base = compiler.compileToValueRepresentation(exp.getBaseExpression());

        int t1 = compiler.getUniqueNumber();
        String use = "use" + t1;

        // compile an iterator to iterate over the values that might be of interest. Just wrap the
        // related expression in a SequenceIterable.

        compiler.emitInstanceVariable(SequenceIterable.class,
                                      use,
                                      "null",
                                      false, false);
        // The context name is read before the push below, so findItems receives the outer context
        // variable rather than the iterate method's own parameter.
        String context = compiler.getContextVariableName();
        final Expression useExpression = exp.getUseExpression();
        // The instance field starts null and is filled on the first run, so the anonymous object
        // is created once and reused on later evaluations.
        compiler.emit("if (" + use + " == null) " + use + " = new SequenceIterable() {");
        compiler.emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
        // Inside iterate, the use expression must read that method's own context and context item,
        // so both are pushed before it is compiled. They are popped in reverse order afterwards,
        // because otherwise code emitted later would refer to the inner names.
        compiler.pushContextVariable("context");
        String item = "item" + t1;
        compiler.declare(Item.class,
                         item,
                         "context.getContextItem()", true);
        compiler.pushContextItemVariable(item);
        String e = compiler.compileToIterator(useExpression);
        compiler.emit("return " + e + ";");
        compiler.popContextItemVariable();
        compiler.popContextVariable();
        compiler.emit("}");
        compiler.emit("};");

        // Now compile the sequence containing the search term we are looking for.

        final Expression searchExpression = exp.getSearchExpression();
        String search = compiler.compileToIterator(searchExpression);

        // Now we can make the indexedValue object iterate over the matching items

        boolean untyped = filter.convertsUntypedToOther();
        String result = "s" + t1;
        compiler.declare(SequenceIterator.class,
                         result,
                         compiler.cast(base, IndexedValue.class) + ".findItems(" +
                                 use + ", " +
                                 search + ", " +
                                 untyped + ", " +
                                 compiler.compileAtomicComparer(filter.getAtomicComparer()) + ", " +
                                 context + ')', true);
        return result;
    }
}
