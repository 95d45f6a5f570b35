/*
 * Filters the context's current iterator, keeping only the items for which a predicate, evaluated
 * against that context, is true. The base iterator is taken from the context, so each base.next()
 * moves the item that test.matches sees.
 */
package com.welromex.deploy;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public final class ContextFilteringIterator implements SequenceIterator
{
    private SequenceIterator base;
    private ContextPredicateFunction test;
    private XPathContext context;
    private Item current = null;
    private int position = 0;

    public ContextFilteringIterator(ContextPredicateFunction test, XPathContext c) {
        base = c.getCurrentIterator();
        this.test = test;
        context = c;
    }

    public Item next()
        throws XPathException
    {
        while (true) {
            Item next = base.next();
            if (next == null) {
                current = null;
                // At the end of the sequence, position becomes -1 and current becomes null.
                position = -1;
                return null;
            }
            // The test reads the item from the context, not from next, so base must remain the
            // context's current iterator.
            if (test.matches(context)) {
                current = next;
                position++;
                return next;
            }
        }
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public SequenceIterator getAnother()
        throws XPathException
    {
        SequenceIterator baseClone = base.getAnother();
        XPathContext clonedContext = context;
        if (context != null) {
            // The copy gets a new minor context whose current iterator is the cloned base, so the
            // two iterators advance independently.
            clonedContext = context.newMinorContext();
            clonedContext.setCurrentIterator(baseClone);
            clonedContext.setOrigin(context.getOrigin());
        }
        return new ContextFilteringIterator(test, clonedContext);
    }

    public int getProperties() {
      return 0;
    }
}
