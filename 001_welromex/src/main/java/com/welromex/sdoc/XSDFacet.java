/*
 * Turns a facet element from a schema document into a Facet object. prepareAttributes checks the
 * attributes and builds the facet through makeFacet from the element's local name and its value
 * attribute, then applies the fixed flag. getFacet returns the result. isFacet tests a name
 * against the same twelve names that makeFacet accepts.
 */
package com.welromex.sdoc;

import com.welromex.schema.DigitsFacet;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.Facet;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.MaxLengthFacet;
import com.welromex.schema.MinLengthFacet;
import com.welromex.schema.PatternFacet;
import com.welromex.schema.ValueRangeFacet;
import com.welromex.schema.WhitespaceFacet;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.type.SchemaException;

/**
 * Schema elements representing a facet: length, maxlength, minlength, pattern, enumeration, whitespace, maxinclusive,
 * maxexclusive, mininclusive, minexclusive, totaldigits, fractiondigits
 */

public class XSDFacet extends AnnotationParent {

    /**
     * Stays null until prepareAttributes succeeds. If makeFacet fails, it remains null and
     * getFacet returns null.
     */
    private Facet facet = null;

    public XSDFacet() {
    }

    /**
     * Process the attribute list for the element.
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid attributes are found on the element
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Enumeration and pattern facets do not accept a fixed attribute; every other facet does.
        if (getLocalPart().equals("enumeration") || getLocalPart().equals("pattern")) {
            allowAttributes(atts, new String[]{"id", "value"});
        } else {
            allowAttributes(atts, new String[]{"fixed", "id", "value"});
        }
        String value = atts.getValue("", "value");
        if (value == null) {
            missingAttribute("value");
            // After a missing value is reported, the empty string is used so that a facet object
            // is still built.
            value = "";
        }
        try {
            facet = makeFacet(getLocalPart(), value, this);
        } catch (SchemaException err) {
            error(err.getMessage());
            // After a failure the facet stays null, and both the fixed flag and the id are
            // skipped.
            return;
        }

        String fixed = atts.getValue("", "fixed");
        boolean fixedFlag = false;
        if (fixed != null) {
            // The value is trimmed before matching. For example, " 1 " gives true and "0" gives
            // false. Any other value, such as "yes", is reported and leaves the flag false.
            fixed = fixed.trim();
            if (fixed.equals("true") || fixed.equals("1")) {
                fixedFlag = true;
            } else if (fixed.equals("false") || fixed.equals("0")) {
                fixedFlag = false;
            } else {
                invalidAttributeValue("fixed", fixed, "Must be true(1) or false(0)");
            }
        }
        // With no fixed attribute, the facet is marked not fixed.
        facet.setFixed(fixedFlag);
        processId();
    }

    public Facet getFacet() {
        return facet;
    }

    /**
     * The names are matched exactly and are case-sensitive. For example, "whitespace" in lower
     * case returns false.
     */
    protected static boolean isFacet(String name) {
        if ("enumeration".equals(name)) return true;
        if ("length".equals(name)) return true;
        if ("pattern".equals(name)) return true;
        if ("maxExclusive".equals(name)) return true;
        if ("minExclusive".equals(name)) return true;
        if ("maxInclusive".equals(name)) return true;
        if ("minInclusive".equals(name)) return true;
        if ("maxLength".equals(name)) return true;
        if ("minLength".equals(name)) return true;
        if ("whiteSpace".equals(name)) return true;
        if ("totalDigits".equals(name)) return true;
        if ("fractionDigits".equals(name)) return true;
        return false;
    }

    /**
     * Return the facet object corresponding to a particular type of facet and value
     *
     * @param name  the name of the facet, for example "length" for element xs:length
     * @param value the value of the facet, for example 2 for length=2
     * @param e     the schema element representing the facet in the schema.
     *              This is used for namespace resolution
     * @return a Facet object representing the facet
     * @throws net.sf.saxon.type.SchemaException
     *          if the name of the facet is incorrect
     */

    private static Facet makeFacet(String name, String value, SchemaElement e) throws SchemaException {
        // The name is compared exactly, and each branch stores the raw value string on a new
        // facet. The four range facets share ValueRangeFacet and the two digit facets share
        // DigitsFacet; they differ only in the constant passed to the constructor. An enumeration
        // also gets a resolver for the namespaces in scope on the element, so prefixes in its
        // value can be resolved.
        if (name.equals("pattern")) {
            PatternFacet facet = new PatternFacet(e.getConfiguration());
            facet.setValue(value);
            return facet;
        } else if (name.equals("enumeration")) {
            EnumerationFacet facet = new EnumerationFacet();
            facet.setValue(value);
            facet.setNamespaceContext(new InscopeNamespaceResolver(e));
            return facet;
        } else if (name.equals("length")) {
            LengthFacet facet = new LengthFacet();
            facet.setValue(value);
            return facet;
        } else if (name.equals("minLength")) {
            MinLengthFacet facet = new MinLengthFacet();
            facet.setValue(value);
            return facet;
        } else if (name.equals("maxLength")) {
            MaxLengthFacet facet = new MaxLengthFacet();
            facet.setValue(value);
            return facet;
        } else if (name.equals("minInclusive")) {
            ValueRangeFacet facet = new ValueRangeFacet(ValueRangeFacet.MIN_INCLUSIVE);
            facet.setValue(value);
            return facet;
        } else if (name.equals("maxInclusive")) {
            ValueRangeFacet facet = new ValueRangeFacet(ValueRangeFacet.MAX_INCLUSIVE);
            facet.setValue(value);
            return facet;
        } else if (name.equals("minExclusive")) {
            ValueRangeFacet facet = new ValueRangeFacet(ValueRangeFacet.MIN_EXCLUSIVE);
            facet.setValue(value);
            return facet;
        } else if (name.equals("maxExclusive")) {
            ValueRangeFacet facet = new ValueRangeFacet(ValueRangeFacet.MAX_EXCLUSIVE);
            facet.setValue(value);
            return facet;
        } else if (name.equals("totalDigits")) {
            DigitsFacet facet = new DigitsFacet(DigitsFacet.TOTAL_DIGITS);
            facet.setValue(value);
            return facet;
        } else if (name.equals("fractionDigits")) {
            DigitsFacet facet = new DigitsFacet(DigitsFacet.FRACTION_DIGITS);
            facet.setValue(value);
            return facet;
        } else if (name.equals("whiteSpace")) {
            WhitespaceFacet facet = new WhitespaceFacet();
            facet.setValue(value);
            return facet;
        } else {
            // prepareAttributes catches this exception and reports its message through error.
            throw new SchemaException("Unknown facet: " + name);
        }
    }

}
