package com.welromex.schema;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* MinLength facet
*/

public class MinLengthFacet extends LengthFacet {

   /**
     * Get the name of the facet
     */

   public String getName() {
     // Reuses requiredLength from LengthFacet as the lower bound.
     return "minLength";
   }

    /**
    * Check that the subclass ensures facet restriction
    * @param restriction The proposed sub-type
    * @param base The proposed super-type
    * @throws SchemaException if the subclass is not a valid restriction of the superclass
    * @throws ValidationException for example if the facet value doesn't match the base type
    */

    public void checkFacetRestriction(UserSimpleType restriction, SimpleType base) throws SchemaException, ValidationException {

        // This check runs even when the base is built-in: the restriction's own maxLength must not
        // be below this minLength.
        Facet maxLength = restriction.getFacet("maxLength");
        if (maxLength != null) {
            if (maxLength.toLong() < requiredLength) {
                throw new SchemaException("The minLength facet exceeds the maxLength");
            }
        }

        if (base instanceof UserSimpleType) {
            // The minLength facet must be consistent with the length, minLength and maxLength
            // facets of the base type
            UserSimpleType baseType = (UserSimpleType)base;
            Facet length = baseType.getFacet("length");
            if (length != null) {
                if (requiredLength != length.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet conflicts with the length of the base type");
                }
            }
            Facet minLength = baseType.getFacet("minLength");
            if (minLength != null) {
                // A restriction may only raise the base minLength, e.g. base minLength 2 allows 3
                // but not 1.
                if (requiredLength < minLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is shorter " +
                            "than the minLength of the base type");
                }
            }
            Facet maxLength2 = baseType.getFacet("maxLength");
            if (maxLength2 != null) {
                if (requiredLength > maxLength2.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the minLength facet is longer than " +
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
        // Inclusive bound: with minLength 3, a length of 3 conforms.
        return (length >= requiredLength);
    }

}
