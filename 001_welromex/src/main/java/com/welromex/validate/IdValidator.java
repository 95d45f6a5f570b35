package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* This class checks all the id-related constraints:
* ID values are unique, IDREF/IDREFS values have matching ID values.
* It acts primarily as a filter on attribute nodes, and secondarily as a
 * filter on element content when elements have an ID-related simple type.
 */

public class IdValidator extends ProxyReceiver {

    private ConstraintChecker constraintChecker;
    private HashSet idValues = new HashSet(100);
    private HashSet unresolvedRefs = new HashSet(100);
    private int currentElementType = -1;
    private FastStringBuffer buffer = new FastStringBuffer(100);
    // Used to event-stream the content of the character nodes while it is being validated.
    private IntToIntHashMap typeCache = new IntToIntHashMap(20);
    private int textLocationId = 0;

    public IdValidator() {
        // Replaces the map built by the field initializer; it must be set up this way because
        // classifyType treats -1 as a cache miss.
        typeCache = new IntToIntHashMap(20);
        typeCache.setDefaultValue(-1);
    }

    /**
     * Set the constraint checker to which error are to be reported.
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Notify the start of an element.
     * @exception ValidationException The document is invalid according to schema rules
     * @exception XPathException for other failures
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        int classification = classifyType(typeCode);
        // Only an element with ID, IDREF or IDREFS content has its text collected; the test in
        // characters() relies on these codes being above zero.
        if (classification == StandardNames.XS_ID ||
                classification == StandardNames.XS_IDREF ||
                classification == StandardNames.XS_IDREFS) {
            currentElementType = classification;
            buffer.setLength(0);
        } else {
            // Also reset in endElement(), so mixed content after a nested child end tag is not
            // collected.
            currentElementType = -1;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Notify character data.
     * @exception ValidationException The document is invalid according to schema rules
     * @exception XPathException for other failures
     */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        if (currentElementType > 0) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        textLocationId = locationId;
    }

    public void endElement() throws XPathException {
        if (currentElementType > 0) {
            checkValue(currentElementType, buffer, textLocationId);
        }
        currentElementType = -1;
        nextReceiver.endElement();
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. Namespaces and attributes may be intermingled.
     * @param nameCode integer name code for the attribute name
     * @param typeCode integer representing the attribute type, as a valid type annotation
     * @param value the attribute value
     * @param locationId the actual location in the source document
     * @param properties bit-fields of properties
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId,
                          int properties)
            throws XPathException {
        checkValue(typeCode, value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /*
    Map the supplied type to ID (560), IDREF (561) or IDREFS (562) if it is, or is derived
    from, one of these types; any other type maps to 630. Results for user-defined types
    are cached.
    */

    private int classifyType(int typeFingerprint) {
        switch (typeFingerprint) {
            case StandardNames.XS_ID:
                return StandardNames.XS_ID;
            case StandardNames.XS_IDREF:
                return StandardNames.XS_IDREF;
            case StandardNames.XS_IDREFS:
                return StandardNames.XS_IDREFS;
            default: {
                // Built-in types below 1023 other than the three ID types are never ID-related, so
                // they are not cached.
                if (typeFingerprint < 1023) {
                    return StandardNames.XS_UNTYPED;
                }
                int cached = typeCache.get(typeFingerprint);
                if (cached == -1) {
                    SchemaType st = getConfiguration().getSchemaType(typeFingerprint);
                    int base;
                    if (st == null) {
                        base = StandardNames.XS_UNTYPED;
                    } else {
                        base = st.getBaseType().getFingerprint();
                        // Recurses up the base types; e.g. a user type derived from a user type
                        // derived from IDREF caches 561 for both.
                        base = classifyType(base);
                    }
                    typeCache.put(typeFingerprint, base);
                    return base;
                } else {
                    return cached;
                }
            }
        }
    }

    /**
     * Check an attribute or element value against the schema rules
     * @exception ValidationException The document is invalid according to schema rules
     * @exception XPathException for other failures
     */


    private void checkValue(int typeCode, CharSequence value, int locationId)
            throws XPathException {
        // Attribute type codes may carry bits above the fingerprint; masking keeps the cache keyed
        // by fingerprint alone.
        int classification = classifyType(typeCode & NamePool.FP_MASK);
        if (classification == StandardNames.XS_ID) {
            String s = Whitespace.trimWhitespace(value).toString();
            if (idValues.contains(s)) {
                ValidationException e = new ValidationException("ID value '" + s + "' is not unique");
                int lang = getPipelineConfiguration().getHostLanguage();
                if (lang == Configuration.XSLT) {
                    e.setErrorCode("XTTE1555");
                } else if (lang == Configuration.XQUERY) {
                    e.setErrorCode("XQDY0027");
                }
                e.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(e, locationId);
                // Thrown even if the listener returns, so a duplicate ID always stops the
                // pipeline.
                throw e;
            } else {
                idValues.add(s);
                // An ID that arrives after a reference to it resolves that reference, so forward
                // references are allowed.
                unresolvedRefs.remove(s);
            }
        } else if (classification == StandardNames.XS_IDREF) {
            String s = Whitespace.trimWhitespace(value).toString();
            if (!idValues.contains(s)) {
                unresolvedRefs.add(s);
            }
        } else if (classification == StandardNames.XS_IDREFS) {
            // Split on whitespace by StringTokenizer, so surrounding spaces need no trimming; an
            // empty value adds no references.
            String s = value.toString();
            StringTokenizer st = new StringTokenizer(s);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (!idValues.contains(token)) {
                    unresolvedRefs.add(token);
                }
            }
        }

    }

    /**
     * Notify the end of the file
     * @exception ValidationException The document is invalid according to schema rules
     * @exception XPathException for other failures
     */

    public void close() throws XPathException {
        if (!unresolvedRefs.isEmpty()) {
            int numberOfRefs = unresolvedRefs.size();
            String their = " is one";
            String values = "value";
            if (numberOfRefs != 1) {
                Numberer_en nb = new Numberer_en();
                their = " are " + nb.toWords(numberOfRefs, 1);
                values = "values";
            }
            StringBuffer buff = new StringBuffer("There" + their + " IDREF " + values + " with no corresponding ID");
            // At most ten values are listed; with 12 unresolved references the message gives the
            // count in words and ten of them, in HashSet order.
            if (numberOfRefs > 10) {
                buff.append(". First ten:");
            } else {
                buff.append(':');
            }
            int count = 0;
            for (Iterator iter = unresolvedRefs.iterator(); iter.hasNext();) {
                buff.append("\n    ");
                buff.append((String)iter.next());
                if (++count >= 10) {
                    break;
                }
            }
            ValidationException e = new ValidationException(buff.toString());
            // reported as a fatal error even if a non-fatal error reporter is invoked
            int lang = getPipelineConfiguration().getHostLanguage();
            if (lang == Configuration.XSLT) {
                e.setErrorCode("XTTE1555");
            } else if (lang == Configuration.XQUERY) {
                e.setErrorCode("XQDY0027");
            }
            e.setConstraintReference(1, "cvc-id", "1");
            reportValidationError(e, 0);
            throw e;
        } else {
            // The downstream receiver is closed only when every reference resolved; on failure the
            // exception propagates without closing it.
            nextReceiver.close();
        }
    }

    /**
     * Report a validity error. Note that this method throws an exception if the error
     * is to be fatal; if the error is non-fatal, the method returns normally.
     * @param err The exception holding details of the error
     * @param locationId An integer that can be used to identify the location of the error
     * @throws ValidationException if the error is to be treated as fatal
     */

    protected void reportValidationError(ValidationException err, int locationId)
            throws ValidationException {
        // The checker is marked invalid before reporting, so the flag is set even if the listener
        // throws.
        constraintChecker.setInvalid(true);
        PipelineConfiguration pipe = getPipelineConfiguration();
        err.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.fatalError(err);    // always non-recoverable
            err.setHasBeenReported();
        } catch (TransformerException tex) {
            err.setHasBeenReported();
            if (tex instanceof ValidationException) {
                throw (ValidationException)tex;
            } else if (tex.getException() instanceof ValidationException) {
                throw (ValidationException)tex.getException();
            } else {
                throw new ValidationException(tex);
            }
        }
    }


}
