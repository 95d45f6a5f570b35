package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import com.welromex.sdoc.SimpleTypeDefinition;

import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents an xsd:attribute declaration in a schema
 *
 */
public final class AttributeDecl extends SchemaStructure implements UserSchemaComponent, SchemaDeclaration {

    private boolean global;

    private UserComplexType containingComplexType = null;
    private int nameCode;
    private TypeReference simpleTypeRef = null;
    private String defaultValue = null;
    private Value fixedValue = null;

    private NamespaceResolver namespaceResolver;

    /**
     * Public constructor
     * @param schema The Schema object to which the declaration belongs
     * @param global Whether this is a global declaration
     */

    public AttributeDecl(PreparedSchema schema, boolean global) {
        this.global = global;
        setConfiguration(schema.getConfiguration());
    }

    /**
     * Ask if this is a global declaration, that is, if it is a child of the xsd:schema element
     * @return True, if it is a global declaration
     */

    public boolean isGlobal() {
        return global;
    }


    /**
     * Set the containing complex type
     * @param type The containing complex type definition
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the containing complex type
     * @return The containing complex type definition
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    public String getNamespace() {
        return getConfiguration().getNamePool().getURI(nameCode);
    }

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Set the name code of the attribute as defined in the name pool
     * @param namecode An integer identifying the name of the attribute in the name pool.
     */

    public void setNameCode(int namecode) {
        nameCode = namecode;

    }

    public int getFingerprint() {
        // The low 20 bits of the name code form the fingerprint. For example, a nameCode of
        // 0x300185 gives 0x185.
        return nameCode & NamePool.FP_MASK;
    }

    public int getNameCode() {
        return nameCode;
    }

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        return (SimpleType)simpleTypeRef.getTarget();
    }

    /**
     * Get the type used for validation
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        return getSimpleType();
    }

    public void setTypeFingerprint(int fingerprint) {
        simpleTypeRef = new TypeReference(fingerprint, getConfiguration(), this);
        // Fingerprints below 1024 are resolved at once to built-in types. Other fingerprints stay
        // unresolved until fixup.
        if (fingerprint < 1024) {
            simpleTypeRef.setTarget(BuiltInType.getSchemaType(fingerprint));
        }
    }

    /**
     * Get the defaultValue property as a string
     *
     * @return the default value, as a String
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the fixed value property
     *
     * @return the fixed value, or null if there is no fixed
     * value
     */
    public Value getFixedValue() {
        return fixedValue;
    }

    public void setSimpleType(SimpleType st) {
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(st);
        } else {
            // A reference created here has no owning component, unlike the one made in
            // setTypeFingerprint.
            simpleTypeRef  = new TypeReference(st.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(st);
        }
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setFixedValue(Value value) {
        fixedValue = value;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
     }

    public NodeTest makeSchemaNodeTest() {
        // Not implemented on this class (there are no permitted wildcards in attribute names)
        throw new UnsupportedOperationException();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {

        // fixup status: 0 = not started, 2 = incomplete, 3 = complete, 4 = failed
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            // Status VALIDATING is set before the type is resolved, so a reentrant call during resolution
            // skips this block and does not recurse.
            setFixupStatus(SchemaComponent.VALIDATING);
            SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
            if (type instanceof UserSchemaComponent) {
                // A user type that fails its own fixup counts as unresolved, and the declaration
                // is marked failed.
                if (!((UserSchemaComponent)type).fixup(compiler)) {
                    type = null;
                }
            }
            if (type == null) {
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
        } 
            
        // A call made after a failed first one reports failure again. Any other call lands here
        // and reports complete, including one made while the first is still in progress.
        if (getFixupStatus() == SchemaComponent.INVALID) {
            return false;
        }
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }


    /**
     * Check validity of the attribute
     *
     * @param compiler The schema compiler
     * @return True if everything is valid
     * @throws SchemaException if the attribute declaration is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        // fixup failed: mark validation as failed too
        if (getFixupStatus() == SchemaComponent.INVALID) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        boolean ok = true;

        SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleTypeRef, compiler);
        if (type.isComplexType()) {
            compiler.error("The complex type " + type.getDescription() +
                    " cannot be used as the type of an attribute", this);
            return false;
        }
        SimpleType st = (SimpleType)type;
        // A wrapper from the schema document is replaced by the simple type it holds, and the
        // reference is retargeted so later lookups get the unwrapped type.
        if (st instanceof SimpleTypeDefinition) {
            st = ((SimpleTypeDefinition)st).getSimpleType();
            simpleTypeRef.setTarget(st);
        }
        if (st == null) {
            compiler.error("The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                    " has not been specified", this);
            return false;
        }
        if (st instanceof UserSimpleType) {
            ok = ((UserSimpleType)st).validate(compiler);
        }
        // 388 is the fingerprint of xml:id, 560 that of xs:ID
        if (getFingerprint() == 388) {
            if (st.getFingerprint() != 560) {
                compiler.error(
                        "If the xml:id attribute is used, it must be of type xs:ID", this);
                return false;
            }
        }

        if (ok) {
            if (getFixedValue() != null || getDefaultValue() != null) {
                // The test uses the built-in base type, so types derived from xs:ID are covered
                // too.
                if (st.getBuiltInBaseType().getFingerprint() == 560) {
                    compiler.error(
                            "An attribute of type xs:ID must have no fixed or default value", this);
                    return false;
                }
            }
        }

        // The fixed value is first checked as a string against the type. It is then replaced by
        // its typed form so that testFixedValue can compare typed values.
        if (ok && getFixedValue() != null) {
            XPathException err = null;
            try {
              ValidationFailure f = st.validateContent(
                                        getFixedValue().getStringValue(),
                                        namespaceResolver,
                        compiler.getConfiguration().getNameChecker());
              err = (f == null ? null : f.makeException());
            } catch (XPathException e) {
                err = e;
            }
            if (err != null) {
                String fixed;
                try {
                    fixed = Err.wrap(getFixedValue().getStringValue(), Err.VALUE);
                } catch (XPathException e) {
                    fixed = "";
                }
                compiler.error("Fixed value " + fixed +
                                " does not not conform to the attribute's type: " +
                                err.getMessage(), this);
                ok = false;
            }
            if (ok) {
                try {
                    // Namespace-sensitive types need the resolver from the declaring element so
                    // that prefixes in the fixed value can be resolved.
                    if (st.isNamespaceSensitive()) {
                        /*
                     * Convert the fixed value to a sequence of 0 or more typed
                     * values, using any namespace prefixes found in the original
                     * attribute value in the source schema
                     */
                        setFixedValue((Value)
                                SequenceExtent.makeSequenceExtent(
                                        st.getTypedValue(
                                            getFixedValue().getStringValue(),
                                            namespaceResolver,
                                            compiler.getConfiguration().getNameChecker()
                                )
                        ));
                    } else if (st.isAtomicType()) {
                        setFixedValue(((AtomicValue)getFixedValue()).convert(
                                (AtomicType)st, false, compiler.getConfiguration().getConversionContext()).asAtomic());

                    } else if (st instanceof AnySimpleType) {
                        // if the declared type is an untypedAtomic, then so is the actual type.
                        setFixedValue(new UntypedAtomicValue(getFixedValue().getStringValue()));
                    } else if (getFixedValue() instanceof AtomicValue) {
                        // For list and union types the value is rebuilt as a typed sequence. No
                        // namespace resolver is passed here.
                        setFixedValue((Value) SequenceExtent.makeSequenceExtent(
                                st.getTypedValue(
                                        getFixedValue().getStringValue(),
                                        null,
                                        compiler.getConfiguration().getNameChecker())
                        ));
                    }
                } catch (XPathException err2) {
                    compiler.error(err2.getMessage(), this);
                    ok = false;
                }
            }
        }
        if (getDefaultValue() != null) {
            // The default value is stored already whitespace-normalized by the type's facet before
            // validation, so the normalized form is what gets reported and kept.
            int whitespace = st.getWhitespaceAction(compiler.getConfiguration().getTypeHierarchy());

            setDefaultValue(Whitespace.applyWhitespaceNormalization(whitespace, getDefaultValue()).toString());

            ValidationFailure err = st.validateContent(
                    getDefaultValue(),
                    namespaceResolver,
                    compiler.getConfiguration().getNameChecker());

            if (err != null) {
                compiler.error("Default value " +
                                    Err.wrap(getDefaultValue(), Err.VALUE) +
                                    " does not not conform to the attribute's type: " +
                                err.getMessage(), this);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Check that the attribute conforms to a fixed value constraint
     *
     * @param value The value to be checked
     * @param nsResolver a namespace resolver
     * @throws ValidationException if the value cannot be converted to the attribute's type
     * @return true if there is no fixed value or the value matches it
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver nsResolver)
            throws ValidationException {
        // No fixed value means any value is accepted.
        if (fixedValue == null) {
            return true;
        }
        Configuration config = getConfiguration();
        SequenceIterator actual =
                getSimpleType().getTypedValue(value, nsResolver, config.getNameChecker());

        try {
            // The typed value is compared item by item using codepoint collation, so string
            // matches are exact.
            return DeepEqual.deepEquals(fixedValue.iterate(), actual,
                new GenericAtomicComparer(CodepointCollator.getInstance(), config.getConversionContext()), config, 0);
        } catch (XPathException e) {
            throw new AssertionError(e);    // can't happen with this comparer
        }
    }

    /**
     * Two different objects count as the same declaration when the name and the source location
     * all match. The system ID must be non-null for this comparison.
     */
    public boolean isSameDeclaration(AttributeDecl decl) {
        if (this == decl) {
            return true;
        }
        return (getFingerprint() == decl.getFingerprint())
                && (getLineNumber() == decl.getLineNumber())
                && (getColumnNumber() == decl.getColumnNumber())
                && (getSystemId().equals(decl.getSystemId()));
    }

    public boolean isNillable() {
		return false;
	}

    public boolean isAbstract() {
		return false;
	}

    /**
     * Writes the name, default, fixed value and a link to the type, in that order. getType
     * requires the type reference to be set.
     */
    public void serialize(SchemaSerializer out) throws IOException {
        out.emitNameCode(nameCode);
        out.emitString(defaultValue);
        out.emitValue(fixedValue);
        out.emitLink(getType());
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ATTRIBUTE_DECL;
    }


}
