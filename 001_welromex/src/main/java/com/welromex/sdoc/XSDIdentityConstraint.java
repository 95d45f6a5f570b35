/*
 * Builds the compiled identity constraint for an xs:unique, xs:key or xs:keyref element and checks
 * the element's children. prepareAttributes reads the name, and for a keyref also the refer
 * attribute. It then picks KeyRef, Unique or Key from the element's own fingerprint, registers the
 * object with the schema and reports a duplicate name. validate checks only the order of the
 * children: an optional annotation first, exactly one selector, then one or more fields.
 * postValidate then copies the selector and each field from the child elements into the
 * constraint, so it relies on prepareAttributes having run first.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.StandardNames;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Unique;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

 /**
  * Class representing any one of the elements xs:unique, xs:key, or xs:keyref in the
  * schema document.
  */
    public class XSDIdentityConstraint extends SchemaElement {
    /**
     * Set only by prepareAttributes. It stays null when a keyref has no refer attribute, and
     * postValidate then returns without doing anything.
     */
    private IdentityConstraint identityConstraint = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // 605: xs:keyref
        if (getFingerprint()==StandardNames.XS_KEYREF) {
            // The allowed attribute sets differ only in refer, which is permitted on xs:keyref
            // alone.
            allowAttributes(atts, new String[]{"id", "name", "refer"});
        } else {
            allowAttributes(atts, new String[]{"id", "name"});
        }

        String name = atts.getValue("", "name");
        // Stays -1 when the name is missing, and that value still reaches setFingerprint and the
        // duplicate lookup below.
        int fp = -1;
        if (name==null) {
            missingAttribute("name");
        } else {
            fp = getFingerprint(name, true);
        }

        if (getFingerprint()==StandardNames.XS_KEYREF) {
            String refer = atts.getValue("", "refer");
            if (refer==null) {
                missingAttribute("refer");
                // Returning here leaves identityConstraint null, so nothing is registered with the
                // schema for this element.
                return;
            }
            int referFP;
            try {
                referFP = getFingerprint(refer, false);
            } catch (SchemaException err) {
                // When refer cannot be resolved, a name is allocated in the pool so that a KeyRef
                // can still be built. The error is reported rather than thrown, so compilation
                // goes on.
                referFP = getNamePool().allocate("", "http://saxon.sf.net/", "_nonexistent_key_definition_");
                error(err.getMessage());
            }
            identityConstraint = new KeyRef(name, referFP);
        } else if (getFingerprint()==StandardNames.XS_UNIQUE) {
            // 628: xs:unique
            identityConstraint = new Unique(name);
        } else {
            // Any fingerprint other than keyref or unique reaches this branch and becomes a Key.
            identityConstraint = new Key(name);
        }
        PreparedSchema schema = getSchema();
        identityConstraint.setConfiguration(schema.getConfiguration());
        identityConstraint.setLocator(this);
        identityConstraint.setFingerprint(fp);

        // detect duplicate constraint
        if (schema.getIdentityConstraint(fp) != null) {
            // The lookup runs before addIdentityConstraint, so it can match only an earlier
            // constraint with the same fingerprint, never this one.
            duplicate("identity constraint", name);
        }
        processId();
        schema.addIdentityConstraint(identityConstraint);
    }

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
        // The flags record what has been seen so far, so errors depend on position. For example,
        // annotation, selector, field, field passes, while field followed by selector reports
        // mustPrecede.
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo n = (NodeInfo)kids.next();
            if (n == null) {
                break;
            }
            String local = n.getLocalPart();
            if ("annotation".equals(local)) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundSelector || foundField) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if ("selector".equals(local)) {
                if (foundField) {
                    mustPrecede("selector", "field");
                }
                if (foundSelector) {
                    duplicateElement("selector");
                }
                foundSelector = true;
            } else if ("field".equals(local)) {
                // Fields may repeat, so this branch makes no duplicate check.
                foundField = true;
            } else {
                illegalElement(n);
            }
        }
        if (!foundSelector) {
            missingChildElement("selector");
        }
        if (!foundField) {
            missingChildElement("field");
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (identityConstraint == null) {
            return;
        }

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo n = (NodeInfo)kids.next();
            if (n == null) {
                return;
            }
            String local = n.getLocalPart();
            if ("annotation".equals(local)) {
                // do nothing
            } else if ("selector".equals(local)) {
                // The cast relies on each selector and field child being an XSDFieldOrSelector,
                // and fields are added in document order.
                IdentitySelector selector = ((XSDFieldOrSelector)n).getIdentitySelector();
                identityConstraint.setSelector(selector);
            } else if ("field".equals(local)) {
                IdentityField field = ((XSDFieldOrSelector)n).getIdentityField();
                identityConstraint.addField(field);
            }
        }
    }
}
