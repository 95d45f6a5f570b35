package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Checker;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * Forwards only the attributes the selection accepts, and only up to the start of element content.
 */
public class AttributeCopier extends Checker {

    /**
     * True from construction; startContent clears it and nothing here sets it again.
     */
    private boolean active;
    private Selection selection;
    private Receiver nextReceiver;

    public AttributeCopier(Selection sel, Receiver nextReciever) {
        this.active = true;
        this.selection = sel;
        this.nextReceiver = nextReciever;
    }

    /**
     * Output an attribute
     *
     * @param nameCode     the name of the attribute, as a fingerprinted NameCode, including prefix mapping
     * @param typeCode     the type annotation of the attribute
     * @param value        the value of the attribute
     * @param locationId   information about the whereabouts of the attribute, if available. Otherwise -1.
     * @param properties   bit-significant attribute properties
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Attributes the selection rejects, or that arrive after startContent, are dropped without
        // any error.
        if (active && selection.matchesAttribute(nameCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Notify the start of the content of an element. Attributes notified after this point
     * are no longer copied.
     *
     * @throws net.sf.saxon.trans.XPathException
     *
     */
    public void startContent() throws XPathException {
        // From here on no attribute is forwarded, even if it matches.
        active = false;
    }
}
