package com.welromex.extra;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceExchanger provides a way of exchanging the contents of a sequence between two threads.
 *
 * <p>A Producer writes the items of a sequence to a Conduit; a Consumer reads the same items
 * from the Conduit incrementally, as they are generated.</p>
 */

public class SequenceExchanger {

	/**
	* Producer: a Runnable that writes its output sequence to a Conduit
	*/

	public static abstract class Producer implements Runnable {
    		/**
    		 * Returns a fresh producer writing to the given conduit, so that a Consumer can
    		 * restart the sequence.
    		 */
    		public abstract Producer getAnother(Conduit conduit);
    }

    /**
    * SequencePusher: the destination for an expression that delivers its results to a Conduit
    */

    public static class SequencePusher extends SequenceWriter {
    		Conduit conduit;
    		public SequencePusher(Conduit c) {
    			super();
    			conduit = c;
    		}
    		public Conduit getConduit() {
    			return conduit;
    		}
    		public void write(Item item) throws XPathException {
			conduit.write(item);
		}

        /**
        * Say that the sequence is complete
        */

        public void close() throws XPathException {
            // finish marks the end of the sequence for the reading side before the writer itself
            // is closed.
            conduit.finish();
            super.close();
        }
   }



  /**
    * A Consumer is an implementation of SequenceIterator that allows
    * Items to be exchanged between two threads. One thread sends a
    * sequence of items through a Conduit; the other thread obtains
    * a Consumer, which is an iterator over this same sequence.
    */

    public static class Consumer implements SequenceIterator {

    		private Conduit conduit;
    		private Producer producer;
    		private Item current = null;
    		private int position = 0;

        public Consumer(Conduit conduit, Producer producer) {
            this.conduit = conduit;
            this.producer = producer;
        }

    	public Item current() {
	    return current;
	}

	/**
	 * A restart runs a new producer against a new conduit. Items already read are produced again
	 * from the start, not taken from this conduit.
	 */
	public SequenceIterator getAnother() throws XPathException {
		Conduit c = new Conduit();
		Producer p = producer.getAnother(c);
		new Thread(p).start();
        		return new Consumer(c, p);
	}

	/**
	 * No iterator properties are claimed, so callers get no length or last-position support.
	 */
	public int getProperties() {
	    return 0;
	}

	/**
	 * A null read marks the end of the sequence, and position is then set to -1.
	 */
	public Item next() throws XPathException {
	    current = conduit.read();
	    if (current==null) {
			position = -1;
		} else {
			position++;
		}
	    return current;
	}

	public int position() {
	    return position;
	}
    }

	/**
	* EvaluationThread: used when running an expression in a separate thread
	*/

	public static class EvaluationThread extends Producer {

	    Expression expression;
	    XPathContext context;
	    Conduit conduit;
	    PipelineConfiguration pipe;

	    public EvaluationThread(Expression expr, PipelineConfiguration pipe,
	    			    XPathContext context,
	    			    Conduit conduit) {
	    	this.expression = expr;
	    	this.pipe = pipe;
	    	this.context = context;
	    	this.conduit = conduit;
	    }

	    public void run() {
	    	// The producer works in a new context, so setting the receiver leaves the caller's
	    	// context untouched.
	    	context = context.newContext();
	    	SequencePusher pusher = new SequencePusher(conduit);
        	pusher.setPipelineConfiguration(pipe);
	    	context.setReceiver(pusher);
    		try {
    		     expression.process(context);
	    		pusher.close();
		} catch (XPathException err) {
			// The error is signalled before closing so that the reader receives it ahead of the
			// end mark. The close still runs, so the sequence is always finished, on success and
			// on error.
			conduit.signalError(err);
			try {
				pusher.close();
			} catch (XPathException e2) {
				// errors on closing are ignored
			}
		} catch (RuntimeException err) {
			conduit.signalError(new XPathException(err));
			try {
				pusher.close();
			} catch (XPathException e2) {
				// errors on closing are ignored
			}
		}
        }

        public Producer getAnother(Conduit c) {
        	// The original context is shared and run() copies it again, so each restart begins
        	// from the same state.
        	return new EvaluationThread(expression, pipe, context, c);
        }

	}

}
