/*
 * Implements saxon:find on the value produced by saxon:index. The first argument must be an
 * ObjectValue wrapping an IndexedSequence, or a dynamic error is raised. With one argument it
 * returns the whole underlying sequence; with two, it looks up items whose key matches any of the
 * supplied atomic values.
 */
package com.welromex.extra;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;

/**
 * saxon:find(indexed-sequence, value)
 * or
 * saxon:find(indexed-sequence)
 */

public class Find extends SystemFunction {

    /**
     * Invoke the function
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item is = argument[0].evaluateItem(context);
        // Both conditions are checked, so an ObjectValue wrapping some other object is rejected as
        // well.
        if (!(is instanceof ObjectValue && ((ObjectValue)is).getObject() instanceof IndexedSequence)) {
            DynamicError err = new DynamicError(
                    "The first argument to saxon:find must be an indexed sequence, as returned by saxon:index");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
        IndexedSequence indexedSequence = (IndexedSequence)((ObjectValue)is).getObject();
        if (getNumberOfArguments() == 1) {
            // no key supplied: return the whole sequence
            return indexedSequence.getSequence().iterate();
        } else {
            SequenceIterator key = argument[1].iterate(context);
            // Keys are compared as any atomic type, using the string collator stored with the
            // indexed sequence rather than the caller's default collation.
            AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(BuiltInAtomicType.ANY_ATOMIC,
                            BuiltInAtomicType.ANY_ATOMIC, indexedSequence.getStringCollator(), context);
            // The lookup uses the expression stored with the indexed sequence together with the
            // supplied keys.
            SequenceIterator finder = indexedSequence.getSequence().findItems(indexedSequence.getExpression(), key, false, comparer, context);

            return finder;
        }
    }

}
