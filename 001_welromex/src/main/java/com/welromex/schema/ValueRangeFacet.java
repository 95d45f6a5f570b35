package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
* Class to handle min/maxInclusive and min/maxExclusive facets.
*/

public class ValueRangeFacet extends Facet  
{

    /**
     * These four codes are the only values the switches in getName and testAtomicValue recognise.
     * Any other code makes getName return null and testAtomicValue return false.
     */
    public static final int MIN_INCLUSIVE = 0;
    public static final int MAX_INCLUSIVE = 1;
    public static final int MIN_EXCLUSIVE = 2;
    public static final int MAX_EXCLUSIVE = 3;

    /**
    * Construct the object, reporting the type of facet to be handled
    * @param facet the type of facet to be handled, one of MIN_INCLUSIVE, MAX_INCLUSIVE,
    *  MIN_EXCLUSIVE or MAX_EXCLUSIVE
    */
    public ValueRangeFacet(int facet)
    {
        this.facet = facet;
    }

    public String getName()
    {
        switch(facet)
        {
            case MIN_INCLUSIVE: return "minInclusive";
            case MAX_INCLUSIVE: return "maxInclusive";
            case MIN_EXCLUSIVE: return "minExclusive";
            case MAX_EXCLUSIVE: return "maxExclusive";
        }

        // we should never get here!
        return null;
    }

    /**
    * Get the value for the facet, as a string.
    * @return the string value of the required value
    */
    public String getValue()
    {
        return requiredValue.getStringValue();
    }

    /**
    * Set the required value of the facet. It is held in string form, but will be converted to
    * a typed value when applied to an actual atomic type.
    * @param value the value as written in the schema
    * @throws SchemaException
    */
    public void setValue(String value) throws SchemaException
    {
        requiredValue = StringValue.makeStringValue(value);
    }


    /**
    * Check that this facet is consistent with a new value range facet being applied to the same
    * simple type.
    * @param baseType Base Type: There is no need to check this type is consistent with the value
    * space, as this is already done by callers.
    */
    public void checkFacetRestriction(UserSimpleType thisType, SimpleType baseType)
            throws SchemaException, ValidationException
    {

        // range facets are only available on atomic types

        if (!baseType.isAtomicType())
        {
            throw new SchemaException("The " + getName() + " facet is not available on the non-atomic type " + baseType.getDescription());
        }

        // The exclusive/inclusive clash counts only when both facets are introduced on this same
        // derivation step. A facet inherited from a more remote base type does not count.
        boolean thisTypeDecl = isNewlyIntroduced(baseType);

        if (thisTypeDecl)
        {
            Facet otherFacet;
            if (facet == MAX_EXCLUSIVE)
            {
                // Check that there is no maxInclusive facet on the user type for the same base type as this.
                // We first have to check that it is "newly-introduced" in that context, since the
                // maxInclusive facet found may have been declared on a more remote base type.

                otherFacet = thisType.getFacet("maxInclusive");
                if (otherFacet != null && otherFacet.isNewlyIntroduced(baseType)) {
                    throw new SchemaException("Cannot specify both maxExclusive" + 
                            " and maxInclusive facets on the same type");
                }
            }
            if (facet == MIN_EXCLUSIVE)
            {
                // Check that there is no minInclusive facet on the user type for the same base type as this.
                otherFacet = thisType.getFacet("minInclusive");
                if (otherFacet != null && otherFacet.isNewlyIntroduced(baseType)) {
                    throw new SchemaException("Cannot specify both minExclusive " + 
                            "and minInclusive facets on the same type");
                }
            }
        }

        // the primitive type of the base type must be ordered

        int primitiveType;
        // The ordering test needs the primitive type, which user-defined and built-in atomic types
        // expose through different classes. Any other representation is an internal error, not a
        // schema error.
        if (baseType instanceof UserAtomicType) {
            primitiveType = ((UserAtomicType)baseType).getPrimitiveType();
        } else {
            if (!(baseType instanceof BuiltInAtomicType)) {
                throw new IllegalStateException("Unknown Atomic Type representation: " + baseType.getClass());
            }
            primitiveType = ((BuiltInAtomicType)baseType).getPrimitiveType();
        }
        // fingerprints of the primitive types that have an ordering
        boolean ordered = (primitiveType == 532 ||
                primitiveType == 517 ||
                primitiveType == 516 ||
                primitiveType == 515 ||
                primitiveType == 518 ||
                primitiveType == 521 ||
                primitiveType == 519 ||
                primitiveType == 520 ||
                primitiveType == 523 ||
                primitiveType == 522 ||
                primitiveType == 526 ||
                primitiveType == 524 ||
                primitiveType == 525 ||
                primitiveType == 634 ||
                primitiveType == 633);

        if (!ordered) {
            throw new SchemaException("The " + getName() + " facet is not allowed on the unordered type " +
                    baseType.getDescription());
        }

        Configuration config = thisType.getConfiguration();
        // The value must be converted to the base type's primitive type before the comparisons
        // below, which compare typed values. A value that cannot be converted is reported here as
        // a schema error.
        convertToTargetType(baseType, config);

        // Only the max facets compare themselves against the min facets, so each min/max pair is
        // tested once, from the max side.
        if (facet == MAX_EXCLUSIVE) {

            // Report the error if the maxExclusive facet is <= any minInclusive or minExclusive facet
            // in the same atomic type definition.

            ValueRangeFacet otherFacet = (ValueRangeFacet) thisType.getFacet("minExclusive");
            if (otherFacet != null) {
                // The other facet may not have been processed yet, so it is converted here. The
                // call does nothing if it already was.
                otherFacet.convertToTargetType(baseType, config);
                if (requiredValue.getSchemaComparable().compareTo(
                        otherFacet.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxExclusive facet is less than or equal to minExclusive");
                }
            }
            otherFacet = (ValueRangeFacet) thisType.getFacet("minInclusive");
            if (otherFacet != null) {
                otherFacet.convertToTargetType(baseType, config);
                if (requiredValue.getSchemaComparable().compareTo(
                        otherFacet.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxExclusive facet is less than or equal to minInclusive");
                }
            }

        } else if (facet == MAX_INCLUSIVE) {

            // Report if the maxInclusive facet is <= to any minExclusive facet in the same
            // atomic type definition, or if it < any minInclusive facet in the same type def.

            ValueRangeFacet otherFacet = (ValueRangeFacet) thisType.getFacet("minExclusive");
            if (otherFacet != null) {
                otherFacet.convertToTargetType(baseType, config);
                if (requiredValue.getSchemaComparable().compareTo(
                        otherFacet.requiredValue.getSchemaComparable()) <= 0) {
                    throw new SchemaException("maxInclusive facet is less than or equal to minExclusive");
                }
            }
            otherFacet = (ValueRangeFacet) thisType.getFacet("minInclusive");
            if (otherFacet != null) {
                otherFacet.convertToTargetType(baseType, config);
                // Equality is allowed here, unlike the other three checks: minInclusive 5 with
                // maxInclusive 5 admits exactly the value 5.
                if (requiredValue.getSchemaComparable().compareTo(
                        otherFacet.requiredValue.getSchemaComparable()) < 0) {
                    throw new SchemaException("maxInclusive facet is less than or equal to minInclusive");
                }
            }
        }

        // Finally, rerun validation of the value of this facet against the base type.
        // This checks that the value is within the value space of the base type,
        // including its own range facets.

        if (baseType instanceof UserSimpleType) {

            // Checking against the base type's own facets stops a restriction from widening the
            // range. For example, a base maxInclusive of 10 rejects a derived maxInclusive of 12.
            ValidationException problem =
                    ((UserAtomicType)baseType).checkAgainstFacets(requiredValue, null);

            //  The value of an exclusive facet fails the base type's facet of the same name
            //  when the two values are equal; this is not a problem, so it is allowed.

            if (problem != null) {
                // A base maxExclusive of 10 rejects the value 10 itself, yet a derived
                // maxExclusive of 10 admits exactly the same values. So equality with the
                // same-named base facet is forgiven, and any other failure still stands.
                if (getName().endsWith("Exclusive")) {
                    Facet equivFacet = ((UserSimpleType)baseType).getFacet(getName());
                    if (equivFacet != null) {
                        ((ValueRangeFacet)equivFacet).convertToTargetType(baseType, config);
                        if (requiredValue.getSchemaComparable().compareTo(
                              ((ValueRangeFacet)equivFacet).requiredValue.getSchemaComparable()) == 0) {
                            problem = null;
                        }
                    }
                }
                if (problem != null) {
                    throw new SchemaException("In a type derived by restriction, the " + getName() +
                        " facet is not a valid value of the base type");
                }
            }
        }  else {

            // for a built-in type, integer values are checked against the range of the type

            boolean valid = true;
            // Built-in types have no facet objects to check against, so only integer values get a
            // range check. A non-integer value passes here with valid left true.
            if (requiredValue instanceof Int64Value) {
                valid = IntegerValue.checkRange(((Int64Value)requiredValue).longValue(), (BuiltInAtomicType)baseType);
            } else if (requiredValue instanceof BigIntegerValue) {
                valid = IntegerValue.checkBigRange(((BigIntegerValue)requiredValue).asBigInteger(), (BuiltInAtomicType)baseType);
            }
            if (!valid) {
                throw new SchemaException("The value of the " + getName() +
                    " facet is out of range for the base type");
            }
        }
    }

    protected void convertToTargetType(SimpleType baseType, Configuration config) throws SchemaException {
        XPathContext context = config.getConversionContext();
        // Conversion happens once, and later calls reuse the typed value, including calls made
        // while checking other facets. Nothing in this class resets the flag, so the facet keeps
        // the type it was first converted to.
        if (!isConverted) {
            ItemType atomicTypeRequired = ((AtomicType)baseType).getPrimitiveItemType();
            ConversionResult convertedValue = requiredValue.convert(
                        (AtomicType)atomicTypeRequired, true, context);
            // A failed conversion comes back as a ValidationFailure rather than as an
            // exception. It must be caught here before it replaces the string value.
            if (convertedValue instanceof ValidationFailure) {
                String badval = Err.wrap(requiredValue.getStringValue(), Err.VALUE);
                throw new SchemaException("The value " + badval + " of the " + getName() +
                    " facet is not valid for the type " + baseType.getDescription() + ". " +
                    ((ValidationFailure)convertedValue).getMessage());
            }
            requiredValue = (AtomicValue)convertedValue;
            isConverted = true;
        }
    }

    /**
    * Test if a particular item value satisfies this particular facet
    * @param value the atomicValue that is being validated
	* @return true if there is a match
    */
    public boolean testAtomicValue(AtomicValue value)
    {
        // The required value must already be typed, and only convertToTargetType does that. Using
        // a facet before checkFacetRestriction has run is treated as a programming error.
        if (!isConverted) {
            throw new AssertionError("Value used in facet has not been converted to required type");
        }
        int comparison;

        Comparable supplied = value.getSchemaComparable();
        Comparable required = requiredValue.getSchemaComparable();
        // A null comparable, or a MIN_VALUE result, means the two values cannot be compared. In
        // that case the value fails every range facet rather than passing it.
        if (supplied == null || required == null) {
            return false;     // the value can't be compared
        } else {
            comparison = supplied.compareTo(required);
            if (comparison == Integer.MIN_VALUE) {
                return false;
            }
        }
        
        switch(facet)
        {
            case MIN_INCLUSIVE: return (comparison >= 0);
            case MAX_INCLUSIVE: return (comparison <= 0);
            case MIN_EXCLUSIVE: return (comparison > 0);
            case MAX_EXCLUSIVE: return (comparison < 0);
        }

        return false;       // should never occur
    }

	boolean isConverted = false;          // set to true once the required value is converted to the final data type
	int facet;									// identifies the type of facet
	AtomicValue requiredValue;					// converted to a typed value when the facet is checked against its base type

}
