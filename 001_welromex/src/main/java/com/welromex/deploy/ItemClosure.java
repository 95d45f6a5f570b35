package com.welromex.deploy;

import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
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
import net.sf.saxon.value.Value;

/**
 * A lazily evaluated value of at most one item.
 */
public class ItemClosure extends Value
{
   protected ItemClosure() {}

   /**
    * The ItemClosure wraps an EvaluableItem, which is evaluated lazily in the saved
    * context the first time the value is needed.
    */

    private EvaluableItem evaluator;
    private XPathContext savedContext;
    /**
     * This is used only by getItemType. It does not affect evaluation.
     */
    private int primitiveType; // a Type code
    /**
     * null is also a valid result, so evaluator == null, not value == null, marks completion.
     */
    private Item value; // null if evaluator not yet evaluated

    /**
     * Construct an ItemClosure.
     * @param evaluator the item to be evaluated to obtain the value
     * @param context   the run-time context for the evaluation
     * @param primitiveType (a type code) the static type of the value
     */
    public ItemClosure(EvaluableItem evaluator, XPathContext context, int primitiveType) {
        this.evaluator = evaluator;
        this.savedContext = context;
        this.primitiveType = primitiveType;
    }

    private void eval() throws XPathException {
        if (evaluator != null) {
            value = evaluator.evaluateItem(savedContext);
            // Clearing the evaluator makes evaluation happen at most once. An empty result is
            // cached as well.
            evaluator = null;
        }
    }

    public boolean isMultiValued() {
        return false;  
    }

    /**
     * Return the data type
     * @see net.sf.saxon.value.Value#getItemType
     */

    public ItemType getItemType(TypeHierarchy th) {
        switch(primitiveType) {
            case Type.ITEM:        return AnyItemType.getInstance();
            case Type.ELEMENT:     return NodeKindTest.ELEMENT;
            case Type.ATTRIBUTE:   return NodeKindTest.ATTRIBUTE;
            case Type.TEXT:        return NodeKindTest.TEXT;
            case Type.COMMENT:     return NodeKindTest.COMMENT;
            case Type.DOCUMENT:    return NodeKindTest.DOCUMENT;
            case Type.PROCESSING_INSTRUCTION: return NodeKindTest.PROCESSING_INSTRUCTION;
            case Type.NAMESPACE:   return NodeKindTest.NAMESPACE;
            case Type.NODE:        return AnyNodeTest.getInstance();
            case StandardNames.XS_ANY_ATOMIC_TYPE:
                return BuiltInAtomicType.ANY_ATOMIC;
            // Any code not listed is assumed to name a built-in atomic schema type.
            default:            return (AtomicType)BuiltInType.getSchemaType(primitiveType);
        }
    }

    public int getCardinality() {
        // Static cardinality is zero-or-one without forcing evaluation. getLength gives the exact
        // 0 or 1.
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

	public Item asItem() throws net.sf.saxon.trans.XPathException {
		eval();
		return value;
	}



 	/**
    * Get the n'th item in the sequence (starting from 0).
    * @param n position of the required item, counting from zero.
    * @return the value if n is zero, otherwise null
    * @throws net.sf.saxon.trans.XPathException in cases where a dynamic error occurs during the
    * evaluation
    */

	public Item itemAt(int n) throws XPathException {
		if (n==0) {
			eval();
			return value;
		}
		// Any index other than 0 gives null without triggering evaluation.
		return null;
	}

	public SequenceIterator iterate() throws XPathException {
        eval();
		return SingletonIterator.makeIterator(value);
	}

	public net.sf.saxon.value.Value reduce() throws XPathException {
        eval();
		return Value.asValue(value);
	}

    /**
     * Get the length of the sequence
     */

    public int getLength() throws XPathException {
        eval();
        // Asking for the length forces evaluation.
        return (value==null ? 0 : 1);
    }

}
