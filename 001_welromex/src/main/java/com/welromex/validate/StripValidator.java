package com.welromex.validate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A validator to be used when no schema validation is required. This strips type annotations
 * from the events. Unless the host language is XQuery, the first time a type-annotated event
 * is seen, the properties record whether the stripped type was an ID or IDREFS type.
 */

public class StripValidator extends ContentValidator {

    boolean stripIdProperty = false;

    TypeHierarchy typeHierarchy;

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Under XQuery, ID and IDREFS properties are never added; other host languages record them
        // once.
        stripIdProperty = pipe.getHostLanguage() == Configuration.XQUERY;
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // XS_UNTYPED: type code of xs:untyped; ID_IDREF_CHECKED: type already stripped
        if (!stripIdProperty && typeCode != StandardNames.XS_UNTYPED && (properties & ReceiverOptions.ID_IDREF_CHECKED)==0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties |= ReceiverOptions.IS_ID;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties |= ReceiverOptions.IS_IDREF;
            }
            properties |= ReceiverOptions.ID_IDREF_CHECKED;
        }
        super.startElement(nameCode, StandardNames.XS_UNTYPED, locationId, properties);
    }

    /**
     * Get the next ContentValidator in the chain
     *
     * @return the next ContentValidator
     */
    protected ContentValidator getChildValidator() {
        return this;
    }

    /**
     * Notify an attribute. Namespace attributes (if any) must be notified before any regular attributes.
     *
     * @param nameCode     The name of the attribute
     * @param typeCode     The type of the attribute
     * @param value        The string value of the attribute
     * @param locationId   A code used to locate the attribute node in the document
     * @param properties   Properties of the attribute node
     * @throws XPathException if an error occurs
     */
    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {

        int t;

        // A type code with this bit set is passed through unchanged; any other type is replaced by
        // xs:untypedAtomic.
        if ((typeCode & NodeInfo.IS_DTD_TYPE)!=0) {
            t = typeCode;
        } else {
            t = StandardNames.XS_UNTYPED_ATOMIC;
        }

        if (!stripIdProperty && typeCode != StandardNames.XS_UNTYPED_ATOMIC && (properties & ReceiverOptions.ID_IDREF_CHECKED)==0) {
            if (typeHierarchy.isIdCode(typeCode)) {
                properties |= ReceiverOptions.IS_ID;
            } else if (typeHierarchy.isIdrefsCode(typeCode)) {
                properties |= ReceiverOptions.IS_IDREF;
            }
            properties |= ReceiverOptions.ID_IDREF_CHECKED;
        }
        nextReceiver.attribute(nameCode, t, value, locationId, properties);
    }
}
