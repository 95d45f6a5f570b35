package com.welromex.schema;

import java.io.Serializable;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
* This class is an abstract implementation of the SchemaType interface, for types
* defined in a schema.
*/

public abstract class SchemaTypeImpl extends SchemaStructure
    implements Serializable, SchemaType {

    protected int finalProhibitions = 0;  // derivations forbidden via the "final" attribute
    private String localName = null;
    private TypeReference baseTypeReference;
    private int containingDeclarationName = -1;
    private boolean containingDeclarationIsElement = true;
    private NamePool namePool = null;
    /**
     * Derivation codes are bit values (restriction 1, extension 2, union 4, list 8), so they can
     * be masked against finalProhibitions.
     */
    private int derivation = SchemaType.DERIVATION_RESTRICTION;
    private int nameCode = -1;  // -1 means not initialized

    /**
     * Test whether this is an external type. Always false for this class.
     */

    public boolean isExternalType() {
        return false;
    }

    /**
     * Return the fingerprint representing this type within the namepool, or -1 if the
     * type has no name code.
     */

    public int getFingerprint() {
        if (nameCode == -1) {
             return -1;
        } else {
            // The low 20 bits of the name code are the fingerprint; the prefix bits above them are
            // dropped. For example, 0x300042 gives 0x42.
            return nameCode & NamePool.FP_MASK;
        }
    }

    /**
     * Return the namecode representing this type within the namepool, or -1 if none
     * has been set.
     */

    public int getNameCode() {
        return nameCode;
    }

    /**
     * Test whether this is an anonymous type
     */

    public boolean isAnonymousType() {
        // A type with no name code passes fingerprint -1 to the name pool.
        return getNamePool().getURI(getFingerprint()).equals("http://ns.welromex.com/anonymous-type");
    }

    /**
    * Set the name code of the type.
    */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }

    public TypeReference getBaseTypeReference() {
        return baseTypeReference;
    }

    /**
     * Returns the fingerprint of the type from which this type is derived
     * @return the fingerprint, or -1 if there is no base type
     */

    public int getBaseTypeFingerprint() {
        if (baseTypeReference != null) {
            return baseTypeReference.getFingerprint();
        } else {
            return -1;
        }
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * Returns the display name of the type, as held in the namepool
     * @return the type name
     */

    public String getDisplayName() {
        // Requires setNamePool to have been called first, otherwise a NullPointerException
        // results.
        return namePool.getDisplayName(nameCode);
    }

    /**
     * Return true if this type is a complex type
     */

    public final boolean isComplexType() {
        return !isSimpleType();
    }

    /**
     * Get the area affected by a block attribute.
     */

    public int getBlock() {
    	return 0;
    }

    /**
     * Get the namepool
     */

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Set the namepool
     */

    public void setNamePool(NamePool pool) {
        namePool = pool;
    }


    /**
     * Get the base type (for a derived type)
     */

    public SchemaType getBaseType() throws UnresolvedReferenceException {
        if (baseTypeReference==null) {
            // With no explicit base type, use anySimpleType for simple types and anyType otherwise
            return (isSimpleType() ? (SchemaType)AnySimpleType.getInstance() : AnyType.getInstance());
        }
        return (SchemaType)baseTypeReference.getTarget();
    }

    /**
     * Set the reference to the base type
     */

    public void setBaseTypeReference(TypeReference reference) throws SchemaException {
        this.baseTypeReference = reference;
    }

    /**
     * Get the derivation method: 1 for restriction, 2 for extension, 4 for union,
     * 8 for list.
     */

    public int getDerivationMethod() {
        return derivation;
    }

    /**
    * Check whether this type can be derived using a particular mechanism
    * @param derivation the derivation method (extension, restriction, etc)
    * @return true if the "final" property does not prohibit this derivation method
    */

    public boolean allowsDerivation(int derivation) {
        // A derivation is allowed only if none of its bits are set in finalProhibitions. For
        // example, final=3 blocks both restriction (1) and extension (2).
        return (finalProhibitions & derivation) == 0;
    }

    /**
    * Set the derivation method by name
    * @param deriv - one of "restriction", "union", "list" or "extension"
    */

    public void setDerivationMethodName(String deriv) throws SchemaException {
        if (deriv.equals("restriction")) {
            derivation = SchemaType.DERIVATION_RESTRICTION;
        } else if (deriv.equals("union")) {
            derivation = SchemaType.DERIVATION_UNION;
        } else if (deriv.equals("list")) {
            derivation = SchemaType.DERIVATION_LIST;
        } else if (deriv.equals("extension")) {
            derivation = SchemaType.DERIVATION_EXTENSION;
        } else {
            throw new SchemaException("Unknown derivation method: " + deriv);
        }
    }

    /**
    * Set the derivation method
    * @param deriv - 1 for restriction, 2 for extension, 4 for union, 8 for list
    */

    public void setDerivationMethod(int deriv) {
        derivation = deriv;
    }

    /**
    * Set the value of the final property
    * @param value - a set of flags, each set bit indicating a derivation method that
    *     is disallowed.
    */

    public void setFinalProhibitions(int value) {
        finalProhibitions = value;
    }

    /**
     * Check that this type is validly derived from a given type
     *
     * @param type the given (base) type
     * @param block the types of derivation that are disallowed
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType type, int block)
            throws SchemaException {
        // The cast means a subclass that is not a ComplexType gets a ClassCastException unless it
        // overrides this method.
        UserComplexType.checkTypeDerivation((ComplexType)this, type, block);
    }

    /**
    * Set the containing declaration, used to describe a type that has no name.
    * @param name the name of the containing element or attribute
    * @param isElement true if the container is an element, false if it is an attribute
    */

    public void setContainingDeclaration(int name, boolean isElement) {
        containingDeclarationName = name;
        containingDeclarationIsElement = isElement;
    }

    public String getDescription() {
        int nc = getFingerprint();
        NamePool pool = getNamePool();
        // The URI is compared by reference (==), not by equals, so it matches only when the pool
        // returns the same String instance.
        if (nc==-1 || pool.getURI(nc)=="http://ns.welromex.com/anonymous-type") {
            if (containingDeclarationName != -1) {
                return "of " + (containingDeclarationIsElement ? "element " : "attribute ")
                            + pool.getDisplayName(containingDeclarationName);
            } else {
                return "defined at line " + getLineNumber() + " of " + getSystemId();
            }
        } else {
            return pool.getDisplayName(nc);
        }
    }

    public int getContainingDeclarationName() {
        return containingDeclarationName;
    }

    public boolean containingDeclarationIsElement() {
        return containingDeclarationIsElement;
    }

    /**
     * Test whether this SchemaType object represents the same schema type as another SchemaType.
     * @param other the other type
     */

    public boolean isSameType(SchemaType other) {
        if (this == other) {
            return true;
        }
        if (other instanceof SchemaTypeImpl) {
            SchemaTypeImpl o = (SchemaTypeImpl)other;
            // Types with the same name are treated as the same type only when they are defined at
            // the same place. getSystemId must not be null here.
            return getFingerprint() == o.getFingerprint()
                       && getLineNumber()==o.getLineNumber()
                       && getColumnNumber()==o.getColumnNumber()
                       && getSystemId().equals(o.getSystemId());
        } else {
            return this.getFingerprint() == other.getFingerprint();
        }
    }

    


}
