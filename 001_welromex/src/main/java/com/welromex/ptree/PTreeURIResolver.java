package com.welromex.ptree;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.StandardURIResolver;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * A URI resolver that returns PTreeSource objects, with query parameters recognized in both
 * constructors.
 */
public class PTreeURIResolver extends StandardURIResolver {

    public PTreeURIResolver() {
        this(null);
        recognizeQueryParameters = true;
    }

    public PTreeURIResolver(Configuration config) {
        super(config);
        recognizeQueryParameters = true;
    }

    /**
     * Get a PTreeSource for a given URI reference. The actual document
     * contents are not loaded at this stage.
     * @param href the URI reference
     * @param originatingURI the URI of the file in which this URI reference appeared
     * @return a Source corresponding to the URI referenced by this URI reference
     */

    protected Source getPTreeSource(String href, String originatingURI) throws XPathException {
        URI absoluteURI;
        try {
            absoluteURI = getPlatform().makeAbsolute(href, originatingURI);
        } catch (URISyntaxException err) {
            // If the base URI is malformed, a retry through resolve happens only when expansion
            // actually changes the base. This avoids recursing on the same input.
            String b = ResolveURI.tryToExpand(originatingURI);
            if (!b.equals(originatingURI)) {
                return resolve(href, b);
            }
            throw new DynamicError("Invalid URI " + Err.wrap(href) +
                    " - base " + Err.wrap(originatingURI), err);
        }
        // Only the absolute URI is recorded here. The tree is parsed later by PTreeSource.load.
        PTreeSource pts = new PTreeSource();
        pts.setSystemId(absoluteURI.toString());
        return pts;
    }
}
