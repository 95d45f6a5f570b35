package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
* Length facet
*/

public class LengthFacet extends Facet {

   /**
    * Holds the facet value; always non-negative when set through setIntegerValue or setValue.
    * Subclasses reuse it as the min or max bound.
    */
   int requiredLength;

    /**
     * Get the name of the facet
     */

   public String getName() {
     return "length";
   }

    /**
     * Get the value of the facet, as a string
     */

   public String getValue() {
      // Concatenation with the empty string gives the decimal form, e.g. 5 becomes "5".
      return "" + requiredLength;
   }

    /**
     * For numeric facets, get the value as a long
     */

    public long toLong() {
        return requiredLength;
    }

    /**
     * Set the value of the length facet
    * @param length The required length
    */

   public void setIntegerValue(int length) {
      if (length<0) {
        throw new IllegalArgumentException("length facet < 0");
      }
      requiredLength = length;
   }

    /**
     * Set the value of a facet (from its lexical form)
     */

    public void setValue(String value) throws SchemaException {
        try {
            // Values outside the int range also fail here and are reported as "not an integer".
            requiredLength = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " is not an integer");
        }
        // Zero is accepted even though the message says "positive".
        if (requiredLength < 0) {
            throw new SchemaException("Value of " + getName() + " facet " + Err.wrap(value, Err.VALUE) + " must be a positive integer");
        }
    }

    /**
    * Check that the subclass ensures facet restriction
    * @param restriction The proposed sub-type
    * @param base The proposed super-type
    * @throws net.sf.saxon.type.SchemaException if the subclass is not a valid restriction of the superclass
    * @throws net.sf.saxon.type.ValidationException for example if the facet value doesn't match the base type
    */

    public void checkFacetRestriction(UserSimpleType restriction, SimpleType base) throws SchemaException, ValidationException {
        // Base-type facets are checked only when the base is user-defined; built-in bases skip
        // straight to the checks on the restriction itself.
        if (base instanceof UserSimpleType) {
            // A length facet in the base type must not be changed by the restriction
            UserSimpleType baseType = (UserSimpleType)base;
            Facet sub = baseType.getFacet("length");
            if (sub != null) {
                if (requiredLength != ((LengthFacet)sub).requiredLength) {
                    throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
                }
            }
            Facet minLength = baseType.getFacet("minLength");
            if (minLength != null) {
                // The length must lie within the base's [minLength, maxLength], e.g. length 5
                // passes against minLength 3 and maxLength 8.
                if (requiredLength < minLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
                }
                // A fixed bound in the base pins the length to exactly that value.
                if (minLength.isFixed() && requiredLength != minLength.toLong()) {
                    throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                }
            }
            Facet maxLength = baseType.getFacet("maxLength");
            if (maxLength != null) {
                if (requiredLength > maxLength.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
                }
                if (maxLength.isFixed() && requiredLength != maxLength.toLong()) {
                    throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
            
        }
        // NOW RE-CHECK THIS TYPE AGAINST ITS BASE, FROM THE SUBTYPE'S POINT OF VIEW

       Facet maxLength = restriction.getFacet("minLength");
       if (maxLength != null) {
           if (maxLength.toLong() > requiredLength) {
               throw new SchemaException("The minLength facet is longer than the length facet");
           }
       }

       // Apply "step-down" rules: it's ok for length and minLength to be present in a derived type so long as
       // the base type has the same minLength and no length. If it has a length, however, fail.

       if (maxLength != null) {
           // there is a minLength in the subtype
           long subLength = maxLength.toLong();
           // Walks up the chain of user-defined base types looking for an ancestor with the same
           // minLength and no length facet; stops at the first built-in type.
           boolean valid = false;
           SchemaType sub = base;
           while (sub instanceof UserSimpleType) {
               Facet baseMinLength = ((UserSimpleType)sub).getFacet("minLength");
               if (baseMinLength != null &&
                       baseMinLength.toLong() == subLength) {
                   if (((UserSimpleType)sub).getFacet("length") == null) {
                       valid = true;
                       break;
                   }
               }
               // When no such ancestor is found before a built-in type is reached, the loop ends
               // with valid still false and the restriction is rejected.
               sub = sub.getBaseType();
           }
           if (!valid) {
               throw new SchemaException("A type cannot have both a length and a minLength facet unless " +
                       " it is derived from a type having the same minLength and no length facet");
           }
       }


        // The same step-down rule is then applied to maxLength, walking the base chain for an
        // equal maxLength with no length facet.
        maxLength = restriction.getFacet("maxLength");
        if (maxLength != null) {
            if (maxLength.toLong() < requiredLength) {
               throw new SchemaException("The maxLength facet is shorter than the length facet");
           }

           // Apply "step-down" rules: it's ok for length and maxLength to be present in a derived type so long as
           // the base type has the same maxLength and no length. If it has a length, however, fail.

           // there is a maxLength in the subtype
           long subLength = maxLength.toLong();
           boolean valid = false;
           SchemaType sub = base;
           while (sub instanceof UserSimpleType) {
               Facet baseMaxLength = ((UserSimpleType)sub).getFacet("maxLength");
               if (baseMaxLength != null &&
                       baseMaxLength.toLong() == subLength) {
                   if (((UserSimpleType)sub).getFacet("length") == null) {
                       valid = true;
                       break;
                   }
               }
               sub = sub.getBaseType();
           }
           if (!valid) {
               throw new SchemaException("A type cannot have both a length and a maxLength facet unless " +
                       " it is derived from a type having the same maxLength and no length facet");
           }
       }
    }

    /**
     * Test if a value conforms to this facet
     * @param value The atomic value to be tested
     * @return true if the value conforms
     */

    public boolean testAtomicValue(AtomicValue value) {
        try {
            if (value instanceof StringValue) {
                return testLength(((StringValue)value).getStringLength());
            }
            if (value instanceof AnyURIValue) {
                // anyURI lengths are measured on the string form, in characters.
                StringValue val2 = (StringValue)value.convert(BuiltInAtomicType.STRING, null);
                return testLength(val2.getStringLength());
            }
            if (value instanceof HexBinaryValue) {
                // Binary values are measured in octets, e.g. hex "0A1B" has length 2.
                return testLength(((HexBinaryValue)value).getLengthInOctets());
            }
            if (value instanceof Base64BinaryValue) {
                return testLength(((Base64BinaryValue)value).getLengthInOctets());
            }
            if (value instanceof QualifiedNameValue) {
                // Lengths are not checked for QName and NOTATION values; they always conform.
                return true;
            }
            // Any other atomic type signals a programming error, because the length facet should
            // not have been allowed on it.
            throw new AssertionError("Length facet found on unexpected type");
        } catch (XPathException err) {
            // A failed conversion counts as non-conformance instead of propagating the error.
            return false;
        }
    }

    /**
     * Test a length against this constraint
     * @param length The length to be tested
     * @return true if the test is satisfied
     */

    public boolean testLength(int length) {
        return (length == requiredLength);
    }

}
