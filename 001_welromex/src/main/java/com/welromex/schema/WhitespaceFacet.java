package com.welromex.schema;

import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;

/**
* Represents a Whitespace facet.
*/

public class WhitespaceFacet extends Facet
{
    public String getName() { return "whiteSpace"; }

    /**
     * The codes rise with strength, so checkFacetRestriction can compare them numerically to
     * detect weaker normalization.
     */
    public void setValue(String value) throws SchemaException {
        
        // 0 = preserve, 1 = replace, 2 = collapse
        if (value.equals("preserve")) {
            action = 0;
        } else if (value.equals("replace")) {
            action = 1;
        } else if (value.equals("collapse")) {
            action = 2;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    int action;

    public int getWhitespaceAction()
    {
        return action;
    }

    public void checkFacetRestriction(UserSimpleType thisType, SimpleType baseType)
            throws SchemaException, ValidationException {

        // A list type accepts only collapse, and no further checks apply to it.
        if (baseType.isListType()) {
            if (action != 2) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
            return;
        }

        if (baseType.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        }
        // A base of anySimpleType imposes no whiteSpace constraint.
        if (baseType instanceof AnySimpleType) {
            return;
        }

        int primitiveBaseType = ((AtomicType)baseType).getPrimitiveType();

        // The "whiteSpace" facet on derived types is constrained to be {collapse} (i.e.
        // COLLAPSE) unless the base type is string. This means it can only be redefined
        // if the base type is string.

        if (thisType.getFingerprint() != 513) {
            if (primitiveBaseType == 513) {
                TypeHierarchy th = thisType.getConfiguration().getTypeHierarchy();
                // The new code must be at least the base type's code. For example, replace (1)
                // over a collapse (2) base is rejected, while collapse over a replace base is
                // accepted.
                if (action < baseType.getWhitespaceAction(th)) {
                    throw new SchemaException("The whiteSpace normalization must not be " +
                        "weaker than that of the base type");
                }
            } else if (action != 2) {
                throw new SchemaException("The whiteSpace facet must be {collapse} " +
                    "unless the type is derived from string");
            }
        }
    }

    public boolean testAtomicValue(AtomicValue value)
    {
        // the whiteSpace facet places no constraint on the value
        return true;
    }

}
