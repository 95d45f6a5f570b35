package com.welromex.extra;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ArrayIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * A sequence held in memory that can answer value lookups through indexes built on first use and
 * kept for later calls with the same expression.
 */
public class IndexedValue extends Value {

    private Item[] value = null;      // the values in the original sequence.

    private int end;                // the number of items held in the value array

    private List indexedExpressions;
    private List indexes;         // a list of indexes built over different expressions

    public IndexedValue(SequenceIterator supplier) throws XPathException {
        indexedExpressions = new ArrayList(3);
        indexes = new ArrayList(3);
        if ((supplier.getProperties() & SequenceIterator.LAST_POSITION_FINDER) == 0) {
            // Without a known length the array starts at 20 slots and doubles as it fills; with a
            // known length it is sized exactly once.
            Item[] a = new Item[20];
            int alen = 0;
            Item nxt;
            while(true) {
                nxt = supplier.next();
                if (nxt == null) {
                    // Trims only when more than 2000 slots are unused, so small surplus space is
                    // kept rather than copied again.
                    if (a.length-alen > 2000) {
                        // check for wasted space
                        Item[] b = new Item[alen];
                        System.arraycopy(a, 0, b, 0, alen);
                        a = b;
                    }
                    value = a;
                    end = alen;
                    return;
                }
                // Grows one slot early, so the array is never completely full; 20 slots double to
                // 40 when the 20th item arrives.
                if (alen >= a.length-1)            // -1 to allow for zero-base
                {
                    Item[] b = new Item[alen*2];
                    System.arraycopy(a, 0, b, 0, alen);
                    a = b;
                }
                a[alen++] = nxt;
            }
        } else {
            // The length is taken from the iterator before reading, so the loop below relies on it
            // matching the number of items actually delivered.
            end = ((LastPositionFinder)supplier).getLastPosition();
            value = new Item[end];
            Item nxt;
            int i=0;
            while (true) {
                nxt = supplier.next();
                if (nxt == null) {
                    break;
                }
                value[i++] = nxt;
            }
        }
    }

    public boolean isMultiValued() {
        return true;
    }
    /**
     * Create an iterator over the items in this value.
     *
     * @return an iterator over the items in this value
     * @throws XPathException if an error occurs
     */
    public SequenceIterator iterate() throws XPathException {
        return new ArrayIterator(value, 0, end);
    }

    /**
     * Get the item at a given offset in the sequence
     *
     * @param n the relative position of the required item
     * @return the item in question, or null if the position is out of range.
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */
    public Item itemAt(int n) throws XPathException {
        if (n<0 || n>=end) {
            return null;
        }
        return value[n];
    }

    public int getLength() throws XPathException {
        return end;
    }


    /**
     * Returns the items whose value under indexedExpr matches any of the supplied values. The
     * first call for an expression builds its MultiIndex and later calls reuse it.
     */
    public SequenceIterator findItems(SequenceIterable indexedExpr,
                                      SequenceIterator values,
                                      boolean typed,
                                      AtomicComparer comparer,
                                      XPathContext context) throws XPathException {

        MultiIndex thisIndex = null;

        // First, find out whether an index has already been built for this expression
        for (int i=0; i<indexedExpressions.size(); i++) {
            SequenceIterable iterable = (SequenceIterable)indexedExpressions.get(i);
            // Matching by identity or equals lets an equal expression object share an existing
            // index; the two lists stay aligned by position.
            if (iterable == indexedExpr || iterable.equals(indexedExpr)) {
                thisIndex = (MultiIndex)indexes.get(i);
                break;
            }
        }

        // If not, add this index to the collection
        if (thisIndex == null) {
            thisIndex = new MultiIndex(this);
            indexedExpressions.add(indexedExpr);
            indexes.add(thisIndex);
        }

        // Now get the results of the index based on the supplied query sequence
        return thisIndex.findItems(indexedExpr, values, typed, comparer, context);

    }

}
