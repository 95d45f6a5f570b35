package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.sort.StringCollator;

/**
 * An <b>IndexedSequence</b> is the result of the index() extension function: a sequence held
 * as an IndexedValue, together with the expression that computes the key of each item and the
 * collation used to compare keys. find() looks items up in it.
 */

public class IndexedSequence {

    /**
     * Set only by the constructor and with no setters, so the three parts do not change after
     * creation.
     */
    private IndexedValue sequence;
    private Expression expression;
    private StringCollator collator;

    public IndexedSequence(IndexedValue sequence, Expression expression, StringCollator collator) {
        this.sequence = sequence;
        this.expression = expression;
        this.collator = collator;
    }

    public IndexedValue getSequence() {
        return sequence;
    }

    public Expression getExpression() {
        return expression;
    }

    public StringCollator getStringCollator() {
        return collator;
    }
}
