package com.welromex.sdoc;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
* The class is to resolve schemaLocation attributes. The logic is that we use the URIResolver if available,
* and if this returns null (or is not available) we fall back to the systemURIResolver
*/

public class StandardSchemaResolver implements SchemaURIResolver {

    private SchemaAwareConfiguration config;
    private final static StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];

    /**
     * Create a SchemaURIResolver. The URIResolver is obtained from the Configuration each time
     * a resolution is requested, so it can be changed after this object is created.
    */

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Make schema document sources available for all namespaces included in the import
     * declarations of this schema document.
     * @param targetNamespace  this may be the string "##any". This seems to dispense with any need for user
     *     input when handling imports. On the other hand, it means that you can't hold different versions of
     *     a namespace in the configuration cache.
     * @param baseURI The base URI to be used when resolving the relative URI
     * @param locations The set of locations (physical URIs) given, or empty if none were given
     * @return a set of Sources. return null or a zero-length array if the target namespace is already known
     *     unless you need to force a reload (e.g. because the source differs from the previous source
     *     given for the same namespace)
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        try {
            if (config.isSchemaAvailable(targetNamespace)) {
                // A namespace already loaded gives an empty array, so nothing is reloaded; "##any"
                // is passed to the same check.
                return EMPTY_SOURCE_ARRAY;
            }

            URIResolver appResolver = config.getURIResolver();
            Source[] sources = new Source[locations.length];
            for (int i=0; i<locations.length; i++) {
                // The application resolver is tried first for each location; a null from it falls
                // through to the system resolver.
                if (appResolver!=null) {
                    sources[i] = appResolver.resolve(locations[i], baseURI);
                }
                if (sources[i]==null) {
                    sources[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);
                }
            }
            return sources;
        } catch (TransformerException err) {
            // TransformerException from either resolver is wrapped, so callers see only
            // XPathException.
            throw DynamicError.makeDynamicError(err);
        }
    }


}
