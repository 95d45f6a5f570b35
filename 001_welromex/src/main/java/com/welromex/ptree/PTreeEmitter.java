/*
 * Collects Saxon tree-building events in a TinyBuilder and, when the emitter is closed, writes the
 * finished tree through PTreeWriter to the emitter's output stream as a binary PTree. Each event
 * method passes its arguments straight to the same builder, so nothing is written until close. The
 * pipeline configuration is shared by the builder and the emitter, and startDocument opens the
 * builder before any content reaches it.
 */
package com.welromex.ptree;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.Emitter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.tinytree.TinyDocumentImpl;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

public class PTreeEmitter extends Emitter {

    private TinyBuilder builder = new TinyBuilder();

    /**
     * The builder gets the same pipeline configuration as the emitter, so both work against one
     * name pool and configuration.
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        builder.setPipelineConfiguration(pipe);
        super.setPipelineConfiguration(pipe);
    }

    /**
     * The result is stored by the superclass first, so makeWriter can set up output from it.
     */
    public void setStreamResult(StreamResult streamResult) throws XPathException {
        super.setStreamResult(streamResult);
        makeWriter();
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        builder.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        builder.characters(chars, locationId, properties);
    }

    /**
     * Only here is the tree turned into bytes: the builder's root is taken as a TinyDocumentImpl
     * and its underlying tree is written. Any IOException from the writer is rethrown as a
     * DynamicError so callers deal only with XPathException.
     */
    public void close() throws XPathException {
        TinyDocumentImpl treeRoot = (TinyDocumentImpl)builder.getCurrentRoot();
        PTreeWriter ptw = new PTreeWriter();
        try {
            ptw.writeTree(treeRoot.getTree(), new DataOutputStream(getOutputStream()));
        } catch (IOException err) {
            throw new DynamicError(err);
        }
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        builder.comment(chars, locationId, properties);
    }

    public void endDocument() throws XPathException {
        builder.endDocument();
    }

    public void endElement() throws XPathException {
        builder.endElement();
    }

    public void namespace(int namespaceCode, int properties)
            throws XPathException {
        builder.namespace(namespaceCode, properties);
    }

    public void open() throws XPathException {
        builder.open();
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        builder.processingInstruction(target, data, locationId, properties);
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    /**
     * Opening the builder here means callers need not call open themselves before the first
     * document event.
     */
    public void startDocument(int properties) throws XPathException {
        open();
        builder.startDocument(properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        builder.startElement(nameCode, typeCode, locationId, properties);
    }

}
