package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
* AttributeUse denotes an attribute reference.
 * An attribute reference appears within a complex type. It contains a reference to
 * an attribute declaration, together with constraints on the usage of the attribute
 * (use, default and fixed values).
*/

public final class AttributeUse extends SimpleComponentReference implements UserSchemaComponent {

    /**
     * The flag holds one of OPTIONAL, PROHIBITED or REQUIRED; any other value is reported by
     * getUse as "optional".
     */
    private short useFlag = OPTIONAL;
    /**
     * A null fixed value means this reference sets none; getUnderlyingFixedValue then falls back
     * to the declaration.
     */
    private Value fixedValue = null;
    private String defaultValue = null;
    /**
     * The namespace context used to check the fixed and default values against the attribute's
     * type, so QName-valued constraints resolve.
     */
    private NamespaceResolver namespaceResolver;

    public static final short OPTIONAL = 3;
    public static final short PROHIBITED = 4;
    public static final short REQUIRED = 5;

    /**
    * Construct an Attribute Use
    */

    public AttributeUse(PreparedSchema schema) {
        setConfiguration(schema.getConfiguration());
        // Symbol space in which the referenced attribute declaration is looked up.
        symbolSpace = SymbolSpace.ATTRIBUTE;
    }

    /**
    * Get the Attribute Declaration to which this reference applies. This may be a local
    * declaration within the complex type definition, or a global declaration
    */

    public AttributeDecl getAttributeDeclaration() throws UnresolvedReferenceException {
        return (AttributeDecl)getTarget();
    }

    /**
     * Get the name of the attribute (using the standard Saxon display-name convention)
     * @return the display name of the attribute
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(getFingerprint());
    }

    /**
    * Get the value of the use attribute - optional, required, or prohibited
    */

    public String getUse() {
        switch(useFlag) {
            case AttributeUse.OPTIONAL:
                return "optional";
            case AttributeUse.PROHIBITED:
                return "prohibited";
            case AttributeUse.REQUIRED:
                return "required";
        }
        // Any value of the flag other than the three constants is treated as optional.
        return "optional";
    }

    /**
    * Get the default value specified on this attribute use. This does not consult
    * the attribute declaration; use getUnderlyingDefaultValue for that.
    */

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the underlying default value: the default value specified on this attribute use,
     * or if there is none, the default value of the attribute declaration.
     * @return the underlying default value, or null if there is none
     */

    public String getUnderlyingDefaultValue() {
        // A default on the reference takes precedence; the declaration's default is consulted only
        // when none is given here.
        if (defaultValue==null) {
            AttributeDecl decl = (AttributeDecl)getTarget();
            if (decl != null) {
                return decl.getDefaultValue();
            } else {
                return null;
            }
        } else {
            return defaultValue;
        }
    }

    /**
    * Get the fixed value; if null, there is no fixed value
    */

    public Value getFixedValue() {
        return fixedValue;
    }

    /**
    * Get the underlyng fixed value. This returns the fixed value specified on this AttributeUse,
    * or if there is none, that specified in the attribute declaration to which this AttributeUse
    * refers. If there is no fixed value, it returns null.
    */

    public Value getUnderlyingFixedValue() {
        // A fixed value on the reference takes precedence over the declaration's fixed value.
        if (fixedValue==null) {
            AttributeDecl decl = (AttributeDecl)getTarget();
            if (decl != null) {
                return decl.getFixedValue();
            } else {
                return null;
            }
        } else
            return fixedValue;
    }

    /**
    * Set the NamespaceResolver. This is used to hold the namespace context of the attribute declaration
     * so that fixed and default values can be validated against the attribute's type.
    */

    public void setNamespaceResolver(NamespaceResolver scheme) {
        this.namespaceResolver = scheme;
    }

    /**
    * Check that the value of the attribute matches the constraint imposed by a fixed value,
    * if there is one. If neither the AttributeUse nor the attribute declaration specifies
    * a fixed value, the method returns true.
    * @param value The actual value of the attribute
    * @param resolver The NamespaceResolver used for resolving any QNames within the attribute.
    * @return false if the value conflicts with the fixed value;
    * true if they are consistent, or if there is no fixed value constraint
    */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) throws ValidationException {

        // The target is used without a null check, so the reference must be resolved before this
        // method is called.
        AttributeDecl decl = (AttributeDecl)getTarget();
        Value fixed = this.fixedValue;
        if (this.fixedValue == null) {
            fixed = decl.getFixedValue();
            if (fixed == null) {return true;}
        }

        Configuration config = getConfiguration();
        // The actual value is typed with the declaration's simple type, so the comparison is
        // between typed values, not strings.
        SequenceIterator atomizedFixed = decl.getSimpleType().getTypedValue(value, resolver, config.getNameChecker());
        try {
            // Comparison uses codepoint collation: values must match exactly, case and all, once
            // typed.
            return DeepEqual.deepEquals(fixed.iterate(), atomizedFixed,
                    new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()), config, 0);
        } catch (XPathException e) {
            // A comparison failure here is treated as an impossible state, not as a validation
            // error.
            throw new AssertionError(e);
        }
    }

    /**
     * Determine whether the attribute is optional
     * @return true if the use="optional" attribute appears in the attribute reference
     */

    public boolean isOptional() {
        return useFlag==OPTIONAL;
    }

    /**
     * Determine whether the attribute is prohibited
     * @return true if the use="prohibited" attribute appears in the attribute reference
     */

    public boolean isProhibited() {
        return useFlag==PROHIBITED;
    }

    /**
     * Determine whether the attribute is required
     * @return true if the use="required" attribute appears in the attribute reference
     */

    public boolean isRequired() {
        return useFlag==REQUIRED;
    }

    /**
    * Set the value of the use attribute
    */

    public void setUse(short use) {
        useFlag = use;
    }

    /**
    * Set the value of the default attribute
    */

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /**
    * Set the value of the fixed attribute
    */

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    /**
    * Resolve references to schema components
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {

        PreparedSchema.validateReference(this, compiler);
        // Fixup only checks that the reference can be resolved; the type checks on the values
        // happen in validate.
        setValidationStatus(SchemaComponent.VALIDATED);
        return true;
    }


    /**
    * Validate this component
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        // Without a resolved declaration there is no type to check the fixed and default values
        // against, so validation stops here.
        tryToResolve(compiler);
        if (!isResolved()) {
            return false;   // failed for some reason
        }

        AttributeDecl decl = (AttributeDecl)getTarget();
        boolean ok = decl.validate(compiler);
        if (!ok) return false;

        SimpleType typx = (SimpleType)decl.getType();
        SchemaAwareConfiguration config = compiler.getConfiguration();

        if (getFixedValue() != null) {
            XPathException err2 = null;
            try {
                // Both a returned error and a thrown exception count as failure; both paths end in
                // one error report.
                ValidationFailure f = typx.validateContent(getFixedValue().getStringValue(), namespaceResolver, config.getNameChecker());
                err2 = (f == null ? null : f.makeException());
            } catch (XPathException fail) {
				err2 = fail;
			}
            if (err2 != null) {
            	String fixVal;
            	try {
            		fixVal = Err.wrap(getFixedValue().getStringValue(), Err.VALUE);
            	} catch (XPathException err) {
            		// If the value cannot be turned into a string, the message is still issued,
            		// just without the quoted value.
            		fixVal = "";
            	}
                compiler.error("Fixed value " + fixVal +
                        " does not not conform to the attribute's type: " +
                        err2.getMessage(), this);
                ok = false;
            }
            if (ok) {
                try {
                    // Revalidate the fixed value using the attribute decl's type definition

                    if (typx.isAtomicType()) {
                    	// After the check, the fixed value is converted to the declared type so
                    	// that testFixedValue compares typed values.
                    	setFixedValue(((AtomicValue)getFixedValue())
                    	        .convert((AtomicType)typx, false, config.getConversionContext()).asAtomic());
                    } else if (typx instanceof AnySimpleType) {
                        // For xs:anySimpleType the fixed value is kept as untyped atomic, so it
                        // compares as a string.
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                    } else if (getFixedValue() instanceof AtomicValue) {
                        // For list or union types the string is re-parsed into a sequence of typed
                        // items; no namespace context is passed here.
                        setFixedValue((Value)SequenceExtent.makeSequenceExtent(
                                typx.getTypedValue(getFixedValue().getStringValue(), null, config.getNameChecker())));
                    }

                }
                catch (XPathException err) {
                    compiler.error(err.getMessage(), this);
                    ok = false;
                }
            }
        }

        if (getDefaultValue() != null) {
            // The default value is normalised first using the type's whitespace facet, so a value
            // such as " 5 " for an integer type becomes "5" and passes the check. The stored
            // default is replaced by the normalised form.
            setDefaultValue(Whitespace.applyWhitespaceNormalization(
                    typx.getWhitespaceAction(config.getTypeHierarchy()),
                    getDefaultValue()).toString());
        		// this needs to be whitespace normalised before the validation check
            ValidationFailure err2 = typx.validateContent(getDefaultValue(), namespaceResolver, config.getNameChecker());
            if (err2 != null) {
                compiler.error("Default value " + Err.wrap(getDefaultValue(), Err.VALUE) +
                        " does not not conform to the attribute's type: " +
                        err2.getMessage(), this);
                ok = false;
            }

        }

        // check the default value is consistent with the fixed value of the attribute declaration

        if (ok) {
            // Only the declaration's own fixed value is checked here; the underlying value would
            // always match a fixed value on this reference.
            Value declFixedValue = decl.getFixedValue();
            if (declFixedValue != null) {
                if (getDefaultValue() != null) {
                    compiler.error("An attribute reference " +
                        Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " cannot have a default value if the attribute declaration has a fixed value", this);
                    return false;
                }
                Value refFixed = getFixedValue();   // this does *not* use the underlying value
                // Uses Value.equals on the two fixed values, not the typed deep-equal used in
                // testFixedValue.
                if (refFixed != null && !refFixed.equals(declFixedValue)) {
                    compiler.error("The attribute reference " +
                        Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " and the corresponding declaration have different fixed values", this);
                    return false;
                }
            }
        }

        return ok;
    }

    /**
    * Serialize this component
    */

    public void serialize(SchemaSerializer out) throws IOException {
        // Write order is name, use, default, fixed, target; any reader must read the fields in
        // this order.
        out.emitNameCode(getNameCode());
        out.emitInt(useFlag);
        out.emitString(defaultValue);
        out.emitValue(fixedValue);
        out.emitLink(getTarget());
    }

    public int getComponentTypeCode() {
        // Component type code that tags this kind of component in the serialized schema.
        return SerializableSchemaComponent.ATTRIBUTE_USE;
    }

}
