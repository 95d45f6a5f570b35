/*
 * Lets a first-class function be used as an expression that calls it with the context item as its
 * single argument; ForEachGroupFunction uses it to compute a grouping key for each item.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

class ContextCall extends SimpleExpression {

    private FirstClassFunction fcf;

    public ContextCall(FirstClassFunction fcf) {
        this.fcf = fcf;
    }

    public int getImplementationMethod() { return Expression.ITERATE_METHOD; }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The function receives a one-element argument array, so it is expected to have arity 1.
        ValueRepresentation[] args = new ValueRepresentation[]{context.getContextItem()};
        return Value.getIterator(fcf.invoke(args, context));
    }

}
