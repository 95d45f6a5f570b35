/*
 * Reads the xsi: attributes of each start tag from a StartTagBuffer, which must hold that tag's
 * attributes when startElement arrives. Schema location hints trigger schema loading, with each
 * hinted namespace sealed after its location is processed. The xsi:type and xsi:nil values are
 * resolved and handed, with the buffer as namespace resolver, to a following ValidationStack
 * before the event is forwarded. The handler remembers the namespace of every element and
 * attribute it has passed on, and reports a location hint for a namespace that has already been
 * used. It also overrides the type annotation of the xsi: attribute events themselves.
 */
package com.welromex.validate;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.PreparedSchema;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.Name10Checker;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.StringValue;

/**
* This class handles the xsi: attributes on an element start tag. It loads the schemas named in
* xsi:schemaLocation and xsi:noNamespaceSchemaLocation, and passes the values of xsi:type and
* xsi:nil to the ValidationStack.
*/

public class XSIAttributeHandler extends ProxyReceiver {


    /**
     * Doubles as the namespace resolver for xsi:type QNames and for the ValidationStack.
     */
    private StartTagBuffer startTagBuffer;
    /**
     * URIs of all element and attribute names seen so far, with "" for no namespace; it grows for
     * the whole life of the handler.
     */
    private Set namespacesEncountered;

    /**
    * Create the XSIAttributeHandler.
    * @param startTagBuffer the buffer holding the attributes of the current start tag
    * @param outputter the ValidationStack that receives the events
     */

    public XSIAttributeHandler(StartTagBuffer startTagBuffer, ValidationStack outputter) {
        this.startTagBuffer = startTagBuffer;
        namespacesEncountered = new HashSet(10);
        setUnderlyingReceiver(outputter);
    }

    /**
    * startElement event: process the xsi: attributes and pass the event on to the next filter
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {

        // Starts false for each element, so the nilled flag set on the stack never carries over
        // from a previous element.
        boolean nillable = false;

        if (startTagBuffer.hasAttributes()) {
            // xsi:noNamespaceSchemaLocation
            String localFileUri = startTagBuffer.getAttribute(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION);
            if (localFileUri != null) {
                // The no-namespace hint is an error once any no-namespace name has been seen; in
                // warning mode the schema is still loaded.
                if (namespacesEncountered.contains("")) {
                    reportValidationError("xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute", locationId);
                }
                loadSchema(localFileUri, "");
            }

            // xsi:schemaLocation
            String locns = startTagBuffer.getAttribute(StandardNames.XSI_SCHEMA_LOCATION);
            if (locns != null) {
                // Tokens alternate namespace and location, so "urn:a a.xsd urn:b b.xsd" loads
                // a.xsd for urn:a and b.xsd for urn:b; a trailing namespace with no location is
                // only checked, not loaded.
                StringTokenizer st = new StringTokenizer(locns);
                String namespace = null;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (namespace == null) {
                        namespace = s;
                        if (namespacesEncountered.contains(namespace)) {
                            reportValidationError("xsi:schemaLocation namespace " +
                                Err.wrap(namespace) +
                                " has already appeared earlier in the instance document", locationId);
                        }
                    } else {
                        loadSchema(s, namespace);
                        namespace = null;
                    }
                }

                // seal the namespaces

                st = new StringTokenizer(locns);
                // A second pass seals each namespace that had a location, after all loads in the
                // attribute are done; an unpaired trailing namespace is not sealed.
                String namespaceToSeal = null;
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (namespaceToSeal == null) {
                        namespaceToSeal = s;
                    } else {
                        getConfiguration().sealNamespace(namespaceToSeal);
                        namespaceToSeal = null;
                    }
                }
            }

            // xsi:type
            String typeName = startTagBuffer.getAttribute(StandardNames.XSI_TYPE);
            if (typeName != null) {
                Configuration config = getConfiguration();
                // The QName is resolved against the start tag's in-scope namespaces, and the
                // fingerprint bits are used to look the type up.
                int typeNameCode = config.getNamePool().allocateLexicalQName(
                                         typeName, true, startTagBuffer, config.getNameChecker());
                SchemaType type = config.getSchemaType(typeNameCode & NamePool.FP_MASK);
                // In warning mode the report returns, and the ValidationStack is given a null
                // type.
                if (type == null) {
                    reportValidationError("Unknown type " + Err.wrap(typeName) +
                            " specified in xsi:type attribute", locationId);
                }
                if (getUnderlyingReceiver() instanceof ValidationStack) {
                    ((ValidationStack)getUnderlyingReceiver()).setXSIType(type);
                }
            }

            // xsi:nil
            String nill = startTagBuffer.getAttribute(StandardNames.XSI_NIL);
            if (nill != null) {
                // The value is parsed by the xs:boolean rules; only a TRUE result marks the
                // element nilled, and an invalid value in warning mode leaves it unmarked.
                ConversionResult trueOrFalse = StringValue.convertStringToBuiltInType(
                                        nill, BuiltInAtomicType.BOOLEAN, Name10Checker.getInstance());
                if (trueOrFalse instanceof ValidationFailure) {
                    reportValidationError(
                        "The value of xsi:nil must be a boolean", locationId);
                }
                if (trueOrFalse == BooleanValue.TRUE) {
                    nillable = true;
                }
            }
        }

        // pass the namespace context and the xsi:nil setting to the ValidationStack

        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack)nextReceiver).setNamespaceResolver(startTagBuffer);
            ((ValidationStack)nextReceiver).setIsNilled(nillable);
        }

        // The element's own namespace is recorded only after its hints are checked, so a root
        // element can carry a hint for its own namespace.
        namespacesEncountered.add(getNamePool().getURI(nameCode));

        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
    * attribute event: record the attribute's namespace and pass the event on
    */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {

        // override the type annotation on the xsi:noNamespaceSchemaLocation, xsi:schemaLocation,
        // xsi:type and xsi:nil attributes

        int fp = (nameCode & NamePool.FP_MASK);
        // The xsi: attributes always get their built-in types, whatever annotation arrived.
        if (fp==StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {
            typeCode = StandardNames.XS_ANY_URI;
        } else if (fp==StandardNames.XSI_SCHEMA_LOCATION) {
            typeCode = StandardNames.XSI_SCHEMA_LOCATION_TYPE;
        } else if (fp==StandardNames.XSI_TYPE) {
            typeCode = StandardNames.XS_QNAME;
        } else if (fp==StandardNames.XSI_NIL) {
            typeCode = StandardNames.XS_BOOLEAN;
        }
        // Names with zero in the bits above the low twenty are recorded under "" for no namespace;
        // others record the pool URI.
        if (nameCode>>20 != 0) {
            namespacesEncountered.add(getNamePool().getURI(nameCode));
        } else {
            namespacesEncountered.add("");
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Report a validation error detected on this element
     * @param message the error message
     * @param locationId location of the startElement event
     * @exception net.sf.saxon.trans.XPathException if the error is fatal
     */

    private void reportValidationError(String message, int locationId) throws XPathException {
        ValidationException err = new ValidationException(message);

        PipelineConfiguration pipe = getPipelineConfiguration(); 
        err.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        ErrorListener listener = pipe.getErrorListener();
        if (listener==null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // Unlike the ValidationStack version, warning mode alone decides, and no flag or
            // comment is produced; on the warning path this returns and the caller continues.
            if (pipe.getConfiguration().isValidationWarnings()) {
                listener.error(err);
            } else {
                listener.fatalError(err);
                err.setHasBeenReported();
                throw err;
            }
        } catch (TransformerException err2) {
            err.setHasBeenReported();
            if (err2 instanceof ValidationException) {
                throw (ValidationException)err2;
            } else if (err2.getException() instanceof ValidationException) {
                throw (ValidationException)err2.getException();
            } else {
                throw new ValidationException(err2);
            }
        }
    }

    /**
     * Load a schema dynamically
     * @param locns the schema location
     * @param targetNamespace the target namespace, an empty string representing "no namespace"
     */

    private void loadSchema(String locns, String targetNamespace) throws XPathException {
        PreparedSchema ps = ((SchemaAwareConfiguration)getConfiguration()).getSchema(targetNamespace);
        // A surrogate schema counts as not loaded, so only a real schema for the namespace stops a
        // reload.
        if (ps != null && !(ps instanceof SchemaAwareConfiguration.SurrogateSchema)) {
            // a schema for this namespace is already loaded
            return;
        }
        String location = locns.trim();
        // The instance document's system id is passed with the trimmed location when the schema is
        // read.
        String instanceDoc = getSystemId();
        PipelineConfiguration pipe = null; 
        try {
            pipe = getPipelineConfiguration();
            ((SchemaAwareConfiguration)pipe.getConfiguration())
                .readSchema(pipe, instanceDoc, location, targetNamespace);
        } catch (SchemaException err) {
            // A schema that fails to load produces two warnings and validation goes on without it;
            // only a failing listener turns into an error.
            try {
                pipe.getErrorListener().warning(err);
                pipe.getErrorListener().warning(new SchemaException(
                        "Validation will continue without the schema at " + locns));
            } catch (TransformerException err2) {
                throw DynamicError.makeDynamicError(err2);
            }
        }
    }

}
