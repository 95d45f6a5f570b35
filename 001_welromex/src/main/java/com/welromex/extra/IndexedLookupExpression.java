package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.expr.ExpressionVisitor;
import java.io.PrintStream;
import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

/**
 * An expression that returns a boolean indicating whether a given value exists within an indexed sequence.
 * Evaluates to true() if any member of the indexed sequence matches the supplied point value, which can
 * be a single atomic value or a sequence.
 * <p/>
 * An indexed expression is A = X, where A is a path expression that has been evaluated and indexed,
 * and X is a point value (may be a sequence).
 */

public final class IndexedLookupExpression extends Expression {

    /**
     * The base must stay a VariableReference so that the bound value can be checked for being an
     * IndexedValue, and replaced when it is not.
     */
    private VariableReference base;  // the indexed value
    private Expression use;  // evaluated in the context of each key item, to obtain the atomic value(s) to be indexed
    private Expression lookup;  // the point value(s) to be looked up
    private AtomicComparer comparer;   // a comparer to do the comparison
    private Configuration config;

    public IndexedLookupExpression(VariableReference base, Expression lookup, Configuration config, AtomicComparer comparer) {
        this.base = base;
        this.lookup = lookup;
        // The use expression atomizes the context item itself, so each indexed item is keyed by
        // its own typed value.
        this.use = new Atomizer(new ContextItemExpression(), config);
        this.comparer = comparer;
        this.config = config;
        adoptChildExpression(base);
        adoptChildExpression(lookup);
    }

    /**
     * Get the static item type of the expression
     *
     * @param th The type hierarchy cache
     * @return the static item type of the expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    /**
     * Get the start expression (the base expression to be filtered to define the results required)
     *
     * @return the base expression
     */

    public Expression getBaseExpression() {
        return base;
    }

    /**
     * Get the lookup expression
     *
     * @return the lookup expression
     */

    public Expression getLookup() {
        return lookup;
    }

    /**
     * Get the lookup expression
     *
     * @return the lookup expression
     */

    public Expression getLookupExpression() {
        return lookup;
    }

    public AtomicComparer getAtomicComparer() {
        return comparer;
    }

    /**
     * Simplify an expression. Nothing to simplify here: returns this expression unchanged.
     *
     * @param env Object representing compile-time analysis information about the context in which the
     *            expression is being invoked.
     * @return this expression
     */
    public Expression simplify(ExpressionVisitor env) {
        return this;
    }

    /**
     * Type-check the expression. Nothing to check here: returns this expression unchanged.
     */
    public Expression typeCheck(ExpressionVisitor env, ItemType contextItemType) {
        return this;
    }

    /**
     * Perform optimisation of an expression and its subexpressions. Nothing to optimise here:
     * returns this expression unchanged.
     *
     * @param opt             the Optimizer object
     * @param env             Object representing compile-time analysis information about the context in which the
     *                        expression is being invoked.
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     * @return this expression
     */

    public Expression optimize(ExpressionVisitor env, ItemType contextItemType) {
        return this;
    }

    /**
     * Offer promotion for subexpressions: the offer is passed on to the base and lookup expressions.
     *
     * @param offer details of the offer, for example the offer to move
     *              expressions that don't depend on the context to an outer level in
     *              the containing expression
     * @return if the offer is not accepted, return this expression.
     *         Otherwise return the result of rewriting the expression to promote
     *         this subexpression
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        }
        // The use expression is not offered promotion because it depends on each indexed item
        // rather than the outer context.
        base = (VariableReference) doPromotion(base, offer);
        lookup = doPromotion(lookup, offer);
        return this;
    }

    /**
     * Get the immediate sub-expressions of this expression: the base and lookup expressions.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(base, lookup);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (base == original) {
            if (!(base instanceof VariableReference)) {
                throw new UnsupportedOperationException();
            }
            base = (VariableReference) replacement;
            found = true;
        }
        if (lookup == original) {
            lookup = replacement;
            found = true;
        }
        return found;
    }


    /**
     * Get the static cardinality of the expression: exactly one.
     */

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    /**
     * Determine the special properties of this expression
     *
     * @return the special properties of the base expression
     */

    public int computeSpecialProperties() {
        return base.getSpecialProperties();
    }


    /**
     * Is this expression the same as another expression?
     */

    public boolean equals(Object other) {
        if (other instanceof IndexedLookupExpression) {
            IndexedLookupExpression f = (IndexedLookupExpression) other;
            // The comparer is left out of equality and the hash code, so lookups that differ only
            // in collation compare as equal.
            return base.equals(f.base) &&
                    lookup.equals(f.lookup);
        }
        return false;
    }

    /**
     * get HashCode for comparing two expressions
     */

    public int hashCode() {
        return "IndexedLookupExpression".hashCode() + base.hashCode() + lookup.hashCode();
    }

    /**
     * Evaluate the result of this expression in a given context to return an effective boolean value
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        ValueRepresentation iv = base.evaluateVariable(context);
        // An unindexed base value is indexed on the spot. For a function parameter, the result is
        // stored back into its local slot so later evaluations reuse it.
        if (!(iv instanceof IndexedValue)) {  // Oh dear, we have a problem
            Binding b = base.getBinding();
            if (b instanceof UserFunctionParameter) {
                // retrospectively change the argument value to be indexed
                IndexedValue value = new IndexedValue(Value.asValue(iv).iterate());
                context.setLocalVariable(((UserFunctionParameter) b).getLocalSlotNumber(), value);
                iv = value;
            } else {
                // For other bindings, the index is rebuilt each time and a diagnostic line is
                // printed to stderr.
                System.err.println("*** Base value for indexed lookup is not indexable (" +
                        b.getClass().getName() + ")");
                iv = new IndexedValue(Value.asValue(iv).iterate());
            }
        }
        IndexedValue seq = (IndexedValue) iv;
        SequenceIterator exp2 = lookup.iterate(context);
        // Always true here: untypedAtomic values are converted to the other operand's type, which
        // is the rule for general comparisons.
        boolean convertsUntypedToOther = true;
        // Only the first match is requested, so the lookup can stop after one hit.
        return seq.findItems(use, exp2, convertsUntypedToOther, comparer, context).next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or'ed value composed from constants such as XPathContext.VARIABLES and
     * XPathContext.CURRENT_NODE
     */

    public int computeDependencies() {
        // Dependencies of the use expression are left out, since it only reads the context item
        // that the index lookup supplies.
        return base.getDependencies() | lookup.getDependencies();
    }

    /**
     * Display this expression
     */

    public void display(int level, PrintStream out, Configuration config) {
        out.println(ExpressionTool.indent(level) + "indexed lookup []");
        base.display(level + 1, out, config);
        lookup.display(level + 1, out, config);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedLookup");
        base.explain(out);
        lookup.explain(out);
        out.endElement();
    }

    public Expression copy() {
        return new IndexedLookupExpression((VariableReference)base.copy(), lookup.copy(), config, comparer);
    }


}
