/*
 * Builds a Notation from an xs:notation element's attributes. All the work happens in
 * prepareAttributes, and getNotation returns the result. At least one of public or system must be
 * present, and having both gives a warning.
 */
package com.welromex.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Helper class to hold information about an xs:notation element in the schema document.
 */

public class XSDNotation extends AnnotationParent {

    private Notation notation;


    public void prepareAttributes() throws SchemaException {
        notation = new Notation(getSchema(), this);

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "name", "public", "system"});

        processId();

        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // A missing name is replaced by one built from hashCode, for example
            // "unnamed-notation-12345", so the notation still has a name.
            name = "unnamed-notation-" + hashCode();
        }
        notation.setName(name);

        int fp = -1;
        if (name != null) {
            try {
                fp = getFingerprint(name, true);
            } catch (SchemaException err) {
                error(err.getMessage());
                // A name that cannot be resolved still gets a fingerprint, the standard
                // invalid-name value, after the error is reported.
                fp = StandardNames.XS_INVALID_NAME;
            }
            notation.setFingerprint(fp);
        }

        String uri = atts.getValue("", "public");
        if (uri != null) {
            notation.setNotationPublicId(uri);
        }
        String systemUri = atts.getValue("", "system");
        if (systemUri != null) {
            notation.setNotationSystemId(systemUri);
        }
        // Example: only system="a.dtd" passes silently, neither attribute gives an error, and both
        // give a warning.
        if (uri==null && systemUri==null) {
            error("A notation must have either a public identifier or a system identifier");
        }
        if (uri!=null && systemUri!=null) {
            warning(
                    "For compatibility, a notation should not have both a public identifier and a system identifier");
        }
    }

    /**
     * Get the constructed notation object
     *
     * @return the notation declaration constructed by this element
     */

    public Notation getNotation() {
        return notation;
    }

    // everything is done in the prepareAttributes() method.
}
