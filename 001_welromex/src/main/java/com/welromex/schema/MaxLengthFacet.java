package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MaxLength facet
*/

public class MaxLengthFacet extends LengthFacet {

   /**
     * Get the name of the facet
     */

   public String getName() {
     // Reuses requiredLength from LengthFacet as the upper bound.
     return "maxLength";
   }

    /**
    * Check that the subclass ensures facet restriction
    * @param restriction The proposed sub-type
    * @param base The proposed super-type
    * @throws SchemaException if the subclass is not a valid restriction of the superclass
    * @throws ValidationException for example if the facet value doesn't match the base type
    */

    public void checkFacetRestriction(UserSimpleType restriction, SimpleType base) throws SchemaException, ValidationException {
        // Only checked against user-defined bases; the restriction's own minLength and length are
        // not compared here.
        if (base instanceof UserSimpleType) {
            // The maxLength facet must be consistent with the length, minLength and maxLength
            // facets of the base type
            UserSimpleType baseType = (UserSimpleType)base;
            Facet length = baseType.getFacet("length");
            if (length != null) {
                // With a base length, maxLength must equal it exactly, e.g. base length 4 allows
                // only maxLength 4.
                if (requiredLength != length.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet conflicts with the length of the base type");
                }
            }
            Facet minLength = baseType.getFacet("minLength");
            if (minLength != null) {
                if (requiredLength < minLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is shorter " +
                            "than the minLength of the base type");
                }
            }
            Facet maxLength = baseType.getFacet("maxLength");
            if (maxLength != null) {
                // A restriction may only narrow the base maxLength, never widen it.
                if (requiredLength > maxLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the maxLength facet is longer than " +
                            "the maxLength of the base type");
                }
            }
        }
    }

    /**
     * Test a length against this constraint
     * @param length The length to be tested
     * @return true if the test is satisfied
     */

    public boolean testLength(int length) {
        // Inclusive bound: a length equal to requiredLength passes, e.g. with maxLength 5 a length
        // of 5 conforms.
        return (length <= requiredLength);
    }

}
