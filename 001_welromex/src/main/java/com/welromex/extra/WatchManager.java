/*
 * Forwards every document event unchanged to the next receiver, while tracking the open-element
 * path and the in-scope namespaces so that registered watches can be matched. At each element
 * start, every registered watch's selection is tested against the current path. A match activates
 * the watch, and the receiver it returns is opened and gets a copy of every later event until the
 * matching element ends; then that receiver is closed and the watch deactivated. Watches
 * registered inside an element are closed and removed when that element ends. The namespace stack
 * also serves as the namespace resolver handed to each watch.
 */
package com.welromex.extra;

import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * This filter is used in streaming: it notifies registered Watches of matching elements
 * and forwards events to the receivers of the active Watches.
 */

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * Parallel arrays indexed by depth hold, for each open element, its name code, the number of
     * watch receivers opened at it, and the number of namespace events received for it.
     * elementStackTop is the current depth, and startElement grows the three arrays together.
     */
    private int[] elementStack = new int[20];
    private int[] receiverCountStack = new int[20];
    private int[] namespaceCountStack = new int[20];
    protected int elementStackTop = 0;

    /**
     * Namespace codes in scope, outermost first. Each packs a prefix code in the high 16 bits and
     * a URI code in the low 16 bits, as getURIForPrefix decodes them.
     */
    private int[] namespaceStack = new int[20];
    private int namespaceStackTop = 0;


    /**
     * activeWatchStack holds one list per open element of the watches that matched it, possibly
     * empty, so endElement deactivates exactly those. activeReceiverStack holds the opened
     * receivers with the innermost on top.
     */
    protected List watchList = new ArrayList(10);
    protected Stack activeWatchStack = new Stack();
    private Stack activeReceiverStack = new Stack();
    private int lastLocationId = 0;  // used for reporting deactivation errors

    public static final List EMPTY_WATCH_LIST = Collections.emptyList();

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException
    {
        // A validation failure from one receiver is held back so the other receivers and the next
        // receiver still see the event and the stacks stay balanced; only the last such failure is
        // rethrown.
        ValidationException deferredException = null;
        // When every slot is used the arrays double from the current depth, so depth 20 gives 40.
        // The element is pushed before watches are tested so that selections see it at the top.
        if (elementStackTop+1 > elementStack.length) {
            int[] old = elementStack;
            elementStack = new int[elementStackTop * 2];
            System.arraycopy(old, 0, elementStack, 0, elementStackTop);

            old = receiverCountStack;
            receiverCountStack = new int[elementStackTop * 2];
            System.arraycopy(old, 0, receiverCountStack, 0, elementStackTop);

            old = namespaceCountStack;
            namespaceCountStack = new int[elementStackTop * 2];
            System.arraycopy(old, 0, namespaceCountStack, 0, elementStackTop);
        }

        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        namespaceCountStack[elementStackTop++] = 0;

        List pendingWatches = new ArrayList(0);

        // Each watch is tested against the path including this element. A matching watch's
        // receiver is pushed before the forwarding loop below runs, so it receives this start tag
        // too.
        for (int i=0; i<watchList.size(); i++) {
            Watch w = (Watch)watchList.get(i);
            if (notifyWatch(w, locationId)) {
                pendingWatches.add(w);
            }
        }

        activeWatchStack.push(pendingWatches);

        int size = activeReceiverStack.size();
        for (int i=0; i<size; i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            try {
                r.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException e) {
                deferredException = e;
            }
        }

        // Receivers opened at this element are the last receiverCountStack entries on the stack.
        // They are sent every ancestor namespace now on the namespace stack, since they missed
        // those earlier events; this element's own namespaces arrive later through namespace().
        for (int i=size-receiverCountStack[elementStackTop-1]; i<size; i++) {
            Receiver r = (Receiver)activeReceiverStack.get(i);
            for (int ns = 0; ns < namespaceStackTop; ns++) {
                r.namespace(namespaceStack[ns], 0);
            }
        }

        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        if (deferredException != null) {
            throw deferredException;
        }

        // Remembered because endElement carries no location, but deactivate needs one.
        lastLocationId = locationId;
    }

    /**
     * Test whether a Watch obtains a match for the current element, and if it does, activate the Watch.
     */

    private boolean notifyWatch(Watch watch, int locationId) throws XPathException {
        if (watch.getSelection().matchesElement(
                elementStack, elementStackTop, watch.getOriginDepth())) {
            // A null receiver still counts as a match, so the watch is deactivated later, but
            // nothing is opened or counted.
            Receiver newReceiver = watch.activate(locationId);
            if (newReceiver != null) {
                newReceiver.open();
                activeReceiverStack.push(newReceiver);
                receiverCountStack[elementStackTop - 1]++;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notify an attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException
    {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).attribute(nameCode, typeCode, value, locationId, properties);
        }

        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);

        lastLocationId = locationId;
    }

    /**
     * Notify a namespace.
     */

    public void namespace(int namespaceCode, int properties)
            throws XPathException
    {

        // Requires an open element. The count lets endElement drop this element's declarations
        // from the stack.
        namespaceCountStack[elementStackTop-1]++;

        if (namespaceStackTop >= namespaceStack.length) {
            int[] old = namespaceStack;
            namespaceStack = new int[namespaceStackTop * 2];
            System.arraycopy(old, 0, namespaceStack, 0, namespaceStackTop);
        }

        namespaceStack[namespaceStackTop++] = namespaceCode;

        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).namespace(namespaceCode, properties);
        }

        nextReceiver.namespace(namespaceCode, properties);
    }

    /**
     * Notify character data
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException
    {


        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).characters(chars, locationId, properties);
        }

        nextReceiver.characters(chars, locationId, properties);

        lastLocationId = locationId;
    }

    /**
     * Handle the end of an element event
     */
    public void endElement()  throws XPathException {

        // Every active receiver, including those about to be closed, gets the end tag first, so
        // its own element is complete before close.
        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).endElement();
        }

        elementStackTop--;
        // For example, with five namespaces on the stack and two declared by this element, the top
        // falls to three.
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        int count = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        // Receivers opened at this element sit on top of the stack, because inner ones were closed
        // at their own end tags, so popping count entries closes exactly them.
        for (int i=0; i<count; i++) {
            Receiver r = (Receiver)activeReceiverStack.pop();
            r.close();
        }

        List deactivate = (List)activeWatchStack.pop();
        for (int i=0; i<deactivate.size(); i++) {
            Watch w = (Watch)deactivate.get(i);
            w.deactivate(lastLocationId);
        }

        // addWatch records the depth at registration, so a watch added inside an element at depth
        // d is closed when that element ends and the depth returns to d. A watch reporting -1
        // never matches here. Decrementing i keeps the loop on the watch shifted into the removed
        // slot.
        for (int i=0; i<watchList.size(); i++) {
            Watch w = (Watch)watchList.get(i);
            if (w.getOriginDepth() == elementStackTop) {
                w.close();
                watchList.remove(i--);
            }
        }

        nextReceiver.endElement();
    }

    /**
     * Notify a comment
     */

    public void comment(CharSequence content, int locationId, int properties)
            throws XPathException
    {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).comment(content, locationId, properties);
        }

        nextReceiver.comment(content, locationId, properties);
    }

    /**
     * Notify a processing instruction
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException
    {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).processingInstruction(target, data, locationId, properties);
        }

        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    /**
     * Notify the start of element content
     */

    public void startContent() throws XPathException {

        for (int i=0; i<activeReceiverStack.size(); i++) {
            ((Receiver)activeReceiverStack.get(i)).startContent();
        }

        nextReceiver.startContent();
    }

    /**
     * Register a new Watch with this manager
     * @param watch the watch to be registered
     */

    public void addWatch(Watch watch) {
        watchList.add(watch);
        // The origin depth is the current depth; together with the check in endElement this scopes
        // the watch to the enclosing element.
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        watch.setOriginDepth(elementStackTop);
    }

    // Implement NamespaceResolver

    /**
     * Get the URI for a given namespace prefix
     * @param prefix the namespace prefix. Use "" for the no-prefix (default) namespace
     * @param useDefault true if the default namespace is to be used when the prefix is ""
     * @return the corresponding URI, "" for the null namespace, or null if there is no mapping for the prefix
     */

    public String getURIForPrefix(String prefix, boolean useDefault) {
        NamePool pool = getNamePool();
        // With useDefault false, an empty prefix always maps to no namespace.
        if (!useDefault && prefix.equals("")) {
            return "";
        }
        short prefixCode = pool.getCodeForPrefix(prefix);
        if (prefixCode == -1) {
            // prefix not found
            return null;
        }
        // Searching from the top means the innermost declaration shadows outer ones. A URI code of
        // zero is an undeclaration, which leaves the default prefix in no namespace and any other
        // prefix unbound.
        for (int p = namespaceStackTop-1; p >= 0; p--) {
            if (namespaceStack[p]>>16 == prefixCode) {
                int uriCode = namespaceStack[p] & 0xffff;
                if (uriCode == 0) {
                    if (prefixCode == 0) {
                        return "";
                    } else {
                        return null;
                    }
                }
                return getNamePool().getURIFromURICode((short)uriCode);
            }
        }
        if (prefixCode == 0) {
            // no prefix found, and the prefix is ""
            return "";
        } else {
            // no prefix found
            return null;
        }
    }


    /**
     * Return an iterator over all the prefixes declared in this namespace context
     */

    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        Set prefixes = new HashSet(5);
        IntHashSet prefixCodes = new IntHashSet(5);
        // Walking innermost first, a prefix whose nearest entry undeclares it is remembered, so
        // its outer declarations are not reported; the set removes duplicate prefixes.
        for (int p = namespaceStackTop-1; p >= 0; p--) {
            int prefixCode = namespaceStack[p]>>16;
            int uriCode = namespaceStack[p] & 0xffff;
            if (uriCode == 0) {
                prefixCodes.add(prefixCode);
            } else if (!prefixCodes.contains(prefixCode)) {
                prefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[p]));
            }
        }
        return prefixes.iterator();
    }
}
