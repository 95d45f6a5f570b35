package com.welromex.extra;

import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A filter applied to a sequence: only those items satisfying a given predicate are output.
 */

public class SequenceFilter extends SequenceWriter {

    private SequenceWriter writer;
    private XPathContext context;
    private Expression filter;

    /**
     * Construct a SequenceFilter
     * @param writer The SequenceWriter to which the filtered output will be written
     * @param context The XPathContext under which the filter expression is evaluated. This
     * must be constructed solely for use in evaluating this filter expression.
     * @param filter An Expression that evaluates to a boolean: given the current item,
     * if the expression results in true, then the current item is written to the
     * SequenceWriter; otherwise it is discarded
     */

    public SequenceFilter(SequenceWriter writer, XPathContext context, Expression filter) {
        this.writer = writer;
        this.context = context;
        this.filter = filter;
    }

    /**
     * Each item is tested as the sole context item in a fresh context. Only items whose predicate
     * has effective boolean value true reach the writer.
     */
    public void write(Item item) throws XPathException {
        XPathContext c2 = context.newContext();
        SequenceIterator in = SingletonIterator.makeIterator(item);
        // next() positions the iterator on the item before it becomes the focus.
        in.next();
        c2.setCurrentIterator(in);
        if (filter.effectiveBooleanValue(c2)) {
            writer.write(item);
        }
    }
}
