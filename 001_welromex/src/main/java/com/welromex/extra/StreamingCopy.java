package com.welromex.extra;

import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.expr.ExpressionVisitor;
import com.welromex.schema.PathSelection;
import com.welromex.schema.Selection;
import com.welromex.validate.Watch;

import java.io.PrintStream;
import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
* This class is an extension to the XPath language supported by Saxon.
*/

public class StreamingCopy extends Expression {

    Conduit x;
    Expression documentExp;
	Selection selection;
	Expression filter;

	/**
	 * The filter must not be null: computeDependencies and process both dereference it
	 * unconditionally.
	 */
	protected StreamingCopy(Expression documentExp, Selection selection, Expression filter) {
        this.documentExp = documentExp;
        this.selection = selection;
        this.filter = filter;
    }

    /**
     * Get the cardinality of the expression: always zero-or-more
     * @return the cardinality
     */

    protected int computeCardinality() {
		return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
    * Optimize the expression. This may involve rewriting the expression and/or
    * allocating slots in the stack frame for local variables, the aim being to
    * improve the performance of the expression.
    * @param optimizer the optimizer (provides a context for the optimization)
    * @param env The static context of the expression
    * @param contextItemType the type of the context item, if known
    * @return the original expression, rewritten as appropriate to optimize execution
    * @throws net.sf.saxon.trans.XPathException
    */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
    throws XPathException {
		return this;
    }

    /**
    * Perform type-checking of an expression and its subexpressions. This is the second phase of
    * static optimization.
    * @return this expression, invariably, but may throw an exception if it finds a type
    * error.
    */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
        throws XPathException
    {
	    return this;
    }

    /**
    * Display the expression, for diagnostics
    */

    public void display(int level, PrintStream out, Configuration config) {
		out.println(ExpressionTool.indent(level) + "SequentialCopy");
		documentExp.display(level+1, out, config);
	}

    public void explain(ExpressionPresenter out) {
        out.startElement("streamingCopy");
        documentExp.explain(out);
        out.endElement();
    }

    public Expression copy() {
        return new StreamingCopy(documentExp.copy(), selection, filter.copy());
    }

	/**
	 * A PathSelection can report a precise item type; any other Selection may select elements or
	 * attributes, so only "any node" is safe.
	 */
	public ItemType getItemType(TypeHierarchy th) {
    	if (selection instanceof PathSelection) {
    		return ((PathSelection)selection).getItemType();
    	} else {
    		return AnyNodeTest.getInstance();
    	}
	}

    public int computeDependencies() {
        // the focus-dependent bits of the filter's dependencies are masked out
        return (documentExp.getDependencies() | (filter.getDependencies() & ~StaticProperty.DEPENDS_ON_FOCUS));
    }

	public int computeSpecialProperties() {
		int props = StaticProperty.ORDERED_NODESET;
		// The extra property bit is added only when the document expression yields at most one
		// item.
		if (!Cardinality.allowsMany(documentExp.getCardinality()) ) {
			props |= StaticProperty.SINGLE_DOCUMENT_NODESET;
		}
		return props;
	}

    /**
     * Get all subexpressions of this expression
     * @return an iterator over the document expression and the filter expression
     */

    public Iterator iterateSubExpressions() {
        // The filter is included so that tree rewrites and dependency analysis reach it as well as
        // the document expression.
        return new PairIterator(documentExp, filter);
    }

    /**
     * Replace a subexpression by a different expression. This method is called when an expression
     * in the tree rewrites itself, either to simplify, or to perform first-time optimisation.
     *
     * @param original the original subexpression
     * @param replacement the replacement subexpression
     * @return true if any replacement took place. For all non-atomic expressions all subexpressions
     *         are tested to see if they match the original expression, and if so, they are replaced.
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        // Both slots are tested independently, so if the same expression object fills both, both
        // are replaced.
        boolean found = false;
        if (documentExp==original) {
            documentExp = replacement;
            found = true;
        }
       if (filter==original) {
            filter = replacement;
            found = true;
        }
        return found;
    }

	public int getImplementationMethod() {
		return ITERATE_METHOD;
	}

	/**
	 * The copy runs on a separate thread that writes into the Conduit while the returned Consumer
	 * pulls items from it. So this method returns before any item has been produced, and errors
	 * arise on the other thread.
	 */
	public SequenceIterator iterate(XPathContext c) throws XPathException {

		Conduit b = new Conduit();
		SequenceExchanger.EvaluationThread t = new SequenceExchanger.EvaluationThread(this, c.getController().makePipelineConfiguration(), c, b);
		SequenceExchanger.Consumer consumer = new SequenceExchanger.Consumer(b, t);
		Thread thread = new Thread(t);
		thread.start();
		return consumer;
	}

	public void process(XPathContext c) throws XPathException {
		SequenceReceiver out = c.getReceiver();

		final PipelineConfiguration pipe = out.getPipelineConfiguration();

		// Later code casts the receiver to SequenceWriter, so any other receiver is wrapped first.
		if (!(out instanceof SequenceWriter)) {
	    	SequenceTransmitter seq = new SequenceTransmitter(out);
	    	seq.setPipelineConfiguration(pipe);
	    	out = seq;
	    }

	    // A filter that is the constant literal true is skipped, avoiding a per-item evaluation.
	    if (!Literal.isConstantBoolean(filter, true)) {
	    	out = new SequenceFilter((SequenceWriter)out, c, filter);
	    }

	    WatchManager manager = new WatchManager();
		manager.setPipelineConfiguration(pipe);
	    // The manager's own forwarded events are discarded; only the Watch's receivers produce
	    // results.
	    manager.setUnderlyingReceiver(new Sink());

	    // A new context is used so that swapping the receiver does not change the caller's
	    // context.
	    XPathContext c2 = c.newContext();
		c2.setReceiver(manager);

	    // The Watch is registered before any events are sent, so its origin depth is recorded as
	    // 0.
	    Watch watch = new SubtreeCopyWatch(selection, pipe, (SequenceWriter)out);
		manager.addWatch(watch);

		// The document expression must be a Doc or a Document; any other expression fails the
		// cast.
		if (documentExp instanceof Doc) {
			((Doc)documentExp).sendDocument(c, manager);
		} else {
	    	((Document)documentExp).sendDocuments(c, manager);
		}
    }
}
