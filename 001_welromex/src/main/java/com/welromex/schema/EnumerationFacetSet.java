package com.welromex.schema;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * Represents a set of enumeration facets coalesced into a single operation
 */

public class EnumerationFacetSet extends Facet {

    /**
     * The allowed values, keyed by their schema comparable form, so two values match only if
     * they compare equal as typed values.
     */
    HashMap allowedValues = new HashMap(20);

    /**
     * Get the lexical name of the facet, for example "maxInclusive"
      *
     * @return the name of the facet
     */

    public String getName() {
        return "enumeration";
    }


    /**
     * Add an allowed value for this facet
     * @param val the allowed value (an atomic value belonging to the base type)
     */

    public void addEnumerationValue(AtomicValue val) {
        // Adding the same value twice leaves a single entry.
        allowedValues.put(val.getSchemaComparable(), val);
    }

    /**
     * Get the value of the facet as a single string, typically for display
     * @return the values of the facet as a comma-separated list
     */

    /*@NotNull*/
    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(80);
        Iterator iterator = allowedValues.values().iterator();
        while (iterator.hasNext()) {
            AtomicValue av = (AtomicValue)iterator.next();
            sb.append(av.getStringValue());
            sb.append(", ");
        }
        // This drops the trailing ", ". With an empty set the length would become -2, so the
        // method assumes there is at least one value.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    /**
     * Check whether this Facet is consistent with a given base type; this does nothing
     *
     * @param Ost the current Type
     * @param Bst the base type
     */

    public void checkFacetRestriction(UserSimpleType Ost, SimpleType Bst) {
        // no checks
    }

    /**
     * Say whether this Facet can be used for a range of values covering a whole list item
     *
     * @return true if this facet applies to the list as a whole
     */

    public boolean appliesToWholeList() {
        // An enumeration constrains a list value as a whole, not each of its items.
        return true;
    }

    /**
     * Test whether an atomic value is one of the allowed values
     *
     * @param value the value to test
     * @return true if the value is one of the allowed values
     */

    public boolean testAtomicValue(AtomicValue value) {
        // This is the only place enumeration membership is tested; EnumerationFacet always answers
        // true.
        return allowedValues.containsKey(value.getSchemaComparable());
    }

}
