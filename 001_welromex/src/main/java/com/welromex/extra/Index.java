package com.welromex.extra;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Evaluate;
import net.sf.saxon.om.Item;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

/**
 * This class implements the saxon:index function, which provides an indexed value.
 * The signature of the function is saxon:index(nodes, expr, collation), returning
 * an indexed value representing the first argument, keyed according to the values of the
 * second argument. The index permits subsequent efficient search for the nodes that have
 * a particular value of the second argument.
 *
 * @see com.welromex.extra.IndexedValue
 */

public class Index extends CollatingFunction {

    /**
     * Builds an IndexedSequence over the first argument, keyed by the atomized prepared
     * expression, and returns it wrapped as an ObjectValue.
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        StringCollator collator = getCollator(2, context);
        // An index is built from collation keys, so a collation that cannot produce them is
        // rejected before any work is done.
        if(collator != null && !Configuration.getPlatform().canReturnCollationKeys(collator)) {
            throw new DynamicError("Collation used for saxon:index() must support generation of collation keys");
        }
        if (collator==null) {
            // If collator=null, then use the codepoint collator
            collator = CodepointCollator.getInstance();
        }
        // The second argument must be an ObjectValue that wraps a PreparedExpression. Any other
        // value, including a missing one, raises a dynamic error.
        AtomicValue arg2 = (AtomicValue)argument[1].evaluateItem(context);
        if  (arg2 instanceof ObjectValue &&
             ((ObjectValue)arg2).getObject() instanceof Evaluate.PreparedExpression) {
            Expression exp = ((Evaluate.PreparedExpression)
                    ((ObjectValue)arg2).getObject()).expression;
            // Keys are the atomized results of the expression, so a node contributes its typed
            // values as keys.
            Atomizer atomized = new Atomizer(exp, context.getConfiguration());
            IndexedValue seq = new IndexedValue(argument[0].iterate(context));
            IndexedSequence ext = new IndexedSequence(seq, atomized, collator);
            return new ObjectValue(ext);

        } else {
            DynamicError err = new DynamicError("Second argument of saxon:index must be an expression, as returned by saxon:expression");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }
}
