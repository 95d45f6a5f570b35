package com.welromex.extra;

import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ConversionResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LookaheadIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.ComparisonKey;
import net.sf.saxon.sort.IntArraySet;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * MultiIndex is an index over a sequence of items, built as a HashMap for each atomic type used in lookups.
 * Each map goes from the comparison key of an atomized value to the set of positions
 * of the items in the original sequence that have that value.
 */

public class MultiIndex {

    private Value indexedValue;    // the sequence of items indexed by this index

    // we hold a separate index for each different datatype
    private List indexList;

    /**
     * One lookup table for one key type: comparison key mapped to the positions holding that
     * value, together with the primitive types seen while building it.
     */
    private static class ValueIndex {

        public BuiltInAtomicType untypedType;
        public IntSet typesPresent;  // set of types for which the map is non-empty
        public HashMap index;    // a map from comparison key to an IntSet
        // which is a set of integer positions in the original sequence of the items
        // at which that value is found

        public ValueIndex(BuiltInAtomicType unType, HashMap map) {
            untypedType = unType;
            typesPresent = new IntArraySet();
            index = map;
        }

    }

    /**
     * Create a MultiIndex
     * @param val the sequence of items on which the index is to be built
     */

    public MultiIndex(Value val) {
        indexList = new ArrayList(4);
        indexedValue = val;
    }

    /**
     * Build a ValueIndex for a particular atomization expression and
     * a particular atomized type
     */
    private ValueIndex buildIndex(SequenceIterable iterable, BuiltInAtomicType unType,
                                  XPathContext context, AtomicComparer comparer) throws XPathException {
        int cursor = 0;
        HashMap index = new HashMap(100);
        ValueIndex valueIndex = new ValueIndex(unType, index);
        IntHashSet typesPresent = new IntHashSet(4);

        SequenceIterator iter = indexedValue.iterate();
        // A new context whose current iterator is the sequence being indexed, so the expression is
        // evaluated with each item in turn as the context item.
        XPathContext context2 = context.newContext();
        context2.setCurrentIterator(iter);

        while (iter.next() != null) {
            SequenceIterator atomized = iterable.iterate(context2);
            AtomicValue atomValue;
            while ((atomValue = (AtomicValue)atomized.next()) != null) {
                // Untyped values are converted to the type this table is built for, so they
                // compare like typed keys; a value that fails to convert stops the build with
                // FORG0001.
                if (atomValue instanceof UntypedAtomicValue) {
                    BuiltInAtomicType target = unType;
                    ConversionResult converted = atomValue.convert(target, true, context);

                    // dynamic error if conversion fails
                    if (converted instanceof ValidationFailure) {
                        DynamicError err = new DynamicError("Failure converting untypedAtomic value to " +
                                target.getDisplayName() +
                                " during comparison operation. " +
                                ((ValidationFailure)converted).getMessage());
                        err.setErrorCode("FORG0001");
                        err.setXPathContext(context);
                        throw err;
                    }
                    atomValue = (AtomicValue)converted;
                }

                // Add the type of the indexed value to the typesPresent set
                typesPresent.add(atomValue.getPrimitiveType().getFingerprint());

                // and add the value to the index
                ComparisonKey key = comparer.getComparisonKey(atomValue);
                IntArraySet set = (IntArraySet)index.get(key);
                if (set == null) {
                    set = new IntArraySet();
                    index.put(key, set);
                }
                set.add(cursor);
            }
            cursor++;
        }

        // The hash set is used while building and then copied into an array set for iteration
        // during lookup.
        valueIndex.typesPresent = new IntArraySet(typesPresent);
        return valueIndex;
    }

    /**
     * Select the index for a particular data type, or null if one has not yet been built
     */

    private ValueIndex findIndex(BuiltInAtomicType unType) {
        // Searches newest first and returns null so the caller knows it must build and store a
        // table.
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex vi = (ValueIndex)indexList.get(i);
            if (vi.untypedType.equals(unType)) {
                return vi;
            }
        }
        return null;
    }

    /**
     * Get the set of items in the original sequence equal to any of the supplied atomic values
     */

    public SequenceIterator findItems(SequenceIterable atomizer, SequenceIterator extractor,
                                      boolean typed, AtomicComparer comparer, XPathContext context)
            throws XPathException {

        ValueIndex vi;
        IntArraySet nodes = null;

        AtomicValue key;
        while ((key = (AtomicValue)extractor.next())!=null) {
            BuiltInAtomicType keyType;
            if (typed) {
                keyType = key.getPrimitiveType();
                if(keyType.equals(BuiltInAtomicType.INTEGER)){
                    keyType = BuiltInAtomicType.DECIMAL;
                }
            } else {
                keyType = BuiltInAtomicType.STRING;
            }



            vi = findIndex(keyType);
            if (vi==null) {
                vi = buildIndex(atomizer, keyType, context, comparer);
                indexList.add(vi);
            }

            // An untyped key has no type of its own, so it is converted to each type present in
            // the table and every match is merged; a failed conversion raises FORG0001.
            if (keyType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                // try the key converted to each type for which the index has entries
                IntIterator iter = vi.typesPresent.iterator();
                while (iter.hasNext()) {
                    int prim = iter.next();
                    BuiltInAtomicType targetType = (BuiltInAtomicType)BuiltInType.getSchemaType(prim);

                    ConversionResult conv = key.convert(targetType, true, context);
                    if (conv instanceof ValidationFailure) {
                        DynamicError err = new DynamicError("Failure converting untypedAtomic value to " +
                                targetType.getDisplayName() +
                                " during comparison operation. " +
                                ((ValidationFailure)conv).getMessage());
                        err.setErrorCode("FORG0001");
                        err.setXPathContext(context);
                        throw err;
                    }
                    ComparisonKey comparisonKey = comparer.getComparisonKey((AtomicValue)conv);
                    IntArraySet nodesSet = (IntArraySet)vi.index.get(comparisonKey);
                    if (nodesSet != null) {
                        if (nodes == null) {
                            // The first match is copied so that later unions never alter a set
                            // held inside the table.
                            nodes = new IntArraySet(nodesSet);
                        } else {
                            nodes = nodes.union(nodesSet);
                        }
                    }
                }

            } else {
                ComparisonKey comparisonKey = comparer.getComparisonKey(key);
                IntArraySet nodesSet = (IntArraySet)vi.index.get(comparisonKey);
                if (nodesSet != null) {
                    if (nodes == null) {
                        nodes = new IntArraySet(nodesSet);
                    } else {
                        nodes = nodes.union(nodesSet);
                    }
                }

            }
        }
        // Null means no key matched anything. The result has no duplicates because a set is used,
        // and a single match skips creating a separate iterator.
        if (nodes == null) {
            return EmptyIterator.getInstance();
        } else {
            int size = nodes.size();
            if (size == 0) {
                return EmptyIterator.getInstance();
            }
            if (size == 1) {
                return SingletonIterator.makeIterator(indexedValue.itemAt(nodes.getFirst()));
            } else {
                return new SelectedItemsIterator(nodes);
            }
        }
    }

    /**
     * Inner class SelectedItemsIterator.
     */
    private class SelectedItemsIterator implements SequenceIterator,
            LastPositionFinder, LookaheadIterator {
        IntSet selection;
        IntIterator iter;
        int position = 0;
        /**
         * Starts at 0 and is only valid after next() has returned an item.
         */
        int current = 0;   // subscript of the item returned by the last call on next()

        public SelectedItemsIterator(IntSet nodes) {
            selection = nodes;
            iter = nodes.iterator();
        }

        public boolean hasNext() {           // method of LookaheadIterator
            return iter.hasNext();
        }

        public Item next() throws XPathException {
            if (iter.hasNext()) {
                position++;
                current = iter.next();
                return indexedValue.itemAt(current);
            } else {
                return null;
            }
        }

        public Item current() {
            try {
                return indexedValue.itemAt(current);
            } catch (XPathException e) {
                // Positions come from the index built over this same sequence, so a failure here
                // is treated as impossible.
                throw new AssertionError("Rereading an item failed");
            }
        }

        public int position() {
            return position;
        }

        /**
         * Restarts from the same set of positions, at position zero.
         */
        public SequenceIterator getAnother() throws XPathException {
            return new SelectedItemsIterator(selection);
        }

        public int getLastPosition() throws XPathException {
            return selection.size();
        }

        public int getProperties() {
            return SequenceIterator.LOOKAHEAD | SequenceIterator.LAST_POSITION_FINDER;
        }

    }

}
