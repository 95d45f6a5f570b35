package com.welromex.sdoc;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * An implementation of SchemaURIResolver that wraps a DOMLS LSResourceResolver,
 * which the user can use to provide schemaLocation when validating one or more
 * schema documents.
 */
public class LSSchemaResolver implements SchemaURIResolver {

    /**
     * Receives one resolveResource call per schemaLocation, with the XML Schema namespace as the
     * resource type.
     */
    private LSResourceResolver resourceResolver;

    public LSSchemaResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    /*
     * Resolve an array of schemaLocation URIs
     * @return an array of source objects, in the same sequence
     */
    public Source[] resolve(String namespace, String baseURI, String[] schemaLocations) throws XPathException {

        // A slot stays null when the resolver returns null for that location, so callers must
        // allow null entries.
        Source[] sources = new Source[schemaLocations.length];

        for(int i = 0; i < schemaLocations.length; i++) {
            // The public ID argument is always null. The target namespace and base URI are passed
            // through unchanged.
            LSInput resourceResolverInput = resourceResolver.resolveResource(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                    namespace,
                    null,
                    schemaLocations[i],
                    baseURI);
            if(resourceResolverInput != null) {
                // Only the byteStream, characterStream, systemId, and publicId of the LSInput are used.
                StreamSource schemaSource = new StreamSource();
                schemaSource.setInputStream(resourceResolverInput.getByteStream());
                schemaSource.setReader(resourceResolverInput.getCharacterStream());
                schemaSource.setSystemId(resourceResolverInput.getSystemId());
                schemaSource.setPublicId(resourceResolverInput.getPublicId());

                // If the LSInput gives no system ID, one is derived by resolving the location
                // against the base URI. For example, base file:/a/main.xsd with location b.xsd
                // gives file:/a/b.xsd.
                if(schemaSource.getSystemId() == null) {
                    try {                        
                        // A null baseURI throws NullPointerException here rather than
                        // URISyntaxException, so it is not caught.
                        schemaSource.setSystemId((new URI(baseURI)).resolve(schemaLocations[i]).toString());
                    } catch (URISyntaxException ex) {
                        // baseURI was not a proper URI, so just use it as the system ID.
                        schemaSource.setSystemId(baseURI);
                    }
                }

                sources[i] = schemaSource;
            }
        }

        return sources;
    }
}
