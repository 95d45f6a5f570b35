package com.welromex.deploy;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TailIterator;
import net.sf.saxon.expr.ValueTailIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The items of baseValue from index start onward, viewed without copying.
 */
public final class Tail extends Value
{

    private Value baseValue;
    private int start = 0;

    private Tail(Value base, int start) {
        this.baseValue = base;
        this.start = start;
    }

    /**
     * start 0 returns base itself. A Tail of a Tail collapses: make(make(b, 2), 3) gives one Tail
     * over b starting at 5.
     */
    public static Value make(Value base, int start) {
        if (start == 0) {
            return base;
        }
        if (base instanceof Tail) {
            Tail t = (Tail)base;
            return Tail.make(t.baseValue, t.start + start);
        }
        return new Tail(base, start);
    }

    public boolean isMultiValued() {
        return true;
    }

    public Value reduce()
        throws XPathException
    {
        int len = getLength();
        if (len == 0) {
            return EmptySequence.getInstance();
        }
        if (len == 1) {
            return Value.asValue(itemAt(0));
        }
        return new SequenceExtent(iterate());
    }

    /**
     * Get the length of the sequence
     */

    public int getLength() throws XPathException {
        // Base length minus the skipped count, so a base of 10 with start 3 gives 7.
        return baseValue.getLength() - start;
    }

    public int getCardinality() {
        try {
            int len = getLength();
            switch(len) {
                case 0: return StaticProperty.EMPTY;
                case 1: return StaticProperty.EXACTLY_ONE;
                default: return StaticProperty.ALLOWS_ONE_OR_MORE;
            }
        } catch (XPathException err) {
            return StaticProperty.ALLOWS_ONE_OR_MORE;
        }
    }

    /**
     * Return the static item type
     * @see net.sf.saxon.value.Value#getItemType
     */

    public ItemType getItemType(TypeHierarchy th) {
        return baseValue.getItemType(th);
    }


    /**
     * Get the n'th item in the sequence (starting from 0).
     * @param n position of the required item, counting from zero.
     * @return the n'th item in the sequence, where the first item in the sequence is
     *         numbered zero. If n is negative, returns null.
     */

    public Item itemAt(int n) throws XPathException {
        // Negative indexes give null, not an item before start.
        if (n<0) {
            return null;
        }
        // Indexes are shifted by start: with start 3, itemAt(0) is base item 3.
        return baseValue.itemAt(start + n);
    }

    public SequenceIterator iterate() throws XPathException {
        // ValueTailIterator needs a grounded value; any other value is read through its iterator.
        if (baseValue instanceof GroundedValue) {
            return new ValueTailIterator((GroundedValue)baseValue, start);
        }
        return TailIterator.make(baseValue.iterate(), start + 1);
    }
}
