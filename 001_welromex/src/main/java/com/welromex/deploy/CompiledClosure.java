package com.welromex.deploy;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
* A CompiledClosure represents a variable binding in which the value of the variable is delivered
 * by a sequence iterator.
 * <p>This version of Closure is a simple one that does nothing more than obtain a fresh copy of the
 * iterator whenever the variable is referenced after the first time.</p>
 * <p/>
 * <p>As the closure can only be of type item* or node*, we need to say what we know about
 * its cardinality and primitive item type. These are supplied to the constructor.</p>
 *
 */
public class CompiledClosure extends Value {

    /**
     * Source of every iteration. The first call to iterate() hands this object out as is; later
     * calls use getAnother() on it.
     */
    protected SequenceIterator inputIterator;
    protected int primitiveType;
    protected int cardinality;

    // set once the first call has been made
    private boolean dirty = false;

    protected CompiledClosure() {

    }

    /**
     * Construct a Closure for a given iterator
     *
     * @param iterator The inputIterator to return copies of this inputIterator
     */

    public CompiledClosure(SequenceIterator iterator, int primitiveType, int cardinality) {
        this.inputIterator = iterator;
        this.primitiveType = primitiveType;
        this.cardinality = cardinality;
    }


    /**
     * Determine whether the value is a singleton or not
     *
     * @return always true
     */

    public boolean isMultiValued() {
        // The items are never examined, so this answers true even when the supplied cardinality
        // allows only one item.
        return true;
    }

    /**
     * Determine the data type of the items in the expression, derived from the primitive type code
     *
     * @param th The type hierarchy cache (Not used in this implementation)
     *
     * @return the item type corresponding to the primitive type code
     */

    public ItemType getItemType(TypeHierarchy th) {
        // Each listed code maps to a fixed item type. All other codes go to the default branch.
        switch (primitiveType) {
            case StandardNames.XS_ANY_ATOMIC_TYPE:
                return BuiltInAtomicType.ANY_ATOMIC;
            case Type.ITEM:
                return AnyItemType.getInstance();
            case Type.NODE:
                return AnyNodeTest.getInstance();
            case Type.ELEMENT:
                return NodeKindTest.ELEMENT;
            case Type.ATTRIBUTE:
                return NodeKindTest.ATTRIBUTE;
            case Type.COMMENT:
                return NodeKindTest.COMMENT;
            case Type.DOCUMENT:
                return NodeKindTest.DOCUMENT;
            case Type.PROCESSING_INSTRUCTION:
                return NodeKindTest.PROCESSING_INSTRUCTION;
            case Type.TEXT:
                return NodeKindTest.TEXT;
            case Type.NAMESPACE:
                return NodeKindTest.NAMESPACE;
            default:
                // Any code not listed above must name a built-in atomic type, or this cast fails.
                return (AtomicType) BuiltInType.getSchemaType(primitiveType);
        }
    }

    /**
     * Determine the static cardinality, as supplied to the constructor
     */

    public int getCardinality() {
        return cardinality;
    }

    /**
     * Get an iterator over the items in the closure
     */

    public SequenceIterator iterate() throws XPathException {
        // The flag is read before it is set, so only the very first call returns inputIterator
        // itself. Every later call gets a fresh copy from getAnother(), which starts again from
        // the beginning.
        boolean dirty = this.dirty;
        // first call has already been made
        if (this.dirty) {
            System.err.println("Reusing non-memo closure");
        }
        this.dirty = true;
        // we have to make another copy of the iterator, except on the first call
        return (dirty ?
                inputIterator.getAnother() :
                inputIterator);
    }

    /**
     * Reduce the Closure to its simplest form by reading the sequence into a SequenceExtent
     * and reducing that.
     */

    public Value reduce() throws XPathException {
        // This counts as a call to iterate(), so later references re-evaluate through
        // getAnother().
        SequenceExtent se = new SequenceExtent(iterate());
        return se.reduce();
    }

    /**
     * Get the number of items in the sequence, by iterating over it.
     *
     * @throws net.sf.saxon.trans.DynamicError
     *          if iteration fails
     */

    public int getLength() throws XPathException {
        int count = 0;
        // Each call re-reads the whole sequence; nothing is cached in this class.
        SequenceIterator iter = iterate();
        while (iter.next() != null) {
            count++;
        }
        return count;
    }


}
