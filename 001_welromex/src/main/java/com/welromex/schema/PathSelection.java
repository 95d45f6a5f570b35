package com.welromex.schema;

import net.sf.saxon.expr.ExpressionVisitor;
import java.io.Serializable;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;

/**
 * This class represents a compiled XPath expression used as an identity constraint selector or field.
 * The condition for selecting a node is that its ancestors must match the supplied node tests, and that
 * nothing else in the path expression must be evaluated. The class implements the Selection interface,
 * which allows faster matching during identity constraint processing.
 * @see com.welromex.schema.Selection
 */

public class PathSelection implements Selection, Serializable {

    private NodeTest[] tests;
    private boolean anchored;
    private NodeTest attributeTest;
    private Expression xpath;

    /**
     * Create a PathSelection.
     * @param tests a chain of node tests corresponding to the (simple) XPath expression
     * @param anchored true if the first step of the expression uses the 'child' or 'attribute' axis
     * @param attributeTest if the last step of the expression selects attributes, this is an attribute test
     * @param xpath the original XPath expression, used for type checking
     */

    public PathSelection(NodeTest[] tests, boolean anchored, NodeTest attributeTest, Expression xpath) {
        // The array is stored as given, not copied, so the caller must not change it afterwards.
        this.tests = tests;
        this.anchored = anchored;
        this.attributeTest = attributeTest;
        this.xpath = xpath;
    }

    /**
     * Test if the XPath expression matches a node, given the fingerprints of its ancestors.
     * @param ancestorFingerprints fingerprints of the ancestors of the particular node being tested
     * @param depth the depth of the node within ancestorFingerprints
     * @param stopDepth the depth of the deepest ancestor at which we are matching by relative path. The selection must not match
     * a node that is deeper in the tree than this, unless it also matches this ancestor of the node.
     * @return true if the node is selected
     */

    public boolean matchesElement(int[] ancestorFingerprints, int depth, int stopDepth) {
        // the vector provides the chain of ancestors, nearest ancestor last, starting with a node whose
        // level is "stopDepth"

        // Check for a match based on child or descendant axis

        if (anchored && tests.length != depth - stopDepth - 1) return false;
        // The node needs at least tests.length ancestors strictly below stopDepth; when anchored
        // the previous line already demands exactly that many, so the chain starts just below
        // stopDepth.
        if (tests.length > depth - stopDepth - 1) return false;
        // The tests are matched against the nearest tests.length ancestors, so a longer chain only
        // fixes the end. With depth 5 and two tests, entries 3 and 4 are compared.
        int startingPoint = depth - tests.length;

        // Each test must match its ancestor in order, from the outermost matched level to the
        // node; the first mismatch rejects the node.
        for (int i = 0; i < tests.length; i++) {
            // The -1 annotation takes no part in the match, so only the element name fingerprint
            // decides whether a step matches.
            if (!tests[i].matches(Type.ELEMENT, ancestorFingerprints[startingPoint + i], -1)) {
                return false;
            }
        }

        // a match has been found
        return true;
    }

    /**
     * Get the test determining which attributes are selected, if any. If the last step of the XPath expression
     * is an attribute axis, then this returns a NodeTest which selects according to that step. Otherwise, it returns
     * null.
     * @return a NodeTest if this selection is applicable to attributes; null otherwise
     */

    public NodeTest getAttributeTest() {
        return attributeTest;
    }

    /**
     * Test whether a particular attribute is selected by the XPath expression.
     * @param fingerprint the fingerprint of the attribute
     * @return true if the attribute is selected by this expression
     */

    public boolean matchesAttribute(int fingerprint) {
        // This must only be called when canMatchAttributes() is true, because attributeTest is
        // null for element selections.
        return attributeTest.matches(Type.ATTRIBUTE, fingerprint, -1);
    }

    /**
     * Test whether this selector selects attribute nodes - in other words, whether the last step of the XPath
     * expression is an attribute axis.
     * @return true if so
     */

    public boolean canMatchAttributes() {
        return attributeTest != null;
    }

    /**
     * Test whether this selector selects element nodes - in other words, whether the last step of the XPath
     * expression is a child or descendant axis.
     * @return true if so
     */

    public boolean canMatchElementContent() {
        // Element and attribute matching exclude each other: a selection selects either attributes
        // or element content, never both.
        return attributeTest == null;
    }

    /**
     * Get the item type for atomized values selected by this selection. This is used when check compatibility
     * of a selection with the declared type of an attribute or element listed in the identity constraint.
     * @return the ItemType to which values of this attribute/element must be coercible
     */

    public ItemType getItemType() {
        // The last node test gives the item type; an empty tests array would throw here, so a
        // selection with no steps must not reach this call.
        return tests[tests.length-1];
    }

    /**
     * Type check the XPath expression in the context of the item type determined by the location path used
     * to reach it.
     * @param env    the static context for the expression
     * @param contextItemType the item type of the context item to be used by the expression
     * @return null if successful; otherwise an error message.
     */

    public String typeCheck(StaticContext env, ItemType contextItemType) {
        try {
            xpath.typeCheck(ExpressionVisitor.make(env), contextItemType);
        } catch (XPathException e) {
            // A type error is returned as its message rather than thrown, so callers test the
            // result for null to detect failure.
            return e.getMessage();
        }
        return null;
    }

    /**
     * Compute the item type of the XPath expression
     * @param th the TypeHierarchy
     * @return the type of the items selected by the expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        return xpath.getItemType(th);
    }

}
