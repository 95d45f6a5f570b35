package com.welromex.schema;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.IntegerValue;

/**
 * Saxon implementation of xs:totalDigits and xs:fractionDigits facet
 */
// (Does references to "the base type" mean the base primitive type or the immediate base type? Let's assume immediate
// base type for the moment.)
public class DigitsFacet extends Facet {

    /**
     * Facet kinds passed to the constructor; every branch below tests the facet field against one
     * of these two codes.
     */
    public static final int TOTAL_DIGITS = 0;
    public static final int FRACTION_DIGITS = 1;

    private int facet;  // TOTAL_DIGITS or FRACTION_DIGITS
    private int requiredValue;

    public DigitsFacet(int facet) {
        this.facet = facet;
    }

    public String getName() {
        switch (facet) {
            case TOTAL_DIGITS:
                return "totalDigits";
            case FRACTION_DIGITS:
                return "fractionDigits";
        }
        return null;
    }

    public String getValue() {
        return requiredValue + "";
    }

    /**
     * Parses the facet value and checks its range: totalDigits must be at least 1 and
     * fractionDigits at least 0. Text that is not a decimal int, such as "2.0" or "", is rejected.
     */
    public void setValue(String value) throws SchemaException {
        try {
            requiredValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SchemaException("Value of " + getName() + " facet must be an integer");
        }
        switch (facet) {
            case TOTAL_DIGITS:
                if (requiredValue <= 0) {
                    throw new SchemaException("Value of totalDigits must be greater than zero");
                }
            // Execution falls into this case after the totalDigits check. That is harmless here,
            // because any value that passed "greater than zero" also passes "not negative".
            case FRACTION_DIGITS:
                if (requiredValue < 0) {
                    throw new SchemaException("Value of fractionDigits must not be negative");
                }
        }
    }

    /**
     * Check that this facet is consistent with the other facets in the type,
     * @param st the type being defined
     * @param base the base type from which it is derived
     * @throws net.sf.saxon.type.SchemaException if the facet's value is illegal
     * @throws net.sf.saxon.type.ValidationException if the base type is invalid
     */

    public void checkFacetRestriction(UserSimpleType st, SimpleType base)
            throws SchemaException, ValidationException {
        if (!base.isAtomicType()) {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " +
                    st.getDescription());
        }
        int baseType = ((AtomicType)base).getPrimitiveType();
        // 532 = xs:integer, 515 = xs:decimal
        if (baseType != 532 &&
                baseType != 515) {
            throw new SchemaException("The " + getName() +
                    " facet is not allowed on a type derived from the type " +
                    base.getDescription());
        }
        if (facet == FRACTION_DIGITS) {
            if (baseType == 532 && requiredValue != 0) {
                throw new SchemaException("The fractionDigits facet on an integer type must be zero");
            }
            Facet totalFacet = st.getFacet("totalDigits");
            // fractionDigits may equal totalDigits (for example 3 and 3) but may not exceed it.
            if (totalFacet != null && totalFacet.toLong() < requiredValue) {
                throw new SchemaException("The fractionDigits facet exceeds the totalDigits");
            }
            if (base instanceof UserSimpleType) {
                DigitsFacet facet0 = (DigitsFacet)((UserSimpleType)base).getFacet("fractionDigits");
                if (facet0 != null) {
                    // A restriction may only tighten the limit, so 2 under a base value of 4 is
                    // accepted and 5 is rejected.
                    if (requiredValue > facet0.requiredValue) {
                        throw new SchemaException("The fractionDigits facet must not exceed the value on the base type");
                    }
                    if (facet0.isFixed() && requiredValue != facet0.requiredValue) {
                        throw new SchemaException("The fractionDigits facet is fixed in the base type and cannot be varied");
                    }
                }
            }
        }

        if (facet == TOTAL_DIGITS) {
            if (base instanceof UserSimpleType) {
                DigitsFacet facet0 = (DigitsFacet)((UserSimpleType)base).getFacet("totalDigits");
                if (facet0 != null) {
                    if (requiredValue > facet0.requiredValue) {
                        throw new SchemaException("The totalDigits facet must not exceed the value on the base type");
                    }
                    if (facet0.isFixed() && requiredValue != facet0.requiredValue) {
                        throw new SchemaException("The totalDigits facet is fixed in the base type and cannot be varied");
                    }
                }
            }
        }
    }

    /**
     * Test whether an atomic value conforms to a facet in this attribute type.
     * @param val the atomic value to be tested
     * @return true if the value conforms, false if not
     */

    public boolean testAtomicValue(AtomicValue val) {
        if (!(val instanceof DecimalValue || val instanceof IntegerValue)) {
            // non-numeric values never satisfy the facet
            return false;
        }

        // Counts digits from the canonical lexical form after dropping any sign. "-0.25" becomes
        // "0.25", which gives 2 fraction digits; the leading zero is not counted, so the total is
        // 2.
        String s = val.getStringValue();
        if (s.charAt(0) == '-') {
            s = s.substring(1);
        }
        int posDot = s.indexOf('.');
        int digitsBeforeDot;
        int fractionDigits;
        if (posDot < 0) {
            digitsBeforeDot = s.length();
            // A lone leading zero contributes no digit, so "0" counts as 0 total digits and "120"
            // counts as 3.
            if (s.charAt(0) == '0') digitsBeforeDot--;
            fractionDigits = 0;
        } else {
            digitsBeforeDot = posDot;
            // With "12.345", the dot is at position 2, so the fraction digits are 6 - 2 - 1 = 3.
            fractionDigits = s.length() - digitsBeforeDot - 1;
            if (s.charAt(0) == '0') digitsBeforeDot--;
        }
        // totalDigits limits integer-part digits plus fraction digits, while fractionDigits limits
        // only the digits after the dot.
        if (facet == TOTAL_DIGITS) {
            return (digitsBeforeDot + fractionDigits <= requiredValue);
        } else {
            return (fractionDigits <= requiredValue);
        }
    }

    // Note: there is no isEnumerationBound() or toEnumeration() method

}
