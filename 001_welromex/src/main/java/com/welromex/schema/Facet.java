package com.welromex.schema;

import java.io.IOException;
import java.io.Serializable;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
 * A <b>Facet</b> is a constraining facet of a user-defined simple type: length, pattern,
 * enumeration, a value range, digits or whitespace. Subclasses supply the name and the tests.
 */

public abstract class Facet implements SerializableSchemaComponent, Serializable {

    protected String value;
    /**
     * A facet is not fixed until setFixed(true) is called.
     */
    private boolean fixed = false;

    /**
     * Get the name of the facet, as used in the schema, for example "maxLength"
     */

    public abstract String getName();

    /**
     * Get the value of the facet as written in the schema
     */

    public String getValue() {
        return value;
    }

    /**
     * Set the value of the facet as written in the schema
     */

    public void setValue(String value) throws SchemaException {
        this.value = value;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Get the value of the facet as a long; used for the facets whose value is an integer
     */

    public long toLong() throws SchemaException, ValidationException {
        try {
            // Surrounding whitespace is ignored, so " 5 " gives 5. A value that is not an integer,
            // or that lies outside the range of long, is reported as a SchemaException.
            return Long.parseLong(getValue().trim());
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet is not an integer");
        }
    }

    /**
     * Ask whether the facet applies to a list value as a whole (true) or to each of its items
     */

    public boolean appliesToWholeList() {
        // By default a facet is tested against each item of a list. Facets that constrain the list
        // as a whole override this.
        return false;
    }

    /**
     * Check that the facet is allowed on a type derived by restriction from the given base type
     */

    public abstract void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, ValidationException, UnresolvedReferenceException;

    /**
     * Ask whether this facet is introduced on the restriction step from the given base type,
     * that is, whether it is not a facet the base type already has
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        // A base that is not a UserSimpleType is never searched, so every facet counts as newly
        // introduced on it.
        if (base instanceof UserSimpleType) {
            java.util.Iterator iter = ((UserSimpleType)base).getFacets(getName());
            while (iter.hasNext()) {
                // Compared by identity: a different facet object with the same name and value
                // still counts as newly introduced.
                if (iter.next() == this) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Test whether an atomic value satisfies the facet
     */

    public abstract boolean testAtomicValue(AtomicValue value);

    /**
     * Test whether a length (of a string, binary value or list) satisfies the facet. Facets that
     * do not constrain length accept every length.
     */

    public boolean testLength(int length) {
        return true;
    }

    public void serialize(SchemaSerializer out) throws IOException {
        // The name is written before the value, so reading code must take them in that order.
        out.emitString(getName());
        out.emitString(getValue());
    }

    public int getComponentTypeCode() {
        return FACET;
    }
}
