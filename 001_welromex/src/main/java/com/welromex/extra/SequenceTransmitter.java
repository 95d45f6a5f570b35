package com.welromex.extra;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceTransmitter: a SequenceWriter that delivers the items it receives
 * to a specified SequenceReceiver.
 *
 */


public class SequenceTransmitter extends SequenceWriter {

	SequenceReceiver sequenceReceiver;

	public SequenceTransmitter(SequenceReceiver receiver) {
		sequenceReceiver = receiver;
	}

	public void write(Item item) throws XPathException {
		// Items are passed on one at a time, always with the same argument values 0 and 2.
		sequenceReceiver.append(item, 0, 2);
	}
}
