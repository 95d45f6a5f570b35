/*
 * Predicate on a dynamic context, used by ContextFilteringIterator to select items.
 */
package com.welromex.deploy;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface ContextPredicateFunction
{
    boolean matches(XPathContext c) throws XPathException;

}
