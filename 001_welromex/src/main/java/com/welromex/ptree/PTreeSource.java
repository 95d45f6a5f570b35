package com.welromex.ptree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * Holds only a system ID. Nothing is read until load is called.
 */
public class PTreeSource implements Source {

    private String systemId;

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Build a tree from this Source
     *
     * @param config the configuration to use when building the tree
     * @return the constructed document
     * @throws net.sf.saxon.trans.XPathException if the PTree cannot be read
     */
    public DocumentInfo load(Configuration config) throws XPathException {
        try {
            // The system ID must be an absolute URL, and each call to load opens and reads it
            // again.
            InputStream stream = new URL(systemId).openStream();
            DataInputStream data = new DataInputStream(new BufferedInputStream(stream));
            PTreeReader reader = new PTreeReader();
            DocumentInfo doc = reader.readTree(data, systemId, config);
            doc.setSystemId(systemId);
            return doc;
        } catch (IOException err) {
            throw new DynamicError(err);
        }
    }
}
