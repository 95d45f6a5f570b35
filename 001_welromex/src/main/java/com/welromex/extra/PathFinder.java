package com.welromex.extra;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingleNodeIterator;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.trans.XPathException;

/**
* Implement a PatternFinder that finds nodes by evaluating an expression relative to a
* document node. This is used for the key definitions created when filter expressions
* are converted to key calls; here the PatternFinder is implemented as an expression
* rather than a pattern.
*/

public class PathFinder implements PatternFinder {

	private Expression path;

	public PathFinder(Expression path) {
		this.path = path;
	}

	/**
	 * The path is evaluated with the document node as the only context item. A minor context is
	 * used so that the caller's focus is unchanged.
	 */
	public SequenceIterator selectNodes(DocumentInfo doc, XPathContext c) throws XPathException {
	    XPathContext c2 = c.newMinorContext();
	    SequenceIterator in = SingleNodeIterator.makeIterator(doc);
	    // next() must be called before the iterator becomes the focus, so that the document is the
	    // current item.
	    in.next();
	    c2.setCurrentIterator(in);
	    return path.iterate(c2);
	}

	public Expression getSelectionExpression() {
		return path;
	}

	/**
	 * Uses display at depth 10 and decodes with the platform default charset. The path must belong
	 * to an executable.
	 */
	public String toString() {
	 	Configuration config = path.getExecutable().getConfiguration();
    		ByteArrayOutputStream ba = new ByteArrayOutputStream();
    		PrintStream ps = new PrintStream(ba);
    		path.display(10, ps, config);
    		byte[] bb = ba.toByteArray();
    		return new String(bb);
	}

}
