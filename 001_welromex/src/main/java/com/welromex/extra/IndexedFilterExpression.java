package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.expr.ExpressionVisitor;
import java.io.PrintStream;
import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * A filter expression of the form A[B] where A is an indexed value. The filter expression B compares the
 * value of some expression over the context item (typically a function of the context item) with
 * some other expression (point value). The result is an index lookup.
 */

public final class IndexedFilterExpression extends Expression {
    /**
     * The base must be a variable reference, so at run time its bound value can be checked for
     * being an IndexedValue.
     */
    private VariableReference start;
    private ComparisonExpression filter;
    private boolean indexFirstOperand;

    /**
     * Construct an IndexedFilterExpression
     * @param start Expression defining the set of items to which the filter should be applied
     * @param filter the comparison used as the filter condition
     * @param indexFirstOperand true if the first operand of the comparison is the one to be indexed
     */
    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter,
                                   boolean indexFirstOperand) {
        this.start = start;
        this.filter = filter;
        this.indexFirstOperand = indexFirstOperand;
        adoptChildExpression(start);
        adoptChildExpression((Expression)filter);
    }

    /**
     * Get the static item type of the expression
     * @param th The type hierarchy cache
     * @return the static item type of the expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        return start.getItemType(th);
    }

    /**
     * Get the start expression (the base expression to be filtered to define the results required)
     * @return the base expression
     */

    public Expression getBaseExpression() {
        return start;
    }

    /**
     * Get the filter expression
     * @return the filter expression
     */

    public ComparisonExpression getFilter() {
        return filter;
    }

    /**
     * Get the argument of which an index is available
     * @return the index argument
     */

    public Expression getUseExpression() {
        // The use expression is evaluated against each indexed item; the other operand supplies
        // the values to search for.
        return filter.getOperands()[(indexFirstOperand ? 0 : 1)];
    }

    /**
     * Get the search argument, for which an index is usable
     * @return the search argument
     */

    public Expression getSearchExpression() {
        return filter.getOperands()[(indexFirstOperand ? 1 : 0)];
    }


    /**
     * Simplify an expression. Nothing to simplify here: returns this expression unchanged.
     * @param env Object representing compile-time analysis information about the context in which the
     * expression is being invoked.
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
     * @param opt the Optimizer object
     * @param env Object representing compile-time analysis information about the context in which the
     * expression is being invoked.
     * @param contextItemType the static type of "." at the point where this expression is invoked.
     * @return this expression
     */

    public Expression optimize(ExpressionVisitor env, ItemType contextItemType) {
        return this;
    }

    /**
     * Offer promotion for subexpressions. The base expression is always offered the promotion;
     * the filter only for some kinds of offer.
     *
     * @param offer details of the offered promotion.
     * @return the promoted expression if the promotion was accepted, otherwise this expression
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        }
        start = (VariableReference)doPromotion(start, offer);
        // The filter accepts only offer actions 12 and 14. Other promotions must not lift it out,
        // because its use operand depends on each indexed item.
        if (offer.action == 12 || offer.action == 14) {
            filter = (ComparisonExpression)doPromotion((Expression)filter, offer);
        }
        return this;
    }

    /**
     * Get the immediate sub-expressions of this expression: the base expression and the filter.
     *
     * @return an iterator containing the sub-expressions of this expression
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(start, filter);
    }

    /**
     * Replace one subexpression by a replacement subexpression
     * @param original the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (start == original) {
            if (!(start instanceof VariableReference)) {
                throw new UnsupportedOperationException();
            }
            start = (VariableReference)replacement;
            found = true;
        }
        if (filter == original) {
            if (!(filter instanceof ComparisonExpression)) {
                throw new UnsupportedOperationException();
            }
            filter = (ComparisonExpression)replacement;
            found = true;
        }
        return found;
    }


    /**
     * Determine the static cardinality: zero or more.
     */

    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeSpecialProperties() {
        return start.getSpecialProperties();
    }


    /**
     * Is this expression the same as another expression?
     */

    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression)other;
            // indexFirstOperand is left out of equality and the hash code, so two filters
            // differing only in operand side compare as equal.
            return start.equals(f.start) &&
                    filter.equals(f.filter);
        }
        return false;
    }

    /**
    * get HashCode for comparing two expressions
    */

    public int hashCode() {
        return "IndexedFilterExpression".hashCode() + start.hashCode() + filter.hashCode();
    }

    /**
     * Iterate over the results of the expression
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        ValueRepresentation iv = start.evaluateVariable(context);
        // The base value may arrive unindexed. In that case it is indexed now, at some cost per
        // evaluation unless the result can be stored back.
        if (!(iv instanceof IndexedValue)) {  // Oh dear, we have a problem
            Binding b = start.getBinding();
            if (b instanceof UserFunctionParameter) {
                // retrospectively change the argument value to be indexed
                IndexedValue value = new IndexedValue(Value.asValue(iv).iterate());
                // Writing the indexed value back into the parameter's slot means later evaluations
                // in the same call reuse it instead of indexing again.
                context.setLocalVariable(((UserFunctionParameter)b).getLocalSlotNumber(), value);
                iv = value;
            } else {
                // Other bindings cannot be updated, so the index is rebuilt on each evaluation and
                // a diagnostic line is printed to stderr.
                System.err.println("*** Base value for indexed filter is not indexable (" +
                    b.getClass().getName() + ")");
                iv = new IndexedValue(Value.asValue(iv).iterate());
            }
        }
        IndexedValue seq = (IndexedValue)iv;
        Expression[] subs = filter.getOperands();
        Expression exp1 = subs[(indexFirstOperand ? 0 : 1)];
        Expression exp2 = subs[(indexFirstOperand ? 1 : 0)];
        AtomicComparer comparer = filter.getAtomicComparer();
        // The search values are evaluated in the outer context, while exp1 is evaluated by
        // findItems against each indexed item.
        return seq.findItems(exp1, exp2.iterate(context),filter.convertsUntypedToOther(),comparer,context);
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or'ed value composed from constants such as XPathContext.VARIABLES and
     * XPathContext.CURRENT_NODE
     */

    public int computeDependencies() {
        // Of the filter's dependencies, only those within mask 0x1e1 are kept; the rest relate to
        // the per-item focus, which is supplied by the index.
        return start.getDependencies() |
                (((Expression)filter).getDependencies() & 0x1e1);
    }

    /**
     * Display this expression
     */

    public void display(int level, PrintStream out, Configuration config) {
        out.println(ExpressionTool.indent(level) + "indexed filter []");
        start.display(level + 1, out, config);
        ((Expression)filter).display(level + 1, out, config);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedFilter");
        start.explain(out);
        ((Expression)filter).explain(out);
        out.endElement();
    }

    public Expression copy() {
        return new IndexedFilterExpression((VariableReference)start.copy(),
                (ComparisonExpression)((Expression)filter).copy(), indexFirstOperand);
    }


}
